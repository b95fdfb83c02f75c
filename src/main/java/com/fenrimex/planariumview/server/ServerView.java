package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.server.entities.OutsideMobsServer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.slf4j.Logger;

/**
 * Suit la vue de chaque joueur placé dans une poche, maintient les tickets de chunks de la source
 * et note les changements de blocs qui demandent une nouvelle capture.
 */
public final class ServerView {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ServerView() {
    }

    /**
     * Vue d'un joueur : la dimension poche où il se trouve et la zone du monde d'origine captée pour
     * cette poche.
     */
    static final class Track {
        final ResourceKey<Level> pocket;
        public final UUID owner; // propriétaire de la vue
        public GlobalPos source; // dimension et position d'origine de la vue
        long nextSearch;
        UUID body;
        boolean lost;
        Matrix4d anchor; // transform de la zone source vers la vue
        Object anchorBody; // corps auquel l'ancre est liée, relâché avec la vue
        BlockPos center;
        ChunkPos ticketCenter; // centre des tickets de chunks de chargement
        BlockPos capturedCenter; // centre de la dernière capture
        CompoundTag lastSent;
        byte[] lastLight;
        List<ResourceLocation> lastBiomePalette;
        byte[] lastBiomes;
        int[] lastRainTops;
        byte[] lastPrecip;
        long nextRefresh;
        int lastRadius = -1; // rayon de la dernière capture, -1 avant toute capture
        int ticketChunks = -1; // -1 quand aucun ticket n'est détenu
        int[] lastWallLight;
        int[] lastWallSources;
        boolean relit;
        boolean wallsCleared;
        String lastSkyDiag;
        boolean sceneryDirty = true; // le décor a-t-il pu changer depuis la dernière capture ?
        // Blocs modifiés dans le cube capté, envoyables en delta sans capture complète.
        final Set<BlockPos> changedBlocks = new HashSet<>();
        boolean fullCaptureNeeded = true;
        String fullCaptureReason = "premiere capture";
        boolean lightChangePending = true;
        boolean hasFull; // première capture complète envoyée à ce client
        /**
         * Half of Long.MIN_VALUE, so that subtracting it from a current tick stays within the
         * range of a long.
         */
        long lastCapture = Long.MIN_VALUE / 2;
        long followUpAt;
        long soundWindowStart; // fenêtre de limitation des sons
        int soundsInWindow;
        int entitySoundsInWindow;
        boolean ticketActive;
        boolean jukeboxSyncPending; // réconciliation des jukebox à faire

        Track(UUID owner, ResourceKey<Level> pocket, GlobalPos source) {
            this.owner = owner;
            this.pocket = pocket;
            this.source = source;
            this.center = source.pos();
            this.capturedCenter = source.pos();
            // The anchor starts as a plain translation to the source position.
            this.anchor = new Matrix4d().translation(this.center.getX(), this.center.getY(), this.center.getZ());
        }
    }

    /** Vue de chaque joueur, par identifiant. */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();

    /** Erreurs non critiques rapportées une seule fois (ne pas inonder le journal). */
    private static final Set<String> LOGGED_ERRORS = new HashSet<>();

    /**
     * One warning per key for as long as the server runs. LOGGED_ERRORS is never emptied here.
     */
    static void logOnce(String what, Exception e) {
        if (LOGGED_ERRORS.add(what)) {
            LOGGER.warn("[Planarium Panorama] Erreur pendant l'envoi ({}) ; la vue continue sans", what, e);
        }
    }

    /** Joueurs ayant désactivé la vue. */
    private static final Set<UUID> DISABLED = ConcurrentHashMap.newKeySet();

    /** Marge autour de la zone captée où une source de lumière modifiée compte encore. */
    private static final long LIGHT_MARGIN = 15;
    /** Nombre maximal de blocs suivis entre deux captures ; au-delà, capture entière. */
    private static final int MAX_DELTA_BLOCKS = 4096;
    /** Distance horizontale en blocs au-delà de laquelle une foudre n'est pas signalée. */
    private static final double THUNDER_RANGE = 512.0;

