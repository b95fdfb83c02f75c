// Stand-in for Minecraft's WaterDropParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WaterDropParticle extends TextureSheetParticle {
    protected WaterDropParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Falls, and is gone once inside what the block at its foot collides with. */
    @Override
    public void tick() {
        super.tick();
        BlockPos pos = BlockPos.containing(x, y, z);
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (!shape.isEmpty() && y < pos.getY() + shape.max(Direction.Axis.Y)) remove();
    }
}
