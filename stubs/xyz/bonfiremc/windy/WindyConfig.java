// Stand-in for Windy's WindyConfig, written for this project's callers: where wind shows. Only
// from a height on, more the higher up (twice as much 64 blocks above that height), where the sky
// is seen, and less in biomes where no rain falls.
package xyz.bonfiremc.windy;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class WindyConfig {
    private static final WindyConfig CONFIG = new WindyConfig();
    public boolean spawnWind = true;
    public boolean windMustSeeSky = true;
    private final int minimumWindHeight = 62;

    public static WindyConfig get() {
        return CONFIG;
    }

    public int getActiveMinimumWindHeight() {
        return minimumWindHeight;
    }

    public double getHeightSpawnRateMultiplier(int y) {
        return Math.max(0.0, 1.0 + (y - minimumWindHeight) / 64.0);
    }

    public double getBiomeSpawnRateMultiplier(Holder<Biome> biome) {
        return biome.value().getModifiedClimateSettings().hasPrecipitation() ? 1.0 : 0.5;
    }
}
