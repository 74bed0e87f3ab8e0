// Stand-in of Minecraft's ParticleOptions (not the real game): what a level is asked to add.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
