/*
 * Collects static drawing helpers for the mod's screens: a colour palette, spacing constants,
 * panel and row painters, text helpers that draw offset shadows, and layout math for the main
 * screen. There are two parallel sets of overloads, one taking GuiGraphicsExtractor and one taking
 * GuiGraphics, each with its own panel colours, so callers use the set that matches their render
 * context. Panels are built only from axis-aligned fill rectangles, and later fills paint over
 * earlier ones, so the order of fills inside each method decides the final look. A typical call
 * sizes a panel with drawAutoPanel or fixedPanelBounds, then passes the returned PanelBounds to
 * drawPanelHeader. No instance state is kept; the only values that change over time are the
 * pulsing hover colours.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Cannot be instantiated; every member is static.
 */
public final class UiStyle {
    /**
     * Rectangle in screen pixels returned by the panel sizers. x and y are the top-left corner
     * including the header slot, and headers are placed relative to that y.
     */
    public record PanelBounds(int x, int y, int width, int height) {}

    /**
     * Font resource in the mod's namespace; withTenFont wraps it in a FontDescription.Resource so
     * a component renders in that font.
     */
    private static final Identifier TEN_FONT =
            Identifier.fromNamespaceAndPath("atmospherics", "minecraft_ten");

    private static final int PANEL_BG = 0xFF48494B;
    private static final int EDGE_DARK = 0xFF1A1A1A;
    private static final int EDGE_MAIN = 0xFF1A1A1A;
    private static final int EDGE_LIGHT = 0xFF5A5B5E;
    private static final int TEXT_SHADOW_COLOR = 0x40000000;

    /**
     * Text colours are ARGB ints with alpha in the top byte, which is the same layout mixColor
     * assumes when it splits channels.
     */
    public static final int TEXT_PRIMARY = 0xFFF2F2F2;
    public static final int TEXT_SECONDARY = 0xFFD8D8D8;
    public static final int TEXT_MUTED = 0xFFAAAAAA;
    public static final int ACCENT_ORANGE = 0xFFFFA43A;
    public static final int ACCENT_GOLD = 0xFFFFD37A;

    /**
     * A row pitch of 24 with 20-pixel buttons leaves 4 pixels between rows when buttons are
     * stacked at that pitch.
     */
    public static final int BUTTON_HEIGHT = 20;
    public static final int BUTTON_ROW_GAP = 24;

    public static final int SPACE_SMALL = 8;
    public static final int SPACE_MEDIUM = 16;
    /**
     * Extra height that both sizers reserve above the widget bounds, so the header title sits
     * inside the panel.
     */
    private static final int HEADER_SLOT_HEIGHT = 14;
    /**
     * Scale for header titles; the classic header also multiplies the title width and line height
     * by it to place its underline.
     */
    private static final float HEADER_TITLE_SCALE = 1.35f;

    // Fixed visual footprint of the main layout.
    private static final int MAIN_FIXED_HEIGHT = 296;
    private static final int MAIN_SAVED_COLORS_Y = 82;
    private static final int MAIN_SAVED_COLOR_SIZE = 12;
    /**
     * Same value as the lower clamp on pickerSize in mainLayoutTop and mainMenuTop.
     */
    public static final int FIXED_PICKER_SIZE = 84;

    // Row styling
    public static final int ROW_BG = 0xFF48494A;
    /**
     * Also the default light inner edge for drawPanelRounded and redrawPanelOutline, so rows and
     * panels share one highlight shade.
     */
    public static final int ROW_EDGE_LIGHT = 0xFF5A5B5C;
    /**
     * Every rounded and square outline draws its bottom shade strip in this colour, regardless of
     * the edgeDark argument.
     */
    public static final int ROW_EDGE_DARK = 0xFF333334;

    // Rounded corner inset used by panel fills.
    public static final int CORNER_INSET = 2;

    /**
     * Copies the component and gives the copy a style that carries only the font. Colour or
     * formatting on the input's root style is therefore not kept, and the input itself is left
     * unchanged.
     */
    public static Component withTenFont(Component component) {
        return component.copy().setStyle(
                Style.EMPTY.withFont(new FontDescription.Resource(TEN_FONT))
        );
    }

    private UiStyle() {}

    public static void drawScreenBackdrop(GuiGraphicsExtractor context, int width, int height) {
        // Intentionally no backdrop drawing.
    }

