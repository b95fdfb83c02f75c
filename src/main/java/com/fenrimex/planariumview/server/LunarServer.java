/*
 * Reflective lookups are resolved once, on the first send, and the result is cached. Each send
 * then reads the source level's forecast, saves it to a tag and pushes it to the player only if it
 * differs from the last tag sent to that player. The per-player map is keyed by UUID, and forget
 * drops an entry so the next send goes out even when unchanged.
 */
package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.integration.SafeReflect;
import com.fenrimex.planariumview.core.network.LunarPayload;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Relays a source dimension's Enhanced Celestials lunar forecast to a player viewing it from a pocket
 * dimension. The mod is reached through reflection only.
 */
public final class LunarServer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until the first check, then never reset; a failed lookup stays false and is not
     * retried.
     */
    private static Boolean present;
    private static SafeReflect.Call forecastOf;
    private static SafeReflect.Call save;

    private static final Map<UUID, CompoundTag> LAST_SENT = new HashMap<>();

    private LunarServer() {
    }

    private static boolean present() {
        if (present == null) {
            // Set false before the lookup so any throw leaves it false and later calls skip
            // reflection.
            present = false;
            if (ModList.get() != null && ModList.get().isLoaded("enhancedcelestials2core")) {
                try {
                    Class<?> ec2 = Class.forName("dev.corgitaco.enhancedcelestials2core.EnhancedCelestials");
                    forecastOf = SafeReflect.find(ec2, "lunarForecastWorldData", Level.class);
                    save = SafeReflect.find(Class.forName(
                            "dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarForecast"), "save");
                    present = true;
                } catch (Throwable t) {
                    LOGGER.info("[Planarium Panorama] Enhanced Celestials : version non reconnue, evenements lunaires ignores");
                }
            }
        }
        return present;
    }

    /** Sends the source level's forecast; a no-op when EC2 is absent or nothing changed since last time. */
    public static void send(ServerPlayer player, ResourceLocation pocketDim, ServerLevel source) {
        if (!present()) return;
        try {
            // Invoked with a null receiver, so the found method is used as static; its result is
            // cast to an Optional.
            Optional<?> forecast = (Optional<?>) forecastOf.invoke(null, source);
            if (forecast.isEmpty()) return;
            CompoundTag tag = (CompoundTag) save.invoke(forecast.get());
            if (tag == null || tag.equals(LAST_SENT.get(player.getUUID()))) return;
            // A copy is stored so later changes to the sent tag cannot alter the comparison
            // baseline.
            LAST_SENT.put(player.getUUID(), tag.copy());
            PacketDistributor.sendToPlayer(player,
                    new LunarPayload(pocketDim, source.dimension().location(), tag));
        } catch (Throwable t) {
            // Any failure is logged at debug level and the send is skipped, so callers never see
            // an exception.
            LOGGER.debug("[Planarium Panorama] Evenements lunaires non envoyes", t);
        }
    }

    public static void forget(UUID player) {
        LAST_SENT.remove(player);
    }
}
