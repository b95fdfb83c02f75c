// Stand-in for Serene Seasons' ModConfig, written for this project's callers: its season settings.
package sereneseasons.init;

import sereneseasons.config.SeasonsConfig;

public final class ModConfig {
    public static SeasonsConfig seasons = new SeasonsConfig();

    private ModConfig() {
    }
}
