// Stand-in of the render API's BlendFunction (not the real game): the blend modes the mod names.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
