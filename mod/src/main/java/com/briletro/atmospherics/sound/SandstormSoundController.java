package com.briletro.atmospherics.sound;

import com.briletro.atmospherics.util.DryStormBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Loops the sandstorm sound while the player stands in a dry-storm biome in rain or thunder, the
 * same place and weather in which the sandstorm particles spawn.
 */
public final class SandstormSoundController {
    private static SoundInstance loop;

    private SandstormSoundController() {
    }

    /**
     * Called once per client tick. The loop starts when the storm begins (or if the sound engine
     * dropped it) and stops in clear weather, in another biome or without a world.
     */
    public static void tick(Minecraft client) {
        if (client == null) {
            return;
        }
        // Only the player's own block decides the biome, and rain above 0.001 counts as storm,
        // as for the sandstorm particles.
        boolean storm = client.level != null && client.player != null
                && client.level.getRainLevel(1.0F) > 0.001F
                && DryStormBiomes.isAt(client.level, client.player.blockPosition());
        if (storm) {
            if (loop == null || !client.getSoundManager().isActive(loop)) {
                // Relative at the origin with no attenuation: the storm sounds all around the
                // listener.
                loop = new SimpleSoundInstance(AtmosphericsSounds.SANDSTORM.location(), SoundSource.WEATHER, 1.0F, 1.0F,
                        SoundInstance.createUnseededRandom(), true, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
                client.getSoundManager().play(loop);
            }
        } else if (loop != null) {
            client.getSoundManager().stop(loop);
            loop = null;
        }
    }
}
