// Stand-in for Minecraft's Item, written for this project's callers: a kind of item, known by its
// id in the item registry.
package net.minecraft.world.item;

public class Item {
}
