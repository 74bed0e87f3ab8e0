/*
 * Runs the sky color returned by ClientLevel.getSkyColor through
 * AtmosphericEnvironmentVisuals.getSkyColor with the camera position. The return value is replaced
 * only when the float result differs.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientWorldSkyColorMixin {

    @Inject(
            method = "getSkyColor(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void atmospherics$overrideSkyColor(Vec3 cameraPos, float tickDelta, CallbackInfoReturnable<Vec3> cir) {
        ClientLevel world = (ClientLevel) (Object) this;
        Vec3 original = cir.getReturnValue();
        // A null return is passed through untouched.
        if (original == null) {
            return;
        }

        // The double components are narrowed to float for the helper. The comparison below narrows
        // the same way, so precision loss alone never triggers a replacement.
        Vector3fc result = AtmosphericEnvironmentVisuals.getSkyColor(
                world,
                cameraPos,
                new Vector3f((float) original.x, (float) original.y, (float) original.z)
        );

        if ((float) original.x != result.x() || (float) original.y != result.y() || (float) original.z != result.z()) {
            // The new Vec3 widens the float result back to double.
            cir.setReturnValue(new Vec3(result.x(), result.y(), result.z()));
        }
    }
}
