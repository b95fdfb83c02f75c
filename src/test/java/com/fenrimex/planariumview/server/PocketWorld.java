/*
 * Builds a small in-memory server for the server-side tests. It loads a capture config from a file
 * written into the given directory, registers a plains biome, two dimension types and one jukebox
 * song, then creates an overworld and a pocket level and puts both in the server's world map. The
 * overworld gets stone ground, a cobblestone block and a Planarium block whose tile is keyed to
 * the pocket. The pocket's 4 x 4 chunks from -1 to 2 are loaded and the overworld's light is run
 * before a player is placed in the pocket and recorded as having entered from above the Planarium.
 * Tests then call login, tick any number of times, read packets back with sent and end with close.
 */
package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.AmbiencePayload;
import com.fenrimex.planariumview.core.network.FlightPayload;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.fenrimex.planariumview.core.network.OutsideRecordPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.WallPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.hollingsworth.arsnouveau.ArsNouveau;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.hollingsworth.arsnouveau.common.world.saved_data.JarDimData;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** A server with an overworld holding a Planarium, its pocket, and a player in the pocket. */
final class PocketWorld {
    /**
     * Keys of the two levels; POCKET is the ars_nouveau planarium_1 key that the Planarium tile
     * and the player's entered-from record point at.
     */
    static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    static final ResourceKey<Level> POCKET = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium_1"));
    /**
     * With RADIUS 4 the captured cube around (8, 64, 8) starts at (4, 60, 4), the origin the tests
     * expect, and ends at (12, 68, 12).
     */
    static final BlockPos PLANARIUM = new BlockPos(8, 64, 8);
    /**
     * Must match the radius written to the config file in the constructor, since tests work out
     * template coordinates from this constant.
     */
    static final int RADIUS = 4;

