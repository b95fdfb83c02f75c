// Stand-in for Dynamic Surroundings, written for this project's callers: looks up from the player
// over a 5 x 5 patch of columns for a ceiling; covered when most columns have one.
package org.orecruncher.dsurround.processing.scanner;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CeilingScanner {
    private static final int HEIGHT = 32;
    private float coverage;

    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
        int covered = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 1; dy <= HEIGHT; dy++) {
                    BlockPos at = eye.offset(dx, dy, dz);
                    if (actsAsCeiling(mc.level, at, mc.level.getBlockState(at))) {
                        covered++;
                        break;
                    }
                }
            }
        }
        coverage = covered / 25.0F;
    }

    protected boolean actsAsCeiling(Level world, BlockPos pos, BlockState state) {
        return !state.isAir() && state.blocksMotion();
    }

    public boolean isReallyInside() {
        return coverage > 0.5F;
    }

    public float coverage() {
        return coverage;
    }
}
