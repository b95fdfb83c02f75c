// Stand-in for Minecraft's ServerChunkCache, written for this project's callers: a server level's
// chunks and the tickets held on them. A region ticket loads the chunks within its distance; one whose
// type has a lifespan lapses that many ticks after it was added or renewed; the tickets held can be
// read back (getTickets).
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;
    /** The tickets held, each with the game time it was added or last renewed. */
    private final Map<Ticket<?>, Long> tickets = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.lightEngine = new ThreadedLevelLightEngine(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** A ticket already held is held once (added again, it is only renewed). */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.put(new Ticket<>(type, pos, distance, value), level.getGameTime());
        for (int x = pos.x - distance; x <= pos.x + distance; x++) {
            for (int z = pos.z - distance; z <= pos.z + distance; z++) {
                getChunk(x, z, true);
            }
        }
    }

    /** Removes one ticket of this type, chunk, distance and key, if there is one. */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket<>(type, pos, distance, value));
    }

    /** Sends an entity's packet to the players that see it: here every player of the level but the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity) player.connection.send(packet);
        }
    }

    /** The same, and to the entity too when it is a player. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
        }
    }

    /** Each tick: the tickets whose type's lifespan has run out since they were added or renewed lapse. */
    void purgeStaleTickets() {
        long now = level.getGameTime();
        tickets.entrySet().removeIf(held -> held.getKey().type().timeout() > 0
                && now - held.getValue() >= held.getKey().type().timeout());
    }

    public List<Ticket<?>> getTickets() {
        return List.copyOf(tickets.keySet());
    }
}
