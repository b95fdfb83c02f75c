// Stand-in for Enhanced Celestials 2's registries, written for this project's callers: the lunar
// events and each dimension's lunar settings, filled when the mod loads (the overworld's: two events
// that a night may bring, each with its chance).
package dev.corgitaco.enhancedcelestials2core.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarDimensionSettings;
import dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers the lunar events and the overworld's lunar settings in code when bootstrap runs, with
 * fixed chances of 0.2 for a blood moon and 0.1 for a harvest moon; Enhanced Celestials loads
 * these from data packs, so in this stub no other dimension has lunar settings.
 */
public final class EnhancedCelestialsRegistry {
    public static final ResourceKey<Registry<LunarDimensionSettings>> LUNAR_DIMENSION_SETTINGS_KEY =
            ResourceKey.createRegistryKey(id("lunar/dimension_settings"));
    public static final MappedRegistry<LunarEvent> LUNAR_EVENTS = new MappedRegistry<>(ResourceKey.createRegistryKey(id("lunar/event")));
    private static final MappedRegistry<LunarDimensionSettings> SETTINGS = new MappedRegistry<>(LUNAR_DIMENSION_SETTINGS_KEY);

    private EnhancedCelestialsRegistry() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("enhancedcelestials", path);
    }

    public static void bootstrap() {
        BuiltInRegistries.REGISTRY.add(LUNAR_EVENTS);
        BuiltInRegistries.REGISTRY.add(SETTINGS);
        Holder<LunarEvent> none = event("default", Optional.empty(), Optional.empty());
        Map<Holder<LunarEvent>, Double> chances = new LinkedHashMap<>();
        chances.put(event("blood_moon", notice("blood_moon.rise", LunarEvent.NotificationType.CHAT),
                notice("blood_moon.set", LunarEvent.NotificationType.CHAT)), 0.2);
        chances.put(event("harvest_moon", notice("harvest_moon.rise", LunarEvent.NotificationType.HOT_BAR),
                notice("harvest_moon.set", LunarEvent.NotificationType.HOT_BAR)), 0.1);
        SETTINGS.register(ResourceKey.create(LUNAR_DIMENSION_SETTINGS_KEY, ResourceLocation.withDefaultNamespace("overworld")),
                new LunarDimensionSettings(none, chances));
    }

    private static Holder<LunarEvent> event(String name, Optional<LunarEvent.Notification> start, Optional<LunarEvent.Notification> end) {
        return LUNAR_EVENTS.register(ResourceKey.create(LUNAR_EVENTS.key(), id(name)), new LunarEvent(start, end));
    }

    private static Optional<LunarEvent.Notification> notice(String key, LunarEvent.NotificationType type) {
        return Optional.of(new LunarEvent.Notification(new LunarEvent.CustomTranslationTextComponent(
                "enhancedcelestials.notification." + key), type));
    }
}
