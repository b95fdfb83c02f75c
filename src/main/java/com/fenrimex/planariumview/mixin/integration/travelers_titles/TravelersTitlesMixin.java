/*
 * Swaps the title Travelers' Titles is about to display for SkySync's jar title. This happens only
 * when Config is enabled, the incoming title reads exactly ??? and the client level has the Ars
 * Nouveau dimension type.
 */
package com.fenrimex.planariumview.mixin.integration.travelers_titles;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.yungnickyoung.minecraft.travelerstitles.render.TitleRenderer", remap = false)
public abstract class TravelersTitlesMixin {

    @ModifyVariable(method = "displayTitle", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private Component planariumview$jarTitle(Component title) {
        // A null title or any other text passes through unchanged; the match is on the rendered
        // string, compared literally.
        if (title == null || !Config.enabled() || !"???".equals(title.getString())) {
            return title;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // The title is also returned unchanged when no client level is loaded.
        if (level == null
                || !level.dimensionTypeRegistration().is(ArsNouveau.DIMENSION_TYPE_KEY)) {
            return title;
        }
        return SkySync.jarTitle(level);
    }
}
