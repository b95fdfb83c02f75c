package com.fenrimex.planariumview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own JVM: a jar is relit once per run of the game. */
class PocketLightingTest {
    @TempDir
    Path dir;

    @Test
    void theJarIsRelitOnceForThePlayerInIt() throws Exception {
        PocketWorld world = new PocketWorld(dir);
        try {
            world.login();
            world.tick(1);
            // Each of the 4 x 4 chunks around the jar goes out relit, once.
            assertEquals(16, world.sent(ClientboundLightUpdatePacket.class).size());
            world.tick(40);
            assertEquals(16, world.sent(ClientboundLightUpdatePacket.class).size());
        } finally {
            world.close();
        }
    }
}
