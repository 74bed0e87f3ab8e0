// Stand-in of Minecraft's MutableComponent (not the real game): a text with appended parts and a colour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Integer color;
    private FontDescription font;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (literal != null) {
            out.append(literal);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            }
            String pattern = Language.get(key);
            try {
                // Java's String.format fills the pattern, so any conversion such as %d works; the
                // game accepts only %s, forms like %1$s, and %%.
                out.append(String.format(pattern, shown));
            } catch (java.util.IllegalFormatException e) {
                // A pattern that fails shows raw, as the game shows the raw translation.
                out.append(pattern);
            }
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    public MutableComponent append(Component other) {
        siblings.add(other);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withColor(int color) {
        this.color = color;
        return this;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        Style style = change.apply(new Style(color, font));
        this.color = style.color();
        this.font = style.font();
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.color = style.color();
        this.font = style.font();
        return this;
    }

    @Override
    public Style getStyle() {
        return new Style(color, font);
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.color = color;
        copy.font = font;
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }
}
