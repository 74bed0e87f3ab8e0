// Stand-in of Minecraft's Blocks (not the real game): the blocks the host's level is made of and the
// mod names.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/**
 * Creates each block as a bare named object, not entered in any registry as the game's blocks are.
 */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block WATER = register("water");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block DIRT_PATH = register("dirt_path");
    public static final Block PODZOL = register("podzol");
    public static final Block MYCELIUM = register("mycelium");
    public static final Block MUD = register("mud");
    public static final Block SAND = register("sand");
    public static final Block RED_SAND = register("red_sand");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block END_STONE = register("end_stone");
    public static final Block DEAD_BUSH = register("dead_bush");

    private Blocks() {
    }

    private static Block register(String name) {
        return new Block(Identifier.withDefaultNamespace(name));
    }
}
