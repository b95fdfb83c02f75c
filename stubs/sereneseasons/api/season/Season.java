// Stand-in for Serene Seasons' Season, written for this project's callers: the four seasons, the
// twelve sub-seasons and the six tropical seasons, each with the overlay and saturation multiplier
// it gives grass and foliage (0xFFFFFF and -1: unchanged). No constant has a body of its own, so
// each constant's class is its enum's, whose methods the callers look up.
package sereneseasons.api.season;

public enum Season {
    SPRING, SUMMER, AUTUMN, WINTER;

    public enum SubSeason {
        EARLY_SPRING(SPRING, 0x778087, 0.8F, 0x6F818F, 0.8F),
        MID_SPRING(SPRING, 0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F),
        LATE_SPRING(SPRING, 0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F),
        EARLY_SUMMER(SUMMER, 0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F),
        MID_SUMMER(SUMMER, 0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F),
        LATE_SUMMER(SUMMER, 0xD9C88C, 0.95F, 0xD9C88C, 0.95F),
        EARLY_AUTUMN(AUTUMN, 0xD8A860, 0.9F, 0xE09850, 0.9F),
        MID_AUTUMN(AUTUMN, 0xC88040, 0.9F, 0xE06A28, 0.95F),
        LATE_AUTUMN(AUTUMN, 0xA07850, 0.9F, 0xB06838, 1.0F),
        EARLY_WINTER(WINTER, 0x8C9AA8, 0.6F, 0x90A0AE, 0.6F),
        MID_WINTER(WINTER, 0x9CA8B4, 0.5F, 0xA0ACB8, 0.5F),
        LATE_WINTER(WINTER, 0x8C9AA8, 0.6F, 0x90A0AE, 0.6F);

        private final Season season;
        private final int grassOverlay;
        private final float grassSaturation;
        private final int foliageOverlay;
        private final float foliageSaturation;

        SubSeason(Season season, int grassOverlay, float grassSaturation, int foliageOverlay, float foliageSaturation) {
            this.season = season;
            this.grassOverlay = grassOverlay;
            this.grassSaturation = grassSaturation;
            this.foliageOverlay = foliageOverlay;
            this.foliageSaturation = foliageSaturation;
        }

        public Season getSeason() {
            return season;
        }

        public int getGrassOverlay() {
            return grassOverlay;
        }

        public float getGrassSaturationMultiplier() {
            return grassSaturation;
        }

        public int getFoliageOverlay() {
            return foliageOverlay;
        }

        public float getFoliageSaturationMultiplier() {
            return foliageSaturation;
        }
    }

    /** The seasons of tropical biomes, two sub-seasons of the year each. */
    public enum TropicalSeason {
        EARLY_DRY(0xE0D090, 0.95F, 0xD8D088, 0.95F),
        MID_DRY(0xE8C878, 0.9F, 0xE0C070, 0.9F),
        LATE_DRY(0xE0D090, 0.95F, 0xD8D088, 0.95F),
        EARLY_WET(0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F),
        MID_WET(0x90E0A0, 0.9F, 0x88D898, 0.9F),
        LATE_WET(0xFFFFFF, -1.0F, 0xFFFFFF, -1.0F);

        private final int grassOverlay;
        private final float grassSaturation;
        private final int foliageOverlay;
        private final float foliageSaturation;

        TropicalSeason(int grassOverlay, float grassSaturation, int foliageOverlay, float foliageSaturation) {
            this.grassOverlay = grassOverlay;
            this.grassSaturation = grassSaturation;
            this.foliageOverlay = foliageOverlay;
            this.foliageSaturation = foliageSaturation;
        }

        public int getGrassOverlay() {
            return grassOverlay;
        }

        public float getGrassSaturationMultiplier() {
            return grassSaturation;
        }

        public int getFoliageOverlay() {
            return foliageOverlay;
        }

        public float getFoliageSaturationMultiplier() {
            return foliageSaturation;
        }
    }
}
