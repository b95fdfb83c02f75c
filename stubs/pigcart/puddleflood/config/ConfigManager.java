// Stand-in for Puddles & Floods' ConfigManager, written for this project's callers: its settings,
// the range around the player where puddles form.
package pigcart.puddleflood.config;

public final class ConfigManager {
    public static Settings config = new Settings();

    private ConfigManager() {
    }

    public static class Settings {
        public int range = 24;
    }
}
