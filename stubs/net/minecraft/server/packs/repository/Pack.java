// Stand-in for Minecraft's Pack, written for this project's callers: where a pack goes in the order.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position {
        TOP,
        BOTTOM
    }
}
