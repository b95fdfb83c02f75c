// Stand-in for Minecraft's BlockCollisions, written for this project's callers: the collision
// shapes of the blocks a box touches, each moved to its block's place and passed through the
// given function (a shape for a shape, as the project's caller uses it).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions implements Iterator<VoxelShape> {
    private final Iterator<VoxelShape> shapes;

    public BlockCollisions(BlockGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, VoxelShape> resultProvider) {
        List<VoxelShape> found = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (!shape.isEmpty()) found.add(resultProvider.apply(pos, shape.move(x, y, z)));
                }
            }
        }
        this.shapes = found.iterator();
    }

    @Override
    public boolean hasNext() {
        return shapes.hasNext();
    }

    @Override
    public VoxelShape next() {
        return shapes.next();
    }
}
