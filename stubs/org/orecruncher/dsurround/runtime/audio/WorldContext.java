// Stand-in for Dynamic Surroundings, written for this project's callers: the world the sound
// processing traces against, taken each tick from the client: its level, blocks and listener.
package org.orecruncher.dsurround.runtime.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WorldContext {
    public Level world;
    public BlockGetter blocks;
    public Vec3 playerEyePosition;

    public void update() {
        Minecraft mc = Minecraft.getInstance();
        world = mc.level;
        blocks = mc.level;
        playerEyePosition = mc.player == null ? Vec3.ZERO : mc.player.getEyePosition();
    }
}
