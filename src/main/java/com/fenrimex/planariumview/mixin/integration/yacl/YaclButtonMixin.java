/*
 * Replaces YACL's button rectangle on Planarium's own config screen and leaves every other YACL
 * screen untouched.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.gui.AbstractWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Translucent button chrome on Planarium's config screen: a plain fill with a
 * one-pixel outline replaces YACL's button rectangle.
 */
@Mixin(value = AbstractWidget.class, remap = false)
public abstract class YaclButtonMixin {

    private static final int FILL = 0x6B000000;

    private static final int OUTLINE_HOVER = 0xFFFFFFFF;

    private static final int OUTLINE_OFF = 0xFFA0A0A0;

    @Inject(method = "drawButtonRect", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$translucent(GuiGraphics graphics, int x1, int y1, int x2, int y2,
            boolean hovered, boolean enabled, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Proceeds only when the current screen is a YACLScreen whose config ConfigScreen.isOurs
        // accepts; otherwise the original drawButtonRect runs.
        if (!(mc.screen instanceof YACLScreen yacl)
                || !ConfigScreen.isOurs(yacl.config)) {
            return;
        }

        // Cancelled before drawing, so YACL's own rectangle never appears under the replacement.
        ci.cancel();

        // Corners may arrive in either order: with x1 50 and x2 10 the fill still spans 10 to 50.
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        graphics.fill(left, top, right, bottom, FILL);

        // Zero acts as "no outline": disabled buttons get OUTLINE_OFF, hovered enabled ones get
        // OUTLINE_HOVER, and an enabled button that is not hovered gets only the fill.
        int outline = !enabled ? OUTLINE_OFF : hovered ? OUTLINE_HOVER : 0;
        if (outline != 0) {
            // Four strips one pixel thick along the top, bottom, left and right edges, all inside
            // the filled area.
            graphics.fill(left, top, right, top + 1, outline);
            graphics.fill(left, bottom - 1, right, bottom, outline);
            graphics.fill(left, top, left + 1, bottom, outline);
            graphics.fill(right - 1, top, right, bottom, outline);
        }
    }
}
