/*
 * Converts the mouse coordinates that MouseHandler passes to screens into the design coordinates
 * computed by AtmosphericsGuiScale. The click, release and scroll redirects first ask
 * isAtmosphericsScreen, and any other screen gets the original values. The move redirect converts
 * the values for every screen, so any per-screen choice there rests on toDesignX and toDesignY.
 * The drag path has no screen argument to work from. It rewrites the first four double parameters
 * of lambda$onMove$11 at its head using currentScreen(), with positions going through toDesignX
 * and toDesignY and motion deltas through toDesignDelta.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.screen.AtmosphericsGuiScale;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    /**
     * This redirect replaces only the mouseClicked call inside lambda$onPress$0; the button code
     * passes through unchanged.
     */
    @Redirect(
            method = "lambda$onPress$0",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;mouseClicked(DDI)Z")
    )
    private static boolean atmospherics$mouseClicked(Screen screen, double x, double y, int button) {
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.mouseClicked(x, y, button);
        }
        return screen.mouseClicked(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                button
        );
    }

    /**
     * This mirrors the click redirect for mouseReleased in lambda$onPress$1, so a press and its
     * release are tested in the same coordinate space.
     */
    @Redirect(
            method = "lambda$onPress$1",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;mouseReleased(DDI)Z")
    )
    private static boolean atmospherics$mouseReleased(Screen screen, double x, double y, int button) {
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.mouseReleased(x, y, button);
        }
        return screen.mouseReleased(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                button
        );
    }

    /**
     * The target onScroll is an instance method rather than a static lambda, so this handler is
     * non-static. The scroll amount is passed on without scaling.
     */
    @Redirect(
            method = "onScroll",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;mouseScrolled(DDD)Z")
    )
    private boolean atmospherics$mouseScrolled(Screen screen, double x, double y, double amount) {
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.mouseScrolled(x, y, amount);
        }
        return screen.mouseScrolled(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                amount
        );
    }

    @Redirect(
            method = "lambda$onMove$10",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;mouseMoved(DD)V")
    )
    private static void atmospherics$mouseMoved(Screen screen, double x, double y) {
        // There is no isAtmosphericsScreen guard here, unlike click, release and scroll.
        screen.mouseMoved(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y)
        );
    }

    /**
     * Ordinals 0 to 3 pick the lambda's first four double parameters in order (x, y, deltaX,
     * deltaY). Each handler replaces one of them at HEAD, before the body reads it.
     */
    @ModifyVariable(
            method = "lambda$onMove$11",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private double atmospherics$designDraggedX(double x) {
        return AtmosphericsGuiScale.toDesignX(AtmosphericsGuiScale.currentScreen(), x);
    }

    @ModifyVariable(
            method = "lambda$onMove$11",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1
    )
    private double atmospherics$designDraggedY(double y) {
        return AtmosphericsGuiScale.toDesignY(AtmosphericsGuiScale.currentScreen(), y);
    }

    @ModifyVariable(
            method = "lambda$onMove$11",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 2
    )
    private double atmospherics$designDraggedDeltaX(double deltaX) {
        // Deltas go through toDesignDelta rather than the X or Y position converters, and the same
        // converter handles deltaY below.
        return AtmosphericsGuiScale.toDesignDelta(AtmosphericsGuiScale.currentScreen(), deltaX);
    }

    @ModifyVariable(
            method = "lambda$onMove$11",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 3
    )
    private double atmospherics$designDraggedDeltaY(double deltaY) {
        return AtmosphericsGuiScale.toDesignDelta(AtmosphericsGuiScale.currentScreen(), deltaY);
    }
}
