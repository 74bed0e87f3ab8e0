/*
 * Static drawing helpers for the config screens: translucent panels with accent borders, a panel
 * sized around the visible widgets, a scaled header with an underline and an optional subtitle,
 * text with a hard one-pixel shadow, and a pulsing outline around hovered widgets. drawAutoPanel
 * measures the widgets and returns the PanelBounds that drawPanelHeader then places its title
 * against. The header lands on top of the panel only when it is drawn after it in the same frame.
 * mainTabsAnchorY gives screens one shared vertical anchor for their top row.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class UiStyle {
    private static final int PANEL_BG = 0xCC07090D;
    private static final int EDGE_DARK = 0xFFCC6D1D;
    private static final int EDGE_MAIN = 0xFFE68A2A;
    private static final int EDGE_LIGHT = 0xFFFFB347;
    private static final int TEXT_SHADOW_COLOR = 0xFF000000;
    /**
     * Extra height that drawAutoPanel adds above the widget box to leave room for the header
     * title.
     */
    private static final int HEADER_SLOT_HEIGHT = 14;
    private static final float HEADER_TITLE_SCALE = 1.35F;
    private static final int MAIN_FIXED_HEIGHT = 296;
    private static final int MAIN_SAVED_COLORS_Y = 82;
    private static final int MAIN_SAVED_COLOR_SIZE = 12;

    private UiStyle() {
    }

    public static void drawScreenBackdrop(GuiGraphics context, int width, int height) {
    }

    /**
     * The fill end coordinates are exclusive, so the one-pixel border sits just inside the w by h
     * rectangle.
     */
    public static void drawPanel(GuiGraphics context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;
        context.fill(x, y, x2, y2, PANEL_BG);
        context.fill(x, y, x2, y + 1, EDGE_MAIN);
        context.fill(x, y2 - 1, x2, y2, EDGE_MAIN);
        context.fill(x, y, x + 1, y2, EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, EDGE_MAIN);

        // Accent segments on top/bottom edges.
        int seg = Math.max(24, w / 4);
        // Accent marks sit near the quarter points, e.g. w=200 gives seg=50, so the marks span
        // x+46..x+58, x+94..x+110 and x+142..x+158; for w under 96, seg stays 24 and the marks
        // stay at fixed offsets from x.
        context.fill(x + seg - 4, y, x + seg + 8, y + 1, EDGE_DARK);
        context.fill(x + seg * 2 - 6, y, x + seg * 2 + 10, y + 1, EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y, x + seg * 3 + 8, y + 1, EDGE_DARK);

        context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, EDGE_DARK);
        context.fill(x + seg * 2 - 6, y2 - 1, x + seg * 2 + 10, y2, EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y2 - 1, x + seg * 3 + 8, y2, EDGE_DARK);

        // Corner accents.
        context.fill(x - 2, y - 2, x + 2, y + 2, EDGE_LIGHT);
        context.fill(x2 - 2, y - 2, x2 + 2, y + 2, EDGE_LIGHT);
        context.fill(x - 2, y2 - 2, x + 2, y2 + 2, EDGE_LIGHT);
        context.fill(x2 - 2, y2 - 2, x2 + 2, y2 + 2, EDGE_LIGHT);
        // Each corner first gets a 4x4 light square centred on it, then its inner 2x2 is painted
        // over with the translucent panel colour so the corner reads as a ring.
        context.fill(x - 1, y - 1, x + 1, y + 1, PANEL_BG);
        context.fill(x2 - 1, y - 1, x2 + 1, y + 1, PANEL_BG);
        context.fill(x - 1, y2 - 1, x + 1, y2 + 1, PANEL_BG);
        context.fill(x2 - 1, y2 - 1, x2 + 1, y2 + 1, PANEL_BG);
    }

    /**
     * Only visible AbstractWidget children count toward the box. Example: widgets spanning x
     * 100..300 and y 50..150 with padding 8 and minW 300 give panelW 216, which widens by 42 on
     * each side to x 50 and width 300; panelY is 28 and panelH is 130.
     */
    public static PanelBounds drawAutoPanel(GuiGraphics context, Iterable<?> children, int padding, int minW, int minH) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (Object child : children) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                minX = Math.min(minX, widget.getX());
                minY = Math.min(minY, widget.getY());
                maxX = Math.max(maxX, widget.getX() + widget.getWidth());
                maxY = Math.max(maxY, widget.getY() + widget.getHeight());
            }
        }
        // No visible widget updated the sentinels, so nothing is drawn and callers receive null.
        if (minX == Integer.MAX_VALUE) {
            return null;
        }
        int panelX = minX - padding;
        int panelY = minY - padding - HEADER_SLOT_HEIGHT;
        int panelW = (maxX - minX) + padding * 2;
        int panelH = (maxY - minY) + padding * 2 + HEADER_SLOT_HEIGHT;
        if (panelW < minW) {
            // Integer halving keeps the panel centred; when the shortfall is odd, the extra pixel
            // ends up on the right.
            int extra = (minW - panelW) / 2;
            panelX -= extra;
            panelW = minW;
        }
        // Only the bottom edge moves here, so the header slot at the top stays in place.
        if (panelH < minH) {
            panelH = minH;
        }
        drawPanel(context, panelX, panelY, panelW, panelH);
        return new PanelBounds(panelX, panelY, panelW, panelH);
    }

    public static void drawPanelHeader(GuiGraphics context, Font textRenderer, PanelBounds bounds, Component title, Component subtitle) {
        drawPanelHeader(context, textRenderer, bounds, title, subtitle, 0xFFE0E0E0);
    }

    /**
     * Returns without drawing for null bounds, which drawAutoPanel yields when no widget is
     * visible. The title is drawn at 1.35x, 7 pixels below the panel top, and the subtitle at
     * top+23 only when its text is not blank.
     */
    public static void drawPanelHeader(GuiGraphics context, Font textRenderer, PanelBounds bounds, Component title, Component subtitle, int subtitleColor) {
        if (bounds == null || textRenderer == null || title == null) {
            return;
        }
        int centerX = bounds.x() + bounds.width() / 2;
        int titleY = bounds.y() + 7;
        drawScaledCenteredTextWithShadow(context, textRenderer, title, centerX, titleY, 0xFFF2F2F2, HEADER_TITLE_SCALE);
        // Widths come back from the font in unscaled units, so they are scaled to match the drawn
        // title, e.g. 40 becomes 54.
        int titleWidth = Math.round(textRenderer.width(title) * HEADER_TITLE_SCALE);
        int barY = titleY + Math.round(textRenderer.lineHeight * HEADER_TITLE_SCALE) + 1;
        // Splitting as w/2 on the left and (w+1)/2 on the right keeps odd widths whole, e.g. 55
        // gives 27 and 28.
        context.fill(centerX - titleWidth / 2, barY, centerX + (titleWidth + 1) / 2, barY + 1, EDGE_MAIN);
        if (subtitle != null && !subtitle.getString().isBlank()) {
            drawCenteredTextWithShadow(context, textRenderer, subtitle, centerX, bounds.y() + 23, subtitleColor);
        }
    }

    /**
     * The pose scale multiplies every coordinate, so the anchor is divided by scale first; the
     * text width is already in unscaled units. Example: centerX 200, scale 1.35 and width 40 give
     * drawX = round(148.15 - 20) = 128, which spans about 172.8..226.8 on screen, centred near
     * 200.
     */
    public static void drawScaledCenteredTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int centerX, int y, int color, float scale) {
        if (scale <= 1.0F) {
            drawCenteredTextWithShadow(context, textRenderer, text, centerX, y, color);
            return;
        }
        int drawX = Math.round((centerX / scale) - textRenderer.width(text) / 2.0F);
        int drawY = Math.round(y / scale);
        // Pushing and popping limits the scale to this one string.
        context.pose().pushPose();
        context.pose().scale(scale, scale, 1.0F);
        drawTextWithShadow(context, textRenderer, text, drawX, drawY, color);
        context.pose().popPose();
    }

    public static void drawCenteredTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int centerX, int y, int color) {
        int x = centerX - textRenderer.width(text) / 2;
        drawTextWithShadow(context, textRenderer, text, x, y, color);
    }

    /**
     * The shadow is drawn first in opaque black at +1,+1 and the text goes over it; the font's own
     * shadow flag is left off.
     */
    public static void drawTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int x, int y, int color) {
        context.drawString(textRenderer, text, x + 1, y + 1, TEXT_SHADOW_COLOR, false);
        context.drawString(textRenderer, text, x, y, color, false);
    }

    public static void drawTextWithShadow(GuiGraphics context, Font textRenderer, FormattedCharSequence text, int x, int y, int color) {
        context.drawString(textRenderer, text, x + 1, y + 1, TEXT_SHADOW_COLOR, false);
        context.drawString(textRenderer, text, x, y, color, false);
    }

    /**
     * Each wrapped line moves down by the font's line height; text that splits into no lines draws
     * nothing.
     */
    public static void drawWrappedTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int x, int y, int maxWidth, int color) {
        int lineY = y;
        for (FormattedCharSequence line : textRenderer.split(text, maxWidth)) {
            drawTextWithShadow(context, textRenderer, line, x, lineY, color);
            lineY += textRenderer.lineHeight;
        }
    }

    /**
     * Each visible widget under the mouse gets a one-pixel outline inside its bounds, so
     * overlapping hovered widgets are each outlined.
     */
    public static void drawWidgetHighlights(GuiGraphics context, Iterable<?> children, int mouseX, int mouseY) {
        int hoverColor = animatedHoverColor();
        for (Object child : children) {
            if (!(child instanceof AbstractWidget widget) || !widget.visible) {
                continue;
            }
            if (!widget.isMouseOver(mouseX, mouseY)) {
                continue;
            }
            int x = widget.getX();
            int y = widget.getY();
            int x2 = x + widget.getWidth();
            int y2 = y + widget.getHeight();
            context.fill(x, y, x2, y + 1, hoverColor);
            context.fill(x, y2 - 1, x2, y2, hoverColor);
            context.fill(x, y, x + 1, y2, hoverColor);
            context.fill(x2 - 1, y, x2, y2, hoverColor);
        }
    }

    /**
     * Checks the plain string so that a title already shown in brackets is not wrapped twice; null
     * yields an empty component.
     */
    public static Component bracketTitle(Component title) {
        if (title == null) {
            return Component.empty();
        }
        String raw = title.getString();
        if (raw.startsWith("[") && raw.endsWith("]")) {
            return title;
        }
        return Component.literal("[").append(title.copy()).append("]");
    }

    /**
     * Example: height 480 gives available 180, pickerSize 130, previewHeight 130 and layoutTop 27,
     * so the anchor is 75. For height 360, layoutTop would be -18 and clamps to 10, giving 58.
     */
    public static int mainTabsAnchorY(int screenHeight) {
        int available = Math.max(84, screenHeight - 300);
        int pickerSize = Math.max(84, Math.min(130, available));
        int previewHeight = Math.max(pickerSize, 100);
        int layoutTop = Math.max(10, (screenHeight - (MAIN_FIXED_HEIGHT + previewHeight)) / 2);
        int previewY = layoutTop;
        return previewY + 48;
    }

    /**
     * One full pulse takes 2π·280 ≈ 1759 ms; blend swings between 0 and 1.
     */
    private static int animatedHoverColor() {
        double t = System.currentTimeMillis() / 280.0;
        double blend = (Math.sin(t) + 1.0) * 0.5;
        return mixColor(EDGE_MAIN, EDGE_LIGHT, blend);
    }

    /**
     * Interpolates each of the four 8-bit channels linearly, alpha included, after t is clamped to
     * 0..1.
     */
    private static int mixColor(int a, int b, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;

        int oa = (int) Math.round(aa + (ba - aa) * t);
        int or = (int) Math.round(ar + (br - ar) * t);
        int og = (int) Math.round(ag + (bg - ag) * t);
        int ob = (int) Math.round(ab + (bb - ab) * t);

        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    public record PanelBounds(int x, int y, int width, int height) {
    }
}
