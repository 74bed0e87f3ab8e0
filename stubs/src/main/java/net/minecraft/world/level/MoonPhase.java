// Stand-in of Minecraft's MoonPhase (not the real game): the eight phases, one a day.
package net.minecraft.world.level;

public enum MoonPhase {
    FULL_MOON,
    WANING_GIBBOUS,
    THIRD_QUARTER,
    WANING_CRESCENT,
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS;

    /** The phase of a day count. */
    public static MoonPhase ofDay(long day) {
        return values()[(int) Math.floorMod(day, 8L)];
    }
}
