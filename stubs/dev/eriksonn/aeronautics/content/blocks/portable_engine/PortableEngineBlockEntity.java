// Stand-in for Create Aeronautics' portable engine, written for this project's callers: it burns its
// fuel tick by tick (a virtual copy burns none), smoking from its top while it burns.
package dev.eriksonn.aeronautics.content.blocks.portable_engine;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableEngineBlockEntity extends SmartBlockEntity {
    private int burnTime = 1600;

    public PortableEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getCurrentBurnTime() {
        return burnTime;
    }

    @Override
    public void tick() {
        if (!virtualMode && burnTime > 0) burnTime--;
    }

    public void spawnParticles() {
        if (level == null) return;
        level.addParticle(ParticleTypes.SMOKE, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                worldPosition.getZ() + 0.5, 0, 0.05, 0);
    }
}
