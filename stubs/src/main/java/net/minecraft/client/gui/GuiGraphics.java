// Stand-in of Minecraft's GuiGraphics (not the real game): the older GUI generation's drawing calls,
// recorded through GuiGraphicsExtractor. Its pose also answers the older PoseStack calls.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

/**
 * Older-generation drawing names forwarded to the recorder; the text calls return the end x of the
 * text, and the pose takes the older PoseStack names.
 */
public class GuiGraphics extends GuiGraphicsExtractor {
    /** The pose: the newest generation's 2D matrix stack, with the older PoseStack names. */
    public static final class Pose extends Matrix3x2fStack {
        Pose(int stackSize) {
            super(stackSize);
        }

        public void pushPose() {
            pushMatrix();
        }

        public void popPose() {
            popMatrix();
        }

        /**
         * The z value is dropped, unlike PoseStack's translate, which also moves depth.
         */
        public void translate(float x, float y, float z) {
            translate(x, y);
        }

        public void translate(double x, double y, double z) {
            translate((float) x, (float) y);
        }

        public void scale(float x, float y, float z) {
            scale(x, y);
        }
    }

    public GuiGraphics(int width, int height) {
        super(width, height);
    }

    private GuiGraphics(GuiGraphicsExtractor same) {
        super(same);
    }

    /** The older generation's view of a recording: the same object when it already is one. */
    public static GuiGraphics of(GuiGraphicsExtractor graphics) {
        return graphics instanceof GuiGraphics old ? old : new GuiGraphics(graphics);
    }

    @Override
    public Pose pose() {
        return (Pose) super.pose();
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

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void hLine(int x1, int x2, int y, int color) {
        horizontalLine(x1, x2, y, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        verticalLine(x, y1, y2, color);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, text, x, y);
    }

    /**
     * The lines are joined into one line with " / ", while the real method shows each component on
     * its own tooltip line.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        MutableComponent joined = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            joined.append(i == 0 ? lines.get(i) : Component.literal(" / ").append(lines.get(i)));
        }
        setTooltipForNextFrame(font, joined, x, y);
    }
}
