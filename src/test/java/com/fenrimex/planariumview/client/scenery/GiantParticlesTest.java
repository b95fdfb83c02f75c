/*
 * Runs particle scenes in a pocket that shows a one-layer floor under air. Particles spawned in
 * scenery coordinates must act as if they were inside that scenery: they land on its floor, take
 * its light, end inside its blocks, hand their scale and speed on to follow-on particles, and
 * appear from the client's own ambient block ticks. pocket clears any earlier scenery, builds the
 * floor, captures it, delivers the snapshot and applies it at AFTER_SKY. provide swaps the
 * engine's provider for a type, so the scene can keep every particle it makes. Assertions map
 * pocket positions back to scenery blocks through S and OY.
 */
package com.fenrimex.planariumview.client.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.mixin.client.ParticleAccessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scenery's particles as the game runs them, its mixins applied. */
class GiantParticlesTest {
    private static final int R = 2;
    static final BlockPos ORIGIN = new BlockPos(100, 60, -40);
    /**
     * Scale between scenery and pocket; the motionScale of scenery particles is expected to equal
     * it exactly.
     */
    private static final double S = 32.160804748535156;
    /** Where local block 0 of the scenery lies in the pocket, on x and z, and on y. */
    private static final double O = -(R + 0.0025F) * S, OY = O - 25.0;

    @TempDir
    Path dir;

    @Test
    void aSceneryParticleFallsOntoTheSceneryGroundAndTakesItsLight() throws Exception {
        ClientWorld.withMixins(Landing.class, dir);
    }

    @Test
    void aSceneryDropMeetsTheSceneryBlockAtItsFoot() throws Exception {
        ClientWorld.withMixins(Drops.class, dir);
    }

    @Test
    void aDripLetsGoOfItsFallingDropInItsOwnSceneryAtItsOwnSpeed() throws Exception {
        ClientWorld.withMixins(Drip.class, dir);
    }

    @Test
    void sceneryBlocksCrackleAndSmokeFromTheClientAlone() throws Exception {
        ClientWorld.withMixins(Ambience.class, dir);
    }

    static ClientWorld pocket(Path dir, Block floor) {
        // For scenes with nothing but the floor: an empty compound serves as the template's base
        // tag.
        return pocket(dir, floor, new CompoundTag());
    }

    /** A pocket showing a floor of the block under air, with what else the capture holds; its light is sky 5, block 9. */
    static ClientWorld pocket(Path dir, Block floor, CompoundTag captured) {
        ClientWorld client = new ClientWorld(dir);
        // Each scene starts from no scenery, for a full build of its own.
        ClientView.receive(OutsideViewPayload.clear(ClientWorld.POCKET));
        SceneryParticles.clear();
        // Only the y = 0 layer: offset (4, 0, 4) fills 5 x 5 = 25 floor blocks.
        for (BlockPos at : BlockPos.betweenClosed(ORIGIN, ORIGIN.offset(2 * R, 0, 2 * R))) {
            client.level.setBlock(at, floor.defaultBlockState(), 3);
        }
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(client.level, ORIGIN, new Vec3i(2 * R + 1, 2 * R + 1, 2 * R + 1), false, Blocks.AIR);
        byte[] light = new byte[(2 * R + 3) * (2 * R + 3) * (2 * R + 3)];
        // Every cell gets the same byte, so whichever cell a particle samples gives the block
        // light of 9 that the assertions expect.
        Arrays.fill(light, (byte) 0x59);
        // save writes into the captured tag, so whatever the caller already put there, such as an
        // entity list, travels with the block data.
        ClientView.receive(new OutsideViewPayload(true, ClientWorld.POCKET, R, template.save(captured), light,
                ORIGIN, List.of(ResourceLocation.withDefaultNamespace("plains")),
                new byte[BiomeGrid.of(ORIGIN, 2 * R + 1).volume()], new int[(2 * R + 1) * (2 * R + 1)],
                new byte[(2 * R + 1) * (2 * R + 1)]));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        return client;
    }

    /** The particles the engine makes of the type, as the game's provider would make them. */
    static List<Particle> provide(ClientWorld client, ParticleType<?> type, ParticleEngine.Provider provider) {
        // The list fills as the engine calls the provider, so callers read it only after ticking.
        List<Particle> made = new ArrayList<>();
        // Registering replaces the type's current provider; the wrapper calls the given provider
        // and records each particle it returns.
        client.mc.particleEngine.register(type, (options, x, y, z, vx, vy, vz) -> {
            Particle particle = provider.createParticle(options, x, y, z, vx, vy, vz);
            made.add(particle);
            return particle;
        });
        return made;
    }

    /**
     * A plain sprite particle with a 100-tick lifetime, longer than any scene ticks it (10 in
     * Landing, up to 40 in Ambience).
     */
    static Particle puff(ClientWorld client, double x, double y, double z, double vx, double vy, double vz) {
        return new TextureSheetParticle(client.level, x, y, z, vx, vy, vz) {
            {
                lifetime = 100;
            }
        };
    }

