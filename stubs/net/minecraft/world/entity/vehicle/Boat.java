// Stand-in for Minecraft's Boat, written for this project's callers: a boat and the turn of its
// two paddles (0 left, 1 right).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    private final float[] paddlePositions = new float[2];
    /** Ticks the boat has been bubbling under a bubble column. */
    private int bubbleTime;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    private int getBubbleTime() {
        return bubbleTime;
    }

    public float getRowingTime(int side, float partialTick) {
        return paddlePositions[side];
    }
}
