/*
 * Routes supported water particles through the normal particle engine for simulation while
 * deferring their drawing to the scenery stage. `wrap` hides each particle behind a
 * `WaterParticle` whose render type is a `WaterSheet`, and that sheet only opens a buffer while
 * `drawing` is set. `render` sets the flag and runs the engine twice, filtered to `WaterSheet`
 * types. The shared `generation` counter lets `clear` invalidate every existing wrapper at once.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Particules aquatiques du decor, rendues a part a l'etape de rendu du decor.
 */
public final class SceneryWaterParticles {

    private SceneryWaterParticles() {}

    /**
     * One `WaterSheet` per original render type, created lazily by the `WaterParticle` constructor
     * and keyed by object identity, so particles sharing a type also share the same wrapper sheet.
     */
    private static final Map<ParticleRenderType, WaterSheet> SHEETS = new IdentityHashMap<>();
    /**
     * True only inside `render`; the previous value is restored in a finally block, so an
     * exception or nested call cannot leave it set.
     */
    private static boolean drawing;
    /**
     * Each wrapper records this value at construction; `clear` bumps it, so a wrapper born at 3
     * sees 4, reports inactive and removes itself and its inner particle on its next tick.
     */
    private static long generation;

    /** Particules aquatiques prises en charge. */
    static boolean supports(net.minecraft.core.particles.ParticleOptions options) {
        net.minecraft.core.particles.ParticleType<?> type = options.getType();
        return type == net.minecraft.core.particles.ParticleTypes.BUBBLE
                || type == net.minecraft.core.particles.ParticleTypes.BUBBLE_COLUMN_UP
                || type == net.minecraft.core.particles.ParticleTypes.CURRENT_DOWN
                || type == net.minecraft.core.particles.ParticleTypes.BUBBLE_POP
                || type == net.minecraft.core.particles.ParticleTypes.UNDERWATER
                || type == net.minecraft.core.particles.ParticleTypes.DOLPHIN
                || type == net.minecraft.core.particles.ParticleTypes.GLOW
                || type == net.minecraft.core.particles.ParticleTypes.SQUID_INK
                || type == net.minecraft.core.particles.ParticleTypes.GLOW_SQUID_INK;
    }

    private record WaterSheet(ParticleRenderType original) implements ParticleRenderType {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            // Outside the scenery pass, the sheet returns no buffer instead of delegating to the
            // original type.
            return drawing ? original.begin(tesselator, textures) : null;
        }

        @Override
        public boolean isTranslucent() {
            return original.isTranslucent();
        }
    }

    /** Enveloppe : meme simulation, rendu differe a l'etape du decor. */
    static Particle wrap(Particle inner) {
        return new WaterParticle(inner);
    }

    /** Dessine les particules aquatiques enveloppees : opaques puis translucides. */
    static void render(RenderLevelStageEvent event) {
        if (!Config.sceneryParticles() || FlightView.active()) return;
        Minecraft mc = Minecraft.getInstance();
        boolean previous = drawing;
        drawing = true;
        try {
            // Opaque sheets are drawn first and translucent ones second, both limited to wrapped
            // sheets so vanilla particles are not drawn twice.
            mc.particleEngine.render(mc.gameRenderer.lightTexture(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false), event.getFrustum(),
                    type -> type instanceof WaterSheet && !type.isTranslucent());
            mc.particleEngine.render(mc.gameRenderer.lightTexture(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false), event.getFrustum(),
                    type -> type instanceof WaterSheet && type.isTranslucent());
        } finally {
            drawing = previous;
        }
    }

    static void clear() {
        generation++;
    }

    private static final class WaterParticle extends Particle {
        private final Particle inner;
        private final ParticleRenderType sheet;
        private final long born = generation;

        WaterParticle(Particle inner) {
            super(Minecraft.getInstance().level, 0.0, 0.0, 0.0);
            this.inner = inner;
            this.sheet = SHEETS.computeIfAbsent(inner.getRenderType(), WaterSheet::new);
            // The wrapper never moves on its own; its position is copied from the inner particle's
            // box after each tick.
            hasPhysics = false;
            locate();
            // Seeding the previous position right after `locate` keeps the first interpolated
            // frame from starting at 0,0,0.
            xo = x;
            yo = y;
            zo = z;
        }

        private void locate() {
            // Position tiree de la boite englobante de la particule interne.
            AABB box = inner.getBoundingBox();
            // x and z take the box centre and y its bottom, so a box from 1 to 2 on x gives x =
            // 1.5.
            x = (box.minX + box.maxX) * 0.5;
            y = box.minY;
            z = (box.minZ + box.maxZ) * 0.5;
            setBoundingBox(box);
        }

        private boolean active() {
            // A wrapper also goes inactive when the client level has changed since it was created
            // or scenery particles are switched off in config.
            return born == generation && level == Minecraft.getInstance().level
                    && Config.sceneryParticles();
        }

        @Override
        public void tick() {
            if (!active()) {
                inner.remove();
                remove();
                return;
            }
            // Stores the current position before the inner tick, so interpolation spans the old
            // and new boxes.
            xo = x;
            yo = y;
            zo = z;
            // Les particules framees posent deja leur propre contexte autour du tick.
            if (inner instanceof FramedParticle) {
                inner.tick();
            } else {
                SceneryParticles.beginTick(inner);
                try {
                    inner.tick();
                } finally {
                    SceneryParticles.endTick(inner);
                }
            }
            // The wrapper dies with its inner particle; otherwise it follows the inner particle's
            // new box.
            if (!inner.isAlive()) remove();
            else locate();
        }

        @Override
        public ParticleRenderType getRenderType() {
            return sheet;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            if (active()) inner.render(buffer, camera, partialTick);
        }
    }
}
