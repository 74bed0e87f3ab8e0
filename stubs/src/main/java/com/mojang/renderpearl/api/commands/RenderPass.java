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

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice value) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        DRAWS.add(label + " " + (pipeline == null ? "-" : pipeline.getLocation()) + " " + vertexCount);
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