    /** Appelé sur chaque modification de bloc avec son état avant/après. */
    public static void markSceneryDirty(Level level, BlockPos pos, BlockState previous, BlockState next) {
        // Only changes on a ServerLevel made on the server thread are handled; everything below,
        // including the plain HashMap TRACKS, is touched from that thread alone.
        if (!(level instanceof ServerLevel lvl) || !lvl.getServer().isSameThread()) {
            return;
        }
        SubLevelServer.dirty(lvl, pos);
        // Une source de lumière modifiée peut changer l'éclairage au-delà du bloc lui-même.
        boolean lightSourceChanged = previous != next
                && (previous.getLightEmission(level, pos) > 0 || next.getLightEmission(level, pos) > 0);
        HiddenChanges.Check hiddenCheck = new HiddenChanges.Check(lvl, pos);
        FarRingServer.blockChanged(lvl.dimension(), pos, lightSourceChanged, hiddenCheck,
                lvl.getServer().getTickCount());
        NeighborPocketsServer.blockChanged(lvl.dimension());
        FlightServer.blockChanged(lvl.dimension(), pos);
        for (Track track : TRACKS.values()) {
            if (!track.source.dimension().equals(level.dimension())) {
                continue;
            }
            // Takes the larger of the last captured radius and the configured one, so raising the
            // config still catches changes. Before the first capture lastRadius is -1 and the
            // config value is used.
            int radius = Math.max(track.lastRadius, Config.RADIUS.get());
            BlockPos capturedCenter = track.capturedCenter;
            // Coordinate differences are taken in long so the subtraction cannot overflow an int,
            // even for positions at opposite ends of the world.
            long dx = Math.abs((long) pos.getX() - capturedCenter.getX());
            long dy = Math.abs((long) pos.getY() - capturedCenter.getY());
            long dz = Math.abs((long) pos.getZ() - capturedCenter.getZ());
            boolean inScenery = dx <= radius + 1L && dy <= radius + 1L && dz <= radius + 1L;
            // A changed light source counts up to 15 blocks past the radius. With radius 8, a
            // torch placed 20 blocks away still marks the scenery dirty, since 20 <= 8 + 15.
            boolean nearbyLightSource = lightSourceChanged
                    && dx <= radius + LIGHT_MARGIN && dy <= radius + LIGHT_MARGIN && dz <= radius + LIGHT_MARGIN;
            if (!inScenery && !nearbyLightSource) {
                continue;
            }
            track.sceneryDirty = true;
            // This tests the radius actually captured, not the enlarged one. Before any capture
            // lastRadius is -1, so no change is in the cube and every change asks for a full
            // capture. With lastRadius 8, a change at distance 9 is scenery but not in the cube.
            boolean inCube = dx <= track.lastRadius && dy <= track.lastRadius && dz <= track.lastRadius;
            boolean lightNeutral = lightNeutral(level, pos, previous, next);
            boolean weatherNeutral = weatherNeutral(previous, next);
            if (!lightNeutral) {
                track.lightChangePending = true;
            }
            // A block goes out as a delta only if it lies inside the last captured cube, leaves
            // light and rain unchanged, and the set holds fewer than MAX_DELTA_BLOCKS. Otherwise a
            // full capture is requested.
            if (inCube && lightNeutral && weatherNeutral && track.changedBlocks.size() < MAX_DELTA_BLOCKS) {
                track.changedBlocks.add(pos.immutable());
            } else if (!track.fullCaptureNeeded) {
                track.fullCaptureNeeded = true;
                track.fullCaptureReason = !inCube ? "bloc en bordure de la zone"
                        : !lightNeutral ? "changement de lumiere"
                        : !weatherNeutral ? "changement pour la pluie"
                        : "plus de 4096 blocs changes";
            }
        }
    }

