// Stand-in of Minecraft's SoundSource (not the real game): the volume category of a sound.
package net.minecraft.sounds;

public enum SoundSource {
    WEATHER,
    BLOCKS,
    AMBIENT
}
