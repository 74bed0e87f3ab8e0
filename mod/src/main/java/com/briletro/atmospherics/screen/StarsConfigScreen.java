/*
 * Edits the star settings in the shared config through a working copy held on the screen: a day
 * set and a night set of five values each, plus two toggles. The copy is read from the config
 * once, and the mode tab picks which set the five sliders and their text fields read and write.
 * saveLive writes the whole copy back, sanitizes it and flags an instant apply. Slider and field
 * edits only mark the config dirty, and flushDirty writes the file on left-button release or
 * close; the toggles and reset write it at once. init builds every widget, then
 * setupScrollAndPanel sizes the panel and makes the slider rows scroll.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;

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
import net.minecraft.util.Mth;

public final class StarsConfigScreen extends Screen {
    /**
     * Picks which set of fields the sliders edit; a tab press sets it and reruns init so the
     * sliders are rebuilt from the other set.
     */
    private enum Mode { DAY, NIGHT }

    private final Screen parent;
    private final FogConfig config;
    /**
     * init never resets this, so rebuilding the widgets stays on the selected tab.
     */
    private Mode mode = Mode.NIGHT;
    /**
     * Night values of the working copy; the day* fields hold the day set. saveLive always writes
     * both sets back together.
     */
    private float amount;
    private float brightness;
    private float twinkle;
    private float size;
    private float sizeSpread;
    private float dayAmount;
    private float dayBrightness;
    private float dayTwinkle;
    private float daySize;
    private float daySizeSpread;
    private boolean dayStars;
    private boolean colored;
    /**
     * Makes loadStateIfNeeded read the config only once, so a tab switch keeps the working copy;
     * the undo path clears it to force a reload.
     */
    private boolean stateLoaded;
    private Component status = Component.empty();
    /**
     * Set three seconds after the moment of each setStatus call, on the System.nanoTime clock.
     */
    private long statusHideAtNanos;
    /**
     * True from a left press on a slider until the left release; meanwhile rendering shows only
     * the dragged slider and its value field.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * Set when the config changed in memory but was not written; flushDirty writes and clears it.
     */
    private boolean dirty;
    /**
     * Set while updateMessage pushes text into a value field, so that field's responder does not
     * feed the text back into the slider.
     */
    private boolean updatingSliderFields;
    private AbstractSliderButton amountSlider;
    private AbstractSliderButton brightnessSlider;
    private AbstractSliderButton twinkleSlider;
    private AbstractSliderButton sizeSlider;
    private AbstractSliderButton sizeSpreadSlider;
    private UiTextField amountField;
    private UiTextField brightnessField;
    private UiTextField twinkleField;
    private UiTextField sizeField;
    private UiTextField sizeSpreadField;

    /**
     * Minimum panel width handed to fixedPanelBounds.
     */
    private static final int MIN_PANEL_W = 374;
    private static final int BUTTON_HEIGHT = 20;
    private int left;
    private int contentWidth;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * scrollTop is the first slider's top; scrollBottom ends the visible band and may be pulled up
     * by setupScrollAndPanel to stay above the toggle row.
     */
    private int scrollTop;
    private int scrollBottom;
    private UiScrollbar scrollbar;
    /**
     * Scrolling widgets and their unscrolled y positions, kept in matching order so each row can
     * be offset from its own base.
     */
    private AbstractWidget[] scrollRows;
    private int[] scrollBaseY;

    public StarsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.stars.title"));
        this.parent = parent;
        // Fetched once; stars() and saveLive edit this object in place.
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // Needed because init also runs from the tab buttons and the undo path, and every run adds
        // a full new widget set.
        clearWidgets();
        // Only the first call copies from the config; later calls keep the edited working copy.
        loadStateIfNeeded();
        // Cleared so these references only point at widgets of the current build; resetCurrentMode
        // tests them with instanceof, which is false for null.
        amountSlider = null;
        brightnessSlider = null;
        twinkleSlider = null;
        sizeSlider = null;
        sizeSpreadSlider = null;
        amountField = null;
        brightnessField = null;
        twinkleField = null;
        sizeField = null;
        sizeSpreadField = null;
        contentWidth = 330;
        // Centers the 330-pixel content column horizontally.
        left = (width - contentWidth) / 2;
        int y = UiStyle.mainMenuTop(height);
        int rowGap = 6;
        int spacer = 10;
        int footerGap = 6;
        int bottomGap = 14;
        // Lift the layout and shrink the gaps step by step until it fits the screen height.
        int deficit = 48 + rowGap + 225 + spacer + BUTTON_HEIGHT + footerGap + BUTTON_HEIGHT + bottomGap
                - Math.max(0, height - 4 - (y - 28));
        // Needed height with default gaps is 48+6+225+10+20+6+20+14 = 349, where 225 is five
        // 45-pixel slider rows. First y moves up, no higher than 29, then each gap shrinks to a
        // floor; second passes take rowGap and footerGap down to 1 and spacer to 0. Example: y 60
        // and a deficit of 49 give a lift of 31, then bottomGap 14 to 6, rowGap 6 to 4, footerGap
        // 6 to 4 and spacer 10 to 4 use up the last 18.
        if (deficit > 0) {
            int lift = Math.min(deficit, y - 29);
            y -= lift;
            deficit -= lift;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, bottomGap - 6);
            bottomGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, rowGap - 4);
            rowGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, footerGap - 4);
            footerGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, spacer - 4);
            spacer -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, rowGap - 1);
            rowGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, footerGap - 1);
            footerGap -= step;
            deficit -= step;
        }
        if (deficit > 0) {
            int step = Math.min(deficit, spacer);
            spacer -= step;
            deficit -= step;
        }
        // The slider row spans left-7 to left+contentWidth+7, so a 44-wide field ends flush with
        // the row's right edge.
        int valueFieldW = 44;
        int valueFieldX = left + contentWidth + 7 - valueFieldW;

        int rowX = left - 7;
        int rowW = contentWidth + 14;
        // Two halves with a 6-pixel gap; with contentWidth 330 the row is 344 wide and each half
        // 169.
        int fullHalf = (rowW - 6) / 2;

        // The tabs touch with no gap: day is fullHalf wide and night takes the remaining 175 of
        // 344. The selected tab is made inactive, so only the other one can be pressed, switching
        // mode and rebuilding.
        UiButton dayTab = addRenderableWidget(UiButton.builder(tabLabel(Mode.DAY), b -> {
            mode = Mode.DAY;
            init();
        }).pos(rowX, y).size(fullHalf, BUTTON_HEIGHT).build());
        dayTab.active = mode != Mode.DAY;
        dayTab.setSegment(true, mode == Mode.DAY, false, false);
        dayTab.setSegmentPalette(KeiStyle.BTN_GREEN);
        UiButton nightTab = addRenderableWidget(UiButton.builder(tabLabel(Mode.NIGHT), b -> {
            mode = Mode.NIGHT;
            init();
        }).pos(rowX + fullHalf, y).size(rowW - fullHalf, BUTTON_HEIGHT).build());
        nightTab.active = mode != Mode.NIGHT;
        nightTab.setSegment(true, mode == Mode.NIGHT, false, true);
        nightTab.setSegmentPalette(KeiStyle.BTN_GREEN);
        y += BUTTON_HEIGHT + rowGap;

        // Every widget placed from here down to the final y is collected as a scrolling row by
        // setupScrollAndPanel.
        scrollTop = y;
        // Amount spans 0 to 1500 and is the only integer slider; the other four use fractional
        // ranges. Each slider starts at the value of the current mode.
        amountSlider = addRenderableWidget(new StarsSlider(left - 7, y, contentWidth + 14, 45, 0, 1500, currentAmount(), "screen.ambientfog.stars.amount") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentAmount((float) value);
            }
        });
        UiSlider.applySubtitle((UiSlider) amountSlider, "screen.ambientfog.stars.amount");
        ((StarsSlider) amountSlider).setRowValueText(false).setRowBleed(15, 15);
        // Placed 3 pixels below the row top and 16 high, inside the 45-pixel row; at most 7
        // characters.
        amountField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        amountField.setMaxLength(7);
        ((StarsSlider) amountSlider).setValueField(amountField);
        // Each keystroke applies the text to the slider at once; the updatingSliderFields check
        // drops the echo when updateMessage itself sets this field.
        amountField.setResponder(v -> {
            if (updatingSliderFields)
                return;
            ((StarsSlider) amountSlider).applyFromField(v);
        });
        y += 45;
        brightnessSlider = addRenderableWidget(new StarsSlider(left - 7, y, contentWidth + 14, 45, 0.0F, 2.0F, currentBrightness(), "screen.ambientfog.stars.brightness") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentBrightness((float) value);
            }
        });
        UiSlider.applySubtitle((UiSlider) brightnessSlider, "screen.ambientfog.stars.brightness");
        ((StarsSlider) brightnessSlider).setRowValueText(false).setRowBleed(15, 15);
        brightnessField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        brightnessField.setMaxLength(7);
        ((StarsSlider) brightnessSlider).setValueField(brightnessField);
        brightnessField.setResponder(v -> {
            if (updatingSliderFields)
                return;
            ((StarsSlider) brightnessSlider).applyFromField(v);
        });
        y += 45;
        twinkleSlider = addRenderableWidget(new StarsSlider(left - 7, y, contentWidth + 14, 45, 0.0F, 2.0F, currentTwinkle(), "screen.ambientfog.stars.twinkle") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentTwinkle((float) value);
            }
        });
        UiSlider.applySubtitle((UiSlider) twinkleSlider, "screen.ambientfog.stars.twinkle");
        ((StarsSlider) twinkleSlider).setRowValueText(false).setRowBleed(15, 15);
        twinkleField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        twinkleField.setMaxLength(7);
        ((StarsSlider) twinkleSlider).setValueField(twinkleField);
        twinkleField.setResponder(v -> {
            if (updatingSliderFields)
                return;
            ((StarsSlider) twinkleSlider).applyFromField(v);
        });
        y += 45;
        sizeSlider = addRenderableWidget(new StarsSlider(left - 7, y, contentWidth + 14, 45, 0.5F, 3.0F, currentSize(), "screen.ambientfog.stars.size") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentSize((float) value);
            }
        });
        UiSlider.applySubtitle((UiSlider) sizeSlider, "screen.ambientfog.stars.size");
        ((StarsSlider) sizeSlider).setRowValueText(false).setRowBleed(15, 15);
        sizeField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        sizeField.setMaxLength(7);
        ((StarsSlider) sizeSlider).setValueField(sizeField);
        sizeField.setResponder(v -> {
            if (updatingSliderFields)
                return;
            ((StarsSlider) sizeSlider).applyFromField(v);
        });
        y += 45;
        sizeSpreadSlider = addRenderableWidget(new StarsSlider(left - 7, y, contentWidth + 14, 45, 0.0F, 5.0F, currentSizeSpread(), "screen.ambientfog.stars.sizeSpread") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentSizeSpread((float) value);
            }
        });
        UiSlider.applySubtitle((UiSlider) sizeSpreadSlider, "screen.ambientfog.stars.sizeSpread");
        ((StarsSlider) sizeSpreadSlider).setRowValueText(false).setRowBleed(15, 15);
        sizeSpreadField = addRenderableWidget(new UiTextField(font, valueFieldX, y + 3, valueFieldW, 16, Component.empty()));
        sizeSpreadField.setMaxLength(7);
        ((StarsSlider) sizeSpreadSlider).setValueField(sizeSpreadField);
        sizeSpreadField.setResponder(v -> {
            if (updatingSliderFields)
                return;
            ((StarsSlider) sizeSpreadSlider).applyFromField(v);
        });
        // The spacer below the last row counts toward the band end.
        y += 45 + spacer;
        scrollBottom = y;
        setupScrollAndPanel(footerGap, bottomGap);
    }

    /**
     * Measures the widgets built so far to get the panel, then places the toggle row and the done
     * and reset row from the panel bottom upward. The scroll rows are collected before those
     * buttons are added, so they never scroll. The visible band is cut to end above the toggles
     * but kept at least one 45-pixel row tall.
     */
    private void setupScrollAndPanel(int footerGap, int bottomGap) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Object child : children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                minX = Math.min(minX, widget.getX());
                minY = Math.min(minY, widget.getY());
                maxX = Math.max(maxX, widget.getX() + widget.getWidth());
                maxY = Math.max(maxY, widget.getY() + widget.getHeight());
            }
        }
        int rowsBottom = scrollBottom;
        // Reserves room under the rows: the bottom passed for the panel is at least rowsBottom
        // plus 20, 20 and footerGap.
        int maxYWithFooter = Math.max(maxY, rowsBottom + BUTTON_HEIGHT + 20 + footerGap);
        var panel = UiStyle.fixedPanelBounds(left, minY, left + contentWidth, maxYWithFooter, 14, MIN_PANEL_W, height - 4);
        // On a null result the panel fields keep their earlier values, which are zero on the first
        // build.
        if (panel != null) {
            panelX = panel.x();
            panelY = panel.y();
            panelW = panel.width();
            panelH = panel.height();
        }
        int rowX = left - 7;
        int rowW = contentWidth + 14;
        int fullHalf = (rowW - 6) / 2;
        int buttonsY = panelY + panelH - bottomGap - BUTTON_HEIGHT;
        int togglesY = buttonsY - BUTTON_HEIGHT - footerGap;
        // Example: rows ending at 335 with toggles at 300 end the band at 300; with toggles at 120
        // and scrollTop 100, the band still ends at 145.
        scrollBottom = Math.max(scrollTop + 45, Math.min(rowsBottom, togglesY));
        List<AbstractWidget> rows = new ArrayList<>();
        List<Integer> bases = new ArrayList<>();
        int contentBottom = scrollTop;
        int contentRight = Integer.MIN_VALUE;
        for (Object child : children()) {
            // Tested against the uncut rowsBottom, so rows below the visible band are still
            // collected and can be scrolled into view.
            if (child instanceof AbstractWidget widget && widget.getY() >= scrollTop && widget.getY() < rowsBottom) {
                rows.add(widget);
                bases.add(widget.getY());
                contentBottom = Math.max(contentBottom, widget.getY() + widget.getHeight());
                contentRight = Math.max(contentRight, widget.getX() + widget.getWidth());
            }
        }
        scrollRows = rows.toArray(new AbstractWidget[0]);
        scrollBaseY = bases.stream().mapToInt(Integer::intValue).toArray();
        // Each toggle flips the working copy, relabels itself and writes the config at once.
        addRenderableWidget(UiButton.builder(dayStarsLabel(dayStars), b -> {
            dayStars = !dayStars;
            b.setMessage(dayStarsLabel(dayStars));
            saveLive(true);
        }).pos(rowX, togglesY).size(fullHalf, BUTTON_HEIGHT).build());
        addRenderableWidget(UiButton.builder(coloredStarsLabel(colored), b -> {
            colored = !colored;
            b.setMessage(coloredStarsLabel(colored));
            saveLive(true);
        }).pos(rowX + fullHalf + 6, togglesY).size(fullHalf, BUTTON_HEIGHT).build());
        addRenderableWidget(UiButton.builder(Component.translatable("gui.done"), b -> onClose())
                .pos(rowX, buttonsY)
                .size(fullHalf, BUTTON_HEIGHT)
                .build());
        UiButton resetButton = UiButton.builder(Component.translatable("screen.ambientfog.reset.short"), b -> resetCurrentMode()).pos(rowX + fullHalf + 6, buttonsY).size(fullHalf, BUTTON_HEIGHT).build();
        resetButton.setPalette(KeiStyle.BTN_RED);
        addRenderableWidget(resetButton);
        // The scrollbar sits at the panel's right edge, centered between the rightmost row and
        // that edge.
        scrollbar = new UiScrollbar(panelX + panelW, scrollTop, scrollBottom);
        scrollbar.centerBetween(contentRight, panelX + panelW);
        scrollbar.setContent(scrollTop, contentBottom);
        // Only when content overflows is the offset preset, to the overflow itself: 35 for content
        // ending at 335 in a band ending at 300.
        if (contentBottom > scrollBottom)
            scrollbar.setScroll(contentBottom - scrollBottom);
        // Positions the rows before the first frame.
        applyScroll();
    }

    /**
     * Does nothing until setupScrollAndPanel has made both the scrollbar and the row list; then
     * passes every row, its base y, the current offset and the band to shiftRows.
     */
    private void applyScroll() {
        if (scrollbar == null || scrollRows == null)
            return;
        UiScrollbar.shiftRows(Arrays.asList(scrollRows), scrollBaseY, scrollbar.scroll(), scrollTop, scrollBottom);
    }

    /**
     * Used by rendering to keep the rows out of the second, unclipped pass.
     */
    private void setScrollRowsVisible(boolean visible) {
        if (scrollRows == null)
            return;
        for (AbstractWidget row : scrollRows) {
            if (row != null)
                row.visible = visible;
        }
    }

    /**
     * Creates missing settings and sanitizes on every call, so both loading and saveLive work on
     * sanitized values.
     */
    private StarsSettings stars() {
        if (config.stars == null)
            config.stars = new StarsSettings();
        config.stars.sanitize();
        return config.stars;
    }

    private void loadStateIfNeeded() {
        if (stateLoaded)
            return;
        StarsSettings s = stars();
        amount = s.amount;
        brightness = s.brightness;
        twinkle = s.twinkle;
        size = s.size;
        sizeSpread = s.sizeSpread;
        dayAmount = s.dayAmount;
        dayBrightness = s.dayBrightness;
        dayTwinkle = s.dayTwinkle;
        daySize = s.daySize;
        daySizeSpread = s.daySizeSpread;
        dayStars = s.dayStars;
        colored = s.colored;
        stateLoaded = true;
    }

    /**
     * Both labels use one color for on and another for off; the toggles re-create them after each
     * flip.
     */
    private Component dayStarsLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.stars.day.on" : "screen.ambientfog.stars.day.off")
                .withStyle(style -> style.withColor(enabled ? 5635925 : 16733525));
    }

    private Component coloredStarsLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.stars.colored.on" : "screen.ambientfog.stars.colored.off")
                .withStyle(style -> style.withColor(enabled ? 5635925 : 16733525));
    }

    private Component tabLabel(Mode tabMode) {
        return Component.translatable(tabMode == Mode.DAY ? "screen.ambientfog.mode.day" : "screen.ambientfog.mode.night");
    }

    /**
     * Each current/setCurrent pair routes to the day or night field by mode; the sliders read and
     * write only through these.
     */
    private float currentAmount() {
        return mode == Mode.DAY ? dayAmount : amount;
    }

    private void setCurrentAmount(float value) {
        if (mode == Mode.DAY)
            dayAmount = value;
        else
            amount = value;
    }

    private float currentBrightness() {
        return mode == Mode.DAY ? dayBrightness : brightness;
    }

    private void setCurrentBrightness(float value) {
        if (mode == Mode.DAY)
            dayBrightness = value;
        else
            brightness = value;
    }

    private float currentTwinkle() {
        return mode == Mode.DAY ? dayTwinkle : twinkle;
    }

    private void setCurrentTwinkle(float value) {
        if (mode == Mode.DAY)
            dayTwinkle = value;
        else
            twinkle = value;
    }

    private float currentSize() {
        return mode == Mode.DAY ? daySize : size;
    }

    private void setCurrentSize(float value) {
        if (mode == Mode.DAY)
            daySize = value;
        else
            size = value;
    }

    private float currentSizeSpread() {
        return mode == Mode.DAY ? daySizeSpread : sizeSpread;
    }

    private void setCurrentSizeSpread(float value) {
        if (mode == Mode.DAY)
            daySizeSpread = value;
        else
            sizeSpread = value;
    }

    private void saveLive() {
        saveLive(true);
    }

    /**
     * Copies both sets and both toggles back, not only the edited value, then sanitizes. persist
     * true clears pending dirty state and writes the file now; false goes through markDirty, which
     * may take an undo snapshot and leaves the write to flushDirty. Either way the stars category
     * is flagged for instant apply and the status text is set.
     */
    private void saveLive(boolean persist) {
        StarsSettings s = stars();
        s.amount = amount;
        s.brightness = brightness;
        s.twinkle = twinkle;
        s.size = size;
        s.sizeSpread = sizeSpread;
        s.dayAmount = dayAmount;
        s.dayBrightness = dayBrightness;
        s.dayTwinkle = dayTwinkle;
        s.daySize = daySize;
        s.daySizeSpread = daySizeSpread;
        s.dayStars = dayStars;
        s.colored = colored;
        s.sanitize();
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        AtmosphericsClient.markInstantApply("stars");
        setStatus(Component.translatable("screen.ambientfog.status.applied", "stars"));
    }

    /**
     * Resets only the selected mode, to 100, 1.0, 0.35, 1.0 and 0.5; the other mode and the
     * toggles stay. Sliders are moved with setCurrentValue, which refreshes labels and fields
     * without applyValue, so the only save is the single persistent one at the end.
     */
    private void resetCurrentMode() {
        setCurrentAmount(100.0F);
        setCurrentBrightness(1.0F);
        setCurrentTwinkle(0.35F);
        setCurrentSize(1.0F);
        setCurrentSizeSpread(0.5F);
        if (amountSlider instanceof StarsSlider amountStars)
            amountStars.setCurrentValue(currentAmount());
        if (brightnessSlider instanceof StarsSlider brightnessStars)
            brightnessStars.setCurrentValue(currentBrightness());
        if (twinkleSlider instanceof StarsSlider twinkleStars)
            twinkleStars.setCurrentValue(currentTwinkle());
        if (sizeSlider instanceof StarsSlider sizeStars)
            sizeStars.setCurrentValue(currentSize());
        if (sizeSpreadSlider instanceof StarsSlider sizeSpreadStars)
            sizeSpreadStars.setCurrentValue(currentSizeSpread());
        saveLive(true);
        setStatus(Component.translatable("screen.ambientfog.status.reset_param"));
    }

    /**
     * A null text becomes empty; each call restarts the three-second window.
     */
    private void setStatus(Component text) {
        status = text == null ? Component.empty() : text;
        statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    /**
     * Order matters: panel, then a pass clipped to the band that shows only the scroll rows, then
     * rows hidden and an unclipped pass for tabs and buttons, then rows laid out again before
     * highlights, scrollbar, outline and header go on top. During a slider drag no chrome is
     * drawn, only the visible widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Resets every widget's visible flag each frame, which also brings back rows hidden for
        // the second pass in the frame before.
        updateWidgetVisibilityForSliderDrag();
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        if (showChrome) {
            UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
            applyScroll();
            context.enableScissor(panelX + 1, scrollTop, panelX + panelW - 1, scrollBottom);
            super.extractRenderState(context, mouseX, mouseY, delta);
            context.disableScissor();
            setScrollRowsVisible(false);
            super.extractRenderState(context, mouseX, mouseY, delta);
            applyScroll();
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
            scrollbar.draw(context);
            UiStyle.redrawPanelOutline(context, panelX, panelY, panelW, panelH);
            UiStyle.drawPanelHeader(context, font, new UiStyle.PanelBounds(panelX, panelY, panelW, panelH), UiStyle.withTenFont(title), null);
        } else {
            super.extractRenderState(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        }
        if (hideUiWhileSliderDrag)
            return;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        // The scrollbar gets the left button first; a hit there must not also start a slider drag.
        if (click.button() == 0 && scrollbar != null && scrollbar.mouseClicked(click.x(), click.y(), click.button())) {
            applyScroll();
            return true;
        }
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        // Pressing the left button on a slider enters drag-focus mode: every other widget and the
        // panel chrome are hidden until release.
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        // The press still goes to the widgets, so the slider receives it and starts moving.
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // A drag the scrollbar claims moves the rows and goes no further.
        if (click.button() == 0 && scrollbar != null && scrollbar.mouseDragged(click.y())) {
            applyScroll();
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // A release the scrollbar claims returns before the drag state is reset.
        if (click.button() == 0 && scrollbar != null && scrollbar.mouseReleased(click.button()))
            return true;
        // Ends drag-focus mode and writes any changes the drag left pending.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While the scrollbar is active the wheel always scrolls the rows, wherever the pointer
        // is, and is not passed on.
        if (scrollbar != null && scrollbar.active()) {
            scrollbar.mouseScrolled(verticalAmount);
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Returns the first visible slider under the point, in child order, or null.
     */
    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY))
                return slider;
        }
        return null;
    }

    /**
     * A widget stays visible outside drag mode, or when it is the dragged slider, or when it is
     * that slider's value field.
     */
    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget)
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider || activeDraggedSlider instanceof StarsSlider dragged && widget == dragged.getValueField();
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Writes changes left pending by a drag or typed value before returning to the parent screen.
     */
    @Override
    public void onClose() {
        flushDirty();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event))
            return true;
        // Tried only after normal key handling declines, and skipped while a text input has focus.
        // On a successful undo the working copy is reloaded from the config and all widgets
        // rebuilt; dirty is cleared without a write.
        if (event.key() == 90 && (event.modifiers() & 2) != 0
                && !AtmosphericsClient.isTextInputFocused(getFocused())
                && AtmosphericsClient.undoLastConfigChange()) {
            dirty = false;
            stateLoaded = false;
            clearWidgets();
            init();
            return true;
        }
        return false;
    }

    /**
     * The undo snapshot is requested before every dirty mark; whether one is taken is decided
     * there.
     */
    private void markDirty() {
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        dirty = true;
    }

    /**
     * Does nothing unless an unwritten change is pending.
     */
    private void flushDirty() {
        if (!dirty)
            return;
        AtmosphericsClient.saveConfig();
        dirty = false;
    }

    /**
     * Blank or unparsable text returns the fallback, the slider's current value, so a half-typed
     * entry leaves the slider in place. A comma counts as the decimal point: " 1,25 " gives 1.25.
     * Integer sliders round first, so "12.6" gives 13, then the result is clamped: "2000" for
     * amount gives 1500.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank())
            return fallback;
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional)
                value = Math.round(value);
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The flag brackets setValue so the field's responder ignores the change; a call made while
     * already updating is skipped.
     */
    private void setSliderFieldText(UiTextField field, String text) {
        if (field == null || updatingSliderFields)
            return;
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Slider whose inherited value is a 0-to-1 position mapped linearly onto min to max. The
     * anonymous subclasses in init pass the real value to the mode fields through onValueChanged.
     */
    private abstract class StarsSlider extends UiSlider {
        private final double min;
        private final double max;
        private final String key;
        private UiTextField valueField;

        protected StarsSlider(int x, int y, int width, int height, double min, double max, double current, String key) {
            // The position is computed by the static helper from the parameters, since the super
            // call runs before min and max are set; updateMessage runs again once they are.
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // Amount shows a whole number, the rest two decimals, so 0.354 shows as 0.35.
            // String.format uses the default locale and may print a comma, which parseSliderField
            // reads back.
            String valueText = isIntegerValue() ? Integer.toString((int) Math.round(current)) : String.format("%.2f", current);
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        /**
         * Called as the user moves the slider: updates the mode field, then marks the config dirty
         * without writing it.
         */
        @Override
        protected void applyValue() {
            onValueChanged(getCurrentValue());
            // Dragging saves without persisting. It only marks the config dirty, and the file is
            // written by flushDirty on release of the left button or on close.
            saveLive(false);
            updateMessage();
        }

        /**
         * Once linked, updateMessage keeps the field's text in step with the slider.
         */
        private void setValueField(UiTextField field) {
            this.valueField = field;
            updateMessage();
        }

        private UiTextField getValueField() {
            return valueField;
        }

        /**
         * Typed text takes the same path as a drag: parse and clamp, move the slider, update the
         * mode field, mark dirty. The field is then rewritten with the formatted value, so typing
         * 2000 for amount shows 1500.
         */
        private void applyFromField(String text) {
            boolean fractional = !isIntegerValue();
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            setCurrentValue(next);
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        /**
         * The amount slider is told apart by its translation key alone.
         */
        private boolean isIntegerValue() {
            return "screen.ambientfog.stars.amount".equals(key);
        }

        /**
         * Example: size range 0.5 to 3.0 at position 0.2 gives 0.5 + 0.2 * 2.5 = 1.0.
         */
        private double getCurrentValue() {
            return Mth.clamp(min + value * (max - min), min, max);
        }

        /**
         * Sets the position directly, so onValueChanged and saveLive are not called from here.
         */
        private void setCurrentValue(double current) {
            value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        /**
         * A zero or inverted range maps to 0; otherwise the result is clamped, so amount 100 in 0
         * to 1500 gives about 0.0667 and 2000 gives 1.
         */
        private static double valueFromCurrent(double min, double max, double current) {
            if (max <= min)
                return 0.0D;
            return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
        }

        /**
         * Receives the real value, already mapped and clamped to min to max.
         */
        protected abstract void onValueChanged(double newValue);
    }
}
