// Stand-in of Fabric Loader's state (not the real Fabric Loader): the game and config folders and
// the mods that count as loaded. The launcher fills it from fabric.mod.json and --mods; a test may
// set it up directly.
package net.fabricmc.loader.impl;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir = Path.of("run").toAbsolutePath();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final Map<String, Object> instances = new LinkedHashMap<>();

    public record Mod(String getId, String getName, Version getVersion) implements ModMetadata, ModContainer {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }
    }

    /**
     * Called by the launcher inside its class loader: reads fabric.mod.json, takes --gameDir and
     * --mods (optional mods that count as loaded, by id) from the arguments, then starts the game.
     */
    public static void launch(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        List<Mod> loaded = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--mods")) {
                for (String id : args[i + 1].split(",")) {
                    if (!id.isBlank()) {
                        loaded.add(new Mod(id.trim(), id.trim(), () -> "1.0.0"));
                    }
                }
            }
        }
        var resources = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
        while (resources.hasMoreElements()) {
            try (var reader = new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String version = json.get("version").getAsString();
                loaded.add(0, new Mod(json.get("id").getAsString(), json.get("name").getAsString(), () -> version));
                if (json.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement name : entry.getValue().getAsJsonArray()) {
                            INSTANCE.entrypoints.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(name.getAsString());
                        }
                    }
                }
            }
        }
        INSTANCE.setup(gameDir, loaded);
        net.minecraft.client.main.Main.main(args);
    }

    /** The entrypoints of one kind, created once each; a class that is not on the class path is skipped. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            Object instance = instances.get(name);
            if (instance == null) {
                try {
                    instance = Class.forName(name, true, FabricLoaderImpl.class.getClassLoader()).getConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    System.out.println("[loader] entrypoint " + key + " " + name + " is not on the class path; skipped");
                    continue;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("entrypoint " + name + " failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("entrypoint " + name + " failed", e);
                }
                instances.put(name, instance);
            }
            result.add(type.cast(instance));
        }
        return result;
    }

    /** Sets the game folder and the mods that count as loaded (id, name, version). */
    public void setup(Path gameDir, List<Mod> loaded) {
        this.gameDir = gameDir.toAbsolutePath();
        mods.clear();
        for (Mod mod : loaded) {
            mods.put(mod.getId(), mod);
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return new ArrayList<>(mods.values());
    }
}
