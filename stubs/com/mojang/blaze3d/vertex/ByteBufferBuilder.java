// Stand-in for Mojang's (blaze3d) ByteBufferBuilder, written for this project's callers: a
// growable byte buffer off the heap (native order, as the game keeps it) that vertex and index
// data are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int start;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Room for {@code bytes} more bytes; returns the write position. */
    int reserve(int bytes) {
        if (closed) throw new IllegalStateException("Buffer closed");
        if (buffer.position() + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.duplicate().flip());
            buffer = grown;
        }
        int at = buffer.position();
        buffer.position(at + bytes);
        return at;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** What was written since the last build, or null when nothing was. */
    Result build() {
        int end = buffer.position();
        if (end == start) return null;
        Result result = new Result(buffer.duplicate().position(start).limit(end).slice().order(ByteOrder.nativeOrder()));
        start = end;
        return result;
    }

    public void clear() {
        buffer.clear();
        start = 0;
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class Result implements AutoCloseable {
        private final ByteBuffer byteBuffer;

        Result(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }

        public ByteBuffer byteBuffer() {
            return byteBuffer;
        }

        @Override
        public void close() {
        }
    }
}
