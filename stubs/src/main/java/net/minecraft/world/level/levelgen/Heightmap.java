// Stand-in of Minecraft's Heightmap (not the real game): the heightmap kinds a level can be asked for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
