// Stand-in for Enhanced Celestials 2 (its core mod), written for this project's callers: the mod's
// entry. Loading it sets up its registries; it keeps each level's lunar forecast (its world data),
// for the dimensions that have lunar settings, and ticks the forecasts with the server and the client.
package dev.corgitaco.enhancedcelestials2core;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import dev.corgitaco.enhancedcelestials2core.api.EnhancedCelestialsRegistry;
import dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarDimensionSettings;
import dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarForecast;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EnhancedCelestials {
    /** The key of the lunar forecast kept with each level. */
    public static final ResourceLocation LUNAR_FORECAST_WORLD_DATA =
            ResourceLocation.fromNamespaceAndPath("enhancedcelestials", "lunar_forecast");
    private static final Map<Level, LunarForecast> FORECASTS = new WeakHashMap<>();

    static {
        EnhancedCelestialsRegistry.bootstrap();
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> event.getServer().getAllLevels().forEach(level -> lunarForecastWorldData(level).ifPresent(LunarForecast::tick)));
        // The client's sky reads the forecast of the level it shows.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, event -> {
            Level level = Minecraft.getInstance().level;
            if (level != null) lunarForecastWorldData(level).ifPresent(LunarForecast::tick);
        });
    }

    private EnhancedCelestials() {
    }

    /** The level's lunar forecast; empty for a dimension without lunar settings. */
    public static Optional<LunarForecast> lunarForecastWorldData(Level level) {
        Optional<Holder.Reference<LunarDimensionSettings>> settings = level.registryAccess()
                .registryOrThrow(EnhancedCelestialsRegistry.LUNAR_DIMENSION_SETTINGS_KEY).getHolder(level.dimension().location());
        return settings.map(s -> FORECASTS.computeIfAbsent(level, l -> new LunarForecast(LUNAR_FORECAST_WORLD_DATA, l, s)));
    }
}
