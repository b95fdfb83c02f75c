package com.fenrimex.planariumview.client.sky;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Eclairs du bocal : le payload de foudre est converti en coordonnees du bocal,
 * reproduit par un {@link LightningBolt} {@code visualOnly}, avec tonnerre, impact
 * proche et eclair de ciel si le ciel est visible.
 */
public final class LightningView {

    /** Aleatoire propre a la vue des eclairs. */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Each entry stays here until its flashes are used up and its life has gone negative once
     * more.
     */
    private static final List<Bolt> BOLTS = new ArrayList<>();

    private LightningView() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(LightningView::onClientTick);
        NeoForge.EVENT_BUS.addListener(LightningView::onRender);
    }

    /** Un eclair recu : duree de vie et nombre de lueurs a la maniere de {@link LightningBolt}. */
    private static final class Bolt {
        public final double dx;
        public final double dy;
        public final double dz;
        public final LightningBolt entity;
        final boolean skyFlash;
        int life = 2;
        int flashes;

        Bolt(double dx, double dy, double dz, LightningBolt entity, boolean skyFlash) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.entity = entity;
            this.skyFlash = skyFlash;
            // de 1 a 3 lueurs
            this.flashes = LightningView.RANDOM.nextInt(3) + 1;
        }
    }

    public static void receive(LightningPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The payload is ignored unless weather is enabled and the client is in the payload's
        // pocket dimension.
        if (level == null || !Config.weather()
                || !level.dimension().location().equals(payload.pocketDim())) {
            return;
        }

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 jar = toJar(payload.dx(), payload.dy(), payload.dz());
        Vec3 direction = jar.subtract(camera);
        // When the bolt is practically at the camera, the direction falls back to straight up so
        // the sounds still have one.
        direction = direction.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
        // This is the horizontal distance in payload units, before the jar scaling. It is the unit
        // that reach and the 32 limit are compared in.
        double distance = Math.sqrt(payload.dx() * payload.dx() + payload.dz() * payload.dz());

        // tonnerre place a 16 blocs dans la direction de l'eclair, volume 10000 pour
        // s'entendre de partout, hauteur legerement aleatoire
        Vec3 thunder = camera.add(direction.scale(16.0));
        mc.getSoundManager().play(new SimpleSoundInstance(
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000.0F,
                0.8F + RANDOM.nextFloat() * 0.2F, RANDOM, thunder.x, thunder.y, thunder.z));
        if (distance <= 32.0) {
            // The impact sound sits 4 blocks beyond the distance, capped at 24. A distance of 10
            // places it at 14, and any distance of 20 or more places it at 24.
            Vec3 impact = camera.add(direction.scale(Math.min(24.0, 4.0 + distance)));
            mc.getSoundManager().play(new SimpleSoundInstance(
                    SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0F,
                    0.5F + RANDOM.nextFloat() * 0.2F, RANDOM, impact.x, impact.y, impact.z));
        }

        boolean skyFlash = SkySync.skyActive(level) && !SkySync.underground(level);
        if (skyFlash) {
            level.setSkyFlashTime(2);
        }

        // silhouette seulement a portee de rendu, hors du planarium et hors bocal
        // souterrain ; sinon seuls subsistent le son et l'eclair de ciel
        float reach = mc.gameRenderer.getDepthFar() / ClientView.GIANT;
        // This checks whether the bolt is within 2 units of (0.5, 0.5) on both horizontal axes.
        boolean onPlanarium = Math.abs(payload.dx() - 0.5) < 2.0
                && Math.abs(payload.dz() - 0.5) < 2.0;
        LightningBolt entity = null;
        if (distance <= reach && !onPlanarium && !SkySync.underground(level)) {
            entity = EntityType.LIGHTNING_BOLT.create(level);
            if (entity != null) {
                entity.seed = payload.seed(); // embranchements reproduits a l'identique
                entity.setVisualOnly(true);
            }
        }
        // A bolt with neither a silhouette nor a sky flash is not kept, because it has only sound.
        if (entity != null || skyFlash) {
            BOLTS.add(new Bolt(payload.dx(), payload.dy(), payload.dz(), entity, skyFlash));
        }
    }

    /** Position du payload -> bocal : decalee, mise a l'echelle, puis abaissee de 25 blocs. */
    private static Vec3 toJar(double dx, double dy, double dz) {
        // For example, dx = 1.0025 maps to x ≈ 32.16, and y is additionally lowered by 25.
        return new Vec3(
                (dx - ClientView.ARS_OFFSET) * ClientView.GIANT,
                (dy - ClientView.ARS_OFFSET) * ClientView.GIANT - ClientView.Y_SHIFT,
                (dz - ClientView.ARS_OFFSET) * ClientView.GIANT);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (BOLTS.isEmpty()) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            BOLTS.clear();
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            Bolt bolt = it.next();
            // Life goes 2 → 1 → 0 while lit. Once it is negative, the bolt stays dark until life
            // drops below a fresh random 0..-9. It is then relit for two ticks with one flash
            // fewer and removed when no flashes remain.
            if (--bolt.life < 0) {
                if (bolt.flashes == 0) {
                    it.remove();
                    continue;
                }
                if (bolt.life < -RANDOM.nextInt(10)) {
                    bolt.flashes--;
                    bolt.life = 1;
                    if (bolt.entity != null) {
                        bolt.entity.seed = RANDOM.nextLong(); // nouvelle lueur : nouvelle graine
                    }
                }
            }
            // The sky flash is renewed on every lit tick and lapses during dark gaps.
            if (bolt.life >= 0 && bolt.skyFlash && Config.weather()) {
                level.setSkyFlashTime(2);
            }
        }
    }

    /** Les eclairs encore en vie, dessines dans le bocal apres la meteo. */
    private static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || BOLTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Config.weather()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (Bolt bolt : BOLTS) {
            if (bolt.life < 0 || bolt.entity == null) {
                continue; // lueur eteinte ou eclair sans silhouette
            }
            Vec3 jar = toJar(bolt.dx, bolt.dy, bolt.dz);
            PoseStack poseStack = new PoseStack();
            // A fresh stack is built on the frame's model-view matrix, so the translation is
            // relative to the camera.
            poseStack.mulPose(event.getModelViewMatrix());
            poseStack.translate(jar.x - camera.x, jar.y - camera.y, jar.z - camera.z);
            poseStack.scale(ClientView.GIANT, ClientView.GIANT, ClientView.GIANT); // mise a l'echelle du bocal
            try {
                EntityRenderer<? super LightningBolt> renderer =
                        mc.getEntityRenderDispatcher().getRenderer(bolt.entity);
                // 0xF000F0 is full block and sky light, so the bolt is never shaded.
                renderer.render(bolt.entity, 0.0F, partialTick, poseStack, buffers, 0xF000F0);
            } catch (Exception ignored) {
                // erreur de rendu d'un eclair : ignoree
            }
        }
        // The lightning render type is flushed once, after all bolts are drawn.
        buffers.endBatch(RenderType.lightning());
    }
}
