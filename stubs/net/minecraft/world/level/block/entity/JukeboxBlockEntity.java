// Stand-in for Minecraft's JukeboxBlockEntity, written for this project's callers: a jukebox and
// the song it plays.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer();

    public JukeboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }
}
