// Stand-in for FML's FMLEnvironment, written for this project's callers: the physical side the
// game runs on; the stand-in host is the game client (with its integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
