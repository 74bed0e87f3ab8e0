// Stand-in of Blaze3D's FogShape (not the real game): the older generation's fog shapes.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
