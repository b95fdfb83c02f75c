/*
 * A packet carrying a dimension id, a long key, a song string and a three-component double offset.
 * Its hand-written codec must keep the encoder and decoder field order identical.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OutsideRecordPayload(ResourceLocation pocketDim, long key, String song, double dx, double dy, double dz) implements CustomPacketPayload {
    public static final Type<OutsideRecordPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "outside_record"));

    /**
     * Fields go in record order: dimension, key as a variable-length long, song as UTF-8, then
     * three 8-byte doubles. The decoder relies on Java evaluating constructor arguments left to
     * right, so reordering either side misreads every later field.
     */
    public static final StreamCodec<ByteBuf, OutsideRecordPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, pkt.pocketDim());
                ByteBufCodecs.VAR_LONG.encode(buf, pkt.key());
                ByteBufCodecs.STRING_UTF8.encode(buf, pkt.song());
                ByteBufCodecs.DOUBLE.encode(buf, pkt.dx());
                ByteBufCodecs.DOUBLE.encode(buf, pkt.dy());
                ByteBufCodecs.DOUBLE.encode(buf, pkt.dz());
            },
            buf -> new OutsideRecordPayload(
                    ResourceLocation.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
