// Stand-in of Minecraft's SoundInstance (not the real game): one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    boolean isLooping();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
