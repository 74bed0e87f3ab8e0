/*
 * Builds a centred column of buttons that open the sunset, celestial, stars, comets, wind streak
 * and sandstorm screens, plus one slider, a reset button and an exit back to the parent screen.
 * The slider writes one value into both transition time constants of the shared config, saves on
 * every change and marks the sky and the player's current biome for instant apply. The dirty flag
 * lives on the outer screen, so the undo snapshot is requested only on the first slider change
 * while this screen instance exists. Each frame the panel is sized from the widgets, then widgets,
 * highlights, outline and header are drawn in that order.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Menu reached from the fog config screen: entries for sunset, celestial, stars, comets, wind
 * streak and sandstorm settings, a shared transition-speed slider, reset and exit. Every row is
 * MENU_WIDTH wide and centred.
 */
public final class AdditionalMenuScreen extends Screen {
    /**
     * Every row uses this width, and init centres it with left = (width - 300) / 2; for example, a
     * width of 506 gives left = 103.
     */
    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int LARGE_GAP = 34;
    private static final int TOP_CLEARANCE = 42;

    private final FogConfigScreen parent;
    private UiButton sunsetButton;
    private UiButton resetButton;
    private UiButton celestialButton;
    private UiButton starsButton;
    private UiButton cometsButton;
    private UiSlider transitionSlider;
    /**
     * Never reset, not even in init, so rebuilding the widgets does not request a second undo
     * snapshot for the same screen instance.
     */
    private boolean dirty;
    private int left;
    private int contentWidth;

    public AdditionalMenuScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.additional.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run again on the same screen, for example after a resize, so old widgets are
        // removed before the column is rebuilt.
        clearWidgets();
        contentWidth = MENU_WIDTH;
        left = (width - contentWidth) / 2;
        // Each 20-high button advances y by ROW_GAP (24), leaving a 4-pixel gap between rows.
        int y = UiStyle.mainMenuTop(height);

        sunsetButton = addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.additional.sunset_button"),
                btn -> parent.openExtraSettings(this)).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        celestialButton = addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.additional.celestial_button"),
                b -> Minecraft.getInstance().gui.setScreen(new CelestialMenuScreen(this)))
                .pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        starsButton = addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.stars.button"),
                b -> Minecraft.getInstance().gui.setScreen(new StarsConfigScreen(this)))
                .pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        cometsButton = addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.comets.button"),
                b -> Minecraft.getInstance().gui.setScreen(new CometsConfigScreen(this)))
                .pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.additional.wind_streaks_button"),
                b -> Minecraft.getInstance().gui.setScreen(new WindStreaksScreen(this)))
                .pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.additional.sandstorm_button"),
                b -> Minecraft.getInstance().gui.setScreen(new SandstormWeatherScreen(this)))
                .pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        // The slider card is 45 high, and y then advances by LARGE_GAP + 15 = 49, keeping the same
        // 4-pixel gap before the reset button.
        TransitionSlider transitionCard = new TransitionSlider(left, y, contentWidth, 45);
        UiSlider.applySubtitle(transitionCard, "screen.ambientfog.transition.label");
        transitionCard.setRowBleed(14, 14);
        transitionSlider = addRenderableWidget(transitionCard);
        y += LARGE_GAP + 15;

        resetButton = addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.reset").copy().withColor(0xff4a4a),
                btn -> parent.confirmResetAll(this)).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        // Advancing 28 after the 20-high reset button leaves an 8-pixel gap before exit.
        y += 28;

        addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.exit"),
                btn -> Minecraft.getInstance().gui.setScreen(parent)).pos(left, y).size(contentWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Maps the 0..1 slider position linearly onto a time constant from 0.05 to 2.00.
     */
    private final class TransitionSlider extends UiSlider {
        private static final double MIN = 0.05;
        private static final double MAX = 2.00;

        private TransitionSlider(int x, int y, int width, int height) {
            // The start position is read only from transitionColorTau; applyValue later overwrites
            // both taus with the same value.
            super(x, y, width, height, Component.empty(), sliderValue(AtmosphericsClient.getConfig().transitionColorTau));
            updateMessage();
        }

        private FogConfig config() {
            return AtmosphericsClient.getConfig();
        }

        private double currentValue() {
            // Example: position 0.2 gives 0.05 + 0.2 * 1.95 = 0.44, while 0 and 1 give the ends
            // 0.05 and 2.00.
            return Math.max(MIN, Math.min(MAX, MIN + this.value * (MAX - MIN)));
        }

        /**
         * Inverse of currentValue, clamped so that an out-of-range config value pins the knob to
         * an end; a tau of 3.0 gives 1.0.
         */
        private static double sliderValue(float current) {
            return Math.max(0.0, Math.min(1.0, (current - MIN) / (MAX - MIN)));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.ambientfog.transition.label.slider",
                    String.format(Locale.ROOT, "%.2f", currentValue())));
        }

        @Override
        protected void applyValue() {
            float value = (float) currentValue();
            config().transitionColorTau = value;
            config().transitionDistanceTau = value;
            // dirty belongs to the enclosing screen, so only the first change calls
            // captureUndoSnapshotIfNeeded.
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            // The config is saved on every slider change, and the change is then flagged for
            // instant apply before the label is refreshed.
            AtmosphericsClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        updateAnimatedLabels();
        // The panel bounds are taken from the children before super draws them; the outline is
        // drawn again after the highlights so it stays on top of them.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 320, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.redrawPanelOutline(context, panel.x(), panel.y(), panel.width(), panel.height());
        UiStyle.drawPanelHeader(context, font, panel, UiStyle.withTenFont(title), null);
    }

    /**
     * The labels are rebuilt every frame with fixed colours; null checks cover frames drawn before
     * init has assigned the buttons.
     */
    private void updateAnimatedLabels() {
        if (resetButton != null) {
            resetButton.setMessage(Component.translatable("screen.ambientfog.reset").copy()
                    .withColor(0xff4a4a));
        }
        if (starsButton != null) {
            starsButton.setMessage(Component.translatable("screen.ambientfog.stars.button").copy()
                    .withColor(0xb7c8ff));
        }
        if (cometsButton != null) {
            cometsButton.setMessage(Component.translatable("screen.ambientfog.comets.button").copy()
                    .withColor(0x7fd6ff));
        }
    }

    private int mixColor(int from, int to, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        int ar = from >> 16 & 0xff;
        int ag = from >> 8 & 0xff;
        int ab = from & 0xff;
        int br = to >> 16 & 0xff;
        int bg = to >> 8 & 0xff;
        int bb = to & 0xff;
        int r = (int) Math.round(ar + (br - ar) * t);
        int g = (int) Math.round(ag + (bg - ag) * t);
        int b = (int) Math.round(ab + (bb - ab) * t);
        return r << 16 | g << 8 | b;
    }

    /**
     * Marks the "sky" key and, when a level and a player exist, the biome at the player's
     * position; a biome without a registry key falls back to "minecraft:plains".
     */
    private void markInstantApply() {
        AtmosphericsClient.markInstantApply("sky");
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null && minecraft.player != null) {
            String biomeId = minecraft.level.getBiome(BlockPos.containing(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()))
                    .unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
            AtmosphericsClient.markInstantApply(biomeId);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public void onClose() {
        // Escape returns to the fog config screen instead of closing the menu chain.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the menu, so fog and sky changes can be
        // seen live.
        return false;
    }
}
