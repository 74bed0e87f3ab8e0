/*
 * Hooks the start of class_919's method_4034 and cancels that call when a level and field_1724
 * both exist, level.method_8546() is true, and DryStormBiomes.isAt matches field_1724's
 * method_24515 position.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.DryStormBiomes;

import net.minecraft.class_10041;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_919.class)
public abstract class LightningEntityRendererMixin {
   // Skips rendering lightning during a thunderstorm when the player stands in a dry-storm biome.
   @Inject(method = "method_4034", at = @At("HEAD"), cancellable = true)
   private void atmospherics$hideDryStormLightning(class_10041 state, class_4587 matrices, class_11659 queue, class_12075 cameraState, CallbackInfo ci) {
      class_310 mc = class_310.method_1551();
      // A null mc leaves level null, so the check below short-circuits before mc.field_1724 is
      // read.
      class_638 level = mc == null ? null : mc.field_1687;
      if (level != null && mc.field_1724 != null) {
         if (level.method_8546()) {
            if (DryStormBiomes.isAt(level, mc.field_1724.method_24515())) {
               // Cancelling at HEAD skips the whole original body for this call only, and each
               // later call is checked again.
               ci.cancel();
            }
         }
      }
   }
}
