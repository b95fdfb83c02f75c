// Stand-in for Ars Nouveau's PlanariumTile, written for this project's callers: the Planarium's
// block entity, keyed to its pocket dimension, and the registry of pocket templates
// (dimManager) with each pocket's state. Each second it reads its pocket's interior; when that
// changed, the pocket's entry moves to the current game time and the structure goes to the client
// (clientTemplates) as NBT, as Ars Nouveau syncs it.
package com.hollingsworth.arsnouveau.common.block.tile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PlanariumTile extends BlockEntity {
    public static final DimManager dimManager = new DimManager();
    /** The pocket templates the client received, by pocket dimension. */
    public static final Map<ResourceKey<Level>, ClientDimEntry> clientTemplates = new HashMap<>();
    private static final BlockEntityType<PlanariumTile> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium"), new BlockEntityType<>(PlanariumTile::new, Set.of()));

    /** The pocket dimension this Planarium leads to. */
    public ResourceKey<Level> key;
    private Component customName;
    /** The pocket's interior as last read. */
    private CompoundTag captured;

    public PlanariumTile(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** Once a second, the pocket's interior (32 x 31 x 32 above its floor, air left out) read again; a change
     *  moves the pocket's lastUpdated and syncs the structure to the client. */
    public void tick() {
        if (key == null || level == null || level.getGameTime() % 20 != 0) return;
        ServerLevel pocket = level.getServer() == null ? null : level.getServer().getLevel(key);
        if (pocket == null) return;
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(pocket, new BlockPos(0, 1, 0), new Vec3i(32, 31, 32), false, Blocks.AIR);
        CompoundTag saved = template.save(new CompoundTag());
        if (saved.equals(captured)) return;
        DimManager.Entry entry = dimManager.entries.get(key);
        if (captured != null || entry == null) {
            entry = new DimManager.Entry(false, level.getGameTime());
            dimManager.entries.put(key, entry);
        }
        captured = saved;
        long lastUpdated = entry.lastUpdated();
        Minecraft.getInstance().execute(() -> {
            StructureTemplate received = new StructureTemplate();
            received.load(BuiltInRegistries.BLOCK.asLookup(), saved);
            clientTemplates.put(key, new ClientDimEntry(received, lastUpdated));
        });
    }

    public Component getCustomName() {
        return customName;
    }

    /** The name given to the Planarium (as by its item's name when placed). */
    public void setCustomName(Component name) {
        customName = name;
    }

    public static class DimManager {
        public final Map<ResourceKey<Level>, Entry> entries = new HashMap<>();

        /** A pocket's template state: whether it is being rebuilt, and when it last changed. */
        public record Entry(boolean dirty, long lastUpdated) {
        }
    }

    /** A pocket template known to the client, with the pocket's lastUpdated it was read at. */
    public record ClientDimEntry(StructureTemplate template, long lastUpdated) {
    }
}
