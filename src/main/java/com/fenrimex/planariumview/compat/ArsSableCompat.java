package com.fenrimex.planariumview.compat;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Reads the entry Ars Sable keeps for a player in SublevelPosData, by reflection: Ars Sable is
 * optional.
 */
public final class ArsSableCompat {

    private static boolean initialized;
    private static SafeReflect.Call from;
    private static SafeReflect.Call getForPlayer;
    private static SafeReflect.Call trackedPos;
    private static SafeReflect.Call sublevelId;

    private ArsSableCompat() {}

    /** The tracked position and sublevel id of an entry. */
    public record Entry(GlobalPos position, UUID body) {}

    /** The player's entry, or null without one, or when Ars Sable is not there. */
    public static Entry entry(ServerLevel level, UUID player) {
        if (!initialized) {
            // Set before the lookup so a missing or changed Ars Sable is looked for only once.
            initialized = true;
            try {
                Class<?> data = Class.forName("com.hollingsworth.ars_sable.common.SublevelPosData");
                Class<?> entry = Class.forName("com.hollingsworth.ars_sable.common.SublevelPosData$Entry");
                getForPlayer = SafeReflect.find(data, "getForPlayer", UUID.class);
                trackedPos = SafeReflect.find(entry, "trackedPos");
                sublevelId = SafeReflect.find(entry, "sublevelId");
                // Resolved last, so a non-null from means all four calls resolved.
                from = SafeReflect.find(data, "from", ServerLevel.class);
            } catch (ClassNotFoundException ignored) {
                // without Ars Sable: never asked again
            } catch (ReflectiveOperationException | LinkageError e) {
                LogUtils.getLogger().warn("[Planarium Panorama] Ars Sable entry support unavailable", e);
            }
        }
        if (from == null) return null;
        try {
            // from is called statically, on the level, to get the data the player's entry is read
            // from.
            Object value = getForPlayer.invoke(from.invoke(null, level), player);
            if (value == null) return null;
            return new Entry(
                    (GlobalPos) trackedPos.invoke(value),
                    (UUID) ((Optional<?>) sublevelId.invoke(value)).orElse(null));
        } catch (ReflectiveOperationException | LinkageError e) {
            // After one failed read, every later call returns null without retrying.
            from = null;
            LogUtils.getLogger().warn("[Planarium Panorama] Cannot read Ars Sable entry", e);
            return null;
        }
    }
}
