// Stand-in for AmbientSounds, written for this project's callers: the mod's entry. Loading it builds
// its engine, which ticks with the client, and shows the engine's state on the F3 screen.
package team.creative.ambientsounds;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

import team.creative.ambientsounds.engine.AmbientEngine;

public final class AmbientSounds {
    public static final AmbientEngine ENGINE = new AmbientEngine();

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> ENGINE.tick());
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.DebugText.class, e -> ENGINE.debug(e.getRight()));
    }

    private AmbientSounds() {
    }
}
