// Stand-in of Minecraft's SoundEvent (not the real game): the id of a sound that can be played.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
