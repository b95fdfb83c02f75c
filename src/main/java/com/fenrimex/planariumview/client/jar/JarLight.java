package com.fenrimex.planariumview.client.jar;

import com.fenrimex.planariumview.integration.flywheel.FlywheelCompat;
import com.fenrimex.planariumview.core.config.Config;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// The jar's block light as a 32x33x32 table, indexed [x][y][z], computed from the
/// light measured around the planarium and occluded by the blocks inside the jar.
public final class JarLight {
    /**
     * 32 columns span chunks 0..1 on x and z; 33 rows cover y 0..32. Every array here is indexed x
     * * 33 * 32 + y * 32 + z, so (1,2,3) is 1056 + 64 + 3 = 1123.
     */
    private static final int SIZE = 32, HEIGHT = 33;

    /// the per-block light table; volatile for the client read.
    private static volatile byte[] table;

    /// the level the table belongs to and the dimension it was built for.
    private static volatile ClientLevel tableLevel;
    private static volatile ResourceLocation tableDim;

    /// the last inputs rebuilt, so an unchanged assignment skips the work.
    private static int[] lastFaces;
    /**
     * -2 can never match, because rebuild rejects a negative centre, so the first rebuild after
     * clear always runs.
     */
    private static int lastCenter = -2;
    /**
     * Bumped by every relight and clear, so a reader holding an older value can tell that the
     * light changed.
     */
    public static int revision() { return revision; }
    private static int revision;
    private JarLight() { }

    /// the jar's block light at an in-jar position, never darker than `vanilla`;
    /// `vanilla` itself when there is no table, the position is outside it, or the
    /// outside light option is off.
    public static int blockLight(int x, int y, int z, int vanilla) {
        byte[] t = table;
        // At 15 there is nothing left to raise.
        if (t == null || vanilla >= 15
                || x < 0 || x >= SIZE || y < 0 || y >= HEIGHT || z < 0 || z >= SIZE) return vanilla;
        var level = Minecraft.getInstance().level;
        if (level == null || !Config.outsideLight()) return vanilla;
        // A new level object for the same dimension takes over the table; a level of another
        // dimension gets vanilla light.
        if (tableLevel != level) {
            if (!level.dimension().location().equals(tableDim)) return vanilla;
            tableLevel = level;
        }
        int at = x * HEIGHT * SIZE + y * SIZE + z;
        // The occluded table is used when present; without it the table is applied unoccluded.
        byte[] l = lit;
        return Math.max(vanilla, l != null ? l[at] : t[at]);
    }

    /// the level the remesh countdown belongs to.
    private static ClientLevel remeshLevel;
    /// remeshes left for the current level.
    private static int remeshesLeft;
    public static final int TABLE_SIZE = SIZE;
    public static final int TABLE_HEIGHT = HEIGHT;

    /// for each step direction d, the face light leaves through and the face it
    /// enters the neighbour by.
    private static final int[] LEAVING = {Direction.EAST.ordinal(), Direction.WEST.ordinal(),
            Direction.UP.ordinal(), Direction.DOWN.ordinal(),
            Direction.SOUTH.ordinal(), Direction.NORTH.ordinal()};
    /**
     * Each step d enters the neighbour through the opposite face. A step east leaves by EAST and
     * enters by WEST.
     */
    private static final int[] ENTERING = {LEAVING[1], LEAVING[0], LEAVING[3], LEAVING[2],
            LEAVING[5], LEAVING[4]};

    /// whether light passes from `from` (negative for outside the jar) into `to`
    /// along direction `d`, given the face shapes of both cells.
    private static boolean crosses(VoxelShape[][] shapes, int from, int to, int d) {
        // Without face shapes only the open check in the callers decides.
        if (shapes == null) return true;
        VoxelShape[] a = from < 0 ? null : shapes[from];
        VoxelShape[] b = shapes[to];
        if (a == null && b == null) return true;
        // A side without shapes counts as empty, so only the other side's face can block.
        VoxelShape out = a == null ? Shapes.empty() : a[LEAVING[d]];
        VoxelShape into = b == null ? Shapes.empty() : b[ENTERING[d]];
        return !Shapes.faceShapeOccludes(out, into);
    }

