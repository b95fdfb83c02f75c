// Stand-in for Create's creative motor block, written for this project's callers: a block with its
// motor block entity.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.Create;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlock extends Block implements EntityBlock {
    public CreativeMotorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeMotorBlockEntity(Create.CREATIVE_MOTOR_TILE, pos, state);
    }
}
