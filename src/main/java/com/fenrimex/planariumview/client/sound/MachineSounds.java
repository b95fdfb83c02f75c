/*
 * Turns the machines running inside copied scenery worlds into client sounds placed around the
 * listener. Each call to tick resets the per-tick maps, hands every visible scenery world and its
 * position transform to CreateCopies, and collects what the reporting methods group, burner,
 * capture and local add while CreateCopies.context has a source. Reported machines are merged into
 * averaged groups, and captured looping sounds are re-placed through their world's transform. Both
 * become entries in DESIRED, keyed by string or by sound instance. A final pass reconciles DESIRED
 * with the running Loop instances, starting, updating or stopping them so only sounds desired in
 * the current tick keep playing.
 */
package com.fenrimex.planariumview.client.sound;

import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.integration.create.CreateCopies;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;

/** Sound for the living machinery inside scenery. */
public final class MachineSounds {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One sound of a machine recipe: a delay of zero makes it a continuous loop, while a positive
     * delay makes it a one-shot replayed on ticks divisible by delay.
     */
    private record Tone(SoundEvent event, float volume, float pitch, int delay) {}

    /**
     * Parameters one loop should have this tick; pos is in the frame where distances are measured
     * from (.5, .5, .5).
     */
    private record Playback(SoundEvent event, SoundSource category, float volume, float pitch, Vec3 pos) {}

    /**
     * A captured looping sound paired with the copied world it came from; that world's entry in
     * ACTIVE supplies the transform for its position.
     */
    private record Native(PlanariumRenderingWorld world, SoundInstance sound) {}

    /**
     * Collects every emitter of one machine kind in a tick so they play as one voice at their mean
     * position with a shared volume.
     */
    private static final class Group {
        final List<Tone> tones;
        final boolean create;
        final Set<Vec3> sources = new HashSet<>();
        Vec3 sum = Vec3.ZERO;
        float strength;

        Group(List<Tone> tones, boolean create) {
            this.tones = tones;
            this.create = create;
        }

        /**
         * Drops positions that are not finite or lie outside the range (16 for Create machines, 10
         * otherwise); an emitter already in sources is not counted twice, so neither sum nor
         * strength grows.
         */
        void add(Vec3 source, float volume) {
            double range = create ? 16 : 10;
            if (!Double.isFinite(source.lengthSqr())) return;
            // Only sources near the listener's centre count.
            if (source.distanceToSqr(0.5, 0.5, 0.5) >= range * range) return;
            if (sources.add(source)) {
                sum = sum.add(source); strength += volume;
            }
        }
    }
    /**
     * Keyed by "create/" plus the recipe key, or "aeronautics/" plus the field name; emptied at
     * the start of every tick.
     */
    private static final Map<String, Group> GROUPS = new HashMap<>();

    /**
     * Running loops, which outlive a tick; keys are either "groupKey/toneIndex" strings or the
     * captured SoundInstance itself, matching the keys used in DESIRED.
     */
    private static final Map<Object, Loop> LOOPS = new HashMap<>();
    private static final Map<SoundInstance, Native> NATIVE = new IdentityHashMap<>();
    /**
     * Scenery worlds handed to world this tick, with their transforms; a captured sound whose
     * world is missing here is stopped in the reconcile pass.
     */
    private static final Map<PlanariumRenderingWorld, UnaryOperator<Vec3>> ACTIVE = new IdentityHashMap<>();
    private static final Map<Object, Playback> DESIRED = new HashMap<>();

    /**
     * Tone lists cached by "enumName/bucket", so the reflective instantiate call runs once per
     * group and speed bucket.
     */
    private static final Map<String, List<Tone>> RECIPES = new HashMap<>();

    /** Aeronautics sound events, looked up by their field names. */
    private static final Map<String, SoundEvent> AERO_EVENTS = new HashMap<>();

    /**
     * Classes already logged by failure, so each failing class warns once.
     */
    private static final Set<Class<?>> FAILED = new HashSet<>();
    private static final RandomSource RANDOM = SoundInstance.createUnseededRandom();
    /**
     * True only while detail is on and scenery ambience is enabled; every reporting method checks
     * it before adding anything.
     */
    private static boolean audible;
    /**
     * Defaults used until readCreateOptions reads Create's client config.
     */
    private static boolean createEnabled = true;
    private static float createCap = .2f;
    private static int ticks;
    /**
     * The client level seen on the last tick, compared by identity so that a level change clears
     * all sounds.
     */
    private static Object level;

