/*
 * Ships a pocket's light map as a single byte array after its dimension id, through a composite
 * codec.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carte de lumière du volume d'un mini, de taille
 * {@code SIZE_X} x {@code SIZE_Y} x {@code SIZE_Z}. */
public record MiniLightPayload(ResourceLocation pocketDim, byte[] light)
        implements CustomPacketPayload {

    /**
     * Together the sizes span 34 * 33 * 34 = 38,148 cells.
     */
    public static final int SIZE_X = 34;
    public static final int SIZE_Y = 33;
    public static final int SIZE_Z = 34;

    public static final Type<MiniLightPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "mini_light"));

    /**
     * BYTE_ARRAY writes a var-int length and then the raw bytes, so the array length travels with
     * the data.
     */
    public static final StreamCodec<ByteBuf, MiniLightPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, MiniLightPayload::pocketDim,
                    ByteBufCodecs.BYTE_ARRAY, MiniLightPayload::light,
                    MiniLightPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
