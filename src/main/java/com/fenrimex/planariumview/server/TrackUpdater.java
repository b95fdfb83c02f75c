/*
 * Runs one tick of a player's outside view. update() wraps doUpdate(), which drops the player's
 * track when they leave a pocket dimension or are denied, and builds a new track when they enter
 * one. It then relights the pocket once and sends sky, moon, ambience and wall updates on every
 * call, and keeps the source chunks loaded. Last, it decides whether a scenery capture is due.
 * Block edits alone can be sent as a small delta through sendDelta(); every other trigger runs a
 * full SceneryCapture, which is sent only if it differs from the last frame stored on the Track.
 */
package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonCompat;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Per-player capture loop: re-homes, relights, streams the scenery and manages chunk tickets. */
final class TrackUpdater {
	/**
	 * The logger is named after ServerView, so these messages share that logger's name and level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerView.class);

	private TrackUpdater() {
	}

	/**
	 * Any exception from the capture is logged and swallowed here, so a failure for one player
	 * never reaches the caller's loop; dirty forces a full capture on this call.
	 */
	static void update(ServerPlayer player, boolean dirty, Map<UUID, ServerView.Track> tracks, Set<UUID> denied) {
		try {
			doUpdate(player, dirty, tracks, denied);
		} catch (Exception e) {
			LOGGER.error("[Planarium View] Erreur lors de la capture des alentours", e);
		}
	}

