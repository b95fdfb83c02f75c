/*
 * Declares a one-flag preference payload whose TYPE names its channel and whose codec turns the
 * flag into a record and back.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A single on/off preference, sent as one BOOL byte. There is no default instance here, unlike
 * SoundPrefsPayload.
 */
public record SubLevelPrefsPayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<SubLevelPrefsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "sub_level_prefs"));

    /**
     * On encode, composite reads the flag through the accessor; on decode, it passes the flag to
     * the constructor. Adding a record component needs another codec pair here.
     */
    public static final StreamCodec<ByteBuf, SubLevelPrefsPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SubLevelPrefsPayload::enabled,
                    SubLevelPrefsPayload::new);

    /**
     * Returns the shared TYPE constant, so every instance reports the same channel as the codec
     * above.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
