/*
 * Bridges to an optional sub-level API purely through reflection. available() resolves every
 * needed class and method once and records whether the bridge works, and most entry points check
 * it first, returning a neutral result (an empty list, an unrotated matrix, false, null or the
 * passed-in value) when it is off. Sub-levels are read into Body snapshots holding their baked
 * pose matrix, world and plot bounds and loaded chunks, which the planarium searches and
 * coordinate conversions use. Server-side helpers pin sub-levels with force-load tickets keyed by
 * player, reload saved sub-levels from tracking points, and keep one tracking point per player at
 * an anchor. Any reflective failure after start-up goes through disable(), which turns support off
 * for the rest of the run.
 */
package com.fenrimex.planariumview.compat;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class SubLevelCompat {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Set on the first call to available() whether or not the lookup succeeds, so the lookup is
	 * only ever attempted once; after a failure available stays false.
	 */
	private static boolean initialized;
	private static boolean available;
	/**
	 * Reflective handles filled in by available(). They are meaningful only while available is
	 * true, and a lookup that failed part way leaves the earlier handles set.
	 */
	private static SafeReflect.Call container, all, containing, pose, bake, bounds, plot, localBounds;
	private static SafeReflect.Call uniqueId, removed, loadedChunks, chunk, minX, minY, minZ, maxX, maxY, maxZ;
	private static SafeReflect.Call worldBounds;
	/**
	 * Created once under the visitor id with string keys. Adding, removing and clearing tickets
	 * all pass or compare this same instance, so visitor tickets are told apart from other tickets
	 * by equality with it.
	 */
	private static Object visitorTicket;
	private static SafeReflect.Call addTicket, removeTicket, allTickets, infoTickets, ticketType, ticketKey, trackingPlayers;
	private static SafeReflect.Call byId, holdingMap, snatch, trackingData, trackingPoints, pointBody, pointPointer;
	private static SafeReflect.Call generatePoint, getPoint, setPoint, removePoint, pointPosition;

	/**
	 * Snapshot of one sub-level. transform maps plot-local coordinates to world space, bounds is
	 * the world-space box, min and max are the plot's local block bounds, and chunks are the plot
	 * chunks that were loaded at read time.
	 */
	public record Body(Object handle, UUID id, Matrix4d transform, AABB bounds, BlockPos min, BlockPos max, List<LevelChunk> chunks) {
		/**
		 * Applies the pose after a translation to anchor, so a vector relative to anchor comes out
		 * in world space. For example, anchor (16,64,0) with an identity pose maps (0.5,0,0.5) to
		 * (16.5,64,0.5). The matrix is copied first so transform itself is left unchanged.
		 */
		public Matrix4d at(BlockPos anchor) {
			return new Matrix4d(transform).translate(anchor.getX(), anchor.getY(), anchor.getZ());
		}
	}

	private SubLevelCompat() {
	}

	/**
	 * Synchronized so that concurrent first calls still run the lookup only once.
	 */
	public static synchronized boolean available() {
		if (!initialized) {
			initialized = true;
			try {
				Class<?> apiClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
				Class<?> bodyClass = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
				Class<?> plotClass = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
				Class<?> poseClass = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
				Class<?> rectClass = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3ic");
				container = SafeReflect.find(apiClass, "getContainer", Level.class);
				all = SafeReflect.find(apiClass, "getAllSubLevels");
				containing = SafeReflect.find(apiClass, "getPlot", ChunkPos.class);
				pose = SafeReflect.find(bodyClass, "logicalPose");
				bake = SafeReflect.find(poseClass, "bakeIntoMatrix", Matrix4d.class);
				bounds = SafeReflect.find(bodyClass, "boundingBox");
				worldBounds = SafeReflect.find(Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc"), "toMojang");
				plot = SafeReflect.find(bodyClass, "getPlot");
				uniqueId = SafeReflect.find(bodyClass, "getUniqueId");
				removed = SafeReflect.find(bodyClass, "isRemoved");
				localBounds = SafeReflect.find(plotClass, "getBoundingBox");
				loadedChunks = SafeReflect.find(plotClass, "getLoadedChunks");
				chunk = SafeReflect.find(Class.forName("dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder"), "getChunk");
				minX = SafeReflect.find(rectClass, "minX");
				minY = SafeReflect.find(rectClass, "minY");
				minZ = SafeReflect.find(rectClass, "minZ");
				maxX = SafeReflect.find(rectClass, "maxX");
				maxY = SafeReflect.find(rectClass, "maxY");
				maxZ = SafeReflect.find(rectClass, "maxZ");
				Class<?> ticketClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
				Class<?> serverBodyClass = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
				trackingPlayers = SafeReflect.find(serverBodyClass, "getTrackingPlayers");
				Class<?> ticketTypeClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType");
				// Creating the ticket type is itself a reflective call made during lookup, so it
				// happens only once per run.
				visitorTicket = SafeReflect.find(ticketTypeClass, "create", ResourceLocation.class, Codec.class).invoke(null,
					ResourceLocation.fromNamespaceAndPath("planariumview", "visitor"), Codec.STRING);
				addTicket = SafeReflect.find(ticketClass, "addForceLoadTicket", serverBodyClass, ticketTypeClass, Object.class);
				removeTicket = SafeReflect.find(ticketClass, "removeForceLoadTicket", serverBodyClass, ticketTypeClass, Object.class);
				allTickets = SafeReflect.find(ticketClass, "getAllTickets");
				infoTickets = SafeReflect.find(Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo"), "tickets");
				Class<?> allTicketClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket");
				ticketType = SafeReflect.find(allTicketClass, "type");
				ticketKey = SafeReflect.find(allTicketClass, "key");
				byId = SafeReflect.find(apiClass, "getSubLevel", UUID.class);
				holdingMap = SafeReflect.find(ticketClass, "getHoldingChunkMap");
				Class<?> pointerClass = Class.forName("dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer");
				snatch = SafeReflect.find(Class.forName("dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap"),
					"snatchAndLoad", pointerClass, UUID.class);
				Class<?> dataClass = Class.forName("dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData");
				Class<?> pointClass = Class.forName("dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint");
				trackingData = SafeReflect.find(dataClass, "getOrLoad", ServerLevel.class);
				trackingPoints = SafeReflect.find(dataClass, "getAllTrackingPoints");
				pointBody = SafeReflect.find(pointClass, "subLevelID");
				pointPointer = SafeReflect.find(pointClass, "lastSavedSubLevelPointer");
				pointPosition = SafeReflect.find(pointClass, "point");
				generatePoint = SafeReflect.find(dataClass, "generateTrackingPoint", Vec3.class, serverBodyClass);
				getPoint = SafeReflect.find(dataClass, "getTrackingPoint", UUID.class);
				setPoint = SafeReflect.find(dataClass, "setTrackingPoint", UUID.class, pointClass);
				removePoint = SafeReflect.find(dataClass, "removeTrackingPoint", UUID.class);
				// Reached only after every lookup above has succeeded.
				available = true;
				LOGGER.info("[Planarium Panorama] Sable sub-level support enabled");
			} catch (ClassNotFoundException failure) {
				// A missing container class on its own means the API is absent, which is expected
				// and not logged. Any other missing class points to a mismatched API and is warned
				// about.
				if (!"dev.ryanhcode.sable.api.sublevel.SubLevelContainer".equals(failure.getMessage())) {
					LOGGER.warn("[Planarium Panorama] Sable API class is missing; sub-level support disabled", failure);
				}
			} catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
				LOGGER.warn("[Planarium Panorama] Unsupported Sable API; sub-level support disabled", failure);
			}
		}
		return available;
	}

	/**
	 * Lists the non-removed sub-levels whose world box intersects near. read() drops sub-levels
	 * whose plot has no bounds. Any reflective failure disables the bridge and yields an empty
	 * list.
	 */
	public static List<Body> bodies(Level level, AABB near) {
		if (!available()) return List.of();
		try {
			Object owner = container.invoke(null, level);
			if (owner == null) return List.of();
			List<Body> list = new ArrayList<>();
			for (Object handle : (Iterable<?>) all.invoke(owner)) {
				// Checked before the bounds are read, so removed sub-levels are never read.
				if ((Boolean) removed.invoke(handle)) continue;
				AABB box = (AABB) worldBounds.invoke(bounds.invoke(handle));
				if (!box.intersects(near)) continue;
				Body body = read(handle, box);
				if (body != null) list.add(body);
			}
			return list;
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
			return List.of();
		}
	}

	/**
	 * Builds the matrix that maps offsets from near into world space. When near's chunk lies in a
	 * sub-level plot, the sub-level pose is baked in first; otherwise the matrix starts as
	 * identity. In both cases, the final translate adds near's block coordinates.
	 */
	public static Matrix4d anchor(Level level, BlockPos near) {
		Matrix4d result = new Matrix4d();
		if (available()) {
			try {
				Object owner = container.invoke(null, level);
				Object holder = owner == null ? null : containing.invoke(owner, new ChunkPos(near));
				if (holder != null) {
					// This method is looked up on the holder's runtime class on every call,
					// because that class is not resolved during start-up.
					Object handle = SafeReflect.find(holder.getClass(), "getSubLevel").invoke(holder);
					bake.invoke(pose.invoke(handle), result);
				}
			} catch (ReflectiveOperationException | LinkageError failure) {
				disable(failure);
			}
		}
		return result.translate(near.getX(), near.getY(), near.getZ());
	}

	/**
	 * Splits source into its block and the offset within that block, then maps the offset through
	 * anchor. For example, (10.25, 5, -3.5) uses block (10,5,-4) and offset (0.25,0,0.5); outside
	 * any sub-level, the result equals the input.
	 */
	public static Vec3 worldPosition(Level level, Vec3 source) {
		BlockPos near = BlockPos.containing(source);
		Vector3d transformed = anchor(level, near).transformPosition(new Vector3d(
			source.x - near.getX(), source.y - near.getY(), source.z - near.getZ()));
		return new Vec3(transformed.x, transformed.y, transformed.z);
	}

	/**
	 * The ticket key is the player id as a string, so each player holds its own visitor ticket on
	 * a sub-level.
	 */
	public static void pin(ServerLevel level, Object handle, UUID player, boolean add) {
		pin(level, handle, player.toString(), add);
	}

	private static void pin(ServerLevel level, Object handle, String key, boolean add) {
		// Adding needs a working bridge. Removing only needs the removeTicket handle, so a release
		// is still attempted after the bridge has been disabled.
		if (add ? !available() : removeTicket == null) return;
		try {
			Object owner = container.invoke(null, level);
			if (owner != null) (add ? addTicket : removeTicket).invoke(owner, handle, visitorTicket, key);
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
		}
	}

	/**
	 * Returns true when the sub-level with this id is loaded. Otherwise it tries each saved
	 * tracking point that refers to the id and has a saved pointer, loading from that pointer
	 * until the sub-level appears.
	 */
	public static boolean restore(ServerLevel level, UUID id) {
		if (!available()) return false;
		try {
			Object owner = container.invoke(null, level);
			if (owner == null) return false;
			if (byId.invoke(owner, id) != null) return true;
			Object saved = trackingData.invoke(null, level);
			for (Object entry : (Iterable<?>) trackingPoints.invoke(saved)) {
				Object point = ((Map.Entry<?, ?>) entry).getValue();
				if (!id.equals(pointBody.invoke(point))) continue;
				Object pointer = pointPointer.invoke(point);
				if (pointer == null) continue;
				// Loads the saved sub-level from holding storage; success is checked by looking up
				// the id again.
				snatch.invoke(holdingMap.invoke(owner), pointer, id);
				if (byId.invoke(owner, id) != null) return true;
			}
			return false;
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
			return false;
		}
	}

	/**
	 * Keeps one force-load ticket and one tracking point per player on the sub-level containing
	 * pos. It returns the handle the caller passes back as current next time, or null when pos
	 * lies outside any sub-level. If the handle is unchanged nothing is redone; otherwise the old
	 * anchor ticket is released before the new one is added.
	 */
	public static Object holdAnchor(ServerLevel level, BlockPos pos, UUID player, Object current) {
		if (!available()) return current;
		try {
			Object owner = container.invoke(null, level);
			Object holder = owner == null ? null : containing.invoke(owner, new ChunkPos(pos));
			Object handle = holder == null ? null : SafeReflect.find(holder.getClass(), "getSubLevel").invoke(holder);
			if (handle == current) return handle;
			releaseAnchor(level, player, current);
			if (handle != null) {
				// The /anchor suffix keeps this ticket separate from the plain visitor ticket,
				// which is keyed by the player id alone.
				pin(level, handle, player + "/anchor", true);
				Object saved = trackingData.invoke(null, level);
				// A name-based UUID derived from the player id, so the same player always maps to
				// the same tracking point key, including across restarts.
				UUID key = UUID.nameUUIDFromBytes(("planariumview:anchor:" + player).getBytes(StandardCharsets.UTF_8));
				Object point = getPoint.invoke(saved, key);
				Vector3d target = new Vector3d(pos.getX(), pos.getY(), pos.getZ());
				// The point is rebuilt only when it is missing, tied to another sub-level, or at
				// another position.
				if (point == null || !uniqueId.invoke(handle).equals(pointBody.invoke(point))
						|| !target.equals(pointPosition.invoke(point))) {
					// The API creates points under its own generated id, so the new point is
					// copied under the player key and the generated entry is removed.
					UUID generated = (UUID) generatePoint.invoke(saved, Vec3.atLowerCornerOf(pos), handle);
					setPoint.invoke(saved, key, getPoint.invoke(saved, generated));
					removePoint.invoke(saved, generated);
				}
			}
			return handle;
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
			return current;
		}
	}

	public static void releaseAnchor(ServerLevel level, UUID player, Object current) {
		if (current != null) pin(level, current, player + "/anchor", false);
	}

	/**
	 * Restores the sub-level if needed, then scans only its loaded plot chunks for the planarium
	 * linked to world that is closest to near in plot coordinates, within maxDistance. Returns
	 * null when no tile qualifies or the sub-level cannot be restored.
	 */
	public static BlockPos findPlanarium(ServerLevel level, ResourceKey<Level> world, BlockPos near, UUID body, double maxDistance) {
		if (!restore(level, body)) return null;
		try {
			Object handle = byId.invoke(container.invoke(null, level), body);
			Object levelPlot = plot.invoke(handle);
			BlockPos found = null;
			// Kept squared so distSqr can be compared without a square root; because the
			// comparison is strict, a tile at exactly maxDistance is excluded.
			double nearest = maxDistance * maxDistance;
			for (Object holder : (Collection<?>) loadedChunks.invoke(levelPlot)) {
				for (var tile : ((LevelChunk) chunk.invoke(holder)).getBlockEntities().values()) {
					if (!(tile instanceof PlanariumTile panorama) || !world.equals(panorama.key)) continue;
					if (panorama.getBlockPos().distSqr(near) < nearest) {
						nearest = panorama.getBlockPos().distSqr(near);
						found = panorama.getBlockPos().immutable();
					}
				}
			}
			return found;
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
			return null;
		}
	}

	/**
	 * Calls remove with the player id on the tracking-player collection returned for each
	 * sub-level.
	 */
	public static void forgetTracking(ServerLevel level, UUID player) {
		if (!available()) return;
		try {
			Object owner = container.invoke(null, level);
			if (owner == null) return;
			for (Object handle : (Iterable<?>) all.invoke(owner)) {
				((Collection<?>) trackingPlayers.invoke(handle)).remove(player);
			}
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
		}
	}

	/**
	 * Removes visitor tickets in two passes. The first goes through the API for each listed
	 * sub-level; the second strips any visitor ticket still left in the stored ticket map
	 * directly. Only direct removals mark the saved ticket data dirty.
	 */
	public static void clearVisitorTickets(ServerLevel level) {
		if (!available()) return;
		try {
			Object owner = container.invoke(null, level);
			if (owner == null) return;
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) allTickets.invoke(owner);
			for (Object handle : (Iterable<?>) all.invoke(owner)) {
				Object ticketInfo = map.get(uniqueId.invoke(handle));
				if (ticketInfo == null) continue;
				// Copied because removing a ticket through the API can change the collection being
				// iterated.
				for (Object ticket : new ArrayList<>((Collection<?>) infoTickets.invoke(ticketInfo))) {
					if (visitorTicket.equals(ticketType.invoke(ticket))) {
						removeTicket.invoke(owner, handle, visitorTicket, ticketKey.invoke(ticket));
					}
				}
			}
			boolean removedAny = false;
			for (Object entry : map.values()) {
				@SuppressWarnings("unchecked")
				Collection<Object> tickets = (Collection<Object>) infoTickets.invoke(entry);
				for (Object ticket : new ArrayList<>(tickets)) {
					if (visitorTicket.equals(ticketType.invoke(ticket))) removedAny |= tickets.remove(ticket);
				}
			}
			// Marks the saved ticket data dirty so that the direct removals are written out.
			if (removedAny) {
				Object tickets = SafeReflect.find(Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData"),
					"getOrLoad", ServerLevel.class).invoke(null, level);
				((SavedData) tickets).setDirty();
			}
		} catch (ReflectiveOperationException | LinkageError failure) {
			disable(failure);
		}
	}

	/** Nearest planarium of the given pocket inside the sub-levels around this position, measured in world space. */
	public static BlockPos findPlanarium(Level level, ResourceKey<Level> world, Vec3 near, double maxDistance) {
		BlockPos found = null;
		double nearest = maxDistance * maxDistance;
		// The search box extends maxDistance from near on every axis. Each planarium's block
		// corner is mapped into world space with the body transform to measure its distance, while
		// the returned position stays in plot coordinates.
		for (Body body : bodies(level, new AABB(near, near).inflate(maxDistance))) {
			for (LevelChunk chunk : body.chunks()) {
				for (var tile : chunk.getBlockEntities().values()) {
					if (!(tile instanceof PlanariumTile panorama) || !world.equals(panorama.key)) continue;
					org.joml.Vector3d inside = body.transform().transformPosition(new org.joml.Vector3d(
						panorama.getBlockPos().getX(), panorama.getBlockPos().getY(), panorama.getBlockPos().getZ()));
					double score = inside.distanceSquared(near.x, near.y, near.z);
					if (score < nearest) {
						nearest = score;
						found = panorama.getBlockPos().immutable();
					}
				}
			}
		}
		return found;
	}

	/**
	 * Returns null when the plot has no local bounds. Otherwise it reads the id, baked pose, plot
	 * bounds and currently loaded chunks into a Body, using box as the world bounds.
	 */
	private static Body read(Object handle, AABB box) throws ReflectiveOperationException {
		Object levelPlot = plot.invoke(handle);
		Object local = localBounds.invoke(levelPlot);
		if (local == null) return null;
		List<LevelChunk> chunks = new ArrayList<>();
		for (Object holder : (Collection<?>) loadedChunks.invoke(levelPlot)) {
			chunks.add((LevelChunk) chunk.invoke(holder));
		}
		Matrix4d transform = new Matrix4d();
		bake.invoke(pose.invoke(handle), transform);
		return new Body(handle, (UUID) uniqueId.invoke(handle), transform, box,
			new BlockPos((Integer) minX.invoke(local), (Integer) minY.invoke(local), (Integer) minZ.invoke(local)),
			new BlockPos((Integer) maxX.invoke(local), (Integer) maxY.invoke(local), (Integer) maxZ.invoke(local)),
			chunks);
	}

	/**
	 * Logs only the first failure, because available is already false on later calls; the
	 * reflective handles are left in place.
	 */
	private static void disable(Throwable failure) {
		if (available) LOGGER.warn("[Planarium Panorama] Sable bridge failed; sub-level support disabled", failure);
		available = false;
	}
}
