/*
 * Declares the mod's particle types and sets them up in two ordered steps. Each static field is
 * built by registerSimple, which also records it under its path in an insertion-ordered map.
 * register then adds every recorded type to the particle type registry under the "atmospherics"
 * namespace. registerFactories binds a client provider to each type. Wind streaks use
 * WindStreakParticle with fixed lifetimes, desert types use DesertDustParticle with a colour and a
 * layer, and fog types use AmbientMistParticle with a profile.
 */
package com.briletro.atmospherics.particle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class AtmosphericsParticles {
    /**
     * Insertion order makes register add types in field declaration order. Keys are paths, so a
     * repeated id would replace the earlier entry, and that type would never reach the registry.
     */
    private static final Map<String, SimpleParticleType> PARTICLE_TYPES = new LinkedHashMap<>();
    /**
     * Static fields initialise in textual order, so PARTICLE_TYPES must stay declared above these
     * fields. Otherwise registerSimple would run against a null map.
     */
    public static final SimpleParticleType WIND_STREAK = registerSimple("wind_streak");
    public static final SimpleParticleType STRONG_WIND_STREAK = registerSimple("strong_wind_streak");
    public static final SimpleParticleType DESERT_DUST = registerSimple("desert_dust");
    public static final SimpleParticleType DESERT_DUST_GROUND = registerSimple("desert_dust_ground");
    public static final SimpleParticleType DESERT_SANDSTORM = registerSimple("desert_sandstorm");
    public static final SimpleParticleType DESERT_SANDSTORM_GROUND = registerSimple("desert_sandstorm_ground");
    public static final SimpleParticleType DESERT_SANDSTORM_FEET = registerSimple("desert_sandstorm_feet");
    public static final SimpleParticleType DESERT_SANDSTORM_HAZE = registerSimple("desert_sandstorm_haze");
    public static final SimpleParticleType DESERT_SANDSTORM_SURFACE = registerSimple("desert_sandstorm_surface");
    public static final SimpleParticleType CAVE_FOG = registerSimple("cave_fog");
    public static final SimpleParticleType DEEP_DARK_FOG = registerSimple("deep_dark_fog");
    public static final SimpleParticleType FOG = registerSimple("fog");
    public static final SimpleParticleType FOREST_FOG = registerSimple("forest_fog");
    public static final SimpleParticleType PALE_FOG = registerSimple("pale_fog");
    public static final SimpleParticleType PLAINS_FOG = registerSimple("plains_fog");
    public static final SimpleParticleType RAIN_FOG = registerSimple("rain_fog");
    public static final SimpleParticleType SWAMP_FOG = registerSimple("swamp_fog");

    private AtmosphericsParticles() {
    }

    /**
     * Only builds and records the type without touching any registry. The fields therefore exist
     * before register runs.
     */
    private static SimpleParticleType registerSimple(String id) {
        SimpleParticleType type = new SimpleParticleType(false) {
        };
        PARTICLE_TYPES.put(id, type);
        return type;
    }

    /**
     * This must run before registerFactories. Otherwise the types are missing from the particle
     * type registry when their providers are bound.
     */
    public static void register() {
        // Each path becomes an id such as atmospherics:wind_streak, built from the map key rather
        // than the field name.
        PARTICLE_TYPES.forEach((id, type) -> Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", id), type));
    }

    /**
     * This runs after registration. Any type left without a provider here cannot be spawned on the
     * client.
     */
    public static void registerFactories() {
        // Both streak types share one particle class and differ only in lifetime: 70 for the
        // normal streak and 40 for the strong one.
        ParticleFactoryRegistry.getInstance().register(WIND_STREAK, sprites -> WindStreakParticle.Factory.withLifetime(sprites, 70));
        ParticleFactoryRegistry.getInstance().register(STRONG_WIND_STREAK, sprites -> WindStreakParticle.Factory.withLifetime(sprites, 40));
        // Desert colours are shared between layers. DESERT_DUST and DESERT_SANDSTORM_FEET use one
        // colour, both ground layers use another, DESERT_SANDSTORM and DESERT_SANDSTORM_HAZE use a
        // third, and only DESERT_SANDSTORM_SURFACE has its own.
        ParticleFactoryRegistry.getInstance().register(DESERT_DUST, sprites -> new DesertDustParticle.Factory(sprites, 11442035, DesertDustLayer.CLEAR_TOP));
        ParticleFactoryRegistry.getInstance().register(DESERT_DUST_GROUND, sprites -> new DesertDustParticle.Factory(sprites, 10980976, DesertDustLayer.CLEAR_GROUND));
        ParticleFactoryRegistry.getInstance().register(DESERT_SANDSTORM, sprites -> new DesertDustParticle.Factory(sprites, 12033914, DesertDustLayer.STORM_TOP));
        ParticleFactoryRegistry.getInstance().register(DESERT_SANDSTORM_GROUND, sprites -> new DesertDustParticle.Factory(sprites, 10980976, DesertDustLayer.STORM_GROUND));
        ParticleFactoryRegistry.getInstance().register(DESERT_SANDSTORM_FEET, sprites -> new DesertDustParticle.Factory(sprites, 11442035, DesertDustLayer.STORM_FEET));
        ParticleFactoryRegistry.getInstance().register(DESERT_SANDSTORM_HAZE, sprites -> new DesertDustParticle.Factory(sprites, 12033914, DesertDustLayer.STORM_HAZE));
        ParticleFactoryRegistry.getInstance().register(DESERT_SANDSTORM_SURFACE, sprites -> new DesertDustParticle.Factory(sprites, 11702115, DesertDustLayer.STORM_SURFACE));
        // Each fog type maps to exactly one AmbientMistProfile. FOG uses GENERIC, the only pairing
        // whose names differ.
        ParticleFactoryRegistry.getInstance().register(CAVE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.CAVE));
        ParticleFactoryRegistry.getInstance().register(DEEP_DARK_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.DEEP_DARK));
        ParticleFactoryRegistry.getInstance().register(FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.GENERIC));
        ParticleFactoryRegistry.getInstance().register(FOREST_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.FOREST));
        ParticleFactoryRegistry.getInstance().register(PALE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PALE));
        ParticleFactoryRegistry.getInstance().register(PLAINS_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PLAINS));
        ParticleFactoryRegistry.getInstance().register(RAIN_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.RAIN));
        ParticleFactoryRegistry.getInstance().register(SWAMP_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.SWAMP));
    }

    /**
     * The render type of the mist particles, for callers outside this package.
     */
    public static ParticleRenderType ambientMistSheet() {
        return AtmosphericsParticleSheets.ADDITIVE_TRANSLUCENT;
    }
}
