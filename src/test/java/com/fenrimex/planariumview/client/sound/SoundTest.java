/*
 * Checks two things about outside sound payloads. A payload is replayed on the client at a fixed
 * distance toward where its pocket position appears in the scenery, and the world sounds option
 * can block it.
 */
package com.fenrimex.planariumview.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundTest {
    @TempDir
    Path dir;

    @Test
    void anOutsideSoundPlaysEightBlocksTowardItsPlaceInTheScenery() {
        ClientWorld client = new ClientWorld(dir);
        // The pocket position is (2.5, 0.5, 0.5), and the category is BLOCKS, which the world
        // sounds option governs.
        OutsideSoundPayload anvil = new OutsideSoundPayload(ClientWorld.POCKET, SoundEvents.ANVIL_LAND.getLocation(),
                SoundSource.BLOCKS.ordinal(), 1.0F, 1.0F, 2.5, 0.5, 0.5, OutsideSoundPayload.BLOCKS);
        OutsideSoundClient.receive(anvil);

        List<SoundInstance> played = client.mc.getSoundManager().played();
        assertEquals(1, played.size());
        SoundInstance sound = played.get(0);
        assertEquals(SoundEvents.ANVIL_LAND.getLocation(), sound.getLocation());
        // With no attenuation, volume does not fall off with distance, so only the direction of
        // the placed sound matters.
        assertEquals(SoundInstance.Attenuation.NONE, sound.getAttenuation());
        // The pocket place (2.5, 0.5, 0.5) is (80.3, -9.0, 16.0) in the scenery; the camera is at 0.
        Vec3 scene = new Vec3(2.4975 * com.fenrimex.planariumview.client.scenery.ClientView.GIANT, 0.4975 * com.fenrimex.planariumview.client.scenery.ClientView.GIANT - 25.0,
                0.4975 * com.fenrimex.planariumview.client.scenery.ClientView.GIANT);
        // Only the direction is kept: the scenery point is normalized, then scaled to 8 blocks
        // from the camera.
        Vec3 expected = scene.normalize().scale(8.0);
        assertEquals(expected.x, sound.getX(), 1.0E-3);
        assertEquals(expected.y, sound.getY(), 1.0E-3);
        assertEquals(expected.z, sound.getZ(), 1.0E-3);

        // With world sounds off, block sounds stay outside.
        Config.WORLD_SOUNDS.set(false);
        OutsideSoundClient.receive(anvil);
        // The second payload adds nothing, so the list still holds only the first anvil.
        assertEquals(1, played.size());
    }
}
