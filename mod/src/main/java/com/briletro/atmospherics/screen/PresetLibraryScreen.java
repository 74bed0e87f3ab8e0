/*
 * Shows the fog preset library: a left panel with details and a preview image for the selected
 * preset, a searchable list of presets on the right, and a bottom bar to import, export, apply,
 * save, rename or go back. Presets come from FogConfigManager, and libraryRows is a filtered,
 * sectioned view that stores indexes into that list. Every change of selection, search, scroll or
 * preset data calls init again, which rebuilds all widgets and layout fields from the shared
 * state. File dialogs run on a daemon thread and hand their result back to the client thread. A
 * nested screen asks for confirmation before a local preset is deleted.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.util.PresetFileDialogs;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class PresetLibraryScreen extends Screen {
    /**
     * Default preview panel width. previewPanelWidth raises it to 320 at design scale 3 or to 300
     * on 1920x1080 and larger screens, and then caps it at half the spare screen width.
     */
    private static final int PREVIEW_PANEL_WIDTH = 180;
    private static final int PANEL_GAP = 28;
    private static final int LIBRARY_CONTROLS_GAP = 16;
    private static final int CONTROL_GAP = 6;
    private static final int LIST_WIDTH = 360;
    private static final int PRESET_ROW_HEIGHT = 26;
    private static final int PRESET_CARD_HEIGHT = 20;
    private static final int LINK_WIDTH = 38;
    private static final int LINK_GAP = 4;
    private static final int PANEL_PAD_X = 8;
    private static final int PANEL_HEADER_SPACE = 8;
    private static final int SEARCH_LIST_GAP = 8;

    /**
     * Bundled preview textures, each with its pixel size stored next to it. previewWidth and
     * previewHeight map an identifier back to these sizes, so aspect ratios can be computed
     * without reading the texture.
     */
    private static final Identifier SOURCE_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/source_preview.png");
    private static final int SOURCE_PREVIEW_WIDTH = 767;
    private static final int SOURCE_PREVIEW_HEIGHT = 431;
    private static final Identifier VANILLA_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/vanilla_preview.png");
    private static final int VANILLA_PREVIEW_WIDTH = 767;
    private static final int VANILLA_PREVIEW_HEIGHT = 401;
    private static final Identifier OLD_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/old_preview.png");
    private static final int OLD_PREVIEW_WIDTH = 576;
    private static final int OLD_PREVIEW_HEIGHT = 324;

    private final FogConfigScreen parent;
    /**
     * Full preset list as last loaded. libraryRows only holds indexes into this list, so both must
     * be rebuilt together whenever it is reloaded, or the row indexes would point at the wrong
     * entries.
     */
    private List<FogConfigManager.PresetEntry> presets = List.of();
    private List<LibraryRow> libraryRows = List.of();
    /**
     * First visible row, counted in rows and not pixels; the scrollbar works in pixels, and the
     * two convert with a factor of PRESET_ROW_HEIGHT (26).
     */
    private int scrollOffset;
    private int visibleRows;
    /**
     * Index into presets, not into libraryRows, so the selection survives search filtering; -1
     * means nothing is selected.
     */
    private int selectedIndex = -1;
    private UiTextField nameField;
    private UiTextField searchField;
    /**
     * Stored lowercased and kept on the screen, because init replaces the search field and only
     * this value carries the query across rebuilds.
     */
    private String searchQuery = "";
    private List<UiButton> rowDeleteButtons = List.of();
    /**
     * Set while onSearchChanged rebuilds the screen, so responder calls fired during that rebuild
     * are ignored instead of starting another rebuild.
     */
    private boolean updatingSearch;
    private Component status = Component.empty();
    /**
     * Epoch millisecond after which visibleStatus drops the message; 0 means no pending expiry.
     */
    private long statusHideAtMs;
    /**
     * Layout coordinates computed by init and read later by drawing, hit testing and the
     * background passes, so they are only valid after the first init.
     */
    private int previewLeft;
    private int previewTop;
    private int previewBottom;
    private int listLeft;
    private int listTop;
    private int listRowsTop;
    private int listBottom;
    /**
     * Shared bottom edge of the preview and list panels, 16 px above the bottom control bar.
     */
    private int mergedPanelBottom;
    private int currentPreviewPanelWidth;
    private int currentListWidth;
    private int currentListContentWidth;
    private UiScrollbar scrollbar;
    /**
     * One dynamic texture for a local preset's preview image, cached by file path together with
     * its pixel size; it must be released through clearDynamicPreviewTexture before another one is
     * loaded.
     */
    private Identifier dynamicPreviewTexture;
    private Path dynamicPreviewPath;
    private int dynamicPreviewWidth;
    private int dynamicPreviewHeight;
    private UiButton importButton;
    private UiButton exportButton;
    /**
     * True while a file dialog thread is running; it keeps import and export disabled and makes
     * further button presses do nothing.
     */
    private boolean fileDialogOpen;

    public PresetLibraryScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.preset.library"));
        this.parent = parent;
    }

    /**
     * Rebuilds the whole screen from the current state: it reloads presets, computes panel
     * geometry, rebuilds the scrollbar, creates buttons only for the visible rows, and recreates
     * the text fields while keeping their text.
     */
    @Override
    protected void init() {
        refreshPresets();
        clearWidgets();
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        this.currentPreviewPanelWidth = previewPanelWidth();
        this.currentListWidth = listWidthFor(currentPreviewPanelWidth);
        int totalWidth = currentPreviewPanelWidth + PANEL_GAP + currentListWidth;
        int baseLeft = (this.width - totalWidth) / 2;
        int left = baseLeft + currentPreviewPanelWidth + PANEL_GAP;
        // 控制面板（底部名称输入/按钮面板）比上方内容的总宽度宽 16px
        int controlsW = totalWidth + LIBRARY_CONTROLS_GAP;
        int controlsX = (this.width - controlsW) / 2;
        int controlsH = 88;
        int controlsY;
        // The control bar is pinned 2 px above the screen bottom; at height 480 controlsY is 390,
        // so mergedPanelBottom is 374.
        controlsY = this.height - 2 - controlsH;
        // 列表面板（预览面板 + 右侧列表面板）的底部 与 控制面板的顶部 之间的间距统一为 16px
        this.mergedPanelBottom = controlsY - 16;
        int baseTop = Math.max(34, UiStyle.mainMenuTop(this.height) - 40 + 8);
        int blockHeight = this.mergedPanelBottom - (baseTop - 8);
        // The block is stretched to 1.2 times its natural height and grows upward from
        // mergedPanelBottom, never above y = 8. If baseTop is 34 at height 480, blockHeight is
        // 348, tallerHeight is 418, blockTop clamps to 8 and the panels start at y = 16.
        int tallerHeight = Math.round(blockHeight * 1.2F);
        int blockTop = Math.max(8, this.mergedPanelBottom - tallerHeight);
        int top = blockTop + 8;
        this.previewLeft = baseLeft;
        this.previewTop = top;
        this.listLeft = left;
        this.listTop = top;
        // 用真实图片比例计算预览内容的底部
        int previewBottom = previewContentBottom(top, currentPreviewPanelWidth, selectedPreset(), largeGuiLayout);
        this.previewBottom = Math.min(previewBottom, this.mergedPanelBottom);
        // Rows begin below the 20 px search field, its 2 px inset and an 8 px gap. With top = 16,
        // listRowsTop is 46, rowsArea is 374 - 46 - 4 = 324, visibleRows is 324 / 26 = 12 and
        // listBottom is 358.
        this.listRowsTop = this.listTop + 2 + PRESET_CARD_HEIGHT + SEARCH_LIST_GAP;
        int rowsArea = Math.max(PRESET_ROW_HEIGHT, this.mergedPanelBottom - this.listRowsTop - 4);
        this.visibleRows = Math.max(2, rowsArea / PRESET_ROW_HEIGHT);
        this.listBottom = Math.min(this.listRowsTop + this.visibleRows * PRESET_ROW_HEIGHT, this.mergedPanelBottom);
        boolean needsScrollbar = libraryRows.size() > this.visibleRows;
        this.currentListContentWidth = this.currentListWidth - 12;
        // The scrollbar object is replaced on every rebuild, so its drag state and grab offset are
        // read from the old one first. Without this, a drag that triggers init through
        // mouseDragged would stop after the first move.
        boolean resumeScrollbarDrag = this.scrollbar != null && this.scrollbar.dragging();
        int previousGrabOffset = this.scrollbar != null ? this.scrollbar.grabOffset() : 0;
        scrollbar = new UiScrollbar(left + currentListWidth + 4, listRowsTop, listBottom);
        scrollbar.centerBetween(left + currentListContentWidth + 4,
            left + currentListWidth + 8 + 4);
        // The row offset is turned into pixels, the content height is set to one row per library
        // row, and the scroll is aligned to the row height. It is then read back as a row offset,
        // so the scrollbar can correct an offset that is out of range.
        scrollbar.setScroll(scrollOffset * PRESET_ROW_HEIGHT);
        scrollbar.setContent(listRowsTop, listRowsTop + libraryRows.size() * PRESET_ROW_HEIGHT);
        scrollbar.alignScroll(PRESET_ROW_HEIGHT);
        if (resumeScrollbarDrag && needsScrollbar) {
            scrollbar.resumeDrag(previousGrabOffset);
        }
        scrollOffset = scrollbar.scroll() / PRESET_ROW_HEIGHT;
        clampScrollRange();
        this.searchField = new UiTextField(this.font,
            left - PANEL_PAD_X + 1, this.listTop + 2,
            currentListWidth + PANEL_PAD_X - 7,
            20, Component.translatable("screen.ambientfog.preset.search"));
        this.searchField.setCentered(false);
        this.searchField.setMaxLength(64);
        // Fires on every edit. Text is lowercased before it is compared, so changing only the case
        // does not rebuild; the updatingSearch check stops feedback while init is running.
        this.searchField.setResponder(value -> {
            String query = (value == null ? "" : value).toLowerCase();
            if (updatingSearch || query.equals(searchQuery)) {
                return;
            }
            onSearchChanged(query);
        });
        // The search field is recreated on each rebuild, so the stored query is put back and the
        // field refocused to let typing continue.
        if (!this.searchQuery.isEmpty()) {
            this.searchField.setValue(this.searchQuery);
            this.searchField.setFocused(true);
        }
        this.addRenderableWidget(this.searchField);
        // Buttons are built only for rows from scrollOffset up to visibleRows rows later, which is
        // why every scroll change has to call init.
        int start = this.scrollOffset;
        int end = Math.min(libraryRows.size(), start + this.visibleRows);
        int y = this.listRowsTop;
        List<UiButton> deleteButtons = new ArrayList<>();
        for (int rowIndex = start; rowIndex < end; rowIndex++) {
            LibraryRow row = libraryRows.get(rowIndex);
            if (!row.presetIndexes().isEmpty()) {
                int presetIndex = row.presetIndexes().getFirst();
                FogConfigManager.PresetEntry preset = this.presets.get(presetIndex);
                boolean deletable = !preset.isBundled();
                // Local presets leave room for the delete button. With a 252 px list the card is
                // 225 px wide and ends at left + 220, and the 20 px delete button starts at left +
                // 224, leaving a 4 px gap; bundled presets get a 249 px card.
                int presetX = left - PANEL_PAD_X + 3;
                int presetW = currentListWidth - 3;
                if (deletable) {
                    presetW = currentListWidth - 27;
                }
                // Selecting a preset copies its name into the name field for local presets only,
                // and does so before init runs, so the rebuild carries the new text over.
                UiButton presetButton = UiButton.builder(entryLabel(preset, presetIndex == selectedIndex), b -> {
                    this.selectedIndex = presetIndex;
                    if (nameField != null && !preset.isBundled()) {
                        nameField.setValue(preset.displayName());
                    }
                    this.init();
                }).pos(presetX, y + (PRESET_ROW_HEIGHT - PRESET_CARD_HEIGHT) / 2).size(presetW, PRESET_CARD_HEIGHT).build();
                if (presetIndex == this.selectedIndex) {
                    presetButton.setSegment(false, false, false, false);
                    presetButton.setPalette(KeiStyle.BTN_GREEN);
                    presetButton.setSegmentFlatSelected(false);
                } else {
                    presetButton.setSegment(true, false, false, false);
                    presetButton.setPalette(KeiStyle.BTN_WHITE);
                    presetButton.setSegmentFlatSelected(false);
                }
                this.addRenderableWidget(presetButton);
                if (deletable) {
                    // The delete button selects its row's preset first, because
                    // confirmDeleteSelected acts on the current selection.
                    UiButton deleteButton = this.addRenderableWidget(UiButton.builder(Component.empty(), b -> {
                        this.selectedIndex = presetIndex;
                        this.confirmDeleteSelected();
                    }).pos(left + currentListWidth - PANEL_PAD_X - 20,
                        y + (PRESET_ROW_HEIGHT - 20) / 2).size(20, 20).build());
                    deleteButton.setPalette(KeiStyle.BTN_RED);
                    deleteButtons.add(deleteButton);
                }
            }
            y += PRESET_ROW_HEIGHT;
        }
        this.rowDeleteButtons = deleteButtons;
        int controlPad = PANEL_HEADER_SPACE;
        int fieldY = controlsY + controlPad;
        int innerW = controlsW - controlPad * 2;
        // The old name text is read before the field is replaced, so typed text survives every
        // rebuild.
        String previousName = this.nameField == null ? null : this.nameField.getValue();
        this.nameField = new UiTextField(this.font, controlsX + controlPad, fieldY, innerW, 20, Component.translatable("screen.ambientfog.preset.name"));
        this.nameField.setCentered(false);
        this.nameField.setMaxLength(64);
        // The name field is recreated on each rebuild and keeps its text. On the first build it is
        // prefilled from the selection only for local presets.
        if (previousName != null) {
            this.nameField.setValue(previousName);
        } else if (selectedPreset() != null && !selectedPreset().isBundled()) {
            this.nameField.setValue(selectedPreset().displayName());
        }
        this.addRenderableWidget(this.nameField);
        int actionY = fieldY + 20 + CONTROL_GAP;
        int buttonGap = CONTROL_GAP;
        int buttonX = controlsX + controlPad;
        // The four action buttons share the inner width with three 6 px gaps. With innerW = 460
        // each is (460 - 18) / 4 = 110 px and they start at offsets 0, 116, 232 and 348; the rows
        // at fieldY, actionY and footY use 80 of the bar's 88 px.
        int quarter = (innerW - buttonGap * 3) / 4;
        this.importButton = this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.preset.import"), b -> choosePresetFile(false))
            .pos(buttonX, actionY).size(quarter, 20).build());
        this.exportButton = this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.preset.export"), b -> choosePresetFile(true))
            .pos(buttonX + quarter + buttonGap, actionY).size(quarter, 20).build());
        this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.preset.apply"), b -> applySelectedPreset())
            .pos(buttonX + (quarter + buttonGap) * 2, actionY).size(quarter, 20).build());
        this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.preset.save_current"), b -> saveCurrentPreset())
            .pos(buttonX + (quarter + buttonGap) * 3, actionY).size(quarter, 20).build());
        // Called after the buttons are created, so a rebuild while a dialog is open keeps import
        // and export disabled.
        setFileDialogButtonsActive();
        int footY = actionY + 20 + CONTROL_GAP;
        int halfGap = CONTROL_GAP;
        int half = (innerW - halfGap) / 2;
        UiButton renameButton = this.addRenderableWidget(UiButton.builder(Component.translatable("screen.ambientfog.preset.rename"), b -> renameSelectedPreset())
            .pos(buttonX, footY).size(half, 20).build());
        // Renaming applies only to local presets; bundled ones or no selection disable the button
        // and show a reason tooltip.
        renameButton.active = selectedPreset() != null && !selectedPreset().isBundled();
        UiStyle.setDisabledReason(renameButton, !renameButton.active, presetEditDisabledReason());
        renameButton.setPalette(KeiStyle.BTN_ORANGE);
        this.addRenderableWidget(UiButton.builder(Component.translatable("gui.back"), b -> this.onClose())
            .pos(buttonX + half + halfGap, footY).size(half, 20).build());
    }

    /**
     * Reloads the preset list and rebuilds the filtered rows. A selection that is out of range
     * after the reload falls back to the first preset, and an empty list clears the selection.
     */
    private void refreshPresets() {
        this.presets = FogConfigManager.listLibraryPresets();
        this.libraryRows = buildLibraryRows();

        if (this.presets.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        if (this.selectedIndex < 0 || this.selectedIndex >= this.presets.size()) {
            this.selectedIndex = 0;
        }
        // visibleRows may still be 0 before the first layout; clampScrollRange counts it as at
        // least 1.
        clampScrollRange();
    }

    /**
     * Stores the new lowercased query, resets scrolling to the top and rebuilds; focus is restored
     * afterwards because init replaces the search field.
     */
    private void onSearchChanged(String value) {
        if (updatingSearch) {
            return;
        }
        String query = value == null ? "" : value.toLowerCase();
        if (query.equals(this.searchQuery)) {
            if (this.searchField != null) {
                this.searchField.setFocused(true);
            }
            return;
        }
        updatingSearch = true;
        this.searchQuery = query;
        this.scrollOffset = 0;
        this.init();
        if (this.searchField != null) {
            this.searchField.setFocused(true);
        }
        updatingSearch = false;
    }

    private Component presetEditDisabledReason() {
        FogConfigManager.PresetEntry selected = selectedPreset();
        return Component.translatable(selected == null
            ? "screen.ambientfog.preset.edit.no_selection"
            : "screen.ambientfog.preset.edit.bundled");
    }

    /**
     * Opens the import or export dialog on a daemon thread so the client thread keeps running. Any
     * Throwable from the chooser counts as a cancel, and the result is handled on the client
     * thread through client.execute.
     */
    private void choosePresetFile(boolean export) {
        if (fileDialogOpen) {
            return;
        }
        fileDialogOpen = true;
        setFileDialogButtonsActive();

        Supplier<Path> chooser = export ? PresetFileDialogs::chooseExportPath : PresetFileDialogs::chooseImportPath;

        Thread thread = new Thread(() -> {
            Path selected;
            try {
                selected = chooser.get();
            } catch (Throwable ignored) {
                selected = null;
            }

            final Path picked = selected;
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> {
                // The flag is reset on the client thread, even when the result is discarded, so
                // the buttons are enabled again after every dialog closes.
                fileDialogOpen = false;
                setFileDialogButtonsActive();

                // If the player left this screen while the dialog was open, the picked file is
                // ignored and nothing is imported or exported.
                if (client.gui.screen() != this) {
                    return;
                }
                if (picked == null) {
                    return;
                }

                if (export) {
                    try {
                        FogConfigManager.exportToPath(AtmosphericsClient.getConfig(), picked);
                        this.setStatus(Component.translatable("screen.ambientfog.preset.exported", picked.toAbsolutePath().toString()));
                    } catch (Exception ignored) {
                        this.setStatus(Component.translatable("screen.ambientfog.preset.export_failed"));
                    }
                } else {
                    // After a successful import the parent screen is refreshed so its settings
                    // match the reloaded config.
                    if (FogConfigManager.importFileAndReload(AtmosphericsClient.getConfig(), picked)) {
                        parent.refreshAfterPresetImport();
                        this.setStatus(Component.translatable("screen.ambientfog.preset.imported", picked.toAbsolutePath().toString()));
                    } else {
                        this.setStatus(Component.translatable("screen.ambientfog.preset.import_failed"));
                    }
                }
            });
        }, "AmbientFog-PresetDialog");

        thread.setDaemon(true);
        thread.start();
    }

    private void setFileDialogButtonsActive() {
        if (importButton != null) {
            importButton.active = !fileDialogOpen;
        }
        if (exportButton != null) {
            exportButton.active = !fileDialogOpen;
        }
    }

    /**
     * Only the display name is used as the label; the selection is shown through the button
     * palette set in init.
     */
    private Component entryLabel(FogConfigManager.PresetEntry preset, boolean selected) {
        return Component.literal(preset.displayName());
    }

    private Component typeLabel(FogConfigManager.PresetEntry preset) {
        return switch (preset.kind()) {
            case DEFAULT -> Component.translatable("screen.ambientfog.preset.type.default");
            case RESOURCEPACK -> Component.translatable("screen.ambientfog.preset.type.resourcepack");
            case LOCAL -> Component.translatable("screen.ambientfog.preset.type.local");
        };
    }

    private FogConfigManager.PresetEntry selectedPreset() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.presets.size()) {
            return this.presets.get(this.selectedIndex);
        }
        return null;
    }

    /**
     * Clamps the offset to the valid range and then scrolls just far enough to show the selected
     * row. Example: with 12 visible rows, the selection on row 20 and offset 0, the offset becomes
     * 20 - 12 + 1 = 9, showing rows 9 to 20. If search hides the selection, rowForPreset gives -1
     * and the offset is not changed.
     */
    private void clampScroll() {
        clampScrollRange();
        if (this.selectedIndex >= 0) {
            int selectedRow = rowForPreset(this.selectedIndex);
            if (selectedRow >= 0 && selectedRow < this.scrollOffset) {
                this.scrollOffset = selectedRow;
            }
            if (selectedRow >= this.scrollOffset + Math.max(1, this.visibleRows)) {
                this.scrollOffset = Math.max(0, selectedRow - Math.max(1, this.visibleRows) + 1);
            }
        }
    }

    /**
     * The largest offset still fills the view: with 30 rows and 12 visible it is 18, and with
     * fewer rows than the view it is 0.
     */
    private void clampScrollRange() {
        int maxOffset = Math.max(0, libraryRows.size() - Math.max(1, this.visibleRows));
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
        }
    }

    /**
     * Sections are appended in a fixed order: default, then resource pack, then local presets.
     * Each matching preset gets its own row holding a single index.
     */
    private List<LibraryRow> buildLibraryRows() {
        List<LibraryRow> rows = new ArrayList<>();
        addPresetSection(rows, FogConfigManager.PresetKind.DEFAULT, "screen.ambientfog.preset.section.default");
        addPresetSection(rows, FogConfigManager.PresetKind.RESOURCEPACK, "screen.ambientfog.preset.section.resourcepack");
        addPresetSection(rows, FogConfigManager.PresetKind.LOCAL, "screen.ambientfog.preset.section.local");
        return rows;
    }

    private void addPresetSection(List<LibraryRow> rows, FogConfigManager.PresetKind kind, String titleKey) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < this.presets.size(); i++) {
            FogConfigManager.PresetEntry entry = this.presets.get(i);
            // The filter is a case-insensitive substring match on the display name; an empty query
            // keeps every preset of this kind.
            if (entry.kind() == kind && (searchQuery.isEmpty()
                || entry.displayName().toLowerCase().contains(searchQuery))) {
                indexes.add(i);
            }
        }
        if (indexes.isEmpty()) {
            return;
        }
        for (int index : indexes) {
            rows.add(new LibraryRow(null, List.of(index)));
        }
    }

    /**
     * Linear scan from a preset index to its row position; returns -1 when the current search
     * hides that preset.
     */
    private int rowForPreset(int presetIndex) {
        for (int row = 0; row < libraryRows.size(); row++) {
            if (libraryRows.get(row).presetIndexes().contains(presetIndex)) {
                return row;
            }
        }
        return -1;
    }

    // 返回预览面板真实内容的底部（含报头文字 + 按真实图片比例计算出的预览图）。
    private int previewContentBottom(int panelTop, int panelWidth, FogConfigManager.PresetEntry preset, boolean largeGuiLayout) {
        // Must follow the same line order and spacing as drawPreviewPanel (10 px per wrapped line,
        // 4 or 2 px gaps), so the height measured in init matches what is drawn.
        int textY = panelTop + 10;
        int textWidth = panelWidth - 20;
        if (preset != null) {
            textY = wrappedTextBottom(preset.displayName(), textY, textWidth, Integer.MAX_VALUE);
            textY += 4;
            textY = wrappedTextBottom(Component.translatable("screen.ambientfog.preset.info.type").getString() + ": " + typeLabel(preset).getString(), textY, textWidth, Integer.MAX_VALUE);
            textY += 2;
            textY = wrappedTextBottom(Component.translatable("screen.ambientfog.preset.info.author").getString() + ": " + presetAuthor(preset), textY, textWidth, Integer.MAX_VALUE);
            textY += 2;
            String sourceText = externalPresetUrl(preset) != null
                    ? Component.translatable("screen.ambientfog.preset.info.source").getString() + ": Modrinth"
                    : Component.translatable("screen.ambientfog.preset.info.source").getString() + ": -";
            textY = wrappedTextBottom(sourceText, textY, textWidth, Integer.MAX_VALUE);
            textY += 4;

            textY = wrappedTextBottom(presetDescription(preset), textY, textWidth, largeGuiLayout ? 3 : Integer.MAX_VALUE);
        }
        int imageTop = Math.max(textY + (largeGuiLayout ? 6 : 8), panelTop + (largeGuiLayout ? 76 : 84));
        int imageHeight = previewFrameHeight(preset, panelWidth - 20);
        // The panel is never shorter than 110 px, and the preview frame gets 10 px of padding
        // below it.
        return Math.max(panelTop + 110, imageTop + imageHeight + 10);
    }

    private int wrappedTextBottom(String value, int y, int maxWidth, int maxLines) {
        int lines = wrapText(value, maxWidth, maxLines).size();
        return y + lines * 10;
    }

    // 预览图框高度 = 图片在给定宽度下等比缩放的高度 + 上下边距。
    private int previewFrameHeight(FogConfigManager.PresetEntry preset, int imageWidth) {
        Identifier preview = previewTexture(preset);
        int textureWidth = preview == null ? SOURCE_PREVIEW_WIDTH : previewWidth(preview);
        int textureHeight = preview == null ? SOURCE_PREVIEW_HEIGHT : previewHeight(preview);
        int drawWidth = Math.max(1, imageWidth - 8);
        int drawHeight = Math.max(1, drawWidth * textureHeight / Math.max(1, textureWidth));
        return drawHeight + 8;
    }

    /**
     * Saves the current config as a local preset, with the player's name as author when a player
     * exists, or null when not in a world. A null path from saveAsLocalPreset means the name was
     * rejected.
     */
    private void saveCurrentPreset() {
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Minecraft client = Minecraft.getInstance();
            String author = client != null && client.player != null ? client.player.getName().getString() : null;
            Path saved = FogConfigManager.saveAsLocalPreset(AtmosphericsClient.getConfig(), name, author);
            if (saved == null) {
                this.setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }

            this.setStatus(Component.translatable("screen.ambientfog.preset.saved_local", saved.getFileName().toString()));

            // Select the newly saved preset, then schedule its preview capture.
            this.presets = FogConfigManager.listLibraryPresets();
            this.libraryRows = buildLibraryRows();
            this.selectedIndex = findPresetIndex(saved);
            if (selectedIndex < 0 && !this.presets.isEmpty()) {
                this.selectedIndex = this.presets.size() - 1;
            }
            clampScroll();
            // When a preview capture is scheduled the method returns here without rebuilding;
            // otherwise init shows the new selection.
            if (AtmosphericsClient.scheduleLocalPresetPreviewCapture(saved, this)) {
                return;
            }
            this.init();
        } catch (Exception ignored) {
            this.setStatus(Component.translatable("screen.ambientfog.preset.export_failed"));
        }
    }

    private int findPresetIndex(Path path) {
        if (path == null) {
            return -1;
        }

        // Both sides are made absolute and normalized, so the same file given as a relative path
        // or with redundant segments still matches.
        Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < this.presets.size(); i++) {
            Path candidate = this.presets.get(i).path();
            if (candidate != null && candidate.toAbsolutePath().normalize().equals(normalized)) {
                return i;
            }
        }

        return -1;
    }

    private void applySelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null) {
            this.setStatus(Component.translatable("screen.ambientfog.preset.select"));
            this.init();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // 通过父 GUI 应用预设。
        parent.applyPresetEntry(preset);
        // This path leaves for the parent without going through onClose, so the dynamic texture is
        // released here.
        clearDynamicPreviewTexture();
        client.gui.setScreen(parent);
    }

    /**
     * Renames the selected local preset to the name field's text, then reloads the list and
     * selects the renamed file by its new path.
     */
    private void renameSelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            this.setStatus(Component.translatable("screen.ambientfog.preset.select"));
            this.init();
            return;
        }
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Path renamed = FogConfigManager.renameLocalPreset(preset.path(), name);
            if (renamed == null) {
                this.setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }
            this.setStatus(Component.translatable("screen.ambientfog.preset.renamed", renamed.getFileName().toString()));
            this.presets = FogConfigManager.listLibraryPresets();
            this.libraryRows = buildLibraryRows();
            this.selectedIndex = findPresetIndex(renamed);
            clampScroll();
            this.init();
        } catch (Exception ignored) {
            this.setStatus(Component.translatable("screen.ambientfog.preset.rename_failed"));
        }
    }

    private void confirmDeleteSelected() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            this.setStatus(Component.translatable("screen.ambientfog.preset.select"));
            this.init();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.gui.setScreen(new DeleteConfirmScreen(preset));
    }

    /**
     * Inner, non-static screen, so its buttons can call the library's setStatus, refreshPresets
     * and init directly and return to that same library instance.
     */
    private final class DeleteConfirmScreen extends Screen {
        private final FogConfigManager.PresetEntry preset;
        private final Component headerText;
        private final Component messageText;

        private DeleteConfirmScreen(FogConfigManager.PresetEntry preset) {
            super(Component.translatable("screen.ambientfog.preset.delete_confirm.title"));
            this.preset = preset;
            this.headerText = UiStyle.withTenFont(Component.translatable("screen.ambientfog.preset.delete_confirm.title"));
            this.messageText = Component.translatable("screen.ambientfog.preset.delete_confirm.message", preset.displayName());
        }

        @Override
        protected void init() {
            // Centered 110 px panel up to 430 px wide; the two 120 px buttons with a 12 px gap are
            // centered in it, e.g. 89 px from the left edge of a 430 px panel, and 26 px above its
            // bottom.
            int panelW = panelWidth();
            int panelH = panelHeight();
            int panelX = panelX();
            int panelY = panelY();
            int buttonW = 120;
            int gap = 12;
            int buttonsX = panelX + (panelW - (buttonW * 2 + gap)) / 2;
            int buttonsY = panelY + panelH - 26;

            UiButton resetButton = this.addRenderableWidget(UiButton.builder(
                Component.translatable("screen.ambientfog.confirm.reset"),
                b -> {
                    // After deleting, the preset list is reloaded before the library screen is
                    // shown again, so the deleted entry is gone from it.
                    if (FogConfigManager.deleteLocalPreset(preset.path())) {
                        PresetLibraryScreen.this.setStatus(Component.translatable("screen.ambientfog.preset.deleted", preset.displayName()));
                    } else {
                        PresetLibraryScreen.this.setStatus(Component.translatable("screen.ambientfog.preset.delete_failed"));
                    }
                    PresetLibraryScreen.this.refreshPresets();
                    Minecraft.getInstance().gui.setScreen(PresetLibraryScreen.this);
                    PresetLibraryScreen.this.init();
                }
            ).pos(buttonsX, buttonsY).size(buttonW, 20).build());
            resetButton.setPalette(KeiStyle.BTN_RED);

            this.addRenderableWidget(UiButton.builder(
                Component.translatable("gui.no"),
                b -> Minecraft.getInstance().gui.setScreen(PresetLibraryScreen.this)
            ).pos(buttonsX + buttonW + gap, buttonsY).size(buttonW, 20).build());
        }

        /**
         * Escape returns to the library without deleting anything.
         */
        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(PresetLibraryScreen.this);
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
            UiStyle.drawScreenBackdrop(context, this.width, this.height);
            UiStyle.drawPanel(context, panelX(), panelY(), panelWidth(), panelHeight());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
            UiStyle.drawPanelHeader(context, this.font,
                new UiStyle.PanelBounds(panelX(), panelY(), panelWidth(), panelHeight()),
                headerText, null);

            // The message is wrapped to the panel width minus 28 px, and each line is centered
            // horizontally, starting 34 px below the panel top.
            int lineY = panelY() + 34;
            for (var line : this.font.split(messageText, panelWidth() - 28)) {
                int lineX = panelX() + panelWidth() / 2 - this.font.width(line) / 2;
                UiStyle.drawTextWithShadow(context, this.font, line, lineX, lineY, 0xFFD6D6D6);
                lineY += this.font.lineHeight;
            }

            super.extractRenderState(context, mouseX, mouseY, delta);
            UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        private int panelWidth() {
            return Math.min(430, this.width - 24);
        }

        private int panelHeight() {
            return 110;
        }

        private int panelX() {
            return (this.width - panelWidth()) / 2;
        }

        private int panelY() {
            return (this.height - panelHeight()) / 2;
        }
    }

    /**
     * A status message stays for 2600 ms; a null or blank text clears it and sets no expiry.
     */
    private void setStatus(Component text) {
        this.status = text == null ? Component.empty() : text;
        this.statusHideAtMs = this.status.getString().isBlank() ? 0L : System.currentTimeMillis() + 2600L;
    }

    /**
     * Expiry is checked lazily on each call, so an expired message is cleared the first time the
     * render pass asks for it.
     */
    private Component visibleStatus() {
        if (this.status.getString().isBlank()) {
            return Component.empty();
        }
        if (this.statusHideAtMs > 0L && System.currentTimeMillis() >= this.statusHideAtMs) {
            this.status = Component.empty();
            this.statusHideAtMs = 0L;
            return this.status;
        }
        return this.status;
    }

    private record LibraryRow(Component title, List<Integer> presetIndexes) {
    }

    private String externalPresetUrl(FogConfigManager.PresetEntry preset) {
        if (preset == null || preset.isBundled()) {
            return null;
        }
        return null;
    }

    /**
     * Local presets show their stored author, or "-" if none; bundled presets get a fixed author
     * by id, and unknown ids also show "-".
     */
    private String presetAuthor(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "-";
        }
        if (!preset.isBundled()) {
            return preset.author() == null || preset.author().isBlank() ? "-" : preset.author();
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.author.source").getString();
            case "vanilla" -> "Fogsmith"; // 署名不经翻译，各语言显示同一名字
            default -> "-";
        };
    }
    /**
     * Bundled presets map to built-in textures by id. Local presets use a preview file next to the
     * preset; its texture is cached by path, so the per-frame calls from drawPreviewPanel reuse it
     * instead of loading it again.
     */
    private Identifier previewTexture(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (preset.isBundled()) {
            clearDynamicPreviewTexture();
            return switch (preset.id()) {
                case "source" -> SOURCE_PREVIEW;
                case "vanilla" -> VANILLA_PREVIEW;
                case "old" -> OLD_PREVIEW;
                default -> null;
            };
        }
        Path previewPath = FogConfigManager.getLocalPresetPreviewPath(preset.path());
        if (previewPath == null || !Files.isRegularFile(previewPath)) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (previewPath.equals(dynamicPreviewPath) && dynamicPreviewTexture != null) {
            return dynamicPreviewTexture;
        }

        // 加载新图片前，先释放上一张动态纹理（防止旧纹理永久泄漏 / 引用被踩）。
        clearDynamicPreviewTexture();
        try {
            NativeImage image = loadLocalPreviewImage(previewPath);
            if (image == null) {
                return null;
            }
            // 记录动态纹理原始尺寸（用于预览面板按比例绘制）。
            dynamicPreviewWidth = image.getWidth();
            dynamicPreviewHeight = image.getHeight();
            dynamicPreviewTexture = Identifier.parse("atmospherics:dynamic/local_preset_preview");
            Minecraft.getInstance().getTextureManager().register(dynamicPreviewTexture,
                new DynamicTexture(() -> "ambientfog_local_preset_preview", image));
            dynamicPreviewPath = previewPath;
            return dynamicPreviewTexture;
        } catch (Exception ignored) {
            clearDynamicPreviewTexture();
            return null;
        }
    }

    /**
     * Releases the dynamic texture if one is registered and resets the cache. Zeroing the path and
     * size means the next call to previewTexture loads the image again.
     */
    private void clearDynamicPreviewTexture() {
        if (dynamicPreviewTexture != null) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.getTextureManager().release(dynamicPreviewTexture);
            }
        }
        dynamicPreviewTexture = null;
        dynamicPreviewPath = null;
        dynamicPreviewWidth = 0;
        dynamicPreviewHeight = 0;
    }
    /**
     * JPEG files are read with ImageIO and copied pixel by pixel; files with any other extension
     * go straight to NativeImage.read.
     */
    private NativeImage loadLocalPreviewImage(Path previewPath) throws Exception {
        String fileName = previewPath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            BufferedImage buffered = ImageIO.read(previewPath.toFile());
            if (buffered == null) {
                return null;
            }
            NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
            for (int y = 0; y < buffered.getHeight(); y++) {
                for (int x = 0; x < buffered.getWidth(); x++) {
                    int argb = buffered.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // getRGB returns ARGB while setPixelABGR expects ABGR, so red and blue swap
                    // places: 0xFF102030 becomes 0xFF302010.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    image.setPixelABGR(x, y, abgr);
                }
            }
            return image;
        }

        try (InputStream stream = Files.newInputStream(previewPath)) {
            return NativeImage.read(stream);
        }
    }

    /**
     * Bundled "source" and "vanilla" have their own descriptions; every other preset gets a hint
     * chosen by its kind.
     */
    private String presetDescription(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "";
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.desc.source").getString();
            case "vanilla" -> Component.translatable("screen.ambientfog.preset.info.desc.vanilla").getString();
            default -> switch (preset.kind()) {
                case DEFAULT -> Component.translatable("screen.ambientfog.preset.default_hint").getString();
                case RESOURCEPACK -> Component.translatable("screen.ambientfog.preset.resourcepack_hint").getString();
                case LOCAL -> Component.translatable("screen.ambientfog.preset.local_hint").getString();
            };
        };
    }

    /**
     * The compact layout is used at design scale 2 or higher or on screens up to 420x260; it
     * limits the description to 3 lines and uses smaller gaps above the image.
     */
    private boolean useLargeGuiPresetLayout() {
        return AtmosphericsGuiScale.designScale() >= 2 || this.width <= 420 || this.height <= 260;
    }

    private int previewPanelWidth() {
        int preferred = PREVIEW_PANEL_WIDTH;
        if (AtmosphericsGuiScale.designScale() == 3) {
            preferred = 320;
        } else if (this.width >= 1920 && this.height >= 1080) {
            preferred = 300;
        }
        // Caps the panel at half the width left after 220 px. At width 854 that is 317, so 180 is
        // kept; at width 300 the cap is max(180, 80) / 2 = 90.
        int maxFromScreen = Math.max(PREVIEW_PANEL_WIDTH, this.width - 220);
        return Math.min(preferred, maxFromScreen / 2);
    }

    /**
     * The list uses 70% of its preferred width: 360 gives 252 and 520 gives 364. It is capped by
     * the room left beside the preview but never drops below 240, e.g. at width 400 with a 180 px
     * preview.
     */
    private int listWidthFor(int previewWidth) {
        int preferred = this.width >= 1920 && this.height >= 1080 ? 520 : LIST_WIDTH;
        int maxAllowed = Math.max(240, this.width - 32 - previewWidth - PANEL_GAP);
        // 右侧面板宽度缩小为首选宽度的 ×0.7
        int compactWidth = preferred * 7 / 10;
        return Math.min(compactWidth, maxAllowed);
    }

    private void drawPreviewPanel(GuiGraphicsExtractor context) {
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        int panelLeft = this.previewLeft;
        int panelTop = this.previewTop;
        int panelWidth = currentPreviewPanelWidth;
        FogConfigManager.PresetEntry preset = selectedPreset();

        int textX = panelLeft + 10;
        int textY = panelTop + 10;
        int textWidth = panelWidth - 20;
        if (preset != null) {
            textY = drawWrapped(context, Component.literal(preset.displayName()).getString(), textX, textY, textWidth, -11398);
            textY += 4;
            textY = drawWrapped(context, Component.translatable("screen.ambientfog.preset.info.type").getString() + ": " + typeLabel(preset).getString(), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            textY = drawWrapped(context, Component.translatable("screen.ambientfog.preset.info.author").getString() + ": " + presetAuthor(preset), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            String sourceText = externalPresetUrl(preset) != null
                    ? Component.translatable("screen.ambientfog.preset.info.source").getString() + ": Modrinth"
                    : Component.translatable("screen.ambientfog.preset.info.source").getString() + ": -";
            textY = drawWrapped(context, sourceText, textX, textY, textWidth, -5263441);
            textY += 4;

            int descColor = -3618616;
            textY = drawWrapped(context, presetDescription(preset), textX, textY, textWidth, descColor, largeGuiLayout ? 3 : Integer.MAX_VALUE);
        }

        // Leave a gap between the description text and the preview frame.
        int maxImageBottom = this.mergedPanelBottom - 8;
        int imageTop = Math.max(textY + (largeGuiLayout ? 6 : 8), panelTop + (largeGuiLayout ? 76 : 84));
        if (imageTop + 24 >  maxImageBottom) {
            imageTop =  Math.max(panelTop + 10, maxImageBottom - 26);
        }
        int imageLeft = panelLeft + 10;
        int imageWidth = panelWidth - 20;
        // The frame fills down to the lower of listBottom - 4 and the limit, and is always at
        // least 8 px tall.
        int imageHeight = Math.max(8, Math.min(this.listBottom - 4, maxImageBottom) - imageTop);
        int imageBottom = imageTop + imageHeight;
        UiStyle.drawPanelRounded(context, imageLeft - 2, imageTop - 2,
                imageWidth + 2 * 2, imageHeight + 2 * 2);
        // The scissor clips the scaled image to the frame, because the fill below can be larger
        // than the frame.
        context.enableScissor(Math.max(0, imageLeft), Math.max(0, imageTop), imageLeft + imageWidth, imageBottom);
        Identifier preview = previewTexture(preset);
        if (preview != null) {
            int textureWidth = previewWidth(preview);
            int textureHeight = previewHeight(preview);
            // 按图片原始比例等比缩放填满预览框，居中绘制
            float textureRatio = (float) textureWidth / Math.max(1, textureHeight);
            float frameRatio = (float) imageWidth / Math.max(1, imageHeight);
            int drawHeight;
            int drawWidth;
            // The image covers the frame and keeps its aspect ratio, so one side overflows and is
            // cropped. Example: a 160x200 frame and a 767x431 texture give drawHeight 200 and
            // drawWidth 356, so drawX sits 98 px left of the frame and the sides are cut off.
            if (textureRatio > frameRatio) {
                drawHeight = imageHeight;
                drawWidth = Math.max(1, Math.round(imageHeight * textureRatio));
            } else {
                drawWidth = imageWidth;
                drawHeight = Math.max(1, Math.round(imageWidth / textureRatio));
            }
            int drawX = imageLeft + (imageWidth - drawWidth) / 2;
            int drawY = imageTop + (imageHeight - drawHeight) / 2;
            context.blit(RenderPipelines.GUI_TEXTURED, preview, drawX, drawY, 0.0F, 0.0F,
                    drawWidth, drawHeight, textureWidth, textureHeight, textureWidth, textureHeight);
        } else {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.preview_missing"), imageLeft + imageWidth / 2, imageTop + imageHeight / 2 - 4, 0xFFA0A0A0);
        }
        context.disableScissor();
    }

    /**
     * The dynamic identifier reports the loaded image's size; unknown identifiers fall back to the
     * source preview's size.
     */
    private int previewWidth(Identifier preview) {
        if (dynamicPreviewTexture != null && dynamicPreviewTexture.equals(preview)) {
            return dynamicPreviewWidth;
        }
        if (SOURCE_PREVIEW.equals(preview)) return SOURCE_PREVIEW_WIDTH;
        if (VANILLA_PREVIEW.equals(preview)) return VANILLA_PREVIEW_WIDTH;
        if (OLD_PREVIEW.equals(preview)) return OLD_PREVIEW_WIDTH;
        return SOURCE_PREVIEW_WIDTH;
    }

    private int previewHeight(Identifier preview) {
        if (dynamicPreviewTexture != null && dynamicPreviewTexture.equals(preview)) {
            return dynamicPreviewHeight;
        }
        if (SOURCE_PREVIEW.equals(preview)) return SOURCE_PREVIEW_HEIGHT;
        if (VANILLA_PREVIEW.equals(preview)) return VANILLA_PREVIEW_HEIGHT;
        if (OLD_PREVIEW.equals(preview)) return OLD_PREVIEW_HEIGHT;
        return SOURCE_PREVIEW_HEIGHT;
    }

    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color) {
        return drawWrapped(context, text, x, y, maxWidth, color, Integer.MAX_VALUE);
    }

    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color, int maxLines) {
        List<Component> lines = wrapText(text, maxWidth, maxLines);
        for (Component line : lines) {
            context.text(this.font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Greedy word wrap on single spaces. A word wider than maxWidth is put on its own line without
     * being split, and once maxLines is reached the rest of the text is dropped. Blank or null
     * text gives no lines.
     */
    private List<Component> wrapText(String text, int maxWidth, int maxLines) {
        List<Component> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (!line.isEmpty()) {
                    lines.add(Component.literal(line.toString()));
                    if (lines.size() >= maxLines) {
                        return lines;
                    }
                }
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty() && lines.size() < maxLines) {
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }

    /**
     * Asks for confirmation, returns to this screen either way, and opens the URL in the desktop
     * browser only if the user accepts; failures to open it are ignored.
     */
    private void confirmOpenPresetLink(String url) {
        Minecraft client = Minecraft.getInstance();
        Screen returnScreen = this;
        client.gui.setScreen(new ConfirmScreen(
            accepted -> {
                client.gui.setScreen(returnScreen);
                if (!accepted) {
                    return;
                }
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ignored) {
                }
            },
            Component.translatable("screen.ambientfog.preset.link_confirm.title"),
            Component.translatable("screen.ambientfog.preset.link_confirm.message")
        ));
    }

    /**
     * Releases the dynamic preview texture before going back, so the registered texture does not
     * outlive this screen.
     */
    @Override
    public void onClose() {
        clearDynamicPreviewTexture();
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * The hit area reaches 8 px past the list on both sides, so it also covers the scrollbar
     * column.
     */
    private boolean isOverList(double mouseX, double mouseY) {
        return mouseX >= this.listLeft - 8
            && mouseX <= this.listLeft + currentListWidth + 8
            && mouseY >= this.listRowsTop
            && mouseY <= this.listBottom;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The scrollbar updates its pixel scroll, which is turned back into a row offset; init
        // then rebuilds the row buttons for the new range.
        if (isOverList(mouseX, mouseY) && this.scrollbar != null) {
            if (this.scrollbar.mouseScrolled(verticalAmount)) {
                this.scrollOffset = this.scrollbar.scroll() / PRESET_ROW_HEIGHT;
                this.init();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // The scrollbar gets left clicks first; a click on it changes the offset and rebuilds the
        // rows instead of going to the widgets.
        if (click.button() == 0 && this.scrollbar != null && this.scrollbar.mouseClicked(click.x(), click.y(), click.button())) {
            this.scrollOffset = this.scrollbar.scroll() / PRESET_ROW_HEIGHT;
            this.init();
            return true;
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        // Each drag step rebuilds the screen; init carries the drag over to the new scrollbar.
        if (click.button() == 0 && this.scrollbar != null && this.scrollbar.mouseDragged(click.y())) {
            this.scrollOffset = this.scrollbar.scroll() / PRESET_ROW_HEIGHT;
            this.init();
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // The rebuild after the release uses the scrollbar's final position and ends the
        // carried-over drag state.
        if (click.button() == 0 && this.scrollbar != null && this.scrollbar.mouseReleased(click.button())) {
            this.init();
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The preview panel and overlay icons are drawn after the widgets, so they appear on top
        // of them.
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        drawPreviewPanel(context);
        UiStyle.PanelBounds merged = mergedPanelBounds();
        UiStyle.drawCenteredTextWithShadow(context, this.font, UiStyle.withTenFont(Component.translatable("screen.ambientfog.preset.info.title")), this.previewLeft + currentPreviewPanelWidth / 2, merged.y() + 6, 0xFFFFFFFF);
        Component visibleStatus = visibleStatus();
        if (!visibleStatus.getString().isBlank()) {
            int statusTextWidth = this.font.width(visibleStatus);
            // The status bar uses the same controls width formula as init and sits in the 16 px
            // gap between the merged panel and the control bar; it is at least 180 px wide, or the
            // text width plus 20 px.
            int controlsW = currentPreviewPanelWidth + PANEL_GAP + currentListWidth + LIBRARY_CONTROLS_GAP;
            int controlsX = (this.width - controlsW) / 2;
            int controlsH = 88;
            int statusPanelW = Math.max(180, statusTextWidth + 20);
            int statusPanelH = 16;
            int statusPanelX = controlsX + (controlsW - statusPanelW) / 2;
            int statusPanelY = this.mergedPanelBottom + Math.max(0, (16 - statusPanelH) / 2);
            UiStyle.drawPanel(context, statusPanelX, statusPanelY, statusPanelW, statusPanelH);
            UiStyle.drawCenteredTextWithShadow(context, this.font, visibleStatus, statusPanelX + statusPanelW / 2, statusPanelY + 4, 0xFFFFFFFF);
        }
        if (this.presets.isEmpty()) {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.empty"), this.width / 2, Math.max(52, this.height / 2 - 10), 0xFFA0A0A0);
        }

        drawPresetScrollbar(context);

        // Draw the magnifier in the search field and trash icons on delete buttons
        if (this.searchField != null) {
            int iconCx = this.searchField.getX() + this.searchField.getWidth() - 12;
            int iconCy = this.searchField.getY() + this.searchField.getHeight() / 2;
            drawMagnifierIcon(context, iconCx, iconCy, this.searchField.isFocused() || !this.searchField.getValue().isBlank() ? 0xFFE0C080 : 0xFF828282);
        }
        for (UiButton deleteButton : this.rowDeleteButtons) {
            if (!deleteButton.visible) continue;
            // A pressed delete button draws its content lower, so the icon is moved down by 1 px
            // and scissored to hide the top sink + 1 rows and the bottom row.
            int sink = deleteButton.isPressedVisual() ? 2 : 0;
            if (sink > 0) {
                context.enableScissor(deleteButton.getX(), deleteButton.getY() + sink + 1,
                    deleteButton.getX() + deleteButton.getWidth(), deleteButton.getY() + deleteButton.getHeight() - 1);
            }
            drawTrashIcon(context, deleteButton.getX(), deleteButton.getY() + sink / 2);
            if (sink > 0) context.disableScissor();
        }
        // Placeholder hints appear only while a field is empty and unfocused, drawn at the same 8
        // px, 6 px inset as the typed text.
        if (this.searchField != null && this.searchField.getValue().isBlank() && !this.searchField.isFocused()) {
            context.text(this.font, Component.translatable("screen.ambientfog.preset.search_hint"),
                this.searchField.getX() + 8, this.searchField.getY() + 6, 0xFF828282, false);
        }
        if (this.nameField != null && this.nameField.getValue().isBlank() && !this.nameField.isFocused()) {
            context.text(this.font, Component.translatable("screen.ambientfog.preset.name_hint"),
                this.nameField.getX() + 8, this.nameField.getY() + 6, 0xFF828282, false);
        }
    }

    /**
     * Draws the backdrop, the merged panel, the sunken list area and the control bar before the
     * widgets, so they sit behind everything drawn in extractRenderState.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
        UiStyle.PanelBounds merged = mergedPanelBounds();
        UiStyle.drawPanelRounded(context, merged.x(), merged.y(), merged.width(), merged.height());
        // Sunken list background nested inside the merged panel
        drawVisibleSectionBackgrounds(context);
        // 底部控制面板（名称输入/按钮）
        drawControlsPanel(context);
    }

    private void drawVisibleSectionBackgrounds(GuiGraphicsExtractor context) {
        // 右侧列表面板的可见背景（左右边界与顶部搜索框一致）
        int left = this.listLeft - 8 + 1;
        // These edges match the search field's x range, so the list background lines up under it.
        int right = this.listLeft + this.currentListWidth - 6;
        // 细描边（外框略宽于内填，形成描边效果）
        context.fill(left - 1, this.listRowsTop - 1, right + 1, this.listBottom + 1, 0xFF1A1B1C);
        // 预设列表的深色沉底背景
        context.fill(left, this.listRowsTop, right, this.listBottom, 0xFF313233);
    }

    /**
     * When the scrollbar reports it is not active, a static track and a thumb that fills the track
     * minus 6 px (at least 16 px) are drawn instead, so the column looks the same with or without
     * scrolling.
     */
    private void drawPresetScrollbar(GuiGraphicsExtractor context) {
        if (this.scrollbar != null && this.scrollbar.active()) {
            this.scrollbar.draw(context);
            return;
        }
        int center = this.listLeft + this.currentListWidth + 2;
        int trackHeight = Math.max(1, this.listBottom - this.listRowsTop);
        context.fill(center - 1, this.listRowsTop, center + 2, this.listBottom, 0xFF353535);
        int thumbHeight = Math.max(16, trackHeight - 6);
        KeiStyle.drawBtn9(context, center - 4, this.listRowsTop + (trackHeight - thumbHeight) / 2,
            8, thumbHeight, KeiStyle.BTN_WHITE, false, false, 1);
    }

    /**
     * Draws a small square ring of one-pixel fills around the center, with a two-step diagonal
     * handle toward the lower right.
     */
    private void drawMagnifierIcon(GuiGraphicsExtractor context, int cx, int cy, int color) {
        // Magnifying glass: circle (lens) + handle line
        context.fill(cx - 3, cy - 3, cx - 2, cy + 4, color); // left
        context.fill(cx + 2, cy - 3, cx + 3, cy + 4, color); // right
        context.fill(cx - 2, cy - 3, cx + 3, cy - 2, color); // top
        context.fill(cx - 2, cy + 2, cx + 3, cy + 3, color); // bottom
        // handle
        context.fill(cx + 3, cy + 3, cx + 5, cy + 4, color);
        context.fill(cx + 4, cy + 4, cx + 6, cy + 5, color);
    }


    /**
     * Paints a fixed 18x18 pattern from rows of fills at offsets 1 to 19 inside the 20x20 delete
     * button; the caller handles the pressed offset and clipping.
     */
    private void drawTrashIcon(GuiGraphicsExtractor context, int x, int y) {
        context.fill(x + 1, y + 1, x + 18, y + 2, 0xFFEA6250);
        context.fill(x + 18, y + 1, x + 19, y + 2, 0xFFED7363);
        context.fill(x + 1, y + 2, x + 2, y + 3, 0xFFEA6250);
        context.fill(x + 2, y + 2, x + 18, y + 3, 0xFFC7372C);
        context.fill(x + 18, y + 2, x + 19, y + 3, 0xFFC9503F);
        context.fill(x + 1, y + 3, x + 2, y + 4, 0xFFEA6250);
        context.fill(x + 2, y + 3, x + 7, y + 4, 0xFFC7372C);
        context.fill(x + 7, y + 3, x + 13, y + 4, 0xFFFFFFFF);
        context.fill(x + 13, y + 3, x + 18, y + 4, 0xFFC7372C);
        context.fill(x + 18, y + 3, x + 19, y + 4, 0xFFC9503F);
        context.fill(x + 1, y + 4, x + 2, y + 5, 0xFFEA6250);
        context.fill(x + 2, y + 4, x + 7, y + 5, 0xFFC7372C);
        context.fill(x + 7, y + 4, x + 8, y + 5, 0xFFFFFFFF);
        context.fill(x + 8, y + 4, x + 12, y + 5, 0xFFC7372C);
        context.fill(x + 12, y + 4, x + 13, y + 5, 0xFFFFFFFF);
        context.fill(x + 13, y + 4, x + 18, y + 5, 0xFFC7372C);
        context.fill(x + 18, y + 4, x + 19, y + 5, 0xFFC9503F);
        context.fill(x + 1, y + 5, x + 2, y + 6, 0xFFEA6250);
        context.fill(x + 2, y + 5, x + 4, y + 6, 0xFFC7372C);
        context.fill(x + 4, y + 5, x + 16, y + 6, 0xFFFFFFFF);
        context.fill(x + 16, y + 5, x + 18, y + 6, 0xFFC7372C);
        context.fill(x + 18, y + 5, x + 19, y + 6, 0xFFC9503F);
        context.fill(x + 1, y + 6, x + 2, y + 7, 0xFFEA6250);
        context.fill(x + 2, y + 6, x + 4, y + 7, 0xFFC7372C);
        context.fill(x + 4, y + 6, x + 5, y + 7, 0xFFFFFFFF);
        context.fill(x + 5, y + 6, x + 15, y + 7, 0xFFC7372C);
        context.fill(x + 15, y + 6, x + 16, y + 7, 0xFFFFFFFF);
        context.fill(x + 16, y + 6, x + 18, y + 7, 0xFFC7372C);
        context.fill(x + 18, y + 6, x + 19, y + 7, 0xFFC9503F);
        context.fill(x + 1, y + 7, x + 2, y + 8, 0xFFEA6250);
        context.fill(x + 2, y + 7, x + 4, y + 8, 0xFFC7372C);
        context.fill(x + 4, y + 7, x + 16, y + 8, 0xFFFFFFFF);
        context.fill(x + 16, y + 7, x + 18, y + 8, 0xFFC7372C);
        context.fill(x + 18, y + 7, x + 19, y + 8, 0xFFC9503F);
        context.fill(x + 1, y + 8, x + 2, y + 9, 0xFFEA6250);
        context.fill(x + 2, y + 8, x + 4, y + 9, 0xFFC7372C);
        context.fill(x + 4, y + 8, x + 5, y + 9, 0xFF6E1A12);
        context.fill(x + 5, y + 8, x + 6, y + 9, 0xFFFFFFFF);
        context.fill(x + 6, y + 8, x + 8, y + 9, 0xFF6E1A12);
        context.fill(x + 8, y + 8, x + 9, y + 9, 0xFFFFFFFF);
        context.fill(x + 9, y + 8, x + 11, y + 9, 0xFF6E1A12);
        context.fill(x + 11, y + 8, x + 12, y + 9, 0xFFFFFFFF);
        context.fill(x + 12, y + 8, x + 14, y + 9, 0xFF6E1A12);
        context.fill(x + 14, y + 8, x + 15, y + 9, 0xFFFFFFFF);
        context.fill(x + 15, y + 8, x + 16, y + 9, 0xFF6E1A12);
        context.fill(x + 16, y + 8, x + 18, y + 9, 0xFFC7372C);
        context.fill(x + 18, y + 8, x + 19, y + 9, 0xFFC9503F);
        context.fill(x + 1, y + 9, x + 2, y + 10, 0xFFEA6250);
        context.fill(x + 2, y + 9, x + 5, y + 10, 0xFFC7372C);
        context.fill(x + 5, y + 9, x + 6, y + 10, 0xFFFFFFFF);
        context.fill(x + 6, y + 9, x + 8, y + 10, 0xFFC7372C);
        context.fill(x + 8, y + 9, x + 9, y + 10, 0xFFFFFFFF);
        context.fill(x + 9, y + 9, x + 11, y + 10, 0xFFC7372C);
        context.fill(x + 11, y + 9, x + 12, y + 10, 0xFFFFFFFF);
        context.fill(x + 12, y + 9, x + 14, y + 10, 0xFFC7372C);
        context.fill(x + 14, y + 9, x + 15, y + 10, 0xFFFFFFFF);
        context.fill(x + 15, y + 9, x + 18, y + 10, 0xFFC7372C);
        context.fill(x + 18, y + 9, x + 19, y + 10, 0xFFC9503F);
        context.fill(x + 1, y + 10, x + 2, y + 11, 0xFFEA6250);
        context.fill(x + 2, y + 10, x + 5, y + 11, 0xFFC7372C);
        context.fill(x + 5, y + 10, x + 6, y + 11, 0xFFFFFFFF);
        context.fill(x + 6, y + 10, x + 8, y + 11, 0xFFC7372C);
        context.fill(x + 8, y + 10, x + 9, y + 11, 0xFFFFFFFF);
        context.fill(x + 9, y + 10, x + 11, y + 11, 0xFFC7372C);
        context.fill(x + 11, y + 10, x + 12, y + 11, 0xFFFFFFFF);
        context.fill(x + 12, y + 10, x + 14, y + 11, 0xFFC7372C);
        context.fill(x + 14, y + 10, x + 15, y + 11, 0xFFFFFFFF);
        context.fill(x + 15, y + 10, x + 18, y + 11, 0xFFC7372C);
        context.fill(x + 18, y + 10, x + 19, y + 11, 0xFFC9503F);
        context.fill(x + 1, y + 11, x + 2, y + 12, 0xFFEA6250);
        context.fill(x + 2, y + 11, x + 5, y + 12, 0xFFC7372C);
        context.fill(x + 5, y + 11, x + 6, y + 12, 0xFFFFFFFF);
        context.fill(x + 6, y + 11, x + 8, y + 12, 0xFFC7372C);
        context.fill(x + 8, y + 11, x + 9, y + 12, 0xFFFFFFFF);
        context.fill(x + 9, y + 11, x + 11, y + 12, 0xFFC7372C);
        context.fill(x + 11, y + 11, x + 12, y + 12, 0xFFFFFFFF);
        context.fill(x + 12, y + 11, x + 14, y + 12, 0xFFC7372C);
        context.fill(x + 14, y + 11, x + 15, y + 12, 0xFFFFFFFF);
        context.fill(x + 15, y + 11, x + 18, y + 12, 0xFFC7372C);
        context.fill(x + 18, y + 11, x + 19, y + 12, 0xFFC9503F);
        context.fill(x + 1, y + 12, x + 2, y + 13, 0xFFEA6250);
        context.fill(x + 2, y + 12, x + 5, y + 13, 0xFFC7372C);
        context.fill(x + 5, y + 12, x + 6, y + 13, 0xFFFFFFFF);
        context.fill(x + 6, y + 12, x + 8, y + 13, 0xFFC7372C);
        context.fill(x + 8, y + 12, x + 9, y + 13, 0xFFFFFFFF);
        context.fill(x + 9, y + 12, x + 11, y + 13, 0xFFC7372C);
        context.fill(x + 11, y + 12, x + 12, y + 13, 0xFFFFFFFF);
        context.fill(x + 12, y + 12, x + 14, y + 13, 0xFFC7372C);
        context.fill(x + 14, y + 12, x + 15, y + 13, 0xFFFFFFFF);
        context.fill(x + 15, y + 12, x + 18, y + 13, 0xFFC7372C);
        context.fill(x + 18, y + 12, x + 19, y + 13, 0xFFC9503F);
        context.fill(x + 1, y + 13, x + 2, y + 14, 0xFFEA6250);
        context.fill(x + 2, y + 13, x + 5, y + 14, 0xFFC7372C);
        context.fill(x + 5, y + 13, x + 6, y + 14, 0xFFFFFFFF);
        context.fill(x + 6, y + 13, x + 8, y + 14, 0xFFC7372C);
        context.fill(x + 8, y + 13, x + 9, y + 14, 0xFFFFFFFF);
        context.fill(x + 9, y + 13, x + 11, y + 14, 0xFFC7372C);
        context.fill(x + 11, y + 13, x + 12, y + 14, 0xFFFFFFFF);
        context.fill(x + 12, y + 13, x + 14, y + 14, 0xFFC7372C);
        context.fill(x + 14, y + 13, x + 15, y + 14, 0xFFFFFFFF);
        context.fill(x + 15, y + 13, x + 18, y + 14, 0xFFC7372C);
        context.fill(x + 18, y + 13, x + 19, y + 14, 0xFFC9503F);
        context.fill(x + 1, y + 14, x + 2, y + 15, 0xFFEA6250);
        context.fill(x + 2, y + 14, x + 5, y + 15, 0xFFC7372C);
        context.fill(x + 5, y + 14, x + 15, y + 15, 0xFFFFFFFF);
        context.fill(x + 15, y + 14, x + 18, y + 15, 0xFFC7372C);
        context.fill(x + 18, y + 14, x + 19, y + 15, 0xFFC9503F);
        context.fill(x + 1, y + 15, x + 2, y + 16, 0xFFEA6250);
        context.fill(x + 2, y + 15, x + 5, y + 16, 0xFFC7372C);
        context.fill(x + 5, y + 15, x + 15, y + 16, 0xFF6E1A12);
        context.fill(x + 15, y + 15, x + 18, y + 16, 0xFFC7372C);
        context.fill(x + 18, y + 15, x + 19, y + 16, 0xFFC9503F);
        context.fill(x + 1, y + 16, x + 2, y + 17, 0xFFED7363);
        context.fill(x + 2, y + 16, x + 19, y + 17, 0xFFC9503F);
        context.fill(x + 1, y + 17, x + 19, y + 18, 0xFF6E1A12);
        context.fill(x + 1, y + 18, x + 19, y + 19, 0xFF6E1A12);
    }

    /**
     * Repeats the controls geometry from init and must stay in step with it: full content width
     * plus 16 px, 88 px tall, 2 px above the bottom.
     */
    private void drawControlsPanel(GuiGraphicsExtractor context) {
        int controlsW = currentPreviewPanelWidth + PANEL_GAP + currentListWidth + LIBRARY_CONTROLS_GAP;
        int controlsX = (this.width - controlsW) / 2;
        int controlsH = 88;
        int controlsY = this.height - 2 - controlsH;
        UiStyle.drawPanelRounded(context, controlsX, controlsY, controlsW, controlsH);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Starts 8 px left of and 8 px above the preview content. Its width is the content width plus
     * 16, so both side edges match the control bar, e.g. x = 189 when baseLeft is 197.
     */
    private UiStyle.PanelBounds mergedPanelBounds() {
        // 整个合并大面板（左侧预览面板 + 右侧列表面板）的整体包围盒，
        // 与底部控制面板的左右对齐到同一边框。
        int x = this.previewLeft - 8;
        int y = this.listTop - 8;
        int w = currentPreviewPanelWidth + PANEL_GAP + currentListWidth + LIBRARY_CONTROLS_GAP;
        int h = this.mergedPanelBottom - y;
        return new UiStyle.PanelBounds(x, y, w, h);
    }
}
