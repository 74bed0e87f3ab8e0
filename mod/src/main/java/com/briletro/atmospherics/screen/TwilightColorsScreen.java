/*
 * Edits three config colours (fog, sky and haze), each with a saturation/value square and a hue
 * strip, plus a sunset toggle and a sky-darkening slider. init computes a layout that shrinks on
 * small windows and creates one ColorColumn per colour, seeding its HSV state from the config.
 * Each click or drag step converts the HSV back to RGB and writes it through the column's setter,
 * marking the screen dirty and instant-apply for a live preview. Releasing after a drag flushes
 * the pending changes, and Done writes every column, flushes, saves and returns to the parent
 * screen. While a drag is in progress, render draws only the dragged column.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TwilightColorsScreen extends AbstractConfigScreen {
    private static final int PANEL_WIDTH = 760;
    private static final int COMPACT_SCREEN_WIDTH = 520;
    private static final int COMPACT_SCREEN_HEIGHT = 340;

    /**
     * Object returned by AtmosphericsClient.getConfig(); every control on this screen writes
     * straight into its fields.
     */
    private final FogConfig config;
    /**
     * Rebuilt on each init in fog, sky, haze order; resetAll relies on that order to pick defaults
     * by index.
     */
    private final List<ColorColumn> columns = new ArrayList<>();

    private boolean compactLayout;
    /**
     * Set when a press lands in a picker and cleared on left release; while set, render hides
     * every other column and the widgets.
     */
    private ColorColumn activeColumn;
    private Button vanillaSunsetButton;
    private AbstractSliderButton twilightSkySlider;

    public TwilightColorsScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.extra.twilight_colors.title"));
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // init can run again, e.g. on resize, so old widgets and columns are dropped first.
        // Because drags already wrote their colours into the config, the columns are re-seeded
        // from those values.
        clearWidgets();
        columns.clear();

        // Compact when either dimension is at or below its threshold.
        compactLayout = width <= COMPACT_SCREEN_WIDTH || height <= COMPACT_SCREEN_HEIGHT;
        // Example: width 1280 gives max(560, 1240) = 1240, capped to 760; a compact width of 480
        // gives 464.
        this.contentWidth = Math.min(PANEL_WIDTH, Math.max(compactLayout ? 360 : 560, width - (compactLayout ? 16 : 40)));
        this.left = (width - contentWidth) / 2;

        int columnGap = compactLayout ? 12 : 26;
        int hueGap = compactLayout ? 6 : 8;
        int hueW = compactLayout ? 12 : 16;
        // Example at 1280x720: (760 - 52 - 24) / 3 - 24 = 204, height room is 570, so the picker
        // is min(182, 204) = 182. The column width is then 206, the total is 670, and startX is
        // 305, centred on the whole screen.
        int pickerSize = Math.max(compactLayout ? 96 : 130, Math.min(compactLayout ? 132 : 182, Math.min((contentWidth - columnGap * 2 - 24) / 3 - (hueGap + hueW), height - (compactLayout ? 132 : 150))));
        int columnWidth = pickerSize + hueGap + hueW;
        int totalColumnsWidth = columnWidth * 3 + columnGap * 2;
        int startX = (width - totalColumnsWidth) / 2;

        int titleY = UiStyle.mainTabsAnchorY(height);
        int pickerY = titleY + (compactLayout ? 16 : 20);
        int hueOffset = compactLayout ? 6 : 10;

        // The last argument matters only to resetAll, and only for a column with no entry in its
        // snapshot array.
        addColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.fog"), startX, titleY, pickerY, pickerSize, hueW, hueOffset, () -> config.violetFogColor, value -> config.violetFogColor = value, 0x692C8F);
        addColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.sky"), startX + columnWidth + columnGap, titleY, pickerY, pickerSize, hueW, hueOffset, () -> config.violetSkyColor, value -> config.violetSkyColor = value, 0x692C8F);
        addColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.haze"), startX + (columnWidth + columnGap) * 2, titleY, pickerY, pickerSize, hueW, hueOffset, () -> config.violetHazeColor, value -> config.violetHazeColor = value, 0x692C8F);

        int buttonsY = pickerY + pickerSize + (compactLayout ? 10 : 16);
        int buttonGap = compactLayout ? 4 : 6;
        int smallButtonWidth = compactLayout ? 96 : 120;
        int buttonHeight = compactLayout ? 18 : 20;
        int buttonsLeft = left + (contentWidth - (smallButtonWidth * 2 + buttonGap)) / 2;

        // Reset sits to the right of Done; both are centred within the content width.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> resetAll())
                .pos(buttonsLeft + smallButtonWidth + buttonGap, buttonsY).size(smallButtonWidth, buttonHeight).build());
        // save(true) writes every column's HSV into the config before flushing and calling
        // saveConfig.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            save(true);
            Minecraft.getInstance().setScreen(parent);
        }).pos(buttonsLeft, buttonsY).size(smallButtonWidth, buttonHeight).build());

        int toggleY = buttonsY + buttonHeight + buttonGap + 4;
        int toggleWidth = smallButtonWidth + smallButtonWidth + buttonGap;
        // Flipping the flag also refreshes the label, which enables or disables the slider.
        this.vanillaSunsetButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            config.customSunsetColors = !config.customSunsetColors;
            updateVanillaSunsetLabel();
            markDirty();
        }).pos(buttonsLeft, toggleY).size(toggleWidth, buttonHeight).build());

        int sliderY = toggleY + buttonHeight + buttonGap + 4;
        int sliderWidth = toggleWidth;
        // Slider value runs from 0 to 1 and starts at the current darkening; the initializer block
        // sets the label before first render.
        this.twilightSkySlider = addRenderableWidget(new AbstractSliderButton(buttonsLeft, sliderY, sliderWidth, buttonHeight,
                Component.empty(), config.twilightSkyDarkening) {
            {
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Example: value 0.375 gives round(37.5) = 38 percent.
                int pct = Math.round((float) value * 100);
                setMessage(Component.translatable("screen.ambientfog.twilight_sky_darkening", pct));
            }

            @Override
            protected void applyValue() {
                // Called as the slider moves, so the darkening applies live as well as being
                // marked for saving.
                config.twilightSkyDarkening = (float) value;
                markDirty();
                markInstantApply();
            }
        });

        // Must follow the slider's creation, because updateVanillaSunsetLabel calls
        // updateSliderActive, which reads twilightSkySlider.
        updateVanillaSunsetLabel();
        updateSliderActive();
    }

    /**
     * Darkening can be adjusted only while custom sunset colours are off.
     */
    private void updateSliderActive() {
        twilightSkySlider.active = !config.customSunsetColors;
    }

    private void addColumn(Component label, int x, int titleY, int pickerY, int pickerSize, int hueW, int hueOffset,
                           IntSupplier getter, IntConsumer setter, int defaultColor) {
        ColorColumn column = new ColorColumn(label, x, titleY, pickerY, pickerSize, hueW, hueOffset, getter, setter, defaultColor);
        // Alpha bits are masked off before conversion; the column then holds the colour as hue,
        // saturation and value.
        float[] hsv = ColorPickerComponent.rgbToHsv(getter.getAsInt() & 0xFFFFFF);
        column.hue = hsv[0];
        column.saturation = hsv[1];
        column.value = hsv[2];
        columns.add(column);
    }

    /**
     * Takes defaults from the source preset snapshot by column index, writes them, and re-derives
     * HSV so the markers jump to the new colours.
     */
    private void resetAll() {
        FogConfig defaults = FogConfigManager.sourcePresetSnapshot();
        int[] defaultColors = new int[]{
                defaults.violetFogColor & 0xFFFFFF,
                defaults.violetSkyColor & 0xFFFFFF,
                defaults.violetHazeColor & 0xFFFFFF
        };
        int colorIndex = 0;
        for (ColorColumn column : columns) {
            int color = colorIndex < defaultColors.length ? defaultColors[colorIndex] : column.defaultColor;
            column.setter.accept(color);
            float[] hsv = ColorPickerComponent.rgbToHsv(color);
            column.hue = hsv[0];
            column.saturation = hsv[1];
            column.value = hsv[2];
            colorIndex++;
        }
        markDirty();
        markInstantApply();
    }

    /**
     * Rewrites every column's colour from its HSV, even ones not touched; persist chooses between
     * saving now and only marking dirty.
     */
    private void save(boolean persist) {
        for (ColorColumn column : columns) {
            column.setter.accept(ColorPickerComponent.hsvToRgb(column.hue, column.saturation, column.value));
        }
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        markInstantApply();
    }

    /**
     * Left button only. The first column whose square or strip contains the point captures the
     * drag, with the square tested before the strip. The value under the click is applied at once,
     * so a click without movement also sets the colour.
     */
    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (ColorColumn column : columns) {
                if (insideSv(column, mouseX, mouseY)) {
                    column.draggingSv = true;
                    column.draggingHue = false;
                    activeColumn = column;
                    setDragging(true);
                    updateSv(column, mouseX, mouseY);
                    return true;
                }
                if (insideHue(column, mouseX, mouseY)) {
                    column.draggingHue = true;
                    column.draggingSv = false;
                    activeColumn = column;
                    setDragging(true);
                    updateHue(column, mouseY);
                    return true;
                }
            }
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // No button check here; release clears every flag, so normally at most one column is being
        // dragged and the first flagged one takes the event.
        for (ColorColumn column : columns) {
            if (column.draggingSv) {
                updateSv(column, mouseX, mouseY);
                return true;
            }
            if (column.draggingHue) {
                updateHue(column, mouseY);
                return true;
            }
        }
        return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Every column's flags are cleared on left release, but setDragging(false) and flushDirty
        // run only when a drag had been active.
        boolean wasDragging = false;
        if (button == 0) {
            for (ColorColumn column : columns) {
                wasDragging |= column.draggingSv || column.draggingHue;
                column.draggingSv = false;
                column.draggingHue = false;
            }
            if (wasDragging) {
                setDragging(false);
                flushDirty();
            }
            activeColumn = null;
        }
        // When a drag ended, the event is consumed and the parent handler is skipped by
        // short-circuit.
        return wasDragging || super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Clamping keeps the point on the square when the mouse leaves it. Saturation runs left to
     * right, and value runs from 1 at the top to 0 at the bottom. Dividing by pickerSize-1 maps
     * the last pixel to exactly 1, e.g. size 182 with the mouse 90.5 pixels in gives 0.5.
     */
    private void updateSv(ColorColumn column, double mouseX, double mouseY) {
        double sx = clamp(mouseX, column.pickerX, column.pickerX + column.pickerSize - 1);
        double sy = clamp(mouseY, column.pickerY, column.pickerY + column.pickerSize - 1);
        column.saturation = (float) ((sx - column.pickerX) / (column.pickerSize - 1));
        column.value = 1.0F - (float) ((sy - column.pickerY) / (column.pickerSize - 1));
        applyLiveColorPreview(column);
    }

    /**
     * Hue runs from 0 at the top of the strip to 1 at the bottom, matching how the strip is
     * painted.
     */
    private void updateHue(ColorColumn column, double mouseY) {
        double hy = clamp(mouseY, column.hueY, column.hueY + column.pickerSize - 1);
        column.hue = (float) ((hy - column.hueY) / (column.pickerSize - 1));
        applyLiveColorPreview(column);
    }

    /**
     * Every drag step writes the config, so the game preview follows the cursor.
     */
    private void applyLiveColorPreview(ColorColumn column) {
        column.setter.accept(ColorPickerComponent.hsvToRgb(column.hue, column.saturation, column.value));
        markDirty();
        markInstantApply();
    }

    /**
     * Half-open ranges match the filled square exactly, so the edge pixel outside it is not a hit.
     */
    private boolean insideSv(ColorColumn column, double x, double y) {
        return x >= column.pickerX && x < column.pickerX + column.pickerSize && y >= column.pickerY && y < column.pickerY + column.pickerSize;
    }

    private boolean insideHue(ColorColumn column, double x, double y) {
        return x >= column.hueX && x < column.hueX + column.hueW && y >= column.hueY && y < column.hueY + column.pickerSize;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (ColorColumn column : columns) {
            if (activeColumn != null && activeColumn != column) {
                continue;
            }
            drawColumn(context, column);
        }
        if (activeColumn == null) {
            super.render(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        }
    }

    private void drawColumn(GuiGraphics context, ColorColumn column) {
        UiStyle.drawCenteredTextWithShadow(context, font, column.label, column.pickerX + column.pickerSize / 2, column.titleY, 0xFFFFFFFF);
        drawColorPicker(context, column);
    }

    /**
     * Layers a grey frame, a solid pure-hue fill, a white overlay whose alpha falls from 255 to 0
     * left to right, and a black overlay whose alpha rises top to bottom. Example: size 182 at
     * column 90 gives white alpha round((1 - 90/181) · 255) = 128.
     */
    private void drawColorPicker(GuiGraphics context, ColorColumn column) {
        int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(column.hue, 1.0F, 1.0F);
        context.fill(column.pickerX - 1, column.pickerY - 1, column.pickerX + column.pickerSize + 1, column.pickerY + column.pickerSize + 1, 0xFF808080);
        context.fill(column.pickerX, column.pickerY, column.pickerX + column.pickerSize, column.pickerY + column.pickerSize, hueColor);
        for (int x = 0; x < column.pickerSize; x++) {
            int alpha = (int) Math.round((1.0 - (double) x / (column.pickerSize - 1)) * 255.0);
            context.fill(column.pickerX + x, column.pickerY, column.pickerX + x + 1, column.pickerY + column.pickerSize, (alpha << 24) | 0x00FFFFFF);
        }
        for (int y = 0; y < column.pickerSize; y++) {
            int alpha = (int) Math.round(((double) y / (column.pickerSize - 1)) * 255.0);
            context.fill(column.pickerX, column.pickerY + y, column.pickerX + column.pickerSize, column.pickerY + y + 1, (alpha << 24));
        }
        context.fill(column.hueX - 1, column.hueY - 1, column.hueX + column.hueW + 1, column.hueY + column.pickerSize + 1, 0xFF808080);
        // One row per pixel, with hue 0 at the top and 1 at the bottom, matching updateHue.
        for (int y = 0; y < column.pickerSize; y++) {
            float currentHue = (float) y / (column.pickerSize - 1);
            int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(currentHue, 1.0F, 1.0F);
            context.fill(column.hueX, column.hueY + y, column.hueX + column.hueW, column.hueY + y + 1, line);
        }
        // Uses the inverse of updateSv's mapping, so the crosshair sits where the user clicked.
        int sx = column.pickerX + Math.round(column.saturation * (column.pickerSize - 1));
        int sy = column.pickerY + Math.round((1.0F - column.value) * (column.pickerSize - 1));
        context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
        context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);
        int hy = column.hueY + Math.round(column.hue * (column.pickerSize - 1));
        // The hue marker extends past both sides of the strip so it stays visible over any colour.
        context.hLine(column.hueX - 2, column.hueX + column.hueW + 1, hy, 0xFFFFFFFF);
    }

    /**
     * Green text when custom sunset colours are on, red when off; also refreshes whether the
     * slider can be used.
     */
    private void updateVanillaSunsetLabel() {
        boolean enabled = config.customSunsetColors;
        Component label = Component.translatable(enabled ? "screen.ambientfog.additional.vanilla_sunset.on" : "screen.ambientfog.additional.vanilla_sunset.off");
        vanillaSunsetButton.setMessage(label.copy().withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555)));
        updateSliderActive();
    }

    /**
     * Geometry is fixed at construction, with the hue strip placed hueOffset to the right of the
     * square and sharing its top and height. The HSV values and drag flags change as the user
     * works.
     */
    private static final class ColorColumn {
        private final Component label;
        private final int titleY;
        private final int pickerX;
        private final int pickerY;
        private final int pickerSize;
        private final int hueX;
        private final int hueY;
        private final int hueW;
        private final IntConsumer setter;
        private final int defaultColor;
        private float hue;
        private float saturation;
        private float value;
        private boolean draggingSv;
        private boolean draggingHue;

        private ColorColumn(Component label, int x, int titleY, int pickerY, int pickerSize, int hueW, int hueOffset,
                            IntSupplier getter, IntConsumer setter, int defaultColor) {
            this.label = label;
            this.titleY = titleY;
            this.pickerX = x;
            this.pickerY = pickerY;
            this.pickerSize = pickerSize;
            this.hueX = x + pickerSize + hueOffset;
            this.hueY = pickerY;
            this.hueW = hueW;
            this.setter = setter;
            this.defaultColor = defaultColor;
        }
    }
}
