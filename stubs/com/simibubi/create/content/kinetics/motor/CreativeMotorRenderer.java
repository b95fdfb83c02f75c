// Stand-in for Create's creative motor renderer, written for this project's callers: it draws the
// motor's shaft turned by its angle, a face toward the camera (read from the game's main camera as it
// draws), and keeps how many it drew and where it last saw the camera from.
package com.simibubi.create.content.kinetics.motor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class CreativeMotorRenderer implements BlockEntityRenderer<CreativeMotorBlockEntity> {
    /** The camera the last motor was drawn for. */
    public static Vec3 seenFrom;

    @Override
    public void render(CreativeMotorBlockEntity motor, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 toCamera = camera.subtract(motor.getBlockPos().getCenter());
        // The shaft's face turns toward the camera about the vertical; its corners turn with the shaft.
        float facing = (float) Math.atan2(toCamera.x, toCamera.z);
        double angle = Math.toRadians(motor.angle(partialTick));
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        for (int corner = 0; corner < 4; corner++) {
            double turn = angle + corner * Math.PI / 2;
            float across = (float) Math.cos(turn) * 0.125F;
            Vector3f at = poseStack.last().pose().transformPosition(0.5F + across * (float) Math.cos(facing),
                    0.5F + (float) Math.sin(turn) * 0.125F, 0.5F - across * (float) Math.sin(facing), new Vector3f());
            consumer.addVertex(at.x, at.y, at.z);
            consumer.setColor(255, 255, 255, 255);
            consumer.setUv(corner / 2, corner % 2);
            consumer.setLight(packedLight);
            consumer.setNormal((float) Math.sin(facing), 0.0F, (float) Math.cos(facing));
        }
        seenFrom = camera;
    }
}
