/*
 * Declares eight mist particle types and connects each to an AmbientMistParticle.Factory with its
 * own AmbientMistProfile. register must be given the mod event bus so the DeferredRegister adds
 * the types under the atmospherics namespace, and registerFactories handles
 * RegisterParticleProvidersEvent by wrapping each type's sprite set in a factory. Both methods use
 * the same static type instances, and ambientMistSheet exposes the particles' shared render type.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class AtmosphericsParticles {
    /**
     * Holds the entries below until register hands it the bus.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "atmospherics");

    public static final SimpleParticleType CAVE_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType DEEP_DARK_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType FOG = new SimpleParticleType(false);
    public static final SimpleParticleType FOREST_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType PALE_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType PLAINS_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType RAIN_FOG = new SimpleParticleType(false);
    public static final SimpleParticleType SWAMP_FOG = new SimpleParticleType(false);

    private AtmosphericsParticles() {
    }

    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register("cave_fog", () -> CAVE_FOG);
        PARTICLE_TYPES.register("deep_dark_fog", () -> DEEP_DARK_FOG);
        PARTICLE_TYPES.register("fog", () -> FOG);
        PARTICLE_TYPES.register("forest_fog", () -> FOREST_FOG);
        PARTICLE_TYPES.register("pale_fog", () -> PALE_FOG);
        PARTICLE_TYPES.register("plains_fog", () -> PLAINS_FOG);
        PARTICLE_TYPES.register("rain_fog", () -> RAIN_FOG);
        PARTICLE_TYPES.register("swamp_fog", () -> SWAMP_FOG);
        // Attaching to the bus comes after all entries are added; the supplier lambdas return the
        // existing static instances rather than new ones.
        PARTICLE_TYPES.register(modBus);
    }

    public static void registerFactories(RegisterParticleProvidersEvent event) {
        // Profiles follow the type names except FOG, which uses AmbientMistProfile.GENERIC; each
        // factory receives the sprite set of its own type.
        event.registerSpriteSet(CAVE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.CAVE));
        event.registerSpriteSet(DEEP_DARK_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.DEEP_DARK));
        event.registerSpriteSet(FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.GENERIC));
        event.registerSpriteSet(FOREST_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.FOREST));
        event.registerSpriteSet(PALE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PALE));
        event.registerSpriteSet(PLAINS_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PLAINS));
        event.registerSpriteSet(RAIN_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.RAIN));
        event.registerSpriteSet(SWAMP_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.SWAMP));
    }

    /**
     * Gives other packages the render type, whose field has package access.
     */
    public static ParticleRenderType ambientMistSheet() {
        return AmbientMistParticle.ADDITIVE_TRANSLUCENT_LAYER;
    }
}
