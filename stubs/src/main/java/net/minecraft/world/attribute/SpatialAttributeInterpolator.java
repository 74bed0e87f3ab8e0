// Stand-in of Minecraft's SpatialAttributeInterpolator (not the real game): the biome blend weights a
// positional layer may be given. The host's level is one biome, so it passes none (null).
package net.minecraft.world.attribute;

public final class SpatialAttributeInterpolator {
    private SpatialAttributeInterpolator() {
    }
}
