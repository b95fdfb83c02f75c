// Stand-in for Ars Nouveau's LiquidBlockVertexConsumer, written for this project's callers: takes
// the section-relative vertices of a fluid and writes them at the block's place through the pose.
package com.hollingsworth.arsnouveau.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;

import org.joml.Vector3f;

public record LiquidBlockVertexConsumer(VertexConsumer consumer, PoseStack pose, BlockPos pos) implements VertexConsumer {
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // The liquid renderer writes in section coordinates; the block's own offset is put back
        // to block-local before the pose.
        Vector3f at = pose.last().pose().transformPosition(x - (pos.getX() & 15), y - (pos.getY() & 15),
                z - (pos.getZ() & 15), new Vector3f());
        consumer.addVertex(at.x, at.y, at.z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        consumer.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        consumer.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        consumer.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        consumer.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        consumer.setNormal(x, y, z);
        return this;
    }
}
