/*
 * Carries a player's viewer preferences: how many mobs to show, whether to show vehicles, and a
 * resync value.
 */
package com.fenrimex.planariumview.core.network.entities;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Préférences locales du joueur pour sa mini visionneuse. */
public record ViewPrefsPayload(int mobLimit, boolean vehicles, int resync) implements CustomPacketPayload {
    /**
     * Clamped to 0..64 on every construction, decoding included, so a received limit never exceeds
     * MAX_MOBS.
     */
    public ViewPrefsPayload { mobLimit = Math.clamp(mobLimit, 0, MiniEntityTypes.MAX_MOBS); }

    /**
     * A limit of 0 means mobs are turned off; any positive limit turns them on.
     */
    public boolean mobs() { return mobLimit > 0; }

    public static final Type<ViewPrefsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "view_prefs"));
    public static final StreamCodec<ByteBuf, ViewPrefsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ViewPrefsPayload::mobLimit,
            ByteBufCodecs.BOOL, ViewPrefsPayload::vehicles,
            ByteBufCodecs.VAR_INT, ViewPrefsPayload::resync,
            ViewPrefsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
