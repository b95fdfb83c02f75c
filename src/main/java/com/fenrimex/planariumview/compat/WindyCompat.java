/*
 * Spawns occasional far-off wind puffs in the scenery when an optional wind mod is installed,
 * reusing that mod's config and particle types through reflection. ready() resolves the config
 * accessors, fields and particle types once and caches them in static fields. tryWind then reads
 * the live config on each call and turns positions away by height, sky access and the mod's
 * spawn-rate multipliers. A position that passes rolls a small weather-dependent chance and hands
 * the puff to SceneryParticles.spawnFar. Setting get to null turns the integration off, so after
 * any failure every later call returns early.
 */
package com.fenrimex.planariumview.compat;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.client.sky.SkySync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

/**
 * Occasional wind puffs in the scenery, following Windy's own config (read by reflection).
 */
public final class WindyCompat {
    /**
     * Compared with SkySync.sourceDimensionType(), so wind only spawns while the mirrored world
     * uses the overworld dimension type.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /**
     * Set before the lookup so the reflection runs at most once even when it throws; after that
     * only get and wind decide readiness.
     */
    private static boolean looked;
    private static Method get;
    private static Method minimumHeight;
    private static Method heightMultiplier;
    private static Method biomeMultiplier;
    private static Field spawnWind;
    private static Field mustSeeSky;
    private static ParticleOptions wind;
    private static ParticleOptions strongWind;

    private WindyCompat() {}

    /**
     * True only when the config accessor and the plain wind particle both resolved; strongWind may
     * still be null, which tryWind handles with a fallback.
     */
    private static boolean ready() {
        if (!looked) {
            looked = true;
            try {
                Class<?> config = Class.forName("xyz.bonfiremc.windy.WindyConfig");
                get = config.getMethod("get");
                minimumHeight = config.getMethod("getActiveMinimumWindHeight");
                heightMultiplier = config.getMethod("getHeightSpawnRateMultiplier", int.class);
                biomeMultiplier = config.getMethod("getBiomeSpawnRateMultiplier", Holder.class);
                spawnWind = config.getField("spawnWind");
                mustSeeSky = config.getField("windMustSeeSky");
                wind = options("wind");
                strongWind = options("strong_wind");
            } catch (Throwable ignored) {
                get = null;
            }
        }
        return get != null && wind != null;
    }

    private static ParticleOptions options(String name) {
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("windy", name));
        // Only a registered type that is itself ParticleOptions, a particle needing no extra data,
        // is usable; otherwise the result is null.
        return type instanceof ParticleOptions valid ? valid : null;
    }

    /**
     * at serves both as a scenery-world position for the sky, biome and light lookups and as a Y
     * offset added to center's Y.
     */
    public static void tryWind(LitRenderingWorld world, BlockPos at, int radius, BlockPos center, RandomSource rng) {
        // Any failure disables the integration for the rest of the session.
        if (center == null || !ready()
                || !OVERWORLD.equals(SkySync.sourceDimensionType())) return;
        try {
            Object config = get.invoke(null);
            if (!spawnWind.getBoolean(config)) return;

            // The wind config's height checks expect a real world height, not the scenery offset.
            int worldY = center.getY() + at.getY();
            if (worldY < (int) minimumHeight.invoke(config)) return;
            if (mustSeeSky.getBoolean(config) && !world.canSeeSky(at)) return;

            double height = (double) heightMultiplier.invoke(config, worldY);
            if (height <= 0) return;
            double biome = (double) biomeMultiplier.invoke(config, world.getBiome(at));
            if (biome <= 0) return;

            ClientLevel level = Minecraft.getInstance().level;
            boolean thunder = SkySync.thunderLevel(level) > 0.9F;
            boolean rain = SkySync.rainLevel(level) > 0.2F;
            // Worked example: with both multipliers at 1 and no thunder, chance is 0.015, and
            // since the roll spans 0 to 100 a puff passes on about 0.015% of calls; thunder raises
            // the base to 0.02, and a multiplier of 2 doubles either.
            double chance = (thunder ? 0.02 : 0.015) * height * biome;
            if (rng.nextDouble() * 100.0 > chance
                    || !SceneryParticles.allowed()) return;

            // Rain above 0.2 or thunder above 0.9 picks the strong puff; if that type did not
            // resolve, the next line falls back to the plain one.
            ParticleOptions puff = rain || thunder ? strongWind : wind;
            if (puff == null) puff = wind;

            // Spawn on a ring 40 to 69 blocks away from the position, a little above it.
            double angle = rng.nextDouble() * Math.PI * 2.0;
            int distance = rng.nextInt(30) + 40;
            double x = at.getX() + rng.nextDouble() + Math.cos(angle) * distance;
            // A fraction plus two draws of 0 to 14 puts the puff 0 to just under 29 blocks up,
            // weighted toward the middle.
            double ySpawn = at.getY() + rng.nextDouble() + rng.nextInt(15) + rng.nextInt(15);
            double z = at.getZ() + rng.nextDouble() + Math.sin(angle) * distance;
            // Light is sampled at the anchor position, not at the spawn point, and packed as block
            // then sky level.
            int light = LightTexture.pack(
                    world.getBrightness(LightLayer.BLOCK, at),
                    world.getBrightness(LightLayer.SKY, at));
            SceneryParticles.spawnFar(world, radius, puff, x, ySpawn, z, light);
        } catch (Throwable ignored) {
            get = null;
        }
    }
}
