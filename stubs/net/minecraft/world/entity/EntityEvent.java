// Stand-in for Minecraft's EntityEvent, written for this project's callers: ids of the events an
// entity broadcasts.
package net.minecraft.world.entity;

public final class EntityEvent {
    public static final byte DEATH = 3;
    public static final byte POOF = 60;

    private EntityEvent() {
    }
}
