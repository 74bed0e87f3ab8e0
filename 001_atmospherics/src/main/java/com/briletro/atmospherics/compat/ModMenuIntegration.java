/*
 * Exposes the fog configuration screen to Mod Menu through a screen factory.
 */
package com.briletro.atmospherics.compat;

import com.briletro.atmospherics.screen.FogConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Integração com Mod Menu para expor o ConfigScreen.
 */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call builds a new FogConfigScreen from the parent screen that Mod Menu passes in.
        return (FogConfigScreen::new);
    }
}
