// Stand-in of Minecraft's GuiGraphics (not the real game): the older GUI generation's drawing calls,
// recorded through GuiGraphicsExtractor.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics extends GuiGraphicsExtractor {
    public GuiGraphics(int width, int height) {
        super(width, height);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        text(font, text, x, y, color, shadow);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void hLine(int x1, int x2, int y, int color) {
        horizontalLine(x1, x2, y, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        verticalLine(x, y1, y2, color);
    }
}
