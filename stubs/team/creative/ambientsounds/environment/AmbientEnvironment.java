// Stand-in for AmbientSounds, written for this project's callers: what the engine knows of the
// player's surroundings: the dimension entry, the weather, water, time and heights (analyzeFast,
// each tick) and the terrain around (analyzeSlow).
package team.creative.ambientsounds.environment;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import team.creative.ambientsounds.engine.AmbientDimension;
import team.creative.ambientsounds.engine.AmbientEngine;

public class AmbientEnvironment {
    public AmbientDimension dimension;
    public final TerrainEnvironment terrain = new TerrainEnvironment();
    public boolean raining;
    public boolean snowing;
    public boolean thundering;
    public boolean night;
    public double underwater;
    public double absoluteHeight;
    public double relativeHeight;
    public double relativeMinHeight;
    public double relativeMaxHeight;

    public void analyzeSlow(AmbientEngine engine, Level level, BlockPos pos) {
        terrain.analyzeHeight();
        terrain.analyzeAirPocket(engine, level, pos);
    }

    public void analyzeFast() {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        BlockPos at = mc.player.blockPosition();
        var biome = level.getBiome(at);
        Biome.Precipitation precipitation = biome == null ? Biome.Precipitation.NONE : biome.value().getPrecipitationAt(at);
        boolean wet = level.getRainLevel(1.0F) > 0.2F;
        raining = wet && precipitation == Biome.Precipitation.RAIN;
        snowing = wet && precipitation == Biome.Precipitation.SNOW;
        thundering = level.getThunderLevel(1.0F) > 0.9F && !snowing;
        float time = level.getTimeOfDay(1.0F);
        night = time > 0.25F && time < 0.75F;
        underwater = mc.player.isUnderWater() ? 1.0 : 0.0;
        absoluteHeight = mc.player.getEyePosition().y;
        relativeHeight = absoluteHeight - terrain.averageHeight;
        relativeMinHeight = absoluteHeight - terrain.maxHeight;
        relativeMaxHeight = absoluteHeight - terrain.minHeight;
    }
}
