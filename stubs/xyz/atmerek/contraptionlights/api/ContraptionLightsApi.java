// Stand-in for Contraption Lights' ContraptionLightsApi, written for this project's callers: blocks
// whose light colour another mod provides, and the signal that a colour changed in place (the
// colour sections around it are worked out again).
package xyz.atmerek.contraptionlights.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import xyz.atmerek.contraptionlights.light.WrappedBlockLight;
import xyz.atmerek.contraptionlights.light.color.ColorLightEngine;

public final class ContraptionLightsApi {
    private static final Map<Block, LightColorProvider> PROVIDERS = new ConcurrentHashMap<>();

    static {
        // Loading the mod registers its wrapped light block.
        WrappedBlockLight.BLOCK.getClass();
    }

    private ContraptionLightsApi() {
    }

    public static void registerLightColor(Block block, LightColorProvider provider) {
        PROVIDERS.put(block, provider);
    }

    /** The provider registered for the block, or null. */
    public static LightColorProvider provider(Block block) {
        return PROVIDERS.get(block);
    }

    /** A light's colour changed at pos: every section its light reaches (one around) is coloured again. */
    public static void lightColorChanged(Level level, BlockPos pos) {
        int sx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int sz = pos.getZ() >> 4;
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            ColorLightEngine.invalidate(sx + x, sy + y, sz + z);
        }
    }
}
