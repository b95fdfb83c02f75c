// Stand-in for Falling Leaves, written for this project's callers: the mod's entry. Loading it
// registers its client settings (CONFIG) with its mod container, and its wind (Wind) changes with
// each client tick.
package de.cheaterpaul.fallingleaves;

import de.cheaterpaul.fallingleaves.config.FallingLeavesConfig;
import de.cheaterpaul.fallingleaves.util.Wind;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FallingLeavesMod {
    public static final FallingLeavesConfig CONFIG = new FallingLeavesConfig();

    static {
        ModList.get().getModContainerById("fallingleaves").orElseThrow().registerConfig(ModConfig.Type.CLIENT, CONFIG.spec);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            if (Minecraft.getInstance().level != null) Wind.tick(Minecraft.getInstance().level);
        });
    }

    private FallingLeavesMod() {
    }
}
