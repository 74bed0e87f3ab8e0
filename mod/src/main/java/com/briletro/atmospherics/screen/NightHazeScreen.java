/*
 * Edits the night haze of whichever biome the player is standing in: its color, strength, bottom,
 * middle and top heights, and radius. The color lives in three hue, saturation and value floats. A
 * saturation/value square, a hue strip, three R/G/B text fields, a saved-color row and clipboard
 * buttons all read or change those floats, and each color change is written into the biome's
 * HazeSettings with an instant-apply request. Five ValueSliders each mirror a text box; slider or
 * field edits save live without persisting, while mouse release, a biome change, Reset and Done
 * commit. Two guard flags keep programmatic text writes from re-entering the field responders.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.HazeSettings;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class NightHazeScreen extends AbstractConfigScreen {
    /**
     * Offsets inside the color preview panel, measured from its top edge: the swatch starts 56 px
     * down and is 18 px tall, and the saved-color squares sit 82 px down and are 12 px square.
     * Drawing and click hit-testing both use these values, so the two stay aligned.
     */
    private static final int COLOR_PREVIEW_Y = 56;
    private static final int COLOR_PREVIEW_H = 18;
    private static final int SAVED_COLORS_Y = 82;
    private static final int SAVED_COLOR_SIZE = 12;

    /**
     * Fetched once when the screen is built; every edit below goes into this object, and
     * currentSettings adds biome entries to its biomes map on demand.
     */
    private final FogConfig config = AtmosphericsClient.getConfig();

    private Button biomeDisplayButton;
    private EditBox redField;
    private EditBox greenField;
    private EditBox blueField;
    private Button copyColorButton;
    private Button pasteColorButton;
    private AbstractSliderButton strengthSlider;
    private AbstractSliderButton bottomSlider;
    private AbstractSliderButton middleSlider;
    private AbstractSliderButton topSlider;
    private AbstractSliderButton radiusSlider;
    private EditBox strengthField;
    private EditBox bottomField;
    private EditBox middleField;
    private EditBox topField;
    private EditBox radiusField;

    /**
     * Screen-pixel geometry of the saturation/value square and the hue strip, set in init and read
     * by hit tests, drawing and the mouse-to-color mapping.
     */
    private int pickerX;
    private int pickerY;
    private int pickerSize;
    private int hueX;
    private int hueY;
    private int hueW;
    private int hueH;
    /**
     * The edited color, each part in 0..1; the RGB fields, the preview panel and nightColor are
     * all derived from these three values.
     */
    private float hue;
    private float saturation;
    private float value;
    /**
     * True while code writes the R/G/B fields, so their responders do not parse the text straight
     * back into the picker.
     */
    private boolean updatingRgbFields;
    private boolean draggingSv;
    private boolean draggingHue;
    /**
     * While true, render hides every widget except activeDraggedSlider; when that is null, because
     * a picker drag is under way, only the color picker is drawn.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * True while code writes a slider's text box, so that box's responder does not push the text
     * back into the slider.
     */
    private boolean updatingSliderFields;

    public NightHazeScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.night_haze.title"));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the old widgets are cleared and their references
        // dropped before new ones are built.
        this.clearWidgets();
        this.redField = null;
        this.greenField = null;
        this.blueField = null;
        this.copyColorButton = null;
        this.pasteColorButton = null;
        this.strengthSlider = null;
        this.bottomSlider = null;
        this.middleSlider = null;
        this.topSlider = null;
        this.radiusSlider = null;
        this.strengthField = null;
        this.bottomField = null;
        this.middleField = null;
        this.topField = null;
        this.radiusField = null;
        this.contentWidth = 330;
        this.left = (this.width - this.contentWidth) / 2;
        // The biome entry has to exist before the sliders below read their starting values through
        // hazeSettings.
        FogConfigManager.ensureBiome(config, currentBiomeId());
        // Picker size is the screen height minus 280, clamped to 84..130. A height of 360 gives
        // 80, raised to 84; a height of 480 gives 200, capped at 130.
        int available = Math.max(84, this.height - 280);
        this.pickerSize = Math.max(84, Math.min(130, available));

        // Placed 17 px above the tab anchor, but never closer than 10 px to the top.
        int y = Math.max(10, UiStyle.mainTabsAnchorY(this.height) - 17);
        this.biomeDisplayButton = this.addRenderableWidget(
                Button.builder(Component.literal(currentBiomeId()), button -> {
                })
                        .pos(this.left, y)
                        .size(this.contentWidth, 20)
                        .build());
        // Display only; its message also records which biome the fields show, and
        // autoSelectCurrentBiome compares against it.
        this.biomeDisplayButton.active = false;
        y += 24;

        this.pickerX = this.left;
        this.pickerY = y;
        this.hueX = this.pickerX + this.pickerSize + 8;
        this.hueY = this.pickerY;
        this.hueW = 16;
        this.hueH = this.pickerSize;
        // The info panel starts 12 px right of the hue strip and fills the rest of the content
        // width, with a minimum of 110 px. With contentWidth 330 and pickerSize 130, hueX is
        // left+138, panelX is left+166 and panelW is 164.
        int panelX = this.hueX + this.hueW + 12;
        int panelW = Math.max(110, this.left + this.contentWidth - panelX);

        // Width is (panelW - 56) / 3 clamped to 26..42, so a 164 px panel gives 36. Neighbouring
        // fields are fieldW + 20 apart, the extra 14 px beyond the gap leaving room for a channel
        // label, and all three are shifted 9 px left.
        int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
        int gap = 6;
        int fieldY = this.pickerY + 22;
        int rgbFieldOffsetX = -9;
        this.redField = new EditBox(this.font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
        // Three characters are enough for any channel value from 0 to 255.
        this.redField.setMaxLength(3);
        this.addRenderableWidget(this.redField);
        this.greenField = new EditBox(this.font, panelX + 20 + (fieldW + gap + 14) + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G"));
        this.greenField.setMaxLength(3);
        this.addRenderableWidget(this.greenField);
        this.blueField = new EditBox(this.font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B"));
        this.blueField.setMaxLength(3);
        this.addRenderableWidget(this.blueField);

        // Each keystroke in any channel re-reads all three fields into HSV and pushes the result
        // live.
        this.redField.setResponder(text -> applyRgbFieldsToPicker());
        this.greenField.setResponder(text -> applyRgbFieldsToPicker());
        this.blueField.setResponder(text -> applyRgbFieldsToPicker());

        // Compact Copy / Paste buttons positioned top-right next to the preview.
        int smallBtnW = 18;
        int smallBtnH = 12;
        int smallBtnGap = 4;
        // Works out to pickerY + 35; the pair is placed 58 px in from the panel's right edge.
        int btnY = this.pickerY + (38 - smallBtnH / 2) + 3;
        int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18);
        this.copyColorButton = this.addRenderableWidget(Button.builder(Component.literal("C"), button -> copyCurrentColorToClipboard())
                .pos(btnX, btnY).size(smallBtnW, smallBtnH).build());
        this.pasteColorButton = this.addRenderableWidget(Button.builder(Component.literal("V"), button -> pasteColorFromClipboard())
                .pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build());

        // Moves y below the color area, which is max(pickerSize, 100) tall.
        y += getColorPreviewPanelHeight() + 8;

        // The text box beside each slider is one tenth of the content width, clamped to 24..36 (33
        // for 330 px), and the slider takes the remaining width after a 6 px gap.
        int sliderFieldW = Math.max(24, Math.min(36, this.contentWidth / 10));
        int sliderGap = 6;
        int sliderX = this.left + sliderFieldW + sliderGap;
        int sliderW = this.contentWidth - sliderFieldW - sliderGap;
        this.strengthField = this.addRenderableWidget(new EditBox(this.font, this.left, y, sliderFieldW, 20, Component.empty()));
        this.strengthField.setMaxLength(7);
        // Strength runs from 0 to 3. setValueField then writes the slider's text into its box,
        // before the box has a responder, so that first write cannot loop back.
        this.strengthSlider = this.addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, 0.0, 3.0, hazeSettings().nightStrength, "screen.ambientfog.haze.strength", true));
        ((ValueSlider) this.strengthSlider).setValueField(this.strengthField);
        // Text typed by the user drives the slider; text written by code arrives while
        // updatingSliderFields is set and is skipped.
        this.strengthField.setResponder(text -> {
            if (!this.updatingSliderFields) {
                ((ValueSlider) this.strengthSlider).applyFromField(text);
            }
        });
        y += 24;
        this.bottomField = this.addRenderableWidget(new EditBox(this.font, this.left, y, sliderFieldW, 20, Component.empty()));
        this.bottomField.setMaxLength(8);
        // Bottom, middle and top have overlapping ranges (-64..32, -48..48 and -32..96), and
        // nothing on this screen enforces their order.
        this.bottomSlider = this.addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, -64.0, 32.0, hazeSettings().nightBottomY, "screen.ambientfog.haze.bottom", true));
        ((ValueSlider) this.bottomSlider).setValueField(this.bottomField);
        this.bottomField.setResponder(text -> {
            if (!this.updatingSliderFields) {
                ((ValueSlider) this.bottomSlider).applyFromField(text);
            }
        });
        y += 24;
        this.middleField = this.addRenderableWidget(new EditBox(this.font, this.left, y, sliderFieldW, 20, Component.empty()));
        this.middleField.setMaxLength(8);
        this.middleSlider = this.addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, -48.0, 48.0, hazeSettings().nightMiddleY, "screen.ambientfog.haze.middle", true));
        ((ValueSlider) this.middleSlider).setValueField(this.middleField);
        this.middleField.setResponder(text -> {
            if (!this.updatingSliderFields) {
                ((ValueSlider) this.middleSlider).applyFromField(text);
            }
        });
        y += 24;
        this.topField = this.addRenderableWidget(new EditBox(this.font, this.left, y, sliderFieldW, 20, Component.empty()));
        this.topField.setMaxLength(8);
        this.topSlider = this.addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, -32.0, 96.0, hazeSettings().nightTopY, "screen.ambientfog.haze.top", true));
        ((ValueSlider) this.topSlider).setValueField(this.topField);
        this.topField.setResponder(text -> {
            if (!this.updatingSliderFields) {
                ((ValueSlider) this.topSlider).applyFromField(text);
            }
        });
        y += 24;
        this.radiusField = this.addRenderableWidget(new EditBox(this.font, this.left, y, sliderFieldW, 20, Component.empty()));
        this.radiusField.setMaxLength(8);
        // Radius runs from 30 to 512.
        this.radiusSlider = this.addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, 30.0, 512.0, hazeSettings().nightRadius, "screen.ambientfog.haze.radius", true));
        ((ValueSlider) this.radiusSlider).setValueField(this.radiusField);
        this.radiusField.setResponder(text -> {
            if (!this.updatingSliderFields) {
                ((ValueSlider) this.radiusSlider).applyFromField(text);
            }
        });
        y += 24;

        // Two buttons share the row: (330 - 6) / 2 = 162 px each, with Done on the left and Reset
        // on the right.
        int half = (this.contentWidth - 6) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), button -> {
            HazeSettings haze = hazeSettings();
            // Defaults come from the source preset's entry for this biome, or from a fresh
            // HazeSettings when the biome or its haze is absent. Only the six night fields are
            // copied; other haze fields are left as they are.
            BiomeFogSettings defaults = FogConfigManager.sourcePresetSnapshot().biomes.get(currentBiomeId());
            HazeSettings def = defaults != null && defaults.haze != null ? defaults.haze : new HazeSettings();
            haze.nightColor = def.nightColor;
            haze.nightStrength = def.nightStrength;
            haze.nightBottomY = def.nightBottomY;
            haze.nightMiddleY = def.nightMiddleY;
            haze.nightTopY = def.nightTopY;
            haze.nightRadius = def.nightRadius;
            haze.sanitize();
            currentSettings().sanitize();
            // Reloads the picker and sliders from the restored values, then commits and saves the
            // config at once instead of waiting for a release.
            this.fillFields();
            this.flushDirty();
            AtmosphericsClient.saveConfig();
            this.markLiveApplyBiome();
            this.status = Component.translatable("screen.ambientfog.status.reset_param");
        }).pos(this.left + half + 6, y).size(half, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            // Commits the current field values with live apply and persistence before returning to
            // the parent screen.
            this.save(true, true);
            Minecraft.getInstance().setScreen(this.parent);
        }).pos(this.left, y).size(half, 20).build());
        // Loads the stored color and values into the widgets just built.
        this.fillFields();
    }

    /**
     * Pushes stored values into the widgets. The color goes through HSV into the R/G/B fields
     * under the RGB guard, and each slider's setCurrentValue rewrites its box under the slider
     * guard, so nothing is written back into the settings.
     */
    private void fillFields() {
        if (this.biomeDisplayButton != null) {
            this.biomeDisplayButton.setMessage(Component.literal(currentBiomeId()));
        }
        // A negative nightColor means the day haze color is shown and edited instead.
        int color = resolvedNightHazeColor();
        float[] hsv = ColorPickerComponent.rgbToHsv(color);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        syncRgbFieldsFromHsv();

        HazeSettings haze = hazeSettings();
        if (this.strengthSlider instanceof ValueSlider strengthValueSlider) {
            strengthValueSlider.setCurrentValue(haze.nightStrength);
        }
        if (this.bottomSlider instanceof ValueSlider bottomValueSlider) {
            bottomValueSlider.setCurrentValue(haze.nightBottomY);
        }
        if (this.middleSlider instanceof ValueSlider middleValueSlider) {
            middleValueSlider.setCurrentValue(haze.nightMiddleY);
        }
        if (this.topSlider instanceof ValueSlider topValueSlider) {
            topValueSlider.setCurrentValue(haze.nightTopY);
        }
        if (this.radiusSlider instanceof ValueSlider radiusValueSlider) {
            radiusValueSlider.setCurrentValue(haze.nightRadius);
        }
    }

    /**
     * Builds the color from the R/G/B text, not from the HSV floats; an unparsable channel keeps
     * that channel of the resolved color. With fallback 0x204060 and fields "300", "abc", "12",
     * the result is r=255, g=64, b=12, giving 0xFF400C. The result is never negative, so saving
     * always replaces a "use day color" marker with an explicit color.
     */
    private void save(boolean liveApply, boolean persist) {
        HazeSettings haze = hazeSettings();
        int fallback = resolvedNightHazeColor();
        int r = parseIntClamped(redField.getValue(), fallback >> 16 & 255, 0, 255);
        int g = parseIntClamped(greenField.getValue(), fallback >> 8 & 255, 0, 255);
        int b = parseIntClamped(blueField.getValue(), fallback & 255, 0, 255);
        haze.nightColor = r << 16 | g << 8 | b;

        // Pattern checks skip sliders that have not been built yet.
        if (this.strengthSlider instanceof ValueSlider strengthValueSlider) {
            haze.nightStrength = (float) strengthValueSlider.getCurrentValue();
        }
        if (this.bottomSlider instanceof ValueSlider bottomValueSlider) {
            haze.nightBottomY = (float) bottomValueSlider.getCurrentValue();
        }
        if (this.middleSlider instanceof ValueSlider middleValueSlider) {
            haze.nightMiddleY = (float) middleValueSlider.getCurrentValue();
        }
        if (this.topSlider instanceof ValueSlider topValueSlider) {
            haze.nightTopY = (float) topValueSlider.getCurrentValue();
        }
        if (this.radiusSlider instanceof ValueSlider radiusValueSlider) {
            haze.nightRadius = (float) radiusValueSlider.getCurrentValue();
        }
        haze.sanitize();
        currentSettings().sanitize();

        // When persist is false the change is only marked dirty; a later mouse release, biome
        // change, Reset or Done performs the flush and save.
        if (persist) {
            this.flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            this.markDirty();
        }
        if (liveApply) {
            markLiveApplyBiome();
        }
        this.status = liveApply ? Component.translatable("screen.ambientfog.status.applied", currentBiomeId()) : Component.translatable("screen.ambientfog.status.saved", currentBiomeId());
    }

    /**
     * Creates the biome entry from its id when absent, and reapplies the registry colors on every
     * call, so each read of the settings goes through that step.
     */
    private BiomeFogSettings currentSettings() {
        BiomeFogSettings s = this.config.biomes.computeIfAbsent(currentBiomeId(), BiomeFogSettings::fromBiomeId);
        BiomeFogSettings.applyRegistryColors(s, currentBiomeId());
        return s;
    }

    /**
     * Never returns null: a missing haze block is created, and the block is sanitized before it is
     * handed out.
     */
    private HazeSettings hazeSettings() {
        BiomeFogSettings s = currentSettings();
        if (s.haze == null) {
            s.haze = new HazeSettings();
        }
        s.haze.sanitize();
        return s.haze;
    }

    /**
     * A negative nightColor falls back to the day haze color.
     */
    private int resolvedNightHazeColor() {
        HazeSettings haze = hazeSettings();
        return haze.nightColor < 0 ? haze.color : haze.nightColor;
    }

    private void syncRgbFieldsFromHsv() {
        // Fields are null between clearWidgets and their creation in init.
        if (this.redField == null || this.greenField == null || this.blueField == null) {
            return;
        }
        // The three setValue calls run with updatingRgbFields set, so the responders skip the text
        // and the picker is not reparsed.
        int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        this.updatingRgbFields = true;
        this.redField.setValue(Integer.toString(r));
        this.greenField.setValue(Integer.toString(g));
        this.blueField.setValue(Integer.toString(b));
        this.updatingRgbFields = false;
    }

    /**
     * A field that does not parse keeps that channel of the current HSV color, so clearing a field
     * while typing does not set it to zero. After conversion, the color is written live through
     * applyLiveColorPreview.
     */
    private void applyRgbFieldsToPicker() {
        if (this.updatingRgbFields || this.redField == null || this.greenField == null || this.blueField == null) {
            return;
        }
        int currentRgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
        int r = parseIntClamped(this.redField.getValue(), currentRgb >> 16 & 255, 0, 255);
        int g = parseIntClamped(this.greenField.getValue(), currentRgb >> 8 & 255, 0, 255);
        int b = parseIntClamped(this.blueField.getValue(), currentRgb & 255, 0, 255);
        float[] hsv = ColorPickerComponent.rgbToHsv(r << 16 | g << 8 | b);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        applyLiveColorPreview();
    }

    private void updateSv(double mouseX, double mouseY) {
        // The mouse is clamped to the square so a drag can leave it. x maps to saturation from 0
        // on the left to 1 on the right, and y maps to value from 1 at the top to 0 at the bottom.
        // With pickerSize 130, a point 43 px down gives a value of 1 - 43/129 = 0.667. pickerSize
        // is at least 84, so the divisor is never zero.
        double sx = clamp(mouseX, this.pickerX, this.pickerX + this.pickerSize - 1);
        double sy = clamp(mouseY, this.pickerY, this.pickerY + this.pickerSize - 1);
        this.saturation = (float) ((sx - this.pickerX) / (double) (this.pickerSize - 1));
        this.value = 1.0F - (float) ((sy - this.pickerY) / (double) (this.pickerSize - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    private void updateHue(double mouseY) {
        // Hue runs from 0 at the top of the strip to 1 at the bottom, and the mouse is clamped to
        // the strip so the drag can continue outside it.
        double hy = clamp(mouseY, this.hueY, this.hueY + this.hueH - 1);
        this.hue = (float) ((hy - this.hueY) / (double) (this.hueH - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    /**
     * Writes the color into nightColor and requests an instant apply; it only marks the change
     * dirty, leaving persistence to a later flush.
     */
    private void applyLiveColorPreview() {
        HazeSettings haze = hazeSettings();
        haze.nightColor = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
        haze.sanitize();
        currentSettings().sanitize();
        this.markDirty();
        markLiveApplyBiome();
    }

    private boolean insideSv(double x, double y) {
        // Bounds are half-open, so the pixel at pickerX + pickerSize is outside the square.
        return x >= this.pickerX && x < this.pickerX + this.pickerSize && y >= this.pickerY && y < this.pickerY + this.pickerSize;
    }

    private boolean insideHue(double x, double y) {
        return x >= this.hueX && x < this.hueX + this.hueW && y >= this.hueY && y < this.hueY + this.hueH;
    }

    private void markLiveApplyBiome() {
        // Marks the current biome and also the "sky" key for instant apply.
        AtmosphericsClient.markInstantApply(currentBiomeId());
        AtmosphericsClient.markInstantApply("sky");
    }

    private String currentBiomeId() {
        Minecraft client = Minecraft.getInstance();
        if (client.level != null && client.player != null) {
            // Reads the biome at the block containing the player; plains is used when there is no
            // world or player, or when the biome has no registry key.
            return client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ())).unwrapKey().map(key -> key.location().toString()).orElse("minecraft:plains");
        }
        return "minecraft:plains";
    }

    private int parseIntClamped(String s, int fallback, int min, int max) {
        try {
            // Any exception, including one caused by a null string, returns the fallback; parsed
            // numbers are clamped into min..max.
            return Mth.clamp(Integer.parseInt(s.trim()), min, max);
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // Checked in this order: saved-color row, then slider, then saturation/value square, then
        // hue strip; only the left button is handled here.
        if (button == 0 && this.handleSavedColorClick(mouseX, mouseY)) {
            return true;
        }
        // A slider press is only recorded; the call continues to the base handler so the slider
        // itself receives the click and starts its drag.
        AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
        if (button == 0 && clickedSlider != null) {
            this.hideUiWhileSliderDrag = true;
            this.activeDraggedSlider = clickedSlider;
        }
        // A picker press claims the drag so later movement goes to updateSv rather than to
        // widgets, and it sets the color at once from the click point.
        if (button == 0 && insideSv(mouseX, mouseY)) {
            this.hideUiWhileSliderDrag = true;
            this.activeDraggedSlider = null;
            this.draggingSv = true;
            this.draggingHue = false;
            this.setDragging(true);
            updateSv(mouseX, mouseY);
            return true;
        }
        if (button == 0 && insideHue(mouseX, mouseY)) {
            this.hideUiWhileSliderDrag = true;
            this.activeDraggedSlider = null;
            this.draggingHue = true;
            this.draggingSv = false;
            this.setDragging(true);
            updateHue(mouseY);
            return true;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A drag that began in the square or in the strip keeps feeding that control until
        // release.
        if (this.draggingSv) {
            updateSv(mouseX, mouseY);
            return true;
        }
        if (this.draggingHue) {
            updateHue(mouseY);
            return true;
        }
        return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Read before the flags are cleared so a picker release still reports the event as
        // consumed.
        boolean was = this.draggingSv || this.draggingHue;
        if (button == 0) {
            this.draggingSv = false;
            this.draggingHue = false;
            this.hideUiWhileSliderDrag = false;
            this.activeDraggedSlider = null;
            this.setDragging(false);
            // Commits the changes that drags and slider moves only marked dirty.
            this.flushDirty();
        }
        return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Widget visibility is recomputed every frame from the drag flags.
        updateWidgetVisibilityForSliderDrag();
        // In drag mode the panel, preview, highlights and status are skipped; the base render then
        // draws only the dragged slider, since every other widget is hidden.
        if (this.hideUiWhileSliderDrag) {
            if (this.activeDraggedSlider == null) {
                drawColorPicker(context);
            } else {
                super.render(context, mouseX, mouseY, delta);
            }
            return;
        }
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), 14, 360, 0);
        drawColorPicker(context);
        drawColorPreviewPanel(context);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
        if (!this.status.getString().isEmpty()) {
            // Status text sits in a strip 16 px above the bottom edge, across the content width.
            int statusY = this.height - 16;
            context.fill(this.left, statusY - 2, this.left + this.contentWidth, statusY + 10, -1442840576);
            UiStyle.drawCenteredTextWithShadow(context, this.font, this.status, this.left + this.contentWidth / 2, statusY, -1);
        }
    }

    private void drawColorPreviewPanel(GuiGraphics context) {
        // Reads the live HSV color, so the panel follows drags before anything is saved.
        int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
        // Alpha is forced to 255 because fill takes ARGB and the picker yields only RGB.
        int preview = 255 << 24 | rgb;
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        // Panel geometry repeats the calculation in init and in handleSavedColorClick; all three
        // have to match.
        int panelX = this.hueX + this.hueW + 12;
        int panelY = this.pickerY;
        int panelW = Math.max(110, this.left + this.contentWidth - panelX);
        int panelH = getColorPreviewPanelHeight();
        UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
        UiStyle.drawTextWithShadow(context, this.font,
                Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 16777215)),
                panelX + 6, panelY + 6, -2039584);
        UiStyle.drawTextWithShadow(context, this.font,
                Component.translatable("screen.ambientfog.rgb_value", r, g, b),
                panelX + 6, panelY + 38, -2039584);
        // The swatch is filled first, then a one-pixel black border is drawn on each edge.
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, preview);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + 1, -16777216);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H - 1, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, -16777216);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + 5, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, -16777216);
        context.fill(panelX + panelW - 5, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, -16777216);

        drawSavedColorsRow(context, panelX, panelY, panelW);
    }

    private void drawSavedColorsRow(GuiGraphics context, int panelX, int panelY, int panelW) {
        // Squares run left to right on a 16 px step, and drawing stops before a square would reach
        // within 4 px of the "+" button. With panelW 164 the button is at panelX+146, so squares
        // with 6 + 16i + 12 <= 142 fit, which is i from 0 to 7: eight squares.
        int gap = 4;
        int rowY = panelY + SAVED_COLORS_Y;
        int startX = panelX + 6;
        int addX = panelX + panelW - 6 - SAVED_COLOR_SIZE;
        if (this.config.savedColors != null) {
            for (int i = 0; i < this.config.savedColors.size(); i++) {
                int x = startX + i * (SAVED_COLOR_SIZE + gap);
                if (x + SAVED_COLOR_SIZE > addX - gap) {
                    break;
                }
                // Stored colors are cut to 24 bits and drawn fully opaque.
                int color = 255 << 24 | this.config.savedColors.get(i) & 16777215;
                context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, color);
                context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + 1, -16777216);
                context.fill(x, rowY + SAVED_COLOR_SIZE - 1, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, -16777216);
                context.fill(x, rowY, x + 1, rowY + SAVED_COLOR_SIZE, -16777216);
                context.fill(x + SAVED_COLOR_SIZE - 1, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, -16777216);
            }
        }

        // The "+" square is drawn whether or not any saved colors exist.
        context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, -13882324);
        context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + 1, -16777216);
        context.fill(addX, rowY + SAVED_COLOR_SIZE - 1, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, -16777216);
        context.fill(addX, rowY, addX + 1, rowY + SAVED_COLOR_SIZE, -16777216);
        context.fill(addX + SAVED_COLOR_SIZE - 1, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, -16777216);
        UiStyle.drawCenteredTextWithShadow(context, this.font, Component.literal("+"), addX + SAVED_COLOR_SIZE / 2, rowY + 2, -1);
    }

    /**
     * Repeats the drawing geometry so that only squares actually drawn can be clicked. A y outside
     * the row rejects the click at once; the "+" square is checked before any saved color.
     */
    private boolean handleSavedColorClick(double mouseX, double mouseY) {
        int panelX = this.hueX + this.hueW + 12;
        int panelY = this.pickerY;
        int panelW = Math.max(110, this.left + this.contentWidth - panelX);
        int gap = 4;
        int rowY = panelY + SAVED_COLORS_Y;
        int startX = panelX + 6;

        if (mouseY < rowY || mouseY >= rowY + SAVED_COLOR_SIZE) {
            return false;
        }

        int addX = panelX + panelW - 6 - SAVED_COLOR_SIZE;
        if (mouseX >= addX && mouseX < addX + SAVED_COLOR_SIZE) {
            addCurrentColorToSavedPalette();
            return true;
        }
        if (this.config.savedColors == null) {
            return false;
        }
        for (int i = 0; i < this.config.savedColors.size(); i++) {
            int x = startX + i * (SAVED_COLOR_SIZE + gap);
            // The same cutoff as in drawing, so entries hidden past the limit cannot be picked.
            if (x + SAVED_COLOR_SIZE > addX - gap) {
                break;
            }
            if (mouseX >= x && mouseX < x + SAVED_COLOR_SIZE) {
                applyPaletteColor(this.config.savedColors.get(i));
                return true;
            }
        }
        return false;
    }

    private void applyPaletteColor(int rgb) {
        // Only the low 24 bits are used; the color goes into HSV, the RGB fields and the live
        // haze.
        float[] hsv = ColorPickerComponent.rgbToHsv(rgb & 16777215);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
        this.status = Component.literal("Color selected");
    }

    private void addCurrentColorToSavedPalette() {
        // Capture the current picker color as 24-bit RGB.
        int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value) & 16777215;
        if (this.config.savedColors == null) {
            this.config.savedColors = new ArrayList<>();
        }
        // Any entry already holding this color (compared on the low 24 bits) is removed before the
        // color is added at the front, so saving B from [A, B, C] gives [B, A, C]. Null entries
        // are kept.
        this.config.savedColors.removeIf(color -> color != null && (color & 16777215) == rgb);
        this.config.savedColors.add(0, rgb);
        // Only the 12 newest entries are kept; the list is replaced by a copy of that range.
        if (this.config.savedColors.size() > 12) {
            this.config.savedColors = new ArrayList<>(this.config.savedColors.subList(0, 12));
        }
        // Only marked dirty; the palette is written whenever the config is next saved.
        this.markDirty();
        this.status = Component.literal("Color saved");
    }

    private int getColorPreviewPanelHeight() {
        // At least 100 px, so the saved-color row (82 + 12 = 94 px down) fits inside the panel
        // even when the picker is small.
        return Math.max(this.pickerSize, 100);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (var child : this.children()) {
            // Returns the first visible slider under the mouse, in children order.
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (var child : this.children()) {
            if (child instanceof AbstractWidget widget) {
                // With no drag every widget is made visible, so this overrides any visible flag
                // set elsewhere on each frame.
                widget.visible = !this.hideUiWhileSliderDrag || widget == this.activeDraggedSlider;
            }
        }
    }

    private void drawColorPicker(GuiGraphics context) {
        // Build the square in layers: a pure-hue base, then a white overlay fading from left to
        // right, then a black overlay growing from top to bottom, giving saturation along x and
        // value along y.
        int hueColor = 255 << 24 | ColorPickerComponent.hsvToRgb(this.hue, 1.0F, 1.0F);
        context.fill(this.pickerX - 1, this.pickerY - 1, this.pickerX + this.pickerSize + 1, this.pickerY + this.pickerSize + 1, -8355712);
        context.fill(this.pickerX, this.pickerY, this.pickerX + this.pickerSize, this.pickerY + this.pickerSize, hueColor);

        for (int x = 0; x < this.pickerSize; x++) {
            // Alpha falls from 255 at the left column to 0 at the right; with pickerSize 130,
            // column 0 gives 255 and column 129 gives 0.
            int a = (int) Math.round((1.0 - x / (double) (this.pickerSize - 1)) * 255.0);
            int color = a << 24 | 16777215;
            context.fill(this.pickerX + x, this.pickerY, this.pickerX + x + 1, this.pickerY + this.pickerSize, color);
        }
        for (int y = 0; y < this.pickerSize; y++) {
            // Alpha rises from 0 at the top row to 255 at the bottom row.
            int a = (int) Math.round(y / (double) (this.pickerSize - 1) * 255.0);
            int color = a << 24;
            context.fill(this.pickerX, this.pickerY + y, this.pickerX + this.pickerSize, this.pickerY + y + 1, color);
        }

        context.fill(this.hueX - 1, this.hueY - 1, this.hueX + this.hueW + 1, this.hueY + this.hueH + 1, -8355712);
        for (int y = 0; y < this.hueH; y++) {
            // Each row of the strip shows the hue for its fraction of the strip height, matching
            // the mapping in updateHue.
            float h = y / (float) (this.hueH - 1);
            int line = 255 << 24 | ColorPickerComponent.hsvToRgb(h, 1.0F, 1.0F);
            context.fill(this.hueX, this.hueY + y, this.hueX + this.hueW, this.hueY + y + 1, line);
        }

        // Markers invert the mouse mappings: a crosshair at the saturation/value point and a line
        // across the strip at the current hue.
        int sx = this.pickerX + Math.round(this.saturation * (this.pickerSize - 1));
        int sy = this.pickerY + Math.round((1.0F - this.value) * (this.pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, -1);
        context.hLine(sx - 4, sx + 4, sy, -1);
        int hy = this.hueY + Math.round(this.hue * (this.hueH - 1));
        context.hLine(this.hueX - 2, this.hueX + this.hueW + 1, hy, -1);
    }

    private void copyCurrentColorToClipboard() {
        int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
        // Uppercase "#RRGGBB"; Locale.ROOT keeps the hex formatting independent of the user's
        // locale.
        String hex = String.format(Locale.ROOT, "#%02X%02X%02X", rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.keyboardHandler.setClipboard(hex);
            this.status = Component.literal("Copied");
        }
    }

    private void pasteColorFromClipboard() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        // A clipboard color that does not parse leaves the picker unchanged and shows a status
        // message.
        String text = client.keyboardHandler.getClipboard();
        Integer rgb = ColorPickerComponent.parseColorText(text);
        if (rgb == null) {
            this.status = Component.literal("Invalid color");
            return;
        }
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        // All three fields are written under the guard, then converted once, so no conversion runs
        // with only one channel updated.
        this.updatingRgbFields = true;
        this.redField.setValue(Integer.toString(r));
        this.greenField.setValue(Integer.toString(g));
        this.blueField.setValue(Integer.toString(b));
        this.updatingRgbFields = false;
        applyRgbFieldsToPicker();
        this.status = Component.literal("Pasted");
    }

    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        // Blank or unparsable text returns the fallback. A comma is read as a decimal point,
        // whole-number sliders round the value, and the result is clamped: "1,5" gives 1.5, and
        // "9" on the 0..3 strength range gives 3.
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

    private void setSliderFieldText(EditBox field, String text) {
        // Skipped when no box is attached yet (the constructor's updateMessage) or when a write is
        // already in progress, which is how applyFromField leaves the user's text alone.
        if (field == null || this.updatingSliderFields) {
            return;
        }
        this.updatingSliderFields = true;
        field.setValue(text);
        this.updatingSliderFields = false;
    }

    private static double valueToSlider(double min, double max, double current) {
        // Converts a value to the slider's 0..1 position, clamped; an empty or inverted range
        // gives 0. Bottom (-64..32) at -16 gives 48 / 96 = 0.5.
        return max <= min ? 0.0 : Mth.clamp((current - min) / (max - min), 0.0, 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        // Checks every tick whether the player has entered another biome.
        autoSelectCurrentBiome();
    }

    private void autoSelectCurrentBiome() {
        String live = currentBiomeId();
        String shown = this.biomeDisplayButton == null ? null : this.biomeDisplayButton.getMessage().getString();
        // On a change, pending edits are committed and saved first. The new biome's entry is then
        // created and loaded, and fillFields updates the button text so the next tick matches.
        if (shown == null || !shown.equals(live)) {
            this.flushDirty();
            AtmosphericsClient.saveConfig();
            FogConfigManager.ensureBiome(this.config, live);
            this.fillFields();
            this.status = Component.translatable("screen.ambientfog.status.selected", live);
        }
    }

    /**
     * Binds the base slider's 0..1 position to a min..max range, a translation key for its label,
     * and an optional text box that shows the same value.
     */
    private final class ValueSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean fractional;
        private EditBox valueField;

        private ValueSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean fractional) {
            // The base slider expects a 0..1 position, so the starting value is converted first.
            super(x, y, width, height, Component.empty(), NightHazeScreen.valueToSlider(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.fractional = fractional;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Fractional sliders show two decimals, so 1.5 appears as "1.50"; whole-number sliders
            // show a rounded integer.
            String valueText = this.fractional ? String.format(Locale.ROOT, "%.2f", getCurrentValue()) : Integer.toString((int) Math.round(getCurrentValue()));
            this.setMessage(Component.translatable(this.key + ".slider", valueText));
            NightHazeScreen.this.setSliderFieldText(this.valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // Runs when the user moves the slider: the value is saved and applied live but only
            // marked dirty, since persistence waits for the release.
            NightHazeScreen.this.save(true, false);
            this.updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            // Writes the current value into the newly attached box at once.
            updateMessage();
        }

        private void applyFromField(String text) {
            // The current value is the fallback, so invalid text leaves the slider where it is.
            double next = NightHazeScreen.this.parseSliderField(text, getCurrentValue(), this.min, this.max, this.fractional);
            // The field keeps the text being typed; only the slider and its label follow it.
            NightHazeScreen.this.updatingSliderFields = true;
            // The finally block always clears the guard, even if saving throws.
            try {
                setCurrentValue(next);
                NightHazeScreen.this.save(true, false);
                this.updateMessage();
            } finally {
                NightHazeScreen.this.updatingSliderFields = false;
            }
        }

        private double getCurrentValue() {
            // Converts the 0..1 position back to a value, clamped to the range: radius at 0.5
            // gives 30 + 0.5 × 482 = 271.
            return Mth.clamp(this.min + this.value * (this.max - this.min), this.min, this.max);
        }

        private void setCurrentValue(double current) {
            // Sets the position directly without applyValue, so loading values in fillFields never
            // triggers a save.
            this.value = NightHazeScreen.valueToSlider(this.min, this.max, current);
            this.updateMessage();
        }
    }
}
