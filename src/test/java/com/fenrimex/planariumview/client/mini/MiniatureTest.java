/*
 * Runs three scenarios through the mixin class loader. Each builds a client beside a Planarium at
 * TILE, whose pocket holds test blocks and whose render data is made from a 32-block template. One
 * builds the miniature's meshes for a block that reports water. One feeds in a saved scene of
 * decorations and mobs, ticks and renders, then moves a mob with a live payload. One ticks
 * dripping blocks until a particle appears at the miniature's scale. The shared helpers register
 * types and blocks, clear the miniature's entity and particle state, and record what the entity
 * renderers draw.
 */
package com.fenrimex.planariumview.client.mini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.mini.entities.MiniEntities;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.MiniWatchPayload;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Planarium's miniature as the game draws and animates it, the mod's mixins applied. */
class MiniatureTest {
    /**
     * The Planarium's position; the middle of its block, at x and z 1.5, is where the drip
     * scenario expects the pocket's middle to land.
     */
    private static final BlockPos TILE = new BlockPos(1, 0, 1);

    @TempDir
    Path dir;

    @Test
    void aWaterloggedBlockKeepsItsModelBesideItsWater() throws Exception {
        ClientWorld.withMixins(Waterlogged.class, dir);
    }

    @Test
    void theMiniatureShowsItsDecorationsThenItsMobsThenMovesThemLive() throws Exception {
        ClientWorld.withMixins(Entities.class, dir);
    }

    @Test
    void aMiniatureBlockDripsIntoTheMiniature() throws Exception {
        ClientWorld.withMixins(Drips.class, dir);
    }

