package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.client.jar.JarWalls;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lighting around the glass jar: light levels around the planarium,
 * light-free jar walls, and the one-time light recompute of the jar.
 */
final class PocketLighting {
    /**
     * Logs under the ServerView logger name, so these messages share its log category and level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerView.class);

    private PocketLighting() {}

    /**
     * Brightest light of the given layer at the position or at any of its
     * six neighbours.
     */
    static int outsideLight(ServerLevel world, BlockPos center, LightLayer layer) {
        // The neighbours count too, so a centre holding no light of its own still reports the
        // brightest light beside it. The result stays within 0 to 15.
        int light = world.getBrightness(layer, center);
        for (Direction facing : Direction.values()) {
            light = Math.max(light, world.getBrightness(layer, center.relative(facing)));
        }
        return light;
    }

    /** Sky levels of the jar centre and of what the sky receives (diagnostic). */
    static void logSkyDiag(ServerLevel pocket, ServerView.Track track) {
        // Leaving early skips the brightness reads and the chunk lookup when debug logging is off.
        if (!LOGGER.isDebugEnabled()) return;
        StringBuilder line = new StringBuilder("ciel au centre (y 40, 33, 32, 31, 24, 16, 8, 1) :");
        // These heights must stay in step with the list written in the label above.
        for (int y : new int[] {40, 33, 32, 31, 24, 16, 8, 1}) {
            line.append(' ').append(pocket.getBrightness(LightLayer.SKY, new BlockPos(16, y, 16)));
        }
        BlockPos head = new BlockPos(16, 32, 16);
        BlockState state = pocket.getBlockState(head);
        line.append(" ; plafond ").append(state)
                .append(" bloque ").append(state.getLightBlock(pocket, head))
                .append(" laisse passer ").append(state.propagatesSkylightDown(pocket, head))
                .append(" ; source du ciel la plus basse ")
                .append(pocket.getChunk(head).getSkyLightSources().getLowestSourceY(0, 0))
                .append(" ; ciel du monde ").append(pocket.getSkyDarken());
        String diag = line.toString();
        // A diagnostic is logged only when it differs from the last one for this track, so a
        // steady jar is reported once.
        if (!diag.equals(track.lastSkyDiag)) {
            track.lastSkyDiag = diag;
            LOGGER.debug("[Planarium Panorama] Diagnostic du bocal : {}", diag);
        }
    }

    /** Dimensions where removing the ambersol below the floor was already checked. */
    private static final Set<ResourceKey<Level>> FLOOR_CLEANED = new HashSet<>();

    private static final ResourceLocation AMBERSOL_LIGHT =
            ResourceLocation.fromNamespaceAndPath("alexscaves", "ambersol_light");

