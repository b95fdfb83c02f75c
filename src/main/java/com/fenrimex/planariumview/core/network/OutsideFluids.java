/*
 * Snapshots the fluid blocks around a local box into an NBT list, then rebuilds them as an
 * immutable lookup keyed by packed block position. capture records each non-empty fluid cell with
 * its block-state id and surface height. read keeps only entries whose fluid is non-empty and
 * whose height lies in (0, 1]. at answers whether a point lies below a stored cell's surface.
 */
package com.fenrimex.planariumview.core.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4dc;
import org.joml.Vector3dc;

public final class OutsideFluids {

    private record Cell(FluidState state, float height) {}

    private final Map<Long, Cell> cells;

    private OutsideFluids(Map<Long, Cell> cells) {
        // Map.copyOf freezes the map, so each instance is read-only once built.
        this.cells = Map.copyOf(cells);
    }

    public static ListTag capture(BlockGetter level, Matrix4dc anchor) {
        // Before SubLevelTransforms.bounds applies the anchor, the inflated local box spans -1.25
        // to 2.25 on X and Z and -0.25 to 2.5 on Y.
        AABB local = new AABB(-1.0D, 0.0D, -1.0D, 2.0D, 2.25D, 2.0D)
                .inflate(0.25D);
        AABB world = SubLevelTransforms.bounds(anchor, local);
        ListTag result = new ListTag();
        BlockPos min = BlockPos.containing(world.minX, world.minY, world.minZ);
        BlockPos max = BlockPos.containing(world.maxX, world.maxY, world.maxZ);
        // The block count is computed in longs so a large box cannot overflow int. Above 512 cells
        // the list is returned empty, and no fluid is captured at all.
        long volume = ((long) max.getX() - min.getX() + 1L)
                * ((long) max.getY() - min.getY() + 1L)
                * ((long) max.getZ() - min.getZ() + 1L);
        if (volume > 512L) return result;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            // The fluid is stored as the id of its legacy block state; read reverses this with
            // Block.stateById(...).getFluidState().
            tag.putInt("state", Block.getId(fluid.createLegacyBlock()));
            tag.putFloat("height", fluid.getHeight(level, pos));
            result.add(tag);
        }
        return result;
    }

    public static OutsideFluids read(ListTag list) {
        // The same 512 cap as capture, checked before any entry is decoded.
        if (list.size() > 512)
            throw new IllegalArgumentException("Too many outside fluid cells");
        Map<Long, Cell> cells = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            FluidState fluid = Block.stateById(tag.getInt("state")).getFluidState();
            float height = tag.getFloat("height");
            // An entry is skipped if its id yields no fluid, or its height is NaN, infinite, zero
            // or negative, or above one.
            if (fluid.isEmpty() || !Float.isFinite(height) || height <= 0.0F || height > 1.0F) continue;
            cells.put(tag.getLong("pos"), new Cell(fluid, height));
        }
        return new OutsideFluids(cells);
    }

    public FluidState at(Vector3dc point) {
        BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
        Cell cell = cells.get(pos.asLong());
        // A point counts as inside only below the stored surface. For a cell at y=64 with height
        // 0.5, y=64.3 returns the fluid and y=64.7 returns empty.
        return cell != null && point.y() < pos.getY() + cell.height()
                ? cell.state()
                : Fluids.EMPTY.defaultFluidState();
    }
}
