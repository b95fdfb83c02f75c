// Stand-in for NeoForge's IClientFluidTypeExtensions, written for this project's callers: the
// textures of a fluid.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

/**
 * Fluids not tagged lava get water textures here, while NeoForge asks the fluid type's registered
 * extensions.
 */
public interface IClientFluidTypeExtensions {
    ResourceLocation getStillTexture();

    ResourceLocation getFlowingTexture();

    static IClientFluidTypeExtensions of(FluidState fluid) {
        String name = fluid.is(FluidTags.LAVA) ? "lava" : "water";
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.withDefaultNamespace("block/" + name + "_still");
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return ResourceLocation.withDefaultNamespace("block/" + name + "_flow");
            }
        };
    }
}
