// Stand-in for Minecraft's Ticket, written for this project's callers: one chunk ticket held on a
// chunk, at a distance, under a key.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T key) {
}
