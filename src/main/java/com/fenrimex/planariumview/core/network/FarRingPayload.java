/*
 * Describes a ring of baked block data around a center between two radii, and owns the encoding of
 * the baked Data body that other payloads reuse through writeData and readData. Int arrays go out
 * as a var-int length followed by fixed 4-byte values, and readers reject lengths above MAX or
 * longer than the bytes left. A payload with no blocks or a non-positive far radius counts as a
 * clear signal, and pack and the unpack methods fold a cell's three coordinates into one int.
 */
package com.fenrimex.planariumview.core.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Anneau lointain autour d'un centre, entre les rayons {@code near} et
 * {@code far} : blocs cuits avec palette, lumière et biomes. */
public record FarRingPayload(ResourceLocation pocketDim, BlockPos center,
                             int near, int far, int height, Data data)
        implements CustomPacketPayload {

    /**
     * This is bit 28, above the 27 bits that pack fills, so it can be OR-ed into a packed cell
     * without overlapping any coordinate field.
     */
    public static final int NEIGHBOR_ONLY = 0x10000000;

    public static final Type<FarRingPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "far_ring"));

    /**
     * 16,777,216 is the length limit for every array and byte array read in readData.
     */
    private static final int MAX = 1 << 24;

    public static final StreamCodec<FriendlyByteBuf, FarRingPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), FarRingPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(pocketDim);
        buf.writeBlockPos(center);
        buf.writeVarInt(near);
        buf.writeVarInt(far);
        buf.writeVarInt(height);
        writeData(buf, data);
    }

    /* corps des données cuites, partagé avec les autres paquets */
    public static void writeData(FriendlyByteBuf buf, Data data) {
        // The order palette, blocks, info, lightPos, light, biome palette, biomes, quarts must
        // match readData field by field.
        buf.writeVarIntArray(data.palette());
        writeInts(buf, data.blocks());
        writeInts(buf, data.info());
        writeInts(buf, data.lightPos());
        buf.writeByteArray(data.light());
        buf.writeCollection(data.biomePalette(), FriendlyByteBuf::writeResourceLocation);
        buf.writeByteArray(data.biomes());
        buf.writeVarInt(data.quarts());
    }

    public static Data readData(FriendlyByteBuf buf) {
        // readVarIntArray and readByteArray treat MAX as their length limit, so an oversized
        // declared length fails while decoding instead of allocating.
        int[] palette = buf.readVarIntArray(MAX);
        int[] blocks = readInts(buf);
        int[] info = readInts(buf);
        int[] lightPos = readInts(buf);
        byte[] light = buf.readByteArray(MAX);
        List<ResourceLocation> biomePalette =
                buf.readList(FriendlyByteBuf::readResourceLocation);
        byte[] biomes = buf.readByteArray(MAX);
        int quarts = buf.readVarInt();
        return new Data(palette, blocks, info, lightPos, light,
                biomePalette, biomes, quarts);
    }

    private static FarRingPayload read(FriendlyByteBuf buf) {
        ResourceLocation pocket = buf.readResourceLocation();
        BlockPos center = buf.readBlockPos();
        int near = buf.readVarInt();
        int far = buf.readVarInt();
        int height = buf.readVarInt();
        return new FarRingPayload(pocket, center, near, far, height, readData(buf));
    }

    private static void writeInts(FriendlyByteBuf buf, int[] ints) {
        buf.writeVarInt(ints.length);
        for (int value : ints) {
            buf.writeInt(value);
        }
    }

    /* longueur vérifiée contre la borne et les octets restants */
    private static int[] readInts(FriendlyByteBuf buf) {
        // The readableBytes()/4 test requires 4 bytes behind each declared int, so 100 readable
        // bytes allow at most 25 ints and a bad length fails before a large array is allocated.
        int size = buf.readVarInt();
        if (size < 0 || size > MAX || size > buf.readableBytes() / 4) {
            throw new IllegalArgumentException("Anneau lointain : tableau invalide (" + size + ")");
        }
        int[] ints = new int[size];
        for (int i = 0; i < size; i++) {
            ints[i] = buf.readInt();
        }
        return ints;
    }

    /** Anneau vide, qui signale l'effacement de l'anneau. */
    public static FarRingPayload clear(ResourceLocation pocketDim) {
        // Zero radii, BlockPos.ZERO and EMPTY data make isClear() return true for this payload.
        return new FarRingPayload(pocketDim, BlockPos.ZERO, 0, 0, 0, Data.EMPTY);
    }

    public boolean isClear() {
        // Either condition is enough on its own, so a payload with far 0 counts as cleared even if
        // it still holds blocks.
        return far <= 0 || data.blocks().length == 0;
    }

    /** Cellule empaquetée 9 bits par axe (0..511) — un champ négatif
     * déborderait sur le champ voisin. */
    public static int pack(int x, int y, int z) {
        // Example: pack(1, 2, 3) = 1 | 1024 | 786432 = 787457, and unpackY gives (787457 >>> 9) &
        // 511 = 2. A value above 511 also spills into the next field.
        return x | y << 9 | z << 18;
    }

    public static int unpackX(int packed) {
        return packed & 511;
    }

    public static int unpackY(int packed) {
        return packed >>> 9 & 511;
    }

    public static int unpackZ(int packed) {
        return packed >>> 18 & 511;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Record components that are arrays are compared by reference in the generated equals, so two
     * Data with equal contents but different arrays are not equal.
     */
    public record Data(int[] palette, int[] blocks, int[] info, int[] lightPos,
                       byte[] light, List<ResourceLocation> biomePalette,
                       byte[] biomes, int quarts) {

        /**
         * Every payload built with EMPTY shares these zero-length arrays, which have no elements
         * to change.
         */
        public static final Data EMPTY = new Data(new int[0], new int[0], new int[0],
                new int[0], new byte[0], List.of(), new byte[0], 0);
    }
}
