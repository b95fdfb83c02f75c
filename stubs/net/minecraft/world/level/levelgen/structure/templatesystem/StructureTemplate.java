// Stand-in for Minecraft's StructureTemplate, written for this project's callers: a box of blocks
// read from a level (fillFromWorld) and written to NBT in the game's template layout (size,
// palette, blocks with pos/state/nbt, entities, DataVersion).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.Tag;

import net.minecraft.core.HolderGetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A template with one list of blocks and one palette, filled from a level or read from NBT, saved
 * in the game's layout.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Reads the box of the given size from its lowest corner; states of toIgnore are left out. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        this.size = size;
        blocks.clear();
        BlockPos max = new BlockPos(pos.getX() + size.getX() - 1, pos.getY() + size.getY() - 1,
                pos.getZ() + size.getZ() - 1);
        // withEntities goes unused: no entities are recorded, so save always writes an empty
        // entity list, unlike the game.
        for (BlockPos at : BlockPos.betweenClosed(pos, max)) {
            BlockState state = level.getBlockState(at);
            if (toIgnore != null && state.is(toIgnore)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(at);
            CompoundTag nbt = blockEntity == null ? null : blockEntity.saveWithId(level.registryAccess());
            blocks.add(new StructureBlockInfo(new BlockPos(at.getX() - pos.getX(), at.getY() - pos.getY(),
                    at.getZ() - pos.getZ()), state, nbt));
        }
        // The game groups blocks with NBT, full blocks and the rest, each sorted like this; here
        // one list is sorted.
        blocks.sort(Comparator.comparingInt((StructureBlockInfo info) -> info.pos().getY())
                .thenComparingInt(info -> info.pos().getX()).thenComparingInt(info -> info.pos().getZ()));
    }

    /** Reads back a template saved by save(): its size, palette and blocks. */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : new Vec3i(0, 0, 0);
        // Only one palette is read; the game would also read a "palettes" list and the entities.
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        }
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int state = block.getInt("state");
            if (pos.size() != 3 || state < 0 || state >= palette.size()) {
                continue;
            }
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state),
                    block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag palette = new ListTag();
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag list = new ListTag();
        for (StructureBlockInfo info : blocks) {
            Integer id = ids.get(info.state());
            if (id == null) {
                id = palette.size();
                ids.put(info.state(), id);
                palette.add(NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", id);
            if (info.nbt() != null) {
                block.put("nbt", info.nbt());
            }
            list.add(block);
        }
        tag.put("blocks", list);
        tag.put("entities", new ListTag());
        tag.put("palette", palette);
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        return NbtUtils.addCurrentDataVersion(tag);
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
