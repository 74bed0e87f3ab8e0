/*
 * Builds a per-biome editor for air haze particle settings: an on/off toggle, five range sliders,
 * an HSV color picker with RGB fields, clipboard copy/paste, a saved-color palette, and Done/Reset
 * buttons. Every edit goes through settings(), which resolves or creates the biome entry in the
 * shared FogConfig, and is saved at once through saveAirHaze(). The picker keeps its own
 * hue/saturation/value floats, and the drag handlers, RGB fields, palette and clipboard all
 * convert to and from these. While a slider or the picker is being dragged, the other widgets are
 * hidden until the mouse is released.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.AirHazeSettings;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.particle.AirHazeRuntime;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class AirHazeScreen extends AbstractConfigScreen {
    private static final int MENU_WIDTH = 360;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int TOP_CLEARANCE = 58;
    private static final int COLOR_PICKER_SIZE = 80;
    /**
     * Height of the color preview panel, and the vertical space init() reserves below the picker
     * row before placing the Done/Reset buttons.
     */
    private static final int COLOR_PICKER_HEIGHT = 112;
    private static final int COLOR_PREVIEW_Y = 56;
    private static final int COLOR_PREVIEW_H = 18;
    /**
     * Y offset of the saved-color swatch row from the top of the preview panel; drawing and
     * hit-testing both use it.
     */
    private static final int SAVED_COLORS_Y = 82;
    private static final int SAVED_COLOR_SIZE = 12;
    private static final int EXTRA_BOTTOM_PANEL = 18;

    /**
     * Never null or blank: the constructor falls back to "minecraft:plains".
     */
    private final String biomeId;

    /**
     * Top-left corners and sizes of the saturation/value square and the hue strip, set by
     * configureColorPicker() during init() and shared by drawing and hit-testing.
     */
    private int pickerX;
    private int pickerY;
    private int hueX;
    private int hueY;
    private int hueW;
    private int hueH;
    /**
     * Current picker color as HSV components in 0..1. This is the screen's working copy;
     * applyColor() writes it into the settings as RGB.
     */
    private float hue;
    private float saturation;
    private float value;
    private boolean draggingPicker;
    private boolean draggingHue;
    /**
     * Slider under the mouse at press time. While it is non-null, shouldShowWidget() keeps only
     * that slider visible.
     */
    private AirHazeSlider activeSlider;
    /**
     * Set while syncRgbFieldsFromHsv() writes the edit boxes, so their responders do not feed the
     * same values back through applyRgbFieldsToPicker().
     */
    private boolean updatingRgbFields;
    private EditBox redField;
    private EditBox greenField;
    private EditBox blueField;
    private Button copyColorButton;
    private Button pasteColorButton;

    public AirHazeScreen(Screen parent, String biomeId) {
        super(parent, Component.translatable("screen.ambientfog.air_haze.title"));
        this.biomeId = biomeId == null || biomeId.isBlank() ? "minecraft:plains" : biomeId;
    }

    @Override protected void init() {
        // Rebuilds every widget from scratch. Reset calls init() again, so stale references to the
        // old edit boxes and buttons are dropped here before new ones are created.
        clearWidgets();
        contentWidth = MENU_WIDTH;
        left = (width - contentWidth) / 2;
        redField = null;
        greenField = null;
        blueField = null;
        copyColorButton = null;
        pasteColorButton = null;
        // Loads the HSV state from the stored color before the RGB fields are built, so
        // syncRgbFieldsFromHsv() inside addColorPanelControls() shows the saved color.
        syncPickerFromSettings();
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(height));
        int half = (contentWidth - 6) / 2;
        // The toggle flips the flag, reloads the particle runtime, then saves. It sets the message
        // again because the label text and color depend on the new state.
        addRenderableWidget(Button.builder(enabledLabel(), b -> {
            AirHazeSettings s = settings();
            s.enabled = !s.enabled;
            AirHazeRuntime.reload();
            saveAirHaze();
            b.setMessage(enabledLabel());
        }).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;
        addSlider(left, y, contentWidth, "screen.ambientfog.air_haze.intensity", 0.0, 3.0, 2,
            () -> (double) settings().intensity, v -> settings().intensity = (float) v);
        y += ROW_GAP;
        addSlider(left, y, half, "screen.ambientfog.air_haze.spawn_rate", 0.0, 3.0, 2,
            () -> (double) settings().spawnRate, v -> settings().spawnRate = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.air_haze.size", 0.25, 3.0, 2,
            () -> (double) settings().size, v -> settings().size = (float) v);
        y += ROW_GAP;
        addSlider(left, y, half, "screen.ambientfog.air_haze.start_distance", 0.0, 30.0, 2,
            () -> (double) settings().startDistance, v -> settings().startDistance = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.air_haze.end_distance", 0.25, 50.0, 2,
            () -> (double) settings().endDistance, v -> settings().endDistance = (float) v);
        y += ROW_GAP;
        configureColorPicker(y);
        addColorPanelControls();
        // The Done/Reset row sits below the color panel height, which is taller than the 80-pixel
        // picker square, plus a 6-pixel gap.
        y += COLOR_PICKER_HEIGHT + 6;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> { saveAirHaze(); Minecraft.getInstance().setScreen(parent); }).pos(left, y).size(half, BUTTON_HEIGHT).build());
        // Reset replaces the biome's haze settings with the preset copy and resyncs the HSV state.
        // It then reloads the runtime, saves, and calls init() so the sliders and fields are
        // rebuilt with the restored values.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> { resetAirHazeToSourcePreset(); AirHazeRuntime.reload(); saveAirHaze(); init(); }).pos(left + half + 6, y).size(half, BUTTON_HEIGHT).build());
    }

    private void addSlider(int x, int y, int w, String key, double min, double max, int decimals, ValueGetter getter, ValueSetter setter) {
        addRenderableWidget(new AirHazeSlider(x, y, w, key, min, max, decimals, getter, setter));
    }

    @Override public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Visibility is refreshed every frame so it always matches the current drag flags, even if
        // a release was handled elsewhere.
        updateWidgetVisibilityForColorDrag();

        // While dragging a slider or the color picker, only the dragged element is drawn.
        if (activeSlider != null) {
            // Only the active slider is visible at this point, so the base render draws just that
            // widget over the world.
            super.render(context, mouseX, mouseY, delta);
        } else if (draggingPicker || draggingHue) {
            drawColorPicker(context);
        } else {
            // The panel is sized from the current children; the title and status line are placed
            // relative to its returned bounds and are skipped when it is null.
            UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 390, 18);
            drawColorPicker(context);
            drawColorPreviewPanel(context);
            super.render(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
            if (panel != null) UiStyle.drawScaledCenteredTextWithShadow(context, font, title, panel.x() + panel.width() / 2, panel.y() + 7, 0xFFF2F2F2, 1.35f);
            if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
            if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
            if (!status.getString().isEmpty() && panel != null) UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, panel.y() + panel.height() - 12, 0xFFFFFFFF);
        }
    }

    /**
     * Routes the base screen's pending-change flush through the same clamping save as every other
     * edit.
     */
    @Override protected void onFlushDirty() { saveAirHaze(); }

    /**
     * Order matters here. The palette row is tested first, then a slider is recorded for drag
     * visibility while the click still falls through to it, and only then are the picker square
     * and hue strip tested. Those two consume the click and clear activeSlider.
     */
    @Override public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && handleSavedColorClick(mouseX, mouseY)) return true;

        if (button == 0) {
            activeSlider = sliderAt(mouseX, mouseY);
            if (activeSlider != null) updateWidgetVisibilityForColorDrag();
        }

        if (button == 0 && insidePicker(mouseX, mouseY)) { draggingPicker = true; draggingHue = false; activeSlider = null; setDragging(true); updateWidgetVisibilityForColorDrag(); updatePicker(mouseX, mouseY); return true; }
        if (button == 0 && insideHue(mouseX, mouseY)) { draggingHue = true; draggingPicker = false; activeSlider = null; setDragging(true); updateWidgetVisibilityForColorDrag(); updateHue(mouseY); return true; }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingPicker) { updatePicker(mouseX, mouseY); return true; }
        if (draggingHue) { updateHue(mouseY); return true; }
        return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Drag state is captured before the base handler runs and before it is cleared, so a
        // release that ends a slider or color drag reports as handled even if no widget claimed
        // it.
        boolean wasDraggingColor = draggingPicker || draggingHue;
        boolean wasDraggingSlider = activeSlider != null;
        boolean handled = super.atmospherics$mouseReleased(mouseX, mouseY, button);
        // Releasing the left button ends every drag mode and restores the full widget set.
        if (button == 0) { draggingPicker = false; draggingHue = false; activeSlider = null; setDragging(false); updateWidgetVisibilityForColorDrag(); }
        return wasDraggingColor || wasDraggingSlider || handled;
    }

    private Component enabledLabel() {
        return Component.translatable("screen.ambientfog.air_haze.enabled").append(Component.literal(": ")).append(Component.translatable(settings().enabled ? "options.on" : "options.off")).withStyle(style -> style.withColor(settings().enabled ? 0x55FF55 : 0xFF5555));
    }

    private static FogConfig config() { return AtmosphericsClient.getConfig(); }
    /**
     * Uses computeIfAbsent, so a biome missing from the config gets a new entry built from its id.
     * Registry colors are then reapplied to the entry on every lookup.
     */
    private BiomeFogSettings biomeSettings() { BiomeFogSettings s = config().biomes.computeIfAbsent(biomeId, ignored -> BiomeFogSettings.fromBiomeId(ignored)); BiomeFogSettings.applyRegistryColors(s, biomeId); return s; }
    /**
     * Creates missing haze settings and sanitizes them on each call, so every caller sees a
     * non-null, sanitized object stored in the config.
     */
    private AirHazeSettings settings() { BiomeFogSettings biome = biomeSettings(); if (biome.airHaze == null) biome.airHaze = new AirHazeSettings(); biome.airHaze.sanitize(); return biome.airHaze; }
    /**
     * Clamps each field to the same range its slider offers, e.g. an endDistance of 80 is stored
     * as 50. The color is masked to 24 bits before the whole config is written.
     */
    private void saveAirHaze() { AirHazeSettings settings = settings(); settings.intensity = Mth.clamp(settings.intensity, 0.0f, 3.0f); settings.spawnRate = Mth.clamp(settings.spawnRate, 0.0f, 3.0f); settings.size = Mth.clamp(settings.size, 0.25f, 3.0f); settings.startDistance = Mth.clamp(settings.startDistance, 0.0f, 30.0f); settings.endDistance = Mth.clamp(settings.endDistance, 0.25f, 50.0f); settings.color = settings.color & 0x00FFFFFF; AtmosphericsClient.saveConfig(); }
    private void resetAirHazeToSourcePreset() { biomeSettings().airHaze = sourcePresetAirHaze(); syncPickerFromSettings(); }
    /**
     * Looks up this biome in the preset snapshot, falls back to the plains entry, and finally to
     * default settings. It returns copy() of the preset entry rather than the entry itself.
     */
    private AirHazeSettings sourcePresetAirHaze() { FogConfig source = FogConfigManager.sourcePresetSnapshot(); BiomeFogSettings sourceBiome = source.biomes.get(biomeId); if (sourceBiome == null) sourceBiome = source.biomes.get("minecraft:plains"); return sourceBiome != null && sourceBiome.airHaze != null ? sourceBiome.airHaze.copy() : new AirHazeSettings(); }
    /**
     * The hue strip is 12 pixels wide and as tall as the square, placed 8 pixels to its right;
     * both share the square's top edge.
     */
    private void configureColorPicker(int y) { pickerX = left; pickerY = y; hueX = pickerX + COLOR_PICKER_SIZE + 8; hueY = pickerY; hueW = 12; hueH = COLOR_PICKER_SIZE; }
    private void syncPickerFromSettings() { float[] hsv = ColorPickerComponent.rgbToHsv(settings().color); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; }
    /**
     * Maps the clamped mouse position across 79 pixel steps. At x = pickerX + 79 saturation is
     * 1.0; y = pickerY gives value 1.0, and pickerY + 79 gives value 0.0.
     */
    private void updatePicker(double mouseX, double mouseY) { double sx = clamp(mouseX, pickerX, pickerX + COLOR_PICKER_SIZE - 1); double sy = clamp(mouseY, pickerY, pickerY + COLOR_PICKER_SIZE - 1); saturation = (float) ((sx - pickerX) / (double) (COLOR_PICKER_SIZE - 1)); value = 1.0f - (float) ((sy - pickerY) / (double) (COLOR_PICKER_SIZE - 1)); syncRgbFieldsFromHsv(); applyColor(); }
    /**
     * Hue runs from 0 at the strip's top to 1 at its bottom; a mouse 40 pixels down gives 40 / 79
     * ≈ 0.506.
     */
    private void updateHue(double mouseY) { double hy = clamp(mouseY, hueY, hueY + hueH - 1); hue = (float) ((hy - hueY) / (double) (hueH - 1)); syncRgbFieldsFromHsv(); applyColor(); }
    private void applyColor() { settings().color = ColorPickerComponent.hsvToRgb(hue, saturation, value); saveAirHaze(); }
    /**
     * With the 360-pixel menu, the panel starts 112 pixels right of left and is 248 wide, so each
     * field is min(42, (248 - 56) / 3) = 42 pixels wide. The three boxes accept up to 3
     * characters, and any edit in one re-derives the HSV state from all three.
     */
    private void addColorPanelControls() { int panelX = hueX + hueW + 12; int panelY = pickerY; int panelW = Math.max(110, left + contentWidth - panelX); int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3)); int gap = 6; int fieldY = panelY + 22; int rgbFieldOffsetX = -9; redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R")); redField.setMaxLength(3); addRenderableWidget(redField); greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G")); greenField.setMaxLength(3); addRenderableWidget(greenField); blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B")); blueField.setMaxLength(3); addRenderableWidget(blueField); redField.setResponder(v -> applyRgbFieldsToPicker()); greenField.setResponder(v -> applyRgbFieldsToPicker()); blueField.setResponder(v -> applyRgbFieldsToPicker()); syncRgbFieldsFromHsv(); int smallBtnW = 18; int smallBtnH = 12; int smallBtnGap = 4; int btnY = panelY + 38 - (smallBtnH / 2) + 3; int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18); copyColorButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard()).pos(btnX, btnY).size(smallBtnW, smallBtnH).build()); pasteColorButton = addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard()).pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build()); }
    /**
     * Writes decimal channel values into the boxes under the updatingRgbFields guard. It returns
     * early until addColorPanelControls() has created all three boxes.
     */
    private void syncRgbFieldsFromHsv() { if (redField == null || greenField == null || blueField == null) return; int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value); updatingRgbFields = true; redField.setValue(Integer.toString((rgb >> 16) & 0xFF)); greenField.setValue(Integer.toString((rgb >> 8) & 0xFF)); blueField.setValue(Integer.toString(rgb & 0xFF)); updatingRgbFields = false; }
    /**
     * A box that is empty or not a number keeps the channel of the current color, so a half-typed
     * entry does not reset the color. The combined RGB then replaces the HSV state and is saved.
     */
    private void applyRgbFieldsToPicker() { if (updatingRgbFields || redField == null || greenField == null || blueField == null) return; int current = ColorPickerComponent.hsvToRgb(hue, saturation, value); int r = parseRgbOrFallback(redField.getValue(), (current >> 16) & 0xFF); int g = parseRgbOrFallback(greenField.getValue(), (current >> 8) & 0xFF); int b = parseRgbOrFallback(blueField.getValue(), current & 0xFF); float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; applyColor(); }
    /**
     * Clamps parsed numbers to 0..255: "300" gives 255, "-5" gives 0, and "abc" gives the
     * fallback.
     */
    private int parseRgbOrFallback(String text, int fallback) { try { int v = Integer.parseInt(text.trim()); return v < 0 ? 0 : Math.min(v, 255); } catch (Exception ignored) { return fallback; } }
    private boolean insidePicker(double x, double y) { return x >= pickerX && x < pickerX + COLOR_PICKER_SIZE && y >= pickerY && y < pickerY + COLOR_PICKER_SIZE; }
    private boolean insideHue(double x, double y) { return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH; }
    /**
     * Panel geometry here must match addColorPanelControls() and handleSavedColorClick(), which
     * compute the same panelX, panelY and panelW on their own. The preview bar is filled with the
     * opaque color and then outlined with four 1-pixel black edges.
     */
    private void drawColorPreviewPanel(GuiGraphics context) { int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value) & 0xFFFFFF; int r = (rgb >> 16) & 0xFF; int g = (rgb >> 8) & 0xFF; int b = rgb & 0xFF; int panelX = hueX + hueW + 12; int panelY = pickerY; int panelW = Math.max(110, left + contentWidth - panelX); UiStyle.drawPanel(context, panelX, panelY, panelW, COLOR_PICKER_HEIGHT); UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb)), panelX + 6, panelY + 6, 0xFFE0E0E0); UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.rgb_value", r, g, b), panelX + 6, panelY + BUTTON_HEIGHT + 18, 0xFFE0E0E0); context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000 | rgb); context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + 1, 0xFF000000); context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H - 1, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000); context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + 5, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000); context.fill(panelX + panelW - 5, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000); drawSavedColorsRow(context, panelX, panelY, panelW); }
    /**
     * Swatches step 16 pixels from the left, and the loop stops before one would overlap the "+"
     * slot. At panelW 248, indexes 0 through 13 fit, which covers the 12-entry palette cap.
     */
    private void drawSavedColorsRow(GuiGraphics context, int panelX, int panelY, int panelW) { int gap = 4; int rowY = panelY + SAVED_COLORS_Y; int startX = panelX + 6; int addX = panelX + panelW - 6 - SAVED_COLOR_SIZE; if (config().savedColors != null) { for (int i = 0; i < config().savedColors.size(); i++) { int x = startX + i * (SAVED_COLOR_SIZE + gap); if (x + SAVED_COLOR_SIZE > addX - gap) break; int color = 0xFF000000 | (config().savedColors.get(i) & 0xFFFFFF); context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, color); context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000); context.fill(x, rowY + SAVED_COLOR_SIZE - 1, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000); context.fill(x, rowY, x + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000); context.fill(x + SAVED_COLOR_SIZE - 1, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000); } } context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF2C2C2C); context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000); context.fill(addX, rowY + SAVED_COLOR_SIZE - 1, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000); context.fill(addX, rowY, addX + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000); context.fill(addX + SAVED_COLOR_SIZE - 1, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000); UiStyle.drawCenteredTextWithShadow(context, font, Component.literal("+"), addX + SAVED_COLOR_SIZE / 2, rowY + 2, 0xFFFFFFFF); }
    /**
     * Uses the same layout arithmetic as drawSavedColorsRow(). A click outside the row's 12-pixel
     * band falls through, the "+" slot saves the current color, and a swatch applies its stored
     * color.
     */
    private boolean handleSavedColorClick(double mouseX, double mouseY) { int panelX = hueX + hueW + 12; int panelY = pickerY; int panelW = Math.max(110, left + contentWidth - panelX); int gap = 4; int rowY = panelY + SAVED_COLORS_Y; int startX = panelX + 6; if (mouseY < rowY || mouseY >= rowY + SAVED_COLOR_SIZE) return false; int addX = panelX + panelW - 6 - SAVED_COLOR_SIZE; if (mouseX >= addX && mouseX < addX + SAVED_COLOR_SIZE) { addCurrentColorToSavedPalette(); return true; } if (config().savedColors == null) return false; for (int i = 0; i < config().savedColors.size(); i++) { int x = startX + i * (SAVED_COLOR_SIZE + gap); if (x + SAVED_COLOR_SIZE > addX - gap) break; if (mouseX >= x && mouseX < x + SAVED_COLOR_SIZE) { applyPaletteColor(config().savedColors.get(i)); return true; } } return false; }
    private void applyPaletteColor(int rgb) { float[] hsv = ColorPickerComponent.rgbToHsv(rgb & 0xFFFFFF); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; syncRgbFieldsFromHsv(); applyColor(); status = Component.translatable("screen.ambientfog.status.color_selected"); }
    /**
     * Any existing entry with the same RGB is removed first, then the color is inserted at the
     * front. The list is cut to its 12 newest entries, so the palette holds no duplicates and is
     * ordered most recent first.
     */
    private void addCurrentColorToSavedPalette() { int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value) & 0xFFFFFF; if (config().savedColors == null) config().savedColors = new ArrayList<>(); config().savedColors.removeIf(color -> color != null && (color & 0xFFFFFF) == rgb); config().savedColors.add(0, rgb); if (config().savedColors.size() > 12) config().savedColors = new ArrayList<>(config().savedColors.subList(0, 12)); AtmosphericsClient.saveConfig(); status = Component.translatable("screen.ambientfog.status.color_saved"); }
    /**
     * Formats the color as "#RRGGBB" with Locale.ROOT so the hex digits do not depend on the
     * user's locale.
     */
    private void copyCurrentColorToClipboard() { int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value); String hex = String.format(Locale.ROOT, "#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF); Minecraft client = Minecraft.getInstance(); if (client != null) { client.keyboardHandler.setClipboard(hex); status = Component.translatable("screen.ambientfog.status.copied"); } }
    /**
     * When the clipboard text cannot be parsed, only a status message is shown and the current
     * color is left unchanged.
     */
    private void pasteColorFromClipboard() { Minecraft client = Minecraft.getInstance(); if (client == null) return; Integer rgb = ColorPickerComponent.parseColorText(client.keyboardHandler.getClipboard()); if (rgb == null) { status = Component.translatable("screen.ambientfog.status.invalid_color"); return; } float[] hsv = ColorPickerComponent.rgbToHsv(rgb & 0xFFFFFF); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; syncRgbFieldsFromHsv(); applyColor(); status = Component.translatable("screen.ambientfog.status.pasted"); }
    private void updateWidgetVisibilityForColorDrag() { for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) widget.visible = shouldShowWidget(widget); }
    /**
     * While a slider is dragged, only that slider is shown. While the picker or hue strip is
     * dragged, every widget is hidden. Otherwise all are shown.
     */
    private boolean shouldShowWidget(AbstractWidget widget) { return activeSlider != null ? widget == activeSlider : !draggingPicker && !draggingHue; }
    private AirHazeSlider sliderAt(double mouseX, double mouseY) { for (GuiEventListener child : children()) if (child instanceof AirHazeSlider slider && slider.isMouseOver(mouseX, mouseY)) return slider; return null; }

    /**
     * The square is painted in three layers: the pure hue, then a white overlay fading from opaque
     * on the left to clear on the right, then a black overlay growing from clear at the top to
     * opaque at the bottom. The crosshair and the hue marker use the same 79-step mapping as
     * updatePicker() and updateHue().
     */
    private void drawColorPicker(GuiGraphics context) { int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0f, 1.0f); context.fill(pickerX - 1, pickerY - 1, pickerX + COLOR_PICKER_SIZE + 1, pickerY + COLOR_PICKER_SIZE + 1, 0xFF808080); context.fill(pickerX, pickerY, pickerX + COLOR_PICKER_SIZE, pickerY + COLOR_PICKER_SIZE, hueColor); for (int x = 0; x < COLOR_PICKER_SIZE; x++) { int a = (int) Math.round((1.0 - x / (double) (COLOR_PICKER_SIZE - 1)) * 255.0); context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + COLOR_PICKER_SIZE, (a << 24) | 0xFFFFFF); } for (int y = 0; y < COLOR_PICKER_SIZE; y++) { int a = (int) Math.round((y / (double) (COLOR_PICKER_SIZE - 1)) * 255.0); context.fill(pickerX, pickerY + y, pickerX + COLOR_PICKER_SIZE, pickerY + y + 1, a << 24); } context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080); for (int y = 0; y < hueH; y++) { float h = y / (float) (hueH - 1); context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, 0xFF000000 | ColorPickerComponent.hsvToRgb(h, 1.0f, 1.0f)); } int sx = pickerX + Math.round(saturation * (COLOR_PICKER_SIZE - 1)); int sy = pickerY + Math.round((1.0f - value) * (COLOR_PICKER_SIZE - 1)); context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF); context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF); int hy = hueY + Math.round(hue * (hueH - 1)); context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF); }

    /**
     * Read and write one numeric settings field for a slider, so each slider stays bound to live
     * settings rather than a cached value.
     */
    private interface ValueGetter { double get(); }
    private interface ValueSetter { void set(double value); }

    /**
     * Maps the base slider's normalized 0..1 position onto [min, max]; for intensity, position 0.5
     * gives 0 + 0.5 × 3 = 1.5, shown as "1.50".
     */
    private final class AirHazeSlider extends AbstractSliderButton {
        private final String key; private final double min; private final double max; private final int decimals; private final ValueGetter getter; private final ValueSetter setter;
        private AirHazeSlider(int x, int y, int width, String key, double min, double max, int decimals, ValueGetter getter, ValueSetter setter) { super(x, y, width, BUTTON_HEIGHT, Component.empty(), 0.0); this.key = key; this.min = min; this.max = max; this.decimals = decimals; this.getter = getter; this.setter = setter; syncFromCurrent(); }
        /**
         * Clamps the stored value into range before normalizing, so an out-of-range config value
         * places the handle at the nearest end.
         */
        private void syncFromCurrent() { double current = Math.max(min, Math.min(max, getter.get())); value = (current - min) / (max - min); updateMessage(); }
        /**
         * With zero decimals the value is rounded to a whole number. Every slider here uses two
         * decimals, so the raw value is used.
         */
        private double currentValue() { double raw = min + value * (max - min); return decimals == 0 ? Math.round(raw) : raw; }
        @Override protected void updateMessage() { String format = decimals == 0 ? "%.0f" : "%." + decimals + "f"; setMessage(Component.translatable(key, String.format(Locale.ROOT, format, currentValue()))); }
        /**
         * Writes the value through the setter and saves with clamping. It then re-reads the stored
         * value so the handle and label show what was actually kept.
         */
        @Override protected void applyValue() { setter.set(currentValue()); saveAirHaze(); syncFromCurrent(); }
    }
}
