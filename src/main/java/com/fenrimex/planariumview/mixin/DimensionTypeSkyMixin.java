/*
 * Forces hasSkyLight to true for any dimension type whose effects location is ars_nouveau:jar. The
 * shadowed effectsLocation() is compared against a constant key at the getter's head, and other
 * types fall through to the vanilla getter.
 */
package com.fenrimex.planariumview.mixin;

import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Dimension types using the {@code ars_nouveau:jar} effects always report sky
 *  light. */
@Mixin(DimensionType.class)
public abstract class DimensionTypeSkyMixin {

    /**
     * Built once, and equals is called on this constant, so a null effects location simply fails
     * the match.
     */
    private static final net.minecraft.resources.ResourceLocation PLANARIUMVIEW_JAR =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar");

    @Shadow
    public abstract net.minecraft.resources.ResourceLocation effectsLocation();

    @Inject(method = "hasSkyLight", at = @At("HEAD"), cancellable = true)
    private void planariumview$jarSky(CallbackInfoReturnable<Boolean> cir) {
        if (PLANARIUMVIEW_JAR.equals(effectsLocation())) cir.setReturnValue(true);
    }
}
