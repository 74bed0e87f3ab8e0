// Stand-in of Blaze3D's BufferBuilder (not the real game): a batch begun with a mode and a vertex
// layout. The host has no GPU, so the vertices go nowhere.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** Host: the primitive mode of the batch. */
    public VertexFormat.Mode mode() {
        return mode;
    }

    /** Host: the vertex layout of the batch. */
    public VertexFormat format() {
        return format;
    }
}