	private static void doUpdate(ServerPlayer player, boolean dirty, Map<UUID, ServerView.Track> tracks,
								 Set<UUID> denied) {
		ServerLevel level = player.serverLevel();
		UUID uuid = player.getUUID();
		ServerView.Track track = tracks.get(uuid);

		// Feature off, or not in a planarium dimension: stop broadcasting for this player.
		if (!ServerView.isPocket(level) || denied.contains(uuid)) {
			if (track != null) {
				ServerView.removeTrack(player.server, uuid);
				// The clear payload carries the old track's pocket key, so the client drops the
				// view it was showing.
				PacketDistributor.sendToPlayer(player, OutsideViewPayload.clear(track.pocket.location()));
			}
			return;
		}

		// Player is in a (new) planarium dimension.
		if (track == null || !track.pocket.equals(level.dimension())) {
			GlobalPos source = PlanariumAnchor.findPlanarium(player, level);
			if (source == null) {
				if (track != null) { // entered a planarium but has no (or broken) host: clear
					ServerView.removeTrack(player.server, uuid);
					PacketDistributor.sendToPlayer(player, OutsideViewPayload.clear(track.pocket.location()));
				}
				return;
			}
			// When switching from one pocket to another, the old track is removed through
			// ServerView before the new one replaces it in the map.
			if (track != null) {
				ServerView.removeTrack(player.server, uuid);
			}
			track = new ServerView.Track(uuid, level.dimension(), source);
			ServerLevel sl = player.server.getLevel(source.dimension());
			// body stays null when the source dimension is not loaded.
			track.body = sl == null ? null : SubLevelCompat.ownerId(sl, source.pos());
			LOGGER.debug("[Planarium Panorama] Planarium trouve en {} (vaisseau {})", source.pos(), track.body);
			tracks.put(uuid, track);
			// A fresh track forces a full capture on this same call.
			dirty = true;
		}

		ServerLevel sourceLevel = player.server.getLevel(track.source.dimension());
		// If the source level is not loaded, the anchor check is skipped and the update goes on.
		if (sourceLevel != null && !PlanariumAnchor.updateAnchor(track, sourceLevel)) {
			return; // host block actually missing
		}

		// Light the planarium once, before the scenery is captured.
		if (!track.relit) {
			PocketLighting.removeLightsBelowFloor(level);
			// relit takes relightPocket's result, so a failed relight is retried on every call,
			// and wall updates stay off until it succeeds.
			track.relit = PocketLighting.relightPocket(level);
		}

		// Each outbound step has its own try, so one failure, logged once per key, does not stop
		// the later steps or the capture.
		try {
			sendSky(player, track);
		} catch (Exception e) {
			ServerView.logOnce("ciel", e);
		}
		ServerLevel sy = player.server.getLevel(track.source.dimension());
		if (sy != null) {
			LunarServer.send(player, track.pocket.location(), sy);
		}
		try {
			OutsideSounds.sendAmbience(player, track);
		} catch (Exception e) {
			ServerView.logOnce("ambiance", e);
		}
		try {
			if (track.relit) {
				PocketLighting.updateWalls(player, track);
				// Diagnostics run only on every 20th server tick.
				if (player.server.getTickCount() % 20 == 0) {
					PocketLighting.logSkyDiag(level, track);
				}
			}
		} catch (Exception e) {
			ServerView.logOnce("parois", e);
		}

		int radius = Config.RADIUS.get();
		// A config radius change forces a full capture at the new size.
		if (radius != track.lastRadius) {
			dirty = true;
		}
		// Tickets are renewed before any early return below, so the source area stays loaded even
		// on calls that capture nothing.
		ViewTickets.keepLoaded(player.server, player.getUUID(), track, radius);
		// Play jukeboxes that are still waiting to be sent to this player.
		if (track.hasFull) {
			OutsideSounds.trySendPendingJukeboxes(player, track, radius, denied);
		}

		long tick = player.server.getTickCount();
		// While flying, a capture happens only when wantsNear is true and the center has moved;
		// otherwise this returns before the block, follow-up and refresh timers are even checked.
		if (FlightServer.active(player.getUUID())) {
			// While flying, capture only when a nearby view is wanted and the center has moved.
			if (!FlightServer.wantsNear(player.getUUID(), tick) || track.center.equals(track.capturedCenter)) {
				return;
			}
			dirty = true;
		}
		// Capture again once the center has moved far enough from the last captured one.
		if (track.center.distSqr(track.capturedCenter) > Math.max(4, radius * radius / 4)
				&& tick - track.lastCapture >= 20) {
			// The threshold is a squared distance. Radius 32 gives 32*32/4 = 256, so the center
			// must move more than 16 blocks; radius 3 gives 9/4 = 2, raised to 4, so more than 2
			// blocks. Such captures happen at most once per 20 ticks.
			dirty = true;
		}
		int refreshSec = Config.REFRESH_SECONDS.get();
		int blockSec = Config.BLOCK_UPDATE_SECONDS.get();
		// Block edits flush no faster than every 5 seconds: a setting of 3 gives max(3,5)*20 = 100
		// ticks, and a setting of 0 or less turns block-driven updates off.
		int blockDelay = blockSec > 0 ? Math.max(blockSec, 5) * 20 : 0;
		boolean blocksDue = blockDelay > 0 && track.sceneryDirty
				&& tick >= track.lastCapture + blockDelay;
		boolean followDue = track.followUpAt != 0 && tick >= track.followUpAt;
		boolean refreshDue = refreshSec > 0 && tick >= track.nextRefresh;
		if (!dirty && !blocksDue && !followDue && !refreshDue) {
			return;
		}

		if (blocksDue && !dirty && !followDue && !refreshDue && track.hasFull && !track.fullCaptureNeeded
				&& radius == track.lastRadius
				&& player.connection.hasChannel(OutsideViewDeltaPayload.TYPE)) {
			// This delta path runs only when block edits are the sole trigger, a full frame was
			// already sent, no full capture was requested, the radius is unchanged and the client
			// has the delta channel. Otherwise execution falls through to a full capture.
			track.lastCapture = tick;
			track.sceneryDirty = false;
			sendDelta(player, track, radius);
			return;
		}

		// From here on, an actual full capture happens.
		track.lastCapture = tick;
		// Schedule one follow-up capture after a block edit that changed the light.
		track.followUpAt = blocksDue && track.lightChangePending ? tick + Math.max(blockDelay, 100) : 0;
		// The cause is only logged: dirty wins, then the follow-up, then block edits with any
		// stored reason, and anything else is the periodic refresh. The follow-up set above fires
		// at most once and is reset to 0 by any other full capture.
		String cause = dirty ? "rayon, dimension ou interrupteur" : followDue ? "suivi (lumiere a jour)"
				: blocksDue ? (track.fullCaptureReason.isEmpty() ? "changement de bloc" : track.fullCaptureReason)
						: "capture de secours";
		// A 30-second setting gives max(30,60)*20 = 1200 ticks; 0 pushes the next refresh to
		// Long.MAX_VALUE.
		track.nextRefresh = refreshSec > 0 ? tick + Math.max(refreshSec, 60) * 20L : Long.MAX_VALUE;
		long captureStart = System.nanoTime();
		SceneryCapture.Snapshot snap = SceneryCapture.capture(player.server, track, radius, dirty);
		// The pending flags are left untouched, so the same triggers fire again on the next call,
		// but lastCapture, followUpAt and nextRefresh have already moved.
		if (snap == null) {
			return; // nothing captured: try again next capture
		}

		// The pending-edit state is cleared only after a capture succeeds.
		boolean originChanged = !track.capturedCenter.equals(track.center);
		track.capturedCenter = track.center;
		track.sceneryDirty = false;
		track.changedBlocks.clear();
		track.fullCaptureNeeded = false;
		track.fullCaptureReason = "";
		track.lightChangePending = false;
		long compareStart = System.nanoTime();
		// && binds tighter than ||, so a block-driven capture counts as changed whenever a
		// previous frame exists. After a delta, lastSent is null, so the tag comparison also
		// reports a change.
		boolean changed = originChanged
				|| blocksDue && track.lastSent != null || !snap.tag().equals(track.lastSent)
				|| !Arrays.equals(snap.light(), track.lastLight)
				|| !snap.biomePalette().equals(track.lastBiomePalette)
				|| !Arrays.equals(snap.biomes(), track.lastBiomes)
				|| !Arrays.equals(snap.rainTops(), track.lastRainTops)
				|| !Arrays.equals(snap.precip(), track.lastPrecip);
		long compareNanos = System.nanoTime() - compareStart;
		if (changed) {
			// The capture time is compareStart - captureStart, measured separately from the
			// comparison time.
			LOGGER.debug(
					"[Planarium Panorama] Envoi du decor complet (cause : {}, capture={} ms, comparaison={} ms)",
					cause,
					(compareStart - captureStart) / 1_000_000L,
					compareNanos / 1_000_000L);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[Planarium Panorama] Changements du decor : {}",
						SceneryCapture.describeSnapshotChanges(track, snap));
			}
			// Stores what is sent, so the next capture compares against exactly this frame.
			track.lastSent = snap.tag();
			track.lastLight = snap.light();
			track.lastBiomePalette = snap.biomePalette();
			track.lastBiomes = snap.biomes();
			track.lastRainTops = snap.rainTops();
			track.lastPrecip = snap.precip();
			track.lastRadius = radius;
			boolean first = !track.hasFull;
			track.hasFull = true;
			PacketDistributor.sendToPlayer(player, new OutsideViewPayload(true,
					track.pocket.location(), radius, snap.tag(), snap.light(), snap.origin(),
					snap.biomePalette(), snap.biomes(), snap.rainTops(), snap.precip()));

