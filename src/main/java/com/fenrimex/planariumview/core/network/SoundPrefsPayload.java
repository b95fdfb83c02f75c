/*
 * A packet of four on/off sound preferences. allows maps an OutsideSoundPayload category to the
 * flag that governs it.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoundPrefsPayload(boolean world, boolean mobs, boolean blocks, boolean explosions)
        implements CustomPacketPayload {

    public static final Type<SoundPrefsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "sound_prefs"));

    /**
     * All four switches on.
     */
    public static final SoundPrefsPayload DEFAULT = new SoundPrefsPayload(true, true, true, true);

    /**
     * Each flag is one boolean byte, sent in world, mobs, blocks, explosions order to match the
     * constructor.
     */
    public static final StreamCodec<ByteBuf, SoundPrefsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SoundPrefsPayload::world,
            ByteBufCodecs.BOOL, SoundPrefsPayload::mobs,
            ByteBufCodecs.BOOL, SoundPrefsPayload::blocks,
            ByteBufCodecs.BOOL, SoundPrefsPayload::explosions,
            SoundPrefsPayload::new);

    /**
     * MOBS follows its own flag, even with world off; world is the master switch of every other
     * category. EXPLOSIONS has its own flag, and every other value uses blocks.
     */
    public boolean allows(int category) {
        if (category == OutsideSoundPayload.MOBS) return mobs;
        // With world false and mobs true, MOBS returns true, while EXPLOSIONS, BLOCKS and any
        // unknown code return false.
        if (!world) return false;
        return switch (category) {
            case OutsideSoundPayload.EXPLOSIONS -> explosions;
            default -> blocks;
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
