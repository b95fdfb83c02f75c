// Stand-in for Serene Seasons' ISeasonState, written for this project's callers: a level's place in
// the season cycle.
package sereneseasons.api.season;

public interface ISeasonState {
    /** Ticks since the cycle began, 0 to one year's ticks. */
    int getSeasonCycleTicks();
}
