// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's config, as
// read from its file (here, its defaults).
package org.orecruncher.dsurround.config;

public class Configuration {
    public final FireflyOptions fireflyOptions = new FireflyOptions();
    public final ParticleTweaks particleTweaks = new ParticleTweaks();
    public final BlockEffects blockEffects = new BlockEffects();

    public static class FireflyOptions {
        public boolean enableFireflies = true;
    }

    public static class ParticleTweaks {
        public boolean windBlowsParticles = true;
    }

    public static class BlockEffects {
        public boolean enableWaterRipples = true;
        public WaterRippleStyle waterRippleStyle = WaterRippleStyle.PIXELATED_CIRCLE;
    }

    public enum WaterRippleStyle {
        PIXELATED_CIRCLE, SMOOTH_CIRCLE
    }
}
