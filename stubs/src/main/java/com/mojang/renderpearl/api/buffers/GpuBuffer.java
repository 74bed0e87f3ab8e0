// Stand-in of the render API's GpuBuffer (not the real game): the host has no GPU, so a buffer is
// the bytes it was given, kept in memory.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int size;
    private boolean closed;

    public GpuBuffer(String label, int size) {
        this.label = label;
        this.size = size;
    }

    public GpuBuffer(String label, ByteBuffer data) {
        this(label, data == null ? 0 : data.capacity());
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
