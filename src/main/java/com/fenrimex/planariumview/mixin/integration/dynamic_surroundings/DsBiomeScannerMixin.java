/*
 * Makes the DS biome scanner see the outside world while the outside ambience is active. Biome
 * lookups in tick and resolveBiome use the outside biome holder when there is one. The
 * eye-in-water test also passes when outside water covers the player's eyes, and the surveyed
 * biome is cleared through reflection whenever that outside-water state flips. After resolveBiome,
 * an altitude biome may replace the result when the player is outside, not underground and not
 * sheltered. Reflection failures are swallowed, leaving the scanner's own behaviour in place.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsAltitude;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Le scanner de biome de DS utilise la biome extérieure, considère le joueur
 * immergé quand l'eau extérieure le couvre, et relance son relevé à chaque
 * entrée ou sortie de cette eau.
 */
@Mixin(targets = "org.orecruncher.dsurround.processing.scanner.BiomeScanner", remap = false)
public abstract class DsBiomeScannerMixin {

    /**
     * Last submersion state seen by tick. It starts false, so the first tick with the player under
     * outside water counts as a change.
     */
    private boolean planariumview$outsideWater;

    private static boolean planariumview$submerged() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && OutsideAmbience.active()
                && OutsideFluidView.fogAt(player.getEyePosition()) == FogType.WATER;
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void planariumview$rescanOnImmersion(long tickCount, CallbackInfo ci) {
        boolean water = planariumview$submerged();
        if (water == planariumview$outsideWater) {
            return;
        }
        // Stored before the reflective clear, so a failing clear is not retried every tick; the
        // next attempt comes only on the next flip.
        planariumview$outsideWater = water;
        // Vider la biome relevée force DS à refaire le relevé.
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses; a missing
            // field throws and is ignored.
            Field field = this.getClass().getDeclaredField("surveyedBiome");
            field.setAccessible(true);
            field.set(this, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * L'œil compte aussi comme dans l'eau quand l'eau extérieure le couvre.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;isEyeInFluid(Lnet/minecraft/tags/TagKey;)Z"),
            require = 0
    )
    private boolean planariumview$eyeInWater(Player player, TagKey<Fluid> fluid) {
        // The real fluid test runs first. Outside water is added only for the water tag, so a lava
        // check, for example, still uses the real fluid alone.
        return player.isEyeInFluid(fluid)
                || (fluid == FluidTags.WATER && planariumview$submerged());
    }

    @Redirect(
            method = {"tick", "resolveBiome"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/BiomeManager;getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),
            require = 0
    )
    private Holder<Biome> planariumview$outsideBiome(BiomeManager manager, BlockPos pos) {
        Holder<Biome> outside = OutsideAmbience.biomeHolder();
        // A null holder means there is no outside biome, so the real lookup at pos runs.
        return outside != null ? outside : manager.getBiome(pos);
    }

    /**
     * À l'extérieur, à découvert et hors sous-sol, la biome synthétique
     * d'altitude donnée par {@link DsAltitude} remplace le résultat, sauf si
     * celui-ci est une grotte.
     */
    @Inject(method = "resolveBiome", at = @At("RETURN"), cancellable = true, require = 0)
    private void planariumview$altitude(BiomeManager access, BlockPos pos,
                                        CallbackInfoReturnable<Object> cir) {
        if (!OutsideAmbience.active() || OutsideAmbience.underground() || OutsideAmbience.sheltered()) {
            return;
        }
        String synthetic = DsAltitude.altitudeBiome();
        if (synthetic == null) {
            return;
        }
        try {
            Object info = cir.getReturnValue();
            // A cave result is kept; this is checked by calling isCave reflectively on the
            // returned info.
            if (info != null && (boolean) info.getClass().getMethod("isCave").invoke(info)) {
                return;
            }

            Field field = this.getClass().getDeclaredField("biomeLibrary");
            field.setAccessible(true);
            Object library = field.get(this);
            Class<?> syntheticBiome = Class.forName("org.orecruncher.dsurround.config.SyntheticBiome");
            // The altitude biome name is read as a static field of the synthetic biome class. An
            // unknown name throws and leaves the result unchanged.
            Object biome = syntheticBiome.getField(synthetic).get(null);
            Object altitudeInfo = library.getClass().getMethod("getBiomeInfo", syntheticBiome).invoke(library, biome);
            // A null from getBiomeInfo also keeps the original result.
            if (altitudeInfo != null) {
                cir.setReturnValue(altitudeInfo);
            }
        } catch (Throwable ignored) {
        }
    }
}
