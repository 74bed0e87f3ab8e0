// Stand-in of Minecraft's Component (not the real game): a text, literal or translated.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    default MutableComponent copy() {
        return literal(getString());
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    default java.util.List<Component> getSiblings() {
        return java.util.List.of();
    }

    /** The text alone, without style or appended parts. */
    default MutableComponent plainCopy() {
        return literal(getString());
    }
}
