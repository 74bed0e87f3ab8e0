package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.particle.AtmosphericsParticleSheets;
import com.briletro.atmospherics.particle.AtmosphericsParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class ParticleManagerMixin {

    /**
     * Mutable is what lets this final static field be reassigned below.
     */
    @Shadow
    @Final
    @Mutable
    private static List<ParticleRenderType> RENDER_ORDER;

    /**
     * Appends the ambient mist sheet and the desert dust sheet to the rendered sheet list at HEAD,
     * once each.
     */
    @Inject(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/client/Camera;F)V",
            at = @At("HEAD")
    )
    private void atmospherics$renderAmbientMistSheet(
            PoseStack matrices,
            MultiBufferSource.BufferSource vertexConsumers,
            LightTexture lightmapTextureManager,
            Camera camera,
            float tickDelta,
            CallbackInfo ci
    ) {
        atmospherics$addSheet(AtmosphericsParticles.ambientMistSheet());
        atmospherics$addSheet(AtmosphericsParticleSheets.TRANSLUCENT);
    }

    private static void atmospherics$addSheet(ParticleRenderType sheet) {
        List<ParticleRenderType> current = RENDER_ORDER;
        // Later frames return here, so the sheet is listed once. This relies on each sheet being
        // an equal object on every call; otherwise the list grows each frame.
        if (current.contains(sheet)) {
            return;
        }

        // The list is copied and the field reassigned, not appended in place, so a reader holding
        // the old list never sees it change.
        List<ParticleRenderType> next = new ArrayList<>(current.size() + 1);
        next.addAll(current);
        next.add(sheet);
        RENDER_ORDER = next;
    }
}
