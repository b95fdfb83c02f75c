/*
 * Carries a pocket dimension id, a source dimension id and an NBT compound forecast as one custom
 * payload, serialised by a composite stream codec and routed by a fixed channel type.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Dimension source et prévision lunaire correspondante. */
public record LunarPayload(ResourceLocation pocketDim, ResourceLocation sourceDim,
                           CompoundTag forecast)
        implements CustomPacketPayload {

    /**
     * Channel id planariumview:lunar, which type() returns; both sides must register this same id
     * for the payload to be routed to its handler.
     */
    public static final Type<LunarPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "lunar"));

    /**
     * Encoding runs pocketDim, sourceDim, forecast. This order must match the record constructor,
     * which receives the decoded values.
     */
    public static final StreamCodec<ByteBuf, LunarPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, LunarPayload::pocketDim,
                    ResourceLocation.STREAM_CODEC, LunarPayload::sourceDim,
                    ByteBufCodecs.COMPOUND_TAG, LunarPayload::forecast,
                    LunarPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
