// The stand-in host's example: plays NeoForge's part for the mod, on the stand-ins, and no more.
// It constructs the mod with its mod bus and container, loads the configs from the run folder,
// posts the mod-bus events, then runs a small single-player world: an integrated server and its
// client in one process, ticking together, with the game events posted as they happen. Payloads
// cross through the channels the mod registered (PacketDistributor). Commands, one a line:
//   set X Y Z BLOCK[PROPERTY=VALUE,...] [LEVEL] | fill X1 Y1 Z1 X2 Y2 Z2 BLOCK | biome X Z BIOME | time T
//   weather clear|rain|thunder | gamerule doDaylightCycle true|false
//   planarium X Y Z [POCKET] [NAME] | enter | leave
//   lightning X Y Z | explode X Y Z | sound ID X Y Z | mob TYPE X Y Z [LEVEL] | tick N | option KEY VALUE | screen | reload
//   effect MOB [ambient|clear] [LEVEL] | hurt MOB N [LEVEL] | kill MOB [LEVEL]
//   screen KEY VALUE | screen tooltip KEY | screen reset | screen close
//   ship X1 Y1 Z1 X2 Y2 Z2 [LEVEL] | ship move N DX DY DZ TURN TICKS | ship remove N (with Sable: standin.host.sable.Ships)
// (LEVEL: overworld, the default, or a Planarium's pocket, such as planarium_1)
// The world opens at the first command other than the settings screen's, which may come before, on
// the title screen. With -Dstart.remote=true (-Dstart.jvm) the client joins the host's server as a remote one.
// With -Dstart.channels=NAMES (-Dstart.jvm) the client lacks those channels, or holds them at another version
// (NAME@VERSION): the login negotiates them, as NeoForge does.
// Each command prints the payloads that crossed, then what the client made of them.
// The optional mods installed (start.mods, MixinClassLoader.OPTIONAL) load before the mod.
package standin.host;

import com.fenrimex.planariumview.PlanariumView;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.FlightView;
import com.fenrimex.planariumview.client.scenery.FramedParticle;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sky.WeatherView;
import com.fenrimex.planariumview.integration.falling_leaves.FallingLeavesCompat;
import com.fenrimex.planariumview.integration.puddle_flood.PuddlesCompat;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonColors;
import com.fenrimex.planariumview.mixin.client.LightTextureAccessor;
import com.hollingsworth.arsnouveau.ArsNouveau;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.DimBoundary;
import com.hollingsworth.arsnouveau.common.block.Planarium;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.hollingsworth.arsnouveau.common.world.saved_data.JarDimData;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.OptionWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.LavaFluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

import standin.mixin.MixinClassLoader;

public final class Host {
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    private static final Block PLANARIUM = block("ars_nouveau", "planarium", new Planarium(Block.Properties.of().noOcclusion()));
    private static final Block WALL = block("ars_nouveau", "dim_boundary", new DimBoundary(Block.Properties.of().noOcclusion()));
    private static final Block GRASS = block("minecraft", "grass_block", new Block(Block.Properties.of()));
    private static final ResourceLocation EXPLODE = ResourceLocation.withDefaultNamespace("entity.generic.explode");
    private static final ResourceLocation GIANT_LIGHTMAP = ResourceLocation.fromNamespaceAndPath(PlanariumView.MODID,
            "giant_lightmap");
    private static final FlowingFluid LAVA = Registry.register(BuiltInRegistries.FLUID,
            ResourceLocation.withDefaultNamespace("lava"), new LavaFluid(true));
    /** How many chunks around the player the server sends its client. */
    private static final int VIEW_DISTANCE = 3;
    /** A frame's stages, in the game's order; the last (AFTER_LEVEL) is where the scenery builds its meshes. */
    private static final RenderLevelStageEvent.Stage[] STAGES = {RenderLevelStageEvent.Stage.AFTER_SKY,
            RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
            RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL};

