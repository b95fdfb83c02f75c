/*
 * Copies the particles that blocks inside jar views would emit and spawns them through each view's
 * frame, so they follow the view's pose and scale. `seen` registers or refreshes an Emitter per
 * rendering world, `tick` animates a random, budgeted share of its block states plus its campfires
 * and certain block entities while a capture hook routes their particles into that Emitter, and
 * `capture` does the same for any other action. Emitters live in one static map. `tick` drops an
 * emitter once it is unseen for 10 unpaused ticks or belongs to another client level, and
 * `forget`/`clear` drop it at once. Each dropped emitter is marked closed so its frame stops
 * accepting particles.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4d;

/**
 * Copies the particles the blocks shown in a jar's view emit, spawned in the view's frame on this world's
 * ticks. Aeronautics burners, propellers and portable engines are reached by reflection, so that mod stays
 * optional. Honors `Config.sceneryParticles`, `Config.realLighting` and `SceneryParticles.allowed`, and
 * drops its views when the world changes.
 */
public final class CopyParticles {
    /**
     * Average fraction of a view's block states animated per tick, so 40 states give 4 picks on
     * average.
     */
    private static final double CHANCE = 0.1;

    /**
     * Keyed by identity, so each rendering world object has its own emitter even if two worlds
     * compare equal.
     */
    private static final Map<LitRenderingWorld, Emitter> EMITTERS = new IdentityHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Block entity classes whose reflective hooks threw once. They are skipped from then on, and
     * `add` returning true only the first time keeps the warning to one per class.
     */
    private static final Set<Class<?>> FAILED = new HashSet<>();
    // Unpaused client ticks, used to expire views no frame has shown recently.
    private static long ticks;
    // The random block budget is shuffled across views by sliding where the rotation starts.
    private static int cursor;

    /**
     * Per-view state: the world, its scale and states fixed at creation, and a pose and last-seen
     * tick refreshed by `seen`.
     */
    private static final class Emitter {
        final LitRenderingWorld world;
        /**
         * Captured when the emitter is built, so a world change makes both `tick` and the frame's
         * liveness check reject it.
         */
        final Object level = Minecraft.getInstance().level;
        final List<CulledStatePos> states;
        final List<BlockPos> campfires;
        final SceneryParticles.Space space;
        final FramedParticle.Frame frame;
        Matrix4d pose = new Matrix4d();
        long seen;
        boolean closed;

        Emitter(LitRenderingWorld world, double scale, List<CulledStatePos> states) {
            this.world = world;
            this.states = states == null ? List.of() : states;
            campfires = ClientView.findCampfires(this.states);
            space = new SceneryParticles.Space(world, scale, FramedParticle.OFFSET, FramedParticle.OFFSET, FramedParticle.OFFSET, null, Config.realLighting(), null);
            // The frame counts as live only while the emitter is open, was seen within 10 ticks
            // and has the same level, and, for views with states, while sub-level views are
            // enabled.
            frame = new FramedParticle.Frame(() -> pose,
                    () -> !closed && ticks - seen < 10 && level == Minecraft.getInstance().level
                            && (this.states.isEmpty() || Config.subLevelViews()), scale);
        }

        /**
         * The world argument is ignored. Light is sampled from this emitter's own world, and
         * config is rechecked on every call, so toggling it stops particles mid-tick.
         */
        void spawn(LitRenderingWorld ignored, ParticleOptions options, double x, double y, double z, double vx,
                   double vy, double vz) {
            if (options == null || !Config.sceneryParticles() || !SceneryParticles.allowed()) {
                return;
            }
            // Full brightness unless real lighting is on.
            int light = Config.realLighting() ? SceneryParticles.rawLight(world, BlockPos.containing(x, y, z))
                    : 15728880;
            SceneryParticles.framed(frame, () -> SceneryParticles.spawn(space, options, x, y, z, vx, vy, vz, light));
        }
    }

    private CopyParticles() {
    }

