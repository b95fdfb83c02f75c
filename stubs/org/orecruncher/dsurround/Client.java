// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's client entry.
// Loading it reads its config and builds its libraries, scanners, fog and sound processing, then
// hooks them to the game: the scanners and the biome ambience loop tick with the client, sounds
// are blocked or processed as they start, the fog is worked out each frame, firefly glows are
// drawn after the particles, and the F3 screen shows what they did.
package org.orecruncher.dsurround;

import com.mojang.blaze3d.vertex.Tesselator;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.orecruncher.dsurround.config.BiomeInfo;
import org.orecruncher.dsurround.config.Configuration;
import org.orecruncher.dsurround.config.DimensionInfo;
import org.orecruncher.dsurround.config.libraries.ITagLibrary;
import org.orecruncher.dsurround.config.libraries.impl.BiomeLibrary;
import org.orecruncher.dsurround.config.libraries.impl.DimensionLibrary;
import org.orecruncher.dsurround.config.libraries.impl.TagLibrary;
import org.orecruncher.dsurround.effects.particles.FireflyLights;
import org.orecruncher.dsurround.effects.particles.FireflyParticle;
import org.orecruncher.dsurround.effects.particles.PointLights;
import org.orecruncher.dsurround.effects.particles.WaterRippleParticle;
import org.orecruncher.dsurround.lib.di.ContainerManager;
import org.orecruncher.dsurround.lib.seasons.ISeasonalInformation;
import org.orecruncher.dsurround.lib.seasons.compat.SereneSeasons;
import org.orecruncher.dsurround.lib.seasons.compat.VanillaSeasons;
import org.orecruncher.dsurround.mixinutils.MixinHelpers;
import org.orecruncher.dsurround.processing.fog.FogRenderData;
import org.orecruncher.dsurround.processing.fog.HolisticFogRangeCalculator;
import org.orecruncher.dsurround.processing.scanner.BiomeScanner;
import org.orecruncher.dsurround.processing.scanner.CeilingScanner;
import org.orecruncher.dsurround.runtime.audio.SoundFXProcessor;
import org.orecruncher.dsurround.runtime.audio.SourceAcoustics;
import org.orecruncher.dsurround.runtime.audio.SourceContext;
import org.orecruncher.dsurround.sound.SoundInstanceHandler;

public final class Client {
    public static final Configuration Config = new Configuration();
    private static final DimensionLibrary DIMENSIONS = new DimensionLibrary();
    private static final CeilingScanner CEILING = new CeilingScanner();
    private static final BiomeScanner BIOMES = new BiomeScanner(new BiomeLibrary(), DIMENSIONS, CEILING);
    private static final HolisticFogRangeCalculator FOG = new HolisticFogRangeCalculator(DIMENSIONS);
    /** The mod's effect and audio parts, loaded as it sets up, before a world opens. */
    private static final List<Class<?>> PARTS = List.of(DimensionInfo.class, FireflyParticle.class, FireflyLights.class,
            PointLights.class, SoundInstanceHandler.class, SoundFXProcessor.class, SourceContext.class, SourceAcoustics.class);
    private static long tickCount;
    private static Loop ambience;
    private static int blocked;
    private static int glows;
    /** The season, temperature and precipitation at the player, asked of the season information each second. */
    private static String season = "none";

    static {
        ContainerManager.register(ITagLibrary.class, new TagLibrary());
        ContainerManager.register(ISeasonalInformation.class,
                ModList.get().isLoaded("sereneseasons") ? new SereneSeasons() : new VanillaSeasons());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(PlaySoundEvent.class, e -> {
            if (SoundInstanceHandler.shouldBlockSoundPlay(e.getSound())) {
                e.setSound(null);
                blocked++;
            } else {
                SoundFXProcessor.onSoundPlay(e.getSound());
            }
        });
        NeoForge.EVENT_BUS.addListener(ViewportEvent.RenderFog.class, e -> {
            if (Minecraft.getInstance().player == null) return;
            FogRenderData data = new FogRenderData(e.getNearPlaneDistance(), e.getFarPlaneDistance());
            FogRenderData range = FOG.render(data, e.getFarPlaneDistance(), (float) e.getPartialTick());
            if (range == data) return;
            e.setNearPlaneDistance(range.start());
            e.setFarPlaneDistance(range.end());
            e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            FireflyLights.draw(Tesselator.getInstance());
            glows = PointLights.takeCount();
        });
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.DebugText.class, e -> debug(e));
    }

    private Client() {
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        tickCount++;
        CEILING.tick();
        BIOMES.tick(tickCount);
        SoundFXProcessor.tick(tickCount);
        if (tickCount % 20 == 0) season = season(ContainerManager.resolve(ISeasonalInformation.class), mc.player.blockPosition());
        BiomeInfo biome = BIOMES.surveyedBiome();
        if (ambience != null && (ambience.isStopped() || biome == null || !biome.loop().equals(ambience.getLocation()))) {
            ambience.end();
            ambience = null;
        }
        if (ambience == null && biome != null) {
            ambience = new Loop(biome);
            mc.getSoundManager().play(ambience);
        }
    }

    private static void debug(CustomizeGuiOverlayEvent.DebugText e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        BiomeInfo biome = BIOMES.surveyedBiome();
        e.getRight().add(String.format(Locale.ROOT, "Dynamic Surroundings: biome %s, ceiling %.2f, sea level %d, ambience %s",
                biome == null ? "none" : biome.name(), CEILING.coverage(), DIMENSIONS.getData(mc.level).getSeaLevel(),
                ambience == null ? "none" : ambience.getLocation()));
        e.getRight().add("Dynamic Surroundings: fog " + FOG.describe() + ", blocked sounds " + blocked
                + ", firefly glows " + FireflyLights.drawn() + ", point lights " + glows);
        e.getRight().add("Dynamic Surroundings: fireflies " + FireflyParticle.made() + ", rain ripples "
                + WaterRippleParticle.made() + ", particles blown by the wind " + MixinHelpers.blown());
        e.getRight().add("Dynamic Surroundings: season " + season);
        SoundFXProcessor.takeProcessed().forEach(c -> e.getRight().add("Dynamic Surroundings: processed " + c.describe()));
    }

    private static String season(ISeasonalInformation seasons, BlockPos pos) {
        String name = seasons.isSpring() ? "spring" : seasons.isSummer() ? "summer" : seasons.isAutumn() ? "autumn"
                : seasons.isWinter() ? "winter" : "none";
        String part = seasons.isEarly() ? "early " : seasons.isMiddle() ? "mid " : seasons.isLate() ? "late " : "";
        return String.format(Locale.ROOT, "%s%s, temperature %.2f, precipitation %s", part, name, seasons.getTemperature(pos),
                seasons.getPrecipitationAt(pos).name().toLowerCase(Locale.ROOT));
    }

    /** The biome's ambience loop, around the listener. */
    private static final class Loop extends AbstractTickableSoundInstance {
        Loop(BiomeInfo biome) {
            super(SoundEvent.createVariableRangeEvent(biome.loop()), SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.relative = true;
            this.volume = 0.4F;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
        }

        void end() {
            stop();
        }
    }
}
