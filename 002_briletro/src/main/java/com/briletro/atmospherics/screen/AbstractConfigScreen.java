/*
 * Base for the config screens: it lays buttons out in a centred content column and links edits to
 * the undo and save logic in Atmospherics. Subclasses call initLayout inside init before adding
 * widgets, because left and contentWidth feed every add*Button helper. An edit calls markDirty,
 * which takes an undo snapshot and raises the dirty flag. flushDirty saves the config on each
 * left-mouse release and on close. Ctrl+Z restores the last snapshot and rebuilds the widgets.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractConfigScreen extends AtmosphericsScreen {
    protected static final int BUTTON_HEIGHT = 20;
    protected static final int ROW_GAP = 24;
    protected static final int WIDGET_GAP = 6;

    protected static final int ENABLED_COLOR = 0x55FF55;
    protected static final int DISABLED_COLOR = 0xFF5555;

    protected final Screen parent;

    protected int contentWidth;
    protected int left;
    protected boolean dirty;
    /**
     * True after construction and after rebuildWidgets, so the first left release afterwards is
     * consumed and not passed on to the vanilla handler; the undo path in atmospherics$keyPressed
     * does not reset it.
     */
    private boolean firstRelease = true;
    protected Component status = Component.empty();

    protected AbstractConfigScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Saves pending edits before leaving. With a null parent the screen closes back to the game.
     */
    @Override
    public void onClose() {
        // The flush runs before the screen switch so pending edits are saved even when parent is
        // null.
        flushDirty();
        openScreen(parent);
    }

    @Override
    public boolean atmospherics$keyPressed(int keyCode) {
        // Short-circuit order means undoLastConfigChange only runs when Ctrl+Z was pressed outside
        // a focused text field, and the key is consumed only when an undo actually happened.
        if (keyCode == GLFW.GLFW_KEY_Z && Atmospherics.isCtrlKeyDown() && !Atmospherics.isTextInputFocused(getFocused())
            && Atmospherics.undoLastConfigChange()) {
            // Clearing dirty stops the next flush from saving again; clearWidgets followed by init
            // rebuilds every widget from scratch.
            dirty = false;
            clearWidgets();
            init();
            return true;
        }

        return false;
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Every left release saves pending edits, so a slider drag ends with one save rather
            // than one save per step.
            flushDirty();
            if (firstRelease) {
                firstRelease = false;
                return true;
            }
        }
        return false;
    }

    protected void markDirty() {
        // The snapshot call comes before dirty is set, so the undo state is captured before the
        // edit counts as pending.
        Atmospherics.captureUndoSnapshotIfNeeded();
        dirty = true;
    }

    protected void flushDirty() {
        if (dirty) {
            Atmospherics.saveConfig();
            dirty = false;
            onFlushDirty();
        }
    }

    protected void onFlushDirty() {
    }

    protected void initLayout(int contentWidth) {
        this.contentWidth = contentWidth;
        // Centres the column, e.g. width 400 and contentWidth 300 give left 50.
        this.left = (this.width - contentWidth) / 2;
    }

    protected int startY() {
        // Never starts above y 42, even when the tab anchor is higher.
        return Math.max(42, UiStyle.mainTabsAnchorY(height));
    }

    protected int startY(int minimumTop) {
        return Math.max(minimumTop, UiStyle.mainTabsAnchorY(height));
    }

    protected int centeredStartY(int contentHeight, int minimumTop) {
        // Example: height 240, contentHeight 100 and minimumTop 30 give max(30, 70) = 70.
        return Math.max(minimumTop, (height - contentHeight) / 2);
    }

    protected int halfWidth() {
        // One gap sits between the halves, e.g. contentWidth 300 gives (300 - 6) / 2 = 147, with
        // the right half at left + 153.
        return (contentWidth - WIDGET_GAP) / 2;
    }

    protected int thirdWidth() {
        // Two gaps sit between the thirds, e.g. contentWidth 300 gives (300 - 12) / 3 = 96.
        return (contentWidth - (WIDGET_GAP * 2)) / 3;
    }

    protected Button addButton(Component message, Button.OnPress onPress, int x, int y, int width) {
        return addRenderableWidget(Button.builder(message, onPress)
            .pos(x, y)
            .size(width, BUTTON_HEIGHT)
            .build());
    }

    protected Button addRowButton(Component message, Button.OnPress onPress, int y) {
        return addButton(message, onPress, left, y, contentWidth);
    }

    protected Button addHalfButton(Component message, Button.OnPress onPress, int y, boolean rightSide) {
        int half = halfWidth();
        int x = rightSide ? left + half + WIDGET_GAP : left;
        return addButton(message, onPress, x, y, half);
    }

    protected Button addCenteredButton(Component message, Button.OnPress onPress, int y, int horizontalInset) {
        // A negative inset counts as 0, and the width never drops below 20, e.g. contentWidth 100
        // with inset 45 gives 10, raised to 20.
        int inset = Math.max(0, horizontalInset);
        return addButton(message, onPress, left + inset, y, Math.max(BUTTON_HEIGHT, contentWidth - (inset * 2)));
    }

    protected Button addExitButton(int y) {
        // Routing through onClose means the exit button also saves pending edits.
        return addRowButton(Component.translatable("screen.ambientfog.exit"), b -> onClose(), y);
    }

    protected void openScreen(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    protected void rebuildWidgets() {
        this.firstRelease = true;
        clearWidgets();
        init();
    }

    protected UiStyle.PanelBounds renderPanelScreen(GuiGraphics context, int mouseX, int mouseY, float delta,
                                                    int horizontalPadding, int minimumWidth, int bottomPadding) {
        return renderPanelScreen(context, mouseX, mouseY, delta, horizontalPadding, minimumWidth, bottomPadding, true);
    }

    protected UiStyle.PanelBounds renderPanelScreen(GuiGraphics context, int mouseX, int mouseY, float delta,
                                                    int horizontalPadding, int minimumWidth, int bottomPadding,
                                                    boolean drawTitle) {
        // Order: the vanilla render first, then panel bounds drawn around the current children,
        // then hover highlights, then the title placed relative to the panel, whose bounds are
        // returned.
        super.render(context, mouseX, mouseY, delta);
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), horizontalPadding, minimumWidth,
            bottomPadding);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        if (drawTitle) {
            drawPanelTitle(context, panel);
        }
        return panel;
    }

    protected void drawPanelTitle(GuiGraphics context, UiStyle.PanelBounds panel) {
        // A null panel skips the title.
        if (panel != null) {
            UiStyle.drawScaledCenteredTextWithShadow(context, this.font, this.title,
                panel.x() + (panel.width() / 2), panel.y() + 7, 0xFFF2F2F2, 1.35F);
        }
    }

    protected static Component optionToggleLabel(String key, boolean enabled) {
        // Builds a label such as "<key>: On" in green, or "<key>: Off" in red.
        return Component.translatable(key)
            .append(Component.literal(": "))
            .append(Component.translatable(enabled ? "options.on" : "options.off"))
            .withStyle(style -> style.withColor(enabled ? ENABLED_COLOR : DISABLED_COLOR));
    }

    protected void markInstantApply() {
        // Marks the key "sky" first, then the biome under the player.
        Atmospherics.markInstantApply("sky");
        markInstantApplyInternal();
    }

    protected void markInstantApplyInternal() {
        Minecraft client = Minecraft.getInstance();
        // With no level or no player, only "sky" is marked.
        if (client == null || client.level == null || client.player == null) {
            return;
        }
        // Looks up the biome at the player's block; a biome without a registry key falls back to
        // "minecraft:plains".
        String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
            .unwrapKey()
            .map(key -> key.location().toString())
            .orElse("minecraft:plains");
        Atmospherics.markInstantApply(biomeId);
    }

    protected void renderStatus(GuiGraphics context) {
        // An empty status draws nothing; otherwise a dark bar 16 pixels above the bottom spans the
        // content column.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, this.font, status, left + (contentWidth / 2), statusY,
                0xFFFFFFFF);
        }
    }

    protected static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    protected static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
