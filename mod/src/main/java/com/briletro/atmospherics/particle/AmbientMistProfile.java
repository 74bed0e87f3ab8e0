/*
 * Holds fixed mist tuning per setting. Each constant bundles lifetime bounds, size, alpha,
 * distance limits, vertical and roll speeds, a vertical offset, a colour, a light level, an
 * exclusion radius and an alpha mode. AtmosphericsParticles.registerFactories hands one profile to
 * AmbientMistParticle.Factory for each fog particle type. The profiles only carry data and have no
 * behaviour of their own.
 */
package com.briletro.atmospherics.particle;

enum AmbientMistProfile {
    /**
     * Arguments follow the field order below. CAVE writes its colour in decimal and the others
     * write it in hex, but all of them pass the same value.
     */
    CAVE(100, 180, 4.0F, 0.35F, 20.0F, 5.0F, 7.5F, 0.001F, 0.001F, 0.0F, 16777215, 5, 3, AmbientMistProfile.AlphaMode.RADIAL),
    DEEP_DARK(100, 140, 3.5F, 1.0F, 25.0F, 10.0F, 10.0F, 0.001F, 0.001F, -10.0F, 0xFFFFFF, 15, 3, AmbientMistProfile.AlphaMode.CAPPED_DISTANCE),
    GENERIC(120, 120, 3.0F, 0.25F, 15.0F, 1.0F, 1.0F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 0, 3, AmbientMistProfile.AlphaMode.PLAYER_FIELD_15),
    FOREST(100, 180, 4.0F, 0.35F, 25.0F, 5.0F, 10.0F, 0.001F, 0.001F, -1.0F, 0xFFFFFF, 1, 3, AmbientMistProfile.AlphaMode.RADIAL),
    PALE(120, 120, 5.0F, 1.0F, 20.0F, 1.0F, 9.0F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 1, 3, AmbientMistProfile.AlphaMode.CAPPED_DISTANCE),
    PLAINS(100, 180, 4.5F, 0.25F, 25.0F, 5.0F, 10.0F, 0.001F, 0.001F, -1.0F, 0xFFFFFF, 1, 3, AmbientMistProfile.AlphaMode.RADIAL),
    /**
     * RAIN is the only profile with a negative verticalSpeed. It also has its own rollSpeed and
     * the only exclusionRadius above 3.
     */
    RAIN(120, 120, 7.5F, 0.2F, 20.0F, 1.0F, 1.0F, -0.035F, 0.0015F, 0.0F, 0xFFFFFF, 10, 4, AmbientMistProfile.AlphaMode.PLAYER_FIELD_20),
    SWAMP(100, 180, 5.0F, 0.5F, 20.0F, 5.0F, 7.5F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 1, 3, AmbientMistProfile.AlphaMode.RADIAL);

    /**
     * GENERIC, PALE and RAIN set minLifetime equal to maxLifetime, so their lifetime bounds leave
     * no range.
     */
    final int minLifetime;
    final int maxLifetime;
    final float size;
    final float alpha;
    final float maxDistance;
    final float nearDistance;
    final float nearRange;
    final float verticalSpeed;
    final float rollSpeed;
    final float offsetY;
    final int color;
    final int lightLevel;
    final int exclusionRadius;
    final AmbientMistProfile.AlphaMode alphaMode;

    private AmbientMistProfile(
            int minLifetime,
            int maxLifetime,
            float size,
            float alpha,
            float maxDistance,
            float nearDistance,
            float nearRange,
            float verticalSpeed,
            float rollSpeed,
            float offsetY,
            int color,
            int lightLevel,
            int exclusionRadius,
            AmbientMistProfile.AlphaMode alphaMode
    ) {
        this.minLifetime = minLifetime;
        this.maxLifetime = maxLifetime;
        this.size = size;
        this.alpha = alpha;
        this.maxDistance = maxDistance;
        this.nearDistance = nearDistance;
        this.nearRange = nearRange;
        this.verticalSpeed = verticalSpeed;
        this.rollSpeed = rollSpeed;
        this.offsetY = offsetY;
        this.color = color;
        this.lightLevel = lightLevel;
        this.exclusionRadius = exclusionRadius;
        this.alphaMode = alphaMode;
    }

    /**
     * A tag stored on each profile and read by whatever consumes alphaMode. RADIAL is used by
     * CAVE, FOREST, PLAINS and SWAMP, and CAPPED_DISTANCE by DEEP_DARK and PALE. The two
     * PLAYER_FIELD values each belong to one profile.
     */
    enum AlphaMode {
        RADIAL,
        CAPPED_DISTANCE,
        PLAYER_FIELD_15,
        PLAYER_FIELD_20;
    }
}
