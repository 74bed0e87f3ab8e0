// Stand-in of Minecraft's FogType (not the real game): what the camera is inside of.
package net.minecraft.world.level.material;

public enum FogType {
    WATER,
    NONE
}
