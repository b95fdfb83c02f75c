// Stand-in for Mojang's (blaze3d) GlStateManager, written for this project's callers: the blend
// factors.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE_MINUS_SRC_ALPHA
    }
}
