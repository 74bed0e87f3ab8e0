/*
 * Edits sky appearance: a per-biome sky color through an HSV picker, RGB fields and clipboard
 * buttons, plus global sky sliders for tint, night darkening, fog blend and two horizon values.
 * The biome being edited follows the player, and is re-checked on every tick. The working color
 * lives in the hue, saturation and value fields in 0..1. Each change writes it straight into the
 * shared config's current biome entry and requests an instant apply. Sliders write into
 * SkySettings the same way. Disk saves happen on Done, on the enabled toggle and when the biome
 * changes. During any left-button drag, rendering hides every widget except what is being dragged.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.SkySettings;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class SkyConfigScreen extends AbstractConfigScreen {

    /**
     * Shared config object; every edit on this screen mutates it in place, so live previews are
     * visible elsewhere before any disk save.
     */
    private final FogConfig config = AtmosphericsClient.getConfig();
    /**
     * Sorted biome ids, indexed by index. Rebuilt in init and whenever the player enters a biome
     * that has no entry yet.
     */
    private List<String> biomeIds = FogConfigManager.sortedBiomeIds(config);
    /**
     * Position in biomeIds of the biome being edited; init resets it to 0 when the list has shrunk
     * below it.
     */
    private int index = 0;

    private EditBox redField;
    private EditBox greenField;
    private EditBox blueField;
    private Button copyColorButton;
    private Button pasteColorButton;
    private Button enabledButton;
    private Button biomeDisplayButton;
    private AbstractSliderButton fogBlendSlider;
    private AbstractSliderButton fogBlendHorizonGradientSlider;
    private AbstractSliderButton fogBlendHorizonShiftSlider;
    private AbstractSliderButton tintSlider;
    private AbstractSliderButton nightSlider;
    private EditBox tintField;
    private EditBox nightField;
    private EditBox fogBlendField;
    private EditBox fogBlendHorizonGradientField;
    private EditBox fogBlendHorizonShiftField;

    /**
     * Picker and hue-strip geometry set in init; the hit tests, the drag mapping and the drawing
     * all read these, so they must stay consistent.
     */
    private int pickerX;
    private int pickerY;
    private int pickerSize;
    private int hueX;
    private int hueY;
    private int hueW;
    private int hueH;

    /**
     * Working color, each in 0..1; hue runs from the top of the strip (0) to the bottom (1).
     */
    private float hue;
    private float saturation;
    private float value;
    /**
     * True while code writes the RGB fields, so their responders do not feed the text back into
     * the picker.
     */
    private boolean updatingRgbFields;
    private boolean draggingSv;
    private boolean draggingHue;
    /**
     * Set by a left click on a slider or the picker, and cleared on left release; render then
     * shows only the dragged widget.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * True while a slider writes its text field, so that field's commit callback does not re-apply
     * the same value to the slider.
     */
    private boolean updatingSliderFields;

    public SkyConfigScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.sky.title"));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the id list is re-read. An empty list gets a plains
        // entry, so that currentBiomeId and biomeIds.get(index) always have something to return.
        biomeIds = FogConfigManager.sortedBiomeIds(config);
        if (biomeIds.isEmpty()) {
            FogConfigManager.ensureBiome(config, "minecraft:plains");
            biomeIds = FogConfigManager.sortedBiomeIds(config);
        }
        if (index >= biomeIds.size()) {
            index = 0;
        }

        // Widget references are nulled after clearing, so the null checks in syncRgbFieldsFromHsv
        // and setSliderFieldText skip work until the new widgets exist.
        clearWidgets();
        redField = null;
        greenField = null;
        blueField = null;
        copyColorButton = null;
        pasteColorButton = null;
        tintField = null;
        nightField = null;
        fogBlendField = null;
        fogBlendSlider = null;
        fogBlendHorizonGradientSlider = null;
        fogBlendHorizonShiftSlider = null;
        fogBlendHorizonGradientField = null;
        fogBlendHorizonShiftField = null;

        contentWidth = 330;
        left = (this.width - contentWidth) / 2;

        // Picker size is clamped to 84..130. For example, a height of 480 leaves 200 and gives
        // 130; a height of 360 leaves 80, which is raised to 84.
        int available = Math.max(84, this.height - 280);
        pickerSize = Math.max(84, Math.min(130, available));

        // Height of everything on the screen except the color picker
        int fixed = 306;
        int total = fixed + pickerSize;
        // Centers the whole layout vertically with a top margin of at least 12. For example,
        // height 480 with pickerSize 130 gives total 436 and y = 22.
        int y = Math.max(12, (this.height - total) / 2);

        // Inactive button used only as a label showing the biome being edited.
        biomeDisplayButton = addRenderableWidget(Button.builder(Component.literal(currentBiomeId()), b -> {})
                .pos(left, y).size(contentWidth, 20).build());
        biomeDisplayButton.active = false;
        y += 24;
        // Toggling enabled persists immediately instead of waiting for Done.
        enabledButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            SkySettings s = sky();
            s.enabled = !s.enabled;
            b.setMessage(enabledLabel(s.enabled));
            flushDirty();
            AtmosphericsClient.saveConfig();
            AtmosphericsClient.markInstantApply("sky");
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;
        pickerX = left;
        pickerY = y;

        // Hue strip sits 8 pixels right of the square picker and has the same height.
        hueX = pickerX + pickerSize + 8;
        hueY = pickerY;
        hueW = 16;
        hueH = pickerSize;
        y += pickerSize + 8;

        // With contentWidth 330 the number field is 33 wide (330/10, clamped to 24..36), so
        // sliders start at left + 39 and are 291 wide.
        int sliderFieldW = Math.max(24, Math.min(36, contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        // The field commits typed text to its slider. The instanceof pattern also skips the call
        // when the slider is absent.
        tintField = addRenderableWidget(new CommitTextFieldWidget(font, left, y, sliderFieldW, 20, Component.empty(), v -> {
            if (updatingSliderFields) {
                return;
            }
            if (tintSlider instanceof ValueSlider slider) {
                slider.applyFromField(v);
            }
        }));
        tintField.setMaxLength(7);
        tintSlider = addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20,
                0.0D, 1.0D, sky().tintStrength, "screen.ambientfog.sky.tint"));
        ((ValueSlider) tintSlider).setValueField(tintField);
        y += 24;
        nightField = addRenderableWidget(new CommitTextFieldWidget(font, left, y, sliderFieldW, 20, Component.empty(), v -> {
            if (updatingSliderFields) {
                return;
            }
            if (nightSlider instanceof ValueSlider slider) {
                slider.applyFromField(v);
            }
        }));
        nightField.setMaxLength(7);
        nightSlider = addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20,
                0.0D, 1.0D, sky().nightDarkening, "screen.ambientfog.sky.night"));
        ((ValueSlider) nightSlider).setValueField(nightField);
        y += 24;
        fogBlendField = addRenderableWidget(new CommitTextFieldWidget(font, left, y, sliderFieldW, 20, Component.empty(), v -> {
            if (updatingSliderFields) {
                return;
            }
            if (fogBlendSlider instanceof SkyFogBlendSlider slider) {
                slider.applyFromField(v);
            }
        }));
        fogBlendField.setMaxLength(6);
        // Fog blend works in 0..1000, stored as a 0..1 slider position.
        fogBlendSlider = addRenderableWidget(new SkyFogBlendSlider(sliderX, y, sliderW, 20,
                sky().fogBlendStrength));
        ((SkyFogBlendSlider) fogBlendSlider).setValueField(fogBlendField);
        y += 24;
        fogBlendHorizonGradientField = addRenderableWidget(new CommitTextFieldWidget(font, left, y, sliderFieldW, 20, Component.empty(), v -> {
            if (updatingSliderFields) {
                return;
            }
            if (fogBlendHorizonGradientSlider instanceof SkyTuningSlider slider) {
                slider.applyFromField(v);
            }
        }));
        fogBlendHorizonGradientField.setMaxLength(6);
        // Tuning sliders write through the given setter lambda into sky(), so each slider updates
        // its own setting.
        fogBlendHorizonGradientSlider = addRenderableWidget(new SkyTuningSlider(sliderX, y, sliderW, 20,
                0.0D, 2.0D, sky().fogBlendHorizonGradient, "screen.ambientfog.sky.fog_blend_horizon_gradient", true,
                value -> sky().fogBlendHorizonGradient = (float) value));
        ((SkyTuningSlider) fogBlendHorizonGradientSlider).setValueField(fogBlendHorizonGradientField);
        y += 24;
        fogBlendHorizonShiftField = addRenderableWidget(new CommitTextFieldWidget(font, left, y, sliderFieldW, 20, Component.empty(), v -> {
            if (updatingSliderFields) {
                return;
            }
            if (fogBlendHorizonShiftSlider instanceof SkyTuningSlider slider) {
                slider.applyFromField(v);
            }
        }));
        fogBlendHorizonShiftField.setMaxLength(8);
        fogBlendHorizonShiftSlider = addRenderableWidget(new SkyTuningSlider(sliderX, y, sliderW, 20,
                -50.0D, 50.0D, sky().fogBlendHorizonShift, "screen.ambientfog.sky.fog_blend_horizon_shift", true,
                value -> sky().fogBlendHorizonShift = (float) value));
        ((SkyTuningSlider) fogBlendHorizonShiftSlider).setValueField(fogBlendHorizonShiftField);
        // The horizon gradient and shift sliders and their fields are made inactive and the fields
        // non-editable. They still show the current values.
        fogBlendHorizonGradientSlider.active = false;
        fogBlendHorizonGradientField.active = false;
        fogBlendHorizonGradientField.setEditable(false);
        fogBlendHorizonShiftSlider.active = false;
        fogBlendHorizonShiftField.active = false;
        fogBlendHorizonShiftField.setEditable(false);
        y += 28;

        // Two side-by-side buttons with a 6-pixel gap; with contentWidth 330 each is 162 wide.
        int half = (contentWidth - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset"), b -> reset()).pos(left, y).size(half, 20).build());
        // Done saves with persistence and live apply, then returns to the parent screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            save(true);
            Minecraft.getInstance().setScreen(parent);
        }).pos(left + half + 6, y).size(half, 20).build());
        y += 24;
        // Exit returns without calling save. Edits already written into the shared config by live
        // previews remain in that object.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(contentWidth, 20).build());
        y += 24;

        // The color info panel sits right of the hue strip. With pickerSize 130: panelX = left +
        // 166, panelW = max(110, 164) = 164, fieldW = min(42, (164 − 56) / 3 = 36) = 36.
        int panelX = hueX + hueW + 12;
        int panelW = Math.max(110, left + contentWidth - panelX);
        int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
        int gap = 6;
        int fieldY = pickerY + 22;
        int rgbFieldOffsetX = -9;
        redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
        redField.setMaxLength(3);
        addRenderableWidget(redField);
        // Each RGB field is offset by fieldW + gap + 14 from the previous one, which is 56 pixels
        // when fieldW is 36.
        greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G"));
        greenField.setMaxLength(3);
        addRenderableWidget(greenField);
        blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B"));
        blueField.setMaxLength(3);
        addRenderableWidget(blueField);

        // Typing in any RGB field re-derives the HSV color from all three fields.
        redField.setResponder(v -> applyRgbFieldsToPicker());
        greenField.setResponder(v -> applyRgbFieldsToPicker());
        blueField.setResponder(v -> applyRgbFieldsToPicker());
        int smallBtnW = 18;
        int smallBtnH = 12;
        int smallBtnGap = 4;
        // The copy and paste buttons sit at pickerY + 35, right-aligned in the panel. 58 = two
        // 18-wide buttons + 4 gap + 18 margin.
        int btnY = pickerY + 38 - smallBtnH / 2 + 3;
        int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18);
        copyColorButton = addRenderableWidget(Button.builder(
                Component.literal("C"),
                b -> copyCurrentColorToClipboard()
        ).pos(btnX, btnY).size(smallBtnW, smallBtnH).build());
        pasteColorButton = addRenderableWidget(Button.builder(
                Component.literal("V"),
                b -> pasteColorFromClipboard()
        ).pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build());

        // Runs last because it pushes config values into widgets that must already exist.
        fillFromConfig();
    }

    /**
     * Creates missing sky settings and sanitizes them on every call, so callers always read
     * sanitized values.
     */
    private SkySettings sky() {
        if (config.sky == null) {
            config.sky = new SkySettings();
        }
        config.sky.sanitize();
        return config.sky;
    }

    private String currentBiomeId() {
        return biomeIds.isEmpty() ? "minecraft:plains" : biomeIds.get(index);
    }

    private BiomeFogSettings currentSettings() {
        // Creates a biome entry on first access; registry colors are applied to the entry on every
        // call.
        BiomeFogSettings s = config.biomes.computeIfAbsent(currentBiomeId(), x -> BiomeFogSettings.fromBiomeId(x));
        BiomeFogSettings.applyRegistryColors(s, currentBiomeId());
        return s;
    }

    private Component enabledLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.enabled_on" : "screen.ambientfog.enabled_off");
    }

    /**
     * Reloads every control from the config. Slider setCurrentValue calls updateMessage, which
     * rewrites the linked fields under the updatingSliderFields guard.
     */
    private void fillFromConfig() {
        SkySettings s = sky();
        if (enabledButton != null) {
            enabledButton.setMessage(enabledLabel(s.enabled));
        }
        if (biomeDisplayButton != null) {
            biomeDisplayButton.setMessage(Component.literal(currentBiomeId()));
        }
        BiomeFogSettings biome = currentSettings();
        biome.sanitize();
        // rgbToHsv returns hue, saturation and value in that order.
        float[] hsv = ColorPickerComponent.rgbToHsv(biome.skyColor);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        syncRgbFieldsFromHsv();
        if (tintSlider instanceof ValueSlider slider) {
            slider.setCurrentValue(s.tintStrength);
        }
        if (nightSlider instanceof ValueSlider slider) {
            slider.setCurrentValue(s.nightDarkening);
        }
        if (fogBlendSlider instanceof SkyFogBlendSlider slider) {
            slider.setCurrentValue(s.fogBlendStrength);
        }
        if (fogBlendHorizonGradientSlider instanceof SkyTuningSlider slider) {
            slider.setCurrentValue(s.fogBlendHorizonGradient);
        }
        if (fogBlendHorizonShiftSlider instanceof SkyTuningSlider slider) {
            slider.setCurrentValue(s.fogBlendHorizonShift);
        }
    }

    /**
     * Restores only the current biome's sky color from the preset snapshot, or from a fresh
     * BiomeFogSettings when the preset lacks this biome. Sliders are untouched, and nothing is
     * written to disk here.
     */
    private void reset() {
        BiomeFogSettings current = currentSettings();
        BiomeFogSettings defaults = FogConfigManager.sourcePresetSnapshot().biomes.get(currentBiomeId());
        current.skyColor = (defaults == null ? new BiomeFogSettings() : defaults).skyColor;
        fillFromConfig();
        status = Component.translatable("screen.ambientfog.status.reset_param");
    }

    /**
     * Convenience overload that always persists.
     */
    private void save(boolean liveApply) {
        save(liveApply, true);
    }

    /**
     * Copies the picker color and the tint, night and fog blend slider values into the config. It
     * returns early before init has built the sliders. The horizon values are not copied here
     * because their own setters already write them. The casts rely on the widget types created in
     * init. persist chooses between flushDirty plus a disk save and a plain markDirty.
     */
    private void save(boolean liveApply, boolean persist) {
        if (tintSlider == null || nightSlider == null) {
            return;
        }
        BiomeFogSettings biome = currentSettings();
        SkySettings s = sky();
        biome.skyColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        s.tintStrength = (float) ((ValueSlider) tintSlider).getCurrentValue();
        s.nightDarkening = (float) ((ValueSlider) nightSlider).getCurrentValue();
        s.fogBlendStrength = (float) ((SkyFogBlendSlider) fogBlendSlider).getCurrentValue();
        biome.sanitize();
        s.sanitize();
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        if (liveApply) {
            AtmosphericsClient.markInstantApply(currentBiomeId());
            AtmosphericsClient.markInstantApply("sky");
        }
        status = liveApply
                ? Component.translatable("screen.ambientfog.status.applied", currentBiomeId())
                : Component.translatable("screen.ambientfog.status.saved", currentBiomeId());
    }

    /**
     * Each tick checks whether the player has moved into another biome.
     */
    @Override
    public void tick() {
        super.tick();
        autoSelectCurrentBiome();
    }

    /**
     * Does nothing without a world and player. A biome with no registry key is treated as plains.
     * On a change, the current edits are saved to disk first. The new biome then gets an entry and
     * is selected, with indexOf's −1 falling back to index 0, and the controls are reloaded.
     */
    private void autoSelectCurrentBiome() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }
        String liveBiomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                .unwrapKey()
                .map(key -> key.location().toString())
                .orElse("minecraft:plains");
        if (liveBiomeId.equals(currentBiomeId())) {
            return;
        }
        save(false, true);
        FogConfigManager.ensureBiome(config, liveBiomeId);
        biomeIds = FogConfigManager.sortedBiomeIds(config);
        index = Math.max(0, biomeIds.indexOf(liveBiomeId));
        fillFromConfig();
        status = Component.translatable("screen.ambientfog.status.selected", liveBiomeId);
    }

    /**
     * A left click on a slider only records it for drag hiding and still falls through to super,
     * so the slider receives the click. A click on the picker or hue strip is consumed and starts
     * a picker drag instead, clearing activeDraggedSlider.
     */
    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
        if (button == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        if (button == 0 && insideSv(mouseX, mouseY)) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = null;
            draggingSv = true;
            draggingHue = false;
            setDragging(true);
            updateSv(mouseX, mouseY);
            return true;
        }
        if (button == 0 && insideHue(mouseX, mouseY)) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = null;
            draggingHue = true;
            draggingSv = false;
            setDragging(true);
            updateHue(mouseY);
            return true;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    /**
     * While a picker drag is active, movement updates the color and is not passed to other
     * widgets.
     */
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

    /**
     * A left release ends every kind of drag, restores full rendering and flushes dirty edits.
     * When a picker drag ends, was is true, so the short-circuit skips super entirely.
     */
    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        boolean was = draggingSv || draggingHue;
        if (button == 0) {
            draggingSv = false;
            draggingHue = false;
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            setDragging(false);
            flushDirty();
        }
        return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The mouse is clamped to the square, so dragging outside pins the color to an edge.
     * Saturation grows left to right and value falls top to bottom. With pickerSize 130, a point
     * 43 pixels down gives value 1 − 43/129 ≈ 0.667. pickerSize is at least 84, so the divisor is
     * never zero.
     */
    private void updateSv(double mouseX, double mouseY) {
        double sx = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
        double sy = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
        saturation = (float) ((sx - pickerX) / (double) (pickerSize - 1));
        value = 1.0F - (float) ((sy - pickerY) / (double) (pickerSize - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    /**
     * Hue is the clamped vertical position over hueH − 1, so 0 at the top row and 1 at the bottom
     * row.
     */
    private void updateHue(double mouseY) {
        double hy = clamp(mouseY, hueY, hueY + hueH - 1);
        hue = (float) ((hy - hueY) / (double) (hueH - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    /**
     * setValue triggers the field responders. The flag makes them return, so the exact HSV is not
     * overwritten by a value re-derived from 8-bit RGB.
     */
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

    /**
     * Each channel falls back to the current color's channel when its text does not parse. For
     * example, red "abc" keeps the current red, and "300" becomes 255.
     */
    private void applyRgbFieldsToPicker() {
        if (updatingRgbFields || redField == null || greenField == null || blueField == null) {
            return;
        }
        int current = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int r = parseRgbOrFallback(redField.getValue(), (current >> 16) & 0xFF);
        int g = parseRgbOrFallback(greenField.getValue(), (current >> 8) & 0xFF);
        int b = parseRgbOrFallback(blueField.getValue(), current & 0xFF);
        float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        applyLiveColorPreview();
    }

    /**
     * Writes the color directly into the biome entry and marks the config dirty without a disk
     * save; both the biome and sky are flagged for instant apply.
     */
    private void applyLiveColorPreview() {
        BiomeFogSettings biome = currentSettings();
        biome.skyColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        biome.sanitize();
        markDirty();
        AtmosphericsClient.markInstantApply(currentBiomeId());
        AtmosphericsClient.markInstantApply("sky");
    }

    /**
     * Clamps to 0..255. Blank, non-numeric or null text throws inside the try and returns the
     * fallback.
     */
    private int parseRgbOrFallback(String text, int fallback) {
        try {
            int v = Integer.parseInt(text.trim());
            return v < 0 ? 0 : Math.min(v, 255);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Half-open bounds, so exactly pickerSize pixels in each direction count as inside.
     */
    private boolean insideSv(double x, double y) {
        return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
    }

    private boolean insideHue(double x, double y) {
        return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
    }

    /**
     * Three modes. Normally the full UI is drawn. During a picker drag only the picker is drawn.
     * During a slider drag super renders only what updateWidgetVisibilityForSliderDrag left
     * visible.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        updateWidgetVisibilityForSliderDrag();

        if (!hideUiWhileSliderDrag) {
            // The panel is sized from the children, so it must be drawn before the widgets that
            // sit on top of it.
            UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);
            drawColorPicker(context);
            drawColorPreviewPanel(context);
            super.render(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
            UiStyle.drawPanelHeader(context, font, panel, title, null);
            if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) {
                context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
            }
            if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) {
                context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
            }
            // The status line is drawn only when there is a message, on a translucent strip near
            // the bottom.
            if (!status.getString().isEmpty()) {
                int statusY = this.height - 16;
                context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
                UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
            }
        } else if (draggingSv || draggingHue) {
            drawColorPicker(context);
        } else {
            super.render(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        }
    }

    private void drawColorPreviewPanel(GuiGraphics context) {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int preview = 0xFF000000 | rgb;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Panel position repeats the formula in init, so the text and swatch line up with the RGB
        // fields and buttons placed there.
        int panelX = hueX + hueW + 12;
        int panelY = pickerY;
        int panelW = Math.max(110, left + contentWidth - panelX);
        UiStyle.drawPanel(context, panelX, panelY, panelW, pickerSize);
        UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 0xFFFFFF)), panelX + 6, panelY + 6, 0xFFE0E0E0);
        UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.rgb_value", r, g, b), panelX + 6, panelY + 38, 0xFFE0E0E0);
        // Swatch of the current color with a 1-pixel black border drawn as four thin fills.
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 74, preview);
        context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 57, 0xFF000000);
        context.fill(panelX + 4, panelY + 73, panelX + panelW - 4, panelY + 74, 0xFF000000);
        context.fill(panelX + 4, panelY + 56, panelX + 5, panelY + 74, 0xFF000000);
        context.fill(panelX + panelW - 5, panelY + 56, panelX + panelW - 4, panelY + 74, 0xFF000000);
    }

    /**
     * Returns the first visible slider under the mouse in child order, or null.
     */
    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractSliderButton slider && slider.visible
                    && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                // While hiding is on, only the dragged slider stays visible. During a picker drag
                // activeDraggedSlider is null, so every widget is hidden. Hidden widgets also stop
                // taking input until release turns hiding off.
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    /**
     * The square is filled with the pure hue. A white overlay fades from alpha 255 at the left
     * column to 0 at the right, and a black overlay grows from 0 at the top row to 255 at the
     * bottom. With pickerSize 130, column 64 gets white alpha round((1 − 64/129) × 255) = 128.
     */
    private void drawColorPicker(GuiGraphics context) {
        int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0F, 1.0F);
        context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
        context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueColor);
        for (int x = 0; x < pickerSize; x++) {
            int a = (int) Math.round((1.0D - x / (double) (pickerSize - 1)) * 255.0D);
            context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, (a << 24) | 0x00FFFFFF);
        }
        for (int y = 0; y < pickerSize; y++) {
            int a = (int) Math.round((y / (double) (pickerSize - 1)) * 255.0D);
            context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, a << 24);
        }
        context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
        // Each row of the strip shows the fully saturated color for hue y / (hueH − 1), matching
        // updateHue's mapping.
        for (int y = 0; y < hueH; y++) {
            float h = y / (float) (hueH - 1);
            int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(h, 1.0F, 1.0F);
            context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, line);
        }
        // Crosshair and hue line use the inverse of updateSv's and updateHue's mappings, so
        // markers sit where the mouse set them.
        int sx = pickerX + Math.round(saturation * (pickerSize - 1));
        int sy = pickerY + Math.round((1.0F - value) * (pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
        context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);
        int hy = hueY + Math.round(hue * (hueH - 1));
        context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
    }

    private void copyCurrentColorToClipboard() {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // Copies the color as "#RRGGBB" in upper-case hex; Locale.ROOT keeps the formatting
        // locale-independent.
        String hex = String.format(Locale.ROOT, "#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.keyboardHandler.setClipboard(hex);
            status = Component.literal("Copied");
        }
    }

    private void pasteColorFromClipboard() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        String text = client.keyboardHandler.getClipboard();
        // A null result means the clipboard text could not be read as a color; the color is left
        // unchanged.
        Integer rgb = ColorPickerComponent.parseColorText(text);
        if (rgb == null) {
            status = Component.literal("Invalid color");
            return;
        }
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // All three fields are filled under the guard, then the color is applied once from the
        // complete set instead of once per field.
        updatingRgbFields = true;
        redField.setValue(Integer.toString(r));
        greenField.setValue(Integer.toString(g));
        blueField.setValue(Integer.toString(b));
        updatingRgbFields = false;
        applyRgbFieldsToPicker();
        status = Component.literal("Pasted");
    }

    /**
     * Blank text returns the fallback. A comma is accepted as the decimal mark, so "0,5" becomes
     * 0.5. Non-fractional values are rounded, and the result is clamped, so "1500" for fog blend
     * gives 1000.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional) {
                value = Math.round(value);
            }
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Skips when the field is absent or a write is already in progress, and raises the guard so
     * the field's commit callback ignores this text.
     */
    private void setSliderFieldText(EditBox field, String text) {
        if (field == null || updatingSliderFields) {
            return;
        }
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Normalizes current into 0..1 for the slider position; an empty or inverted range maps to 0.
     * For example, −50..50 with current 10 gives 0.6.
     */
    private static double ambientfog$valueToSlider(double min, double max, double current) {
        return max <= min ? 0.0D : Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Fog blend slider showing whole numbers 0..1000. It writes fogBlendStrength directly with
     * markDirty and an instant apply, without going through save.
     */
    private final class SkyFogBlendSlider extends AbstractSliderButton {
        private EditBox valueField;

        private SkyFogBlendSlider(int x, int y, int width, int height, double current) {
            // The linked field is still null here, so the updateMessage call only sets the label.
            super(x, y, width, height, Component.empty(), current / 1000.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label and field show the value rounded to an integer, for example 0.4567 × 1000
            // → "457".
            String text = Integer.toString((int) Math.round(getCurrentValue()));
            setMessage(Component.translatable("screen.ambientfog.sky.fog_blend", text));
            setSliderFieldText(valueField, text);
        }

        @Override
        protected void applyValue() {
            SkySettings settings = sky();
            settings.fogBlendStrength = (float) getCurrentValue();
            settings.sanitize();
            markDirty();
            AtmosphericsClient.markInstantApply("sky");
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * Bad text falls back to the current value, so the slider stays where it is. Good text is
         * rounded and clamped to 0..1000.
         */
        private void applyFromField(String text) {
            double next = parseSliderField(text, getCurrentValue(), 0.0D, 1000.0D, false);
            setCurrentValue(next);
            SkySettings settings = sky();
            settings.fogBlendStrength = (float) getCurrentValue();
            settings.sanitize();
            markDirty();
            AtmosphericsClient.markInstantApply("sky");
            updateMessage();
        }

        /**
         * value here is the slider's own inherited 0..1 position, not the screen's HSV value,
         * because inherited members shadow the enclosing class's fields.
         */
        private double getCurrentValue() {
            return Mth.clamp(value * 1000.0D, 0.0D, 1000.0D);
        }

        private void setCurrentValue(double current) {
            value = Mth.clamp(current / 1000.0D, 0.0D, 1.0D);
            updateMessage();
        }
    }

    /**
     * Slider over an arbitrary min..max range that writes through a DoubleConsumer and can show
     * either two decimals or whole numbers.
     */
    private final class SkyTuningSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean fractional;
        private final DoubleConsumer setter;
        private EditBox valueField;

        private SkyTuningSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean fractional, DoubleConsumer setter) {
            super(x, y, width, height, Component.empty(), ambientfog$valueToSlider(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.fractional = fractional;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Fractional sliders show two decimals using Locale.ROOT, so a dot is always the
            // separator. For example, 12.345 shows as "12.35".
            String text = fractional
                    ? String.format(Locale.ROOT, "%.2f", getCurrentValue())
                    : Integer.toString((int) Math.round(getCurrentValue()));
            // The label's translation key is the given key plus ".slider", filled with the
            // formatted value.
            setMessage(Component.translatable(key + ".slider", text));
            setSliderFieldText(valueField, text);
        }

        @Override
        protected void applyValue() {
            setter.accept(getCurrentValue());
            SkySettings settings = sky();
            settings.sanitize();
            markDirty();
            AtmosphericsClient.markInstantApply("sky");
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * Parses with this slider's range and rounding rule, moves the slider, then writes the
         * value as applyValue does.
         */
        private void applyFromField(String text) {
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            setCurrentValue(next);
            setter.accept(getCurrentValue());
            SkySettings settings = sky();
            settings.sanitize();
            markDirty();
            AtmosphericsClient.markInstantApply("sky");
            updateMessage();
        }

        /**
         * Linear map from position to range; with −50..50, position 0.25 gives −25.
         */
        private double getCurrentValue() {
            return Mth.clamp(min + (value * (max - min)), min, max);
        }

        private void setCurrentValue(double current) {
            value = ambientfog$valueToSlider(min, max, current);
            updateMessage();
        }
    }

    /**
     * Slider for the tint and night values. Unlike the other two slider types, each change goes
     * through save(true, false), which re-copies the color and all three main slider values, marks
     * the config dirty, instant-applies the biome and sky, and sets the "applied" status.
     */
    private final class ValueSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private EditBox valueField;

        private ValueSlider(int x, int y, int width, int height, double min, double max, double current, String key) {
            super(x, y, width, height, Component.empty(), ambientfog$valueToSlider(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            String text = String.format(Locale.ROOT, "%.2f", getCurrentValue());
            setMessage(Component.translatable(key + ".slider", text));
            setSliderFieldText(valueField, text);
        }

        @Override
        protected void applyValue() {
            save(true, false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * Typed text is parsed with two-decimal precision allowed and clamped to the range, then
         * applied through the same save path as a drag.
         */
        private void applyFromField(String text) {
            double next = parseSliderField(text, getCurrentValue(), min, max, true);
            setCurrentValue(next);
            save(true, false);
            updateMessage();
        }

        /**
         * For the 0..1 ranges used here, the result equals the raw slider position.
         */
        private double getCurrentValue() {
            return Mth.clamp(min + (value * (max - min)), min, max);
        }

        private void setCurrentValue(double current) {
            value = ambientfog$valueToSlider(min, max, current);
            updateMessage();
        }
    }
}
