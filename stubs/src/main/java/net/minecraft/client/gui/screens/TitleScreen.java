// Stand-in of Minecraft's TitleScreen (not the real game): the game's main menu, here only a plain
// screen for Mod Menu to open a mod's config screen over. Like the game's, Escape does not close it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
