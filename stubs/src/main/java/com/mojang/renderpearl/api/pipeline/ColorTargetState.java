// Stand-in of the render API's ColorTargetState (not the real game): how a pipeline writes colour.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
