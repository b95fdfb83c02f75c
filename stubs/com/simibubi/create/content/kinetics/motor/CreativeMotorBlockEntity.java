// Stand-in for Create's creative motor, written for this project's callers: it turns at its speed
// (16 rpm) and, on a client, its ticks play the kinetic ambience at a pitch its speed sets, heard
// from the game's camera (the entity the client views from, kept as the last heard from).
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.sound.SoundScapes;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CreativeMotorBlockEntity extends SmartBlockEntity {
    /** Where the camera stood when a motor's ambience last played. */
    public static Vec3 heardFrom;
    private float speed = 16;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        if (level != null && level.isClientSide && speed != 0) {
            Entity camera = Minecraft.getInstance().cameraEntity;
            if (camera != null) heardFrom = camera.position();
            SoundScapes.play(SoundScapes.AmbienceGroup.KINETIC, worldPosition, Math.min(2.0F, 0.5F + Math.abs(speed) / 32));
        }
    }

    /** The shaft's turn in degrees from the level's time: at 16 rpm, 4.8 degrees a tick. */
    public float angle(float partialTick) {
        return level == null ? 0.0F : ((level.getGameTime() + partialTick) * speed * 6 / 20) % 360;
    }
}
