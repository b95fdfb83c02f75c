/*
 * Carries a pocket dimension id together with one NBT compound of entity data as a custom packet
 * payload, registered under the mini_entities type id.
 */
package com.fenrimex.planariumview.core.network.entities;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MiniEntitiesPayload(ResourceLocation pocketDim, CompoundTag entities) implements CustomPacketPayload {
    public static final Type<MiniEntitiesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "mini_entities"));
    /**
     * Encodes the location first and the compound second; decoding reads them back in that order
     * and rebuilds the record through its canonical constructor.
     */
    public static final StreamCodec<ByteBuf, MiniEntitiesPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, MiniEntitiesPayload::pocketDim,
            ByteBufCodecs.COMPOUND_TAG, MiniEntitiesPayload::entities,
            MiniEntitiesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
