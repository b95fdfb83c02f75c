// Stand-in for Minecraft's Sheep (a mob), written for this project's callers: it eats grass now and
// then (its head bowed to the ground for 40 ticks), else it wanders.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.EatBlockGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.Level;

public class Sheep extends AgeableMob {
    /** Ticks left of eating grass. */
    private int eatAnimationTick;
    private final EatBlockGoal eatBlockGoal = new EatBlockGoal(this);

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        goals.add(eatBlockGoal);
        goals.add(new RandomStrollGoal(this));
    }

    /** On the server the eating follows the goal's count. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) eatAnimationTick = eatBlockGoal.getEatAnimationTick();
        else eatAnimationTick = Math.max(0, eatAnimationTick - 1);
    }

    /** Event 10: the sheep starts eating. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 10) eatAnimationTick = 40;
        else super.handleEntityEvent(id);
    }

    /** How far the head is lowered to the grass (0 to 1), as the sheep's model reads it. */
    public float getHeadEatPositionScale(float partialTick) {
        if (eatAnimationTick <= 0) return 0.0F;
        if (eatAnimationTick >= 4 && eatAnimationTick <= 36) return 1.0F;
        return eatAnimationTick < 4 ? (eatAnimationTick - partialTick) / 4.0F : -(eatAnimationTick - 40 - partialTick) / 4.0F;
    }
}
