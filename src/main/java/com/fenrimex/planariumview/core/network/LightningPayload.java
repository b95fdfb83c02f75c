/*
 * Carries a lightning strike as a relative offset plus a seed through a composite codec, whose
 * argument list fixes the field order. dx, dy and dz travel as full 8-byte doubles, while the seed
 * is var-long encoded, so small positive seeds take few bytes and negative ones take the maximum.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Foudre : position en décalage relatif ({@code dx}, {@code dy},
 * {@code dz}) et graine de la décharge. */
public record LightningPayload(ResourceLocation pocketDim,
                               double dx, double dy, double dz,
                               long seed)
        implements CustomPacketPayload {

    public static final Type<LightningPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "lightning"));

    /**
     * composite pairs each codec with its accessor and rebuilds through the canonical constructor,
     * so reordering the pairs changes the wire format.
     */
    public static final StreamCodec<ByteBuf, LightningPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, LightningPayload::pocketDim,
                    ByteBufCodecs.DOUBLE, LightningPayload::dx,
                    ByteBufCodecs.DOUBLE, LightningPayload::dy,
                    ByteBufCodecs.DOUBLE, LightningPayload::dz,
                    ByteBufCodecs.VAR_LONG, LightningPayload::seed,
                    LightningPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
