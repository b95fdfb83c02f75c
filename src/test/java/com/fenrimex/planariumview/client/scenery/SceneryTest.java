/*
 * Drives the scenery pipeline directly. Snapshots, deltas, far rings, neighbour pockets and logout
 * are fed to their receivers, and a render stage is run to apply what arrived. The tests then read
 * the resulting scenery world along with the queues and maps in SceneryMeshes, SceneryPatcher and
 * SceneryReceiver. Each test gets a fresh ClientWorld and a logout event first, so static state
 * left by an earlier test cannot turn a first snapshot into a diff. capture places stone in the
 * real level and captures it as the server would; view wraps a template in a full payload. Work
 * that goes through the diff thread is awaited by polling pendingPatch while running the client's
 * queued tasks.
 */
package com.fenrimex.planariumview.client.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.hollingsworth.arsnouveau.common.block.Planarium;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneryTest {
    private static final int R = 2;
    private static final BlockPos ORIGIN = new BlockPos(100, 60, -40);
    /**
     * Registered under its mod's id, so the neighbour test can place the block and build its
     * model.
     */
    private static final Block PLANARIUM = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium"), new Planarium(Block.Properties.of().noOcclusion()));

    @TempDir
    Path dir;
    /**
     * Replaced before each test by pocket().
     */
    ClientWorld client;

    /** A new session each time, so a first snapshot is built at once rather than diffed against an earlier test's. */
    @BeforeEach
    void pocket() {
        client = new ClientWorld(dir);
        // Drops whatever scenery and sky state the previous test left behind.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.mc.player));
    }

    /** The outside cube as the server captures it: a stone floor, and a block over it at (1, 1, 1). */
    private CompoundTag capture(BlockPos... extra) {
        // 25 stone blocks at y 0.
        for (BlockPos at : BlockPos.betweenClosed(ORIGIN, ORIGIN.offset(2 * R, 0, 2 * R))) {
            client.level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        }
        // Extras are offsets from ORIGIN, so (1, 1, 1) lands one block above the floor.
        for (BlockPos at : extra) client.level.setBlock(ORIGIN.offset(at), Blocks.STONE.defaultBlockState(), 3);
        StructureTemplate template = new StructureTemplate();
        // With air ignored, the template holds only the stone: 25 floor blocks plus one for each
        // extra.
        template.fillFromWorld(client.level, ORIGIN, new Vec3i(2 * R + 1, 2 * R + 1, 2 * R + 1), false, Blocks.AIR);
        return template.save(new CompoundTag());
    }

    private static OutsideViewPayload view(CompoundTag template) {
        // 7 x 7 x 7 = 343 cells, one layer beyond the 5-block cube on every side, all set to the
        // same value.
        byte[] light = new byte[(2 * R + 3) * (2 * R + 3) * (2 * R + 3)];
        Arrays.fill(light, (byte) 0xF0);
        return new OutsideViewPayload(true, ClientWorld.POCKET, R, template, light, ORIGIN,
                List.of(ResourceLocation.withDefaultNamespace("plains")),
                new byte[BiomeGrid.of(ORIGIN, 2 * R + 1).volume()], new int[(2 * R + 1) * (2 * R + 1)],
                new byte[(2 * R + 1) * (2 * R + 1)]);
    }

    @Test
    void aSnapshotIsAppliedAtTheNextFrameWithItsSectionsQueued() {
        // Receiving only queues the snapshot; nothing is shown until the stage runs.
        ClientView.receive(view(capture(new BlockPos(1, 1, 1))));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);

        LitRenderingWorld world = ClientView.sceneryWorld();
        assertTrue(world.getBlockState(new BlockPos(1, 1, 1)).is(Blocks.STONE));
        assertTrue(world.getBlockState(new BlockPos(4, 0, 0)).is(Blocks.STONE));
        assertTrue(world.getBlockState(new BlockPos(3, 1, 1)).isAir());
        // The blocks are grouped in their 16-block section, queued against this render for the build.
        assertEquals(List.of(new SceneryMeshes.SectionPos(0, 0, 0)), List.copyOf(SceneryMeshes.pendingSections));
        // The queued sections point at the same render data the state holds, not at a copy.
        assertSame(SceneryState.renderData, SceneryMeshes.pendingSectionData);
        // One entry for each non-air block: 5 x 5 = 25 floor blocks plus the block at (1, 1, 1),
        // so 26.
        assertEquals((2 * R + 1) * (2 * R + 1) + 1, SceneryPatcher.statePosByPos.size());
    }

    @Test
    void aDeltaChangesJustItsBlocks() throws InterruptedException {
        ClientView.receive(view(capture(new BlockPos(1, 1, 1))));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        // Cleared so that only the delta's work remains queued.
        SceneryMeshes.pendingSections.clear();
        // Read after the first build; the patch must raise it by exactly one.
        int version = SceneryPatcher.sceneryVersion;

        ListTag blocks = new ListTag();
        CompoundTag removed = new CompoundTag();
        // An entry with a position and no state, which the checks below show to be a removal.
        removed.put("pos", new IntArrayTag(new int[] {1, 1, 1}));
        blocks.add(removed);
        CompoundTag placed = new CompoundTag();
        placed.put("pos", new IntArrayTag(new int[] {3, 1, 3}));
        placed.put("state", NbtUtils.writeBlockState(Blocks.STONE.defaultBlockState()));
        blocks.add(placed);
        CompoundTag changes = new CompoundTag();
        changes.put("blocks", blocks);
        // Delta positions are scenery positions, the same as those in the template.
        ClientView.receiveDelta(new OutsideViewDeltaPayload(ClientWorld.POCKET, R, ORIGIN, changes));
        // The delta passes through the diff thread, which hands it back to the client's loop.
        for (int i = 0; i < 200 && SceneryReceiver.pendingPatch == null; i++) {
            // Up to 200 polls of 10 ms, about 2 s; runAllTasks runs what the diff thread has
            // queued for the client.
            Thread.sleep(10);
            client.mc.runAllTasks();
        }
        // The patch is applied at this stage.
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);

        LitRenderingWorld world = ClientView.sceneryWorld();
        assertTrue(world.getBlockState(new BlockPos(1, 1, 1)).isAir());
        assertTrue(world.getBlockState(new BlockPos(3, 1, 3)).is(Blocks.STONE));
        // A floor block outside the delta keeps its stone.
        assertTrue(world.getBlockState(new BlockPos(2, 0, 2)).is(Blocks.STONE));
        assertEquals(version + 1, SceneryPatcher.sceneryVersion);
        // Among the keys at y = 1 only (3, 1, 3) is left: (1, 1, 1) was removed, and nothing else
        // lies at that height.
        assertEquals(Set.of(new BlockPos(3, 1, 3)), Set.copyOf(SceneryPatcher.statePosByPos.keySet().stream()
                .filter(pos -> pos.getY() == 1).toList()));
    }

    @Test
    void aFarRingShowsAtItsRadius() {
        ClientView.receive(view(capture()));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        // Ring radius in blocks, larger than the cube's R of 2.
        int far = 6;
        FarRingPayload.Data data = new FarRingPayload.Data(new int[] {Block.getId(Blocks.STONE.defaultBlockState())},
                new int[] {FarRingPayload.pack(0, far, far)}, new int[] {0}, new int[0], new byte[0], List.of(),
                new byte[0], 0);
        // Centred on ORIGIN + (R, R, R), the middle of the cube.
        FarRing.receive(new FarRingPayload(ClientWorld.POCKET, ORIGIN.offset(R, R, R), R, far, far, data));

        assertTrue(FarRing.visible());
        assertEquals(far, FarRing.radius());
        // Ring coordinates are relative to that centre: -6 on x.
        assertTrue(FarRing.stateAround(-far, 0, 0).is(Blocks.STONE));
        // The ring's arrival rebuilds the scenery: its block joins the states beyond the cube.
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        // Scenery coordinates start at the cube's corner, so a ring cell 6 west of the centre (2,
        // 2, 2) sits at (2 - 6, 2, 2) = (-4, 2, 2).
        assertTrue(ClientView.sceneryWorld().getBlockState(new BlockPos(R - far, R, R)).is(Blocks.STONE));
        // The far plane must reach past the ring, beyond 6 giant blocks.
        assertTrue(ClientView.sceneryDepthFar() > far * ClientView.GIANT);
    }

    /** A second snapshot at the same origin goes through the diff thread: its changed blocks patch the world shown. */
    @Test
    void aSecondSnapshotPatchesTheChangedBlocksIntoTheWorldShown() throws InterruptedException {
        ClientView.receive(view(capture(new BlockPos(1, 1, 1))));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        LitRenderingWorld world = ClientView.sceneryWorld();
        // The real block is removed before the second capture, so the diff sees one removal and
        // one addition.
        client.level.setBlock(ORIGIN.offset(1, 1, 1), Blocks.AIR.defaultBlockState(), 3);

        ClientView.receive(view(capture(new BlockPos(0, 2, 4))));
        for (int i = 0; i < 200 && SceneryReceiver.pendingPatch == null; i++) {
            Thread.sleep(10);
            client.mc.runAllTasks();
        }
        // The patch holds exactly the two changed positions; the 25 unchanged floor blocks are not
        // in it.
        assertEquals(Set.of(new BlockPos(1, 1, 1), new BlockPos(0, 2, 4)), SceneryReceiver.pendingPatch.keySet());
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        // Patched in place: the same world object is still the one shown.
        assertSame(world, ClientView.sceneryWorld());
        assertTrue(world.getBlockState(new BlockPos(1, 1, 1)).isAir());
        assertTrue(world.getBlockState(new BlockPos(0, 2, 4)).is(Blocks.STONE));
    }

    /** Leaving the server drops the scenery and the sky; the next snapshot is built afresh. */
    @Test
    void loggingOutDropsTheClientState() {
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        // Sky state is set up so the test can show that logout clears the sky as well.
        SkySync.receive(new SkyPayload(ClientWorld.POCKET, 6000L, true, 0F, 0F, 0, 0, -1, 15, 0, overworld, overworld,
                true, "Hall"));
        ClientView.receive(view(capture()));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.mc.player));
        assertNull(ClientView.sceneryWorld());
        assertFalse(SkySync.isActive(client.level));
        // With no scenery, the far plane reported for it falls back to 0.
        assertEquals(0F, ClientView.sceneryDepthFar());
        // A snapshot after logout builds a new world instead of patching the old one.
        ClientView.receive(view(capture()));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        assertNotNull(ClientView.sceneryWorld());
    }

    /** A glass side of a Planarium model, from its floor to its top, at x = {@code x}. */
    private static BakedQuad glass(float x, Direction side) {
        // Four corners of a vertical quad in the plane at x, from 13/16 to 29/16 high, spanning z
        // 0 to 1.
        float[][] corners = {{x, 13F / 16F, 0}, {x, 13F / 16F, 1}, {x, 29F / 16F, 1}, {x, 29F / 16F, 0}};
        // Eight ints per vertex for four vertices; only the first three of each, the position, are
        // filled, as raw float bits.
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            for (int axis = 0; axis < 3; axis++) vertices[i * 8 + axis] = Float.floatToRawIntBits(corners[i][axis]);
        }
        // Tint -1 and no sprite; besides the position, the direction is the only field the test
        // reads.
        return new BakedQuad(vertices, -1, side, null, true, true);
    }

    /** A neighbour pocket arrives: its Planarium's section is built again, without the glass it shares with the jar. */
    @Test
    void aNeighbourPocketRebuildsItsPlanariumWithoutTheSharedGlass() {
        // Local (3, 2, 2), one block east of the cube's middle, which places it in section (0, 0,
        // 0).
        client.level.setBlock(ORIGIN.offset(R + 1, R, R), PLANARIUM.defaultBlockState(), 3);
        ClientView.receive(view(capture()));
        client.stage(RenderLevelStageEvent.Stage.AFTER_SKY);
        // Both queue structures are cleared, so the next assertion sees only what the neighbour's
        // arrival queues.
        SceneryMeshes.pendingSections.clear();
        SceneryMeshes.pendingSectionSet.clear();

        // The neighbour pocket one step over on +x.
        BlockPos beside = new BlockPos(1, 0, 0);
        NeighborPockets.receive(new NeighborPocketsPayload(ClientWorld.POCKET,
                List.of(new NeighborPocketsPayload.Entry(beside, FarRingPayload.Data.EMPTY))));
        assertEquals(List.of(new SceneryMeshes.SectionPos(0, 0, 0)), List.copyOf(SceneryMeshes.pendingSections));
        BakedModel model = new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state, Direction side,
                                            RandomSource random) {
                // Only the unsided quad list holds glass: west at x 0 and east at x 1.
                return side == null ? List.of(glass(0F, Direction.WEST), glass(1F, Direction.EAST)) : List.of();
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return null;
            }
        };
        // The west side faces the jar: gone; the east side stays, seen from outside and from inside.
        List<BakedQuad> quads = NeighborPockets.model(model, PLANARIUM.defaultBlockState(), beside)
                .getQuads(PLANARIUM.defaultBlockState(), null, RandomSource.create(), ModelData.EMPTY, null);
        // The west quad is gone and the east one appears twice: once as it is, and once as the
        // inward copy.
        assertEquals(2, quads.size());
        // Every returned quad's first vertex lies at x = 1.
        for (BakedQuad quad : quads) assertEquals(1F, Float.intBitsToFloat(quad.getVertices()[0]));
        // The copy seen from inside faces inward, so it is shaded and lit as an inward face.
        assertEquals(List.of(Direction.EAST, Direction.WEST), quads.stream().map(BakedQuad::getDirection).toList());
    }
}