    private static boolean lightNeutral(Level level, BlockPos pos, BlockState previous, BlockState next) {
        // Any state that uses its shape for light occlusion, on either side, counts as a light
        // change. An exception also counts as one, which forces the conservative full capture.
        try {
            return previous.getLightEmission(level, pos) == next.getLightEmission(level, pos)
                    && previous.getLightBlock(level, pos) == next.getLightBlock(level, pos)
                    && !previous.useShapeForLightOcclusion()
                    && !next.useShapeForLightOcclusion();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean weatherNeutral(BlockState previous, BlockState next) {
        // Le changement ne touche pas la pluie si le blocage du mouvement et la présence de fluide restent les mêmes.
        try {
            // An exception counts as a rain change, so the block is never sent as a delta.
            return previous.blocksMotion() == next.blocksMotion()
                    && previous.getFluidState().isEmpty() == next.getFluidState().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Active/désactive la vue d'un joueur et met sa vue à jour en conséquence. */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        // add and remove return whether the set changed, so repeating the current setting does
        // nothing.
        boolean changed = enabled ? DISABLED.remove(player.getUUID()) : DISABLED.add(player.getUUID());
        if (changed) {
            LOGGER.debug("[Planarium Panorama] {} : vue {}",
                    player.getGameProfile().getName(), enabled ? "ON" : "OFF");
            TrackUpdater.update(player, true, TRACKS, DISABLED);
        }
    }

    /** Changement de dimension : capture de la poche quittée, puis mise à jour de la vue. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel left = player.server.getLevel(event.getFrom());
        if (left != null && isPocket(left)) {
            try {
                // The pocket that was left is captured before the view is recomputed for the new
                // dimension.
                MiniatureSync.captureOnExit(left);
            } catch (Exception e) {
                logOnce("capture de miniature a la sortie", e);
            }
        }
        // Tracking is dropped when either the level left or the level entered is a pocket.
        if (left != null && (isPocket(left) || isPocket(player.serverLevel()))) {
            SubLevelCompat.forgetTracking(left, player.getUUID());
        }
        SubLevelServer.dimensionChanged(player.getUUID(), player.server.getTickCount());
        TrackUpdater.update(player, true, TRACKS, DISABLED);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SubLevelServer.reset(player.getUUID());
        SubLevelServer.dimensionChanged(player.getUUID(), player.server.getTickCount());
        // Any track left from an earlier session is dropped, so the new session starts from a
        // first full capture.
        removeTrack(player.server, player.getUUID());
        TrackUpdater.update(player, true, TRACKS, DISABLED);
        MiniatureSync.sendInitialState(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SubLevelServer.reset(player.getUUID());
        NeighborPocketsServer.reset(player.getUUID());
        removeTrack(player.server, player.getUUID());
        // The disabled state does not survive a logout.
        DISABLED.remove(player.getUUID());
        OutsideSounds.logout(player.getUUID());
        OutsideMobsServer.logout(player.getUUID());
        MiniLive.logout(player.getUUID());
    }

    /** Enregistre les réglages de vue d'un joueur et, s'ils ont changé, rafraîchit les tickets de sa vue. */
    public static void setViewPrefs(ServerPlayer player, ViewPrefsPayload prefs) {
        UUID id = player.getUUID();
        // A false result from setPrefs means nothing to redo, so tickets are left alone.
        if (!OutsideMobsServer.setPrefs(id, prefs)) {
            return;
        }
        Track track = TRACKS.get(id);
        // Tickets are refreshed only while the view is on and the player stands in the track's
        // pocket.
        if (track != null && !DISABLED.contains(id) && track.pocket.equals(player.serverLevel().dimension())) {
            ViewTickets.keepLoaded(player.server, id, track, Config.RADIUS.get());
        }
    }

    /** Enregistre les réglages de sons d'un joueur ; seul un changement de l'envoi des sons du monde agit sur la vue. */
    public static void setSoundPrefs(ServerPlayer player, SoundPrefsPayload prefs) {
        UUID id = player.getUUID();
        SoundPrefsPayload old = OutsideSounds.setPrefs(id, prefs);
        // With no earlier preferences, the defaults are what the new ones are compared against.
        if (old == null) old = SoundPrefsPayload.DEFAULT;
        if (old.world() == prefs.world()) {
            return;
        }
        Track track = TRACKS.get(id);
        if (track != null && !DISABLED.contains(id) && track.pocket.equals(player.serverLevel().dimension())) {
            track.jukeboxSyncPending = prefs.world();
            int radius = Config.RADIUS.get();
            ViewTickets.keepLoaded(player.server, id, track, radius);
            // Pending jukeboxes are sent only once the client has its first full capture. Until
            // then the pending flag stays set.
            if (prefs.world() && track.hasFull) {
                OutsideSounds.trySendPendingJukeboxes(player, track, radius, DISABLED);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Level level = event.getLevel();
        if (level instanceof ServerLevel pocket && isPocket(pocket)) {
            try {
                MiniatureSync.entityLeft(pocket, event.getEntity());
            } catch (Exception e) {
                logOnce("mob de miniature", e);
            }
        }
    }

    /** La foudre tombe : la signaler aux joueurs dont la vue montre cette source, à portée. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (TRACKS.isEmpty() || !(event.getEntity() instanceof LightningBolt bolt)
                || !(event.getLevel() instanceof ServerLevel source)) {
            return; // rien à faire quand personne ne regarde de poche
        }
        try {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                Track track = TRACKS.get(player.getUUID());
                if (track != null
                        && track.source.dimension().equals(source.dimension())
                        && player.serverLevel().dimension().equals(track.pocket)) {
                    Vec3 rel = PlanariumAnchor.relative(track, bolt.position());
                    double rx = rel.x;
                    double ry = rel.y;
                    double rz = rel.z;
                    // Only horizontal distance is checked, compared squared. With rx 300 and rz
                    // 400 the distance is 500, so the bolt is reported whatever its height.
                    if (rx * rx + rz * rz > THUNDER_RANGE * THUNDER_RANGE) {
                        continue;
                    }
                    PacketDistributor.sendToPlayer(player,
                            new LightningPayload(track.pocket.location(), rx, ry, rz, bolt.seed));
                }
            }
        } catch (Exception e) {
            logOnce("eclair", e);
        }
    }

    @SubscribeEvent
    public static void onPlayLevelSound(PlayLevelSoundEvent event) {
        OutsideSounds.onPlayLevelSound(event, TRACKS, DISABLED);
    }

    public static void onLevelEvent(ServerLevel level, Player player, int type, BlockPos pos, int data) {
        OutsideSounds.onLevelEvent(level, player, type, pos, data, TRACKS, DISABLED);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        OutsideSounds.onExplosion(event, TRACKS, DISABLED);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Sous-niveaux : un tick sur deux, seulement si l'intégration Sable est disponible.
        if (server.getTickCount() % 2 == 0) {
            if (SubLevelCompat.available()) {
                try {
                    updateSubLevels(server);
                } catch (Exception e) {
                    logOnce("sous-niveaux", e);
                }
            }
        }
        try {
            updateFarRings(server);
        } catch (Exception e) {
            logOnce("anneau lointain", e);
        }
        try {
            MiniLive.tick(server);
        } catch (Exception e) {
            logOnce("miniature vivante", e);
        }
        // Le reste ne tourne qu'une fois par seconde.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            TrackUpdater.update(player, false, TRACKS, DISABLED);
        }
        try {
            MiniatureSync.updateMiniatures(server);
        } catch (Exception e) {
            LOGGER.error("[Planarium View] Erreur lors de la capture de la lumiere des miniatures", e);
        }
        try {
            MiniatureSync.updateMiniEntities(server);
        } catch (Exception e) {
            LOGGER.error("[Planarium Panorama] Erreur lors de la capture des entites des miniatures", e);
        }
        // The keep-awake pass for source levels runs once a second, after the track updates.
        ViewTickets.keepSourcesAwake(server, TRACKS, DISABLED);
    }

    static boolean isPocket(ServerLevel level) {
        // A level is a pocket when its dimension type is the Ars Nouveau one.
        return level.dimensionTypeRegistration().is(ArsNouveau.DIMENSION_TYPE_KEY);
    }

    /** Met à jour l'anneau lointain de chaque joueur, dans un budget de captures partagé par tick. */
    private static void updateFarRings(MinecraftServer server) {
        // The capture budget is shared by every player and refilled once per tick.
        CaptureBudget.reset();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        int count = players.size();
        if (count == 0) {
            return;
        }
        // Ordre tournant : le premier joueur de la liste ne monopolise pas le budget.
        int offset = server.getTickCount();
        // Le vol passe avant les anneaux aux ticks impairs, après aux ticks pairs.
        boolean flightTick = (server.getTickCount() & 0x1) == 1;
        for (int k = 0; k < count; k++) {
            // The start of the loop moves with the tick count. With 3 players at tick 4 the order
            // is 1, 2, 0.
            ServerPlayer player = players.get((k + offset) % count);
            Track track = TRACKS.get(player.getUUID());
            // Skips players with no track, a disabled view, or who are no longer in the track's
            // pocket.
            if (track == null || DISABLED.contains(player.getUUID())
                    || !track.pocket.equals(player.serverLevel().dimension())) {
                continue;
            }
            ServerLevel source = server.getLevel(track.source.dimension());
            if (source == null) {
                continue;
            }
            if (flightTick) {
                FlightServer.tick(player, source, track.pocket, track.center, track.capturedCenter,
                        Config.RADIUS.get(), track.hasFull);
            }
            FarRingServer.tick(player, source, track.pocket, track.capturedCenter, track.center,
                    track.lastRadius, track.hasFull);
            NeighborPocketsServer.tick(player, source, track.pocket, track.source.pos(),
                    track.lastRadius, track.hasFull);
            try {
                OutsideMobsServer.tick(player, source, track.pocket, track.capturedCenter,
                        track.lastRadius, track.hasFull, FlightServer.active(player.getUUID()));
            } catch (Exception e) {
                logOnce("mobs du dehors", e);
            }
            if (!flightTick) {
                FlightServer.tick(player, source, track.pocket, track.center, track.capturedCenter,
                        Config.RADIUS.get(), track.hasFull);
            }
        }
    }

    /** Suit l'ancre de chaque vue et envoie les sous-niveaux de sa zone. */
    private static void updateSubLevels(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Track track = TRACKS.get(player.getUUID());
            if (track == null || DISABLED.contains(player.getUUID())
                    || !track.pocket.equals(player.serverLevel().dimension())) {
                continue;
            }
            ServerLevel sourceLevel = server.getLevel(track.source.dimension());
            // Tickets are refreshed and sub-levels sent only on ticks when updateAnchor returns
            // true.
            if (sourceLevel != null && PlanariumAnchor.updateAnchor(track, sourceLevel)) {
                int radius = Config.RADIUS.get();
                ViewTickets.keepLoaded(server, player.getUUID(), track, radius);
                // La zone couvre l'anneau lointain quand son rayon dépasse celui de la capture.
                int far = Config.FAR_RADIUS.get();
                // Radius 8 with far radius 32 gives a box reaching 33 blocks from the centre on
                // each axis. Otherwise it reaches radius + 1.
                AABB selectionBox = far > radius
                        ? new AABB(track.center).inflate(far + 1, far + 1, far + 1)
                        : new AABB(track.center).inflate(radius + 1);
                SubLevelServer.send(player, track.pocket.location(), sourceLevel, selectionBox, track.anchor, false,
                        track.source.pos(), OutsideSounds.prefsOf(player.getUUID()).world());
            }
        }
        SubLevelServer.updateMiniatures(server);
    }

    static boolean enabled(UUID player) {
        return !DISABLED.contains(player);
    }

    /** Purge les tickets de visiteurs restés dans chaque niveau au démarrage. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            SubLevelCompat.clearVisitorTickets(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Keys are copied first because removeTrack removes entries from TRACKS.
        for (UUID id : new ArrayList<>(TRACKS.keySet())) {
            removeTrack(event.getServer(), id);
        }
        SubLevelServer.clear();
        FarRingServer.clearAll();
        OutsideMobsServer.clearAll();
        HiddenChanges.clear();
        NeighborPocketsServer.clearAll();
        FlightServer.clearAll();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SubLevelServer.clear();
        MiniatureSync.clear();
        MiniLive.clear();
        SubLevelCompat.clearRestoreFailures();
        // Empties any tracks left after the per-player removal at shutdown.
        TRACKS.clear();
    }

    static void removeTrack(MinecraftServer server, UUID id) {
        // Per-player state in the other services is dropped even when the player has no track.
        SubLevelServer.forgetOutside(id);
        LunarServer.forget(id);
        FarRingServer.forget(server, id);
        NeighborPocketsServer.forget(server, id);
        FlightServer.forget(id);
        OutsideMobsServer.forget(id);
        Track track = TRACKS.remove(id);
        if (track == null) {
            return;
        }
        // The anchor and chunk tickets can only be released while the source level is loaded.
        ServerLevel sourceLevel = server.getLevel(track.source.dimension());
        if (sourceLevel != null) {
            SubLevelCompat.releaseAnchor(sourceLevel, id, track.anchorBody);
            ViewTickets.releaseTickets(sourceLevel, track);
        }
        // -1 marks that no tickets are held.
        track.ticketChunks = -1;
    }
}
