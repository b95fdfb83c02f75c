// Stand-in for Minecraft's EntityDataSerializers, written for this project's callers: the kinds of
// synced values the stand-in entities have, numbered in order of registration as on the network.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Pose;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(() -> ByteBufCodecs.BOOL);
    /** A count, then each particle's options. */
    public static final EntityDataSerializer<List<ParticleOptions>> PARTICLES = register(() -> StreamCodec.of(
            (buf, particles) -> {
                buf.writeVarInt(particles.size());
                particles.forEach(particle -> ParticleTypes.STREAM_CODEC.encode(buf, particle));
            }, buf -> {
                List<ParticleOptions> particles = new ArrayList<>();
                for (int i = buf.readVarInt(); i > 0; i--) particles.add(ParticleTypes.STREAM_CODEC.decode(buf));
                return particles;
            }));
    /** A pose by its number. */
    public static final EntityDataSerializer<Pose> POSE = register(() -> StreamCodec.of(
            (buf, pose) -> buf.writeVarInt(pose.ordinal()), buf -> Pose.values()[buf.readVarInt()]));
    /** Whether a position is there, then the position. */
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = register(() -> StreamCodec.of(
            (buf, pos) -> {
                buf.writeBoolean(pos.isPresent());
                pos.ifPresent(at -> BlockPos.STREAM_CODEC.encode(buf, at));
            }, buf -> buf.readBoolean() ? Optional.of(BlockPos.STREAM_CODEC.decode(buf)) : Optional.empty()));

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    /** The serializer of that number, or null. */
    public static EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }
}
