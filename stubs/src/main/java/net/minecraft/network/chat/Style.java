// Stand-in of Minecraft's Style (not the real game): only a text colour.
package net.minecraft.network.chat;

public record Style(Integer color) {
    public Style withColor(int color) {
        return new Style(color);
    }
}
