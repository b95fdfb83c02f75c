/*
 * Connects the scenery world's block animation to the Falling Leaves mod entirely through
 * reflection. present() resolves the mod's classes, methods and fields once and caches them in
 * static fields; animate() and isLeaf() rely on that lookup having run. For each leaf block,
 * animate() reads the mod's leaf settings and config values. spawnLeaves() and spawnSnow() then
 * turn spawn rates into chances, check for free space below, and hand the scenery world a
 * SceneryParticles.Made whose lambda later builds the mod's particle through make(). scaleWind()
 * and restoreWind() are meant as a pair: the first temporarily changes the mod's global wind for
 * one leaf particle and returns the old values, which the second writes back.
 */
package com.fenrimex.planariumview.integration.falling_leaves;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Optional Falling Leaves support for the scenery world. Everything is reached by reflection,
 * looked up once at first use; when the mod or any of the needed pieces is missing the compat
 * stands down.
 */
public final class FallingLeavesCompat {
    /**
     * Also used to build the name of the nested factory class.
     */
    private static final String PARTICLE_CLASS = "de.cheaterpaul.fallingleaves.util.FallingLeafParticle";

    /** The sprite sets used when neither the leaf type nor the block has its own. */
    private static final ResourceLocation DEFAULT =
            ResourceLocation.fromNamespaceAndPath("fallingleaves", "default");
    private static final ResourceLocation CONIFER =
            ResourceLocation.fromNamespaceAndPath("fallingleaves", "conifer");

    /**
     * Reseeded from the block state before each use in leafColor, so the quads a model picks
     * depend only on state and position.
     */
    private static final RandomSource RENDER_RANDOM = RandomSource.create();

    /**
     * Set before the lookup runs, so a failed lookup is never retried and present stays false from
     * then on.
     */
    private static boolean looked;
    private static boolean present;

    /**
     * The mod's config object; its public fields hold ModConfigSpec.ConfigValue instances that
     * value() reads by name.
     */
    private static Object config;
    private static Method getLeafSetting;
    private static Method spawnRateFactor;
    private static Method considerAsConifer;
    private static Method leafType;
    private static Method spriteForLeafType;
    private static Method snowProvider;
    private static Method calculateColor;
    private static Method seasonModifier;

    /**
     * create is the factory's nine-parameter method and factory the single instance it is invoked
     * on for every particle.
     */
    private static Method create;
    private static Object factory;
    /**
     * Minecraft's private per-mip-level image array inside SpriteContents, read by leafColor.
     */
    private static Field byMipLevel;

    /**
     * Static float fields of the mod's Wind class; they stay null if the lookup failed before
     * reaching them.
     */
    private static Field windX;
    private static Field windZ;

    /** {@code de.cheaterpaul.fallingleaves.util.FallingLeafParticle}, to recognise its particles. */
    private static Class<?> particleClass;

    private FallingLeavesCompat() {}

    /**
     * Runs the whole lookup on the first call. Any missing class, field or method throws, the
     * Throwable is caught, and the compat stays absent for the rest of the session.
     */
    public static boolean present() {
        if (!looked) {
            looked = true;
            try {
                Class<?> mod = Class.forName("de.cheaterpaul.fallingleaves.FallingLeavesMod");
                Class<?> loader = Class.forName("de.cheaterpaul.fallingleaves.data.LeafLoader");
                Class<?> entry = Class.forName("de.cheaterpaul.fallingleaves.config.LeafSettingsEntry");
                Class<?> util = Class.forName("de.cheaterpaul.fallingleaves.util.LeafUtil");
                Class<?> seasons = Class.forName("de.cheaterpaul.fallingleaves.modcompat.SereneSeasons");
                Class<?> wind = Class.forName("de.cheaterpaul.fallingleaves.util.Wind");
                particleClass = Class.forName(PARTICLE_CLASS);
                Class<?> factoryClass = Class.forName(PARTICLE_CLASS + "$LeavesParticleFactory");

                config = mod.getField("CONFIG").get(null);
                getLeafSetting = loader.getMethod("getLeafSetting", ResourceLocation.class);
                spriteForLeafType = loader.getMethod("getSpriteForLeafType", ResourceLocation.class);
                // Matched by name and parameter count only, because the parameter types are not
                // referenced here.
                snowProvider = findMethod(loader, "getSnowParticleProvider", 1);
                spawnRateFactor = entry.getMethod("spawnRateFactor");
                considerAsConifer = entry.getMethod("considerAsConifer");
                leafType = entry.getMethod("leafType");
                // Not public, so it is looked up as declared and opened up.
                calculateColor = util.getDeclaredMethod(
                        "calculateLeafColor", ResourceLocation.class, NativeImage.class, int.class);
                calculateColor.setAccessible(true);
                seasonModifier = seasons.getMethod("getModifier", Level.class);
                windX = wind.getField("windX");
                windZ = wind.getField("windZ");

                // The factory constructor is not public, so it is opened up and one shared
                // instance is built.
                Constructor<?> constructor = factoryClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                factory = constructor.newInstance();
                // The call in make passes, in order: null, the level, the position, the three
                // colour channels and the sprite set, which is nine arguments.
                create = findMethod(factoryClass, "createParticle", 9);
                // This field belongs to Minecraft, not the mod, but failing to find it still
                // disables the compat.
                byMipLevel = SpriteContents.class.getDeclaredField("byMipLevel");
                byMipLevel.setAccessible(true);

                // getMethod throws when something is missing, but findMethod returns null instead,
                // so these two results need an explicit check.
                present = create != null && snowProvider != null;
            } catch (Throwable ignored) {
                present = false;
            }
        }
        return present;
    }