    public static final class Landing implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = pocket(dir, Blocks.STONE);
            List<Particle> made = provide(client, ParticleTypes.SMOKE, (o, x, y, z, vx, vy, vz) -> puff(client, x, y, z, vx, vy, vz));
            // Spawned at scenery (1.5, 2.5, 1.5) and falling; the floor's top is at scenery y 1,
            // one and a half blocks below.
            ClientView.onSceneryParticle(ParticleTypes.SMOKE, 1.5, 2.5, 1.5, 0.0, -0.5, 0.0);
            for (int i = 0; i < 10; i++) client.mc.particleEngine.tick();

            // No real block is there: it rests on the scenery's stone, one giant block up, in its light.
            Particle smoke = made.get(0);
            // The floor top at scenery y 1 maps to 1 * S + OY in the pocket.
            assertEquals(S + OY, smoke.getBoundingBox().minY, 1.0E-6);
            assertEquals(9, LightTexture.block(smoke.getLightColor(0.0F)));
        }
    }

    public static final class Drops implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = pocket(dir, Blocks.STONE);
            List<Particle> made = provide(client, ParticleTypes.RAIN,
                    (o, x, y, z, vx, vy, vz) -> new WaterDropParticle(client.level, x, y, z, vx, vy, vz) {});
            // Scenery y 0.5 is inside the stone floor layer; y 2.5 is in the air two layers above
            // it.
            ClientView.onSceneryParticle(ParticleTypes.RAIN, 1.5, 0.5, 1.5, 0.0, 0.0, 0.0);
            ClientView.onSceneryParticle(ParticleTypes.RAIN, 1.5, 2.5, 1.5, 0.0, 0.0, 0.0);
            // A single tick is enough for the drop inside stone to end.
            client.mc.particleEngine.tick();

            // The real level is empty at both places: the drop in the scenery's stone ends, the one in its air stays.
            assertFalse(made.get(0).isAlive());
            assertTrue(made.get(1).isAlive());
        }
    }

    public static final class Drip implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = pocket(dir, Blocks.STONE);
            // The hanging drip is built to turn into FALLING_WATER and the falling drop into RAIN,
            // so a provider is needed for each.
            List<Particle> hangs = provide(client, ParticleTypes.DRIPPING_WATER, (o, x, y, z, vx, vy, vz) ->
                    new DripParticle.DripHangParticle(client.level, x, y, z, vx, vy, vz, ParticleTypes.FALLING_WATER));
            List<Particle> falls = provide(client, ParticleTypes.FALLING_WATER, (o, x, y, z, vx, vy, vz) ->
                    new DripParticle.FallAndLandParticle(client.level, x, y, z, vx, vy, vz, ParticleTypes.RAIN));
            // Just under the top of scenery layer 2, with a small sideways and downward speed for
            // the falling drop to carry on.
            ClientView.onSceneryParticle(ParticleTypes.DRIPPING_WATER, 1.5, 2.95, 1.5, 0.01, -0.02, 0.0);
            Particle hanging = hangs.get(0);
            // Ticks until the drip lets go, at most 50; if it never does, falls.get(0) fails the
            // scene.
            for (int i = 0; i < 50 && falls.isEmpty(); i++) client.mc.particleEngine.tick();

            // The falling drop joins the drip's scenery, going on at the drip's own speed.
            Particle falling = falls.get(0);
            assertFalse(hanging.isAlive());
            // The falling drop takes the drip's scale, not the pocket's.
            assertEquals(S, SceneryParticles.motionScale(falling));
            // Speeds are read through the accessor and compared to within 1e-9.
            assertEquals(((ParticleAccessor) hanging).planariumview$getYd(), ((ParticleAccessor) falling).planariumview$getYd(), 1.0E-9);
            assertEquals(((ParticleAccessor) hanging).planariumview$getXd(), ((ParticleAccessor) falling).planariumview$getXd(), 1.0E-9);
        }
    }

    public static final class Ambience implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            // A block registered under a test namespace whose client animation tick plays a
            // crackle at its centre and puts smoke at its top centre, rising at 0.07.
            Block embers = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("test", "embers"),
                    new Block(Block.Properties.of()) {
                        @Override
                        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
                            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                                    SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 1.0F, 1.0F, false);
                            level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                                    0.0, 0.07, 0.0);
                        }
                    });
            ClientWorld client = pocket(dir, embers);
            List<Particle> made = provide(client, ParticleTypes.SMOKE, (o, x, y, z, vx, vy, vz) -> puff(client, x, y, z, vx, vy, vz));
            // The sound manager's record of played sounds, which fills as the ticks run.
            var played = client.mc.getSoundManager().played();
            // Up to 40 client ticks, stopping once both a sound and a smoke particle have
            // appeared; a single tick may produce neither.
            for (int i = 0; i < 40 && (made.isEmpty() || played.isEmpty()); i++) {
                // Posting the post-tick event directly drives the client's per-tick work without
                // any server.
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }

            assertEquals(SoundEvents.CAMPFIRE_CRACKLE.getLocation(), played.get(0).getLocation());
            // The smoke rises from a block top of the floor, at the scenery's scale.
            Particle smoke = made.get(0);
            assertEquals(S, SceneryParticles.motionScale(smoke));
            // Mapped back, the smoke's bottom lies at scenery y 1, the top of the y 0 floor where
            // the block adds it at pos.getY() + 1.0.
            assertEquals(0.0, ((smoke.getBoundingBox().minY - OY) / S - 1.0), 1.0E-6);
        }
    }
}
