// Stand-in for Contraption Lights' ColorLightEngine, written for this project's callers: works out a
// section's colour cells (LightColorMath) from the light blocks within reach, each light's colour
// from the provider registered for its block (ContraptionLightsApi), else its definition
// (LightSourceColor), else white; mixed by each light's reach there (its level less the distance).
// Sections are kept until invalidated or cleared.
package xyz.atmerek.contraptionlights.light.color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import xyz.atmerek.contraptionlights.api.ContraptionLightsApi;
import xyz.atmerek.contraptionlights.api.LightColorProvider;

public final class ColorLightEngine {
    private static final Map<Long, short[]> SECTIONS = new ConcurrentHashMap<>();

    private ColorLightEngine() {
    }

    /** The sums a section is worked out in, reused from one section to the next. */
    public static final class Scratch {
        final float[] r = new float[4096], g = new float[4096], b = new float[4096], weight = new float[4096];
        final int[] level = new int[4096];

        void reset() {
            java.util.Arrays.fill(r, 0);
            java.util.Arrays.fill(g, 0);
            java.util.Arrays.fill(b, 0);
            java.util.Arrays.fill(weight, 0);
            java.util.Arrays.fill(level, 0);
        }
    }

    private record Light(int x, int y, int z, int level, float[] color) {
    }

    /**
     * The section's 4096 cells (index y << 8 | z << 4 | x). Unless unlimited, a cell's level is
     * held to the block light the level's own engine gives it, so walls shade coloured light as
     * they shade light.
     */
    public static short[] colorSection(Scratch scratch, BlockAndTintGetter level, int sx, int sy, int sz, boolean unlimited) {
        long key = SectionPos.asLong(sx, sy, sz);
        short[] cached = SECTIONS.get(key);
        if (cached != null) return cached;
        int x0 = sx << 4, y0 = sy << 4, z0 = sz << 4;
        List<Light> lights = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0 - 14; x < x0 + 30; x++) for (int y = y0 - 14; y < y0 + 30; y++) for (int z = z0 - 14; z < z0 + 30; z++) {
            at.set(x, y, z);
            if (y < level.getMinBuildHeight() || y >= level.getMinBuildHeight() + level.getHeight()) continue;
            BlockState state = level.getBlockState(at);
            int emission = state.getLightEmission(level, at);
            if (emission > 0) lights.add(new Light(x, y, z, emission, colorOf(level, at.immutable(), state)));
        }
        scratch.reset();
        for (Light light : lights) {
            for (int ly = 0; ly < 16; ly++) for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
                int reach = light.level - Math.abs(x0 + lx - light.x) - Math.abs(y0 + ly - light.y) - Math.abs(z0 + lz - light.z);
                if (reach <= 0) continue;
                int i = ly << 8 | lz << 4 | lx;
                scratch.r[i] += light.color[0] * reach;
                scratch.g[i] += light.color[1] * reach;
                scratch.b[i] += light.color[2] * reach;
                scratch.weight[i] += reach;
                scratch.level[i] = Math.max(scratch.level[i], reach);
            }
        }
        short[] cells = new short[4096];
        float[] value = new float[3];
        for (int i = 0; i < 4096; i++) {
            int cellLevel = scratch.level[i];
            if (!unlimited && cellLevel > 0) {
                cellLevel = Math.min(cellLevel, level.getBrightness(LightLayer.BLOCK, at.set(x0 + (i & 15), y0 + (i >> 8), z0 + (i >> 4 & 15))));
            }
            if (cellLevel <= 0) continue;
            float r = scratch.r[i], g = scratch.g[i], b = scratch.b[i];
            float max = Math.max(r, Math.max(g, b));
            if (max <= 0) continue;
            float strength = LightColorMath.brightness(cellLevel);
            value[0] = r / max * strength;
            value[1] = g / max * strength;
            value[2] = b / max * strength;
            cells[i] = (short) LightColorMath.toCell(value, 0);
        }
        SECTIONS.put(key, cells);
        return cells;
    }

    /** A light's linear colour: its provider's, its definition's, or white. */
    private static float[] colorOf(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        LightColorProvider provider = ContraptionLightsApi.provider(state.getBlock());
        int rgb = provider == null ? -1 : provider.lightColor(level, pos, state);
        float[] srgb = rgb >= 0 ? new float[] {(rgb >> 16 & 0xFF) / 255F, (rgb >> 8 & 0xFF) / 255F, (rgb & 0xFF) / 255F}
                : LightSourceColor.of(state);
        if (srgb == null) return new float[] {1, 1, 1};
        return new float[] {LightColorMath.srgbToLinear(srgb[0]), LightColorMath.srgbToLinear(srgb[1]),
                LightColorMath.srgbToLinear(srgb[2])};
    }

    public static void clear() {
        SECTIONS.clear();
    }

    public static void invalidate(int sx, int sy, int sz) {
        SECTIONS.remove(SectionPos.asLong(sx, sy, sz));
    }
}
