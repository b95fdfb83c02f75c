package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk tickets that keep the captured scenery loaded on the planarium's source side.
 *
 * While world sounds or mobs are enabled, a single region ticket covers the whole capture area.
 * Otherwise, each chunk of a small square gets its own distance-0 ticket.
 *
 * keepSourcesAwake() stops source dimensions with an active ticket from going idle.
 */
final class ViewTickets {
	/**
	 * Tickets are keyed by owner UUID, so each player's tickets are added and removed
	 * independently.
	 */
	private static final TicketType<UUID> VIEW_TICKET =
			TicketType.create("planariumview", UUID::compareTo);

	private ViewTickets() {
	}

	/** (Re)issues the chunk tickets for a player's tracked area; a no-op when nothing changed. */
	static void keepLoaded(MinecraftServer server, UUID uuid, ServerView.Track track, int radius) {
		// A full ticket is used when live outside view has world sounds or mobs enabled.
		boolean live = Config.outsideLive(), mobs = live && OutsideMobsServer.wants(uuid),
				full = live && (OutsideSounds.prefsOf(uuid).world() || mobs);
		// Example for the small square: radius 16 gives floorDiv(31, 16) + 1 = 2, i.e. 5×5 chunks,
		// and radius 0 gives 3×3. Mobs widen the full ticket by 16 blocks.
		int tickets = full
				? activeTicketDistance(track.center, radius + (mobs ? 16 : 0))
				: Math.floorDiv(radius + 15, 16) + 1;
		ChunkPos center = new ChunkPos(track.center);
		if (tickets == track.ticketChunks && full == track.ticketActive
				&& center.equals(track.ticketCenter)) {
			return;
		}
		ServerLevel src = server.getLevel(track.source.dimension());
		if (src == null) {
			// Nothing is recorded here, so the next call tries again.
			return;
		}
		// Old tickets are removed using the stored fields, so they must match exactly what was
		// added.
		releaseTickets(src, track);
		if (full) {
			src.getChunkSource().addRegionTicket(VIEW_TICKET, center, tickets, track.owner);
		} else {
			for (int cx = -tickets; cx <= tickets; cx++) {
				for (int cz = -tickets; cz <= tickets; cz++) {
					ChunkPos chunk = new ChunkPos(center.x + cx, center.z + cz);
					src.getChunkSource().addRegionTicket(VIEW_TICKET, chunk, 0, track.owner);
				}
			}
		}
		// These fields describe the live tickets; releaseTickets depends on them.
		track.ticketChunks = tickets;
		track.ticketActive = full;
		track.ticketCenter = center;
	}

	/** Maximum world chunk distance a live capture can reach around its source-chunk center. */
	private static int activeTicketDistance(BlockPos position, int captureRadius) {
		ChunkPos center = new ChunkPos(position);
		// Example: x = 5, radius 20 gives minX = floorDiv(-15, 16) = -1 and maxX = 1 around chunk
		// 0, so the distance is 1 + 2 = 3.
		int minX = Math.floorDiv(position.getX() - captureRadius, 16);
		int maxX = Math.floorDiv(position.getX() + captureRadius, 16);
		int minZ = Math.floorDiv(position.getZ() - captureRadius, 16);
		int maxZ = Math.floorDiv(position.getZ() + captureRadius, 16);
		int distance = Math.max(center.x - minX, maxX - center.x);
		distance = Math.max(distance, center.z - minZ);
		distance = Math.max(distance, maxZ - center.z);
		// Keep a two-chunk margin around the captured square.
		return distance + 2;
	}

	/** Drops a track's tickets, if it has any. */
	static void releaseTickets(ServerLevel src, ServerView.Track track) {
		// A negative value means no tickets are held. It is set to -1 below, so releasing twice
		// does nothing.
		if (track.ticketChunks < 0) {
			return;
		}
		ChunkPos center = track.ticketCenter;
		if (track.ticketActive) {
			src.getChunkSource().removeRegionTicket(VIEW_TICKET, center,
					track.ticketChunks, track.owner);
		} else {
			for (int cx = -track.ticketChunks; cx <= track.ticketChunks; cx++) {
				for (int cz = -track.ticketChunks; cz <= track.ticketChunks; cz++) {
					ChunkPos chunk = new ChunkPos(center.x + cx, center.z + cz);
					src.getChunkSource().removeRegionTicket(VIEW_TICKET, chunk, 0, track.owner);
				}
			}
		}
		track.ticketChunks = -1;
	}

	/**
	 * Keeps every loaded, player-less source dimension with an active ticket awake. Tracks with the
	 * proximity-only ticket are allowed to sleep.
	 */
	static void keepSourcesAwake(MinecraftServer server, Map<UUID, ServerView.Track> tracks,
								 Set<UUID> denied) {
		for (Map.Entry<UUID, ServerView.Track> entry : tracks.entrySet()) {
			if (denied.contains(entry.getKey()) || !entry.getValue().ticketActive) {
				continue; // feature off or proximity-only (stock rules apply)
			}
			ServerLevel src = server.getLevel(entry.getValue().source.dimension());
			// Resetting the empty time keeps a level with no players from going idle while its
			// ticket is active.
			if (src != null && src.players().isEmpty()) {
				src.resetEmptyTime();
			}
		}
	}
}
