package com.fenrimex.planariumview.client.scenery;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Baked model of one of the neighboring Planariums: it wraps the regular model
 * so as to remove the glass sides shared with neighbors, and adds the inside face
 * of the remaining glass so that it is also visible from within.
 *
 * When "real lighting" is enabled, the wrapped model's ground is re-emitted as a
 * grid of small quads, each corner carrying a light level sampled from the pocket.
 */
final class NeighborPlanariumModel extends BakedModelWrapper<BakedModel> {

    /** Face planes of the wrapped model, in its own block space. */
    private static final float FLOOR = 13f / 16f, TOP = 29f / 16f, EPSILON = 1e-4f;

    /** Source quads are subdivided at this resolution when lighting the floor. */
    private static final int STEPS = 32;

    /**
     * Block light (bits 4 to 7) and sky light (bits 20 to 23) of a packed light value, as laid out
     * by LightTexture.pack; every other bit is carried through unchanged.
     */
    private static final int LIGHT_BITS = 0xF000F0;
    /** Block-format vertex slots that hold X, Y, Z and U, V as raw float bits. */
    private static final int[] INTERPOLATED = {0, 1, 2, 4, 5};

    /**
     * World the ground light is sampled from; it is only read when real lighting is on.
     */
    private final FarRing.FarWorld pocket;
    /** Horizontal directions (bit per {@link Direction#ordinal}) whose neighbor is the center or a displayed pocket. */
    private final int sharedSides;
    /** Horizontal directions whose neighbor in the scenery renders solid. */
    private final int blockedSides;

