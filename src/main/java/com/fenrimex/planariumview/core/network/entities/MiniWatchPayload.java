/*
 * Carries whether a player is watching a miniature view at a block position, along with the mob
 * budget and a vehicle toggle.
 */
package com.fenrimex.planariumview.core.network.entities;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Déclaration de présence d'un joueur. Transporte aussi le budget de mobs. */
public record MiniWatchPayload(boolean watching, BlockPos pos, int mobLimit, boolean vehicles) implements CustomPacketPayload {
    /**
     * Clamps the budget to 0..MAX_MOBS (64). Because the codec builds records through this
     * constructor, decoded values are clamped too: 100 becomes 64 and -5 becomes 0.
     */
    public MiniWatchPayload { mobLimit = Math.clamp(mobLimit, 0, MiniEntityTypes.MAX_MOBS); }

    public static final Type<MiniWatchPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("planariumview", "mini_watch"));
    /**
     * Wire order is watching, position, the limit as a varint, then vehicles.
     */
    public static final StreamCodec<ByteBuf, MiniWatchPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, MiniWatchPayload::watching,
            BlockPos.STREAM_CODEC, MiniWatchPayload::pos,
            ByteBufCodecs.VAR_INT, MiniWatchPayload::mobLimit,
            ByteBufCodecs.BOOL, MiniWatchPayload::vehicles,
            MiniWatchPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
