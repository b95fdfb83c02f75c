package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Lecture et comparaison des photos du decor : blocs d'un modele, difference entre deux photos,
 * et l'etat partage du decor pose (etats par position, version, part de ciel ouvert).
 */
final class SceneryPatcher {

    private SceneryPatcher() {}

    /** One changed block: its new state (null for air) and block-entity data (null for none). */
    record BlockChange(BlockState state, CompoundTag nbt) {}

    /** Share of the light cells of the scenery shown that see the open sky (sky light 15). */
    static float openSkyShare;
    /** Bumped each time the scenery shown changes, by a full build or a patch. */
    static int sceneryVersion;
    /** Scenery states by structure-local position, for the scenery shown. */
    static Map<BlockPos, CulledStatePos> statePosByPos = new HashMap<>();
    /** Packed light of the scenery's decorations, computed once per scenery shown. */
    static final Map<Entity, Integer> sceneryEntityLight = new IdentityHashMap<>();

    /** Charge une photo recue en modele de structure. */
    static StructureTemplate loadTemplate(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(BuiltInRegistries.BLOCK.asLookup(), tag);
        return template;
    }

    /** Les etats non vides d'un modele, a leur position dans le modele. */
    static ArrayList<CulledStatePos> statesOf(StructureTemplate template) {
        ArrayList<CulledStatePos> states = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockChange> block : blocks(template.save(new CompoundTag())).entrySet()) {
            BlockState state = block.getValue().state();
            if (state != null && !state.isAir()) states.add(new CulledStatePos(state, block.getKey(), block.getValue().nbt()));
        }
        return states;
    }

    /**
     * Difference between two snapshots: every position whose block or block-entity data differs,
     * plus the positions of {@code overlay} (changed by deltas since the base), taken from the new
     * snapshot. A position empty in the new snapshot becomes a change to air.
     */
    static Map<BlockPos, BlockChange> diffTemplates(CompoundTag base, CompoundTag next, Set<BlockPos> overlay) {
        Map<BlockPos, BlockChange> before = blocks(base);
        Map<BlockPos, BlockChange> after = blocks(next);
        Set<BlockPos> positions = new HashSet<>(before.keySet());
        positions.addAll(after.keySet());
        Map<BlockPos, BlockChange> diff = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            BlockChange old = before.getOrDefault(pos, new BlockChange(null, null));
            BlockChange now = after.getOrDefault(pos, new BlockChange(null, null));
            if (!old.equals(now) || overlay.contains(pos)) diff.put(pos, now);
        }
        for (BlockPos pos : overlay) diff.putIfAbsent(pos, new BlockChange(null, null));
        return diff;
    }

    /** Blocks of a saved template by position; air entries come out with a null state. */
    private static Map<BlockPos, BlockChange> blocks(CompoundTag tag) {
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(i));
            states.add(state.isAir() ? null : state);
        }
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        Map<BlockPos, BlockChange> blocks = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            BlockPos pos = readPos(block);
            int index = block.getInt("state");
            if (pos == null || index < 0 || index >= states.size()) continue;
            blocks.put(pos, new BlockChange(states.get(index),
                    block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null));
        }
        return blocks;
    }

    /** Position of a template or delta entry (list or array of three ints); null when unreadable. */
    static BlockPos readPos(CompoundTag tag) {
        if (tag.contains("pos", Tag.TAG_INT_ARRAY)) {
            int[] pos = tag.getIntArray("pos");
            return pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
        }
        ListTag pos = tag.getList("pos", Tag.TAG_INT);
        return pos.size() == 3 ? new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)) : null;
    }

    /**
     * Visual blocks of the scenery world changed (puddles): the sections around them are queued
     * for a rebuild against the current render.
     */
    static void visualBlocksChanged(LitRenderingWorld world, Collection<BlockPos> positions) {
        if (world == null || world != ClientView.sceneryWorld() || positions.isEmpty()) return;
        Set<SceneryMeshes.SectionPos> dirty = new HashSet<>();
        for (BlockPos pos : positions) SceneryMeshes.markAffectedSections(dirty, pos);
        SceneryRenderer.queue(dirty);
    }
}
