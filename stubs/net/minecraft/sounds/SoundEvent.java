// Stand-in for Minecraft's SoundEvent, written for this project's callers: a sound's id and how far
// it carries (16 blocks, or 16 per unit of volume above 1, unless the range is fixed).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Float fixedRange;

    private SoundEvent(ResourceLocation location, Float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, null);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public float getRange(float volume) {
        if (fixedRange != null) {
            return fixedRange;
        }
        return volume > 1.0F ? 16.0F * volume : 16.0F;
    }
}
