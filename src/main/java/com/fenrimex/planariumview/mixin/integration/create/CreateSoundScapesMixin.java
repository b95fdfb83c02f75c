package com.fenrimex.planariumview.mixin.integration.create;

import com.fenrimex.planariumview.client.sound.MachineSounds;
import com.fenrimex.planariumview.integration.create.CreateCopies;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While the copies are ticking, Create's {@code SoundScapes.play} is recorded
 *  as a group in {@link MachineSounds#group} instead of being played. The mixin
 *  is {@code @Pseudo} with {@code require = 0}, so it is skipped without Create. */
@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.sound.SoundScapes", remap = false)
public abstract class CreateSoundScapesMixin {

    @Inject(method = "play", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$preview(@Coerce Object group, BlockPos pos, float pitch, CallbackInfo ci) {
        // Outside the copies' tick, Create's play runs unchanged.
        if (CreateCopies.ticking()) {
            MachineSounds.group(group, pos, pitch);
            // The group is recorded first, then cancelled, so it is kept but never played here.
            ci.cancel();
        }
    }
}
