/*
 * Three hooks into Ambient Sounds' TerrainEnvironment hand decisions to AmbientSoundsCompat. The
 * compat layer decides whether analyzeHeight runs at all. It also chooses which level and origin
 * position the AirPocketScanner constructor receives in analyzeAirPocket. Each hook uses require =
 * 0, so an absent target leaves the original behaviour.
 */
package com.fenrimex.planariumview.mixin.integration.ambient_sounds;

import com.fenrimex.planariumview.integration.ambient_sounds.AmbientSoundsCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the compat layer skip the height analysis and choose the level and origin of the air-pocket scan.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.TerrainEnvironment", remap = false)
public abstract class AsTerrainMixin {
    @Inject(method = "analyzeHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$outsideHeight(final CallbackInfo callbackInfo) {
        // The terrain environment itself is passed. A true result cancels the height analysis
        // before its body runs, and false lets it proceed.
        if (AmbientSoundsCompat.terrainHeight(this)) callbackInfo.cancel();
    }

    /**
     * Index 1 is the Level parameter of the scanner constructor; index 0 is the engine.
     */
    @ModifyArg(method = "analyzeAirPocket", at = @At(value = "INVOKE",
            target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;<init>(Lteam/creative/ambientsounds/engine/AmbientEngine;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ljava/util/function/Consumer;)V"),
            index = 1, require = 0)
    private Level planariumview$scanLevel(final Level level) {
        // Whatever level this returns is the one the scanner walks.
        return AmbientSoundsCompat.scanLevel(level);
    }

    /**
     * Index 2 is the BlockPos origin parameter of the same constructor call.
     */
    @ModifyArg(method = "analyzeAirPocket", at = @At(value = "INVOKE",
            target = "Lteam/creative/ambientsounds/environment/pocket/AirPocketScanner;<init>(Lteam/creative/ambientsounds/engine/AmbientEngine;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ljava/util/function/Consumer;)V"),
            index = 2, require = 0)
    private BlockPos planariumview$scanOrigin(final BlockPos pos) {
        // The original position is passed in, so returning it unchanged keeps the vanilla origin.
        return AmbientSoundsCompat.scanOrigin(pos);
    }
}
