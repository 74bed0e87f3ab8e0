// Stand-in of Minecraft's DynamicUniforms (not the real game): per-draw transforms, kept in memory.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f colorModulator) {
        return new GpuBuffer("DynamicTransforms", 80).slice();
    }
}
