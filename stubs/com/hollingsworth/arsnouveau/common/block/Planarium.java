// Stand-in for Ars Nouveau's Planarium block, written for this project's callers: the block that
// holds a pocket dimension.
package com.hollingsworth.arsnouveau.common.block;

import net.minecraft.world.level.block.Block;

public class Planarium extends Block {
    public Planarium(Properties properties) {
        super(properties);
    }
}
