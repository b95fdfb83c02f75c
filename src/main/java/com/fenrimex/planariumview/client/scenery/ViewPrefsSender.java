/*
 * On each client tick, compares the current display settings with the last values it tried to
 * send, and sends a packet for each one that differs. The settings are sub-level views, neighbour
 * count, sound options, outside-entity options and the main switch. The static sent fields hold
 * that shared state, where null means nothing has been sent. reset sets them all back, so the next
 * tick sends everything again.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.scenery.entities.OutsideMobs;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.NeighborPrefsPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.fenrimex.planariumview.core.network.SubLevelPrefsPayload;
import com.fenrimex.planariumview.core.network.ViewTogglePayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Envoie au serveur les préférences d'affichage quand elles changent. */
final class ViewPrefsSender {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Boxed so that null can mean not sent since the last reset.
     */
    private static Boolean sentEnabled;
    private static SoundPrefsPayload sentSoundPrefs;
    private static ViewPrefsPayload sentViewPrefs;
    private static Boolean sentSubLevelViews;
    private static Integer sentNeighbors;

    private ViewPrefsSender() {
    }

    /** Envoie chaque préférence qui a changé depuis le dernier envoi. */
    static void sendToggle(ClientTickEvent.Post event) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection or player nothing is sent and the caches stay as they are, so
        // changes made meanwhile go out once both exist.
        if (connection == null || Minecraft.getInstance().player == null) {
            return;
        }
        boolean subLevels = Config.subLevelViews();
        if (sentSubLevelViews == null || sentSubLevelViews != subLevels) {
            // The cache is updated before sending, so a failed send, or a server lacking the
            // channel, is not retried until the value changes or reset runs.
            sentSubLevelViews = subLevels;
            if (!subLevels) {
                // Turning sub-level views off clears local structures at once, whatever the server
                // does.
                SubLevelView.clearStructures();
            }
            try {
                // hasChannel skips servers that do not register this payload.
                if (connection.hasChannel(SubLevelPrefsPayload.TYPE)) {
                    PacketDistributor.sendToServer(new SubLevelPrefsPayload(subLevels), new CustomPacketPayload[0]);
                }
            } catch (Exception exception) {
                LOGGER.debug("[Planarium Panorama] Sub-level preference could not be sent", exception);
            }
        }
        int neighbors = Config.neighborPlanariums();
        // The cached Integer is unboxed for the comparison; the null check comes first to avoid a
        // NullPointerException.
        if (sentNeighbors == null || sentNeighbors != neighbors) {
            sentNeighbors = neighbors;
            try {
                if (connection.hasChannel(NeighborPrefsPayload.TYPE)) {
                    PacketDistributor.sendToServer(new NeighborPrefsPayload(neighbors), new CustomPacketPayload[0]);
                }
            } catch (Exception exception) {
                LOGGER.debug("[Planarium Panorama] Neighbor preference could not be sent", exception);
            }
        }
        SoundPrefsPayload prefs = new SoundPrefsPayload(Config.worldSounds(), Config.mobSounds(),
                Config.blockSounds(), Config.explosionSounds());
        // A null cache never equals the new payload, so the first tick always sends.
        if (!prefs.equals(sentSoundPrefs)) {
            sentSoundPrefs = prefs;
            try {
                if (connection.hasChannel(SoundPrefsPayload.TYPE)) {
                    PacketDistributor.sendToServer(prefs, new CustomPacketPayload[0]);
                }
            } catch (Exception e) {
                LOGGER.debug("[Planarium Panorama] Options des sons non envoyees au serveur", e);
            }
        }
        // Options visuelles des entités extérieures : quota de mobs, véhicules et compteur
        // de resynchronisation.
        ViewPrefsPayload view = new ViewPrefsPayload(Config.outsideMobLimit(),
                Config.outsideVehicles(), OutsideMobs.resyncCounter());
        // The resync counter is part of the payload, so bumping it forces a resend even when the
        // limits are unchanged.
        if (!view.equals(sentViewPrefs)) {
            sentViewPrefs = view;
            try {
                if (connection.hasChannel(ViewPrefsPayload.TYPE)) {
                    PacketDistributor.sendToServer(view, new CustomPacketPayload[0]);
                }
            } catch (Exception e) {
                LOGGER.debug("[Planarium Panorama] Options de vue non envoyees au serveur", e);
            }
        }
        boolean enabled = Config.enabled();
        // The main switch comes last because of this early return; any step added after it would
        // run only when the switch changes.
        if (sentEnabled != null && sentEnabled == enabled) {
            return;
        }
        sentEnabled = enabled;
        try {
            if (connection.hasChannel(ViewTogglePayload.TYPE)) {
                PacketDistributor.sendToServer(new ViewTogglePayload(enabled), new CustomPacketPayload[0]);
            }
        } catch (Exception e) {
            LOGGER.debug("[Planarium Panorama] Interrupteur general non envoye au serveur", e);
        }
    }

    /**
     * After reset, the next tick with a connection and player sends all five preferences again.
     */
    static void reset() {
        sentEnabled = null;
        sentSoundPrefs = null;
        sentViewPrefs = null;
        sentSubLevelViews = null;
        sentNeighbors = null;
    }

}
