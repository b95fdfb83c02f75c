package com.fenrimex.planariumview.mixin.client.entities;

import com.fenrimex.planariumview.client.scenery.entities.GiantEntities;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While a copy is being rendered, its bed orientation comes from {@link GiantEntities} instead of
 *  the local world. */
@Mixin(LivingEntity.class)
public abstract class CopyBedMixin {

    @Inject(method = "getBedOrientation", at = @At("HEAD"), cancellable = true)
    private void planariumview$copyBed(CallbackInfoReturnable<Direction> cir) {
        // The cast goes through Object because the mixin class is not a LivingEntity subtype at
        // compile time.
        LivingEntity self = (LivingEntity) (Object) this;
        // The check runs on every call. At any other time the same entity answers from its own
        // state.
        if (GiantEntities.renderingCopy(self))
            cir.setReturnValue(GiantEntities.bedOrientation(self));
    }
}
