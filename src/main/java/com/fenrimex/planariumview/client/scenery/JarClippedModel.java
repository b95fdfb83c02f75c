package com.fenrimex.planariumview.client.scenery;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;

/**
 * Modele d'un bloc voisin du bocal : ses quads sont decoupes aux parois du bocal ({@link JarClip}),
 * seule la partie hors du bocal est gardee.
 */
final class JarClippedModel extends BakedModelWrapper<BakedModel> {

    /**
     * The jar interior in the block space of the jar cell: x and z from PAD, y from 25 real blocks
     * up, each 32 real blocks long.
     */
    private static final double MIN_XZ = ClientView.ARS_OFFSET;
    private static final double MIN_Y = ClientView.Y_SHIFT / ClientView.GIANT + ClientView.ARS_OFFSET;
    private static final double SIDE = 32.0 / ClientView.GIANT;
    /** Block models may reach one block beyond their cell, as model elements from -16 to 32. */
    private static final double REACH = 1.0;

    /** Block space of the model to the jar frame, where the interior spans 0 to 32. */
    private final Matrix4d toJar;

    /** {@code offset} is the jar cell minus the block's position. */
    JarClippedModel(BakedModel original, BlockPos offset) {
        super(original);
        this.toJar = new Matrix4d()
                .translation(-MIN_XZ * ClientView.GIANT, -MIN_Y * ClientView.GIANT, -MIN_XZ * ClientView.GIANT)
                .scale(ClientView.GIANT)
                .translate(-offset.getX(), -offset.getY(), -offset.getZ());
    }

    /** Whether a model at {@code statePos} can reach into the jar interior of {@code cell}. */
    static boolean touches(BlockPos statePos, BlockPos cell) {
        // The interior in the block's own space, against the block's cell grown by REACH.
        double x = cell.getX() - statePos.getX() + MIN_XZ;
        double y = cell.getY() - statePos.getY() + MIN_Y;
        double z = cell.getZ() - statePos.getZ() + MIN_XZ;
        return x < 1 + REACH && x + SIDE > -REACH
                && y < 1 + REACH && y + SIDE > -REACH
                && z < 1 + REACH && z + SIDE > -REACH;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                    ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BakedQuad quad : super.getQuads(state, side, random, data, renderType)) {
            int[] vertices = quad.getVertices();
            int stride = vertices.length / 4;
            List<JarClip.Vertex> corners = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) corners.add(new JarClip.Vertex(read(vertices, i * stride), toJar));
            JarClip.quad(corners, piece -> {
                // A quad wholly outside the jar comes back as is.
                if (piece == corners) {
                    quads.add(quad);
                    return;
                }
                int[] clipped = vertices.clone();
                for (int i = 0; i < 4; i++) write(piece.get(i).data, clipped, i * stride);
                quads.add(new BakedQuad(clipped, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                        quad.isShade(), quad.hasAmbientOcclusion()));
            });
        }
        return quads;
    }

    /**
     * A block-format vertex (position, ABGR colour, uv, packed light, packed normal) in the
     * layout of {@link JarClip.Vertex}; the overlay uv1 is not stored by baked quads.
     */
    private static float[] read(int[] vertices, int at) {
        int color = vertices[at + 3];
        int light = vertices[at + 6];
        int normal = vertices[at + 7];
        return new float[] {
                Float.intBitsToFloat(vertices[at]), Float.intBitsToFloat(vertices[at + 1]),
                Float.intBitsToFloat(vertices[at + 2]),
                color & 0xFF, color >> 8 & 0xFF, color >> 16 & 0xFF, color >>> 24,
                Float.intBitsToFloat(vertices[at + 4]), Float.intBitsToFloat(vertices[at + 5]),
                0, 0,
                light & 0xFFFF, light >>> 16,
                (byte) normal / 127f, (byte) (normal >> 8) / 127f, (byte) (normal >> 16) / 127f
        };
    }

    private static void write(float[] data, int[] vertices, int at) {
        vertices[at] = Float.floatToRawIntBits(data[0]);
        vertices[at + 1] = Float.floatToRawIntBits(data[1]);
        vertices[at + 2] = Float.floatToRawIntBits(data[2]);
        vertices[at + 3] = Math.round(data[3]) & 0xFF | (Math.round(data[4]) & 0xFF) << 8
                | (Math.round(data[5]) & 0xFF) << 16 | (Math.round(data[6]) & 0xFF) << 24;
        vertices[at + 4] = Float.floatToRawIntBits(data[7]);
        vertices[at + 5] = Float.floatToRawIntBits(data[8]);
        vertices[at + 6] = (int) data[11] & 0xFFFF | (int) data[12] << 16;
        vertices[at + 7] = Math.round(data[13] * 127) & 0xFF | (Math.round(data[14] * 127) & 0xFF) << 8
                | (Math.round(data[15] * 127) & 0xFF) << 16;
    }
}
