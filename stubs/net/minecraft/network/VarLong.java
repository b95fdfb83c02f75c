// Stand-in for Minecraft's VarLong, written for this project's callers: a long in 1 to 10 bytes,
// 7 bits a byte, low bits first, the top bit of a byte set when more follow.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() {
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte((int) value);
    }

    public static long read(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte part = buf.readByte();
            value |= (long) (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarLong too big");
    }
}
