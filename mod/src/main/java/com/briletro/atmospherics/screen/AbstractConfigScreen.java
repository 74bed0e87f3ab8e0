/*
 * Shared base for the settings screens, holding layout constants and helpers, the parent to return
 * to, and a dirty flag that delays saving. Subclasses call markDirty when they change the config,
 * which takes an undo snapshot. flushDirty then saves once, on a left mouse release or on close.
 * Ctrl+Z outside a text field undoes the last change and rebuilds the widgets. It also provides
 * panel rendering, status text and instant-apply requests for the sky and for the player's current
 * biome.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public abstract class AbstractConfigScreen extends AtmosphericsScreen {
	protected static final int BUTTON_HEIGHT = 20;
	protected static final int ROW_GAP = 24;
	protected static final int WIDGET_GAP = 6;
	protected static final int ENABLED_COLOR = 0x55FF55;
	protected static final int DISABLED_COLOR = 0xFF5555;

	/**
	 * Set once in the constructor and reopened by onClose.
	 */
	protected final Screen parent;

	protected int contentWidth;

	protected int left;

	/**
	 * True between markDirty and the next flushDirty; a successful undo clears it without saving.
	 */
	protected boolean dirty;

	/**
	 * Starts true and is set back to true by rebuildWidgets; atmospherics$mouseReleased clears it.
	 */
	private boolean firstRelease = true;

	protected Component status = Component.empty();

	protected AbstractConfigScreen(Screen parent, Component title) {
		super(title);
		this.parent = parent;
	}

	@Override
	public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
		UiStyle.drawScreenBackdrop(context, this.width, this.height);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Saves before leaving. With a null parent the screen closes back to the game.
		flushDirty();
		openScreen(parent);
	}

	@Override
	public boolean atmospherics$keyPressed(int keyCode) {
		// The text-input check leaves Ctrl+Z to a focused text field.
		if (keyCode == GLFW.GLFW_KEY_Z && AtmosphericsClient.isCtrlKeyDown()
				&& !AtmosphericsClient.isTextInputFocused(getFocused())) {
			if (AtmosphericsClient.undoLastConfigChange()) {
				// The config already holds the undone state, so the pending save is dropped and
				// init rebuilds the widgets from the restored values.
				dirty = false;
				clearWidgets();
				init();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
		if (button == 0) {
			// The flush runs before the first-release check, so even a swallowed release saves
			// pending changes.
			flushDirty();
			if (firstRelease) {
				/*
				 * Swallow the first left-button release after the widgets were
				 * (re)built.
				 */
				firstRelease = false;
				return true;
			}
		}
		return false;
	}

	/** Mark that the config has unsaved bookkeeping changes. */
	protected void markDirty() {
		// The snapshot is requested before the flag is set, so the undo state holds the config as
		// it was before the change.
		AtmosphericsClient.captureUndoSnapshotIfNeeded();
		dirty = true;
	}

	/**
	 * Persist bookkeeping changes when the user finishes dragging. Override
	 * {@link #onFlushDirty()} to do extra work once configs have been saved.
	 */
	protected void flushDirty() {
		if (dirty) {
			AtmosphericsClient.saveConfig();
			dirty = false;
			// Runs only after an actual save, and after dirty has been cleared.
			onFlushDirty();
		}
	}

	protected void onFlushDirty() {
	}

	/** Compute {@link #left} from the desired content width, centred on screen. */
	protected void initLayout(int contentWidth) {
		this.contentWidth = contentWidth;
		this.left = (this.width - contentWidth) / 2;
	}

	protected int startY() {
		// Never places content higher than 42 pixels from the top, whatever the tab anchor
		// returns.
		return Math.max(42, UiStyle.mainTabsAnchorY(this.height));
	}

	protected int startY(int minimumTop) {
		return Math.max(minimumTop, UiStyle.mainTabsAnchorY(this.height));
	}

	protected int centeredStartY(int contentHeight, int minimumTop) {
		// With a 200-tall window and 120 pixels of content, (200 - 120) / 2 = 40, raised to
		// minimumTop if that is larger.
		return Math.max(minimumTop, (this.height - contentHeight) / 2);
	}

	protected int halfWidth() {
		// Two halves plus one gap fill the width: with 300, each half is (300 - 6) / 2 = 147, and
		// addHalfButton puts the right half at left + 153.
		return (this.contentWidth - WIDGET_GAP) / 2;
	}

	protected int thirdWidth() {
		// A 300-wide column gives (300 - 12) / 3 = 96; integer division can leave a pixel or two
		// unused.
		return (this.contentWidth - WIDGET_GAP * 2) / 3;
	}

	protected Button addButton(Component message, Button.OnPress onPress, int x, int y, int width) {
		return this.addRenderableWidget(Button.builder(message, onPress)
				.pos(x, y)
				.size(width, BUTTON_HEIGHT)
				.build());
	}

	protected Button addRowButton(Component message, Button.OnPress onPress, int y) {
		return addButton(message, onPress, left, y, contentWidth);
	}

	protected Button addHalfButton(Component message, Button.OnPress onPress, int y, boolean rightSide) {
		int half = halfWidth();
		int x = rightSide ? this.left + half + WIDGET_GAP : this.left;
		return addButton(message, onPress, x, y, half);
	}

	protected Button addCenteredButton(Component message, Button.OnPress onPress, int y, int horizontalInset) {
		int inset = Math.max(0, horizontalInset);
		// A negative inset counts as zero, and the width never drops below 20, even when the
		// insets exceed the column.
		return addButton(message, onPress, this.left + inset, y, Math.max(20, this.contentWidth - inset * 2));
	}

	protected Button addExitButton(int y) {
		return addRowButton(Component.translatable("screen.ambientfog.exit"), b -> this.onClose(), y);
	}

	protected void openScreen(Screen screen) {
		Minecraft.getInstance().setScreen(screen);
	}

	protected void rebuildWidgets() {
		// Resetting firstRelease makes the next left release after the rebuild get swallowed.
		this.firstRelease = true;
		this.clearWidgets();
		this.init();
	}

	protected UiStyle.PanelBounds renderPanelScreen(GuiGraphics context, int mouseX, int mouseY, float delta,
													int horizontalPadding, int minimumWidth, int bottomPadding) {
		return renderPanelScreen(context, mouseX, mouseY, delta, horizontalPadding, minimumWidth, bottomPadding, true);
	}

	protected UiStyle.PanelBounds renderPanelScreen(GuiGraphics context, int mouseX, int mouseY, float delta,
													int horizontalPadding, int minimumWidth, int bottomPadding,
													boolean drawTitle) {
		// super.render runs before the panel, so the panel and the highlights are drawn after the
		// widgets.
		super.render(context, mouseX, mouseY, delta);
		UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), horizontalPadding, minimumWidth, bottomPadding);
		UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
		if (drawTitle) drawPanelTitle(context, panel);
		return panel;
	}

	protected void drawPanelTitle(GuiGraphics context, UiStyle.PanelBounds panel) {
		// Nothing is drawn without panel bounds.
		if (panel == null) return;
		UiStyle.drawScaledCenteredTextWithShadow(context, this.font, this.title,
				panel.x() + panel.width() / 2, panel.y() + 7, 0xFFF2F2F2, 1.35f);
	}

	protected static Component optionToggleLabel(String key, boolean enabled) {
		return Component.translatable(key)
				.append(Component.literal(": "))
				.append(Component.translatable(enabled ? "options.on" : "options.off"))
				.withStyle(style -> style.withColor(enabled ? ENABLED_COLOR : DISABLED_COLOR));
	}

	protected void markInstantApply() {
		// Requests an instant apply for the sky key, then for the biome at the player's position.
		AtmosphericsClient.markInstantApply("sky");
		markInstantApplyInternal();
	}

	protected void markInstantApplyInternal() {
		Minecraft client = Minecraft.getInstance();
		// Skipped while there is no level or no player.
		if (client != null && client.level != null && client.player != null) {
			// A biome holder without a registry key falls back to the plains id.
			String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
					.unwrapKey()
					.map(key -> key.location().toString())
					.orElse("minecraft:plains");
			AtmosphericsClient.markInstantApply(biomeId);
		}
	}

	protected void renderStatus(GuiGraphics context) {
		// An empty status draws nothing; otherwise a dark strip 16 pixels above the bottom holds
		// the centred text.
		if (!status.getString().isEmpty()) {
			int statusY = this.height - 16;
			context.fill(this.left, statusY - 2, this.left + this.contentWidth, statusY + 10, 0xAA000000);
			UiStyle.drawCenteredTextWithShadow(context, this.font, status,
					this.left + this.contentWidth / 2, statusY, 0xFFFFFFFF);
		}
	}

	protected static int clamp(int value, int min, int max) {
		// Returns min for values below it, otherwise the smaller of value and max: clamp(250, 0,
		// 200) gives 200.
		return value < min ? min : Math.min(value, max);
	}

	protected static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}
}
