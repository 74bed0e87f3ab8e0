/*
 * Carries the client, client world, local player, random source and a rain value that spawn
 * samplers read when picking positions.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public record EmitterContext(
        Minecraft client,
        ClientLevel world,
        LocalPlayer player,
        RandomSource random,
        float rain
) {
}
