// Stand-in for Minecraft's WalkAnimationState, written for this project's callers: the speed and
// position of a walking animation.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the speed toward the target and advances the position by it. */
    public void update(float targetSpeed, float easing) {
        speedOld = speed;
        speed += (targetSpeed - speed) * easing;
        position += speed;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
