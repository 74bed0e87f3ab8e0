/*
 * Hands Mod Menu the FogConfigScreen constructor as the factory for this mod's configuration
 * screen.
 */
package com.briletro.atmospherics.compat;

import com.briletro.atmospherics.screen.FogConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return FogConfigScreen::new;
    }
}
