/*
 * Lets Dynamic Surroundings wind push scenery particles, scaled by how exposed each one is to the
 * sky. available resolves the mod's hooks once and stays false without logging when a class is
 * absent. blow checks the mod's switch, its WIND_BLOWN particle tag and whether the particle
 * implements the wind interface. It then takes exposure from the mod's Shelter, or from sky light
 * if that call fails, and passes exposure times scale to the particle. A later failure in blow
 * sets available to false for the rest of the run.
 */
package com.fenrimex.planariumview.integration.dynamic_surroundings;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.slf4j.Logger;

public final class DsWindCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static boolean checked;
    /**
     * Unlike the other compat classes, availability is a separate flag, so blow can switch it off
     * without touching the resolved members.
     */
    private static boolean available;
    private static Object tagLibrary;
    private static Method tagIs;
    private static Object windBlownTag;
    private static Method exposure;
    private static Method blowInWind;
    private static Object particleTweaks;
    private static Field windBlowsParticles;

    /**
     * Fallback exposure maps sky light 8 to 0 and 15 to 1; for example, light 12 gives (12 - 8) /
     * 7 ≈ 0.571.
     */
    private static final int MIN_SKY_LIGHT = 8;
    private static final float SKY_LIGHT_RANGE = 7.0F;

    private DsWindCompat() {
    }

    private static boolean available() {
        if (!checked) {
            checked = true;
            try {
                Class<?> helpers = Class.forName("org.orecruncher.dsurround.mixinutils.MixinHelpers");
                tagLibrary = helpers.getField("TAG_LIBRARY").get(null);
                particleTweaks = helpers.getField("particleTweaksConfig").get(null);
                windBlowsParticles = particleTweaks.getClass().getField("windBlowsParticles");
                Class<?> library = Class.forName(
                        "org.orecruncher.dsurround.config.libraries.ITagLibrary");
                tagIs = library.getMethod("is", TagKey.class, ParticleType.class);
                windBlownTag = Class.forName(
                        "org.orecruncher.dsurround.tags.ParticleTags").getField("WIND_BLOWN").get(null);
                exposure = Class.forName("org.orecruncher.dsurround.runtime.weather.Shelter")
                        .getMethod("exposure", Level.class, BlockPos.class);
                blowInWind = Class.forName("org.orecruncher.dsurround.mixinutils.IWindBlown")
                        .getMethod("dsurround$blowInWind", float.class);
                available = true;
            } catch (ClassNotFoundException ignored) {
                // Le vent manque simplement à l'installation.
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                LOGGER.debug("[Planarium Panorama] Vent de Dynamic Surroundings indisponible pour le decor", exception);
            }
        }
        return available;
    }

    /** Applique le vent de Dynamic Surroundings à une particule du décor, selon son exposition au ciel. */
    public static void blow(Particle particle, ParticleOptions options, Level world,
            double x, double y, double z, double scale) {
        // Null inputs and a missing mod return before any reflection is attempted.
        if (particle == null || options == null || world == null || !available()) return;
        try {
            // The mod's switch is read on every call, so toggling it in the mod takes effect at
            // once.
            if (!windBlowsParticles.getBoolean(particleTweaks)) return;
            if (!(Boolean) tagIs.invoke(tagLibrary, windBlownTag, options.getType())) return;
            // Only particles implementing the interface that declares the wind method can be
            // invoked; others are skipped here, before invoke would throw.
            if (!blowInWind.getDeclaringClass().isInstance(particle)) return;
            // containing floors each coordinate to the enclosing block.
            BlockPos at = BlockPos.containing(x, y, z);
            float exposureValue;
            try {
                exposureValue = (float) exposure.invoke(null, world, at);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                float light = world.getBrightness(LightLayer.SKY, at);
                exposureValue = Mth.clamp((light - MIN_SKY_LIGHT) / SKY_LIGHT_RANGE, 0F, 1F);
            }
            // The result is not clamped after scaling, so exposure 0.5 with scale 2 passes 1.0.
            blowInWind.invoke(particle, (float) (exposureValue * scale));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // available becomes false, and since `checked` stays true, wind is never retried.
            available = false;
            LOGGER.debug("[Planarium Panorama] Vent de Dynamic Surroundings desactive pour le decor", exception);
        }
    }
}
