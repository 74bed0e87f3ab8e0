package com.briletro.atmospherics.sound;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Registers the mod's sound events under the "atmospherics" namespace. Each id is named in
 * assets/atmospherics/sounds.json.
 */
public final class AtmosphericsSounds {
    private static final Identifier SANDSTORM_ID = Identifier.fromNamespaceAndPath("atmospherics", "sandstorm");
    public static final SoundEvent SANDSTORM = SoundEvent.createVariableRangeEvent(SANDSTORM_ID);

    private AtmosphericsSounds() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.SOUND_EVENT, SANDSTORM_ID, SANDSTORM);
    }
}
