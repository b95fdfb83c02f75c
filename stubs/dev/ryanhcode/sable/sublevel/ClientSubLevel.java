// Stand-in for Sable, written for this project's callers: a sub-level as the client holds it, with
// the render data of its plot's sections.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientSubLevel extends SubLevel {
    private final SubLevelRenderData renderData = new SubLevelRenderData();

    public ClientSubLevel(ClientLevel level, UUID id, int plot) {
        super(level, id, plot);
    }

    public SubLevelRenderData getRenderData() {
        return renderData;
    }
}
