// Stand-in for Dynamic Surroundings, written for this project's callers: one playing sound's
// processing: its acoustics worked out as it starts and again every few ticks while it plays.
package org.orecruncher.dsurround.runtime.audio;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

public class SourceContext {
    private final SoundInstance sound;
    private final WorldContext world;
    private final SourceAcoustics acoustics = new SourceAcoustics();
    float reverb;
    float occlusion;
    String tracedIn;

    public SourceContext(SoundInstance sound, WorldContext world) {
        this.sound = sound;
        this.world = world;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Vec3 getPosition() {
        return new Vec3(sound.getX(), sound.getY(), sound.getZ());
    }

    public void update() {
        world.update();
        updateImpl();
    }

    protected void updateImpl() {
        acoustics.calculate(world, this);
    }

    /** The sound, its reverb and occlusion, and the world they were traced in. */
    public String describe() {
        return String.format(java.util.Locale.ROOT, "%s reverb %.2f occlusion %.2f in %s", sound.getLocation(), reverb,
                occlusion, tracedIn);
    }
}
