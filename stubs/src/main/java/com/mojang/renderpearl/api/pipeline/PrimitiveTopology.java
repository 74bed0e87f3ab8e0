// Stand-in of the render API's PrimitiveTopology (not the real game): how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES,
    QUADS
}
