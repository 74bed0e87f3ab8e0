/*
 * Shows a centred panel with four sliders that edit the sun and moon texture scale and rotation in
 * the shared client config. init lays out the widgets and records the two header heights that the
 * render pass reads later. Every slider change writes its field, takes an undo snapshot on the
 * first change since the screen was opened or last undone, saves the config and flags the sky and
 * the player's current biome for instant apply. Ctrl+Z restores the snapshot and rebuilds the
 * widgets so they reread the config, while Escape or the exit button returns to the parent screen.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CelestialMenuScreen extends Screen {
    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int SECTION_GAP = 30;
    private static final int TOP_CLEARANCE = 42;
    private static final int COLUMN_GAP = 8;

    private final Screen parent;
    private int left;
    private int contentWidth;
    private int sunHeaderY;
    private int moonHeaderY;
    private boolean dirty;

    public CelestialMenuScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.celestial.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();
        contentWidth = MENU_WIDTH;
        // Centres the fixed-width column, e.g. a 854-wide screen gives (854 - 300) / 2 = 277.
        left = (width - contentWidth) / 2;

        // Splits the column into two equal halves around the gap: (300 - 8) / 2 = 146, so the
        // right column starts 154 pixels after left.
        final int halfWidth = (contentWidth - COLUMN_GAP) / 2;
        final int rightX = left + halfWidth + COLUMN_GAP;
        // The header sits 18 pixels above the main menu top, and the first slider row lands
        // exactly on it after the next step.
        int y = UiStyle.mainMenuTop(height) - 18;

        sunHeaderY = y;
        y += 18;
        CelestialScaleSlider sunScaleSlider = new CelestialScaleSlider(left, y, halfWidth, 45, true);
        UiSlider.applySubtitle(sunScaleSlider, "screen.ambientfog.extra.sun_scale");
        sunScaleSlider.setRowBleed(20, 10);
        addRenderableWidget(sunScaleSlider);
        CelestialRotationSlider sunRotationSlider = new CelestialRotationSlider(rightX, y, halfWidth, 45, true);
        UiSlider.applySubtitle(sunRotationSlider, "screen.ambientfog.extra.celestial_rotation");
        sunRotationSlider.setRowBleed(0, 20);
        addRenderableWidget(sunRotationSlider);
        // Advances past the 45-pixel slider row plus the section gap to reach the moon header.
        y += SECTION_GAP + 45;

        moonHeaderY = y;
        y += 18;
        CelestialScaleSlider moonScaleSlider = new CelestialScaleSlider(left, y, halfWidth, 45, false);
        UiSlider.applySubtitle(moonScaleSlider, "screen.ambientfog.extra.moon_scale");
        moonScaleSlider.setRowBleed(20, 10);
        addRenderableWidget(moonScaleSlider);
        CelestialRotationSlider moonRotationSlider = new CelestialRotationSlider(rightX, y, halfWidth, 45, false);
        UiSlider.applySubtitle(moonRotationSlider, "screen.ambientfog.extra.celestial_rotation");
        moonRotationSlider.setRowBleed(0, 20);
        addRenderableWidget(moonRotationSlider);
        // Only 4 pixels separate the moon row from the exit button, which is inset 40 pixels on
        // each side.
        y += 49;

        addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.exit"),
                button -> Minecraft.getInstance().gui.setScreen(parent)
        ).pos(left + 40, y).size(contentWidth - 80, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is sized from the current children and drawn before the widgets so it stays
        // behind them, while its outline is redrawn after the highlights so they do not cover its
        // edge.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, MENU_WIDTH + 40, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.redrawPanelOutline(context, panel.x(), panel.y(), panel.width(), panel.height());
        UiStyle.drawPanelHeader(context, font, panel, UiStyle.withTenFont(title), null);
        // Header positions come from init, so they are only valid after a layout pass.
        UiStyle.drawText(context, font, Component.translatable("screen.ambientfog.celestial.section.sun"), left, sunHeaderY, 0xFFFFDD99);
        UiStyle.drawText(context, font, Component.translatable("screen.ambientfog.celestial.section.moon"), left, moonHeaderY, 0xFFB8CFFF);
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        // Undo shortcut: restores the last config snapshot and rebuilds the widgets
        if (event.key() == 90 && (event.modifiers() & 2) != 0
                && !AtmosphericsClient.isTextInputFocused(getFocused()) && AtmosphericsClient.undoLastConfigChange()) {
            // Clearing dirty lets the next slider change take a fresh snapshot, and re-running
            // init builds new sliders that sync from the restored config.
            dirty = false;
            clearWidgets();
            init();
            return true;
        }
        return false;
    }

    /**
     * Always flags "sky", and also flags the biome at the player's block when a level and player
     * exist, falling back to "minecraft:plains" when the biome holder has no key.
     */
    private void markInstantApply() {
        AtmosphericsClient.markInstantApply("sky");
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.level != null && client.player != null) {
            String biomeId = client.level.getBiome(BlockPos.containing(
                            client.player.getX(),
                            client.player.getY(),
                            client.player.getZ()
                    ))
                    .unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("minecraft:plains");
            AtmosphericsClient.markInstantApply(biomeId);
        }
    }

    /**
     * Maps the slider's 0 to 1 value linearly onto a scale of 0.25 to 3.0, for either the sun or
     * the moon depending on the flag.
     */
    private final class CelestialScaleSlider extends UiSlider {
        private final boolean sun;

        private CelestialScaleSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float raw = sun ? AtmosphericsClient.getConfig().sunTextureScale : AtmosphericsClient.getConfig().moonTextureScale;
            // A zero or negative stored scale is shown as 1.0, which gives a slider value of (1.0
            // - 0.25) / 2.75 ≈ 0.273.
            float scale = Mth.clamp(raw <= 0.0F ? 1.0F : raw, 0.25F, 3.0F);
            this.value = (scale - 0.25F) / 2.75F;
            updateMessage();
        }

        private double currentScale() {
            // For example a value of 0.5 gives 0.25 + 1.375 = 1.625.
            return Mth.clamp(0.25D + this.value * 2.75D, 0.25D, 3.0D);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_scale" : "screen.ambientfog.extra.moon_scale";
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentScale())));
        }

        @Override
        protected void applyValue() {
            float scale = (float) currentScale();
            if (sun) {
                AtmosphericsClient.getConfig().sunTextureScale = scale;
            } else {
                AtmosphericsClient.getConfig().moonTextureScale = scale;
            }
            // dirty belongs to the outer screen and is shared by all four sliders, so only the
            // first change of a session requests a snapshot.
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            // The config is saved on every value change, not only when the screen closes.
            AtmosphericsClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    /**
     * Maps the slider's 0 to 1 value onto 0 to 360 degrees, for the sun or moon texture rotation.
     */
    private final class CelestialRotationSlider extends UiSlider {
        private final boolean sun;

        private CelestialRotationSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float rotation = sun ? AtmosphericsClient.getConfig().sunTextureRotation : AtmosphericsClient.getConfig().moonTextureRotation;
            // A stored 450 degrees normalises to 90, giving a slider value of 0.25.
            this.value = normalizeRotation(rotation) / 360.0D;
            updateMessage();
        }

        private float currentRotation() {
            // At the far right a value of 1.0 gives 360, which normalises to 0, so both ends of
            // the slider display and store 0.
            return normalizeRotation((float) (this.value * 360.0D));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.ambientfog.extra.celestial_rotation", String.format(Locale.ROOT, "%.0f", currentRotation())));
        }

        @Override
        protected void applyValue() {
            float rotation = currentRotation();
            if (sun) {
                AtmosphericsClient.getConfig().sunTextureRotation = rotation;
            } else {
                AtmosphericsClient.getConfig().moonTextureRotation = rotation;
            }
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            markInstantApply();
            updateMessage();
        }

        private float normalizeRotation(float rotation) {
            // NaN or infinite rotations fall back to 0 instead of spreading through the
            // arithmetic.
            if (!Float.isFinite(rotation)) {
                return 0.0F;
            }
            // Java's remainder keeps the sign of the dividend, so -90 stays -90 here and becomes
            // 270 in the next step.
            rotation %= 360.0F;
            if (rotation < 0.0F) {
                rotation += 360.0F;
            }
            return rotation;
        }
    }
}
