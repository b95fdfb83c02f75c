/*
 * Declares the mod's configuration as two NeoForge specs built in one static block: a common spec
 * of server-side capture radii and refresh intervals, and a client spec of per-player display,
 * lighting, fog and sound choices. Every accessor method after enabled() requires the master
 * switch, so turning it off makes each report off, or 0 for neighborPlanariums. Optional
 * integrations are also gated by Mod, which checks once whether a marker class of another mod can
 * be found and caches the answer. Several accessors forward to another, so features that share a
 * setting always agree.
 */
package com.fenrimex.planariumview.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All members are static and the constructor is private. Every spec and value field is final and
 * assigned in the static block, so each is set before any accessor can run.
 */
public final class Config {
    // --- Server side: apply to the whole server ---

    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec.IntValue RADIUS;
    public static final ModConfigSpec.IntValue FAR_RADIUS;
    public static final ModConfigSpec.IntValue REFRESH_SECONDS;
    public static final ModConfigSpec.IntValue BLOCK_UPDATE_SECONDS;

    // --- Client side: each player's own display choices ---

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue WEATHER;
    public static final ModConfigSpec.BooleanValue CLOUDS;
    public static final ModConfigSpec.BooleanValue BIOME_COLORS;
    public static final ModConfigSpec.BooleanValue SCENERY_AMBIENCE;
    public static final ModConfigSpec.BooleanValue SCENERY_PARTICLES;
    public static final ModConfigSpec.BooleanValue WORLD_SOUNDS;
    public static final ModConfigSpec.BooleanValue OUTSIDE_AMBIENCE;
    public static final ModConfigSpec.BooleanValue AMBIENT_SOUNDS;
    public static final ModConfigSpec.BooleanValue LUNAR_EVENTS;
    public static final ModConfigSpec.BooleanValue SUB_LEVEL_VIEWS;
    public static final ModConfigSpec.EnumValue<Lighting> LIGHTING;
    public static final ModConfigSpec.EnumValue<Fog> FOG;
    public static final ModConfigSpec.EnumValue<CaveFog> CAVE_FOG;
    public static final ModConfigSpec.IntValue NEIGHBOR_PLANARIUMS;
    // Optional integrations, detected by class name.
    public static final Mod CONTRAPTION_LIGHTS;
    public static final Mod DYNAMIC_SURROUNDINGS;
    public static final Mod AMBIENT_SOUNDS_MOD;
    public static final Mod ENHANCED_CELESTIALS;
    public static final Mod SABLE;

    private Config() {}

