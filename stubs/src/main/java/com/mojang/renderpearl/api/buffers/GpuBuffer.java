// Stand-in of the render API's GpuBuffer (not the real game): the host has no GPU, so a buffer is
// the bytes it was given, kept in memory.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int size;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int size) {
        this.label = label;
        this.size = size;
        this.data = null;
    }

    public GpuBuffer(String label, ByteBuffer data) {
        this.label = label;
        this.size = data == null ? 0 : data.capacity();
        this.data = data == null ? null : java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(data.duplicate().rewind()).flip();
    }

    /** Host: the bytes the buffer was made from (null for an empty buffer). */
    public ByteBuffer data() {
        return data;
    }

    public String label() {
        return label;
    }

    public int size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
