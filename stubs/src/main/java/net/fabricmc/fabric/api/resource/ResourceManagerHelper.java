// Stand-in of Fabric API's ResourceManagerHelper (not the real Fabric API): a built-in pack is the
// folder resourcepacks/<path> of the mod's resources; an always-enabled one joins the host's packs.
package net.fabricmc.fabric.api.resource;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ResourceManagerHelper {
    private ResourceManagerHelper() {
    }

    public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, String displayName,
            ResourcePackActivationType activationType) {
        URL url = ResourceManagerHelper.class.getClassLoader().getResource("resourcepacks/" + id.getPath() + "/pack.mcmeta");
        if (url == null) {
            return false;
        }
        try {
            Path root = Path.of(url.toURI()).getParent();
            System.out.println("[fabric] builtin pack " + id + " \"" + displayName + "\" " + activationType);
            if (activationType == ResourcePackActivationType.ALWAYS_ENABLED) {
                Minecraft.getInstance().packs().addPack(id.toString(), root);
            }
            return true;
        } catch (URISyntaxException | IllegalArgumentException | java.io.IOException e) {
            return false;
        }
    }
}
