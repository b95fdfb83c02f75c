// Stand-in for Minecraft's ServerGamePacketListenerImpl, written for this project's callers: a
// player's connection. It knows the payload channels negotiated with the client, refuses a payload
// on any other channel as NeoForge does, and keeps what is sent on it, in order, for whoever plays
// the client (sent).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Set<ResourceLocation> channels;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player, Set<ResourceLocation> channels) {
        this.player = player;
        this.channels = channels;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type())) {
            throw new UnsupportedOperationException("the client has no channel " + payload.type().id());
        }
        sent.add(payload);
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** What was sent of this kind, oldest first. */
    public <T> List<T> sent(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object message : sent) {
            if (kind.isInstance(message)) {
                found.add(kind.cast(message));
            }
        }
        return found;
    }
}
