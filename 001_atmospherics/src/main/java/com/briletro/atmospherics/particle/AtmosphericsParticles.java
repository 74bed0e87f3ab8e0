package com.briletro.atmospherics.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's particle types under the "atmospherics" namespace and binds each type to its
 * provider.
 */
public final class AtmosphericsParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "atmospherics");
    /**
     * Static fields initialise in textual order, so PARTICLE_TYPES must stay declared above these
     * holders. Otherwise registerSimple would run against a null register.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WIND_STREAK = registerSimple("wind_streak");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STRONG_WIND_STREAK = registerSimple("strong_wind_streak");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_DUST = registerSimple("desert_dust");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_DUST_GROUND = registerSimple("desert_dust_ground");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_SANDSTORM = registerSimple("desert_sandstorm");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_SANDSTORM_GROUND = registerSimple("desert_sandstorm_ground");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_SANDSTORM_FEET = registerSimple("desert_sandstorm_feet");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_SANDSTORM_HAZE = registerSimple("desert_sandstorm_haze");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DESERT_SANDSTORM_SURFACE = registerSimple("desert_sandstorm_surface");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CAVE_FOG = registerSimple("cave_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEEP_DARK_FOG = registerSimple("deep_dark_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FOG = registerSimple("fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FOREST_FOG = registerSimple("forest_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PALE_FOG = registerSimple("pale_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLAINS_FOG = registerSimple("plains_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RAIN_FOG = registerSimple("rain_fog");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWAMP_FOG = registerSimple("swamp_fog");

    private AtmosphericsParticles() {
    }

    private static DeferredHolder<ParticleType<?>, SimpleParticleType> registerSimple(String id) {
        // false leaves these types subject to the client's normal particle limits.
        return PARTICLE_TYPES.register(id, () -> new SimpleParticleType(false) {
        });
    }

    /**
     * This must run before registration takes place. Otherwise the holders never resolve and get()
     * fails.
     */
    public static void register(IEventBus eventBus) {
        PARTICLE_TYPES.register(eventBus);
    }

    /**
     * This runs after registration, so get() on the holders resolves here. Any type left without a
     * provider here cannot be spawned on the client.
     */
    public static void registerFactories(RegisterParticleProvidersEvent event) {
        // Both streak types share one factory; the strong streak only gets the shorter lifetime,
        // 40 versus 70.
        event.registerSpriteSet(WIND_STREAK.get(), sprites -> WindStreakParticle.Factory.withLifetime(sprites, 70));
        event.registerSpriteSet(STRONG_WIND_STREAK.get(), sprites -> WindStreakParticle.Factory.withLifetime(sprites, 40));
        // All seven dust types use the same factory class and differ only in the integer and the
        // DesertDustLayer passed.
        event.registerSpriteSet(DESERT_DUST.get(), sprites -> new DesertDustParticle.Factory(sprites, 11442035, DesertDustLayer.CLEAR_TOP));
        event.registerSpriteSet(DESERT_DUST_GROUND.get(), sprites -> new DesertDustParticle.Factory(sprites, 10980976, DesertDustLayer.CLEAR_GROUND));
        event.registerSpriteSet(DESERT_SANDSTORM.get(), sprites -> new DesertDustParticle.Factory(sprites, 12033914, DesertDustLayer.STORM_TOP));
        event.registerSpriteSet(DESERT_SANDSTORM_GROUND.get(), sprites -> new DesertDustParticle.Factory(sprites, 10980976, DesertDustLayer.STORM_GROUND));
        event.registerSpriteSet(DESERT_SANDSTORM_FEET.get(), sprites -> new DesertDustParticle.Factory(sprites, 11442035, DesertDustLayer.STORM_FEET));
        event.registerSpriteSet(DESERT_SANDSTORM_HAZE.get(), sprites -> new DesertDustParticle.Factory(sprites, 12033914, DesertDustLayer.STORM_HAZE));
        event.registerSpriteSet(DESERT_SANDSTORM_SURFACE.get(), sprites -> new DesertDustParticle.Factory(sprites, 11702115, DesertDustLayer.STORM_SURFACE));
        // Each mist type binds exactly one AmbientMistProfile; the plain FOG type uses GENERIC.
        event.registerSpriteSet(CAVE_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.CAVE));
        event.registerSpriteSet(DEEP_DARK_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.DEEP_DARK));
        event.registerSpriteSet(FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.GENERIC));
        event.registerSpriteSet(FOREST_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.FOREST));
        event.registerSpriteSet(PALE_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PALE));
        event.registerSpriteSet(PLAINS_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PLAINS));
        event.registerSpriteSet(RAIN_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.RAIN));
        event.registerSpriteSet(SWAMP_FOG.get(), sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.SWAMP));
    }
}
