// Stand-in of Minecraft's AbstractSliderButton (not the real game): a slider whose value runs 0..1
// across its width (4 pixels in from each side); clicking or dragging sets it from the pointer, and
// the left/right arrow keys step it. A change calls applyValue, and every set calls updateMessage.
package net.minecraft.client.gui.components;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A slider drawn from plain fills, whose value is set from the pointer or stepped by the arrow
 * keys.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public String hostValue() {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            setValue(value + step / (width - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double next) {
        double old = value;
        value = Mth.clamp(next, 0.0, 1.0);
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    /**
     * Solid fills stand in here for the sprites the real slider blits.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, isHoveredOrFocused() ? 0xFF6C6C6C : 0xFF4C4C4C);
        int handleX = getX() + (int) (value * (width - 8));
        graphics.fill(handleX, getY(), handleX + 8, getY() + height, active ? 0xFFC6C6C6 : 0xFF8B8B8B);
        Component message = getMessage();
        if (message != null) {
            var font = Minecraft.getInstance().font;
            graphics.text(font, message, getX() + (width - font.width(message)) / 2, getY() + (height - 8) / 2,
                    active ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
    }
}
