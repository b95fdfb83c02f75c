package com.fenrimex.planariumview.integration.ambient_sounds;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sky.WeatherView;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

/**
 * Points Ambient Sounds at the streamed outside world instead of the planarium (dimension,
 * weather, heights, scanned blocks), writing its fields by name.
 */
public final class AmbientSoundsCompat {

    /** Resolved fields, cached per class and field name. */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();
    /** Set once the reflective dimension lookup fails: stops the hand-off for good. */
    private static boolean failed;

    private AmbientSoundsCompat() {
    }

    /** True while an outside is known, the flag is on and the player is in a known jar. */
    public static boolean active() {
        ClientLevel level = Minecraft.getInstance().level;
        // Once the dimension lookup has failed, every hook here stays off until restart.
        return !failed && level != null && Config.ambientSounds() && OutsideAmbience.known()
                && SkySync.inKnownJar(level);
    }

    /** Only the client level engages the hand-off. */
    public static boolean active(Level level) {
        // Other levels, such as a server level in single player, keep their own values.
        return level instanceof ClientLevel && active();
    }

    /** Reflective field access through the hierarchy, cached. */
    private static Field field(Object target, String name) throws NoSuchFieldException {
        // Keyed by the runtime class, so subclasses get their own entry even when they share a
        // declaring class.
        String key = target.getClass().getName() + "#" + name;
        Field field = FIELDS.get(key);
        if (field == null) {
            Class<?> type = target.getClass();
            while (true) {
                try {
                    field = type.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    // Past Object with no match, the last NoSuchFieldException reaches the caller.
                    if (type == null) throw e;
                }
            }
            field.setAccessible(true);
            FIELDS.put(key, field);
        }
        return field;
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    /**
     * Any failure, including a wrong value type, is swallowed, so a hook never breaks Ambient
     * Sounds' own tick.
     */
    private static void set(Object target, String name, Object value) {
        try {
            Field field = field(target, name);
            // Write primitive fields with their typed setters
            if (field.getType() == double.class) field.setDouble(target, ((Number) value).doubleValue());
            else if (field.getType() == int.class) field.setInt(target, ((Number) value).intValue());
            else if (field.getType() == boolean.class) field.setBoolean(target, (Boolean) value);
            else field.set(target, value);
        } catch (Exception ignored) {
            // a missing or changed field leaves the value as it was
        }
    }

    /**
     * The dimension entry matching the outside dimension, the silent one when it is listed as
     * silent or nothing matches, or null to leave the scan alone.
     */
    public static Object dimension(Object engine) {
        if (!active()) return null;
        ResourceLocation source = OutsideAmbience.sourceDim();
        if (source == null) return null;
        String name = source.toString();
        try {
            @SuppressWarnings("unchecked")
            List<?> silent = (List<?>) get(engine, "silentDimensions");
            for (Object pattern : silent) {
                // Each entry is lowercased, * becomes .* and ? is kept literal, then the whole is
                // wrapped in .* so it matches anywhere: "nether" matches "minecraft:the_nether".
                String regex = ".*" + pattern.toString().toLowerCase()
                        .replace("*", ".*").replace("?", "\\?") + ".*";
                if (name.matches(regex)) return get(engine, "silentDim");
            }
            @SuppressWarnings("unchecked")
            Map<?, ?> dimensions = (Map<?, ?>) get(engine, "dimensions");
            for (Object dimension : dimensions.values()) {
                if (matches(dimension, name)) return dimension;
            }
            // An outside dimension no entry claims gets the silent entry, not the planarium's own.
            return get(engine, "silentDim");
        } catch (Exception e) {
            // A missing or renamed field here turns off every hook in this class, not just this
            // lookup.
            failed = true;
            return null;
        }
    }

    private static boolean matches(Object dimension, String name) throws Exception {
        // Exclusions win: one bad pattern rejects the entry even when a good one would match.
        Pattern[] bad = (Pattern[]) get(dimension, "badDimensionPatterns");
        if (bad != null) {
            for (Pattern pattern : bad) {
                if (pattern.matcher(name).matches()) return false;
            }
        }
        Pattern[] good = (Pattern[]) get(dimension, "dimensionPatterns");
        if (good != null) {
            for (Pattern pattern : good) {
                if (pattern.matcher(name).matches()) return true;
            }
        }
        // With no pattern matching, only an entry without a name list still counts as a match.
        return get(dimension, "dimensionNames") == null;
    }

    /** Raining outside. */
    private static boolean rainingOutside() {
        ClientLevel level = Minecraft.getInstance().level;
        // Rain strength above 0.2 counts as raining.
        return level != null && SkySync.rainLevel(level) > 0.2f;
    }

    /** Raining where the player stands: outside raining and nothing over them. */
    public static boolean isRaining() {
        return rainingOutside() && !OutsideAmbience.sheltered();
    }

    /** After the fast tick: corrects weather, underwater state and heights. */
    public static void afterFast(Object environment) {
        if (!active()) return;
        ClientLevel level = Minecraft.getInstance().level;
        int precip = WeatherView.precipitationAtPlanarium();
        boolean open = !OutsideAmbience.sheltered();
        boolean raining = rainingOutside();
        // Snow ignores shelter, but rain needs open sky and a precipitation kind other than 0 or
        // 2. Thunder is suppressed while snowing.
        boolean snowing = raining && precip == 2;
        set(environment, "raining", raining && open && precip != 2 && precip != 0);
        set(environment, "snowing", snowing);
        set(environment, "thundering", SkySync.thunderLevel(level) > 0.9f && !snowing);
        // Underwater follows the outside fluid at the player's eyes
        if (Minecraft.getInstance().player != null
                && !Minecraft.getInstance().player.isUnderWater()) {
            set(environment, "underwater",
                    OutsideFluidView.fogAt(Minecraft.getInstance().player.getEyePosition()) == FogType.WATER
                            ? 1.0D : 0D);
        }
        // Heights relative to the outside terrain, from the outside y
        try {
            // Missing terrain fields skip the height block, leaving Ambient Sounds' own heights.
            Object terrain = get(environment, "terrain");
            double average = ((Number) get(terrain, "averageHeight")).doubleValue();
            double min = ((Number) get(terrain, "minHeight")).doubleValue();
            double max = ((Number) get(terrain, "maxHeight")).doubleValue();
            // Example: outside y 68.4 gives absolute 70. With average 64, min 50 and max 90 this
            // yields relative 6, relativeMin -20, relativeMax 20. Min pairs with max on purpose.
            double absolute = OutsideAmbience.y() + 1.6D;
            set(environment, "absoluteHeight", absolute);
            set(environment, "relativeHeight", absolute - average);
            set(environment, "relativeMinHeight", absolute - max);
            set(environment, "relativeMaxHeight", absolute - min);
        } catch (Exception ignored) {}
    }

    /** Writes the outside terrain heights; false when there are none to write. */
    public static boolean terrainHeight(Object terrain) {
        if (!active()) return false;
        // Index 0 is the average, 1 the minimum, 2 the maximum. The minimum and maximum are
        // truncated to int for the int fields.
        double[] heights = WeatherView.terrainHeights();
        if (heights == null) return false;
        set(terrain, "averageHeight", heights[0]);
        set(terrain, "minHeight", (int) heights[1]);
        set(terrain, "maxHeight", (int) heights[2]);
        return true;
    }

    /** The scanners read the outside world instead of the planarium's own terrain. */
    public static Level scanLevel(Level level) {
        if (!active(level)) return level;
        Level outside = ClientView.outsideWorld();
        return outside != null ? outside : level;
    }

    /** Scans start above the planarium in the outside world. */
    public static BlockPos scanOrigin(BlockPos pos) {
        if (!active() || ClientView.outsideWorld() == null) return pos;
        // Returns the position above the planarium in the outside world, not the given position.
        return ClientView.outsideAbovePlanarium();
    }
}
