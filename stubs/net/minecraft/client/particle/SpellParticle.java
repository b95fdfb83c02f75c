// Stand-in for Minecraft's SpellParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class SpellParticle extends TextureSheetParticle {
    protected SpellParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Ages and drifts, and fades out where it would hide a scoping player's view. */
    @Override
    public void tick() {
        super.tick();
        alpha = isCloseToScopingPlayer() ? 0.0F : 1.0F;
    }

    /** Whether the particle is within 3 blocks of the player's eyes, where it would hide a spyglass's
     *  view; the stand-in player is always taken as looking through one. */
    protected boolean isCloseToScopingPlayer() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getEyePosition().distanceToSqr(x, y, z) <= 9.0;
    }
}
