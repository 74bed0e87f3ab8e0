// Stand-in of Minecraft's BuiltInRegistries (not the real game): the game's fixed registries the mod
// registers into.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("particle_type")));

    private BuiltInRegistries() {
    }
}
