/*
 * Answers on the client whether a block position lies in any of seven fixed biome keys from
 * Biomes. isAt rejects null input, then tests each key in turn through biomeMatches and stops at
 * the first match.
 */
package com.briletro.atmospherics.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class DryStormBiomes {
    private DryStormBiomes() {}

    public static boolean isAt(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // The || chain short-circuits, so lookups stop at the first matching key; the order
        // changes how many calls run, never the result.
        return biomeMatches(world, pos, Biomes.f_48203_)
            || biomeMatches(world, pos, Biomes.f_48157_)
            || biomeMatches(world, pos, Biomes.f_48158_)
            || biomeMatches(world, pos, Biomes.f_186768_)
            || biomeMatches(world, pos, Biomes.f_48159_)
            || biomeMatches(world, pos, Biomes.f_48194_)
            || biomeMatches(world, pos, Biomes.f_186753_);
    }

    /**
     * Calls m_204166_ on the level at pos and asks the returned value, through m_203565_, whether
     * it matches the given key.
     */
    private static boolean biomeMatches(ClientLevel world, BlockPos pos, ResourceKey<Biome> biome) {
        return world.m_204166_(pos).m_203565_(biome);
    }
}
