// Stand-in for Minecraft's ByteBufCodecs, written for this project's callers: the stream codecs of
// plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public final class ByteBufCodecs {
    /** The longest string STRING_UTF8 takes, in chars. */
    private static final int MAX_STRING_LENGTH = 32767;
    /** What an untrusted compound tag may take while it is read. */
    private static final long MAX_TAG_BYTES = 2097152L;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);

    /** The UTF-8 bytes after their count as a VarInt. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, text) -> {
                // A string over the limit throws IllegalArgumentException both ways in this stub,
                // unlike Minecraft, which throws Netty's EncoderException when writing and
                // DecoderException when reading.
                if (text.length() > MAX_STRING_LENGTH) {
                    throw new IllegalArgumentException("String too long: " + text.length());
                }
                FriendlyByteBuf.writeByteArray(buf, text.getBytes(StandardCharsets.UTF_8));
            },
            buf -> {
                String text = new String(FriendlyByteBuf.readByteArray(buf, MAX_STRING_LENGTH * 3),
                        StandardCharsets.UTF_8);
                if (text.length() > MAX_STRING_LENGTH) {
                    throw new IllegalArgumentException("String too long: " + text.length());
                }
                return text;
            });

    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTag(MAX_TAG_BYTES);
    /** For tags from the server, which may be as large as they come. */
    public static final StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTag(Long.MAX_VALUE);

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(FriendlyByteBuf::writeByteArray, buf -> FriendlyByteBuf.readByteArray(buf, maxSize));
    }

    private static StreamCodec<ByteBuf, CompoundTag> compoundTag(long maxBytes) {
        return StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
            Tag tag = FriendlyByteBuf.readNbt(buf, NbtAccounter.create(maxBytes));
            if (!(tag instanceof CompoundTag compound)) {
                // Likewise IllegalArgumentException in this stub, where Minecraft throws Netty's
                // DecoderException for a tag that is not a compound.
                throw new IllegalArgumentException("Not a compound tag: " + tag);
            }
            return compound;
        });
    }
}
