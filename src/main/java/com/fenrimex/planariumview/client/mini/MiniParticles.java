package com.fenrimex.planariumview.client.mini;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.client.scenery.SpawnerView;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.integration.ars_nouveau.ArsParticles;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Animates the ambient particles of the miniature structures shown inside planariums, scaled down into the
 * planarium's box.
 */
public final class MiniParticles {

    private static final RandomSource RANDOM = RandomSource.create();
    
    /** Planarium tiles rendered recently, by position. */
    private static final Map<BlockPos, Seen> SEEN = new HashMap<>();
    
    /** Particle animation state per structure, weakly keyed by its render data. */
    private static final Map<PlanariumRenderer.StructureRenderData, Mini> MINIS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Random block picks per block of structure volume and tick. */
    private static final double PICKS_PER_BLOCK = 0.1;
    
    /** Upper bound of block picks per tick. */
    private static final int MAX_PICKS = 667;

    /** Area in structure coordinates where particles may appear. */
    private static final AABB PARTICLE_BOUNDS = new AABB(0, 1, 0, 32, 32, 32).move(0, -1, 0);
    
    /** Maximum distance from the player's eyes at which a planarium is animated. */
    private static final double RANGE = 24;
    
    /** Viewer position used for spawners, in structure coordinates. */
    private static final Vec3 MINI_VIEWER = new Vec3(16, 15, 16);

    /** Planariums animated per tick, nearest first. */
    private static final int MAX_MINIS = 4;
    
    /** Client tick counter. */
    private static long ticks;

    private MiniParticles() {}

    
    /** A planarium tile as last rendered: its structure key, packed light and the tick it was seen. */
    private record Seen(ResourceKey<Level> key, int light, long tick) {
    }
    
    /** The world to animate, the bounds to sample blocks in and the campfire positions of a structure. */
    private record Mini(LitRenderingWorld world, AABB sampleBounds, List<BlockPos> campfires) {
    }

    /**
     * Records that a planarium tile was rendered.
     * 
     * @param packedLight the packed light the tile was rendered with
     */
    public static void seen(PlanariumTile tile, int packedLight) {
        // Tiles without a structure key, or with the feature off, are never recorded and so never
        // animated.
        if (tile == null || tile.key == null || !Config.enabled() || !Config.sceneryParticles()) return;
        // Stored as an immutable copy so the map key cannot change after insertion.
        SEEN.put(tile.getBlockPos().immutable(), new Seen(tile.key, packedLight, ticks));
    }

    /**
     * Advances the tick counter and animates up to MAX_MINIS recently rendered planariums within
     * RANGE of the player's eyes.
     */
    public static void tick() {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        // Without a world or player nothing is animated and all recorded tiles are forgotten.
        if (mc.level == null || mc.player == null || SEEN.isEmpty()) {
            SEEN.clear();
            return;
        }
        
        Vec3 eye = mc.player.getEyePosition();
        List<Map.Entry<BlockPos, Seen>> near = new ArrayList<>();
        
        // Tiles not rendered within the last 20 ticks (one second) are dropped and stop animating.
        SEEN.entrySet().removeIf(e -> ticks - e.getValue().tick() > 20);

        for (Map.Entry<BlockPos, Seen> e : SEEN.entrySet()) {
            // Squared distances, so 24 blocks compares against 576.
            if (e.getKey().getCenter().distanceToSqr(eye) <= (RANGE * RANGE)) {
                near.add(e);
            }
        }
        // Nearest first, so the MAX_MINIS cap keeps the closest planariums.
        near.sort(Comparator.comparingDouble(e -> e.getKey().getCenter().distanceToSqr(eye)));
        
        int done = 0;
        for (Map.Entry<BlockPos, Seen> e : near) {
            // Counted before the null checks below, so only the four nearest entries are
            // considered even when some of them are skipped.
            if (done++ >= MAX_MINIS) break;
            PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(e.getValue().key());
            if (data == null || data.statePosCache == null) continue;


            // A null from create leaves no mapping, so the build is retried on a later tick. Weak
            // keys let the state go once the renderer drops its render data.
            Mini mini = MINIS.computeIfAbsent(data, MiniParticles::create);
            if (mini != null) animate(mc, e.getKey(), e.getValue(), data, mini);
        }
    }

