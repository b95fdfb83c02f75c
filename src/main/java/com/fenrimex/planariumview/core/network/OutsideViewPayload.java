/*
 * A packet carrying a full view of a dimension's surroundings: an active flag, a template tag,
 * light bytes, an origin, a biome palette with biome bytes, per-column rain tops and precipitation
 * bytes. write and read serialize by hand because the palette list and int array need their own
 * length prefixes. clear builds the inactive, zero-radius form with empty contents.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The array components make the generated equals and hashCode compare arrays by identity, so two
 * payloads with equal contents are not equal.
 */
public record OutsideViewPayload(boolean active, ResourceLocation pocketDim, int radius,
                                 CompoundTag template, byte[] light, BlockPos origin,
                                 List<ResourceLocation> biomePalette, byte[] biomes,
                                 int[] rainTops, byte[] precip)
        implements CustomPacketPayload {

    public static final Type<OutsideViewPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "outside_view"));

    public static final StreamCodec<ByteBuf, OutsideViewPayload> STREAM_CODEC =
            StreamCodec.ofMember(OutsideViewPayload::write, OutsideViewPayload::read);

    private void write(ByteBuf buf) {
        buf.writeBoolean(active);
        ResourceLocation.STREAM_CODEC.encode(buf, pocketDim);
        ByteBufCodecs.VAR_INT.encode(buf, radius);
        // TRUSTED_COMPOUND_TAG applies no NBT size accounting to the template, either here or in
        // read.
        ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, template);
        ByteBufCodecs.BYTE_ARRAY.encode(buf, light);
        BlockPos.STREAM_CODEC.encode(buf, origin);
        // The palette is sent as a count followed by each id; read uses the same count to drive
        // its loop.
        ByteBufCodecs.VAR_INT.encode(buf, biomePalette.size());
        for (ResourceLocation biome : biomePalette) ResourceLocation.STREAM_CODEC.encode(buf, biome);
        ByteBufCodecs.BYTE_ARRAY.encode(buf, biomes);
        // The weather columns: one int per column, then the precipitation bytes.
        ByteBufCodecs.VAR_INT.encode(buf, rainTops.length);
        // These are fixed 4-byte ints rather than var ints, so read must mirror them with readInt.
        for (int h : rainTops) buf.writeInt(h);
        ByteBufCodecs.BYTE_ARRAY.encode(buf, precip);
    }

    private static OutsideViewPayload read(ByteBuf buf) {
        boolean active = buf.readBoolean();
        ResourceLocation pocketDim = ResourceLocation.STREAM_CODEC.decode(buf);
        int radius = ByteBufCodecs.VAR_INT.decode(buf);
        CompoundTag template = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
        byte[] light = ByteBufCodecs.BYTE_ARRAY.decode(buf);
        BlockPos origin = BlockPos.STREAM_CODEC.decode(buf);
        int palette = ByteBufCodecs.VAR_INT.decode(buf);
        // Presized to the decoded count; each id is then read in turn, in the same order write
        // emitted them.
        List<ResourceLocation> biomePalette = new ArrayList<>(palette);
        for (int i = 0; i < palette; i++) biomePalette.add(ResourceLocation.STREAM_CODEC.decode(buf));
        byte[] biomes = ByteBufCodecs.BYTE_ARRAY.decode(buf);
        int columns = ByteBufCodecs.VAR_INT.decode(buf);
        // A negative count, or one above 4225, is rejected before the int array is allocated. For
        // example, a count of 5000 throws here before any column is read.
        if (columns < 0 || columns > 4225) {
            throw new IllegalArgumentException("Planarium Panorama: bad weather column count " + columns);
        }
        int[] rainTops = new int[columns];
        for (int i = 0; i < columns; i++) rainTops[i] = buf.readInt();
        byte[] precip = ByteBufCodecs.BYTE_ARRAY.decode(buf);
        return new OutsideViewPayload(active, pocketDim, radius, template, light, origin,
                biomePalette, biomes, rainTops, precip);
    }

    /** An inactive, empty payload for the given dimension. */
    public static OutsideViewPayload clear(ResourceLocation dim) {
        // Empty arrays and ZERO are used instead of null so write can still encode the payload,
        // with each array sending a zero length prefix.
        return new OutsideViewPayload(false, dim, 0, new CompoundTag(), new byte[0],
                net.minecraft.core.BlockPos.ZERO, List.of(), new byte[0], new int[0], new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
