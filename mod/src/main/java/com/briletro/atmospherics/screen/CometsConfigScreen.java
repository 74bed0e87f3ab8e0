/*
 * Builds the comet settings screen: a fixed enable toggle and colour-preset button, five scrolling
 * slider rows each paired with a numeric text field, then Done and Reset buttons. Sliders and
 * fields write straight into the comet settings of the shared client config. Slider moves and
 * typed values only mark the config dirty, so it is saved on left-button release or on close; the
 * toggle, colour and reset buttons save at once. init lays out the widgets and then hands off to
 * setupScrollAndPanel, which sizes the panel, records which widgets scroll, and adds the bottom
 * buttons. Each frame first applies drag-mode visibility and then draws the clipped scroll area
 * before the fixed widgets.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Settings screen for comets. The top toggle and colour buttons stay fixed. The five slider rows,
 * each paired with a text field, scroll inside the panel. While a slider is held with the left
 * button, every other widget is hidden.
 */
public final class CometsConfigScreen extends Screen {

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Shared client config; every edit on this screen lands in its comets section through
     * comets().
     */
    private final FogConfig config;
    private Component status = Component.empty();
    /**
     * System.nanoTime deadline, set three seconds after the latest setStatus call.
     */
    private long statusHideAtNanos;
    /**
     * Re-entry guard: true only while setSliderFieldText writes a field, so the field responders
     * skip applyFromField and a slider update cannot loop back into itself.
     */
    private boolean updatingSliderFields;
    /**
     * True when slider or field edits have changed the config but not yet written it; flushDirty
     * clears it.
     */
    private boolean dirty;
    /**
     * Set by a left click on a slider and cleared on left release; while set, every widget except
     * the dragged slider and its field is hidden.
     */
    private boolean hideUiWhileSliderDrag;
    /**
     * Slider under the cursor when drag mode began; null outside drag mode.
     */
    private AbstractSliderButton activeDraggedSlider;
    private UiButton colorPresetButton;
    private AbstractSliderButton countSlider;
    private AbstractSliderButton rateSlider;
    private AbstractSliderButton speedSlider;
    private AbstractSliderButton tailSlider;
    private AbstractSliderButton flightAngleSlider;
    private UiTextField countField;
    private UiTextField rateField;
    private UiTextField speedField;
    private UiTextField tailField;
    private UiTextField flightAngleField;

    private static final int MIN_PANEL_W = 374;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Vertical band, in screen pixels, inside which the slider rows scroll and are clipped.
     */
    private int scrollTop;
    private int scrollBottom;
    private UiScrollbar scrollbar;
    /**
     * Widgets that scroll, parallel to scrollBaseY, which holds each one's unscrolled Y so the
     * offset can be reapplied from scratch every time.
     */
    private AbstractWidget[] scrollRows;
    private int[] scrollBaseY;

    public CometsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.comets.title"));
        this.parent = parent;
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // init also runs again after reset and undo, so old widgets are dropped and the cached
        // references cleared before everything is rebuilt from the current settings.
        clearWidgets();
        countSlider = null;
        rateSlider = null;
        speedSlider = null;
        tailSlider = null;
        flightAngleSlider = null;
        countField = null;
        rateField = null;
        speedField = null;
        tailField = null;
        flightAngleField = null;
        colorPresetButton = null;

        int contentWidth = 330;
        // Centres the 330-pixel content column horizontally.
        int left = (width - contentWidth) / 2;

        int y = UiStyle.mainMenuTop(height);

        // On short screens, lift the layout and shrink the gaps until it fits.
        int rowGapA = 6;
        int rowGapB = 6;
        int spacer = 10;
        int bottomGap = 14;
        // Needed height is 349: the fixed top part, two 20-pixel buttons with their gaps, 225 for
        // five 45-pixel rows, the spacer, and a 20-pixel button row with the bottom gap. With y at
        // 60 and height at 300, the room left is 296 - 32 = 264, so the deficit is 85.
        int deficit = (48 + rowGapA + 20 + rowGapB
                + 225
                + spacer + 20 + bottomGap)
                - Math.max(0, (height - 4) - (y - 28));

