// Stand-in for Minecraft's ClientPacketListener, written for this project's callers: the client's
// connection, knowing which payload channels were negotiated with the server.
package net.minecraft.client.multiplayer;

import java.util.List;

import java.util.ArrayList;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels = new HashSet<>();
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    /** The channels negotiated with the server (set by the host at login). */
    public ClientPacketListener(Set<ResourceLocation> channels) {
        this.channels.addAll(channels);
    }

    /** Sends a payload to the server: kept, in order, for the host to deliver. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** The payloads sent and not yet taken by the host. */
    public List<CustomPacketPayload> takeSent() {
        List<CustomPacketPayload> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }
}
