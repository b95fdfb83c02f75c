package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.DoubleFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Eau et lave du decor autour du bocal, et immersion du joueur qui s'y trouve.
 */
public final class OutsideFluidView {

    private OutsideFluidView() {}

    // =====================================================================
    // Vue : etats de fluide
    // =====================================================================

    public static FluidState at(Vec3 point) {
        // Outside a known jar, or with the view disabled, every point reads as empty fluid.
        if (!Config.enabled() || !SkySync.inKnownJar(Minecraft.getInstance().level)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        var subLevelFluid = SubLevelView.outsideFluid(point);
        // A sub-level fluid takes precedence; the client scenery is asked only when that returns
        // null.
        return subLevelFluid != null ? subLevelFluid : ClientView.outsideFluid(point);
    }

    // =====================================================================
    // Immersion du joueur
    // =====================================================================

    /** Fluide du decor qui baigne le bocal (la position n'est pas consultee). */
    public static FogType fogAt(Vec3 eye) {
        // Every eye position in the jar gets the same answer, the cached jar fill from jarFluid.
        return jarFluid();
    }

    private static FogType jarState = FogType.NONE;

    /** Bocal dont l'etat est courant (changement => purge). */
    private static ResourceLocation sampledPocket;

    /** Tick du dernier sondage : l'etat reste valide tant qu'il ne bouge pas. */
    private static long jarStateTick = Long.MIN_VALUE;

    /** Instant d'entree dans l'eau {@code jarState}. */
    private static long submergedSince;

    /**
     * Resetting the tick to Long.MIN_VALUE makes the next sampleJar call probe again instead of
     * returning the old state.
     */
    static void clearImmersion() {
        sampledPocket = null;
        jarState = FogType.NONE;
        jarStateTick = Long.MIN_VALUE;
        submergedSince = 0L;
    }

    /** Sondage vertical au centre du bocal, avec hysteresis entre entree et sortie. */
    private static final int SAMPLES = 12;
    private static final double JAR_CENTER = 16.0, JAR_FLOOR = 1.0, JAR_CEILING = 31.0;
    /**
     * With 12 samples, entering needs 8 hits (8/12 = 0.667, while 7/12 = 0.583 falls short). An
     * established state holds down to 5 hits (0.417) and drops at 4 (0.333).
     */
    private static final float ENTER = 0.60F, LEAVE = 0.40F;

    /** Fluide qui remplit le bocal courant, sonde au plus une fois par tick. */
    public static FogType jarFluid() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Config.enabled()
                || !SkySync.inKnownJar(mc.level)) {
            clearImmersion();
            return FogType.NONE;
        }

