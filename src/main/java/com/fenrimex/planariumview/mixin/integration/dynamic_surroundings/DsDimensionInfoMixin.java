package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pour une dimension de jarre, le niveau de la mer de DS devient le bas du
 * monde (ou une valeur très haute en sous-sol) quand l'ambiance extérieure est
 * active.
 */
@Mixin(targets = "org.orecruncher.dsurround.config.DimensionInfo", remap = false)
public abstract class DsDimensionInfoMixin {

    @Shadow
    protected int seaLevel;

    @Unique
    private boolean planariumview$jar;

    @Unique
    private int planariumview$bottom;

    @Inject(method = "<init>(Lnet/minecraft/world/level/Level;)V", at = @At("TAIL"), require = 0)
    private void planariumview$jarSeaLevel(Level world, CallbackInfo ci) {
        // Flags are set only for the jar dimension type. Other dimensions keep false, so every
        // check below leaves them alone. The bottom is captured once, at construction.
        if (world.dimensionTypeRegistration().is(ArsNouveau.DIMENSION_TYPE_KEY)) {
            this.planariumview$jar = true;
            this.planariumview$bottom = world.getMinBuildHeight();
        }
    }

    @Inject(method = "getSeaLevel", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$seaLevel(CallbackInfoReturnable<Integer> cir) {
        if (!this.planariumview$jar || !OutsideAmbience.active()) {
            return;
        }
        // Underground, 1000000 puts sea level above any buildable height. Otherwise the world
        // bottom puts it at or below every block.
        cir.setReturnValue(OutsideAmbience.underground() ? 1000000 : this.planariumview$bottom);
    }

    /**
     * Une jarre n'est jamais considérée comme toujours à l'extérieur quand
     * l'ambiance extérieure est active.
     */
    @Inject(method = "alwaysOutside", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$alwaysOutside(CallbackInfoReturnable<Boolean> cir) {
        if (this.planariumview$jar && OutsideAmbience.active()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Pas de particules météo de DS dans une jarre tant que le mod est activé.
     */
    @Inject(method = "particleWeather()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$particleWeather(CallbackInfoReturnable<Boolean> cir) {
        // Gated by Config.enabled() rather than the outside ambience, so particles stay off in a
        // jar even when the ambience is inactive.
        if (this.planariumview$jar && Config.enabled()) {
            cir.setReturnValue(false);
        }
    }
}
