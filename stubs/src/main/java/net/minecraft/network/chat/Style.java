// Stand-in of Minecraft's Style (not the real game): a text colour and font.
package net.minecraft.network.chat;

public record Style(Integer color, FontDescription font) {
    public static final Style EMPTY = new Style(null, null);

    public Style(Integer color) {
        this(color, null);
    }

    public Style withColor(int color) {
        return new Style(color, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, font);
    }

    public TextColor getColor() {
        return color == null ? null : TextColor.fromRgb(color);
    }
}
