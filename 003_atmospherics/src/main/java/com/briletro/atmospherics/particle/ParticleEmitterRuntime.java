/*
 * Per-tick driver for particle emitters: it skips when the client is null, m_91104_ is true, or
 * the level, f_91074_, f_91063_ or its camera is missing. Otherwise it builds one EmitterContext
 * and ticks each emitter in the fixed list.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class ParticleEmitterRuntime {
    private static final List<ParticleEmitter> ALWAYS_EMITTERS = List.of(new AmbientMistEmitter());

    private ParticleEmitterRuntime() {
    }

    public static void tick(Minecraft client) {
        if (client == null || client.m_91104_()) {
            return;
        }
        ClientLevel level = client.f_91073_;
        LocalPlayer player = client.f_91074_;
        if (level == null || player == null || client.f_91063_ == null || client.f_91063_.m_109153_() == null) {
            return;
        }

        RandomSource random = level.m_213780_();
        // Rain strength from m_46722_(1.0F), passed through m_14036_ with bounds 0 and 1 before
        // any emitter sees it.
        float rain = Mth.m_14036_(level.m_46722_(1.0F), 0.0F, 1.0F);
        EmitterContext context = new EmitterContext(client, level, player, random, rain);
        for (ParticleEmitter emitter : ALWAYS_EMITTERS) {
            emitter.tick(context);
        }
    }
}
