/*
 * Hooks the return of DimensionSpecialEffects.getSunriseColor so that
 * AtmosphericEnvironmentVisuals can recolour the sunrise and sunset glow. The RGBA floats vanilla
 * returns are packed into one ARGB int and passed on together with the client level and the camera
 * position. When a different colour comes back, it is unpacked into the same array, which is then
 * set as the return value.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DimensionSpecialEffects.class)
public abstract class DimensionEffectsSunriseMixin {
    @Inject(method = "getSunriseColor(FF)[F", at = @At("RETURN"), cancellable = true)
    private void atmospherics$overrideSunriseColor(float skyAngle, float tickDelta, CallbackInfoReturnable<float[]> cir) {
        float[] original = cir.getReturnValue();
        // A null return means vanilla adds no glow at this sky angle; it stays null, so none is
        // added.
        if (original == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return;
        }
        ClientLevel world = client.level;
        net.minecraft.world.phys.Vec3 pos = client.gameRenderer.getMainCamera().getPosition();

        int packed = packArgb(original);
        int result = AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, packed);
        if (result == packed) {
            return; // color unchanged — keep the original
        }

        // Writes into vanilla's own array in place, with channels in RGBA order, the reverse of
        // the packed ARGB layout.
        original[0] = ((result >> 16) & 0xFF) / 255.0F; // r
        original[1] = ((result >> 8) & 0xFF) / 255.0F;  // g
        original[2] = (result & 0xFF) / 255.0F;          // b
        // The unsigned shift keeps alpha positive, e.g. 0xFF000000 gives 255 and not -1.
        original[3] = (result >>> 24) / 255.0F;          // a
        cir.setReturnValue(original);
    }

    private static int packArgb(float[] rgba) {
        // Example: 0.5 gives round(127.5) = 128; out-of-range values are clamped, so 1.2 gives
        // 306, which becomes 255.
        int r = Mth.clamp(Math.round(rgba[0] * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round(rgba[1] * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round(rgba[2] * 255.0F), 0, 255);
        int a = Mth.clamp(Math.round(rgba[3] * 255.0F), 0, 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
