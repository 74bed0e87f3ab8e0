// Stand-in of Minecraft's ServerLevel (not the real game): the integrated server's side of the host's
// level, which holds one biome everywhere.
package net.minecraft.server.level;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ServerLevel {
    private final Level level;

    public ServerLevel(Level level) {
        this.level = level;
    }

    /**
     * The nearest position of a matching biome, at the 4-block resolution that biomes are stored
     * in, or null: the level's one biome is found at the start position, any other nowhere.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> biome, BlockPos pos, int searchRadius,
                                                            int horizontalStep, int verticalStep) {
        Holder<Biome> here = level.getBiome(pos);
        return biome.test(here) ? Pair.of(new BlockPos(pos.getX() & ~3, pos.getY() & ~3, pos.getZ() & ~3), here) : null;
    }
}
