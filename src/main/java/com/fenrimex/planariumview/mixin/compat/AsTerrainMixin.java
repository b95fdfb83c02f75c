/*
 * Routes two steps of the ambient-sound terrain analysis through AmbientSoundsCompat. The height
 * analysis is cancelled when the compat reports that it supplies an outside value. The air-pocket
 * scanner is built with a level and an origin that the compat may swap. Both argument hooks target
 * the same scanner constructor: index 1 is its Level parameter and index 2 its BlockPos, while
 * index 0, the engine, is left as is.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.compat.AmbientSoundsCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * L'analyse de hauteur peut être remplacée par la valeur extérieure, et le
 * scanner de poches d'air reçoit le niveau et l'origine choisis par
 * {@link AmbientSoundsCompat}.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.TerrainEnvironment", remap = false)
public abstract class AsTerrainMixin {

    @Inject(method = "analyzeHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$outsideHeight(CallbackInfo ci) {
        // When this returns true, the original height analysis does not run at all.
        if (AmbientSoundsCompat.terrainHeight(this)) {
            ci.cancel();
        }
    }

    @ModifyArg(method = "analyzeAirPocket",
            at = @At(value = "INVOKE",
                    target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;<init>(Lteam/creative/ambientsounds/engine/AmbientEngine;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ljava/util/function/Consumer;)V"),
            index = 1, require = 0)
    private Level planariumview$scanLevel(Level level) {
        return AmbientSoundsCompat.scanLevel(level);
    }

    @ModifyArg(method = "analyzeAirPocket",
            at = @At(value = "INVOKE",
                    target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;<init>(Lteam/creative/ambientsounds/engine/AmbientEngine;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ljava/util/function/Consumer;)V"),
            index = 2, require = 0)
    private BlockPos planariumview$scanOrigin(BlockPos pos) {
        // The origin is swapped apart from the level, so the two compat calls must agree for the
        // scan to start inside the chosen level.
        return AmbientSoundsCompat.scanOrigin(pos);
    }
}
