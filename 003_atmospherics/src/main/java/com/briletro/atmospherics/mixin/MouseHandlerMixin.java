package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.screen.AtmosphericsGuiScale;

import net.minecraft.class_312;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Converts pointer positions into the design coordinates of atmospherics screens before the
 * screen's handlers see them.
 */
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {
    /**
     * A redirect replaces the call itself, so each branch must still invoke the original method
     * exactly once.
     */
    @Redirect(
            method = "method_1611",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25402(DDI)Z")
    )
    private static boolean atmospherics$mouseClicked(class_437 screen, double x, double y, int button) {
        // Non-atmospherics screens get the raw position for clicks, releases and scrolls.
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.method_25402(x, y, button);
        }
        return screen.method_25402(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                button
        );
    }

    @Redirect(
            method = "method_1605",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25406(DDI)Z")
    )
    private static boolean atmospherics$mouseReleased(class_437 screen, double x, double y, int button) {
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.method_25406(x, y, button);
        }
        return screen.method_25406(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                button
        );
    }

    @Redirect(
            method = "method_1598",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25401(DDD)Z")
    )
    private boolean atmospherics$mouseScrolled(class_437 screen, double x, double y, double amount) {
        if (!AtmosphericsGuiScale.isAtmosphericsScreen(screen)) {
            return screen.method_25401(x, y, amount);
        }
        // Only the position is converted. The scroll amount passes through unchanged.
        return screen.method_25401(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y),
                amount
        );
    }

    @Redirect(
            method = "method_16013",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_16014(DD)V")
    )
    private static void atmospherics$mouseMoved(class_437 screen, double x, double y) {
        // There is no isAtmosphericsScreen check here, so the conversion is applied to whatever
        // screen is passed.
        screen.method_16014(
                AtmosphericsGuiScale.toDesignX(screen, x),
                AtmosphericsGuiScale.toDesignY(screen, y)
        );
    }

    /**
     * The four drag arguments are rewritten by ordinal: 0 and 1 are positions, 2 and 3 are deltas.
     * Deltas go through toDesignDelta because they are differences, not positions.
     */
    @ModifyVariable(
            method = "method_1602",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private double atmospherics$designDraggedX(double x) {
        // A ModifyVariable handler sees only its one argument, so the screen comes from
        // currentScreen().
        return AtmosphericsGuiScale.toDesignX(AtmosphericsGuiScale.currentScreen(), x);
    }

    @ModifyVariable(
            method = "method_1602",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1
    )
    private double atmospherics$designDraggedY(double y) {
        return AtmosphericsGuiScale.toDesignY(AtmosphericsGuiScale.currentScreen(), y);
    }

    @ModifyVariable(
            method = "method_1602",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 2
    )
    private double atmospherics$designDraggedDeltaX(double deltaX) {
        return AtmosphericsGuiScale.toDesignDelta(AtmosphericsGuiScale.currentScreen(), deltaX);
    }

    @ModifyVariable(
            method = "method_1602",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 3
    )
    private double atmospherics$designDraggedDeltaY(double deltaY) {
        return AtmosphericsGuiScale.toDesignDelta(AtmosphericsGuiScale.currentScreen(), deltaY);
    }
}
