package com.fenrimex.planariumview.client.scenery;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Adds the extra colour bits of the packed light around a block to the plain baked
 * light values of its quads, then forwards everything to the wrapped consumer.
 */
public final class FaceHueConsumer implements VertexConsumer {

    /**
     * Every bit except the sky nibble (bits 20-23) and the block nibble (bits 4-7). Plain light
     * such as 0x00F000F0 masks to 0, so any bit left over counts as extra colour.
     */
    private static final int COLOR_BITS = ~(15 << 20 | 15 << 4);

    /** Neighbours checked when the cell itself has no hue. */
    private static final Direction[] AROUND = {
            Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST, Direction.DOWN
    };

    private final VertexConsumer inner;
    private final BlockAndTintGetter world;
    private final BlockPos pos;

    /** Cached hue per face (6 = quads without a direction). */
    private final Integer[] hues = new Integer[7];

    FaceHueConsumer(VertexConsumer inner, BlockAndTintGetter world, BlockPos pos) {
        this.inner = inner;
        this.world = world;
        this.pos = pos;
    }

    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness,
                            float red, float green, float blue, float alpha,
                            int[] packedLights, int packedOverlay, boolean readAlpha) {
        // Copy on first write only, so the caller's array is never modified and unchanged quads
        // allocate nothing.
        int[] lights = packedLights;
        for (int i = 0; i < packedLights.length; i++) {
            int packed = packedLights[i];
            if ((packed & COLOR_BITS) != 0) {
                continue; // already carries extra bits: leave as is
            }
            if ((packed & (15 << 4)) == 0) {
                continue; // no block light: stays dark
            }
            // The hue depends only on the quad's direction, never on i, so after the first call
            // the cache answers. A 0 here is 0 for every remaining value.
            int hue = hue(quad.getDirection());
            if (hue == 0) {
                // No hue around: the remaining values are forwarded unchanged.
                break;
            }
            if (lights == packedLights) {
                lights = packedLights.clone();
            }
            // packed has no extra bits at this point and hue has no light nibbles, so the OR keeps
            // sky and block light as they were.
            lights[i] = packed | hue;
        }
        inner.putBulkData(pose, quad, brightness, red, green, blue, alpha, lights, packedOverlay, readAlpha);
    }

    /**
     * Hue of a face: the neighbour on that side first, then the cell itself.
     * 0 when neither has one. Cached per face.
     */
    private int hue(Direction face) {
        // Directions fill slots 0-5 by ordinal. Quads without a direction use slot 6.
        int index = face == null ? 6 : face.ordinal();
        Integer known = hues[index];
        if (known == null) {
            // A quad without a direction has no neighbour to look at, so it falls through to the
            // cell itself.
            known = face == null ? 0 : hueAt(world, pos.relative(face));
            if (known == 0) {
                known = hueAt(world, pos);
            }
            // A 0 is cached too, so a face with no hue is looked up once per consumer. The cache
            // is only valid for this pos and world.
            hues[index] = known;
        }
        return known;
    }

    /** The extra colour bits of a cell's packed light (0 when none or on error). */
    static int hueAt(BlockAndTintGetter world, BlockPos pos) {
        try {
            // Only the extra bits are returned.
            return LevelRenderer.getLightColor(world, pos) & COLOR_BITS;
        } catch (Exception e) {
            // Any failure reads as "no hue", the same as a cell without one.
            return 0;
        }
    }

    /** First hue found around a cell, center first, then the AROUND neighbours. */
    public static int hueAround(BlockAndTintGetter world, BlockPos pos) {
        int hue = hueAt(world, pos);
        // Stops at the first non-zero hue, so the order of AROUND decides which neighbour wins.
        for (int i = 0; hue == 0 && i < AROUND.length; i++) {
            hue = hueAt(world, pos.relative(AROUND[i]));
        }
        return hue;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        inner.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        inner.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        inner.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        inner.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        inner.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        inner.setNormal(x, y, z);
        return this;
    }
}
