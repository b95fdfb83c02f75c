// Stand-in for Create Aeronautics' propeller, written for this project's callers: it turns at its
// speed, and while it turns its blades blow a puff of air up out of it each tick.
package dev.eriksonn.aeronautics.content.blocks.propeller.small;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BasePropellerBlockEntity extends SmartBlockEntity {
    public final Prop prop = new Prop();
    private float speed = 16;

    public BasePropellerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isActive() {
        return speed != 0;
    }

    /** The blades. */
    public final class Prop {
        public void spawnParticles() {
            if (level == null) return;
            level.addParticle(ParticleTypes.POOF, worldPosition.getX() + level.random.nextDouble(), worldPosition.getY() + 1.1,
                    worldPosition.getZ() + level.random.nextDouble(), 0, speed / 128, 0);
        }
    }
}
