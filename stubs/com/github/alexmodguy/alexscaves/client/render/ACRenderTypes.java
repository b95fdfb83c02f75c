// Stand-in for Alex's Caves' ACRenderTypes, written for this project's callers: the draw layer of
// the ambersol's rays (coloured triangles).
package com.github.alexmodguy.alexscaves.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

public class ACRenderTypes extends RenderType {
    private static final RenderType AMBERSOL_SHINE = new ACRenderTypes();

    private ACRenderTypes() {
        super("ambersol_shine", DefaultVertexFormat.POSITION_COLOR, new ShaderInstance("rendertype_ambersol_shine", false));
    }

    public static RenderType getAmbersolShine() {
        return AMBERSOL_SHINE;
    }
}
