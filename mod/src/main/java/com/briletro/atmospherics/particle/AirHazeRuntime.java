package com.briletro.atmospherics.particle;

/**
 * Generation counter of the air haze. Each mist particle keeps the generation it was created
 * under and removes itself once reload() has moved it on.
 */
public final class AirHazeRuntime {
    private static int generation;

    private AirHazeRuntime() {
    }

    public static int generation() {
        return generation;
    }

    /** Called after the haze settings change, so live mist particles give way to new ones. */
    public static void reload() {
        generation++;
    }
}
