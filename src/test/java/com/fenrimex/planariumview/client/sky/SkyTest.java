package com.fenrimex.planariumview.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.WallPayload;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyTest {
    @TempDir
    Path dir;

    private static SkyPayload sky(long dayTime, int outsideBlock) {
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        return new SkyPayload(ClientWorld.POCKET, dayTime, true, 0.6F, 0.25F, 0x78A7FF, 0xC0D8FF, -1, 15,
                outsideBlock, overworld, overworld, true, "Hall");
    }

    @Test
    void thePocketTakesTheOutsideTimeWeatherAndLight() {
        ClientWorld client = new ClientWorld(dir);
        int[] sources = new int[10];
        Arrays.fill(sources, -1);
        WallColors.receive(new WallPayload(ClientWorld.POCKET, new int[10], sources));
        SkySync.receive(sky(18000L, 9));

        assertTrue(SkySync.isActive(client.level));
        assertEquals(18000L, SkySync.dayTime(client.level));
        assertEquals(0.5F, SkySync.timeOfDay(client.level), 1.0E-6F);
        assertEquals(0.6F, SkySync.rainLevel(client.level));
        assertEquals(0.25F, SkySync.thunderLevel(client.level));
        // The block light at the Planarium fills the jar, where no wall brings more.
        assertEquals(9, JarLight.interiorLevel(16, 16, 16));
    }

    @Test
    void lightningFlashesTheSkyAndThunders() {
        ClientWorld client = new ClientWorld(dir);
        SkySync.receive(sky(6000L, 0));
        LightningView.receive(new LightningPayload(ClientWorld.POCKET, 20.0, 0.0, 0.0, 7L));

        assertEquals(2, client.level.getSkyFlashTime());
        List<ResourceLocation> played = client.mc.getSoundManager().played().stream()
                .map(SoundInstance::getLocation).toList();
        assertEquals(List.of(SoundEvents.LIGHTNING_BOLT_THUNDER.getLocation(),
                SoundEvents.LIGHTNING_BOLT_IMPACT.getLocation()), played);
        // Thunder comes from 16 blocks away toward the strike, whatever its distance.
        SoundInstance thunder = client.mc.getSoundManager().played().get(0);
        assertEquals(16.0, Math.sqrt(Math.pow(thunder.getX(), 2) + Math.pow(thunder.getY(), 2)
                + Math.pow(thunder.getZ(), 2)), 1.0E-6);
    }
}
