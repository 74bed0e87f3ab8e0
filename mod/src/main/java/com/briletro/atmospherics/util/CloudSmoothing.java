/*
 * Holds mutable static state for two RGB colour triples. Each triple has a flag marking whether it
 * is set and a nanosecond timestamp, and nothing in this class updates them.
 */
package com.briletro.atmospherics.util;

public final class CloudSmoothing {
    public static boolean hasSmooth;
    public static float smoothR;
    public static float smoothG;
    public static float smoothB;
    public static long smoothLastNanos;
    public static boolean hasFogTintSmooth;
    public static float fogTintR;
    public static float fogTintG;
    public static float fogTintB;
    public static long fogTintLastNanos;

    private CloudSmoothing() {}
}
