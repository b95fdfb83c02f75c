/*
 * Mod bootstrap: the constructor registers the three config specs, hooks payload registration and
 * a built-in data pack onto the mod bus, and subscribes ServerView to the game bus before any of
 * those events fire. registerPayloads declares every network channel in one place.
 * Client-to-server payloads carry per-player preferences into server-side stores keyed by the
 * player or their UUID. Server-to-client payloads are handed to static client receivers. Every
 * handler defers its work through enqueueWork, so receivers run on the main thread rather than the
 * network thread that decoded the packet.
 */
package com.fenrimex.planariumview;

import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.mini.MiniLight;
import com.fenrimex.planariumview.client.mini.entities.MiniEntities;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.FarRing;
import com.fenrimex.planariumview.client.scenery.FlightView;
import com.fenrimex.planariumview.client.scenery.NeighborPockets;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.client.scenery.entities.OutsideMobs;
import com.fenrimex.planariumview.client.sky.LightningView;
import com.fenrimex.planariumview.client.sky.LunarClient;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.client.sound.OutsideRecordClient;
import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.diagnostics.MixinHealthReport;
import com.fenrimex.planariumview.core.network.AmbiencePayload;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.FlightPayload;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.LunarPayload;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.fenrimex.planariumview.core.network.NeighborPrefsPayload;
import com.fenrimex.planariumview.core.network.OutsideRecordPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.fenrimex.planariumview.core.network.SubLevelPayload;
import com.fenrimex.planariumview.core.network.SubLevelPrefsPayload;
import com.fenrimex.planariumview.core.network.ViewTogglePayload;
import com.fenrimex.planariumview.core.network.WallPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.MiniWatchPayload;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.server.MiniLive;
import com.fenrimex.planariumview.server.NeighborPocketsServer;
import com.fenrimex.planariumview.server.ServerView;
import com.fenrimex.planariumview.server.SubLevelServer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Mod entry point.
 */
@Mod(PlanariumView.MODID)
public class PlanariumView {

    public static final String MODID = "planariumview";
    /**
     * The mod's own wire-format version, used as the base version of every
     * payload channel.
     */
    private static final String NETWORK_VERSION = "5";

    /**
     * The loader calls this once with the mod's own event bus and container. Everything registered
     * here must be in place before the loader fires the registration events it subscribes to.
     */
    public PlanariumView(IEventBus modBus, ModContainer container) {
        // Each spec is registered under its own type, so the loader loads and saves common, client
        // and server settings separately.
        container.registerConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
        container.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);

        // RegisterPayloadHandlersEvent is posted on the mod bus, not the game bus, so the listener
        // must be attached here for any channel to exist.
        modBus.addListener(PlanariumView::registerPayloads);
        // Bundled built-in data pack.
        modBus.addListener(PlanariumView::addPacks);

        // Passing the class rather than an instance subscribes only ServerView's static event
        // handlers to the game bus.
        NeoForge.EVENT_BUS.register(ServerView.class);

        MixinHealthReport.init(modBus);

        // Probe the Sable sub-level integration.
        SubLevelCompat.available();

