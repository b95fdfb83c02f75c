// Stand-in for Minecraft's Biome, written for this project's callers: a biome's climate and
// colours, and the precipitation that falls in it.
package net.minecraft.world.level.biome;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class Biome {
    private final ClimateSettings climate;
    private final BiomeSpecialEffects effects;

    public Biome(ClimateSettings climate, BiomeSpecialEffects effects) {
        this.climate = climate;
        this.effects = effects;
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climate;
    }

    public BiomeSpecialEffects getModifiedSpecialEffects() {
        return effects;
    }

    public float getBaseTemperature() {
        return climate.temperature();
    }

    public int getFogColor() {
        return effects.getFogColor();
    }

    /** The default water colour. */
    public int getWaterColor() {
        return 0x3F76E4;
    }

    /** Greener where warm and wet, yellower where hot and dry, bluer where cold. */
    public int getGrassColor(double x, double z) {
        return climateColor(0x91BD59, 0.9);
    }

    public int getFoliageColor() {
        return climateColor(0x77AB2F, 1.0);
    }

    private int climateColor(int lush, double weight) {
        float warm = Math.max(0.0F, Math.min(1.0F, climate.temperature()));
        float wet = Math.max(0.0F, Math.min(1.0F, climate.downfall())) * warm;
        int dry = 0xBFB755;
        int cold = 0x80B497;
        double lushShare = wet * weight;
        double coldShare = (1.0 - warm) * (1.0 - lushShare);
        double dryShare = Math.max(0.0, 1.0 - lushShare - coldShare);
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            double channel = (lush >> shift & 255) * lushShare + (cold >> shift & 255) * coldShare
                    + (dry >> shift & 255) * dryShare;
            color |= Math.min(255, (int) Math.round(channel)) << shift;
        }
        return color;
    }

    /** The particles floating in the biome's air; none here. */
    public Optional<AmbientParticleSettings> getAmbientParticle() {
        return Optional.empty();
    }

    /** Snow falls where the biome is colder than 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos) {
        return climate.temperature() < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!climate.hasPrecipitation()) {
            return Precipitation.NONE;
        }
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }

    public enum TemperatureModifier {
        NONE,
        FROZEN;

        /** The temperature at a place; frozen biomes stay as they are here. */
        public float modifyTemperature(BlockPos pos, float temperature) {
            return temperature;
        }
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier,
            float downfall) {
    }
}