    /// re-read the jar's blocks and relight when they changed, redrawing the jar
    /// when its table carries any light.
    public static void updateReach(ClientLevel level) {
        int[] blocks = readIds(level);
        // While chunks stay unloaded both reads are null and compare equal, so nothing is redone
        // until a read succeeds.
        if (Arrays.equals(blocks, blockIds)) return;
        blockIds = blocks;
        // With the blocks unknown, relight drops the occluded table and blockLight falls back to
        // the raw table.
        if (blocks == null) {
            passable = null;
            shapes = null;
        } else readBlocks(level);
        relight();
        // An all-zero table leaves blockLight at vanilla, so redrawing it would change nothing.
        // The table must also belong to this level.
        if (table != null && level == tableLevel && hasLight(table)) {
            // The box from -1 to 32 covers the interior and its boundary walls.
            Minecraft.getInstance().levelRenderer.setBlocksDirty(JarWalls.MIN, JarWalls.MIN_Y, JarWalls.MIN, JarWalls.MAX, JarWalls.MAX_Y, JarWalls.MAX);
            if (JarColor.hasColor()) WallColors.notifyChanged();
            FlywheelCompat.refresh(level);
        }
    }
    private static boolean hasLight(byte[] table) {
        for (byte b : table) if (b > 0) return true;
        return false;
    }

