package com.fenrimex.planariumview.client.jar;

import com.hollingsworth.arsnouveau.common.block.DimBoundary;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/// Samples the light around a planarium and stamps it on the jar's boundary walls.
public final class JarWalls {
    public static final IntegerProperty LIGHT =
            IntegerProperty.create("planariumview_light", 0, 15);

    /**
     * The walls sit one block outside the interior 0..31 on x and z; the floor is y 0 and the
     * ceiling y 32.
     */
    public static final int MIN = -1, MAX = 32;
    public static final int MIN_Y = 0, MAX_Y = 32;
    /// the rows below this belong to a side wall's lower half, the rest to its upper half.
    public static final int SPLIT_Y = 7;
    /**
     * Layout: 0/1 west lower/upper, 2/3 east, 4/5 north, 6/7 south, 8 below, 9 above.
     */
    public static final int FACES = 10;

    private static final Direction[] SIDES = {
            Direction.WEST, Direction.EAST,
            Direction.NORTH, Direction.SOUTH
    };

    private JarWalls() {}

    /// the sample points around the planarium: for each side, one beside it and one
    /// beside the block above it, then the block below and the block two above.
    public static BlockPos[] samplePositions(BlockPos planarium) {
        var top = planarium.above();
        var p = new BlockPos[FACES];
        for (int i = 0; i < SIDES.length; i++) {
            // SIDES order times two gives the even lower and odd upper slot of each side.
            p[i * 2] = planarium.relative(SIDES[i]);
            p[i * 2 + 1] = top.relative(SIDES[i]);
        }
        p[8] = planarium.below();
        p[9] = top.above();
        return p;
    }

    /// the block light at each sample point.
    public static int[] measure(ServerLevel pocket, BlockPos planarium) {
        var p = samplePositions(planarium);
        var light = new int[FACES];
        for (int i = 0; i < FACES; i++) {
            light[i] = pocket.getBrightness(LightLayer.BLOCK, p[i]);
        }
        return light;
    }

