package com.briletro.atmospherics.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Slider drawn as a track via KeiStyle. It serves both the narrow inline sliders and the
 * full width key rows.
 *
 * Key rows: setKeyRow(title) and setKeyRow(title, subtitle), setRowValueText, setRowBleed,
 * and setRowTrackHeight(8..20). applySubtitle fills the subtitle from the localized key.desc
 * first, then from the parenthetical part of the label.
 * The locked state follows the real active flag, and on rows hover is scoped to the track band.
 */
public abstract class UiSlider extends AbstractSliderButton {

    /** Frame height of a key row. */
    public static final int ROW_HEIGHT = 45;

    private Component rowTitle;
    private Component rowSubtitle;
    private boolean rowMode;
    private boolean drawValueText = true;
    private int rowBleedL;
    private int rowBleedR;
    private int rowTrackHeight = 20;          // track height in key row mode (clamped 8..20)
    // The mouse position from the most recent render pass. Tracking it here lets the hover
    // check correctly decide whether this slider is the one actually under the cursor.
    private int hoverMouseX;
    private int hoverMouseY;
    private boolean dragActive;               // mouse is currently held down on this slider

    public UiSlider(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClicked) {
        super.onClick(event, doubleClicked);
        // Keeps isHovered() true while the button is held, even if the cursor leaves the track.
        dragActive = true;
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        super.onRelease(event);
        dragActive = false;
    }

    private boolean overTrack(double mouseX, double mouseY) {
        if (!rowMode) {
            return true;
        }
        int x = getX() - rowBleedL;
        // Must match the track drawn by extractRowRenderState: x from rowX+15 to the row's right
        // edge minus 15, y from +24 to +24+rowTrackHeight. Example: x=100, width 200, bleed 10/10
        // gives a band of 105..294.
        return mouseX >= x + 15 && mouseX < x + getWidth() + rowBleedL + rowBleedR - 15
                && mouseY >= getY() + 24 && mouseY < getY() + 24 + rowTrackHeight;
    }

