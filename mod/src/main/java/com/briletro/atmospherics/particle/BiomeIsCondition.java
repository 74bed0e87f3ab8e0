/*
 * A spawn condition that passes when the biome at the given column matches any of the keys given
 * at construction. With no keys it always fails.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeIsCondition implements SpawnPositionCondition {
    private final List<ResourceKey<Biome>> biomeKeys;

    @SafeVarargs
    public BiomeIsCondition(ResourceKey<Biome>... biomeKeys) {
        this.biomeKeys = List.of(biomeKeys);
    }

    @Override
    public boolean test(EmitterContext context, BlockPos column) {
        // Biomes are checked in the order given, and the first match returns true.
        for (ResourceKey<Biome> biomeKey : this.biomeKeys) {
            if (context.world().getBiome(column).is(biomeKey)) {
                return true;
            }
        }

        return false;
    }
}
