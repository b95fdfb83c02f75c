// Stand-in for Snow! Real Magic's RenderData, written for this project's callers: what a snowy block
// draws besides its snow: the block it holds (camo) and how.
package snownee.snow.block.entity;

import net.minecraft.world.level.block.state.BlockState;

public record RenderData(BlockState camo, SnowBlockEntity.Options options) {
}
