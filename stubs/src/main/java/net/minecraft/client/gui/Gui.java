// Stand-in of Minecraft's Gui (not the real game): the open screen and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed), opens the next one at the window's GUI size (init). */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            screen.removed();
        }
        screen = next;
        minecraft.screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
