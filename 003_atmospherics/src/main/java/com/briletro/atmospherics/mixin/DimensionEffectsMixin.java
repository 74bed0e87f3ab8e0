/*
 * Hooks the return of DimensionSpecialEffects.getSunriseColor so that
 * AtmosphericEnvironmentVisuals.getSunriseSunsetColor can recolor the sunrise and sunset glow from
 * the level and a position. The vanilla array is turned into a vector and passed in as the base,
 * and the helper's result replaces the return value only when it differs from that base.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DimensionSpecialEffects.class)
public abstract class DimensionEffectsMixin {

    @Inject(method = "getSunriseColor(FF)[F", at = @At("RETURN"), cancellable = true)
    private void atmospherics$overrideSunrise(
            float skyAngle,
            float tickDelta,
            CallbackInfoReturnable<float[]> cir
    ) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client == null ? null : client.f_91073_;
        // Without a level there is nothing to compute from, so the vanilla result stands.
        if (level == null) {
            return;
        }

        float[] original = cir.getReturnValue();
        Vec3 pos = client.f_91063_.m_109153_().m_90583_();
        // A null original becomes (1, 1, 1, 0), so the helper still gets a base, with zero alpha.
        Vector4fc base = original == null
                ? new Vector4f(1.0F, 1.0F, 1.0F, 0.0F)
                : new Vector4f(original[0], original[1], original[2], original[3]);
        Vector4fc result = AtmosphericEnvironmentVisuals.getSunriseSunsetColor(level, pos, base);

        // For a null original, a result with alpha of 0 or below keeps null rather than returning
        // an invisible array.
        if (original == null) {
            if (result.w() > 0.0F) {
                cir.setReturnValue(new float[]{result.x(), result.y(), result.z(), result.w()});
            }
            return;
        }

        // Replacing only on a componentwise difference keeps vanilla's own array when the helper
        // returns the base unchanged.
        if (original[0] != result.x()
                || original[1] != result.y()
                || original[2] != result.z()
                || original[3] != result.w()) {
            cir.setReturnValue(new float[]{result.x(), result.y(), result.z(), result.w()});
        }
    }
}
