package com.fenrimex.planariumview.client.sound;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.sound.entities.OutsideMinecartSound;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of outside sounds: turns an {@link OutsideSoundPayload} into positioned, non-attenuated
 * sounds played around the camera in the direction of the pocket scene.
 *
 * <p>Hearing is gated per category at receive time; mob sounds are additionally tracked so they can be
 * stopped when the mob sounds setting is turned off.
 */
public final class OutsideSoundClient {
    /** Base volume factor for outside sound effects. */
    public static final float AMBIENCE_VOLUME = 0.6F;

    private OutsideSoundClient() {
    }

    /**
     * Checks run cheapest-first and every failed check drops the packet silently. The source
     * ordinal is checked before indexing, and volume is checked before the registry lookup.
     */
    public static void receive(final OutsideSoundPayload p) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // not in the pocket this packet targets
        if (level == null || !level.dimension().location().equals(p.pocketDim())) return;
        // honours the setting for the sound's category
        if (!allowed(p.category())) return;
        final SoundSource[] sources = SoundSource.values();
        // The source index is an ordinal into SoundSource.values(). An out-of-range value is
        // dropped here rather than throwing on the array access below.
        if (p.source() < 0 || p.source() >= sources.length) return;
        if (p.volume() <= 0.0F) return;
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(p.soundId()).orElse(null);
        if (sound == null) return; // sound not registered on this client
        // Network sounds are never scenery. Only category 1 is tracked as a mob sound.
        play(sound, sources[p.source()], p.volume(), p.pitch(), p.dx(), p.dy(), p.dz(), false, p.category() == 1);
        // explosions also notify the scenery view
        if (p.category() == 2) {
            ClientView.onOutsideExplosion(p.dx(), p.dy(), p.dz());
        }
    }

    /**
     * Gates an arriving sound on its category: 1 = mobs, 2 = explosions, anything else = blocks.
     */
    private static boolean allowed(int category) {
        return switch (category) {
            case 1 -> Config.mobSounds();
            case 2 -> Config.explosionSounds();
            default -> Config.blockSounds();
        };
    }

    /**
     * Where an outside sound is played back: the pocket position is mapped into the scene, then the sound
     * is placed 8 blocks from the camera along the camera→scene direction.
     * One function for every outside play path (one-shots, the cart) so a sound never mixes two
     * spacings.
     */
    public static Vec3 playbackPosition(final double dx, final double dy, final double dz) {
        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The pocket position is offset, scaled, and dropped 25 on y. For example, a pocket
        // coordinate of 0.5 gives (0.5 - 0.0025) * 32.1608 ≈ 16.0 on x and z, and 16.0 - 25 = -9.0
        // on y.
        final Vec3 world = new Vec3((dx - ClientView.ARS_OFFSET) * ClientView.GIANT,
                (dy - ClientView.ARS_OFFSET) * ClientView.GIANT - ClientView.Y_SHIFT,
                (dz - ClientView.ARS_OFFSET) * ClientView.GIANT);
        Vec3 dir = world.subtract(camera);
        // A squared length under 1.0e-4 means the camera is within 0.01 blocks of the scene, so
        // the near-zero vector is not normalized.
        if (dir.lengthSqr() < 1.0e-4) dir = new Vec3(0.0, 1.0, 0.0); // camera inside the scene: push upward
        else dir = dir.normalize();
        // The result is always exactly 8 blocks from the camera. Only the direction to the scene
        // survives; its distance does not.
        return camera.add(dir.scale(8.0));
    }

    /** Plays a one-shot outside sound through the shared playback placement. */
    public static void play(final SoundEvent sound, final SoundSource source, final float volume, final float pitch,
                            final double dx, final double dy, final double dz, final boolean scenery) {
        play(sound, source, volume, pitch, dx, dy, dz, scenery, false);
    }

    private static void play(final SoundEvent sound, final SoundSource source, final float volume, final float pitch,
                             final double dx, final double dy, final double dz, final boolean scenery, final boolean mob) {
        // Non-positive volumes never reach the sound manager and are never tracked.
        if (volume <= 0.0F) return;
        final Vec3 p = playbackPosition(dx, dy, dz);
        // The raw pocket coordinates are kept alongside the playback position so outsidePosition
        // can report them later.
        final SoundInstance instance = new OutsideInstance(sound, source, volume, pitch, p, scenery, new Vec3(dx, dy, dz));
        Minecraft.getInstance().getSoundManager().play(instance);
        if (mob) {
            // Track only mob sounds so they can be stopped when the mob sounds setting is turned off.
            MOB_SOUNDS.add(instance);
        }
    }

    /**
     * The mob sounds currently playing. Identity semantics on purpose: SoundInstance
     * has no value equality, and we only need "still alive?".
     */
    private static final Set<SoundInstance> MOB_SOUNDS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Stops tracked mob sounds once the mob sounds setting is off, otherwise forgets finished ones.
     */
    public static void tick() {
        // With nothing tracked, the per-tick config and manager queries are skipped.
        if (MOB_SOUNDS.isEmpty()) return;
        if (!Config.mobSounds()) {
            // Both stops and forgets every tracked sound. The set is then empty, so later ticks
            // return early.
            clear();
        } else {
            // Finished (or engine-culled) instances are dropped.
            MOB_SOUNDS.removeIf(s -> !Minecraft.getInstance().getSoundManager().isActive(s));
        }
    }

    /** Stops every tracked mob sound. */
    public static void clear() {
        // Stopping happens first and the set is emptied only after the loop, so the set is never
        // modified while it is being iterated.
        for (SoundInstance s : MOB_SOUNDS) {
            Minecraft.getInstance().getSoundManager().stop(s);
        }
        MOB_SOUNDS.clear();
    }

    /** Whether a live sound is one of ours flagged as scenery. */
    public static boolean isScenery(final SoundInstance s) {
        // Machine sounds can be scenery too. Their flag is held by MachineSounds, not by an
        // OutsideInstance.
        return (s instanceof OutsideInstance o && o.scenery) || MachineSounds.isScenery(s);
    }

    /**
     * The outside position of a live pocket sound (its emitter's place), or {@code null} if the sound
     * is not one of ours.
     */
    public static Vec3 outsidePosition(final SoundInstance s) {
        // The cart sound is not an OutsideInstance, so it is checked separately. It reports its
        // current outside position.
        if (s instanceof OutsideMinecartSound c) return c.outsidePosition();
        return s instanceof OutsideInstance o ? o.outsidePosition : null;
    }

    /**
     * A one-shot positioned sound. Attenuation is {@code NONE} so camera distance never
     * quiets it.
     */
    private static final class OutsideInstance extends SimpleSoundInstance {
        private final boolean scenery;
        /** Where the sound comes from outside; not the playback position. */
        private final Vec3 outsidePosition;

        OutsideInstance(final SoundEvent event, final SoundSource source, final float volume, final float pitch,
                        final Vec3 position, final boolean scenery, final Vec3 outsidePosition) {
            // Each instance gets its own new random source.
            super(event, source, volume, pitch, RandomSource.create(), position.x, position.y, position.z);
            this.scenery = scenery;
            this.outsidePosition = outsidePosition;
        }

        @Override
        public SoundInstance.Attenuation getAttenuation() {
            return SoundInstance.Attenuation.NONE;
        }
    }
}