    /**
     * Removes the Alex's Caves ambersol light blocks found below y 0 in the
     * chunks around the jar, once per dimension.
     */
    static void removeLightsBelowFloor(ServerLevel pocket) {
        // A dimension is marked only after a full scan. An unloaded chunk or an unregistered
        // ambersol block leaves it to be checked again on a later call.
        if (FLOOR_CLEANED.contains(pocket.dimension())
                || !BuiltInRegistries.BLOCK.containsKey(AMBERSOL_LIGHT)) return;
        Block light = BuiltInRegistries.BLOCK.get(AMBERSOL_LIGHT);

        List<BlockPos> found = new java.util.ArrayList<>();
        // Chunks -1 to 2 on both axes form a 4x4 area covering blocks -16 to 47 in x and z.
        for (int cx = -1; cx <= 2; cx++) for (int cz = -1; cz <= 2; cz++) {
            LevelChunk chunk = pocket.getChunkSource().getChunkNow(cx, cz);
            // Returning before the dimension is marked makes the next call scan again.
            if (chunk == null) return; // not loaded yet: will be for the next round
            for (int y = pocket.getMinBuildHeight(); y < 0; y++) {
                if (chunk.getSection(chunk.getSectionIndex(y)).hasOnlyAir()) continue;
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                    BlockPos pos = new BlockPos(cx * 16 + x, y, cz * 16 + z);
                    if (chunk.getBlockState(pos).is(light)) found.add(pos);
                }
            }
        }
        // The dimension is marked once the scan completes, even when nothing was found, so the
        // scan never repeats for it.
        FLOOR_CLEANED.add(pocket.dimension());
        // Removal waits until the scan is over, so no chunk changes while it is read. Flag 2 sends
        // the change to clients without neighbour updates.
        for (BlockPos pos : found) {
            pocket.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
        }
        if (!found.isEmpty()) {
            LOGGER.debug("[Planarium Panorama] {} lumieres d'ambersol retirees sous le bocal ({})",
                    found.size(), pocket.dimension().location());
        }
    }

    /** Jar dimensions whose light recompute has run at least once. */
    private static final Set<ResourceKey<Level>> RELIT = new HashSet<>();

    /**
     * Recomputes the light of the chunks around the jar, once per jar, and
     * sends the result to the players in it. Returns false while those chunks
     * are not all loaded yet.
     */
    static boolean relightPocket(ServerLevel pocket) {
        // Dimensions without sky light report success and are never relit.
        if (!pocket.dimensionType().hasSkyLight() || RELIT.contains(pocket.dimension())) return true;
        // The 4x4 chunks around the jar, all loaded before anything is done.
        LevelChunk[] neighborhood = new LevelChunk[16];
        int count = 0;
        for (int cx = -1; cx <= 2; cx++) for (int cz = -1; cz <= 2; cz++) {
            LevelChunk chunk = pocket.getChunkSource().getChunkNow(cx, cz);
            // The dimension is not marked yet, so a false result lets the caller try again.
            if (chunk == null) return false; // not loaded yet: will be for the next round
            neighborhood[count++] = chunk;
        }
        // The dimension is marked before the asynchronous lighting ends, so a call made meanwhile
        // does not start it a second time.
        RELIT.add(pocket.dimension());
        var engine = pocket.getChunkSource().getLightEngine();
        for (LevelChunk chunk : neighborhood) {
            ChunkPos pos = chunk.getPos();
            // Block-light checks are queued and sky-light sources rebuilt before the chunk is
            // handed to the engine.
            recheckBlockLight(engine, pos);
            chunk.initializeLightSources();
            // The follow-up runs on the server thread once this chunk is lit. Each of the 16
            // chunks sends its own packet and invalidates separately.
            engine.lightChunk(chunk, false).thenRunAsync(() -> {
                // Send the recomputed light to the players in the jar.
                net.minecraft.network.protocol.game.ClientboundLightUpdatePacket packet =
                        new net.minecraft.network.protocol.game.ClientboundLightUpdatePacket(pos, engine, null, null);
                for (net.minecraft.server.level.ServerPlayer p : pocket.players()) {
                    p.connection.send(packet);
                }
                MiniatureSync.invalidateLight(pocket.dimension());
            }, pocket.getServer());
        }
        // This is logged when the work is scheduled, before any chunk has finished.
        LOGGER.debug("[Planarium Panorama] Lumiere du ciel du bocal recalculee ({})", pocket.dimension().location());
        return true;
    }

    /**
     * Schedules a block-light check at every stored block-light value of the
     * chunk that no neighbour exceeds.
     */
    private static void recheckBlockLight(net.minecraft.server.level.ThreadedLevelLightEngine engine, ChunkPos pos) {
        var layer = engine.getLayerListener(LightLayer.BLOCK);
        var cursor = new BlockPos.MutableBlockPos();
        var neighbor = new BlockPos.MutableBlockPos();
        Direction[] directions = Direction.values();
        for (int sy = engine.getMinLightSection(); sy < engine.getMaxLightSection(); sy++) {
            DataLayer data = layer.getDataLayerData(SectionPos.of(pos, sy));
            if (data == null || data.isEmpty()) continue;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int stored = data.get(x, y, z);
                if (stored == 0) continue;
                // sy << 4 is the section's lowest y, so section -1 with y 3 gives -13.
                cursor.set(pos.getMinBlockX() + x, (sy << 4) + y, pos.getMinBlockZ() + z);
                // Only re-check a local maximum.
                boolean isPeak = true;
                for (Direction direction : directions) {
                    neighbor.setWithOffset(cursor, direction);
                    // The neighbour may lie in another section or chunk. A strictly brighter
                    // neighbour skips the value, while equal neighbours still leave a peak.
                    if (layer.getLightValue(neighbor) > stored) {
                        isPeak = false;
                        break;
                    }
                }
                if (isPeak) engine.checkBlock(cursor);
            }
        }
    }

    /**
     * Measures the light around the planarium and sends it, with the light
     * sources found there, to the player for the jar walls. The walls are
     * cleared once first.
     */
    static void updateWalls(net.minecraft.server.level.ServerPlayer player, ServerView.Track track) {
        ServerLevel source = player.server.getLevel(track.source.dimension());
        ServerLevel pocket = (ServerLevel) player.level();
        BlockPos planarium = track.source.pos();
        // Without the source level or a loaded planarium chunk, nothing is measured or sent.
        if (source == null || !source.hasChunkAt(planarium)) return;
        boolean moved = !planarium.equals(track.center);
        if (!track.wallsCleared) {
            // Clear the jar walls once; wait until the jar exists.
            int[] counts = JarWalls.apply(pocket, new int[JarWalls.FACES]);
            // wallsCleared stays false until the jar is found, so clearing is retried on each
            // call.
            if (counts[0] == 0) return;
            track.wallsCleared = true;
            if (counts[2] > 0) {
                LOGGER.debug("[Planarium Panorama] Parois du bocal remises sans lumiere ({} modifiees)",
                        counts[2]);
            }
        }
        int[] light = JarWalls.measure(source, planarium);
        // When the planarium is not at the capture centre, also take the block
        // light at the sample positions moved through the anchor transform.
        if (moved) {
            BlockPos[] sides = JarWalls.samplePositions(planarium);
            org.joml.Matrix4d lm = new org.joml.Matrix4d(track.anchor)
                    .translate(-planarium.getX(), -planarium.getY(), -planarium.getZ());
            // light[i] must line up with sides[i], so measure must return at least as many values
            // as there are sample positions.
            for (int i = 0; i < sides.length; i++) {
                // Block centres (+0.5) are transformed, then BlockPos.containing floors the result
                // back to a block.
                org.joml.Vector3d local = lm.transformPosition(
                        new org.joml.Vector3d(sides[i].getX() + 0.5, sides[i].getY() + 0.5, sides[i].getZ() + 0.5));
                light[i] = Math.max(light[i],
                        source.getBrightness(LightLayer.BLOCK, net.minecraft.core.BlockPos.containing(local.x, local.y, local.z)));
            }
        }
        // lastWallLight changes only when the values differ, but the payload below is sent on
        // every call.
        if (!java.util.Arrays.equals(light, track.lastWallLight)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[Planarium Panorama] Lumiere autour du Planarium : {}", java.util.Arrays.toString(light));
            }
            track.lastWallLight = light;
        }
        track.lastWallSources = JarWalls.findSources(source, planarium);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.fenrimex.planariumview.core.network.WallPayload(track.pocket.location(), light, track.lastWallSources));
    }
}
