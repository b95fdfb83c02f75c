package com.fenrimex.planariumview.core.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds three independent specs: COMMON for the server's capture settings, SERVER for per-world
 * permissions, and CLIENT for each player's display. The accessors below combine a client option
 * with the master switch, the server permissions and mod presence.
 */
public final class Config {
    /* === Server side (the server's file counts on multiplayer) === */

    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec.IntValue RADIUS;
    public static final ModConfigSpec.IntValue FAR_RADIUS;
    public static final ModConfigSpec.IntValue REFRESH_SECONDS;
    public static final ModConfigSpec.IntValue BLOCK_UPDATE_SECONDS;

    static {
        // Each spec has its own builder and block, so an option belongs only to the spec whose
        // block defines it. The final fields must all be set before build().
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Server side: what is captured around the Planarium and how often.",
                "On a multiplayer server, the server's file is the one that counts.");
        RADIUS = b.comment("Detail radius (in blocks) around the Planarium: there, the scenery stays alive (block changes, animated",
                        "blocks, particles, sounds, mobs, colored light). Each block appears 32 times bigger.",
                        "Past it, farRadius continues the scenery as a frozen snapshot. A larger value costs the server more on each update.")
                .defineInRange("radius", 16, 1, 32);
        FAR_RADIUS = b.comment("View distance (in blocks): past the detail radius, the scenery continues up to this distance as a frozen",
                        "snapshot (blocks only: no animations, particles, sounds or mobs there; Sable structures still show and move).",
                        "Captured when entering the Planarium, again with the backup refresh, and when a moving Planarium (Sable) has stopped",
                        "for a few seconds. While moving, world-anchored sections continue the scenery up to this distance.",
                        "Distant chunks are loaded without simulation; fog follows the terrain already built on your client.",
                        "0 = OFF (or any value not larger than the detail radius).")
                .defineInRange("farRadius", 64, 0, 96);
        BLOCK_UPDATE_SECONDS = b.comment("Block updates in the detail radius: a block change there shows up with at most this much delay (in seconds).",
                        "Changes that don't affect light (redstone, doors...) only send the changed blocks; others take a new capture,",
                        "followed by a second one a bit later so lighting can settle. Continuous changes can therefore cause updates at this interval.",
                        "Lower values show changes faster, but cost more on busy servers (farms, redstone...).",
                        "5 minimum (lower values count as 5). 0 = OFF (block changes only show with the backup refresh).")
                .defineInRange("blockUpdateSeconds", 20, 0, 60);
        REFRESH_SECONDS = b.comment("Backup refresh, in seconds (60 to 1200, default 900; lower values count as 60): a full new capture of the scenery.",
                        "It catches what isn't a block (paintings, item frames, armor stands...), and block changes too if block updates are OFF.",
                        "0 = OFF. With both OFF, the scenery is a frozen snapshot taken when entering the Planarium.")
                .defineInRange("refreshSeconds", 900, 0, 1200);
        COMMON_SPEC = b.build();
    }

    /* === Server permissions (saved with the world, sent to players at login) === */

    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec.BooleanValue OUTSIDE_LIVE;
    public static final ModConfigSpec.BooleanValue MINIATURE_LIVE;
    public static final ModConfigSpec.IntValue MINIATURE_LIVE_MAX;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("World permissions: what the Planarium may keep running in the world. Saved with each world",
                "(serverconfig folder) and sent to players when they join, so their menu shows the server's choice.");
        OUTSIDE_LIVE = b.comment("Lets a Planarium keep the area it shows running while a player watches from the Planarium (the detail radius,",
                        "plus a small margin for mobs): machines, redstone, furnaces and mobs keep working there, as if the player stood there.",
                        "Shows outside boats, rafts and minecarts, and is needed to see outside mobs move and to hear them. OFF: the area is only kept loaded, without running it;",
                        "outside sounds still play for what runs anyway (a player nearby, another mod).",
                        "Turning this OFF never stops an area that is already active for another reason.")
                .define("keepOutsideRunning", true);
        MINIATURE_LIVE = b.comment("Lets a Planarium keep its interior running while a player looks at its miniature from up close",
                        "(8 blocks), so its mobs really move in the miniature. The Planarium's 4 chunks tick entities; the 12 neighboring",
                        "chunks also tick blocks, with 20 more full chunks loaded and further generation dependencies.",
                        "Furnaces and redstone work; crops need a nearby player for random ticks.",
                        "OFF: mobs and vehicles are hidden in all miniatures; their player settings are remembered.")
                .define("keepMiniaturesRunning", false);
        MINIATURE_LIVE_MAX = b.comment("Most Planariums kept running at the same time for miniatures, on the whole server. Further Planariums show their",
                        "mobs where they last were.")
                .defineInRange("maxRunningMiniatures", 4, 1, 16);
        SERVER_SPEC = b.build();
    }

    /* === Client side (each player's own) === */

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.EnumValue<Lighting> LIGHTING;
    public static final ModConfigSpec.EnumValue<Fog> FOG;
    public static final ModConfigSpec.BooleanValue BIOME_COLORS;
    public static final ModConfigSpec.BooleanValue WEATHER;
    public static final ModConfigSpec.BooleanValue CLOUDS;
    public static final ModConfigSpec.BooleanValue SCENERY_AMBIENCE;
    public static final ModConfigSpec.BooleanValue SCENERY_PARTICLES;
    public static final ModConfigSpec.BooleanValue WORLD_SOUNDS;
    public static final ModConfigSpec.IntValue OUTSIDE_MOBS;
    public static final ModConfigSpec.IntValue MINIATURE_MOBS;
    public static final ModConfigSpec.BooleanValue MINIATURE_LIVE_VIEW;
    public static final ModConfigSpec.BooleanValue OUTSIDE_AMBIENCE;
    public static final ModConfigSpec.BooleanValue AMBIENT_SOUNDS;
    public static final ModConfigSpec.BooleanValue LUNAR_EVENTS;
    public static final ModConfigSpec.BooleanValue SUB_LEVEL_VIEWS;
    public static final ModConfigSpec.EnumValue<CaveFog> CAVE_FOG;
    public static final ModConfigSpec.IntValue NEIGHBOR_PLANARIUMS;

    /** Lighting mode: OFF = like in Ars Nouveau: no sky and full light everywhere. */
    public enum Lighting {
        OFF,
        /**
         * The outside sky and the time of day are copied into the Planarium, and
         * the scenery and the miniature receive real light. The Planarium
         * interior stays fully lit, like in Ars Nouveau.
         */
        SKY_AND_SCENERY,
        /** Like SKY_AND_SCENERY, but also the light at the Planarium's spot inside
         *  the Planarium: day and night as seen from there, and the light of
         *  torches and lamps next to it, through the glass. */
        FULL
    }

    public enum Fog {
        OFF,
        /** The scenery fades into fog around view distance, so it has no hard edge. */
        SCENERY_EDGE,
        /** Like the rest of the world: the scenery fades into fog around the render distance, and its frozen snapshot is not drawn. */
        RENDER_DISTANCE
    }

    /** The fog color around the scenery when the Planarium sits in a closed cave
     *  (the sky never shows there): vanilla's own fog color, or pure darkness. */
    public enum CaveFog {
        VANILLA,
        DARK
    }

    static {
        // The client options are defined here in the order the file will list them; caveFog comes
        // right after fog, not where its field is declared.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Client side: each player's own display, lighting and sound choices.");
        ENABLED = b.comment(
                        "Master switch. false = everything is like in Ars Nouveau: no giant scenery, black sky, Ars lighting.")
                .define("enabled", true);
        LIGHTING = b.comment("OFF = like in Ars Nouveau: no sky, full brightness everywhere (scenery, miniature and Planarium interior).",
                        "SKY_AND_SCENERY = the outside sky and time of day in the Planarium, real light on the giant scenery and the miniature;",
                        "    the Planarium interior stays fully lit, like in Ars Nouveau.",
                        "FULL = also the light at the Planarium's spot inside the Planarium: day and night as seen from there (dark in a cave),",
                        "    and the light (and Contraption Lights color) of torches and lamps next to it, through the glass.")
                .defineEnum("lighting", Lighting.FULL);
        FOG = b.comment("Fog on the giant scenery.",
                        "OFF = no fog: the whole scenery stays visible.",
                        "SCENERY_EDGE = the scenery fades into fog at its own edge (the view distance), so it has no hard border.",
                        "RENDER_DISTANCE = the scenery fades into fog at your render distance, like the rest of the world",
                        "    (the frozen snapshot past the detail radius is then not drawn).")
                .defineEnum("fog", Fog.SCENERY_EDGE);
        CAVE_FOG = b.comment("Fog color around the scenery when the Planarium is in a closed cave (the sky never shows there).",
                        "VANILLA = the normal fog color, like vanilla caves.",
                        "DARK = black darkness, only deep in a cave with no view of the outside at all.")
                .defineEnum("caveFog", CaveFog.VANILLA);
        BIOME_COLORS = b.comment("Biome effects: grass, leaves and water in the giant scenery use the colors of the real biomes around the Planarium.",
                        "The Planarium interior takes the Planarium's biome (client-side only): its colors, music, ambient sounds and particles.")
                .define("biomeColors", true);
        WEATHER = b.comment("Rain and snow from the outside world fall on the giant scenery, only where the sky is open,",
                        "with the rain sound when it rains near the Planarium.")
                .define("weather", true);
        CLOUDS = b.comment("Outside clouds in the Planarium when the Planarium is near the cloud layer (vanilla cloud shape).",
                        "Ignored while Better Clouds is active (its clouds don't show in the Planarium).")
                .define("clouds", true);
        SCENERY_AMBIENCE = b.comment("Ambient sounds of the scenery blocks (fire, lava, flowing water, portals, campfires...), from their direction",
                        "in the scenery. Made on your side, like Minecraft does around the player: works even when the outside world is paused.")
                .define("sceneryAmbience", true);
        SCENERY_PARTICLES = b.comment("Particles of the scenery blocks (torch and campfire smoke, flames, lava...), 32 times bigger like the scenery,",
                        "and the particles of outside explosions. Follows Minecraft's Particles setting.")
                .define("sceneryParticles", true);
        WORLD_SOUNDS = b.comment("Sounds from the outside world around the Planarium (redstone, explosions, jukeboxes...), from their direction",
                        "in the scenery. Sounds directly caused by a player are excluded.",
                        "Mob sounds follow outsideMobs. The detail radius runs as if you were there (machines, mobs, furnaces) when the",
                        "world allows it (keepOutsideRunning, server config), whether this option is ON or OFF: outside vehicles need it.")
                .define("worldSounds", true);
        OUTSIDE_MOBS = b.comment("Maximum mobs shown in the giant scenery. 0 = OFF, including mob sounds.",
                        "Shown mobs keep their places while eligible; the nearest newcomers fill free slots.",
                        "The menu offers steps of 8, from 0 to 64; default 32. Mob sounds are included, even with worldSounds OFF.",
                        "While enabled, the detail radius and a small margin keep running if keepOutsideRunning allows it.",
                        "Boats, rafts and minecarts are shown with keepOutsideRunning, outside this limit; mob passengers need this limit above 0.")
                .defineInRange("outsideMobs", 32, 0, 64);
        MINIATURE_MOBS = b.comment("Maximum mobs per miniature. 0 = OFF. Menu steps of 8, from 0 to 64; default 32.",
                        "Without live updates, mobs stay at their last known positions with idle animations.",
                        "Shown mobs keep their places and order. New mobs fill free slots one type at a time, starting with the least represented types.",
                        "New mobs are ordered by UUID within each type, then by type ID. Requires keepMiniaturesRunning; 0 also disables live updates.",
                        "Up to 4 distinct Planarium interiors within 8 blocks. Boats, rafts and minecarts are shown with keepMiniaturesRunning, outside this limit.")
                .defineInRange("miniatureMobs", 32, 0, 64);
        MINIATURE_LIVE_VIEW = b.comment("Live miniature: the nearest miniature you look at (within 8 blocks) shows its mobs really moving.",
                        "Copies of the same Planarium share its live view. Requires keepMiniaturesRunning and miniatureMobs above 0.")
                .define("miniatureLive", true);
        OUTSIDE_AMBIENCE = b.comment("Dynamic Surroundings plays the ambience of the Planarium's surroundings inside the Planarium (biome sounds,",
                        "or silence if the Planarium is sheltered, or cave sounds if it is underground), and its biome fog colors show in the Planarium.",
                        "Requires Dynamic Surroundings.")
                .define("outsideAmbience", true);
        AMBIENT_SOUNDS = b.comment("AmbientSounds plays the sounds of the Planarium's surroundings inside the Planarium (its dimension, biome,",
                        "weather, height and nearby blocks). Requires AmbientSounds.")
                .define("ambientSounds", true);
        LUNAR_EVENTS = b.comment("Enhanced Celestials 2: the Planarium's moon follows the lunar event of the Planarium's world",
                        "(blood moon, blue moon, harvest moon...). Requires Enhanced Celestials 2 and the synced sky.")
                .define("lunarEvents", true);
        SUB_LEVEL_VIEWS = b.comment("Show Sable / Create Aeronautics structures in the giant scenery and miniatures.",
                        "OFF stops their captures for this player. Physical structures, their interior lighting and Ars Sable still work.",
                        "If ships do not reappear after switching this back ON, leave and rejoin the world.")
                .define("subLevelViews", true);
        NEIGHBOR_PLANARIUMS = b.comment("Inside of the other Planariums in the detail radius, at real size where they stand in the scenery",
                        "(a frozen snapshot of their blocks and light, taken when entering the Planarium: purely visual).",
                        "Number shown, nearest first. 0 = OFF.")
                .defineInRange("neighborPlanariums", 4, 0, 10);
        CLIENT_SPEC = b.build();
    }

    /**
     * Private constructor, so this class is never instantiated; everything here is static.
     */
    private Config() {
    }

    /* === Compatibilities: active while the classes are present === */

    /** Contraption Lights: colored light around the Planarium. */
    public static final Mod CONTRAPTION_LIGHTS = new Mod("xyz.atmerek.contraptionlights.light.color.ColorLightEngine");
    /** Dynamic Surroundings: the Planarium takes the surroundings' ambience and fog. */
    public static final Mod DYNAMIC_SURROUNDINGS = new Mod("org.orecruncher.dsurround.config.DimensionInfo");
    /** AmbientSounds: surroundings ambience around the Planarium. */
    public static final Mod AMBIENT_SOUNDS_MOD = new Mod("team.creative.ambientsounds.AmbientSounds");
    /** Enhanced Celestials 2: real lunar events for the Planarium's moon. */
    public static final Mod ENHANCED_CELESTIALS = new Mod("dev.corgitaco.enhancedcelestials2core.EnhancedCelestials");
    /** Sable: physical structures that can be shown in the Planarium. */
    public static final Mod SABLE = new Mod("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");

    /** A mod detected by one of its classes, looked up once on first use. */
    public static final class Mod {
        private final String className;
        /**
         * Null means not looked up yet; after the first present() call it holds the cached answer.
         * There is no locking, so two threads making the first call at the same time may each do
         * the lookup.
         */
        private Boolean present;

        private Mod(String className) {
            this.className = className;
        }

        /**
         * The class lookup runs at most once per successful cached result; later calls only return
         * the stored answer.
         */
        public boolean present() {
            if (present == null) {
                boolean found;
                try {
                    // The false argument looks the class up without running its static
                    // initializers, so probing never starts the other mod. Throwable is caught
                    // rather than only ClassNotFoundException, so a class that exists but fails to
                    // link also counts as absent.
                    Class.forName(className, false, Config.class.getClassLoader());
                    found = true;
                } catch (Throwable ignored) {
                    found = false;
                }
                present = found;
            }
            return present;
        }
    }

    public static boolean enabled() {
        // Reads the client spec directly with no isLoaded check, so this and every accessor built
        // on it must only be called after the client config has loaded.
        return ENABLED.get();
    }

    /** Whether the outside sky and time of day show in the Planarium:
     *  lighting is not OFF, under the master switch. */
    public static boolean syncSky() {
        // Every client accessor starts with enabled(), so the master switch set to false overrides
        // each individual option.
        return enabled() && LIGHTING.get() != Lighting.OFF;
    }

    /** Whether the scenery and the miniature really receive sky and block light:
     *  the same switch as syncSky. */
    public static boolean realLighting() {
        // Shares syncSky's condition, so changing one changes both.
        return syncSky();
    }

    /** Whether the light at the Planarium's spot shows inside the Planarium too (lighting FULL). */
    public static boolean outsideLight() {
        // Only FULL counts here; SKY_AND_SCENERY syncs the sky but leaves this false.
        return enabled() && LIGHTING.get() == Lighting.FULL;
    }

    public static boolean biomeColors() {
        return enabled() && BIOME_COLORS.get();
    }

    public static boolean weather() {
        return enabled() && WEATHER.get();
    }

    public static boolean clouds() {
        return enabled() && CLOUDS.get();
    }

    public static boolean sceneryAmbience() {
        return enabled() && SCENERY_AMBIENCE.get();
    }

    public static int neighborPlanariums() {
        return enabled() ? NEIGHBOR_PLANARIUMS.get() : 0;
    }

    public static boolean sceneryParticles() {
        return enabled() && SCENERY_PARTICLES.get();
    }

    /** Outside sounds: block updates, explosions, jukeboxes: not mobs or weather. */
    public static boolean worldSounds() {
        return enabled() && WORLD_SOUNDS.get();
    }

    /** Server permission to keep the detail radius running; allowed while the
     *  server config isn't loaded. */
    public static boolean outsideLive() {
        // Reads of a spec that isn't loaded are rejected by NeoForge, hence the isLoaded check.
        // Until the world's server config loads, this answers true, the same as the
        // keepOutsideRunning default.
        return !SERVER_SPEC.isLoaded() || OUTSIDE_LIVE.get();
    }

    /** Mobs shown in the giant scenery, and also their sounds. */
    public static boolean outsideMobs() {
        return outsideMobLimit() > 0;
    }

    /** Outside mob cap, or 0 when the detail radius may not run. */
    public static int outsideMobLimit() {
        // Returns 0 when the master switch is off or the server forbids running the area.
        // outsideMobs and mobSounds then both turn off, whatever the player set.
        return enabled() && outsideLive() ? OUTSIDE_MOBS.get() : 0;
    }

    /** Boats, minecarts and rafts keep their own setting: allowed even
     *  when outside mobs are OFF, as long as the server lets the area run. */
    public static boolean outsideVehicles() {
        // Does not look at OUTSIDE_MOBS. With outsideMobs set to 0 and keepOutsideRunning ON,
        // vehicles still show and outsideEntities stays true.
        return enabled() && outsideLive();
    }

    public static boolean miniatureMobs() {
        return miniatureMobLimit() > 0;
    }

    public static int miniatureMobLimit() {
        // Gated by the server permission, not only the client option. With keepMiniaturesRunning
        // OFF the limit is 0 and miniature mobs are hidden, while the player's miniatureMobs value
        // stays stored untouched.
        return enabled() && miniatureLive() ? MINIATURE_MOBS.get() : 0;
    }

    public static boolean miniatureVehicles() {
        // Does not look at MINIATURE_MOBS, so miniatureEntities can be true while miniatureMobs is
        // false.
        return enabled() && miniatureLive();
    }

    public static boolean miniatureEntities() {
        return miniatureMobs() || miniatureVehicles();
    }

    public static boolean miniatureLive() {
        // Unlike outsideLive, an unloaded server config means false here, matching the
        // keepMiniaturesRunning default. Everything miniature-related below stays off until the
        // server's choice is known.
        return SERVER_SPEC.isLoaded() && MINIATURE_LIVE.get();
    }

    public static int miniatureLiveMax() {
        // Before the server config loads, this falls back to the declared default (4) instead of
        // reading the value. The range 1 to 16 means the result is never 0.
        return SERVER_SPEC.isLoaded() ? MINIATURE_LIVE_MAX.get() : MINIATURE_LIVE_MAX.getDefault();
    }

    /** Live nearest miniature: mobs really move, instead of sitting at their frozen spot. */
    public static boolean miniatureLiveView() {
        // Needs a miniature mob limit above 0, which in turn needs the server permission. The
        // client's miniatureLive option alone is never enough.
        return miniatureMobs() && MINIATURE_LIVE_VIEW.get();
    }

    /** Any outside entity in the scenery: mobs or vehicles. */
    public static boolean outsideEntities() {
        return outsideMobs() || outsideVehicles();
    }

    /** Mob sounds follow the same cap as mob models. */
    public static boolean mobSounds() {
        // Same condition as outsideMobs, so mob sounds follow the mob cap and ignore worldSounds.
        return outsideMobs();
    }

    /**
     * blockSounds, explosionSounds and jukeboxSounds all return worldSounds(), so one client
     * option covers all three.
     */
    public static boolean blockSounds() { return worldSounds(); }

    public static boolean explosionSounds() { return worldSounds(); }

    public static boolean jukeboxSounds() { return worldSounds(); }

    /** Mod compatibility: colored light around the Planarium (Contraption Lights). */
    public static boolean coloredLight() {
        // Has no client option of its own: the master switch and the mod's presence decide.
        return enabled() && CONTRAPTION_LIGHTS.present();
    }

    /** Colored light for the Planarium; same switch as coloredLight(). */
    public static boolean jarColoredLight() {
        // Same condition as coloredLight(), so changing one changes both.
        return coloredLight();
    }

    /** Sable sub-levels in the giant scenery and miniatures: the master switch, the option and the mod must agree. */
    public static boolean subLevelViews() {
        // All three must hold. With Sable absent, this stays false whatever the option says.
        return enabled() && SUB_LEVEL_VIEWS.get() && SABLE.present();
    }

    /** Ambient sounds around the Planarium: the master switch, the option and the mod must agree. */
    public static boolean ambientSounds() {
        return enabled() && AMBIENT_SOUNDS.get() && AMBIENT_SOUNDS_MOD.present();
    }

    /** Whether the cave fog goes to pure darkness instead of vanilla's color. */
    public static boolean darkCaves() {
        return enabled() && CAVE_FOG.get() == CaveFog.DARK;
    }

    /** Enhanced Celestials 2 lunar events on the Planarium's moon: master switch, option and mod must agree. */
    public static boolean lunarEvents() {
        return enabled() && LUNAR_EVENTS.get() && ENHANCED_CELESTIALS.present();
    }

    /** Dynamic Surroundings ambience and fog around the Planarium: same agreement. */
    public static boolean outsideAmbience() {
        return enabled() && OUTSIDE_AMBIENCE.get() && DYNAMIC_SURROUNDINGS.present();
    }
}
