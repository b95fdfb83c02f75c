package com.fenrimex.planariumview.client.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.WallPayload;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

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
        client.mc.levelRenderer.takeDirtySections();
        int[] light = new int[10];
        int[] sources = new int[10];
        Arrays.fill(sources, -1);
        light[0] = 14;
        WallColors.receive(new WallPayload(ClientWorld.POCKET, light, sources));

        assertEquals(14, WallColors.faceLight()[0]);
        int near = JarLight.interiorLevel(0, 2, 16);
        int far = JarLight.interiorLevel(31, 2, 16);
        assertTrue(near > 10 && far < near, near + " / " + far);
        // The jar's sections are drawn again with the new light.
        assertFalse(client.mc.levelRenderer.takeDirtySections().isEmpty());
    }
}
