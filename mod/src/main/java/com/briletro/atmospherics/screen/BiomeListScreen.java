/*
 * Shows a picker of biome ids split into overworld, nether and end tabs. Each biome row has a
 * marker that toggles its id in the shared FogConfig completion list, and a button that passes the
 * id to a callback and returns to the parent screen. The constructor sorts the ids once by the
 * client level's biome registry tags, picks the starting tab from the current biome and records
 * the row to start scrolled to. init rebuilds every widget from scratch: sizes by GUI scale, tab
 * buttons, widgets only for rows in the visible window, a back button, and a new scrollbar seeded
 * with the previous offset. Scrolling, scrollbar clicks, drags and releases, tab switches and
 * marker toggles all rerun init, so the window is recomputed rather than widgets being moved, and
 * rendering reads the layout fields init leaves behind.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.biome.Biome;

/**
 * Never pauses the game, and holds the parent screen so that the back button and biome selection
 * can return to it.
 */
public final class BiomeListScreen extends Screen {
  /**
   * Each DEFAULT_ constant has a COMPACT_ counterpart, and init picks the compact one when the
   * design GUI scale is 4.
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
   * Space between the list's right edge and the scrollbar x; it is also subtracted from the panel
   * width to get the list width.
   */
  private static final int LIST_RIGHT_GAP = 22;
  private static final int LIST_COLUMN_GAP = 8;

  private final Screen parent;
  /**
   * Read only by categorizeBiomes to fill the three tab lists.
   */
  private final List<String> allBiomeIds;
  /**
   * Receives the full biome id when a biome button is pressed, and such buttons are enabled only
   * when canTeleportToBiomes holds.
   */
  private final Consumer<String> onSelect;
  /**
   * completedBiomes here is mutated by the marker buttons and saved after each toggle.
   */
  private final FogConfig config;

  private enum Tab {
    OVERWORLD, NETHER, END;

    private String label() {
      return switch (this) {
        case OVERWORLD -> "OVERWORLD";
        case NETHER -> "NETHER";
        case END -> "END";
      };
    }
  }

  /**
   * Filled once in the constructor, keeping the order of allBiomeIds.
   */
  private final List<String> overworldBiomes = new ArrayList<>();
  private final List<String> netherBiomes = new ArrayList<>();
  private final List<String> endBiomes = new ArrayList<>();
  private Tab activeTab;
  /**
   * Replaced on every init; it is null before the first init and after a tab switch, which makes
   * init seed the scroll from targetRow instead.
   */
  private UiScrollbar scrollbar;
  /**
   * Display-row index used only to seed the scroll offset when no scrollbar exists yet.
   */
  private int targetRow;
  private int infoPanelWidth;
  private int panelWidth;
  private int entryHeight;
  private int entryGap;
  private int scrollbarWidth;
  private boolean compact4xLayout;
  private int infoPanelX;
  private int infoPanelRight;
  private int panelX;
  private int panelY;
  private int panelBottom;
  /**
   * Bounds of the list area from the last init, used for hit-testing scroll events and for placing
   * header text and section backgrounds.
   */
  private int lastListLeft;
  private int lastListTop;
  private int lastListBottom;
  private int lastListRight;
  private int currentListWidth;
  private final List<UiButton> markerButtons = new ArrayList<>();
  /**
   * Rows from the last init; visibleStartRow (inclusive) to visibleEndRow (exclusive) are the
   * indices into it that got widgets.
   */
  private List<BiomeSections.Row> currentDisplayRows = List.of();
  private int visibleStartRow;
  private int visibleEndRow;

  public BiomeListScreen(Screen parent, List<String> biomeIds, String currentBiomeId, Consumer<String> onSelect) {
    super(Component.translatable("screen.ambientfog.biome_list.title"));
    this.parent = parent;
    this.allBiomeIds = biomeIds;
    this.onSelect = onSelect;
    this.config = AtmosphericsClient.getConfig();
    // activeTab must be set before scrollToBiome, which reads the active list and its display
    // rows; detectInitialTab needs the lists filled by categorizeBiomes first.
    this.activeTab = Tab.OVERWORLD;
    categorizeBiomes();
    this.activeTab = detectInitialTab(currentBiomeId);
    scrollToBiome(currentBiomeId);
  }

