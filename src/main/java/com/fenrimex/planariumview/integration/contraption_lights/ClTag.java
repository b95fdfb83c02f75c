package com.fenrimex.planariumview.integration.contraption_lights;

import com.fenrimex.planariumview.core.config.Config;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Repasse dans le mod Contraption Lights la lumiere des blocs places dans la
 * scene. Reflexion uniquement : sans ce mod installe, ou si un appel echoue,
 * la valeur fournie est rendue telle quelle.
 *
 * <p>Les points d'entree CL sont resolus une fois et appeles par
 * {@link MethodHandle}.
 */
public final class ClTag {
    private ClTag() {}

    private static MethodHandle tag;
    private static MethodHandle baking;

    /** {@code ColorLightFeature.tagBaked} : bake de la lumiere. */
    private static MethodHandle tagBaked;
    private static boolean missing;

    /**
     * Repasse la lumiere d'un bloc dans le moteur de Contraption Lights,
     * en gardant son mode (calcul ou bake). Renvoie {@code packed} si le moteur est absent.
     */
    public static int retag(int packed, BlockAndTintGetter level, BlockPos pos) {
        if (!allowed()) return packed;
        // Keeps only the two 4-bit light levels of vanilla packed light, block in bits 4-7 and sky
        // in bits 20-23, and drops every other bit. For example, 0x12F034F5 becomes 0x00F000F0.
        int pure = packed & 0xF000F0;
        try {
            // Both handles are looked up on first use. If either lookup throws, missing is set and
            // every later call returns its input unchanged.
            if (tag == null) {
                Class<?> feature = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightFeature");
                tag = MethodHandles.publicLookup().findStatic(feature, "tag",
                        MethodType.methodType(int.class, int.class, BlockAndTintGetter.class, BlockPos.class));
                baking = MethodHandles.publicLookup().findStatic(feature, "baking",
                        MethodType.methodType(boolean.class));
            }
            // invokeExact needs the casts to match the looked-up types exactly. A mismatch throws
            // and turns the bridge off like any other failure.
            if ((boolean) baking.invokeExact()) return bake(pure, level, pos);
            return (int) tag.invokeExact(pure, level, pos);
        } catch (Throwable e) {
            // Any failure turns off all four entry points for the rest of the run, because
            // allowed() checks this flag and it is never reset.
            missing = true;
            // The caller gets back the value it passed in, not the reduced one.
            return packed;
        }
    }

    /**
     * Retag la lumiere d'un bloc place dans une jarre : meme chemin que {@link #retag}.
     */
    public static int retagJar(int packed, BlockAndTintGetter level, BlockPos pos) {
        return retag(packed, level, pos);
    }

    private static boolean allowed() {
        // The config is read on every call, so switching colored light off takes effect at once.
        return !missing && Config.coloredLight();
    }

    /**
     * Bake toujours la lumiere, reduite a ses niveaux de bloc et de ciel.
     */
    public static int retagBakedJar(int packed, BlockAndTintGetter level, BlockPos pos) {
        if (!allowed()) return packed;
        // Unlike tagBaked, the light is reduced to its block and sky levels before baking.
        return bake(packed & 0xF000F0, level, pos);
    }

    /**
     * Bake la lumiere telle qu'elle est fournie, sans la reduire.
     */
    public static int tagBaked(int packed, BlockAndTintGetter level, BlockPos pos) {
        if (!allowed()) return packed;
        return bake(packed, level, pos);
    }

    private static int bake(int packed, BlockAndTintGetter level, BlockPos pos) {
        try {
            // This handle is resolved separately from tag and baking. A failure here also sets
            // missing.
            if (tagBaked == null) {
                Class<?> feature = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightFeature");
                tagBaked = MethodHandles.publicLookup().findStatic(feature, "tagBaked",
                        MethodType.methodType(int.class, int.class, BlockAndTintGetter.class, BlockPos.class));
            }
            return (int) tagBaked.invokeExact(packed, level, pos);
        } catch (Throwable e) {
            missing = true;
            return packed;
        }
    }
}
