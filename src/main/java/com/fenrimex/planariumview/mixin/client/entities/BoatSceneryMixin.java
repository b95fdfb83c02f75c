package com.fenrimex.planariumview.mixin.client.entities;

import com.fenrimex.planariumview.client.scenery.entities.OutsideVehicles;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a displayed boat copy answer paddle, bubble and underwater queries with values handed in
 *  from outside. Once visuals have been set, those getters return the copied values. */
@Mixin(Boat.class)
public abstract class BoatSceneryMixin implements OutsideVehicles.BoatVisuals {

    /**
     * False until visuals are set, and nothing here sets it back. While false, every hook below
     * falls through to the boat's own result.
     */
    @Unique private boolean planariumview$copy;
    @Unique private float planariumview$left;
    @Unique private float planariumview$right;
    @Unique private float planariumview$bubble;
    @Unique private boolean planariumview$underwater;

    @Override
    public void planariumview$visuals(float left, float right, float bubble, boolean underwater) {
        // Later calls only replace the copied values. The flag stays set.
        planariumview$copy = true;
        planariumview$left = left;
        planariumview$right = right;
        planariumview$bubble = bubble;
        planariumview$underwater = underwater;
    }

    @Inject(method = "getRowingTime", at = @At("HEAD"), cancellable = true)
    private void planariumview$rowing(int paddle, float partialTick, CallbackInfoReturnable<Float> cir) {
        // Paddle 0 reads the left value. Every other index, including out-of-range ones, reads the
        // right value. partialTick is ignored, so the copied angle is not interpolated.
        if (planariumview$copy)
            cir.setReturnValue(paddle == 0 ? planariumview$left : planariumview$right);
    }

    @Inject(method = "getBubbleAngle", at = @At("HEAD"), cancellable = true)
    private void planariumview$bubbles(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (planariumview$copy) cir.setReturnValue(planariumview$bubble);
    }

    /** For a copy, the underwater state comes from the copied values rather than the local world. */
    @Inject(method = "isUnderWater", at = @At("HEAD"), cancellable = true)
    private void planariumview$waterMask(CallbackInfoReturnable<Boolean> cir) {
        if (planariumview$copy) cir.setReturnValue(planariumview$underwater);
    }
}
