/*
 * Computes a horizontal wind vector whose direction follows game time and whose strength grows
 * with height. The overloads without a rain argument read the world's rain level first. Direction
 * holds steady within each 200-tick bucket, and normalizedWind turns the same vector into a unit
 * direction.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Horizontal sandstorm wind that slowly shifts direction and strengthens with height. */
public final class DryWindField {
    private static final float BASE_STRENGTH = 0.42F;
    private static final int TRANSITION_START_Y = 50;
    private static final int TRANSITION_DISTANCE = 40;

    private DryWindField() {}

    public static Vec3 wind(ClientLevel world, double x, double y, double z) {
        return wind(world, x, y, z, world.getRainLevel(1.0F));
    }

    public static Vec3 wind(ClientLevel world, double x, double y, double z, float rain) {
        // Integer division makes the direction change in steps every 200 ticks; the sine keeps the
        // angle within ±0.6 rad of +X, e.g. bucket 4 gives sin(1.48) * 0.6 ≈ 0.60.
        long timeBucket = world.getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37D) * 0.6D;
        double multiplier = yLevelWindMultiplier(y);
        // Magnitude is 0.42 times the height multiplier, so it runs from 0.42 to 0.714, and Y is
        // always 0.
        double windX = Math.cos(dirAngle) * BASE_STRENGTH * multiplier;
        double windZ = Math.sin(dirAngle) * BASE_STRENGTH * multiplier;
        return new Vec3(windX, 0.0D, windZ);
    }

    /** Unit vector when wind is non-trivial, otherwise {@code +X}. */
    public static Vec3 normalizedWind(ClientLevel world, double x, double y, double z) {
        return normalizedWind(world, x, y, z, world.getRainLevel(1.0F));
    }

    public static Vec3 normalizedWind(ClientLevel world, double x, double y, double z, float rain) {
        Vec3 wind = wind(world, x, y, z, rain);
        // Falls back to +X when the squared length is under 1e-6, so normalize is never applied to
        // a near-zero vector.
        return wind.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : wind.normalize();
    }

    /**
     * Flat 1.0 up to y = 50, then linear up to 1.7 at y = 90 and capped there; y = 70 gives t =
     * 0.5 and a multiplier of 1.35.
     */
    public static float yLevelWindMultiplier(double y) {
        if (y <= TRANSITION_START_Y) {
            return 1.0F;
        }
        float t = (float) Math.min(1.0D, (y - TRANSITION_START_Y) / TRANSITION_DISTANCE);
        return 1.0F + t * 0.7F;
    }
}
