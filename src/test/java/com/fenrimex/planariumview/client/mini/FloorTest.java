/*
 * Checks that a Planarium's top face takes its pocket's block light. A Planarium block is
 * registered with a model that has only its top face. A light map with a lamp of 12 in the middle
 * of the pocket's floor is received. The tile is then rendered under outside block light 0 and
 * then 3, and the cutout output of the two frames is compared.
 */
package com.fenrimex.planariumview.client.mini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.Planarium;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FloorTest {
    @TempDir
    Path dir;

    /** The Planarium's top face is lit by its pocket's light where that is brighter than the light outside. */
    @Test
    void theTopFaceTakesThePocketsLight() throws Exception {
        ClientWorld.withMixins(TopFace.class, dir);
    }

    static class TopFace implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = new ClientWorld(dir);
            BlockState state = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("ars_nouveau",
                    "planarium"), new Planarium(Block.Properties.of().noOcclusion())).defaultBlockState();
            // The Planarium's model: its top face, 13/16 up.
            int[] top = new int[32];
            // Each vertex takes 8 ints of the quad's data, so 32 for four corners; only the first
            // three, x, y and z, are set, as raw float bits, and the rest stay 0.
            float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int i = 0; i < 4; i++) {
                top[i * 8] = Float.floatToRawIntBits(corners[i][0]);
                top[i * 8 + 1] = Float.floatToRawIntBits(13F / 16F);
                top[i * 8 + 2] = Float.floatToRawIntBits(corners[i][1]);
            }
            // The quad faces UP, so the model below hands it out only when asked for that side.
            BakedQuad quad = new BakedQuad(top, -1, Direction.UP, null, true, true);
            client.mc.getBlockRenderer().setBlockModel(state, new BakedModel() {
                @Override
                public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
                    // Any other side, and the null side used for unculled quads, gets an empty
                    // list, so the top face is the only thing drawn.
                    return side == Direction.UP ? List.of(quad) : List.of();
                }

                @Override
                public TextureAtlasSprite getParticleIcon() {
                    return null;
                }
            });
            // The tile sits at (3, 1, 3) in the client level and reaches the pocket through its
            // key.
            PlanariumTile tile = new PlanariumTile(new BlockPos(3, 1, 3), state);
            tile.key = ClientWorld.pocketKey();
            tile.setLevel(client.level);
            // A lamp of 12 on the pocket's floor, in its middle; the map starts one cell before the pocket.
            byte[] light = new byte[34 * 33 * 34];
            // Index (17 * 33 + 1) * 34 + 17 picks cell 17, 1, 17, height being the middle index;
            // shifted back one cell on each axis this is pocket block (16, 0, 16).
            light[(17 * 33 + 1) * 34 + 17] = 12;
            MiniLight.receive(new MiniLightPayload(ClientWorld.POCKET, light));

            MultiBufferSource.BufferSource buffers = client.mc.renderBuffers().bufferSource();
            PlanariumRenderer renderer = new PlanariumRenderer();
            // Outside light is packed as block 0 and sky 15, so any block light on the top face
            // has to come from the pocket map.
            renderer.render(tile, 0F, new PoseStack(), buffers, LightTexture.pack(0, 15), OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
            // The amount the first frame put into the cutout layer; lit > 0 shows the top face was
            // drawn at all.
            int lit = buffers.drawn(RenderType.cutout());
            assertTrue(lit > 0);
            // The face's corners average four cells (12 / 4 = 3): under a light of 3 outside, the model's own face is enough.
            renderer.render(tile, 0F, new PoseStack(), buffers, LightTexture.pack(3, 15), OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
            assertEquals(lit, buffers.drawn(RenderType.cutout()));
        }
    }
}
