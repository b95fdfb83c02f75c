// Stand-in for NeoForge's DimensionSpecialEffectsManager, written for this project's callers: the
// client's special effects (sky, clouds and their height) by a dimension type's effects id. The
// game's own are the overworld's; an id with no effects of its own gets the overworld's, as in the game.
package net.neoforged.neoforge.client;

import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;

public final class DimensionSpecialEffectsManager {
    private static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects.OverworldEffects();
    private static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS =
            Map.of(ResourceLocation.withDefaultNamespace("overworld"), OVERWORLD);

    private DimensionSpecialEffectsManager() {
    }

    public static DimensionSpecialEffects getForType(ResourceLocation type) {
        return EFFECTS.getOrDefault(type, OVERWORLD);
    }
}
