// Stand-in for Minecraft's ClientboundDamageEventPacket, written for this project's callers: an
// entity was hurt.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundDamageEventPacket implements Packet<Object> {
    private final int entityId;

    public ClientboundDamageEventPacket(Entity entity) {
        this.entityId = entity.getId();
    }

    public int entityId() {
        return entityId;
    }
}
