/*
 * A packet describing one sound for a dimension: its sound id, an integer source, volume, pitch, a
 * double offset and an integer category. The category uses the BLOCKS, MOBS or EXPLOSIONS
 * constants, which SoundPrefsPayload.allows checks against the receiver's preferences. The codec
 * writes and reads the fields in declaration order.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OutsideSoundPayload(
        ResourceLocation pocketDim,
        ResourceLocation soundId,
        int source,
        float volume,
        float pitch,
        double dx, double dy, double dz,
        int category
) implements CustomPacketPayload {

    /**
     * Category codes for the category field. SoundPrefsPayload.allows treats any value other than
     * MOBS and EXPLOSIONS, including unknown ones, like BLOCKS.
     */
    public static final int BLOCKS = 0;
    public static final int MOBS = 1;
    public static final int EXPLOSIONS = 2;

    public static final Type<OutsideSoundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "outside_sound"));

    /**
     * source and category are variable-length ints, so non-negative values under 128 cost one
     * byte. Volume and pitch are 4-byte floats and the offset is three 8-byte doubles. The
     * decoder's argument order must mirror this sequence exactly.
     */
    public static final StreamCodec<ByteBuf, OutsideSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, p.pocketDim());
                ResourceLocation.STREAM_CODEC.encode(buf, p.soundId());
                ByteBufCodecs.VAR_INT.encode(buf, p.source());
                ByteBufCodecs.FLOAT.encode(buf, p.volume());
                ByteBufCodecs.FLOAT.encode(buf, p.pitch());
                ByteBufCodecs.DOUBLE.encode(buf, p.dx());
                ByteBufCodecs.DOUBLE.encode(buf, p.dy());
                ByteBufCodecs.DOUBLE.encode(buf, p.dz());
                ByteBufCodecs.VAR_INT.encode(buf, p.category());
            },
            buf -> new OutsideSoundPayload(
                    ResourceLocation.STREAM_CODEC.decode(buf),
                    ResourceLocation.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
