package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.DetailShape;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Captures and streams the far ring around a pocket: what lies beyond the
 * near detail area, up to the configured radius. The capture is spread over
 * several ticks within a capture budget.
 */
public final class FarRingServer {

	private static final Logger LOGGER = LogUtils.getLogger();

	// Outside a ceiling, darkness is only kept within this many blocks above
	// or below the center.
	private static final int DARK_BAND = 24;

	private static final TicketType<UUID> TICKET =
			TicketType.create("planariumview_far", UUID::compareTo, 600);
	// How long the player has to stay put before a far ring is captured.
	private static final int STILL_TICKS = 100;
	// How long a far ring may wait for a chunk before accepting a hole.
	private static final int LOAD_WAIT_TICKS = 400;
	// Past this many changed positions, a cached ring is dropped and captured
	// again.
	private static final int MAX_CHANGED_POSITIONS = 256;
	// Without an explicit refresh period the cache still expires on its own.
	private static final int MAX_AGE_WITHOUT_REFRESH = 6000;

	/** Everything that determines the capture's contents. */
	private record Key(ResourceKey<Level> source, BlockPos center, int near, int far, int height, boolean round) {
	}

	/** A finished capture kept around to answer identical requests. */
	private record Cached(FarRingPayload.Data data, long takenAt, LongOpenHashSet changed, long[] lightDue) {
		Cached(FarRingPayload.Data data, long takenAt) {
			// The due time sits in a one-element array because a record's fields cannot be
			// reassigned; blockChanged moves it earlier in place. Long.MAX_VALUE means no re-read
			// is scheduled.
			this(data, takenAt, new LongOpenHashSet(), new long[] {Long.MAX_VALUE});
		}
	}

