// Stand-in for Create's creative motor, written for this project's callers: it turns at its speed
// (16 rpm) and, on a client, its ticks play the kinetic ambience at a pitch its speed sets.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.sound.SoundScapes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends SmartBlockEntity {
    private float speed = 16;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        if (level != null && level.isClientSide && speed != 0) {
            SoundScapes.play(SoundScapes.AmbienceGroup.KINETIC, worldPosition, Math.min(2.0F, 0.5F + Math.abs(speed) / 32));
        }
    }
}
