// Stand-in of Mod Menu's ModMenuApi (not the real Mod Menu): the "modmenu" entrypoint through which a
// mod hands Mod Menu the factory of its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