    static {
        block("minecraft", "dirt", new Block(Block.Properties.of()));
        block("minecraft", "cobblestone", new Block(Block.Properties.of()));
        block("minecraft", "oak_planks", new Block(Block.Properties.of()));
        block("minecraft", "glass", new Block(Block.Properties.of().noOcclusion()));
        block("minecraft", "torch", new TorchBlock(ParticleTypes.FLAME,
                Block.Properties.of().noCollission().noOcclusion().lightLevel(s -> 14)));
        block("minecraft", "campfire", new CampfireBlock(Block.Properties.of().noOcclusion()
                .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
        block("minecraft", "glowstone", new Block(Block.Properties.of().lightLevel(s -> 15)));
        block("minecraft", "soul_lantern", new Block(Block.Properties.of().noOcclusion().lightLevel(s -> 10)));
        block("minecraft", "oak_leaves", new LeavesBlock(Block.Properties.of().noOcclusion()));
        block("minecraft", "short_grass", new Block(Block.Properties.of().noCollission().noOcclusion()));
        block("minecraft", "lava", new LiquidBlock(LAVA, Block.Properties.of().noCollission().lightLevel(s -> 15)));
        block("minecraft", "red_bed", new BedBlock(Block.Properties.of().noOcclusion()));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("sheep"),
                new EntityType<Sheep>(Sheep::new, 0.9F, 1.3F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("chicken"),
                new EntityType<Chicken>(Chicken::new, 0.4F, 0.7F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("squid"),
                new EntityType<Squid>(Squid::new, 0.8F, 0.8F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("iron_golem"),
                new EntityType<IronGolem>(IronGolem::new, 1.4F, 2.7F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("ravager"),
                new EntityType<Ravager>(Ravager::new, 1.95F, 2.2F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("hoglin"),
                new EntityType<Hoglin>(Hoglin::new, 1.3965F, 1.4F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("villager"),
                new EntityType<Villager>(Villager::new, 0.6F, 1.95F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("boat"),
                new EntityType<Boat>(Boat::new, 1.375F, 0.5625F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("tnt_minecart"),
                new EntityType<MinecartTNT>(MinecartTNT::new, 0.98F, 0.7F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("painting"),
                new EntityType<Painting>(Painting::new, 0.5F, 0.5F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("item_frame"),
                new EntityType<ItemFrame>(ItemFrame::new, 0.5F, 0.5F, true));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("armor_stand"),
                new EntityType<ArmorStand>(ArmorStand::new, 0.5F, 1.975F, true));
        Registry.register(BuiltInRegistries.SOUND_EVENT, EXPLODE, SoundEvent.createVariableRangeEvent(EXPLODE));
        for (String mob : List.of("sheep.ambient", "sheep.hurt", "chicken.ambient", "player.hurt")) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace("entity." + mob);
            Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }
    private static final Block JUKEBOX = block("minecraft", "jukebox", new Block(Block.Properties.of()));
    private static final BlockEntityType<JukeboxBlockEntity> JUKEBOX_TILE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("jukebox"),
            new BlockEntityType<>((at, state) -> new JukeboxBlockEntity(Host.JUKEBOX_TILE, at, state), Set.of(JUKEBOX)));

    private final PrintStream out;
    private final Path config;
    private final ModContainer container = new ModContainer(PlanariumView.MODID, "1.0.0");
    private final Minecraft mc = Minecraft.getInstance();
    private final GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
    private final List<PlanariumTile> planariums = new ArrayList<>();
    private final PlanariumRenderer planariumRenderer = new PlanariumRenderer();
    /** Each miniature drawn in the last frame, as the report shows it. */
    private final Map<ResourceKey<Level>, String> miniatures = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, String> miniaturesShown = new HashMap<>();
    /** The moves of the entities drawn in each miniature, and the particles made inside its block, since the last report. */
    private final Map<ResourceKey<Level>, Integer> miniMoves = new HashMap<>();
    private final Map<ResourceKey<Level>, Integer> miniMade = new HashMap<>();
    /** The snowy blocks' parts drawn (Snow! Real Magic's count) while miniatures were drawn. */
    private int miniSnow;
    /** The swinging lanterns drawn in the last frame while miniatures were drawn, and outside them (the ships' copies). */
    private int miniLanterns;
    private int shipLanterns;
    private final Set<Particle> miniParticles = Collections.newSetFromMap(new WeakHashMap<>());
    private MinecraftServer server;
    private Holder<DimensionType> overworldType;
    private Holder<DimensionType> jarType;
    private ServerLevel overworld;
    private ServerPlayer player;
    private ClientPacketListener connection;
    private int crossed;
    private int sounds;
    private int lightSent;
    private int pockets;
    private String lastClient = "";
    private List<String> lastDebug = List.of();
    private String lastFrame = "";
    private String lastDrew = "";
    private String lastParticleLight = "{}";
    private String lastFog = "";
    /** The scenery shown when the settings screen closed, until the view is built anew. */
    private LitRenderingWorld closedOn;
    private String lastTickets = "none";
    /** The ships' commands, loaded with Sable (start.mods). */
    private Consumer<String[]> ships;
    private Consumer<String[]> contraptions;
    private String lastShips = "";
    private long nextTick = System.nanoTime();
    /** Blocks set in other dimensions than the overworld, with what the report last showed there. */
    private final Map<GlobalPos, BlockState> watched = new LinkedHashMap<>();
    private Component lastTitle;
    /** The client's reload listeners, run on each resource reload; what the mod's client held of its caches at the
     *  last reload (`reload`), until the report shows them rebuilt. */
    private List<PreparableReloadListener> reloadListeners = List.of();
    private final Map<String, Object> reloadedFrom = new LinkedHashMap<>();
    /** The entity copies each type's renderer drew in the last frame; the particles made by type up to the last report. */
    private Map<String, Integer> frameDraws = Map.of();
    private final Map<String, Integer> madeBefore = new LinkedHashMap<>();

    private Host(PrintStream out, Path runFolder) {
        this.out = out;
        this.config = runFolder.resolve("config");
    }

    private static Block block(String namespace, String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, name), block);
    }

    public static void run(BufferedReader commands, PrintStream out, Path runFolder) throws IOException {
        Host host = new Host(out, runFolder);
        host.load();
        for (String line; (line = commands.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (host.player == null && !line.startsWith("screen")) {
                host.open();
                // The login refused: the client is back on the title screen, and the commands end.
                if (host.player == null) break;
            }
            out.println("> " + line);
            try {
                host.command(line.split("\\s+"));
            } catch (RuntimeException e) {
                out.println("  ? " + e);
            }
            if (host.player != null) host.report();
        }
        if (host.server == null) host.open();
        host.stop();
    }

    /** Mod loading: the optional mods installed (start.mods) first, then construction, configs, and the mod-bus events. */
    private void load() {
        for (MixinClassLoader.OptionalMod mod : MixinClassLoader.installed()) {
            List<ModContainer> containers = mod.modIds().stream().map(id -> new ModContainer(id, mod.version())).toList();
            containers.forEach(ModList.get()::add);
            try {
                if (mod.entry() != null) Class.forName(mod.entry(), true, Host.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("mod " + mod.name() + " without its stand-in", e);
            }
            // The configs the mod registered as it loaded.
            containers.forEach(c -> c.configs().forEach((type, spec) -> spec.load(config.resolve(c.getModId() + "-"
                    + type.name().toLowerCase(Locale.ROOT) + ".toml"))));
            out.println("mod: " + mod.name() + " " + mod.version());
        }
        ModList.get().add(container);
        IEventBus modBus = container.getEventBus();
        new PlanariumView(modBus, container);
        container.configs().forEach((type, spec) -> {
            if (type != ModConfig.Type.SERVER) spec.load(configFile(type));
        });
        modBus.post(new RegisterPayloadHandlersEvent());
        StringBuilder channels = new StringBuilder("channels:");
        for (PayloadRegistrar.Channel<?> c : PayloadRegistrar.channels()) {
            String channel = " " + c.type().id().getPath() + (c.toClient() ? "" : " (to server)") + " v" + c.version()
                    + (c.optional() ? "" : " required") + ",";
            if (channels.length() - channels.lastIndexOf("\n") + channel.length() > 100) channels.append("\n ");
            channels.append(channel);
        }
        out.println(channels.substring(0, channels.length() - 1));
        for (AddPackFindersEvent.Found pack : modBus.post(new AddPackFindersEvent()).packs()) {
            out.println("pack: " + pack.location() + ", " + pack.type() + ", " + pack.position()
                    + (pack.alwaysActive() ? ", always active" : ""));
        }
        blockAtlas();
        planariumModel();
        modBus.post(new FMLClientSetupEvent());
        reloadListeners = modBus.post(new RegisterClientReloadListenersEvent()).listeners();
        reload();
        modBus.post(new FMLLoadCompleteEvent());
    }

    /** The client's resources loaded again, as the game does at start and on F3+T: the language files of the game
     *  and of the mods loaded (assets/MODID/lang/en_us.json), then every client reload listener. */
    private void reload() {
        Map<String, String> texts = new HashMap<>();
        List<String> ids = new ArrayList<>(List.of("minecraft"));
        ModList.get().forEachModContainer((id, mod) -> ids.add(id));
        for (String id : ids) {
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                if (in != null) Language.loadFromJson(in, texts::put);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return texts.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return texts.containsKey(key);
            }
        });
        reloadListeners.forEach(l -> l.reload(mc.getResourceManager()));
    }

    private Path configFile(ModConfig.Type type) {
        return config.resolve(PlanariumView.MODID + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    /** The player opens the world, or joins the host's server as a remote one (-Dstart.remote=true). */
    private void open() {
        startServer();
        if (!Boolean.getBoolean("start.remote")) mc.setSingleplayerServer(server);
        login();
    }

    /** An overworld of grass over stone around the origin; the server config loads with the world. */
    private void startServer() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE,
                0.4F), new BiomeSpecialEffects(0xC0D8FF, 0x78A7FF)));
        biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("desert")),
                new Biome(new Biome.ClimateSettings(false, 2.0F, Biome.TemperatureModifier.NONE, 0.0F),
                        new BiomeSpecialEffects(0xE8D8B0, 0x6EB1FF)));
        biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("snowy_plains")),
                new Biome(new Biome.ClimateSettings(true, 0.0F, Biome.TemperatureModifier.NONE, 0.5F),
                        new BiomeSpecialEffects(0xC0D8FF, 0x7FA1FF)));
        // The tags of what the host registers, bound as the game binds them when it loads.
        BuiltInRegistries.FLUID.bindTags(Map.of(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER),
                BuiltInRegistries.FLUID.wrapAsHolder(Fluids.FLOWING_WATER)), FluidTags.LAVA,
                List.of(BuiltInRegistries.FLUID.wrapAsHolder(LAVA))));
        BuiltInRegistries.BLOCK.bindTags(Map.of(BlockTags.IMPERMEABLE,
                List.of(BuiltInRegistries.BLOCK.wrapAsHolder(BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("glass"))))));
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        overworldType = types.register(ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionType(true, false, 0, 128, ResourceLocation.withDefaultNamespace("overworld")));
        jarType = types.register(ArsNouveau.DIMENSION_TYPE_KEY,
                new DimensionType(false, true, -16, 80, ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar")));
        MappedRegistry<JukeboxSong> songs = new MappedRegistry<>(Registries.JUKEBOX_SONG);
        for (String song : List.of("cat", "pigstep")) {
            ResourceLocation sound = ResourceLocation.withDefaultNamespace("music_disc." + song);
            songs.register(ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.withDefaultNamespace(song)),
                    new JukeboxSong(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(Registry.register(BuiltInRegistries.SOUND_EVENT,
                            sound, SoundEvent.createVariableRangeEvent(sound))), Component.literal("C418 - " + song), 185.0F));
        }
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types, songs)));
        overworld = new ServerLevel(server, OVERWORLD, overworldType);
        server.forgeGetWorldMap().put(OVERWORLD, overworld);
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(-24, 60, -24), new BlockPos(24, 63, 24))) {
            overworld.setBlock(at, (at.getY() == 63 ? GRASS : Blocks.STONE).defaultBlockState(), 3);
        }
        overworld.getLightEngine().runLightUpdates();
        container.configs().get(ModConfig.Type.SERVER).load(configFile(ModConfig.Type.SERVER));
        // As NeoForge does when the server starts: asks whether game tests run.
        out.println("game tests " + (GameTestHooks.isGametestEnabled() ? "on" : "off"));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The player joins at the origin: NeoForge negotiates the channels with the client (start.channels), which may
     *  refuse the login; the client is ready, then the server places the player. */
    private void login() {
        Map<ResourceLocation, String> held;
        try {
            held = clientChannels();
        } catch (IllegalArgumentException e) {
            out.println("start.channels: " + e.getMessage());
            return;
        }
        PayloadRegistrar.Negotiation negotiation = PayloadRegistrar.negotiate(held);
        if (!negotiation.refused().isEmpty()) {
            out.println("login refused: " + String.join("; ", negotiation.refused()));
            return;
        }
        String left = PayloadRegistrar.channels().stream().map(c -> c.type().id())
                .filter(id -> !negotiation.channels().contains(id)).map(ResourceLocation::getPath).collect(Collectors.joining(", "));
        if (!left.isEmpty()) out.println("login: optional channels left out: " + left);
        connection = new ClientPacketListener(negotiation.channels());
        showClient(OVERWORLD, overworldType, new Vec3(0.5, 64, 0.5));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        player = new ServerPlayer(server, overworld, profile);
        player.connection = new ServerGamePacketListenerImpl(player, negotiation.channels());
        player.setPos(0.5, 64, 0.5);
        overworld.addNewPlayer(player);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        report();
    }

    /** The client's channels with their versions: the mod's, but for those -Dstart.channels names (comma separated,
     *  by path or id): NAME, which the client lacks, or NAME@VERSION, which it holds at that version. */
    private static Map<ResourceLocation, String> clientChannels() {
        Map<ResourceLocation, String> held = new LinkedHashMap<>();
        PayloadRegistrar.channels().forEach(c -> held.put(c.type().id(), c.version()));
        for (String named : System.getProperty("start.channels", "").split(",")) {
            if (named.isBlank()) continue;
            String[] parts = named.strip().split("@", 2);
            ResourceLocation id = held.keySet().stream().filter(k -> k.getPath().equals(parts[0]) || k.toString().equals(parts[0]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown channel " + parts[0]));
            if (parts.length > 1) held.put(id, parts[1]);
            else held.remove(id);
        }
        return held;
    }

    /** The client's level and player for a dimension, as when the server sends the player there. */
    private void showClient(ResourceKey<Level> dimension, Holder<DimensionType> type, Vec3 at) {
        mc.level = new ClientLevel(dimension, server.registryAccess(), type);
        mc.particleEngine.setLevel(mc.level);
        mc.player = new LocalPlayer(mc.level, profile, connection);
        mc.player.setPos(at);
        mc.cameraEntity = mc.player;
        ServerLevel from = server.getLevel(dimension);
        from.takeChangedBlocks();
        sendTime(from);
        for (int cx = (Mth.floor(at.x) >> 4) - VIEW_DISTANCE; cx <= (Mth.floor(at.x) >> 4) + VIEW_DISTANCE; cx++) {
            for (int cz = (Mth.floor(at.z) >> 4) - VIEW_DISTANCE; cz <= (Mth.floor(at.z) >> 4) + VIEW_DISTANCE; cz++) {
                if (from.hasChunk(cx, cz)) sendChunk(from, cx, cz);
            }
        }
    }

    /** A chunk of the server's level to the client, as the game sends it: its blocks, biomes, block entities and light. */
    @SuppressWarnings("unchecked")
    private void sendChunk(ServerLevel from, int cx, int cz) {
        LevelChunk source = from.getChunk(cx, cz);
        LevelChunk chunk = mc.level.getChunk(cx, cz);
        for (int i = 0; i < source.getSectionsCount(); i++) {
            LevelChunkSection section = chunk.getSection(i);
            for (int c = 0; c < 4096; c++) {
                section.setBlockState(c & 15, c >> 8, c >> 4 & 15, source.getSection(i).getBlockState(c & 15, c >> 8, c >> 4 & 15));
            }
            for (int c = 0; c < 64; c++) {
                ((PalettedContainer<Holder<Biome>>) section.getBiomes()).getAndSet(c & 3, c >> 4, c >> 2 & 3,
                        source.getSection(i).getNoiseBiome(c & 3, c >> 4, c >> 2 & 3));
            }
        }
        for (BlockEntity blockEntity : source.getBlockEntities().values()) {
            BlockEntity copy = blockEntity.getType().create(blockEntity.getBlockPos(), blockEntity.getBlockState());
            if (copy == null) continue;
            copy.loadWithComponents(blockEntity.saveWithId(from.registryAccess()), from.registryAccess());
            chunk.setBlockEntity(copy);
        }
        sendLight(from, cx, cz);
    }

    private void sendLight(ServerLevel from, int cx, int cz) {
        for (LightLayer layer : LightLayer.values()) {
            for (int sy = from.getMinSection(); sy < from.getMaxSection(); sy++) {
                SectionPos at = SectionPos.of(cx, sy, cz);
                mc.level.getLightEngine().queueSectionData(layer, at,
                        from.getLightEngine().getLayerListener(layer).getDataLayerData(at));
            }
        }
    }

    private void sendTime(ServerLevel from) {
        mc.level.setGameTime(from.getGameTime());
        mc.level.setDayTime(from.getDayTime());
        mc.level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(from.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT), server);
    }

    /** The blocks changed in the client's level since the last tick, then the light of the chunks it
     *  holds; the time every second, as the game sends them. */
    private void sendUpdates() {
        boolean changed = false;
        for (ServerLevel level : server.getAllLevels()) {
            for (BlockPos at : level.takeChangedBlocks()) {
                if (level.dimension() == mc.level.dimension() && mc.level.hasChunkAt(at)) {
                    mc.level.setBlock(at, level.getBlockState(at), 3);
                    changed = true;
                }
            }
        }
        ServerLevel from = server.getLevel(mc.level.dimension());
        if (changed) {
            ChunkPos center = new ChunkPos(mc.player.blockPosition());
            for (int cx = center.x - VIEW_DISTANCE; cx <= center.x + VIEW_DISTANCE; cx++) {
                for (int cz = center.z - VIEW_DISTANCE; cz <= center.z + VIEW_DISTANCE; cz++) {
                    if (mc.level.hasChunk(cx, cz)) sendLight(from, cx, cz);
                }
            }
        }
        if (server.getTickCount() % 20 == 0) sendTime(from);
    }

    private void stop() {
        if (player != null) logout();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.println("stopped after " + server.getTickCount() + " ticks, server tickets left: " + tickets());
    }

    /** The player leaves: the server, then the client; what the mod's client still holds once it logged out. */
    private void logout() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        out.println("logged out, server tickets: " + tickets());
        LitRenderingWorld scenery = ClientView.sceneryWorld();
        String copies = copies();
        out.println("  client after logout: " + (scenery == null ? "no scenery" : "scenery "
                + scenery.positions.values().stream().filter(s -> !s.isAir()).count() + " blocks") + ", sky "
                + (SkySync.isActive(mc.level) ? "synced" : "not synced") + ", " + (copies.isEmpty() ? "no mob copies" : copies));
        out.println("  client drew after logout: " + drew());
    }

    private void command(String[] w) throws IOException {
        switch (w[0]) {
            case "set" -> {
                ServerLevel level = level(w, 5);
                BlockState state = state(w[4]);
                level.setBlock(pos(w, 1), state, 3);
                // A block entity its block made as it was placed stays.
                if (state.getBlock() instanceof EntityBlock entityBlock && level.getBlockEntity(pos(w, 1)) == null) {
                    level.setBlockEntity(entityBlock.newBlockEntity(pos(w, 1), state));
                }
                // A block set in a pocket: the report follows it.
                if (level != overworld) watched.put(GlobalPos.of(level.dimension(), pos(w, 1)), null);
                level.getLightEngine().runLightUpdates();
                // A Planarium broken: its block entity went with its block.
                planariums.removeIf(tile -> overworld.getBlockEntity(tile.getBlockPos()) != tile);
            }
            case "fill" -> {
                BlockState state = state(w[7]);
                for (BlockPos at : BlockPos.betweenClosed(pos(w, 1), pos(w, 4))) overworld.setBlock(at, state, 3);
                overworld.getLightEngine().runLightUpdates();
            }
            case "biome" -> biome(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
            case "time" -> overworld.setDayTime(Long.parseLong(w[1]));
            case "weather" -> {
                overworld.setRainLevel(w[1].equals("clear") ? 0.0F : 1.0F);
                overworld.setThunderLevel(w[1].equals("thunder") ? 1.0F : 0.0F);
            }
            case "gamerule" -> {
                if (!w[1].equals(GameRules.RULE_DAYLIGHT.toString())) throw new IllegalArgumentException("unknown rule " + w[1]);
                overworld.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(Boolean.parseBoolean(w[2]), server);
            }
            case "planarium" -> planarium(pos(w, 1), Arrays.copyOfRange(w, 4, w.length));
            case "enter" -> enter();
            case "leave" -> {
                Vec3 at = Vec3.atLowerCornerOf(planariums.getLast().getBlockPos().above()).add(0.5, 0.0, 0.5);
                showClient(OVERWORLD, overworldType, at);
                player.teleportTo(overworld, at.x, at.y, at.z, 0.0F, 0.0F);
            }
            case "lightning" -> spawn(EntityType.LIGHTNING_BOLT, overworld, w, 1);
            case "explode" -> NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld, new Explosion(
                    Vec3.atCenterOf(pos(w, 1)), BuiltInRegistries.SOUND_EVENT.getHolder(EXPLODE).orElseThrow()), List.of()));
            case "sound" -> {
                ResourceLocation id = ResourceLocation.tryParse(w[1]);
                if (id == null) throw new IllegalArgumentException("bad sound id " + w[1]);
                SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(id);
                // One the game's registry lacks, as a server-side mod's: the server holds it, the client doesn't know it.
                Holder<SoundEvent> holder = sound != null ? BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound)
                        : new MappedRegistry<SoundEvent>(Registries.SOUND_EVENT).register(
                                ResourceKey.create(Registries.SOUND_EVENT, id), SoundEvent.createVariableRangeEvent(id));
                overworld.playSeededSound(null, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), holder,
                        w.length > 5 ? SoundSource.valueOf(w[5].toUpperCase(Locale.ROOT)) : SoundSource.BLOCKS,
                        1.0F, 1.0F, overworld.random.nextLong());
            }
            case "hurt" -> ((LivingEntity) last(w[1], level(w, 3))).hurt(Float.parseFloat(w[2]));
            case "kill" -> ((LivingEntity) last(w[1], level(w, 2))).kill();
            // An effect on the mob (ambient: a beacon's), or none: the players see its particles.
            case "effect" -> {
                boolean kind = w.length > 2 && (w[2].equals("clear") || w[2].equals("ambient"));
                ((LivingEntity) last(w[1], level(w, kind ? 3 : 2))).setEffectParticles(kind && w[2].equals("clear")
                        ? List.of() : List.of(ParticleTypes.ENTITY_EFFECT), kind && w[2].equals("ambient"));
            }
            case "move" -> last(w[1], overworld).setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "record" -> record(pos(w, 1), w[4]);
            case "mob" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(w[1]));
                if (type == null) throw new IllegalArgumentException("unknown mob " + w[1]);
                // A young one (baby), as summoned with its age below zero.
                boolean baby = w[w.length - 1].equals("baby");
                Entity mob = spawn(type, level(baby ? Arrays.copyOf(w, w.length - 1) : w, 5), w, 2);
                if (baby && mob instanceof AgeableMob young) young.setBaby(true);
            }
            case "tick" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
            }
            case "option" -> option(w[1], w[2]);
            case "reload" -> {
                // What the mod's client holds of the caches its reload listener drops.
                reloadedFrom.clear();
                reloadedFrom.put("clouds", field("com.fenrimex.planariumview.client.scenery.CloudView", null, "buffer"));
                reloadedFrom.put("miniature floor", field("com.fenrimex.planariumview.client.mini.PlanariumFloor", null, "topQuads"));
                reloadedFrom.values().removeIf(Objects::isNull);
                reload();
            }
            case "screen" -> screen(w);
            case "ship" -> ships().accept(w);
            case "contraption" -> contraptions().accept(w);
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** A block state as BLOCK or BLOCK[PROPERTY=VALUE,...], such as minecraft:water[level=8]. */
    private static BlockState state(String text) {
        String[] parts = text.split("[\\[\\],=]");
        if (BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(parts[0])) == null) {
            throw new IllegalArgumentException("unknown block " + parts[0]);
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", parts[0]);
        CompoundTag properties = new CompoundTag();
        for (int i = 1; i + 1 < parts.length; i += 2) properties.putString(parts[i], parts[i + 1]);
        tag.put("Properties", properties);
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag);
    }

    /** The ships' commands, which come with Sable's stand-ins: absent, as Sable is, unless installed. */
    @SuppressWarnings("unchecked")
    private Consumer<String[]> ships() {
        if (ships == null) {
            try {
                ships = (Consumer<String[]>) Class.forName("standin.host.sable.Ships", true, Host.class.getClassLoader())
                        .getConstructor(MinecraftServer.class, List.class, PrintStream.class).newInstance(server, planariums, out);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Sable is not installed (-Dstart.mods=sable)");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ships;
    }

    @SuppressWarnings("unchecked")
    private Consumer<String[]> contraptions() {
        if (contraptions == null) {
            try {
                contraptions = (Consumer<String[]>) Class.forName("standin.host.create.Contraptions", true, Host.class.getClassLoader())
                        .getConstructor(MinecraftServer.class, PrintStream.class).newInstance(server, out);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Create is not installed (-Dstart.mods=create)");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return contraptions;
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    /** The level a command names at w[at]: the overworld when none, or a pocket by its name (planarium_1). */
    private ServerLevel level(String[] w, int at) {
        if (w.length <= at || w[at].equals("overworld")) return overworld;
        for (ServerLevel level : server.forgeGetWorldMap().values()) {
            if (level.dimension().location().getPath().equals(w[at])) return level;
        }
        throw new IllegalArgumentException("unknown level " + w[at]);
    }

    /** The last mob of that kind added to the level and still in it. */
    private Entity last(String type, ServerLevel level) {
        EntityType<?> kind = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(type));
        return level.getEntities(null, new AABB(-1.0E7, -1.0E4, -1.0E7, 1.0E7, 1.0E4, 1.0E7), e -> e.getType() == kind)
                .stream().reduce((a, b) -> b).orElseThrow(() -> new IllegalArgumentException("no " + type));
    }

    /** A jukebox there (placed on the first use) plays the song, or stops: the level tells the players, as the game's does. */
    private void record(BlockPos at, String song) {
        if (!(overworld.getBlockEntity(at) instanceof JukeboxBlockEntity)) {
            overworld.setBlock(at, JUKEBOX.defaultBlockState(), 3);
            overworld.setBlockEntity(new JukeboxBlockEntity(JUKEBOX_TILE, at, JUKEBOX.defaultBlockState()));
        }
        JukeboxBlockEntity jukebox = (JukeboxBlockEntity) overworld.getBlockEntity(at);
        Registry<JukeboxSong> songs = server.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG);
        if (song.equals("stop")) {
            jukebox.getSongPlayer().stop();
            overworld.levelEvent(null, 1011, at, 0);
            return;
        }
        JukeboxSong playing = songs.get(ResourceLocation.tryParse(song));
        if (playing == null) throw new IllegalArgumentException("unknown song " + song);
        jukebox.getSongPlayer().play(playing);
        overworld.levelEvent(null, 1010, at, songs.getId(playing));
    }

    private Entity spawn(EntityType<?> type, ServerLevel level, String[] w, int at) {
        Entity entity = type.create(level);
        entity.setPos(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
        level.addFreshEntity(entity);
        return entity;
    }

    /** The biome of the overworld's column (a 4 x 4 biome cell, all heights) at X, Z, sent to the client there. */
    @SuppressWarnings("unchecked")
    private void biome(int x, int z, String id) {
        Holder<Biome> biome = server.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.tryParse(id)))
                .orElseThrow(() -> new IllegalArgumentException("unknown biome " + id));
        for (LevelChunkSection section : overworld.getChunk(x >> 4, z >> 4).getSections()) {
            for (int y = 0; y < 4; y++) {
                ((PalettedContainer<Holder<Biome>>) section.getBiomes()).getAndSet(x >> 2 & 3, y, z >> 2 & 3, biome);
            }
        }
        if (mc.level.dimension() == OVERWORLD && mc.level.hasChunk(x >> 4, z >> 4)) sendChunk(overworld, x >> 4, z >> 4);
    }

    /** A Planarium block with its block entity, keyed to a pocket: an existing one (POCKET, such as
     *  ars_nouveau:planarium_1: a Planarium picked up keeps its pocket), or else a new one, 32 x 31 x 32
     *  of air walled by boundary blocks; the rest of the words are its name. */
    private void planarium(BlockPos at, String[] rest) {
        boolean existing = rest.length > 0 && rest[0].contains(":");
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, existing ? ResourceLocation.tryParse(rest[0])
                : ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium_" + (pockets + 1)));
        if (existing && server.getLevel(key) == null) throw new IllegalArgumentException("unknown pocket " + rest[0]);
        if (!existing) {
            pockets++;
            ServerLevel pocket = new ServerLevel(server, key, jarType);
            server.forgeGetWorldMap().put(key, pocket);
            for (BlockPos wall : BlockPos.betweenClosed(new BlockPos(-1, 0, -1), new BlockPos(32, 32, 32))) {
                if (wall.getX() < 0 || wall.getX() > 31 || wall.getZ() < 0 || wall.getZ() > 31 || wall.getY() == 0
                        || wall.getY() == 32) {
                    pocket.setBlock(wall, WALL.defaultBlockState(), 3);
                }
            }
            PlanariumTile.dimManager.entries.put(key, new PlanariumTile.DimManager.Entry(false, overworld.getGameTime()));
            pocket.getLightEngine().runLightUpdates();
        }
        overworld.setBlock(at, PLANARIUM.defaultBlockState(), 3);
        PlanariumTile tile = new PlanariumTile(at, PLANARIUM.defaultBlockState());
        tile.key = key;
        String name = String.join(" ", Arrays.copyOfRange(rest, existing ? 1 : 0, rest.length));
        if (!name.isEmpty()) tile.setCustomName(Component.literal(name));
        overworld.setBlockEntity(tile);
        planariums.add(tile);
        overworld.getLightEngine().runLightUpdates();
    }

    /** Into the last Planarium's pocket, as using the Planarium does: it records where the player came from. */
    private void enter() {
        PlanariumTile tile = planariums.getLast();
        ServerLevel pocket = server.getLevel(tile.key);
        JarDimData.from(pocket).setEnteredFrom(player.getUUID(),
                new JarDimData.RotPos(GlobalPos.of(OVERWORLD, tile.getBlockPos().above()), 0.0F, 0.0F));
        showClient(tile.key, jarType, new Vec3(16, 1, 16));
        player.teleportTo(pocket, 16, 1, 16, 0.0F, 0.0F);
    }

    /** Writes the option into its config file, which the host then loads again. */
    private void option(String key, String value) throws IOException {
        for (ModConfig.Type type : container.configs().keySet()) {
            Path file = configFile(type);
            List<String> lines = new ArrayList<>(Files.readAllLines(file));
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key + " =")) {
                    lines.set(i, key + " = " + value);
                    Files.write(file, lines);
                    container.configs().get(type).load(file);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("unknown option " + key);
    }

    /** The settings screen: opened (shown at the window's GUI size), an option set through its widget,
     *  the reset button, or Escape. Then the config lines saved, and the open screen drawn and listed. */
    private void screen(String[] w) throws IOException {
        Map<Path, List<String>> before = configLines();
        if (w.length == 1) {
            mc.screen = (YACLScreen) container.extensionPoint(IConfigScreenFactory.class).createScreen(container, mc.screen);
            mc.screen.init(mc.getWindow().getWidth() / 2, mc.getWindow().getHeight() / 2);
        } else if (!(mc.screen instanceof YACLScreen screen)) {
            throw new IllegalStateException("no settings screen open");
        } else if (w[1].equals("reset")) {
            screen.cancelOrReset();
        } else if (w[1].equals("tooltip")) {
            screen.tabs.stream().flatMap(tab -> tab.optionList.widgets.stream()).filter(widget -> key(widget.option()).equals(w[2]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no option " + w[2])).option().description()
                    .text().forEach(text -> out.println("  tooltip: " + text.getString()));
        } else if (w[1].equals("close")) {
            if (screen.shouldCloseOnEsc()) screen.onClose();
            closedOn = ClientView.sceneryWorld();
        } else if (!screen.tabs.stream().flatMap(tab -> tab.optionList.widgets.stream())
                .filter(widget -> key(widget.option()).equals(w[1])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no option " + w[1])).input(w[2])) {
            throw new IllegalStateException(w[1] + " is greyed: it takes no input");
        }
        configLines().forEach((file, lines) -> lines.stream().filter(l -> !before.get(file).contains(l))
                .forEach(l -> out.println("  saved " + file.getFileName() + ": " + l)));
        if (!(mc.screen instanceof YACLScreen screen)) return;
        screen.render(new GuiGraphics(), 0, 0, 0.0F);
        for (int i = 0; i < screen.tabs.size(); i++) {
            YACLScreen.CategoryTab tab = screen.tabs.get(i);
            String tabName = translationKey(screen.config.categories().get(i).name());
            StringBuilder line = new StringBuilder("  tab " + tabName.substring(tabName.lastIndexOf('.') + 1) + ":");
            for (OptionWidget<?> widget : tab.optionList.widgets) {
                Option<?> option = widget.option();
                line.append(' ').append(key(option)).append('=').append(option.pendingValue());
                if (!option.available()) line.append(option.description().text().stream()
                        .anyMatch(text -> translationKey(text).endsWith(".server_controlled")) ? " locked" : " greyed");
                if (option.name().getStyle().strikethrough()) line.append(" struck");
                line.append(',');
            }
            out.println(line.substring(0, line.length() - 1));
        }
        YACLScreen.CategoryTab first = screen.tabs.getFirst();
        out.println("  rows " + first.optionList.getRowWidth() + " wide of " + mc.getWindow().getWidth() / 2
                + ", undo " + (first.undoButton.visible ? "shown" : "hidden"));
    }

    /** An option's key: the last part of its name's translation key. */
    private static String key(Option<?> option) {
        String name = translationKey(option.name());
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** A text's translation key, or its text when it is not translatable. */
    private static String translationKey(Component text) {
        return text.getContents() instanceof TranslatableContents translatable ? translatable.getKey() : text.getString();
    }

    private Map<Path, List<String>> configLines() throws IOException {
        Map<Path, List<String>> lines = new LinkedHashMap<>();
        for (ModConfig.Type type : container.configs().keySet()) {
            Path file = configFile(type);
            lines.put(file, Files.exists(file) ? Files.readAllLines(file) : List.of());
        }
        return lines;
    }

    /** One game tick at the game's pace (20 a second): the server's, its block entities', then the client's, and a frame.
     *  The client's tick keeps its own pace, as the game's client runs apart from its server: it comes 50 ms after the
     *  last one, however long the server's tick took in between, and after a late one the next is not hurried. */
    private void tick() {
        server.tickServer(() -> true);
        planariums.forEach(PlanariumTile::tick);
        sendUpdates();
        long wait = nextTick - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(nextTick, System.nanoTime()) + 50_000_000L;
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.level.tick(() -> true);
        mc.gameRenderer.lightTexture().tick();
        mc.particleEngine.tick();
        mc.gui.tick();
        mc.getSoundManager().tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.gameRenderer.getMainCamera().setup(mc.player.getEyePosition(), mc.player.getYRot(), mc.player.getXRot());
        DeltaTracker delta = DeltaTracker.of(0.0F);
        RenderSystem.beginFrame();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        if (installed("flywheel")) flywheel("beginFrame");
        mc.gameRenderer.lightTexture().updateLightTexture(0.0F);
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera's view (its rotation undone) and the game's perspective out to its far plane.
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mc.gameRenderer.getFov(camera, 0.0F, true)),
                (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05F, mc.gameRenderer.getDepthFar());
        FogRenderer.setupColor(camera, 0.0F, mc.level, mc.options.getEffectiveRenderDistance(), 0.0F);
        FogRenderer.levelFogColor();
        mc.levelRenderer.renderSky(new Matrix4f(view), new Matrix4f(projection), 0.0F, camera, false, () -> { });
        ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN,
                camera, 0.0F, 0.0F, 192.0F, FogShape.CYLINDER));
        // NeoForge applies the event's fog only when a listener cancels it.
        RenderSystem.setShaderFogStart(fog.isCanceled() ? fog.getNearPlaneDistance() : 0.0F);
        RenderSystem.setShaderFogEnd(fog.isCanceled() ? fog.getFarPlaneDistance() : 192.0F);
        RenderSystem.setShaderFogShape(fog.isCanceled() ? fog.getFogShape() : FogShape.CYLINDER);
        Map<String, Integer> drawsBefore = new LinkedHashMap<>(mc.getEntityRenderDispatcher().draws());
        int lanternsBefore = drawnBy("swinging_lanterns", "dev.rilith.swinginglanterns.client.LanternRenderer");
        miniLanterns = 0;
        for (RenderLevelStageEvent.Stage stage : STAGES) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) renderBlockEntities(camera);
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                mc.particleEngine.render(mc.gameRenderer.lightTexture(), camera, 0.0F, new Frustum(view, projection), sheet -> true);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, view, projection, server.getTickCount(),
                    delta, camera, new Frustum(view, projection)));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        shipLanterns = drawnBy("swinging_lanterns", "dev.rilith.swinginglanterns.client.LanternRenderer") - lanternsBefore - miniLanterns;
        Map<String, Integer> draws = new LinkedHashMap<>(mc.getEntityRenderDispatcher().draws());
        draws.replaceAll((type, count) -> count - drawsBefore.getOrDefault(type, 0));
        draws.values().removeIf(count -> count == 0);
        frameDraws = draws;
    }

    /** The block atlas as the game stitches it from the blocks registered: each one's sprite (block/NAME) and the
     *  fluids' (still and flowing), blank placeholder images 16 pixels wide, the animated ones with their frames
     *  stacked below each other. */
    private void blockAtlas() {
        Map<String, Integer> frames = Map.of("water_still", 32, "water_flow", 32, "lava_still", 20, "lava_flow", 16,
                "magma_block", 3, "campfire", 32, "soul_lantern", 3);
        List<ResourceLocation> names = new ArrayList<>();
        Objects.requireNonNull(Blocks.AIR, "the game's own blocks, registered at its boot");
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            names.add(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
        }
        for (String fluid : List.of("water_still", "water_flow", "lava_still", "lava_flow")) {
            names.add(ResourceLocation.withDefaultNamespace("block/" + fluid));
        }
        mc.getTextureManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).upload(names.stream().map(name -> new SpriteContents(
                name, new NativeImage(16, 16 * (name.getNamespace().equals("minecraft") ? frames.getOrDefault(
                        name.getPath().substring("block/".length()), 1) : 1), true))).toList());
    }

    /** The Planarium's placeholder model: the blank cube cut to the block's shape, its top face at 13/16. */
    private void planariumModel() {
        BlockState state = PLANARIUM.defaultBlockState();
        BakedModel cube = mc.getBlockRenderer().getBlockModel(state);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            faces.put(side, cube.getQuads(state, side, RandomSource.create()).stream().map(quad -> {
                int[] vertices = quad.getVertices().clone();
                for (int at = 1; at < vertices.length; at += vertices.length / 4) {
                    vertices[at] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[at]) * 13.0F / 16.0F);
                }
                return new BakedQuad(vertices, quad.getTintIndex(), side, quad.getSprite(), quad.isShade(),
                        quad.hasAmbientOcclusion());
            }).toList());
        }
        mc.getBlockRenderer().setBlockModel(state, new BakedModel() {
            // The top face lies below the block's top, so no neighbour hides it.
            @Override
            public List<BakedQuad> getQuads(BlockState blockState, Direction side, RandomSource random) {
                return side == null ? faces.get(Direction.UP) : side == Direction.UP ? List.of() : faces.get(side);
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return cube.getParticleIcon();
            }
        });
    }

    /** The frame's block entities, as the game's dispatcher draws them: each Planarium of the player's
     *  level within the block entity render distance (64 blocks), through Ars Nouveau's renderer. */
    private void renderBlockEntities(Camera camera) {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 eye = camera.getPosition();
        miniatures.clear();
        for (PlanariumTile tile : planariums) {
            BlockPos at = tile.getBlockPos();
            if (!tile.getLevel().dimension().equals(mc.level.dimension()) || at.getCenter().distanceToSqr(eye) > 64 * 64) {
                continue;
            }
            PoseStack pose = new PoseStack();
            pose.translate(at.getX() - eye.x, at.getY() - eye.y, at.getZ() - eye.z);
            int top = buffers.drawn(RenderType.cutout());
            Map<RenderType, Integer> layers = new HashMap<>(buffers.drawn());
            Map<String, Integer> drawn = new TreeMap<>(mc.getEntityRenderDispatcher().draws());
            Map<Entity, Vec3> drawnAt = new HashMap<>(mc.getEntityRenderDispatcher().drawnAt());
            int snow = drawnBy("snow_real_magic", "snownee.snow.client.ClientHooks");
            int lanterns = drawnBy("swinging_lanterns", "dev.rilith.swinginglanterns.client.LanternRenderer");
            planariumRenderer.render(tile, 0.0F, pose, buffers, LevelRenderer.getLightColor(tile.getLevel(), at),
                    OverlayTexture.NO_OVERLAY);
            miniSnow += drawnBy("snow_real_magic", "snownee.snow.client.ClientHooks") - snow;
            // Swinging Lanterns: the lanterns the miniature's world holds, and those its renderer drew there.
            PlanariumRenderer.StructureRenderData mini = PlanariumRenderer.structureRenderData.get(tile.key);
            long held = mini == null || mini.fakeRenderingWorld == null ? 0 : mini.fakeRenderingWorld.blockEntityMap.values().stream()
                    .filter(be -> BlockEntityType.getKey(be.getType()).getNamespace().equals("swinginglanterns")).count();
            lanterns = drawnBy("swinging_lanterns", "dev.rilith.swinginglanterns.client.LanternRenderer") - lanterns;
            miniLanterns += lanterns;
            String swung = held == 0 ? "" : ", lanterns held " + held + ", drawn " + lanterns;
            buffers.endBatch();
            drawn.replaceAll((type, count) -> mc.getEntityRenderDispatcher().draws().get(type) - count);
            mc.getEntityRenderDispatcher().draws().forEach((type, count) -> drawn.putIfAbsent(type, count));
            drawn.values().removeIf(count -> count == 0);
            mc.getEntityRenderDispatcher().drawnAt().forEach((entity, where) -> {
                if (drawnAt.containsKey(entity) && !where.equals(drawnAt.get(entity))) miniMoves.merge(tile.key, 1, Integer::sum);
            });
            AABB box = new AABB(at);
            mc.particleEngine.particles().stream().filter(p -> box.contains(p.getBoundingBox().getCenter())
                    && miniParticles.add(p)).forEach(p -> miniMade.merge(tile.key, 1, Integer::sum));
            // The layers its block entities drew in, but the blocks' own.
            Map<String, Integer> beLayers = new TreeMap<>();
            buffers.drawn().forEach((type, count) -> {
                if (type != RenderType.cutout() && count > layers.getOrDefault(type, 0)) {
                    beLayers.put(type.toString(), count - layers.getOrDefault(type, 0));
                }
            });
            String colour = installed("contraption_lights") && mini != null ? ", colour light " + tinted(mini.fakeRenderingWorld) : "";
            miniatures.put(tile.key, miniature(tile, buffers.drawn(RenderType.cutout()) - top) + ", entities drawn " + drawn
                    + (beLayers.isEmpty() ? "" : ", block entities drew " + beLayers) + swung + colour);
        }
    }

    /** Contraption Lights' colour in the light the blocks of a copied world were drawn with (their top faces, as Ars
     *  Nouveau's renderer lit them): how many carry a tint, and the lowest such block with its levels and tint (red,
     *  green, blue, 0..15, in the bits the payload fills). */
    private static String tinted(BlockAndTintGetter world) {
        Map<BlockPos, Integer> drawn = PlanariumRenderer.DRAWN_LIGHT.getOrDefault(world, Map.of());
        List<Map.Entry<BlockPos, Integer>> tinted = drawn.entrySet().stream().filter(e -> (e.getValue() & ~0xF000F0) != 0)
                .sorted(Comparator.comparing((Map.Entry<BlockPos, Integer> e) -> e.getKey().getY())
                        .thenComparing(e -> e.getKey().getX()).thenComparing(e -> e.getKey().getZ())).toList();
        if (tinted.isEmpty()) return "none of " + drawn.size() + " blocks drawn tinted";
        BlockPos at = tinted.get(0).getKey();
        int light = tinted.get(0).getValue();
        return String.format(Locale.ROOT, "%d of %d blocks drawn tinted, at %d %d %d block %d sky %d rgb %d %d %d", tinted.size(),
                drawn.size(), at.getX(), at.getY(), at.getZ(), light >> 4 & 15, light >> 20 & 15, light & 15, light >> 8 & 15,
                light >> 24 & 15);
    }

    /** What a Planarium's miniature showed: its layers drawn, the light of its pocket's copy (the
     *  brightest block light, the cells lit) and its lit top face. */
    private static String miniature(PlanariumTile tile, int topVertices) {
        PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(tile.key);
        if (data == null || data.vertexBuffers.values().stream().noneMatch(b -> b.draws() > 0)) return "not drawn";
        StringBuilder line = new StringBuilder("drawn");
        new TreeMap<>(data.vertexBuffers.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(),
                e -> e.getValue().vertexCount()))).forEach((type, count) -> line.append(" ").append(type).append(" ").append(count));
        int max = 0, lit = 0;
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(0, 0, 0), new BlockPos(31, 30, 31))) {
            int light = data.fakeRenderingWorld.getBrightness(LightLayer.BLOCK, at);
            max = Math.max(max, light);
            if (light > 0) lit++;
        }
        return line.append(" vertices, light max ").append(max).append(" lit ").append(lit).append(" cells, top face ")
                .append(topVertices).append(" vertices").toString();
    }

    /** The payloads that crossed since the last report, then the client's state when it changed. */
    private void report() {
        List<CustomPacketPayload> toClient = player.connection.sent(CustomPacketPayload.class);
        crossed(" -> client ", toClient.subList(crossed, toClient.size()));
        crossed = toClient.size();
        crossed(" -> server ", connection.takeSent());
        List<ClientboundLightUpdatePacket> light = player.connection.sent(ClientboundLightUpdatePacket.class);
        if (light.size() > lightSent) {
            out.println("  -> client light_update" + (light.size() - lightSent > 1 ? " x" + (light.size() - lightSent)
                    + ", last" : "") + ": chunk " + light.getLast().getX() + " " + light.getLast().getZ());
        }
        lightSent = light.size();
        String tickets = tickets();
        if (!tickets.equals(lastTickets)) out.println("  server tickets: " + tickets);
        lastTickets = tickets;
        List<String> client = new ArrayList<>();
        LitRenderingWorld scenery = ClientView.sceneryWorld();
        if (scenery != null) {
            client.add("scenery " + scenery.positions.values().stream().filter(s -> !s.isAir()).count() + " blocks");
        }
        rebuiltSinceReload();
        if (closedOn != null && scenery != closedOn) {
            out.println("  client: view rebuilt since the settings screen closed");
            closedOn = null;
        }
        if (SkySync.isActive(mc.level)) {
            client.add(String.format(Locale.ROOT, "sky time %d rain %.1f thunder %.1f flash %d", SkySync.dayTime(mc.level),
                    SkySync.rainLevel(mc.level), SkySync.thunderLevel(mc.level), mc.level.getSkyFlashTime()));
            client.add("jar light " + JarLight.interiorLevel(16, 1, 16));
            if (installed("contraption_lights")) client.add("colour light: jar " + colourCell(16, 1, 16) + ", by the west wall "
                    + colourCell(0, 3, 16) + ", wall colours " + Arrays.stream(WallColors.faceColors())
                    .mapToObj(c -> String.format("%06x", c)).distinct().collect(Collectors.joining(" "))
                    + (scenery == null ? "" : ", scenery " + tinted(scenery)));
            if (installed("flywheel")) client.add("flywheel light at 16 1 16: level " + mc.level.getBrightness(LightLayer.BLOCK,
                    new BlockPos(16, 1, 16)) + ", visuals drawn with " + flywheel("blockLight", 16, 1, 16));
        }
        // Create: the camera its motor's renderer last read as it drew, and the camera entity its motor's tick last heard from.
        if (installed("create")) {
            Vec3 seen = (Vec3) field("com.simibubi.create.content.kinetics.motor.CreativeMotorRenderer", null, "seenFrom");
            Vec3 heard = (Vec3) field("com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity", null, "heardFrom");
            if (seen != null) client.add(String.format(Locale.ROOT, "create motor drawn for the camera at %.1f %.1f %.1f", seen.x, seen.y, seen.z));
            if (heard != null) client.add(String.format(Locale.ROOT, "ticked with the camera at %.1f %.1f %.1f", heard.x, heard.y, heard.z));
        }
        int snow = drawnBy("snow_real_magic", "snownee.snow.client.ClientHooks");
        if (snow > 0) {
            client.add("snowy blocks' parts drawn by Snow! Real Magic: scenery " + (snow - miniSnow) + ", miniatures " + miniSnow);
        }
        client.add("particles " + mc.particleEngine.particles().size());
        if (SeasonColors.outsideSeason() != null && scenery != null) {
            int precipitation = WeatherView.precipitationAtPlanarium();
            client.add(String.format(Locale.ROOT, "season %s grass #%06x precipitation %s", SeasonColors.outsideSubSeason(),
                    scenery.getBlockTint(ClientView.outsideAbovePlanarium(), BiomeColors.GRASS_COLOR_RESOLVER) & 0xFFFFFF,
                    precipitation == 2 ? "snow" : precipitation == 1 ? "rain" : "none"));
        }
        if (scenery != null && !PuddlesCompat.extraPositions(scenery).isEmpty()) {
            client.add("puddles " + PuddlesCompat.extraPositions(scenery).size());
        }
        // A leaf of the scenery turned with a ship (Sable) stands in the engine in the mod's frame.
        long leaves = mc.particleEngine.particles().stream().map(p -> p instanceof FramedParticle
                ? (Particle) field(FramedParticle.class.getName(), p, "inner") : p).filter(FallingLeavesCompat::isLeaf).count();
        if (leaves > 0) client.add("falling leaves " + leaves);
        String copies = copies();
        if (!copies.isEmpty()) client.add(copies);
        if (!frameDraws.isEmpty()) client.add("copies drawn " + frameDraws);
        mc.getSoundManager().played().stream().filter(p -> p.getSource() == SoundSource.RECORDS
                && mc.getSoundManager().isActive(p)).forEach(p -> client.add("record " + p.getLocation()));
        if (mc.gui.nowPlaying() != null) client.add("now playing \"" + mc.gui.nowPlaying().getString() + "\"");
        Map<String, Integer> made = new LinkedHashMap<>(mc.particleEngine.made());
        made.replaceAll((type, count) -> count - madeBefore.getOrDefault(type, 0));
        made.values().removeIf(count -> count == 0);
        madeBefore.putAll(mc.particleEngine.made());
        String line = String.join(", ", client);
        if (!line.equals(lastClient)) out.println("  client: " + line);
        if (mc.gui.title() != lastTitle) out.println("  client title: " + mc.gui.title().getString());
        lastTitle = mc.gui.title();
        watched.replaceAll((at, shown) -> {
            BlockState now = server.getLevel(at.dimension()).getBlockState(at.pos());
            if (now != shown) out.println("  server: " + at.dimension().location() + " " + at.pos().getX() + " "
                    + at.pos().getY() + " " + at.pos().getZ() + " " + BuiltInRegistries.BLOCK.getKey(now.getBlock()));
            return now;
        });
        lastClient = line;
        miniatures.forEach((pocket, mini) -> {
            String shown = mini + ", moves " + miniMoves.getOrDefault(pocket, 0) + ", particles "
                    + miniMade.getOrDefault(pocket, 0);
            if (!shown.equals(miniaturesShown.put(pocket, shown))) {
                out.println("  client miniature " + pocket.location().getPath() + ": " + shown);
            }
        });
        miniMoves.clear();
        miniMade.clear();
        line = frame();
        if (!line.equals(lastFrame)) out.println("  frame: " + line);
        lastFrame = line;
        String drew = drew();
        if (!drew.equals(lastDrew)) out.println("  client drew: " + drew);
        lastDrew = drew;
        String fog = sceneryFog();
        if (!fog.equals(lastFog)) out.println("  client fog: " + fog);
        lastFog = fog;
        if (!made.isEmpty()) out.println("  client particles made " + made);
        // What the copies answered their renderers since the last report, and the light the scenery's particles were
        // drawn with in the last frame, by their class.
        Map<String, Set<String>> answers = mc.getEntityRenderDispatcher().answers();
        if (!answers.isEmpty()) out.println("  client copies answered " + answers);
        answers.clear();
        String particleLight = particleLight();
        if (!particleLight.equals(lastParticleLight)) out.println("  client scenery particles drawn with light " + particleLight);
        lastParticleLight = particleLight;
        String shipsLine = shipsSeen();
        if (!shipsLine.equals(lastShips)) out.println("  client ships: " + (shipsLine.isEmpty() ? "none" : shipsLine));
        lastShips = shipsLine;
        // The F3 screen's lines that the other mods add, when they change.
        List<String> debug = NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText()).getRight();
        debug.stream().filter(l -> !lastDebug.contains(l)).forEach(l -> out.println("  debug: " + l));
        lastDebug = debug;
        mc.player.messages().forEach(m -> out.println("  client message: " + m.getString()));
        mc.player.messages().clear();
        List<SoundInstance> played = mc.getSoundManager().played();
        Map<ResourceLocation, List<SoundInstance>> byId = new LinkedHashMap<>();
        played.subList(sounds, played.size()).forEach(p -> byId.computeIfAbsent(p.getLocation(), id -> new ArrayList<>()).add(p));
        byId.forEach((id, all) -> out.println(all.size() > 1 ? "  client sound " + id + " x" + all.size()
                : String.format(Locale.ROOT, "  client sound %s at %.1f %.1f %.1f", id, all.get(0).getX(),
                        all.get(0).getY(), all.get(0).getZ())));
        sounds = played.size();
    }

    /** The caches the client's reload listeners dropped at the last reload, once the mod built them anew: the clouds'
     *  mesh (its quads) and the miniatures' floor (the top quads of the Planarium's model it lights). */
    private void rebuiltSinceReload() {
        List<String> rebuilt = new ArrayList<>();
        Object clouds = field("com.fenrimex.planariumview.client.scenery.CloudView", null, "buffer");
        if (reloadedFrom.containsKey("clouds") && clouds != null && clouds != reloadedFrom.get("clouds")
                && (boolean) field("com.fenrimex.planariumview.client.scenery.CloudView", null, "hasMesh")) {
            rebuilt.add("clouds " + ((VertexBuffer) clouds).vertexCount() / 4 + " quads");
            reloadedFrom.remove("clouds");
        }
        Object floor = field("com.fenrimex.planariumview.client.mini.PlanariumFloor", null, "topQuads");
        if (reloadedFrom.containsKey("miniature floor") && floor != null && floor != reloadedFrom.get("miniature floor")) {
            rebuilt.add("miniature floor " + ((List<?>) floor).size() + " top quads");
            reloadedFrom.remove("miniature floor");
        }
        if (!rebuilt.isEmpty()) out.println("  client rebuilt since the reload: " + String.join(", ", rebuilt));
    }

    private static boolean installed(String mod) {
        return MixinClassLoader.installed().stream().anyMatch(m -> m.name().equals(mod));
    }

    /** How many an installed mod's stand-in drew so far (its static count), 0 when not installed. */
    private static int drawnBy(String mod, String className) {
        return installed(mod) ? (int) field(className, null, "drawn") : 0;
    }

    /** Flywheel's manager of the client's level, called by name: a method of the frame or of the report. */
    private Object flywheel(String method, int... at) {
        try {
            Class<?> manager = Class.forName("dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl", true,
                    Host.class.getClassLoader());
            Object impl = manager.getMethod("get", LevelAccessor.class).invoke(null, mc.level);
            return at.length == 0 ? manager.getMethod(method).invoke(impl)
                    : manager.getMethod(method, int.class, int.class, int.class).invoke(impl, at[0], at[1], at[2]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Contraption Lights' colour cell there in the pocket shown, as its renderer reads it from the client's level:
     *  level and red, green, blue (0..15). */
    private String colourCell(int x, int y, int z) {
        try {
            Class<?> engine = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightEngine", true, Host.class.getClassLoader());
            Class<?> scratch = Class.forName(engine.getName() + "$Scratch", true, Host.class.getClassLoader());
            short[] cells = (short[]) engine.getMethod("colorSection", scratch, BlockAndTintGetter.class, int.class, int.class,
                    int.class, boolean.class).invoke(null, scratch.getConstructor().newInstance(), mc.level, x >> 4, y >> 4, z >> 4, false);
            int cell = cells[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] & 0xFFFF;
            return "level " + (cell >> 12) + " rgb " + (cell >> 8 & 15) + " " + (cell >> 4 & 15) + " " + (cell & 15);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the client made of the sub-levels and of flight, read from the mod's client as a debugger would: the
     *  ships' sections drawn in the scenery (of those received) and in miniatures, the sky as the mod turns it, and
     *  the flight sections built; empty while none has come. */
    private String shipsSeen() {
        String scenery = "com.fenrimex.planariumview.client.scenery.";
        List<String> seen = new ArrayList<>();
        Map<?, ?> outside = (Map<?, ?>) field(scenery + "SubLevelView", null, "OUTSIDE");
        Object scene = outside.get(mc.level.dimension().location());
        if (scene != null) {
            Collection<?> parts = ((Map<?, ?>) field(scenery + "SubLevelView$Scene", scene, "parts")).values();
            seen.add("scenery " + parts.stream().filter(p -> drawn(field(scenery + "SubLevelView$Part", p, "mesh"))).count()
                    + " of " + parts.size() + " ship sections drawn");
            long carried = ((Map<?, ?>) field(scenery + "SubLevelView$Scene", scene, "parts")).keySet().stream()
                    .filter(id -> id.toString().contains("/c")).count();
            if (carried > 0) seen.add(carried + " of them a contraption's");
            // Swinging Lanterns: the lanterns the ships' copies hold, and those drawn in the last frame.
            long lanterns = parts.stream().map(p -> field(scenery + "SubLevelView$Part", p, "mesh")).filter(Objects::nonNull)
                    .flatMap(m -> ((PlanariumRenderer.StructureRenderData) field(scenery + "SubLevelView$Mesh", m, "data"))
                            .fakeRenderingWorld.blockEntityMap.values().stream())
                    .filter(be -> BlockEntityType.getKey(be.getType()).getNamespace().equals("swinginglanterns")).count();
            if (lanterns > 0) seen.add("lanterns on ships held " + lanterns + ", drawn " + shipLanterns);
            // Each ship's pose as the mod draws it now: where its first section's corner stands and its turn.
            Map<String, Object> first = new TreeMap<>();
            ((Map<?, ?>) field(scenery + "SubLevelView$Scene", scene, "parts")).forEach((id, part) -> {
                if (!id.toString().contains("/c")) first.merge(id.toString().split("/")[0] + "/" + id, part, (a, b) -> a);
            });
            Map<String, Matrix4d> poses = new TreeMap<>();
            first.forEach((id, part) -> poses.putIfAbsent(id.split("/")[0], pose(field(scenery + "SubLevelView$Part", part, "pose"))));
            poses.forEach((id, pose) -> {
                Vector3d at = pose.getTranslation(new Vector3d());
                seen.add(String.format(Locale.ROOT, "ship %s at %.1f %.1f %.1f turned %.1f°", ships == null ? "?"
                        : call(ships, "number", UUID.fromString(id)), at.x, at.y, at.z, Math.toDegrees(Math.atan2(pose.m20(), pose.m00()))));
            });
        }
        for (Object mini : ((Map<?, ?>) field(scenery + "SubLevelView", null, "MINIATURES")).values()) {
            Collection<?> parts = ((Map<?, ?>) field(scenery + "SubLevelView$Scene", mini, "parts")).values();
            seen.add("miniature " + parts.stream().filter(p -> ((Map<?, ?>) field(scenery + "SubLevelView$Part", p, "minis"))
                    .values().stream().anyMatch(m -> drawn(field(scenery + "SubLevelView$MiniMesh", m, "mesh")))).count()
                    + " of " + parts.size() + " ship sections drawn");
        }
        Matrix4f sky = SubLevelView.sky(new Matrix4f());
        if (scene != null) seen.add(String.format(Locale.ROOT, "sky turned %.1f°", Math.toDegrees(Math.atan2(sky.m20(), sky.m00()))));
        int flight = ((Map<?, ?>) field(scenery + "FlightView", null, "sections")).size();
        if (flight > 0 || FlightView.active() || lastShips.contains("flight on")) {
            seen.add("flight " + (FlightView.active() ? "on, " : "off, ") + flight + " sections built");
        }
        String drawn = ships == null ? "" : (String) call(ships, "drawn", mc.level);
        if (!drawn.isEmpty()) seen.add(drawn);
        return String.join(", ", seen);
    }

    /** A ship section's pose as the mod's client blends it now. */
    private static Matrix4d pose(Object pose) {
        try {
            Method current = pose.getClass().getDeclaredMethod("current");
            current.setAccessible(true);
            return (Matrix4d) current.invoke(pose);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a ship section's mesh was drawn: one of its layers' buffers. */
    private static boolean drawn(Object mesh) {
        return mesh != null && ((Map<?, ?>) field("com.fenrimex.planariumview.client.scenery.SubLevelView$Mesh", mesh, "buffers"))
                .values().stream().anyMatch(b -> ((VertexBuffer) b).draws() > 0);
    }

    /** What the client's frame was drawn with: its sky, fog and lightmap (in the jar, with the mod's copy
     *  of the game's own), the fluid the jar stands in, the biome at the player. */
    private String frame() {
        LevelRenderer.Sky sky = mc.levelRenderer.sky();
        float[] fogColor = RenderSystem.getShaderFogColor();
        NativeImage lightmap = ((LightTextureAccessor) mc.gameRenderer.lightTexture()).planariumview$getLightPixels();
        AbstractTexture game = mc.getTextureManager().getTexture(GIANT_LIGHTMAP);
        return String.format(Locale.ROOT, "sky %s, dark %.2f, fog %.0f to %.0f colour %.2f %.2f %.2f, lightmap %s %s %s%s%s, biome %s",
                sky == null ? "none" : String.format(Locale.ROOT, "%.3f of a day, colour %.2f %.2f %.2f, moon %d, horizon %.0f%s",
                        sky.timeOfDay(), sky.color().x, sky.color().y, sky.color().z, sky.moonPhase(), sky.horizon(),
                        sky.darkCap() ? " (below)" : ""),
                mc.level.getSkyDarken(0.0F), RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), fogColor[0],
                fogColor[1], fogColor[2], rgb(lightmap, 0, 15), rgb(lightmap, 0, 0), rgb(lightmap, 15, 0),
                SkySync.inKnownJar(mc.level) && game instanceof DynamicTexture copy ? " (the game's " + rgb(copy.getPixels(), 0, 15)
                        + " " + rgb(copy.getPixels(), 0, 0) + " " + rgb(copy.getPixels(), 15, 0) + ")" : "",
                SkySync.inKnownJar(mc.level) ? ", jar in " + OutsideFluidView.jarFluid() : "",
                mc.level.getBiome(mc.player.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?"));
    }

    /** A lightmap cell (block light across, sky light down) as RRGGBB. */
    private static String rgb(NativeImage image, int block, int sky) {
        int abgr = image.getPixelRGBA(block, sky);
        return String.format("%06X", (abgr & 0xFF) << 16 | abgr & 0xFF00 | abgr >> 16 & 0xFF);
    }

    /** What the client's last frame drew, read from the mod's scenery: its section meshes (those drawn, those clipped
     *  at the jar interior with their quads kept of all, those of the far ring beyond the near capture), the neighbour
     *  pockets drawn and their section meshes, and the clouds' mesh. */
    private static String drew() {
        String scenery = "com.fenrimex.planariumview.client.scenery.";
        // The near capture spans 0 to 2r on each axis: sections wholly beyond it hold the far ring's blocks alone.
        int near = 2 * (int) field(scenery + "SceneryState", null, "currentRadius") >> 4;
        int drawn = 0, clipped = 0, quads = 0, kept = 0, ring = 0;
        Map<?, ?> sections = (Map<?, ?>) field(scenery + "SceneryMeshes", null, "sectionMeshes");
        for (Map.Entry<?, ?> section : sections.entrySet()) {
            boolean sectionDrawn = false, sectionClipped = false;
            for (Object buffer : ((Map<?, ?>) field(scenery + "SceneryMeshes$SectionMesh", section.getValue(), "buffers")).values()) {
                VertexBuffer source = (VertexBuffer) buffer;
                sectionDrawn |= source.draws() > 0;
                if (field(scenery + "ClippedVertexBuffer", source, "lastTransform") == null) continue;
                VertexBuffer cut = (VertexBuffer) field(scenery + "ClippedVertexBuffer", source, "clipped");
                boolean empty = (boolean) field(scenery + "ClippedVertexBuffer", source, "empty");
                sectionDrawn |= !empty && cut.draws() > 0;
                sectionClipped = true;
                quads += source.vertexCount() / 4;
                kept += empty ? 0 : cut.vertexCount() / 4;
            }
            drawn += sectionDrawn ? 1 : 0;
            clipped += sectionClipped ? 1 : 0;
            for (RecordComponent axis : section.getKey().getClass().getRecordComponents()) {
                int at = (int) field(scenery + "SceneryMeshes$SectionPos", section.getKey(), axis.getName());
                if (at < 0 || at > near) {
                    ring++;
                    break;
                }
            }
        }
        String line = "scenery " + sections.size() + " sections built, " + drawn + " drawn, " + clipped
                + " clipped at the jar (" + kept + " of " + quads + " quads kept), far ring " + ring + " sections";
        int pockets = 0, pocketSections = 0, pocketsDrawn = 0;
        for (Object pocket : (List<?>) field(scenery + "NeighborPockets", null, "pockets")) {
            Map<?, ?> built = (Map<?, ?>) field(scenery + "NeighborPockets$Pocket", pocket, "sections");
            int sectionsDrawn = (int) built.values().stream().filter(layers -> ((Map<?, ?>) layers).values().stream()
                    .anyMatch(buffer -> ((VertexBuffer) buffer).draws() > 0)).count();
            pockets += sectionsDrawn > 0 ? 1 : 0;
            pocketSections += built.size();
            pocketsDrawn += sectionsDrawn;
        }
        line += ", neighbour pockets " + pockets + " (" + pocketSections + " sections built, " + pocketsDrawn + " drawn)";
        VertexBuffer clouds = (VertexBuffer) field(scenery + "CloudView", null, "buffer");
        boolean cloudMesh = (boolean) field(scenery + "CloudView", null, "hasMesh");
        line += ", clouds " + (clouds != null && cloudMesh && clouds.draws() > 0
                ? clouds.vertexCount() / 4 + " quads drawn" : "not drawn");
        return installed("sodium") ? line + ", sprites kept active " + activeSprites() : line;
    }

    /** With Sodium: the animated sprites marked active in the last frame (Sodium's SpriteUtil, called by name). */
    private static String activeSprites() {
        try {
            Class<?> util = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil", true, Host.class.getClassLoader());
            Set<?> active = (Set<?>) util.getMethod("active").invoke(util.getField("INSTANCE").get(null));
            return active.isEmpty() ? "none" : active.stream().map(sprite -> ((TextureAtlasSprite) sprite).contents().name()
                    .getPath().replaceFirst("^block/", "")).sorted().collect(Collectors.joining(" ", "[", "]"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fog the last frame drew the scenery with, as the shader held it at the draws: the section meshes' (the
     *  first drawn), the fog wall's and the cave dome's, these two with their radius (half their width) and the
     *  colour they were tinted with. */
    private static String sceneryFog() {
        String scenery = "com.fenrimex.planariumview.client.scenery.";
        VertexBuffer section = null;
        for (Object mesh : ((Map<?, ?>) field(scenery + "SceneryMeshes", null, "sectionMeshes")).values()) {
            for (Object buffer : ((Map<?, ?>) field(scenery + "SceneryMeshes$SectionMesh", mesh, "buffers")).values()) {
                if (section == null && ((VertexBuffer) buffer).draws() > 0) section = (VertexBuffer) buffer;
            }
        }
        if (section == null) return "scenery not drawn";
        String line = "scenery " + fogOf(section);
        VertexBuffer wall = (VertexBuffer) field(scenery + "SceneryFog", null, "fogWall");
        line += ", fog wall " + (wall != null && wall.draws() > 0 ? shapeOf(wall) : "not drawn");
        VertexBuffer dome = (VertexBuffer) field(scenery + "SceneryFog", null, "caveDome");
        return line + ", cave dome " + (dome != null && dome.draws() > 0 ? shapeOf(dome) : "not drawn");
    }

    /** A mesh's fog at its last draw: its start and end (none when pushed out of reach) and colour. */
    private static String fogOf(VertexBuffer buffer) {
        float[] fog = buffer.drawnFog();
        return fog[0] > 1.0E9F ? "fog none" : String.format(Locale.ROOT, "fog %.0f to %.0f colour %.3f %.3f %.3f",
                fog[0], fog[1], fog[2], fog[3], fog[4]);
    }

    /** A fog mesh as drawn: its radius (half its width across its vertices), its tint and its fog. */
    private static String shapeOf(VertexBuffer buffer) {
        ByteBuffer vertices = buffer.vertices();
        int size = buffer.getFormat().getVertexSize(), x = buffer.getFormat().getOffset(VertexFormatElement.POSITION);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int at = 0; at + size <= vertices.limit(); at += size) {
            min = Math.min(min, vertices.getFloat(at + x));
            max = Math.max(max, vertices.getFloat(at + x));
        }
        float[] tint = buffer.drawnColor();
        return String.format(Locale.ROOT, "radius %.0f colour %.3f %.3f %.3f, %s", (max - min) / 2, tint[0], tint[1],
                tint[2], fogOf(buffer));
    }

    /** The light the scenery's particles (those the mod placed in its spaces) were last drawn with, by their class: the
     *  block light and sky light levels they answered, the lowest and the highest, and whether the scenery's hue was in. */
    private String particleLight() {
        Map<?, ?> spaces = (Map<?, ?>) field("com.fenrimex.planariumview.client.scenery.SceneryParticles", null, "SPACE");
        Map<String, int[]> byClass = new TreeMap<>();
        mc.particleEngine.drawnLight().forEach((particle, light) -> {
            if (!particle.isAlive() || !spaces.containsKey(particle)) return;
            int[] seen = byClass.computeIfAbsent(particle.getClass().getSimpleName(), name -> new int[] {15, 0, 15, 0, 0});
            seen[0] = Math.min(seen[0], light >> 4 & 15);
            seen[1] = Math.max(seen[1], light >> 4 & 15);
            seen[2] = Math.min(seen[2], light >> 20 & 15);
            seen[3] = Math.max(seen[3], light >> 20 & 15);
            seen[4] |= light & ~0xF000F0;
        });
        Map<String, String> shown = new TreeMap<>();
        byClass.forEach((name, seen) -> shown.put(name, "block " + seen[0] + (seen[1] > seen[0] ? "-" + seen[1] : "") + " sky "
                + seen[2] + (seen[3] > seen[2] ? "-" + seen[3] : "") + (seen[4] != 0 ? " hued" : "")));
        return shown.toString();
    }

    /** The mob copies the client holds, by type (a hurt or dying one apart), while their stream warms up or after. */
    private static String copies() {
        String mobs = "com.fenrimex.planariumview.client.scenery.entities.OutsideMobs";
        Map<String, Integer> held = new TreeMap<>();
        for (Object copy : ((Map<?, ?>) field(mobs, null, "COPIES")).values()) {
            Entity entity = (Entity) field(mobs + "$Copy", copy, "entity");
            String kind = EntityType.getKey(entity.getType()).getPath();
            if (entity instanceof LivingEntity living) {
                kind += living.deathTime > 0 ? " dying" : living.hurtTime > 0 ? " hurt" : "";
            }
            held.merge(kind, 1, Integer::sum);
        }
        return held.isEmpty() ? "" : "mob copies " + held + ((boolean) field(mobs, null, "warmedUp") ? "" : " warming up");
    }

    /** A field of the mod's client (static when owner is null), read as a debugger would. */
    private static Object field(String className, Object owner, String name) {
        try {
            Field field = Class.forName(className, true, Host.class.getClassLoader()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The chunk tickets the server's levels hold, by level, type and ticket level (33 less a region ticket's distance). */
    private String tickets() {
        Map<String, Integer> held = new TreeMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Ticket<?> ticket : level.getChunkSource().getTickets()) {
                held.merge(level.dimension().location() + " " + ticket.type() + " level " + (33 - ticket.distance()), 1,
                        Integer::sum);
            }
        }
        String sable = ships == null ? "" : (String) call(ships, "tickets");
        return (held.isEmpty() ? "none" : held.entrySet().stream().map(e -> e.getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "))) + (sable.isEmpty() ? "" : "; Sable: " + sable);
    }

    /** A public method of the host's ships (Sable's stand-ins load apart), called by name. */
    private static Object call(Object owner, String method, Object... args) {
        try {
            return Arrays.stream(owner.getClass().getMethods()).filter(m -> m.getName().equals(method)).findFirst()
                    .orElseThrow().invoke(owner, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each channel once, in the order of its first payload: how many crossed, and the last one. */
    private void crossed(String way, List<CustomPacketPayload> payloads) {
        Map<ResourceLocation, List<CustomPacketPayload>> byChannel = new LinkedHashMap<>();
        payloads.forEach(p -> byChannel.computeIfAbsent(p.type().id(), id -> new ArrayList<>()).add(p));
        byChannel.forEach((channel, sent) -> {
            String line = " " + way + channel.getPath() + (sent.size() > 1 ? " x" + sent.size() + ", last" : "") + ": "
                    + summary(sent.getLast());
            // Wrapped at 150 characters, between fields.
            for (Matcher field = FIELD.matcher(line); line.length() > 150; field = FIELD.matcher(line)) {
                int cut = -1;
                while (field.find() && field.start() < 149) cut = field.start();
                if (cut < 0) break;
                out.println(line.substring(0, cut + 1));
                line = "      " + line.substring(cut + 2);
            }
            out.println(line);
        });
    }

    private static final Pattern FIELD = Pattern.compile(", (?=\\w{2,}=)");

    /** A payload's fields, every one, long arrays and tags by their size. */
    private static String summary(Object payload) {
        List<String> fields = new ArrayList<>();
        for (RecordComponent field : payload.getClass().getRecordComponents()) {
            Object value;
            try {
                value = field.getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            String text = switch (value) {
                case byte[] bytes -> bytes.length + " bytes";
                case int[] ints -> ints.length > 10 ? ints.length + " ints" : Arrays.toString(ints);
                case long[] longs -> longs.length > 10 ? longs.length + " longs" : Arrays.toString(longs);
                case Record record -> record.getClass().getSimpleName();
                case CompoundTag tag -> nbt(tag);
                case Collection<?> list -> list.size() + " entries";
                case null -> "null";
                default -> value.toString();
            };
            fields.add(field.getName() + "=" + text);
        }
        return String.join(", ", fields);
    }

    private static String nbt(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            tag.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "nbt " + (tag.contains("blocks") ? tag.getList("blocks", Tag.TAG_COMPOUND).size() + " blocks, " : "")
                + bytes.size() + " bytes";
    }
}
