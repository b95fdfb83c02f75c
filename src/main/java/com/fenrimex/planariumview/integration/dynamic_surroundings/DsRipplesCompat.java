/*
 * Turns Dynamic Surroundings water ripple particles on for water source blocks shown in scenery.
 * ripple checks the fluid, the config and the mod's own switch and fluid tag. It then returns a
 * SceneryParticles.Made whose factory, make, builds the mod's ripple in the real client level.
 * make raises the particle, tints it with the biome water colour taken when ripple ran, and
 * multiplies its growth rate by ClientView.GIANT. Reflection is resolved once, and any failure
 * clears `create`, which turns ripples off for good.
 */
package com.fenrimex.planariumview.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class DsRipplesCompat {
    private static boolean checked;
    private static Method enabled;
    private static Method matchesFluid;
    private static Method create;
    private static Object settings;
    private static Object tags;
    private static Object rippleTag;
    /**
     * The style field's value is read on each ripple call, and its declared type also picks the
     * create overload.
     */
    private static Field style;
    private static Field growth;

    private DsRipplesCompat() {}

    private static boolean ready() {
        if (!checked) {
            checked = true;
            try {
                Class<?> handler = Class.forName("org.orecruncher.dsurround.effects.WaterRippleHandler");
                // doRipples is static and is invoked with a null receiver on each ripple call.
                enabled = handler.getMethod("doRipples");
                settings = read(handler, "CONFIG");
                tags = read(handler, "TAG_LIBRARY");
                style = settings.getClass().getField("waterRippleStyle");
                Class<?> library = Class.forName("org.orecruncher.dsurround.config.libraries.ITagLibrary");
                matchesFluid = library.getMethod("is", TagKey.class, FluidState.class);
                rippleTag = Class.forName(
                        "org.orecruncher.dsurround.tags.FluidTags").getField("WATER_RIPPLES").get(null);
                Class<?> particle = Class.forName(
                        "org.orecruncher.dsurround.effects.particles.WaterRippleParticle");
                growth = particle.getDeclaredField("growthRate");
                growth.setAccessible(true);
                // create takes the style enum type first, then the level and the coordinates.
                create = particle.getMethod("create", style.getType(), ClientLevel.class,
                        double.class, double.class, double.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                disable(exception);
            }
        }
        return create != null;
    }

    /**
     * Reads a possibly private static field; the null receiver limits this helper to static
     * fields.
     */
    private static Object read(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
    private static void disable(Throwable exception) {
        // ready checks `create`, and `checked` is never reset, so a failure here is permanent.
        create = null;
        LogUtils.getLogger().debug(
                "[Planarium Panorama] Cercles de pluie Dynamic Surroundings indisponibles", exception);
    }

    /** Renvoie une particule de cercle d'eau pour une source du tag de Dynamic Surroundings, sinon null. */
    public static ParticleOptions ripple(LitRenderingWorld world, BlockPos pos, FluidState fluid) {
        // Non-source fluids never ripple, and the reflective lookup waits until the cheap checks
        // have passed.
        if (!fluid.isSource() || !Config.outsideAmbience() || !ready()) return null;
        try {
            if (!(Boolean) enabled.invoke(null)
                    || !(Boolean) matchesFluid.invoke(tags, rippleTag, fluid)) return null;
            // The style and tint are captured now and reused when the factory later builds the
            // particle.
            Object selected = style.get(settings);
            int color = world.getBlockTint(pos, BiomeColors.WATER_COLOR_RESOLVER);
            return new SceneryParticles.Made(at -> make(selected, color, at));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
            return null;
        }
    }

    private static Particle make(Object selected, int color, Vec3 at) {
        ClientLevel source = Minecraft.getInstance().level;
        if (source == null || create == null) return null;
        Particle particle = null;
        try {
            particle = (Particle) create.invoke(null, selected, source, at.x, at.y, at.z);
            if (particle == null) return null;
            particle.setPos(at.x, at.y + 0.35734227498372356, at.z);
            // Splits packed 0xRRGGBB into 0–1 channels, so 0x336699 gives 51/255 = 0.2, 102/255 =
            // 0.4 and 153/255 = 0.6.
            particle.setColor(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F,
                    (color & 0xFF) / 255F);
            // Scales the mod's own growth rate by the giant factor, read and written back through
            // the private field.
            growth.setFloat(particle, growth.getFloat(particle) * ClientView.GIANT);
            return particle;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A particle that fails partway is removed before ripples are disabled.
            if (particle != null) particle.remove();
            disable(exception);
            return null;
        }
    }
}
