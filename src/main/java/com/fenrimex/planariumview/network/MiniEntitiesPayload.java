/*
 * Sends a pocket's entities as a single compound NBT tag after its dimension id, through a
 * composite codec whose pair order is the wire format.
 */
package com.fenrimex.planariumview.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Entités d'un mini, en NBT. */
public record MiniEntitiesPayload(ResourceLocation pocketDim, CompoundTag entities)
        implements CustomPacketPayload {

    public static final Type<MiniEntitiesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "mini_entities"));

    /**
     * The tag is written in NBT binary form after the location and rebuilt as a CompoundTag on
     * read.
     */
    public static final StreamCodec<ByteBuf, MiniEntitiesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, MiniEntitiesPayload::pocketDim,
                    ByteBufCodecs.COMPOUND_TAG, MiniEntitiesPayload::entities,
                    MiniEntitiesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
