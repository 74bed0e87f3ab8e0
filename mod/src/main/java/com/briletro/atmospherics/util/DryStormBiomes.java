/*
 * Reports whether a position lies in one of seven dry biomes: desert, three savanna variants or
 * three badlands variants. A null world or position gives false.
 */
package com.briletro.atmospherics.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Checks whether a position lies in one of the dry desert, savanna or badlands biomes.
 */
public final class DryStormBiomes {
    private DryStormBiomes() {}

    public static boolean isAt(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // The checks short-circuit at the first match, and each one looks up the biome again.
        return biomeMatches(world, pos, Biomes.DESERT)
            || biomeMatches(world, pos, Biomes.SAVANNA)
            || biomeMatches(world, pos, Biomes.SAVANNA_PLATEAU)
            || biomeMatches(world, pos, Biomes.WINDSWEPT_SAVANNA)
            || biomeMatches(world, pos, Biomes.BADLANDS)
            || biomeMatches(world, pos, Biomes.ERODED_BADLANDS)
            || biomeMatches(world, pos, Biomes.WOODED_BADLANDS);
    }

    private static boolean biomeMatches(ClientLevel world, BlockPos pos, ResourceKey<Biome> biome) {
        return world.getBiome(pos).is(biome);
    }
}
