// Stand-in for Ars Sable, written for this project's callers: the mod's entry. A player entering a
// Planarium's pocket is recorded in the pocket's SublevelPosData: where they came from, and the
// sub-level when the Planarium stands on one.
package com.hollingsworth.ars_sable;

import com.hollingsworth.ars_sable.common.SublevelPosData;
import com.hollingsworth.arsnouveau.common.world.saved_data.JarDimData;

import java.util.Optional;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ArsSable {
    static {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            ServerLevel pocket = player.serverLevel();
            JarDimData.RotPos entered = JarDimData.from(pocket).getEnteredFrom(player.getUUID());
            ServerLevel from = entered == null ? null : player.server.getLevel(entered.pos().dimension());
            if (from == null) return;
            LevelPlot plot = SubLevelContainer.getContainer(from).getPlot(new ChunkPos(entered.pos().pos()));
            SublevelPosData.from(pocket).set(player.getUUID(), new SublevelPosData.Entry(entered.pos(),
                    Optional.ofNullable(plot).map(p -> p.getSubLevel().getUniqueId())));
        });
    }

    private ArsSable() {
    }
}
