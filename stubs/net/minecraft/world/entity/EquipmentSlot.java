// Stand-in for Minecraft's EquipmentSlot, written for this project's callers: the slots of a
// living entity's gear, in the game's order.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
