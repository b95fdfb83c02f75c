// Stand-in for Serene Seasons' SeasonTime, written for this project's callers: a point of the
// season cycle, from its ticks, and the sub-season and tropical season there. A sub-season lasts
// two days; a tropical season two sub-seasons, the wet one starting with early summer.
package sereneseasons.season;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.Season;

public final class SeasonTime implements ISeasonState {
    public static final int SUB_SEASON = 2 * 24000;
    public static final int YEAR = 12 * SUB_SEASON;
    private final int ticks;

    public SeasonTime(int ticks) {
        this.ticks = ticks;
    }

    @Override
    public int getSeasonCycleTicks() {
        return ticks;
    }

    public Season.SubSeason getSubSeason() {
        return Season.SubSeason.values()[Math.floorMod(ticks, YEAR) / SUB_SEASON];
    }

    public Season.TropicalSeason getTropicalSeason() {
        int sub = (Math.floorMod(ticks, YEAR) / SUB_SEASON + 9) % 12;
        return Season.TropicalSeason.values()[sub / 2];
    }
}
