// Stand-in for Alex's Caves' AmbersolBlockEntity, written for this project's callers: an ambersol's
// rays: how many, how fast they turn and their turn at the start, drawn from its position.
package com.github.alexmodguy.alexscaves.server.block.blockentity;

import com.github.alexmodguy.alexscaves.AlexsCaves;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AmbersolBlockEntity extends BlockEntity {
    private final int lights;
    private final float rotSpeed;
    private final float rotOffset;

    public AmbersolBlockEntity(BlockPos pos, BlockState state) {
        super(AlexsCaves.AMBERSOL_ENTITY, pos, state);
        RandomSource random = RandomSource.create(pos.asLong());
        lights = 3 + random.nextInt(4);
        rotSpeed = 0.5F + random.nextFloat();
        rotOffset = random.nextFloat() * 360.0F;
    }

    public int getLights() {
        return lights;
    }

    public float getRotSpeed() {
        return rotSpeed;
    }

    public float getRotOffset() {
        return rotOffset;
    }
}
