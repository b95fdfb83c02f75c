package com.fenrimex.planariumview.client.mini;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.jar.JarColor;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the planarium's top face with per-vertex block light taken from a
 * streamed light volume per dimension, optionally tinted by the colors of the
 * light-emitting blocks in that dimension.
 *
 * <p>The light volume is reduced to a 33x33 lattice of corner levels; each
 * top quad of the block model is subdivided into a 32x32 grid, lit from that
 * lattice, and baked into a cached vertex list that is only rebuilt when the
 * grid, the model quads or the tile's packed light change.
 */
public final class PlanariumFloor {

    private static final int SIZE = 32;
    /** Height of the model's top face in block space. */
    private static final float TOP = 0.8125f;

    /** Brightness and emitter tint for each corner of the 33x33 lattice;
     * {@code any} is set when at least one corner is lit. */
    private record Grid(byte[] level, int[] color, boolean any) {}

    private record Emitter(int x, int y, int z, int emission, int color) {}

    private static final Map<ResourceLocation, byte[]> LIGHT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, List<Emitter>> EMITTERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Grid> GRIDS = new ConcurrentHashMap<>();
    /** Top quads of the active block model, cached while the state holds. */
    private static List<BakedQuad> topQuads;
    private static BlockState topState;

    private PlanariumFloor() {}

    public static void setLight(ResourceLocation dim, byte[] light) {
        LIGHT.put(dim, light);
        GRIDS.remove(dim);
    }

    static void setEmitters(ResourceLocation dim, List<CulledStatePos> states) {
        List<Emitter> list = new ArrayList<>();
        for (CulledStatePos pos : states) {
            int emission = pos.state.getLightEmission();
            if (emission > 0) {
                // Stored one block up; the grid measures emitter heights from y = 1.
                list.add(new Emitter(pos.pos.getX(), pos.pos.getY() + 1, pos.pos.getZ(), emission,
                        WallColors.colorOf(Block.getId(pos.state))));
            }
        }
        EMITTERS.put(dim, list);
        GRIDS.remove(dim);
    }

    public static void clear() {
        LIGHT.clear();
        EMITTERS.clear();
        GRIDS.clear();
        // Clearing the light data also drops the model-derived caches.
        resourcesReloaded();
    }

    /** Drops every cache derived from block models. */
    public static void resourcesReloaded() {
        topQuads = null;
        topState = null;
        BUILT.clear();
    }

    private static Grid grid(ResourceLocation dim) {
        Grid grid = GRIDS.get(dim);
        if (grid != null) return grid;
        byte[] light = LIGHT.get(dim);
        // Only a volume of exactly this size is used. Anything else leaves the floor to the
        // model's own lighting.
        if (light == null || light.length != 33 * 34 * 34) return null;
        List<Emitter> emitters = EMITTERS.getOrDefault(dim, List.of());
        byte[] level = new byte[33 * 33];
        int[] color = new int[33 * 33];
        boolean any = false;
        for (int i = 0; i <= SIZE; i++) {
            for (int j = 0; j <= SIZE; j++) {
                int sum = 0;
                for (int dx = -1; dx <= 0; dx++)
                    for (int dz = -1; dz <= 0; dz++) {
                        int x = Mth.clamp(i + dx, 0, 31) + 1;
                        int z = Mth.clamp(j + dz, 0, 31) + 1;
                        // Each corner averages the block-light nibble of the four cells around it.
                        // Cell indices are clamped to 0..31 and shifted by one, so edge corners
                        // reuse edge cells. For example, corner (0,0) reads cell (1,1) four times,
                        // and levels 15, 15, 0, 0 give round(30 / 4) = 8.
                        sum += light[(x * 33 + 1) * 34 + z] & 0xF;
                    }
                int value = Math.round(sum / 4f);
                level[i * 33 + j] = (byte) value;
                any |= value > 0;
                double r = 0, g = 0, b = 0, total = 0;
                for (Emitter e : emitters) {
                    // Manhattan distance from the emitter's block centre to the corner. Because y
                    // was stored one higher, e.y - 1 is the original block y. An emission of 15 at
                    // distance 5 contributes 10 and weighs 100, so near, strong emitters dominate
                    // the blend.
                    double distance = Math.abs(e.x + 0.5 - i) + Math.abs(e.y - 1) + Math.abs(e.z + 0.5 - j);
                    double contribution = e.emission - distance;
                    if (contribution <= 0) continue;
                    double w = contribution * contribution;
                    r += ((e.color >> 16) & 0xFF) * w;
                    g += ((e.color >> 8) & 0xFF) * w;
                    b += (e.color & 0xFF) * w;
                    total += w;
                }
                // With no emitter in reach the corner stays white. Otherwise each channel is the
                // weighted mean, which stays within 0..255.
                color[i * 33 + j] = total <= 0 ? 0xFFFFFFFF
                        : ((((int) (r / total)) & 0xFF) << 16) | ((((int) (g / total)) & 0xFF) << 8)
                        | (((int) (b / total)) & 0xFF);
            }
        }
        grid = new Grid(level, color, any);
        GRIDS.put(dim, grid);
        return grid;
    }

