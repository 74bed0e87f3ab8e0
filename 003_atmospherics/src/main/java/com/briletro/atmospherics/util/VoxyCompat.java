/*
 * Decides whether a position sees the sky, adding a sky-light fallback only when the voxy mod is
 * loaded.
 */
package com.briletro.atmospherics.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.fml.ModList;

public final class VoxyCompat {
    private static final boolean VOXY_LOADED = ModList.get().isLoaded("voxy");

    private VoxyCompat() {
    }

    public static boolean isVoxyLoaded() {
        return VOXY_LOADED;
    }

    public static boolean isSkyVisible(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }

        if (!VOXY_LOADED || world.m_46861_(pos)) {
            return world.m_46861_(pos);
        }

        // Reached only with voxy loaded and the level's own check false; SKY light of 10 or more
        // still counts as visible.
        return world.m_45517_(LightLayer.SKY, pos) >= 10;
    }
}
