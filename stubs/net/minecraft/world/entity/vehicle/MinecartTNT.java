// Stand-in for Minecraft's MinecartTNT, written for this project's callers: a TNT minecart and its
// fuse (-1 until lit).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    public int getFuse() {
        return fuse;
    }
}
