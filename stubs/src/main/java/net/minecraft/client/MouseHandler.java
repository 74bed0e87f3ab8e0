// Stand-in of Minecraft's MouseHandler (not the real game), of the older input generation: window
// events of the pointer (in window pixels) turned into calls on the open screen (in GUI units). The
// game hands them over in small lambdas, which stand here as the methods of the same names.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private static final int PRESS = 1;
    private static final int RELEASE = 0;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private void onPress(long window, int button, int action, int modifiers) {
        Screen screen = minecraft.gui.screen();
        if (action == PRESS) {
            activeButton = button;
        } else if (action == RELEASE) {
            activeButton = -1;
        }
        if (screen == null) {
            return;
        }
        double x = guiX();
        double y = guiY();
        if (action == PRESS) {
            lambda$onPress$0(screen, x, y, button);
        } else {
            lambda$onPress$1(screen, x, y, button);
        }
    }

    private static boolean lambda$onPress$0(Screen screen, double x, double y, int button) {
        return screen.mouseClicked(x, y, button);
    }

    private static boolean lambda$onPress$1(Screen screen, double x, double y, int button) {
        return screen.mouseReleased(x, y, button);
    }

    private void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), yOffset);
        }
    }

    private void onMove(long window, double xpos, double ypos) {
        Window w = minecraft.getWindow();
        double dragX = (xpos - this.xpos) * w.getGuiScaledWidth() / w.getScreenWidth();
        double dragY = (ypos - this.ypos) * w.getGuiScaledHeight() / w.getScreenHeight();
        this.xpos = xpos;
        this.ypos = ypos;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        double x = guiX();
        double y = guiY();
        lambda$onMove$10(screen, x, y);
        if (activeButton != -1) {
            lambda$onMove$11(screen, x, y, dragX, dragY);
        }
    }

    private static void lambda$onMove$10(Screen screen, double x, double y) {
        screen.mouseMoved(x, y);
    }

    private void lambda$onMove$11(Screen screen, double x, double y, double dragX, double dragY) {
        screen.mouseDragged(x, y, activeButton, dragX, dragY);
    }

    private double guiX() {
        Window w = minecraft.getWindow();
        return xpos * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    private double guiY() {
        Window w = minecraft.getWindow();
        return ypos * w.getGuiScaledHeight() / w.getScreenHeight();
    }

    /** Host: the pointer moves to a point given in GUI units (as the screen was sized by the game). */
    public void moveTo(double guiX, double guiY) {
        Window w = minecraft.getWindow();
        onMove(w.getWindow(), guiX * w.getScreenWidth() / w.getGuiScaledWidth(), guiY * w.getScreenHeight() / w.getGuiScaledHeight());
    }

    /** Host: a left click at a point given in GUI units: move there, press, release. */
    public void click(double guiX, double guiY) {
        moveTo(guiX, guiY);
        onPress(minecraft.getWindow().getWindow(), 0, PRESS, 0);
        onPress(minecraft.getWindow().getWindow(), 0, RELEASE, 0);
    }

    /** Host: a left-button drag from one point to another, in GUI units. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        moveTo(fromX, fromY);
        onPress(minecraft.getWindow().getWindow(), 0, PRESS, 0);
        moveTo(toX, toY);
        onPress(minecraft.getWindow().getWindow(), 0, RELEASE, 0);
    }

    /** Host: a scroll of the wheel at the pointer. */
    public void scroll(double amount) {
        onScroll(minecraft.getWindow().getWindow(), 0.0, amount);
    }
}
