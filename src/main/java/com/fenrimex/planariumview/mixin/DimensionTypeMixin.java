package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers time of day and moon phase from {@link SkySync} while the jar sky is
 *  active in the current client level of this dimension type; every other
 *  dimension type is untouched. */
@Mixin(DimensionType.class)
public abstract class DimensionTypeMixin {

    /** The jar's synced level while the jar sky is ours to override, else null. */
    private static net.minecraft.client.multiplayer.ClientLevel planariumview$level(Object self) {
        // Off the render thread the override falls through to vanilla.
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) return null;
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        // Matched by identity against the current client level's type, so any other DimensionType
        // instance gets vanilla answers.
        return (level != null && level.dimensionType() == self && SkySync.skyActive(level)) ? level : null;
    }

    @Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
    private void planariumview$timeOfDay(long dayTime, CallbackInfoReturnable<Float> cir) {
        // this is passed as Object because the mixin class is not a DimensionType at compile time.
        net.minecraft.client.multiplayer.ClientLevel level = planariumview$level(this);
        // The dayTime argument is ignored; the value comes from SkySync for the synced level.
        if (level != null) cir.setReturnValue(SkySync.timeOfDay(level));
    }

    @Inject(method = "moonPhase", at = @At("HEAD"), cancellable = true)
    private void planariumview$moonPhase(long dayTime, CallbackInfoReturnable<Integer> cir) {
        net.minecraft.client.multiplayer.ClientLevel level = planariumview$level(this);
        if (level != null) cir.setReturnValue(SkySync.moonPhase(level));
    }

    /* Inside the weather scope, the fixed time is SkySync's vanilla tick count.
     * require = 0: the target may be absent. */
    @Inject(method = "fixedTime", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$fixedTime(CallbackInfoReturnable<java.util.OptionalLong> cir) {
        // Even while the jar sky is active, fixedTime falls through to vanilla outside the weather
        // scope.
        net.minecraft.client.multiplayer.ClientLevel level = planariumview$level(this);
        if (level != null && SkySync.inWeatherScope(level)) {
            // The result is always present inside the scope, so callers treat the time as fixed.
            cir.setReturnValue(java.util.OptionalLong.of(SkySync.vanillaTicks(level)));
        }
    }
}
