// Stand-in for Ars Nouveau's PlanariumTile, written for this project's callers: the Planarium's
// block entity, keyed to its pocket dimension, and the registry of pocket templates
// (dimManager) with each pocket's state.
package com.hollingsworth.arsnouveau.common.block.tile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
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

    public PlanariumTile(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The Planarium's work each tick; the stand-in has none. */
    public void tick() {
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

    /** A pocket template known to the client. */
    public record ClientDimEntry(StructureTemplate template) {
    }
}
