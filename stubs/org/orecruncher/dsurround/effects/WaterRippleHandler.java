// Stand-in for Dynamic Surroundings, written for this project's callers: the rain ripples on water,
// switched by the mod's block effects config and matched by its tag library.
package org.orecruncher.dsurround.effects;

import org.orecruncher.dsurround.Client;
import org.orecruncher.dsurround.config.Configuration;
import org.orecruncher.dsurround.config.libraries.ITagLibrary;
import org.orecruncher.dsurround.lib.di.ContainerManager;

public final class WaterRippleHandler {
    private static final Configuration.BlockEffects CONFIG = Client.Config.blockEffects;
    private static final ITagLibrary TAG_LIBRARY = ContainerManager.resolve(ITagLibrary.class);

    private WaterRippleHandler() {
    }

    public static boolean doRipples() {
        return CONFIG.enableWaterRipples;
    }
}
