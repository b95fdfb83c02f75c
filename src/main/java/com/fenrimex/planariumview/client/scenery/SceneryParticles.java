/*
 * Spawns and tracks particles for worlds drawn at a different scale, mapping local block
 * coordinates to render space through a Space's scale and offsets (render = local × scale +
 * offset). Every particle made by createInSpace is resized by adopt and then recorded in weak maps
 * (SPACE, LIGHT, HUE, NO_COLLISION and the wrapped budgets). Hooks such as lightOf, fluidAt,
 * blockAt, miniCollision, collide and motionScale later read those maps. While the engine creates
 * a particle, static flags (creating, holding, adding, attaching, sceneryFramed, ticking) tell
 * onEngineAdd whether to keep, drop or re-route each add, and every caller saves and restores them
 * in finally blocks. tick must run once per client tick to purge dead wrapped particles and pump
 * explosion emitters, and clear resets every table and flag.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.integration.ars_nouveau.ArsParticles;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsWindCompat;
import com.fenrimex.planariumview.integration.dynamic_surroundings.SceneryFirefly;
import com.fenrimex.planariumview.integration.falling_leaves.FallingLeavesCompat;
import com.fenrimex.planariumview.mixin.client.ParticleAccessor;
import com.fenrimex.planariumview.mixin.client.SingleQuadParticleAccessor;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

/**
 * Particules sur la vue globale. Chaque particule garde l'espace où elle est
 * apparue.
 */
public final class SceneryParticles {
    /**
     * Only static members are used, so the constructor stays private and empty.
     */
    private SceneryParticles() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One shared generator serves both the DECREASED particle-setting lottery in allowed and the
     * positional jitter of death puffs and explosion smoke.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Packed light given to each adopted particle at adoption. Weak keys let entries vanish once
     * the engine drops the particle. The synchronized wrapper guards single calls, but iterating
     * it still needs a lock on the map.
     */
    private static final Map<Particle, Integer> LIGHT = Collections.synchronizedMap(new WeakHashMap<>());

    /** Espace où une particule vit pour entendre son monde. */
    public record Space(LitRenderingWorld world, double scale, double ox, double oy, double oz,
                        AABB bounds, boolean liveLight, IntUnaryOperator adjust) {
    }

    /**
     * Presence in this map is what marks a particle as carried. onEngineAdd, beginTick, lightOf,
     * fluidAt and collide all branch on it, and adopt is the only place that fills it.
     */
    private static final Map<Particle, Space> SPACE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Particules ajoutées enveloppées (cadre ou eau). */
    private static final Map<Particle, Boolean> WRAPPED = Collections.synchronizedMap(new WeakHashMap<>());

    /** Particules attachées à un décor cadré. */
    private static final Map<Particle, Boolean> SCENERY_WRAPPED = Collections.synchronizedMap(new WeakHashMap<>());

    /** Vrai pendant le travail d'un cadre de décor. */
    private static boolean sceneryFramed;

    /** Particules qui traversent les murs. */
    private static final Map<Particle, Boolean> NO_COLLISION = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Makes miniCollision log its first failure only, so a broken world read does not flood the
     * log on every particle move.
     */
    private static boolean collisionWarned;

    /** Cadre auquel attacher les particules créées. */
    private static FramedParticle.Frame attaching;

    /** Lance un travail avec le cadre donné. */
    static void framed(FramedParticle.Frame frame, Runnable action) {
        // The previous frame is saved and put back in finally, so nested framed calls and thrown
        // exceptions both leave the outer frame in place for later adds.
        FramedParticle.Frame before = attaching;
        attaching = frame;
        try {
            action.run();
        } finally {
            attaching = before;
        }
    }

    /** Avance une particule du décor. */
    static void tickFramed(Particle particle, FramedParticle.Frame frame) {
        // sceneryFramed follows whether this particle was counted in SCENERY_WRAPPED. Children
        // spawned during its tick then land in the same budget table through wrappedBudget. The
        // old value is restored afterwards.
        boolean was = sceneryFramed;
        sceneryFramed = SCENERY_WRAPPED.containsKey(particle);
        try {
            framed(frame, () -> {
                // beginTick and endTick bracket the tick so that ticking points at this particle.
                // spawnChild and onEngineAdd can then attach children to its space, and leaf wind
                // scaling is undone even if tick throws.
                SceneryParticles.beginTick(particle);
                try {
                    particle.tick();
                } finally {
                    SceneryParticles.endTick(particle);
                }
            });
        } finally {
            sceneryFramed = was;
        }
    }

    /** Ajoute une particule au moteur. */
    private static void add(Particle particle) {
        // Plain add with no water wrapping; the frame is still applied when attaching is set.
        add(particle, false);
    }

    /**
     * Ajoute au moteur : l'eau avant le bloc, une particule avec cadre après le monde.
     */
    private static void add(Particle particle, boolean water) {
        // The frame wrapper goes on first and the water wrapper on the outside. A framed water
        // particle is therefore a FramedParticle inside the water wrapper.
        Particle shown = attaching == null ? particle : new FramedParticle(particle, attaching);
        net.minecraft.client.Minecraft.getInstance().particleEngine.add(
                water ? SceneryWaterParticles.wrap(shown) : shown);
        // The budget entry is keyed on the inner particle, not on its wrappers. tick purges
        // entries by that inner particle's isAlive.
        if (attaching != null || water) wrappedBudget().put(particle, true);
    }

    /** Table des particules portées à compter. */
    private static Map<Particle, Boolean> wrappedBudget() {
        // Only framed adds made during scenery work count against SCENERY_WRAPPED. Water-only
        // adds, and framed adds outside scenery work, count against WRAPPED.
        return sceneryFramed && attaching != null ? SCENERY_WRAPPED : WRAPPED;
    }

    private static boolean hasWrappedCapacity() {
        // Each table holds at most 2048 live entries. createInSpace checks this before creating a
        // framed or water particle and returns null when the table is full.
        return wrappedBudget().size() < 2048;
    }

    /** Teintes lues autour des sources et au-dessus du relief. */
    private static final class Hues {
        /**
         * cells is keyed by BlockPos.asLong of light sources and the cell just above them. columns
         * is keyed by columnKey(x, z) and holds the hue read at the surface.
         */
        final Map<Long, Integer> cells = new HashMap<>();
        final Map<Long, Integer> columns = new HashMap<>();
    }

    /**
     * One hue map per rendering world. Weak keys drop a map once its world is no longer referenced
     * elsewhere.
     */
    private static final Map<LitRenderingWorld, Hues> HUES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Bits de teinte, hors niveaux de lumière bloc et ciel. */
    private static final int COLOR_BITS = ~0xF000F0;

    /** Plafond de mesures par décor. */
    private static final int MAX_HUE_CELLS = 20_000;

    /** Temps de travail de teinte accordé par appel. */
    private static final long HUE_BUDGET_NANOS = 1_000_000L;

    /** Lecture de teinte inachevée. */
    private static HueWork pendingHues;

    /**
     * A resumable hue read. The state list is copied at construction, and the client level is
     * recorded so prepareHues can drop the work once the level changes. The colour scope captured
     * here is reinstated around each batch of steps.
     */
    private static final class HueWork {
        final LitRenderingWorld world;
        final Object level = Minecraft.getInstance().level;
        final ColorCompat.Scope colors;
        final List<CulledStatePos> states = new ArrayList<>();
        final Hues hues = new Hues();
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        final int min;
        final int side;
        int stateIndex;
        int columnIndex;

