// Stand-in for Sable, written for this project's callers: a server level's sub-levels, with their
// tickets. A sub-level that has held no ticket and had no player of its level within UNLOAD_DISTANCE
// for UNLOAD_SECONDS is put away in the holding map, where its tracking points find it again.
package dev.ryanhcode.sable.api.sublevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class ServerSubLevelContainer extends SubLevelContainer<ServerSubLevel> {
    private static final double UNLOAD_DISTANCE = 128.0;
    private static final int UNLOAD_SECONDS = 5;
    private final ServerLevel level;
    private final Map<UUID, SubLevelTicketInfo> tickets = new HashMap<>();
    private final SubLevelHoldingChunkMap holding = new SubLevelHoldingChunkMap(this);
    private final Map<UUID, Integer> idle = new HashMap<>();
    private int plots;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    /** A new sub-level with an empty plot of its own. */
    public ServerSubLevel allocate() {
        ServerSubLevel subLevel = new ServerSubLevel(level, UUID.randomUUID(), plots++);
        add(subLevel);
        return subLevel;
    }

    public void add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
    }

    /** Removes the sub-level and its plot's blocks. */
    public void remove(ServerSubLevel subLevel) {
        subLevels.remove(subLevel);
        subLevel.markRemoved();
        tickets.remove(subLevel.getUniqueId());
        BoundingBox3ic blocks = subLevel.getPlot().getBoundingBox();
        if (blocks == null) return;
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(blocks.minX(), blocks.minY(), blocks.minZ()),
                new BlockPos(blocks.maxX(), blocks.maxY(), blocks.maxZ()))) {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<?> type, Object key) {
        tickets.computeIfAbsent(subLevel.getUniqueId(), id -> new SubLevelTicketInfo()).tickets()
                .add(new SubLevelLoadingTicket(type, key));
        SubLevelTicketsSavedData.getOrLoad(level).setDirty();
    }

    public void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<?> type, Object key) {
        SubLevelTicketInfo info = tickets.get(subLevel.getUniqueId());
        if (info != null && info.tickets().remove(new SubLevelLoadingTicket(type, key))) {
            SubLevelTicketsSavedData.getOrLoad(level).setDirty();
        }
    }

    public Map<UUID, SubLevelTicketInfo> getAllTickets() {
        return tickets;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holding;
    }

    /** Where the sub-level is saved while put away. */
    public GlobalSavedSubLevelPointer pointer(ServerSubLevel subLevel) {
        return new GlobalSavedSubLevelPointer(level.dimension(), subLevel.getPlot().index);
    }

    /** Once a second: the sub-levels without tickets, far from every player long enough, put away. */
    public void tick() {
        if (level.getGameTime() % 20 != 0) return;
        subLevels.removeIf(subLevel -> {
            SubLevelTicketInfo info = tickets.get(subLevel.getUniqueId());
            AABB near = subLevel.boundingBox().toMojang().inflate(UNLOAD_DISTANCE);
            if (info != null && !info.tickets().isEmpty()
                    || level.players().stream().anyMatch(p -> near.contains(p.position()))) {
                idle.remove(subLevel.getUniqueId());
                return false;
            }
            if (idle.merge(subLevel.getUniqueId(), 1, Integer::sum) < UNLOAD_SECONDS) return false;
            idle.remove(subLevel.getUniqueId());
            holding.hold(pointer(subLevel), subLevel);
            return true;
        });
    }
}
