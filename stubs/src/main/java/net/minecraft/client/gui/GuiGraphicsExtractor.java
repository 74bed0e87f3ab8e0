// Stand-in of Minecraft's GuiGraphicsExtractor (not the real game): instead of drawing, it records
// what a screen or HUD element draws (fills, text and textures, in GUI coordinates after the pose,
// clipped to the scissor), so the host can print it or paint it into an image.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw: a fill (text and texture null), a text at its top-left corner, or a texture. */
    public record Op(int x1, int y1, int x2, int y2, int color, String text, Identifier texture) {
        public Op(int x1, int y1, int x2, int y2, int color, String text) {
            this(x1, y1, x2, y2, color, text, null);
        }
    }

    private record Clip(int x1, int y1, int x2, int y2) {
    }

    private record Tooltip(Font font, Component text, int x, int y) {
    }

    private final Matrix3x2fStack pose;
    private final List<Op> ops;
    private final Deque<Clip> scissor;
    private final int width;
    private final int height;
    private Tooltip tooltip;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.pose = new GuiGraphics.Pose(16);
        this.ops = new ArrayList<>();
        this.scissor = new ArrayDeque<>();
    }

    /** A second view of the same recording (the older generation's GuiGraphics over this one). */
    protected GuiGraphicsExtractor(GuiGraphicsExtractor same) {
        this.width = same.width;
        this.height = same.height;
        this.pose = same.pose;
        this.ops = same.ops;
        this.scissor = same.scissor;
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

    /** Adds a recorded draw clipped to the scissor; nothing if it lies outside. */
    private void add(int x1, int y1, int x2, int y2, int color, String text, Identifier texture) {
        Clip clip = scissor.peek();
        if (clip != null) {
            if (x2 <= clip.x1() || x1 >= clip.x2() || y2 <= clip.y1() || y1 >= clip.y2()) {
                return;
            }
            if (text == null) {
                x1 = Math.max(x1, clip.x1());
                y1 = Math.max(y1, clip.y1());
                x2 = Math.min(x2, clip.x2());
                y2 = Math.min(y2, clip.y2());
            }
        }
        ops.add(new Op(x1, y1, x2, y2, color, text, texture));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = at(Math.min(x1, x2), Math.min(y1, y2));
        Vector2f b = at(Math.max(x1, x2), Math.max(y1, y2));
        if (Math.round(a.x) == Math.round(b.x) || Math.round(a.y) == Math.round(b.y)) {
            return;
        }
        add(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, null, null);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Vector2f a = at(x, y);
        Vector2f b = at(x + font.width(text), y + font.lineHeight);
        add(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, text, null);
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

    /** A texture region drawn into the rectangle x, y, width, height (recorded as the texture's id). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + width, y + height);
        add(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), 0xFFFFFFFF, null, texture);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = at(x1, y1);
        Vector2f b = at(x2, y2);
        Clip next = new Clip(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y));
        Clip outer = scissor.peek();
        if (outer != null) {
            next = new Clip(Math.max(next.x1(), outer.x1()), Math.max(next.y1(), outer.y1()),
                    Math.min(next.x2(), outer.x2()), Math.min(next.y2(), outer.y2()));
        }
        scissor.push(next);
    }

    public void disableScissor() {
        scissor.poll();
    }

    public boolean containsPointInScissor(int x, int y) {
        Clip clip = scissor.peek();
        if (clip == null) {
            return true;
        }
        Vector2f p = at(x, y);
        return p.x >= clip.x1() && p.x < clip.x2() && p.y >= clip.y1() && p.y < clip.y2();
    }

    /** The tooltip is drawn once, after the rest of the frame; a later call in the same frame replaces it. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = new Tooltip(font, text, x, y);
    }

    /** Host: draws what was deferred to the end of the frame (the tooltip), at the top. */
    public void renderDeferredElements() {
        if (tooltip == null) {
            return;
        }
        Tooltip shown = tooltip;
        tooltip = null;
        int x = shown.x() + 12;
        int y = shown.y() - 12;
        int w = shown.font().width(shown.text());
        ops.add(new Op(x - 3, y - 3, x + w + 3, y + shown.font().lineHeight + 3, 0xF0100010, null, null));
        ops.add(new Op(x, y, x + w, y + shown.font().lineHeight, 0xFFFFFFFF, shown.text().getString(), null));
    }
}
