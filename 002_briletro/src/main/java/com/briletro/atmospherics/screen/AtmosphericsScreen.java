/*
 * Routes mouse clicks, drags, releases and key presses through overridable atmospherics$ hooks
 * before the vanilla Screen handling. The Screen overrides are final, so subclasses change input
 * only by overriding a hook. When a hook returns true the event is consumed and super is never
 * called; when it returns false the event goes on to the vanilla handler. Two helpers render a
 * tooltip from a single component or from a list.
 */
package com.briletro.atmospherics.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AtmosphericsScreen extends Screen {
    protected AtmosphericsScreen(Component title) {
        super(title);
    }

    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hook runs first, so a true return keeps the click from reaching the widgets.
        if (atmospherics$mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public final boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    @Override
    public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (atmospherics$mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public final boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only keyCode reaches the hook; scanCode and modifiers go only to super, so a hook has to
        // read modifier state another way.
        if (atmospherics$keyPressed(keyCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean atmospherics$keyPressed(int keyCode) {
        return false;
    }

    public void atmospherics$renderTooltip(GuiGraphics context, Font font, Component tooltip, int mouseX, int mouseY) {
        // Wraps the single component in a one-element list for the list-based tooltip call.
        context.renderComponentTooltip(font, java.util.List.of(tooltip), mouseX, mouseY);
    }

    public void atmospherics$renderTooltip(GuiGraphics context, Font font, java.util.List<Component> tooltip, int mouseX, int mouseY) {
        context.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }
}
