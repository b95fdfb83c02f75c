// Stand-in for Minecraft's Fluids, written for this project's callers: the game's fluids, in the
// fluid registry (where their tags are bound).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final FlowingFluid WATER = register("water", new WaterFluid(true));
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid(false));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
