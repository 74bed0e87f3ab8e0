/*
 * Tuning values for wind streaks: spawn chance and rain bonus, burst size, radius around an offset
 * point, height, speed, lifetime, size, alpha and two weather speeds. copy duplicates every field.
 * sanitize clamps each field into a fixed range and makes each maximum at least its minimum.
 */
package com.briletro.atmospherics.config;

import net.minecraft.util.Mth;

public final class WindStreakSettings {
    public boolean enabled = true;
    public float baseChance = 0.15f;
    public float rainBonus = 0.045f;
    public int burstMin = 1;
    public int burstMax = 1;
    public float radius = 400.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float offsetZ = 0.0f;
    public float height = 14.0f;
    public float heightSpread = 6.2f;
    public float speed = 0.25f;
    public int lifetimeMin = 60;
    public int lifetimeMax = 80;
    public float sizeMin = 0.8f;
    public float sizeMax = 3.5f;
    public float alpha = 0.7f;
    public double weatherRainSpeed = 6.8;
    public double weatherThunderSpeed = 8.6;

    public WindStreakSettings copy() {
        WindStreakSettings copy = new WindStreakSettings();
        copy.enabled = this.enabled;
        copy.baseChance = this.baseChance;
        copy.rainBonus = this.rainBonus;
        copy.burstMin = this.burstMin;
        copy.burstMax = this.burstMax;
        copy.radius = this.radius;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.offsetZ = this.offsetZ;
        copy.height = this.height;
        copy.heightSpread = this.heightSpread;
        copy.speed = this.speed;
        copy.lifetimeMin = this.lifetimeMin;
        copy.lifetimeMax = this.lifetimeMax;
        copy.sizeMin = this.sizeMin;
        copy.sizeMax = this.sizeMax;
        copy.alpha = this.alpha;
        copy.weatherRainSpeed = this.weatherRainSpeed;
        copy.weatherThunderSpeed = this.weatherThunderSpeed;
        return copy;
    }

    public void sanitize() {
        // Both chances are capped at 0.25; for example, a baseChance of 0.6 becomes 0.25.
        baseChance = Mth.clamp(baseChance, 0.0f, 0.25f);
        rainBonus = Mth.clamp(rainBonus, 0.0f, 0.25f);

        // The minimum is clamped first and then serves as the lower bound of the maximum, so
        // burstMin 5 with burstMax 2 ends as 5 and 5. Swapping these two lines would lose that
        // guarantee.
        burstMin = Mth.clamp(burstMin, 1, 8);
        burstMax = Mth.clamp(burstMax, burstMin, 8);

        // The radius may reach 1000, while the offsets stay within ±64 horizontally and ±32
        // vertically.
        radius = Mth.clamp(radius, 0.5f, 1_000.0f);
        offsetX = Mth.clamp(offsetX, -64.0f, 64.0f);
        offsetY = Mth.clamp(offsetY, -32.0f, 32.0f);
        offsetZ = Mth.clamp(offsetZ, -64.0f, 64.0f);
        height = Mth.clamp(height, 0.5f, 16.0f);
        heightSpread = Mth.clamp(heightSpread, 0.0f, 8.0f);
        speed = Mth.clamp(speed, 0.01f, 1.5f);

        // This follows the same min-before-max order: lifetimeMin 150 with lifetimeMax 100 ends
        // with both at 150.
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);

        // A sizeMin of 0.05 rises to 0.1, and sizeMax is then kept at or above it.
        sizeMin = Mth.clamp(sizeMin, 0.1f, 6.0f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 6.0f);
        alpha = Mth.clamp(alpha, 0.01f, 1.0f);

        // The thunder floor is the rain speed after clamping, so weatherRainSpeed 12 with
        // weatherThunderSpeed 9 gives a thunder speed of 12.
        weatherRainSpeed = Mth.clamp(weatherRainSpeed, 0.1, 20.0);
        weatherThunderSpeed = Mth.clamp(weatherThunderSpeed, weatherRainSpeed, 20.0);
    }
}
