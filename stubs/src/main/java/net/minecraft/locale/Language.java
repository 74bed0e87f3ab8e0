// Stand-in of Minecraft's Language (not the real game): English texts of the game's own keys that
// the mod uses, and of every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static Map<String, String> texts;

    private Language() {
    }

    private static synchronized Map<String, String> texts() {
        if (texts == null) {
            texts = new HashMap<>(Map.of("gui.back", "Back", "gui.done", "Done", "gui.yes", "Yes", "gui.no", "No",
                    "gui.cancel", "Cancel", "options.on", "ON", "options.off", "OFF", "key.categories.misc", "Miscellaneous"));
            try {
                ClassLoader loader = Language.class.getClassLoader();
                for (URL url : Collections.list(loader.getResources("assets/atmospherics/lang/en_us.json"))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            texts.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[host] language: " + e);
            }
        }
        return texts;
    }

    public static boolean has(String key) {
        return texts().containsKey(key);
    }

    /**
     * Static here and falls back to the key itself; the game reads through Language.getInstance(),
     * whose getOrDefault gives the same fallback.
     */
    public static String get(String key) {
        return texts().getOrDefault(key, key);
    }
}
