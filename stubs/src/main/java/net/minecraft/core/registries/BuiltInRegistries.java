// Stand-in of Minecraft's BuiltInRegistries (not the real game): the game's fixed registries the mod
// registers into or looks up.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("particle_type")));
    public static final Registry<SoundEvent> SOUND_EVENT =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("sound_event")));
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("entity_type")));

    static {
        // As the game's bootstrap does, the entity types are registered before anything looks one up.
        Registry.register(ENTITY_TYPE, Identifier.withDefaultNamespace("falling_block"), EntityType.FALLING_BLOCK);
    }

    private BuiltInRegistries() {
    }
}
