/*
 * Seven named dust layers, split into clear and storm groups.
 */
package com.briletro.atmospherics.particle;

public enum DesertDustLayer {
    CLEAR_TOP,
    CLEAR_GROUND,
    STORM_TOP,
    STORM_GROUND,
    STORM_FEET,
    STORM_HAZE,
    STORM_SURFACE
}