        // Game time is the cache key, so all callers within one tick share a single probe.
        return sampleJar(mc.level.dimension().location(), mc.level.getGameTime(),
                OutsideFluidView::fluidAtHeight);
    }

    /** Fluide au centre du bocal a une hauteur donnee. */
    private static FogType fluidAtHeight(double y) {
        FluidState fs = at(new Vec3(JAR_CENTER, y, JAR_CENTER));
        // Water is tested first, so a state tagged both ways counts as water.
        if (fs.is(FluidTags.WATER)) return FogType.WATER;
        if (fs.is(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }

    static FogType sampleJar(ResourceLocation pocket, long tick, DoubleFunction<FogType> sample) {
        // A pocket change purges the state before the tick check, so a new jar is probed even
        // within the same tick.
        if (!pocket.equals(sampledPocket)) {
            clearImmersion();
            sampledPocket = pocket;
        }
        if (tick == jarStateTick) {
            return jarState;
        }
        jarStateTick = tick;
        int water = 0;
        int lava = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // These are the midpoints of 12 equal slices of 1..31, each 2.5 high: i = 0 gives 2.25
            // and i = 11 gives 29.75.
            double y = JAR_FLOOR + (JAR_CEILING - JAR_FLOOR) * (i + 0.5) / SAMPLES;
            FogType fluid = sample.apply(y);
            if (fluid == FogType.WATER) {
                water++;
            } else if (fluid == FogType.LAVA) {
                lava++;
            }
        }
        float waterShare = water / (float) SAMPLES;
        float lavaShare = lava / (float) SAMPLES;
        // hysteresis : un etat etabli ne tombe que sous LEAVE
        if (jarState == FogType.WATER && waterShare >= LEAVE) {
            // These early returns also keep submergedSince unchanged while the state holds.
            return jarState;
        }
        if (jarState == FogType.LAVA && lavaShare >= LEAVE) {
            return jarState;
        }
        FogType previous = jarState;
        // The two shares add up to at most 1, so both cannot reach ENTER at once.
        jarState = lavaShare >= ENTER ? FogType.LAVA : waterShare >= ENTER ? FogType.WATER : FogType.NONE;
        if (jarState == FogType.WATER && previous != FogType.WATER) {
            // Only a transition into water restarts the clock that waterVision ramps from.
            submergedSince = tick;
        }
        return jarState;
    }

    /** Vision sous l'eau 0..1, qui remonte avec le temps passe immerge dans le decor. */
    public static float waterVision() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && jarFluid() == FogType.WATER) {
            long time = mc.level.getGameTime() - submergedSince;
            // From 600 ticks the ramp is done. Its two parts only sum to about 0.99999998, so 1.0
            // is returned directly.
            if (time >= 600L) {
                return 1.0F;
            }
            // Two ramps: 0 to 0.6 over the first 100 ticks, then up to about 1.0 over the next
            // 500. At 50 ticks: 0.3; at 350: 0.6 + 0.5 * 0.4 = 0.8. A negative elapsed time clamps
            // to 0.
            float first = Mth.clamp(time / 100.0F, 0.0F, 1.0F);
            float second = time < 100L ? 0.0F : Mth.clamp((time - 100L) / 500.0F, 0.0F, 1.0F);
            return first * 0.6F + second * 0.39999998F;
        }
        return 1.0F;
    }

    /** Tant qu'actif, {@link #visualFog} ne signale aucun fluide. */
    private static boolean fovQuery;

    /**
     * The flag stays as set until the caller passes false again.
     */
    public static void fovQuery(boolean active) {
        fovQuery = active;
    }

    /** Fluide du decor vu par la camera ; aucun si la camera est deja dans un vrai fluide. */
    public static FogType visualFog(Camera cam) {
        Minecraft mc = Minecraft.getInstance();
        if (fovQuery || !Config.syncSky()
                || !SkySync.inKnownJar(mc.level)) return FogType.NONE;
        Vec3 eye = cam.getPosition();
        BlockPos ePos = BlockPos.containing(eye);
        FluidState inCell = mc.level.getFluidState(ePos);
        // When the eye is below the surface of a real fluid in its own block, that fluid's fog
        // wins and the scenery adds none.
        if (!inCell.isEmpty() && eye.y < ePos.getY() + inCell.getHeight(mc.level, ePos)) return FogType.NONE;
        return fogAt(eye);
    }

    /** Plans de brouillard partages par {@link #onRenderFog} et {@link #applyFog}. */
    private static @Nullable FogDistances fogDistances(Camera cam) {
        FogType type = visualFog(cam);
        if (type == FogType.NONE) return null;
        float start, end;
        if (type == FogType.WATER) {
            start = -8F;
            // Vision is floored at 0.25, so before scaling the water fog end never drops under 24
            // (20.4 in biomes with closer water fog).
            end = 96F * Math.max(0.25F, waterVision());
            Holder<Biome> biome = OutsideAmbience.knownBiomeHolder();
            if (biome != null && biome.is(BiomeTags.HAS_CLOSER_WATER_FOG))
                end *= 0.85F;
        } else {
            start = 0.25F;
            end = 2F;
        }
        // borne au bord du decor (+0.5 bloc)
        end = Math.min(end * ClientView.GIANT, (ClientView.edgeRadius() + 0.5F) * ClientView.GIANT);
        return new FogDistances(start * ClientView.GIANT, end);
    }

    private record FogDistances(float start, float end) {}

    /** Remplace le brouillard du terrain par celui du fluide decor. */
    static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only terrain fog is replaced; other fog modes keep their values.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        var fogs = fogDistances(event.getCamera());
        if (fogs == null) return;
        event.setNearPlaneDistance(fogs.start());
        event.setFarPlaneDistance(fogs.end());
        event.setFogShape(FogShape.SPHERE);
        // Cancelling is what makes NeoForge apply the distances and shape set on the event.
        event.setCanceled(true);
    }

    /** Eau noire : voile presque noir sous l'eau du decor. */
    static void onFogColor(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (visualFog(event.getCamera()) != FogType.WATER || !SkySync.blackWater(level)) return;
        event.setRed(0.015F); event.setGreen(0.015F); event.setBlue(0.02F);
    }

    /** Applique les memes plans au shader courant. {@code false} = rien a baigner. */
    public static boolean applyFog(Camera cam) {
        var fogs = fogDistances(cam);
        if (fogs == null) return false;
        RenderSystem.setShaderFogStart(fogs.start());
        RenderSystem.setShaderFogEnd(fogs.end());
        RenderSystem.setShaderFogShape(FogShape.SPHERE);
        return true;
    }

    public static boolean underwaterAmbience() {
        Minecraft mc = Minecraft.getInstance();
        // fogAt ignores the eye position, so this is true whenever the jar is filled with water.
        return Config.sceneryAmbience()
                && mc.player != null
                && fogAt(mc.player.getEyePosition()) == FogType.WATER;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        // boucle terminee ou plus jouee : on libere la place
        if (loop != null && (loop.isStopped()
                || !mc.getSoundManager().isActive(loop))) {
            loop = null;
        }
        // boucle sous-marine quand le decor immerge le joueur hors de l'eau reelle
        if (mc.player != null && !mc.player.isUnderWater() && underwaterAmbience()) {
            if (loop == null) {
                loop = new UnderwaterLoop();
                mc.getSoundManager().play(loop);
            }
        }
    }

    private static UnderwaterLoop loop;

    /** Boucle d'ambiance sous-marine avec fondu, liee au joueur qui l'a lancee. */
    private static final class UnderwaterLoop extends AbstractTickableSoundInstance {
        /**
         * Captured at creation; a different local player, or this one being removed, ends the
         * loop.
         */
        private final LocalPlayer player = Minecraft.getInstance().player;
        private int fade;

        UnderwaterLoop() {
            super(SoundEvents.AMBIENT_UNDERWATER_LOOP, SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.relative = true;
            // Starts silent and fades in from tick.
            this.volume = 0f;
        }

        @Override
        public void tick() {
            if (player != Minecraft.getInstance().player || player.isRemoved() || player.isUnderWater()) {
                this.stop();
                return;
            }
            // Fades in by 1 per tick up to 40 and out by 2 per tick, so from full volume the loop
            // stops after 21 ticks. At fade 20 the volume is 0.5.
            this.fade = underwaterAmbience() ? Math.min(40, this.fade + 1) : this.fade - 2;
            this.volume = Math.max(0f, this.fade / 40f);
            if (this.fade < 0) {
                this.stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound manager start the loop at volume 0 instead of skipping it.
            return true;
        }
    }
}
