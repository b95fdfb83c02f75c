// Stand-in for Minecraft's LocalPlayer, written for this project's callers: the client's own
// player, with its connection.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

import java.util.List;

import java.util.ArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private float waterVision;
    private final List<Component> messages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** A message shown to the player (over the hotbar when actionBar); kept for the host. */
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    /** How far the player has adapted to seeing under water, 0 to 1. */
    public float getWaterVision() {
        return waterVision;
    }
}
