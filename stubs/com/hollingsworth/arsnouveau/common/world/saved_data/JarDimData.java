// Stand-in for Ars Nouveau's JarDimData, written for this project's callers: a pocket level's
// record of where each player entered it from.
package com.hollingsworth.arsnouveau.common.world.saved_data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

public class JarDimData {
    private static final Map<ServerLevel, JarDimData> DATA = new WeakHashMap<>();

    private final Map<UUID, RotPos> enteredFrom = new HashMap<>();

    public static JarDimData from(ServerLevel level) {
        return DATA.computeIfAbsent(level, l -> new JarDimData());
    }

    public RotPos getEnteredFrom(UUID player) {
        return enteredFrom.get(player);
    }

    public void setEnteredFrom(UUID player, RotPos pos) {
        enteredFrom.put(player, pos);
    }

    /** A position (and facing) in a dimension. */
    public record RotPos(GlobalPos pos, float yRot, float xRot) {
    }
}
