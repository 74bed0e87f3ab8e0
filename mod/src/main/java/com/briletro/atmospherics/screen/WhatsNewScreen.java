/*
 * Shows a scrollable changelog in a centred panel, grouped into version sections listed newest
 * first. Each section's items come either from translation keys or from built-in English and
 * Russian arrays, picked by the client language. init works out the full wrapped content height to
 * set maxScroll, and each render pass lays the text out again, shifted up by scrollOffset. The
 * mouse wheel and the scroll bar (click or drag) change scrollOffset within 0..maxScroll. Closing
 * can record that the changelog was seen, then returns to the parent screen. The panel geometry is
 * recomputed separately in several methods, so those formulas must stay identical.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WhatsNewScreen extends Screen {
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int VERSION_COLOR = 0xFFFFA43A;
    private static final int TEXT_COLOR = 0xFFD8D8D8;
    private static final int BULLET_COLOR = 0xFFFFA43A;
    private static final int SHADOW_COLOR = 0xCC080808;
    /**
     * Sections are drawn in list order, so the newest version goes first. The first two are
     * key-based: localizedSection("2.6", 17) reads the keys screen.ambientfog.whats_new.2.6.1
     * through .2.6.17 and ignores the language flag.
     */
    private static final List<ChangelogSection> SECTIONS = List.of(
            localizedSection("2.6", 17),
            localizedSection("2.5.5", 3),
            new ChangelogSection(
                    "2.5",
                    new String[] {
                            "Clouds now fade out smoothly by alpha when night cloud rendering is disabled.",
                            "Added negative values for Fog Start.",
                            "Added a preset info and preview panel in the library.",
                            "Added new bundled presets: Atmospheric Skies & Fog, Ambient fog (by fogsmith), and Bare Bones."
                    },
                    new String[] {
                            "Облака теперь плавно затухают по alpha при выключенном ночном рендере облаков.",
                            "Добавлено минусовое значение для Начало тумана.",
                            "Добавлен блок с информацией и превью для пресетов в библиотеке.",
                            "Добавлены новые встроенные пресеты: Atmospheric Skies & Fog, Ambient fog (by fogsmith) и Bare Bones."
                    }
            ),
            new ChangelogSection(
                    "2.3",
                    new String[] {
                            "Added a local preset library with bundled and user presets.",
                            "The Live panel now shows current weather, day phase, and biome counts.",
                            "Story Mode Clouds received fixes for color banding and more stable behavior.",
                            "Weather fog now uses its own start and end distances, separate from day and night fog.",
                            "Added a saved color palette under the selected color preview for quick reuse.",
                            "Added a dedicated What's New? button and a small change-log in the main menu."
                    },
                    new String[] {
                            "Добавлена локальная библиотека пресетов со встроенными и пользовательскими шаблонами.",
                            "Live-блок теперь показывает текущую погоду, фазу суток и количество биомов.",
                            "Story Mode Clouds получили фиксы цветовых ступеней и более стабильное поведение.",
                            "Погодный туман теперь использует собственные дистанции начала и конца, отдельно от дневного и ночного.",
                            "Добавлена сохраняемая палитра цветов под превью выбранного цвета.",
                            "Добавлена отдельная кнопка Что нового? и небольшой change-log в главном меню."
                    }
            ),
            new ChangelogSection(
                    "2.2",
                    new String[] {
                            "Fixed a lot of bugs.",
                            "Added a new Report a bug button.",
                            "Added Copy color and Paste color buttons.",
                            "Added Gradient at the horizon and Horizon Shift sliders.",
                            "Added a new menu for Story Mode Clouds.",
                            "Added SMC cloud density, height, velocity, width and length settings."
                    },
                    new String[] {
                            "Исправлено много багов.",
                            "Добавлена новая кнопка Сообщить о баге.",
                            "Добавлены кнопки Копировать цвет и Вставить цвет.",
                            "Добавлены слайдеры Градиент у горизонта и Сдвиг горизонта.",
                            "Добавлено новое меню для Story Mode Clouds.",
                            "Добавлены настройки плотности, высоты, скорости, ширины и длины облаков SMC."
                    }
            ),
            new ChangelogSection(
                    "2.0",
                    new String[] {
                            "Fog logic has been redesigned.",
                            "Stars can now be enabled during the day.",
                            "The Horizon tab has been removed.",
                            "The menu has been redesigned.",
                            "The height of Story Mode Clouds can be changed.",
                            "The weather tab has been added.",
                            "Preset import and export were added.",
                            "Other improvements."
                    },
                    new String[] {
                            "Логика тумана была переработана.",
                            "Звёзды теперь можно включать днём.",
                            "Вкладка Горизонт была удалена.",
                            "Меню было переработано.",
                            "Теперь можно менять высоту Story Mode Clouds.",
                            "Добавлена вкладка Погода.",
                            "Добавлены импорт и экспорт пресетов.",
                            "Другие улучшения."
                    }
            ),
            new ChangelogSection(
                    "1.1",
                    new String[] {
                            "Fixed the black screen bug."
                    },
                    new String[] {
                            "Исправлен баг с чёрным экраном."
                    }
            )
    );

    private final Screen parent;
    /**
     * Also picks the button label: a continue label when marking seen on close, otherwise the
     * standard back label.
     */
    private final boolean markSeenOnClose;
    /**
     * The number of pixels the content is shifted up, kept within 0..maxScroll. It survives
     * re-init on resize, where it is clamped again.
     */
    private int scrollOffset;
    /**
     * Set only in init. Rendering, scroll-bar hit testing and wheel handling all treat a value of
     * 0 as nothing to scroll.
     */
    private int maxScroll;
    /**
     * Set by a left click inside the scroll-bar hit zone and cleared by any left release. Only
     * while it is set does mouseDragged move the content.
     */
    private boolean draggingScrollBar;

    public WhatsNewScreen(Screen parent, boolean markSeenOnClose) {
        super(Component.translatable("screen.ambientfog.whats_new.title"));
        this.parent = parent;
        this.markSeenOnClose = markSeenOnClose;
    }

    @Override
    protected void init() {
        // The panel is capped at 430 px and otherwise leaves 16 px on each side. For example,
        // width 400 gives panelW 368, buttonW 180 and button x 110.
        int panelW = Math.min(430, this.width - 32);
        int buttonW = Math.min(180, panelW - 20);
        int x = (this.width - buttonW) / 2;
        int y = this.height - 38;

        this.addRenderableWidget(Button.builder(
                Component.translatable(this.markSeenOnClose
                        ? "screen.ambientfog.whats_new.continue"
                        : "gui.back"),
                button -> this.onClose()
        ).pos(x, y).size(buttonW, 20).build());

        // Visible height is subtracted from the wrapped content height. For example, height 352
        // gives panelH 300 and 236 visible px, so 600 px of content gives maxScroll 364. The
        // language used for wrapping is the one active at this call.
        this.maxScroll = Math.max(0, computeContentHeight(panelW) - availableContentHeight());
        // A resize can shrink maxScroll below the kept offset, which would otherwise leave the
        // view past the end of the content.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
    }

    @Override
    public void onClose() {
        // Done before the screen switch, so the seen state is recorded whichever way the screen
        // closes (button or Escape).
        if (this.markSeenOnClose) {
            AtmosphericsClient.markWhatsNewSeen();
        }
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int panelW = Math.min(430, this.width - 32);
        int panelH = Math.min(this.height - 52, 300);
        int panelX = (this.width - panelW) / 2;
        // Centres the panel vertically, lifts it 6 px, and never lets its top go above y 18.
        int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
        int panelBottom = panelY + panelH;
        // Content is shown between contentTop and textBottom. At offset 0 the first line starts 4
        // px below contentTop (panelY + 46).
        int contentTop = panelY + 42;
        UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
        drawCenteredShadowedText(context, this.title, this.width / 2, panelY + 10, TITLE_COLOR);
        drawCenteredShadowedText(context, Component.literal("Changelog"), this.width / 2, panelY + 26, VERSION_COLOR);

        int textX = panelX + 14;
        int textY = panelY + 46 - this.scrollOffset;
        int textBottom = panelBottom - 18;
        int maxWidth = panelW - 28;

        for (int sectionIndex = 0; sectionIndex < SECTIONS.size(); sectionIndex++) {
            ChangelogSection section = SECTIONS.get(sectionIndex);
            // Lines are drawn or skipped whole, based only on their top y. There is no clipping,
            // so a line whose top sits at textBottom still draws its full height.
            if (textY >= contentTop && textY <= textBottom) {
                drawShadowedText(context, Component.literal(section.version()), textX, textY, VERSION_COLOR);
                // Tags the section that matches the running version. The tag sits 20 px to the
                // right of the version text.
                if (section.version().equals(AtmosphericsClient.getCurrentModVersion())) {
                    drawShadowedText(context, Component.literal("NEW"), textX + 20, textY, 0xFFFFFFFF);
                }
            }
            // These increments (14 per header, 12 per wrapped line, 10 or 6 after a section) must
            // match computeContentHeight, or maxScroll will not fit the drawn content.
            textY += 14;

            // Wrapping is 10 px narrower than the text area to leave room for the bullet indent of
            // 9 px. Each item's first line gets the bullet.
            for (String item : section.items(isRussian())) {
                List<Component> lines = wrapLine(item, maxWidth - 10);
                for (int i = 0; i < lines.size(); i++) {
                    if (textY >= contentTop && textY <= textBottom) {
                        if (i == 0) {
                            drawShadowedText(context, Component.literal("•"), textX, textY + 1, BULLET_COLOR);
                        }
                        drawShadowedText(context, lines.get(i), textX + 9, textY, TEXT_COLOR);
                    }
                    textY += 12;
                }
            }

            // A 1 px separator is drawn 1 px below each section except the last. The last section
            // only adds 6 px of bottom padding.
            if (sectionIndex < SECTIONS.size() - 1) {
                int separatorY = textY + 1;
                if (separatorY >= contentTop && separatorY <= textBottom) {
                    context.fill(panelX + 14, separatorY, panelX + panelW - 14, separatorY + 1, 0x88585858);
                }
                textY += 10;
            } else {
                textY += 6;
            }
        }

        // The bar sits 7 px in from the panel's right edge and is 3 px wide. mouseClicked uses the
        // same position for hit testing.
        drawScrollBar(context, panelX + panelW - 7, contentTop, textBottom);
        // Widgets, which means the button, are drawn after the text, so they appear on top of it.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Follows the render loop without drawing. For example, a non-last section with three
     * single-line items adds 14 + 3×12 + 10 = 60 px.
     */
    private int computeContentHeight(int panelW) {
        int contentHeight = 0;
        int maxWidth = panelW - 28;

        for (int i = 0; i < SECTIONS.size(); i++) {
            contentHeight += 14;
            contentHeight += wrapSectionItems(SECTIONS.get(i).items(isRussian()), maxWidth - 10).size() * 12;
            contentHeight += i < SECTIONS.size() - 1 ? 10 : 6;
        }

        return contentHeight;
    }

    /**
     * Gives the visible height used for maxScroll and the thumb size. For example, panelH 300
     * returns 236.
     */
    private int availableContentHeight() {
        int panelH = Math.min(this.height - 52, 300);
        return panelH - 64;
    }

    /**
     * Reads the game's language code and falls back to the JVM default locale when the client, its
     * options or the code is missing or blank. A code such as "ru_ru" matches because only the
     * prefix is tested.
     */
    private boolean isRussian() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return Locale.getDefault().getLanguage().equals("ru");
        }

        String languageCode = client.options.languageCode;
        if (languageCode == null || languageCode.isBlank()) {
            return Locale.getDefault().getLanguage().equals("ru");
        }

        return languageCode.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    /**
     * Flattens all items into one list of wrapped lines, used only to count lines for the height.
     */
    private List<Component> wrapSectionItems(String[] items, int maxWidth) {
        List<Component> lines = new ArrayList<>();
        for (String item : items) {
            lines.addAll(wrapLine(item, maxWidth));
        }
        return lines;
    }

    /**
     * Greedy word wrap by font pixel width. Blank or null text gives one empty line, and text that
     * fits is returned unchanged. Otherwise words are added while the joined candidate still fits.
     * For example, with maxWidth 100, if "aa bb" is 90 px and "aa bb cc" is 130 px, the result is
     * "aa bb" then "cc". A single word wider than maxWidth becomes its own line unbroken, so it
     * can exceed maxWidth.
     */
    private List<Component> wrapLine(String text, int maxWidth) {
        List<Component> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            lines.add(Component.empty());
            return lines;
        }

        if (this.font.width(text) <= maxWidth) {
            lines.add(Component.literal(text));
            return lines;
        }

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // The builder is rebuilt from the candidate string rather than appended to, so it
            // always holds exactly the current line.
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // Skips an empty line, which happens when the very first word is already too wide.
                if (!line.isEmpty()) {
                    lines.add(Component.literal(line.toString()));
                }
                line.setLength(0);
                line.append(word);
            }
        }

        if (!line.isEmpty()) {
            lines.add(Component.literal(line.toString()));
        }
        // Ensures at least one line is returned, in which case the line holds the whole text.
        if (lines.isEmpty()) {
            lines.add(Component.literal(text.substring(0, Mth.clamp(text.length(), 0, text.length()))));
        }
        return lines;
    }

    /**
     * Nothing is drawn when the content fits. Otherwise the track is drawn first and the lighter
     * thumb is drawn over it.
     */
    private void drawScrollBar(GuiGraphicsExtractor context, int x, int top, int bottom) {
        if (this.maxScroll <= 0) {
            return;
        }

        context.fill(x, top, x + 3, bottom, 0x66181818);
        int thumbHeight = this.scrollThumbHeight(top, bottom);
        int thumbOffset = this.scrollThumbOffset(top, bottom);
        context.fill(x, top + thumbOffset, x + 3, top + thumbOffset + thumbHeight, 0xCCB0B0B0);
    }

    /**
     * The thumb size is the visible share of the content, with a minimum of 18 px. For example, a
     * 240 px track with 236 visible of 600 px of content gives 240×236/600 = 94. The content
     * height is recomputed on every call.
     */
    private int scrollThumbHeight(int top, int bottom) {
        int trackHeight = Math.max(8, bottom - top);
        return Math.max(18, (trackHeight * availableContentHeight()) / Math.max(1, computeContentHeight(Math.min(430, this.width - 32))));
    }

    /**
     * Maps scrollOffset/maxScroll onto the free track. For example, offset 182 of 364 with 146
     * free px puts the thumb 73 px down. The zero check avoids dividing by zero.
     */
    private int scrollThumbOffset(int top, int bottom) {
        int trackHeight = Math.max(8, bottom - top);
        int thumbHeight = scrollThumbHeight(top, bottom);
        int maxThumbOffset = Math.max(0, trackHeight - thumbHeight);
        return this.maxScroll == 0 ? 0 : (int) ((float) this.scrollOffset / (float) this.maxScroll * maxThumbOffset);
    }

    /**
     * Rebuilds the same geometry as the render method, then centres the thumb on the pointer. For
     * example, with contentTop 50, thumb 94 and pointer y 170, relative is 73. With 146 free px
     * and maxScroll 364, the offset becomes 182. It always returns true, so the event counts as
     * handled.
     */
    private boolean updateScrollFromMouse(double mouseY) {
        int panelH = Math.min(this.height - 52, 300);
        int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
        int contentTop = panelY + 42;
        int textBottom = panelY + panelH - 18;
        int trackHeight = Math.max(8, textBottom - contentTop);
        int thumbHeight = scrollThumbHeight(contentTop, textBottom);
        int maxThumbOffset = Math.max(0, trackHeight - thumbHeight);
        // No free track means the thumb fills the bar, so the view snaps back to the top.
        if (maxThumbOffset <= 0) {
            this.scrollOffset = 0;
            return true;
        }

        double relative = mouseY - contentTop - thumbHeight / 2.0;
        double clamped = Math.max(0.0, Math.min(maxThumbOffset, relative));
        this.scrollOffset = Math.round((float) ((clamped / maxThumbOffset) * this.maxScroll));
        return true;
    }

    /**
     * The shadow goes first, 1 px down and right, so the coloured text is drawn over it.
     */
    private void drawShadowedText(GuiGraphicsExtractor context, Component text, int x, int y, int color) {
        context.text(this.font, text, x + 1, y + 1, SHADOW_COLOR, false);
        context.text(this.font, text, x, y, color, false);
    }

    /**
     * Centres the text using integer halving of its pixel width, so odd widths round toward the
     * left.
     */
    private void drawCenteredShadowedText(GuiGraphicsExtractor context, Component text, int centerX, int y, int color) {
        int x = centerX - this.font.width(text) / 2;
        drawShadowedText(context, text, x, y, color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (verticalAmount < 0.0) {
            this.scrollOffset = Math.min(this.maxScroll, this.scrollOffset + 18);
            return true;
        }

        if (verticalAmount > 0.0) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 18);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        if (click.button() == 0 && this.maxScroll > 0) {
            int panelW = Math.min(430, this.width - 32);
            int panelH = Math.min(this.height - 52, 300);
            int panelX = (this.width - panelW) / 2;
            int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
            int scrollX = panelX + panelW - 7;
            int contentTop = panelY + 42;
            int textBottom = panelY + panelH - 18;
            if (click.x() >= scrollX - 2 && click.x() <= scrollX + 5 && click.y() >= contentTop && click.y() <= textBottom) {
                this.draggingScrollBar = true;
                return updateScrollFromMouse(click.y());
            }
        }

        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // Dragging keeps working when the pointer leaves the bar, because updateScrollFromMouse
        // clamps the position.
        if (this.draggingScrollBar && click.button() == 0) {
            return updateScrollFromMouse(click.y());
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left release ends a drag, even one that started elsewhere.
        if (click.button() == 0) {
            this.draggingScrollBar = false;
        }
        return super.mouseReleased(click);
    }

    /**
     * Builds a section that reads itemCount translation keys instead of built-in strings.
     */
    private static ChangelogSection localizedSection(String version, int itemCount) {
        return new ChangelogSection(version, itemCount);
    }

    /**
     * Holds either a key count (with null arrays) or two item arrays (with a count of 0). items()
     * uses the count to choose between them.
     */
    private static final class ChangelogSection {
        private final String version;
        private final String[] englishItems;
        private final String[] russianItems;
        private final int localizedItemCount;

        private ChangelogSection(String version, int localizedItemCount) {
            this.version = version;
            this.englishItems = null;
            this.russianItems = null;
            this.localizedItemCount = localizedItemCount;
        }

        private ChangelogSection(String version, String[] englishItems, String[] russianItems) {
            this.version = version;
            this.englishItems = englishItems;
            this.russianItems = russianItems;
            this.localizedItemCount = 0;
        }

        private String version() {
            return this.version;
        }

        /**
         * Key-based sections resolve their translations on every call, which happens on each frame
         * and in init. Array sections return the stored array for the requested language.
         */
        private String[] items(boolean russian) {
            if (this.localizedItemCount > 0) {
                String[] items = new String[this.localizedItemCount];
                for (int i = 1; i <= this.localizedItemCount; i++) {
                    items[i - 1] = Component.translatable("screen.ambientfog.whats_new." + this.version + "." + i).getString();
                }
                return items;
            }

            return russian ? this.russianItems : this.englishItems;
        }
    }
}
