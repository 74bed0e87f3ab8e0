// Stand-in of Minecraft's Biome (not the real game): its temperature, rain and colours.
package net.minecraft.world.level.biome;

/**
 * Holds a temperature, rain flag and colours fixed at construction.
 */
public final class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;
    private final BiomeSpecialEffects effects;

    public Biome(float temperature, boolean hasPrecipitation, BiomeSpecialEffects effects) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
        this.effects = effects;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return effects;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }
}
