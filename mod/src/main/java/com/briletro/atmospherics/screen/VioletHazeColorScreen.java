/*
 * Edits the violet haze fog color through an HSV picker: a saturation/value square, a vertical hue
 * strip, three RGB text boxes and copy/paste buttons. The chosen color lives in the hue,
 * saturation and value fields, each normalized to 0..1. Every drag, typed digit or accepted paste
 * converts them to RGB and writes the result straight into the shared config, marking it dirty and
 * instant-apply. The RGB boxes and the HSV state are kept in sync in both directions, with a guard
 * flag stopping box writes from feeding back. Done flushes and saves the config before returning
 * to the parent screen, while Exit only returns.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VioletHazeColorScreen extends AbstractConfigScreen {
    /**
     * Shared config object fetched once when the screen is built, so picker changes show up in it
     * at once rather than on a copy held by this screen.
     */
    private final FogConfig config = AtmosphericsClient.getConfig();

    private EditBox redField;
    private EditBox greenField;
    private EditBox blueField;
    private Button copyColorButton;
    private Button pasteColorButton;

    private int pickerX;
    private int pickerY;
    private int pickerSize;
    private int hueX;
    private int hueY;
    private int hueW;
    private int hueH;

    private float hue;
    private float saturation;
    private float value;

    /**
     * True only while code is writing the boxes itself; the box responders check it so each
     * setValue does not re-derive HSV from a half-updated trio of boxes and overwrite the color
     * that was just chosen.
     */
    private boolean updatingRgbFields;
    private boolean draggingSv;
    private boolean draggingHue;
    /**
     * Set when a left press lands in the square or the strip and cleared on left release; render
     * reads it to hide every widget and draw only the picker.
     */
    private boolean hideUiWhileSliderDrag;

    public VioletHazeColorScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.extra.violet_haze_color.title"));
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is laid out anew, so old widgets are dropped and
        // references nulled before the layout is rebuilt.
        clearWidgets();
        redField = null;
        greenField = null;
        blueField = null;
        copyColorButton = null;
        pasteColorButton = null;

        contentWidth = 330;
        left = (width - contentWidth) / 2;

        // The picker side stays between 84 and 130: a height of 240 gives max(84, 60) = 84, 280
        // gives 100, and 400 gives 220, which is capped to 130.
        int maxPickerSize = Math.max(84, height - 180);
        pickerSize = Math.max(84, Math.min(130, maxPickerSize));
        int groupHeight = pickerSize + 58;
        // Centers the picker plus its two button rows vertically, but never closer than 12 pixels
        // to the top.
        int y = Math.max(12, (height - groupHeight) / 2);

        pickerX = left;
        pickerY = y;
        hueX = pickerX + pickerSize + 8;
        hueY = pickerY;
        hueW = 16;
        hueH = pickerSize;
        y += pickerSize + 8;

        // Two buttons share the 330-pixel row with a 6-pixel gap, so each is (330 - 6) / 2 = 162
        // wide.
        int half = (contentWidth - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> reset())
            .pos(left, y).size(half, 20).build());
        // Done writes the final HSV color and persists the config before leaving.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            save(true);
            Minecraft.getInstance().setScreen(parent);
        }).pos(left + half + 6, y).size(half, 20).build());
        y += 24;
        // Exit leaves without saving to disk, but earlier live edits are already in the config
        // object.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
            .pos(left, y).size(contentWidth, 20).build());

        int previewPanelX = hueX + hueW + 12;
        // Must match the panel geometry in drawColorPreviewPanel. With pickerSize 130 the width is
        // 294 - 130 = 164 and fieldW = min(42, (164 - 56) / 3) = 36; with pickerSize 84 it is 210
        // and fieldW caps at 42.
        int previewPanelW = Math.max(110, left + contentWidth - previewPanelX);
        int fieldW = Math.max(26, Math.min(42, (previewPanelW - 56) / 3));
        int fieldGap = 6;
        int rgbFieldY = pickerY + 22;
        int rgbFieldOffsetX = -9;
        redField = new EditBox(font, previewPanelX + 20 + rgbFieldOffsetX, rgbFieldY, fieldW, 12, Component.literal("R"));
        redField.setMaxLength(3);
        addRenderableWidget(redField);
        greenField = new EditBox(font, previewPanelX + 20 + fieldW + fieldGap + 14 + rgbFieldOffsetX, rgbFieldY, fieldW, 12, Component.literal("G"));
        greenField.setMaxLength(3);
        addRenderableWidget(greenField);
        blueField = new EditBox(font, previewPanelX + 20 + (fieldW + fieldGap + 14) * 2 + rgbFieldOffsetX, rgbFieldY, fieldW, 12, Component.literal("B"));
        blueField.setMaxLength(3);
        addRenderableWidget(blueField);
        // Responders fire on each text change, so typing a digit updates the picker and the config
        // live.
        redField.setResponder(v -> applyRgbFieldsToPicker());
        greenField.setResponder(v -> applyRgbFieldsToPicker());
        blueField.setResponder(v -> applyRgbFieldsToPicker());

        int copyBtnW = 18;
        int copyBtnH = 12;
        int copyBtnGap = 4;
        // Places the C and V buttons at pickerY + 35, right-aligned in the preview panel: two
        // 18-wide buttons, a 4-pixel gap and an 18-pixel right margin.
        int copyBtnY = pickerY + 38 - copyBtnH / 2 + 3;
        int copyBtnX = previewPanelX + previewPanelW - (copyBtnW * 2 + copyBtnGap + 18);
        copyColorButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard())
            .pos(copyBtnX, copyBtnY).size(copyBtnW, copyBtnH).build());
        pasteColorButton = addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard())
            .pos(copyBtnX + copyBtnW + copyBtnGap, copyBtnY).size(copyBtnW, copyBtnH).build());

        // Runs last because syncRgbFieldsFromHsv needs the three boxes to exist before it can fill
        // them.
        fillFromConfig();
    }

    private void fillFromConfig() {
        // The mask drops any alpha bits so only the 24-bit color is converted to HSV.
        float[] hsv = ColorPickerComponent.rgbToHsv(config.violetHazeColor & 0xFFFFFF);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        syncRgbFieldsFromHsv();
    }

    private void reset() {
        // Restores the preset value and applies it live, but marks dirty without writing the
        // config to disk.
        config.violetHazeColor = FogConfigManager.sourcePresetSnapshot().violetHazeColor;
        fillFromConfig();
        markDirty();
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.reset_param");
    }

    /**
     * With persist the dirty state is flushed and the config saved to disk; otherwise the change
     * is only marked dirty.
     */
    private void save(boolean persist) {
        config.violetHazeColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.color_selected");
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // A press inside the square starts a saturation/value drag and applies the point at once,
        // so a plain click without moving also picks a color.
        if (button == 0 && insideSv(mouseX, mouseY)) {
            hideUiWhileSliderDrag = true;
            draggingSv = true;
            draggingHue = false;
            setDragging(true);
            updateSv(mouseX, mouseY);
            return true;
        }
        if (button == 0 && insideHue(mouseX, mouseY)) {
            hideUiWhileSliderDrag = true;
            draggingHue = true;
            draggingSv = false;
            setDragging(true);
            updateHue(mouseY);
            return true;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingSv) {
            updateSv(mouseX, mouseY);
            return true;
        }
        if (draggingHue) {
            updateHue(mouseY);
            return true;
        }
        return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Captured before the flags are cleared, so the return value reports whether this release
        // ended a picker drag.
        boolean dragging = draggingSv || draggingHue;
        if (button == 0) {
            draggingSv = false;
            draggingHue = false;
            hideUiWhileSliderDrag = false;
            setDragging(false);
            // Any left release flushes pending dirty changes, including those made by a picker
            // drag.
            flushDirty();
        }
        return dragging || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    private void updateSv(double mouseX, double mouseY) {
        // Clamping to the last pixel keeps both results in 0..1. With pickerSize 100, a mouse at
        // pickerX + 99 gives saturation 99 / 99 = 1, and the top row gives value 1 while the
        // bottom row gives 0.
        double x = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
        double y = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
        saturation = (float) ((x - pickerX) / (pickerSize - 1));
        value = 1.0f - (float) ((y - pickerY) / (pickerSize - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    private void updateHue(double mouseY) {
        double y = clamp(mouseY, hueY, hueY + hueH - 1);
        // Hue runs 0 at the top to 1 at the bottom, the same scale drawColorPicker uses to paint
        // the strip.
        hue = (float) ((y - hueY) / (hueH - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    private void syncRgbFieldsFromHsv() {
        // Guards calls made before init has created the boxes.
        if (redField == null || greenField == null || blueField == null) {
            return;
        }
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        updatingRgbFields = true;
        redField.setValue(Integer.toString(r));
        greenField.setValue(Integer.toString(g));
        blueField.setValue(Integer.toString(b));
        updatingRgbFields = false;
    }

    private void applyRgbFieldsToPicker() {
        if (updatingRgbFields || redField == null || greenField == null || blueField == null) {
            return;
        }
        // The current channel values serve as fallbacks, so a box that is empty or mid-edit keeps
        // its old channel instead of resetting it.
        int currentRgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int currentR = (currentRgb >> 16) & 0xFF;
        int currentG = (currentRgb >> 8) & 0xFF;
        int currentB = currentRgb & 0xFF;

        int r = parseRgbOrFallback(redField.getValue(), currentR);
        int g = parseRgbOrFallback(greenField.getValue(), currentG);
        int b = parseRgbOrFallback(blueField.getValue(), currentB);

        float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        applyLiveColorPreview();
    }

    private void applyLiveColorPreview() {
        config.violetHazeColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        markDirty();
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.color_selected");
    }

    private int parseRgbOrFallback(String text, int fallback) {
        try {
            int parsed = Integer.parseInt(text.trim());
            // Out-of-range numbers are clamped: "300" becomes 255 and "-5" becomes 0, while text
            // that does not parse, such as "" or "abc", falls back.
            return parsed < 0 ? 0 : Math.min(parsed, 255);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private boolean insideSv(double x, double y) {
        return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
    }

    private boolean insideHue(double x, double y) {
        return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Visibility is refreshed each frame from the drag flag before anything is drawn.
        updateWidgetVisibility();
        // While dragging, only the picker is drawn: no panel, preview, widgets, header, tooltips
        // or status.
        if (hideUiWhileSliderDrag) {
            drawColorPicker(context);
            return;
        }
        // The panel is sized from the widgets, and its bounds are reused for the header drawn
        // after the widgets.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);
        // 1. Draw Picker itself
        drawColorPicker(context);
        drawColorPreviewPanel(context);
        
        // 2. Draw Widgets on top
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, font, panel, title, Component.translatable("screen.ambientfog.extra.violet_haze_color.subtitle"));
        if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) {
            context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
        }
        if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) {
            context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
        }
        
        // The status message sits in a dark strip 16 pixels above the bottom edge and is drawn
        // only when non-empty.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
        }
    }

    private void drawColorPreviewPanel(GuiGraphics context) {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // Forces full alpha so the swatch is opaque whatever the RGB value.
        int color = 0xFF000000 | rgb;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Repeats the previewPanelX and previewPanelW math from init so the boxes and buttons land
        // inside this panel.
        int panelX = hueX + hueW + 12;
        int panelY = pickerY;
        int panelW = Math.max(110, left + contentWidth - panelX);
        int panelH = pickerSize;
        UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
        UiStyle.drawTextWithShadow(context, font,
            Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 0xFFFFFF)),
            panelX + 6, panelY + 6, 0xFFE0E0E0);
        UiStyle.drawTextWithShadow(context, font,
            Component.translatable("screen.ambientfog.rgb_value", r, g, b),
            panelX + 6, panelY + 38, 0xFFE0E0E0);
        // An 18-pixel-tall swatch of the chosen color, outlined by four 1-pixel black edges.
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 74, color);
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 57, 0xFF000000);
        context.fill(panelX + 4, panelY + 73, panelX + panelW - 4, panelY + 74, 0xFF000000);
        context.fill(panelX + 4, panelY + 56, panelX + 5, panelY + 74, 0xFF000000);
        context.fill(panelX + panelW - 5, panelY + 56, panelX + panelW - 4, panelY + 74, 0xFF000000);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    private void updateWidgetVisibility() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = !hideUiWhileSliderDrag;
            }
        }
    }

    private void drawColorPicker(GuiGraphics context) {
        int hueRgb = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0f, 1.0f);

        // Picker frame and pure hue base
        context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
        // Pure hue base; a white overlay then fades left to right, giving saturation, and a black
        // overlay fades in top to bottom, giving value.
        context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueRgb);

        // Saturation gradient
        for (int x = 0; x < pickerSize; x++) {
            // With pickerSize 100, column 0 gets alpha 255 (full white) and column 99 gets alpha
            // 0, matching the saturation mapping in updateSv.
            int alpha = (int) Math.round((1.0 - (x / (double) (pickerSize - 1))) * 255.0);
            int color = (alpha << 24) | 0x00FFFFFF;
            context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, color);
        }
        // Value gradient
        for (int y = 0; y < pickerSize; y++) {
            // Row 0 is left untouched (alpha 0) and the last row is fully black, matching value 1
            // at the top.
            int alpha = (int) Math.round((y / (double) (pickerSize - 1)) * 255.0);
            int color = (alpha << 24) | 0x00000000;
            context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, color);
        }

        // Hue strip
        context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
        for (int y = 0; y < hueH; y++) {
            float currentHue = y / (float) (hueH - 1);
            int c = 0xFF000000 | ColorPickerComponent.hsvToRgb(currentHue, 1.0f, 1.0f);
            context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, c);
        }

        // Selector cross
        int sx = pickerX + Math.round(saturation * (pickerSize - 1));
        int sy = pickerY + Math.round((1.0f - value) * (pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
        context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);

        // Marks the current hue with a line that overhangs the strip on both sides.
        int hy = hueY + Math.round(hue * (hueH - 1));
        context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
    }

    private void copyCurrentColorToClipboard() {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // Locale.ROOT keeps the hex digits in a fixed locale, producing an uppercase "#RRGGBB"
        // string.
        String hex = String.format(Locale.ROOT, "#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.keyboardHandler.setClipboard(hex);
            status = Component.translatable("screen.ambientfog.status.copied");
        }
    }

    private void pasteColorFromClipboard() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            String text = client.keyboardHandler.getClipboard();
            // Anything parseColorText rejects leaves the color unchanged and only shows an
            // invalid-color status.
            Integer rgb = ColorPickerComponent.parseColorText(text);
            if (rgb == null) {
                status = Component.translatable("screen.ambientfog.status.invalid_color");
                return;
            }
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            // All three boxes are written under the guard, then the picker is updated once from
            // the complete trio instead of once per box.
            updatingRgbFields = true;
            redField.setValue(Integer.toString(r));
            greenField.setValue(Integer.toString(g));
            blueField.setValue(Integer.toString(b));
            updatingRgbFields = false;
            applyRgbFieldsToPicker();
            status = Component.translatable("screen.ambientfog.status.pasted");
        }
    }

}
