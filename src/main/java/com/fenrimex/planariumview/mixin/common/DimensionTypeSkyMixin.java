/*
 * Forces hasSkyLight to true for every dimension type whose special-effects id is ars_nouveau:jar.
 * All other dimension types keep their own flag.
 */
package com.fenrimex.planariumview.mixin.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dimension types using the jar's special effects always report sky light.
 */
@Mixin(DimensionType.class)
public abstract class DimensionTypeSkyMixin {
    /**
     * Built once and compared by value against each dimension type's effects id.
     */
    private static final ResourceLocation PLANARIUMVIEW_JAR = ResourceLocation.fromNamespaceAndPath("ars_nouveau",
            "jar");

    @Shadow
    public abstract ResourceLocation effectsLocation();

    @Inject(method = "hasSkyLight", at = @At("HEAD"), cancellable = true)
    private void planariumview$jarSky(final CallbackInfoReturnable<Boolean> callbackInfo) {
        // Calling equals on the constant means a null effects location simply fails the match
        // instead of throwing.
        if (PLANARIUMVIEW_JAR.equals(this.effectsLocation()))
            callbackInfo.setReturnValue(true);
    }
}
