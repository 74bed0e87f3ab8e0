// Stand-in of Minecraft's BiomeSpecialEffects (not the real game): a biome's colours.
package net.minecraft.world.level.biome;

/**
 * Holds three packed RGB colours fixed at construction.
 */
public final class BiomeSpecialEffects {
    private final int fogColor;
    private final int skyColor;
    private final int waterColor;

    public BiomeSpecialEffects(int fogColor, int skyColor, int waterColor) {
        this.fogColor = fogColor;
        this.skyColor = skyColor;
        this.waterColor = waterColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
