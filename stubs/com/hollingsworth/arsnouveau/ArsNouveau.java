// Stand-in for Ars Nouveau's main class, written for this project's callers: the key of the
// Planarium pockets' dimension type.
package com.hollingsworth.arsnouveau;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

public class ArsNouveau {
    public static final ResourceKey<DimensionType> DIMENSION_TYPE_KEY =
            ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar"));
}
