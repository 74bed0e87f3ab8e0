// Stand-in of Mod Menu's ConfigScreenFactory (not the real Mod Menu): makes a mod's config screen over
// the screen Mod Menu was showing.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
