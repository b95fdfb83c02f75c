// Stand-in for Ars Nouveau's DimBoundary, written for this project's callers: the block that walls
// a Planarium pocket.
package com.hollingsworth.arsnouveau.common.block;

import net.minecraft.world.level.block.Block;

public class DimBoundary extends Block {
    public DimBoundary(Properties properties) {
        super(properties);
    }
}
