// Stand-in for Sable, written for this project's callers: a sub-level on the server, with the
// players it is sent to.
package dev.ryanhcode.sable.sublevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class ServerSubLevel extends SubLevel {
    private final Set<UUID> tracking = new HashSet<>();

    public ServerSubLevel(ServerLevel level, UUID id, int plot) {
        super(level, id, plot);
    }

    public Set<UUID> getTrackingPlayers() {
        return tracking;
    }
}
