// Stand-in for Minecraft's Warden (a mob), written for this project's callers.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Extends LivingEntity here, whereas Minecraft's Warden extends Monster.
 */
public class Warden extends LivingEntity {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    public final AnimationState attackAnimationState = new AnimationState();
    public final AnimationState sonicBoomAnimationState = new AnimationState();
}
