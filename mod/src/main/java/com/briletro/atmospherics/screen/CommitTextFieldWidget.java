/*
 * Hands the box's text to the commit action when focus leaves the box or Enter is pressed, so
 * edits apply on finishing rather than on each keystroke.
 */
package com.briletro.atmospherics.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class CommitTextFieldWidget extends EditBox {
    private final Consumer<String> commitAction;

    public CommitTextFieldWidget(Font textRenderer, int x, int y, int width, int height, Component text, Consumer<String> commitAction) {
        super(textRenderer, x, y, width, height, text);
        this.commitAction = commitAction;
    }

    @Override
    public void setFocused(boolean focused) {
        // Read before super changes it, so only a real loss of focus commits; unfocusing a box
        // that was not focused does nothing.
        boolean wasFocused = this.isFocused();
        super.setFocused(focused);
        if (wasFocused && !focused) {
            commit();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // These are GLFW's Enter and keypad Enter; focus stays on the box, so a later loss of
        // focus commits the same text again.
        if (keyCode == 257 || keyCode == 335) {
            commit();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void commit() {
        commitAction.accept(this.getValue());
    }
}
