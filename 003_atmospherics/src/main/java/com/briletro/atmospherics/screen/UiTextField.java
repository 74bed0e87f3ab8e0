package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Edit box that draws its own frame, background and top shadow strip, and can shift its text right
 * to centre it.
 */
public class UiTextField extends EditBox {
    private final Font renderer;
    /**
     * Centring is on by default and only applies when the text is narrower than the box.
     */
    private boolean centered = true;

    public UiTextField(Font textRenderer, Component narratable) {
        super(textRenderer, 0, 0, 150, 20, narratable);
        this.renderer = textRenderer;
        // Vanilla border is turned off; the border is drawn in m_87963_
        this.m_94182_(false);
    }

    public UiTextField(Font textRenderer, int width, int height, Component narratable) {
        super(textRenderer, 0, 0, width, height, narratable);
        this.renderer = textRenderer;
        this.m_94182_(false);
    }

    public UiTextField(Font textRenderer, int x, int y, int width, int height, Component narratable) {
        super(textRenderer, x, y, width, height, narratable);
        this.renderer = textRenderer;
        this.m_94182_(false);
    }

    public UiTextField(Font textRenderer, int x, int y, int width, int height, EditBox original, Component narratable) {
        super(textRenderer, x, y, width, height, original, narratable);
        this.renderer = textRenderer;
        this.m_94182_(false);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public boolean isCentered() {
        return centered;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are refused without reaching super while f_93624_ is false.
        if (!this.f_93624_)
            return false;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_94144_(String text) {
        // While m_93696_() is true, text passed in here is dropped and the current value stays.
        if (this.m_93696_())
            return;
        super.m_94144_(text);
    }

    @Override
    public void m_87963_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        if (!this.m_94213_())
            return;

        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.m_5711_();
        int h = this.m_93694_();

        int borderColor = this.m_93696_() ? 0xFF4B4B6B : 0xFF1A1A1A;
        if (this.m_93696_()) {
            borderColor = 0xFF5A31C0;
        }
        int bgColor = 0xFF313233;
        // Shadow height is a sixth of the box height but never less than 1 px: h = 20 gives 3, h =
        // 5 gives 1.
        int innerShadow = Math.max(1, h / 6);

        // Order matters: the frame colour fills the whole area first, then background and shadow
        // cover the inside, leaving a 1 px frame that the four strips below paint again.
        context.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, borderColor);
        context.m_280509_(x, y, x + w, y + h, bgColor);
        context.m_280509_(x, y, x + w, y + innerShadow, 0xFF222223);

        context.m_280509_(x - 1, y - 1, x + w + 1, y, borderColor);
        context.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, borderColor);
        context.m_280509_(x - 1, y - 1, x, y + h + 1, borderColor);
        context.m_280509_(x + w, y - 1, x + w + 1, y + h + 1, borderColor);

        // The two pushes must be matched by the two pops below. The combined offset is (shift, 4);
        // the unshifted path gets no vertical offset at all.
        int shift = this.centered ? centeredShift() : 0;
        if (shift != 0) {
            context.m_280168_().m_85836_();
            context.m_280168_().m_85837_(shift, 2, 0);
            context.m_280168_().m_85836_();
            context.m_280168_().m_85837_(0, 2, 0);
            super.m_87963_(context, mouseX, mouseY, delta);
            context.m_280168_().m_85849_();
            context.m_280168_().m_85849_();
        } else {
            super.m_87963_(context, mouseX, mouseY, delta);
        }

        // When m_142518_() is false, a translucent fill covers the whole box, frame included.
        if (!this.m_142518_()) {
            context.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0x6E313233);
        }
    }

    /**
     * Half of the spare width, rounded down: box 150, text 51 gives 49. Text as wide as the box or
     * wider gives 0.
     */
    private int centeredShift() {
        int textWidth = this.renderer.m_92895_(this.m_94155_());
        if (textWidth >= this.m_5711_()) {
            return 0;
        }
        return (this.m_5711_() - textWidth) / 2;
    }
}
