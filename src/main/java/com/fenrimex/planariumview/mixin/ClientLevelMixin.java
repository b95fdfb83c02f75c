package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in the jar's sky effects, sky color and sky darkening while
 *  {@link SkySync} is active for this level. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    /**
     * Effects are gated by SkySync.isActive, while the sky color and darkening hooks below use
     * skyActive.
     */
    @Inject(method = "effects", at = @At("HEAD"), cancellable = true)
    private void planariumview$effects(CallbackInfoReturnable<DimensionSpecialEffects> cir) {
        if (SkySync.isActive((ClientLevel) (Object) this)) {
            cir.setReturnValue(SkySync.jarEffects());
        }
    }

    /** Sky color from {@link SkySync} while the jar sky is active. */
    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
    private void planariumview$skyColor(Vec3 pos, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        ClientLevel self = (ClientLevel) (Object) this;
        if (SkySync.skyActive(self)) cir.setReturnValue(SkySync.skyColor(self));
    }

    /** Vanilla's sky darkening formula, fed with the rain and thunder levels
     *  from {@link SkySync}. */
    @Inject(method = "getSkyDarken", at = @At("HEAD"), cancellable = true)
    private void planariumview$skyDarken(float partialTick, CallbackInfoReturnable<Float> cir) {
        ClientLevel self = (ClientLevel) (Object) this;
        if (!SkySync.skyActive(self)) return;
        float time = self.getTimeOfDay(partialTick);
        // Time 0 gives cos 1 and clamps to full brightness. Time 0.25 gives 0.2 after the flip.
        // Time 0.5 clamps to 0.
        float darken = 1.0F - (Mth.cos(time * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        darken = Mth.clamp(darken, 0.0F, 1.0F);
        darken = 1.0F - darken;
        // With levels in 0..1, full rain scales the value by 11/16, and full thunder by another
        // 11/16.
        darken *= 1.0F - SkySync.rainLevel(self) * 5.0F / 16.0F;
        darken *= 1.0F - SkySync.thunderLevel(self) * 5.0F / 16.0F;
        // Maps the 0..1 value onto 0.2..1.0: 0.2 at night and 1.0 at clear noon.
        cir.setReturnValue(darken * 0.8F + 0.2F);
    }
}
