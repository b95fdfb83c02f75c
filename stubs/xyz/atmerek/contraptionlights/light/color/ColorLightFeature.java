// Stand-in for Contraption Lights' ColorLightFeature, written for this project's callers: tags a
// packed light value with the tint of the colour cell at a block (ColorLightEngine,
// ColorLightPayload), the bits the block and sky levels leave free.
package xyz.atmerek.contraptionlights.light.color;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class ColorLightFeature {
    private static final ThreadLocal<ColorLightEngine.Scratch> SCRATCH = ThreadLocal.withInitial(ColorLightEngine.Scratch::new);
    /** Whether a contraption's mesh is being baked on this thread (none is, in this host). */
    private static final ThreadLocal<Boolean> BAKING = ThreadLocal.withInitial(() -> false);

    private ColorLightFeature() {
    }

    public static int tag(int lightmap, BlockAndTintGetter level, int x, int y, int z, boolean unlimited) {
        short[] cells = ColorLightEngine.colorSection(SCRATCH.get(), level, x >> 4, y >> 4, z >> 4, unlimited);
        int cell = cells[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] & 0xFFFF;
        int tint = cell & 0xFFF;
        return cell == 0 || tint == 0xFFF ? lightmap : lightmap | ColorLightPayload.fromLevels(tint);
    }

    public static int tag(int lightmap, BlockAndTintGetter level, BlockPos pos) {
        return tag(lightmap, level, pos.getX(), pos.getY(), pos.getZ(), false);
    }

    public static boolean baking() {
        return BAKING.get();
    }

    /** Baked light keeps its value as given and takes the tint of the unshaded cell. */
    public static int tagBaked(int lightmap, BlockAndTintGetter level, BlockPos pos) {
        return tag(lightmap, level, pos.getX(), pos.getY(), pos.getZ(), true);
    }
}
