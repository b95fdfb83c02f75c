// Stand-in for Minecraft's VarInt, written for this project's callers: an int in 1 to 5 bytes,
// 7 bits a byte, low bits first, the top bit of a byte set when more follow.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = buf.readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }
}
