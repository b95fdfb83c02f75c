/*
 * Carries the poses of entities for a pocket dimension: a resync counter, an origin block
 * position, a tick, a full-update flag, per-entity entries, the ids of removed entities, animation
 * events and an animation reset flag. Each entry has fixed pose floats followed by optional parts,
 * each preceded by a presence boolean, so read must consume the buffer in exactly the order write
 * produces it. The static writeLiving and readLiving helpers also serve MiniLivePayload.
 */
package com.fenrimex.planariumview.core.network.entities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OutsideMobsPayload(ResourceLocation pocketDim, int resync, BlockPos origin,
                                 int tick, boolean full, List<OutsideMobsPayload.Entry> entries, int[] removed,
                                 List<MobAnimations.Event> events,
                                 boolean resetAnimations) implements CustomPacketPayload {
    public static final Type<OutsideMobsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "outside_mobs"));
    /** Interval between mob updates. */
    public static final int UPDATE_INTERVAL = 2;

    /**
     * Decode-side caps are at most 1024 entries, 1024 removed ids and 1 MiB per byte array.
     */
    private static final int MAX_ENTRIES = 1024, MAX_BYTES = 1024 * 1024;

    /** Live pose of an entity. */
    public record Entry(int id, float x, float y, float z, float yRot, float xRot, float headRot,
                        float bodyRot, int vehicleId, int seat, VehicleState visual,
                        CompoundTag create, byte[] data, byte[] equipment,
                        MobAnimations.Snapshot living, MobEnvironment environment) {
        /**
         * Convenience form with no environment; it encodes a false presence flag in its place.
         */
        public Entry(int id, float x, float y, float z, float yRot, float xRot, float headRot,
                     float bodyRot, int vehicleId, int seat, VehicleState visual,
                     CompoundTag create, byte[] data, byte[] equipment,
                     MobAnimations.Snapshot living) {
            this(id, x, y, z, yRot, xRot, headRot, bodyRot, vehicleId, seat, visual, create,
                    data, equipment, living, null);
        }

        /**
         * Convenience form with neither an animation snapshot nor an environment.
         */
        public Entry(int id, float x, float y, float z, float yRot, float xRot, float headRot,
                     float bodyRot, int vehicleId, int seat, VehicleState visual,
                     CompoundTag create, byte[] data, byte[] equipment) {
            this(id, x, y, z, yRot, xRot, headRot, bodyRot, vehicleId, seat, visual, create,
                    data, equipment, null, null);
        }
    }

    /** Minimal visual state of vehicles. */
    public record VehicleState(float leftPaddle, float rightPaddle, int bubbleTicks, boolean underwater, int fuse) {}

    public static final StreamCodec<FriendlyByteBuf, OutsideMobsPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.write(b), OutsideMobsPayload::read);

    /**
     * Short form with no events and no animation reset.
     */
    public OutsideMobsPayload(ResourceLocation pocket, int resync, BlockPos origin, int tick,
                              boolean full, List<Entry> entries, int[] removed) {
        this(pocket, resync, origin, tick, full, entries, removed, List.of(), false);
    }

    private void write(FriendlyByteBuf b) {
        b.writeResourceLocation(pocketDim); b.writeVarInt(resync); b.writeBlockPos(origin);
        // resetAnimations goes on the wire right after full, ahead of the entries, even though it
        // is the last record component.
        b.writeVarInt(tick); b.writeBoolean(full); b.writeBoolean(resetAnimations);
        b.writeVarInt(entries.size());
        for (Entry e : entries) {
            b.writeVarInt(e.id()); b.writeFloat(e.x()); b.writeFloat(e.y()); b.writeFloat(e.z());
            b.writeFloat(e.yRot()); b.writeFloat(e.xRot());
            b.writeFloat(e.headRot()); b.writeFloat(e.bodyRot());
            // The vehicle id is shifted by one so -1 (no vehicle) becomes 0. The seat follows only
            // when there is a vehicle, and read uses the same test, defaulting the seat to 0.
            b.writeVarInt(e.vehicleId() + 1);
            if (e.vehicleId() >= 0) b.writeVarInt(e.seat());
            b.writeBoolean(e.visual() != null);
            if (e.visual() != null) {
                VehicleState v = e.visual();
                b.writeFloat(v.leftPaddle()); b.writeFloat(v.rightPaddle());
                b.writeVarInt(v.bubbleTicks()); b.writeBoolean(v.underwater());
                // Shifted by one so a fuse of -1 encodes as 0 and read gets -1 back.
                b.writeVarInt(v.fuse() + 1);
            }
            b.writeBoolean(e.create() != null);
            // The creation tag is optional and is sent as a full NBT tag.
            if (e.create() != null) b.writeNbt(e.create());
            b.writeByteArray(e.data());
            b.writeByteArray(e.equipment());
            b.writeBoolean(e.living() != null);
            if (e.living() != null) writeLiving(b, e.living());
            b.writeBoolean(e.environment() != null);
            if (e.environment() != null) e.environment().write(b);
        }
        // Written as a length followed by each id.
        b.writeVarIntArray(removed);
        // The event block uses the same layout and limit as in MiniLivePayload.
        if (events.size() > MobAnimations.MAX_EVENTS) throw new IllegalArgumentException("Too many mob events");
        b.writeVarInt(events.size());
        for (MobAnimations.Event e : events) {
            b.writeVarLong(e.sequence()); b.writeVarInt(e.entityId()); b.writeVarInt(e.tick());
            b.writeEnum(e.kind()); b.writeBoolean(e.offHand()); b.writeVarInt(e.duration());
        }
    }

    private static OutsideMobsPayload read(FriendlyByteBuf b) {
        ResourceLocation pocket = b.readResourceLocation(); int resync = b.readVarInt();
        BlockPos origin = b.readBlockPos(); int tick = b.readVarInt();
        boolean full = b.readBoolean(); boolean resetAnimations = b.readBoolean();
        int count = b.readVarInt();
        // The count is checked before the list is allocated.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Trop de mobs : " + count);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = b.readVarInt(); float x = b.readFloat(), y = b.readFloat(), z = b.readFloat();
            float yRot = b.readFloat(), xRot = b.readFloat();
            float head = b.readFloat(), body = b.readFloat();
            // Undoes the +1 shift; a 0 on the wire gives -1, and then no seat is read.
            int vehicleId = b.readVarInt() - 1; int seat = vehicleId >= 0 ? b.readVarInt() : 0;
            VehicleState visual = b.readBoolean() ? new VehicleState(
                    b.readFloat(), b.readFloat(), b.readVarInt(), b.readBoolean(),
                    b.readVarInt() - 1) : null;
            // Java evaluates arguments left to right, so these reads happen in write order:
            // creation NBT, data, equipment, snapshot, environment. Reordering the constructor
            // parameters would desynchronise the stream.
            entries.add(new Entry(id, x, y, z, yRot, xRot, head, body, vehicleId, seat, visual,
                    b.readBoolean() ? b.readNbt() : null,
                    b.readByteArray(MAX_BYTES), b.readByteArray(MAX_BYTES),
                    b.readBoolean() ? readLiving(b) : null,
                    b.readBoolean() ? MobEnvironment.read(b) : null));
        }
        // Throws if the array length exceeds 1024.
        int[] removed = b.readVarIntArray(MAX_ENTRIES);
        int eventCount = b.readVarInt();
        if (eventCount < 0 || eventCount > MobAnimations.MAX_EVENTS) throw new IllegalArgumentException("Too many mob events");
        List<MobAnimations.Event> events = new ArrayList<>(eventCount);
        for (int i = 0; i < eventCount; i++)
            events.add(new MobAnimations.Event(b.readVarLong(), b.readVarInt(), b.readVarInt(),
                    b.readEnum(MobAnimations.Kind.class), b.readBoolean(), b.readVarInt()));
        return new OutsideMobsPayload(pocket, resync, origin, tick, full, entries, removed,
                events, resetAnimations);
    }

    /**
     * swingTime is shifted by one because Snapshot allows -1; the other values are already
     * non-negative.
     */
    static void writeLiving(FriendlyByteBuf b, MobAnimations.Snapshot s) {
        b.writeVarInt(s.hurtTime()); b.writeVarInt(s.hurtDuration()); b.writeBoolean(s.dying());
        b.writeVarInt(s.deathTime()); b.writeBoolean(s.swinging()); b.writeBoolean(s.offHand());
        b.writeVarInt(s.swingTime() + 1); b.writeVarInt(s.swingDuration());
    }

    static MobAnimations.Snapshot readLiving(FriendlyByteBuf b) {
        // Snapshot's constructor validates the decoded values, so out-of-range timers make the
        // read throw.
        return new MobAnimations.Snapshot(b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readVarInt(),
                b.readBoolean(), b.readBoolean(), b.readVarInt() - 1, b.readVarInt());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
