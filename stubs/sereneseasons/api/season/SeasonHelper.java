// Stand-in for Serene Seasons' SeasonHelper, written for this project's callers: a level's season
// state. The season advances with the level's day: the cycle's ticks are its day time within the
// year (SeasonTime).
package sereneseasons.api.season;

import net.minecraft.world.level.Level;
import sereneseasons.season.SeasonTime;

public final class SeasonHelper {
    private SeasonHelper() {
    }

    public static ISeasonState getSeasonState(Level level) {
        return new SeasonTime((int) Math.floorMod(level.getDayTime(), (long) SeasonTime.YEAR));
    }
}
