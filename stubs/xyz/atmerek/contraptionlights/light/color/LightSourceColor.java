// Stand-in for Contraption Lights' LightSourceColor, written for this project's callers: the colour
// (sRGB, 0..1) a light block is defined with, by the first word of the definitions its id holds; null
// for a block with no definition (or one that emits no light).
package xyz.atmerek.contraptionlights.light.color;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class LightSourceColor {
    /** Definitions, in order: a word of the block's id and its colour (a soul lantern is a soul light). */
    private static final Map<String, float[]> DEFINED = new LinkedHashMap<>();

    static {
        DEFINED.put("soul", new float[] {0.35F, 0.85F, 1.0F});
        DEFINED.put("redstone", new float[] {1.0F, 0.15F, 0.1F});
        DEFINED.put("sea_lantern", new float[] {0.7F, 0.95F, 1.0F});
        DEFINED.put("torch", new float[] {1.0F, 0.75F, 0.4F});
        DEFINED.put("lantern", new float[] {1.0F, 0.75F, 0.4F});
        DEFINED.put("campfire", new float[] {1.0F, 0.6F, 0.25F});
        DEFINED.put("glowstone", new float[] {1.0F, 0.9F, 0.6F});
    }

    private LightSourceColor() {
    }

    public static float[] of(BlockState state) {
        if (state.getLightEmission() <= 0) return null;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return null;
        for (Map.Entry<String, float[]> definition : DEFINED.entrySet()) {
            if (id.getPath().contains(definition.getKey())) return definition.getValue().clone();
        }
        return null;
    }
}
