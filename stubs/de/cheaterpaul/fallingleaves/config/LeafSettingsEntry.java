// Stand-in for Falling Leaves' settings of a leaf block, written for this project's callers: its
// spawn rate factor, whether it counts as a conifer, and the leaf type whose sprites it uses.
package de.cheaterpaul.fallingleaves.config;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record LeafSettingsEntry(double spawnRateFactor, boolean considerAsConifer, Optional<ResourceLocation> leafType) {
}
