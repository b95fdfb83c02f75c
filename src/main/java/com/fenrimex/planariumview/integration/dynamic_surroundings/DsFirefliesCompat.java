/*
 * Spawns Dynamic Surroundings firefly particles on scenery blocks of a LitRenderingWorld and
 * replays their point lights at the scale of the scenery being rendered. Every Dynamic
 * Surroundings class, field and method is looked up lazily by reflection. Any failure clears
 * `create`, which turns fireflies off with no later retry. Spawning runs animate, then a
 * SceneryParticles.Made factory, then make, which records each particle in ACTIVE. Lighting runs
 * rendering(space) to set the current space, captureLight to fill the MINI or GIANT batch,
 * drawScaledLights to replay and empty both batches, and clear to reset everything.
 */
package com.fenrimex.planariumview.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonColors;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public final class DsFirefliesCompat {

    /**
     * animate goes on only when nextDouble() is below this value, so about 4.5% of calls (roughly
     * 1 in 22) reach the costlier checks.
     */
    private static final double CHANCE = 0.045;

    /**
     * Caps both the live particles kept in ACTIVE and the entries per LightBatch, whose array
     * holds 128 * 7 = 896 values.
     */
    private static final int MAX_FIREFLIES = 128;
    /**
     * Biomes in this Dynamic Surroundings tag are rejected as too hot; the test goes through the
     * mod's tag library, not the vanilla holder tags.
     */
    private static final TagKey<Biome> HOT =
            TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("dsurround", "is_hot"));

    /**
     * Particles built by make; dead ones are pruned on each animate call that passes every
     * condition, just before the cap is checked.
     */
    private static final List<Particle> ACTIVE = new ArrayList<>();

    /**
     * Set before the lookup is tried, so a failed resolution is never repeated; from then on
     * `create` being null is what marks the mod as unavailable.
     */
    private static boolean checked;
    private static Method create;
    private static Method blocksIn;
    private static Method matchesBlock;
    private static Method matchesBiome;
    private static Method snowTemperature;
    private static Field obstacles;
    private static Field enabled;
    /**
     * options, tags, flowers and seasons are the receiver and argument objects fetched once and
     * reused on each reflective call.
     */
    private static Object options;
    private static Object tags;
    private static Object flowers;
    private static Object seasons;

    private DsFirefliesCompat() {}

    /** Résout une seule fois, par réflexion, les classes et membres de Dynamic Surroundings nécessaires. */
    private static boolean ready() {
        if (!checked) {
            checked = true;
            try {
                Class<?> particle = Class.forName(
                        "org.orecruncher.dsurround.effects.particles.FireflyParticle");
                // The particle class must carry SceneryFirefly; if it does not, the throw lands in
                // the catch below and fireflies stay disabled.
                if (!SceneryFirefly.class.isAssignableFrom(particle)) throw new IllegalStateException(
                        "Adaptation du vol des lucioles absente");
                create = particle.getMethod("create", Level.class, double.class, double.class, double.class);
                // obstacles is private, so it is opened here for make to overwrite it per
                // particle.
                obstacles = particle.getDeclaredField("obstacles");
                obstacles.setAccessible(true);
                blocksIn = Class.forName(
                        "org.orecruncher.dsurround.effects.particles.WanderingFlight")
                        .getMethod("blocksIn", BlockGetter.class);
                // Follows Client.Config, then fireflyOptions, down to the enableFireflies field,
                // which animate reads again on every call so toggling it takes effect at once.
                Object config = Class.forName("org.orecruncher.dsurround.Client").getField("Config").get(null);
                options = config.getClass().getField("fireflyOptions").get(config);
                enabled = options.getClass().getField("enableFireflies");
                // The tag library is taken from a private static of the ripple handler and is
                // shared by the block and biome tag checks.
                Class<?> handler = Class.forName("org.orecruncher.dsurround.effects.WaterRippleHandler");
                Field library = handler.getDeclaredField("TAG_LIBRARY");
                library.setAccessible(true);
                tags = library.get(null);
                Class<?> tagLibrary =
                        Class.forName("org.orecruncher.dsurround.config.libraries.ITagLibrary");
                matchesBlock = tagLibrary.getMethod("is", TagKey.class, net.minecraft.world.level.block.state.BlockState.class);
                matchesBiome = tagLibrary.getMethod("is", TagKey.class, net.minecraft.world.level.biome.Biome.class);
                flowers = Class.forName(
                        "org.orecruncher.dsurround.tags.BlockEffectTags").getField("FIREFLIES").get(null);
                Class<?> seasonal = Class.forName(
                        "org.orecruncher.dsurround.lib.seasons.ISeasonalInformation");
                // The seasonal service is resolved through the mod's container by its interface
                // class; it answers the cold test when no temperature is available.
                seasons = Class.forName(
                        "org.orecruncher.dsurround.lib.di.ContainerManager")
                        .getMethod("resolve", Class.class).invoke(null, seasonal);
                snowTemperature = seasonal.getMethod("isSnowTemperature", BlockPos.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                disable(exception);
            }
        }
        return create != null;
    }

    /**
     * Clearing `create` makes ready and make return early; because `checked` stays true, nothing
     * is resolved again.
     */
    private static void disable(Throwable exception) {
        create = null;
        LogUtils.getLogger().debug(
                "[Planarium Panorama] Lucioles Dynamic Surroundings indisponibles", exception);
    }

    /** Fait parfois naître une luciole sur un bloc du décor, la nuit, par temps sec et climat tempéré. */
    public static void animate(LitRenderingWorld world, BlockPos pos, BlockState state,
                               RandomSource random, BlockPos environment) {
        if (!Config.sceneryParticles() || !Config.outsideAmbience()) return;
        // The random gate runs before the level, registry or any reflection is touched, keeping
        // the 95.5% of rejected calls cheap.
        if (random.nextDouble() >= CHANCE) return;
        ClientLevel source = Minecraft.getInstance().level;
        if (source == null) return;
        try {
            boolean giant = LitRenderingWorld.isGiant(world);
            // Giant scenery takes the dimension type reported by SkySync and looks it up in the
            // real level's registry; a missing entry gives null and ends the call below.
            DimensionType dimension = giant && SkySync.sourceDimensionType() != null
                    ? source.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                    .get(SkySync.sourceDimensionType())
                    : source.dimensionType();
            // Only dimensions with open sky and no ceiling can host fireflies.
            if (dimension == null || dimension.hasCeiling() || !dimension.hasSkyLight()) return;
            float time = giant ? SkySync.timeOfDay(source) : source.getTimeOfDay(0);
            // Converts the day fraction to degrees; only angles in (79, 259] pass, so time 0.5
            // gives 180° and goes on while 0.2 gives 72° and stops. Rain above 0.2 also stops.
            float sunAngle = time * 360F;
            if (sunAngle <= 79F || sunAngle > 259F
                    || (giant ? SkySync.rainLevel(source) : source.getRainLevel(1)) > 0.2F) return;
            // ready() is called only after the cheap gates, then the mod's enable switch and the
            // FIREFLIES block tag are checked on each call.
            if (!ready() || !enabled.getBoolean(options)
                    || !(Boolean) matchesBlock.invoke(tags, flowers, state)) return;

            // Giant scenery measures climate at the block offset by the environment position;
            // otherwise the environment position is used directly.
            BlockPos climate = giant ? pos.offset(environment) : environment;
            Holder<Biome> out = giant ? OutsideAmbience.knownBiomeHolder() : null;
            // Biome choice: for giant scenery, the scenery's own biome at pos when it has biomes,
            // else the known outside biome; if neither applies, the real level's biome at the
            // climate position.
            Holder<Biome> biome = giant && world.hasBiomes() ? world.getBiome(pos)
                    : out != null ? out : source.getBiome(climate);
            // NaN, which every non-giant case gives, falls back to the mod's snow-temperature
            // test; otherwise a temperature of 0.1 counts as cold and 0.2 does not.
            float temperature = giant ? SeasonColors.outsideTemperature(biome, climate) : Float.NaN;
            boolean cold = Float.isNaN(temperature)
                    ? (Boolean) snowTemperature.invoke(seasons, climate) : temperature < 0.15F;
            // Cold and hot climates both reject.
            if (cold || (Boolean) matchesBiome.invoke(tags, HOT, biome.value())) return;

            // Pruning happens before the size check, so slots held by dead fireflies are freed
            // before the cap of 128 is applied.
            ACTIVE.removeIf(particle -> !particle.isAlive());
            if (ACTIVE.size() >= MAX_FIREFLIES) return;
            // Queues a Made options object centred in the block with zero velocity; the particle
            // itself is built later by make.
            world.addParticle(new SceneryParticles.Made(at -> make(world, at)),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0, 0);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
        }
    }

    /**
     * Builds the firefly in the real client level at the given position, then sets its obstacles
     * to the scenery world's blocksIn result and tracks it in ACTIVE; returns null when
     * unavailable.
     */
    private static Particle make(LitRenderingWorld level, Vec3 at) {
        ClientLevel source = Minecraft.getInstance().level;
        // create may have been cleared by disable after the factory was queued.
        if (source == null || create == null) return null;
        Particle particle = null;
        try {
            particle = (Particle) create.invoke(null, source, at.x, at.y, at.z);
            // A result that is not a SceneryFirefly is removed so it does not linger untracked.
            if (!(particle instanceof SceneryFirefly)) {
                if (particle != null) particle.remove();
                return null;
            }
            obstacles.set(particle, blocksIn.invoke(null, level));
            ACTIVE.add(particle);
            return particle;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A half-set-up particle is removed before fireflies are disabled.
            if (particle != null) particle.remove();
            disable(exception);
            return null;
        }
    }

    /**
     * Lights from spaces with scale below 1 go to MINI_LIGHTS and all others to GIANT_LIGHTS; each
     * batch keeps the scale of its latest add.
     */
    private static final LightBatch MINI_LIGHTS = new LightBatch();
    private static final LightBatch GIANT_LIGHTS = new LightBatch();

    /**
     * The scenery space currently being rendered; null means captureLight, skipPointLight and
     * pointRadius behave as outside scenery.
     */
    private static SceneryParticles.Space rendering;
    /**
     * Read by lightRadius; differs from 1 only while a batch is being drawn.
     */
    private static float lightScale = 1F;
    /**
     * Guards against reentry; a nested drawScaledLights call returns at once.
     */
    private static boolean drawing;
    private static boolean lightsChecked;
    private static MethodHandle addLight;
    private static MethodHandle drawLights;

    public static void rendering(SceneryParticles.Space space) {
        rendering = space;
    }

    /** Capture la lumière déjà calculée par la particule, à l'échelle réelle de son monde d'origine. */
    public static boolean captureLight(double x, double y, double z, float r, float g,
                                       float b, float strength) {
        // Returns false outside scenery so the caller keeps the light; inside scenery it returns
        // true even when the switches are off and nothing is stored.
        if (rendering == null) return false;
        if (Config.sceneryParticles() && Config.outsideAmbience()) {
            // For example, scale 0.25 goes to MINI_LIGHTS, while scale 1 or 8 goes to
            // GIANT_LIGHTS.
            LightBatch batch = rendering.scale() < 1 ? MINI_LIGHTS : GIANT_LIGHTS;
            batch.add(x, y, z, r, g, b, strength, (float) rendering.scale());
        }
        return true;
    }

    /** Vrai quand une particule du décor est rendue alors que ses effets sont désactivés. */
    public static boolean skipPointLight() {
        return rendering != null && (!Config.sceneryParticles() || !Config.outsideAmbience());
    }

    /** Met le rayon à l'échelle de l'espace du décor en cours de rendu. */
    public static float pointRadius(float radius) {
        // For example, radius 2 at scale 0.5 gives 1.
        return rendering == null ? radius : radius * (float) rendering.scale();
    }

    public static float lightRadius(float radius) {
        return radius * lightScale;
    }

    public static void drawScaledLights(Tesselator tesselator) {
        // The early return skips the finally block, so a nested call leaves the outer call's
        // batches and state untouched.
        if (drawing || MINI_LIGHTS.count == 0 && GIANT_LIGHTS.count == 0) return;
        drawing = true;
        try {
            // The handles are resolved only once; if the lookup throws, they stay null and every
            // later call just empties the batches.
            if (!lightsChecked) {
                lightsChecked = true;
                Class<?> lights = Class.forName("org.orecruncher.dsurround.effects.particles.FireflyLights");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                addLight = lookup.unreflect(lights.getMethod("add", double.class, double.class, double.class,
                        float.class, float.class, float.class, float.class));
                drawLights = lookup.unreflect(lights.getMethod("draw", Tesselator.class));
            }
            // Returning here still runs the finally block, so lights captured while disabled are
            // discarded.
            if (addLight == null || drawLights == null || !Config.sceneryParticles() || !Config.outsideAmbience()) return;
            MINI_LIGHTS.draw(tesselator);
            GIANT_LIGHTS.draw(tesselator);
        } catch (Throwable exception) {
            addLight = null;
            drawLights = null;
            LogUtils.getLogger().debug(
                    "[Planarium Panorama] Lumiere des lucioles du decor indisponible", exception);
        } finally {
            // Always resets scale, the guard and both counts, so each call starts the next round
            // with empty batches.
            lightScale = 1F;
            drawing = false;
            MINI_LIGHTS.count = 0;
            GIANT_LIGHTS.count = 0;
        }
    }

    /** Au-delà de ce délai sans nouvelle lumière, le lot n'est plus dessiné. */
    private static final long LIGHT_TTL_NANOS = 250_000_000L;

    /** Lumières captées pour une échelle du décor, sept valeurs par luciole. */
    private static final class LightBatch {
        /**
         * Flat storage with seven slots per light: x, y, z, red, green, blue, alpha; colours are
         * stored as doubles and cast back when drawn.
         */
        final double[] values = new double[MAX_FIREFLIES * 7];
        int count;
        float scale;
        long lastAdded;

        void add(double x, double y, double z, float red, float green, float blue,
                 float alpha, float lightScale) {
            // Adds beyond 128 and lights with zero or negative alpha are dropped; the third light,
            // for example, fills slots 14 to 20.
            if (count >= MAX_FIREFLIES || alpha <= 0F) return;
            scale = lightScale;
            int index = count++ * 7;
            values[index] = x;
            values[index + 1] = y;
            values[index + 2] = z;
            values[index + 3] = red;
            values[index + 4] = green;
            values[index + 5] = blue;
            values[index + 6] = alpha;
            lastAdded = System.nanoTime();
        }

        void draw(Tesselator tesselator) throws Throwable {
            if (count == 0) return;
            // A batch whose last add is older than 250 ms is skipped, though the caller still
            // empties it.
            if (System.nanoTime() - lastAdded > LIGHT_TTL_NANOS) return;
            // lightRadius multiplies by this scale while these lights are added and drawn.
            lightScale = scale;
            for (int i = 0; i < count; i++) {
                int index = i * 7;
                // The casts make the call-site types match the handle exactly, as invokeExact
                // requires; a mismatch throws and ends in the catch of drawScaledLights.
                addLight.invokeExact(values[index], values[index + 1], values[index + 2],
                        (float) values[index + 3], (float) values[index + 4], (float) values[index + 5],
                        (float) values[index + 6]);
            }
            // Draws once per batch, after all of its lights have been added.
            drawLights.invokeExact(tesselator);
        }
    }

    /** Retire les lucioles actives et vide les lots de lumière. */
    public static void clear() {
        // Removes every tracked firefly and resets the render space and both batches.
        for (Particle particle : ACTIVE) particle.remove();
        ACTIVE.clear();
        rendering = null;
        MINI_LIGHTS.count = 0;
        GIANT_LIGHTS.count = 0;
    }
}
