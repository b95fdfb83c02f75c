// Stand-in for Sable, written for this project's callers: the sub-levels a level has put away
// (unloaded with their plot's blocks kept), by where they were saved; loading one takes it back.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public final class SubLevelHoldingChunkMap {
    private final ServerSubLevelContainer container;
    final Map<GlobalSavedSubLevelPointer, ServerSubLevel> held = new HashMap<>();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) {
        this.container = container;
    }

    public void hold(GlobalSavedSubLevelPointer pointer, ServerSubLevel subLevel) {
        held.put(pointer, subLevel);
    }

    /** Loads the sub-level saved at the pointer, if it is the one asked for; null otherwise. */
    public ServerSubLevel snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID id) {
        ServerSubLevel subLevel = held.get(pointer);
        if (subLevel == null || !subLevel.getUniqueId().equals(id)) return null;
        held.remove(pointer);
        container.add(subLevel);
        return subLevel;
    }
}
