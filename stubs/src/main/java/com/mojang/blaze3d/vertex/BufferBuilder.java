// Stand-in of Blaze3D's BufferBuilder (not the real game): a batch begun with a mode and a vertex
// layout. The host has no GPU, so the vertices go nowhere.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final ByteBufferBuilder bytes;
    private final int start;
    private int vertices;
    private int colorOffset = -1;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this(new ByteBufferBuilder(256), mode, format);
    }

    /** The newest generation's form: vertices are written into the given memory. */
    public BufferBuilder(ByteBufferBuilder bytes, com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology, VertexFormat format) {
        this(bytes, topology == com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS ? VertexFormat.Mode.QUADS : null, format);
    }

    private BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.bytes = bytes;
        this.start = bytes.position();
    }

    /** Writes the position (and a white colour, if the layout has one) of a new vertex. */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        int size = format.getVertexSize();
        if (size >= 12) {
            java.nio.ByteBuffer buffer = bytes.reserve(size);
            buffer.putFloat(x).putFloat(y).putFloat(z);
            if (size >= 16) {
                colorOffset = buffer.position();
                buffer.putInt(0xFFFFFFFF);
            }
        }
        vertices++;
        return this;
    }

    /** The colour of the last vertex, packed as the game packs it (red in the lowest byte). */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (colorOffset >= 0) {
            bytes.reserve(0).putInt(colorOffset, (alpha & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF));
        }
        return this;
    }

    /** The vertices written, or null when there are none. */
    public MeshData build() {
        if (vertices == 0) {
            return null;
        }
        return new MeshData(bytes.take(start), new MeshData.DrawState(format, vertices, mode == VertexFormat.Mode.QUADS ? vertices / 4 * 6 : vertices));
    }

    /** Host: how many vertices were written. */
    public int vertexCount() {
        return vertices;
    }

    /** The older generation's built buffer. */
    public static class RenderedBuffer {
        private final MeshData mesh;

        public RenderedBuffer(MeshData mesh) {
            this.mesh = mesh;
        }

        /** Host: the built vertices. */
        public MeshData mesh() {
            return mesh;
        }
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