	private static int maxCacheAge() {
		int refresh = refreshTicks();
		return refresh > 0 ? refresh : MAX_AGE_WITHOUT_REFRESH;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();
	private static final Map<Key, Cached> CACHE = new HashMap<>();

	private static final class State {

		Key sent;
		BlockPos lastCenter;
		ResourceKey<Level> pocket;
		Job job;
		// Last live position that counted as a move, and when the player last
		// moved; a capture only starts STILL_TICKS after that.
		BlockPos stillAt;
		/**
		 * Half of Long.MIN_VALUE keeps now - movedAt from overflowing, so a new state already
		 * counts as still and can capture at once.
		 */
		long movedAt = Long.MIN_VALUE / 2;
		// When the far ring is next due a refresh (Long.MAX_VALUE without a
		// configured period).
		long nextRefresh;
	}

	private FarRingServer() {
	}

	/** How often the far ring refreshes, in ticks (at least 60 seconds); 0 disables periodic refresh. */
	private static int refreshTicks() {
		int seconds = Config.REFRESH_SECONDS.get();
		// For example, 30 seconds is raised to 60 and gives 1200 ticks; 90 seconds gives 1800.
		return seconds > 0 ? Math.max(seconds, 60) * 20 : 0;
	}

	static void tick(ServerPlayer player, ServerLevel source, ResourceKey<Level> pocket, BlockPos center, BlockPos live, int near, boolean ready) {
		UUID id = player.getUUID();
		State state = STATES.computeIfAbsent(id, ignored -> new State());
		long now = player.server.getTickCount();
		// A different pocket drops the whole state, including the job's chunk tickets and the ring
		// recorded as sent.
		if (state.pocket != null && !state.pocket.equals(pocket)) {
			forget(player.server, id);
			state = STATES.computeIfAbsent(id, ignored -> new State());
		}
		state.pocket = pocket;

		if (!center.equals(state.lastCenter)) {
			// The first center is not a move, so a new state need not wait STILL_TICKS.
			if (state.lastCenter != null) {
				state.movedAt = now;
			}
			state.lastCenter = center;
			cancel(player.server, state);
		}
		// Steps of about a block of the live position do not count as moving.
		if (state.stillAt == null || state.stillAt.distSqr(live) > 2) {
			if (state.stillAt != null) {
				state.movedAt = now;
				cancel(player.server, state);
			}
			state.stillAt = live;
		}

		int far = Config.FAR_RADIUS.get();
		if (far <= near || !ready || !player.connection.hasChannel(FarRingPayload.TYPE)) {
			cancel(player.server, state);
			// The clear is sent only once, while a ring is on record as sent.
			if (state.sent != null) {
				state.sent = null;
				PacketDistributor.sendToPlayer(player, FarRingPayload.clear(pocket.location()));
			}
			return;
		}

		boolean round = player.connection.hasChannel(NeighborPocketsPayload.TYPE);
		Key want = new Key(source.dimension(), center, near, far, Math.max(near, far), round);
		if (state.job != null) {
			if (state.job.key.equals(want)) {
				if (state.job.step(source, now)) {
					Job done = state.job;
					state.job = null;
					FarRingPayload.Data data = done.result();
					CACHE.put(want, new Cached(data, now));
					send(player, pocket, want, data);
					state.sent = want;
					int refresh = refreshTicks();
					state.nextRefresh = refresh > 0 ? now + refresh : Long.MAX_VALUE;
					LOGGER.debug("[Planarium Panorama] Anneau lointain envoye : rayon {}, {} blocs visibles, {} ms de capture en {} ticks",
							far, done.visible.blocks.size(), done.workNanos / 1_000_000L, now - done.startedAt);
				}
				return;
			}
			cancel(player.server, state);
		}

		// Wait until the player has stayed put long enough.
		if (now - state.movedAt < STILL_TICKS) {
			return;
		}
		// An unchanged ring is only captured again once the refresh period
		// comes around.
		boolean refreshDue = now >= state.nextRefresh;
		if (want.equals(state.sent) && !refreshDue) {
			return;
		}
		int refresh = refreshTicks();
		Cached cached = CACHE.get(want);
		boolean lightDue = cached != null && now >= cached.lightDue()[0];
		boolean fresh = cached != null && now - cached.takenAt() < maxCacheAge() && !lightDue;
		if (cached != null && !fresh) {
			LOGGER.debug("[Planarium Panorama] Anneau lointain : photo gardee {} ({} s), nouvelle capture",
					lightDue ? "a relire (lumiere sous terre changee)" : "expiree", (now - cached.takenAt()) / 20);
			CACHE.remove(want);
		}
		// A fresh cached ring is not reused when it is already the one sent and the refresh is
		// due; a new capture runs and replaces it.
		if (fresh && (!want.equals(state.sent) || !refreshDue)) {
			LOGGER.debug("[Planarium Panorama] Anneau lointain : photo gardee reutilisee ({} s, {} positions changees depuis)",
					(now - cached.takenAt()) / 20, cached.changed().size());
			send(player, pocket, want, cached.data());
			state.sent = want;
			// The refresh period keeps counting from the original capture.
			state.nextRefresh = refresh > 0 ? cached.takenAt() + refresh : Long.MAX_VALUE;
			return;
		}

		state.job = new Job(want, id, now);
		pruneCache(now);
	}

	private static void send(ServerPlayer player, ResourceKey<Level> pocket, Key key, FarRingPayload.Data data) {
		PacketDistributor.sendToPlayer(player,
				new FarRingPayload(pocket.location(), key.center, key.near, key.far, key.height, data));
	}

	private static void pruneCache(long now) {
		long keep = maxCacheAge();
		CACHE.values().removeIf(cached -> now - cached.takenAt() > keep);
		// At most 16 captures are kept; past that the oldest by capture tick is evicted, one full
		// scan per eviction.
		while (CACHE.size() > 16) {
			Map.Entry<Key, Cached> oldest = null;
			for (Map.Entry<Key, Cached> entry : CACHE.entrySet()) {
				if (oldest == null || entry.getValue().takenAt() < oldest.getValue().takenAt()) {
					oldest = entry;
				}
			}
			CACHE.remove(oldest.getKey());
		}
	}

	static void clearAll() {
		CACHE.clear();
		STATES.clear();
	}

	static void forget(MinecraftServer server, UUID id) {
		State state = STATES.remove(id);
		if (state != null) {
			cancel(server, state);
		}
	}

	/**
	 * Records a block change in the source level against every cached far
	 * ring that covers it: light changes drop the ring or schedule a re-read,
	 * and too many changed positions drop it.
	 */
	static void blockChanged(ResourceKey<Level> source, BlockPos pos, boolean lightChanged, HiddenChanges.Check hidden, long now) {
		if (CACHE.isEmpty()) {
			return;
		}
		for (var iterator = CACHE.entrySet().iterator(); iterator.hasNext(); ) {
			var entry = iterator.next();
			Key key = entry.getKey();
			int dx = pos.getX() - key.center().getX();
			int dy = pos.getY() - key.center().getY();
			int dz = pos.getZ() - key.center().getZ();
			// Light changes are matched against a wider area than the ring: 16 blocks beyond the
			// height and 15 beyond the far radius, so light spilling into the ring from outside is
			// also caught.
			if (lightChanged && key.source().equals(source)
					&& Math.abs(dy) <= key.height() + 16
					&& (long) dx * dx + (long) dz * dz <= (long) (key.far() + 15) * (key.far() + 15)) {
				// Unless the hidden check allows a delay, the ring is dropped;
				// otherwise a re-read is due within 1200 ticks.
				if (!hidden.slowFor(key.center())) {
					LOGGER.debug("[Planarium Panorama] Anneau lointain : photo gardee invalidee (source de lumiere modifiee)");
					iterator.remove();
					continue;
				}
				long[] due = entry.getValue().lightDue();
				// Math.min keeps an earlier due time from being pushed back by later changes.
				due[0] = Math.min(due[0], now + HiddenChanges.DELAY_TICKS);
			}
			// This is the same circle as inBox: dx² + dz² <= far² + far, a radius of about far +
			// 0.5. For far 64 that is 4160, so (64, 8) with 4160 is inside and (65, 0) with 4225
			// is not.
			if (!key.source().equals(source) || Math.abs(dy) > key.height() + 1
					|| (long) dx * dx + (long) dz * dz > (long) key.far() * key.far() + key.far()) {
				continue;
			}
			// The near area is not part of the far capture.
			boolean inNear = Math.abs(dy) <= key.near()
					&& (key.round()
					? DetailShape.horizontal(dx, dz, key.near())
					: Math.abs(dx) <= key.near() && Math.abs(dz) <= key.near());
			if (inNear) {
				continue;
			}
			Cached cached = entry.getValue();
			// add returns false for a position already recorded, so repeated changes to one block
			// count once.
			if (cached.changed().add(pos.asLong()) && cached.changed().size() > MAX_CHANGED_POSITIONS) {
				LOGGER.debug("[Planarium Panorama] Anneau lointain : photo gardee invalidee apres {} positions modifiees", cached.changed().size());
				iterator.remove();
			}
		}
	}

	private static void cancel(MinecraftServer server, State state) {
		if (state.job != null) {
			state.job.release(server);
			state.job = null;
		}
	}

	/** One far-ring capture spread over several ticks. */
	private static final class Job {

		final Key key;
		final UUID owner;
		final long startedAt;
		final List<ChunkPos> chunks = new ArrayList<>();
		int index;
		boolean ticketsAdded;
		long workNanos;

		final int minX;
		final int minY;
		final int minZ;
		final int maxX;
		final int maxY;
		final int maxZ;
		final VisibleCapture visible;
		Boolean covered;

		Job(Key key, UUID owner, long now) {
			this.key = key;
			this.owner = owner;
			this.startedAt = now;
			BlockPos c = key.center();
			this.minX = c.getX() - key.far();
			this.maxX = c.getX() + key.far();
			this.minZ = c.getZ() - key.far();
			this.maxZ = c.getZ() + key.far();
			this.minY = c.getY() - key.height();
			this.maxY = c.getY() + key.height();
			// >> 4 rounds toward negative infinity, so -5 maps to chunk -1 as needed.
			for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
				for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
					chunks.add(new ChunkPos(cx, cz));
				}
			}
			// Closest chunks first.
			ChunkPos middle = new ChunkPos(c);
			// Chunks are sorted by square-ring distance from the center chunk. The sort is stable,
			// so chunks in the same ring keep their loop order.
			chunks.sort(Comparator.comparingInt(chunk -> Math.max(
					Math.abs(chunk.x - middle.x), Math.abs(chunk.z - middle.z))));
			// The shift binds after the subtraction: for far 64, (128 >> 2) + 1 = 33.
			this.visible = new VisibleCapture(minX, minY, minZ, minX, minZ, (maxX - minX >> 2) + 1);
		}

