/*
 * Builds a settings screen with two cards: each row edits the start and end of one DayCycleWindow
 * through two five-character text fields, with sunset windows on the left card and sunrise windows
 * on the right. init derives every size from the screen dimensions, creates the field pairs
 * through addTimeEditor, then fills them from the config with syncTimeFields. A field commits when
 * it loses focus or on one of two keys. commitTimeField clamps the number into the window, marks
 * the config dirty and for instant apply, then rewrites every field. Reset and Save both call
 * flushDirty and then Atmospherics.saveConfig.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ExtraSettingsScreen extends AbstractConfigScreen {
    private static final int PANEL_WIDTH = 692;
    private static final int COMPACT_SCREEN_WIDTH = 520;
    private static final int COMPACT_SCREEN_HEIGHT = 340;

    private final FogConfig config;
    /**
     * One entry per editable row, in creation order. It is cleared at the start of init so that a
     * resize does not keep editors whose widgets were discarded.
     */
    private final List<TimeRangeEditor> timeEditors = new ArrayList<>();

    /**
     * Card geometry is computed in init and read again by drawCard on every frame.
     */
    private int cardsY;
    private int cardWidth;
    private int cardHeight;
    private int sunsetCardX;
    private int sunriseCardX;

    private boolean compactLayout;
    private int outerPadding;
    private int cardGap;
    private int cardPadding;
    private int cardHeaderHeight;
    private int fieldWidth;
    private int fieldGap;
    private int rowHeight;
    private int rowGap;
    private int buttonHeight;
    private int buttonGap;
    private int colorsButtonWidth;
    private int actionRowWidth;
    private int exitButtonWidth;
    /**
     * Set while syncTimeFields writes into the fields; commitTimeField returns early while it is
     * set.
     */
    private boolean updatingTimeFields;

    public ExtraSettingsScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.extra.title"));
        this.config = Atmospherics.getConfig();
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the old widgets and their editor records are dropped
        // together before the layout is rebuilt.
        clearWidgets();
        timeEditors.clear();

        // Either dimension alone is enough to trigger the compact layout; for example, 520x600 is
        // compact because the width is at the limit.
        compactLayout = width <= COMPACT_SCREEN_WIDTH || height <= COMPACT_SCREEN_HEIGHT;
        outerPadding = compactLayout ? 8 : 14;
        cardGap = compactLayout ? 8 : 14;
        cardPadding = compactLayout ? 7 : 11;
        cardHeaderHeight = compactLayout ? 24 : 30;
        fieldWidth = compactLayout ? 40 : 50;
        fieldGap = compactLayout ? 3 : 4;
        rowHeight = compactLayout ? 18 : 20;
        rowGap = compactLayout ? 4 : 7;
        buttonHeight = compactLayout ? 17 : 18;
        buttonGap = compactLayout ? 4 : 6;
        // Example: width 854 gives min(692, max(300, 834)) = 692 and left = (854 - 692) / 2 = 81.
        contentWidth = Math.min(PANEL_WIDTH, Math.max(300, width - (compactLayout ? 10 : 20)));
        left = (width - contentWidth) / 2;
        cardsY = UiStyle.mainTabsAnchorY(height);
        // Two cards share the inner width with one gap between them; for 692 this gives (692 - 28
        // - 14) / 2 = 325, placing the sunset card at 95 and the sunrise card at 434.
        cardWidth = (contentWidth - outerPadding * 2 - cardGap) / 2;
        sunsetCardX = left + outerPadding;
        sunriseCardX = sunsetCardX + cardWidth + cardGap;
        colorsButtonWidth = Math.min(compactLayout ? 244 : 360, contentWidth - outerPadding * 2);
        actionRowWidth = Math.min(compactLayout ? 244 : 308, contentWidth - outerPadding * 2);
        exitButtonWidth = Math.min(compactLayout ? 140 : 180, contentWidth - outerPadding * 2);

        int rowY = cardsY + cardHeaderHeight + cardPadding;
        // The supplier re-reads the config field on each call rather than holding the window
        // object. resetDefaults assigns new window objects to these fields, and a held reference
        // would keep editing the replaced one.
        addTimeEditor("screen.ambientfog.extra.time.violet_sunset", sunsetCardX, rowY, () -> config.violetSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_sunrise", sunriseCardX, rowY, () -> config.violetSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunset", sunsetCardX, rowY, () -> config.violetFogSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunrise", sunriseCardX, rowY, () -> config.violetFogSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunset", sunsetCardX, rowY, () -> config.violetHazeSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunrise", sunriseCardX, rowY, () -> config.violetHazeSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.twilight_sunset", sunsetCardX, rowY, () -> config.twilightSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.twilight_sunrise", sunriseCardX, rowY, () -> config.twilightSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunset", sunsetCardX, rowY, () -> config.twilightCloudSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunrise", sunriseCardX, rowY, () -> config.twilightCloudSunriseTime);

        // The height must match the five rows added above. Non-compact: 30 + 22 + 5*20 + 4*7 =
        // 180. Compact: 24 + 14 + 90 + 16 = 144.
        cardHeight = cardHeaderHeight + cardPadding * 2 + 5 * rowHeight + 4 * rowGap;

        int y = cardsY + cardHeight + (compactLayout ? 10 : 18);
        int colorsLeft = left + (contentWidth - colorsButtonWidth) / 2;
        int actionsLeft = left + (contentWidth - actionRowWidth) / 2;
        // The action row splits into two equal buttons around one gap; a width of 308 gives (308 -
        // 6) / 2 = 151 each.
        int actionWidth = (actionRowWidth - buttonGap) / 2;
        int exitLeft = left + (contentWidth - exitButtonWidth) / 2;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.twilight_colors"),
                b -> Minecraft.getInstance().setScreen(new TwilightColorsScreen(this)))
            .pos(colorsLeft, y).size(colorsButtonWidth, buttonHeight).build());
        y += buttonHeight + buttonGap;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.save_apply"), b -> save(true))
            .pos(actionsLeft, y).size(actionWidth, buttonHeight).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"),
                b -> resetDefaults())
            .pos(actionsLeft + actionWidth + buttonGap, y).size(actionWidth, buttonHeight).build());
        y += buttonHeight + buttonGap;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"),
                b -> Minecraft.getInstance().setScreen(parent))
            .pos(exitLeft, y).size(exitButtonWidth, buttonHeight).build());

        // The fields are filled only after every editor exists, because syncTimeFields walks the
        // whole list.
        syncTimeFields();
    }

    /**
     * The two fields are right-aligned inside the card and the label sits at the card's left
     * padding. With cardWidth 325, the controls are 104 wide, the start field begins at cardX +
     * 210 and the end field at cardX + 264. The label is lowered 5 or 6 px to sit level with the
     * fields.
     */
    private void addTimeEditor(String labelKey, int cardX, int rowY, java.util.function.Supplier<DayCycleWindow> supplier) {
        int contentX = cardX + cardPadding;
        int controlsWidth = fieldWidth * 2 + fieldGap;
        int controlsX = cardX + cardWidth - cardPadding - controlsWidth;
        CommitTextFieldWidget startField = addRenderableWidget(new CommitTextFieldWidget(
            font,
            controlsX,
            rowY,
            fieldWidth,
            rowHeight,
            Component.empty(),
            value -> commitTimeField(supplier.get(), true, value)
        ));
        CommitTextFieldWidget endField = addRenderableWidget(new CommitTextFieldWidget(
            font,
            controlsX + fieldWidth + fieldGap,
            rowY,
            fieldWidth,
            rowHeight,
            Component.empty(),
            value -> commitTimeField(supplier.get(), false, value)
        ));
        // Five characters are enough for the largest accepted value, 24000.
        startField.setMaxLength(5);
        endField.setMaxLength(5);
        timeEditors.add(new TimeRangeEditor(labelKey, supplier, startField, endField, contentX, rowY + (compactLayout ? 5 : 6)));
    }

    /**
     * Draws both card panels, then one label per editor at the position stored when the editor was
     * created.
     */
    private void drawCards(GuiGraphics context) {
        drawCard(context, sunsetCardX, Component.translatable("screen.ambientfog.live.day_phase.sunset"));
        drawCard(context, sunriseCardX, Component.translatable("screen.ambientfog.live.day_phase.sunrise"));

        for (TimeRangeEditor editor : timeEditors) {
            UiStyle.drawTextWithShadow(context, font, Component.translatable(editor.labelKey), editor.labelX, editor.labelY, 0xFFFFFFFF);
        }
    }

    private void drawCard(GuiGraphics context, int x, Component title) {
        UiStyle.drawPanel(context, x, cardsY, cardWidth, cardHeight);
        int centerX = x + cardWidth / 2;
        UiStyle.drawCenteredTextWithShadow(context, font, title, centerX, cardsY + (compactLayout ? 4 : 7), 0xFFF2F2F2);
        UiStyle.drawCenteredTextWithShadow(
            context,
            font,
            Component.translatable("screen.ambientfog.extra.time.range"),
            centerX,
            cardsY + (compactLayout ? 13 : 18),
            0xFFB8B8B8
        );
        // A one-pixel translucent divider under the card header, inset 8 px from each card edge.
        context.fill(x + 8, cardsY + (compactLayout ? 20 : 26), x + cardWidth - 8, cardsY + (compactLayout ? 21 : 27), 0x33E0E0E0);
    }

    /**
     * Each window is copied from the source preset snapshot, or built from the fallback start and
     * end when the preset lacks it. This also resets five windows that have no field on this
     * screen. The fields are refreshed before flushDirty and saveConfig, so the screen shows the
     * values that were saved.
     */
    private void resetDefaults() {
        FogConfig defaults = FogConfigManager.sourcePresetSnapshot();
        config.fogTime = copyWindow(defaults.fogTime, 0, 24000);
        config.nightFogTime = copyWindow(defaults.nightFogTime, 11700, 24000);
        config.hazeTime = copyWindow(defaults.hazeTime, 0, 24000);
        config.nightHazeTime = copyWindow(defaults.nightHazeTime, 11700, 23100);
        config.skyTime = copyWindow(defaults.skyTime, 0, 24000);
        config.violetSunsetTime = copyWindow(defaults.violetSunsetTime, 11000, 15500);
        config.violetSunriseTime = copyWindow(defaults.violetSunriseTime, 22000, 24000);
        config.violetFogSunsetTime = copyWindow(defaults.violetFogSunsetTime, 11000, 15500);
        config.violetFogSunriseTime = copyWindow(defaults.violetFogSunriseTime, 22000, 24000);
        config.violetHazeSunsetTime = copyWindow(defaults.violetHazeSunsetTime, 11000, 15500);
        config.violetHazeSunriseTime = copyWindow(defaults.violetHazeSunriseTime, 22000, 24000);
        config.twilightSunsetTime = copyWindow(defaults.twilightSunsetTime, 11500, 13600);
        config.twilightSunriseTime = copyWindow(defaults.twilightSunriseTime, 22750, 1000);
        config.twilightCloudSunsetTime = copyWindow(defaults.twilightCloudSunsetTime, 11500, 13600);
        config.twilightCloudSunriseTime = copyWindow(defaults.twilightCloudSunriseTime, 22750, 1000);
        syncTimeFields();
        flushDirty();
        Atmospherics.saveConfig();
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.reset_global");
    }

    private DayCycleWindow copyWindow(DayCycleWindow source, int fallbackStart, int fallbackEnd) {
        // A null source picks the fallback pair; otherwise the window's own copy() result is used.
        return source == null ? new DayCycleWindow(fallbackStart, fallbackEnd) : source.copy();
    }

    private void syncTimeFields() {
        updatingTimeFields = true;
        for (TimeRangeEditor editor : timeEditors) {
            DayCycleWindow window = editor.supplier.get();
            // A null window is skipped and its fields keep their previous text.
            if (window != null) {
                // sanitize runs before display, so the fields show the window as sanitized, not as
                // it was stored.
                window.sanitize();
                editor.startField.setValue(Integer.toString(window.start));
                editor.endField.setValue(Integer.toString(window.end));
            }
        }
        updatingTimeFields = false;
    }

    private void commitTimeField(DayCycleWindow window, boolean startField, String value) {
        // A commit that arrives while syncTimeFields is writing, or for a missing window, changes
        // nothing.
        if (updatingTimeFields || window == null) {
            return;
        }

        int current = startField ? window.start : window.end;
        // Out-of-range input is clamped and unparsable input keeps the current value. For example,
        // "30000" becomes 24000, " 800 " becomes 800, and "abc" or "" leaves the number unchanged.
        int parsed = parseIntClamped(value, current, 0, 24000);
        if (startField) {
            window.start = parsed;
        } else {
            window.end = parsed;
        }
        window.sanitize();
        markDirty();
        markInstantApply();
        // Resyncing shows the result right away, so a field where 30000 was typed now reads 24000.
        syncTimeFields();
        status = Component.translatable("screen.ambientfog.status.saved", "time");
    }

    /**
     * With persist set, pending changes are flushed and written to disk; otherwise the config is
     * only marked dirty. Either way the change is flagged for instant apply and the status line is
     * updated.
     */
    private void save(boolean persist) {
        if (persist) {
            flushDirty();
            Atmospherics.saveConfig();
        } else {
            markDirty();
        }
        markInstantApply();
        status = Component.translatable("screen.ambientfog.status.saved", "time");
    }

    private int parseIntClamped(String s, int fallback, int min, int max) {
        try {
            // The catch covers both a number format error and a null string, whose trim() throws.
            // Both return the fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The cards and labels are drawn before the widget pass, so the fields rendered by
        // super.render appear over the cards.
        drawCards(context);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        // The status strip is drawn only when the message text is non-empty. It is a 12 px dark
        // bar 16 px above the bottom, spanning the content width.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
        }
    }

    /**
     * Holds one row's label key, the config accessor, its two fields and where the label is drawn.
     */
    private record TimeRangeEditor(
        String labelKey,
        java.util.function.Supplier<DayCycleWindow> supplier,
        EditBox startField,
        EditBox endField,
        int labelX,
        int labelY
    ) {
    }

    /**
     * A text field that hands its text to commitAction when it loses focus or when one of two keys
     * is pressed.
     */
    private final class CommitTextFieldWidget extends EditBox {
        private final Consumer<String> commitAction;

        private CommitTextFieldWidget(Font textRenderer, int x, int y, int width, int height, Component text, Consumer<String> commitAction) {
            super(textRenderer, x, y, width, height, text);
            this.commitAction = commitAction;
        }

        @Override
        public void setFocused(boolean focused) {
            // Focus is read before super changes it. Only the change from focused to unfocused
            // commits, so gaining focus or repeating an unfocus does not.
            boolean wasFocused = this.isFocused();
            super.setFocused(focused);
            if (wasFocused && !focused) {
                commit();
            }
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // These two key codes commit and return true, so the EditBox never handles them
            // itself.
            if (keyCode == 257 || keyCode == 335) {
                commit();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        private void commit() {
            commitAction.accept(this.getValue());
        }
    }
}
