/*
 * Reflection bridge to Windy. On first use, ready() looks up WindyConfig's accessor, its
 * multiplier methods, its flag fields and the two windy particle types, and stores them in static
 * fields. tryWind then reads the config through those fields to decide whether a scenery position
 * gets a wind particle. If the lookup fails, or a later call throws, get is cleared and every
 * later tryWind returns at once. Particles are handed to SceneryParticles.spawnFar with light
 * packed from the scenery world.
 */
package com.fenrimex.planariumview.integration.windy;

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
 * Spawns Windy's wind particles in the scenery, gated by Windy's own config for height, sky access and biome.
 */
public final class WindyCompat {
	/**
	 * Compared with SkySync.sourceDimensionType(), so wind only spawns while the synced source
	 * dimension type is the overworld.
	 */
	private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
	/**
	 * Set before the lookup runs, so the reflective lookup happens at most once, even when it
	 * fails.
	 */
	private static boolean looked;
	private static Method get;
	private static Method minimumHeight;
	private static Method heightMultiplier;
	private static Method biomeMultiplier;
	private static Field spawnWind;
	private static Field mustSeeSky;
	/**
	 * Null when the strong_wind type is missing; tryWind then falls back to plain wind instead of
	 * disabling itself.
	 */
	private static ParticleOptions wind;
	private static ParticleOptions strongWind;

	private WindyCompat() {
		/*
		 * utility class: only static members
		 */
	}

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
			} catch (Throwable e) {
				// Since looked is already true, clearing get makes ready() return false from now
				// on.
				get = null;
			}
		}
		return get != null && wind != null;
	}

	private static ParticleOptions options(String name) {
		// A type that is not itself a ParticleOptions yields null, and for wind that makes ready()
		// report false.
		ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.fromNamespaceAndPath("windy", name));
		return type instanceof ParticleOptions options ? options : null;
	}

	/**
	 * Rolls for one wind particle at {@code at}. The config gates run before any randomness is drawn.
	 *
	 * @param origin the slot's world origin; null disables the wind
	 */
	public static void tryWind(LitRenderingWorld world, BlockPos at, int radius, BlockPos origin, RandomSource random) {
		// A null origin or a non-overworld source returns before any config call or random draw.
		if (origin == null || !ready() || !OVERWORLD.equals(SkySync.sourceDimensionType())) {
			return;
		}
		try {
			Object config = get.invoke(null);
			if (!spawnWind.getBoolean(config)) {
				return;
			}
			// at is relative to origin, so their sum is the world height Windy's config expects;
			// origin y 64 plus at y 10 gives 74.
			int worldY = origin.getY() + at.getY();
			if (worldY < (int) minimumHeight.invoke(config)) {
				return;
			}
			if (mustSeeSky.getBoolean(config) && !world.canSeeSky(at)) {
				return;
			}
			double height = (double) heightMultiplier.invoke(config, worldY);
			if (height <= 0) {
				return;
			}
			double biome = (double) biomeMultiplier.invoke(config, world.getBiome(at));
			if (biome <= 0) {
				return;
			}
			ClientLevel level = Minecraft.getInstance().level;
			boolean thundering = SkySync.thunderLevel(level) > 0.9f;
			boolean raining = SkySync.rainLevel(level) > 0.2f;
			/*
			 * chance is a percentage
			 */
			double chance = (thundering ? 0.02 : 0.015) * height * biome;
			// nextDouble() * 100 lies in [0, 100), so with both multipliers at 1 a roll succeeds
			// about 0.015% of the time, or 0.02% while thundering. allowed() is only asked after a
			// successful roll.
			if (random.nextDouble() * 100 > chance || !SceneryParticles.allowed()) {
				return;
			}
			boolean strong = raining || thundering;
			ParticleOptions options = strong && strongWind != null ? strongWind : wind;
			double angle = random.nextDouble() * Math.PI * 2;
			// Gives a distance of 40 to 69 blocks, so the particle lands on a ring around at
			// rather than at it.
			int distance = random.nextInt(30) + 40;
			double x = at.getX() + random.nextDouble() + Math.cos(angle) * distance;
			// Two draws of 0 to 14 plus a fraction place the particle up to just under 29 blocks
			// above at, most often near the middle.
			double y = at.getY() + random.nextDouble() + random.nextInt(15) + random.nextInt(15);
			double z = at.getZ() + random.nextDouble() + Math.sin(angle) * distance;
			// Light is sampled at the rolled position at, not at the particle's offset spawn
			// point.
			int light = LightTexture.pack(world.getBrightness(LightLayer.BLOCK, at), world.getBrightness(LightLayer.SKY, at));
			SceneryParticles.spawnFar(world, radius, options, x, y, z, light);
		} catch (Throwable e) {
			/*
			 * after a failure, stop asking
			 */
			get = null;
		}
	}
}