    /**
     * Public panel entry point for the extractor path. It always draws the rounded style with the
     * default palette, and drawAutoPanel draws through it.
     */
    public static void drawPanel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        drawPanelRounded(context, x, y, w, h);
    }

    /**
     * Square panel drawn by the private nine-argument drawPanel, which paints the fill and then a
     * one-pixel frame in the edgeMain colour.
     */
    public static void drawPanelClassic(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        drawPanel(context, x, y, w, h, 0x9907090D, 0xFFE68A2A, 0xFFCC6D1D, 0xFFFFB347);
    }

    /**
     * Fills the row, then overdraws its top pixel row in the light edge colour and its bottom
     * pixel row in the dark one. With h of 1 both strips fall on the same row, and the dark one
     * wins because it is drawn last.
     */
    public static void drawRowBackground(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        // Fill
        context.fill(x, y, x + w, y + h, ROW_BG);
        // Beveled edge similar to panel
        context.fill(x, y, x + w, y + 1, ROW_EDGE_LIGHT);
        context.fill(x, y + h - 1, x + w, y + h, ROW_EDGE_DARK);
    }

    /**
     * Square panel: the whole rectangle is filled, then a one-pixel strip is drawn along the
     * inside of each side. The side strips cover the full height, so each corner pixel is painted
     * twice in the same colour. Rounded panels too small for the corner inset fall back to this.
     */
    private static void drawPanel(GuiGraphicsExtractor context, int x, int y, int w, int h,
                                  int bg, int edgeMain, int edgeDark, int edgeLight) {
        // x2 and y2 are exclusive ends, as the fill rectangles use them. A 10-wide panel at x=0
        // covers columns 0 to 9, and its right strip is column 9.
        int x2 = x + w;
        int y2 = y + h;

        // Background layer
        context.fill(x, y, x2, y2, bg);

        // Outer edge
        context.fill(x, y, x2, y + 1, edgeMain);
        context.fill(x, y2 - 1, x2, y2, edgeMain);
        context.fill(x, y, x + 1, y2, edgeMain);
        context.fill(x2 - 1, y, x2, y2, edgeMain);

    }

    /**
     * Redraws only the border/inner-edge layers (no background fill), so it can be called
     * after other overlays without dimming the panel interior.
     */
    public static void redrawPanelOutline(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        // Uses the same edge colours as drawPanelRounded's defaults, so the redrawn outline lines
        // up with a panel drawn by drawPanel.
        drawRoundedOutline(context, x, y, w, h, EDGE_MAIN, ROW_EDGE_LIGHT);
    }

    /**
     * Draws a one-pixel frame, then a light row under the top edge, light columns inside both
     * sides, and a dark row above the bottom edge. The side highlights stop one pixel short of top
     * and bottom. The top highlight and the bottom shade run the full width and overwrite the
     * frame's side pixels in those two rows.
     */
    public static void redrawPanelOutlineSquare(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;

        // Draw full panel outline/edges only.
        context.fill(x, y, x2, y + 1, EDGE_MAIN);
        context.fill(x, y2 - 1, x2, y2, EDGE_MAIN);
        context.fill(x, y, x + 1, y2, EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, EDGE_MAIN);

        // Inner top/side highlights and bottom shadow for panel depth.
        context.fill(x, y + 1, x2, y + 2, EDGE_LIGHT);
        context.fill(x + 1, y + 1, x + 2, y2 - 1, EDGE_LIGHT);
        context.fill(x2 - 2, y + 1, x2 - 1, y2 - 1, EDGE_LIGHT);
        context.fill(x, y2 - 2, x2, y2 - 1, ROW_EDGE_DARK);
    }

    /**
     * Draws only the left and right edges, as a dark outer column with a light column just inside
     * it, both running the full height from y to y2 with no top or bottom strip.
     */
    public static void redrawPanelOutlineSides(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;
        context.fill(x, y, x + 1, y2, EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, EDGE_MAIN);
        context.fill(x + 1, y, x + 2, y2, EDGE_LIGHT);
        context.fill(x2 - 2, y, x2 - 1, y2, EDGE_LIGHT);
    }

    /**
     * Draws only the square outer frame + light inner side edges without inner top/bottom strips.
     */
    public static void redrawPanelOutlineFrame(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;

        // Outer square frame.
        context.fill(x, y, x2, y + 1, EDGE_MAIN);
        context.fill(x, y2 - 1, x2, y2, EDGE_MAIN);
        context.fill(x, y, x + 1, y2, EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, EDGE_MAIN);

        // Inner side highlights.
        context.fill(x + 1, y + 1, x + 2, y2 - 1, EDGE_LIGHT);
        context.fill(x2 - 2, y + 1, x2 - 1, y2 - 1, EDGE_LIGHT);
    }

    /**
     * Draws a rounded outline with no fill: straight edges inset by r at both ends, one corner
     * pixel diagonally inside each gap, then light inner edges and a bottom shade.
     * drawPanelRounded repeats the same geometry after its fill.
     */
    public static void drawRoundedOutline(GuiGraphicsExtractor context, int x, int y, int w, int h,
                                          int edgeDark, int edgeLight) {
        // r equals CORNER_INSET. The size test below requires w and h above 2r so the inset edges
        // keep a positive length; w=4 falls back, and w=5 leaves a one-pixel top edge.
        int r = 2;
        int x2 = x + w;
        int y2 = y + h;

        // Small panels fall back to square edges.
        if (w <= r * 2 || h <= r * 2) {
            // The fallback draws only a square frame in edgeDark, with no light edge and no shade.
            context.fill(x, y, x2, y + 1, edgeDark);
            context.fill(x, y2 - 1, x2, y2, edgeDark);
            context.fill(x, y, x + 1, y2, edgeDark);
            context.fill(x2 - 1, y, x2, y2, edgeDark);
            return;
        }

        // Straight dark edges.
        context.fill(x + r, y, x2 - r, y + 1, edgeDark);
        context.fill(x + r, y2 - 1, x2 - r, y2, edgeDark);
        context.fill(x, y + r, x + 1, y2 - r, edgeDark);
        context.fill(x2 - 1, y + r, x2, y2 - r, edgeDark);

        // Tiny corner fragments.
        context.fill(x + r - 1, y + r - 1, x + r, y + r, edgeDark);
        // Each corner pixel fills the diagonal gap between the end of one straight edge and the
        // start of the next. For example, with x2=20 the top edge ends at column 17, the right
        // edge starts at row y+2 in column 19, and this pixel sits at column 18, row y+1.
        context.fill(x2 - r, y + r - 1, x2 - r + 1, y + r, edgeDark);
        context.fill(x + r - 1, y2 - r, x + r, y2 - r + 1, edgeDark);
        context.fill(x2 - r, y2 - r, x2 - r + 1, y2 - r + 1, edgeDark);

        // Inner light edges and bottom shade.
        context.fill(x + r, y + 1, x2 - r, y + 2, edgeLight);
        context.fill(x + 1, y + r, x + 2, y2 - r, edgeLight);
        context.fill(x2 - 2, y + r, x2 - 1, y2 - r, edgeLight);
        // The bottom shade always uses ROW_EDGE_DARK rather than an argument, and sits one row
        // above the bottom edge.
        context.fill(x + r, y2 - 2, x2 - r, y2 - 1, ROW_EDGE_DARK);
    }

    public static void drawPanelRounded(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        // Default palette: the panel background, the main edge colour as the dark edge, and the
        // row highlight as the light edge.
        drawPanelRounded(context, x, y, w, h, PANEL_BG, EDGE_MAIN, ROW_EDGE_LIGHT);
    }

    /**
     * Fills the body as a cross of three rectangles: a full-height centre strip between the
     * insets, plus two side strips shortened by r at top and bottom. The r×r corner squares stay
     * unpainted except for one corner pixel each, so whatever lies beneath shows through and the
     * corners look rounded.
     */
    public static void drawPanelRounded(GuiGraphicsExtractor context, int x, int y, int w, int h,
                                        int bg, int edgeDark, int edgeLight) {
        int r = CORNER_INSET;
        int x2 = x + w;
        int y2 = y + h;

        // Panels too small for the inset use the square private drawPanel instead; w=4 with r=2
        // takes this path because 4 <= 4.
        if (w <= r * 2 || h <= r * 2) {
            drawPanel(context, x, y, w, h, bg, edgeDark, edgeDark, edgeDark);
            return;
        }

        // Base fills.
        context.fill(x + r, y, x2 - r, y2, bg);
        context.fill(x, y + r, x + r, y2 - r, bg);
        context.fill(x2 - r, y + r, x2, y2 - r, bg);

        // Straight dark edges.
        context.fill(x + r, y, x2 - r, y + 1, edgeDark);
        context.fill(x + r, y2 - 1, x2 - r, y2, edgeDark);
        context.fill(x, y + r, x + 1, y2 - r, edgeDark);
        context.fill(x2 - 1, y + r, x2, y2 - r, edgeDark);

        // Tiny corner fragments.
        context.fill(x + r - 1, y + r - 1, x + r, y + r, edgeDark);
        context.fill(x2 - r, y + r - 1, x2 - r + 1, y + r, edgeDark);
        context.fill(x + r - 1, y2 - r, x + r, y2 - r + 1, edgeDark);
        context.fill(x2 - r, y2 - r, x2 - r + 1, y2 - r + 1, edgeDark);

        // Inner highlights.
        context.fill(x + r, y + 1, x2 - r, y + 2, edgeLight);
        context.fill(x + r, y + 1, x2 - r, y + 2, edgeLight);
        context.fill(x + 1, y + r, x + 2, y2 - r, edgeLight);
        context.fill(x2 - 2, y + r, x2 - 1, y2 - r, edgeLight);

        // Bottom shade.
        context.fill(x + r, y2 - 2, x2 - r, y2 - 1, ROW_EDGE_DARK);
    }

    /**
     * Computes panel bounds around the given extents with a header slot,
     * clamping the height so the panel ends at bottomLimit.
     */
    public static PanelBounds fixedPanelBounds(int minX, int minY, int maxX, int maxY,
                                               int padding, int minW, int bottomLimit) {
        // A minX of Integer.MAX_VALUE is read as "no extents", the same sentinel drawAutoPanel's
        // scan leaves when no widget is visible. In that case the result is null, and callers must
        // handle it.
        if (minX == Integer.MAX_VALUE) {
            return null;
        }

        // Padding surrounds the extents on all sides, and the header slot is added above. For
        // example, extents 100..200 by 50..90 with padding 8 give x=92, y=50-8-14=28, w=116 and
        // h=40+16+14=70.
        int panelX = minX - padding;
        int panelY = minY - padding - HEADER_SLOT_HEIGHT;
        int panelW = maxX - minX + padding * 2;
        int panelH = maxY - minY + padding * 2 + HEADER_SLOT_HEIGHT;

        // Widening stays centred by shifting left by half the shortfall, so an odd shortfall puts
        // the extra pixel on the right. For example, panelW 115 with minW 120 gives extra 2; x
        // moves left 2 and the right edge moves out by 3.
        if (panelW < minW) {
            int extra = (minW - panelW) / 2;
            panelX -= extra;
            panelW = minW;
        }

        // The height is capped so the panel ends at bottomLimit, with no minimum height here. With
        // panelY 28 and bottomLimit 80, a height of 70 becomes 52. If panelY is already at or
        // below bottomLimit, the cap is 0 rather than negative.
        int maxH = Math.max(0, bottomLimit - panelY);
        if (panelH > maxH) {
            panelH = maxH;
        }

        return new PanelBounds(panelX, panelY, panelW, panelH);
    }

    /**
     * Finds the union of the bounds of the visible AbstractWidget children, sizes the panel as
     * fixedPanelBounds does (padding, header slot, centred minimum width), then applies a minimum
     * height instead of a bottom cap and draws it. Children that are not widgets, and hidden
     * widgets, are ignored; if none remain, nothing is drawn and null is returned.
     */
    public static PanelBounds drawAutoPanel(GuiGraphicsExtractor context, Iterable<?> children,
                                            int padding, int minW, int minH) {
        // Starting at the extreme ints lets the first visible widget replace all four values. A
        // minX still at MAX_VALUE after the loop means no widget contributed.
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

        if (minX == Integer.MAX_VALUE) {
            return null;
        }

        int panelX = minX - padding;
        int panelY = minY - padding - HEADER_SLOT_HEIGHT;
        int panelW = maxX - minX + padding * 2;
        int panelH = maxY - minY + padding * 2 + HEADER_SLOT_HEIGHT;

        if (panelW < minW) {
            int extra = (minW - panelW) / 2;
            panelX -= extra;
            panelW = minW;
        }
        // minH only grows the panel downward; the top stays at panelY, so the header position does
        // not change.
        if (panelH < minH) {
            panelH = minH;
        }

        // The five-argument call resolves to the public rounded drawPanel, not the private square
        // one.
        drawPanel(context, panelX, panelY, panelW, panelH);
        return new PanelBounds(panelX, panelY, panelW, panelH);
    }

    public static void drawPanelHeader(GuiGraphicsExtractor context, Font font, PanelBounds bounds,
                                       Component title, Component subtitle) {
        drawPanelHeader(context, font, bounds, title, subtitle, 0xFFE0E0E0);
    }

    public static void drawPanelHeader(GuiGraphicsExtractor context, Font font, PanelBounds bounds,
                                       Component title, Component subtitle, int subtitleColor) {
        // A null bounds, font or title skips the whole header, so a null result from drawAutoPanel
        // can be passed in directly.
        if (bounds == null || font == null || title == null) {
            return;
        }

        int centerX = bounds.x() + bounds.width() / 2;
        // The title is centred on the panel 7 pixels below its top, in TEN_FONT and at
        // HEADER_TITLE_SCALE with a shadow. The subtitle below is unscaled and has no shadow.
        int titleY = bounds.y() + 7;
        drawScaledCenteredTextWithShadow(context, font, withTenFont(title), centerX, titleY,
                TEXT_PRIMARY, HEADER_TITLE_SCALE);
        // The blank check uses the rendered string, so a subtitle made only of spaces is skipped
        // as well as an empty one.
        if (subtitle != null && !subtitle.getString().isBlank()) {
            int subtitleY = bounds.y() + 23;
            drawCenteredText(context, font, subtitle, centerX, subtitleY, subtitleColor);
        }
    }

    public static void setDisabledReason(AbstractWidget widget, boolean disabled, Component reason) {
        if (widget == null) {
            return;
        }
        // A tooltip is set only while the widget is disabled and a reason is given; any other
        // combination clears it by passing null. The widget's active state is not touched here.
        widget.setTooltip(disabled && reason != null ? Tooltip.create(reason) : null);
    }

    public static void drawSectionTitle(GuiGraphicsExtractor context, Font font, Component text, int x, int y) {
        // Section titles use TEN_FONT in the orange accent, with no shadow.
        drawText(context, font, withTenFont(text), x, y, ACCENT_ORANGE);
    }

    public static void drawInfoText(GuiGraphicsExtractor context, Font font, Component text, int x, int y) {
        drawText(context, font, text, x, y, TEXT_PRIMARY);
    }

    /**
     * Centring under scale works in scaled space. The pose is scaled, so screen coordinates are
     * divided by scale before half the unscaled text width is subtracted. For example, centerX
     * 100, scale 2 and text width 40 give drawX = round(50 - 20) = 30, which draws across screen
     * 60..140, centred on 100. A non-positive scale falls back to 1.
     */
    public static void drawScaledCenteredComponentWithShadow(GuiGraphicsExtractor context, Font font, Component text,
                                                             int centerX, int y, int color, float scale) {
        if (scale <= 0.0F) {
            scale = 1.0F;
        }

        int drawX = Math.round(centerX / scale - font.width(text) / 2.0F);
        int drawY = Math.round(y / scale);

        // The push and pop around the scale keep later drawing through the same context unscaled.
        context.pose().pushMatrix();
        context.pose().scale(scale, scale);
        drawComponentWithShadow(context, font, text, drawX, drawY, color);
        context.pose().popMatrix();
    }

    public static void drawCenteredComponentWithShadow(GuiGraphicsExtractor context, Font font, Component text,
                                                       int centerX, int y, int color) {
        // Integer division means text of odd width sits half a pixel left of true centre.
        int x = centerX - font.width(text) / 2;
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawComponentWithShadow(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int color) {
        // The shadow is a separate pass, offset one pixel right and down in a fixed colour and
        // drawn first so the coloured text lands on top. The font's own shadow flag is passed
        // false on both passes.
        context.text(font, text, x + 1, y + 1, 0x40000000, false);
        context.text(font, text, x, y, color, false);
    }

    public static void drawComponentWithShadow(GuiGraphicsExtractor context, Font font, FormattedCharSequence text, int x, int y, int color) {
        context.text(font, text, x + 1, y + 1, 0x40000000, false);
        context.text(font, text, x, y, color, false);
    }

    public static void drawComponent(GuiGraphicsExtractor context, Font font, FormattedCharSequence text, int x, int y, int color) {
        context.text(font, text, x, y, color, false);
    }

    public static void drawWrappedComponentWithShadow(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int maxWidth, int color) {
        int lineY = y;
        // Each line from the font's split is drawn at the same x, stepping down by
        // font.lineHeight, so the block is lineHeight times the line count tall.
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            drawComponentWithShadow(context, font, line, x, lineY, color);
            lineY += font.lineHeight;
        }
    }

    /**
     * Draws nothing on the extractor path; the GuiGraphics overload below draws the pulsing hover
     * frames.
     */
    public static void drawWidgetHighlights(GuiGraphicsExtractor context, Iterable<?> children, int mouseX, int mouseY) {
    }
    /**
     * Wraps the title in square brackets unless its plain text already starts with "[" and ends
     * with "]", in which case the same instance is returned. A null title gives an empty
     * component. The title is copied before being appended, so the caller's component is not
     * mutated.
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
     * The picker gets whatever height is left after 300 pixels of controls, clamped to 84..130,
     * and the preview is at least 100. The top then centres MAIN_FIXED_HEIGHT plus the preview,
     * never above y=10. For example, screen 480 gives picker 130, total 426 and top 27, while
     * screen 360 gives picker 84, preview 100, total 396, and (360-396)/2 = -18, clamped to 10.
     */
    public static int mainLayoutTop(int screenHeight) {
        int mainControlsH = 96 + 84 + 120;
        int available = Math.max(84, screenHeight - mainControlsH);
        int pickerSize = Math.max(84, Math.min(130, available));
        int previewHeight = Math.max(pickerSize, 100);

        int alignedMainH = MAIN_FIXED_HEIGHT + previewHeight;
        return Math.max(10, (screenHeight - alignedMainH) / 2);
    }

    /**
     * Uses the same picker and preview sizing, but centres a block of 388 plus the preview, moves
     * it 5 pixels down and floors it at 37. For example, screen 720 gives total 518 and top 101+5
     * = 106; screen 480 gives -19+5 = -14, clamped to 37.
     */
    public static int mainMenuTop(int screenHeight) {
        int mainControlsH = 96 + 84 + 120;
        int available = Math.max(84, screenHeight - mainControlsH);
        int pickerSize = Math.max(84, Math.min(130, available));
        int previewHeight = Math.max(pickerSize, 100);
        int overallH = 388 + previewHeight;
        return Math.max(37, (screenHeight - overallH) / 2 + 5);
    }

    /**
     * Offsets from mainLayoutTop, so both anchors inherit its clamp at 10.
     */
    public static int mainTabsAnchorY(int screenHeight) {
        return mainLayoutTop(screenHeight) + 48;
    }

    public static int mainSubmenuTop(int screenHeight) {
        return mainLayoutTop(screenHeight) + 34;
    }

    public static void drawScaledCenteredTextWithShadow(GuiGraphicsExtractor context, Font font, Component text,
                                                        int centerX, int y, int color, float scale) {
        drawScaledCenteredComponentWithShadow(context, font, text, centerX, y, color, scale);
    }

    /**
     * Same scaled-space centring as drawScaledCenteredComponentWithShadow, but a single pass with
     * no shadow.
     */
    public static void drawScaledCenteredText(GuiGraphicsExtractor context, Font font, Component text, int centerX, int y, int color, float scale) {
        if (scale <= 0.0F) {
            scale = 1.0F;
        }

        int drawX = Math.round(centerX / scale - font.width(text) / 2.0F);
        int drawY = Math.round(y / scale);

        context.pose().pushMatrix();
        context.pose().scale(scale, scale);
        context.text(font, text, drawX, drawY, color, false);
        context.pose().popMatrix();
    }

    public static void drawCenteredTextWithShadow(GuiGraphicsExtractor context, Font font, Component text, int centerX, int y, int color) {
        drawCenteredComponentWithShadow(context, font, text, centerX, y, color);
    }

    /**
     * Translates to (x, y) before scaling, so the text's top-left stays at x,y on screen and only
     * the size grows. The centred variants divide coordinates by scale instead.
     */
    public static void drawScaledText(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int color, float scale) {
        if (scale <= 0.0F) {
            scale = 1.0F;
        }

        context.pose().pushMatrix();
        context.pose().translate(x, y);
        context.pose().scale(scale, scale);
        context.text(font, text, 0, 0, color, false);
        context.pose().popMatrix();
    }

    public static void drawCenteredText(GuiGraphicsExtractor context, Font font, Component text, int centerX, int y, int color) {
        int x = centerX - font.width(text) / 2;
        context.text(font, text, x, y, color, false);
    }

    public static void drawTextWithShadow(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int color) {
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawText(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int color) {
        context.text(font, text, x, y, color, false);
    }

    public static void drawTextWithShadow(GuiGraphicsExtractor context, Font font, FormattedCharSequence text, int x, int y, int color) {
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawWrappedTextWithShadow(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int maxWidth, int color) {
        drawWrappedComponentWithShadow(context, font, text, x, y, maxWidth, color);
    }

    /**
     * sin(t / 280) has a period of 2π × 280 ≈ 1759 ms, and the blend maps sin's -1..1 range to
     * 0..1 before mixing.
     */
    private static int animatedHoverColor() {
        // Pulse between the dark and light edge colors
        double t = (System.currentTimeMillis() / 280.0);
        double blend = (Math.sin(t) + 1.0) * 0.5; // 0..1
        return mixColor(EDGE_MAIN, EDGE_LIGHT, blend);
    }

    /**
     * Interpolates each 8-bit channel, alpha included, with t clamped to 0..1. For example,
     * channels 0x1A and 0x5A at t = 0.5 give round(26 + 64 × 0.5) = 58.
     */
    private static int mixColor(int a, int b, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        // The unsigned shift followed by & 0xff gives each channel as 0..255 even when alpha sets
        // the sign bit.
        int aa = (a >>> 24) & 0xff;
        int ar = (a >>> 16) & 0xff;
        int ag = (a >>> 8) & 0xff;
        int ab = a & 0xff;

        int ba = (b >>> 24) & 0xff;
        int br = (b >>> 16) & 0xff;
        int bg = (b >>> 8) & 0xff;
        int bb = b & 0xff;

        int oa = (int) Math.round(aa + (ba - aa) * t);
        int or = (int) Math.round(ar + (br - ar) * t);
        int og = (int) Math.round(ag + (bg - ag) * t);
        int ob = (int) Math.round(ab + (bb - ab) * t);

        // The clamped t keeps every result within 0..255, so shifting the channels back into place
        // cannot spill into a neighbour.
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    // Older GUI generation: the GuiGraphics overloads the GuiGraphics-based screens call, with
    // their own panel colours.
    private static final int CLASSIC_PANEL_BG = 0xCC07090D;
    private static final int CLASSIC_EDGE_DARK = 0xFFCC6D1D;
    private static final int CLASSIC_EDGE_MAIN = 0xFFE68A2A;
    private static final int CLASSIC_EDGE_LIGHT = 0xFFFFB347;
    /**
     * The classic text helpers use this as their shadow colour, where the extractor path uses the
     * fixed value in drawComponentWithShadow.
     */
    private static final int CLASSIC_TEXT_SHADOW_COLOR = 0xFF000000;

    public static void drawScreenBackdrop(GuiGraphics context, int width, int height) {
    }

    /**
     * Draws a square fill with a one-pixel frame, then three accent segments on both the top and
     * bottom edges, then a 4×4 square centred on each corner with its inner 2×2 refilled in the
     * background colour. The corner squares reach 2 pixels outside the rectangle, so this panel
     * paints slightly beyond x, y, w and h.
     */
    public static void drawPanel(GuiGraphics context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;
        context.fill(x, y, x2, y2, CLASSIC_PANEL_BG);
        context.fill(x, y, x2, y + 1, CLASSIC_EDGE_MAIN);
        context.fill(x, y2 - 1, x2, y2, CLASSIC_EDGE_MAIN);
        context.fill(x, y, x + 1, y2, CLASSIC_EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, CLASSIC_EDGE_MAIN);

        // Accent segments on top/bottom edges.
        int seg = Math.max(24, w / 4);
        context.fill(x + seg - 4, y, x + seg + 8, y + 1, CLASSIC_EDGE_DARK);
        context.fill(x + seg * 2 - 6, y, x + seg * 2 + 10, y + 1, CLASSIC_EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y, x + seg * 3 + 8, y + 1, CLASSIC_EDGE_DARK);

        context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, CLASSIC_EDGE_DARK);
        context.fill(x + seg * 2 - 6, y2 - 1, x + seg * 2 + 10, y2, CLASSIC_EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y2 - 1, x + seg * 3 + 8, y2, CLASSIC_EDGE_DARK);

        // Corner accents.
        context.fill(x - 2, y - 2, x + 2, y + 2, CLASSIC_EDGE_LIGHT);
        context.fill(x2 - 2, y - 2, x2 + 2, y + 2, CLASSIC_EDGE_LIGHT);
        context.fill(x - 2, y2 - 2, x + 2, y2 + 2, CLASSIC_EDGE_LIGHT);
        context.fill(x2 - 2, y2 - 2, x2 + 2, y2 + 2, CLASSIC_EDGE_LIGHT);
        // Repainting the inner 2×2 of each corner square with the background leaves a light ring
        // around each corner.
        context.fill(x - 1, y - 1, x + 1, y + 1, CLASSIC_PANEL_BG);
        context.fill(x2 - 1, y - 1, x2 + 1, y + 1, CLASSIC_PANEL_BG);
        context.fill(x - 1, y2 - 1, x + 1, y2 + 1, CLASSIC_PANEL_BG);
        context.fill(x2 - 1, y2 - 1, x2 + 1, y2 + 1, CLASSIC_PANEL_BG);
    }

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
        if (minX == Integer.MAX_VALUE) {
            return null;
        }
        int panelX = minX - padding;
        int panelY = minY - padding - HEADER_SLOT_HEIGHT;
        int panelW = (maxX - minX) + padding * 2;
        int panelH = (maxY - minY) + padding * 2 + HEADER_SLOT_HEIGHT;
        if (panelW < minW) {
            int extra = (minW - panelW) / 2;
            panelX -= extra;
            panelW = minW;
        }
        if (panelH < minH) {
            panelH = minH;
        }
        // Resolves to the classic GuiGraphics drawPanel above, not to the rounded extractor one.
        drawPanel(context, panelX, panelY, panelW, panelH);
        return new PanelBounds(panelX, panelY, panelW, panelH);
    }

    public static void drawPanelHeader(GuiGraphics context, Font textRenderer, PanelBounds bounds, Component title, Component subtitle) {
        drawPanelHeader(context, textRenderer, bounds, title, subtitle, 0xFFE0E0E0);
    }

    /**
     * Unlike the extractor header, the title keeps its own font and gets a one-pixel underline in
     * the classic main edge colour. The subtitle is drawn with a shadow.
     */
    public static void drawPanelHeader(GuiGraphics context, Font textRenderer, PanelBounds bounds, Component title, Component subtitle, int subtitleColor) {
        if (bounds == null || textRenderer == null || title == null) {
            return;
        }
        int centerX = bounds.x() + bounds.width() / 2;
        int titleY = bounds.y() + 7;
        drawScaledCenteredTextWithShadow(context, textRenderer, title, centerX, titleY, 0xFFF2F2F2, HEADER_TITLE_SCALE);
        // The bar matches the scaled title width: width 40 at scale 1.35 gives 54, so with centerX
        // 100 it runs from 73 to 127, exclusive.
        int titleWidth = Math.round(textRenderer.width(title) * HEADER_TITLE_SCALE);
        int barY = titleY + Math.round(textRenderer.lineHeight * HEADER_TITLE_SCALE) + 1;
        // (titleWidth+1)/2 puts the extra pixel on the right when the width is odd; width 55 runs
        // from 73 to 128.
        context.fill(centerX - titleWidth / 2, barY, centerX + (titleWidth + 1) / 2, barY + 1, CLASSIC_EDGE_MAIN);
        if (subtitle != null && !subtitle.getString().isBlank()) {
            drawCenteredTextWithShadow(context, textRenderer, subtitle, centerX, bounds.y() + 23, subtitleColor);
        }
    }

    public static void drawScaledCenteredTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int centerX, int y, int color, float scale) {
        // Scales at or below 1 take the unscaled centred path, so this variant never shrinks text,
        // while the extractor variant scales any positive value.
        if (scale <= 1.0F) {
            drawCenteredTextWithShadow(context, textRenderer, text, centerX, y, color);
            return;
        }
        int drawX = Math.round((centerX / scale) - textRenderer.width(text) / 2.0F);
        int drawY = Math.round(y / scale);
        context.pose().pushPose();
        // A z scale of 1 leaves depth unchanged, and the same divide-by-scale centring as the
        // extractor path applies.
        context.pose().scale(scale, scale, 1.0F);
        drawTextWithShadow(context, textRenderer, text, drawX, drawY, color);
        context.pose().popPose();
    }

    public static void drawCenteredTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int centerX, int y, int color) {
        int x = centerX - textRenderer.width(text) / 2;
        drawTextWithShadow(context, textRenderer, text, x, y, color);
    }

    public static void drawTextWithShadow(GuiGraphics context, Font textRenderer, Component text, int x, int y, int color) {
        context.drawString(textRenderer, text, x + 1, y + 1, CLASSIC_TEXT_SHADOW_COLOR, false);
        context.drawString(textRenderer, text, x, y, color, false);
    }

    /**
     * Frames every visible widget under the mouse with a one-pixel border in the pulsing colour;
     * overlapping widgets under the cursor each get a frame. The colour comes from the wall clock,
     * so it changes only as often as the screen redraws.
     */
    public static void drawWidgetHighlights(GuiGraphics context, Iterable<?> children, int mouseX, int mouseY) {
        int hoverColor = classicHoverColor();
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
     * Same pulse timing as animatedHoverColor, blending between the classic main and light edge
     * colours.
     */
    private static int classicHoverColor() {
        double t = System.currentTimeMillis() / 280.0;
        double blend = (Math.sin(t) + 1.0) * 0.5;
        return mixColor(CLASSIC_EDGE_MAIN, CLASSIC_EDGE_LIGHT, blend);
    }
}
