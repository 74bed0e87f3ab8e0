/*
 * Cancels the class_919 method_4034 call before it draws anything, but only when the client
 * world's method_8546 check is true and DryStormBiomes.isAt reports a match at the method_24515
 * position of client.field_1724; in every other case the original method runs unchanged.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.DryStormBiomes;

import net.minecraft.class_1538;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_919.class)
public abstract class LightningEntityRendererMixin {
    @Inject(
            method = "method_4034(Lnet/minecraft/class_1538;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void atmospherics$hideDryStormLightning(
            class_1538 entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        class_310 client = class_310.method_1551();
        class_638 world = client == null ? null : client.field_1687;
        // With no client, no loaded world or no field_1724 there is no position to test, so
        // drawing goes ahead as normal.
        if (world == null || client.field_1724 == null) {
            return;
        }

        if (!world.method_8546() || !DryStormBiomes.isAt(world, client.field_1724.method_24515())) {
            return;
        }

        // Cancelling at HEAD skips the whole call for this entity, and the check runs again on
        // every call.
        ci.cancel();
    }
}
