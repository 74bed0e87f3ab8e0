/*
 * Edits the violet fog color with an HSV picker: a saturation/value square, a vertical hue strip,
 * three RGB text fields and copy/paste buttons. The hue, saturation and value floats are the
 * working state. Mouse drags, field edits, paste and reset all change them, then write the packed
 * RGB into the shared config with dirty and instant-apply marks, so the fog updates while the
 * screen is open. Fields and HSV are synced both ways, and updatingRgbFields stops the field
 * responders from feeding back. Done saves the config; Exit only returns to the parent screen.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VioletFogColorScreen extends AbstractConfigScreen {
	/**
	 * Fetched once when the screen is built; every edit writes straight into its violetFogColor.
	 */
	private final FogConfig config = AtmosphericsClient.getConfig();

	private EditBox redField;
	private EditBox greenField;
	private EditBox blueField;
	private Button copyColorButton;
	private Button pasteColorButton;

	/**
	 * Layout set in init and read by the hit tests, the drag-to-value mapping and all drawing, so
	 * they must agree.
	 */
	private int pickerX;
	private int pickerY;
	private int pickerSize;
	private int hueX;
	private int hueY;
	private int hueW;
	private int hueH;

	/**
	 * The drag handlers keep each of these in 0..1; they are converted to RGB on demand rather
	 * than cached.
	 */
	private float hue;
	private float saturation;
	private float value;
	/**
	 * Set while code writes the RGB fields itself, so their responders do not re-derive HSV from
	 * half-updated text.
	 */
	private boolean updatingRgbFields;

	private boolean draggingSv;
	private boolean draggingHue;
	/**
	 * While true, render draws only the picker and hides every widget.
	 */
	private boolean hideUiWhileSliderDrag;

	public VioletFogColorScreen(Screen parent) {
		super(parent, Component.translatable("screen.ambientfog.extra.violet_fog_color.title"));
	}

	@Override
	protected void init() {
		// init runs again on resize. Nulling the fields makes syncRgbFieldsFromHsv skip until they
		// are rebuilt below.
		clearWidgets();
		redField = null;
		greenField = null;
		blueField = null;
		copyColorButton = null;
		pasteColorButton = null;

		contentWidth = 330;
		left = (width - contentWidth) / 2;

		// Example: height 300 gives available 120 and pickerSize 120; height 400 is capped at 130;
		// height 240 floors at 84.
		int available = Math.max(84, height - 180);
		pickerSize = Math.max(84, Math.min(130, available));
		int fixed = 58;
		int total = fixed + pickerSize;
		// Centers the picker and buttons vertically, but never closer than 12 pixels to the top.
		int y = Math.max(12, (height - total) / 2);

		pickerX = left;
		pickerY = y;
		hueX = pickerX + pickerSize + 8;
		hueY = pickerY;
		hueW = 16;
		hueH = pickerSize;

		y += pickerSize + 8;
		// With contentWidth 330, half is (330 - 6) / 2 = 162, so the two buttons and the 6-pixel
		// gap fill the row.
		int half = (contentWidth - 6) / 2;
		addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> reset())
			.pos(left, y).size(half, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
			save(true);
			Minecraft.getInstance().setScreen(parent);
		}).pos(left + half + 6, y).size(half, 20).build());

		y += 24;
		addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
			.pos(left, y).size(contentWidth, 20).build());

		// The info panel starts right of the hue strip. Example: pickerSize 130 puts panelX at
		// left + 166, panelW = max(110, 164) = 164, and fieldW = min(42, (164 - 56) / 3) = 36.
		int panelX = hueX + hueW + 12;
		int panelW = Math.max(110, left + contentWidth - panelX);
		int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
		int gap = 6;
		int fieldY = pickerY + 22;
		int rgbFieldOffsetX = -9;
		redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
		// Three characters fit 0..255; parseRgbOrFallback still clamps anything larger.
		redField.setMaxLength(3);
		addRenderableWidget(redField);
		greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("G"));
		greenField.setMaxLength(3);
		addRenderableWidget(greenField);
		blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("B"));
		blueField.setMaxLength(3);
		addRenderableWidget(blueField);
		// EditBox responders also fire on programmatic setValue, which is why
		// applyRgbFieldsToPicker checks updatingRgbFields.
		redField.setResponder(v -> applyRgbFieldsToPicker());
		greenField.setResponder(v -> applyRgbFieldsToPicker());
		blueField.setResponder(v -> applyRgbFieldsToPicker());

		int smallBtnW = 18;
		int smallBtnH = 12;
		int smallBtnGap = 4;
		int btnY = pickerY + 38 - (smallBtnH / 2) + 3;
		// Right-aligns the copy and paste buttons, 18 pixels in from the panel's right edge.
		int btnX = panelX + panelW - (smallBtnW * 2 + smallBtnGap + 18);
		copyColorButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard())
			.pos(btnX, btnY).size(smallBtnW, smallBtnH).build());
		pasteColorButton = addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard())
			.pos(btnX + smallBtnW + smallBtnGap, btnY).size(smallBtnW, smallBtnH).build());

		// Runs last because syncing needs the RGB fields to exist.
		fillFromConfig();
	}

	private void fillFromConfig() {
		// Masks to the low 24 bits, so any high byte in the stored int is ignored.
		float[] hsv = ColorPickerComponent.rgbToHsv(config.violetFogColor & 0xFFFFFF);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		syncRgbFieldsFromHsv();
	}

	private void reset() {
		// Restores the preset's value into the live config and marks it dirty, but does not write
		// to disk.
		config.violetFogColor = FogConfigManager.sourcePresetSnapshot().violetFogColor;
		fillFromConfig();
		markDirty();
		markInstantApply();
		status = Component.translatable("screen.ambientfog.status.reset_param");
	}

	private void save(boolean persist) {
		// Persisting flushes dirty state and saves the whole config; otherwise it only marks it
		// dirty.
		config.violetFogColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		if (persist) {
			flushDirty();
			AtmosphericsClient.saveConfig();
		} else {
			markDirty();
		}
		markInstantApply();
		status = Component.translatable("screen.ambientfog.status.color_selected");
	}

	@Override
	public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
		// The first update runs on the click itself, so a plain click without dragging still picks
		// a color.
		if (button == 0 && insideSv(mouseX, mouseY)) {
			hideUiWhileSliderDrag = true;
			draggingSv = true;
			draggingHue = false;
			setDragging(true);
			updateSv(mouseX, mouseY);
			return true;
		}
		if (button == 0 && insideHue(mouseX, mouseY)) {
			hideUiWhileSliderDrag = true;
			draggingHue = true;
			draggingSv = false;
			setDragging(true);
			updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (draggingSv) {
			updateSv(mouseX, mouseY);
			return true;
		}
		if (draggingHue) {
			updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
		// Captured before the flags are cleared, so a release that ends a picker drag is still
		// reported as handled.
		boolean was = draggingSv || draggingHue;
		if (button == 0) {
			draggingSv = false;
			draggingHue = false;
			hideUiWhileSliderDrag = false;
			setDragging(false);
			// Runs on every left release, whether or not a picker drag was active.
			flushDirty();
		}
		return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
	}

	private void updateSv(double mouseX, double mouseY) {
		// Clamping to the last pixel makes the edges map exactly to 0 and 1. Example: pickerSize
		// 130 and mouseX at pickerX + 129 gives saturation 129 / 129 = 1.
		double sx = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
		double sy = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
		saturation = (float) ((sx - pickerX) / (pickerSize - 1));
		// Value is inverted, so the top row is brightest and the bottom row is black.
		value = 1.0F - (float) ((sy - pickerY) / (pickerSize - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	private void updateHue(double mouseY) {
		double hy = clamp(mouseY, hueY, hueY + hueH - 1);
		// Top of the strip is hue 0 and the bottom is 1, matching the strip drawn in
		// drawColorPicker.
		hue = (float) ((hy - hueY) / (hueH - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	private void syncRgbFieldsFromHsv() {
		if (redField == null || greenField == null || blueField == null) {
			return;
		}
		int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		updatingRgbFields = true;
		redField.setValue(Integer.toString(r));
		greenField.setValue(Integer.toString(g));
		blueField.setValue(Integer.toString(b));
		updatingRgbFields = false;
	}

	private void applyRgbFieldsToPicker() {
		if (updatingRgbFields || redField == null || greenField == null || blueField == null) {
			return;
		}
		int current = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		// Unparseable text keeps the current channel. For example, clearing the red field while
		// typing leaves red unchanged. The field text is not rewritten here.
		int r = parseRgbOrFallback(redField.getValue(), (current >> 16) & 0xFF);
		int g = parseRgbOrFallback(greenField.getValue(), (current >> 8) & 0xFF);
		int b = parseRgbOrFallback(blueField.getValue(), current & 0xFF);
		float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		applyLiveColorPreview();
	}

	private void applyLiveColorPreview() {
		config.violetFogColor = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		markDirty();
		markInstantApply();
		status = Component.translatable("screen.ambientfog.status.color_selected");
	}

	private int parseRgbOrFallback(String text, int fallback) {
		try {
			// "300" becomes 255, "-5" becomes 0, and "" or "abc" make parseInt throw, which
			// returns the fallback.
			int parsed = Integer.parseInt(text == null ? "" : text.trim());
			return parsed < 0 ? 0 : Math.min(parsed, 255);
		} catch (Exception ex) {
			return fallback;
		}
	}

	private boolean insideSv(double x, double y) {
		// A half-open range, so the far edge pixel outside the square does not start a drag.
		return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
	}

	private boolean insideHue(double x, double y) {
		return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Visibility is refreshed each frame from hideUiWhileSliderDrag, so widgets reappear on
		// the first frame after release.
		updateWidgetVisibility();
		// During a drag the panel, widgets, tooltips and status are all skipped, leaving only the
		// picker on screen.
		if (hideUiWhileSliderDrag) {
			drawColorPicker(context);
			return;
		}

		// The background panel is drawn first so the picker, preview and widgets appear on top of
		// it.
		UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);
		drawColorPicker(context);
		drawColorPreviewPanel(context);
		super.render(context, mouseX, mouseY, delta);
		UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
		UiStyle.drawPanelHeader(context, font, panel, title, Component.translatable("screen.ambientfog.extra.violet_fog_color.subtitle"));
		if (copyColorButton != null && copyColorButton.isMouseOver(mouseX, mouseY)) {
			context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
		}
		if (pasteColorButton != null && pasteColorButton.isMouseOver(mouseX, mouseY)) {
			context.renderTooltip(font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
		}
		// Shows a dark strip with the last status message near the bottom of the screen.
		if (!status.getString().isEmpty()) {
			int statusY = height - 16;
			context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
			UiStyle.drawCenteredTextWithShadow(context, font, status, left + (contentWidth / 2), statusY, 0xFFFFFFFF);
		}
	}

	private void drawColorPreviewPanel(GuiGraphics context) {
		int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		int preview = 0xFF000000 | rgb;
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		int panelX = hueX + hueW + 12;
		int panelY = pickerY;
		int panelW = Math.max(110, left + contentWidth - panelX);
		UiStyle.drawPanel(context, panelX, panelY, panelW, pickerSize);
		UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 0xFFFFFF)), panelX + 6, panelY + 6, 0xFFE0E0E0);
		UiStyle.drawTextWithShadow(context, font, Component.translatable("screen.ambientfog.rgb_value", r, g, b), panelX + 6, panelY + 38, 0xFFE0E0E0);
		// Fills the swatch opaque, then draws a one-pixel black border along each edge.
		context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 74, preview);
		context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 57, 0xFF000000);
		context.fill(panelX + 4, panelY + 73, panelX + panelW - 4, panelY + 74, 0xFF000000);
		context.fill(panelX + 4, panelY + 56, panelX + 5, panelY + 74, 0xFF000000);
		context.fill(panelX + panelW - 5, panelY + 56, panelX + panelW - 4, panelY + 74, 0xFF000000);
	}

	private void updateWidgetVisibility() {
		for (GuiEventListener child : children()) {
			if (child instanceof AbstractWidget widget) {
				// Applies to every child widget, including the RGB fields and the copy and paste
				// buttons.
				widget.visible = !hideUiWhileSliderDrag;
			}
		}
	}

	private void drawColorPicker(GuiGraphics context) {
		int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0F, 1.0F);
		context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
		// The base is the pure hue. A white layer fades from opaque at x = 0 to clear at the
		// right, then black rises from clear at the top to opaque at the bottom, so saturation
		// grows rightward and value falls downward.
		context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueColor);
		for (int x = 0; x < pickerSize; x++) {
			int alpha = (int) Math.round((1.0 - (double) x / (pickerSize - 1)) * 255.0);
			context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, (alpha << 24) | 0xFFFFFF);
		}
		for (int y = 0; y < pickerSize; y++) {
			int alpha = (int) Math.round(((double) y / (pickerSize - 1)) * 255.0);
			context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, alpha << 24);
		}

		context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
		for (int y = 0; y < hueH; y++) {
			// Uses the same y / (hueH - 1) mapping as updateHue, so the marker sits on the color
			// that was picked.
			float currentHue = (float) y / (hueH - 1);
			int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(currentHue, 1.0F, 1.0F);
			context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, line);
		}

		// The markers invert the updateSv mapping, placing the crosshair at the current saturation
		// and value.
		int sx = pickerX + Math.round(saturation * (pickerSize - 1));
		int sy = pickerY + Math.round((1.0F - value) * (pickerSize - 1));
		context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
		context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);
		int hy = hueY + Math.round(hue * (hueH - 1));
		context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
	}

	private void copyCurrentColorToClipboard() {
		int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		// Locale.ROOT keeps hex formatting independent of the user's locale. Example: 255, 128, 0
		// becomes "#FF8000".
		String hex = String.format(Locale.ROOT, "#%02X%02X%02X",
			(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			client.keyboardHandler.setClipboard(hex);
			status = Component.translatable("screen.ambientfog.status.copied");
		}
	}

	private void pasteColorFromClipboard() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}
		String text = client.keyboardHandler.getClipboard();
		Integer rgb = ColorPickerComponent.parseColorText(text);
		// Text that parseColorText rejects leaves the color unchanged and only shows an error
		// status.
		if (rgb == null) {
			status = Component.translatable("screen.ambientfog.status.invalid_color");
			return;
		}
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// All three fields are written under the guard and then applied once, so HSV is derived
		// from the full pasted color rather than after each channel.
		updatingRgbFields = true;
		redField.setValue(Integer.toString(r));
		greenField.setValue(Integer.toString(g));
		blueField.setValue(Integer.toString(b));
		updatingRgbFields = false;
		applyRgbFieldsToPicker();
		// Replaces the "color selected" status that applyRgbFieldsToPicker just set.
		status = Component.translatable("screen.ambientfog.status.pasted");
	}
}
