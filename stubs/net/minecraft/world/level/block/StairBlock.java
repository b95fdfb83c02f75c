// Stand-in for Minecraft's StairBlock, written for this project's callers: a stair.
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(Properties properties) {
        super(properties);
    }
}
