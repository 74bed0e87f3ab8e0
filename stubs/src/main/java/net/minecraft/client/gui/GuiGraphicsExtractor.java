// Stand-in of Minecraft's GuiGraphicsExtractor (not the real game): instead of drawing, it records
// what a screen or HUD element draws (fills and text, in GUI coordinates after the pose), so the host
// can print it or paint it into an image.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw: a fill (text null) or a text at its top-left corner. */
    public record Op(int x1, int y1, int x2, int y2, int color, String text) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Op> ops = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Op> ops() {
        return ops;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = at(Math.min(x1, x2), Math.min(y1, y2));
        Vector2f b = at(Math.max(x1, x2), Math.max(y1, y2));
        ops.add(new Op(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, null));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        Vector2f a = at(x, y);
        Vector2f b = at(x + font.width(text), y + font.lineHeight);
        ops.add(new Op(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, text));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.text(), x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        text(font, text, x + 12, y - 12, 0xFFFFFFFF);
    }
}
