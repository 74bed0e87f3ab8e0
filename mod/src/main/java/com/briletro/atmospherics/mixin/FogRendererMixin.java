/*
 * Before FogRenderer.updateBuffer uses the fog data, multiplies the sky fog end distance by the
 * square of the configured sky radius; a missing config, sky section or fog data leaves the data
 * unchanged.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {

    @Inject(
        method = "updateBuffer(Lnet/minecraft/client/renderer/fog/FogData;)V",
        at = @At("HEAD")
    )
    private void ambientfog$applySkyRadius(FogData fogData, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.sky == null || fogData == null) return;

        // Run on every call, so the radius is read only after clamping.
        cfg.sky.sanitize();
        // A radius of 1 or less, or a skyEnd that is not positive (a NaN included), leaves the
        // value alone; a radius of 2 with a skyEnd of 100 gives 400.
        if (cfg.sky.skyRadius <= 1.0f || !(fogData.skyEnd > 0.0f)) return;

        fogData.skyEnd *= cfg.sky.skyRadius * cfg.sky.skyRadius;
    }
}