		/**
		 * Advances as much as the budget allows.
		 * @return true once the capture is finished
		 */
		boolean step(ServerLevel level, long now) {
			// Tickets are added on the first step only, and that step returns so the chunks get at
			// least a tick to load.
			if (!ticketsAdded) {
				for (ChunkPos chunk : chunks) {
					level.getChunkSource().addRegionTicket(TICKET, chunk, 0, owner);
				}
				ticketsAdded = true;
				return false;
			}
			long start = System.nanoTime();
			try {
				while (index < chunks.size()) {
					ChunkPos pos = chunks.get(index);
					LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
					if (chunk == null) {
						// The wait is counted from the job's start, not per chunk. While it lasts,
						// a missing chunk holds back every chunk after it.
						if (now - startedAt < LOAD_WAIT_TICKS) {
							return false;
						}
						// After the wait, a chunk that never loaded is left
						// as a hole.
						index++;
						continue;
					}
					// With no budget left, index stays put and the same chunk is tried on a later
					// tick.
					if (!CaptureBudget.available()) {
						return false;
					}
					long chunkStart = System.nanoTime();

					if (covered == null) {
						// Whether the center is under a ceiling is read once
						// per capture, from the motion-blocking heightmap.
						covered = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
								key.center().getX(), key.center().getZ()) > key.center().getY() + 1;
					}
					// The anonymous Shape needs an effectively final copy.
					boolean underCeiling = covered;
					visible.capture(level, chunk, minX, maxX, minY, maxY, minZ, maxZ, new VisibleCapture.Shape() {
						@Override
						public boolean contains(int x, int y, int z) {
							return inBox(x, y, z);
						}

						@Override
						public boolean skip(int x, int y, int z) {
							return inNear(x, y, z);
						}

						@Override
						public boolean darkVisible(int x, int y, int z) {
							// Under a ceiling all darkness counts; outdoors
							// only within DARK_BAND of the center.
							return underCeiling || Math.abs(y - key.center().getY()) <= DARK_BAND;
						}
					});

					index++;
					CaptureBudget.spend(System.nanoTime() - chunkStart);
				}
				return finish(level);
			} finally {
				// Time spent on ticks that return early also counts toward workNanos.
				workNanos += System.nanoTime() - start;
			}
		}

		private boolean finish(ServerLevel level) {
			release(level.getServer());
			return true;
		}

		void release(MinecraftServer server) {
			// Without tickets there is nothing to remove, so a second call does nothing.
			if (!ticketsAdded) {
				return;
			}
			ServerLevel level = server.getLevel(key.source());
			// If the level is gone the tickets are not removed, but the flag is still cleared.
			if (level != null) {
				for (ChunkPos chunk : chunks) {
					level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, owner);
				}
			}
			ticketsAdded = false;
		}

		private boolean inBox(int x, int y, int z) {
			if (y < minY || y > maxY) {
				return false;
			}
			long dx = x - key.center().getX();
			long dz = z - key.center().getZ();
			return dx * dx + dz * dz <= (long) key.far() * key.far() + key.far();
		}

		private boolean inNear(int x, int y, int z) {
			BlockPos c = key.center();
			// The near area is a box or a round shape, cut off vertically at near blocks from the
			// center.
			if (Math.abs(y - c.getY()) > key.near()) {
				return false;
			}
			return key.round()
					? DetailShape.horizontal(x - c.getX(), z - c.getZ(), key.near())
					: Math.abs(x - c.getX()) <= key.near() && Math.abs(z - c.getZ()) <= key.near();
		}

		FarRingPayload.Data result() {
			return visible.result();
		}
	}
}
