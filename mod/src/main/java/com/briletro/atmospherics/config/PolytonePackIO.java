/*
 * Moves per-biome fog settings between FogConfig and folders of biome-modifier JSON files under
 * the game's resourcepacks directory. Import lists the .json files of one fixed pack folder,
 * merges each into the matching entry of config.biomes (creating it if absent) and counts the
 * files applied. Export clears and recreates the modifier folder of a generated pack, writes one
 * file per enabled biome, then writes pack.mcmeta. Both directions share one Gson instance and the
 * same keys (targets, fog_color, attributes_modifiers), but export multiplies intensity into the
 * written color.
 */
package com.briletro.atmospherics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class PolytonePackIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PolytonePackIO() {
    }

    /**
     * Returns how many files were applied; a missing folder or a failure to list it gives 0.
     */
    public static int importFromAmbientFogBeta(FogConfig config) {
        java.nio.file.Path base = FabricLoader.getInstance().getGameDir()
                .resolve("resourcepacks")
                .resolve("ambient fog beta")
                .resolve("assets")
                .resolve("minecraft")
                .resolve("polytone")
                .resolve("biome_modifiers");
        if (!java.nio.file.Files.isDirectory(base)) {
            return 0;
        }

        int imported = 0;
        try (Stream<java.nio.file.Path> files = java.nio.file.Files.list(base)) {
            // The cast turns the stream's iterator method into an Iterable so an enhanced for loop
            // can drive it; only regular files ending in .json get through.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files
                    .filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))::iterator) {
                imported += importModifierFile(config, file);
            }
        } catch (IOException ignored) {
        }

        return imported;
    }

    /**
     * Returns 1 when the file was merged and 0 on any exception (unreadable file, malformed JSON,
     * wrong value types). An exception after computeIfAbsent leaves the new or partly updated
     * entry in the map.
     */
    private static int importModifierFile(FogConfig config, java.nio.file.Path file) {
        try (Reader r = java.nio.file.Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            if (root == null) return 0;

            String biomeId = null;
            // Only the first element of targets is used, and only when it is a JSON primitive.
            JsonArray targets = root.getAsJsonArray("targets");
            if (targets != null && !targets.isEmpty()) {
                JsonElement target = targets.get(0);
                if (target != null && target.isJsonPrimitive()) {
                    biomeId = target.getAsString();
                }
            }
            // Without a usable target the id comes from the file name, e.g. "plains.json" becomes
            // "minecraft:plains" after dropping the five-character suffix.
            if (biomeId == null || biomeId.isBlank()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".json")) {
                    name = name.substring(0, name.length() - 5);
                }
                biomeId = "minecraft:" + name;
            }

            BiomeFogSettings s = config.biomes.computeIfAbsent(biomeId, x -> new BiomeFogSettings());

            if (root.has("fog_color")) {
                // Only the low 24 bits are kept, so 0xFF336699 is stored as 0x336699.
                s.fogColor = root.get("fog_color").getAsInt() & 0xFFFFFF;
            }

            JsonObject attrs = root.getAsJsonObject("attributes_modifiers");
            if (attrs != null) {
                if (attrs.has("minecraft:visual/fog_start_distance")) {
                    // getAsString also accepts a JSON number; text that does not parse keeps the
                    // current value.
                    s.startDistance = parseFloat(attrs.get("minecraft:visual/fog_start_distance").getAsString(), s.startDistance);
                }
                if (attrs.has("minecraft:visual/fog_end_distance")) {
                    s.endDistance = parseFloat(attrs.get("minecraft:visual/fog_end_distance").getAsString(), s.endDistance);
                }
            }

            s.sanitize();
            return 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the pack root. Only the biome_modifiers folder is cleared, so files for biomes
     * removed or disabled since the last export disappear while other files under the pack root
     * stay. An IOException partway leaves a partly written pack.
     */
    public static java.nio.file.Path exportGeneratedPack(FogConfig config) throws IOException {
        java.nio.file.Path packRoot = FabricLoader.getInstance().getGameDir()
                .resolve("resourcepacks")
                .resolve("ambient-fog-polytone-generated");

        java.nio.file.Path modifiers = packRoot
                .resolve("assets")
                .resolve("minecraft")
                .resolve("polytone")
                .resolve("biome_modifiers");

        deleteDirectory(modifiers);
        java.nio.file.Files.createDirectories(modifiers);

        for (Map.Entry<String, BiomeFogSettings> entry : config.biomes.entrySet()) {
            String biomeId = entry.getKey();
            BiomeFogSettings s = entry.getValue();
            // Null and disabled entries get no file; sanitize changes the settings held in config,
            // not a copy.
            if (s == null || !s.enabled) continue;
            s.sanitize();

            JsonObject root = new JsonObject();
            JsonArray targets = new JsonArray();
            targets.add(biomeId);
            root.add("targets", targets);

            // The file format has no intensity field, so intensity is multiplied into the color
            // here.
            root.addProperty("fog_color", applyIntensity(s.fogColor, s.intensity));

            JsonObject attrs = new JsonObject();
            attrs.addProperty("minecraft:visual/fog_start_distance", floatToString(s.startDistance));
            attrs.addProperty("minecraft:visual/fog_end_distance", floatToString(s.endDistance));
            root.add("attributes_modifiers", attrs);

            // Ids that map to the same name, such as "a:b_c" and "a_b:c", share one file and the
            // later entry overwrites the earlier.
            String fileName = toFileName(biomeId) + ".json";
            java.nio.file.Path out = modifiers.resolve(fileName);
            try (Writer w = java.nio.file.Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
        }

        writePackMcmeta(packRoot.resolve("pack.mcmeta"));
        return packRoot;
    }

    /**
     * Scales each channel separately and clamps it: 0x808080 at 1.5 gives 192 per channel
     * (0xC0C0C0), while 2.5 gives 320, clamped to 255. Bits above the low 24 are dropped.
     */
    private static int applyIntensity(int rgb, float intensity) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r = clamp255(Math.round(r * intensity));
        g = clamp255(Math.round(g * intensity));
        b = clamp255(Math.round(b * intensity));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp255(int x) {
        if (x < 0) return 0;
        return Math.min(255, x);
    }

    /**
     * A null value throws inside the try and also yields the fallback.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Values within 0.0001 of a whole number are written without a decimal point, so 2.0f becomes
     * "2" and 16.5f stays "16.5".
     */
    private static String floatToString(float value) {
        if (Math.abs(value - Math.round(value)) < 0.0001f) {
            return Integer.toString(Math.round(value));
        }
        return Float.toString(value);
    }

    /**
     * Only ':' and '/' are replaced, e.g. "minecraft:plains" becomes "minecraft_plains".
     */
    private static String toFileName(String biomeId) {
        String safe = biomeId.replace(':', '_').replace('/', '_');
        return safe;
    }

    /**
     * Overwrites pack.mcmeta with the same fixed content on every export.
     */
    private static void writePackMcmeta(java.nio.file.Path file) throws IOException {
        JsonObject root = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", 15);
        pack.addProperty("min_format", 15);
        pack.addProperty("max_format", 200);
        pack.addProperty("description", "Generated by Ambient Fog Polytone mod");
        root.add("pack", pack);
        java.nio.file.Files.createDirectories(file.getParent());
        try (Writer w = java.nio.file.Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        }
    }

    /**
     * Sorting by descending path depth deletes children before their directory, so each directory
     * is empty when its turn comes. Individual delete failures are ignored, which can leave the
     * directory and its old files in place.
     */
    private static void deleteDirectory(java.nio.file.Path dir) throws IOException {
        if (!java.nio.file.Files.exists(dir)) return;
        try (Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(dir)) {
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(path -> {
                        try {
                            java.nio.file.Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                        }
                    });
        }
    }
}
