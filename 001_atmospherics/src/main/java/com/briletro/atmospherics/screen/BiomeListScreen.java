/*
 * A configuration screen that sorts biome ids into Overworld, Nether and End tabs and shows the
 * active tab as a scrolling two-column list. Each entry has two buttons: a toggle that marks the
 * biome as completed in the saved config, and a button that passes the full id to the caller's
 * callback and returns to the parent screen. The constructor sorts the ids once, then picks the
 * starting tab and scroll row. `init` rebuilds every widget from the current tab and scroll
 * offset, and scrolling, switching tabs, dragging the bar and toggling a mark all call it again.
 * `init` also stores the list bounds in the `lastList*` fields, which `render`, the hit tests and
 * the scroll maths read, so it must run before those.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.biome.Biome;

public final class BiomeListScreen extends AbstractConfigScreen {
    /**
     * Each layout value has a default and a compact variant, and `init` chooses the compact set
     * only when the GUI scale option is exactly 4.
     */
    private static final int DEFAULT_INFO_PANEL_WIDTH = 250;
    private static final int DEFAULT_PANEL_WIDTH = 390;
    private static final int DEFAULT_ENTRY_HEIGHT = 20;
    private static final int DEFAULT_ENTRY_GAP = 3;
    private static final int DEFAULT_SCROLLBAR_WIDTH = 14;
    private static final int COMPACT_INFO_PANEL_WIDTH = 214;
    private static final int COMPACT_PANEL_WIDTH = 344;
    private static final int COMPACT_ENTRY_HEIGHT = 18;
    private static final int COMPACT_ENTRY_GAP = 2;
    private static final int COMPACT_SCROLLBAR_WIDTH = 12;
    /**
     * `init` subtracts this gap and the scrollbar width from the panel width to get the width left
     * for the two list columns.
     */
    private static final int LIST_RIGHT_GAP = 22;
    private static final int LIST_COLUMN_GAP = 8;
    /**
     * ARGB colours used only for the tab button labels.
     */
    private static final int OVERWORLD_COLOR = 0xFF66CC66;
    private static final int NETHER_COLOR = 0xFFE05A5A;
    private static final int END_COLOR = 0xFFB26BFF;

    /**
     * The list is kept as passed in and read only by `categorizeBiomes`, so ids added to it later
     * never reach a tab.
     */
    private final List<String> allBiomeIds;
    private final List<String> overworldBiomes = new ArrayList<>();
    private final List<String> netherBiomes = new ArrayList<>();
    private final List<String> endBiomes = new ArrayList<>();
    private final Consumer<String> onSelect;
    private final FogConfig config;
    private Tab activeTab;

    /**
     * Counted in rows of two biomes, not in pixels or entries. It can hold a fractional value from
     * `scrollToBiome` or bar dragging, and `init` floors it to choose the first row it draws.
     */
    private double scrollOffset;
    private boolean draggingScrollBar;
    private int infoPanelWidth;
    private int panelWidth;
    private int entryHeight;
    private int entryGap;
    private int scrollbarWidth;
    /**
     * Read by `drawInfoPanel` and `drawWrappedText` to tighten line and section spacing, so the
     * text layout follows the same scale test as the widgets.
     */
    private boolean compact4xLayout;
    private int infoPanelX;
    private int infoPanelRight;
    private int panelX;
    private int panelY;
    private int panelBottom;

    /**
     * Written at the end of every `init` and read by `clampScroll`, `drawScrollBar`, `isOverList`,
     * `isOverScrollBar` and `updateScrollFromMouse`. Until the first `init` they are all zero.
     */
    private int lastListLeft;
    private int lastListTop;
    private int lastListBottom;
    private int lastListRight;
    private int currentListWidth;

    public BiomeListScreen(Screen parent, List<String> biomeIds, String currentBiomeId, Consumer<String> onSelect) {
        super(parent, Component.translatable("screen.ambientfog.biome_list.title"));
        this.allBiomeIds = biomeIds;
        this.onSelect = onSelect;
        this.config = Atmospherics.getConfig();
        this.activeTab = Tab.OVERWORLD;
        categorizeBiomes();
        this.activeTab = detectInitialTab(currentBiomeId);
        // This must follow `detectInitialTab` because it searches the active tab's list. It is not
        // clamped here because the list bounds do not exist yet; `init` clamps it. For example, a
        // biome at index 7 gives offset 3.5, and `init` starts drawing at row 3.
        scrollToBiome(currentBiomeId);
    }

    @Override
    protected void init() {
        // `init` runs again on every scroll, toggle and tab change, so the old buttons must be
        // removed first or each rebuild would stack a new set on top of the last.
        this.clearWidgets();

        boolean compact4x = isGuiScale4x();
        this.compact4xLayout = compact4x;
        this.infoPanelWidth = compact4x ? COMPACT_INFO_PANEL_WIDTH : DEFAULT_INFO_PANEL_WIDTH;
        this.panelWidth = compact4x ? COMPACT_PANEL_WIDTH : DEFAULT_PANEL_WIDTH;
        this.entryHeight = compact4x ? COMPACT_ENTRY_HEIGHT : DEFAULT_ENTRY_HEIGHT;
        this.entryGap = compact4x ? COMPACT_ENTRY_GAP : DEFAULT_ENTRY_GAP;
        this.scrollbarWidth = compact4x ? COMPACT_SCROLLBAR_WIDTH : DEFAULT_SCROLLBAR_WIDTH;
        // This reads `this.infoPanelWidth`, so it has to run after the info width is set a few
        // lines above.
        this.panelWidth = adjustedPanelWidth(this.panelWidth);
        // The two panels sit 16 pixels apart and are centred together. At width 960 with the
        // default layout: panel width is min(390, max(250, 960-250-48)) = 390, total width is 656,
        // `infoLeft` is 152 and the list starts at x 418.
        int totalWidth = this.infoPanelWidth + 16 + this.panelWidth;
        int infoLeft = (this.width - totalWidth) / 2;
        int left = infoLeft + this.infoPanelWidth + 16;
        int top = compact4x ? 18 : 24;
        int rowToggleWidth = 20;
        // With the defaults, list width is 390-14-22 = 354 and each tab is (354-12)/3 = 114 wide.
        // That leaves room for the two 6-pixel gaps between the three tabs.
        int listWidth = this.panelWidth - this.scrollbarWidth - LIST_RIGHT_GAP;
        this.currentListWidth = listWidth;
        int tabWidth = (listWidth - 12) / 3;

        this.infoPanelX = infoLeft;
        this.infoPanelRight = this.infoPanelX + this.infoPanelWidth;
        this.panelX = left - 12;
        this.panelY = top - 12;
        // This is a provisional value. It is replaced below once the back button's position is
        // known.
        this.panelBottom = this.panelY + 120;

        Button overworldTab = addRenderableWidget(Button.builder(tabLabel(Tab.OVERWORLD), b -> switchTab(Tab.OVERWORLD))
            .pos(left, top).size(tabWidth, 20).build());
        // The button for the open tab is disabled so it reads as selected. Switching to it would
        // do nothing anyway.
        overworldTab.active = activeTab != Tab.OVERWORLD;

        Button netherTab = addRenderableWidget(Button.builder(tabLabel(Tab.NETHER), b -> switchTab(Tab.NETHER))
            .pos(left + tabWidth + 6, top).size(tabWidth, 20).build());
        netherTab.active = activeTab != Tab.NETHER;

        Button endTab = addRenderableWidget(Button.builder(tabLabel(Tab.END), b -> switchTab(Tab.END))
            .pos(left + (tabWidth + 6) * 2, top).size(tabWidth, 20).build());
        endTab.active = activeTab != Tab.END;


        int listTop = top + 28;
        int listBottom = this.height - (compact4x ? 66 : 74);
        // At least four rows are always assumed, even on a very short screen. At height 400 with
        // defaults, the list runs from 52 to 326, and 274/(20+3) gives 11 visible rows.
        int visibleRows = Math.max(4, (listBottom - listTop) / (entryHeight + entryGap));
        // The offset is kept within the rows that exist now that the list bounds are known.
        this.scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, biomeRowCount() - visibleRows)));

        // The floor turns a fractional offset into the first row drawn. Rows before it get no
        // widgets at all, so scrolling works by rebuilding rather than by moving buttons.
        int startRow = Math.max(0, (int) Math.floor(scrollOffset));
        List<String> biomes = getActiveBiomes();
        int totalRows = biomeRowCount();
        int endRow = Math.min(totalRows, startRow + visibleRows);

        // With a 354-pixel list, each column is (354-8)/2 = 173 wide. The name button gets
        // 173-20-4 = 149 after the 20-pixel mark toggle and its 4-pixel gap.
        int columnWidth = (listWidth - LIST_COLUMN_GAP) / 2;
        int buttonWidth = columnWidth - rowToggleWidth - 4;
        int rightColumnX = left + columnWidth + LIST_COLUMN_GAP;

        int y = listTop;
        for (int row = startRow; row < endRow; row++) {
            // Row r holds entries 2r and 2r+1. On the last row of an odd-sized list the right slot
            // is left empty because `rightIndex` reaches the list size.
            int leftIndex = row * 2;
            if (leftIndex < biomes.size()) {
                String leftBiome = biomes.get(leftIndex);
                Button markButton = addRenderableWidget(Button.builder(markLabel(leftBiome), b -> {
                    toggleCompletedBiome(leftBiome);
                    // The rebuild is what refreshes the "X"/"-" label, since labels are fixed when
                    // the button is built.
                    init();
                }).pos(left, y).size(rowToggleWidth, entryHeight).build());
                markButton.setTooltip(Tooltip.create(Component.translatable("screen.ambientfog.biome_list.mark_done.tooltip")));
                addRenderableWidget(Button.builder(Component.literal(shortBiomeId(leftBiome)), b -> {
                    // The callback receives the full namespaced id, not the shortened display
                    // text.
                    onSelect.accept(leftBiome);
                    Minecraft.getInstance().setScreen(parent);
                }).pos(left + rowToggleWidth + 4, y).size(buttonWidth, entryHeight).build());
            }
            int rightIndex = leftIndex + 1;
            if (rightIndex < biomes.size()) {
                String rightBiome = biomes.get(rightIndex);
                Button markButton = addRenderableWidget(Button.builder(markLabel(rightBiome), b -> {
                    toggleCompletedBiome(rightBiome);
                    init();
                }).pos(rightColumnX, y).size(rowToggleWidth, entryHeight).build());
                markButton.setTooltip(Tooltip.create(Component.translatable("screen.ambientfog.biome_list.mark_done.tooltip")));
                addRenderableWidget(Button.builder(Component.literal(shortBiomeId(rightBiome)), b -> {
                    onSelect.accept(rightBiome);
                    Minecraft.getInstance().setScreen(parent);
                }).pos(rightColumnX + rowToggleWidth + 4, y).size(buttonWidth, entryHeight).build());
            }
            y += entryHeight + entryGap;
        }

        // The back button sits 10 pixels under the list. `panelBottom` goes 24 below its top so
        // the panels drawn in `render` enclose it.
        int backButtonY = listBottom + 10;
        this.panelBottom = backButtonY + 24;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> Minecraft.getInstance().setScreen(parent))
            .pos(left, backButtonY).size(listWidth, 20).build());

        // These bounds must match what was just laid out, because the scroll bar and mouse tests
        // use them between rebuilds.
        this.lastListLeft = left;
        this.lastListTop = listTop;
        this.lastListBottom = listBottom;
        this.lastListRight = left + listWidth;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Both panels are filled before `super.render` so the buttons draw over them. The info
        // text and scroll bar come afterwards and draw on top.
        UiStyle.drawPanel(context, this.infoPanelX, this.panelY, this.infoPanelWidth, this.panelBottom - this.panelY);
        UiStyle.drawPanel(context, this.panelX, this.panelY, this.panelWidth + 6, this.panelBottom - this.panelY);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        drawInfoPanel(context);
        drawScrollBar(context);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel events outside the list and its bar fall through to the parent screen's handling.
        if (!isOverList(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        // Subtracting the wheel amount moves toward the top when the wheel turns up. Each unit
        // moves one row, and the result is clamped to the rows that exist.
        scrollOffset = clampScroll(scrollOffset - verticalAmount);
        init();
        return true;
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the bar both starts a drag and jumps the thumb to the cursor at once.
        if (button == 0 && isOverScrollBar(mouseX, mouseY)) {
            this.draggingScrollBar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.draggingScrollBar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left button ends a drag, matching the button that started it.
        if (button == 0 && this.draggingScrollBar) {
            this.draggingScrollBar = false;
            return true;
        }
        return super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    private void categorizeBiomes() {
        Minecraft client = Minecraft.getInstance();
        // Without a loaded level there is no biome registry to read, so every id is listed under
        // Overworld.
        if (client == null || client.level == null) {
            this.overworldBiomes.addAll(allBiomeIds);
            return;
        }

        Registry<Biome> registry = client.level.registryAccess().registryOrThrow(Registries.BIOME);
        for (String biomeId : allBiomeIds) {
            Holder<Biome> entry = registry.getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biomeId))).orElse(null);
            // An id with no registry entry also falls back to Overworld.
            if (entry == null) {
                overworldBiomes.add(biomeId);
                continue;
            }
            // Nether is tested before End, so a biome carrying both tags is listed under Nether.
            if (entry.is(BiomeTags.IS_NETHER)) {
                netherBiomes.add(biomeId);
            } else if (entry.is(BiomeTags.IS_END)) {
                endBiomes.add(biomeId);
            } else {
                overworldBiomes.add(biomeId);
            }
        }
    }

    private Tab detectInitialTab(String currentBiomeId) {
        // A null id, or one found in neither list, opens the Overworld tab.
        if (currentBiomeId != null) {
            if (netherBiomes.contains(currentBiomeId)) {
                return Tab.NETHER;
            }
            if (endBiomes.contains(currentBiomeId)) {
                return Tab.END;
            }
        }
        return Tab.OVERWORLD;
    }

    private void scrollToBiome(String biomeId) {
        if (biomeId == null) {
            this.scrollOffset = 0;
            return;
        }
        int idx = getActiveBiomes().indexOf(biomeId);
        // An id missing from the active tab (`indexOf` returns -1) starts at the top. Otherwise
        // its row is index/2, e.g. index 5 gives 2.5.
        this.scrollOffset = idx < 0 ? 0 : idx / 2.0;
    }

    private void switchTab(Tab tab) {
        // Re-selecting the open tab keeps the current scroll position; only a real switch resets
        // it to the top.
        if (this.activeTab == tab) {
            return;
        }
        this.activeTab = tab;
        this.scrollOffset = 0;
        init();
    }

    private List<String> getActiveBiomes() {
        return switch (activeTab) {
            case OVERWORLD -> overworldBiomes;
            case NETHER -> netherBiomes;
            case END -> endBiomes;
        };
    }

    private double clampScroll(double value) {
        // This uses the same visible-row formula as `init`, but it reads the bounds stored by the
        // last `init`, so it depends on that call having happened.
        int visibleRows = Math.max(4, (this.lastListBottom - this.lastListTop) / (this.entryHeight + this.entryGap));
        int max = Math.max(0, biomeRowCount() - visibleRows);
        return Math.max(0, Math.min(value, max));
    }

    /**
     * The track is drawn first. When all rows fit, the whole track is filled in a lighter grey as
     * a full-height thumb and the method returns early.
     */
    private void drawScrollBar(GuiGraphics context) {
        int barX = this.lastListRight + 6;
        int barY = this.lastListTop;
        int barH = Math.max(20, this.lastListBottom - this.lastListTop);
        context.fill(barX, barY, barX + this.scrollbarWidth, barY + barH, 0xAA1E1E1E);

        int total = biomeRowCount();
        int visibleRows = Math.max(4, (this.lastListBottom - this.lastListTop) / (this.entryHeight + this.entryGap));
        if (total <= visibleRows) {
            context.fill(barX, barY, barX + this.scrollbarWidth, barY + barH, 0xFF7A7A7A);
            return;
        }

        // The thumb height is proportional to the visible share, never under 18. With 11 visible
        // of 30 rows and a 274-pixel track: thumb is 100, max scroll is 19, travel is 174, and
        // offset 9.5 puts the thumb 87 pixels down.
        int thumbH = Math.max(18, (int) ((float) visibleRows / total * barH));
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbTravel = Math.max(1, barH - thumbH);
        int thumbY = barY + (int) Math.round((this.scrollOffset / maxScroll) * thumbTravel);
        context.fill(barX, thumbY, barX + this.scrollbarWidth, thumbY + thumbH, 0xFFC8C8C8);
    }

    private boolean isOverList(double mouseX, double mouseY) {
        // The hit area extends past the list's right edge by the 6-pixel gap plus the bar width,
        // so wheel scrolling also works over the scroll bar.
        return mouseX >= this.lastListLeft
            && mouseX <= this.lastListRight + this.scrollbarWidth + 6
            && mouseY >= this.lastListTop
            && mouseY <= this.lastListBottom;
    }

    private boolean isOverScrollBar(double mouseX, double mouseY) {
        int barX = this.lastListRight + 6;
        return mouseX >= barX
            && mouseX <= barX + this.scrollbarWidth
            && mouseY >= this.lastListTop
            && mouseY <= this.lastListBottom;
    }

    /**
     * This inverts the thumb mapping in `drawScrollBar`, with the cursor held at the thumb's
     * centre. Using the numbers above, a cursor 137 pixels down gives (137-50)/174*19 = 9.5 rows.
     */
    private void updateScrollFromMouse(double mouseY) {
        int total = biomeRowCount();
        int visibleRows = Math.max(4, (this.lastListBottom - this.lastListTop) / (this.entryHeight + this.entryGap));
        if (total <= visibleRows) {
            // When everything fits, dragging only pins the list to the top.
            this.scrollOffset = 0;
            init();
            return;
        }

        int barH = Math.max(20, this.lastListBottom - this.lastListTop);
        int thumbH = Math.max(18, (int) ((float) visibleRows / total * barH));
        int thumbTravel = Math.max(1, barH - thumbH);
        double relative = Math.max(0, Math.min(mouseY - this.lastListTop - thumbH / 2.0, thumbTravel));
        int maxScroll = Math.max(1, total - visibleRows);
        this.scrollOffset = (relative / thumbTravel) * maxScroll;
        init();
    }

    // Two biomes per row.
    private int biomeRowCount() {
        // Adding one before halving rounds up, so 7 biomes take 4 rows and an empty tab takes 0.
        return (getActiveBiomes().size() + 1) / 2;
    }

    private Component markLabel(String biome) {
        // A completed biome shows a green "X"; any other shows "-".
        return isCompletedBiome(biome) ? Component.literal("X").withColor(0xFF55FF55) : Component.literal("-");
    }

    private boolean isCompletedBiome(String biome) {
        // A missing list is treated as "nothing completed" instead of failing.
        return config.completedBiomes != null && config.completedBiomes.contains(biome);
    }

    private void toggleCompletedBiome(String biome) {
        // The list is created on first use so a config loaded without it can still be toggled.
        if (config.completedBiomes == null) {
            config.completedBiomes = new ArrayList<>();
        }
        if (config.completedBiomes.contains(biome)) {
            config.completedBiomes.remove(biome);
        } else {
            config.completedBiomes.add(biome);
        }
        // The config is saved on every toggle, so a mark persists even if the screen is closed
        // without pressing back.
        Atmospherics.saveConfig();
    }

    private void drawInfoPanel(GuiGraphics context) {
        // The text is stacked top-down. Each helper returns the y just below what it drew, and the
        // fixed gaps between sections shrink in the compact layout.
        int x = this.infoPanelX + 12;
        int y = this.panelY + 14;
        int maxWidth = this.infoPanelWidth - 24;
        int titleGap = compact4xLayout ? 14 : 16;
        int sectionGap = compact4xLayout ? 6 : 8;
        int blockGap = compact4xLayout ? 6 : 8;
        int afterDescGap = compact4xLayout ? 8 : 10;

        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.title"), x, y, 0xFFFFA43A);
        y += 18;
        y = drawWrappedText(context, Component.translatable("screen.ambientfog.biome_list.info.desc"), x, y, maxWidth, 0xFFD8D8D8);
        y += afterDescGap;
        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.what"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.1"), x, y, maxWidth);
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.2"), x, y, maxWidth);
        y += sectionGap;
        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.why"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.1"), x, y, maxWidth);
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.2"), x, y, maxWidth);
        y += sectionGap;
        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.limits"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.limits.1"), x, y, maxWidth);
        y += blockGap;
        // This is the last block, so the returned y is not needed.
        drawWrappedText(context, Component.translatable("screen.ambientfog.biome_list.info.warning"), x, y, maxWidth, 0xFFFFD84A);
    }

    private int drawBullet(GuiGraphics context, Component text, int x, int y, int maxWidth) {
        UiStyle.drawTextWithShadow(context, this.font, Component.literal("•"), x, y, 0xFFFFA43A);
        // The bullet text is indented 10 pixels and narrowed to match. Four extra pixels separate
        // it from the next bullet.
        return drawWrappedText(context, text, x + 10, y, maxWidth - 10, 0xFFD8D8D8) + 4;
    }

    private int drawWrappedText(GuiGraphics context, Component text, int x, int y, int maxWidth, int color) {
        // `font.split` wraps the text to `maxWidth`. Each wrapped line advances y by a fixed step
        // of 10 in compact layout or 12 otherwise.
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        int lineStep = compact4xLayout ? 10 : 12;
        for (FormattedCharSequence line : lines) {
            UiStyle.drawTextWithShadow(context, this.font, line, x, y, color);
            y += lineStep;
        }
        return y;
    }

    private Component tabLabel(Tab tab) {
        // Labels come from `Tab.label()` as literal text, not from translation keys, unlike the
        // rest of this screen's text.
        return Component.literal(tab.label()).withColor(tab.color());
    }

    private String shortBiomeId(String biome) {
        // This drops the namespace, splits on underscores and capitalises each part, e.g.
        // "minecraft:dark_forest" becomes "Dark Forest". An id ending in ":" keeps the whole
        // string as the base, and empty parts from doubled underscores are skipped.
        String raw = biome;
        int colon = biome.indexOf(':');
        if (colon >= 0 && colon + 1 < biome.length()) {
            raw = biome.substring(colon + 1);
        }

        String[] parts = raw.split("_");
        StringBuilder pretty = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!pretty.isEmpty()) {
                pretty.append(' ');
            }
            pretty.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                pretty.append(part.substring(1));
            }
        }
        // If every part was empty, e.g. "minecraft:__", the unsplit remainder is shown instead of
        // a blank label.
        return pretty.isEmpty() ? raw : pretty.toString();
    }

    private boolean isGuiScale4x() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return false;
        }
        Integer guiScale = client.options.guiScale().get();
        // Only a saved scale of exactly 4 selects the compact layout; any other value, including
        // the automatic setting, keeps the defaults.
        return guiScale != null && guiScale == 4;
    }

    private int adjustedPanelWidth(int preferred) {
        // The panel shrinks to fit beside the info panel with 48 pixels to spare, but never below
        // 250. At width 640 that gives min(390, 640-250-48) = 342.
        int maxAllowed = Math.max(DEFAULT_INFO_PANEL_WIDTH, this.width - this.infoPanelWidth - 48);
        return Math.min(preferred, maxAllowed);
    }

    /**
     * Tabs are fixed to these three dimensions. Each maps to its label colour constant and an
     * uppercase label.
     */
    private enum Tab {
        OVERWORLD,
        NETHER,
        END;

        private int color() {
            return switch (this) {
                case OVERWORLD -> OVERWORLD_COLOR;
                case NETHER -> NETHER_COLOR;
                case END -> END_COLOR;
            };
        }

        private String label() {
            return switch (this) {
                case OVERWORLD -> "OVERWORLD";
                case NETHER -> "NETHER";
                case END -> "END";
            };
        }
    }
}
