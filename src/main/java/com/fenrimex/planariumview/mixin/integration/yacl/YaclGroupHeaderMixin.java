/*
 * Changes how YACL's group separator rows draw on Planarium's config screen by redirecting two
 * calls inside renderContent. Each redirect first asks planariumview$ours, which reads the
 * shadowed screen field. On other screens the button renders normally and the label stays centred.
 * The shadowed outer list gives the row width for the dark band, and the shadowed expand button
 * gives the position where the title starts.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.gui.LowProfileButtonWidget;
import dev.isxander.yacl3.gui.OptionListWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Category header adjustments inside the YACL list on Planarium's screen: a
 * dark band behind the expand/collapse row, and the group title left-aligned
 * after the toggle.
 */
@Mixin(value = OptionListWidget.GroupSeparatorEntry.class, remap = false)
public abstract class YaclGroupHeaderMixin {

    /**
     * These shadow the entry's own fields and its enclosing OptionListWidget; this$0 is the inner
     * class's synthetic reference to its outer instance.
     */
    @Shadow @Final protected LowProfileButtonWidget expandMinimizeButton;
    @Shadow @Final protected Screen screen;
    @Shadow @Final OptionListWidget this$0;

    /**
     * True when the entry's screen is a YACLScreen holding a config that ConfigScreen.isOurs
     * accepts.
     */
    private boolean planariumview$ours() {
        return screen instanceof YACLScreen yacl && ConfigScreen.isOurs(yacl.config);
    }

    @Redirect(
            method = "renderContent",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Ldev/isxander/yacl3/gui/LowProfileButtonWidget;render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"),
            require = 0)
    private void planariumview$bar(LowProfileButtonWidget button, GuiGraphics graphics, int mouseX,
            int mouseY, float delta) {
        if (planariumview$ours()) {
            int x = button.getX();
            int y = button.getY();
            // The band starts at the toggle button's corner and spans the list's full row width
            // and the button's height. It is drawn before the button, so the button sits on top of
            // it.
            graphics.fill(x, y, x + this$0.getRowWidth(), y + button.getHeight(), 0x66000000);
        }
        // The original render call is always made, so the toggle still draws on every screen.
        button.render(graphics, mouseX, mouseY, delta);
    }

    @Redirect(
            method = "renderContent",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/gui/components/MultiLineLabel;renderCentered(Lnet/minecraft/client/gui/GuiGraphics;II)V"),
            require = 0)
    private void planariumview$leftName(MultiLineLabel label, GuiGraphics graphics, int centerX,
            int y) {
        // On other screens the original centred call is made again with the same arguments.
        if (!planariumview$ours()) {
            label.renderCentered(graphics, centerX, y);
            return;
        }
        LowProfileButtonWidget button = expandMinimizeButton;
        // Title x is the toggle's right edge plus 6, so a button at x 20 with width 20 puts the
        // text at 46. The centre x from the original call is ignored; 9 is the line spacing and
        // 0xFFFFFFFF the colour.
        label.renderLeftAligned(
                graphics, button.getX() + button.getWidth() + 6, y, 9, 0xFFFFFFFF);
    }
}
