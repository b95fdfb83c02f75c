// Stand-in for Minecraft's RenderChunkRegion, written for this project's callers: the copy of a
// level's blocks that a section is built from, told apart from other block getters.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.BlockAndTintGetter;

public abstract class RenderChunkRegion implements BlockAndTintGetter {
}
