/*
 * Sets up a client inside a Planarium's pocket for the tests. Both config files are loaded from a
 * given folder, and a level is built on a small registry of two biomes and the Ars Nouveau jar
 * dimension type. A player is placed in that level, and the mod's client handlers are registered
 * by the first instance only. Scenarios that need the mod's mixins run through withMixins, which
 * loads them in a mixin-applying class loader and hands them the config folder.
 */
package com.fenrimex.planariumview.client;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.core.config.Config;
import com.hollingsworth.arsnouveau.ArsNouveau;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

import standin.mixin.MixinClassLoader;

/** The client as the host leaves it in a Planarium's pocket: configs loaded, level, player, and the mod's client handlers. */
public final class ClientWorld {
    public static final ResourceLocation POCKET = ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium_1");
    public static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME,
            ResourceLocation.withDefaultNamespace("desert"));
    /** The mod's container as the host made it, with what the client side registered on it. */
    public static final ModContainer CONTAINER = new ModContainer("planariumview", "1.0.0");
    /**
     * Guards ClientView.init so its handlers are registered once, by the first instance, and not
     * again for each later scenario.
     */
    private static boolean initialized;

    public final Minecraft mc = Minecraft.getInstance();
    public final ClientLevel level;
    public final RegistryAccess registries;

    public ClientWorld(Path configDir) {
        // Loaded first, so both specs hold values before the level, player and handlers are set
        // up.
        Config.COMMON_SPEC.load(configDir.resolve("planariumview-common.toml"));
        Config.CLIENT_SPEC.load(configDir.resolve("planariumview-client.toml"));
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE,
                0.4F), new BiomeSpecialEffects(0xC0D8FF, 0x78A7FF)));
        biomes.register(DESERT, new Biome(new Biome.ClimateSettings(false, 2.0F, Biome.TemperatureModifier.NONE,
                0.0F), new BiomeSpecialEffects(0xC0D8FF, 0x6EB1FF)));
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        var jar = types.register(ArsNouveau.DIMENSION_TYPE_KEY,
                new DimensionType(false, true, 0, 64, ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar")));
        registries = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types));
        // The level's dimension key is built from POCKET, the same key pocketKey returns and the
        // tests' payloads name.
        level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, POCKET), registries, jar);
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Visitor"), new ClientPacketListener(Set.of()));
        // The player stands at (16, 1, 16), in the horizontal middle of the 32-block area the
        // tests copy from this level.
        mc.player.setPos(16, 1, 16);
        if (!initialized) {
            initialized = true;
            ClientView.init(CONTAINER);
        }
    }

    /** One stage of a frame seen from the main camera, as the game posts it. */
    public void stage(RenderLevelStageEvent.Stage stage) {
        // Posts with identity pose and projection matrices, partial tick 0 and the main camera, so
        // handlers see a still frame.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new Matrix4f(), new Matrix4f(), 0,
                DeltaTracker.of(0.0F), mc.gameRenderer.getMainCamera(), new Frustum(new Matrix4f(), new Matrix4f())));
    }

    /**
     * Runs a scenario in the game's class loader, where the mod's mixins are applied as the game
     * applies them; it gets the config folder.
     */
    @SuppressWarnings("unchecked")
    public static void withMixins(Class<? extends Consumer<Path>> scenario, Path configDir) throws Exception {
        // Looking the scenario up by name with this loader makes its class, and the classes it
        // resolves, ones defined by the loader booted from planariumview.mixins.json; the scenario
        // needs a no-argument constructor.
        Constructor<?> made = Class.forName(scenario.getName(), true, MixinClassLoader.boot("planariumview.mixins.json"))
                .getDeclaredConstructor();
        // setAccessible lets package-private nested scenarios such as WallTest.JarLightInGame be
        // built; accept is called directly, so an assertion failure inside surfaces unchanged.
        made.setAccessible(true);
        ((Consumer<Path>) made.newInstance()).accept(configDir);
    }

    /**
     * Makes a fresh key equal to the level's dimension, for tiles and caches keyed by dimension.
     */
    public static ResourceKey<Level> pocketKey() {
        return ResourceKey.create(Registries.DIMENSION, POCKET);
    }
}
