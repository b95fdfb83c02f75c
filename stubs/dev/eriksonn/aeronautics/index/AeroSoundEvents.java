// Stand-in for Create Aeronautics' sound events, written for this project's callers: the burner's and
// the steam vent's heat, each an entry holding its registered sound event.
package dev.eriksonn.aeronautics.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class AeroSoundEvents {
    public static final Entry HOT_AIR_BURNER_HEAT = new Entry("hot_air_burner_heat");
    public static final Entry STEAM_VENT_HEAT = new Entry("steam_vent_heat");

    private AeroSoundEvents() {
    }

    public static final class Entry {
        private final SoundEvent event;

        Entry(String name) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("aeronautics", name);
            event = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }

        public SoundEvent event() {
            return event;
        }
    }
}
