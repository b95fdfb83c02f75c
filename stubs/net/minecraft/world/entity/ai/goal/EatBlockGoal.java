// Stand-in for Minecraft's EatBlockGoal, written for this project's callers (the sheep's goals): now
// and then (one tick in 1000, a young one's in 50) a mob standing on grass or in short grass bows to
// eat it for 40 ticks, which the players see (entity event 10); 4 ticks before the end the short grass
// is gone, or the grass block under it turns to dirt.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class EatBlockGoal extends Goal {
    private final Mob mob;
    private final Level level;
    private int eatAnimationTick;

    public EatBlockGoal(Mob mob) {
        this.mob = mob;
        this.level = mob.level();
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(mob instanceof AgeableMob young && young.isBaby() ? 50 : 1000) != 0) return false;
        BlockPos at = mob.blockPosition();
        return level.getBlockState(at).is(block("short_grass")) || level.getBlockState(at.below()).is(block("grass_block"));
    }

    @Override
    public void start() {
        eatAnimationTick = 40;
        level.broadcastEntityEvent(mob, (byte) 10);
    }

    @Override
    public void stop() {
        eatAnimationTick = 0;
    }

    @Override
    public boolean canContinueToUse() {
        return eatAnimationTick > 0;
    }

    public int getEatAnimationTick() {
        return eatAnimationTick;
    }

    @Override
    public void tick() {
        eatAnimationTick = Math.max(0, eatAnimationTick - 1);
        if (eatAnimationTick != 4) return;
        BlockPos at = mob.blockPosition();
        if (level.getBlockState(at).is(block("short_grass"))) {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        } else if (level.getBlockState(at.below()).is(block("grass_block"))) {
            level.setBlock(at.below(), block("dirt").defaultBlockState(), 2);
        }
    }

    private static Block block(String name) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(name));
    }
}
