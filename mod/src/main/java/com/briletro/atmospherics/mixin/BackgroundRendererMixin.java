/*
 * Adjusts FogRenderer's fog color and fog distances after vanilla has computed them, taking the
 * new values from AtmosphericEnvironmentVisuals. The setupColor hook rewrites the shared static
 * fog color fields, then pushes them as the shader fog color with alpha 0.999 and as the clear
 * color. The levelFogColor hook re-sends that color with the same alpha. The setupFog hook handles
 * underwater fog, sky fog stretched by the configured sky radius, and terrain fog outside fluids.
 * A NaN from the helper means vanilla's values stay.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class BackgroundRendererMixin {
    @Unique
    private static final float ATMOSPHERICS_SKY_DISC_RADIUS = 512.0F;
    /**
     * Shared by both color hooks, so each shader fog color set here carries the same alpha.
     */
    @Unique
    private static final float ATMOSPHERICS_FOG_ALPHA = 0.999F;

    /**
     * Shadowed static color that vanilla fills in setupColor; assigning it here changes what later
     * FogRenderer code reads.
     */
    @Shadow
    private static float fogRed;

    @Shadow
    private static float fogGreen;

    @Shadow
    private static float fogBlue;

    @Inject(
            method = "setupColor(Lnet/minecraft/client/Camera;FLnet/minecraft/client/multiplayer/ClientLevel;IF)V",
            at = @At("TAIL")
    )
    private static void atmospherics$overrideFogColor(
            Camera camera,
            float tickDelta,
            ClientLevel world,
            int viewDistance,
            float skyDarkness,
            CallbackInfo ci
    ) {
        if (world == null) {
            return;
        }

        // Fluid fog, blindness and darkness keep their vanilla colors.
        if (camera.getFluidInCamera() != FogType.NONE) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client == null ? null : client.player;
        if (player != null && (player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS))) {
            return;
        }

        Vector3fc result = AtmosphericEnvironmentVisuals.getFogColor(
                world,
                camera.position(),
                new Vector3f(fogRed, fogGreen, fogBlue)
        );

        if (result.x() != fogRed || result.y() != fogGreen || result.z() != fogBlue) {
            fogRed = result.x();
            fogGreen = result.y();
            fogBlue = result.z();
        }

        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, ATMOSPHERICS_FOG_ALPHA);
        // Clear with the fog color and zero alpha.
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    @Inject(
            method = "levelFogColor",
            at = @At("TAIL")
    )
    private static void atmospherics$keepFogAlphaBelowOne(CallbackInfo ci) {
        // Keep the alpha lane of the shader fog color slightly below one.
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, ATMOSPHERICS_FOG_ALPHA);
    }

    @Inject(
            method = "setupFog(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/FogRenderer$FogMode;FZF)V",
            at = @At("TAIL")
    )
    private static void atmospherics$overrideFogDistance(
            Camera camera,
            FogRenderer.FogMode fogType,
            float viewDistance,
            boolean thickFog,
            float tickDelta,
            CallbackInfo ci
    ) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (level == null) {
            return;
        }

        FogType sub = camera.getFluidInCamera();
        if (sub == FogType.WATER) {
            // Passing NaN as the fallback lets a NaN return mean that no underwater override
            // applies, and vanilla's distances stay.
            float start = AtmosphericEnvironmentVisuals.getUnderwaterFogStart(level, camera.position(), Float.NaN);
            if (!Float.isNaN(start)) {
                float end = AtmosphericEnvironmentVisuals.getUnderwaterFogEnd(level, camera.position(), Float.NaN);
                Entity focused = camera.getEntity();
                if (focused instanceof LocalPlayer player) {
                    // The end is scaled by player.getWaterVision(), floored at 0.25. Example: end 96
                    // with a factor of 0.1 becomes 24.
                    end *= Math.max(0.25F, player.getWaterVision());
                    // Biomes tagged with closer water fog cut a further 15%, so 24 becomes 20.4.
                    if (player.level().getBiome(player.blockPosition()).is(BiomeTags.HAS_CLOSER_WATER_FOG)) {
                        end *= 0.85F;
                    }
                }

                // An end beyond the view distance is clamped to it and drawn as a cylinder;
                // otherwise a sphere is used. For example, end 200 with a view distance of 192
                // becomes 192.
                if (end > viewDistance) {
                    end = viewDistance;
                    RenderSystem.setShaderFogShape(FogShape.CYLINDER);
                } else {
                    RenderSystem.setShaderFogShape(FogShape.SPHERE);
                }

                RenderSystem.setShaderFogStart(start);
                RenderSystem.setShaderFogEnd(end);
            }
            return;
        }

        // Sky fog returns here, so the terrain branch below never runs for it.
        if (fogType == FogRenderer.FogMode.FOG_SKY) {
            FogConfig cfg = com.briletro.atmospherics.AtmosphericsClient.getConfig();
            if (cfg != null && cfg.sky != null) {
                cfg.sky.sanitize();
                if (cfg.sky.skyRadius > 1.0F) {
                    float end = RenderSystem.getShaderFogEnd();
                    if (end > 0.0F) {
                        // The end grows with the square of skyRadius and is capped at 512. End 100
                        // with radius 1.5 gives 225, while radius 3 gives 900, which is capped to
                        // 512. A radius of 1 or less, or an end of 0 or less, keeps vanilla's end.
                        float stretched = end * cfg.sky.skyRadius * cfg.sky.skyRadius;
                        RenderSystem.setShaderFogEnd(Math.min(stretched, ATMOSPHERICS_SKY_DISC_RADIUS));
                    }
                }
            }
            return;
        }

        // Terrain fog changes only with no fluid at the camera, and blindness or darkness keep
        // vanilla fog.
        if (fogType == FogRenderer.FogMode.FOG_TERRAIN && sub == FogType.NONE) {
            LocalPlayer player = client.player;
            if (player != null && (player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS))) {
                return;
            }

            float start = AtmosphericEnvironmentVisuals.getFogStart(level, camera.position(), Float.NaN);
            // The end is queried only when a start is given, and then both are set together.
            if (!Float.isNaN(start)) {
                float end = AtmosphericEnvironmentVisuals.getFogEnd(level, camera.position(), Float.NaN);
                RenderSystem.setShaderFogStart(start);
                RenderSystem.setShaderFogEnd(end);
            }
        }
    }
}