        HueWork(LitRenderingWorld world, Iterable<CulledStatePos> states,
                int center, int view) {
            this.world = world;
            this.colors = ColorCompat.capture();
            states.forEach(this.states::add);
            // min and side describe a square of columns centred on center. For example, center 16
            // and view 2 give min 14 and side 5, so 25 columns with x and z from 14 to 18.
            this.min = center - view;
            this.side = view * 2 + 1;
        }

        /** Lit une source ou une colonne. */
        boolean step() {
            // Phase one reads one light state per call until every state is seen or the cell cap
            // of 20,000 is reached.
            if (stateIndex < states.size() && hues.cells.size() < MAX_HUE_CELLS) {
                BlockPos pos = states.get(stateIndex++).pos;
                // A non-emitting state still counts as a step and returns true, so the loop keeps
                // going without reading anything.
                if (world.getBlockState(pos).getLightEmission(world, pos) <= 0) return true;
                // Records the source cell and the cell above it. putIfAbsent keeps the first
                // reading when two sources share a cell.
                for (int dy = 0; dy <= 1; dy++) {
                    at.set(pos.getX(), pos.getY() + dy, pos.getZ());
                    hues.cells.putIfAbsent(at.asLong(), hueAt(world, at));
                }
                return true;
            }
            // Forcing stateIndex to the end sends later calls straight to the column phase. It
            // also tells prepareHues that the state phase is over, even when the cap cut it short.
            stateIndex = states.size();
            if (columnIndex >= side * side) return false;
            // Columns are walked row by row. With min 14 and side 5, columnIndex 7 gives x = 14 +
            // 1 = 15 and z = 14 + 2 = 16. Returning false after side × side columns ends the work.
            int x = min + columnIndex / side;
            int z = min + columnIndex % side;
            // The hue is read at the MOTION_BLOCKING height of the column, above the topmost
            // blocking block.
            int y = world.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
            int hue = hueAt(world, at.set(x, y, z));
            // A zero hue is not stored, because columnHue already answers 0 for a missing key.
            if (hue != 0) hues.columns.put(columnKey(x, z), hue);
            columnIndex++;
            return true;
        }
    }

    /** Arrête une lecture inachevée quittant le décor. */
    static void cancelHues() {
        // Drops only the pending work; hue maps already published stay in HUES.
        pendingHues = null;
    }

    /** Fait avancer la lecture en cours dans un budget de temps. */
    static void prepareHues() {
        HueWork work = pendingHues;
        if (work == null) return;
        // Work is dropped unpublished when the client level differs from the one captured at
        // creation, or when the mod or coloured light is switched off in the config.
        if (work.level != Minecraft.getInstance().level
                || !Config.enabled() || !Config.coloredLight()) {
            pendingHues = null;
        } else {
            long start = System.nanoTime();
            int steps = 0;
            ColorCompat.use(work.colors);
            try {
                // During the state phase the clock is checked once every 64 steps. Once states are
                // done, the short-circuit skips the counter and checks the clock after every
                // column. Returning early leaves pendingHues to resume on the next call; results
                // are only published when step returns false.
                while (work.step()) {
                    if ((work.stateIndex >= work.states.size() || ++steps % 64 == 0)
                            && System.nanoTime() - start >= HUE_BUDGET_NANOS) return;
                }
                HUES.put(work.world, work.hues);
                pendingHues = null;
            } catch (Exception ignored) {
                HUES.put(work.world, work.hues);
                pendingHues = null;
            } finally {
                // Always pairs with ColorCompat.use above, including on the early budget return.
                ColorCompat.end();
            }
        }
    }

    /** Repère les sources de lumière et leur teinte. */
    public static void readHues(LitRenderingWorld world, Iterable<CulledStatePos> states,
                                boolean amortize, int center, int view) {
        // When colour building is off, the world's hues are removed and any pending read for that
        // world is cancelled, so spawns get no tint.
        if (world == null) return;
        if (!com.fenrimex.planariumview.integration.contraption_lights.ColorCompat.building()) {
            HUES.remove(world);
            if (pendingHues != null && pendingHues.world == world) pendingHues = null;
            return;
        }
        // Amortized reads replace any pending work, even one for a different world. Only this path
        // fills columns; the direct path below fills cells only.
        if (amortize) {
            pendingHues = new HueWork(world, states, center, view);
            return;
        }
        Hues hues = new Hues();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        try {
            for (CulledStatePos statePos : states) {
                // Stops at the cap, counting both the source and the above cells.
                if (hues.cells.size() >= MAX_HUE_CELLS) break;
                BlockPos pos = statePos.pos;
                if (world.getBlockState(pos).getLightEmission(world, pos) <= 0) continue;
                for (int dy = 0; dy <= 1; dy++) {
                    at.set(pos.getX(), pos.getY() + dy, pos.getZ());
                    hues.cells.putIfAbsent(at.asLong(), hueAt(world, at));
                }
            }
        } catch (Exception ignored) {
        }
        HUES.put(world, hues);
    }

