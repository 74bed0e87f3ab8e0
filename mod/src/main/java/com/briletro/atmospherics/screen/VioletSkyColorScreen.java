/*
 * Edits the violet sky colour through an HSV picker: a saturation/value square, a vertical hue
 * strip, three RGB text fields and copy/paste buttons. The hue, saturation and value floats are
 * the working state. Every drag, field edit or paste converts them to RGB and writes the result
 * straight into the shared config through applyLiveColorPreview, so the colour shows while it is
 * being chosen. RGB fields are rewritten from HSV under the updatingRgbFields guard so that their
 * responders do not feed the text back into the picker. Done persists through save(true), while
 * Exit only returns to the parent screen and leaves the live value in the config.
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VioletSkyColorScreen extends AbstractConfigScreen {
    /**
     * Held for the screen's lifetime; every colour write goes directly into this shared config
     * object rather than into a copy.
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

    /**
     * Each stays in 0..1 when set from the picker: hue runs from 0 at the top of the strip to 1 at
     * the bottom, and value is 1 at the top of the square.
     */
    private float hue;
    private float saturation;
    private float value;

    /**
     * Set while code rewrites the RGB fields, so their responders skip applyRgbFieldsToPicker
     * instead of re-deriving HSV from text just produced from HSV.
     */
    private boolean updatingRgbFields;
    private boolean draggingSv;
    private boolean draggingHue;
    /**
     * While true, render draws only the picker and every widget is hidden, so nothing overlaps the
     * square during a drag.
     */
    private boolean hideUiWhileSliderDrag;

    public VioletSkyColorScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.extra.violet_color.title"));
    }

    @Override
    protected void init() {
        // init can run again on the same screen, so widgets are cleared and field references
        // dropped; syncRgbFieldsFromHsv and applyRgbFieldsToPicker return early while any field is
        // null.
        clearWidgets();
        redField = null;
        greenField = null;
        blueField = null;
        copyColorButton = null;
        pasteColorButton = null;

        contentWidth = 330;
        left = (width - contentWidth) / 2;

        int available = Math.max(84, height - 180);
        // The square is clamped to 84..130 px: height 240 gives available 84 and size 84, while
        // height 400 gives available 220 and size 130.
        pickerSize = Math.max(84, Math.min(130, available));
        int fixed = 22 + 16 + 20;
        int total = fixed + pickerSize;
        // The fixed 58 px covers the gap and the two button rows below the square, and the whole
        // block is centred vertically but kept at least 12 px from the top; height 400 with size
        // 130 gives total 188 and y 106.
        int y = Math.max(12, (height - total) / 2);

        pickerX = left;
        pickerY = y;
        hueX = pickerX + pickerSize + 8;
        hueY = pickerY;
        hueW = 16;
        hueH = pickerSize;
        y += pickerSize + 8;

        int half = (contentWidth - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> reset())
                .pos(left, y).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
                    save(true);
                    Minecraft.getInstance().setScreen(parent);
                })
                .pos(left + half + 6, y).size(half, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"),
                        b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(contentWidth, 20).build());

        // Right-hand panel: RGB input fields and copy/paste buttons.
        int panelX = hueX + hueW + 12;
        // With contentWidth 330 and size 130, panelX is left + 166 and panelW is 164;
        // drawColorPreviewPanel repeats this arithmetic, so both must change together.
        int panelW = Math.max(110, left + contentWidth - panelX);
        // Three fields share the panel width minus 56 px, clamped to 26..42 px; panelW 164 gives
        // (164 - 56) / 3 = 36.
        int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
        int gap = 6;
        int fieldY = pickerY + 22;
        int rgbFieldOffsetX = -9;
        redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
        redField.setMaxLength(3);
        addRenderableWidget(redField);
        // Each following field is shifted by fieldW + gap + 14, a 20 px step beyond the field
        // width.
        greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G"));
        greenField.setMaxLength(3);
        addRenderableWidget(greenField);
        blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B"));
        blueField.setMaxLength(3);
        addRenderableWidget(blueField);
        // Responders also fire when setValue changes the text, which is why the updatingRgbFields
        // guard exists.
        redField.setResponder(v -> applyRgbFieldsToPicker());
        greenField.setResponder(v -> applyRgbFieldsToPicker());
        blueField.setResponder(v -> applyRgbFieldsToPicker());

        int smallBtnW = 18;
        int smallBtnH = 12;
        int smallBtnGap = 4;
        // Works out to pickerY + 35 for 12 px buttons.
        int btnY = pickerY + 38 - smallBtnH / 2 + 3;
        int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18);
        copyColorButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard())
                .pos(btnX, btnY).size(smallBtnW, smallBtnH).build());
        pasteColorButton = addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard())
                .pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build());
        // Must run after the fields are created so that syncRgbFieldsFromHsv finds them non-null
        // and fills their text.
        fillFromConfig();
    }

    private void fillFromConfig() {
        // Only the low 24 bits are converted, so any alpha byte in the stored colour is ignored.
        float[] hsv = ColorPickerComponent.rgbToHsv(config.violetSkyColor & 0xFFFFFF);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        syncRgbFieldsFromHsv();
    }

    private void reset() {
        // Copies the colour from the preset snapshot into the live config, then reloads the picker
        // from it.
        config.violetSkyColor = FogConfigManager.sourcePresetSnapshot().violetSkyColor;
        fillFromConfig();
        markDirty();
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.reset_param");
    }

    /**
     * Only the Done button passes true, which flushes pending changes and saves the config file;
     * false just marks the config dirty.
     */
    private void save(boolean persist) {
        config.violetSkyColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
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
        // A left click in the square or the strip starts exactly one drag kind, clears the other,
        // and applies the clicked point at once so a click without motion still picks a colour.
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
        // Drags keep updating after the cursor leaves the area, because updateSv and updateHue
        // clamp to the edges.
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
        // Captured before the flags are cleared, so a release that ends a picker drag is reported
        // as handled. Every left release calls flushDirty, whether or not a drag was active.
        boolean was = draggingSv || draggingHue;
        if (button == 0) {
            draggingSv = false;
            draggingHue = false;
            hideUiWhileSliderDrag = false;
            setDragging(false);
            flushDirty();
        }
        return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    private void updateSv(double mouseX, double mouseY) {
        // Clamping to the last pixel lets the fraction reach exactly 1: with size 130, pickerX +
        // 129 gives saturation 1.0, and the top row gives value 1.0.
        double sx = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
        double sy = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
        saturation = (float) ((sx - pickerX) / (double) (pickerSize - 1));
        value = 1.0F - (float) ((sy - pickerY) / (double) (pickerSize - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    private void updateHue(double mouseY) {
        double hy = clamp(mouseY, hueY, hueY + hueH - 1);
        // The top row maps to hue 0 and the bottom row to hue 1; drawColorPicker samples the strip
        // with the same formula so colours and marker agree.
        hue = (float) ((hy - hueY) / (double) (hueH - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    private void syncRgbFieldsFromHsv() {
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
        // The current colour supplies the fallback for any channel whose text does not parse, such
        // as an empty field while typing, so that channel keeps its value instead of dropping to
        // zero.
        int current = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int r = parseRgbOrFallback(redField.getValue(), (current >> 16) & 0xFF);
        int g = parseRgbOrFallback(greenField.getValue(), (current >> 8) & 0xFF);
        int b = parseRgbOrFallback(blueField.getValue(), current & 0xFF);
        // The fields are not rewritten here, so text such as 300 stays visible while the colour
        // uses the clamped 255.
        float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        applyLiveColorPreview();
    }

    private void applyLiveColorPreview() {
        config.violetSkyColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        markDirty();
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.color_selected");
    }

    /**
     * Clamps to 0..255 and falls back on any parse failure: "300" gives 255, "-5" gives 0, and
     * "abc" or "" gives the fallback.
     */
    private int parseRgbOrFallback(String text, int fallback) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value < 0) {
                return 0;
            }
            return Math.min(value, 255);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Half-open bounds match the filled area exactly, pickerX up to pickerX + pickerSize - 1.
     */
    private boolean insideSv(double x, double y) {
        return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
    }

    private boolean insideHue(double x, double y) {
        return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Runs every frame, so widgets disappear as soon as a drag starts and return after
        // release.
        updateWidgetVisibility();
        if (hideUiWhileSliderDrag) {
            drawColorPicker(context);
            return;
        }

        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);

        drawColorPicker(context);
        drawColorPreviewPanel(context);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, font, panel, title, Component.translatable("screen.ambientfog.extra.violet_color.subtitle"));
        if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) {
            context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
        }
        if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) {
            context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
        }
        // A status line is drawn on a translucent bar at the bottom only when the status text is
        // non-empty.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
        }
    }

    private void drawColorPreviewPanel(GuiGraphics context) {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // Forces full alpha so the swatch is opaque whatever the high byte of the converted
        // colour.
        int preview = 0xFF000000 | rgb;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int panelX = hueX + hueW + 12;
        int panelY = pickerY;
        int panelW = Math.max(110, left + contentWidth - panelX);

        UiStyle.drawPanel(context, panelX, panelY, panelW, pickerSize);
        UiStyle.drawTextWithShadow(context, font, Component.translatable(
                        "screen.ambientfog.selected_color",
                        String.format("%06X", rgb & 0xFFFFFF)
                ), panelX + 6, panelY + 6, 0xFFE0E0E0);
        UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.rgb_value", r, g, b), panelX + 6, panelY + 38, 0xFFE0E0E0);
        // An 18 px swatch, then four 1 px black strips around its edge.
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 74, preview);
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 57, 0xFF000000);
        context.fill(panelX + 4, panelY + 73, panelX + panelW - 4, panelY + 74, 0xFF000000);
        context.fill(panelX + 4, panelY + 56, panelX + 5, panelY + 74, 0xFF000000);
        context.fill(panelX + panelW - 5, panelY + 56, panelX + panelW - 4, panelY + 74, 0xFF000000);
    }

    private void updateWidgetVisibility() {
        for (var child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = !hideUiWhileSliderDrag;
            }
        }
    }

    private void drawColorPicker(GuiGraphics context) {
        // The square is layered: a full-saturation fill for the current hue, then a white overlay
        // fading from opaque on the left to clear on the right, then black fading from clear at
        // the top to opaque at the bottom.
        int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0F, 1.0F);
        context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
        context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueColor);
        for (int x = 0; x < pickerSize; x++) {
            // Column 0 gets alpha 255 and the last column gets alpha 0, the same 0..1 span that
            // updateSv maps saturation onto.
            int alpha = (int) Math.round((1.0D - (double) x / (pickerSize - 1)) * 255.0D);
            context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, (alpha << 24) | 0xFFFFFF);
        }
        for (int y = 0; y < pickerSize; y++) {
            int alpha = (int) Math.round((double) y / (pickerSize - 1) * 255.0D);
            context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, alpha << 24);
        }

        context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
        for (int y = 0; y < hueH; y++) {
            float currentHue = (float) y / (hueH - 1);
            int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(currentHue, 1.0F, 1.0F);
            context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, line);
        }

        // Marker position inverts the updateSv mapping, so saturation 1 and value 1 put the cross
        // on the top-right pixel.
        int sx = pickerX + Math.round(saturation * (pickerSize - 1));
        int sy = pickerY + Math.round((1.0F - value) * (pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
        context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);

        int hy = hueY + Math.round(hue * (hueH - 1));
        context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
    }

    private void copyCurrentColorToClipboard() {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // Writes "#RRGGBB" in upper case; Locale.ROOT keeps the digits stable across user locales.
        String hex = String.format(Locale.ROOT, "#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        Minecraft client = Minecraft.getInstance();
        // Status only changes when the client instance exists.
        if (client != null) {
            client.keyboardHandler.setClipboard(hex);
            status = Component.translatable("screen.ambientfog.status.copied");
        }
    }

    private void pasteColorFromClipboard() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        String text = client.keyboardHandler.getClipboard();
        // A null result means the clipboard text was not a recognised colour; the picker is left
        // unchanged.
        Integer rgb = ColorPickerComponent.parseColorText(text);
        if (rgb == null) {
            status = Component.translatable("screen.ambientfog.status.invalid_color");
            return;
        }
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // All three fields are written under the guard, then the picker is updated once from the
        // complete colour instead of once per field with mixed old and new channels.
        updatingRgbFields = true;
        redField.setValue(Integer.toString(r));
        greenField.setValue(Integer.toString(g));
        blueField.setValue(Integer.toString(b));
        updatingRgbFields = false;
        applyRgbFieldsToPicker();
        status = Component.translatable("screen.ambientfog.status.pasted");
    }
}