        if (deficit > 0) {
            // Each stage takes only what is still missing. In the 85 example the lift is min(85,
            // 31) = 31, leaving y at 29 and 54 still to find.
            int lift = Math.min(deficit, y - 29);
            y -= lift;
            deficit -= lift;
        }
        if (deficit > 0) {
            // The bottom gap never goes below 6. In the example it shrinks by 8, leaving a deficit
            // of 46.
            int step = Math.min(deficit, bottomGap - 6);
            bottomGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            // Both row gaps shrink together, first down to 4 each, so each step removes twice its
            // size from the deficit. In the example that is 2 each, leaving 42.
            int step = Math.min(deficit / 2, Math.min(rowGapA, rowGapB) - 4);
            rowGapA -= step;
            rowGapB -= step;
            deficit -= step * 2;
        }
        if (deficit > 0) {
            // Spacer first drops to 4, then the row gaps drop to 1 and the spacer to 0. In the
            // example this leaves 26, which is never recovered; the scroll area clamped in
            // setupScrollAndPanel absorbs it.
            int step = Math.min(deficit, spacer - 4);
            spacer -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit / 2, Math.min(rowGapA, rowGapB) - 1);
            rowGapA -= step;
            rowGapB -= step;
            deficit -= step * 2;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, spacer);
            spacer -= step;
            deficit -= step;
        }

        // Text fields sit flush with the right edge of the content column, over the right end of
        // each slider row.
        int valueFieldW = 44;
        int valueFieldX = left + contentWidth - valueFieldW;
        CometSettings c = comets();

        // The toggle flips, sanitizes, relabels and saves to disk immediately, unlike slider
        // edits.
        addRenderableWidget(UiButton.builder(toggleLabel(c.enabled), b -> {
            c.enabled = !c.enabled;
            c.sanitize();
            b.setMessage(toggleLabel(c.enabled));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 20 + rowGapA;

        colorPresetButton = addRenderableWidget(UiButton.builder(gradientLabel(c.colorPreset), b -> {
            CometSettings settings = comets();
            // Cycles through presets 0 to 3 and wraps, so 3 goes back to 0.
            settings.colorPreset = (settings.colorPreset + 1) % 4;
            settings.sanitize();
            b.setMessage(gradientLabel(settings.colorPreset));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 20 + rowGapB;

        // Everything from here down to rowsBottom is treated as scrolling content by
        // setupScrollAndPanel.
        scrollTop = y;
        // Each slider keeps a 45-pixel row. The count slider runs from 1 to 24 as a whole number,
        // and its onValueChanged rounds before storing into the int setting.
        countSlider = addRenderableWidget(new CometSlider(left, y, contentWidth, 45, 1.0, 24.0, c.maxConcurrent,
                "screen.ambientfog.comets.count", true) {
            @Override protected void onValueChanged(double value) { comets().maxConcurrent = (int) Math.round(value); }
        });
        UiSlider.applySubtitle((UiSlider) countSlider, "screen.ambientfog.comets.count");
        ((CometSlider) countSlider).setRowValueText(false).setRowBleed(22, 22);
        // Placed at y + 3 so its top falls inside the slider's row band, which makes it scroll
        // with that slider.
        countField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        countField.setMaxLength(7);
        ((CometSlider) countSlider).setValueField(countField);
        // Typed text goes into the slider only when the change comes from the user, not from the
        // slider echoing its own value back into the field.
        countField.setResponder(v -> { if (!updatingSliderFields) ((CometSlider) countSlider).applyFromField(v); });
        y += 45;

        rateSlider = addRenderableWidget(new CometSlider(left, y, contentWidth, 45, 0.3, 3.0, c.spawnRate,
                "screen.ambientfog.comets.rate", false) {
            @Override protected void onValueChanged(double value) { comets().spawnRate = (float) value; }
        });
        UiSlider.applySubtitle((UiSlider) rateSlider, "screen.ambientfog.comets.rate");
        ((CometSlider) rateSlider).setRowValueText(false).setRowBleed(22, 22);
        rateField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        rateField.setMaxLength(7);
        ((CometSlider) rateSlider).setValueField(rateField);
        rateField.setResponder(v -> { if (!updatingSliderFields) ((CometSlider) rateSlider).applyFromField(v); });
        y += 45;

        speedSlider = addRenderableWidget(new CometSlider(left, y, contentWidth, 45, 0.25, 3.0, c.speed,
                "screen.ambientfog.comets.speed", false) {
            @Override protected void onValueChanged(double value) { comets().speed = (float) value; }
        });
        UiSlider.applySubtitle((UiSlider) speedSlider, "screen.ambientfog.comets.speed");
        ((CometSlider) speedSlider).setRowValueText(false).setRowBleed(22, 22);
        speedField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        speedField.setMaxLength(7);
        ((CometSlider) speedSlider).setValueField(speedField);
        speedField.setResponder(v -> { if (!updatingSliderFields) ((CometSlider) speedSlider).applyFromField(v); });
        y += 45;

        tailSlider = addRenderableWidget(new CometSlider(left, y, contentWidth, 45, 0.5, 3.0, c.tailLength,
                "screen.ambientfog.comets.tail", false) {
            @Override protected void onValueChanged(double value) { comets().tailLength = (float) value; }
        });
        UiSlider.applySubtitle((UiSlider) tailSlider, "screen.ambientfog.comets.tail");
        ((CometSlider) tailSlider).setRowValueText(false).setRowBleed(22, 22);
        tailField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        tailField.setMaxLength(7);
        ((CometSlider) tailSlider).setValueField(tailField);
        tailField.setResponder(v -> { if (!updatingSliderFields) ((CometSlider) tailSlider).applyFromField(v); });
        y += 45;

        // Flight angle spans -180 to 180 in whole steps and is stored rounded, so 45.6 becomes
        // 46.0.
        flightAngleSlider = addRenderableWidget(new CometSlider(left, y, contentWidth, 45, -180.0, 180.0, c.flightAngle,
                "screen.ambientfog.comets.flight_angle", true) {
            @Override protected void onValueChanged(double value) { comets().flightAngle = (float) Math.round(value); }
        });
        UiSlider.applySubtitle((UiSlider) flightAngleSlider, "screen.ambientfog.comets.flight_angle");
        ((CometSlider) flightAngleSlider).setRowValueText(false).setRowBleed(22, 22);
        flightAngleField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        flightAngleField.setMaxLength(7);
        ((CometSlider) flightAngleSlider).setValueField(flightAngleField);
        flightAngleField.setResponder(v -> { if (!updatingSliderFields) ((CometSlider) flightAngleSlider).applyFromField(v); });
        // The spacer after the last row widens the scrolling content's lower margin.
        y += 45 + spacer;

        // Unclamped content bottom; setupScrollAndPanel keeps it as rowsBottom and then narrows
        // scrollBottom to fit the panel.
        scrollBottom = y;
        setupScrollAndPanel(bottomGap);
    }

    private void setupScrollAndPanel(int bottomGap) {
        // Bounding box of every visible widget added so far, which is only the top buttons and the
        // slider rows, since the Done and Reset buttons are added later in this method.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Object child : children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                minX = Math.min(minX, w.getX());
                minY = Math.min(minY, w.getY());
                maxX = Math.max(maxX, w.getX() + w.getWidth());
                maxY = Math.max(maxY, w.getY() + w.getHeight());
            }
        }
        int rowsBottom = scrollBottom;
        // Reserves 20 pixels below the rows for the Done and Reset buttons.
        maxY = Math.max(maxY, rowsBottom + 20);
        UiStyle.PanelBounds panel = UiStyle.fixedPanelBounds(minX, minY, maxX, maxY,
                14, MIN_PANEL_W, height - 4);
        // If no panel bounds come back, the previous panel fields are kept, which are zero on the
        // first build.
        if (panel != null) {
            panelX = panel.x();
            panelY = panel.y();
            panelW = panel.width();
            panelH = panel.height();
        }

        int rowX = minX;
        int rowW = maxX - minX;
        int half = (rowW - 6) / 2;
        // Bottom buttons sit bottomGap above the panel's lower edge.
        int buttonsY = panelY + panelH - bottomGap - 20;
        // The visible scroll band ends at the buttons if they sit above the rows' bottom, but
        // always keeps at least one 45-pixel row. With scrollTop 80 and rowsBottom 315, buttons at
        // 260 give scrollBottom 260, and buttons at 100 give 125.
        scrollBottom = Math.max(scrollTop + 45, Math.min(rowsBottom, buttonsY));

        List<AbstractWidget> rows = new ArrayList<>();
        List<Integer> bases = new ArrayList<>();
        int contentBottom = scrollTop;
        int contentRight = Integer.MIN_VALUE;
        // A widget counts as a scroll row if its top lies in [scrollTop, rowsBottom), which picks
        // up the sliders and their fields but not the top buttons. This runs before Done and Reset
        // are added, so they never scroll.
        for (Object child : children()) {
            if (child instanceof AbstractWidget w
                    && w.getY() >= scrollTop && w.getY() < rowsBottom) {
                rows.add(w);
                bases.add(w.getY());
                contentBottom = Math.max(contentBottom, w.getY() + w.getHeight());
                contentRight = Math.max(contentRight, w.getX() + w.getWidth());
            }
        }
        scrollRows = rows.toArray(new AbstractWidget[0]);
        scrollBaseY = bases.stream().mapToInt(Integer::intValue).toArray();

        addRenderableWidget(UiButton.builder(Component.translatable("gui.done"),
                        b -> onClose())
                .pos(rowX, buttonsY).size(half, 20).build());
        // Reset copies every comet field from the preset snapshot, including size and brightness,
        // which have no control here. It then saves and rebuilds the screen so sliders and fields
        // show the restored values.
        UiButton resetButton = UiButton.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            CometSettings preset = FogConfigManager.sourcePresetSnapshot().comets;
            CometSettings settings = comets();
            // With no preset comets section, nothing is copied, but the save, rebuild and status
            // message still happen.
            if (preset != null) {
                settings.enabled = preset.enabled;
                settings.maxConcurrent = preset.maxConcurrent;
                settings.spawnRate = preset.spawnRate;
                settings.speed = preset.speed;
                settings.size = preset.size;
                settings.tailLength = preset.tailLength;
                settings.brightness = preset.brightness;
                settings.flightAngle = preset.flightAngle;
                settings.colorPreset = preset.colorPreset;
                settings.sanitize();
            }
            saveLive(true);
            clearWidgets();
            init();
            setStatus(Component.translatable("screen.ambientfog.status.reset_param"));
        }).pos(rowX + half + 6, buttonsY).size(half, 20).build();
        resetButton.setPalette(KeiStyle.BTN_RED);
        addRenderableWidget(resetButton);

        // Scrollbar spans the scroll band at the panel's right edge, centred in the gap between
        // the rightmost row widget and that edge.
        scrollbar = new UiScrollbar(panelX + panelW, scrollTop, scrollBottom);
        scrollbar.centerBetween(contentRight, panelX + panelW);
        scrollbar.setContent(scrollTop, contentBottom);
        // When the rows overflow the band, the scroll offset starts at its largest value,
        // contentBottom - scrollBottom.
        if (contentBottom > scrollBottom) scrollbar.setScroll(contentBottom - scrollBottom);
        applyScroll();
    }

    private void applyScroll() {
        // Safe to call before setupScrollAndPanel has run; rows are shifted from their recorded
        // base Y by the current scroll offset within the band.
        if (scrollbar == null || scrollRows == null) return;
        UiScrollbar.shiftRows(Arrays.asList(scrollRows), scrollBaseY,
                scrollbar.scroll(), scrollTop, scrollBottom);
    }

    /**
     * Used between the two render passes so the second, unclipped pass draws only the fixed
     * widgets; the next frame's visibility update makes the rows visible again.
     */
    private void setScrollRowsVisible(boolean visible) {
        if (scrollRows == null) return;
        for (AbstractWidget row : scrollRows) {
            if (row != null) row.visible = visible;
        }
    }

    /**
     * Creates the comets section when it is missing and sanitizes it on every call, so callers
     * always get a non-null, repaired object.
     */
    private CometSettings comets() {
        if (config.comets == null) config.comets = new CometSettings();
        config.comets.sanitize();
        return config.comets;
    }

    /**
     * persist true writes any pending dirty state and then saves; persist false only marks dirty,
     * which also captures an undo snapshot first, so continuous slider motion does not write the
     * file on every step.
     */
    private void saveLive(boolean persist) {
        comets().sanitize();
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        setStatus(Component.translatable("screen.ambientfog.status.applied", "comets"));
    }

    private Component toggleLabel(boolean enabled) {
        return Component.translatable(enabled
                ? "screen.ambientfog.comets.enabled.on"
                : "screen.ambientfog.comets.enabled.off").copy().withColor(enabled ? 5635925 : 16733525);
    }

    private Component gradientLabel(int preset) {
        Component modeText = switch (preset) {
            // Preset 0, and any value outside 1 to 3, falls through to the default label.
            case 1 -> Component.translatable("screen.ambientfog.comets.gradient.blue_cyan").copy().withColor(-9975553);
            case 2 -> Component.translatable("screen.ambientfog.comets.gradient.white").copy().withColor(-855310);
            case 3 -> Component.translatable("screen.ambientfog.comets.gradient.mixed").copy().withColor(-35896);
            default -> Component.translatable("screen.ambientfog.comets.gradient.orange_red").copy().withColor(-30150);
        };
        return Component.translatable("screen.ambientfog.comets.gradient", modeText);
    }

    private void setStatus(Component text) {
        status = text == null ? Component.empty() : text;
        // Status expires three seconds from now.
        statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed first, so widgets hidden by the previous frame's second pass or
        // by drag mode come back correctly.
        updateWidgetVisibilityForSliderDrag();
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        if (showChrome) {
            UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
            applyScroll();
            // First pass draws every visible widget clipped to the scroll band, one pixel inside
            // the panel sides, so rows moved outside the band are cut off.
            context.enableScissor(panelX + 1, scrollTop, panelX + panelW - 1, scrollBottom);
            super.extractRenderState(context, mouseX, mouseY, delta);
            context.disableScissor();
            // Second pass hides the scroll rows and draws again without clipping, so the fixed
            // buttons above and below the band render in full.
            setScrollRowsVisible(false);
            super.extractRenderState(context, mouseX, mouseY, delta);
            applyScroll();
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
            scrollbar.draw(context);
            UiStyle.redrawPanelOutline(context, panelX, panelY, panelW, panelH);
            UiStyle.drawPanelHeader(context, font, new UiStyle.PanelBounds(panelX, panelY, panelW, panelH),
                    UiStyle.withTenFont(title), null);
        } else {
            // In drag mode only the dragged slider and its field are visible, so only they are
            // drawn, with no panel, scrollbar or header.
            super.extractRenderState(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        }
        if (hideUiWhileSliderDrag) return;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        // The left button (0 in GLFW numbering) goes to the scrollbar first. A click
        // consumed there never starts drag mode.
        if (click.button() == 0 && scrollbar != null
                && scrollbar.mouseClicked(click.x(), click.y(), click.button())) {
            applyScroll();
            return true;
        }
        // Sliders are matched only if visible and under the cursor, so rows scrolled out of view
        // cannot start a drag.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            // Drag mode is set before the click reaches the slider, so the next frame already
            // hides the other widgets.
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (click.button() == 0 && scrollbar != null
                && scrollbar.mouseDragged(click.y())) {
            applyScroll();
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0 && scrollbar != null
                && scrollbar.mouseReleased(click.button())) {
            return true;
        }
        // Any left release not taken by the scrollbar ends drag mode and writes the edits the drag
        // collected, once per release.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While the scrollbar is active, wheel input always scrolls the rows and never reaches the
        // widgets.
        if (scrollbar != null && scrollbar.active()) {
            scrollbar.mouseScrolled(verticalAmount);
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                // Outside drag mode every widget becomes visible; in drag mode only the active
                // slider and, for a CometSlider, its paired text field stay shown.
                widget.visible = !hideUiWhileSliderDrag
                        || widget == activeDraggedSlider
                        || (activeDraggedSlider instanceof CometSlider dragged
                        && widget == dragged.getValueField());
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        flushDirty();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Widgets get the key first. The undo shortcut below needs key 90 with modifier bit 2, no
        // focused text input, and an undo that actually happened.
        if (super.keyPressed(event)) return true;
        if (event.key() == 90
                && (event.modifiers() & 2) != 0
                && !AtmosphericsClient.isTextInputFocused(getFocused())
                && AtmosphericsClient.undoLastConfigChange()) {
            // The undone config replaces any pending change, so the dirty flag is dropped rather
            // than flushed, and the screen is rebuilt from the restored values.
            dirty = false;
            clearWidgets();
            init();
            return true;
        }
        return false;
    }

    private void markDirty() {
        // Snapshot capture runs before the flag is set, so an undo can return to the state before
        // the edit.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        dirty = true;
    }

    private void flushDirty() {
        // Does nothing when nothing is pending, so close and release do not write the config
        // needlessly.
        if (!dirty) return;
        AtmosphericsClient.saveConfig();
        dirty = false;
    }

    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        // Blank, null or unparseable text returns the fallback, which applyFromField passes as the
        // slider's current value, leaving the slider unchanged.
        if (text == null || text.isBlank()) return fallback;
        try {
            // Accepts a comma as decimal separator, which matters because String.format in
            // updateMessage follows the default locale. For example, "1,5" parses as 1.5.
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            // Integer sliders round before clamping: "7.6" becomes 8, and "99" on the count slider
            // clamps to 24.
            if (!fractional) value = Math.round(value);
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setSliderFieldText(UiTextField field, String text) {
        // Skips a null field, which each slider has until setValueField runs, and nested calls
        // while a write is already in progress.
        if (field == null || updatingSliderFields) return;
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }
    private abstract class CometSlider extends UiSlider {

        private final double min;
        private final double max;
        private final String key;
        private final boolean integer;
        private UiTextField valueField;

        protected CometSlider(int x, int y, int width, int height, double min, double max, double current,
                              String key, boolean integer) {
            // The superclass stores the position as a fraction from 0 to 1, so the real value is
            // converted before min and max are assigned to this object.
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.integer = integer;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // Integer sliders show a rounded whole number; the others show two decimals, so a
            // spawn rate of 1.5 reads "1.50" in both label and field.
            String valueText = integer
                    ? Integer.toString((int) Math.round(current))
                    : String.format("%.2f", current);
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // Runs when the slider moves: the subclass writes the setting, the config is marked
            // dirty without a disk write, and the label and field are refreshed.
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private void setValueField(UiTextField field) {
            this.valueField = field;
            updateMessage();
        }

        private UiTextField getValueField() {
            return valueField;
        }

        /**
         * Parses the typed text, moves the slider to the clamped result, then stores and marks
         * dirty just as a drag does. The field is rewritten with the normalized text only through
         * the guarded setter.
         */
        private void applyFromField(String text) {
            boolean fractional = !integer;
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            setCurrentValue(next);
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private double getCurrentValue() {
            // Maps the stored fraction onto the range: on the rate slider (0.3 to 3.0), a fraction
            // of 0.5 gives 1.65.
            return Mth.clamp(min + this.value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            this.value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // An empty or reversed range maps to 0. Otherwise, speed 1.5 on the 0.25 to 3.0 range
            // gives 1.25 / 2.75 ≈ 0.4545, and out-of-range values clamp to 0 or 1.
            if (max <= min) return 0.0;
            return Mth.clamp((current - min) / (max - min), 0.0, 1.0);
        }

        protected abstract void onValueChanged(double value);
    }
}
