// Stand-in for Falling Leaves' client settings, written for this project's callers: how often
// leaves and snow fall from a leaf block, and where.
package de.cheaterpaul.fallingleaves.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class FallingLeavesConfig {
    public final ModConfigSpec.IntValue leafSpawnRate;
    public final ModConfigSpec.IntValue coniferLeafSpawnRate;
    public final ModConfigSpec.IntValue snowSpawnRate;
    public final ModConfigSpec.BooleanValue disableSnow;
    public final ModConfigSpec.BooleanValue dropFromPlayerPlacedBlocks;
    public final ModConfigSpec.IntValue minimumFreeSpaceBelow;
    public final ModConfigSpec spec;

    public FallingLeavesConfig() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        leafSpawnRate = builder.comment("Leaves falling from a broad-leaved tree, 10 as usual").defineInRange("leafSpawnRate", 10, 0, 100);
        coniferLeafSpawnRate = builder.comment("Needles falling from a conifer").defineInRange("coniferLeafSpawnRate", 2, 0, 100);
        snowSpawnRate = builder.comment("Snow falling from leaves under snow").defineInRange("snowSpawnRate", 50, 0, 100);
        disableSnow = builder.define("disableSnow", false);
        dropFromPlayerPlacedBlocks = builder.define("dropFromPlayerPlacedBlocks", true);
        minimumFreeSpaceBelow = builder.comment("Free blocks below a leaf block, twice over").defineInRange("minimumFreeSpaceBelow", 2, 0, 20);
        spec = builder.build();
    }
}