    /** Builds the animation state of a structure, or null if it has no blocks or cannot be built. */
    private static Mini create(PlanariumRenderer.StructureRenderData data) {
        try {
            // Reuses the renderer's lit world when it has one; otherwise builds one over the
            // cached blocks.
            LitRenderingWorld world = data.fakeRenderingWorld instanceof LitRenderingWorld lit
                    ? lit : new LitRenderingWorld(Minecraft.getInstance().level, data.statePosCache);

            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (CulledStatePos cs : data.statePosCache) {
                BlockPos p = cs.pos;
                minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
                maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
            }
            // Only true when the block cache is empty.
            if (minX > maxX) return null;
            
            // The +1 makes the bounds cover the last block, so every span in animate is at least
            // 1, as nextInt requires.
            return new Mini(world, new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1), ClientView.findCampfires(data.statePosCache));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps structure coordinates into the tile's box and chooses how particle light is derived.
     */
    private static SceneryParticles.Space space(BlockPos tile, Seen seen, PlanariumRenderer.StructureRenderData data, Mini mini) {
        float scale = ClientView.ARS_SCALE;
        // Real lighting applies only when configured and the renderer's world is a
        // LitRenderingWorld; otherwise every particle takes the tile's light unchanged.
        LitRenderingWorld lit = Config.realLighting() && data.fakeRenderingWorld instanceof LitRenderingWorld l ? l : null;

        int tileLight = seen.light();
        int tileBlock = LightTexture.block(tileLight);
        int tileSky = LightTexture.sky(tileLight);

        IntUnaryOperator adjust = lit == null
                ? (lm -> tileLight)
                : (lm -> {
            // Packed light keeps block light in bits 4-7 and sky light in bits 20-23; the mask
            // clears both before the clamped values go back in. Example: sampled block 3 and sky
            // 15 with tile block 7 and sky 10 gives block 7 and sky 10.
            int blockL = Math.max((lm >> 4) & 0xF, tileBlock);    // at least the tile's block light
            int skyL = Math.min((lm >> 20) & 0xF, tileSky);  // at most the tile's sky light
            return lm & ~0x00F000F0 | (blockL << 4) | (skyL << 20);
        });
        
        return new SceneryParticles.Space(lit != null ? lit : mini.world(),
                scale, tile.getX() + ClientView.ARS_OFFSET, tile.getY() + ClientView.ARS_OFFSET + 26 * scale, tile.getZ() + ClientView.ARS_OFFSET,
                PARTICLE_BOUNDS, lit != null, adjust);
    }

    private static void animate(Minecraft mc, BlockPos tile, Seen seen, PlanariumRenderer.StructureRenderData data, Mini mini) {

        int tileLight = seen.light();
        SceneryParticles.Space space = space(tile, seen, data, mini);
        
        // While capture is set, particles spawned by the mini world are redirected into the
        // planarium's space with the tile's light.
        LitRenderingWorld.captureSceneryParticles((level, options, x, y, z, dx, dy, dz) -> {
            if (options == null || !SceneryParticles.allowed()) return;
            SceneryParticles.spawn(space, options, x, y, z, dx, dy, dz, tileLight);
        });
        SceneryParticles.animatingMini(true);
        
        try {
            AABB sb = mini.sampleBounds();
            int spanX = (int) sb.getXsize(), spanY = (int) sb.getYsize(), spanZ = (int) sb.getZsize();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

            // the fractional part of the expected picks becomes one more pick by chance
            double expected = PICKS_PER_BLOCK * spanX * spanY * spanZ;
            // Example: a 5x4x5 bound holds 100 blocks, so 10 picks; 3x3x3 gives 2.7, so 2 picks
            // plus a third 70% of the time. A full 32x32x32 bound expects 3276.8 picks and is
            // capped at 667.
            int picks = Math.min(MAX_PICKS, (int) expected + (RANDOM.nextDouble() < expected - (int) expected ? 1 : 0));

            for (int i = 0; i < picks; i++) {
                pos.set((int) sb.minX + RANDOM.nextInt(spanX), (int) sb.minY + RANDOM.nextInt(spanY), (int) sb.minZ + RANDOM.nextInt(spanZ));
                BlockState state = mini.world().getBlockState(pos);
                if (state.isAir()) continue;
                
                // An immutable copy, since pos is reused by the next pick.
                ClientView.animateBlock(mini.world(), pos.immutable(), state);
                
                // Dynamic Surroundings fireflies
                DsFirefliesCompat.animate(mini.world(), pos, state, RANDOM, tile);
            }

            // campfires smoke every tick
            for (BlockPos campfire : mini.campfires()) {
                ClientView.campfireTick(mini.world(), campfire, mini.world().getBlockState(campfire));
            }
            
            // Ars Nouveau particles
            ArsParticles.tick(mini.world(), p -> PARTICLE_BOUNDS.contains(p.getCenter()));
            
            if (data.fakeRenderingWorld != null) {
                SpawnerView.tick(mini.world(), data.fakeRenderingWorld.blockEntityMap.values(), "mini:" + seen.key().location(), MINI_VIEWER, p -> PARTICLE_BOUNDS.contains(p.getCenter()));
            }
            
            
            
        } finally {
            // Cleared in finally so an exception cannot leave later particles captured or the mini
            // flag set.
            LitRenderingWorld.captureSceneryParticles(null);
            SceneryParticles.animatingMini(false);
        }
    }

    /** Spawns a particle of a mob inside the planarium at the given tile, scaled into its box. */
    public static void mobParticle(BlockPos tile, ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        SceneryParticles.Space space = mobSpace(tile);
        if (space == null || options == null || !SceneryParticles.allowed()) return;
        // Non-null here: mobSpace returns a space only when the tile has an entry.
        SceneryParticles.spawn(space, options, x, y, z, dx, dy, dz, MiniParticles.SEEN.get(tile).light());
    }
    /** Spawns the death poof of a mob inside the planarium at the given tile, spread over its hitbox. */
    public static void mobDeath(BlockPos tile, double x, double y, double z, float width, float height) {
        SceneryParticles.Space space;
        if ((space = mobSpace(tile)) == null) return;
        int light = MiniParticles.SEEN.get(tile).light();
        
        for (int i = 0; i < 20; i++) {
            // Rechecked for every particle, so the poof may be cut short.
            if (!SceneryParticles.allowed()) continue;
            SceneryParticles.spawn(space, ParticleTypes.POOF, x + (RANDOM.nextDouble() * 2 - 1) * width,
                    y + RANDOM.nextDouble() * height, z + (RANDOM.nextDouble() * 2 - 1) * width,
                    RANDOM.nextGaussian() * 0.02, RANDOM.nextGaussian() * 0.02, RANDOM.nextGaussian() * 0.02, light);
            
        }
    }

    /**
     * Null unless the tile was recently seen and its structure has blocks.
     */
    private static SceneryParticles.Space mobSpace(BlockPos tile) {
        if (tile == null || !Config.sceneryParticles()) return null;
        Seen seen = MiniParticles.SEEN.get(tile);
        if (seen == null) return null;
        PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(seen.key());
        if (data == null || data.statePosCache == null) return null;

        Mini mini = MINIS.computeIfAbsent(data, MiniParticles::create);
        return mini == null ? null : space(tile, seen, data, mini);
    }

    /** Reads the particle hues of a structure when real lighting is used. */
    public static void readHues(PlanariumRenderer.StructureRenderData data) {
        if (Config.sceneryParticles() && Config.realLighting()
                && data.statePosCache != null && data.fakeRenderingWorld instanceof LitRenderingWorld lit)
            SceneryParticles.readHues(lit, data.statePosCache, false, 0, 0);
    }

    /** Whether the block at the given position holds a recently rendered planarium. */
    public static boolean covers(double x, double y, double z) {
        // Coordinates are floored to the block containing them.
        return !MiniParticles.SEEN.isEmpty() && MiniParticles.SEEN.containsKey(BlockPos.containing(x, y, z));
    }

    /**
     * Drops all recorded tiles and animation state.
     */
    public static void clear() {
        MiniParticles.SEEN.clear();
        MINIS.clear();
    }
}
