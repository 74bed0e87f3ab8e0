/*
 * Hands Mod Menu a factory so its config button opens a FogConfigScreen.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.screen.FogConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each time the screen opens, the factory builds a new FogConfigScreen from the parent
        // screen.
        return FogConfigScreen::new;
    }
}
