// Stand-in for Ars Nouveau's CulledStatePos, written for this project's callers: one block of a
// miniature's structure, with whether its culling must be worked out again and whether it is
// hidden.
package com.hollingsworth.arsnouveau.client.renderer.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class CulledStatePos {
    public final BlockState state;
    public final BlockPos pos;
    /** The block entity data of the block, null for none. */
    public final CompoundTag nbt;
    private boolean needsUpdate = true;
    private boolean skipRender;

    public CulledStatePos(BlockState state, BlockPos pos, CompoundTag nbt) {
        this.state = state;
        this.pos = pos;
        this.nbt = nbt;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean shouldSkipRender() {
        return skipRender;
    }

    public void setSkipRender(boolean skipRender) {
        this.skipRender = skipRender;
    }
}