			// Start playing jukeboxes after the first scenery is sent.
			if (first) {
				// Playing jukeboxes are sent only after the first full frame exists.
				OutsideSounds.sendPlayingJukeboxes(player, track);
				track.jukeboxSyncPending = false;
			}
		}
	}

	/** Sends only the changed blocks inside the last captured cube. */
	private static void sendDelta(ServerPlayer player, ServerView.Track track, int radius) {
		// Positions become offsets from the captured cube's min corner. Radius 8 gives side 17 and
		// origin center-(8,8,8), so a block at center.x+9 yields x=17, which is not below side,
		// and is skipped.
		long started = System.nanoTime();
		ServerLevel src = player.server.getLevel(track.source.dimension());
		if (src == null) {
			// Pending edits are dropped rather than kept for a later retry.
			track.changedBlocks.clear();
			return;
		}
		BlockPos origin = track.capturedCenter.offset(-radius, -radius, -radius);
		int side = radius * 2 + 1;
		ListTag blocks = new ListTag();
		for (BlockPos pos : track.changedBlocks) {
			int x = pos.getX() - origin.getX();
			int y = pos.getY() - origin.getY();
			int z = pos.getZ() - origin.getZ();
			if (x < 0 || y < 0 || z < 0 || x >= side || y >= side || z >= side || !src.isLoaded(pos)) {
				continue;
			}
			BlockState state = src.getBlockState(pos);
			boolean moving = false;
			// A block in mid-push is sent as the state it carries, without block-entity data.
			if (state.is(Blocks.MOVING_PISTON) && src.getBlockEntity(pos) instanceof PistonMovingBlockEntity piston) {
				state = piston.getMovedState();
				moving = true;
			}
			// An entry with only a pos marks the position as air.
			CompoundTag nbt = new CompoundTag();
			nbt.put("pos", new IntArrayTag(new int[] { x, y, z }));
			if (!state.is(Blocks.AIR)) {
				nbt.put("state", NbtUtils.writeBlockState(state));
				// Include block-entity data; a moving piston sends only the moved state.
				BlockEntity be = moving ? null : src.getBlockEntity(pos);
				if (be != null) {
					nbt.put("nbt", be.saveWithId(src.registryAccess()));
				}
			}
			blocks.add(nbt);
		}
		// Edits skipped because they were out of the cube or unloaded are discarded here too.
		track.changedBlocks.clear();
		if (blocks.isEmpty()) {
			return;
		}
		track.lastSent = null; // invalidate the full-frame cache after a delta patch
		CompoundTag delta = new CompoundTag();
		delta.put("blocks", blocks);
		PacketDistributor.sendToPlayer(player, new OutsideViewDeltaPayload(
				track.pocket.location(), radius, origin, delta));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("[Planarium Panorama] Envoi des blocs changes : {} blocs, {} ms",
					blocks.size(),
					String.format(Locale.ROOT, "%.1f", (System.nanoTime() - started) / 1_000_000.0));
		}
	}

	private static void sendSky(ServerPlayer player, ServerView.Track track) {
		ServerLevel src = player.server.getLevel(track.source.dimension());
		if (src == null) {
			return;
		}
		// Sky counts only when the dimension has sky light and no ceiling; otherwise the sky-light
		// value sent is 0.
		boolean hasSky = src.dimensionType().hasSkyLight() && !src.dimensionType().hasCeiling();
		// The biome colours come from the capture center, not from the anchor.
		Biome biome = src.getBiome(track.center).value();
		PacketDistributor.sendToPlayer(player, new SkyPayload(
				track.pocket.location(),
				src.getDayTime(),
				src.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT),
				src.getRainLevel(1.0F),
				src.getThunderLevel(1.0F),
				biome.getModifiedSpecialEffects().getSkyColor(),
				biome.getModifiedSpecialEffects().getFogColor(),
				SeasonCompat.seasonTicks(src),
				// Sample both the anchor and the capture center: lowest sky light, highest block light.
				hasSky ? Math.min(PocketLighting.outsideLight(src, track.source.pos(), LightLayer.SKY),
						PocketLighting.outsideLight(src, track.center, LightLayer.SKY)) : 0,
				Math.max(PocketLighting.outsideLight(src, track.source.pos(), LightLayer.BLOCK),
						PocketLighting.outsideLight(src, track.center, LightLayer.BLOCK)),
				src.dimensionType().effectsLocation(),
				src.dimensionTypeRegistration().unwrapKey().map(ResourceKey::location)
						.orElse(ResourceLocation.withDefaultNamespace("overworld")),
				hasSky, PlanariumAnchor.planariumName(src, track.source.pos())));
	}
}
