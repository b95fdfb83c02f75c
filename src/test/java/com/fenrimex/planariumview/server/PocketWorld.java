package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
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
    static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    static final ResourceKey<Level> POCKET = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium_1"));
    static final BlockPos PLANARIUM = new BlockPos(8, 64, 8);
    static final int RADIUS = 4;

    static final Block STONE = net.minecraft.world.level.block.Blocks.STONE;
    static final Block COBBLESTONE = block("cobblestone", Block.Properties.of());
    static final Block TORCH = block("torch", Block.Properties.of().noCollission().lightLevel(state -> 14));
    static final Block PLANARIUM_BLOCK = block("planarium", Block.Properties.of().noOcclusion());

    static {
        NeoForge.EVENT_BUS.register(ServerView.class);
    }

    final MinecraftServer server;
    final ServerLevel overworld;
    final ServerLevel pocket;
    final ServerPlayer player;

    /** Loads the capture settings (radius 4, block updates every 5 s, no far ring, no refresh) and builds the world. */
    PocketWorld(Path configDir) throws IOException {
        Path common = configDir.resolve("planariumview-common.toml");
        Files.writeString(common, "radius = " + RADIUS + "\nfarRadius = 0\nblockUpdateSeconds = 5\nrefreshSeconds = 0\n");
        Config.COMMON_SPEC.load(common);

        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE,
                0.4F), new BiomeSpecialEffects(0xC0D8FF, 0x78A7FF)));
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        var overworldType = types.register(ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionType(true, false, 0, 128, ResourceLocation.withDefaultNamespace("overworld")));
        var jarType = types.register(ArsNouveau.DIMENSION_TYPE_KEY,
                new DimensionType(false, true, 0, 64, ResourceLocation.fromNamespaceAndPath("ars_nouveau", "jar")));
        server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, types)));
        overworld = new ServerLevel(server, OVERWORLD, overworldType);
        pocket = new ServerLevel(server, POCKET, jarType);
        server.forgeGetWorldMap().put(OVERWORLD, overworld);
        server.forgeGetWorldMap().put(POCKET, pocket);

        // Stone ground under the Planarium, a cobblestone block beside it.
        for (BlockPos at : BlockPos.betweenClosed(PLANARIUM.offset(-8, -2, -8), PLANARIUM.offset(8, -1, 8))) {
            overworld.setBlock(at, STONE.defaultBlockState(), 3);
        }
        overworld.setBlock(PLANARIUM.offset(2, 0, 1), COBBLESTONE.defaultBlockState(), 3);
        overworld.setBlock(PLANARIUM, PLANARIUM_BLOCK.defaultBlockState(), 3);
        PlanariumTile tile = new PlanariumTile(PLANARIUM, PLANARIUM_BLOCK.defaultBlockState());
        tile.key = POCKET;
        overworld.setBlockEntity(tile);

        player = new ServerPlayer(server, pocket, new GameProfile(UUID.randomUUID(), "Visitor"));
        player.connection = new ServerGamePacketListenerImpl(player, Set.of(OutsideViewPayload.TYPE.id(),
                OutsideViewDeltaPayload.TYPE.id(), OutsideSoundPayload.TYPE.id(), LightningPayload.TYPE.id()));
        player.setPos(16, 1, 16);
        pocket.addNewPlayer(player);
        server.getPlayerList().getPlayers().add(player);
        JarDimData.from(pocket).setEnteredFrom(player.getUUID(),
                new JarDimData.RotPos(GlobalPos.of(OVERWORLD, PLANARIUM.above()), 0, 0));
    }

    private static Block block(String name, Block.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }

    void login() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
        }
    }

    <T> List<T> sent(Class<T> kind) {
        return player.connection.sent(kind);
    }

    /** Ends the server, as the host does, so no view is left for the next test. */
    void close() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
