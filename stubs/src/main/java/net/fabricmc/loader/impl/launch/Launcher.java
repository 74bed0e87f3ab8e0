// Stand-in of Fabric Loader's launcher (not the real Fabric Loader). It applies the mixin configs that
// fabric.mod.json names with the real Mixin library, while a class loader of its own defines the game
// and the mod, then hands over to FabricLoaderImpl.launch (entrypoints, then the host loop).
package net.fabricmc.loader.impl.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    static TransformingClassLoader loader;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        loader = new TransformingClassLoader(Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        for (URL url : Collections.list(loader.getParent().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinServiceStandIn.gotoPhase(MixinEnvironment.Phase.INIT);
        MixinServiceStandIn.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        loader.transformer = MixinServiceStandIn.factory.createTransformer();
        Method launch = Class.forName("net.fabricmc.loader.impl.FabricLoaderImpl", true, loader)
                .getMethod("launch", String[].class);
        launch.invoke(null, (Object) args);
    }
}
