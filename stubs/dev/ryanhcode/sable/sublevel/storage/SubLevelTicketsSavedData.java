// Stand-in for Sable, written for this project's callers: a level's saved sub-level tickets.
package dev.ryanhcode.sable.sublevel.storage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SubLevelTicketsSavedData extends SavedData {
    private static final Map<ServerLevel, SubLevelTicketsSavedData> DATA = new WeakHashMap<>();

    public static SubLevelTicketsSavedData getOrLoad(ServerLevel level) {
        return DATA.computeIfAbsent(level, l -> new SubLevelTicketsSavedData());
    }
}
