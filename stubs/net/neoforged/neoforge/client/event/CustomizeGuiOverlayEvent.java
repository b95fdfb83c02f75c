// Stand-in for NeoForge's CustomizeGuiOverlayEvent, written for the optional mods' stand-ins: the
// F3 screen's text, to which mods add their lines.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final List<String> right = new ArrayList<>();

        public List<String> getRight() {
            return right;
        }
    }
}