        // ClientView is initialized only on the physical client, so its client-side setup never
        // runs on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientView.init(container);
        }
    }

    /**
     * A registrar's version string must match on both sides for its channels to work. Registrars
     * marked optional let a peer without the channel still connect, and the payload is simply
     * unavailable. The rest are required, so a mismatch on any of them fails the connection.
     * Payloads sharing a version string move together when that string changes.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The "5.mini4" string makes this channel pair negotiate separately from the base "5"
        // channels, so changing the suffix breaks only these two against peers still on the old
        // string.
        event.registrar(NETWORK_VERSION + ".mini4").optional()
                .playToServer(MiniWatchPayload.TYPE, MiniWatchPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The pattern match yields a typed ServerPlayer for the watch call. If
                            // the context player is not a ServerPlayer, the payload is silently
                            // dropped.
                            if (context.player() instanceof ServerPlayer sp) {
                                MiniLive.watch(sp, payload);
                            }
                        }));
        // Uses the same "5.mini4" string as the watch request above, so the request and its live
        // replies are always versioned together.
        event.registrar(NETWORK_VERSION + ".mini4").optional()
                .playToClient(MiniLivePayload.TYPE, MiniLivePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> MiniEntities.receiveLive(payload)));
        // The preference is stored under the player's UUID rather than the player object.
        event.registrar(NETWORK_VERSION).optional()
                .playToServer(SubLevelPrefsPayload.TYPE, SubLevelPrefsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer sp) {
                                // The store is keyed by UUID rather than the ServerPlayer
                                // instance, which a respawn or rejoin replaces.
                                SubLevelServer.setEnabled(sp.getUUID(), payload.enabled());
                            }
                        }));
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(SubLevelPayload.TYPE, SubLevelPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> SubLevelView.receive(payload)));
        // Required channel: a peer lacking OutsideViewPayload at version "5" cannot connect at
        // all.
        event.registrar(NETWORK_VERSION)
                .playToClient(OutsideViewPayload.TYPE, OutsideViewPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> ClientView.receive(payload)));
        // Optional, unlike the full snapshot above. A peer without it can still connect and would
        // simply never receive deltas.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(OutsideViewDeltaPayload.TYPE, OutsideViewDeltaPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> ClientView.receiveDelta(payload)));
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(FlightPayload.TYPE, FlightPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> FlightView.receive(payload)));
        // "5.entities8" groups outside-mob snapshots with the view-prefs request below, so both
        // move to a new version together.
        event.registrar(NETWORK_VERSION + ".entities8").optional()
                .playToClient(OutsideMobsPayload.TYPE, OutsideMobsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> OutsideMobs.receive(payload)));
        // Shares the "5.entities8" string with OutsideMobsPayload, so a client that can send these
        // prefs can also receive the mob data they shape.
        event.registrar(NETWORK_VERSION + ".entities8").optional()
                .playToServer(ViewPrefsPayload.TYPE, ViewPrefsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer sp) {
                                ServerView.setViewPrefs(sp, payload);
                            }
                        }));
        // Optional channel, so peers without it connect without receiving far-ring data.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(FarRingPayload.TYPE, FarRingPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> FarRing.receive(payload)));
        // Neighbor-pocket count pref: client → server.
        event.registrar(NETWORK_VERSION).optional()
                .playToServer(NeighborPrefsPayload.TYPE, NeighborPrefsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The requested count is stored per UUID as sent. Any clamping or
                            // validation, if present, happens inside NeighborPocketsServer.
                            if (context.player() instanceof ServerPlayer sp) {
                                NeighborPocketsServer.setCount(sp.getUUID(), payload.count());
                            }
                        }));
        // Neighbor-pocket snapshots: server → client.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(NeighborPocketsPayload.TYPE, NeighborPocketsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> NeighborPockets.receive(payload)));
        // Required channel, like the wall, ambience and mini-light channels below: removing it or
        // changing its version breaks connections with peers on the current "5" set.
        event.registrar(NETWORK_VERSION)
                .playToClient(SkyPayload.TYPE, SkyPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> SkySync.receive(payload)));
        // Required; MiniLight.receive runs on the main thread through enqueueWork like every other
        // receiver.
        event.registrar(NETWORK_VERSION)
                .playToClient(MiniLightPayload.TYPE, MiniLightPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> MiniLight.receive(payload)));
        // Optional, unlike the mini-light channel just above.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(MiniEntitiesPayload.TYPE, MiniEntitiesPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> MiniEntities.receive(payload)));
        // Required channel feeding wall colours to the client.
        event.registrar(NETWORK_VERSION)
                .playToClient(WallPayload.TYPE, WallPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> WallColors.receive(payload)));
        // Required channel; ambience data reaches OutsideAmbience only through this handler.
        event.registrar(NETWORK_VERSION)
                .playToClient(AmbiencePayload.TYPE, AmbiencePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> OutsideAmbience.receive(payload)));
        // Optional, so peers without lunar data can still connect.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(LunarPayload.TYPE, LunarPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> LunarClient.receive(payload)));
        event.registrar(NETWORK_VERSION).optional()
                .playToServer(ViewTogglePayload.TYPE, ViewTogglePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // Applies the on/off view toggle for the sending player only; a
                            // non-ServerPlayer context is ignored.
                            if (context.player() instanceof ServerPlayer sp) {
                                ServerView.setEnabled(sp, payload.enabled());
                            }
                        }));
        // Lightning flash: server → client.
        event.registrar(NETWORK_VERSION)
                .playToClient(LightningPayload.TYPE, LightningPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> LightningView.receive(payload)));
        // Sound prefs: client → server.
        event.registrar(NETWORK_VERSION).optional()
                .playToServer(SoundPrefsPayload.TYPE, SoundPrefsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The whole payload is passed to ServerView, which reads whichever
                            // sound settings it needs.
                            if (context.player() instanceof ServerPlayer sp) {
                                ServerView.setSoundPrefs(sp, payload);
                            }
                        }));
        // Optional server-to-client channel; record playback data goes only to
        // OutsideRecordClient.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(OutsideRecordPayload.TYPE, OutsideRecordPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> OutsideRecordClient.receive(payload)));
        // Optional; outside sound events are delivered only to peers that registered this channel.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(OutsideSoundPayload.TYPE, OutsideSoundPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(
                                () -> OutsideSoundClient.receive(payload)));
    }

    /**
     * Exposes the mod's bundled resourcepacks/real_light folder as a built-in server data pack.
     * The true flag marks it always active, so it cannot be disabled. Pack.Position.TOP places it
     * above other packs, so its data takes precedence where entries overlap.
     */
    private static void addPacks(AddPackFindersEvent event) {
        event.addPackFinders(
                ResourceLocation.fromNamespaceAndPath(MODID, "resourcepacks/real_light"),
                PackType.SERVER_DATA,
                Component.translatable("planariumview.pack.real_light"),
                PackSource.BUILT_IN,
                true,
                Pack.Position.TOP);
    }
}
