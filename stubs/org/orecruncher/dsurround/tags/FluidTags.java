// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's fluid tags (the
// fluids rain ripples on).
package org.orecruncher.dsurround.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER_RIPPLES =
            TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("dsurround", "water_ripples"));

    private FluidTags() {
    }
}
