// Stand-in for Falling Leaves' Serene Seasons support, written for this project's callers: how
// many more leaves fall in the level's season (twice as many in autumn, few in winter); 1 without
// Serene Seasons.
package de.cheaterpaul.fallingleaves.modcompat;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import sereneseasons.api.season.SeasonHelper;
import sereneseasons.season.SeasonTime;

public final class SereneSeasons {
    private SereneSeasons() {
    }

    public static double getModifier(Level level) {
        if (!ModList.get().isLoaded("sereneseasons")) return 1.0;
        return switch (new SeasonTime(SeasonHelper.getSeasonState(level).getSeasonCycleTicks()).getSubSeason().getSeason()) {
            case AUTUMN -> 2.0;
            case WINTER -> 0.25;
            default -> 1.0;
        };
    }
}
