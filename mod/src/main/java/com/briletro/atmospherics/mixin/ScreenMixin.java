/*
 * For screens that AtmosphericsGuiScale recognizes, replaces the width and height given to
 * Screen.init and Screen.resize with design dimensions worked out from the window's pixel size,
 * and maps mouse coordinates into the same design space before rendering. Rendering is wrapped in
 * a pushed pose matrix that translates and scales the menu, and the matrix is popped when the
 * method returns. Other screens get their arguments and rendering unchanged. Each hook repeats the
 * isAtmosphericsScreen check, so the push and pop only stay paired while that check gives the same
 * answer at the start and the end of one render call.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.screen.AtmosphericsGuiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {

    /**
     * Ordinal 0 selects the first int parameter, the width; the hooks with ordinal 1 select the
     * height.
     */
    @ModifyVariable(method = "init(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int atmospherics$designWidthOnInit(int width) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return width;
        }
        Minecraft client = Minecraft.getInstance();
        // When no client instance exists, 0 pixels are passed to designDimension.
        int pixels = client == null ? 0 : client.getWindow().getWidth();
        return AtmosphericsGuiScale.designDimension(width, pixels);
    }

    @ModifyVariable(method = "init(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int atmospherics$designHeightOnInit(int height) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return height;
        }
        Minecraft client = Minecraft.getInstance();
        int pixels = client == null ? 0 : client.getWindow().getHeight();
        return AtmosphericsGuiScale.designDimension(height, pixels);
    }

    /**
     * Resize is rewritten in the same way as init, so the layout keeps the design size when the
     * window changes size.
     */
    @ModifyVariable(method = "resize(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int atmospherics$designWidthOnResize(int width) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return width;
        }
        Minecraft client = Minecraft.getInstance();
        int pixels = client == null ? 0 : client.getWindow().getWidth();
        return AtmosphericsGuiScale.designDimension(width, pixels);
    }

    @ModifyVariable(method = "resize(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int atmospherics$designHeightOnResize(int height) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return height;
        }
        Minecraft client = Minecraft.getInstance();
        int pixels = client == null ? 0 : client.getWindow().getHeight();
        return AtmosphericsGuiScale.designDimension(height, pixels);
    }

    @ModifyVariable(
        method = "extractRenderStateWithTooltipAndSubtitles",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private int atmospherics$designMouseX(int mouseX) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return mouseX;
        }
        // The design coordinate is rounded to the nearest whole number, e.g. 12.6 becomes 13,
        // because the parameter is an int.
        return (int)Math.round(AtmosphericsGuiScale.toDesignX(screen, mouseX));
    }

    @ModifyVariable(
        method = "extractRenderStateWithTooltipAndSubtitles",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 1
    )
    private int atmospherics$designMouseY(int mouseY) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return mouseY;
        }
        return (int)Math.round(AtmosphericsGuiScale.toDesignY(screen, mouseY));
    }

    @Inject(
        method = "extractRenderStateWithTooltipAndSubtitles",
        at = @At("HEAD")
    )
    private void atmospherics$beginScaledRender(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return;
        }
        float scale = AtmosphericsGuiScale.renderScale();
        float menuScale = AtmosphericsGuiScale.menuSizeFactor();
        // Centres the narrower menu: a width of 400 with a menuScale of 0.8 gives (400 × 0.2) / 2
        // = 40.
        float offsetX = screen.width * (1.0F - menuScale) * 0.5F;
        float offsetY = AtmosphericsGuiScale.menuOffsetY(screen);
        // The pose is pushed here and popped in the RETURN hook below; without that pop the
        // transform would carry over into later drawing.
        context.pose().pushMatrix();
        // The offsets are multiplied by scale because the translation happens before the scaling;
        // with a scale of 2 and a menuScale of 0.8, an offsetX of 40 moves by 80 and then scales
        // by 1.6.
        context.pose().translate(offsetX * scale, offsetY * scale);
        context.pose().scale(scale * menuScale, scale * menuScale);
    }

    @Inject(
        method = "extractRenderStateWithTooltipAndSubtitles",
        at = @At("RETURN")
    )
    private void atmospherics$endScaledRender(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        Screen screen = (Screen)(Object)this;
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return;
        }
        context.pose().popMatrix();
    }
}
