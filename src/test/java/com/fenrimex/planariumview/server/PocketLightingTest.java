package com.fenrimex.planariumview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own JVM: a jar is relit once per run of the game. */
class PocketLightingTest {
    @TempDir
    Path dir;

    @Test
    void theJarIsRelitOnceForThePlayerInItAndAmbersolLightBelowItsFloorIsRemoved() throws Exception {
        Block ambersol = Registry.register(BuiltInRegistries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("alexscaves", "ambersol_light"),
                new Block(Block.Properties.of().noCollission().lightLevel(state -> 15)));
        PocketWorld world = new PocketWorld(dir);
        try {
            BlockPos below = new BlockPos(20, -3, 5);
            BlockPos inside = new BlockPos(5, 2, 5);
            world.pocket.setBlock(below, ambersol.defaultBlockState(), 3);
            world.pocket.setBlock(below.below(), PocketWorld.STONE.defaultBlockState(), 3);
            world.pocket.setBlock(inside, ambersol.defaultBlockState(), 3);
            world.login();
            world.tick(1);
            assertTrue(world.pocket.getBlockState(below).isAir());
            assertSame(PocketWorld.STONE, world.pocket.getBlockState(below.below()).getBlock());
            assertSame(ambersol, world.pocket.getBlockState(inside).getBlock());
            // Each of the 4 x 4 chunks around the jar goes out relit, once.
            assertEquals(16, world.sent(ClientboundLightUpdatePacket.class).size());
            world.tick(40);
            assertEquals(16, world.sent(ClientboundLightUpdatePacket.class).size());
        } finally {
            world.close();
        }
    }
}
