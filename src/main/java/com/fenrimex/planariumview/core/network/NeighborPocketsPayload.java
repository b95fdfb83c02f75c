/*
 * Bundles the baked data of several neighbouring pockets, each tagged with a block offset, and
 * encodes each body with FarRingPayload's shared Data encoding. The entry count goes first so read
 * knows how many offset and body pairs follow, and read refuses more than MAX of them.
 */
package com.fenrimex.planariumview.core.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Planariums voisins : pour chacun, un décalage et ses données cuites,
 * au plus {@code MAX} entrées. */
public record NeighborPocketsPayload(ResourceLocation pocketDim,
                                     List<Entry> entries)
        implements CustomPacketPayload {

    public static final BlockPos ORIGIN = new BlockPos(-2, -1, -2);
    /**
     * read rejects any count outside 0..10 before it sizes the list.
     */
    public static final int MAX = 10;

    public static final Type<NeighborPocketsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview",
                    "neighbor_pockets"));

    public static final StreamCodec<FriendlyByteBuf, NeighborPocketsPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf),
                    NeighborPocketsPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(pocketDim);
        // Senders must keep entries at or below MAX: the count is written from the list size as
        // is, and read throws on anything larger.
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeBlockPos(entry.offset());
            FarRingPayload.writeData(buf, entry.data());
        }
    }

    private static NeighborPocketsPayload read(FriendlyByteBuf buf) {
        ResourceLocation pocket = buf.readResourceLocation();
        int count = buf.readVarInt();
        // A negative or oversized count stops decoding with an exception before the ArrayList is
        // created.
        if (count < 0 || count > MAX) {
            throw new IllegalArgumentException(
                    "Planariums voisins : nombre invalide (" + count + ")");
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Offset first, then the data, the same order write uses for each entry.
            BlockPos offset = buf.readBlockPos();
            entries.add(new Entry(offset, FarRingPayload.readData(buf)));
        }
        return new NeighborPocketsPayload(pocket, entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(BlockPos offset, FarRingPayload.Data data) {}
}
