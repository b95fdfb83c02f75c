// Stand-in for Sable, written for this project's callers: a client level's sub-levels, as Sable
// sends them: each client tick they follow the server's of the same dimension (their poses; their
// plot's blocks, with the light the server's level gives them, when they come and once a second, the
// sections changed marked to be built again).
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;

public final class ClientSubLevelContainer extends SubLevelContainer<ClientSubLevel> {
    private final ClientLevel level;
    private long ticks;

    ClientSubLevelContainer(ClientLevel level) {
        this.level = level;
    }

    /** Follows the server level's sub-levels. */
    public void tick(ServerLevel server) {
        List<ServerSubLevel> sent = ((ServerSubLevelContainer) getContainer(server)).getAllSubLevels();
        subLevels.removeIf(subLevel -> {
            if (sent.stream().anyMatch(s -> s.getUniqueId().equals(subLevel.getUniqueId()))) return false;
            subLevel.markRemoved();
            return true;
        });
        for (ServerSubLevel from : sent) {
            ClientSubLevel subLevel = getSubLevel(from.getUniqueId());
            boolean arrived = subLevel == null;
            if (arrived) {
                subLevel = new ClientSubLevel(level, from.getUniqueId(), from.getPlot().index);
                subLevels.add(subLevel);
            }
            subLevel.logicalPose().position.set(from.logicalPose().position);
            subLevel.logicalPose().orientation.set(from.logicalPose().orientation);
            subLevel.logicalPose().rotationPoint.set(from.logicalPose().rotationPoint);
            BoundingBox3ic blocks = from.getPlot().getBoundingBox();
            if (blocks == null || !arrived && ticks % 20 != 0) continue;
            for (BlockPos at : BlockPos.betweenClosed(new BlockPos(blocks.minX(), blocks.minY(), blocks.minZ()),
                    new BlockPos(blocks.maxX(), blocks.maxY(), blocks.maxZ()))) {
                if (level.getBlockState(at) == server.getBlockState(at)) continue;
                level.setBlock(at, server.getBlockState(at), 3);
                // The sections the change reaches (the block's and its neighbours') are built again.
                for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                    subLevel.getRenderData().setDirty((at.getX() >> 4) + x, (at.getY() >> 4) + y, (at.getZ() >> 4) + z, false);
                }
            }
            // The plot's chunks come with their light, as the server's level lit them.
            for (int cx = blocks.minX() >> 4; cx <= blocks.maxX() >> 4; cx++) {
                for (int cz = blocks.minZ() >> 4; cz <= blocks.maxZ() >> 4; cz++) {
                    for (int sy = server.getMinSection(); sy < server.getMaxSection(); sy++) {
                        for (LightLayer layer : LightLayer.values()) {
                            SectionPos section = SectionPos.of(cx, sy, cz);
                            level.getLightEngine().queueSectionData(layer, section,
                                    server.getLightEngine().getLayerListener(layer).getDataLayerData(section));
                        }
                    }
                }
            }
        }
        ticks++;
    }
}
