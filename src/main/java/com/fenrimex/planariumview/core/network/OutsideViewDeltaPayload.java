/*
 * A packet carrying a set of changes for a dimension's view as a compound tag, together with a
 * radius and an origin block position. The composite codec encodes the four fields in order and
 * rebuilds the record through its canonical constructor.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OutsideViewDeltaPayload(ResourceLocation pocketDim, int radius, BlockPos origin,
                                      CompoundTag changes) implements CustomPacketPayload {

    public static final Type<OutsideViewDeltaPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "outside_view_delta"));

    /**
     * COMPOUND_TAG decodes under an NBT size accounter, unlike the TRUSTED_COMPOUND_TAG used for
     * the full view template, so an oversized changes tag fails to decode.
     */
    public static final StreamCodec<ByteBuf, OutsideViewDeltaPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, OutsideViewDeltaPayload::pocketDim,
            ByteBufCodecs.VAR_INT, OutsideViewDeltaPayload::radius,
            BlockPos.STREAM_CODEC, OutsideViewDeltaPayload::origin,
            ByteBufCodecs.COMPOUND_TAG, OutsideViewDeltaPayload::changes,
            OutsideViewDeltaPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