    NeighborPlanariumModel(BakedModel original, FarRing.FarWorld pocket, int sharedSides, int blockedSides) {
        super(original);
        this.pocket = pocket;
        this.sharedSides = sharedSides;
        this.blockedSides = blockedSides;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                    ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BakedQuad quad : super.getQuads(state, side, random, data, renderType)) {
            // Shared sides are dropped before any other test, so they get neither their outer face
            // here nor their inner copy in addInnerGlass.
            if (sharedGlass(quad, sharedSides)) {
                continue; // shared with a neighbor: not drawn on this side
            }
            // Each ground quad becomes STEPS × STEPS cells, that is 32 × 32 = 1024 quads, so this
            // path is far heavier than the plain one.
            if (Config.realLighting() && floor(quad)) {
                addFloor(quad, quads);
            } else if (glassPlane(quad) && quad.hasAmbientOcclusion()) {
                /*
                 * The pocket has no adjacent blocks to feed the glass with per-vertex
                 * ambient occlusion: the glass is drawn without it.
                 */
                quads.add(new BakedQuad(quad.getVertices(), quad.getTintIndex(), quad.getDirection(),
                        quad.getSprite(), quad.isShade(), false));
            } else {
                // Blocked sides keep their outer face here; only their inner copy is left out.
                quads.add(quad);
            }
        }
        // The inner copies all go into the unculled list, so they are added exactly once per model
        // and are never culled with a face.
        if (side == null) {
            addInnerGlass(state, random, data, renderType, quads);
        }
        return quads;
    }

    /** Adds the inward-facing copy of every glass face that is neither shared nor blocked. */
    private void addInnerGlass(@Nullable BlockState state, RandomSource random, ModelData data,
                               @Nullable RenderType renderType, List<BakedQuad> quads) {
        // Each cull face is queried separately because glass faces may be stored under any of them
        // or under none.
        List<Direction> sides = new ArrayList<>(List.of(Direction.values()));
        sides.add(null); // the uncovered faces live in the general part of the model
        for (Direction cull : sides) {
            for (BakedQuad quad : super.getQuads(state, cull, random, data, renderType)) {
                if (glassPlane(quad) && !sharedGlass(quad, sharedSides) && !sharedGlass(quad, blockedSides)) {
                    quads.add(reversed(quad));
                }
            }
        }
    }

    /**
     * Whether the quad is one of the glass faces of the wrapped model: the full
     * upward face at the top, or a full-height side panel on X or Z equal to 0 or 1.
     */
    static boolean glassPlane(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        boolean flat = true;
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            float x = Float.intBitsToFloat(vertices[i * stride]);
            float y = Float.intBitsToFloat(vertices[i * stride + 1]);
            float z = Float.intBitsToFloat(vertices[i * stride + 2]);
            // The ceiling is recognized by all four corners lying on TOP; anything else is tested
            // as a side panel.
            flat &= abs(y - TOP) < EPSILON;
            minY = min(minY, y); maxY = max(maxY, y);
            minX = min(minX, x); maxX = max(maxX, x);
            minZ = min(minZ, z); maxZ = max(maxZ, z);
        }
        // Y flat face at the top: the ceiling
        if (flat) {
            return quad.getDirection() == Direction.UP
                && abs(minX) < EPSILON && abs(maxX - 1f) < EPSILON
                && abs(minZ) < EPSILON && abs(maxZ - 1f) < EPSILON;
        }
        // side panels span the full height, from the floor to the top
        if (abs(minY - FLOOR) >= EPSILON || abs(maxY - TOP) >= EPSILON) return false;
        // X or Z flat face: side panel (one axis must be constant on 0 or 1)
        for (int axis : new int[]{0, 2}) {
            // The panel only has to lie in the plane and span the height; its width along the
            // other axis is not checked.
            for (float plane : new float[]{0f, 1f}) {
                boolean sidePane = true;
                for (int i = 0; i < 4; i++) {
                    sidePane &= abs(Float.intBitsToFloat(vertices[i * stride + axis]) - plane) < EPSILON;
                }
                if (sidePane) return true;
            }
        }
        return false;
    }

    /** Same quad facing the other way: vertex order reversed, normals flipped. */
    static BakedQuad reversed(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        int[] flipped = new int[vertices.length];
        // Vertex 0 stays first while 1 and 3 swap, which reverses the winding and so the front of
        // the face.
        int[] order = {0, 3, 2, 1};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(vertices, order[i] * stride, flipped, i * stride, stride);
            if (stride >= 8) { // the packed normal sits in slot 7
                int packed = flipped[i * stride + 7];
                // Each normal component is a signed byte; negating -128 gives 128, which wraps
                // back to -128 once masked, so that component keeps its sign. The top byte is kept
                // as is.
                int x = -(byte) packed, y = -(byte) (packed >> 8), z = -(byte) (packed >> 16);
                flipped[i * stride + 7] = (packed & 0xFF000000) | ((z & 0xFF) << 16) | ((y & 0xFF) << 8) | (x & 0xFF);
            }
        }
        // Ambient occlusion is turned off on the copy, for the same reason as on the outward
        // glass.
        return new BakedQuad(flipped, quad.getTintIndex(), quad.getDirection().getOpposite(), quad.getSprite(), quad.isShade(), false);
    }

    /**
     * Whether the quad is the full-height glass side facing one of the given
     * horizontal directions (bit per {@link Direction#ordinal}).
     */
    static boolean sharedGlass(BakedQuad quad, int sides) {
        if (sides == 0) return false;
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Bits of non-horizontal directions are ignored.
            if ((sides & (1 << dir.ordinal())) == 0) continue;
            int axis = dir.getAxis() == Direction.Axis.X ? 0 : 2;
            float face = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f;
            boolean inPlane = true;
            float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                float coordinate = Float.intBitsToFloat(vertices[i * stride + axis]);
                float y = Float.intBitsToFloat(vertices[i * stride + 1]);
                inPlane &= abs(coordinate - face) < EPSILON;
                minY = min(minY, y);
                maxY = max(maxY, y);
            }
            // the side must span the full height, from the floor to the top
            if (inPlane && abs(minY - FLOOR) < EPSILON && abs(maxY - TOP) < EPSILON) return true;
        }
        return false;
    }

    /** Whether the quad belongs to the ground of the pocket (upward-facing face at the bottom). */
    static boolean floor(BakedQuad quad) {
        if (quad.getDirection() != Direction.UP) return false;
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        for (int i = 0; i < 4; i++) {
            // Only the height is checked: any upward quad lying on FLOOR counts, whatever its
            // extent.
            if (abs(Float.intBitsToFloat(vertices[i * stride + 1]) - FLOOR) >= EPSILON) return false;
        }
        return true;
    }

    /**
     * The source corners are read in the (u, v) order of interpolate: vertex 0 at (0, 0), 1 at (1,
     * 0), 2 at (1, 1), 3 at (0, 1).
     */
    private void addFloor(BakedQuad quad, List<BakedQuad> quads) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        // One entry per grid corner, shared by the up to four cells meeting there, so adjacent
        // cells get matching corner light.
        int[][] light = new int[STEPS + 1][STEPS + 1];
        // Light is sampled at every grid corner, mapped back to pocket block coordinates.
        ColorCompat.begin(pocket);
        // The finally keeps begin and end paired even if sampling throws.
        try {
            for (int i = 0; i <= STEPS; i++) {
                for (int j = 0; j <= STEPS; j++) {
                    float u = i / (float) STEPS, v = j / (float) STEPS;
                    // Block-space X and Z map onto pocket columns: 0.0025 maps to 0, and 0.5 to
                    // (0.5 − 0.0025) × 32.160805 ≈ 16.0. The quad edges at 0 and 1 land just
                    // outside 0..32 and are clamped in sample.
                    double x = (interpolate(vertices, stride, 0, u, v) - ClientView.ARS_OFFSET) * ClientView.GIANT;
                    double z = (interpolate(vertices, stride, 2, u, v) - ClientView.ARS_OFFSET) * ClientView.GIANT;
                    light[i][j] = floorLight(x, z);
                }
            }
        } finally {
            ColorCompat.end();
        }
        for (int i = 0; i < STEPS; i++) {
            for (int j = 0; j < STEPS; j++) {
                // Cloning keeps the color, lightmap and normal slots of each source vertex; only
                // position and texture coordinates are interpolated.
                int[] cell = vertices.clone();
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Corners go around the cell in the same order as the source vertices,
                    // matching the order of the light values given to FloorQuad.
                    float u = (i + (vertex == 1 || vertex == 2 ? 1 : 0)) / (float) STEPS;
                    float v = (j + (vertex >= 2 ? 1 : 0)) / (float) STEPS;
                    for (int slot : INTERPOLATED) {
                        cell[vertex * stride + slot] =
                            Float.floatToRawIntBits(interpolate(vertices, stride, slot, u, v));
                    }
                }
                quads.add(new FloorQuad(cell, quad, new int[]{
                    light[i][j], light[i + 1][j], light[i + 1][j + 1], light[i][j + 1]}));
            }
        }
    }

    /**
     * The ground's light at a pocket position: the block light is averaged over the
     * four surrounding columns, the rest is the light color of the position's own column.
     */
    private int floorLight(double x, double z) {
        // Shifting by half a block picks the four columns whose centers surround the point: x =
        // 3.2 gives columns 2 and 3, and x = 3.7 gives 3 and 4.
        int x0 = Mth.floor(x - 0.5), z0 = Mth.floor(z - 0.5);
        int sum = 0;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                sum += pocket.ownBlockLight(sample(x0 + dx, z0 + dz));
            }
        }
        int own = LevelRenderer.getLightColor(pocket, sample(Mth.floor(x), Mth.floor(z)));
        // Only the averaged block light is written and the sky light is zero, so the ground's sky
        // light comes entirely from the rendered light in combineLight. Sums of 15, 15, 0 and 0
        // give round(7.5) = 8.
        return (own & ~LIGHT_BITS) | LightTexture.pack(Math.round(sum / 4f), 0);
    }

    /** The pocket position above the ground for a column clamped to the pocket, relative to its origin. */
    private static BlockPos sample(int x, int z) {
        BlockPos origin = NeighborPocketsPayload.ORIGIN;
        // Clamping to 0..31 keeps the border corners, which can fall at -1 or 32, on the edge
        // columns; Y is always 1 before the origin is subtracted.
        return new BlockPos(Mth.clamp(x, 0, 31) - origin.getX(), 1 - origin.getY(), Mth.clamp(z, 0, 31) - origin.getZ());
    }

    /** Bilinear interpolation of a vertex attribute across the source quad, at local coordinates (u, v). */
    static float interpolate(int[] vertices, int stride, int slot, float u, float v) {
        float a = Float.intBitsToFloat(vertices[slot]);
        float b = Float.intBitsToFloat(vertices[stride + slot]);
        float c = Float.intBitsToFloat(vertices[2 * stride + slot]);
        float d = Float.intBitsToFloat(vertices[3 * stride + slot]);
        // At u = v = 0 this yields vertex 0, at u = 1, v = 0 vertex 1, and at u = v = 1 vertex 2.
        return Mth.lerp(v, Mth.lerp(u, a, b), Mth.lerp(u, d, c));
    }

    /** A ground cell carrying its own precomputed light. */
    private static final class FloorQuad extends BakedQuad {
        /**
         * Light of the four corners, in vertex order.
         */
        final int[] light;

        /**
         * The ambient occlusion flag is copied from the source ground quad.
         */
        FloorQuad(int[] vertices, BakedQuad original, int[] light) {
            super(vertices, original.getTintIndex(), original.getDirection(), original.getSprite(),
                original.isShade(), original.hasAmbientOcclusion());
            this.light = light;
        }
    }

    /**
     * The brighter side wins, block light and sky light separately; the remaining
     * bits come from the side with more block light.
     */
    static int combineLight(int outside, int inside) {
        // On a tie in block light, the outside value's other bits are kept.
        int own = (inside & 0xF0) > (outside & 0xF0) ? inside : outside;
        // Outside 0xF00050 (block 5, sky 15) and inside 0xA0 (block 10, sky 0) give 0xF000A0.
        return (own & ~LIGHT_BITS)
            | max(outside & 0xF0, inside & 0xF0)
            | max(outside & 0xF00000, inside & 0xF00000);
    }

    /**
     * Sends each ground cell to {@code floor}, its precomputed light combined with the
     * light it is rendered with; every other quad goes to {@code original} unchanged.
     */
    static VertexConsumer light(VertexConsumer original, VertexConsumer floor) {
        // Only quads made by addFloor are FloorQuad, so every other quad, even from the same
        // model, takes the original path.
        return new VertexConsumerWrapper(original) {
            @Override
            public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red,
                                    float green, float blue, float alpha, int[] light, int overlay, boolean readAlpha) {
                if (quad instanceof FloorQuad cell) {
                    int[] combined = new int[4];
                    for (int i = 0; i < 4; i++) {
                        combined[i] = combineLight(light[i], cell.light[i]);
                    }
                    // The cell goes to floor rather than the original consumer, with the combined
                    // light in place of the light it was given.
                    floor.putBulkData(pose, quad, brightness, red, green, blue, alpha, combined, overlay, readAlpha);
                } else {
                    parent.putBulkData(pose, quad, brightness, red, green, blue, alpha, light, overlay, readAlpha);
                }
            }
        };
    }
}
