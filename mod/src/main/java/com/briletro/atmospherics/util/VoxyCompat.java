/*
 * Decides whether a position is open to the sky. When the mod with id "voxy" is loaded and the
 * normal check fails, it accepts a sky light level of at least 10 instead.
 */
package com.briletro.atmospherics.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Sky-visibility check that falls back to sky light when Voxy is loaded.
 */
public final class VoxyCompat {
    /**
     * The loader is queried only once, when the class loads.
     */
    private static final boolean VOXY_LOADED = FabricLoader.getInstance().isModLoaded("voxy");

    private VoxyCompat() {}

    public static boolean isSkyVisible(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        if (VOXY_LOADED && !world.canSeeSky(pos)) {
            // Sky light ranges from 0 to 15, so this accepts the upper six levels.
            return world.getBrightness(LightLayer.SKY, pos) >= 10;
        }
        return world.canSeeSky(pos);
    }
}
