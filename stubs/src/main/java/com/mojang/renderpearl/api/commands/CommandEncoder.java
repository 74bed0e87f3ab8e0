// Stand-in of the render API's CommandEncoder (not the real game): opens render passes.
package com.mojang.renderpearl.api.commands;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<?> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }
}