    /** Remembers a view, to be abandoned if no frame shows it again. */
    public static void seen(LitRenderingWorld world, Matrix4d pose, double scale, List<CulledStatePos> states) {
        if (!Config.enabled() || !Config.sceneryParticles()) {
            return;
        }
        // Scale and states are used only on a world's first sighting; later calls update just the
        // pose and last-seen tick.
        Emitter emitter = EMITTERS.computeIfAbsent(world, key -> new Emitter(key, scale, states));
        emitter.pose = pose;
        emitter.seen = ticks;
    }

    public static void forget(PlanariumRenderingWorld world) {
        // Closing the removed emitter makes its frame reject further particles even if something
        // still holds it.
        Emitter emitter = EMITTERS.remove(world);
        if (emitter != null) {
            emitter.closed = true;
        }
    }

    /** Routes every particle the wrapped action spawns into this view, with this spot's light. */
    public static void capture(PlanariumRenderingWorld world, Runnable action) {
        Emitter emitter = EMITTERS.get(world);
        // With no emitter, or with particles disabled, the hook is set to null, so the action runs
        // without routing into a view. The finally block resets the hook even if the action
        // throws, so it never outlives the action.
        LitRenderingWorld.captureSceneryParticles(emitter == null || !Config.sceneryParticles() ? null : emitter::spawn);
        try {
            action.run();
        } finally {
            LitRenderingWorld.captureSceneryParticles(null);
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level or with the feature off, every view is dropped rather than left waiting to
        // expire.
        if (mc.level == null || !Config.enabled() || !Config.sceneryParticles()) {
            clear();
            return;
        }
        // Returning before `ticks++` freezes expiry while paused, so views are not dropped during
        // a pause.
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        // Expired or foreign-level emitters are closed as they are removed, so their frames stop
        // at once.
        EMITTERS.values().removeIf(emitter -> {
            if (emitter.level == mc.level && ticks - emitter.seen < 10) {
                return false;
            }
            emitter.closed = true;
            return true;
        });
        // A snapshot, so the loop is not walking the map while spawned particles run.
        List<Emitter> active = new ArrayList<>(EMITTERS.values());
        // One shared cap on animated blockstates per tick across every view, so a single busy view
        // cannot take the whole particle pool.
        int budget = 667;
        for (int i = 0; i < active.size(); i++) {
            // Starting at `cursor` rotates which view gets served first when the budget runs out,
            // and `floorMod` keeps the index valid even after `cursor` overflows negative.
            Emitter emitter = active.get(Math.floorMod(i + cursor, active.size()));
            LitRenderingWorld.captureSceneryParticles(emitter::spawn);
            try {
                double expected = emitter.states.size() * CHANCE;
                // Stochastic rounding: for 23 states the expected count is 2.3, giving 2 picks
                // plus a third with probability 0.3, then capped by what is left of the budget.
                int picks = Math.min(budget, (int) expected + (RANDOM.nextDouble() < expected - (int) expected ? 1 : 0));
                budget -= picks;
                for (int pick = 0; pick < picks; pick++) {
                    // Picks are drawn with replacement, so one state may animate twice in a tick.
                    // An empty list yields 0 picks, so `nextInt` is never called with 0.
                    CulledStatePos at = emitter.states.get(RANDOM.nextInt(emitter.states.size()));
                    ClientView.animateBlock(emitter.world, at.pos, at.state);
                }
                // Campfires tick every time, outside the budget.
                for (BlockPos at : emitter.campfires) {
                    ClientView.campfireTick(emitter.world, at, emitter.world.getBlockState(at));
                }
                for (BlockEntity entity : emitter.world.blockEntityMap.values()) {
                    BlockPos at = entity.getBlockPos();
                    // For views with states, only entities with every coordinate in 0..15 are
                    // handled; views without states take them all.
                    if (!emitter.states.isEmpty() && (at.getX() < 0 || at.getX() > 15 || at.getY() < 0
                            || at.getY() > 15 || at.getZ() < 0 || at.getZ() > 15)) {
                        continue;
                    }
                    // Classes are matched by name so the optional mod's types are never referenced
                    // directly.
                    if (entity.getClass().getName().endsWith(".HotAirBurnerBlockEntity")) {
                        burner(entity, emitter);
                    } else if (entity.getClass().getName().endsWith("PropellerBlockEntity")) {
                        propeller(entity);
                    } else if (entity.getClass().getName().endsWith(".PortableEngineBlockEntity")) {
                        portableEngine(entity);
                    }
                }
            } finally {
                LitRenderingWorld.captureSceneryParticles(null);
            }
        }
        cursor++;
    }

    /** Reflected accessors of an Aeronautics hot air burner. */
    private record Burner(Method signal, Method intensity, Method value, Method output, Field capacity) {
        /**
         * Both the intensity getter's return type and its `getValue` are looked up here, and the
         * capacity field is found anywhere up the hierarchy.
         */
        Burner(Class<?> type) throws ReflectiveOperationException {
            this(type.getMethod("getSignalStrength"), type.getMethod("getClientIntensity"),
                    type.getMethod("getClientIntensity").getReturnType().getMethod("getValue"),
                    type.getMethod("getGasOutput"), field(type, "maxCapacity"));
        }
    }

    /**
     * Caches one Burner per class. A lookup failure surfaces as IllegalStateException, which
     * `burner` catches as a RuntimeException and records in FAILED.
     */
    private static final ClassValue<Burner> BURNERS = new ClassValue<>() {
        @Override
        protected Burner computeValue(Class<?> type) {
            try {
                return new Burner(type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Walks from the class up through its superclasses, returning the first declared match made
     * accessible, and throws only if no class in the chain declares it.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                // climb
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void burner(BlockEntity entity, Emitter emitter) {
        if (FAILED.contains(entity.getClass())) {
            return;
        }
        try {
            Burner hooks = BURNERS.get(entity.getClass());
            // Signal is scaled to 0..1 by dividing by 15, and a signal of zero or below spawns
            // nothing.
            float signal = ((Number) hooks.signal.invoke(entity)).floatValue() / 15;
            if (signal <= 0) {
                return;
            }
            float intensity = ((Number) hooks.value.invoke(hooks.intensity.invoke(entity))).floatValue();
            double capacity = ((Number) hooks.capacity.get(entity)).doubleValue();
            double output = ((Number) hooks.output.invoke(entity)).doubleValue();
            // Output 25 of capacity 100 gives 0.4 × √0.25 = 0.2 smoke chance and 0.04 lava chance.
            // A capacity of zero or below gives 0.
            double probability = capacity > 0 ? 0.4 * Math.sqrt(Math.clamp(output / capacity, 0, 1)) : 0;
            BlockPos at = entity.getBlockPos();
            if (RANDOM.nextDouble() < probability) {
                // Smoke rises at signal² × 0.3, so 0.3 at full signal.
                emitter.spawn(emitter.world, ParticleTypes.LARGE_SMOKE,
                        at.getX() + 0.5 + (RANDOM.nextDouble() - 0.5) * 0.4,
                        at.getY() + (RANDOM.nextDouble() + RANDOM.nextDouble()) * 0.5 + 0.56,
                        at.getZ() + 0.5 + (RANDOM.nextDouble() - 0.5) * 0.4,
                        0, signal * signal * 0.3, 0);
            }
            if (RANDOM.nextDouble() < probability / 5) {
                emitter.spawn(emitter.world, ParticleTypes.LAVA,
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                        RANDOM.nextFloat() / 2, 0.00005, RANDOM.nextFloat() / 2);
            }
            if (RANDOM.nextFloat() < intensity * 0.5) {
                // The ember data constructor is looked up once and cached in a static field for
                // every later burner.
                if (emberConstructor == null) {
                    emberConstructor = Class.forName("dev.eriksonn.aeronautics.content.particle.HotAirEmberParticleData")
                            .getConstructor(boolean.class);
                }
                // The burner counts as soul fire if any block state property value reads
                // `soul_fire`, ignoring case.
                boolean soul = entity.getBlockState().getValues().values().stream()
                        .anyMatch(value -> value.toString().equalsIgnoreCase("soul_fire"));
                emitter.spawn(emitter.world, (ParticleOptions) emberConstructor.newInstance(soul),
                        at.getX() + 0.5 + (RANDOM.nextDouble() - 0.5) * 0.5, at.getY() + 0.6,
                        at.getZ() + 0.5 + (RANDOM.nextDouble() - 0.5) * 0.5, intensity, intensity, intensity);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (FAILED.add(entity.getClass())) {
                LogUtils.getLogger().warn("[Planarium Panorama] Burner preview particles unavailable", e);
            }
        }
    }

    /**
     * Null until the first ember spawn needs it.
     */
    private static Constructor<?> emberConstructor;

    /** Reflected accessors of a portable engine. */
    private record PortableEngine(Method burnTime, Method particles) {
        PortableEngine(Class<?> type) throws ReflectiveOperationException {
            this(type.getMethod("getCurrentBurnTime"), type.getMethod("spawnParticles"));
        }
    }

    private static final ClassValue<PortableEngine> PORTABLE_ENGINES = new ClassValue<>() {
        @Override
        protected PortableEngine computeValue(Class<?> type) {
            try {
                return new PortableEngine(type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Removed engines are skipped, and particles come only while burn time is positive.
     */
    private static void portableEngine(BlockEntity entity) {
        if (entity.isRemoved() || FAILED.contains(entity.getClass())) {
            return;
        }
        try {
            PortableEngine hooks = PORTABLE_ENGINES.get(entity.getClass());
            if (((Number) hooks.burnTime.invoke(entity)).intValue() <= 0) {
                return;
            }
            // The engine spawns its own particles, and the hook `tick` installed routes them to
            // the current emitter.
            hooks.particles.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (FAILED.add(entity.getClass())) {
                LogUtils.getLogger().warn("[Planarium Panorama] Portable engine preview particles unavailable", e);
            }
        }
    }

    /**
     * Resolved at most once. It stays null when the class is missing, which then short-circuits
     * every later call.
     */
    private static Class<?> propellerType;
    private static boolean propellerChecked;

    /** Replays the particles a running propeller spawns itself. */
    private static void propeller(BlockEntity entity) {
        if (FAILED.contains(entity.getClass())) {
            return;
        }
        try {
            // The flag is set before loading, so a failed load is never retried.
            if (!propellerChecked) {
                propellerChecked = true;
                propellerType = Class.forName(
                        "dev.eriksonn.aeronautics.content.blocks.propeller.small.BasePropellerBlockEntity");
            }
            if (propellerType == null || !propellerType.isInstance(entity)) {
                return;
            }
            if (!(boolean) propellerType.getMethod("isActive").invoke(entity)) {
                return;
            }
            // Smart propellers spawn their particles themselves; other propellers delegate to
            // their `prop` object.
            if (entity.getClass().getName().endsWith(".SmartPropellerBlockEntity")) {
                entity.getClass().getMethod("spawnParticles").invoke(entity);
            } else {
                Object prop = propellerType.getField("prop").get(entity);
                if (prop != null) {
                    prop.getClass().getMethod("spawnParticles").invoke(prop);
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // Class-not-found lands here rather than in the generic catch, so the missing mod is
            // not logged as a per-class failure.
            propellerType = null; // Create: Aeronautics is not installed
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (FAILED.add(entity.getClass())) {
                LogUtils.getLogger().warn("[Planarium Panorama] Propeller preview particles unavailable", e);
            }
        }
    }

    /**
     * Closes every emitter before emptying the map, so frames still holding one reject new
     * particles.
     */
    public static void clear() {
        EMITTERS.values().forEach(emitter -> emitter.closed = true);
        EMITTERS.clear();
    }
}
