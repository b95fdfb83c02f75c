/*
 * Checks that a light map for a pocket drops the cached render data of its miniature. It also
 * checks that MiniLight.apply then gives the rebuilt data a LitRenderingWorld that reads block
 * light from that map. The pocket holds one stone block, copied into a 32-block template that both
 * caches are seeded with.
 */
package com.fenrimex.planariumview.client.mini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiniLightTest {
    @TempDir
    Path dir;

    @Test
    void newLightRebuildsTheMiniatureWithIt() {
        ClientWorld client = new ClientWorld(dir);
        client.level.setBlock(new BlockPos(16, 1, 16), Blocks.STONE.defaultBlockState(), 3);
        StructureTemplate template = new StructureTemplate();
        // Copies the 32 x 32 x 32 blocks from the origin, without entities and skipping air, so
        // the stone at (16, 1, 16) is the template's only block.
        template.fillFromWorld(client.level, BlockPos.ZERO, new Vec3i(32, 32, 32), false, Blocks.AIR);
        PlanariumTile.clientTemplates.put(ClientWorld.pocketKey(), new PlanariumTile.ClientDimEntry(template, 0L));
        PlanariumRenderer.structureRenderData.put(ClientWorld.pocketKey(),
                new PlanariumRenderer.StructureRenderData(template, 0L));

        // Map cell 17, 3, 17 is pocket block (16, 2, 16), the one read back at the end.
        byte[] light = new byte[34 * 33 * 34];
        // Block light 12 in the cell over the stone; the map starts one cell before the pocket.
        light[(17 * 33 + 3) * 34 + 17] = 12;
        MiniLight.receive(new MiniLightPayload(ClientWorld.POCKET, light));
        // After the receive the render data entry is gone, so it has to be built again before the
        // miniature can be drawn.
        assertFalse(PlanariumRenderer.structureRenderData.containsKey(ClientWorld.pocketKey()));

        // The miniature is made again, and the project's hook on its render data lights it.
        PlanariumRenderer.StructureRenderData rebuilt = new PlanariumRenderer.StructureRenderData(template, 1L);
        MiniLight.apply(rebuilt, template);
        assertTrue(rebuilt.fakeRenderingWorld instanceof LitRenderingWorld);
        assertEquals(12, rebuilt.fakeRenderingWorld.getBrightness(LightLayer.BLOCK, new BlockPos(16, 2, 16)));
        // A cell the map leaves at 0 reads 0, so the 12 at (16, 2, 16) comes from the map and
        // nothing else.
        assertEquals(0, rebuilt.fakeRenderingWorld.getBrightness(LightLayer.BLOCK, new BlockPos(5, 2, 5)));
    }
}
