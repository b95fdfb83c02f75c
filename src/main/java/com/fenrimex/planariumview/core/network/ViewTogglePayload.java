/*
 * Defines a custom payload whose boolean is encoded and decoded by STREAM_CODEC, while type()
 * reports the shared TYPE constant.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries one flag, sent as a single byte. Client and server must register the same
 * planariumview:view_toggle type.
 */
public record ViewTogglePayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<ViewTogglePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "view_toggle"));
    /**
     * On encode, composite takes the flag from the enabled accessor; on decode, it passes the
     * value it reads to the record constructor.
     */
    public static final StreamCodec<ByteBuf, ViewTogglePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ViewTogglePayload::enabled, ViewTogglePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared constant, so every instance reports the same type.
        return TYPE;
    }
}
