/*
 * Sandstorm weather config screen. A row of three tabs picks the weather profile (clear, rain or
 * thunder) that six sliders edit, and two toggles and an exit button sit below. The selected mode
 * is the only state the sliders share: each slider's getter and setter go through profileFor(mode)
 * when called, so switching tabs rebuilds no widgets. Slider edits write straight into the live
 * config and sanitize it. The toggles and the exit button persist the config with saveConfig.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.config.SandstormWeatherSettings;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SandstormWeatherScreen extends AbstractConfigScreen {
    /**
     * Used both for the row layout and, plus 8, for the panel width passed to drawAutoPanel in
     * render.
     */
    private static final int MENU_WIDTH = 300;
    /**
     * Lowest y the tab row may start at, even when UiStyle's anchor would place it higher.
     */
    private static final int TOP_CLEARANCE = 64;
    private static final int EXTRA_BOTTOM_PANEL = 18;

    /**
     * Set only at construction, so a re-run of init (for example after a resize) keeps the
     * selected tab.
     */
    private Mode mode = Mode.CLEAR;
    private Button clearButton;
    private Button rainButton;
    private Button thunderButton;

    public SandstormWeatherScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.sandstorm.title"));
    }

    @Override
    protected void init() {
        // init can run more than once on the same screen, so old widgets are dropped first to
        // avoid duplicates.
        clearWidgets();
        this.contentWidth = MENU_WIDTH;
        // Centres the column: a 854-wide screen gives (854 - 300) / 2 = 277.
        this.left = (this.width - this.contentWidth) / 2;
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));
        // Three tab buttons plus two 6-pixel gaps fill the row: (300 - 12) / 3 = 96, and 96 * 3 +
        // 12 = 300.
        int third = (this.contentWidth - 12) / 3;
        this.clearButton = this.addRenderableWidget(Button.builder(Mode.CLEAR.label(), b -> {
            this.mode = Mode.CLEAR;
            refreshTabs();
        }).pos(this.left, y).size(third, 20).build());
        this.rainButton = this.addRenderableWidget(Button.builder(Mode.RAIN.label(), b -> {
            this.mode = Mode.RAIN;
            refreshTabs();
        }).pos(this.left + third + 6, y).size(third, 20).build());
        this.thunderButton = this.addRenderableWidget(Button.builder(Mode.THUNDER.label(), b -> {
            this.mode = Mode.THUNDER;
            refreshTabs();
        }).pos(this.left + ((third + 6) * 2), y).size(third, 20).build());

        // Each row steps 24 pixels, which is a 20-pixel widget plus a 4-pixel gap.
        y += 24;
        // The anonymous overrides read the mode field at call time, so one slider serves all three
        // profiles.
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.speed", 0.10D, 2.50D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).speedMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).speedMult = value;
            }
        });

        y += 24;
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.tumbleweed_speed", 0.10D, 2.50D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).tumbleweedSpeedMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).tumbleweedSpeedMult = value;
            }
        });

        y += 24;
        // Unlike the other sliders, the lower bound is 0, so tumbleweed spawning can be scaled
        // down to nothing.
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.tumbleweed_spawn", 0.00D, 8.00D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).tumbleweedSpawnMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).tumbleweedSpawnMult = value;
            }
        });

        y += 24;
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.count", 0.10D, 15.00D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).countMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).countMult = value;
            }
        });

        y += 24;
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.size", 0.10D, 6.00D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).sizeMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).sizeMult = value;
            }
        });

        y += 24;
        this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.alpha", 0.10D, 2.00D) {
            @Override
            protected double getCurrent() {
                return profileFor(mode).alphaMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(mode).alphaMult = value;
            }
        });

        y += 24;
        // Two side-by-side buttons with one 6-pixel gap: (300 - 6) / 2 = 147 each.
        int half = (this.contentWidth - 6) / 2;
        this.addRenderableWidget(Button.builder(toggleLabel("screen.ambientfog.sandstorm.tumbleweed",
                settings().tumbleweedEnabled), b -> {
            // These toggles live on the shared settings, not a per-weather profile, so the tab
            // choice does not affect them. Each click saves at once and rebuilds its own label.
            settings().tumbleweedEnabled = !settings().tumbleweedEnabled;
            AtmosphericsClient.saveConfig();
            b.setMessage(toggleLabel("screen.ambientfog.sandstorm.tumbleweed",
                    settings().tumbleweedEnabled));
        }).pos(this.left, y).size(half, 20).build());
        this.addRenderableWidget(Button.builder(toggleLabel("screen.ambientfog.sandstorm.particles_toggle",
                settings().particlesEnabled), b -> {
            settings().particlesEnabled = !settings().particlesEnabled;
            AtmosphericsClient.saveConfig();
            b.setMessage(toggleLabel("screen.ambientfog.sandstorm.particles_toggle",
                    settings().particlesEnabled));
        }).pos(this.left + half + 6, y).size(half, 20).build());

        y += 24;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> {
            // Saves before handing control back to the parent screen.
            AtmosphericsClient.saveConfig();
            Minecraft.getInstance().setScreen(this.parent);
        }).pos(this.left + 40, y).size(this.contentWidth - 80, 20).build());
        // Disables the selected tab's button right after the widgets are built.
        refreshTabs();
    }

    private void refreshTabs() {
        // The active tab is shown by disabling its button. The null checks cover a call made
        // before init has assigned the buttons.
        if (this.clearButton != null) this.clearButton.active = this.mode != Mode.CLEAR;
        if (this.rainButton != null) this.rainButton.active = this.mode != Mode.RAIN;
        if (this.thunderButton != null) this.thunderButton.active = this.mode != Mode.THUNDER;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The panel is drawn before super.render so the widgets paint on top of it. When
        // drawAutoPanel returns null, the title is skipped.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), 14, MENU_WIDTH + 8, EXTRA_BOTTOM_PANEL);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        if (panel != null) {
            UiStyle.drawScaledCenteredTextWithShadow(context, this.font, this.title,
                    panel.x() + panel.width() / 2, panel.y() + 7, 0xFFF2F2F2, 1.35f);
        }
    }

    /**
     * The switch covers every Mode constant, so it needs no default branch.
     */
    private static SandstormWeatherProfile profileFor(Mode mode) {
        return switch (mode) {
            case CLEAR -> AtmosphericsClient.getConfig().sandstormWeather.clear;
            case RAIN -> AtmosphericsClient.getConfig().sandstormWeather.rain;
            case THUNDER -> AtmosphericsClient.getConfig().sandstormWeather.thunder;
        };
    }

    private static SandstormWeatherSettings settings() {
        return AtmosphericsClient.getConfig().sandstormWeather;
    }

    private static Component toggleLabel(String key, boolean enabled) {
        // Renders as "<name>: On" in green or "<name>: Off" in red.
        return Component.translatable(key).append(Component.literal(": "))
                .append(Component.translatable(enabled ? "options.on" : "options.off"))
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private enum Mode {
        CLEAR("screen.ambientfog.live.weather.clear"),
        RAIN("screen.ambientfog.weather.rain"),
        THUNDER("screen.ambientfog.weather.thunder");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        Component label() {
            return Component.translatable(this.key);
        }
    }

    /**
     * Maps the slider's 0..1 position linearly onto [min, max]. Subclasses supply the stored value
     * through getCurrent and setCurrent.
     */
    private abstract static class SandstormSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;

        private SandstormSlider(int x, int y, int width, String key, double min, double max) {
            // The starting position of 0.0 is replaced straight away by syncFromCurrent once the
            // bounds are set.
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            syncFromCurrent();
        }

        protected abstract double getCurrent();

        protected abstract void setCurrent(float newValue);

        private void syncFromCurrent() {
            // Out-of-range stored values are clamped before mapping. On the speed slider (0.10 to
            // 2.50), a stored value of 1.30 gives (1.30 - 0.10) / 2.40 = 0.5, and 3.00 clamps to
            // 2.50 and gives 1.0.
            double current = Math.max(this.min, Math.min(this.max, getCurrent()));
            this.value = (current - this.min) / (this.max - this.min);
            updateMessage();
        }

        private float currentValue() {
            // Inverse of the mapping in syncFromCurrent: a position of 0.5 on the speed slider
            // gives 0.10 + 0.5 * 2.40 = 1.30.
            return (float) (this.min + this.value * (this.max - this.min));
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale. The
            // formatted number is passed as the translation argument.
            this.setMessage(Component.translatable(this.key,
                    String.format(Locale.ROOT, "%.3f", currentValue())));
        }

        @Override
        protected void applyValue() {
            // The value is written as a float, and sanitize then runs on the whole sandstorm
            // section. If sanitize adjusts the stored value, the next render's resync shows the
            // adjusted number.
            setCurrent(currentValue());
            AtmosphericsClient.getConfig().sandstormWeather.sanitize();
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Re-read the stored value so switching weather tabs updates the slider.
            syncFromCurrent();
            super.renderWidget(context, mouseX, mouseY, delta);
        }
    }
}
