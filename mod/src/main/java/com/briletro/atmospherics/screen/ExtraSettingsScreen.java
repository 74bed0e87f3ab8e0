/*
 * Builds a settings screen for editing ten sunset and sunrise time windows and five colors, all
 * held in the live FogConfig from AtmosphericsClient. init works out every layout value from the
 * screen size and then rebuilds the widgets, so the draw and hit-test methods read only values
 * that init has set. Text fields send their text to commitTimeField when the user presses Enter or
 * the field loses focus; that method clamps the value, sanitizes the window and refreshes all
 * fields. Dragging in a color picker writes each new RGB value into the config right away, but the
 * file is saved only when the drag ends, through the dirty flag and flushDirty. Undo, reset and
 * save each rebuild the fields or save the config through AtmosphericsClient.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ExtraSettingsScreen extends Screen {
	private final Screen parent;
	private final FogConfig config;
	/**
	 * Filled in pairs by init, sunset first and then sunrise. drawCards relies on this order: an
	 * even index means the sunset card and an odd index the sunrise card.
	 */
	private final List<TimeRangeEditor> timeEditors = new ArrayList<>();
	/**
	 * The order is fog, sky, clouds, haze, twilight. resetColorColumns matches its defaults array
	 * to the columns by index, so the two orders must stay in step.
	 */
	private final List<ColorColumn> colorColumns = new ArrayList<>();
	private static final int PANEL_WIDTH = 692;
	private static final int COMPACT_SCREEN_WIDTH = 520;
	private static final int COMPACT_SCREEN_HEIGHT = 440;
	/**
	 * The layout fields from here down are recomputed on every init call. They are only valid
	 * after init has run.
	 */
	private int left;
	private int contentWidth;
	private int cardsY;
	private int cardWidth;
	private int cardHeight;
	private int colorsTitleY;
	private int colorsPickerWidth;
	private int colorsPickerHeight;
	private int colorsPickerY;
	private int colorsHueHeight;
	private int colorsHueGap;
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
	private int rowInputHeight;
	private int rangeLabelHeight;
	private int rowGap;
	private int buttonHeight;
	private int buttonGap;
	private int actionRowWidth;
	/**
	 * While this is true, commitTimeField returns at once, so a commit fired while syncTimeFields
	 * writes into the fields is ignored.
	 */
	private boolean updatingTimeFields;
	/**
	 * Set by markDirty. Cleared by flushDirty after a save, or by a successful undo in keyPressed.
	 */
	private boolean dirty;
	private Component status = Component.empty();
	/**
	 * A System.nanoTime deadline three seconds after the last setStatus call.
	 */
	private long statusHideAtNanos;
	/**
	 * Set for the length of a picker drag. While it is non-null, the normal render draws only this
	 * column's label and picker.
	 */
	private ColorColumn activeColorColumn;

	public ExtraSettingsScreen(Screen parent) {
		super(Component.translatable("screen.ambientfog.extra.title"));

		this.parent = parent;
		// The screen edits this config object directly, so every setter and text commit changes
		// the live settings before anything is saved.
		this.config = AtmosphericsClient.getConfig();
	}

	@Override
	protected void init() {
		// init can run more than once, after a resize and from the undo path in keyPressed.
		// Clearing first stops editors, columns and widgets from piling up.
		this.clearWidgets();
		this.timeEditors.clear();
		this.colorColumns.clear();
		this.activeColorColumn = null;
		// Compact mode starts when either dimension reaches its limit, for example on an 800x400
		// screen because the height is 440 or less.
		this.compactLayout = this.width <= COMPACT_SCREEN_WIDTH || this.height <= COMPACT_SCREEN_HEIGHT;
		this.outerPadding = this.compactLayout ? 8 : 14;
		this.cardGap = this.compactLayout ? 8 : 14;
		this.cardPadding = this.compactLayout ? 10 : 11;
		this.cardHeaderHeight = this.compactLayout ? 22 : 24;
		this.fieldWidth = this.compactLayout ? 40 : 50;
		this.fieldGap = this.compactLayout ? 3 : 4;
		this.rowInputHeight = this.compactLayout ? 18 : 20;
		this.rangeLabelHeight = this.compactLayout ? 9 : 10;
		this.rowHeight = this.rowInputHeight + 10;
		this.rowGap = 0;
		this.buttonHeight = 20;
		this.buttonGap = this.compactLayout ? 4 : 6;
		// Example: width 854 is not compact, so the result is min(692, max(300, 834)) = 692 and
		// left = (854-692)/2 = 81. Width 400 is compact, which gives max(300, 390) = 390.
		this.contentWidth = Math.min(PANEL_WIDTH, Math.max(300, this.width - (this.compactLayout ? 10 : 20)));
		this.left = (this.width - this.contentWidth) / 2;
		this.cardsY = UiStyle.mainMenuTop(this.height) - 28;
		// Two cards side by side inside the padding. Example: (692 - 28 - 14) / 2 = 325.
		this.cardWidth = (this.contentWidth - this.outerPadding * 2 - this.cardGap) / 2;
		this.sunsetCardX = this.left + this.outerPadding;
		this.sunriseCardX = this.sunsetCardX + this.cardWidth + this.cardGap;
		this.actionRowWidth = Math.min(this.compactLayout ? 244 : 308, this.contentWidth - this.outerPadding * 2);
		// The first editor row starts below the card header and its padding. Each later row moves
		// down by rowHeight, which is the input height plus 10.
		int rowY = this.cardsY + this.cardHeaderHeight + this.cardPadding;
		// The suppliers read the config field each time they are called, so windows replaced by
		// resetDefaults or by undo are picked up without rebuilding the editors.
		this.addTimeEditor("screen.ambientfog.extra.time.violet_sunset", this.sunsetCardX, rowY, () -> this.config.violetSunsetTime);
		this.addTimeEditor("screen.ambientfog.extra.time.violet_sunrise", this.sunriseCardX, rowY, () -> this.config.violetSunriseTime);
		rowY += this.rowHeight + this.rowGap;
		this.addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunset", this.sunsetCardX, rowY, () -> this.config.violetFogSunsetTime);
		this.addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunrise", this.sunriseCardX, rowY, () -> this.config.violetFogSunriseTime);
		rowY += this.rowHeight + this.rowGap;
		this.addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunset", this.sunsetCardX, rowY, () -> this.config.violetHazeSunsetTime);
		this.addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunrise", this.sunriseCardX, rowY, () -> this.config.violetHazeSunriseTime);
		rowY += this.rowHeight + this.rowGap;
		this.addTimeEditor("screen.ambientfog.extra.time.twilight_sunset", this.sunsetCardX, rowY, () -> this.config.twilightSunsetTime);
		this.addTimeEditor("screen.ambientfog.extra.time.twilight_sunrise", this.sunriseCardX, rowY, () -> this.config.twilightSunriseTime);
		rowY += this.rowHeight + this.rowGap;
		this.addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunset", this.sunsetCardX, rowY, () -> this.config.twilightCloudSunsetTime);
		this.addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunrise", this.sunriseCardX, rowY, () -> this.config.twilightCloudSunriseTime);
		// Fits the header, padding above and below, and the five rows. Example for the non-compact
		// layout: 24 + 22 + 5*30 + 0 = 196.
		this.cardHeight = this.cardHeaderHeight + this.cardPadding * 2 + 5 * this.rowHeight + 4 * this.rowGap;
		this.colorsTitleY = this.cardsY + this.cardHeight + (this.compactLayout ? 8 : 12);
		this.colorsPickerY = this.colorsTitleY + (this.compactLayout ? 26 : 30);
		this.colorsHueHeight = this.compactLayout ? 6 : 8;
		this.colorsHueGap = 2;
		int columnGap = this.compactLayout ? 8 : 10;
		int sidePadding = this.compactLayout ? 4 : 6;
		int targetWidth = this.cardWidth * 2 + this.cardGap;
		int availableWidth = targetWidth - sidePadding * 2;
		// Five equal columns with four gaps, clamped to 44..130. Example: target 325*2+14 = 664,
		// available 652, (652-40)/5 = 122.
		this.colorsPickerWidth = Math.max(44, Math.min(130, (availableWidth - columnGap * 4) / 5));
		int pickerBottomExtra = this.colorsHueGap + this.colorsHueHeight + (this.compactLayout ? 6 : 9);
		// The vertical space left for a picker square after the hue strip and two button rows,
		// plus a gap and a 4px margin.
		int remainingForPickers = this.height - this.colorsPickerY - pickerBottomExtra - (this.buttonHeight * 2 + this.buttonGap + 4);
		// The square is never taller than it is wide and never shorter than 44. On short screens
		// the 44 minimum wins, even when remainingForPickers is smaller.
		this.colorsPickerHeight = Math.max(44, Math.min(remainingForPickers, this.colorsPickerWidth));
		int columnWidth = this.colorsPickerWidth;
		int actualColorW = columnWidth * 5 + columnGap * 4;
		// Centers the column group under the cards. Example: 122*5 + 40 = 650, so the columns
		// start (664-650)/2 = 7 px to the right of the sunset card.
		int startColX = this.sunsetCardX + (targetWidth - actualColorW) / 2;

		// The last argument is used only by resetColorColumns, for a column with no entry in its
		// defaults array.
		this.addColorColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.fog"),
				startColX, this.colorsPickerY, this.colorsPickerWidth, this.colorsPickerHeight,
				() -> this.config.violetFogColor, value -> this.config.violetFogColor = value, 6892687);
		this.addColorColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.sky"),
				startColX + columnWidth + columnGap, this.colorsPickerY, this.colorsPickerWidth, this.colorsPickerHeight,
				() -> this.config.violetSkyColor, value -> this.config.violetSkyColor = value, 6892687);
		this.addColorColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.clouds"),
				startColX + (columnWidth + columnGap) * 2, this.colorsPickerY, this.colorsPickerWidth, this.colorsPickerHeight,
				() -> this.config.twilightCloudColor, value -> this.config.twilightCloudColor = value, 12552318);
		this.addColorColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.haze"),
				startColX + (columnWidth + columnGap) * 3, this.colorsPickerY, this.colorsPickerWidth, this.colorsPickerHeight,
				() -> this.config.violetHazeColor, value -> this.config.violetHazeColor = value, 6892687);
		this.addColorColumn(Component.translatable("screen.ambientfog.extra.twilight_colors.twilight"),
				startColX + (columnWidth + columnGap) * 4, this.colorsPickerY, this.colorsPickerWidth, this.colorsPickerHeight,
				() -> this.config.twilightColor, value -> this.config.twilightColor = value, 16751360);

		// The action buttons start below the hue strips: one row holds save and reset side by
		// side, and the exit button spans the full row below it.
		int y = this.colorsPickerY + this.colorsPickerHeight + pickerBottomExtra;
		int actionsLeft = this.left + (this.contentWidth - this.actionRowWidth) / 2;
		int actionWidth = (this.actionRowWidth - this.buttonGap) / 2;
		this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.save_apply"), b -> this.save(true))
				.pos(actionsLeft, y).size(actionWidth, this.buttonHeight).build());
		UiButton resetButton = UiButton.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> this
						.resetDefaults())
				.pos(actionsLeft + actionWidth + this.buttonGap, y).size(actionWidth, this.buttonHeight).build();
		resetButton.setPalette(KeiStyle.BTN_RED);
		this.addRenderableWidget(resetButton);
		y += this.buttonHeight + this.buttonGap;
		this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft
						.getInstance().gui.setScreen(this.parent))
				.pos(actionsLeft, y).size(this.actionRowWidth, this.buttonHeight).build());
		// Fills the new fields from the config. commitTimeField only fires on Enter or when focus
		// is lost, so nothing is committed here.
		this.syncTimeFields();
	}

	/**
	 * Places a start and an end field at the right edge of the card and records the label position
	 * at the card's left padding. Both commit lambdas call supplier.get() at commit time rather
	 * than capturing the window once.
	 */
	private void addTimeEditor(String labelKey, int cardX, int rowY, Supplier<DayCycleWindow> supplier) {
		int contentX = cardX + this.cardPadding;
		int controlsWidth = this.fieldWidth * 2 + this.fieldGap;
		// Right-aligns the pair. Example: 50*2 + 4 = 104, so controlsX = cardX + 325 - 11 - 104 =
		// cardX + 210.
		int controlsX = cardX + this.cardWidth - this.cardPadding - controlsWidth;
		// Offsets the input by 5 inside the row, which is 10 taller than the input, so the field
		// is centered vertically.
		int inputY = rowY + 5;
		CommitTextFieldWidget startField = this.<CommitTextFieldWidget>addRenderableWidget(new CommitTextFieldWidget(this.font, controlsX, inputY,
				this.fieldWidth, this.rowInputHeight, Component.empty(),
				value -> this.commitTimeField(supplier.get(), true, value)));
		CommitTextFieldWidget endField = this.<CommitTextFieldWidget>addRenderableWidget(new CommitTextFieldWidget(this.font, controlsX + this.fieldWidth + this.fieldGap, inputY,
				this.fieldWidth, this.rowInputHeight, Component.empty(),
				value -> this.commitTimeField(supplier.get(), false, value)));
		// Five characters is enough for the largest value parseIntClamped accepts, 24000.
		startField.setMaxLength(5);
		endField.setMaxLength(5);
		startField.setTextShadow(false);
		endField.setTextShadow(false);
		// Centers a line of text 8 px high against the input.
		int labelY = inputY + (this.rowInputHeight - 8) / 2;
		// Sits just above the row. drawCards uses it only for the first two editors.
		int rangeLabelY = rowY - this.rangeLabelHeight;
		this.timeEditors.add(new TimeRangeEditor(labelKey, supplier, startField, endField, contentX, labelY, rangeLabelY, rowY));
	}

	/**
	 * The title row is derived from colorsTitleY, and the starting hue, saturation and value are
	 * converted from the config color as it stands now.
	 */
	private void addColorColumn(Component label, int x, int pickerY, int pickerWidth, int pickerHeight, IntSupplier getter,
			IntConsumer setter,
			int defaultColor) {
		ColorColumn column = new ColorColumn(
				label,
				x,
				this.colorsTitleY + (this.compactLayout ? 13 : 16),
				pickerY,
				pickerWidth,
				pickerHeight,
				this.colorsHueHeight,
				this.colorsHueGap,
				setter,
				defaultColor);
		// Only the low 24 bits of the stored color are passed on for conversion.
		float[] hsv = ColorPickerComponent.rgbToHsv(getter.getAsInt() & 16777215);
		column.hue = hsv[0];
		column.saturation = hsv[1];
		column.value = hsv[2];
		this.colorColumns.add(column);
	}

	/**
	 * Writes the default colors through each column's setter and recomputes the HSV state from
	 * them, so the picker markers match the values that were reset.
	 */
	private void resetColorColumns(FogConfig defaults) {
		int[] colors = new int[] {
				defaults.violetFogColor & 16777215,
				defaults.violetSkyColor & 16777215,
				defaults.twilightCloudColor & 16777215,
				defaults.violetHazeColor & 16777215,
				defaults.twilightColor & 16777215
		};

		for (int i = 0; i < this.colorColumns.size(); i++) {
			ColorColumn column = this.colorColumns.get(i);
			// init always builds five columns, so the array covers each of them and defaultColor
			// is not reached here.
			int color = i < colors.length ? colors[i] : column.defaultColor;
			column.setter.accept(color);
			float[] hsv = ColorPickerComponent.rgbToHsv(color);
			column.hue = hsv[0];
			column.saturation = hsv[1];
			column.value = hsv[2];
		}
	}

	/**
	 * Draws the picker in layers: a border, a solid fill in the current hue at full saturation, a
	 * white layer fading out from left to right and a black layer fading in from top to bottom.
	 * Saturation therefore runs across and value runs down. Below it come the hue strip and the
	 * two markers.
	 */
	private void drawColorPicker(GuiGraphicsExtractor context, ColorColumn column) {
		int hueColor = -16777216 | ColorPickerComponent.hsvToRgb(column.hue, 1.0F, 1.0F);
		context.fill(column.pickerX - 1, column.pickerY - 1, column.pickerX + column.pickerWidth + 1,
				column.pickerY + column.pickerHeight + 1, -14803425);
		context.fill(column.pickerX, column.pickerY, column.pickerX + column.pickerWidth,
				column.pickerY + column.pickerHeight,
				hueColor);

		for (int x = 0; x < column.pickerWidth; x++) {
			// Example with width 122: x=0 gives alpha 255, full white, and x=121 gives 0. The
			// width is at least 44, so the divisor is never zero.
			int alpha = (int) Math.round((1.0 - (double) x / (double) (column.pickerWidth - 1)) * 255.0);
			context.fill(column.pickerX + x, column.pickerY, column.pickerX + x + 1, column.pickerY + column.pickerHeight,
					alpha << 24 | 16777215);
		}

		for (int y = 0; y < column.pickerHeight; y++) {
			// Alpha runs from 0 in the top row to 255 in the bottom row, so value is highest at
			// the top.
			int alpha = (int) Math.round((double) y / (double) (column.pickerHeight - 1) * 255.0);
			context.fill(column.pickerX, column.pickerY + y, column.pickerX + column.pickerWidth, column.pickerY + y + 1,
					alpha << 24);
		}

		context.fill(column.hueX - 1, column.hueY - 1, column.hueX + column.hueW + 1,
				column.hueY + column.hueHeight + 1,
				-14803425);

		for (int x = 0; x < column.hueW; x++) {
			// Maps each pixel column to a hue from 0 at the left edge to 1 at the right edge.
			float currentHue = (float) x / (float) (column.hueW - 1);
			context.fill(column.hueX + x, column.hueY, column.hueX + x + 1, column.hueY + column.hueHeight,
					-16777216 | ColorPickerComponent.hsvToRgb(currentHue, 1.0F, 1.0F));
		}

		// The inverse of updateColorSv. Example: saturation 0.5 with width 122 gives round(60.5) =
		// 61 px in from pickerX.
		int sx = column.pickerX + Math.round(column.saturation * (column.pickerWidth - 1));
		int sy = column.pickerY + Math.round((1.0F - column.value) * (column.pickerHeight - 1));
		context.verticalLine(sx, sy - 4, sy + 4, -1);
		context.horizontalLine(sx - 4, sx + 4, sy, -1);
		int hx = column.hueX + Math.round(column.hue * (column.hueW - 1));
		context.verticalLine(hx, column.hueY - 2, column.hueY + column.hueHeight + 1, -1);
	}

	/**
	 * Clamps the pointer into the square so that dragging outside pins the color at the edge. It
	 * then maps the position to saturation and value in 0..1 and pushes the color live.
	 */
	private void updateColorSv(ColorColumn column, double mouseX, double mouseY) {
		double sx = clamp(mouseX, column.pickerX, (double) (column.pickerX + column.pickerWidth - 1));
		double sy = clamp(mouseY, column.pickerY, (double) (column.pickerY + column.pickerHeight - 1));
		// Example: pickerX 100 and width 122, with the pointer at 160.5, gives 60.5/121 = 0.5. A
		// pointer left of the square clamps to 100 and gives 0.
		column.saturation = (float) ((sx - column.pickerX) / (double) (column.pickerWidth - 1));
		column.value = 1.0F - (float) ((sy - column.pickerY) / (double) (column.pickerHeight - 1));
		this.applyLiveColorPreview(column);
	}

	private void updateColorHue(ColorColumn column, double mouseX) {
		double hx = clamp(mouseX, column.hueX, (double) (column.hueX + column.hueW - 1));
		column.hue = (float) ((hx - column.hueX) / (double) (column.hueW - 1));
		this.applyLiveColorPreview(column);
	}

	/**
	 * Called on every drag step. It writes the RGB value into the config, captures undo and sets
	 * dirty through markDirty, and refreshes the live effect. The file save is left to the release
	 * in mouseReleased.
	 */
	private void applyLiveColorPreview(ColorColumn column) {
		column.setter.accept(ColorPickerComponent.hsvToRgb(column.hue, column.saturation, column.value));
		this.markDirty();
		this.markInstantApply();
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Half-open bounds. The last pixel inside is the same as the upper limit that updateColorSv
	 * clamps to.
	 */
	private boolean insideColorPicker(ColorColumn column, double x, double y) {
		return x >= column.pickerX && x < column.pickerX + column.pickerWidth && y >= column.pickerY
				&& y < column.pickerY + column.pickerHeight;
	}

	private boolean insideHueStrip(ColorColumn column, double x, double y) {
		return x >= column.hueX && x < column.hueX + column.hueW && y >= column.hueY
				&& y < column.hueY + column.hueHeight;
	}

	/**
	 * Draws both card panels, then the row background and label for each editor.
	 */
	private void drawCards(GuiGraphicsExtractor context) {
		this.drawCard(context, this.sunsetCardX, Component.translatable("screen.ambientfog.live.day_phase.sunset"));
		this.drawCard(context, this.sunriseCardX, Component.translatable("screen.ambientfog.live.day_phase.sunrise"));

		for (int i = 0; i < this.timeEditors.size(); i++) {
			TimeRangeEditor editor = this.timeEditors.get(i);
			int cardX = i % 2 == 0 ? this.sunsetCardX : this.sunriseCardX;
			UiStyle.drawRowBackground(context, cardX + 1, editor.rowY, this.cardWidth - 2, this.rowHeight);
			UiStyle.drawText(context, this.font, Component.translatable(editor.labelKey), editor.labelX, editor.labelY, -1);
			// Start and end headers appear only above the top row pair. They are centered over
			// each field.
			if (i < 2) {
				UiStyle.drawCenteredText(context, this.font,
						Component.translatable("screen.ambientfog.extra.time.range.start"),
						editor.startField.getX() + editor.startField.getWidth() / 2, editor.rangeLabelY, -4671304);
				UiStyle.drawCenteredText(context, this.font,
						Component.translatable("screen.ambientfog.extra.time.range.end"),
						editor.endField.getX() + editor.endField.getWidth() / 2, editor.rangeLabelY, -4671304);
			}
		}
	}

	private void drawCard(GuiGraphicsExtractor context, int x, Component title) {
		UiStyle.drawPanel(context, x, this.cardsY, this.cardWidth, this.cardHeight);
		int centerX = x + this.cardWidth / 2;
		UiStyle.drawScaledCenteredTextWithShadow(context, this.font, UiStyle.withTenFont(title), centerX,
				this.cardsY + (this.compactLayout ? 4 : 7), -855310, 1.35F);
	}

	/**
	 * Copies each time window from the preset snapshot, including windows this screen has no field
	 * for, and falls back to fixed windows where the snapshot has none. It then resets the colors,
	 * refreshes the fields and saves whether or not anything was dirty.
	 */
	private void resetDefaults() {
		FogConfig defaults = FogConfigManager.sourcePresetSnapshot();
		this.config.fogTime = this.copyWindow(defaults.fogTime, 0, 24000);
		this.config.nightFogTime = this.copyWindow(defaults.nightFogTime, 11700, 24000);
		this.config.hazeTime = this.copyWindow(defaults.hazeTime, 0, 24000);
		this.config.nightHazeTime = this.copyWindow(defaults.nightHazeTime, 11700, 23100);
		this.config.skyTime = this.copyWindow(defaults.skyTime, 0, 24000);
		this.config.violetSunsetTime = this.copyWindow(defaults.violetSunsetTime, 11000, 15500);
		this.config.violetSunriseTime = this.copyWindow(defaults.violetSunriseTime, 22000, 24000);
		this.config.violetFogSunsetTime = this.copyWindow(defaults.violetFogSunsetTime, 11000, 15500);
		this.config.violetFogSunriseTime = this.copyWindow(defaults.violetFogSunriseTime, 22000, 24000);
		this.config.violetHazeSunsetTime = this.copyWindow(defaults.violetHazeSunsetTime, 11000, 15500);
		this.config.violetHazeSunriseTime = this.copyWindow(defaults.violetHazeSunriseTime, 22000, 24000);
		this.config.twilightSunsetTime = this.copyWindow(defaults.twilightSunsetTime, 11500, 13600);
		this.config.twilightSunriseTime = this.copyWindow(defaults.twilightSunriseTime, 22750, 1000);
		this.config.twilightCloudSunsetTime = this.copyWindow(defaults.twilightCloudSunsetTime, 11500, 13600);
		this.config.twilightCloudSunriseTime = this.copyWindow(defaults.twilightCloudSunriseTime, 22750, 1000);
		this.resetColorColumns(defaults);
		this.syncTimeFields();
		this.flushDirty();
		AtmosphericsClient.saveConfig();
		this.markInstantApply();
		this.setStatus(Component.translatable("screen.ambientfog.status.reset_global"));
	}

	/**
	 * A null source gets a new window built from the fallback start and end.
	 */
	private DayCycleWindow copyWindow(DayCycleWindow source, int fallbackStart, int fallbackEnd) {
		return source == null ? new DayCycleWindow(fallbackStart, fallbackEnd) : source.copy();
	}

	/**
	 * Sanitizes each window and writes its values back into the fields, so the fields always show
	 * the stored, corrected values. Null windows are skipped.
	 */
	private void syncTimeFields() {
		this.updatingTimeFields = true;

		for (TimeRangeEditor editor : this.timeEditors) {
			DayCycleWindow window = editor.supplier.get();
			if (window == null) {
				continue;
			}

			window.sanitize();
			editor.startField.setValue(Integer.toString(window.start));
			editor.endField.setValue(Integer.toString(window.end));
		}

		this.updatingTimeFields = false;
	}

	/**
	 * Example: typing "30000" in a start field stores 24000, and "abc" keeps the current value.
	 * The window is then sanitized and marked dirty, the live effect is refreshed and the fields
	 * are rewritten so they show any correction. Nothing is written to disk here.
	 */
	private void commitTimeField(DayCycleWindow window, boolean startField, String value) {
		if (this.updatingTimeFields || window == null) {
			return;
		}

		int current = startField ? window.start : window.end;
		// The current value is the fallback, so text that does not parse leaves the window
		// unchanged.
		int parsed = this.parseIntClamped(value, current, 0, 24000);
		if (startField) {
			window.start = parsed;
		} else {
			window.end = parsed;
		}

		window.sanitize();
		this.markDirty();
		this.markInstantApply();
		this.syncTimeFields();
		this.setStatus(Component.translatable("screen.ambientfog.status.saved", "time"));
	}

	/**
	 * The shown code calls this only with true. That path saves pending changes through flushDirty
	 * and then saves again unconditionally.
	 */
	private void save(boolean persist) {
		if (persist) {
			this.flushDirty();
			AtmosphericsClient.saveConfig();
		} else {
			this.markDirty();
		}

		this.markInstantApply();
		this.setStatus(Component.translatable("screen.ambientfog.status.saved", "time"));
	}

	/**
	 * Always flags "sky". When a world and player exist, it also flags the biome at the player's
	 * position, using "minecraft:plains" when the biome has no key.
	 */
	private void markInstantApply() {
		AtmosphericsClient.markInstantApply("sky");
		Minecraft client = Minecraft.getInstance();
		if (client != null && client.level != null && client.player != null) {
			String biomeId = client.level.getBiome(BlockPos.containing(
							client.player.getX(), client.player.getY(), client.player.getZ()))
					.unwrapKey()
					.map(key -> key.identifier().toString())
					.orElse("minecraft:plains");
			AtmosphericsClient.markInstantApply(biomeId);
		}
	}

	/**
	 * Catching Exception covers bad number text, and also a null s, because trim throws on null.
	 */
	private int parseIntClamped(String s, int fallback, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * A null text becomes empty, and the status deadline is reset to three seconds from now.
	 */
	private void setStatus(Component text) {
		this.status = text == null ? Component.empty() : text;
		this.statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		// During a picker drag, only the dragged picker is drawn, and the cards, widgets and
		// highlights are skipped. extractBackground also returns early in this state.
		if (this.isColorPickerDragging()) {
			for (ColorColumn column : this.colorColumns) {
				if (column.draggingSv || column.draggingHue) {
					this.drawColorPicker(context, column);
				}
			}
			return;
		}

		this.drawCards(context);
		// The colors panel starts a few pixels above the title and ends 3 px below the bottom of
		// the hue strips.
		int colorsPanelY = this.colorsTitleY - (this.compactLayout ? 3 : 5);
		int targetWidth = this.cardWidth * 2 + this.cardGap;
		UiStyle.drawPanel(context, this.sunsetCardX, colorsPanelY, targetWidth,
				this.colorsPickerY + this.colorsPickerHeight + this.colorsHueGap + this.colorsHueHeight + 3 - colorsPanelY);
		UiStyle.drawCenteredTextWithShadow(context, this.font,
				UiStyle.withTenFont(Component.translatable("screen.ambientfog.extra.twilight_colors.title")),
				this.sunsetCardX + targetWidth / 2, this.colorsTitleY, -855310);

		for (ColorColumn column : this.colorColumns) {
			if (this.activeColorColumn != null && this.activeColorColumn != column) {
				continue;
			}
			UiStyle.drawCenteredText(context, this.font, column.label, column.pickerX + column.pickerWidth / 2,
					column.titleY, -1);
			this.drawColorPicker(context, column);
		}

		// Widgets are drawn after the pickers. Highlights and the card outlines are drawn on top
		// of everything else.
		super.extractRenderState(context, mouseX, mouseY, delta);
		UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
		UiStyle.redrawPanelOutline(context, this.sunsetCardX, this.cardsY, this.cardWidth, this.cardHeight);
		UiStyle.redrawPanelOutline(context, this.sunriseCardX, this.cardsY, this.cardWidth, this.cardHeight);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
		// Only the left button starts a picker drag. The first column hit wins, and its square is
		// tested before its hue strip. All other clicks go to super.
		if (click.button() == 0) {
			for (ColorColumn column : this.colorColumns) {
				if (this.insideColorPicker(column, click.x(), click.y())) {
					column.draggingSv = true;
					column.draggingHue = false;
					this.activeColorColumn = column;
					this.setDragging(true);
					this.updateColorSv(column, click.x(), click.y());
					return true;
				}

				if (this.insideHueStrip(column, click.x(), click.y())) {
					column.draggingHue = true;
					column.draggingSv = false;
					this.activeColorColumn = column;
					this.setDragging(true);
					this.updateColorHue(column, click.x());
					return true;
				}
			}
		}

		return super.mouseClicked(click, keyboardModifier);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
		for (ColorColumn column : this.colorColumns) {
			if (column.draggingSv) {
				this.updateColorSv(column, click.x(), click.y());
				return true;
			}

			if (column.draggingHue) {
				this.updateColorHue(column, click.x());
				return true;
			}
		}

		return super.mouseDragged(click, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent click) {
		boolean wasDragging = false;
		// Only a left-button release ends a drag. It clears the flags on every column and saves
		// once through flushDirty rather than on each drag step. Returning true for an ended drag
		// keeps super from handling the release too.
		if (click.button() == 0) {
			for (ColorColumn column : this.colorColumns) {
				wasDragging |= column.draggingSv || column.draggingHue;
				column.draggingSv = false;
				column.draggingHue = false;
			}

			if (wasDragging) {
				this.setDragging(false);
				this.flushDirty();
			}

			this.activeColorColumn = null;
		}

		return wasDragging || super.mouseReleased(click);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		if (this.isColorPickerDragging()) {
			return;
		}
		UiStyle.drawScreenBackdrop(context, this.width, this.height);
	}

	private boolean isColorPickerDragging() {
		for (ColorColumn column : this.colorColumns) {
			if (column.draggingSv || column.draggingHue) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onClose() {
		this.flushDirty();
		Minecraft.getInstance().gui.setScreen(this.parent);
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

		if (event.key() == 90 && (event.modifiers() & 2) != 0
				&& !AtmosphericsClient.isTextInputFocused(this.getFocused())) {
			// After a successful undo the config holds restored values. dirty is cleared and init
			// rebuilds every editor and column from them.
			if (AtmosphericsClient.undoLastConfigChange()) {
				this.dirty = false;
				this.clearWidgets();
				this.init();
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes the undo snapshot through AtmosphericsClient when needed, then flags that there is
	 * unsaved work.
	 */
	private void markDirty() {
		AtmosphericsClient.captureUndoSnapshotIfNeeded();
		this.dirty = true;
	}

	/**
	 * Does nothing when there are no unsaved changes, so a release or close with no edits writes
	 * nothing.
	 */
	private void flushDirty() {
		if (!this.dirty) {
			return;
		}

		AtmosphericsClient.saveConfig();
		this.dirty = false;
	}

	/**
	 * Holds one color picker's fixed geometry, its current hue, saturation and value in 0..1, and
	 * its drag flags. The setter writes straight into the config field.
	 */
	private static final class ColorColumn {
		private final Component label;
		private final int titleY;
		private final int pickerX;
		private final int pickerY;
		private final int pickerWidth;
		private final int pickerHeight;
		private final int hueX;
		private final int hueY;
		private final int hueW;
		private final int hueHeight;
		private final IntConsumer setter;
		private final int defaultColor;
		private float hue;
		private float saturation;
		private float value;
		private boolean draggingSv;
		private boolean draggingHue;

		private ColorColumn(Component label, int x, int titleY, int pickerY, int pickerWidth, int pickerHeight,
				int hueHeight, int hueGap,
				IntConsumer setter, int defaultColor) {
			this.label = label;
			this.titleY = titleY;
			this.pickerX = x;
			this.pickerY = pickerY;
			this.pickerWidth = pickerWidth;
			this.pickerHeight = pickerHeight;
			this.hueX = x;
			// The hue strip shares the picker's x and width and sits hueGap below the square.
			this.hueY = pickerY + pickerHeight + hueGap;
			this.hueW = pickerWidth;
			this.hueHeight = hueHeight;
			this.setter = setter;
			this.defaultColor = defaultColor;
		}
	}

	/**
	 * Fixed positions for one label and its field pair, computed once in addTimeEditor.
	 */
	private record TimeRangeEditor(String labelKey, Supplier<DayCycleWindow> supplier, UiTextField startField,
			UiTextField endField, int labelX, int labelY, int rangeLabelY, int rowY) {
	}

	/**
	 * A text field that sends its text to commitAction when the user presses Enter or the field
	 * loses focus, so values are not committed while typing.
	 */
	private final class CommitTextFieldWidget extends UiTextField {
		private final Consumer<String> commitAction;

		private CommitTextFieldWidget(Font font, int x, int y, int width, int height, Component text,
				Consumer<String> commitAction) {
			super(font, x, y, width, height, text);
			this.commitAction = commitAction;
		}

		@Override
		public void setFocused(boolean focused) {
			// Commits only when focus goes from true to false, so setting focus to false on an
			// unfocused field does not commit again.
			boolean wasFocused = this.isFocused();
			super.setFocused(focused);
			if (wasFocused && !focused) {
				this.commit();
			}
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			int keyCode = event.input();
			// Enter (257) and keypad Enter (335) commit the text and are consumed. All other keys
			// get normal field handling.
			if (keyCode != 257 && keyCode != 335) {
				return super.keyPressed(event);
			} else {
				this.commit();
				return true;
			}
		}

		private void commit() {
			this.commitAction.accept(this.getValue());
		}
	}
}
