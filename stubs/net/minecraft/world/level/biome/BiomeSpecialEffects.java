// Stand-in for Minecraft's BiomeSpecialEffects, written for this project's callers: a biome's sky
// and fog colours.
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
    private final int fogColor;
    private final int skyColor;

    public BiomeSpecialEffects(int fogColor, int skyColor) {
        this.fogColor = fogColor;
        this.skyColor = skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getSkyColor() {
        return skyColor;
    }
}