  @Override
  protected void init() {
    // init runs again on every scroll, drag and toggle, so the old widgets and marker references
    // are dropped first to avoid duplicates.
    this.clearWidgets();
    this.markerButtons.clear();

    boolean compact4x = isGuiScale4x();
    this.compact4xLayout = compact4x;
    this.infoPanelWidth = compact4x ? COMPACT_INFO_PANEL_WIDTH : DEFAULT_INFO_PANEL_WIDTH;
    this.panelWidth = compact4x ? COMPACT_PANEL_WIDTH : DEFAULT_PANEL_WIDTH;
    this.entryHeight = compact4x ? COMPACT_ENTRY_HEIGHT : DEFAULT_ENTRY_HEIGHT;
    this.entryGap = compact4x ? COMPACT_ENTRY_GAP : DEFAULT_ENTRY_GAP;
    this.scrollbarWidth = compact4x ? COMPACT_SCROLLBAR_WIDTH : DEFAULT_SCROLLBAR_WIDTH;
    // Must follow the line setting infoPanelWidth, since the clamp uses it: a width of 500 with
    // the default info panel gives max(250, 500-250-48) = 250, so 390 shrinks to 250.
    this.panelWidth = adjustedPanelWidth(this.panelWidth);
    // The info panel and list panel are centred as one block with a 16-pixel gap between them.
    int totalWidth = infoPanelWidth + 16 + panelWidth;
    int infoLeft = (this.width - totalWidth) / 2;
    int left = infoLeft + infoPanelWidth + 16;
    int top = compact4x ? 18 : 24;
    int rowToggleWidth = 20;
    // With default sizes, 390 - 14 - 22 gives a list width of 354, so each tab is 118 wide.
    int listWidth = panelWidth - scrollbarWidth - LIST_RIGHT_GAP;
    this.currentListWidth = listWidth;

    int tabWidth = listWidth / 3;
    this.infoPanelX = infoLeft;
    this.infoPanelRight = infoPanelX + infoPanelWidth;
    this.panelX = left - 12;
    this.panelY = top - 12;
    // Placeholder only; it is overwritten once the back button position is known.
    this.panelBottom = panelY + 120;

    UiButton overworldTab = UiButton.builder(tabLabel(Tab.OVERWORLD), b -> switchTab(Tab.OVERWORLD)).pos(left, top).size(tabWidth, 20).build();
    // The button for the current tab is disabled, and switchTab also ignores a switch to the
    // current tab.
    overworldTab.active = activeTab != Tab.OVERWORLD;
    overworldTab.setSegment(true, activeTab == Tab.OVERWORLD, false, false);
    overworldTab.setSegmentPalette(KeiStyle.BTN_GREEN);
    addRenderableWidget(overworldTab);

    UiButton netherTab = UiButton.builder(tabLabel(Tab.NETHER), b -> switchTab(Tab.NETHER)).pos(left + tabWidth, top).size(tabWidth, 20).build();
    netherTab.active = activeTab != Tab.NETHER;
    netherTab.setSegment(true, activeTab == Tab.NETHER, true, false);
    netherTab.setSegmentPalette(KeiStyle.BTN_GREEN);
    addRenderableWidget(netherTab);

    // The end tab takes the remainder so the three tabs fill the list width exactly, for example
    // 355 - 236 = 119.
    UiButton endTab = UiButton.builder(tabLabel(Tab.END), b -> switchTab(Tab.END)).pos(left + (tabWidth * 2), top).size(listWidth - (tabWidth * 2), 20).build();
    endTab.active = activeTab != Tab.END;
    endTab.setSegment(true, activeTab == Tab.END, false, true);
    endTab.setSegmentPalette(KeiStyle.BTN_GREEN);
    addRenderableWidget(endTab);

    int listTop = top + 28;
    int listBottom = this.height - (compact4x ? 66 : 74);
    // The 2 extra pixels per row must match the same formula in extractRenderState and
    // drawBiomeSectionBackgrounds, or headers and backgrounds drift from the buttons.
    int rowStep = entryHeight + entryGap + 2;
    List<BiomeSections.Row> rows = displayRows();
    this.currentDisplayRows = rows;
    int totalRows = rows.size();
    // At least 4 rows even if the area is shorter; for example a height of 400 at default scale
    // gives (326 - 52) / 25 = 10.
    int visibleRows = Math.max(4, (listBottom - listTop) / rowStep);
    // Scroll is in pixels; on the first init or after a tab switch it is derived from targetRow.
    int prevScroll = this.scrollbar != null ? this.scrollbar.scroll() : this.targetRow * rowStep;
    // Clamped so the last page stays full, for example with 30 rows, 10 visible and a scroll of
    // 600: 600 / 25 = 24 is capped at 20.
    int startRow = Math.min(Math.max(0, prevScroll / rowStep), Math.max(0, totalRows - visibleRows));
    int endRow = Math.min(totalRows, startRow + visibleRows);
    this.visibleStartRow = startRow;
    this.visibleEndRow = endRow;

    int y = listTop;

    // Header rows take a slot but get no widget; their label is drawn in extractRenderState.
    for (int row = startRow; row < endRow; row++) {
      BiomeSections.Row displayRow = rows.get(row);
      if (!displayRow.isHeader()) {
        // Only the first biome of a non-header row gets buttons.
        addBiomeEntry(left, y, rowToggleWidth, listWidth - rowToggleWidth - 4, displayRow.biomes().get(0));
      }
      y += rowStep;
    }

    int backButtonY = listBottom + 10;
    this.panelBottom = backButtonY + 24;
    addRenderableWidget(UiButton.builder(Component.translatable("gui.back"), b -> Minecraft.getInstance().gui.setScreen(parent))
        .pos(left, backButtonY)
        .size(listWidth, 20)
        .build());

    this.lastListLeft = left;
    this.lastListTop = listTop;
    this.lastListBottom = listBottom;
    this.lastListRight = left + listWidth;
    // mouseDragged reruns init on each move, so the drag state and grab offset are carried into
    // the new scrollbar or the drag would stop after one step.
    boolean wasDragging = this.scrollbar != null && this.scrollbar.dragging();
    int wasGrabOffset = this.scrollbar != null ? this.scrollbar.grabOffset() : 0;
    this.scrollbar = new UiScrollbar(lastListRight + LIST_RIGHT_GAP, lastListTop, lastListBottom);
    this.scrollbar.setScroll(prevScroll);
    // Content height covers every row, not just the visible ones, so the scrollbar spans the full
    // list.
    this.scrollbar.setContent(lastListTop, lastListTop + (totalRows * rowStep));
    if (wasDragging) {
      this.scrollbar.resumeDrag(wasGrabOffset);
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    // Panels and section backgrounds go under the widgets, outlines are redrawn over them, then
    // the info text, header labels and scrollbar, with the tooltip last.
    UiStyle.drawPanel(context, infoPanelX, panelY, infoPanelWidth, panelBottom - panelY);
    UiStyle.drawPanel(context, panelX, panelY, panelWidth + 6, panelBottom - panelY);
    drawBiomeSectionBackgrounds(context);
    super.extractRenderState(context, mouseX, mouseY, delta);
    UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
    UiStyle.redrawPanelOutline(context, panelX, panelY, panelWidth + 6, panelBottom - panelY);
    UiStyle.redrawPanelOutline(context, infoPanelX, panelY, infoPanelWidth, panelBottom - panelY);
    drawInfoPanel(context);
    int rowStep = entryHeight + entryGap + 2;
    for (int row = visibleStartRow; row < visibleEndRow; row++) {
      if (currentDisplayRows.get(row).isHeader()) {
        // Header text sits 12 pixels into its row slot, and the translation key ends with the
        // section name from BiomeSections.
        context.text(font, UiStyle.withTenFont(Component.translatable("screen.ambientfog.biome_list.group." + currentDisplayRows.get(row).header())), lastListLeft, lastListTop + ((row - visibleStartRow) * rowStep) + 12, -23494, false);
      }
    }
    if (scrollbar != null) {
      scrollbar.draw(context);
    }
    drawMarkerTooltip(context, mouseX, mouseY);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
    // Outside the list area the event gets the default Screen handling.
    if (!isOverList(mouseX, mouseY)) {
      return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    if (scrollbar == null) {
      return false;
    }
    scrollbar.mouseScrolled(verticalAmount);
    // Rebuild so the visible window follows the new scroll offset.
    init();
    return true;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
    // Only left-button events go to the scrollbar; everything else falls through to the widgets.
    if (click.button() == 0 && scrollbar != null && scrollbar.mouseClicked(click.x(), click.y(), click.button())) {
      // Rebuild so the list follows the offset the scrollbar set on click.
      init();
      return true;
    }
    return super.mouseClicked(click, keyboardModifier);
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
    if (click.button() == 0 && scrollbar != null && scrollbar.mouseDragged(click.y())) {
      init();
      return true;
    }
    return super.mouseDragged(click, deltaX, deltaY);
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent click) {
    if (click.button() == 0 && scrollbar != null && scrollbar.mouseReleased(click.button())) {
      init();
      return true;
    }
    return super.mouseReleased(click);
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    UiStyle.drawScreenBackdrop(context, this.width, this.height);
  }

  /**
   * Biome List should NOT pause the game.
   * Returning false here ensures the world continues ticking.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * Without a level every id goes to overworld; unparseable ids and ids absent from the registry
   * also go there, and the nether tag is checked first, so a biome with both tags lands in nether.
   */
  private void categorizeBiomes() {
    Minecraft client = Minecraft.getInstance();
    if (client == null || client.level == null) {
      overworldBiomes.addAll(allBiomeIds);
      return;
    }

    Registry<Biome> registry = client.level.registryAccess().lookupOrThrow(Registries.BIOME);

    for (String biomeId : allBiomeIds) {
      Identifier id = Identifier.tryParse(biomeId);
      if (id == null) {
        overworldBiomes.add(biomeId);
        continue;
      }
      Holder.Reference<Biome> entry = registry.get(id).orElse(null);
      if (entry == null) {
        overworldBiomes.add(biomeId);
        continue;
      }

      if (entry.is(BiomeTags.IS_NETHER)) {
        netherBiomes.add(biomeId);
      }
      else if (entry.is(BiomeTags.IS_END)) {
        endBiomes.add(biomeId);
      }
      else {
        overworldBiomes.add(biomeId);
      }
    }
  }

  /**
   * Null or unmatched ids fall back to overworld.
   */
  private Tab detectInitialTab(String currentBiomeId) {
    if (currentBiomeId != null) {
      if (netherBiomes.contains(currentBiomeId)) return Tab.NETHER;
      if (endBiomes.contains(currentBiomeId)) return Tab.END;
    }
    return Tab.OVERWORLD;
  }

  /**
   * targetRow becomes the first non-header row whose biomes contain the id, and stays 0 if the id
   * is not in the active tab.
   */
  private void scrollToBiome(String biomeId) {
    if (biomeId == null) {
      targetRow = 0;
      return;
    }
    int idx = getActiveBiomes().indexOf(biomeId);
    targetRow = 0;
    if (idx >= 0) {
      // Calculate target row position at init
      List<BiomeSections.Row> rows = displayRows();
      for (int i = 0; i < rows.size(); i++) {
        if (!rows.get(i).isHeader() && rows.get(i).biomes().contains(biomeId)) {
          targetRow = i; // row position for scrolling
          return;
        }
      }
    }
  }

  private void switchTab(Tab tab) {
    if (activeTab == tab) return;
    this.activeTab = tab;
    // Dropping the scrollbar makes the next init start from targetRow 0, so a new tab opens at the
    // top.
    this.scrollbar = null;
    this.targetRow = 0;
    init();
  }

  private List<String> getActiveBiomes() {
    return switch (activeTab) {
      case OVERWORLD -> overworldBiomes;
      case NETHER -> netherBiomes;
      case END -> endBiomes;
    };
  }

  private List<BiomeSections.Row> displayRows() {
    List<String> biomes = getActiveBiomes();
    if (activeTab == Tab.OVERWORLD) {
      // Overworld ids are grouped by BiomeSections.rows with an argument of 3; nether and end form
      // one section named "nether" or "end".
      return BiomeSections.rows(biomes, 3);
    }
    return BiomeSections.singleSection(activeTab == Tab.NETHER ? "nether" : "end", biomes);
  }

  /**
   * True only for a creative or spectator player in an integrated server that allows commands; on
   * a remote server getSingleplayerServer gives null.
   */
  private boolean canTeleportToBiomes() {
    Minecraft client = Minecraft.getInstance();
    if (client == null || client.player == null || client.level == null) {
      return false;
    }
    if (!client.player.isCreative() && !client.player.isSpectator()) {
      return false;
    }
    MinecraftServer server = client.getSingleplayerServer();
    return server != null && server.getWorldData().isAllowCommands();
  }

  private void addBiomeEntry(int x, int y, int markerWidth, int buttonWidth, String biome) {
    if (biome == null) return;
    // Toggling rebuilds the screen so this marker's label shows the new state.
    UiButton marker = UiButton.builder(markLabel(biome), b -> {
      toggleCompletedBiome(biome);
      init();
    }).pos(x, y + 4).size(markerWidth, entryHeight).build();
    markerButtons.add(marker);
    addRenderableWidget(marker);
    UiButton biomeButton = UiButton.builder(Component.literal(shortBiomeId(biome)), b -> {
      onSelect.accept(biome);
      Minecraft.getInstance().gui.setScreen(parent);
    }).pos(x + markerWidth + 4, y + 4).size(buttonWidth, entryHeight).build();
    // Evaluated at each init, so a game mode change shows up on the next rebuild.
    biomeButton.active = canTeleportToBiomes();
    if (!biomeButton.active) {
      biomeButton.setTooltip(Tooltip.create(Component.translatable("screen.ambientfog.biome_list.teleport_locked")));
    }
    addRenderableWidget(biomeButton);
  }

  private void drawMarkerTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY) {
    for (UiButton markerButton : markerButtons) {
      // Only one tooltip is set per frame, for the first marker under the mouse.
      if (markerButton != null && markerButton.visible && markerButton.isMouseOver(mouseX, mouseY)) {
        context.setTooltipForNextFrame(font, Component.translatable("screen.ambientfog.biome_list.mark_done.tooltip"), mouseX, mouseY);
        return;
      }
    }
  }

  private boolean isOverList(double mouseX, double mouseY) {
    // The horizontal hit area runs from the list's left edge to scrollbarWidth + 6 past its right
    // edge.
    return mouseX >= lastListLeft && mouseX <= lastListRight + scrollbarWidth + 6
        && mouseY >= lastListTop && mouseY <= lastListBottom;
  }

  private int biomeRowCount() {
    return displayRows().size();
  }

  /**
   * A header at index i is taken to cover the next biomes().size() rows; only the part inside the
   * visible window is filled. For example, a header at 5 with 4 biomes and rows 8 to 18 visible
   * draws rows 8 and 9, with a height of (2 - 1) * 25 + 20 + 6 = 51.
   */
  private void drawBiomeSectionBackgrounds(GuiGraphicsExtractor context) {
    int rowStep = entryHeight + entryGap + 2;
    for (int i = 0; i < currentDisplayRows.size(); i++) {
      BiomeSections.Row section = currentDisplayRows.get(i);
      if (!section.isHeader()) {
        continue;
      }
      int first = i + 1;
      int last = first + section.biomes().size();
      int visibleFirst = Math.max(first, visibleStartRow);
      int visibleLast = Math.min(last, visibleEndRow);
      if (visibleFirst >= visibleLast) {
        continue;
      }
      int y = lastListTop + ((visibleFirst - visibleStartRow) * rowStep) + 1;
      UiStyle.drawRowBackground(context, panelX + 1, y, panelWidth + 4, ((visibleLast - visibleFirst - 1) * rowStep) + entryHeight + 6);
    }
  }

  private Component markLabel(String biome) {
    if (isCompletedBiome(biome)) {
      return Component.literal("X").copy().withColor(-11141291);
    }
    return Component.literal("-");
  }

  private boolean isCompletedBiome(String biome) {
    return config.completedBiomes != null && config.completedBiomes.contains(biome);
  }

  private void toggleCompletedBiome(String biome) {
    // Creates the list on first use; each toggle writes the config through saveConfig.
    if (config.completedBiomes == null) {
      config.completedBiomes = new ArrayList<>();
    }
    if (config.completedBiomes.contains(biome)) {
      config.completedBiomes.remove(biome);
    }
    else {
      config.completedBiomes.add(biome);
    }
    AtmosphericsClient.saveConfig();
  }

  /**
   * Each step advances y by the lines actually drawn, so wrapped descriptions push later sections
   * down.
   */
  private void drawInfoPanel(GuiGraphicsExtractor context) {
    int x = infoPanelX + 12;
    int y = panelY + 14;
    int maxWidth = infoPanelWidth - 24;
    int titleGap = compact4xLayout ? 14 : 16;
    int sectionGap = compact4xLayout ? 6 : 8;
    int afterDescGap = compact4xLayout ? 8 : 10;

    UiStyle.drawSectionTitle(context, font, Component.translatable("screen.ambientfog.biome_list.info.title"), x, y);
    y += 22;
    y = drawWrappedText(context, Component.translatable("screen.ambientfog.biome_list.info.desc"), x, y, maxWidth, -2565928);
    y += afterDescGap;

    UiStyle.drawInfoText(context, font, Component.translatable("screen.ambientfog.biome_list.info.what"), x, y);
    y += titleGap;
    y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.1"), x, y, maxWidth);
    y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.2"), x, y, maxWidth);
    y += sectionGap;

    UiStyle.drawInfoText(context, font, Component.translatable("screen.ambientfog.biome_list.info.why"), x, y);
    y += titleGap;
    y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.1"), x, y, maxWidth);
    y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.2"), x, y, maxWidth);
    y += sectionGap;

    UiStyle.drawInfoText(context, font, Component.translatable("screen.ambientfog.biome_list.info.limits"), x, y);
    y += titleGap;
    drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.limits.1"), x, y, maxWidth);
  }

  private int drawBullet(GuiGraphicsExtractor context, Component text, int x, int y, int maxWidth) {
    UiStyle.drawText(context, font, Component.literal("*"), x, y, -23494);
    // Text is indented 10 pixels past the bullet, and 4 pixels are added below each bullet.
    return drawWrappedText(context, text, x + 10, y, maxWidth - 10, -2565928) + 4;
  }

  /**
   * Returns the y below the last line; if the split yields no lines, y comes back unchanged.
   */
  private int drawWrappedText(GuiGraphicsExtractor context, Component text, int x, int y, int maxWidth, int color) {
    List<FormattedCharSequence> lines = font.split(text, maxWidth);
    int lineStep = compact4xLayout ? 10 : 12;
    for (FormattedCharSequence line : lines) {
      context.text(font, line, x, y, color, false);
      y += lineStep;
    }
    return y;
  }
  private Component tabLabel(Tab tab) {
    return Component.literal(tab.label());
  }

  /**
   * Strips everything up to the first colon and title-cases the underscore-separated words, so
   * "minecraft:dark_forest" becomes "Dark Forest"; a trailing colon keeps the whole id, and a name
   * of only underscores returns the raw text.
   */
  private String shortBiomeId(String biome) {
    String raw = biome;
    int colon = raw.indexOf(':');
    if (colon >= 0 && colon + 1 < raw.length()) {
      raw = raw.substring(colon + 1);
    }
    String[] parts = raw.split("_");
    StringBuilder pretty = new StringBuilder();
    for (String part : parts) {
      if (part.isEmpty()) continue;
      if (!pretty.isEmpty()) pretty.append(' ');
      pretty.append(Character.toUpperCase(part.charAt(0)));
      if (part.length() > 1) {
        pretty.append(part.substring(1));
      }
    }
    return pretty.isEmpty() ? raw : pretty.toString();
  }

  private boolean isGuiScale4x() {
    return AtmosphericsGuiScale.designScale() == 4;
  }

  private int adjustedPanelWidth(int preferred) {
    // Never below 250, even on narrow windows, so the list stays usable at the cost of
    // overflowing.
    int maxAllowed = Math.max(250, this.width - infoPanelWidth - 48);
    return Math.min(preferred, maxAllowed);
  }
}
