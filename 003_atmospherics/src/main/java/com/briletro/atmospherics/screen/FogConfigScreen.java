package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The main config screen, opened by the mod's key (with no parent) or from Mod Menu. Closing it
 * returns to the parent.
 */
public class FogConfigScreen extends Screen {
    private final Screen parent;

    public FogConfigScreen(Screen parent) {
        super(Component.literal("Atmospherics"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
