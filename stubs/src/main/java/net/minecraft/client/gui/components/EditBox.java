// Stand-in of Minecraft's EditBox (not the real game): a one-line text field. It keeps its text, a
// cursor and a maximum length, tells its responder of every change, takes typed characters and the
// editing keys (Backspace, Delete, arrows, Home, End) while focused, and draws the visible part of
// its text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps one cursor and no selection: every edit and cursor move works at cursorPos, and
 * displayPos, the first character shown, is pulled back by cursor moves and pushed forward while
 * drawing.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int cursorPos;
    private int displayPos;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> text != null;
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox original, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (original != null) {
            setValue(original.getValue());
        }
    }

    @Override
    public String hostValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd();
            onValueChange(text);
        }
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        displayPos = Math.min(displayPos, cursorPos);
    }

    public void moveCursorToEnd() {
        setCursorPosition(value.length());
    }

    public void moveCursorToStart() {
        setCursorPosition(0);
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && editable;
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /**
     * Inserts the text unchanged, unlike Minecraft, which first strips characters that chat does
     * not allow.
     */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String inserted = text.length() > room ? text.substring(0, room) : text;
        String next = new StringBuilder(value).insert(cursorPos, inserted).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(cursorPos + inserted.length());
            onValueChange(value);
        }
    }

    /** Deletes count characters after the cursor, or before it when count is negative. */
    public void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(other, cursorPos);
        int to = Math.max(other, cursorPos);
        if (from == to) {
            return;
        }
        String next = new StringBuilder(value).delete(from, to).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(from);
            onValueChange(value);
        }
    }

    /**
     * Ignores modifiers, unlike Minecraft, where Shift extends a selection, Control moves or
     * deletes by word, and Control with A, C, V or X selects all or uses the clipboard.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> {
                if (editable) {
                    deleteChars(-1);
                }
                return true;
            }
            case 261 -> {
                if (editable) {
                    deleteChars(1);
                }
                return true;
            }
            case 263 -> setCursorPosition(cursorPos - 1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 268 -> moveCursorToStart();
            case 269 -> moveCursorToEnd();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= 32 && codePoint != 127 && codePoint != 167) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        setCursorPosition(displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        }
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) {
            displayPos++;
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.text(font, shown, textX, textY, editable ? textColor : 0xFF707070, textShadow);
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF808080, textShadow);
        }
        // The cursor is always a steady bar in this stub, unlike Minecraft, where it blinks and
        // shows as an underscore after the last character.
        if (isFocused()) {
            int cursorX = textX + font.width(value.substring(displayPos, cursorPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
        }
    }
}
