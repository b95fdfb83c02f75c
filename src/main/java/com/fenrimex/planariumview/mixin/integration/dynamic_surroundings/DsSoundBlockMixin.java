package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.config.Config;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets our synthesized scenery through Dynamic Surroundings' sound filter. */
@Mixin(targets = "org.orecruncher.dsurround.sound.SoundInstanceHandler", remap = false)
public abstract class DsSoundBlockMixin {

    /**
     * The water ambient sound is matched by its location, so it stays subject to the normal
     * filter.
     */
    @Unique
    private static final ResourceLocation WATER_AMBIENT =
            ResourceLocation.withDefaultNamespace("block.water.ambient");

    /**
     * While outside ambience is enabled, scenery sounds are never blocked, except the water
     * ambient loop, which stays subject to Dynamic Surroundings' own filter.
     */
    @Inject(method = "shouldBlockSoundPlay", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$letSceneryThrough(SoundInstance sound, CallbackInfoReturnable<Boolean> cir) {
        // Returning false unblocks the sound. Any other case falls through to Dynamic
        // Surroundings' own decision.
        if (Config.outsideAmbience()
                && OutsideSoundClient.isScenery(sound)
                && !WATER_AMBIENT.equals(sound.getLocation()))
            cir.setReturnValue(false);
    }
}
