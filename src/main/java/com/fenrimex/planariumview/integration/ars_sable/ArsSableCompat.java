/*
 * Reads through reflection the entry position and optional sub-level that Ars Sable records for a
 * player on a server level. The four SafeReflect calls are resolved lazily on the first entry call
 * and kept in static fields. from doubles as the on switch, so a missing class, a failed lookup or
 * a later invocation failure makes every subsequent call return null without retrying.
 */
package com.fenrimex.planariumview.integration.ars_sable;

import com.fenrimex.planariumview.integration.SafeReflect;
import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

/** Lit la correspondance serveur joueur-sous-niveau exposee par Ars Sable. */
public final class ArsSableCompat {
    /**
     * Set before the lookup is attempted, so the lookup happens at most once even when it fails.
     */
    private static boolean initialized;
    private static SafeReflect.Call from;
    private static SafeReflect.Call getForPlayer;
    private static SafeReflect.Call trackedPos;
    private static SafeReflect.Call sublevelId;

    /** Position d'entree du joueur et sous-niveau eventuel. */
    public record Entry(GlobalPos position, UUID body) {
    }

    private ArsSableCompat() {
    }

    /** Entree connue du joueur, ou null si Ars Sable est absent ou n'en connait pas. */
    public static Entry entry(final ServerLevel level, final UUID player) {
        if (!initialized) {
            initialized = true;
            try {
                Class<?> data = Class.forName("com.hollingsworth.ars_sable.common.SublevelPosData");
                Class<?> entry = Class.forName("com.hollingsworth.ars_sable.common.SublevelPosData$Entry");
                getForPlayer = SafeReflect.find(data, "getForPlayer", UUID.class);
                trackedPos = SafeReflect.find(entry, "trackedPos");
                sublevelId = SafeReflect.find(entry, "sublevelId");
                // from is assigned last, so it is set only when every earlier lookup returned
                // without throwing.
                from = SafeReflect.find(data, "from", ServerLevel.class);
            } catch (ClassNotFoundException e) {
                // Ars Sable absent : support desactive.
            } catch (ReflectiveOperationException | LinkageError e) {
                LogUtils.getLogger().warn("[Planarium Panorama] Ars Sable entry support unavailable", e);
            }
        }
        if (from == null) return null;
        try {
            // from is invoked with a null receiver, as a static call taking the level, and its
            // result becomes the receiver for getForPlayer.
            Object value = getForPlayer.invoke(from.invoke(null, level), player);
            if (value == null) return null;
            // sublevelId yields an Optional; an empty one leaves body null.
            return new Entry((GlobalPos) trackedPos.invoke(value),
                    (UUID) ((Optional<?>) sublevelId.invoke(value)).orElse(null));
        } catch (ReflectiveOperationException | LinkageError e) {
            // Clearing from turns the integration off for the rest of the run, since initialized
            // stays true and the lookup is never repeated.
            from = null;
            LogUtils.getLogger().warn("[Planarium Panorama] Cannot read Ars Sable entry", e);
            return null;
        }
    }
}
