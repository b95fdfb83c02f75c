// Stand-in for Minecraft's Villager (a mob), written for this project's callers: it rests at night
// (day time 12000 to 10 of the next day) asleep in a bed within 2 blocks of it, and gets up in the
// morning or when its bed is gone.
package net.minecraft.world.entity.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isDeadOrDying()) return;
        long time = level().getDayTime() % 24000L;
        boolean rest = time >= 12000L || time < 10L;
        if (isSleeping() && (!rest || !(level().getBlockState(getSleepingPos().get()).getBlock() instanceof BedBlock))) {
            stopSleeping();
        } else if (!isSleeping() && rest) {
            for (BlockPos at : BlockPos.betweenClosed(blockPosition().offset(-2, -1, -2), blockPosition().offset(2, 1, 2))) {
                if (level().getBlockState(at).getBlock() instanceof BedBlock) {
                    startSleeping(at);
                    break;
                }
            }
        }
    }
}
