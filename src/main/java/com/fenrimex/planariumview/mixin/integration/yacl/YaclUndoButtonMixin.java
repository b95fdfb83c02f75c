/*
 * Targets YACL's category tab and runs one layout routine after construction, after every
 * updateButtons and after doLayout, so the layout is reapplied each time YACL rearranges the
 * buttons. For this mod's config it hides and disables the undo button, moves the reset button
 * onto the save button's x position and width, and gives it a translated tooltip. At the head of
 * updateButtons it also applies pending values through ConfigScreen before the buttons refresh.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Masque le bouton « Annuler les changements » et place le bouton de
 * réinitialisation à la position et à la largeur de « Terminer ». Hors
 * config, intact. */
@Mixin(targets = "dev.isxander.yacl3.gui.YACLScreen$CategoryTab", remap = false)
public abstract class YaclUndoButtonMixin {

    @Shadow
    @Final
    private YACLScreen screen;

    @Shadow
    @Final
    public Button saveFinishedButton;

    @Shadow
    @Final
    public Button cancelResetButton;

    @Shadow
    @Final
    public Button undoButton;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void planariumview$hideUndo(CallbackInfo ci) {
        // Runs once the constructor has returned, after the shadowed buttons have been assigned.
        planariumview$layout();
    }

    @Inject(method = "updateButtons", at = @At("HEAD"), require = 0)
    private void planariumview$applyPending(CallbackInfo ci) {
        // Unlike the layout routine, this has no isOurs test: the config of every non-null screen
        // is passed to applyPending.
        if (this.screen != null) {
            ConfigScreen.applyPending(this.screen.config);
        }
    }

    @Inject(method = "updateButtons", at = @At("TAIL"), require = 0)
    private void planariumview$hideUndoUpdate(CallbackInfo ci) {
        // At TAIL the hidden state is reapplied after updateButtons has finished its own changes.
        planariumview$layout();
    }

    @Inject(method = "doLayout", at = @At("TAIL"), require = 0)
    private void planariumview$hideUndoLayout(CallbackInfo ci) {
        planariumview$layout();
    }

    private void planariumview$layout() {
        // Leaves screens of other configs untouched, and skips tabs whose undo button was not
        // created.
        if (this.screen == null || !ConfigScreen.isOurs(this.screen.config)) return;
        if (this.undoButton == null) return;
        this.undoButton.visible = false;
        this.undoButton.active = false;
        // Copying both x and width puts the reset button exactly where the save button sits
        // horizontally; its vertical position is left as it was.
        this.cancelResetButton.setX(this.saveFinishedButton.getX());
        this.cancelResetButton.setWidth(this.saveFinishedButton.getWidth());
        this.cancelResetButton.setTooltip(Tooltip.create(
                Component.translatable("planariumview.config.reset.tooltip")));
    }
}