    /** Teinte du site. */
    private static int hueAt(LitRenderingWorld world, BlockPos pos) {
        try {
            // getLightColor returns packed light; the mask strips the two light levels, leaving
            // only the colour bits.
            return LevelRenderer.getLightColor(world, pos) & COLOR_BITS;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Clé d'un couple horizontal dans la carte. */
    private static long columnKey(int x, int z) {
        // x fills the high 32 bits and z the low 32. Masking z stops a negative z from
        // sign-extending over x; for example, x = 1 and z = −1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Teinte du site d'émission, sous l'émetteur. */
    private static int hueOfSpawn(LitRenderingWorld world, double x, double y, double z) {
        // Looks up the spawn cell first, then the cell below it, so a particle spawned just above
        // a source still finds a hue. The result is 0 when the world has no cells or neither cell
        // matches.
        Hues hues = world == null ? null : HUES.get(world);
        if (hues == null || hues.cells.isEmpty()) return 0;
        BlockPos pos = BlockPos.containing(x, y, z);
        Integer hue = hues.cells.get(pos.asLong());
        if (hue == null) hue = hues.cells.get(pos.below().asLong());
        return hue != null ? hue : 0;
    }

    /** Teinte au-dessus du relief. */
    public static int columnHue(LitRenderingWorld world, int x, int z) {
        // 0 when the world has no map or the column was not read or had a zero hue.
        Hues hues = world == null ? null : HUES.get(world);
        if (hues == null) return 0;
        Integer hue = hues.columns.get(columnKey(x, z));
        return hue != null ? hue : 0;
    }

    /** Lumière d'un site, source comprise. */
    public static int rawLight(LitRenderingWorld world, net.minecraft.core.BlockPos pos) {
        // Block light is the larger of the stored block brightness and the block's own emission at
        // that position, packed with sky light through LightTexture.pack.
        int block = world.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos);
        block = Math.max(block, world.getBlockState(pos).getLightEmission(world, pos));
        int sky = world.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos);
        return net.minecraft.client.renderer.LightTexture.pack(block, sky);
    }

    /** Teinte de chaque particule. */
    private static final Map<Particle, Integer> HUE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Teinte d'une particule portée. */
    public static int hueOf(Particle particle) {
        // An empty map is answered without a lookup.
        if (HUE.isEmpty()) return 0;
        Integer hue = HUE.get(particle);
        return hue == null ? 0 : hue;
    }

    /** Agrandissement des particules lointaines. */
    private static final float FAR_SIZE = 1.5F;

    /**
     * Shared by both failure paths of vanillaFlame, so only the first failure of either kind is
     * logged.
     */
    private static boolean flameWarned;

    /** Remplacement de flamme déjà journalisé. */
    private static boolean dummyLogged;

    /**
     * Looked up once through reflection and reused for every flame.
     */
    private static java.lang.reflect.Constructor<FlameParticle> flameConstructor;

    /** Particules ajoutées pendant une création, et si on les retient. */
    private static boolean holding;

    /** Particule en cours d'ajout par ce code. */
    private static boolean adding;

    /**
     * Non-null only during createInSpace's createParticle call. onEngineAdd then appends every
     * particle the engine is asked to add into this list.
     */
    private static List<Particle> creating;

    /** Lumière d'une particule sur son lieu.
     */
    private static Integer currentLight(Particle particle, Space space) {
        // The box centre is converted back to local space as (render − offset) / scale. For
        // example, scale 0.25, ox 10 and centre x 12 give (12 − 10) / 0.25 = 8.
        AABB box = particle.getBoundingBox();
        double s = space.scale();
        BlockPos pos = BlockPos.containing(
                ((box.minX + box.maxX) * 0.5 - space.ox()) / s,
                ((box.minY + box.maxY) * 0.5 - space.oy()) / s,
                ((box.minZ + box.maxZ) * 0.5 - space.oz()) / s);
        int light = rawLight(space.world(), pos);
        Integer hue = HUE.get(particle);
        // The stored hue is ORed in only when the block-light nibble (mask 0xF0 of the packed
        // value) is non-zero, so particles in unlit cells stay untinted.
        if (hue != null && hue != 0 && (light & 0xF0) != 0) light |= hue;
        // The space's optional adjust function gets the final word on the packed value.
        return space.adjust() != null ? space.adjust().applyAsInt(light) : light;
    }

    /** Espace du décor géant. */
    static Space giantSpace(LitRenderingWorld world, int radius) {
        // The offsets centre the giant scenery: o = −(radius + ARS_OFFSET) × GIANT on each axis,
        // with Y also lowered by Y_SHIFT. Null bounds mean it is not a miniature, and live light
        // is on.
        double scale = ClientView.GIANT;
        double o = -(radius + ClientView.ARS_OFFSET) * scale;
        return new Space(world, scale, o, o - ClientView.Y_SHIFT, o, null, true, null);
    }

    /** Lance un travail dans l'espace du décor, cadré si un cadre est donné. */
    static void inScenery(LitRenderingWorld world, int radius, FramedParticle.Frame frame, Consumer<Space> work) {
        // Without a frame, work runs in the giant space directly, with no wrapping and no budget
        // change.
        if (frame == null) {
            work.accept(giantSpace(world, radius));
            return;
        }
        // A framed space uses FramedParticle.OFFSET on all three axes with the frame's scale, so
        // positions are relative to the frame.
        Space space = new Space(world, frame.scale(), FramedParticle.OFFSET, FramedParticle.OFFSET, FramedParticle.OFFSET, null, true, null);
        boolean was = sceneryFramed;
        // Marks scenery work so framed adds made by the action count against SCENERY_WRAPPED. The
        // previous flag is restored in finally.
        sceneryFramed = true;
        try {
            framed(frame, () -> work.accept(space));
        } finally {
            sceneryFramed = was;
        }
    }

    /** Particule d'un mob de la boule. */
    static void mobParticle(LitRenderingWorld world, FramedParticle.Frame frame, ParticleOptions options,
                            double lx, double ly, double lz, double vx, double vy, double vz) {
        // The particle setting is consulted once. Light is read at the mob's local position when
        // real lighting is on; otherwise the full-bright packed value is used.
        if (!allowed()) return;
        Space space = new Space(world, frame.scale(), FramedParticle.OFFSET, FramedParticle.OFFSET, FramedParticle.OFFSET, null, true, null);
        int light = Config.realLighting()
                ? rawLight(world, net.minecraft.core.BlockPos.containing(lx, ly, lz)) : 0xF000F0;
        framed(frame, () -> spawn(space, options, lx, ly, lz, vx, vy, vz, light));
    }

    /** Fumée d'un mob mort. */
    static void mobDeath(LitRenderingWorld world, FramedParticle.Frame frame,
                         double lx, double ly, double lz, float width, float height) {
        // The death puffs share one light value read at the mob's position before any spawn.
        Space space = new Space(world, frame.scale(), FramedParticle.OFFSET, FramedParticle.OFFSET, FramedParticle.OFFSET, null, true, null);
        int light = Config.realLighting()
                ? rawLight(world, net.minecraft.core.BlockPos.containing(lx, ly, lz)) : 0xF000F0;
        framed(frame, () -> {
            // Twenty attempts, each filtered by allowed. Positions fall within lx ± width and lz ±
            // width, and between ly and ly + height. Velocities are small Gaussian values with
            // spread 0.02.
            for (int i = 0; i < 20; i++) {
                if (!allowed()) continue;
                spawn(space, net.minecraft.core.particles.ParticleTypes.POOF,
                        lx + (RANDOM.nextDouble() * 2.0 - 1.0) * width,
                        ly + RANDOM.nextDouble() * height,
                        lz + (RANDOM.nextDouble() * 2.0 - 1.0) * width,
                        RANDOM.nextGaussian() * 0.02, RANDOM.nextGaussian() * 0.02,
                        RANDOM.nextGaussian() * 0.02, light);
            }
        });
    }

    /** Particule lointaine, une fois et demie plus grande, dans le décor. */
    public static void spawnFar(LitRenderingWorld world, int radius, ParticleOptions options,
                                double lx, double ly, double lz, int light) {
        // Spawns are skipped beyond edgeRadius − 2 from the column centre. For example, radius 16
        // puts the centre at 16.5, so a point at (20.5, 16.5) lies 4 blocks out.
        double centre = radius + 0.5;
        double dx = lx - centre, dz = lz - centre;
        if (Math.sqrt(dx * dx + dz * dz) > ClientView.edgeRadius() - 2.0) return;

        BlockPos at = BlockPos.containing(lx, ly, lz);
        // No particle is spawned inside a block that renders as solid.
        if (world.getBlockState(at).isSolidRender(world, at)) return;
        inScenery(world, radius, SceneryHooks.sceneryFrame(), giant -> {
            // Position is converted by hand and passed to spawnAt rather than spawn, so no hue is
            // attached. liveLight is false, so lightOf returns the light given here instead of
            // re-reading the world.
            Particle made = spawnAt(new Space(world, giant.scale(), giant.ox(), giant.oy(), giant.oz(),
                    null, false, null), options, lx * giant.scale() + giant.ox(), ly * giant.scale() + giant.oy(),
                    lz * giant.scale() + giant.oz(), 0, 0, 0, light);
            // FAR_SIZE is applied after adopt, so the particle ends up 1.5 times its space-scaled
            // size.
            if (made != null) made.scale(FAR_SIZE);
        });
    }

    /** Fluide sous une particule portée. */
    public static net.minecraft.world.level.material.FluidState fluidAt(Particle particle) {
        // Uses the bottom of the box rather than its centre for Y, so the fluid read is the one at
        // the particle's foot.
        if (SPACE.isEmpty()) return null;
        Space space = SPACE.get(particle);
        if (space == null || space.world() == null) return null;
        AABB box = particle.getBoundingBox();
        double s = space.scale();
        BlockPos pos = BlockPos.containing(
                ((box.minX + box.maxX) * 0.5 - space.ox()) / s,
                (box.minY - space.oy()) / s,
                ((box.minZ + box.maxZ) * 0.5 - space.oz()) / s);
        return space.world().getFluidState(pos);
    }

    /** Bloc de la vue globale sous la particule portée. */
    public static net.minecraft.world.level.block.state.BlockState blockAt(Particle particle) {
        // Same foot-point conversion as fluidAt, but without the empty-map shortcut.
        Space space = SPACE.get(particle);
        if (space == null || space.world() == null) return null;
        AABB box = particle.getBoundingBox();
        return space.world().getBlockState(BlockPos.containing(
                ((box.minX + box.maxX) * 0.5 - space.ox()) / space.scale(),
                (box.minY - space.oy()) / space.scale(),
                ((box.minZ + box.maxZ) * 0.5 - space.oz()) / space.scale()));
    }

    /**
     * Lumière d'une particule portée, lue sur place quand l'espace le permet.
     */
    public static Integer lightOf(Particle particle) {
        // A particle absent from LIGHT was never adopted, so null tells the caller to light it
        // normally.
        if (LIGHT.isEmpty()) return null;
        Space space = SPACE.get(particle);
        // Live-light spaces recompute light at the particle's current position on each call. A
        // failing read falls back to the value stored at adoption.
        if (space != null && space.liveLight() && space.world() != null) {
            try {
                return currentLight(particle, space);
            } catch (Exception ignored) {
                // Lumière d'émission seule.
            }
        }
        return LIGHT.get(particle);
    }

    /** Les particules passent-elles encore ? */
    public static boolean allowed() {
        // MINIMAL lets nothing through and DECREASED lets about one call in three through at
        // random. Every other setting lets all spawns through.
        return switch (net.minecraft.client.Minecraft.getInstance().options.particles().get()) {
            case MINIMAL -> false;
            case DECREASED -> RANDOM.nextInt(3) == 0;
            default -> true;
        };
    }

    /**
     * Particule dans un décor.
     */
    public static void spawn(Space space, ParticleOptions options,
                             double lx, double ly, double lz, double vx, double vy, double vz, int light) {
        // Local coordinates become render coordinates. For example, scale 0.25, ox 10 and lx 8
        // give 8 × 0.25 + 10 = 12.
        Particle particle = spawnAt(space, options,
                lx * space.scale() + space.ox(), ly * space.scale() + space.oy(), lz * space.scale() + space.oz(),
                vx, vy, vz, light);
        // Only live-light spaces take a hue, read from the local spawn cell.
        if (particle != null && space.liveLight()) {
            int hue = hueOfSpawn(space.world(), lx, ly, lz);
            if (hue != 0) HUE.put(particle, hue);
        }
    }

    /** Options fabriquant leur particule. */
    public record Made(java.util.function.Function<Vec3, Particle> factory) implements ParticleOptions {
        /**
         * Reports CRIT as its type to anything that asks. createInSpace checks for Made before
         * touching the engine, and spawnAt skips wind for it.
         */
        @Override
        public ParticleType<?> getType() {
            return ParticleTypes.CRIT;
        }
    }

    /** Crée une particule dans son espace et lui applique le vent. */
    private static Particle spawnAt(Space space, ParticleOptions options,
                                    double bx, double by, double bz, double vx, double vy, double vz, int light) {
        // Wind receives the spawn point back in local coordinates together with the scale.
        Particle made = spawnAtRaw(space, options, bx, by, bz, vx, vy, vz, light);
        if (made != null && space.world() != null && !(options instanceof Made)) {
            double s = space.scale();
            DsWindCompat.blow(made, options, space.world(),
                    (bx - space.ox()) / s, (by - space.oy()) / s, (bz - space.oz()) / s, s);
        }
        return made;
    }

    private static Particle spawnAtRaw(Space space, ParticleOptions options,
                                       double bx, double by, double bz, double vx, double vy, double vz, int light) {
        // While the particle is being created it is not yet in SPACE, so this flag lets
        // miniature() answer true during construction for spaces smaller than 1. The flag is
        // restored afterwards.
        boolean was = creatingMiniature;
        creatingMiniature = space.scale() < 1.0;
        try {
            return createInSpace(space, options, bx, by, bz, vx, vy, vz, light);
        } finally {
            creatingMiniature = was;
        }
    }

    private static Particle createInSpace(Space space, ParticleOptions options,
                                          double bx, double by, double bz, double vx, double vy, double vz, int light) {
        Minecraft mc = Minecraft.getInstance();
        // Water wrapping applies only to enlarged spaces whose options SceneryWaterParticles
        // supports.
        boolean water = space.scale() > 1.0 && SceneryWaterParticles.supports(options);
        // The budget is checked before anything is created, so a full table costs no particle
        // construction.
        if ((attaching != null || water) && !hasWrappedCapacity()) return null;
        if (options instanceof Made made) {
            Particle part;
            try {
                // The factory receives the render-space position. A throwing factory or a null
                // result yields no particle.
                part = made.factory().apply(new Vec3(bx, by, bz));
            } catch (Exception e) {
                return null;
            }
            if (part == null || !adopt(part, space, light)) return null;
            // adding makes onEngineAdd keep this add untouched instead of collecting or re-routing
            // it.
            adding = true;
            try {
                add(part);
            } finally {
                adding = false;
            }
            return part;
        }
        // A space with bounds is a miniature; only miniatures discard extra particles made
        // alongside the main one.
        boolean mini = space.bounds() != null;
        // The three vanilla flame types are built directly, bypassing the engine's providers.
        // Other types return null and fall through to the engine path.
        Particle flame = vanillaFlame(options, bx, by, bz, vx, vy, vz);
        if (flame != null) {
            if (!adopt(flame, space, light)) return null;
            adding = true;
            try {
                add(flame);
            } finally {
                adding = false;
            }
            return flame;
        }
        // Gathers every engine add made while createParticle runs, including the particle itself
        // when the provider adds it.
        List<Particle> before = new ArrayList<>(1);
        List<Particle> was = creating;
        boolean wasHold = holding;
        creating = before;
        // When holding is set, onEngineAdd refuses the collected adds, so the engine keeps none of
        // them and this method re-adds the chosen one, framed or water-wrapped. Without holding,
        // the adds reach the engine directly.
        holding = mini || attaching != null || water;
        Particle created;
        try {
            // A throwing provider yields null, and finally restores the outer collection state
            // either way.
            created = mc.particleEngine.createParticle(options, bx, by, bz, vx, vy, vz);
        } catch (Exception e) {
            return null;
        } finally {
            creating = was;
            holding = wasHold;
        }

        // Flamme au style d'un mod remplacée par celle du vanilla.
        if (created != null && created.getClass().getName().endsWith("FlameToBurnDummyParticle")) {
            for (Particle leftover : before) leftover.remove();
            created.remove();
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
            // The flame kind is chosen by the registry path. A path containing soul gives
            // SOUL_FIRE_FLAME, otherwise one containing small gives SMALL_FLAME, and anything
            // else, including the empty path of an unknown key, gives FLAME.
            String path = key == null ? "" : key.getPath();
            // Logged once per session at debug level.
            if (!dummyLogged) {
                dummyLogged = true;
                LOGGER.debug("[Planarium Panorama] Flamme de Jaden's Nether Expansion ({}) remplacee par celle de Minecraft", key);
            }
            Particle part = vanillaFlame(path.contains("soul") ? ParticleTypes.SOUL_FIRE_FLAME
                    : path.contains("small") ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME, bx, by, bz, vx, vy, vz);
            if (part == null || !adopt(part, space, light)) return null;
            adding = true;
            try {
                add(part);
            } finally {
                adding = false;
            }
            return part;
        }

        // In a miniature, every collected add other than the returned particle is removed and its
        // class noted. Only the main particle survives.
        if (mini) {
            for (Particle leftover : before) {
                if (leftover != created) {
                    leftover.remove();
                    noteForeign(leftover);
                }
            }
        }
        // adopt removes and rejects particles that would not shrink credibly, and those return
        // null here.
        if (created == null || !adopt(created, space, light)) return null;
        // Only a held particle that actually went through the engine add is re-added here. Unheld
        // particles are already in the engine.
        if ((mini || attaching != null || water) && before.contains(created)) {
            adding = true;
            try {
                add(created, water);
            } finally {
                adding = false;
            }
        }
        return created;
    }

    /** Flamme de Minecraft créée directement. */
    private static Particle vanillaFlame(ParticleOptions options,
                                         double bx, double by, double bz, double vx, double vy, double vz) {
        // Any type other than the three flame types yields null.
        net.minecraft.core.particles.ParticleType<?> type = options.getType();
        if (type != ParticleTypes.SMALL_FLAME
                && type != ParticleTypes.FLAME
                && type != ParticleTypes.SOUL_FIRE_FLAME) return null;
        return vanillaFlame((net.minecraft.core.particles.SimpleParticleType) type, bx, by, bz, vx, vy, vz);
    }

    private static Particle vanillaFlame(net.minecraft.core.particles.SimpleParticleType simple,
                                         double bx, double by, double bz, double vx, double vy, double vz) {
        // The small flame is the normal flame at half size.
        boolean small = simple == ParticleTypes.SMALL_FLAME;
        Minecraft mc = Minecraft.getInstance();
        // The flame constructor needs a client level, so no flame is made without one.
        if (mc.level == null) return null;
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(simple);
        // The engine's registered sprite set for the type is used when the accessor exposes it.
        // Otherwise a single sprite is taken from the particle atlas.
        Object sprites = key != null && mc.particleEngine
                instanceof com.fenrimex.planariumview.mixin.client.ParticleEngineAccessor acc
                ? acc.planariumview$spriteSets().get(key) : null;
        SpriteSet sheet = sprites instanceof SpriteSet known ? known
                : atlasSprite(simple == ParticleTypes.SOUL_FIRE_FLAME ? "soul_fire_flame" : "flame");
        // Without a texture, the first miss is logged and null is returned; callers then let the
        // engine create the particle.
        if (sheet == null) {
            if (!flameWarned) {
                flameWarned = true;
                LOGGER.info("[Planarium Panorama] Texture de flamme introuvable pour {} : flamme du mod qui la remplace", key);
            }
            return null;
        }
        try {
            // The constructor is looked up and made accessible only once.
            if (flameConstructor == null) {
                flameConstructor = FlameParticle.class.getDeclaredConstructor(
                        net.minecraft.client.multiplayer.ClientLevel.class,
                        double.class, double.class, double.class, double.class, double.class, double.class);
                flameConstructor.setAccessible(true);
            }
            FlameParticle flame = flameConstructor.newInstance(mc.level, bx, by, bz, vx, vy, vz);
            flame.pickSprite(sheet);
            if (small) flame.scale(0.5F);
            return flame;
        } catch (Throwable t) {
            if (!flameWarned) {
                flameWarned = true;
                LOGGER.info("[Planarium Panorama] Flamme de Minecraft impossible a creer", t);
            }
            return null;
        }
    }

    /** Prend un sprite existant dans l'atlas de particules. */
    private static SpriteSet atlasSprite(String name) {
        // Builds a sprite set that returns the same single atlas sprite whatever the age or random
        // source.
        try {
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = net.minecraft.client.Minecraft
                    .getInstance().getTextureAtlas(
                            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES)
                    .apply(net.minecraft.resources.ResourceLocation.withDefaultNamespace(name));
            // A null sprite, or one whose contents are named missingno, gives no set, so the
            // caller falls back.
            if (sprite == null || sprite.contents().name().getPath().equals("missingno")) return null;
            return new SpriteSet() {
                @Override public net.minecraft.client.renderer.texture.TextureAtlasSprite get(int age, int lifetime) {
                    return sprite;
                }

                @Override public net.minecraft.client.renderer.texture.TextureAtlasSprite get(RandomSource random) {
                    return sprite;
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Décide si le moteur garde une particule qu'on lui ajoute.
     */
    public static boolean onEngineAdd(Particle particle) {
        // True keeps the add. Adds made by this code pass first. Adds during createInSpace are
        // collected and refused only when holding is set.
        if (particle == null || adding) return true;
        if (creating != null) {
            creating.add(particle);
            return !holding;
        }
        // While miniature blocks animate, every add from outside this code is refused and its
        // class noted.
        if (miniAnimating) {
            noteForeign(particle);
            return false;
        }
        Particle parent = ticking;
        if (parent == null) {
            // With no carried parent ticking, an uncarried, non-terrain particle whose box centre
            // falls inside a miniature covered by MiniParticles is refused.
            if (!SPACE.containsKey(particle) && !(particle instanceof net.minecraft.client.particle.TerrainParticle)) {
                AABB box = particle.getBoundingBox();
                if (com.fenrimex.planariumview.client.mini.MiniParticles.covers(
                        (box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5)) {
                    noteForeign(particle);
                    return false;
                }
            }
            return true;
        }
        // Carried particles always pass.
        if (SPACE.containsKey(particle)) return true;
        Space space = SPACE.get(parent);
        if (attaching != null && space != null) {
            // During framed work, a child of a carried parent is adopted into the parent's space
            // with the parent's light (full-bright when absent) and added framed. The original add
            // is refused whether or not adoption succeeds.
            if (adopt(particle, space, LIGHT.getOrDefault(parent, 0xF000F0))) {
                adding = true;
                try {
                    add(particle);
                } finally {
                    adding = false;
                }
            }
            return false;
        }
        // Children of miniature particles outside framed work are refused; children of other
        // carried particles pass.
        if (space != null && space.bounds() != null) {
            noteForeign(particle);
            return false;
        }
        return true;
    }

    /** Animation des blocs de la miniature en cours. */
    private static boolean miniAnimating;

    /** Déclare une animation de la miniature.
     */
    public static void animatingMini(boolean animating) {
        // Set by the miniature block animation around its work; onEngineAdd refuses adds while it
        // is true.
        miniAnimating = animating;
    }

    /** Particule d'un autre mod dans l'image en réduction, une fois suffit. */
    private static final java.util.Set<Class<?>> UNSCALED
            = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    /**
     * Each class is logged once. The set is shared with resized, so a class noted there is not
     * logged again here.
     */
    private static void noteForeign(Particle particle) {
        if (UNSCALED.add(particle.getClass())) {
            LOGGER.debug("[Planarium Panorama] Particule d'un autre mod ignoree dans la miniature : {}",
                    particle.getClass().getName());
        }
    }

    /** Réduit une particule à un décor. */
    private static boolean adopt(Particle particle, Space space, int light) {
        // Records the native box and the quad size before any scaling; resized compares against
        // them.
        float scale = (float) space.scale();
        AABB nativeBox = particle.getBoundingBox();
        // −1 marks a particle with no quad size, which resized then rejects for shrinking spaces.
        float before = particle instanceof SingleQuadParticleAccessor quad
                ? quad.planariumview$getQuadSize() : -1.0F;
        // Pulls the position toward the box's horizontal centre and bottom by the scale factor.
        // For example, scale 0.25, centre x 10 and x 12 give 10.5. Setting the old positions to
        // match keeps render interpolation from streaking from the unscaled spot.
        if (particle instanceof ParticleAccessor nudge && scale != 1.0F) {
            AABB box = particle.getBoundingBox();
            double cx = (box.minX + box.maxX) * 0.5, cz = (box.minZ + box.maxZ) * 0.5;
            double nx = cx + (nudge.planariumview$getX() - cx) * scale;
            double ny = box.minY + (nudge.planariumview$getY() - box.minY) * scale;
            double nz = cz + (nudge.planariumview$getZ() - cz) * scale;
            particle.setPos(nx, ny, nz);
            nudge.planariumview$setXo(nx);
            nudge.planariumview$setYo(ny);
            nudge.planariumview$setZo(nz);
        }
        // Scales the particle itself, and Ars particles are given the space's scale too.
        particle.scale(scale);
        ArsParticles.scale(particle, space);
        // La boîte d'une particule de miniature suit l'échelle.
        if (space.bounds() != null && particle instanceof ParticleAccessor access) {
            access.planariumview$setSize(
                    (float) nativeBox.getXsize() * scale, (float) nativeBox.getYsize() * scale);
        }
        // A particle that fails the size check is removed and reported as not adopted.
        if (!resized(particle, before, scale)) {
            particle.remove();
            return false;
        }
        // Fireflies receive their space and never collide.
        if (particle instanceof SceneryFirefly firefly) {
            firefly.planariumview$space(space);
            NO_COLLISION.put(particle, Boolean.TRUE);
        }
        if (particle instanceof ParticleAccessor physics) {
            // Velocities and gravity are multiplied by the scale, so motion stays proportional to
            // the scaled world.
            physics.planariumview$setXd(physics.planariumview$getXd() * scale);
            physics.planariumview$setYd(physics.planariumview$getYd() * scale);
            physics.planariumview$setZd(physics.planariumview$getZd() * scale);
            physics.planariumview$setGravity(physics.planariumview$getGravity() * scale);
            boolean leaf = FallingLeavesCompat.isLeaf(particle);
            // Non-leaf particles without physics are marked to pass through walls.
            if (!physics.planariumview$getHasPhysics() && !leaf) NO_COLLISION.put(particle, Boolean.TRUE);
            // Hors miniature, les feuilles et les particules sans collision n'ont pas de physique moteur.
            if (space.bounds() == null || leaf || NO_COLLISION.containsKey(particle)) {
                physics.planariumview$setHasPhysics(false);
            }
        }
        // Light and space are recorded last, only for particles that passed every check.
        LIGHT.put(particle, light);
        SPACE.put(particle, space);
        return true;
    }

    /** Particule adoptée en cours de pas. */
    private static Particle ticking;

    /** Feuille déjà posée par sa phase physique. */
    private static boolean collided;

    /**
     * Wind values returned by scaleWind at beginTick; endTick gives them back to restoreWind.
     */
    private static float[] savedWind;

    /** Une particule de miniature est-elle en cours de création ? */
    private static boolean creatingMiniature;

    /** La particule garde-t-elle une taille crédible à la taille apparente. */
    private static boolean resized(Particle particle, float before, float scale) {
        // Enlargements and particles handled by the Ars integration always pass.
        if (scale >= 1.0F || ArsParticles.supported(particle)) return true;
        // Hors Minecraft, seules les particules connues sont réduites.
        if (!particle.getClass().getName().startsWith("net.minecraft.")
                && !particle.getClass().getName().endsWith(".HotAirEmberParticle")
                && !FallingLeavesCompat.isLeaf(particle)
                && !(particle instanceof SceneryFirefly)) {
            noteForeign(particle);
            return false;
        }
        // A shrunk quad must end no bigger than twice the expected size. For example, before 0.2
        // and scale 0.25 allow at most 0.1001, so a quad at 0.05 passes while one left at 0.2
        // fails.
        boolean ok = particle instanceof SingleQuadParticleAccessor quad
                && before > 0.0F && quad.planariumview$getQuadSize() <= before * scale * 2.0F + 1.0E-4F;
        if (!ok && UNSCALED.add(particle.getClass())) {
            LOGGER.debug("[Planarium Panorama] Particule ignoree dans la miniature (sa taille ne change pas) : {}",
                    particle.getClass().getName());
        }
        return ok;
    }

    /** Début du pas d'une particule qui lira son décor. */
    public static void beginTick(Particle particle) {
        // ticking is set only for carried particles, and the per-tick collided and wind state is
        // reset each time.
        ticking = !SPACE.isEmpty() && SPACE.containsKey(particle) ? particle : null;
        collided = false;
        savedWind = null;
        if (ticking != null) {
            Space space = SPACE.get(particle);
            // Leaf wind is rescaled to the particle's space for the duration of its tick.
            if (space != null) savedWind = FallingLeavesCompat.scaleWind(particle, space.scale());
        }
    }

    /** Fin du pas d'une particule. */
    public static void endTick(Particle particle) {
        // ticking is cleared before the leaf check, so a collide run from here cannot be mistaken
        // for a nested tick.
        Particle was = ticking;
        ticking = null;
        if (savedWind != null) {
            FallingLeavesCompat.restoreWind(savedWind);
            savedWind = null;
        }
        // A living leaf that was not placed by collide during its own tick is placed here, using
        // the vertical step y − yo of that tick.
        if (was != null && was == particle && !collided && particle.isAlive()
                && FallingLeavesCompat.isLeaf(particle) && particle instanceof ParticleAccessor access) {
            collide(particle, access.planariumview$getY() - access.planariumview$getYo());
        }
    }

    /** Fabrique une enfant appartenant au même decor que sa parente en cours de pas. */
    public static boolean spawnChild(ParticleOptions options, double x, double y, double z,
                                     double vx, double vy, double vz) {
        // False tells the caller to spawn normally, because no carried particle is ticking or the
        // parent has no space.
        Particle parent = ticking;
        if (parent == null) return false;
        Space space = SPACE.get(parent);
        if (space == null) return false;
        Integer light = LIGHT.get(parent);
        double s = space.scale();
        // Positions are already in render space, so spawnAt is used directly. Velocities are
        // divided by the scale because adopt multiplies them again; for example, s = 0.25 and vx
        // 0.1 pass 0.4, which ends as 0.1. Light falls back to LightTexture.pack(15, 15).
        Particle child = spawnAt(space, options, x, y, z, vx / s, vy / s, vz / s,
                light != null ? light : net.minecraft.client.renderer.LightTexture.pack(15, 15));
        Integer hue = HUE.get(parent);
        // The child inherits the parent's hue. True is returned even when the child was not
        // created.
        if (child != null && hue != null) HUE.put(child, hue);
        return true;
    }

    /** Cherche les murs d'une particule réduite. */
    public static Vec3 miniCollision(Particle particle, Vec3 motion, AABB box) {
        // Null means the particle is not a miniature one, and the caller applies its usual
        // collision.
        Space space = SPACE.isEmpty() ? null : SPACE.get(particle);
        if (space == null || space.bounds() == null || space.world() == null) return null;
        double s = space.scale();
        AABB local = new AABB(
                (box.minX - space.ox()) / s, (box.minY - space.oy()) / s, (box.minZ - space.oz()) / s,
                (box.maxX - space.ox()) / s, (box.maxY - space.oy()) / s, (box.maxZ - space.oz()) / s);
        try {
            // La forme exacte prime sur le plein de la cellule.
            Vec3 movement = motion.scale(1.0 / s);
            List<VoxelShape> walls = new ArrayList<>();
            new BlockCollisions(space.world(), null, local.expandTowards(movement), false, (pos, shape) -> shape)
                    .forEachRemaining(walls::add);
            return collideWithShapes(movement, local, walls).scale(s);
        } catch (Exception broken) {
            // On laisse la particule traverser.
            if (!collisionWarned) {
                collisionWarned = true;
                LOGGER.warn("[Planarium Panorama] Collision d'une particule de miniature impossible", broken);
            }
            // On failure, the unchanged motion lets the particle move freely.
            return motion;
        }
    }

    /** Même ordre des axes que pour une entité. */
    private static Vec3 collideWithShapes(Vec3 motion, AABB box, List<VoxelShape> walls) {
        // Y is resolved first, then the horizontal axis with the larger magnitude, then the other.
        // For motion (0.1, −0.2, 0.3) the order is y, z, x.
        if (walls.isEmpty()) return motion;
        double x = motion.x, y = motion.y, z = motion.z;
        if (y != 0.0) {
            y = Shapes.collide(Direction.Axis.Y, box, walls, y);
            if (y != 0.0) box = box.move(0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, walls, z);
            if (z != 0.0) box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = Shapes.collide(Direction.Axis.X, box, walls, x);
            // The box moves along x only when z still has to be resolved after it.
            if (!zFirst && x != 0.0) box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) z = Shapes.collide(Direction.Axis.Z, box, walls, z);
        return new Vec3(x, y, z);
    }

    /** Est-ce une particule d'une miniature, celle qu'on crée ou celle qu'on bouge ? */
    public static boolean miniature(Particle particle) {
        // True while a miniature particle is being created, before it is recorded in SPACE.
        if (creatingMiniature) return true;
        Space space = SPACE.isEmpty() ? null : SPACE.get(particle);
        return space != null && space.scale() < 1.0;
    }

    /** Échelle du mouvement d'une particule portée, 1 sinon. */
    public static float motionScale(Particle particle) {
        // Returns the space scale for carried particles and 1 otherwise.
        Space space = SPACE.isEmpty() ? null : SPACE.get(particle);
        return space != null ? (float) space.scale() : 1.0F;
    }

    /** Pose une particule portée sur le sol ou contre le plafond de son décor. */
    public static void collide(Particle particle, double dy) {
        // collided is set before any early return, so endTick does not run collide a second time
        // for a leaf.
        collided = true;
        if (SPACE.isEmpty()) return;
        Space space = SPACE.get(particle);
        if (space == null || space.world() == null) return;
        // Une particule sortie de la miniature disparaît.
        if (space.bounds() != null) {
            AABB box = particle.getBoundingBox();
            double s = space.scale();
            if (!space.bounds().contains(
                    (box.minX + box.maxX) * 0.5 / s - space.ox() / s,
                    (box.minY - space.oy()) / s,
                    (box.minZ + box.maxZ) * 0.5 / s - space.oz() / s)) {
                particle.remove();
                return;
            }
        }
        // Le bocal du décor géant passe d'abord.
        if (jar(particle, space, dy)) return;

        // Sans collision, rien à poser.
        if (NO_COLLISION.containsKey(particle)) return;
        // Miniature particles that kept engine physics are not moved by this method except for the
        // bounds and water checks.
        boolean nativeMini = space.bounds() != null
                && particle instanceof ParticleAccessor access && access.planariumview$getHasPhysics();
        // Zero motion needs nothing, and upward motion goes to ceiling.
        if (dy == 0.0) return;
        if (dy > 0.0) {
            if (!nativeMini) ceiling(particle, space, dy);
            return;
        }
        LitRenderingWorld world = space.world();
        double scale = space.scale();
        // Pied de la particule dans le monde du décor.
        AABB box = particle.getBoundingBox();
        double centerX = (box.minX + box.maxX) * 0.5;
        double centerZ = (box.minZ + box.maxZ) * 0.5;
        // renderLift raises the foot to where the particle is drawn, so landing matches the
        // visible bottom.
        double lift = com.fenrimex.planariumview.integration.falling_leaves.FallingLeavesCompat.renderLift(particle);
        double lx = (centerX - space.ox()) / scale;
        double ly = (box.minY + lift - space.oy()) / scale;
        double lz = (centerZ - space.oz()) / scale;
        BlockPos pos = BlockPos.containing(lx, ly, lz);
        try {
            BlockState block = world.getBlockState(pos);
            // Une goutte disparaît dans l'eau.
            if (particle instanceof net.minecraft.client.particle.WaterDropParticle) {
                net.minecraft.world.level.material.FluidState fluid = world.getFluidState(pos);
                if (!fluid.isEmpty() && ly < pos.getY() + fluid.getHeight(world, pos)) {
                    particle.remove();
                    return;
                }
            }
            // Une particule de miniature avec physique a déjà ses collisions.
            if (nativeMini) return;
            if (block.isAir()) return;
            net.minecraft.world.phys.shapes.VoxelShape shape = block.getCollisionShape(world, pos);
            // Haut de la forme de collision sous le pied.
            double top = Double.NaN;
            for (AABB slab : shape.toAabbs()) {
                if (slab.contains(lx - pos.getX(), ly - pos.getY(), lz - pos.getZ())) {
                    double y = pos.getY() + slab.maxY;
                    top = Double.isNaN(top) ? y : Math.max(top, y);
                }
            }
            // The particle snaps only if its foot crossed the top during this move. For example,
            // top 64.5, ly 64.3, dy −0.05 and scale 0.25 give a previous foot of 64.5, which is
            // not below 64.4999, so it lands.
            if (Double.isNaN(top) || ly - dy / scale < top - 1e-4) return;
            // The surface is converted back to render space, the lift is subtracted, and vertical
            // speed is cleared with the particle marked on ground.
            particle.setPos(centerX, top * scale + space.oy() - lift, centerZ);
            if (particle instanceof ParticleAccessor landed) {
                landed.planariumview$setYd(0.0);
                landed.planariumview$setOnGround(true);
            }
        } catch (Exception ignored) {
        }
    }

    /** Pose une particule sur le bocal du décor géant. */
    private static boolean jar(Particle particle, Space space, double dy) {
        double scale = space.scale();
        // Seul le décor géant a un bocal.
        if (space.bounds() != null || scale != ClientView.GIANT) return false;
        // Fixed render-space limits of the jar: X and Z from min to max, and Y from floor to ceil.
        double min = -1.0, max = 33.0, floor = -25.080402010074213, ceil = 33.0;
        AABB box = particle.getBoundingBox();
        double cx = (box.minX + box.maxX) * 0.5, cz = (box.minZ + box.maxZ) * 0.5;
        // Particles outside the jar's horizontal square are left to normal collision.
        if (cx < min || cx >= max || cz < min || cz >= max) return false;
        // Pied du rendu, sous le point de la particule.
        double lift = com.fenrimex.planariumview.integration.falling_leaves.FallingLeavesCompat.renderLift(particle);
        // below is the negative lift for lifted leaves, otherwise the quad size of a single-quad
        // particle, otherwise 0. bottom is the drawn foot.
        double below = lift > 0.0 ? -lift : particle instanceof SingleQuadParticle quad ? quad.getQuadSize(0.0F) : 0.0;
        double bottom = box.minY - below, top = box.maxY;
        // Particles wholly above the lid or below the floor are not the jar's concern.
        if (bottom >= ceil || top <= floor) return false;
        // A no-collision particle inside the jar is removed, since nothing else would stop it.
        if (NO_COLLISION.containsKey(particle) && box.minY < ceil) {
            particle.remove();
            return true;
        }
        // Retombée sur le couvercle et chute contre le fond.
        if (dy < 0.0 && bottom - dy >= ceil - 1.0E-4) {
            particle.setPos(cx, ceil + below, cz);
            if (particle instanceof ParticleAccessor access) {
                access.planariumview$setYd(0.0);
                access.planariumview$setOnGround(true);
            }
            return true;
        }
        // A rising particle whose top started at or below the floor is held just under it.
        if (dy > 0.0 && top - dy <= floor + 1.0E-4) {
            particle.setPos(cx, floor - (box.maxY - box.minY), cz);
            if (particle instanceof ParticleAccessor access) access.planariumview$setYd(0.0);
            return true;
        }
        // Sous le couvercle du bocal, la particule disparaît.
        if (box.minY >= ceil) return false;
        particle.remove();
        return true;
    }

    /** Bute une particule qui monte contre le plafond d'un décor. */
    private static void ceiling(Particle particle, Space space, double dy) {
        // Mirrors the floor search upward, using the box top, the lowest slab bottom containing
        // that point, and a snap only when the top crossed that bottom this move.
        LitRenderingWorld world = space.world();
        double scale = space.scale();
        AABB box = particle.getBoundingBox();
        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        double lx = (cx - space.ox()) / scale;
        double ly = (box.maxY - space.oy()) / scale;
        double lz = (cz - space.oz()) / scale;
        BlockPos pos = BlockPos.containing(lx, ly, lz);
        try {
            BlockState block = world.getBlockState(pos);
            if (block.isAir()) return;
            net.minecraft.world.phys.shapes.VoxelShape shape = block.getCollisionShape(world, pos);
            double bottom = Double.NaN;
            for (AABB slab : shape.toAabbs()) {
                if (slab.contains(lx - pos.getX(), ly - pos.getY(), lz - pos.getZ())) {
                    double y = pos.getY() + slab.minY;
                    bottom = Double.isNaN(bottom) ? y : Math.min(bottom, y);
                }
            }
            if (Double.isNaN(bottom) || ly - dy / scale > bottom + 1e-4) return;
            // Puts the box top against the slab bottom in render space and stops vertical motion.
            particle.setPos(cx, bottom * scale + space.oy() - (box.maxY - box.minY), cz);
            if (particle instanceof ParticleAccessor access) access.planariumview$setYd(0.0);
        } catch (Exception ignored) {
        }
    }

    /** Explosions en cours, 32 au plus. */
    private static final List<Emitter> EMITTERS = new ArrayList<>();

    /** Explosion qui souffle ses fumées pendant 8 pas. */
    private static final class Emitter {
        /** Espace porté par l'explosion. */
        private final Space space;
        /** Cadre connu au lancement de l'explosion. */
        private final FramedParticle.Frame frame = attaching;
        /** Nature du cadre au lancement de l'explosion. */
        private final boolean scenery = sceneryFramed;
        /**
         * Position in the local coordinates of the explosion's space.
         */
        public final double x, y, z;
        /**
         * Number of ticks already puffed; the emitter is dropped after 8.
         */
        int age;

        public Emitter(Space space, double x, double y, double z) {
            this.space = space;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Requests beyond 32 active explosions are ignored.
     */
    static void explosion(Space space, double x, double y, double z) {
        if (EMITTERS.size() < 32) EMITTERS.add(new Emitter(space, x, y, z));
    }

    /** Compteur de pas, avancé aussi à chaque vidage. */
    private static long tickCount;

    /**
     * Advanced by both tick and clear, so a changed value tells readers that a tick or a reset
     * happened.
     */
    public static long tickCount() {
        return tickCount;
    }

    /**
     * Un pas : oubli des particules portées mortes et fumées des explosions.
     */
    public static void tick() {
        tickCount++;
        // Iterating a synchronized map's view needs a lock on the map itself.
        synchronized (WRAPPED) {
            WRAPPED.keySet().removeIf(particle -> !particle.isAlive());
        }
        synchronized (SCENERY_WRAPPED) {
            SCENERY_WRAPPED.keySet().removeIf(particle -> !particle.isAlive());
        }
        ArsParticles.beginTick();
        SpawnerView.beginTick();
        if (EMITTERS.isEmpty()) return;
        // Explosion smoke is always full-bright.
        int light = net.minecraft.client.renderer.LightTexture.pack(15, 15);
        Iterator<Emitter> it = EMITTERS.iterator();
        while (it.hasNext()) {
            Emitter emitter = it.next();
            // age / 8 goes into the x-velocity slot of the EXPLOSION particle, growing from 0 at
            // age 0 to 0.875 at age 7.
            double size = emitter.age / 8.0;
            Runnable puffs = () -> {
                for (int i = 0; i < 6; i++) {
                    if (!allowed()) continue;
                    // Each puff is offset by the difference of two uniform values times 4, giving
                    // a spread of up to 4 local blocks each way, most often near the centre.
                    spawn(emitter.space, ParticleTypes.EXPLOSION,
                            emitter.x + (RANDOM.nextDouble() - RANDOM.nextDouble()) * 4.0,
                            emitter.y + (RANDOM.nextDouble() - RANDOM.nextDouble()) * 4.0,
                            emitter.z + (RANDOM.nextDouble() - RANDOM.nextDouble()) * 4.0, size, 0, 0, light);
                }
            };
            // The frame and scenery flag captured when the explosion started are reinstated, so
            // later puffs count against the same budget table.
            if (emitter.frame != null) {
                boolean was = sceneryFramed;
                sceneryFramed = emitter.scenery;
                try {
                    framed(emitter.frame, puffs);
                } finally {
                    sceneryFramed = was;
                }
            } else {
                puffs.run();
            }
            emitter.age++;
            // Each explosion lasts 8 ticks and is then removed.
            if (emitter.age >= 8) it.remove();
        }
    }

    /** Vide toutes les tables. */
    public static void clear() {
        // Advances the counter so readers notice the reset, then drops every tracked particle, hue
        // map, pending read, emitter and creation flag, together with the linked integration
        // state.
        tickCount++;
        SceneryHooks.clearSceneryFrame();
        SceneryWaterParticles.clear();
        ArsParticles.clear();
        SpawnerView.clear();
        com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat.clear();
        LIGHT.clear();
        SPACE.clear();
        WRAPPED.clear();
        SCENERY_WRAPPED.clear();
        NO_COLLISION.clear();
        HUE.clear();
        HUES.clear();
        pendingHues = null;
        CopyParticles.clear();
        EMITTERS.clear();
        ticking = null;
        savedWind = null;
        creating = null;
        holding = false;
        adding = false;
        attaching = null;
        sceneryFramed = false;
    }
}
