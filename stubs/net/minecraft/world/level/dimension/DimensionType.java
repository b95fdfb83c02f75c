// Stand-in for Minecraft's DimensionType, written for this project's callers: the fixed traits of
// a kind of dimension.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height,
        ResourceLocation effectsLocation) {
    /** The time of day the type holds still, if any; the stand-in's types keep the clock running. */
    public OptionalLong fixedTime() {
        return OptionalLong.empty();
    }

    /** The light every block has even in the dark, 0 for the overworld's type. */
    public float ambientLight() {
        return 0.0F;
    }

    /** The sun's angle as a fraction of a turn (0 at noon, 0.5 at midnight). */
    public float timeOfDay(long dayTime) {
        double fraction = ((dayTime % 24000L) + 24000L) % 24000L / 24000.0 - 0.25;
        if (fraction < 0.0) fraction += 1.0;
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) ((fraction * 2.0 + eased) / 3.0);
    }

    /** 0 to 7, one phase per day. */
    public int moonPhase(long dayTime) {
        return (int) ((dayTime / 24000L % 8L + 8L) % 8L);
    }
}
