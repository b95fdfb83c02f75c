/*
 * Network payload that carries a pocket dimension id with ten light values and ten source values.
 * On the wire the id comes first, then for each index a light byte followed by a VarInt source,
 * and read consumes them in exactly that order.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * write uses indexes 0 to 9 of both arrays, so each needs at least ten entries; any further
 * entries are not sent.
 */
public record WallPayload(ResourceLocation pocketDim, int[] light, int[] sources) implements CustomPacketPayload {
    public static final Type<WallPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "walls"));
    public static final StreamCodec<ByteBuf, WallPayload> STREAM_CODEC =
            StreamCodec.ofMember(WallPayload::write, WallPayload::read);

    private void write(ByteBuf buf) {
        ResourceLocation.STREAM_CODEC.encode(buf, pocketDim);
        for (int i = 0; i < 10; i++) {
            // writeByte keeps only the low 8 bits of the value.
            buf.writeByte(light[i]);
            // Adding one maps -1 to 0, so a source of -1 still encodes as a one-byte VarInt; read
            // subtracts the one again.
            ByteBufCodecs.VAR_INT.encode(buf, sources[i] + 1);
        }
    }

    private static WallPayload read(ByteBuf buf) {
        ResourceLocation dim = ResourceLocation.STREAM_CODEC.decode(buf);
        int[] light = new int[10];
        int[] sources = new int[10];
        for (int i = 0; i < 10; i++) {
            light[i] = buf.readByte();
            sources[i] = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        }
        return new WallPayload(dim, light, sources);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
