// Stand-in for Minecraft's SpellParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class SpellParticle extends TextureSheetParticle {
    protected SpellParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // As the game's: the motion it is made with damped to a slow drift beside the mob, a little sideways at
        // random and up slower, rising through blocks as friction slows it.
        this.xd = (random.nextDouble() - 0.5) * 0.04;
        this.yd = Math.clamp(yd, -1.0, 1.0) * 0.02;
        this.zd = (random.nextDouble() - 0.5) * 0.04;
        this.friction = 0.96F;
        this.gravity = -0.1F;
        this.hasPhysics = false;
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
