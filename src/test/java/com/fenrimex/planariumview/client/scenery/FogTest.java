package com.fenrimex.planariumview.client.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fog, depth and immersion around the scenery, as the game meets them through the mod's mixins. */
class FogTest {
    private static final int R = 2;

    @TempDir
    Path dir;

    /** A cube of one block around the Planarium, captured at {@code origin}, received and applied at a frame. */
    static void scenery(ClientWorld client, Block block, BlockPos origin) {
        for (BlockPos at : BlockPos.betweenClosed(origin, origin.offset(2 * R, 2 * R, 2 * R))) {
            client.level.setBlock(at, block.defaultBlockState(), 3);
        }
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(client.level, origin, new Vec3i(2 * R + 1, 2 * R + 1, 2 * R + 1), false, Blocks.AIR);
        ClientView.receive(new OutsideViewPayload(true, ClientWorld.POCKET, R, template.save(new CompoundTag()),
                new byte[(2 * R + 3) * (2 * R + 3) * (2 * R + 3)], origin,
                List.of(ResourceLocation.withDefaultNamespace("plains")),
                new byte[BiomeGrid.of(origin, 2 * R + 1).volume()], new int[(2 * R + 1) * (2 * R + 1)],
                new byte[(2 * R + 1) * (2 * R + 1)]));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
    }

    /** J13: the particle batch fades at the scenery edge, and the far plane grows to hold the scenery. */
    @Test
    void theSceneryFogsItsParticlesAndPushesTheFarPlane() throws Exception {
        ClientWorld.withMixins(Depth.class, dir);
    }

    static class Depth implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            Minecraft mc = client.mc;
            scenery(client, Blocks.STONE, new BlockPos(100, 60, -40));
            float[] inBatch = new float[1];
            mc.particleEngine.add(new Particle(client.level, 16, 2, 16) {
                @Override
                public ParticleRenderType getRenderType() {
                    return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
                }

                @Override
                public void render(VertexConsumer buffer, Camera camera, float partialTick) {
                    inBatch[0] = RenderSystem.getShaderFogEnd();
                }
            });
            RenderSystem.setShaderFogEnd(500F);
            mc.particleEngine.render(mc.gameRenderer.lightTexture(), mc.gameRenderer.getMainCamera(), 0F,
                    new Frustum(new Matrix4f(), new Matrix4f()), type -> true);
            // SCENERY_EDGE: the fog ends half a block past the edge (radius 2); the game's fog is back after.
            assertEquals(2.5F * ClientView.GIANT, inBatch[0], 1.0E-3F);
            assertEquals(500F, RenderSystem.getShaderFogEnd());

            // The far plane only grows: the game's own holds this small scenery, a far ring needs more.
            float vanilla = 192F * 4F;
            assertEquals(vanilla, mc.gameRenderer.getDepthFar());
            FarRingPayload.Data ring = new FarRingPayload.Data(new int[] {Block.getId(Blocks.STONE.defaultBlockState())},
                    new int[] {FarRingPayload.pack(0, 30, 30)}, new int[] {0}, new int[0], new byte[0], List.of(),
                    new byte[0], 0);
            FarRing.receive(new FarRingPayload(ClientWorld.POCKET, new BlockPos(102, 62, -38), R, 30, 30, ring));
            assertTrue(ClientView.sceneryDepthFar() > vanilla);
            assertEquals(ClientView.sceneryDepthFar(), mc.gameRenderer.getDepthFar());
        }
    }

    /** J14: a jar under outside water sees and hears water, with its own fog, and keeps its field of view. */
    @Test
    void aJarUnderOutsideWaterIsImmersed() throws Exception {
        ClientWorld.withMixins(Immersion.class, dir);
    }

    static class Immersion implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            // The game's data pack tags the water.
            BuiltInRegistries.FLUID.bindTags(Map.of(FluidTags.WATER, List.of(
                    BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER), BuiltInRegistries.FLUID.wrapAsHolder(Fluids.FLOWING_WATER))));
            ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
            SkySync.receive(new SkyPayload(ClientWorld.POCKET, 6000L, true, 0F, 0F, 0, 0, -1, 15, 0, overworld,
                    overworld, true, "Hall"));
            scenery(client, Blocks.WATER, new BlockPos(-300, 40, 200));
            Camera camera = client.mc.gameRenderer.getMainCamera();

            assertEquals(FogType.WATER, camera.getFluidInCamera());
            assertEquals(70.0, client.mc.gameRenderer.getFov(camera, 0F, true));
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera, 0F,
                    0F, 192F, FogShape.CYLINDER);
            NeoForge.EVENT_BUS.post(fog);
            assertTrue(fog.isCanceled());
            assertEquals(-8F * ClientView.GIANT, fog.getNearPlaneDistance(), 1.0E-3F);
            assertEquals(FogShape.SPHERE, fog.getFogShape());

            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(client.mc.getSoundManager().played().stream().map(SoundInstance::getLocation)
                    .anyMatch(SoundEvents.AMBIENT_UNDERWATER_LOOP.getLocation()::equals));
        }
    }
}
