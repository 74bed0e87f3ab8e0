// Stand-in of Blaze3D's ByteBufferBuilder (not the real game): growable memory that vertices are
// written into (little-endian, as the game writes them).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Host: room for more bytes, grown as needed. */
    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        return buffer;
    }

    /** Host: the bytes written since the last take, as a buffer of exactly that size. */
    ByteBuffer take(int fromPosition) {
        int end = buffer.position();
        ByteBuffer result = ByteBuffer.allocate(end - fromPosition).order(ByteOrder.LITTLE_ENDIAN);
        result.put(buffer.duplicate().position(fromPosition).limit(end));
        return result.flip();
    }

    int position() {
        return buffer.position();
    }

    @Override
    public void close() {
    }
}