    private MachineSounds() {}

    public static void tick(LitRenderingWorld sceneryWorld, int size, BlockPos anchor, boolean detail) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !Config.enabled()) {
            clear();
            return;
        }
        // Paused ticks return without touching any state, so running loops are neither updated nor
        // stopped.
        if (minecraft.isPaused()) return;
        if (level != minecraft.level) {
            clear(); level = minecraft.level;
        }
        ticks++;
        audible = detail && Config.sceneryAmbience();
        // The per-tick maps must be empty before the world callbacks refill them; LOOPS and NATIVE
        // are kept so running sounds continue.
        GROUPS.clear(); DESIRED.clear(); ACTIVE.clear(); readCreateOptions();
        CreateCopies.beginTick();
        if (sceneryWorld != null) world(sceneryWorld, SubLevelView.sourceFrame(anchor, size));
        if (detail) SubLevelView.soundWorlds(MachineSounds::world);
        CreateCopies.tickVisible();
        for (Map.Entry<String, Group> machine : GROUPS.entrySet()) {
            Group group = machine.getValue();
            int sources = group.sources.size();
            if (sources == 0) continue;
            // Groups play from the mean of their emitters; e.g. emitters at (2, .5, .5) and (4,
            // .5, .5) give (3, .5, .5), which is 2.5 from the centre.
            Vec3 position = group.sum.scale(1d / sources);
            double distance = position.distanceTo(new Vec3(.5, .5, .5));
            // Create volume grows with emitter count, e.g. 15 emitters give 0.1 (clamped between
            // .025 and createCap), then is scaled by 2 minus distance/8, so 0.1 at distance 4
            // becomes 0.15; other groups use mean strength times a linear fall-off reaching zero
            // at 10.
            float volume = group.create
                ? Mth.clamp(sources / 150f, .025f, createCap)
                    * Math.max(0f, 2f - (float) distance / 8)
                : (group.strength / sources) * Math.max(0f, 1f - (float) distance / 10);
            for (int index = 0; index < group.tones.size(); index++) {
                Tone tone = group.tones.get(index);
                float gain = volume * tone.volume * .6f;
                if (tone.delay > 0) {
                    // Repeating tones fire as one-shots once every delay ticks, e.g. a delay of 20
                    // plays on ticks 20, 40 and 60.
                    if (ticks % tone.delay == 0) {
                        OutsideSoundClient.play(tone.event, SoundSource.AMBIENT,
                            gain, tone.pitch, position.x, position.y, position.z, true);
                    }
                } else {
                    // Continuous tones are keyed by group and tone index, so the same tone keeps
                    // its Loop from tick to tick.
                    desire(machine.getKey() + "/" + index, tone.event,
                        SoundSource.AMBIENT, gain, tone.pitch, position);
                }
            }
        }
        // Iterates over a copy because entries are removed from NATIVE inside the loop.
        for (Map.Entry<SoundInstance, Native> tracked : List.copyOf(NATIVE.entrySet())) {
            Native nativeSound = tracked.getValue();
            UnaryOperator<Vec3> transform = ACTIVE.get(nativeSound.world);
            SoundInstance sound = nativeSound.sound;
            // A captured sound is advanced and re-placed only while audible and while its world
            // was visited this tick; otherwise it is stopped and forgotten.
            if (audible && transform != null) try {
                if (sound instanceof TickableSoundInstance tickable) {
                    // The sound's own tick runs through CreateCopies.soundTick with its world and
                    // transform, and a sound that stops itself there is dropped before it is
                    // desired.
                    CreateCopies.soundTick(nativeSound.world, transform, tickable::tick);
                    if (tickable.isStopped()) {
                        NATIVE.remove(sound);
                        continue;
                    }
                }
                Vec3 emitter = transform.apply(new Vec3(sound.getX(), sound.getY(), sound.getZ()));
                // Captured sounds fade linearly to zero at 16 blocks and are scaled by the same .6
                // as group tones.
                float attenuated = attenuate(sound.getVolume(), emitter, 16) * .6f;
                desire(sound, SoundEvent.createVariableRangeEvent(sound.getLocation()),
                    sound.getSource(), attenuated, sound.getPitch(), emitter);
            } catch (RuntimeException ignored) {
                // A runtime failure while ticking or placing a captured sound ends and forgets
                // only that sound.
                NATIVE.remove(sound);
                endNative(sound);
            } else {
                endNative(sound); NATIVE.remove(sound);
            }
        }
        // Loops whose key was not desired this tick are stopped and removed.
        LOOPS.entrySet().removeIf(state -> {
            if (DESIRED.containsKey(state.getKey())) return false;
            state.getValue().end(); return true;
        });
        for (Map.Entry<Object, Playback> desired : DESIRED.entrySet()) {
            Loop loop = LOOPS.get(desired.getKey());
            // A missing loop, or one the sound manager has stopped, is replaced by a new Loop and
            // played; every desired loop then takes this tick's volume, pitch and position.
            if (loop == null || loop.isStopped()) {
                loop = new Loop(desired.getValue()); LOOPS.put(desired.getKey(), loop);
                minecraft.getSoundManager().play(loop);
            }
            loop.update(desired.getValue());
        }
    }

    /**
     * The matrix maps positions in the copied world into the listener frame; the transform is
     * registered in ACTIVE even when inaudible, but CreateCopies.tick then receives null.
     */
    private static void world(LitRenderingWorld sceneryWorld, Matrix4d matrix) {
        UnaryOperator<Vec3> transform = position -> {
            Vector3d transformed = matrix.transformPosition(
                new Vector3d(position.x, position.y, position.z));
            return new Vec3(transformed.x, transformed.y, transformed.z);
        };
        ACTIVE.put(sceneryWorld, transform);
        CreateCopies.tick(sceneryWorld, audible ? transform : null);
    }

    /**
     * Reports one Create machine at a local block position; speed only selects the bucket, and the
     * first report for a group and bucket builds its tones by reflection.
     */
    public static void group(Object group, BlockPos local, float speed) {
        CreateCopies.Context render = CreateCopies.context();
        if (!audible || !createEnabled || createCap <= 0 || render == null
            || render.source() == null || !Float.isFinite(speed)) return;
        // group is cast to an enum because its name forms the key.
        String recipeKey = ((Enum<?>) group).name() + "/" + bucket(speed);
        try {
            List<Tone> tones = RECIPES.get(recipeKey);
            if (tones == null) {
                // The reflected object must offer instantiate(float), returning lists named
                // continuous (SoundInstances carrying relativeVolume) and repeating (entries with
                // event, relativeVolume, sharedPitch and repeatDelay); any missing piece ends in
                // failure.
                Object instantiated = group.getClass().getMethod("instantiate", float.class).invoke(group, speed);
                tones = new ArrayList<>();
                for (Object loop : (List<?>) field(instantiated, "continuous")) {
                    SoundInstance sound = (SoundInstance) loop;
                    tones.add(new Tone(SoundEvent.createVariableRangeEvent(sound.getLocation()),
                        ((Number) field(loop, "relativeVolume")).floatValue(), sound.getPitch(), 0));
                }
                for (Object repeat : (List<?>) field(instantiated, "repeating")) {
                    tones.add(new Tone((SoundEvent) field(repeat, "event"),
                        ((Number) field(repeat, "relativeVolume")).floatValue(),
                        ((Number) field(repeat, "sharedPitch")).floatValue(),
                        ((Number) field(repeat, "repeatDelay")).intValue()));
                }
                RECIPES.put(recipeKey, tones);
            }
            List<Tone> resolvedTones = tones;
            // Every emitter adds strength 1, so a Create group's volume depends on its emitter
            // count and distance alone.
            GROUPS.computeIfAbsent("create/" + recipeKey, ignored -> new Group(resolvedTones, true))
                .add(render.source().apply(local.getCenter()), 1f);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            failure(group.getClass(), failure);
        }
    }

    /**
     * Failures are logged once per block entity class and otherwise ignored.
     */
    public static void burner(BlockEntity blockEntity) {
        try {
            gasEmitter(blockEntity);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            failure(blockEntity.getClass(), failure);
        }
    }

    /**
     * Only hot air burners and steam vents that can output gas are reported; the block entity type
     * picks the sound field, which is resolved reflectively once and then cached in AERO_EVENTS.
     */
    private static void gasEmitter(BlockEntity blockEntity) throws ReflectiveOperationException {
        if (!audible || CreateCopies.context().source() == null) return;
        String className = blockEntity.getClass().getName();
        String field;
        if (className.endsWith(".HotAirBurnerBlockEntity")) {
            field = "HOT_AIR_BURNER_HEAT";
        } else if (className.endsWith(".SteamVentBlockEntity")) {
            field = "STEAM_VENT_HEAT";
        } else {
            return;
        }
        if (!(boolean) blockEntity.getClass().getMethod("canOutputGas").invoke(blockEntity)) return;
        Object intensity = blockEntity.getClass().getMethod("getClientIntensity").invoke(blockEntity);
        float intensityValue = ((Number) intensity.getClass().getMethod("getValue").invoke(intensity)).floatValue();
        SoundEvent sound = AERO_EVENTS.get(field);
        if (sound == null) {
            Object registration = Class.forName("dev.eriksonn.aeronautics.index.AeroSoundEvents")
                .getField(field).get(null);
            sound = (SoundEvent) registration.getClass().getMethod("event").invoke(registration);
            AERO_EVENTS.put(field, sound);
        }
        SoundEvent resolved = sound;
        // Emitter strength is four times the client intensity, capped at 2, e.g. an intensity of
        // 0.3 gives 1.2, against a tone volume of .325.
        GROUPS.computeIfAbsent("aeronautics/" + field,
                ignored -> new Group(List.of(new Tone(resolved, .325f, 1f, 0)), false))
            .add(CreateCopies.context().source().apply(blockEntity.getBlockPos().getCenter()),
                Mth.clamp(intensityValue * 4f, 0f, 2f));
        // A powered hot air burner also crackles on about one call in twenty, from its block
        // centre, with volume .25 to .5 and pitch .6 to 1.3.
        if (field.equals("HOT_AIR_BURNER_HEAT")
                && RANDOM.nextInt(20) == 0
                && blockEntity.getBlockState().getOptionalValue(BlockStateProperties.POWERED).orElse(false)) {
            local(blockEntity.getBlockPos().getX() + .5, blockEntity.getBlockPos().getY() + .5,
                blockEntity.getBlockPos().getZ() + .5,
                SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS,
                .25f + RANDOM.nextFloat() * .25f, RANDOM.nextFloat() * .7f + .6f);
        }
    }

    /** Takes over a sound started during a copied machine's tick; returns whether it was taken. */
    public static boolean capture(SoundInstance instance) {
        // Only sounds started while a copy is ticking are taken, and sounds OutsideSoundClient
        // reports as scenery are left alone.
        CreateCopies.Context render = CreateCopies.context();
        if (render == null || !render.ticking() || OutsideSoundClient.isScenery(instance)) {
            return false;
        }
        if (audible && render.source() != null) {
            // Looping sounds are tracked in NATIVE and re-placed each tick, and the first world to
            // capture an instance keeps it; one-shots are replayed once through local.
            if (instance.isLooping()) {
                NATIVE.putIfAbsent(instance, new Native(render.world(), instance));
            } else {
                local(instance.getX(), instance.getY(), instance.getZ(),
                    SoundEvent.createVariableRangeEvent(instance.getLocation()), instance.getSource(),
                    instance.getVolume(), instance.getPitch());
            }
        }
        // The sound counts as taken even when nothing is audible, in which case it is neither
        // tracked nor replayed.
        return true;
    }

    /** Emits a one-shot local machine sound from a transformed render/block entity. */
    public static boolean local(double x, double y, double z, SoundEvent event,
                                SoundSource category, float volume, float pitch) {
        // Returns false outside a copied tick; inside one, the position is mapped through the
        // copy's source transform and attenuated over the event's range for the given volume.
        CreateCopies.Context render = CreateCopies.context();
        if (render == null || !render.ticking()) return false;
        if (audible && render.source() != null) {
            Vec3 world = render.source().apply(new Vec3(x, y, z));
            float gain = attenuate(volume, world, event.getRange(volume)) * .6f;
            OutsideSoundClient.play(event, category, gain, pitch, world.x, world.y, world.z, true);
        }
        return true;
    }

    /**
     * Linear fall-off from the listener centre; e.g. volume 1 at distance 8 with range 16 gives
     * 0.5, and anything at or beyond range gives 0, as does a non-positive range.
     */
    private static float attenuate(float volume, Vec3 position, double range) {
        if (range <= 0) return 0;
        return volume * (float) Math.max(0, 1 - position.distanceTo(new Vec3(.5, .5, .5)) / range);
    }

    private static void desire(Object key, SoundEvent event, SoundSource category,
                               float volume, float pitch, Vec3 position) {
        // Near-silent, non-finite or non-positive-pitch requests are dropped, so no loop is kept
        // for them; a later request with the same key replaces an earlier one.
        if (volume <= .0001f || !Float.isFinite(volume) || pitch <= 0 || !Float.isFinite(pitch)
                || !Double.isFinite(position.lengthSqr())) return;
        DESIRED.put(key, new Playback(event, category, volume, pitch, position));
    }

    static int bucket(float speed) {
        // E.g. a speed of 0.8 falls in bucket 1 and 1.0 in bucket 2; anything from 1.3 up lands in
        // 4, and any speed below .7, including negative ones, lands in 0.
        return speed < .7f ? 0 : speed < .9f ? 1 : speed < 1.1f ? 2 : speed < 1.3f ? 3 : 4;
    }

    /** Reads a field by name, searching superclasses too. */
    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // The first class up the hierarchy that declares the name wins, so a subclass field hides
        // a superclass one; if none declares it, NoSuchFieldException is thrown.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Runs on every tick, so changes to Create's client options take effect on the next tick;
     * enableAmbientSounds is stored before ambientVolumeCap is read, so a failure on the cap still
     * updates the flag.
     */
    private static void readCreateOptions() {
        try {
            Class<?> configs = Class.forName("com.simibubi.create.infrastructure.config.AllConfigs");
            Object client = configs.getMethod("client").invoke(null);
            Object enabled = field(client, "enableAmbientSounds");
            createEnabled = (boolean) enabled.getClass().getMethod("get").invoke(enabled);
            Object cap = field(client, "ambientVolumeCap");
            createCap = ((Number) cap.getClass().getMethod("get").invoke(cap)).floatValue();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Without Create the previous values are kept.
        }
    }

    /**
     * FAILED.add returns false for a class already seen, which keeps the log to one warning per
     * class.
     */
    private static void failure(Class<?> type, Exception failure) {
        if (FAILED.add(type)) {
            LOGGER.warn("[Planarium Panorama] Machine ambience skipped for {}", type.getName(), failure);
        }
    }

    /**
     * Only AbstractTickableSoundInstance subclasses are stopped here, with stop invoked by
     * reflection because this class cannot call it directly; other sounds are left as they are.
     */
    private static void endNative(SoundInstance sound) {
        if (sound instanceof AbstractTickableSoundInstance) {
            try {
                Method stop = AbstractTickableSoundInstance.class.getDeclaredMethod("stop");
                stop.setAccessible(true);
                stop.invoke(sound);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Loop is private to this class, so this matches only the loops MachineSounds plays.
     */
    public static boolean isScenery(SoundInstance instance) { return instance instanceof Loop; }

    /**
     * Stops every loop and captured sound and resets level, so the next tick records the current
     * level again; it also clears CreateCopies.
     */
    public static void clear() {
        LOOPS.values().forEach(Loop::end);
        LOOPS.clear();
        NATIVE.keySet().forEach(MachineSounds::endNative);
        NATIVE.clear();
        GROUPS.clear();
        ACTIVE.clear();
        DESIRED.clear();
        level = null;
        audible = false;
        CreateCopies.clear();
    }

    /**
     * A looping sound with no engine attenuation, because volumes are already attenuated here; its
     * position is recomputed on every sound tick through OutsideSoundClient.playbackPosition.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private Playback playback;

        Loop(Playback playback) {
            super(playback.event, playback.category, RANDOM);
            looping = true; delay = 0; attenuation = Attenuation.NONE;
            update(playback);
        }

        void update(Playback playback) {
            this.playback = playback; this.volume = playback.volume; this.pitch = playback.pitch;
            place();
        }

        private void place() {
            Vec3 position = OutsideSoundClient.playbackPosition(
                playback.pos.x, playback.pos.y, playback.pos.z);
            x = position.x; y = position.y; z = position.z;
        }

        @Override public void tick() { place(); }
        void end() { stop(); }
    }
}
