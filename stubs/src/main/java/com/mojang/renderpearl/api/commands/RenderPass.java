// Stand-in of the render API's RenderPass (not the real game): the host has no GPU, so a pass only
// records what is drawn with it (the host's `frame` command prints the record).
package com.mojang.renderpearl.api.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class RenderPass implements AutoCloseable {
    /** Host: each draw of the frame, "LABEL PIPELINE VERTICES". */
    private static final List<String> DRAWS = new ArrayList<>();

    private final String label;
    private RenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice value) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        this.vertexBuffer = buffer;
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        DRAWS.add(label + " " + (pipeline == null ? "-" : pipeline.getLocation()) + " " + vertexCount + strongestColor(vertexCount));
    }

    /**
     * Host: for vertices with a colour (position, then colour packed red-first), the colour of the
     * most opaque one, e.g. " color 0xRRGGBB alpha 0.50".
     */
    private String strongestColor(int vertexCount) {
        if (pipeline == null || pipeline.getVertexFormat() == null || pipeline.getVertexFormat().getVertexSize() != 16
                || vertexBuffer == null || vertexBuffer.buffer().data() == null) {
            return "";
        }
        java.nio.ByteBuffer data = vertexBuffer.buffer().data();
        int best = -1;
        for (int i = 0; i < vertexCount && (i + 1) * 16 <= data.capacity(); i++) {
            int color = data.getInt(i * 16 + 12);
            if (best == -1 || (color >>> 24) > (best >>> 24)) {
                best = color;
            }
        }
        if (best == -1) {
            return "";
        }
        return String.format(java.util.Locale.ROOT, " color 0x%02X%02X%02X alpha %.2f", best & 0xFF, best >> 8 & 0xFF, best >> 16 & 0xFF,
                (best >>> 24) / 255.0F);
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount, int firstInstance) {
        DRAWS.add(label + " " + (pipeline == null ? "-" : pipeline.getLocation()) + " " + indexCount);
    }

    @Override
    public void close() {
    }

    /** Host: the draws since the last call. */
    public static List<String> takeDraws() {
        List<String> draws = List.copyOf(DRAWS);
        DRAWS.clear();
        return draws;
    }
}
