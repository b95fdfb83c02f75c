// Stand-in for Ars Sable, written for this project's callers: a pocket level's record of where each
// player entered it from, with the sub-level they entered from, if any.
package com.hollingsworth.ars_sable.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

public final class SublevelPosData {
    private static final Map<ServerLevel, SublevelPosData> DATA = new WeakHashMap<>();
    private final Map<UUID, Entry> entries = new HashMap<>();

    public static SublevelPosData from(ServerLevel level) {
        return DATA.computeIfAbsent(level, l -> new SublevelPosData());
    }

    public Entry getForPlayer(UUID player) {
        return entries.get(player);
    }

    public void set(UUID player, Entry entry) {
        entries.put(player, entry);
    }

    public record Entry(GlobalPos trackedPos, Optional<UUID> sublevelId) {
    }
}