    private static int[] readIds(ClientLevel level) {
        if (level == null) return null;
        // the jar spans chunks 0..1 on both axes; without all of them loaded the
        // read would see air that is not there.
        for (int cx = 0; cx <= 1; cx++)
            for (int cz = 0; cz <= 1; cz++)
                if (!level.hasChunk(cx, cz)) return null;
        int[] ids = new int[SIZE * HEIGHT * SIZE];
        var pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < HEIGHT; y++)
                for (int z = 0; z < SIZE; z++) {
                    pos.set(x, y, z);
                    ids[x * HEIGHT * SIZE + y * SIZE + z] = Block.getId(level.getBlockState(pos));
                }
        return ids;
    }

    private static void readBlocks(ClientLevel level) {
        boolean[] open = new boolean[SIZE * HEIGHT * SIZE];
        VoxelShape[][] shapes = new VoxelShape[open.length][];
        var pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < HEIGHT; y++)
                for (int z = 0; z < SIZE; z++) {
                    pos.set(x, y, z);
                    int at = x * HEIGHT * SIZE + y * SIZE + z;
                    var st = level.getBlockState(pos);
                    // A light block of 15 stops light completely; anything less lets it through.
                    open[at] = st.getLightBlock(level, pos) < 15;
                    // only an open position can be crossed, so only it is read.
                    if (open[at]) shapes[at] = faceShapes(st, level, pos);
                }
        passable = open;
        JarLight.shapes = shapes;
    }

    /// the six face occlusion shapes of a block that uses its shape for light
    /// occlusion, indexed by direction ordinal; null when it does not, when every
    /// face is empty, or when reading a shape throws.
    public static VoxelShape[] faceShapes(BlockState state, BlockGetter level, BlockPos pos) {
        if (!state.useShapeForLightOcclusion()) return null;
        try {
            var d = Direction.values();
            var out = new VoxelShape[d.length];
            boolean closes = false;
            // An array whose faces are all empty is returned as null, the same as a block that
            // does not shape its occlusion.
            for (var face : d) closes |= !(out[face.ordinal()] = state.getFaceOcclusionShape(level, pos, face)).isEmpty();
            return closes ? out : null;
        } catch (Exception e) { return null; }
    }

    /// per position, whether light can pass through the block there.
    private static boolean[] passable;
    /// per open position, the face shapes of its block; null where the block
    /// does not shape its light occlusion.
    private static VoxelShape[][] shapes;

    /// the table after occlusion by the jar's blocks, or null when the blocks are unknown.
    private static volatile byte[] lit;

    private static void relight() {
        revision++;
        byte[] source = table;
        boolean[] open = passable;
        if (source != null && open != null) {
            lit = occlude(source, open, shapes);
            return;
        }
        lit = null;
    }

    /**
     * With no face shapes, only whole open or closed cells count.
     */
    public static byte[] occlude(byte[] source, boolean[] open) { return occlude(source, open, null); }

    /// occlude a light table by the jar's blocks: positions that see the outside,
    /// from above or through a side, keep their table value, and light spreads from
    /// them one level per step through open neighbours whose faces let it cross.
    public static byte[] occlude(byte[] source, boolean[] open, VoxelShape[][] faces) {
        int total = SIZE * HEIGHT * SIZE;
        boolean[] sees = new boolean[total];
        for (int x = 0; x < SIZE; x++)
            for (int z = 0; z < SIZE; z++)
                sweepY(open, faces, sees, x, z, HEIGHT - 1, -1);
        // Side seeding starts at y = 1, like the top sweep, so row 0 is lit only by spreading. The
        // d passed is the step into the cell, e.g. x = 0 uses d 0 and is entered through its WEST
        // face.
        for (int x = 0; x < SIZE; x++)
            for (int y = 1; y < HEIGHT; y++)
                for (int z = 0; z < SIZE; z++) {
                    int at = x * HEIGHT * SIZE + y * SIZE + z;
                    if (open[at] && (x == 0 && crosses(faces, -1, at, 0)
                            || x == SIZE - 1 && crosses(faces, -1, at, 1)
                            || z == 0 && crosses(faces, -1, at, 4)
                            || z == SIZE - 1 && crosses(faces, -1, at, 5))) sees[at] = true;
                }
        byte[] next = new byte[total];
        // positions queued per light level, brightest handled first.
        int[][] buckets = new int[16][];
        int[] counts = new int[16];
        for (int i = 0; i < 16; i++) buckets[i] = new int[64];
        for (int at = 0; at < total; at++) {
            if (sees[at] && source[at] > 0) {
                next[at] = source[at];
                int level = source[at];
                // A full bucket doubles its capacity.
                if (counts[level] == buckets[level].length)
                    buckets[level] = Arrays.copyOf(buckets[level], counts[level] * 2);
                buckets[level][counts[level]++] = at;
            }
        }
        // Processing stops at 2, because level 1 would hand 0 to its neighbours. Since the
        // brightest level goes first and each step loses one, a position that still holds its
        // bucket's value is final.
        for (int level = 15; level >= 2; level--) {
            for (int k = 0; k < counts[level]; k++) {
                int at = buckets[level][k];
                // skip an entry a brighter path has since overtaken.
                if (next[at] != level) continue;
                // Inverts the index: 1123 gives x 1, y 35 % 33 = 2, z 3.
                int x = at / (HEIGHT * SIZE);
                int y = at / SIZE % HEIGHT;
                int z = at % SIZE;
                // d: 0 +x, 1 -x, 2 +y, 3 -y, 4 +z, 5 -z, matching LEAVING and ENTERING.
                for (int d = 0; d < 6; d++) {
                    int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    int nz = z + (d == 4 ? 1 : d == 5 ? -1 : 0);
                    if (nx < 0 || nx >= SIZE || ny < 0 || ny >= HEIGHT || nz < 0 || nz >= SIZE) continue;
                    int neighbor = nx * HEIGHT * SIZE + ny * SIZE + nz;
                    // Light only ever rises. New entries go to the level-1 bucket, never the one
                    // being walked.
                    if (open[neighbor] && next[neighbor] < level - 1 && crosses(faces, at, neighbor, d)) {
                        next[neighbor] = (byte) (level - 1);
                        int target = level - 1;
                        if (counts[target] == buckets[target].length)
                            buckets[target] = Arrays.copyOf(buckets[target], counts[target] * 2);
                        buckets[target][counts[target]++] = neighbor;
                    }
                }
            }
        }
        return next;
    }

    /// mark the open positions of one column reached straight from the top, stopping
    /// at the first block light cannot pass; a closed block on the top row is skipped.
    private static void sweepY(boolean[] open, VoxelShape[][] faces, boolean[] sees, int x, int z, int start, int step) {
        // -1 means light enters from outside, above the top row.
        int above = -1;
        for (int y = start; y >= 1 && y < HEIGHT; y += step) {
            int at = x * HEIGHT * SIZE + y * SIZE + z;
            if (!open[at]) {
                if (y != HEIGHT - 1) return;
            } else {
                // A downward step leaves the DOWN face of the cell above and enters this cell's UP
                // face.
                if (!crosses(faces, above, at, 3)) return;
                sees[at] = true;
                above = at;
            }
        }
    }

    /// redraw the jar a few times after entering a level.
    public static void tickRemesh(ClientLevel level) {
        if (level == null) return;
        // A new level restarts the countdown of three. clear() nulls remeshLevel, so it restarts
        // then too.
        if (level != remeshLevel) {
            remeshLevel = level;
            remeshesLeft = 3;
        }
        if (remeshesLeft <= 0) return;
        remeshesLeft--;
        Minecraft.getInstance().levelRenderer.setBlocksDirty(JarWalls.MIN, JarWalls.MIN_Y, JarWalls.MIN, JarWalls.MAX, JarWalls.MAX_Y, JarWalls.MAX);
        WallColors.notifyChanged();
        FlywheelCompat.refresh(level);
    }

    /**
     * With vanilla 0 this is the jar's own light alone, 0 when there is no table.
     */
    public static int interiorLevel(int x, int y, int z) { return blockLight(x, y, z, 0); }

    /// a packed light value with its block light raised to the jar's light.
    public static int packedLight(int packed, int x, int y, int z) {
        // Block light sits in bits 4..7 of the packed value.
        int block = packed >> 4 & 0xf;
        int next = blockLight(x, y, z, block);
        // An unchanged value is returned as is; otherwise the low byte is replaced. For example
        // 0x00F00050 raised to 9 gives 0x00F00090.
        return next == block ? packed : packed & ~0xff | next << 4;
    }

    /// rebuild the table from the measured faces and centre light, unless they are
    /// the ones it was last built from.
    public static void rebuild(int[] faces, int center, ResourceLocation dim) {
        var level = Minecraft.getInstance().level;
        if (faces == null || center < 0 || dim == null) return;
        if (table != null && dim.equals(tableDim)
                && center == lastCenter && java.util.Arrays.equals(faces, lastFaces)) return;
        // Cloned so later edits to the caller's array cannot make the next comparison pass.
        lastFaces = faces.clone();
        lastCenter = center;
        table = computeTable(faces, center);
        relight();
        tableDim = dim;
        // When the current level is in another dimension, blockLight later adopts the first level
        // of this one.
        tableLevel = level != null && level.dimension().location().equals(dim) ? level : null;
        if (tableLevel != null) {
            Minecraft.getInstance().levelRenderer.setBlocksDirty(JarWalls.MIN, JarWalls.MIN_Y, JarWalls.MIN, JarWalls.MAX, JarWalls.MAX_Y, JarWalls.MAX);
            WallColors.notifyChanged();
            FlywheelCompat.refresh(tableLevel);
        } else JarColor.invalidate();
    }

    public static int tableIndex(int x, int y, int z) {
        if (x < 0 || x >= SIZE || y < 0 || y >= HEIGHT || z < 0 || z >= SIZE) return -1;
        return x * HEIGHT * SIZE + y * SIZE + z;
    }

    /// the per-block light table: along each axis the light runs from one wall's
    /// value through the centre's to the opposite wall's, and the three axes' offsets
    /// from the centre are summed. A wall with no light counts as the centre's level.
    public static byte[] computeTable(int[] faces, int center) {
        byte[] t = new byte[SIZE * HEIGHT * SIZE];
        for (int x = 0; x < SIZE; x++) {
            // U samples cell centres, so x = 0 gives 0.0156. T is y / 32, so the top row at y = 32
            // reaches 1.0 and takes the full up value.
            float U = (x + 0.5f) / SIZE;
            for (int y = 0; y < HEIGHT; y++) {
                float T = y / (float) SIZE;
                boolean lower = y < JarWalls.SPLIT_Y;
                // Lower rows read the even faces (lower samples), the rest the odd ones. faces
                // needs all 10 entries.
                float w = side(faces[lower ? 0 : 1], center);
                float e = side(faces[lower ? 2 : 3], center);
                float n = side(faces[lower ? 4 : 5], center);
                float s = side(faces[lower ? 6 : 7], center);
                float dn = side(faces[8], center);
                float up = side(faces[9], center);
                for (int z = 0; z < SIZE; z++) {
                    float V = (z + 0.5f) / SIZE;
                    // Example: centre 8, west 14, other walls unlit. At x = 0, lerp(0.03125, 14,
                    // 8) = 13.81, an offset of +5.81, so L rounds to 14. At x = 15 the offset is
                    // +0.19, so L is 8.
                    float L = center + (axis(U, w, e, center) - center)
                            + (axis(T, dn, up, center) - center)
                            + (axis(V, n, s, center) - center);
                    t[x * HEIGHT * SIZE + y * SIZE + z]
                            = (byte) Mth.clamp(Math.round(L), 0, 15);
                }
            }
        }
        return t;
    }

    /// the value of one wall, the centre's own level where the wall has no light.
    private static float side(int face, int center) { return face <= 0 ? center : face; }

    private static float axis(float t, float a, float b, float center) {
        // t 0 gives a, 0.5 the centre, 1 gives b.
        return t < 0.5f ? Mth.lerp(t * 2f, a, center) : Mth.lerp((t - 0.5f) * 2f, center, b);
    }

    /// forget the table and everything derived from it.
    public static void clear() {
        revision++;
        table = null;
        lit = null;
        passable = null;
        shapes = null;
        blockIds = null;
        tableLevel = null;
        tableDim = null;
        lastFaces = null;
        lastCenter = -2;
        remeshLevel = null;
    }

    /// the block ids last read from the jar, to tell whether its blocks changed.
    private static int[] blockIds;
}
