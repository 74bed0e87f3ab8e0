/*
 * Shows a two-panel library of fog presets: a clickable list of buttons from FogConfigManager on
 * the right, and on the left a detail panel with the selected entry's text and a preview image.
 * init() rebuilds every widget from the shared scroll offset and selection, and selecting,
 * scrolling and most actions end by calling it again. render() and renderBackground() reuse the
 * panel geometry that init() stores. One dynamic texture slot caches the current local or
 * resource-pack preview image and is released whenever its source changes or the screen is left.
 * Saving, renaming and deleting go through FogConfigManager, applying hands the entry to the
 * parent FogConfigScreen, and status messages expire on a timer checked in render().
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.FogConfigManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class PresetLibraryScreen extends AbstractConfigScreen {
    /**
     * Three seconds in nanoseconds, added to System.nanoTime() by setStatus and compared against
     * it in render.
     */
    private static final long STATUS_DURATION_NANOS = 3_000_000_000L;
    private static final int PREVIEW_PANEL_WIDTH = 240;
    private static final int PANEL_GAP = 16;
    private static final int LIST_WIDTH = 360;
    private static final int ENTRY_HEIGHT = 20;
    private static final int ENTRY_GAP = 3;
    private static final int TYPE_WIDTH = 90;
    private static final int TYPE_GAP = 6;
    private static final int LINK_WIDTH = 38;
    private static final int LINK_GAP = 4;
    private static final int PANEL_PAD_X = 8;
    private static final int PANEL_HEADER_SPACE = 22;
    private static final int PANEL_BOTTOM_PAD = 8;
    /**
     * Image shown for the default preset whose id is "source"; the two sizes below only set its
     * aspect ratio when drawPreviewPanel scales it to fit.
     */
    private static final ResourceLocation SOURCE_PREVIEW = ResourceLocation.fromNamespaceAndPath("atmospherics", "textures/gui/presets/source_preview.png");
    private static final int SOURCE_PREVIEW_WIDTH = 2559;
    private static final int SOURCE_PREVIEW_HEIGHT = 1439;

    /**
     * Replaced as a whole from FogConfigManager.listLibraryPresets(); starts as an empty immutable
     * list so size checks work before the first init.
     */
    private List<FogConfigManager.PresetEntry> presets = List.of();
    /**
     * Index of the first visible row, kept within 0..size-visibleRows by clampScrollRange.
     */
    private int scrollOffset;
    /**
     * Zero until init runs, which is why the clamping code uses Math.max(1, visibleRows).
     */
    private int visibleRows;
    /**
     * -1 means no selection; selectedPreset() also treats any index outside the list as none.
     */
    private int selectedIndex = -1;
    private EditBox nameField;
    private long statusHideAtNanos;
    /**
     * Panel edges computed in init and read later by render, renderBackground and the bounds
     * helpers, so they describe the last layout until the next rebuild.
     */
    private int previewLeft;
    private int previewTop;
    private int previewBottom;
    private int listLeft;
    private int listTop;
    private int listBottom;
    private int currentPreviewPanelWidth;
    private int currentListWidth;
    /**
     * Single cached texture shared by local and resource-pack previews; while it is set, exactly
     * one of dynamicPreviewPath (local) or dynamicPreviewResourceId (resource pack) identifies
     * where it came from.
     */
    private ResourceLocation dynamicPreviewTexture;
    private java.nio.file.Path dynamicPreviewPath;
    private String dynamicPreviewResourceId;
    /**
     * Pixel size of the cached image, used in place of constants for the aspect-ratio fit.
     */
    private int dynamicPreviewWidth;
    private int dynamicPreviewHeight;

    public PresetLibraryScreen(FogConfigScreen parent) {
        super(parent, Component.translatable("screen.ambientfog.preset.library"));
    }

    @Override
    protected void init() {
        // Reload the list first so the selection and the rows built below match what is on disk.
        refreshPresets();
        clearWidgets();

        boolean largeGuiLayout = useLargeGuiPresetLayout();
        currentPreviewPanelWidth = previewPanelWidth();
        currentListWidth = listWidthFor(currentPreviewPanelWidth);
        int totalWidth = currentPreviewPanelWidth + PANEL_GAP + currentListWidth;
        // Centers preview panel, gap and list together. Example: width 854 gives preview 240 and
        // list 360, total 616, so baseLeft is 119 and the list starts at 375.
        int baseLeft = (this.width - totalWidth) / 2;
        int left = baseLeft + currentPreviewPanelWidth + PANEL_GAP;
        int top = 36;
        int fieldY = this.height - 110;
        int footY = this.height - 58;
        // With height 480 this is 36 + max(110, 298) = 334; the list always keeps at least 110
        // pixels.
        int defaultPanelBottom = top + Math.max(110, this.height - 182);
        // The large layout stretches only the preview panel down to just above the footer buttons
        // (footY 422 gives 414 at height 480); the list keeps the default bottom.
        int previewPanelBottom = largeGuiLayout ? footY - PANEL_BOTTOM_PAD : defaultPanelBottom;
        int listHeight = Math.max(110, defaultPanelBottom - top);

        previewLeft = baseLeft;
        previewTop = top;
        previewBottom = previewPanelBottom;
        listLeft = left;
        listTop = top;
        listBottom = defaultPanelBottom;
        // Example: a list height of 298 gives 298 / 23 = 12 rows; fewer than 4 rows are never used
        // even on tiny screens.
        visibleRows = Math.max(4, listHeight / (ENTRY_HEIGHT + ENTRY_GAP));
        // The row count may have changed after a resize, so the stored offset is pulled back into
        // range before it picks which rows to build.
        clampScrollRange();

        int start = scrollOffset;
        int end = Math.min(presets.size(), start + visibleRows);
        int y = top;
        // Buttons exist only for the visible window; render draws the type tags for the same range
        // using the same 23-pixel step, so both must stay in sync.
        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = presets.get(i);
            // Copy of the loop index so the click handler captures a fixed value.
            int index = i;
            int buttonX = left + TYPE_WIDTH + TYPE_GAP;
            String externalUrl = externalPresetUrl(preset);
            // Button fills the list width after the type column, e.g. 360 - 90 - 6 = 264.
            int buttonWidth = currentListWidth - TYPE_WIDTH - TYPE_GAP - (externalUrl == null ? 0 : LINK_WIDTH + LINK_GAP);
            // Clicking selects the row, copies a local preset's name into the field for renaming,
            // then rebuilds so the "> " marker moves to this row.
            addRenderableWidget(Button.builder(entryLabel(preset, i == selectedIndex), b -> {
                this.selectedIndex = index;
                if (this.nameField != null && preset.kind() == FogConfigManager.PresetKind.LOCAL) {
                    this.nameField.setValue(preset.displayName());
                }
                this.init();
            }).pos(buttonX, y).size(buttonWidth, ENTRY_HEIGHT).build());
            if (externalUrl != null) {
                addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.open_link"), b -> confirmOpenPresetLink(externalUrl))
                        .pos(buttonX + buttonWidth + LINK_GAP, y).size(LINK_WIDTH, ENTRY_HEIGHT).build());
            }
            y += ENTRY_HEIGHT + ENTRY_GAP;
        }

        // The name field is recreated on each rebuild and keeps its text. On the first build it is
        // filled from the selection only when that selection is a local preset.
        String previousName = this.nameField == null ? null : this.nameField.getValue();
        this.nameField = new EditBox(this.font, left, fieldY, currentListWidth, 20, Component.translatable("screen.ambientfog.preset.name"));
        // Names longer than 64 characters cannot be typed.
        this.nameField.setMaxLength(64);
        if (previousName != null) {
            this.nameField.setValue(previousName);
        } else if (selectedPreset() != null && selectedPreset().kind() == FogConfigManager.PresetKind.LOCAL) {
            this.nameField.setValue(selectedPreset().displayName());
        }
        addRenderableWidget(this.nameField);

        // Two equal buttons with a 6-pixel gap, e.g. (360 - 6) / 2 = 177 each.
        int half = (currentListWidth - 6) / 2;
        int actionY = fieldY + 26;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.apply"), b -> applySelectedPreset())
                .pos(left, actionY).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.save_current"), b -> saveCurrentPreset())
                .pos(left + half + 6, actionY).size(half, 20).build());

        // Three footer buttons with two 6-pixel gaps, e.g. (360 - 12) / 3 = 116 each.
        int thirdFoot = (currentListWidth - 12) / 3;
        // Rename and delete are enabled only for local presets; their handlers repeat the check
        // because they can also be reached with no selection.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.rename"), b -> renameSelectedPreset())
                .pos(left, footY).size(thirdFoot, 20).build()).active = selectedPreset() != null && selectedPreset().kind() == FogConfigManager.PresetKind.LOCAL;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.delete"), b -> confirmDeleteSelected())
                .pos(left + thirdFoot + 6, footY).size(thirdFoot, 20).build()).active = selectedPreset() != null && selectedPreset().kind() == FogConfigManager.PresetKind.LOCAL;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .pos(left + (thirdFoot + 6) * 2, footY).size(thirdFoot, 20).build());
    }

    /**
     * Re-reads the list while keeping the old index when it is still in range, so after a deletion
     * the same index points at the following entry; an index past the end falls back to 0, e.g.
     * deleting entry 4 of 5 selects entry 0.
     */
    private void refreshPresets() {
        this.presets = FogConfigManager.listLibraryPresets();
        if (this.presets.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        if (this.selectedIndex < 0 || this.selectedIndex >= this.presets.size()) {
            this.selectedIndex = 0;
        }
        // Uses the row count from the previous layout; init clamps again once visibleRows is
        // recomputed.
        clampScrollRange();
    }

    /**
     * The "> " prefix is the only selection marker on the button itself; render adds a white
     * outline on the type tag.
     */
    private Component entryLabel(FogConfigManager.PresetEntry preset, boolean selected) {
        String label = selected ? "> " + preset.displayName() : preset.displayName();
        return Component.literal(label);
    }

    private Component typeLabel(FogConfigManager.PresetEntry preset) {
        return switch (preset.kind()) {
            case DEFAULT -> Component.translatable("screen.ambientfog.preset.type.default");
            case RESOURCEPACK -> Component.translatable("screen.ambientfog.preset.type.resourcepack");
            case LOCAL -> Component.translatable("screen.ambientfog.preset.type.local");
        };
    }

    private FogConfigManager.PresetEntry selectedPreset() {
        return selectedIndex >= 0 && selectedIndex < this.presets.size() ? this.presets.get(selectedIndex) : null;
    }

    /**
     * Besides range clamping, scrolls just enough to show the selection. Example: 12 rows, offset
     * 0, selected 20 gives offset 20 - 12 + 1 = 9, showing rows 9 to 20.
     */
    private void clampScroll() {
        clampScrollRange();
        if (this.selectedIndex >= 0) {
            if (this.selectedIndex < this.scrollOffset) this.scrollOffset = this.selectedIndex;
            if (this.selectedIndex >= this.scrollOffset + Math.max(1, this.visibleRows)) {
                this.scrollOffset = Math.max(0, this.selectedIndex - Math.max(1, this.visibleRows) + 1);
            }
        }
    }

    private void clampScrollRange() {
        // Before init sets visibleRows this allows offsets up to size - 1.
        int maxOffset = Math.max(0, this.presets.size() - Math.max(1, this.visibleRows));
        if (this.scrollOffset < 0) this.scrollOffset = 0;
        if (this.scrollOffset > maxOffset) this.scrollOffset = maxOffset;
    }

    /**
     * Saves the live config under the typed name, with the session user name as author when a
     * client and user exist; a null result means the name was rejected and nothing else changes.
     */
    private void saveCurrentPreset() {
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Minecraft client = Minecraft.getInstance();
            String author = client != null && client.getUser() != null ? client.getUser().getName() : null;
            java.nio.file.Path saved = FogConfigManager.saveAsLocalPreset(Atmospherics.getConfig(), name, author);
            if (saved == null) {
                setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }
            setStatus(Component.translatable("screen.ambientfog.preset.saved_local", saved.getFileName().toString()));
            // The list is reloaded directly instead of through refreshPresets because the
            // selection is recomputed from the saved file's path; if that path is not found, the
            // last entry is selected instead.
            this.presets = FogConfigManager.listLibraryPresets();
            this.selectedIndex = findPresetIndex(saved);
            if (this.selectedIndex < 0 && !this.presets.isEmpty()) {
                this.selectedIndex = this.presets.size() - 1;
            }
            clampScroll();
            // When a preview capture is scheduled for the new file, this method returns without
            // rebuilding; otherwise init shows the new entry at once.
            if (Atmospherics.scheduleLocalPresetPreviewCapture(saved, this)) {
                return;
            }
            init();
        } catch (Exception e) {
            setStatus(Component.translatable("screen.ambientfog.preset.export_failed"));
        }
    }

    /**
     * Compares absolute, normalized paths so a relative or differently written path still matches;
     * entries without a path are skipped, and -1 means not found.
     */
    private int findPresetIndex(java.nio.file.Path path) {
        if (path == null) return -1;
        java.nio.file.Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < this.presets.size(); i++) {
            java.nio.file.Path candidate = this.presets.get(i).path();
            if (candidate != null && candidate.toAbsolutePath().normalize().equals(normalized)) return i;
        }
        return -1;
    }

    /**
     * With nothing selected, shows a hint and rebuilds so the status appears.
     */
    private void applySelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        ((FogConfigScreen) this.parent).applyPresetEntry(preset);
        // Switching screens directly skips onClose, so the cached texture is released here
        // instead.
        clearDynamicPreviewTexture();
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Renames only local presets; other kinds and no selection get the same hint as apply.
     */
    private void renameSelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.kind() != FogConfigManager.PresetKind.LOCAL) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            java.nio.file.Path renamed = FogConfigManager.renameLocalPreset(preset.path(), name);
            if (renamed == null) {
                setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }
            setStatus(Component.translatable("screen.ambientfog.preset.renamed", renamed.getFileName().toString()));
            this.presets = FogConfigManager.listLibraryPresets();
            // The selection follows the renamed file by path; if it cannot be found, the index
            // becomes -1 and nothing stays selected.
            this.selectedIndex = findPresetIndex(renamed);
            clampScroll();
            init();
        } catch (Exception e) {
            setStatus(Component.translatable("screen.ambientfog.preset.rename_failed"));
        }
    }

    /**
     * Asks for confirmation first; the preset is captured now, so the callback deletes that entry
     * even if the list changes meanwhile.
     */
    private void confirmDeleteSelected() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.kind() != FogConfigManager.PresetKind.LOCAL) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(
                accepted -> {
                    // Returning to this screen comes first in both outcomes, so cancelling simply
                    // restores the library.
                    client.setScreen(this);
                    if (accepted) {
                        if (FogConfigManager.deleteLocalPreset(preset.path())) {
                            setStatus(Component.translatable("screen.ambientfog.preset.deleted", preset.displayName()));
                        } else {
                            setStatus(Component.translatable("screen.ambientfog.preset.delete_failed"));
                        }
                        // The reload must follow the deletion so the removed file disappears from
                        // the rows built by init.
                        refreshPresets();
                        init();
                    }
                },
                Component.translatable("screen.ambientfog.preset.delete_confirm.title"),
                Component.translatable("screen.ambientfog.preset.delete_confirm.message", preset.displayName())
        ));
    }

    private String externalPresetUrl(FogConfigManager.PresetEntry preset) {
        if (preset == null || preset.isBundled()) return null;
        return null;
    }

    /**
     * Called on every frame from drawPreviewPanel, so decoded images are cached and a new file is
     * read only when the selected path changes.
     */
    private ResourceLocation previewTexture(FogConfigManager.PresetEntry preset) {
        if (preset == null) return null;
        if (preset.kind() == FogConfigManager.PresetKind.LOCAL) {
            java.nio.file.Path previewPath = FogConfigManager.getLocalPresetPreviewPath(preset.path());
            // A missing preview file also drops any cached image, so a stale picture from another
            // preset is never shown.
            if (previewPath == null || !java.nio.file.Files.isRegularFile(previewPath)) {
                clearDynamicPreviewTexture();
                return null;
            }
            // Cache hit: same file and texture still registered, so no disk access this frame.
            if (previewPath.equals(this.dynamicPreviewPath) && this.dynamicPreviewTexture != null) return this.dynamicPreviewTexture;
            clearDynamicPreviewTexture();
            try {
                NativeImage image = loadLocalPreviewImage(previewPath);
                if (image == null) {
                    clearDynamicPreviewTexture();
                    return null;
                }
                this.dynamicPreviewWidth = image.getWidth();
                this.dynamicPreviewHeight = image.getHeight();
                // Always the same id, so the old texture must be released (done just above) before
                // this registration takes its place.
                this.dynamicPreviewTexture = ResourceLocation.fromNamespaceAndPath("atmospherics", "dynamic/local_preset_preview");
                Minecraft.getInstance().getTextureManager().register(this.dynamicPreviewTexture, new DynamicTexture(image));
                this.dynamicPreviewPath = previewPath;
                this.dynamicPreviewResourceId = null;
                return this.dynamicPreviewTexture;
            } catch (Exception e) {
                clearDynamicPreviewTexture();
                return null;
            }
        }
        if (preset.kind() == FogConfigManager.PresetKind.RESOURCEPACK) {
            return loadResourcePackPreviewTexture(preset);
        }
        // Among default presets only "source" has a bundled image; all others show the
        // missing-preview text.
        return switch (preset.id()) {
            case "source" -> SOURCE_PREVIEW;
            default -> null;
        };
    }

    /**
     * Looks for an image next to the preset's JSON resource with the same base name, trying .png,
     * .jpg and .jpeg in that order. Example: atmospherics:presets/misty.json first tries
     * atmospherics:presets/misty.png. A blank or unparsable path gives no preview.
     */
    private ResourceLocation loadResourcePackPreviewTexture(FogConfigManager.PresetEntry preset) {
        if (preset == null || preset.resourcePath() == null || preset.resourcePath().isBlank()) return null;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) return null;

        ResourceLocation jsonId;
        try {
            jsonId = ResourceLocation.parse(preset.resourcePath());
        } catch (Exception e) {
            return null;
        }
        String path = jsonId.getPath();
        // The extension check ignores case, and the stem is cut by a fixed five characters, so
        // "X.JSON" works too.
        if (!path.toLowerCase().endsWith(".json")) return null;

        // Look for an image next to the preset JSON with the same base name
        String stem = path.substring(0, path.length() - ".json".length());
        ResourceLocation[] candidates = new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath(jsonId.getNamespace(), stem + ".png"),
                ResourceLocation.fromNamespaceAndPath(jsonId.getNamespace(), stem + ".jpg"),
                ResourceLocation.fromNamespaceAndPath(jsonId.getNamespace(), stem + ".jpeg")
        };
        for (ResourceLocation previewId : candidates) {
            Resource resource = client.getResourceManager().getResource(previewId).orElse(null);
            if (resource == null) continue;
            String key = previewId.toString();
            // Cached by the candidate's full id string, so the same resource is decoded only once
            // while it stays selected.
            if (this.dynamicPreviewTexture != null && key.equals(this.dynamicPreviewResourceId)) {
                return this.dynamicPreviewTexture;
            }
            clearDynamicPreviewTexture();
            try (var stream = resource.open()) {
                NativeImage image = loadPreviewImage(stream, previewId.getPath());
                // An image that fails to decode moves on to the next candidate extension.
                if (image == null) continue;
                this.dynamicPreviewWidth = image.getWidth();
                this.dynamicPreviewHeight = image.getHeight();
                this.dynamicPreviewTexture = ResourceLocation.fromNamespaceAndPath("atmospherics", "dynamic/resourcepack_preset_preview");
                client.getTextureManager().register(this.dynamicPreviewTexture, new DynamicTexture(image));
                this.dynamicPreviewResourceId = key;
                this.dynamicPreviewPath = null;
                return this.dynamicPreviewTexture;
            } catch (Exception e) {
                clearDynamicPreviewTexture();
            }
        }
        return null;
    }

    /**
     * Frees the registered texture and resets every cache key, so the next previewTexture call
     * loads afresh.
     */
    private void clearDynamicPreviewTexture() {
        if (this.dynamicPreviewTexture != null) {
            Minecraft.getInstance().getTextureManager().release(this.dynamicPreviewTexture);
            this.dynamicPreviewTexture = null;
        }
        this.dynamicPreviewPath = null;
        this.dynamicPreviewResourceId = null;
        this.dynamicPreviewWidth = 0;
        this.dynamicPreviewHeight = 0;
    }

    /**
     * Non-JPEG files go straight to NativeImage.read; JPEG files are decoded with ImageIO and
     * copied pixel by pixel.
     */
    private NativeImage loadLocalPreviewImage(java.nio.file.Path previewPath) throws Exception {
        String name = previewPath.getFileName().toString().toLowerCase();
        if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
            try (InputStream stream = java.nio.file.Files.newInputStream(previewPath)) {
                return loadPreviewImage(stream, name);
            }
        }

        // ImageIO returns null when no reader accepts the file, which the caller treats as a
        // missing preview.
        BufferedImage buffered = javax.imageio.ImageIO.read(previewPath.toFile());
        if (buffered == null) {
            return null;
        }
        NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
        for (int y = 0; y < buffered.getHeight(); y++) {
            for (int x = 0; x < buffered.getWidth(); x++) {
                // Example: ARGB 0x00336699 gives red 0x33, green 0x66, blue 0x99 and is stored as
                // 0xFF996633; alpha is always forced to opaque.
                int rgb = buffered.getRGB(x, y);
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                // NativeImage expects ABGR ordering
                image.setPixelRGBA(x, y, 0xFF000000 | (blue << 16) | (green << 8) | red);
            }
        }
        return image;
    }

    /**
     * Same split as loadLocalPreviewImage, but for a stream; the name hint alone decides JPEG
     * handling, and a null hint counts as non-JPEG.
     */
    private NativeImage loadPreviewImage(InputStream stream, String nameHint) throws Exception {
        if (stream == null) return null;

        String name = nameHint == null ? "" : nameHint.toLowerCase();
        if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
            return NativeImage.read(stream);
        }

        BufferedImage buffered = javax.imageio.ImageIO.read(stream);
        if (buffered == null) return null;

        NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
        for (int y = 0; y < buffered.getHeight(); y++) {
            for (int x = 0; x < buffered.getWidth(); x++) {
                int rgb = buffered.getRGB(x, y);
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                // NativeImage expects ABGR ordering
                image.setPixelRGBA(x, y, 0xFF000000 | (blue << 16) | (green << 8) | red);
            }
        }
        return image;
    }

    /**
     * Default presets get their own text only for "source" and a generic hint otherwise;
     * resource-pack and local presets each get one shared hint.
     */
    private String presetDescription(FogConfigManager.PresetEntry preset) {
        if (preset == null) return "";
        if (preset.kind() == FogConfigManager.PresetKind.DEFAULT) {
            return switch (preset.id()) {
                case "source" -> text("screen.ambientfog.preset.info.desc.source");
                default -> text("screen.ambientfog.preset.default_hint");
            };
        }
        return preset.kind() == FogConfigManager.PresetKind.RESOURCEPACK
                ? text("screen.ambientfog.preset.resourcepack_hint")
                : text("screen.ambientfog.preset.local_hint");
    }

    /**
     * Local and resource-pack entries show their stored author, with "-" for null or blank;
     * default presets take it from a translation.
     */
    private String presetAuthor(FogConfigManager.PresetEntry preset) {
        if (preset == null) return "-";
        if (preset.kind() == FogConfigManager.PresetKind.LOCAL || preset.kind() == FogConfigManager.PresetKind.RESOURCEPACK) {
            return preset.author() == null || preset.author().isBlank() ? "-" : preset.author();
        }
        return switch (preset.id()) {
            case "source" -> text("screen.ambientfog.preset.info.author.source");
            default -> "-";
        };
    }

    /**
     * Resolves a translation key to text in the current language for string concatenation.
     */
    private String text(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Large layout at GUI scale 3 or higher, or on screens at most 420 wide or 260 tall; a scale
     * of 0 (auto) alone does not trigger it.
     */
    private boolean useLargeGuiPresetLayout() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }

        Integer guiScale = client.options.guiScale().get();
        return (guiScale != null && guiScale >= 3) || this.width <= 420 || this.height <= 260;
    }

    /**
     * 240 pixels normally and 320 at scale exactly 3, capped at half of width - 220 (never below
     * 90). Example: width 854 caps at 317, so scale 3 gives 317.
     */
    private int previewPanelWidth() {
        Minecraft client = Minecraft.getInstance();
        int preferred = PREVIEW_PANEL_WIDTH;
        if (client != null) {
            Integer guiScale = client.options.guiScale().get();
            if (guiScale != null && guiScale == 3) {
                preferred = 320;
            }
        }
        int maxFromScreen = Math.max(180, this.width - 220);
        return Math.min(preferred, maxFromScreen / 2);
    }

    private int listWidthFor(int previewWidth) {
        // Never narrower than 240 even when that overflows the screen. Example: width 854 with
        // preview 240 allows 566, so the list stays at 360.
        int maxAllowed = Math.max(240, this.width - 32 - previewWidth - PANEL_GAP);
        return Math.min(LIST_WIDTH, maxAllowed);
    }

    /**
     * Grows the list area by side padding, the header strip above and the bottom padding. Example:
     * left 375, top 36, bottom 334, width 360 gives 367, 14, 376 by 328.
     */
    private UiStyle.PanelBounds listPanelBounds() {
        int x = this.listLeft - PANEL_PAD_X;
        int y = this.listTop - PANEL_HEADER_SPACE;
        int w = this.currentListWidth + PANEL_PAD_X * 2;
        int h = (this.listBottom - this.listTop) + PANEL_HEADER_SPACE + PANEL_BOTTOM_PAD;
        return new UiStyle.PanelBounds(x, y, w, h);
    }

    private UiStyle.PanelBounds previewPanelBounds() {
        int x = this.previewLeft - PANEL_PAD_X;
        int y = this.previewTop - PANEL_HEADER_SPACE;
        int w = this.currentPreviewPanelWidth + PANEL_PAD_X * 2;
        int h = (this.previewBottom - this.previewTop) + PANEL_HEADER_SPACE + PANEL_BOTTOM_PAD;
        return new UiStyle.PanelBounds(x, y, w, h);
    }

    /**
     * Stacks the selected preset's text with each drawWrapped returning the next y, then draws an
     * image box below it.
     */
    private void drawPreviewPanel(GuiGraphics context) {
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        int panelLeft = this.previewLeft;
        int panelTop = this.previewTop;
        int panelWidth = this.currentPreviewPanelWidth;
        int panelHeight = this.previewBottom - this.previewTop;
        int panelBottom = panelTop + panelHeight;

        FogConfigManager.PresetEntry preset = selectedPreset();
        int textX = panelLeft + 10;
        int textY = panelTop + 10;
        int textWidth = panelWidth - 20;

        if (preset != null) {
            textY = drawWrapped(context, preset.displayName(), textX, textY, textWidth, 0xFFFFD37A);
            textY += 4;
            textY = drawWrapped(context, text("screen.ambientfog.preset.info.type") + ": " + typeLabel(preset).getString(), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            textY = drawWrapped(context, text("screen.ambientfog.preset.info.author") + ": " + presetAuthor(preset), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            String sourceText = externalPresetUrl(preset) != null
                    ? text("screen.ambientfog.preset.info.source") + ": Modrinth"
                    : text("screen.ambientfog.preset.info.source") + ": -";
            textY = drawWrapped(context, sourceText, textX, textY, textWidth, 0xFFAFAFAF);
            textY += 4;
            boolean bundledLike = preset.kind() == FogConfigManager.PresetKind.DEFAULT
                    || preset.kind() == FogConfigManager.PresetKind.RESOURCEPACK;
            int descriptionColor = bundledLike ? 0xFFC8C8C8 : 0xFFFFD37A;
            // In the large layout the description of default and resource-pack entries is cut to
            // three lines so the image keeps room; local descriptions always wrap fully.
            int descriptionMaxLines = bundledLike ? (largeGuiLayout ? 3 : Integer.MAX_VALUE) : Integer.MAX_VALUE;
            textY = drawWrapped(context, presetDescription(preset), textX, textY, textWidth, descriptionColor, descriptionMaxLines);
        }

        // The image box starts below the text but never above panelTop + 84 (76 in the large
        // layout), so a short text block still leaves a fixed header area.
        int imageTop = Math.max(textY + (largeGuiLayout ? 6 : 8), panelTop + (largeGuiLayout ? 76 : 84));
        int imageLeft = panelLeft + 10;
        int imageWidth = panelWidth - 20;
        // The box keeps a minimum height (72, or 96 large) even if that runs past the panel
        // bottom.
        int imageHeight = Math.max(largeGuiLayout ? 96 : 72, panelBottom - imageTop - 10);
        int imageRight = imageLeft + imageWidth;
        int imageBottom = imageTop + imageHeight;
        UiStyle.drawPanel(context, imageLeft - 2, imageTop - 2, imageWidth + 4, imageHeight + 4);
        context.fill(imageLeft, imageTop, imageRight, imageBottom, 0xCC111111);

        ResourceLocation preview = previewTexture(preset);
        if (preview != null) {
            int textureWidth = previewWidth(preview);
            int textureHeight = previewHeight(preview);
            int drawWidth = imageWidth - 8;
            // Fits by width first, then by height if too tall. Example: box 220 wide gives 212; a
            // 2559x1439 image gives height 212 * 1439 / 2559 = 119. With box height 100 the cap is
            // 92, so width becomes 92 * 2559 / 1439 = 163.
            int drawHeight = Math.max(1, (drawWidth * textureHeight) / textureWidth);
            if (drawHeight > imageHeight - 8) {
                drawHeight = imageHeight - 8;
                drawWidth = Math.max(1, (drawHeight * textureWidth) / textureHeight);
            }
            int drawX = imageLeft + (imageWidth - drawWidth) / 2;
            int drawY = imageTop + (imageHeight - drawHeight) / 2;
            // The full texture is the source region, so the whole image is scaled into the
            // centered draw rectangle.
            context.blit(preview, drawX, drawY, drawWidth, drawHeight, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        } else {
            UiStyle.drawCenteredTextWithShadow(context, this.font,
                    Component.translatable("screen.ambientfog.preset.preview_missing"),
                    imageLeft + imageWidth / 2,
                    imageTop + imageHeight / 2 - 4,
                    0xFFA0A0A0);
        }
    }

    /**
     * The cached dynamic texture reports its real size; other textures use fixed sizes.
     */
    private int previewWidth(ResourceLocation preview) {
        if (this.dynamicPreviewTexture != null && preview.equals(this.dynamicPreviewTexture)) {
            return this.dynamicPreviewWidth;
        }
        return preview.equals(SOURCE_PREVIEW) ? SOURCE_PREVIEW_WIDTH : 2559;
    }

    private int previewHeight(ResourceLocation preview) {
        if (this.dynamicPreviewTexture != null && preview.equals(this.dynamicPreviewTexture)) {
            return this.dynamicPreviewHeight;
        }
        return preview.equals(SOURCE_PREVIEW) ? SOURCE_PREVIEW_HEIGHT : 1439;
    }

    private int drawWrapped(GuiGraphics context, String text, int x, int y, int maxWidth, int color) {
        return drawWrapped(context, text, x, y, maxWidth, color, Integer.MAX_VALUE);
    }

    /**
     * Splits text to the pixel width and draws at most maxLines lines, 10 pixels apart, returning
     * the y below the last one. Empty text returns y unchanged, and at least one line is drawn
     * even when maxLines is 0.
     */
    private int drawWrapped(GuiGraphics context, String text, int x, int y, int maxWidth, int color, int maxLines) {
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = this.font.split(Component.literal(text), maxWidth);
        if (lines.isEmpty()) {
            return y;
        }
        int limit = Math.max(1, Math.min(lines.size(), maxLines));
        for (int i = 0; i < limit; i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(i);
            UiStyle.drawTextWithShadow(context, this.font, line, x, y, color);
            y += 10;
        }
        return y;
    }

    /**
     * Asks before opening the URL in the system browser; a malformed URL or a failure to open is
     * ignored, and this screen is restored either way.
     */
    private void confirmOpenPresetLink(String url) {
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(
                accepted -> {
                    client.setScreen(this);
                    if (accepted) {
                        try {
                            Util.getPlatform().openUri(new URI(url));
                        } catch (Exception ignored) {
                        }
                    }
                },
                Component.translatable("screen.ambientfog.preset.link_confirm.title"),
                Component.translatable("screen.ambientfog.preset.link_confirm.message")
        ));
    }

    @Override
    public void onClose() {
        // Releasing the cached texture before leaving keeps it from staying registered once the
        // screen is gone.
        clearDynamicPreviewTexture();
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With everything visible, scrolling is passed on. Negative amounts scroll down. The
        // rebuild only keeps the offset within range, so the selected entry may scroll away.
        if (this.presets.size() <= this.visibleRows) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (verticalAmount < 0.0D) {
            // Moves one row per wheel step and stops at the last full page, e.g. 20 presets with
            // 12 rows caps the offset at 8.
            this.scrollOffset = Math.min(this.scrollOffset + 1, Math.max(0, this.presets.size() - this.visibleRows));
            this.init();
            return true;
        }

        if (verticalAmount > 0.0D) {
            this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
            this.init();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        // Status expiry is checked only while rendering, so a message disappears on the first
        // frame after its three seconds.
        if (!this.status.getString().isBlank() && System.nanoTime() >= this.statusHideAtNanos) {
            this.status = Component.empty();
        }
        // Drawing order matters: widgets first, then highlights, the preview panel, headers,
        // status, notices and type tags on top.
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        drawPreviewPanel(context);
        UiStyle.drawPanelHeader(context, this.font, listPanelBounds(),
                Component.translatable("screen.ambientfog.preset.library_header"), null);
        UiStyle.drawPanelHeader(context, this.font, previewPanelBounds(),
                Component.translatable("screen.ambientfog.preset.info.title"), null);

        if (!this.status.getString().isBlank()) {
            int statusTextWidth = this.font.width(this.status);
            // Status box is at least 180 wide and grows with the text, centered horizontally.
            int statusPanelW = Math.max(180, statusTextWidth + 20);
            int statusPanelH = 16;
            int statusPanelX = (this.width - statusPanelW) / 2;
            int statusPanelY = this.height - 118;
            UiStyle.drawPanel(context, statusPanelX, statusPanelY, statusPanelW, statusPanelH);
            UiStyle.drawCenteredTextWithShadow(context, this.font, this.status, this.width / 2, statusPanelY + 4, 0xFFFFFFFF);
        }

        if (this.presets.isEmpty()) {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.empty"), this.width / 2, Math.max(52, this.height / 2 - 10), 0xA0A0A0);
        }

        // The scroll hint appears only when some presets are outside the visible window.
        if (this.presets.size() > this.visibleRows) {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.scroll_hint"), this.width / 2, this.height - 142, 0x808080);
        }

        // Same window as the buttons from init; the literal 20 and 23 below must match
        // ENTRY_HEIGHT and ENTRY_HEIGHT + ENTRY_GAP so tags line up with their rows.
        int start = this.scrollOffset;
        int end = Math.min(this.presets.size(), start + this.visibleRows);
        int y = this.listTop;

        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = this.presets.get(i);
            boolean selected = i == this.selectedIndex;
            int bg = switch (preset.kind()) {
                case DEFAULT -> 0xAA4A3B1E;
                case RESOURCEPACK -> 0xAA24304A;
                case LOCAL -> 0xAA1E4A2E;
            };
            // White outline marks the selected row's tag; the four 1-pixel fills below draw its
            // top, bottom, left and right edges.
            int outline = selected ? 0xFFFFFFFF : 0xAA707070;
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + 20, bg);
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + 1, outline);
            context.fill(this.listLeft, y + 20 - 1, this.listLeft + TYPE_WIDTH, y + 20, outline);
            context.fill(this.listLeft, y, this.listLeft + 1, y + 20, outline);
            context.fill(this.listLeft + TYPE_WIDTH - 1, y, this.listLeft + TYPE_WIDTH, y + 20, outline);
            Component typeText = typeLabel(preset);
            UiStyle.drawCenteredTextWithShadow(context, this.font, typeText, this.listLeft + TYPE_WIDTH / 2, y + 6, 0xFFFFFFFF);
            y += 23;
        }
    }

    /**
     * Draws the backdrop and both panel frames behind the widgets, using the geometry stored by
     * the last init.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
        UiStyle.PanelBounds previewPanel = previewPanelBounds();
        UiStyle.PanelBounds listPanel = listPanelBounds();
        UiStyle.drawPanel(context, previewPanel.x(), previewPanel.y(), previewPanel.width(), previewPanel.height());
        UiStyle.drawPanel(context, listPanel.x(), listPanel.y(), listPanel.width(), listPanel.height());
    }

    /**
     * A null text clears the message; every call restarts the three-second timer.
     */
    private void setStatus(Component text) {
        this.status = text == null ? Component.empty() : text;
        this.statusHideAtNanos = System.nanoTime() + STATUS_DURATION_NANOS;
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
