// Stand-in for Sable, written for this project's callers: the mod's entry. Loading it sets up its
// ticks: each server tick the sub-level containers of the server's levels put away what is unused;
// each client tick the client level's sub-levels follow the server's, as Sable's packets carry them;
// each frame their sections marked are built again (SubLevelRenderData).
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Sable {
    private static MinecraftServer server;

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            server = event.getServer();
            server.getAllLevels().forEach(level -> ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).tick());
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, event -> {
            Minecraft mc = Minecraft.getInstance();
            ServerLevel from = mc.level == null || server == null ? null : server.getLevel(mc.level.dimension());
            if (from != null) ((ClientSubLevelContainer) SubLevelContainer.getContainer(mc.level)).tick(from);
        });
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            Minecraft mc = Minecraft.getInstance();
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || mc.level == null) return;
            ((ClientSubLevelContainer) SubLevelContainer.getContainer(mc.level)).getAllSubLevels()
                    .forEach(subLevel -> subLevel.getRenderData().build(mc.level));
        });
    }

    private Sable() {
    }
}
