/*
 * Edits the night fog colour and the night start and end distances for the biome at the player's
 * position, and writes each change into that biome's settings and asks for an instant live apply.
 * The colour is held as hue, saturation and value floats, driven by a saturation/value square, a
 * hue strip, three RGB boxes, copy and paste buttons and a saved-colour row, and every path ends
 * in applyLiveColorPreview. The distances come from two ValueSlider instances, each paired with a
 * text field. The updatingRgbFields and updatingSliderFields flags stop field responders from
 * feeding programmatic writes back into the model. Changes made while dragging are only marked
 * dirty and are flushed on mouse release; Done, Reset and a biome change also persist them.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class NightFogScreen extends AbstractConfigScreen {
    /**
     * Offsets inside the colour preview panel, measured from its top: the swatch starts 56 px down
     * and is 18 px tall, and the RGB text is drawn 18 px above the swatch.
     */
    private static final int COLOR_PREVIEW_Y = 56;
    private static final int COLOR_PREVIEW_H = 18;
    /**
     * The saved-colour row sits 82 px below the panel top and uses 12 px squares, so it ends at 94
     * px, inside the panel's minimum height of 100.
     */
    private static final int SAVED_COLORS_Y = 82;
    private static final int SAVED_COLOR_SIZE = 12;

    /**
     * The config is fetched once, and every biome lookup and saved-colour change goes through this
     * instance.
     */
    private final FogConfig config = AtmosphericsClient.getConfig();
    private Button biomeDisplayButton;

    private EditBox redField;
    private EditBox greenField;
    private EditBox blueField;
    private Button copyColorButton;
    private Button pasteColorButton;
    private AbstractSliderButton startSlider;
    private AbstractSliderButton endSlider;
    private EditBox startField;
    private EditBox endField;

    /**
     * Picker geometry is set in init and reused by drawing, hit testing and the drag math, so all
     * three stay aligned.
     */
    private int pickerX;
    private int pickerY;
    private int pickerSize;
    private int hueX;
    private int hueY;
    private int hueW;
    private int hueH;
    /**
     * The picker math treats hue, saturation and value as fractions from 0 to 1, and they are the
     * screen's working colour between saves.
     */
    private float hue;
    private float saturation;
    private float value;

    /**
     * This flag is true while code writes all three RGB boxes, so their responders return early
     * instead of reading a half-updated triplet.
     */
    private boolean updatingRgbFields;
    private boolean draggingSv;
    private boolean draggingHue;
    /**
     * While this is true, render hides the normal UI and shows only the dragged slider, or only
     * the picker when activeDraggedSlider is null.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * This flag is set while code changes a slider's text field, or while a field drives its
     * slider, so neither side echoes back into the other.
     */
    private boolean updatingSliderFields;

    public NightFogScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.night.title"));
    }

    @Override
    protected void init() {
        // init can run again, for example on resize, so old widgets are dropped and their
        // references cleared before the layout is rebuilt.
        clearWidgets();
        redField = null;
        greenField = null;
        blueField = null;
        copyColorButton = null;
        pasteColorButton = null;
        startField = null;
        endField = null;
        contentWidth = 330;
        // This centres the 330 px content column; for example, width 854 gives left (854 - 330) /
        // 2 = 262.
        this.left = (this.width - this.contentWidth) / 2;

        // The biome gets a config entry before any widget reads currentSettings.
        FogConfigManager.ensureBiome(config, currentBiomeId());
        // The picker side is height - 280, clamped to 84..130; for example, height 480 gives 130,
        // and height 340 gives max(84, 60) = 84.
        int available = Math.max(84, this.height - 280);
        this.pickerSize = Math.max(84, Math.min(130, available));
        int fixedPlusPreview = 64 + 138 + getColorPreviewPanelHeight();
        int y = Math.max(10, UiStyle.mainTabsAnchorY(this.height) - 17);
        // This disabled button acts as a label, and autoSelectCurrentBiome compares its text with
        // the live biome id to detect when the player moves to another biome.
        biomeDisplayButton = addRenderableWidget(Button.builder(Component.literal(currentBiomeId()), b -> {
        }).pos(left, y).size(contentWidth, 20).build());
        biomeDisplayButton.active = false;

        y += 24;
        this.pickerX = left;
        this.pickerY = y;
        this.hueX = pickerX + pickerSize + 8;
        this.hueY = pickerY;
        this.hueW = 16;
        this.hueH = pickerSize;

        // The preview panel sits right of the hue strip and is at least 110 wide. With left 262
        // and pickerSize 130, hueX is 400, panelX is 428, panelW is max(110, 164) = 164, and
        // fieldW is (164 - 56) / 3 = 36.
        int panelX = hueX + hueW + 12;
        int panelW = Math.max(110, left + contentWidth - panelX);
        int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
        int gap = 6;
        int fieldY = pickerY + 22;
        int rgbFieldOffsetX = -9;
        // The boxes are placed fieldW + 20 px apart; with fieldW 36 they start at panelX + 11, +
        // 67 and + 123. Three characters fit 0..255, and parseIntClamped still caps values such as
        // 999.
        redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
        redField.setMaxLength(3);
        addRenderableWidget(redField);
        greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G"));
        greenField.setMaxLength(3);
        addRenderableWidget(greenField);
        blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B"));
        blueField.setMaxLength(3);
        addRenderableWidget(blueField);
        // Each responder rebuilds the HSV colour from all three boxes, so typing in any channel
        // moves the picker live.
        redField.setResponder(v -> applyRgbFieldsToPicker());
        greenField.setResponder(v -> applyRgbFieldsToPicker());
        blueField.setResponder(v -> applyRgbFieldsToPicker());

        int smallBtnW = 18;
        int smallBtnH = 12;
        int smallBtnGap = 4;
        // The copy and paste buttons sit at pickerY + 35, with their right edge 18 px inside the
        // panel; with the numbers above, copy is at x 534 and paste at x 556.
        int btnY = pickerY + 38 - smallBtnH / 2 + 3;
        int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18);
        copyColorButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard())
                .pos(btnX, btnY).size(smallBtnW, smallBtnH).build());
        pasteColorButton = addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard())
                .pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build());

        // The sliders start below the preview panel, whose height is max(pickerSize, 100).
        y += getColorPreviewPanelHeight() + 8;

        // The value box is contentWidth / 10 clamped to 24..36, which is 33 here, and the slider
        // takes the remaining 291 px after a 6 px gap.
        int sliderFieldW = Math.max(24, Math.min(36, this.contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        startField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        startField.setMaxLength(7);
        // The start distance ranges from -100 to 256 and is shown as an integer.
        startSlider = addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, -100.0, 256.0, currentSettings().nightStartDistance, "screen.ambientfog.start.label", false));
        ((ValueSlider) startSlider).setValueField(startField);
        // The responder ignores text written by code (updatingSliderFields set), so only user
        // typing moves the slider.
        startField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((ValueSlider) startSlider).applyFromField(v);
            }
        });
        y += 24;

        endField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        endField.setMaxLength(7);
        // The end distance ranges from 1 to 1000.
        endSlider = addRenderableWidget(new ValueSlider(sliderX, y, sliderW, 20, 1.0, 1000.0, currentSettings().nightEndDistance, "screen.ambientfog.end.label", false));
        ((ValueSlider) endSlider).setValueField(endField);
        endField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((ValueSlider) endSlider).applyFromField(v);
            }
        });
        y += 24;

        // half is (330 - 6) / 2 = 162; Done takes the left half and Reset the right half after a 6
        // px gap.
        int half = (contentWidth - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            BiomeFogSettings s = currentSettings();
            // Reset takes only the night colour and distances from the preset snapshot's entry for
            // this biome. If the preset has no entry, it uses a default-constructed
            // BiomeFogSettings.
            BiomeFogSettings def = FogConfigManager.sourcePresetSnapshot().biomes.get(currentBiomeId());
            if (def == null) {
                def = new BiomeFogSettings();
            }
            s.nightFogColor = def.nightFogColor;
            s.nightStartDistance = def.nightStartDistance;
            s.nightEndDistance = def.nightEndDistance;
            // The settings are sanitized before fillFields so the widgets show the normalized
            // values; then the change is persisted and applied live.
            s.sanitize();
            fillFields();
            flushDirty();
            AtmosphericsClient.saveConfig();
            markLiveApplyBiome();
            status = Component.translatable("screen.ambientfog.status.reset_param");
        }).pos(left + half + 6, y).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            // The current widget values are saved, persisted and applied live before the screen
            // returns to the parent.
            save(true, true);
            Minecraft.getInstance().setScreen(parent);
        }).pos(left, y).size(half, 20).build());
        // fillFields runs last because it needs every widget built; it also sets the initial HSV
        // state.
        fillFields();
    }

    /**
     * Loads the stored settings into the screen: it refreshes the biome label, converts the stored
     * colour to HSV, rewrites the RGB boxes and sets both sliders. Sliders set this way do not
     * save anything.
     */
    private void fillFields() {
        if (biomeDisplayButton != null) {
            biomeDisplayButton.setMessage(Component.literal(currentBiomeId()));
        }
        BiomeFogSettings s = currentSettings();
        s.sanitize();
        int color = s.nightFogColor;
        float[] hsv = ColorPickerComponent.rgbToHsv(color);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        // The boxes show the colour after an RGB to HSV to RGB round trip, not the raw stored
        // integer.
        syncRgbFieldsFromHsv();
        if (startSlider instanceof ValueSlider startValueSlider) {
            startValueSlider.setCurrentValue(s.nightStartDistance);
        }
        if (endSlider instanceof ValueSlider endValueSlider) {
            endValueSlider.setCurrentValue(s.nightEndDistance);
        }
    }

    private void save(boolean liveApply) {
        save(liveApply, true);
    }

    /**
     * Builds the colour from the RGB boxes. Each blank or non-numeric box falls back to that
     * channel of the stored colour; for example, boxes "300", "x", "16" with stored 0x123456 give
     * 0xFF3410. The distances come from the sliders. When persist is false (slider moves), the
     * change is only marked dirty.
     */
    private void save(boolean liveApply, boolean persist) {
        BiomeFogSettings s = currentSettings();
        int r = parseIntClamped(redField.getValue(), (s.nightFogColor >> 16) & 0xFF, 0, 255);
        int g = parseIntClamped(greenField.getValue(), (s.nightFogColor >> 8) & 0xFF, 0, 255);
        int b = parseIntClamped(blueField.getValue(), s.nightFogColor & 0xFF, 0, 255);
        s.nightFogColor = (r << 16) | (g << 8) | b;
        s.nightStartDistance = (float) ((ValueSlider) startSlider).getCurrentValue();
        s.nightEndDistance = (float) ((ValueSlider) endSlider).getCurrentValue();
        s.sanitize();
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        if (liveApply) {
            markLiveApplyBiome();
        }
        status = liveApply
                ? Component.translatable("screen.ambientfog.status.applied", currentBiomeId())
                : Component.translatable("screen.ambientfog.status.saved", currentBiomeId());
    }

    /**
     * Looks up the entry for the current biome, creating it from the biome id if absent, and calls
     * applyRegistryColors on each access, not only on creation.
     */
    private BiomeFogSettings currentSettings() {
        BiomeFogSettings s = config.biomes.computeIfAbsent(currentBiomeId(), x -> BiomeFogSettings.fromBiomeId(x));
        BiomeFogSettings.applyRegistryColors(s, currentBiomeId());
        return s;
    }

    /**
     * Writes all three boxes under updatingRgbFields. Without the guard, setting red alone would
     * fire a responder that reads the old green and blue and moves the picker to a wrong colour.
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
     * A box that cannot be parsed keeps that channel of the current picker colour, so clearing one
     * box while typing does not change the colour.
     */
    private void applyRgbFieldsToPicker() {
        if (updatingRgbFields || redField == null || greenField == null || blueField == null) {
            return;
        }
        int currentRgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int r = parseIntClamped(redField.getValue(), (currentRgb >> 16) & 0xFF, 0, 255);
        int g = parseIntClamped(greenField.getValue(), (currentRgb >> 8) & 0xFF, 0, 255);
        int b = parseIntClamped(blueField.getValue(), currentRgb & 0xFF, 0, 255);
        float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        applyLiveColorPreview();
    }

    /**
     * The mouse is clamped to the square, so dragging outside pins the result to an edge.
     * Saturation grows left to right and value falls top to bottom; with pickerX 262 and size 130,
     * x 326.5 gives 64.5 / 129 = 0.5.
     */
    private void updateSv(double mouseX, double mouseY) {
        double sx = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
        double sy = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
        this.saturation = (float) ((sx - pickerX) / (double) (pickerSize - 1));
        this.value = 1.0F - (float) ((sy - pickerY) / (double) (pickerSize - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    /**
     * Hue runs from 0 at the top row to 1 at the bottom row over hueH - 1 pixels, the same mapping
     * drawColorPicker uses for the strip.
     */
    private void updateHue(double mouseY) {
        double hy = clamp(mouseY, hueY, hueY + hueH - 1);
        this.hue = (float) ((hy - hueY) / (double) (hueH - 1));
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
    }

    /**
     * This runs on every picker step: it writes the colour straight into the biome's settings,
     * marks it dirty and requests live apply without persisting.
     */
    private void applyLiveColorPreview() {
        BiomeFogSettings settings = currentSettings();
        settings.nightFogColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        settings.sanitize();
        markDirty();
        markLiveApplyBiome();
    }

    /**
     * The bounds are half-open, matching the pixels pickerX through pickerX + pickerSize - 1 that
     * drawColorPicker fills.
     */
    private boolean insideSv(double x, double y) {
        return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
    }

    private boolean insideHue(double x, double y) {
        return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
    }

    private void markLiveApplyBiome() {
        AtmosphericsClient.markInstantApply(currentBiomeId());
    }

    /**
     * The biome is sampled at the player's block position. With no level or player, or a biome
     * without a key, the id is "minecraft:plains".
     */
    private String currentBiomeId() {
        Minecraft client = Minecraft.getInstance();
        return (client.level == null || client.player == null)
                ? "minecraft:plains"
                : client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                .unwrapKey()
                .map(key -> key.location().toString())
                .orElse("minecraft:plains");
    }

    /**
     * Any failure, including null input, since trim on null throws and the catch takes any
     * Exception, returns the fallback. Parsed values are clamped, so "-5" gives 0.
     */
    private int parseIntClamped(String s, int fallback, int min, int max) {
        try {
            return Mth.clamp(Integer.parseInt(s.trim()), min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // The saved-colour row is tested first, so clicks on it never start a drag.
        if (button == 0 && handleSavedColorClick(mouseX, mouseY)) {
            return true;
        }
        // A slider click only records the drag for hiding the UI. It still falls through to super,
        // so the slider itself receives the click.
        AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
        if (button == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        // Clicks on the square or the strip are consumed; setDragging(true) keeps the following
        // drag events coming to this screen.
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

    @Override
    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // During a picker drag every drag event goes to the picker, even outside its bounds, where
        // updateSv and updateHue clamp.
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
        // Whether a picker drag was active is captured before the flags are cleared, so the
        // release that ends it is reported as handled.
        boolean was = draggingSv || draggingHue;
        if (button == 0) {
            draggingSv = false;
            draggingHue = false;
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            setDragging(false);
            // Any left-button release flushes the changes that drags only marked dirty.
            flushDirty();
        }
        return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Visibility is updated first, so hidden widgets are neither drawn nor found by
        // findSliderAt.
        updateWidgetVisibilityForSliderDrag();
        // Three modes: the full UI; the picker alone during a square or strip drag (all widgets
        // are hidden, since activeDraggedSlider is null); or only the dragged slider via
        // super.render.
        if (!hideUiWhileSliderDrag) {
            // The panel is drawn first so the picker, preview and widgets appear on top of it.
            UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);
            drawColorPicker(context);
            drawColorPreviewPanel(context);
            super.render(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
            UiStyle.drawPanelHeader(context, font, panel, title, (Component) null);
            if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) {
                context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
            }
            if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) {
                context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
            }
            if (!status.getString().isEmpty()) { // status messages
                // Status text sits on a translucent bar 16 px above the bottom edge.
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
        // The preview always shows the live HSV colour, forced opaque, not the stored value.
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        int preview = 0xFF000000 | rgb;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // The panel geometry repeats the formula from init, so the panel lines up with the RGB
        // boxes and with handleSavedColorClick.
        int panelX = hueX + hueW + 12;
        int panelY = pickerY;
        int panelW = Math.max(110, left + contentWidth - panelX);
        int panelH = getColorPreviewPanelHeight();
        UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);

        UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 0xFFFFFF)), panelX + 6, panelY + 6, 0xFFE0E0E0);
        UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.rgb_value", r, g, b), panelX + 6, panelY + COLOR_PREVIEW_Y - 18, 0xFFE0E0E0);

        // The swatch is filled, then framed with four 1 px black edges.
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, preview);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + 1, 0xFF000000);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H - 1, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);
        context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + 5, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);
        context.fill(panelX + panelW - 5, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);

        drawSavedColorsRow(context, panelX, panelY, panelW);
    }

    /**
     * Swatches are drawn left to right every 16 px and stop before one would reach within 4 px of
     * the "+" box. With panelW 164, limit 142 from panelX, 8 swatches fit; with panelW 110 only 5
     * fit, though the list can hold 12.
     */
    private void drawSavedColorsRow(GuiGraphics context, int panelX, int panelY, int panelW) {
        int gap = 4;
        int rowY = panelY + SAVED_COLORS_Y;
        int startX = panelX + 6;
        int addX = panelX + panelW - 6 - SAVED_COLOR_SIZE;
        if (config.savedColors != null) {
            for (int i = 0; i < config.savedColors.size(); i++) {
                int x = startX + i * (SAVED_COLOR_SIZE + gap);
                if (x + SAVED_COLOR_SIZE > addX - gap) {
                    break;
                }
                // The stored value is masked to RGB and given full alpha.
                int color = 0xFF000000 | (config.savedColors.get(i) & 0xFFFFFF);
                context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, color);
                context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000);
                context.fill(x, rowY + SAVED_COLOR_SIZE - 1, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
                context.fill(x, rowY, x + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000);
                context.fill(x + SAVED_COLOR_SIZE - 1, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
            }
        }

        context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF2C2C2C);
        context.fill(addX, rowY, addX + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000);
        context.fill(addX, rowY + SAVED_COLOR_SIZE - 1, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
        context.fill(addX, rowY, addX + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000);
        context.fill(addX + SAVED_COLOR_SIZE - 1, rowY, addX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
        UiStyle.drawCenteredTextWithShadow(context, font, Component.literal("+"), addX + SAVED_COLOR_SIZE / 2, rowY + 2, 0xFFFFFFFF);
    }

    /**
     * Mirrors the drawSavedColorsRow geometry, so only visible swatches can be hit. The "+" box is
     * tested before the null check, so adding works before any list exists.
     */
    private boolean handleSavedColorClick(double mouseX, double mouseY) {
        int panelX = hueX + hueW + 12;
        int panelY = pickerY;
        int panelW = Math.max(110, left + contentWidth - panelX);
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

        if (config.savedColors == null) {
            return false;
        }
        for (int i = 0; i < config.savedColors.size(); i++) {
            int x = startX + i * (SAVED_COLOR_SIZE + gap);
            if (x + SAVED_COLOR_SIZE > addX - gap) {
                break;
            }
            if (mouseX >= x && mouseX < x + SAVED_COLOR_SIZE) {
                applyPaletteColor(config.savedColors.get(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the picker to the palette colour and applies it live; it is persisted only by a later
     * flush or save.
     */
    private void applyPaletteColor(int rgb) {
        float[] hsv = ColorPickerComponent.rgbToHsv(rgb & 0xFFFFFF);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        syncRgbFieldsFromHsv();
        applyLiveColorPreview();
        status = Component.literal("Color selected");
    }

    /**
     * Moves the current colour to the front, removing earlier entries with the same RGB and
     * skipping null entries. For example, [A, B, C] plus B gives [B, A, C]. The list is then cut
     * to the 12 newest.
     */
    private void addCurrentColorToSavedPalette() {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value) & 0xFFFFFF;
        if (config.savedColors == null) {
            config.savedColors = new ArrayList<>();
        }
        config.savedColors.removeIf(color -> color != null && (color & 0xFFFFFF) == rgb);
        config.savedColors.add(0, rgb);
        if (config.savedColors.size() > 12) {
            // The subList is copied into a new list, so the stored list does not stay a view of
            // the longer one.
            config.savedColors = new ArrayList<>(config.savedColors.subList(0, 12));
        }
        markDirty();
        status = Component.literal("Color saved");
    }

    /**
     * The panel is at least 100 tall so the saved-colour row, ending at 94, always fits.
     */
    private int getColorPreviewPanelHeight() {
        return Math.max(pickerSize, 100);
    }

    /**
     * Only visible sliders count, and the first match in children order wins.
     */
    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    /**
     * When no drag is active every widget shows; during a drag only activeDraggedSlider does, and
     * during picker drags that is null, so none do.
     */
    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    /**
     * The square is filled with the pure hue, then each column gets a white overlay whose alpha
     * falls left to right, and each row a black overlay whose alpha rises top to bottom, matching
     * updateSv. With size 130, column 64 gets alpha round(0.5039 * 255) = 128.
     */
    private void drawColorPicker(GuiGraphics context) {
        int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0F, 1.0F);
        context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
        context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueColor);
        for (int x = 0; x < pickerSize; x++) {
            int a = (int) Math.round((1.0 - (x / (double) (pickerSize - 1))) * 255.0);
            context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, (a << 24) | 0xFFFFFF);
        }
        for (int y = 0; y < pickerSize; y++) {
            int a = (int) Math.round((y / (double) (pickerSize - 1)) * 255.0);
            context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, (a << 24));
        }

        context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
        // Each strip row uses hue y / (hueH - 1), the inverse of updateHue.
        for (int y = 0; y < hueH; y++) {
            float h = y / (float) (hueH - 1);
            int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(h, 1.0F, 1.0F);
            context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, line);
        }

        // The markers invert the drag mapping, so they sit under the pixel that produced the
        // current colour.
        int sx = pickerX + Math.round(saturation * (pickerSize - 1));
        int sy = pickerY + Math.round((1.0F - value) * (pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
        context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);

        int hy = hueY + Math.round(hue * (hueH - 1));
        context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
    }

    private void copyCurrentColorToClipboard() {
        int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
        // The colour is copied as "#RRGGBB" in uppercase hex; Locale.ROOT keeps the formatting
        // independent of the user's locale.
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
        // Text that parseColorText cannot read sets an error status and leaves the colour
        // unchanged.
        Integer rgb = ColorPickerComponent.parseColorText(text);
        if (rgb == null) {
            status = Component.literal("Invalid color");
            return;
        }

        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // All three boxes are written under the guard, then applyRgbFieldsToPicker runs once, so
        // the HSV comes from the full pasted triplet.
        updatingRgbFields = true;
        redField.setValue(Integer.toString(r));
        greenField.setValue(Integer.toString(g));
        blueField.setValue(Integer.toString(b));
        updatingRgbFields = false;
        applyRgbFieldsToPicker();

        status = Component.literal("Pasted");
    }

    /**
     * Blank text keeps the fallback, and a comma is read as a decimal point. Integer sliders
     * round, then clamp: "12,6" in -100..256 gives 13.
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
     * A write is skipped when a sync is already in progress, so updateMessage inside
     * applyFromField does not replace the text being typed; setting the flag also silences the
     * field's responder.
     */
    private void setSliderFieldText(EditBox field, String text) {
        if (field == null || updatingSliderFields) {
            return;
        }
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    private static double ambientfog$valueToSlider(double min, double max, double current) {
        // Maps a value to the 0..1 slider position, and an empty or inverted range maps to 0. For
        // example, 0 in -100..256 gives 100 / 356 ≈ 0.281.
        return max <= min ? 0.0 : Mth.clamp((current - min) / (max - min), 0.0, 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        // The screen follows the player, checking the biome on every tick.
        autoSelectCurrentBiome();
    }

    private void autoSelectCurrentBiome() {
        String live = currentBiomeId();
        String shown = biomeDisplayButton == null ? null : biomeDisplayButton.getMessage().getString();
        // On a change, pending edits are flushed and saved before the new biome's settings are
        // loaded, because fillFields replaces the HSV state and widget values.
        if (shown == null || !shown.equals(live)) {
            flushDirty();
            AtmosphericsClient.saveConfig();
            FogConfigManager.ensureBiome(config, live);
            fillFields();
            status = Component.translatable("screen.ambientfog.status.selected", live);
        }
    }

    /**
     * Maps the base slider's 0..1 value onto min..max, and keeps the label and the paired text box
     * in step. The base class calls applyValue when the user moves the slider, which saves without
     * persisting.
     */
    private final class ValueSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean fractional;
        private EditBox valueField;

        private ValueSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean fractional) {
            super(x, y, width, height, Component.empty(), ambientfog$valueToSlider(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.fractional = fractional;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Integer sliders show the rounded value; the same text goes into the label and the
            // paired box.
            String valueText = fractional
                    ? String.format("%.2f", getCurrentValue())
                    : Integer.toString((int) Math.round(getCurrentValue()));
            setMessage(Component.translatable(key + ".slider", valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // save reads every widget, RGB boxes included, so a slider move also commits any typed
            // colour; it marks the change dirty and applies it live.
            save(true, false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        private void applyFromField(String text) {
            // Unreadable text keeps the current value, and out-of-range text clamps: typing "2000"
            // into the end field moves the slider to 1000 while the box still shows "2000".
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            // The field keeps the text being typed; only the slider and its label follow it.
            updatingSliderFields = true;
            try {
                setCurrentValue(next);
                save(true, false);
                updateMessage();
            } finally {
                updatingSliderFields = false;
            }
        }

        private double getCurrentValue() {
            // The result is clamped in case value holds something outside 0..1.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            // The base field is assigned directly, so no applyValue or save runs here; callers
            // that need a save, such as applyFromField, call it themselves.
            value = ambientfog$valueToSlider(min, max, current);
            updateMessage();
        }
    }
}
