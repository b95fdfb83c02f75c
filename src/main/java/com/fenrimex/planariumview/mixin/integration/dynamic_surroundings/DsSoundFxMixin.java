/*
 * Substitutes Dynamic Surroundings' acoustic inputs with scenery values while SceneryReverb has a
 * current context. It changes the world, the block source, the listener eye position and the sound
 * source position read by the reverb and occlusion calculations. Each hook reads
 * SceneryReverb.current() at the moment the value is read. A null context leaves every value
 * unchanged, so ordinary sounds are untouched. The context is opened and closed around
 * SourceContext.updateImpl by the scope wrapper in DsSourceContextMixin.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.fenrimex.planariumview.client.scenery.SceneryReverb;
import com.fenrimex.planariumview.core.diagnostics.Alternative;
import com.fenrimex.planariumview.core.diagnostics.ExpectIn;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {
        "org.orecruncher.dsurround.runtime.audio.SoundFXUtils",
        "org.orecruncher.dsurround.runtime.audio.SourceAcoustics"
}, remap = false)
public abstract class DsSoundFxMixin {

    // Rewrites each read of WorldContext.world inside the listed methods, so ray traces query the
    // scenery level.
    @ModifyExpressionValue(method = {"calculate", "traceReverb", "calculateOcclusion"},
            at = @At(value = "FIELD", target = "Lorg/orecruncher/dsurround/runtime/audio/WorldContext;world:Lnet/minecraft/world/level/Level;"),
            require = 0)
    @Alternative("ds_fx_world")
    private Level planariumview$sceneryWorld(Level original) {
        // The context is looked up on every field read and is not cached, so it follows whichever
        // scope is currently open.
        SceneryReverb.Context context = SceneryReverb.current();
        return context != null ? context.world() : original;
    }

    // Replaces block lookups as well, so reverb and occlusion traces read blocks from the same
    // scenery world.
    @ModifyExpressionValue(method = {"calculate", "traceReverb", "calculateOcclusion"},
            at = @At(value = "FIELD", target = "Lorg/orecruncher/dsurround/runtime/audio/WorldContext;blocks:Lnet/minecraft/world/level/BlockGetter;"),
            require = 0)
    @Alternative("ds_fx_blocks")
    @ExpectIn("org.orecruncher.dsurround.runtime.audio.SourceAcoustics")
    private BlockGetter planariumview$sceneryBlocks(BlockGetter original) {
        SceneryReverb.Context context = SceneryReverb.current();
        // A Level is a BlockGetter, so the scenery world doubles as the block source.
        return context != null ? context.world() : original;
    }

    /**
     * While a scenery sound is being processed, the listener's eye position is replaced by the
     * scenery context's listener.
     */
    @ModifyExpressionValue(method = {"calculate", "traceReverb"},
            at = @At(value = "FIELD", target = "Lorg/orecruncher/dsurround/runtime/audio/WorldContext;playerEyePosition:Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    @Alternative("ds_fx_listener")
    private Vec3 planariumview$sceneryListener(Vec3 original) {
        // Only calculate and traceReverb are hooked, so calculateOcclusion keeps the real eye
        // position.
        SceneryReverb.Context context = SceneryReverb.current();
        return context != null ? context.listener() : original;
    }

    /**
     * While a scenery sound is being processed, the source position is replaced by the scenery
     * context's source.
     */
    @ModifyExpressionValue(method = "calculate",
            at = @At(value = "INVOKE", target = "Lorg/orecruncher/dsurround/runtime/audio/SourceContext;getPosition()Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    @Alternative("ds_fx_source")
    private Vec3 planariumview$scenerySource(Vec3 original) {
        // Hooks the getPosition call in calculate only.
        SceneryReverb.Context context = SceneryReverb.current();
        return context != null ? context.source() : original;
    }

}
