/*
 * A packet carrying a dimension id, a miniature flag and a scene compound tag; the scene travels
 * gzip-compressed inside a length-prefixed byte array. write compresses the tag in memory before
 * encoding the bytes, and read decompresses them under a 32 MiB NBT accounter. IO failures on
 * either side surface as UncheckedIOException, because codec lambdas cannot throw checked
 * exceptions.
 */
package com.fenrimex.planariumview.core.network;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SubLevelPayload(ResourceLocation dimension, boolean miniature,
                              CompoundTag scene)
        implements CustomPacketPayload {

    public static final Type<SubLevelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("planariumview", "sub_levels"));

    /** Compressed scene bytes, capped in size. */
    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(1_000_000);

    public static final StreamCodec<ByteBuf, SubLevelPayload> STREAM_CODEC =
            StreamCodec.ofMember(SubLevelPayload::write, SubLevelPayload::read);

    /**
     * Order is dimension, miniature flag, then compressed bytes; read must take them in the same
     * order.
     */
    private void write(ByteBuf buffer) {
        ResourceLocation.STREAM_CODEC.encode(buffer, dimension);
        buffer.writeBoolean(miniature);
        try {
            var bytes = new ByteArrayOutputStream();
            // The compressed size, not the raw tag, counts toward the 1,000,000-byte cap of BYTES,
            // and a larger compressed scene is rejected by that codec on encode.
            NbtIo.writeCompressed(scene, bytes);
            BYTES.encode(buffer, bytes.toByteArray());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static SubLevelPayload read(ByteBuf buffer) {
        ResourceLocation dimension = ResourceLocation.STREAM_CODEC.decode(buffer);
        boolean miniature = buffer.readBoolean();
        try {
            // The wire bytes are capped at 1,000,000, while the accounter limits the decompressed
            // tag to 32 × 1024 × 1024 = 33,554,432 bytes of NBT accounting. A small compressed
            // input therefore cannot expand without bound.
            CompoundTag scene = NbtIo.readCompressed(
                    new ByteArrayInputStream(BYTES.decode(buffer)),
                    NbtAccounter.create(32L * 1024 * 1024));
            return new SubLevelPayload(dimension, miniature, scene);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
