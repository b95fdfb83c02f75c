/*
 * A packet carrying a dimension's sky state. It holds the time of day and whether the cycle runs,
 * rain and thunder levels, sky and fog colors, a season tick count, two outside values, effects
 * and dimension-type ids, a has-sky flag and a name string. write and read hand-serialize the
 * fields in one fixed order.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SkyPayload(ResourceLocation pocketDim, long dayTime, boolean daylightCycle,
                         float rain, float thunder, int skyColor, int fogColor,
                         int seasonTicks, int outsideSky, int outsideBlock,
                         ResourceLocation effects, ResourceLocation dimensionType,
                         boolean hasSky, String planariumName) implements CustomPacketPayload {

    public static final Type<SkyPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "sky"));

    public static final StreamCodec<ByteBuf, SkyPayload> STREAM_CODEC =
            StreamCodec.ofMember(SkyPayload::write, SkyPayload::read);

    private void write(ByteBuf buf) {
        ResourceLocation.STREAM_CODEC.encode(buf, pocketDim);
        // dayTime and the colors and season ticks use fixed-width writes, 8 and 4 bytes, not
        // variable-length ints.
        buf.writeLong(dayTime);
        buf.writeBoolean(daylightCycle);
        buf.writeFloat(rain);
        buf.writeFloat(thunder);
        buf.writeInt(skyColor);
        buf.writeInt(fogColor);
        buf.writeInt(seasonTicks);
        // Only the low 8 bits of each outside value are sent. readByte sign-extends on the way
        // back, so 0 to 127 round-trip unchanged while 200 is sent as 0xC8 and arrives as -56.
        buf.writeByte(outsideSky);
        buf.writeByte(outsideBlock);
        ResourceLocation.STREAM_CODEC.encode(buf, effects);
        ResourceLocation.STREAM_CODEC.encode(buf, dimensionType);
        buf.writeBoolean(hasSky);
        ByteBufCodecs.STRING_UTF8.encode(buf, planariumName);
    }

    /**
     * Each read consumes the next field in write's order, relying on left-to-right evaluation of
     * constructor arguments; moving any argument shifts every one after it.
     */
    private static SkyPayload read(ByteBuf buf) {
        return new SkyPayload(ResourceLocation.STREAM_CODEC.decode(buf), buf.readLong(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readByte(), buf.readByte(),
                ResourceLocation.STREAM_CODEC.decode(buf), ResourceLocation.STREAM_CODEC.decode(buf),
                buf.readBoolean(), ByteBufCodecs.STRING_UTF8.decode(buf));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
