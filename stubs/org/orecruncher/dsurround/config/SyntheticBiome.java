// Stand-in for Dynamic Surroundings, written for this project's callers: the places the mod treats
// as biomes of their own.
package org.orecruncher.dsurround.config;

public enum SyntheticBiome {
    UNDERWATER, CAVE, CLOUDS, SPACE
}
