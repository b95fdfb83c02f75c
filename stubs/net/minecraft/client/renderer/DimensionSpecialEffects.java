// Stand-in for Minecraft's DimensionSpecialEffects, written for this project's callers: how a
// dimension's sky, clouds and fog are drawn.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

/**
 * Holds a dimension's cloud height, sky type and bright-lightmap flag for its getters; the
 * overworld's fog colour is scaled per channel by sky brightness, keeping 6%, 6% and 9% at
 * brightness 0.
 */
public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                                   boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness);

    public abstract boolean isFoggyAt(int x, int z);

    public float getCloudHeight() {
        return cloudLevel;
    }

    public SkyType skyType() {
        return skyType;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    public enum SkyType {
        NONE, NORMAL, END
    }

    /** The overworld's: clouds at 192, a normal sky. */
    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
            return color.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int z) {
            return false;
        }
    }
}
