package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.particle.AtmosphericsParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_702;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class ParticleManagerMixin {

    /**
     * Mutable is what lets this final static field be reassigned below.
     */
    @Shadow
    @Final
    @Mutable
    private static List<class_3999> field_17820;

    /**
     * Appends the ambient mist sheet to the rendered sheet list at HEAD, once.
     */
    @Inject(
            method = "method_3049(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_765;Lnet/minecraft/class_4184;F)V",
            at = @At("HEAD")
    )
    private void atmospherics$renderAmbientMistSheet(
            class_4587 matrices,
            class_4597.class_4598 vertexConsumers,
            class_765 lightmapTextureManager,
            class_4184 camera,
            float tickDelta,
            CallbackInfo ci
    ) {
        class_3999 mistSheet = AtmosphericsParticles.ambientMistSheet();
        List<class_3999> current = field_17820;
        // Later frames return here, so the sheet is listed once. This relies on ambientMistSheet()
        // returning an equal object on every call; otherwise the list grows each frame.
        if (current.contains(mistSheet)) {
            return;
        }

        // The list is copied and the field reassigned, not appended in place, so a reader holding
        // the old list never sees it change.
        List<class_3999> next = new ArrayList<>(current.size() + 1);
        next.addAll(current);
        next.add(mistSheet);
        field_17820 = next;
    }
}