    /// for each sample point, the block state id of the emitter around the planarium
    /// that reaches it brightest, or -1 when none does.
    public static int[] findSources(Level level, BlockPos planarium) {
        var p = samplePositions(planarium);
        var brightness = new int[FACES];
        var state = new int[FACES];
        Arrays.fill(state, -1);
        var cursor = new BlockPos.MutableBlockPos();
        // The scan covers 15 around the planarium and one more upward, where the sample points sit
        // higher.
        int r = 15;
        for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r + 1; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        cursor.set(planarium.getX() + dx, planarium.getY() + dy, planarium.getZ() + dz);
                        // The planarium itself is never a source.
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        // Unloaded positions are skipped rather than loaded.
                        if (!level.isLoaded(cursor)) continue;
                        var st = level.getBlockState(cursor);
                        int lum = st.getLightEmission(level, cursor);
                        if (lum <= 0) continue;
                        for (int f = 0; f < FACES; f++) {
                            int reach = lum - cursor.distManhattan(p[f]);
                            // Strictly greater, so a tie keeps the first emitter in scan order.
                            // brightness starts at 0, so reach must be at least 1.
                            if (reach > brightness[f]) {
                                brightness[f] = reach;
                                state[f] = Block.getId(lightState(level, cursor, st));
                            }
                        }
                    }
                }
            }
        return state;
    }

    /// the state a block's light comes from, through optional mods when they are
    /// present; their handles are resolved lazily, once.
    private static boolean wrappedChecked;
    private static MethodHandle wrappedLight, heldBlock;
    private static Class<?> holderType;

    private static BlockState lightState(Level level, BlockPos pos, BlockState state) {
        if (!wrappedChecked) {
            // Set before the lookups, so a missing class is probed only once.
            wrappedChecked = true;
            var l = MethodHandles.publicLookup();
            try {
                wrappedLight = l.findStatic(
                        Class.forName("xyz.atmerek.contraptionlights.light.WrappedBlockLight"),
                        "lightState", MethodType.methodType(
                                BlockState.class, BlockGetter.class,
                                BlockPos.class, BlockState.class));
            } catch (Throwable ignored) { }
            try {
                holderType = Class.forName("net.mehvahdjukaar.moonlight.api.block.IBlockHolder");
                heldBlock = l.findVirtual(holderType, "getHeldBlock",
                        MethodType.methodType(BlockState.class));
            } catch (Throwable ignored) {
                holderType = null;
            }
        }
        if (wrappedLight != null) {
            try {
                // The cast gives the call the handle's BlockGetter parameter type.
                BlockState held = (BlockState) wrappedLight.invoke(
                        (BlockGetter) level, pos, state);
                if (held != null) return held;
            } catch (Throwable ignored) {
                // A failing call turns this path off for all later calls.
                wrappedLight = null;
            }
        }
        if (holderType != null && state.hasBlockEntity()) {
            try {
                var be = level.getBlockEntity(pos);
                if (holderType.isInstance(be)) {
                    BlockState held = (BlockState) heldBlock.invoke(be);
                    // The held state is used only when it emits light; otherwise the holder's own
                    // state stays.
                    if (held != null && !held.isAir() && held.getLightEmission() > 0) return held;
                }
            } catch (Throwable ignored) { }
        }
        return state;
    }

    /// the light a wall position carries: the brightest of the faces whose wall it
    /// lies on, 0 when it lies on none.
    public static int lightAt(int x, int y, int z, int[] f) {
        int m = 0;
        boolean low = y < SPLIT_Y;
        // Edges and corners take the brightest wall. For example, (-1, 3, -1) gives max(f[0],
        // f[4]).
        if (x == MIN) m = Math.max(m, f[low ? 0 : 1]);
        if (x == MAX) m = Math.max(m, f[low ? 2 : 3]);
        if (z == MIN) m = Math.max(m, f[low ? 4 : 5]);
        if (z == MAX) m = Math.max(m, f[low ? 6 : 7]);
        if (y == MIN_Y) m = Math.max(m, f[8]);
        if (y == MAX_Y) m = Math.max(m, f[9]);
        return m;
    }

    /// the brightest face whose wall the position lies on, or -1 when it lies on none.
    public static int faceAt(int x, int y, int z, int[] f) {
        boolean low = y < SPLIT_Y;
        // bestLight starts at -1, so a wall with light 0 still yields its face; -1 comes only off
        // the walls. Ties keep the earlier face.
        int best = -1, bestLight = -1;
        for (int face : new int[] {
                x == MIN ? (low ? 0 : 1) : -1, x == MAX ? (low ? 2 : 3) : -1,
                z == MIN ? (low ? 4 : 5) : -1, z == MAX ? (low ? 6 : 7) : -1,
                y == MIN_Y ? 8 : -1, y == MAX_Y ? 9 : -1 }) {
            if (face >= 0 && f[face] > bestLight) { bestLight = f[face]; best = face; }
        }
        return best;
    }

    /// whether a position lies on one of the jar's walls.
    private static boolean isWall(int x, int y, int z) {
        return x == MIN || x == MAX || z == MIN || z == MAX || y == MIN_Y || y == MAX_Y;
    }

    /// stamp the face light on every loaded boundary block of the jar's walls.
    /// returns {found, missing, changed}.
    public static int[] apply(ServerLevel pocket, int[] f) {
        int found = 0, missing = 0, changed = 0;
        var c = new BlockPos.MutableBlockPos();
        // This scans 34 x 33 x 34 positions, of which only the walls are kept.
        for (int x = MIN; x <= MAX; x++)
            for (int y = MIN_Y; y <= MAX_Y; y++)
                for (int z = MIN; z <= MAX; z++) {
                    if (!isWall(x, y, z)) continue;
                    c.set(x, y, z);
                    if (!pocket.isLoaded(c)) continue;
                    var st = pocket.getBlockState(c);
                    if (!(st.getBlock() instanceof DimBoundary)) continue;
                    found++;
                    // A boundary block without the property is counted, not written.
                    if (!st.hasProperty(LIGHT)) { missing++; continue; }
                    int l = lightAt(x, y, z, f);
                    // Writing only on a difference makes a repeat call with the same light change
                    // nothing.
                    if (st.getValue(LIGHT) != l) {
                        // Flag 2 sends the change to clients; 16 skips neighbour shape updates.
                        pocket.setBlock(c, st.setValue(LIGHT, l), 2 | 16);
                        changed++;
                    }
                }
        return new int[]{found, missing, changed};
    }
}
