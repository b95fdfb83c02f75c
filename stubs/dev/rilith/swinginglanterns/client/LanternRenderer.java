// Stand-in for Swinging Lanterns' renderer, written for this project's callers: it draws a hanging
// lantern swung by its block entity's angle (a square, hung from the block's top), and keeps how many
// lanterns it drew.
package dev.rilith.swinginglanterns.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.rilith.swinginglanterns.SwingingLanterns;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.joml.Vector3f;

public class LanternRenderer implements BlockEntityRenderer<SwingingLanterns.LanternBlockEntity> {
    /** The lanterns drawn so far. */
    public static int drawn;

    @Override
    public void render(SwingingLanterns.LanternBlockEntity lantern, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        double swing = Math.toRadians(lantern.angle(partialTick));
        float dx = (float) Math.sin(swing) * 0.5F;
        float dy = 1.0F - (float) Math.cos(swing) * 0.5F;
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        float[][] corners = {{-0.2F, 0.0F}, {-0.2F, 0.4F}, {0.2F, 0.4F}, {0.2F, 0.0F}};
        for (float[] corner : corners) {
            Vector3f at = poseStack.last().pose().transformPosition(0.5F + dx + corner[0], dy - corner[1], 0.5F, new Vector3f());
            consumer.addVertex(at.x, at.y, at.z);
            consumer.setColor(255, 255, 255, 255);
            consumer.setUv(corner[0] + 0.2F, corner[1]);
            consumer.setLight(packedLight);
            consumer.setNormal(0.0F, 0.0F, 1.0F);
        }
        drawn++;
    }
}
