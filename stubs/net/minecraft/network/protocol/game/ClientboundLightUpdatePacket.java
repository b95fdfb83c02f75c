// Stand-in for Minecraft's ClientboundLightUpdatePacket, written for this project's callers: the
// light of a chunk's sections sent to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<Object> {
    private final ChunkPos pos;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.pos = pos;
    }

    public int getX() {
        return pos.x;
    }

    public int getZ() {
        return pos.z;
    }
}