    static {
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();

        common.comment("Server side: what is captured around the Planarium and how often.",
                "On a multiplayer server, the server's file is the one that counts.");

        // Default 12 within 1 to 32; the help text says each block shows 32 times bigger, so the
        // default spans 12 × 32 = 384 blocks of scenery on each side.
        RADIUS = common.comment("Detail radius (in blocks) around the Planarium: there, the scenery stays alive (block changes, animated",
                "blocks, particles, sounds, mobs, colored light). Each block appears 32 times bigger.",
                "Past it, farRadius continues the scenery as a frozen snapshot. A larger value costs the server more on each update.")
                .defineInRange("radius", 12, 1, 32);

        // Any value from 0 to 96 passes the range; the help text also treats a value not above
        // radius as off. With the default radius of 12, a farRadius of 12 or less gives no frozen
        // band, while the default 64 gives a band from 12 to 64 blocks.
        FAR_RADIUS = common.comment("View distance (in blocks): past the detail radius, the scenery continues up to this distance as a frozen",
                "snapshot (blocks only: no animations, particles, sounds or mobs there; Sable structures still show and move).",
                "Captured when entering the jar, again with the backup refresh, and when a moving Planarium (Sable) has stopped",
                "for a few seconds. While moving, world-anchored sections continue the scenery up to this distance.",
                "Distant chunks are loaded without simulation; fog follows the terrain already built on your client.",
                "0 = OFF (or any value not larger than the detail radius).")
                .defineInRange("farRadius", 64, 0, 96);

        // The range starts at 0 so OFF can be written, which also lets 1 to 4 through; the help
        // text says those count as 5, a floor the spec itself does not apply.
        BLOCK_UPDATE_SECONDS = common.comment("Block updates in the detail radius: a block change there shows up with at most this much delay (in seconds).",
                "Changes that don't affect light (redstone, doors...) only send the changed blocks; others take a new capture,",
                "followed by a second one a bit later so lighting can settle. Continuous changes can therefore cause updates at this interval.",
                "Lower values show changes faster, but cost more on busy servers (farms, redstone...).",
                "5 minimum (lower values count as 5). 0 = OFF (block changes only show with the backup refresh).")
                .defineInRange("blockUpdateSeconds", 10, 0, 60);

        // Same shape as blockUpdateSeconds: 0 means off, and 1 to 59 pass the range check though
        // the help text says they count as 60.
        REFRESH_SECONDS = common.comment("Backup refresh, in seconds (60 to 1200, default 300; lower values count as 60): a full new capture of the scenery.",
                "It catches what isn't a block (paintings, item frames, armor stands...), and block changes too if block updates are OFF.",
                "0 = OFF. With both OFF, the scenery is a frozen snapshot taken when entering the jar.")
                .defineInRange("refreshSeconds", 300, 0, 1200);

        COMMON_SPEC = common.build();

        ModConfigSpec.Builder client = new ModConfigSpec.Builder();

        client.comment("Client side: each player's own display, lighting and sound choices.");

        // Defined first in the client spec; each accessor method below checks it before its own
        // option.
        ENABLED = client.comment("Master switch. false = everything is like in Ars Nouveau: no giant scenery, black sky, Ars lighting.")
                .define("enabled", true);

        LIGHTING = client.comment("OFF = like in Ars Nouveau: no sky, full brightness everywhere (scenery, miniature and jar interior).",
                "SKY_AND_SCENERY = the outside sky and time of day in the jar, real light on the giant scenery and the miniature;",
                "    the jar interior stays fully lit, like in Ars Nouveau.",
                "FULL = also the light at the Planarium's spot inside the jar: day and night as seen from there (dark in a cave),",
                "    and the light (and Contraption Lights color) of torches and lamps next to it, through the glass.")
                .defineEnum("lighting", Lighting.FULL);

        FOG = client.comment("Fog on the giant scenery.", "OFF = no fog: the whole scenery stays visible.",
                "SCENERY_EDGE = the scenery fades into fog at its own edge (the view distance), so it has no hard border.",
                "RENDER_DISTANCE = the scenery fades into fog at your render distance, like the rest of the world",
                "    (the frozen snapshot past the detail radius is then not drawn).")
                .defineEnum("fog", Fog.SCENERY_EDGE);

        CAVE_FOG = client.comment("Fog color around the scenery when the Planarium is in a closed cave (the sky never shows there).",
                "VANILLA = the normal fog color, like vanilla caves.",
                "DARK = black darkness, only deep in a cave with no view of the outside at all.")
                .defineEnum("caveFog", CaveFog.VANILLA);

        BIOME_COLORS = client.comment("Biome effects: grass, leaves and water in the giant scenery use the colors of the real biomes around the Planarium.",
                "The jar interior takes the Planarium's biome (client-side only): its colors, music, ambient sounds and particles.")
                .define("biomeColors", true);

        WEATHER = client.comment("Rain and snow from the outside world fall on the giant scenery, only where the sky is open,",
                "with the rain sound when it rains near the Planarium.")
                .define("weather", true);

        CLOUDS = client.comment("Outside clouds in the jar when the Planarium is near the cloud layer (vanilla cloud shape).",
                "Ignored while Better Clouds is active (its clouds don't show in the jar).")
                .define("clouds", true);

        SCENERY_AMBIENCE = client.comment("Ambient sounds of the scenery blocks (fire, lava, flowing water, portals, campfires...), from their direction",
                "in the scenery. Made on your side, like Minecraft does around the player: works even when the outside world is paused.")
                .define("sceneryAmbience", true);

        SCENERY_PARTICLES = client.comment("Particles of the scenery blocks (torch and campfire smoke, flames, lava...), 32 times bigger like the scenery,",
                "and the particles of outside explosions. Follows Minecraft's Particles setting.")
                .define("sceneryParticles", true);

        WORLD_SOUNDS = client.comment("Sounds from the outside world around the Planarium (mobs, redstone, explosions, jukeboxes...), from their direction",
                "in the scenery. Sounds directly caused by a player are excluded.",
                "While ON, the detail radius around the Planarium keeps running as if you were there (machines, mobs, furnaces).",
                "OFF: that area is paused while no player is there; only the scenery's ambient sounds remain.")
                .define("worldSounds", true);

        OUTSIDE_AMBIENCE = client.comment("Dynamic Surroundings plays the ambience of the Planarium's surroundings inside the jar (biome sounds,",
                "or silence if the Planarium is sheltered, or cave sounds if it is underground), and its biome fog colors show in the jar.",
                "Requires Dynamic Surroundings.")
                .define("outsideAmbience", true);

        AMBIENT_SOUNDS = client.comment("AmbientSounds plays the sounds of the Planarium's surroundings inside the jar (its dimension, biome,",
                "weather, height and nearby blocks). Requires AmbientSounds.")
                .define("ambientSounds", true);

        LUNAR_EVENTS = client.comment("Enhanced Celestials 2: the jar's moon follows the lunar event of the Planarium's world",
                "(blood moon, blue moon, harvest moon...). Requires Enhanced Celestials 2 and the synced sky.")
                .define("lunarEvents", true);

        SUB_LEVEL_VIEWS = client.comment("Show Sable / Create Aeronautics structures in the giant scenery and miniatures.",
                "OFF stops their captures for this player. Physical structures, their interior lighting and Ars Sable still work.",
                "If ships do not reappear after switching this back ON, leave and rejoin the world.")
                .define("subLevelViews", true);

        NEIGHBOR_PLANARIUMS = client.comment("Inside of the other Planariums in the detail radius, at real size where they stand in the scenery",
                "(a frozen snapshot of their blocks and light, taken when entering the jar: purely visual).",
                "Number shown, nearest first. 0 = OFF.")
                .defineInRange("neighborPlanariums", 4, 0, 10);

        CLIENT_SPEC = client.build();

        // Each Mod only stores its class name here; no class is looked up until present() is first
        // called.
        CONTRAPTION_LIGHTS = new Mod("xyz.atmerek.contraptionlights.light.color.ColorLightEngine");
        DYNAMIC_SURROUNDINGS = new Mod("org.orecruncher.dsurround.config.DimensionInfo");
        AMBIENT_SOUNDS_MOD = new Mod("team.creative.ambientsounds.AmbientSounds");
        ENHANCED_CELESTIALS = new Mod("dev.corgitaco.enhancedcelestials2core.EnhancedCelestials");
        SABLE = new Mod("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
    }

    public enum Lighting {
        OFF, SKY_AND_SCENERY, FULL
    }

    public enum Fog {
        OFF, SCENERY_EDGE, RENDER_DISTANCE
    }

    public enum CaveFog {
        VANILLA, DARK
    }

    /**
     * Answers whether a class can be found by this mod's class loader. present stays null until
     * the first check, then holds the result for the rest of the session, so a later change is not
     * seen.
     */
    public static final class Mod {
        private final String className;
        private Boolean present;

        private Mod(String className) {
            this.className = className;
        }

        public boolean present() {
            if (present == null) {
                boolean found;
                try {
                    // Passing false for initialize only locates the class without running its
                    // static initializers; any Throwable, not just ClassNotFoundException, counts
                    // as absent.
                    Class.forName(className, false, Config.class.getClassLoader());
                    found = true;
                } catch (Throwable notInstalled) {
                    found = false;
                }
                present = found;
            }
            return present;
        }
    }

    // --- Master switches ---

    public static boolean enabled() {
        // Nothing in this class caches the setting; each accessor reads it afresh through get().
        return ENABLED.get();
    }

    /**
     * True for SKY_AND_SCENERY and FULL; OFF, or the master switch off, gives false.
     */
    public static boolean syncSky() {
        return enabled() && LIGHTING.get() != Lighting.OFF;
    }

    public static boolean realLighting() {
        // Real light on the scenery goes with the synced sky.
        return syncSky();
    }

    /**
     * Stricter than syncSky: only FULL turns it on, so SKY_AND_SCENERY syncs the sky but leaves
     * the jar interior fully lit.
     */
    public static boolean outsideLight() {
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

    /**
     * Returning 0 when disabled lets callers use the count directly, with no separate enabled
     * check.
     */
    public static int neighborPlanariums() {
        return enabled() ? NEIGHBOR_PLANARIUMS.get() : 0;
    }

    // --- Live effects ---

    public static boolean sceneryParticles() {
        return enabled() && SCENERY_PARTICLES.get();
    }

    public static boolean worldSounds() {
        return enabled() && WORLD_SOUNDS.get();
    }

    /**
     * mobSounds, blockSounds, explosionSounds and jukeboxSounds all forward to worldSounds, so one
     * client option switches all four together.
     */
    public static boolean mobSounds() {
        return worldSounds();
    }

    public static boolean blockSounds() {
        return worldSounds();
    }

    public static boolean explosionSounds() {
        return worldSounds();
    }

    public static boolean jukeboxSounds() {
        return worldSounds();
    }

    // --- Optional integrations: on only when the matching mod is installed ---

    public static boolean coloredLight() {
        // Has no option of its own: with the master switch on, it follows only whether the
        // colored-light mod's class is found.
        return enabled() && CONTRAPTION_LIGHTS.present();
    }

    public static boolean jarColoredLight() {
        // The jar follows the same setting as the scenery.
        return coloredLight();
    }

    /**
     * Needs the master switch, this player's option and the structure mod's marker class all at
     * once; the option alone does nothing without the mod.
     */
    public static boolean subLevelViews() {
        return enabled() && SUB_LEVEL_VIEWS.get() && SABLE.present();
    }

    public static boolean ambientSounds() {
        return enabled() && AMBIENT_SOUNDS.get() && AMBIENT_SOUNDS_MOD.present();
    }

    /** Black fog in closed caves instead of the vanilla fog color. */
    public static boolean darkCaves() {
        // Unlike the integration checks, no other mod is required; only the DARK choice and the
        // master switch matter.
        return enabled() && CAVE_FOG.get() == CaveFog.DARK;
    }

    /**
     * Same three-way gate as subLevelViews; the help text also asks for the synced sky, which this
     * method does not check.
     */
    public static boolean lunarEvents() {
        return enabled() && LUNAR_EVENTS.get() && ENHANCED_CELESTIALS.present();
    }

    public static boolean outsideAmbience() {
        return enabled() && OUTSIDE_AMBIENCE.get() && DYNAMIC_SURROUNDINGS.present();
    }
}
