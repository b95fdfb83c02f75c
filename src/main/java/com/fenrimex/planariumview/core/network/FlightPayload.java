/*
 * One payload type carries every flight signal: kind selects which fields mean something, and the
 * static factories fill the unused ones with 0, an empty long array or EMPTY data. Only SECTION
 * payloads carry baked data on the wire, while the others send just the pocket, the kind, one long
 * and a long array. Receivers must branch on kind to interpret section and sections.
 */
package com.fenrimex.planariumview.core.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Signalisation du vol : début, fin, vue, sections envoyées, prêtes,
 * oubliées ou vides. */
public record FlightPayload(ResourceLocation pocketDim, int kind,
                            long section, long[] sections,
                            FarRingPayload.Data data)
        implements CustomPacketPayload {

    /**
     * Kind codes are sent as var-ints and must stay distinct and agree on both ends. START, READY
     * and STOP have no factory of their own and are built through signal.
     */
    public static final int START = 0;
    public static final int SECTION = 1;
    public static final int DROP = 2;
    public static final int READY = 3;
    public static final int STOP = 4;
    public static final int VIEW = 5;
    public static final int EMPTY = 6;

    public static final Type<FlightPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "flight"));

    public static final StreamCodec<FriendlyByteBuf, FlightPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), FlightPayload::read);

    /**
     * For kinds without a body: section is 0 and the array is empty.
     */
    public static FlightPayload signal(ResourceLocation pocketDim, int kind) {
        return new FlightPayload(pocketDim, kind, 0, new long[0], FarRingPayload.Data.EMPTY);
    }

    public static FlightPayload section(ResourceLocation pocketDim,
                                        long packedOffset, FarRingPayload.Data data) {
        return new FlightPayload(pocketDim, SECTION, packedOffset, new long[0], data);
    }

    public static FlightPayload drop(ResourceLocation pocketDim, long[] packedOffsets) {
        return new FlightPayload(pocketDim, DROP, 0, packedOffsets, FarRingPayload.Data.EMPTY);
    }

    /** Vue du vol : centre dans {@code section}, puis rayon et bornes
     * verticales dans {@code sections}. */
    public static FlightPayload view(ResourceLocation pocketDim, BlockPos center,
                                     int radiusSections, int voidMinY, int voidMaxY) {
        // The int arguments are widened to long, so sections holds radius, min Y and max Y in that
        // order, and the center is packed with BlockPos.asLong.
        return new FlightPayload(pocketDim, VIEW, center.asLong(),
                new long[]{radiusSections, voidMinY, voidMaxY}, FarRingPayload.Data.EMPTY);
    }

    public static FlightPayload empty(ResourceLocation pocketDim, long[] packedOffsets) {
        return new FlightPayload(pocketDim, EMPTY, 0, packedOffsets, FarRingPayload.Data.EMPTY);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(pocketDim);
        buf.writeVarInt(kind);
        buf.writeLong(section);
        buf.writeLongArray(sections);
        // les données cuites ne voyagent qu'avec une section
        if (kind == SECTION) {
            FarRingPayload.writeData(buf, data);
        }
    }

    private static FlightPayload read(FriendlyByteBuf buf) {
        ResourceLocation pocketDim = buf.readResourceLocation();
        int kind = buf.readVarInt();
        long section = buf.readLong();
        // With a null target readLongArray allocates a new array, and it refuses more than 65,536
        // entries.
        long[] sections = buf.readLongArray(null, 1 << 16);
        // Kinds other than SECTION get EMPTY back, matching write, which sends no body for them.
        FarRingPayload.Data data = kind == SECTION
                ? FarRingPayload.readData(buf) : FarRingPayload.Data.EMPTY;
        return new FlightPayload(pocketDim, kind, section, sections, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
