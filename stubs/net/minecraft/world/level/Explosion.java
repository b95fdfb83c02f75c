// Stand-in for Minecraft's Explosion, written for this project's callers: an explosion's centre
// and the sound it makes.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Vec3 center;
    private final Holder<SoundEvent> explosionSound;

    public Explosion(Vec3 center, Holder<SoundEvent> explosionSound) {
        this.center = center;
        this.explosionSound = explosionSound;
    }

    public Vec3 center() {
        return center;
    }

    public Holder<SoundEvent> getExplosionSound() {
        return explosionSound;
    }
}
