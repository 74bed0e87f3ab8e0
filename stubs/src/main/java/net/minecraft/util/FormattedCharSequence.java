// Stand-in of Minecraft's FormattedCharSequence (not the real game): one line of text to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
