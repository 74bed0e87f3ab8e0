/*
 * Edits the global wind streak tuning held in static WindStreakTuning fields, with an on/off
 * toggle, a two-column grid of sliders, a reset button and an exit button. Each slider reads its
 * field through a getter lambda and writes through a setter lambda. Every change, whether toggle,
 * slider move, reset or exit, goes through saveWind, which sanitizes the values before saving the
 * config. After each write a slider re-reads its field, so any change made by sanitize shows up
 * immediately in the slider's position and label.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.particle.WindStreakTuning;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WindStreaksScreen extends AbstractConfigScreen {
    /**
     * Used both as the width of the control block and, plus 30, as the width passed to the panel
     * drawer.
     */
    private static final int MENU_WIDTH = 360;
    // Smallest y of the first control; it is also kept below the main tabs.
    private static final int TOP_CLEARANCE = 58;
    private static final int EXTRA_BOTTOM_PANEL = 18;

    private Button enabledButton;

    public WindStreaksScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.wind_streaks.title"));
    }

    @Override
    protected void init() {
        clearWidgets();
        contentWidth = MENU_WIDTH;
        left = (width - contentWidth) / 2;
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(height));
        // Two columns with a 6 px gap: (360 - 6) / 2 = 177 px each.
        int half = (contentWidth - 6) / 2;

        enabledButton = addRenderableWidget(Button.builder(enabledLabel(), b -> {
            // The static flag is flipped and saved first, then the label is rebuilt so its colour
            // and on/off text match the saved state.
            WindStreakTuning.enabled = !WindStreakTuning.enabled;
            saveWind();
            b.setMessage(enabledLabel());
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;

        // The decimals argument sets both the label format and, when 0, whole-number rounding of
        // the slider value.
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.base_chance", 0.0, 0.25, 3, () -> WindStreakTuning.baseChance, v -> WindStreakTuning.baseChance = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.rain_bonus", 0.0, 0.25, 3, () -> WindStreakTuning.rainBonus, v -> WindStreakTuning.rainBonus = (float) v);
        y += 24;
        // Integer fields are rounded on write; decimals 0 also makes the slider report whole
        // numbers.
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.burst_min", 1, 8, 0, () -> WindStreakTuning.burstMin, v -> WindStreakTuning.burstMin = (int) Math.round(v));
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.burst_max", 1, 8, 0, () -> WindStreakTuning.burstMax, v -> WindStreakTuning.burstMax = (int) Math.round(v));
        y += 24;
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.radius", 16, 1000.0, 1, () -> WindStreakTuning.radius, v -> WindStreakTuning.radius = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.height", 0.5, 16.0, 1, () -> WindStreakTuning.height, v -> WindStreakTuning.height = (float) v);
        y += 24;
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.height_spread", 0.0, 8.0, 1, () -> WindStreakTuning.heightSpread, v -> WindStreakTuning.heightSpread = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.speed", 0.01, 1.5, 2, () -> WindStreakTuning.speed, v -> WindStreakTuning.speed = (float) v);
        y += 24;
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.lifetime_min", 4, 200, 0, () -> WindStreakTuning.lifetimeMin, v -> WindStreakTuning.lifetimeMin = (int) Math.round(v));
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.lifetime_max", 4, 200, 0, () -> WindStreakTuning.lifetimeMax, v -> WindStreakTuning.lifetimeMax = (int) Math.round(v));
        y += 24;
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.size_min", 0.1, 6.0, 2, () -> WindStreakTuning.sizeMin, v -> WindStreakTuning.sizeMin = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.size_max", 0.1, 6.0, 2, () -> WindStreakTuning.sizeMax, v -> WindStreakTuning.sizeMax = (float) v);
        y += 24;
        addSlider(left, y, half, "screen.ambientfog.wind_streaks.alpha", 0.01, 1.0, 2, () -> WindStreakTuning.alpha, v -> WindStreakTuning.alpha = (float) v);
        addSlider(left + half + 6, y, half, "screen.ambientfog.wind_streaks.weather_rain_speed", 0.1, 20.0, 1, () -> WindStreakTuning.weatherRainSpeed, v -> WindStreakTuning.weatherRainSpeed = v);
        y += 24;
        // The last slider spans the full width because it has no partner in its row.
        addSlider(left, y, contentWidth, "screen.ambientfog.wind_streaks.weather_thunder_speed", 0.1, 20.0, 1, () -> WindStreakTuning.weatherThunderSpeed, v -> WindStreakTuning.weatherThunderSpeed = v);
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            WindStreakTuning.resetDefaults();
            saveWind();
            // Rebuilding the screen recreates every slider so that each one reads the restored
            // defaults.
            init();
        }).pos(left, y).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> {
            saveWind();
            Minecraft.getInstance().setScreen(parent);
        }).pos(left + half + 6, y).size(half, 20).build());
    }

    private void addSlider(int x, int y, int w, String key, double min, double max, int decimals, ValueGetter getter, ValueSetter setter) {
        addRenderableWidget(new WindSlider(x, y, w, key, min, max, decimals, getter, setter));
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Framed card with an extra bottom margin.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, MENU_WIDTH + 30, EXTRA_BOTTOM_PANEL);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);

        // The title is drawn only when the panel drawer returns bounds.
        if (panel != null) {
            UiStyle.drawScaledCenteredTextWithShadow(context, font, title, panel.x() + panel.width() / 2, panel.y() + 7, 0xFFF2F2F2, 1.35F);
        }
    }

    /**
     * The label shows green for on and red for off.
     */
    private static Component enabledLabel() {
        return Component.translatable("screen.ambientfog.wind_streaks.enabled")
                .append(Component.literal(": "))
                .append(Component.translatable(WindStreakTuning.enabled ? "options.on" : "options.off"))
                .withStyle(style -> style.withColor(WindStreakTuning.enabled ? 0x55FF55 : 0xFF5555));
    }

    /**
     * Sanitizing always comes before saving, so the file receives the values sanitize leaves, and
     * the sliders re-read those same values.
     */
    private static void saveWind() {
        WindStreakTuning.sanitize();
        AtmosphericsClient.saveConfig();
    }

    /**
     * Small callback types let each slider bind to one static field without reflection.
     */
    private interface ValueGetter {
        double get();
    }

    private interface ValueSetter {
        void set(double value);
    }

    private static final class WindSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;
        private final int decimals;
        private final ValueGetter getter;
        private final ValueSetter setter;

        private WindSlider(int x, int y, int width, String key, double min, double max, int decimals, ValueGetter getter, ValueSetter setter) {
            // The initial value of 0 is replaced at once by syncFromCurrent.
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            this.decimals = decimals;
            this.getter = getter;
            this.setter = setter;
            syncFromCurrent();
        }

        private void syncFromCurrent() {
            // The field is clamped into range, then normalised to 0..1: baseChance 0.1 in 0..0.25
            // gives 0.4. Every shown range has max greater than min, so the division is defined.
            double current = Math.max(min, Math.min(max, getter.get()));
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double currentValue() {
            // A burst slider at 0.5 gives 1 + 0.5 * 7 = 4.5, which rounds to 5 when decimals is 0.
            double raw = min + this.value * (max - min);
            return decimals == 0 ? Math.round(raw) : raw;
        }

        @Override
        protected void updateMessage() {
            // For example, decimals 3 gives "%.3f", and Locale.ROOT keeps the decimal point
            // independent of the user locale.
            String format = decimals == 0 ? "%.0f" : "%." + decimals + "f";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, format, currentValue())));
        }

        @Override
        protected void applyValue() {
            // The value is written, then sanitized and saved, then read back, so the knob snaps to
            // the sanitized value, which for integer sliders means whole-number positions.
            setter.set(currentValue());
            saveWind();
            syncFromCurrent();
        }
    }
}
