/*
 * Sends mouse and key events through overridable atmospherics$ hooks before the standard Screen
 * handling. Each Screen entry point here is final and calls its hook first. A hook that returns
 * true consumes the event, while the default false passes it on to the superclass. Subclasses such
 * as AbstractConfigScreen override only the hooks. The tooltip helpers draw one line or a list of
 * lines through GuiGraphics.renderComponentTooltip.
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
		if (atmospherics$mouseClicked(mouseX, mouseY, button)) return true;
		return super.mouseClicked(mouseX, mouseY, button);
	}

	public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
		return false;
	}

	@Override
	public final boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
		return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return false;
	}

	@Override
	public final boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (atmospherics$mouseReleased(mouseX, mouseY, button)) return true;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
		return false;
	}

	@Override
	public final boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Only the key code reaches the hook; the scan code and modifiers go only to the
		// superclass.
		if (atmospherics$keyPressed(keyCode)) return true;
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	public boolean atmospherics$keyPressed(int keyCode) {
		return false;
	}

	public void atmospherics$renderTooltip(GuiGraphics context, Font font, Component text, int x, int y) {
		context.renderComponentTooltip(font, List.of(text), x, y);
	}

	public void atmospherics$renderTooltip(GuiGraphics context, Font font, List<Component> lines, int x, int y) {
		context.renderComponentTooltip(font, lines, x, y);
	}
}
