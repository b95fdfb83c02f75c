package com.fenrimex.planariumview.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

/**
 * Détermine si l'extérieur est dans les nuages ou dans l'espace, d'après les
 * règles de dimension de Dynamic Surroundings.
 *
 * <p>Réflexion sans aucun import : la bibliothèque est optionnelle.
 */
public final class DsAltitude {
    private DsAltitude() {}

    /**
     * Au-dessus de {@code skyHeight + 32}, l'extérieur est dans l'espace.
     */
    private static final int SPACE_HEIGHT_OFFSET = 32;

    private static Object library;
    private static boolean failed;

    private static final Logger LOGGER = LogUtils.getLogger();

    /* Dernière ligne journalisée, pour ne pas la répéter. */
    private static String lastLog;

    /** Vrai si {@code DimensionInfo} a le champ {@code configuredCloudHeight} ; mis en cache. */
    private static Boolean modernVersion;

    /**
     * Injecter l'instance de bibliothèque.
     */
    public static void setLibrary(Object instance) {
        library = instance;
    }

    /**
     * Renvoie "SPACE", "CLOUDS" ou null selon l'altitude de l'extérieur.
     */
    public static String altitudeBiome() {
        ResourceLocation dim = OutsideAmbience.sourceDim();
        // Once failed is set, the method returns null for the rest of the run.
        if (dim == null || failed) return null;
        int skyHeight = OutsideAmbience.sourceHeight();
        boolean modern = isModern();
        float vanillaClouds = SkySync.sourceCloudHeight();
        // With the newer layout, the default cloud height comes from the vanilla cloud height. NaN
        // becomes Integer.MAX_VALUE, so "CLOUDS" only applies at y = MAX_VALUE. With the older
        // layout, the default is the sky height.
        int defaultCloud = modern
                ? (Float.isNaN(vanillaClouds) ? Integer.MAX_VALUE : Mth.floor(vanillaClouds))
                : skyHeight;
        int cloudHeight = defaultCloud;
        try {
            if (library != null) {
                Field field = library.getClass().getDeclaredField("dimensionRules");
                field.setAccessible(true);
                Object rules = field.get(library);
                if (rules instanceof Iterable<?> iterable) {
                    // Every matching rule is applied in order, so the last match wins.
                    for (Object rule : iterable) {
                        if (!dim.equals(call(rule, "dimensionId"))) continue;
                        Optional<?> sky = (Optional<?>) call(rule, "skyHeight");
                        if (sky.isPresent()) skyHeight = (Integer) sky.get();
                        Optional<?> cloud = (Optional<?>) call(rule, "cloudHeight");
                        if (cloud.isPresent()) cloudHeight = (Integer) cloud.get();
                        else if (!modern) cloudHeight = skyHeight / 2;
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable counts as failure, including a failed cast of a rule's return value.
            failed = true; // Structure inattendue : on n'essaie plus.
            return null;
        }
        int y = OutsideAmbience.y();
        // Space is checked first. With a sky height of 256 and clouds at 128, y ≥ 288 is "SPACE"
        // and 128-287 is "CLOUDS".
        String result = y >= skyHeight + SPACE_HEIGHT_OFFSET ? "SPACE"
                : y >= cloudHeight ? "CLOUDS" : null;
        if (LOGGER.isDebugEnabled()) {
            String line = dim + " y " + y + " nuages "
                    + (cloudHeight == Integer.MAX_VALUE ? "aucun" : String.valueOf(cloudHeight))
                    + " espace " + (skyHeight + SPACE_HEIGHT_OFFSET)
                    + " (regles DS " + (library != null ? "lues" : "introuvables") + ") : "
                    + (result == null ? "biome normal" : result);
            // A line is logged only when it differs from the previous one.
            if (!line.equals(lastLog)) {
                lastLog = line;
                LOGGER.debug("[Planarium Panorama] Altitude pour Dynamic Surroundings : {}", line);
            }
        }
        return result;
    }

    /**
     * Détecte la version de Dynamic Surroundings qui configure la hauteur des
     * nuages par dimension.
     */
    private static boolean isModern() {
        // A failed lookup is cached as false too, so the check runs only once.
        if (modernVersion == null) {
            try {
                Class.forName("org.orecruncher.dsurround.config.DimensionInfo")
                        .getDeclaredField("configuredCloudHeight");
                modernVersion = true;
            } catch (Throwable e) {
                modernVersion = false;
            }
        }
        return modernVersion;
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        // Only public methods are found, and the lookup is repeated on every call.
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }
}
