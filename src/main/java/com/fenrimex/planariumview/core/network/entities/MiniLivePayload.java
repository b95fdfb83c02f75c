/*
 * Carries per-tick live state for miniature mobs in one pocket dimension: a tick number, a flag to
 * reset animations, a list of entries with position, packed rotations, flags, opaque data and
 * equipment bytes plus an optional animation snapshot and environment, and a list of animation
 * events. write and read must keep exactly the same field order. Both reuse OutsideMobsPayload's
 * snapshot helpers and MobEnvironment's own encoding. Decoding rejects entry counts above 128 and
 * event counts above MobAnimations.MAX_EVENTS.
 */
package com.fenrimex.planariumview.core.network.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Live/animation state of miniature mobs. */
public record MiniLivePayload(
        ResourceLocation pocketDim, int tick, boolean resetAnimations, List<MiniLivePayload.Entry> entries,
        List<MobAnimations.Event> events) implements CustomPacketPayload {
    private static final int MAX_ENTRIES = 128;
    /**
     * Upper bound of 1 MiB on each decoded byte array; a longer length prefix makes readByteArray
     * throw instead of allocating.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    public static final Type<MiniLivePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "mini_live"));
    public static final StreamCodec<FriendlyByteBuf, MiniLivePayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.write(b), MiniLivePayload::read);

    /**
     * Short form with tick 0, no animation reset and no events.
     */
    public MiniLivePayload(ResourceLocation pocketDim, List<Entry> entries) {
        this(pocketDim, 0, false, entries, List.of());
    }

    private void write(FriendlyByteBuf b) {
        b.writeResourceLocation(pocketDim); b.writeVarInt(tick); b.writeBoolean(resetAnimations);
        b.writeVarInt(entries.size());
        for (Entry e : entries) {
            b.writeUUID(e.id()); b.writeFloat(e.x()); b.writeFloat(e.y()); b.writeFloat(e.z());
            // Angles are packed into one byte at 256 steps per turn. 90° gives floor(64.0) = 64,
            // read back as 64 * 360 / 256 = 90°. 270° gives 192, which the reader gets as signed
            // -64, i.e. -90°, the same direction.
            b.writeByte(Mth.floor(e.bodyYaw() * 256f / 360f));
            b.writeByte(Mth.floor(e.headYaw() * 256f / 360f));
            b.writeByte(Mth.floor(e.pitch() * 256f / 360f)); b.writeByte(e.flags());
            // The id is shifted by one so the default -1 is sent as 0 and the varint stays
            // non-negative.
            b.writeVarInt(e.entityId() + 1); b.writeByteArray(e.data());
            // A presence boolean precedes each optional part so the reader knows whether to decode
            // it.
            b.writeByteArray(e.equipment()); b.writeBoolean(e.living() != null);
            if (e.living() != null) OutsideMobsPayload.writeLiving(b, e.living());
            b.writeBoolean(e.environment() != null);
            if (e.environment() != null) e.environment().write(b);
        }
        // Checked before anything of the event block is written, so an oversized list fails on the
        // sending side.
        if (events.size() > MobAnimations.MAX_EVENTS) throw new IllegalArgumentException("Too many mob events");
        b.writeVarInt(events.size());
        for (MobAnimations.Event e : events) {
            b.writeVarLong(e.sequence()); b.writeVarInt(e.entityId()); b.writeVarInt(e.tick());
            b.writeEnum(e.kind()); b.writeBoolean(e.offHand()); b.writeVarInt(e.duration());
        }
    }

    private static MiniLivePayload read(FriendlyByteBuf b) {
        ResourceLocation pocket = b.readResourceLocation(); int tick = b.readVarInt();
        boolean reset = b.readBoolean();
        int count = b.readVarInt();
        // The count is checked before the list is allocated, so at most 128 entries are decoded.
        if (count < 0 || count > MAX_ENTRIES)
            throw new IllegalArgumentException("Too many miniature mobs: " + count);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = b.readUUID(); float x = b.readFloat();
            float y = b.readFloat(); float z = b.readFloat();
            float body = b.readByte() * 360f / 256f, head = b.readByte() * 360f / 256f,
                    pitch = b.readByte() * 360f / 256f;
            // flags is read unsigned (0 to 255), so a set high bit does not come back as a
            // negative value; entityId undoes the +1 shift.
            int flags = b.readUnsignedByte(), entityId = b.readVarInt() - 1;
            byte[] data = b.readByteArray(MAX_BYTES), equipment = b.readByteArray(MAX_BYTES);
            MobAnimations.Snapshot living = b.readBoolean() ? OutsideMobsPayload.readLiving(b) : null;
            MobEnvironment environment = b.readBoolean() ? MobEnvironment.read(b) : null;
            entries.add(new Entry(id, x, y, z, body, head, pitch, flags, entityId, data, equipment, living, environment));
        }
        int eventCount = b.readVarInt();
        if (eventCount < 0 || eventCount > MobAnimations.MAX_EVENTS) throw new IllegalArgumentException("Too many mob events");
        List<MobAnimations.Event> events = new ArrayList<>(eventCount);
        for (int i = 0; i < eventCount; i++)
            events.add(new MobAnimations.Event(b.readVarLong(), b.readVarInt(), b.readVarInt(),
                    b.readEnum(MobAnimations.Kind.class), b.readBoolean(), b.readVarInt()));
        return new MiniLivePayload(pocket, tick, reset, entries, events);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public record Entry(
            UUID id, float x, float y, float z, float bodyYaw, float headYaw, float pitch, int flags,
            int entityId, byte[] data, byte[] equipment, MobAnimations.Snapshot living,
            MobEnvironment environment) {
        /**
         * Bit values for the flags byte.
         */
        public static final int ON_GROUND = 1, IN_WATER = 2, UNDERWATER = 4;
        /**
         * Short form with no entity id (-1, sent as 0), empty data and equipment arrays, and no
         * snapshot or environment; the empty arrays still encode as zero-length arrays.
         */
        public Entry(UUID id, float x, float y, float z, float bodyYaw, float headYaw, float pitch, int flags) {
            this(id, x, y, z, bodyYaw, headYaw, pitch, flags, -1, new byte[0], new byte[0], null, null);
        }
    }
}