    /** The block model's upward quads that lie at the top height and span
     * nearly the full block width. */
    private static List<BakedQuad> topQuads(BlockState state) {
        // Only one block state is cached. A different state rebuilds the list, and the new list
        // then rebuilds every baked mesh.
        if (topQuads != null && topState == state) return topQuads;
        List<BakedQuad> result = new ArrayList<>();
        try {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            // A fixed seed keeps randomized model variants stable between calls, so the cached
            // quads stay valid.
            RandomSource random = RandomSource.create(42);
            List<BakedQuad> all = new ArrayList<>(model.getQuads(state, null, random));
            all.addAll(model.getQuads(state, Direction.UP, random));
            for (BakedQuad quad : all) {
                if (quad.getDirection() != Direction.UP) continue;
                int[] data = quad.getVertices();
                int stride = data.length / 4;
                boolean top = true;
                float minX = 1, maxX = 0;
                for (int v = 0; v < 4; v++) {
                    float x = Float.intBitsToFloat(data[v * stride]);
                    float y = Float.intBitsToFloat(data[v * stride + 1]);
                    top &= Math.abs(y - TOP) < 0.01f;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
                // Keeps only faces at the top height that span more than 0.9 of the block in x.
                if (top && maxX - minX > 0.9f) result.add(quad);
            }
        } catch (Exception ignored) {
            // A model that fails to yield quads leaves the top unlit.
        }
        topQuads = result;
        topState = state;
        return result;
    }

    /** A baked mesh together with the grid and quads it was built from. */
    private record Built(Grid grid, List<BakedQuad> quads, float[] xyz, float[] uv, int[] light, int count) {}
    private record Key(ResourceLocation dim, int packedLight, boolean colored) {}

    /** Baked meshes per dimension, packed light and color setting; cleared
     * once it holds MAX_BUILT entries. */
    private static final Map<Key, Built> BUILT = new ConcurrentHashMap<>();
    private static final int MAX_BUILT = 256;

    public static void render(PlanariumTile tile, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (tile.key == null || !Config.realLighting() || tile.getLevel() == null) return;
        Grid grid = grid(tile.key.location());
        // A grid with no lit corner has nothing to add over the model.
        if (grid == null || !grid.any) return;
        List<BakedQuad> quads = topQuads(tile.getBlockState());
        if (quads.isEmpty()) return;
        Key key = new Key(tile.key.location(), packedLight, Config.coloredLight());
        Built built = BUILT.get(key);
        // Identity checks: setLight and setEmitters drop the grid, so the next grid() call returns
        // a new instance. A new topQuads list likewise forces a rebuild.
        if (built == null || built.grid() != grid || built.quads() != quads) {
            // The whole cache is dropped at the limit rather than evicting single entries.
            if (BUILT.size() >= MAX_BUILT) BUILT.clear();
            built = build(grid, quads, packedLight, key.colored());
            BUILT.put(key, built);
        }
        // An empty mesh means no corner was brighter than the outside light.
        if (built.count() == 0) return;
        VertexConsumer out = buffers.getBuffer(RenderType.cutout());
        PoseStack.Pose pose = poseStack.last();
        float[] xyz = built.xyz();
        float[] uv = built.uv();
        int[] light = built.light();
        for (int i = 0; i < built.count(); i++) {
            out.addVertex(pose, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uv[i * 2], uv[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light[i])
                    .setNormal(pose, 0, 1, 0);
        }
    }

    /** Bakes the grid into a mesh over the model's top quads. Each quad is
     * subdivided into SIZE x SIZE cells lit from the corner lattice; flat
     * regions are merged into rectangles, and regions at the outside light
     * are left to the model's own rendering. */
    private static Built build(Grid grid, List<BakedQuad> quads, int packedLight, boolean colored) {
        int outsideBlock = (packedLight >> 4) & 0xF;
        int sky = (packedLight >> 20) & 0xF;
        int side = SIZE + 1;
        // One packed light per grid corner: the outside light where the grid
        // is no brighter, otherwise the grid level with the outside sky light.
        int[] corner = new int[side * side];
        boolean brighter = false;
        for (int k = 0; k < corner.length; k++) {
            int level = grid.level()[k];
            // A corner no brighter than the outside keeps packedLight exactly, so flat regions of
            // it match base in Mesh.quad and are skipped.
            if (level <= outsideBlock) {
                corner[k] = packedLight;
                continue;
            }
            brighter = true;
            // Sky light sits in bits 20-23 and block light in bits 4-7, matching the fields read
            // from packedLight above.
            int next = (sky << 20) | (level << 4);
            int color = grid.color()[k];
            // White (0xFFFFFFFF) is negative as an int, so corners no emitter reaches are never
            // tagged. Blended colors have a zero top byte and stay non-negative.
            corner[k] = colored && color >= 0 ? JarColor.tagColor(next, color) : next;
        }

        Mesh mesh = new Mesh();
        // Nothing to bake unless some corner is brighter than the outside light.
        if (brighter) {
            for (BakedQuad quad : quads) {
                int[] data = quad.getVertices();
                int stride = data.length / 4;
                float[][] p = new float[4][3];
                float[][] uv = new float[4][2];
                for (int v = 0; v < 4; v++) {
                    p[v][0] = Float.intBitsToFloat(data[v * stride]);
                    // Lifted slightly above the model's own top face so the overlay is not drawn
                    // at the same depth.
                    p[v][1] = Float.intBitsToFloat(data[v * stride + 1]) + 0.0015f;
                    p[v][2] = Float.intBitsToFloat(data[v * stride + 2]);
                    // Reads the vertex layout as position in ints 0-2 and texture coordinates in
                    // ints 4-5 of each vertex.
                    uv[v][0] = Float.intBitsToFloat(data[v * stride + 4]);
                    uv[v][1] = Float.intBitsToFloat(data[v * stride + 5]);
                }
                // Light each subdivision point from the lattice corner nearest
                // to its x/z position on the block top.
                int[][] light = new int[SIZE + 1][SIZE + 1];
                for (int a = 0; a <= SIZE; a++)
                    for (int b = 0; b <= SIZE; b++) {
                        float s = a / (float) SIZE;
                        float t = b / (float) SIZE;
                        // Block-space x and z in 0..1 scale to lattice indices. For example, x =
                        // 0.5 maps to corner 16.
                        int i = Mth.clamp(Math.round(lerp(p, s, t, 0) * SIZE), 0, SIZE);
                        int j = Mth.clamp(Math.round(lerp(p, s, t, 2) * SIZE), 0, SIZE);
                        light[a][b] = corner[i * side + j];
                    }
                mesh.quad(p, uv, light, packedLight);
            }
        }
        return new Built(grid, quads,
                Arrays.copyOf(mesh.xyz, mesh.count * 3),
                Arrays.copyOf(mesh.uv, mesh.count * 2),
                Arrays.copyOf(mesh.light, mesh.count), mesh.count);
    }

    /** Growable vertex buffer for the baked quads. */
    private static final class Mesh {
        float[] xyz = new float[256 * 3];
        float[] uv = new float[256 * 2];
        int[] light = new int[256];
        int count;
        private float[][] p;
        private float[][] quadUv;

        void quad(float[][] p, float[][] uv, int[][] light, int base) {
            // Merged flat regions are emitted with one light; cells outside
            // any region get per-corner light.
            this.p = p;
            this.quadUv = uv;
            boolean[][] covered = new boolean[SIZE][SIZE];
            int[] rects = merge(light);
            for (int r = 0; r + 3 < rects.length; r += 4) {
                int a0 = rects[r], b0 = rects[r + 1], a1 = rects[r + 2], b1 = rects[r + 3];
                for (int a = a0; a < a1; a++)
                    for (int b = b0; b < b1; b++) covered[a][b] = true;
                int value = light[a0][b0];
                // The cells stay marked covered, so a region at the outside light is drawn neither
                // here nor in the per-cell pass below.
                if (value == base) continue; // model shading already matches
                int w = a1 - a0, h = b1 - b0;
                // Per-cell quads cost 4*w*h vertices and the fan costs 8*(w+h). A 3x3 region stays
                // as cells (36 vs 48), while a 5x5 region becomes a fan (80 vs 100).
                if (w * h <= 2 * (w + h)) {
                    for (int a = a0; a < a1; a++)
                        for (int b = b0; b < b1; b++)
                            cell(a, b, value, value, value, value);
                } else {
                    // Large region: a fan over the perimeter needs fewer
                    // vertices than one quad per cell.
                    fan(a0, b0, a1, b1, value);
                }
            }
            // Corners are indexed 0..SIZE, so cell (a,b) reads corners up to a+1 and b+1.
            for (int a = 0; a < SIZE; a++)
                for (int b = 0; b < SIZE; b++)
                    if (!covered[a][b])
                        cell(a, b, light[a][b], light[a + 1][b], light[a + 1][b + 1], light[a][b + 1]);
        }

        /** One cell as a quad, corners in winding order. */
        private void cell(int a, int b, int l00, int l10, int l11, int l01) {
            emit(a, b, l00);
            emit(a + 1, b, l10);
            emit(a + 1, b + 1, l11);
            emit(a, b + 1, l01);
        }

        /** Fan from the region's center over its perimeter, each triangle
         * padded to a quad. */
        private void fan(int a0, int b0, int a1, int b1, int value) {
            float ca = (a0 + a1) * 0.5f;
            float cb = (b0 + b1) * 0.5f;
            int total = 2 * (a1 - a0 + (b1 - b0));
            int pa = a0, pb = b0;
            // Walks the perimeter once, along b0, then a1, then b1, then back along a0. There are
            // 2*(w+h) unit steps, each giving one triangle from the centre.
            for (int i = 0; i < total; i++) {
                int na = pa, nb = pb;
                if (pb == b0 && pa < a1) na++;
                else if (pa == a1 && pb < b1) nb++;
                else if (pb == b1 && pa > a0) na--;
                else nb--;
                // Centre coordinates may fall on half cells. emit takes floats for that reason.
                emit(ca, cb, value);
                emit(pa, pb, value);
                emit(na, nb, value);
                // repeat the last vertex to pad the triangle to a quad
                emit(na, nb, value);
                pa = na;
                pb = nb;
            }
        }

        private void emit(float a, float b, int packed) {
            // Capacity doubles when full. The three arrays always grow together so they stay
            // indexed by vertex.
            if (count == light.length) {
                xyz = Arrays.copyOf(xyz, xyz.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                light = Arrays.copyOf(light, light.length * 2);
            }
            // a and b are lattice units in 0..SIZE, so s and t are fractions of the quad.
            float s = a / SIZE;
            float t = b / SIZE;
            xyz[count * 3] = lerp(p, s, t, 0);
            xyz[count * 3 + 1] = lerp(p, s, t, 1);
            xyz[count * 3 + 2] = lerp(p, s, t, 2);
            uv[count * 2] = lerp(quadUv, s, t, 0);
            uv[count * 2 + 1] = lerp(quadUv, s, t, 1);
            light[count++] = packed;
        }

        /**
         * A cell is flat only when all four of its corners carry the same packed light.
         */
        private static boolean flatCell(int[][] light, int a, int b) {
            int v = light[a][b];
            return light[a + 1][b] == v && light[a][b + 1] == v && light[a + 1][b + 1] == v;
        }

        /** Greedy row-wise rectangulation of flat cells; a rect is
         * {@code a0, b0, a1, b1} packed into an int array. */
        private static int[] merge(int[][] light) {
            boolean[][] used = new boolean[SIZE][SIZE];
            int[] rects = new int[16];
            int n = 0;
            for (int b = 0; b < SIZE; b++)
                for (int a = 0; a < SIZE; a++) {
                    if (used[a][b] || !flatCell(light, a, b)) continue;
                    int value = light[a][b];
                    int a1 = a;
                    // Rows grow along a first and then down along b. The used check stops a rect
                    // from overlapping one grown from an earlier row.
                    while (a1 + 1 < SIZE && !used[a1 + 1][b] && flatCell(light, a1 + 1, b)
                            && light[a1 + 1][b] == value) a1++;
                    int b1 = b;
                    grow:
                    while (b1 + 1 < SIZE) {
                        for (int x = a; x <= a1; x++)
                            if (used[x][b1 + 1] || !flatCell(light, x, b1 + 1)
                                    || light[x][b1 + 1] != value) break grow;
                        b1++;
                    }
                    for (int x = a; x <= a1; x++)
                        for (int y = b; y <= b1; y++) used[x][y] = true;
                    if (n + 4 > rects.length) rects = Arrays.copyOf(rects, rects.length * 2);
                    rects[n++] = a;
                    rects[n++] = b;
                    // End bounds are exclusive, so a single flat cell at (a,b) becomes a, b, a+1,
                    // b+1.
                    rects[n++] = a1 + 1;
                    rects[n++] = b1 + 1;
                }
            return Arrays.copyOf(rects, n);
        }

    }

    /**
     * Bilinear blend of the four quad vertices. s runs from vertex 0 toward 1, and t from vertex 0
     * toward 3.
     */
    private static float lerp(float[][] v, float s, float t, int axis) {
        return (1 - s) * (1 - t) * v[0][axis] + s * (1 - t) * v[1][axis]
                + s * t * v[2][axis] + (1 - s) * t * v[3][axis];
    }
}
