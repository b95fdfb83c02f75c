// Stand-in for Serene Seasons' SeasonHooks, written for this project's callers: a biome's
// temperature in a sub-season (colder in winter, warmer in summer; tropical biomes keep theirs) and
// the precipitation that follows at a position of a level in its season.
package sereneseasons.season;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;
import sereneseasons.init.ModConfig;

public final class SeasonHooks {
    private static final TagKey<Biome> TROPICAL = TagKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("sereneseasons", "tropical_biomes"));
    private static final TagKey<Biome> BLACKLISTED = TagKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("sereneseasons", "blacklisted_biomes"));
    /** The change of temperature through the year, from early spring on. */
    private static final float[] CHANGE = {-0.25F, -0.1F, 0.0F, 0.05F, 0.1F, 0.05F, 0.0F, -0.15F, -0.3F, -0.6F, -0.8F, -0.6F};

    private SeasonHooks() {
    }

    public static float getBiomeTemperatureInSeason(Season.SubSeason subSeason, Holder<Biome> biome, BlockPos pos) {
        float temperature = biome.value().getModifiedClimateSettings().temperatureModifier()
                .modifyTemperature(pos, biome.value().getBaseTemperature());
        if (biome.is(TROPICAL) || biome.is(BLACKLISTED)) return temperature;
        return temperature + CHANGE[subSeason.ordinal()];
    }

    /** Snow where the season makes the biome cold enough, rain elsewhere; none where it never falls. */
    public static Biome.Precipitation getPrecipitationAtSeasonal(Level level, Holder<Biome> biome, BlockPos pos) {
        if (!biome.value().getModifiedClimateSettings().hasPrecipitation()) return Biome.Precipitation.NONE;
        if (!ModConfig.seasons.isDimensionWhitelisted(level.dimension())) return biome.value().getPrecipitationAt(pos);
        Season.SubSeason sub = new SeasonTime(SeasonHelper.getSeasonState(level).getSeasonCycleTicks()).getSubSeason();
        return getBiomeTemperatureInSeason(sub, biome, pos) < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }
}
