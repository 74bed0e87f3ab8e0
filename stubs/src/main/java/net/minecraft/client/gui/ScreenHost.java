// Host part of the stand-in (not the real game): the host loop's screen commands. It acts as the
// player at the open screen (opens the Mod Menu config screen, prints the screen, clicks, drags a
// slider, types, presses keys, draws the screen into an image). Points are in the screen's own
// coordinates, the ones its widgets are laid out in; the pointer stays where the last click left it.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public final class ScreenHost {
    private final PrintStream out;
    private int mouseX = -1;
    private int mouseY = -1;

    public ScreenHost(PrintStream out) {
        this.out = out;
    }

    private static Minecraft client() {
        return Minecraft.getInstance();
    }

    /** Runs one screen command; false if the command is not one of them. */
    public boolean run(String command, String[] args) throws IOException {
        switch (command) {
            case "modmenu" -> modMenu();
            case "screen" -> printScreen();
            case "click" -> click(args);
            case "drag" -> drag(args);
            case "type" -> type(String.join(" ", args));
            case "keycode" -> keyCode(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
            case "esc" -> escape();
            case "shot" -> shot(Path.of(args[0]));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Mod Menu: a title screen, then each mod's config screen over it. */
    private void modMenu() {
        Screen parent = new TitleScreen();
        client().gui.setScreen(parent);
        for (ModMenuApi api : FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class)) {
            Screen config = api.getModConfigScreenFactory().create(parent);
            if (config != null) {
                client().gui.setScreen(config);
            }
        }
        out.println("modmenu -> " + describe(client().gui.screen()));
    }

    private Screen open() {
        Screen screen = client().gui.screen();
        if (screen == null) {
            out.println("no screen");
        }
        return screen;
    }

    private static String describe(Screen screen) {
        return screen == null ? "no screen" : typeName(screen.getClass()) + " \"" + screen.getTitle().getString() + "\"";
    }

    /** The class's simple name, or its nearest named superclass's for an anonymous class. */
    private static String typeName(Class<?> type) {
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    private static String describe(AbstractWidget widget) {
        StringBuilder line = new StringBuilder(typeName(widget.getClass()));
        line.append(" \"").append(widget.getMessage() == null ? "" : widget.getMessage().getString()).append('"');
        if (widget.hostValue() != null) {
            line.append(" value=\"").append(widget.hostValue()).append('"');
        }
        line.append(widget.active ? " active" : " inactive");
        if (!widget.visible) {
            line.append(" hidden");
        }
        if (widget.isFocused()) {
            line.append(" focused");
        }
        line.append(" at ").append(widget.getX()).append(' ').append(widget.getY())
                .append(" size ").append(widget.getWidth()).append(' ').append(widget.getHeight());
        return line.toString();
    }

    /** One frame of the open screen, as the game draws it. */
    private GuiGraphics frame(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(client().getWindow().getGuiScaledWidth(), client().getWindow().getGuiScaledHeight());
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    private void printScreen() {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        GuiGraphics graphics = frame(screen);
        out.println("screen " + describe(screen) + " size " + screen.width + " " + screen.height);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                out.println("widget " + describe(widget));
            }
        }
        List<GuiGraphicsExtractor.Op> ops = graphics.ops();
        for (int i = 0; i < ops.size(); i++) {
            GuiGraphicsExtractor.Op op = ops.get(i);
            if (op.text() == null) {
                continue;
            }
            // A shadow pass is the same text one pixel (two when scaled) down and right, drawn just
            // before it.
            if (i + 1 < ops.size() && op.text().equals(ops.get(i + 1).text())
                    && op.x1() - ops.get(i + 1).x1() >= 1 && op.x1() - ops.get(i + 1).x1() <= 2
                    && op.y1() - ops.get(i + 1).y1() >= 1 && op.y1() - ops.get(i + 1).y1() <= 2) {
                continue;
            }
            out.println("text \"" + op.text() + "\" at " + op.x1() + " " + op.y1());
        }
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    /** The visible widget whose label is the text, else the first whose label starts with it. */
    private AbstractWidget find(Screen screen, String label, boolean slidersOnly) {
        // The game draws frames between inputs; a screen may show or hide widgets as it draws.
        frame(screen);
        AbstractWidget prefixed = null;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget) || !widget.visible
                    || slidersOnly && !(widget instanceof AbstractSliderButton)) {
                continue;
            }
            String message = widget.getMessage() == null ? "" : widget.getMessage().getString();
            if (message.equals(label)) {
                return widget;
            }
            if (prefixed == null && !label.isEmpty() && message.startsWith(label)) {
                prefixed = widget;
            }
        }
        if (prefixed == null) {
            out.println("no widget \"" + label + "\"");
        }
        return prefixed;
    }

    /** A point of the widget that takes the pointer: its centre if it does, else the first row that does at x. */
    private static int[] pointIn(AbstractWidget widget, int x) {
        int centreY = widget.getY() + widget.getHeight() / 2;
        if (widget.isMouseOver(x, centreY)) {
            return new int[] {x, centreY};
        }
        for (int y = widget.getY(); y < widget.getY() + widget.getHeight(); y++) {
            if (widget.isMouseOver(x, y)) {
                return new int[] {x, y};
            }
        }
        return new int[] {x, centreY};
    }

    private static MouseButtonEvent left(double x, double y) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
    }

    /** Press and release of the left button, with a frame before each, as a player's click. */
    private void press(Screen screen, int x, int y, double dragToX) {
        mouseX = x;
        mouseY = y;
        frame(screen);
        screen.mouseMoved(x, y);
        screen.mouseClicked(left(x, y), false);
        if (client().gui.screen() == screen) {
            frame(screen);
            if (dragToX != x) {
                screen.mouseDragged(left(dragToX, y), dragToX - x, 0.0);
            }
            screen.mouseReleased(left(dragToX, y));
        }
        try {
            // A player's clicks are never closer together than this; buttons ignore faster ones.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void click(String[] args) {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        if (args.length == 2 && isNumber(args[0]) && isNumber(args[1])) {
            int x = (int) Math.round(Double.parseDouble(args[0]));
            int y = (int) Math.round(Double.parseDouble(args[1]));
            press(screen, x, y, x);
            out.println("click " + x + " " + y + " -> " + describe(client().gui.screen()));
            return;
        }
        AbstractWidget widget = find(screen, unquote(String.join(" ", args)), false);
        if (widget == null) {
            return;
        }
        String before = describe(widget);
        int[] point = pointIn(widget, widget.getX() + widget.getWidth() / 2);
        press(screen, point[0], point[1], point[0]);
        out.println("click " + before + " -> " + describe(client().gui.screen()));
    }

    /** Drags a slider's handle to the fraction (0..1) of its track, where its value is that fraction. */
    private void drag(String[] args) {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        if (args.length < 2 || !isNumber(args[args.length - 1])) {
            out.println("drag LABEL FRACTION");
            return;
        }
        double fraction = Double.parseDouble(args[args.length - 1]);
        String label = unquote(String.join(" ", java.util.Arrays.copyOf(args, args.length - 1)));
        AbstractWidget slider = find(screen, label, true);
        if (slider == null) {
            return;
        }
        double targetX = slider.getX() + 4 + fraction * (slider.getWidth() - 8);
        // The press grabs the handle where it is (no change), the drag moves it to the target.
        double current = Double.parseDouble(slider.hostValue());
        int[] point = pointIn(slider, (int) Math.round(slider.getX() + 4 + current * (slider.getWidth() - 8)));
        press(screen, point[0], point[1], targetX);
        out.println("drag -> " + describe(slider));
    }

    private void type(String text) {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        text = unquote(text);
        text.codePoints().forEach(codePoint -> screen.charTyped(new CharacterEvent(codePoint, 0)));
        out.println("type \"" + text + "\" -> " + (screen.getFocused() instanceof AbstractWidget widget ? describe(widget) : "no focused widget"));
    }

    private void keyCode(int key, int modifiers) {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        boolean handled = screen.keyPressed(new KeyEvent(key, 0, modifiers));
        screen.keyReleased(new KeyEvent(key, 0, modifiers));
        out.println("keycode " + key + " " + modifiers + (handled ? " handled" : " not handled") + " -> " + describe(client().gui.screen()));
    }

    private void escape() {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        screen.keyPressed(new KeyEvent(256, 0, 0));
        out.println("esc -> " + describe(client().gui.screen()));
    }

    /** The open screen's frame painted into a PNG: fills, text as one box a character, textures as grey boxes. */
    private void shot(Path file) throws IOException {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        GuiGraphics graphics = frame(screen);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        paint(image, 0, 0, width, height, 0xFF202020);
        for (GuiGraphicsExtractor.Op op : graphics.ops()) {
            if (op.texture() != null) {
                paint(image, op.x1(), op.y1(), op.x2(), op.y2(), 0xFF808080);
                paint(image, op.x1(), op.y1(), op.x2(), op.y1() + 1, 0xFFFF00FF);
                paint(image, op.x1(), op.y2() - 1, op.x2(), op.y2(), 0xFFFF00FF);
            } else if (op.text() == null) {
                paint(image, op.x1(), op.y1(), op.x2(), op.y2(), op.color());
            } else {
                float scale = (op.y2() - op.y1()) / 9.0F;
                for (int i = 0; i < op.text().length(); i++) {
                    if (Character.isWhitespace(op.text().charAt(i))) {
                        continue;
                    }
                    int x = op.x1() + Math.round(i * Font.CHAR_WIDTH * scale);
                    paint(image, x, op.y1() + Math.round(scale), x + Math.max(1, Math.round(4 * scale)), op.y1() + Math.round(8 * scale),
                            (op.color() >>> 24) == 0 ? op.color() | 0xFF000000 : op.color());
                }
            }
        }
        if (file.getParent() != null) {
            java.nio.file.Files.createDirectories(file.getParent());
        }
        ImageIO.write(image, "png", file.toFile());
        out.println(String.format(Locale.ROOT, "shot %s %dx%d", file, width, height));
    }

    /** Blends an ARGB colour over the rectangle, clipped to the image. */
    private static void paint(BufferedImage image, int x1, int y1, int x2, int y2, int argb) {
        float alpha = (argb >>> 24) / 255.0F;
        for (int y = Math.max(0, y1); y < Math.min(image.getHeight(), y2); y++) {
            for (int x = Math.max(0, x1); x < Math.min(image.getWidth(), x2); x++) {
                int under = image.getRGB(x, y);
                int r = Math.round(((argb >> 16) & 0xFF) * alpha + ((under >> 16) & 0xFF) * (1 - alpha));
                int g = Math.round(((argb >> 8) & 0xFF) * alpha + ((under >> 8) & 0xFF) * (1 - alpha));
                int b = Math.round((argb & 0xFF) * alpha + (under & 0xFF) * (1 - alpha));
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
    }
}
