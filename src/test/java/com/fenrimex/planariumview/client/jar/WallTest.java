/*
 * Checks that wall light sent from the server reaches a jar. WallColors stores the face light,
 * JarLight gives brighter interior levels beside the lit face, and the jar's sections are marked
 * for redraw. A second scenario runs with mixins. It checks that in FULL lighting the level from
 * the sky payload becomes the block light the game reads for blocks and entities, and that other
 * lighting modes leave it out.
 */
package com.fenrimex.planariumview.client.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.WallPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WallTest {
    @TempDir
    Path dir;

    @Test
    void aLitWallLightsTheJarBesideIt() {
        ClientWorld client = new ClientWorld(dir);
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        SkySync.receive(new SkyPayload(ClientWorld.POCKET, 6000L, true, 0F, 0F, 0, 0, -1, 15, 0, overworld,
                overworld, true, "Hall"));
        // Drains the sections already marked dirty, so the final check only sees those the wall
        // payload marked.
        client.mc.levelRenderer.takeDirtySections();
        int[] light = new int[10];
        int[] sources = new int[10];
        Arrays.fill(sources, -1);
        // Only face 0 is lit, at 14; the other nine faces stay 0 and every source entry is -1.
        light[0] = 14;
        WallColors.receive(new WallPayload(ClientWorld.POCKET, light, sources));

        assertEquals(14, WallColors.faceLight()[0]);
        // Points at x 0 and x 31, at the same height and z, sit at opposite ends of the jar; the
        // one at x 0 must be above 10 and brighter than the other.
        int near = JarLight.interiorLevel(0, 2, 16);
        int far = JarLight.interiorLevel(31, 2, 16);
        assertTrue(near > 10 && far < near, near + " / " + far);
        // The jar's sections are drawn again with the new light.
        assertFalse(client.mc.levelRenderer.takeDirtySections().isEmpty());
    }

    /** In FULL lighting the light at the Planarium lights the jar's blocks and entities, as the game reads them. */
    @Test
    void theLightAtThePlanariumReachesTheJarsBlocksAndEntities() throws Exception {
        ClientWorld.withMixins(JarLightInGame.class, dir);
    }

    static class JarLightInGame implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            int[] sources = new int[10];
            Arrays.fill(sources, -1);
            // Every wall is dark, so the 9 read back below can only come from the sky payload.
            WallColors.receive(new WallPayload(ClientWorld.POCKET, new int[10], sources));
            ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
            SkySync.receive(new SkyPayload(ClientWorld.POCKET, 6000L, true, 0F, 0F, 0, 0, -1, 15, 9, overworld,
                    overworld, true, "Hall"));
            BlockPos middle = new BlockPos(16, 16, 16);
            // A bare renderer used only to reach the protected getBlockLightLevel, which is how an
            // entity renderer gets an entity's block light.
            var renderer = new EntityRenderer<Marker>() {
                @Override
                public void render(Marker entity, float yaw, float partialTick, PoseStack poseStack,
                                   MultiBufferSource buffers, int packedLight) {
                }

                int light(Marker entity, BlockPos pos) {
                    return getBlockLightLevel(entity, pos);
                }
            };
            // LightTexture.block takes the block part of the packed color that getLightColor
            // returns for the pocket's middle.
            assertEquals(9, LightTexture.block(LevelRenderer.getLightColor(client.level, middle)));
            assertEquals(9, renderer.light(new Marker(EntityType.MARKER, client.level), middle));

            // Outside FULL the jar keeps its own light.
            Config.LIGHTING.set(Config.Lighting.SKY_AND_SCENERY);
            // No wall or block here gives light, so once FULL is off the middle reads 0.
            assertEquals(0, LightTexture.block(LevelRenderer.getLightColor(client.level, middle)));
        }
    }
}
