/*
 * Carries one integer count as a custom packet under its own type id. It is serialized as a single
 * variable-length int, so values from 0 to 127 take one byte.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NeighborPrefsPayload(int count) implements CustomPacketPayload {
    public static final Type<NeighborPrefsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "neighbor_prefs"));

    /**
     * The composite codec reads the VAR_INT and passes it straight to the canonical constructor,
     * so the record has no other wire fields.
     */
    public static final StreamCodec<ByteBuf, NeighborPrefsPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, NeighborPrefsPayload::count, NeighborPrefsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
