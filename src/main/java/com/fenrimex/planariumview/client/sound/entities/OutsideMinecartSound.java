package com.fenrimex.planariumview.client.sound.entities;

import com.fenrimex.planariumview.client.sound.OutsideSoundClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

// Looping minecart riding sound for a cart seen from outside. It is non-attenuated and re-placed
// every tick through the shared outside playback placement.
public final class OutsideMinecartSound extends AbstractTickableSoundInstance {
    /**
     * This field is volatile so a position written by update is visible to place. place reads it
     * once, so x, y and z always come from the same vector.
     */
    private volatile Vec3 outsidePosition;

    public OutsideMinecartSound(final Vec3 outsidePosition, final float volume) {
        super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        looping = true;
        delay = 0;
        attenuation = SoundInstance.Attenuation.NONE;
        // The sound is placed at once, so the position is valid before the first tick.
        update(outsidePosition, volume);
    }

    /**
     * The cart's rolling-noise volume from its speed, damped by its distance to the scene centre
     * (0.5, 0.5, 0.5) over the sound's range. Invalid or too-low speeds and non-finite positions give 0.
     */
    public static float volume(final double delta, final Vec3 relative) {
        // Speed is capped at 0.5. For example, delta 1.0 gives base 0.5 * 0.7 = 0.35, and at the
        // scene centre that becomes 0.35 * 0.6 = 0.21.
        if (!Double.isFinite(delta) || delta < 0.01 || !Double.isFinite(relative.lengthSqr())) return 0.0F;
        final float base = (float) Math.min(delta, 0.5) * 0.7F;
        final double distance = relative.distanceTo(new Vec3(0.5, 0.5, 0.5));
        // Beyond the sound's range the factor clamps to 0 instead of going negative.
        final float proximity = (float) Math.max(0.0, 1.0 - distance / SoundEvents.MINECART_RIDING.getRange(base));
        return base * proximity * OutsideSoundClient.AMBIENCE_VOLUME;
    }

    public void update(final Vec3 outside, final float newVolume) {
        outsidePosition = outside;
        volume = newVolume;
        place();
    }

    public Vec3 outsidePosition() {
        return outsidePosition;
    }

    private void place() {
        final Vec3 position = outsidePosition;
        final Vec3 playback = OutsideSoundClient.playbackPosition(position.x, position.y, position.z);
        x = playback.x;
        y = playback.y;
        z = playback.z;
    }

    @Override
    public void tick() {
        place(); // the camera or cart may have moved: re-place the sound
    }

    /** Stops this cart sound and removes it from the sound manager. */
    public void end() {
        // Marks the instance stopped and also removes it from the manager at once, rather than
        // waiting for the manager to notice.
        stop();
        Minecraft.getInstance().getSoundManager().stop(this);
    }
}
