package com.fenrimex.planariumview.mixin.client.entities;

import com.fenrimex.planariumview.client.scenery.entities.OutsideAquatic;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies a received {@link MobEnvironment} to an entity: the water, eye-in-water and on-ground
 *  flags are overwritten, and water-or-bubble queries are answered from the stored state. */
@Mixin(Entity.class)
public abstract class EntityEnvironmentMixin implements OutsideAquatic.EnvironmentCopy {

    @Shadow protected boolean wasTouchingWater;
    @Shadow protected boolean wasEyeInWater;
    @Shadow private boolean onGround;

    /**
     * Null until an environment is received. While null, isInWaterOrBubble runs the entity's own
     * check.
     */
    @Unique
    private MobEnvironment planariumview$environment;

    /**
     * A null state is stored first and then throws on the first flag read.
     */
    @Override
    public void planariumview$environment(MobEnvironment state) {
        planariumview$environment = state;
        // These are plain field writes, so anything that later updates these fields replaces them.
        // Only isInWaterOrBubble keeps reading the stored state.
        wasTouchingWater = state.inWater();
        wasEyeInWater = state.underwater();
        onGround = state.onGround();
    }

    /** Once an environment has been set, answer from it instead of the entity's own check. */
    @Inject(method = "isInWaterOrBubble", at = @At("HEAD"), cancellable = true)
    private void planariumview$waterOrBubble(CallbackInfoReturnable<Boolean> cir) {
        if (planariumview$environment != null) cir.setReturnValue(planariumview$environment.waterOrBubble());
    }
}