    /**
     * Registered into the built-in registries when the class is initialized, under vanilla names,
     * so that saved() can write their registry key.
     */
    static final EntityType<ArmorStand> STAND = type("armor_stand", new EntityType<>(ArmorStand::new, 0.5F, 1.975F, true));
    static final EntityType<Sheep> SHEEP = type("sheep", new EntityType<>(Sheep::new, 0.9F, 1.3F, true));
    /**
     * Reports water as the fluid of every one of its states, so the miniature treats it as a block
     * with water in it.
     */
    static final Block SOAKED = block("soaked", new Block(Block.Properties.of()) {
        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.defaultFluidState();
        }
    });
    /**
     * Each animate tick adds one dripping-water particle at the middle of the block's underside,
     * 0.05 below it, with no motion.
     */
    static final Block DRIPPING = block("dripping", new Block(Block.Properties.of()) {
        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            level.addParticle(ParticleTypes.DRIPPING_WATER, pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 0.0, 0.0, 0.0);
        }
    });

    static <T extends Entity> EntityType<T> type(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    static Block block(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("test", name), block);
    }

    /** The client by a Planarium whose pocket holds the block at each place, its render data made. */
    static ClientWorld planarium(Path dir, Block block, BlockPos... places) {
        ClientWorld client = new ClientWorld(dir);
        // Both are cleared through static calls before each scenario, so entities or particles
        // from an earlier one don't carry over.
        MiniEntities.clear();
        MiniParticles.clear();
        for (BlockPos at : places) client.level.setBlock(at, block.defaultBlockState(), 3);
        StructureTemplate template = new StructureTemplate();
        // Only blocks in the 32-block cube from the origin are captured, without entities and
        // skipping air.
        template.fillFromWorld(client.level, BlockPos.ZERO, new Vec3i(32, 32, 32), false, Blocks.AIR);
        PlanariumRenderer.structureRenderData.put(ClientWorld.pocketKey(), new PlanariumRenderer.StructureRenderData(template, 0L));
        return client;
    }

    static PlanariumTile tile(ClientWorld client) {
        PlanariumTile tile = new PlanariumTile(TILE, Blocks.STONE.defaultBlockState());
        tile.key = ClientWorld.pocketKey();
        tile.setLevel(client.level);
        return tile;
    }

    /** A frame of the tile's block entity renderer, with full light. */
    static void render(ClientWorld client, PlanariumTile tile) {
        // 0xF000F0 packs block and sky light 15; partial tick and overlay are 0.
        new PlanariumRenderer().render(tile, 0.0F, new PoseStack(), client.mc.renderBuffers().bufferSource(), 0xF000F0, 0);
    }

    /**
     * Replaces the type's renderer with one that records each drawn entity's position as "x y z";
     * the list grows by one entry per entity per frame, so later frames append after earlier ones.
     */
    static <T extends Entity> List<String> drawn(ClientWorld client, EntityType<T> type) {
        List<String> drawn = new ArrayList<>();
        client.mc.getEntityRenderDispatcher().register(type, new EntityRenderer<T>() {
            @Override
            public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
                drawn.add(entity.getX() + " " + entity.getY() + " " + entity.getZ());
            }
        });
        return drawn;
    }

    /**
     * Builds a saved entity with only a type id, a Pos list of three doubles and a UUID.
     */
    static CompoundTag saved(EntityType<?> type, double x, double y, double z, UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", EntityType.getKey(type).toString());
        ListTag pos = new ListTag();
        for (double d : new double[] {x, y, z}) pos.add(DoubleTag.valueOf(d));
        tag.put("Pos", pos);
        tag.putUUID("UUID", id);
        return tag;
    }

    public static final class Waterlogged implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            // The game's data pack tags the water, whose layer is then the translucent one.
            BuiltInRegistries.FLUID.bindTags(Map.of(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER))));
            ClientWorld client = planarium(dir, SOAKED, new BlockPos(16, 1, 16));
            PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(ClientWorld.pocketKey());
            // Builds the miniature's meshes for the tile's position with no offset, filling
            // data.meshDatas by render layer.
            PlanariumRenderer.generateRender(data, client.level, TILE, Vec3.ZERO);

            assertTrue(data.meshDatas.containsKey(RenderType.translucent()));
            // Its model is drawn too, where the miniature alone would draw the water only.
            assertTrue(data.meshDatas.containsKey(RenderType.solid()));
        }
    }

    public static final class Entities implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = planarium(dir, Blocks.STONE, new BlockPos(16, 0, 16));
            // Loaded so that MINIATURE_LIVE can be set, turning live miniatures on for this
            // scenario.
            Config.SERVER_SPEC.load(dir.resolve("planariumview-server.toml"));
            Config.MINIATURE_LIVE.set(true);
            // This connection lists the watch payload's id, where ClientWorld's own player gets an
            // empty set; takeSent below reads what went out through it.
            ClientPacketListener connection = new ClientPacketListener(Set.of(MiniWatchPayload.TYPE.id()));
            client.mc.player = new LocalPlayer(client.level, new GameProfile(UUID.randomUUID(), "Visitor"), connection);
            List<String> stands = drawn(client, STAND);
            List<String> sheep = drawn(client, SHEEP);
            UUID id = UUID.randomUUID();
            CompoundTag scene = new CompoundTag();
            ListTag entities = new ListTag();
            // The armor stand goes under "entities" as a decoration; the sheep under "mobs"
            // carries the UUID the live payload names later.
            entities.add(saved(STAND, 10.5, 2.0, 10.5, UUID.randomUUID()));
            scene.put("entities", entities);
            ListTag mobs = new ListTag();
            mobs.add(saved(SHEEP, 16.5, 2.0, 16.5, id));
            scene.put("mobs", mobs);
            MiniEntities.receive(new MiniEntitiesPayload(ClientWorld.POCKET, scene));
            PlanariumTile tile = tile(client);
            // A tick before any frame of the tile; the first render after it still shows no sheep.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());

            // The decorations show at once, one block down as the pocket's floor is the miniature's.
            render(client, tile);
            assertEquals(List.of("10.5 1.0 10.5"), stands);
            assertEquals(List.of(), sheep);
            // The next tick picks this nearest miniature: its mobs show, and the server is asked to run it.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals(List.of(new MiniWatchPayload(true, TILE, 32, true)), connection.takeSent());
            render(client, tile);
            assertEquals(List.of("16.5 1.0 16.5"), sheep);
            // Live, the mob stands where the running pocket has it.
            MiniEntities.receiveLive(new MiniLivePayload(ClientWorld.POCKET, 500, false,
                    List.of(new MiniLivePayload.Entry(id, 20.5F, 3.0F, 18.5F, 0.0F, 0.0F, 0.0F, MiniLivePayload.Entry.ON_GROUND)),
                    List.of()));
            render(client, tile);
            // Index 1 is the second frame's draw; the live y of 3.0 is drawn at 2.0, the same
            // one-block shift as the saved positions.
            assertEquals("20.5 2.0 18.5", sheep.get(1));
        }
    }

    public static final class Drips implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            List<BlockPos> places = new ArrayList<>();
            // Sixteen dripping blocks, x and z 14 to 17 at height 10, around the pocket's middle.
            for (int x = 14; x < 18; x++) for (int z = 14; z < 18; z++) places.add(new BlockPos(x, 10, z));
            ClientWorld client = planarium(dir, DRIPPING, places.toArray(BlockPos[]::new));
            List<Particle> made = new ArrayList<>();
            // Every dripping-water particle the engine makes becomes a hanging drip in the client
            // level, kept in made for the checks.
            client.mc.particleEngine.register(ParticleTypes.DRIPPING_WATER, (o, x, y, z, vx, vy, vz) -> {
                Particle drip = new DripParticle.DripHangParticle(client.level, x, y, z, vx, vy, vz, ParticleTypes.FALLING_WATER);
                made.add(drip);
                return drip;
            });
            // The tile is rendered once before ticking, as the Entities scenario renders before
            // the tick that picks its miniature.
            render(client, tile(client));
            // Up to 20 ticks, stopping at the first particle; if none appears, made.get(0) below
            // throws.
            for (int i = 0; i < 20 && made.isEmpty(); i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());

            // At the miniature's scale, over the Planarium block: its pocket's middle is the block's.
            Particle drip = made.get(0);
            assertEquals(0.03109375F, SceneryParticles.motionScale(drip));
            Vec3 at = drip.getBoundingBox().getCenter();
            // The drip's x and z are within 0.1 of 1.5, the middle of the block at TILE, though
            // the dripping blocks sit near x and z 16 in the pocket.
            assertTrue(Math.abs(at.x - 1.5) < 0.1 && Math.abs(at.z - 1.5) < 0.1, at::toString);
            // The drip is in the engine's own particle list, not only in made.
            assertTrue(client.mc.particleEngine.particles().contains(drip));
        }
    }
}
