// Stand-in for Minecraft's TrialSpawner, written for this project's callers: a trial spawner's
// logic: its data, and its client tick turning the shown entity.
package net.minecraft.world.level.block.entity.trialspawner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class TrialSpawner {
    private final TrialSpawnerData data = new TrialSpawnerData();

    public TrialSpawnerData getData() {
        return data;
    }

    public void tickClient(Level level, BlockPos pos, boolean ominous) {
        data.oSpin = data.spin;
        data.spin = (data.spin + 10.0) % 360.0;
    }
}
