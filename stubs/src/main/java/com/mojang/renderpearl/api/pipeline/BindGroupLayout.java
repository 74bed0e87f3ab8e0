// Stand-in of the render API's bind group layout (not the real game): a named set of uniforms.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {
}