    // Hover scoped to the track band so a neighbouring row with the cursor on top wins.
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(mouseX, mouseY) && overTrack(mouseX, mouseY);
    }

    /**
     * Hover scoped to the track band, measured with the mouse position of the last render pass.
     * While dragging the highlight stays on regardless of the cursor position.
     */
    @Override
    public boolean isHovered() {
        if (!super.isHovered()) {
            return false;
        }
        // Only reached when the base hover check already passed, so a drag never lights a slider
        // the base class considers unhovered.
        if (dragActive) {
            return true;    // focused drag keeps the highlight on
        }
        // Outside a drag, the highlight needs the cursor inside the widget bounds and also inside
        // the track band.
        return overTrack(hoverMouseX, hoverMouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Hidden sliders take no clicks.
        if (!visible) {
            return false;
        }
        return super.mouseClicked(click, doubled);
    }

    /** Turn the slider into a key row (title plus the underlying live slider). */
    public UiSlider setKeyRow(Component title) {
        return setKeyRow(title, null);
    }

    /** Key row with an optional second line (range or explanation). */
    public UiSlider setKeyRow(Component title, Component subtitle) {
        this.rowTitle = title;
        this.rowSubtitle = subtitle;
        this.rowMode = true;
        return this;
    }

    public UiSlider setRowValueText(boolean draw) {
        this.drawValueText = draw;
        return this;
    }

    /** Extend the row frame and its track left/right beyond the widget bounds. */
    public UiSlider setRowBleed(int left, int right) {
        this.rowBleedL = left;
        this.rowBleedR = right;
        return this;
    }

    /** Smaller track height for smaller sliders, clamped to 8..20. */
    public UiSlider setRowTrackHeight(int height) {
        // Example: 4 becomes 8, and 30 becomes 20.
        this.rowTrackHeight = Math.max(8, Math.min(20, height));
        return this;
    }

    /**
     * Turn the slider into a key row with a secondary explanation line. Looks up "the translation
     * key + .desc"; if missing, falls back to the part in the label's trailing parentheses
     * (like Near (chunks)/Time (-1..1)). The row title is reset, so it is taken from the message.
     */
    public static void applySubtitle(UiSlider slider, String baseKey) {
        // The null title makes the row split its title off the message on every render.
        slider.setKeyRow(null, subtitleFor(baseKey));
    }

    /** Localized ".desc" text if present, otherwise the range read off the label. */
    private static Component subtitleFor(String baseKey) {
        if (baseKey == null) {
            return null;
        }
        String descKey = baseKey + ".desc";
        String desc = Component.translatable(descKey).getString();
        // An untranslated key comes back as the key itself, so equality means no .desc entry
        // exists.
        if (!desc.equals(descKey) && !desc.isBlank()) {
            return Component.literal(desc);
        }
        return rangeSubtitle(baseKey);
    }

    /** Reads the trailing unit range (e.g. "(chunks)") off the label itself, if it has one. */
    private static Component rangeSubtitle(String baseKey) {
        if (baseKey == null) {
            return null;
        }
        String s = Component.translatable(baseKey).getString();
        int li = s.lastIndexOf('(');
        // The '(' must follow a space and must not be the first character. "Near (chunks)"
        // qualifies; "(chunks)" and "Near(chunks)" give no subtitle.
        if (li <= 0 || s.charAt(li - 1) != ' ') {
            return null;
        }
        int ri = s.indexOf(')', li);
        if (ri <= li) {
            return null;
        }
        // Everything from the '(' onward is kept. "Time (-1..1)" yields "(-1..1)".
        return Component.literal(s.substring(li).trim());
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Stored before the row branch so that isHovered() in both drawing paths measures this
        // pass's cursor.
        hoverMouseX = mouseX;
        hoverMouseY = mouseY;
        if (rowMode) {
            extractRowRenderState(context);
            return;
        }
        KeiStyle.drawSliderTrack(context, getX(), getY(), getWidth(), getHeight(), (float) this.value, isHovered());
        Component label = getMessage();
        if (label != null && !label.getString().isEmpty()) {
            int centerX = getX() + getWidth() / 2;
            // A 20 px height gives y+5. Short sliders keep at least 3 px from the top.
            int centerY = getY() + Math.max(3, (getHeight() - 9) / 2);
            UiStyle.drawScaledCenteredText(context, Minecraft.getInstance().font, label, centerX, centerY, 0xFFFFFFFF, 0.9f);
        }
        handleCursor(context);
    }

    /**
     * The frame carries the title, subtitle and value; the track sits below them.
     * Inactive sliders are drawn greyed out.
     */
    private void extractRowRenderState(GuiGraphicsExtractor context) {
        Font font = Minecraft.getInstance().font;
        int rowX = getX() - rowBleedL;
        int rowY = getY();
        int rowWidth = getWidth() + rowBleedL + rowBleedR;
        int rowHeight = ROW_HEIGHT;
        boolean locked = !isActive();    // matches the real active flag exactly

        if (locked) {
            // Locked rows: flat dark fill with darker top and bottom lines.
            context.fill(rowX + 1, rowY, rowX + rowWidth - 1, rowY + rowHeight, 0xFF313233);
            context.fill(rowX + 1, rowY, rowX + rowWidth - 1, rowY + 1, 0xFF191919);
            context.fill(rowX + 1, rowY + rowHeight - 1, rowX + rowWidth - 1, rowY + rowHeight, 0xFF191919);
        } else {
            UiStyle.drawRowBackground(context, rowX + 1, rowY, rowWidth - 2, rowHeight);
        }

        // Split the "Label: value" message into a left title and a right aligned value.
        String full = getMessage() != null ? getMessage().getString() : "";
        // The last ": " splits the message, so "Fog: Near: 4" gives the title "Fog: Near" and the
        // value "4".
        int colon = full.lastIndexOf(": ");
        String value = colon >= 0 ? full.substring(colon + 2).trim() : "";
        Component title = rowTitle != null ? rowTitle : Component.literal(colon >= 0 ? full.substring(0, colon) : full);

        int textX = rowX + 15;              // inset from the frame edge
        int rightEdge = rowX + rowWidth - 15;
        boolean hasValue = drawValueText && !value.isEmpty();
        if (title != null && !title.getString().isBlank()) {
            int maxWidth = rightEdge - textX;
            if (hasValue) {
                maxWidth -= font.width(value) + 8;                        // keep clear of the value
            } else if (!drawValueText) {
                // This 62 px reserve must stay equal to the one in subReserve below.
                maxWidth -= 62;                                           // keep clear of the labelled track
            }
            // Clamped because a wide value can push maxWidth below zero.
            String fitted = font.plainSubstrByWidth(title.getString(), Math.max(0, maxWidth));
            UiStyle.drawText(context, font, Component.literal(fitted), textX, rowY + 5, locked ? 0xFF6E6F72 : 0xFFEBEBEB);
        }
        if (rowSubtitle != null && !rowSubtitle.getString().isBlank()) {
            int subReserve = hasValue ? font.width(value) + 8 : (drawValueText ? 0 : 62);
            int subMaxWidth = rightEdge - textX - subReserve;
            String fittedSub = rowSubtitle.getString();
            float subScale = 0.9f;
            // At least 1 so the ratio below never divides by zero.
            int natural = Math.max(1, font.width(fittedSub));
            if (natural > subMaxWidth) {
                // Shrink first (down to 0.6), cut only when that is still too wide.
                subScale = Math.max(0.6f, (float) subMaxWidth / natural);
                if (natural * subScale > subMaxWidth) {
                    // The cut is measured in unscaled pixels, so the room is divided by the scale.
                    // 100 / 0.6 keeps about 166 px of text.
                    fittedSub = font.plainSubstrByWidth(fittedSub, Math.max(1, (int) (subMaxWidth / subScale)));
                }
            }
            UiStyle.drawScaledText(context, font, Component.literal(fittedSub), textX, rowY + 16, locked ? 0xFF5A5B5E : 0xFF8F8F92, subScale);
        }
        if (hasValue) {
            int valueX = rightEdge - font.width(value);
            UiStyle.drawText(context, font, Component.literal(value), valueX, rowY + 5, locked ? 0xFF6E6F72 : 0xFFE0C080);
        }

        // Locked rows never show the hover highlight, even during a drag.
        KeiStyle.drawSliderTrack(context, rowX + 15, rowY + 24, rowWidth - 30, rowTrackHeight, (float) this.value, !locked && isHovered());
        handleCursor(context);
    }
}
