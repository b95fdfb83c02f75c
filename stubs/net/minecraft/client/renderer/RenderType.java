// Stand-in for Minecraft's RenderType, written for this project's callers: a draw layer with its
// vertex format, primitive mode and shader; setting it up makes its shader the current one.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType SOLID = block("solid");
    private static final RenderType CUTOUT_MIPPED = block("cutout_mipped");
    private static final RenderType CUTOUT = block("cutout");
    private static final RenderType TRANSLUCENT = block("translucent");
    private static final RenderType TRIPWIRE = block("tripwire");
    private static final RenderType LIGHTNING = new RenderType("lightning", DefaultVertexFormat.POSITION_COLOR,
            new ShaderInstance("rendertype_lightning", false));
    private static final Map<ResourceLocation, RenderType> SHADOWS = new HashMap<>();

    private final String name;
    private final VertexFormat format;
    private final ShaderInstance shader;

    protected RenderType(String name, VertexFormat format, ShaderInstance shader) {
        this.name = name;
        this.format = format;
        this.shader = shader;
    }

    private static RenderType block(String name) {
        return new RenderType(name, DefaultVertexFormat.BLOCK, new ShaderInstance("rendertype_" + name, true));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType entityShadow(ResourceLocation texture) {
        return SHADOWS.computeIfAbsent(texture, ignored -> new RenderType("entity_shadow",
                DefaultVertexFormat.NEW_ENTITY, new ShaderInstance("rendertype_entity_shadow", false)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return VertexFormat.Mode.QUADS;
    }

    /**
     * Only makes the layer's shader current, whereas the game's RenderType also sets up its
     * texture, blending, depth and other state here.
     */
    public void setupRenderState() {
        RenderSystem.setShader(() -> shader);
    }

    /**
     * Does nothing in this stub, whereas the game's RenderType undoes the state its setup applied.
     */
    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
