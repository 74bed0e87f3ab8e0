// Stand-in of the render API's GpuBufferSlice (not the real game): a range of a buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
