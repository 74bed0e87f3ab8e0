/*
 * An EditBox that draws its own frame and background instead of the vanilla border. Every
 * constructor turns the vanilla border off and keeps the Font for measuring text.
 * extractWidgetRenderState fills the frame, background and a darker top band, then lets EditBox
 * draw inside a translated pose that is shifted right to center the value when centered is set.
 * Clicks are ignored while the field is hidden, and setValue is ignored while it is focused, so
 * text typed while focused is not replaced by setValue calls.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class UiTextField extends EditBox {
    /**
     * Used by centeredShift to measure the pixel width of the current value.
     */
    private final Font renderer;
    /**
     * Defaults to true, so text is centered unless setCentered(false) is called.
     */
    private boolean centered = true;

    public UiTextField(Font textRenderer, Component narratable) {
        super(textRenderer, 0, 0, 150, 20, narratable);
        this.renderer = textRenderer;
        // Vanilla border is turned off; the border is drawn in extractWidgetRenderState
        this.setBordered(false);
    }

    public UiTextField(Font textRenderer, int width, int height, Component narratable) {
        super(textRenderer, 0, 0, width, height, narratable);
        this.renderer = textRenderer;
        this.setBordered(false);
    }

    public UiTextField(Font textRenderer, int x, int y, int width, int height, Component narratable) {
        super(textRenderer, x, y, width, height, narratable);
        this.renderer = textRenderer;
        this.setBordered(false);
    }

    public UiTextField(Font textRenderer, int x, int y, int width, int height, EditBox original, Component narratable) {
        super(textRenderer, x, y, width, height, original, narratable);
        this.renderer = textRenderer;
        this.setBordered(false);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public boolean isCentered() {
        return centered;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are refused without reaching super while visible is false.
        if (!this.visible)
            return false;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void setValue(String text) {
        // While isFocused() is true, text passed in here is dropped and the current value stays.
        if (this.isFocused())
            return;
        super.setValue(text);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // A hidden field draws nothing, not even its frame.
        if (!this.isVisible())
            return;

        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();

        // The next branch always replaces the focused colour, so focused boxes end up 0xFF5A31C0
        // and unfocused ones 0xFF1A1A1A.
        int borderColor = this.isFocused() ? 0xFF4B4B6B : 0xFF1A1A1A;
        if (this.isFocused()) {
            borderColor = 0xFF5A31C0;
        }
        int bgColor = 0xFF313233;
        // The top band is a sixth of the height and at least 1 px: h = 20 gives 3 px, and h = 5
        // gives 1 px.
        int innerShadow = Math.max(1, h / 6);

        // The frame reaches 1 px beyond the widget bounds on every side, and the background fill
        // then paints over the inside.
        context.fill(x - 1, y - 1, x + w + 1, y + h + 1, borderColor);
        context.fill(x, y, x + w, y + h, bgColor);
        context.fill(x, y, x + w, y + innerShadow, 0xFF222223);

        // These four strips repaint the top, bottom, left and right 1 px edges of the frame.
        context.fill(x - 1, y - 1, x + w + 1, y, borderColor);
        context.fill(x - 1, y + h, x + w + 1, y + h + 1, borderColor);
        context.fill(x - 1, y - 1, x, y + h + 1, borderColor);
        context.fill(x + w, y - 1, x + w + 1, y + h + 1, borderColor);

        // The two pushes must be matched by the two pops below. The combined offset is (shift, 4);
        // the unshifted path gets the same 4 px vertical offset.
        int shift = this.centered ? centeredShift() : 0;
        if (shift != 0) {
            context.pose().pushMatrix();
            context.pose().translate(shift, 2);
            context.pose().pushMatrix();
            context.pose().translate(0, 2);
            super.extractWidgetRenderState(context, mouseX, mouseY, delta);
            context.pose().popMatrix();
            context.pose().popMatrix();
        } else {
            context.pose().pushMatrix();
            context.pose().translate(0, 4);
            super.extractWidgetRenderState(context, mouseX, mouseY, delta);
            context.pose().popMatrix();
        }

        // When isActive() is false, a translucent fill covers the whole box, frame included.
        if (!this.isActive()) {
            context.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x6E313233);
        }
    }

    /**
     * Returns half the spare width. With width 150 and text 50 px wide, this gives (150 - 50) / 2
     * = 50. Text as wide as the box or wider gives 0, so it starts at the left edge.
     */
    private int centeredShift() {
        int textWidth = this.renderer.width(this.getValue());
        if (textWidth >= this.getWidth()) {
            return 0;
        }
        return (this.getWidth() - textWidth) / 2;
    }
}
