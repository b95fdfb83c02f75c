/*
 * Pushes server payloads straight into the client-side receivers, then checks what the pocket
 * level, the jar light and the sound manager report. Each test first builds a fresh ClientWorld on
 * its own temporary directory, because the receivers act on that world's level. The two mixin
 * tests hand a nested Consumer class to ClientWorld.withMixins, which runs it with the game's
 * mixins applied. That way the game's own level methods can be checked, not just SkySync's
 * getters.
 */
package com.fenrimex.planariumview.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.WallPayload;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyTest {
    @TempDir
    Path dir;

    /**
     * Builds a pocket sky payload with rain 0.6 and thunder 0.25, the two values the tests assert.
     * Only the day time and the outside block light vary between callers.
     */
    private static SkyPayload sky(long dayTime, int outsideBlock) {
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        return new SkyPayload(ClientWorld.POCKET, dayTime, true, 0.6F, 0.25F, 0x78A7FF, 0xC0D8FF, -1, 15,
                outsideBlock, overworld, overworld, true, "Hall");
    }

    @Test
    void thePocketTakesTheOutsideTimeWeatherAndLight() {
        ClientWorld client = new ClientWorld(dir);
        // Ten wall entries, all zero, with every source -1. The interior assertion below relies on
        // these giving no wall light.
        int[] sources = new int[10];
        Arrays.fill(sources, -1);
        WallColors.receive(new WallPayload(ClientWorld.POCKET, new int[10], sources));
        SkySync.receive(sky(18000L, 9));

        assertTrue(SkySync.isActive(client.level));
        // 18000 ticks is midnight. There the game's sun angle formula gives exactly 0.5, since its
        // cosine term vanishes.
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

        // A strike sets the level's sky flash counter to 2.
        assertEquals(2, client.level.getSkyFlashTime());
        List<ResourceLocation> played = client.mc.getSoundManager().played().stream()
                .map(SoundInstance::getLocation).toList();
        // Order matters: thunder plays before the impact, and no other sound is played.
        assertEquals(List.of(SoundEvents.LIGHTNING_BOLT_THUNDER.getLocation(),
                SoundEvents.LIGHTNING_BOLT_IMPACT.getLocation()), played);
        // Thunder comes from 16 blocks away toward the strike, whatever its distance.
        SoundInstance thunder = client.mc.getSoundManager().played().get(0);
        // The strike is 20 blocks away along X, yet the thunder sits 16 from the origin. So the
        // sound is placed toward the strike at a fixed range rather than at it.
        assertEquals(16.0, Math.sqrt(Math.pow(thunder.getX(), 2) + Math.pow(thunder.getY(), 2)
                + Math.pow(thunder.getZ(), 2)), 1.0E-6);
    }

    /** The game's own sky questions get the outside's answers through the mixins, unless lighting is OFF. */
    @Test
    void theGameAsksTheOutsideSkyThroughTheMixins() throws Exception {
        ClientWorld.withMixins(SkyInGame.class, dir);
    }

    static class SkyInGame implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            SkySync.receive(sky(6000L, 0));
            // Checked by identity: after a sky payload, the level's effects are the very object
            // SkySync.jarEffects returns.
            assertSame(SkySync.jarEffects(), client.level.effects());
            assertEquals(6000L, client.level.getDayTime());
            // The argument 123 is ignored; the dimension reports the synced noon of 6000 ticks,
            // where the sun angle is 0.
            assertEquals(0F, client.level.dimensionType().timeOfDay(123L), 1.0E-6F);
            // Noon, darkened by the outside rain and thunder that the level itself does not report.
            assertEquals(0F, client.level.getRainLevel(0F));
            // At noon the daylight term is 1, so darken = (1 − 0.6·5/16)(1 − 0.25·5/16)·0.8 + 0.2
            // = 0.8125 × 0.921875 × 0.8 + 0.2 ≈ 0.799.
            assertEquals((1F - 0.6F * 5F / 16F) * (1F - 0.25F * 5F / 16F) * 0.8F + 0.2F, client.level.getSkyDarken(0F),
                    1.0E-6F);

            // The setting is read on each call, not when the payload arrives: after switching to
            // OFF, the level gives 0 instead of the synced 6000.
            Config.LIGHTING.set(Config.Lighting.OFF);
            assertEquals(0L, client.level.getDayTime());
        }
    }

    /** Rain and thunder show only inside a weather renderer's scope; a scope a throw left open ends with the frame. */
    @Test
    void theOutsideWeatherStaysInItsScope() throws Exception {
        ClientWorld.withMixins(WeatherInGame.class, dir);
    }

    static class WeatherInGame implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            SkySync.receive(sky(6000L, 0));
            // Before any scope opens, rain reads 0 despite the synced 0.6.
            assertEquals(0F, client.level.getRainLevel(0F));
            // Opening the scope is what lets the level report the outside rain and thunder.
            SkySync.enterWeatherScope();
            assertEquals(0.6F, client.level.getRainLevel(0F));
            assertEquals(0.25F, client.level.getThunderLevel(0F));
            // Posting the frame's pre-render event ends any scope still open, such as one a
            // throwing weather renderer left behind. Afterwards rain reads 0 again.
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.of(0F)));
            assertEquals(0F, client.level.getRainLevel(0F));
        }
    }

    /** Outside rain near the Planarium is heard in the jar, muffled once the player is under a roof. */
    @Test
    void outsideRainIsHeardAndMuffledUnderARoof() {
        ClientWorld client = new ClientWorld(dir);
        SkySync.receive(sky(6000L, 0));
        // A radius of 2 covers 5 × 5 = 25 columns. Every column top is set 2 above the origin,
        // with the same precipitation byte of 1.
        int r = 2;
        BlockPos origin = new BlockPos(100, 60, -40);
        int[] tops = new int[(2 * r + 1) * (2 * r + 1)];
        byte[] precip = new byte[tops.length];
        Arrays.fill(tops, origin.getY() + r);
        Arrays.fill(precip, (byte) 1);
        // The block array has (2r + 3)³ = 343 entries, all zero, and the structure template is
        // empty.
        ClientView.receive(new OutsideViewPayload(true, ClientWorld.POCKET, r, new StructureTemplate().save(new CompoundTag()),
                new byte[(2 * r + 3) * (2 * r + 3) * (2 * r + 3)], origin, List.of(), new byte[0], tops, precip));

        // Twenty post-tick events drive the sound logic before the first check.
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        List<ResourceLocation> open = client.mc.getSoundManager().played().stream().map(SoundInstance::getLocation).toList();
        assertTrue(open.contains(SoundEvents.WEATHER_RAIN.getLocation()), open::toString);
        assertFalse(open.contains(SoundEvents.WEATHER_RAIN_ABOVE.getLocation()), open::toString);

        // A stone layer at y = 5 spanning x and z from 0 to 31 puts a roof over the player in the
        // client level. This switches the rain sound to WEATHER_RAIN_ABOVE.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(0, 5, 0), new BlockPos(31, 5, 31))) {
            client.level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        }
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Skipping the sounds already heard leaves only those played after the roof was built.
        List<ResourceLocation> roofed = client.mc.getSoundManager().played().stream().map(SoundInstance::getLocation)
                .skip(open.size()).toList();
        assertTrue(roofed.contains(SoundEvents.WEATHER_RAIN_ABOVE.getLocation()), roofed::toString);
        assertFalse(roofed.contains(SoundEvents.WEATHER_RAIN.getLocation()), roofed::toString);
    }
}
