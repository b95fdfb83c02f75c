// Stand-in for AmbientSounds, written for this project's callers: the terrain around the player:
// the ground's heights over a 9 x 9 grid of columns four blocks apart, and the air pocket around
// the player (the biomes it lies in and the blocks bounding it).
package team.creative.ambientsounds.environment;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import team.creative.ambientsounds.engine.AmbientEngine;
import team.creative.ambientsounds.environment.pocket.AirPocketScanner;

public class TerrainEnvironment {
    public double averageHeight;
    public int minHeight;
    public int maxHeight;
    private Map<String, Integer> biomes = Map.of();

    public void analyzeHeight() {
        Level level = Minecraft.getInstance().level;
        BlockPos center = Minecraft.getInstance().player.blockPosition();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        long sum = 0;
        for (int dx = -16; dx <= 16; dx += 4) {
            for (int dz = -16; dz <= 16; dz += 4) {
                int y = level.getMaxBuildHeight() - 1;
                while (y > level.getMinBuildHeight() && level.getBlockState(new BlockPos(center.getX() + dx, y, center.getZ() + dz)).isAir()) y--;
                min = Math.min(min, y);
                max = Math.max(max, y);
                sum += y;
            }
        }
        averageHeight = sum / 81.0;
        minHeight = min;
        maxHeight = max;
    }

    public void analyzeAirPocket(AmbientEngine engine, Level level, BlockPos pos) {
        new AirPocketScanner(engine, level, pos, pocket -> biomes = pocket.biomes());
    }

    /** The biome most of the air pocket lies in, null before a scan found one. */
    public String dominantBiome() {
        return biomes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }
}
