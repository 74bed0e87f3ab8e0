package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.util.ARGB;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the sky disc's color conversion so that the alpha channel carries a horizon radius
 * derived from the configured sky radius. The RGB components are kept unchanged.
 */
@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {
    /**
     * Replaces only the ARGB-to-vector conversion inside renderSkyDisc(int). RGB passes through,
     * and alpha is overwritten with a horizon radius.
     */
    @Redirect(
            method = "renderSkyDisc(I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/ARGB;vector4fFromARGB32(I)Lorg/joml/Vector4f;"
            )
    )
    private Vector4f ambientfog$skyColorModulator(int color) {
        Vector4f base = ARGB.vector4fFromARGB32(color);
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.sky == null) {
            return base;
        }
        // Sanitized before skyRadius is read.
        cfg.sky.sanitize();
        // Maps skyRadius to 1 + (r - 1) * 0.75, clamped to [1, 4]. So r = 1 gives 1.0, r = 3 gives
        // 2.5, r = 5 or more gives 4.0, and r below 1 gives 1.0.
        float horizonRadius = (float) Math.max(1.0D, Math.min(4.0D, 1.0D + (cfg.sky.skyRadius - 1.0D) * 0.75D));
        return new Vector4f(base.x(), base.y(), base.z(), horizonRadius);
    }
}
