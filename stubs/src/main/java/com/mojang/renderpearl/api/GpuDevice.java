// Stand-in of the render API's GPU device (not the real game): the host has no GPU, so buffers are
// kept in memory and command encoders only open recording passes.
package com.mojang.renderpearl.api;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), data);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label.get(), size);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
