// Stand-in for Dynamic Surroundings, written for this project's callers: the fog range of a frame,
// the game's range closed in by rain and by the elevation haze (thicker with the eye's height over
// the dimension's sea level). A range it can't use it reports on the mod's log and leaves the game's.
package org.orecruncher.dsurround.processing.fog;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.orecruncher.dsurround.config.libraries.impl.DimensionLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolisticFogRangeCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger("dsurround");
    private final DimensionLibrary dimensions;
    private FogRenderData last;
    private int invalid;

    public HolisticFogRangeCalculator(DimensionLibrary dimensions) {
        this.dimensions = dimensions;
    }

    public FogRenderData render(FogRenderData data, float renderDistance, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        float above = (float) mc.player.getEyePosition().y - dimensions.getData(mc.level).getSeaLevel();
        float haze = Math.min(above / 256.0F, 0.5F);
        float end = data.end() * (1.0F - 0.3F * mc.level.getRainLevel(partialTick));
        float start = Mth.lerp(haze, data.start(), end);
        FogRenderData result = new FogRenderData(start, end);
        if (start < 0.0F || start >= end) {
            invalid++;
            LOGGER.warn("HolisticFogRangeCalculator reporting invalid fog range: {} to {}", start, end);
            return last = data;
        }
        return last = result;
    }

    /** The range of the last frame and how many ranges were reported invalid. */
    public String describe() {
        return last == null ? "none" : String.format(java.util.Locale.ROOT, "%.0f to %.0f, %d invalid reported",
                last.start(), last.end(), invalid);
    }
}
