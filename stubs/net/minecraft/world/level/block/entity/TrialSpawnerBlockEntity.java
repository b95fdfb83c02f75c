// Stand-in for Minecraft's TrialSpawnerBlockEntity, written for this project's callers: a trial
// spawner block and its logic.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private final TrialSpawner trialSpawner = new TrialSpawner();

    public TrialSpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TrialSpawner getTrialSpawner() {
        return trialSpawner;
    }
}
