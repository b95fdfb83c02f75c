// Stand-in for NeoForge's PacketDistributor, written for this project's callers: sends payloads to
// players, each through the player's connection. A payload whose channel the host registered
// also crosses to the other side in this process, when the connection negotiated its channel at
// login: encoded with the channel's codec, decoded, and handed to the channel's handler, whose
// work the receiving side's main thread runs.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.multiplayer.ClientPacketListener;

import net.minecraft.client.Minecraft;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) {
            send(player, more);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
        // The client of this process plays the player with its id.
        if (PayloadRegistrar.channel(payload.type()) != null && player.connection.hasChannel(payload.type())) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
                deliver(payload, player.server.registryAccess(), mc.player, mc::execute);
            }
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
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        if (player != null) {
            if (connection.hasChannel(payload.type())) deliver(payload, server.registryAccess(), player, server);
            for (CustomPacketPayload more : payloads) {
                if (connection.hasChannel(more.type())) deliver(more, server.registryAccess(), player, server);
            }
        }
    }

    /** To every player of the running server. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /** Through the payload's registered channel, if any, to the receiver's side. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, RegistryAccess registries,
            Player receiver, Executor mainThread) {
        PayloadRegistrar.Channel<T> channel = (PayloadRegistrar.Channel<T>) PayloadRegistrar.channel(payload.type());
        if (channel == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        channel.codec().encode(buffer, (T) payload);
        T received = channel.codec().decode(buffer);
        channel.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, mainThread);
            }
        });
    }
}
