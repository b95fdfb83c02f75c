// Stand-in for Create's steam whistle block entity, written for this project's callers: on a client,
// while powered, its ticks keep its whistle sounding (a looping sound at the whistle, played through
// the game's sound manager), and stop it once unpowered.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WhistleBlockEntity extends SmartBlockEntity {
    private WhistleSoundInstance sound;

    public WhistleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        if (level == null || !level.isClientSide) return;
        boolean powered = getBlockState().getValue(BlockStateProperties.POWERED);
        if (powered && (sound == null || sound.isStopped())) {
            sound = new WhistleSoundInstance(worldPosition);
            Minecraft.getInstance().getSoundManager().play(sound);
        } else if (!powered && sound != null) {
            sound.end();
            sound = null;
        }
    }

    /** The whistle's looping sound, at the whistle. */
    public static final class WhistleSoundInstance extends AbstractTickableSoundInstance {
        WhistleSoundInstance(BlockPos pos) {
            super(Create.WHISTLE, SoundSource.BLOCKS, RandomSource.create());
            looping = true;
            x = pos.getX() + 0.5;
            y = pos.getY() + 0.5;
            z = pos.getZ() + 0.5;
        }

        @Override
        public void tick() {
        }

        void end() {
            stop();
        }
    }
}
