/*
 * Carries one snapshot of a pocket's ambient context as a custom payload, encoded and decoded by
 * hand through a member codec. write and read walk the fields in the same fixed order, so the two
 * must change together or every later field is read from the wrong bytes.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Ambiance d'un Planarium : biome, abri, souterrain, dimension source,
 * hauteur, niveau de la mer et hauteur du monde. */
public record AmbiencePayload(ResourceLocation pocketDim,
                             ResourceLocation biome, boolean sheltered,
                             boolean underground,
                             ResourceLocation sourceDim, int y,
                             int seaLevel, int height)
        implements CustomPacketPayload {

    public static final Type<AmbiencePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "planariumview", "ambience"));

    public static final StreamCodec<ByteBuf, AmbiencePayload> STREAM_CODEC =
            StreamCodec.ofMember(AmbiencePayload::write, AmbiencePayload::read);

    /**
     * Field order here is the wire format: three location codecs interleaved with two booleans and
     * three fixed 4-byte ints, and read below mirrors it exactly.
     */
    private void write(ByteBuf buf) {
        ResourceLocation.STREAM_CODEC.encode(buf, pocketDim);
        ResourceLocation.STREAM_CODEC.encode(buf, biome);
        buf.writeBoolean(sheltered);
        buf.writeBoolean(underground);
        ResourceLocation.STREAM_CODEC.encode(buf, sourceDim);
        buf.writeInt(y);
        buf.writeInt(seaLevel);
        buf.writeInt(height);
    }

    private static AmbiencePayload read(ByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the decode calls consume the
        // buffer in the order they appear, which is the order write used.
        return new AmbiencePayload(
                ResourceLocation.STREAM_CODEC.decode(buf),
                ResourceLocation.STREAM_CODEC.decode(buf),
                buf.readBoolean(), buf.readBoolean(),
                ResourceLocation.STREAM_CODEC.decode(buf),
                buf.readInt(), buf.readInt(), buf.readInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
