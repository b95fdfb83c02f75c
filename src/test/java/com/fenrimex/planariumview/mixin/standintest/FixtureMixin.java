package com.fenrimex.planariumview.mixin.standintest;

import net.minecraft.standintest.Fixture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test mixin applied by the stand-in host's loader. */
@Mixin(Fixture.class)
public class FixtureMixin {
    @Inject(method = "get()Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private void planariumview$get(CallbackInfoReturnable<String> cir) {
        // A JDK call: Mixin reads the JDK class it names.
        cir.setReturnValue(String.valueOf("mod"));
    }
}