    /**
     * Returns the first public method, inherited ones included, with a matching name and parameter
     * count, or null. If several overloads have the same count, the one returned is whichever
     * getMethods lists first.
     */
    private static Method findMethod(Class<?> owner, String name, int parameters) {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    /**
     * Spawns Falling Leaves' leaf and snow particles for one block of the scenery world, following
     * the mod's leaf settings, spawn rates, season modifier, player-placed rule and free-space test.
     *
     * @return whether the block was handled here and must not spawn its own particles
     */
    public static boolean animate(LitRenderingWorld world, BlockPos pos, BlockState state, RandomSource random) {
        // Returning false lets the caller spawn the block's own particles as usual.
        if (!present()) {
            return false;
        }
        try {
            // settings is null for blocks that have no Falling Leaves entry.
            Object settings = getLeafSetting.invoke(null, BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            // A LeavesBlock without settings is still handled, using the plain leafSpawnRate and a
            // factor of 1.
            if (settings == null && !(state.getBlock() instanceof LeavesBlock)) {
                return false; // not a leaf block Falling Leaves knows of
            }
            // Persistent, player-placed leaves spawn nothing, yet still return true so the block's
            // own particles are suppressed as well.
            if (!(boolean) value("dropFromPlayerPlacedBlocks")
                    && state.hasProperty(LeavesBlock.PERSISTENT)
                    && state.getValue(LeavesBlock.PERSISTENT)) {
                return true;
            }
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            // The season modifier needs a live Level; without one the block is claimed but nothing
            // spawns.
            if (level == null) {
                return true;
            }
            spawnLeaves(world, pos, state, random, settings, level);
            spawnSnow(world, pos, state, random, settings);
            return true;
        } catch (Throwable ignored) {
            // After a reflective failure, only real LeavesBlocks stay claimed; other blocks fall
            // back to their own particles.
            return state.getBlock() instanceof LeavesBlock;
        }
    }

    /**
     * Looks up the config field by name on every call; the cast fails if the field is not a
     * ConfigValue.
     */
    private static Object value(String name) throws ReflectiveOperationException {
        return ((ModConfigSpec.ConfigValue<?>) config.getClass().getField(name).get(config)).get();
    }

    private static double number(String name) throws ReflectiveOperationException {
        return ((Number) value(name)).doubleValue();
    }

    /**
     * With a factor of 1, a leafSpawnRate of 10 and a season modifier of 1, chance is 10/10/75,
     * about 0.013 per call. Because nextDouble is below 1, a chance of 2.5 spawns on the 2.5 and
     * 1.5 passes for certain and on the 0.5 pass half the time, so about 2.5 particles on average.
     */
    private static void spawnLeaves(LitRenderingWorld world, BlockPos pos, BlockState state, RandomSource random,
            Object settings, ClientLevel level) throws ReflectiveOperationException {
        double chance = 1.0;
        double modifier = number("leafSpawnRate");
        if (settings != null) {
            chance = (double) spawnRateFactor.invoke(settings);
            if ((boolean) considerAsConifer.invoke(settings)) {
                modifier = number("coniferLeafSpawnRate");
            }
        }
        chance *= modifier / 10 / 75.0;
        chance *= ((Number) seasonModifier.invoke(null, level)).doubleValue();
        while (chance > 0) {
            if (random.nextDouble() < chance) {
                double x = pos.getX() + random.nextDouble();
                // Spawns anywhere across the block's footprint, from its bottom face down to a
                // third of a block below it.
                double y = pos.getY() - random.nextDouble() / 3.0;
                double z = pos.getZ() + random.nextDouble();
                if (roomBelow(world, pos, x, y, z)) {
                    // Colour and sprite set are worked out again for every particle that passes
                    // the room check.
                    double[] color = leafColor(world, pos, state);
                    Object sprites = spriteSet(state, settings);
                    // The mod's particle is not built here; the lambda captures colour and sprites
                    // and calls make later.
                    world.addParticle(new SceneryParticles.Made(at -> make(at, color, sprites)), x, y, z, 0, 0, 0);
                }
            }
            chance -= 1;
        }
    }

    private static void spawnSnow(LitRenderingWorld world, BlockPos pos, BlockState state, RandomSource random,
                                  Object settings) throws ReflectiveOperationException {
        // Snow only falls when it is enabled and snowAbove finds snow. Unlike leaves, its chance
        // ignores the block's settings and the season.
        if ((boolean) value("disableSnow") || !snowAbove(world, pos)) {
            return;
        }
        double chance = number("snowSpawnRate") / 10 / 75.0;
        while (chance > 0) {
            if (random.nextDouble() < chance) {
                double x = pos.getX() + random.nextDouble();
                double y = pos.getY() - random.nextDouble() / 3.0;
                double z = pos.getZ() + random.nextDouble();
                if (roomBelow(world, pos, x, y, z)) {
                    // The snow provider wraps the same sprite set leaves would use and takes the
                    // place of the sprites argument in create.
                    Object provider = snowProvider.invoke(null, spriteSet(state, settings));
                    // Pure white leaves snow untinted.
                    final double[] white = {1.0, 1.0, 1.0};
                    world.addParticle(new SceneryParticles.Made(at -> make(at, white, provider)), x, y, z, 0, 0, 0);
                }
            }
            chance -= 1;
        }
    }

    /**
     * Returns null when there is no level or the factory call fails, so the Made wrapper can
     * receive no particle.
     */
    private static net.minecraft.client.particle.Particle make(Vec3 at, double[] color, Object sprites) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        try {
            return (net.minecraft.client.particle.Particle) create.invoke(factory, null, level,
                    at.x, at.y, at.z, color[0], color[1], color[2], sprites);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sprite sets are tried in this order: the settings' leaf type, then the block's own registry
     * id, then the mod's conifer or default set.
     */
    private static Object spriteSet(BlockState state, Object settings) throws ReflectiveOperationException {
        if (settings != null) {
            Optional<?> type = (Optional<?>) leafType.invoke(settings);
            if (type.isPresent()) {
                Object sprites = spriteForLeafType.invoke(null, type.get());
                if (sprites != null) {
                    return sprites;
                }
            }
        }
        Object sprites = spriteForLeafType.invoke(null, BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (sprites != null) {
            return sprites;
        }
        // Without settings the block always counts as non-conifer and gets the default set.
        boolean conifer = settings != null && (boolean) considerAsConifer.invoke(settings);
        return spriteForLeafType.invoke(null, conifer ? CONIFER : DEFAULT);
    }

    // No leaves directly below, and the configured free space under the spawn point holds no
    // collision shape.
    private static boolean roomBelow(LitRenderingWorld world, BlockPos pos, double x, double y, double z)
            throws ReflectiveOperationException {
        // This tests the block directly under the leaf block, not under the exact spawn point.
        BlockState below = world.getBlockState(pos.below());
        if (below.getBlock() instanceof LeavesBlock || below.is(BlockTags.LEAVES)) {
            return false;
        }
        // The config value is halved, so a setting of 2 asks for one clear block below the spawn
        // point.
        double bottom = y - number("minimumFreeSpaceBelow") * 0.5;
        // AABB sorts its corners itself, so passing bottom as the second y still yields a box
        // reaching from bottom up to y.
        AABB box = new AABB(x - 0.1, y, z - 0.1, x + 0.1, bottom, z + 0.1);
        // Visits every block position the 0.2-wide box touches.
        for (BlockPos at : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = world.getBlockState(at);
            if (state.isAir()) {
                continue;
            }
            for (AABB part : state.getCollisionShape(world, at).toAabbs()) {
                // Collision shapes are local to their block, so each part is moved to the block's
                // position before the overlap test.
                if (part.move(at).intersects(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Looks up to five blocks above for snow, passing through full blocks only.
    private static boolean snowAbove(LitRenderingWorld world, BlockPos leaves) {
        // The position moves up before each check, so the blocks tested are the five directly
        // above the leaves.
        BlockPos.MutableBlockPos pos = leaves.mutable();
        for (int distance = 0; distance < 5; distance++) {
            pos.move(Direction.UP);
            BlockState state = world.getBlockState(pos);
            if (state.is(BlockTags.SNOW)) {
                return true;
            }
            // The snow tag is tested before the shape check, so a snow layer matches. Any other
            // non-full block, such as a slab, ends the search.
            if (!Block.isShapeFullBlock(state.getShape(world, pos))) {
                return false;
            }
        }
        return false;
    }

    // The leaf colour as Falling Leaves calculates it, from the block's bottom texture and its
    // tint if the quad is tinted.
    private static double[] leafColor(LitRenderingWorld world, BlockPos pos, BlockState state) {
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            ModelData data = model.getModelData(world, pos, state, ModelData.EMPTY);
            // Reseeding with the block's position seed means models with random variants yield the
            // same quads for a given position every time.
            RENDER_RANDOM.setSeed(state.getSeed(pos));
            List<BakedQuad> quads = model.getQuads(state, Direction.DOWN, RENDER_RANDOM, data, RenderType.cutout());
            TextureAtlasSprite sprite;
            boolean tinted;
            if (!quads.isEmpty()) {
                sprite = quads.get(0).getSprite();
                tinted = quads.get(0).isTinted();
            } else {
                sprite = model.getParticleIcon(data);
                tinted = true;
            }
            // Index 0 is the full-resolution image; the other mip levels are smaller.
            NativeImage texture = ((NativeImage[]) byMipLevel.get(sprite.contents()))[0];
            // Tint index 0 is queried for tinted quads; -1 is passed for untinted ones.
            int tint = tinted ? mc.getBlockColors().getColor(state, world, pos, 0) : -1;
            return (double[]) calculateColor.invoke(null, sprite.contents().name(), texture, tint);
        } catch (Throwable ignored) {
            // Any failure falls back to white, leaving the particle untinted.
            return new double[] {1, 1, 1};
        }
    }

    public static boolean isLeaf(net.minecraft.client.particle.Particle particle) {
        // Stays false until present() has loaded the particle class.
        return particleClass != null && particleClass.isInstance(particle);
    }

    /**
     * Scales Falling Leaves' global wind for a leaf particle.
     *
     * @return the wind before scaling, for {@link #restoreWind}, or null if nothing was changed
     */
    public static float[] scaleWind(net.minecraft.client.particle.Particle particle, double scale) {
        // Nothing is changed for particles other than the mod's, or when the wind fields were
        // never resolved.
        if (!isLeaf(particle) || windX == null) {
            return null;
        }
        try {
            float x = windX.getFloat(null);
            float z = windZ.getFloat(null);
            // These fields are global, so the scaled wind affects all the mod's particles until
            // restoreWind runs. For example, a windX of 0.4 with a scale of 0.5 becomes 0.2.
            windX.setFloat(null, (float) (x * scale));
            windZ.setFloat(null, (float) (z * scale));
            return new float[] {x, z};
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void restoreWind(float[] wind) {
        // A null array means scaleWind changed nothing, so there is nothing to undo.
        if (wind == null) {
            return;
        }
        try {
            windX.setFloat(null, wind[0]);
            windZ.setFloat(null, wind[1]);
        } catch (Throwable ignored) {
        }
    }

    /** A small render lift for leaf particles, 0.01 to 0.03 depending on the particle. */
    public static double renderLift(net.minecraft.client.particle.Particle particle) {
        if (!isLeaf(particle)) {
            return 0.0;
        }
        double lift;
        // In Java the remainder keeps the sign of hashCode, so -1 and -2 land in the default
        // branch. For example, a hashCode of -4 gives -1 and a lift of 0.03, which makes 0.03 the
        // most common value.
        switch (particle.hashCode() % 3) {
            case 0:
                lift = 0.01;
                break;
            case 1:
                lift = 0.02;
                break;
            default:
                lift = 0.03;
                break;
        }
        return lift;
    }
}