    static final Block STONE = net.minecraft.world.level.block.Blocks.STONE;
    /**
     * Blocks and the sheep type are registered into the built-in registries while the class
     * initialises, so this happens once per class loader, not once per world.
     */
    static final Block COBBLESTONE = block("cobblestone", Block.Properties.of());
    /**
     * A light level of 14 makes the torch a light source, which the delta test relies on to force
     * a full capture.
     */
    static final Block TORCH = block("torch", Block.Properties.of().noCollission().lightLevel(state -> 14));
    static final Block PLANARIUM_BLOCK = block("planarium", Block.Properties.of().noOcclusion());
    static final EntityType<Sheep> SHEEP = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.withDefaultNamespace("sheep"), new EntityType<>(Sheep::new, 0.9F, 1.3F, true));
    /**
     * Key of the song the constructor registers; the record test looks it up by this location.
     */
    static final ResourceKey<JukeboxSong> CAT = ResourceKey.create(Registries.JUKEBOX_SONG,
            ResourceLocation.withDefaultNamespace("cat"));

    static {
        // Registers ServerView's static event handlers once for the class, so login, logout,
        // sound, explosion and stopping events posted by the tests reach them.
        NeoForge.EVENT_BUS.register(ServerView.class);
    }

    /**
     * Left package-visible so tests can read the server, both levels and the player directly.
     */
    final MinecraftServer server;
    final ServerLevel overworld;
    final ServerLevel pocket;
    final ServerPlayer player;

    /** Loads the capture settings (radius 4, block updates every 5 s, no far ring, no refresh) and builds the world. */
    PocketWorld(Path configDir) throws IOException {
        Path common = configDir.resolve("planariumview-common.toml");
        // Written into each test's own temp directory, so no test reads another's settings.
        Files.writeString(common, "radius = " + RADIUS + "\nfarRadius = 0\nblockUpdateSeconds = 5\nrefreshSeconds = 0\n");
        // Loaded before any level exists, so every capture made afterwards uses these values.
        Config.COMMON_SPEC.load(common);

        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE,
                0.4F), new BiomeSpecialEffects(0xC0D8FF, 0x78A7FF)));
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        var overworldType = types.register(ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionType(true, false, 0, 128, ResourceLocation.withDefaultNamespace("overworld")));
        var jarType = types.register(ArsNouveau.DIMENSION_TYPE_KEY,
                new DimensionType(true, true, -16, 80, ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar")));
        MappedRegistry<JukeboxSong> songs = new MappedRegistry<>(Registries.JUKEBOX_SONG);
        songs.register(CAT, new JukeboxSong(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.ANVIL_LAND),
                Component.literal("C418 - cat"), 185.0F));
        // The server's registry access holds only these three registries: biomes, dimension types
        // and jukebox songs.
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types, songs)));
        overworld = new ServerLevel(server, OVERWORLD, overworldType);
        // The pocket uses the type registered under ArsNouveau.DIMENSION_TYPE_KEY;
        // ServerViewTest's neighbour reuses its holder for a second pocket.
        pocket = new ServerLevel(server, POCKET, jarType);
        // Both levels go into the world map so that lookups by key, such as the tile's pocket key
        // or the entered-from position, find them.
        server.forgeGetWorldMap().put(OVERWORLD, overworld);
        server.forgeGetWorldMap().put(POCKET, pocket);

        // Stone ground under the Planarium, a cobblestone block beside it.
        for (BlockPos at : BlockPos.betweenClosed(PLANARIUM.offset(-8, -2, -8), PLANARIUM.offset(8, -1, 8))) {
            // Fills (0, 62, 0) to (16, 63, 16), two layers of 17 x 17 blocks, so the block just
            // under the Planarium at (8, 63, 8) is stone.
            overworld.setBlock(at, STONE.defaultBlockState(), 3);
        }
        // Cobblestone at (10, 64, 9), inside the captured cube; ServerViewTest finds it at
        // template (6, 4, 5) and later turns it to stone.
        overworld.setBlock(PLANARIUM.offset(2, 0, 1), COBBLESTONE.defaultBlockState(), 3);
        overworld.setBlock(PLANARIUM, PLANARIUM_BLOCK.defaultBlockState(), 3);
        PlanariumTile tile = new PlanariumTile(PLANARIUM, PLANARIUM_BLOCK.defaultBlockState());
        // The tile's key is what ties this overworld Planarium to the pocket level.
        tile.key = POCKET;
        // Set after setBlock, so the tile sits on the Planarium block just placed.
        overworld.setBlockEntity(tile);

        // The pocket's chunks around the jar, loaded as they are around a player.
        for (int cx = -1; cx <= 2; cx++) for (int cz = -1; cz <= 2; cz++) pocket.getChunk(cx, cz);
        // The overworld's light, worked out before the player comes.
        overworld.getLightEngine().runLightUpdates();

        // The player starts inside the pocket at (16, 1, 16), not in the overworld.
        player = new ServerPlayer(server, pocket, new GameProfile(UUID.randomUUID(), "Visitor"));
        // The listener is given the ids of the mod's fourteen payload types; the packets it sends
        // are recorded there and read back through sent.
        player.connection = new ServerGamePacketListenerImpl(player, Set.of(OutsideViewPayload.TYPE.id(),
                OutsideViewDeltaPayload.TYPE.id(), OutsideSoundPayload.TYPE.id(), LightningPayload.TYPE.id(),
                OutsideRecordPayload.TYPE.id(), NeighborPocketsPayload.TYPE.id(), FlightPayload.TYPE.id(),
                OutsideMobsPayload.TYPE.id(), MiniEntitiesPayload.TYPE.id(), MiniLivePayload.TYPE.id(), SkyPayload.TYPE.id(),
                AmbiencePayload.TYPE.id(), WallPayload.TYPE.id(), MiniLightPayload.TYPE.id()));
        player.setPos(16, 1, 16);
        pocket.addNewPlayer(player);
        // Added both as an entity of the pocket and to the server's player list.
        server.getPlayerList().getPlayers().add(player);
        // Records the player as having entered from (8, 65, 8) in the overworld, one block above
        // the Planarium, with both rotations zero.
        JarDimData.from(pocket).setEnteredFrom(player.getUUID(),
                new JarDimData.RotPos(GlobalPos.of(OVERWORLD, PLANARIUM.above()), 0, 0));
    }

    /**
     * Registers a plain block with the given properties under the minecraft namespace and returns
     * it.
     */
    private static Block block(String name, Block.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }

    /**
     * Posts the logged-in event with no tick; tests read the first scenery, sky and record
     * payloads right after this call.
     */
    void login() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // One server tick per pass, so tick(0) does nothing.
            server.tickServer(() -> true);
        }
    }

    /** The tickets of this type the level holds. */
    static long tickets(ServerLevel level, String type) {
        // Compares each ticket type's string form with the given name, such as "planariumview" or
        // "planariumview_flight", and counts the matches.
        return level.getChunkSource().getTickets().stream().filter(t -> t.type().toString().equals(type)).count();
    }

    <T> List<T> sent(Class<T> kind) {
        // Every packet of the given class recorded on the player's connection, in the order sent;
        // the record is never cleared, so counts grow over a test.
        return player.connection.sent(kind);
    }

    /** Ends the server, as the host does, so no view is left for the next test. */
    void close() {
        // Stopping is posted before stopped; calling close twice posts both events again.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
