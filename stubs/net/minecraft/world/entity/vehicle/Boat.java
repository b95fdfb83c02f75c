// Stand-in for Minecraft's Boat, written for this project's callers: a boat and the turn of its
// two paddles (0 left, 1 right).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    private final float[] paddlePositions = new float[2];
    /** Ticks the boat has been bubbling under a bubble column. */
    private int bubbleTime;
    private float bubbleAngle;
    private float bubbleAngleO;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    private int getBubbleTime() {
        return bubbleTime;
    }

    public float getRowingTime(int side, float partialTick) {
        return paddlePositions[side];
    }

    /** The roll of a boat bubbling under a bubble column, between the previous and the current tick. */
    public float getBubbleAngle(float partialTick) {
        return bubbleAngleO + (bubbleAngle - bubbleAngleO) * partialTick;
    }

    /** Whether the boat is under water, as any entity. */
    @Override
    public boolean isUnderWater() {
        return super.isUnderWater();
    }
}
