// Stand-in for NeoForge's PacketDistributor, written for this project's callers: sends payloads to
// players, each through the player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.multiplayer.ClientPacketListener;

import net.minecraft.client.Minecraft;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            player.connection.send(more);
        }
    }

    /** From the client to the server it is connected to. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            connection.send(more);
        }
    }

    /** To every player of the running server. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
