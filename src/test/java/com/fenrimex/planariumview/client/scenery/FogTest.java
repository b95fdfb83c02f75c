/*
 * Builds a small all-stone scenery around the pocket and checks two effects it has on rendering.
 * While the particle engine draws its batch, the shader fog end is pulled in to the scenery edge
 * and then set back to the caller's value. The renderer's far plane stays at the game's value for
 * a cube this small and grows to ClientView.sceneryDepthFar() once a far ring arrives. The scenery
 * helper fills the real level, captures it, delivers it as a snapshot and runs the AFTER_SKY
 * stage, so the snapshot is applied before any assertion runs.
 */
package com.fenrimex.planariumview.client.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fog, depth and immersion around the scenery, as the game meets them through the mod's mixins. */
class FogTest {
    /**
     * Scenery radius in blocks; the cube is 2 * R + 1 = 5 blocks on a side.
     */
    private static final int R = 2;

    @TempDir
    Path dir;

    /** A cube of one block around the Planarium, captured at {@code origin}, received and applied at a frame. */
    static void scenery(ClientWorld client, Block block, BlockPos origin) {
        // betweenClosed includes both corners, so origin.offset(4, 4, 4) gives 5 x 5 x 5 = 125
        // positions, each set to the block.
        for (BlockPos at : BlockPos.betweenClosed(origin, origin.offset(2 * R, 2 * R, 2 * R))) {
            client.level.setBlock(at, block.defaultBlockState(), 3);
        }
        StructureTemplate template = new StructureTemplate();
        // Captures the same 5-block cube; naming air as the ignored block keeps only the placed
        // blocks in the template.
        template.fillFromWorld(client.level, origin, new Vec3i(2 * R + 1, 2 * R + 1, 2 * R + 1), false, Blocks.AIR);
        // The light array is two cells wider on each axis than the cube, 7 x 7 x 7 = 343 zero
        // bytes; the biome array is sized by BiomeGrid for the cube, and the two column arrays
        // hold 5 x 5 = 25 entries.
        ClientView.receive(new OutsideViewPayload(true, ClientWorld.POCKET, R, template.save(new CompoundTag()),
                new byte[(2 * R + 3) * (2 * R + 3) * (2 * R + 3)], origin,
                List.of(ResourceLocation.withDefaultNamespace("plains")),
                new byte[BiomeGrid.of(origin, 2 * R + 1).volume()], new int[(2 * R + 1) * (2 * R + 1)],
                new byte[(2 * R + 1) * (2 * R + 1)]));
        // Receiving only stores the snapshot; this stage is where it is applied.
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
    }

    /** The particle batch fades at the scenery edge, and the far plane grows to hold the scenery. */
    @Test
    void theSceneryFogsItsParticlesAndPushesTheFarPlane() throws Exception {
        // The scene runs in Depth.accept, handed to ClientWorld.withMixins together with the
        // temporary directory.
        ClientWorld.withMixins(Depth.class, dir);
    }

    static class Depth implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            Minecraft mc = client.mc;
            scenery(client, Blocks.STONE, new BlockPos(100, 60, -40));
            // One-element array, so the anonymous particle can pass the fog end it sees back to
            // the test.
            float[] inBatch = new float[1];
            mc.particleEngine.add(new Particle(client.level, 16, 2, 16) {
                @Override
                public ParticleRenderType getRenderType() {
                    return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
                }

                @Override
                public void render(VertexConsumer buffer, Camera camera, float partialTick) {
                    // Runs inside the engine's batch, so it reads the fog end set for the batch,
                    // not the one set before rendering.
                    inBatch[0] = RenderSystem.getShaderFogEnd();
                }
            });
            // A value distinct from the scenery's, so the check after rendering shows that the old
            // value was restored.
            RenderSystem.setShaderFogEnd(500F);
            // The filter accepts every render type, so the opaque sheet holding the particle is
            // included.
            mc.particleEngine.render(mc.gameRenderer.lightTexture(), mc.gameRenderer.getMainCamera(), 0F,
                    new Frustum(new Matrix4f(), new Matrix4f()), type -> true);
            // SCENERY_EDGE: the fog ends half a block past the edge (radius 2); the game's fog is back after.
            assertEquals(2.5F * ClientView.GIANT, inBatch[0], 1.0E-3F);
            assertEquals(500F, RenderSystem.getShaderFogEnd());

            // The far plane only grows: the game's own holds this small scenery, a far ring needs more.
            float vanilla = 192F * 4F;
            // 192 * 4 = 768; a scenery of radius 2 leaves it unchanged.
            assertEquals(vanilla, mc.gameRenderer.getDepthFar());
            FarRingPayload.Data ring = new FarRingPayload.Data(new int[] {Block.getId(Blocks.STONE.defaultBlockState())},
                    new int[] {FarRingPayload.pack(0, 30, 30)}, new int[] {0}, new int[0], new byte[0], List.of(),
                    new byte[0], 0);
            // The ring is centred at origin + (R, R, R), the middle of the cube, and has radius
            // 30.
            FarRing.receive(new FarRingPayload(ClientWorld.POCKET, new BlockPos(102, 62, -38), R, 30, 30, ring));
            assertTrue(ClientView.sceneryDepthFar() > vanilla);
            // The renderer reads the grown value, which shows that the far plane follows the
            // scenery.
            assertEquals(ClientView.sceneryDepthFar(), mc.gameRenderer.getDepthFar());
        }
    }
}
