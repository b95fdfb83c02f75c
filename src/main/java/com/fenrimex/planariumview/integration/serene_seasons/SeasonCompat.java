package com.fenrimex.planariumview.integration.serene_seasons;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Pont avec Serene Seasons (sereneseasons). Tous les appels passent par la reflexion, resolue dans
 * {@link #loaded()}, pour que le mod fonctionne sans Serene Seasons installe ou avec une version
 * incompatible.
 */
public final class SeasonCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static Boolean loaded;
    private static Method getSeasonState;
    private static Method getCycleTicks;

    /** {@code SeasonHooks.getPrecipitationAtSeasonal(Level, Holder<Biome>, BlockPos)}. */
    private static Method precipitationAt;

    /** La config de saisons de Serene ({@code ModConfig.seasons}). */
    private static Object seasonsConfig;
    private static Method isWhitelisted;

    /**
     * Tag keys are created whether or not Serene is present; is() is simply false for a tag with
     * no entries.
     */
    static final TagKey<Biome> BLACKLISTED = tag("blacklisted_biomes");
    static final TagKey<Biome> LESSER_CHANGE = tag("lesser_color_change_biomes");
    static final TagKey<Biome> TROPICAL = tag("tropical_biomes");

    private static TagKey<Biome> tag(String path) {
        return TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("sereneseasons", path));
    }

    private SeasonCompat() {}

    static boolean loaded() {
        if (loaded == null) {
            // Memoized after the first call; if any reflective lookup below fails, loaded becomes
            // false, so the cached Method fields are used only when every one resolved.
            loaded = ModList.get().isLoaded("sereneseasons");
            if (loaded) {
                try {
                    Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
                    getSeasonState = helper.getMethod("getSeasonState", Level.class);
                    getCycleTicks = Class.forName("sereneseasons.api.season.ISeasonState")
                            .getMethod("getSeasonCycleTicks");
                    precipitationAt = Class.forName("sereneseasons.season.SeasonHooks")
                            .getMethod("getPrecipitationAtSeasonal",
                                    Level.class, Holder.class, BlockPos.class);
                    Class<?> modConfig = Class.forName("sereneseasons.init.ModConfig");
                    seasonsConfig = modConfig.getField("seasons").get(null);
                    isWhitelisted = seasonsConfig.getClass().getMethod("isDimensionWhitelisted",
                            ResourceKey.class);
                } catch (Throwable t) {
                    LOGGER.warn("[Planarium Panorama] Serene Seasons trouve, mais sa version n'est pas compatible", t);
                    loaded = false;
                }
            }
        }
        return loaded;
    }

    /** La config de saisons de Serene, ou null tant que {@link #loaded()} ne l'a pas lue. */
    static Object seasonsConfig() {
        return seasonsConfig;
    }

    /** Si Serene applique ses saisons a cette dimension; false si l'appel echoue. */
    static boolean whitelisted(ResourceKey<Level> dimension) {
        try {
            // Any failure, including a null Method or config, reads as false.
            return (boolean) isWhitelisted.invoke(seasonsConfig, dimension);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tick du cycle saisonnier de Serene pour ce monde ({@code ISeasonState.getSeasonCycleTicks()});
     * {@code -1} si Serene est absent, la dimension non whitelistee, ou si l'appel echoue.
     */
    public static int seasonTicks(ServerLevel level) {
        // -1 is the value receive treats as disabled, which clears season colors.
        if (!loaded() || !whitelisted(level.dimension())) {
            return -1;
        }
        try {
            // The inner invoke fetches the season state for this level; the result is unboxed, so
            // a non-int return also yields -1.
            return (int) getCycleTicks.invoke(getSeasonState.invoke(null, level));
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Precipitation saisonniere a cette position selon Serene Seasons; sans Serene, celle de vanilla.
     */
    public static Biome.Precipitation precipitation(ServerLevel level, Holder<Biome> biome, BlockPos pos) {
        if (loaded()) {
            try {
                return (Biome.Precipitation) precipitationAt.invoke(null, level, biome, pos);
            } catch (Throwable t) {
                // Repli: pluie ou neige selon le climat du biome.
                if (!biome.value().getModifiedClimateSettings().hasPrecipitation()) {
                    return Biome.Precipitation.NONE;
                }
                return biome.value().coldEnoughToSnow(pos) ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
            }
        }
        // Reached only when Serene is absent or incompatible.
        return biome.value().getPrecipitationAt(pos);
    }
}
