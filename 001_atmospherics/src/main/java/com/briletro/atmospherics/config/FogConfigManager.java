/*
 * Loads, saves, migrates and exchanges the fog configuration kept as pretty-printed JSON under the
 * loader's config folder, and manages a library of presets from three sources. Loading, saving,
 * importing and exporting a FogConfig call normalize, which runs version-gated migration steps in
 * ascending order, stamps version 43, fills missing sections and clamps ranges. Presets come from
 * classpath files listed in a bundled index, from atmospherics-namespace JSON inside loaded
 * resource packs, and from .json files in a local presets folder. Applying any preset parses it,
 * normalizes it, writes it over the main config file and then copies its fields into the live
 * config through copyInto. Most failures end in null, false, an empty list or defaults, while a
 * few file operations let IOException reach the caller.
 */
package com.briletro.atmospherics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

public final class FogConfigManager {
    /**
     * Pretty printing makes every file this class writes (main config, exports and local presets)
     * indented JSON. The same instance parses too, and Gson by default leaves JSON keys that match
     * no field, such as presetAuthor, unused instead of failing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Seeds a brand new config file and backs the source-preset reset. The leading slash makes
     * getResourceAsStream resolve it from the classpath root rather than relative to this class's
     * package.
     */
    private static final String SOURCE_PRESET_RESOURCE = "/assets/atmospherics/presets/source_biome_fog.json";
    /**
     * Read by loadBundledPresetIndex; it holds a presets array whose entries give an id, a display
     * name and the classpath resource of each bundled preset.
     */
    private static final String BUNDLED_PRESETS_RESOURCE = "/assets/atmospherics/presets/bundled_presets.json";
    /**
     * Folder passed to ResourceManager.listResources; only atmospherics-namespace .json files
     * beneath it become resource pack presets.
     */
    private static final String RESOURCE_PACK_PRESET_PREFIX = "preset";
    /**
     * Every file this class owns lives under this folder, resolved once from the loader's config
     * directory when the class loads.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("ambientfog");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("biome_fog.json");
    /**
     * Local presets are flat files here: name.json plus an optional name.jpg preview, paired by
     * getLocalPresetPreviewPath.
     */
    private static final Path PRESETS_DIR = CONFIG_DIR.resolve("presets");
    /**
     * Written by exportPresetToPath and read back by readLocalPresetAuthor; readPresetMetadata
     * looks up the same literal key for resource pack presets.
     */
    private static final String LOCAL_PRESET_AUTHOR_KEY = "presetAuthor";

    /**
     * Static utility holder; the private constructor keeps it from being instantiated.
     */
    private FogConfigManager() {
    }

    /**
     * Returns a normalized config in every outcome. With no file, the bundled source preset (or a
     * plains-only default when that resource is missing) is normalized and written. With a file,
     * it is parsed and normalized but not written back. Any exception, including malformed JSON,
     * yields a normalized plains-only default that is not saved here.
     */
    public static FogConfig loadOrCreate() {
        try {
            ensureParent();
            if (!Files.exists(CONFIG_PATH)) {
                // The file is absent at this point, so save's multi-biome guard cannot skip this
                // first write.
                FogConfig created = createInitialConfig();
                normalize(created);
                save(created);
                return created;
            }

            try (Reader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                FogConfig loaded = GSON.fromJson(r, FogConfig.class);
                // Gson returns null when the reader is already at end of input, so an empty file
                // lands here and becomes the plains-only default.
                if (loaded == null) {
                    loaded = createDefault();
                }
                // Older files are migrated only in memory here; the upgraded form reaches disk the
                // next time save or an export writes it.
                normalize(loaded);
                return loaded;
            }
        } catch (Exception e) {
            // Keep a copy of an unreadable file so a later save cannot lose the user's settings.
            try {
                if (Files.exists(CONFIG_PATH)) {
                    // REPLACE_EXISTING means the backup holds only the most recent unreadable
                    // file; an older backup is overwritten.
                    Files.copy(CONFIG_PATH, CONFIG_PATH.resolveSibling("biome_fog.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
            }
            // The unreadable file stays on disk; a later save writes over it because the guard's
            // own parse of it fails and falls through to the write.
            FogConfig fallback = createDefault();
            normalize(fallback);
            return fallback;
        }
    }

    /**
     * normalize runs on the caller's object first, so after the call config.version is 43 and its
     * ranges are clamped even when the write is skipped. IOException is swallowed, so a caller
     * cannot tell whether anything reached disk.
     */
    public static void save(FogConfig config) {
        try {
            normalize(config);
            ensureParent();
            // Keep an existing multi-biome file instead of overwriting it with a plains-only config.
            if (Files.exists(CONFIG_PATH) && config.biomes.size() <= 1 && config.biomes.containsKey("minecraft:plains")) {
                try (BufferedReader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    FogConfig existing = GSON.fromJson(r, FogConfig.class);
                    // Worked case: config holds only minecraft:plains and the file holds plains
                    // and desert, so existing has 2 entries and the method returns without writing
                    // any field at all. An empty biomes map also hits this check, because
                    // normalize already put plains into it. If the existing file cannot be parsed,
                    // the exception is ignored and the write goes ahead.
                    if (existing != null && existing.biomes != null && existing.biomes.size() > 1) {
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            // The writer opens with default options, which create or truncate the file, so the
            // previous contents are replaced in full.
            try (Writer w = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, w);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes without save's multi-biome guard, which is why the reset, import and preset paths use
     * it to replace CONFIG_PATH outright. Null arguments make it a no-op, the caller's config is
     * normalized in place, and IOException reaches the caller.
     */
    public static void exportToPath(FogConfig config, Path targetPath) throws IOException {
        if (config == null || targetPath == null) {
            return;
        }
        normalize(config);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * The result is a newly parsed object not linked to any live config. Null is returned for a
     * null path or a file Gson reads as null, such as an empty one; read errors propagate as
     * IOException.
     */
    public static FogConfig importFromPath(Path sourcePath) throws IOException {
        if (sourcePath == null) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            FogConfig imported = GSON.fromJson(reader, FogConfig.class);
            if (imported == null) {
                return null;
            }
            normalize(imported);
            return imported;
        }
    }

    /**
     * Normalizing first guarantees a non-null map with at least plains. The sort is plain String
     * order, so it is case-sensitive: "minecraft:badlands" comes before "minecraft:plains", and
     * any uppercase id sorts ahead of lowercase ones. Stream.toList returns an unmodifiable list.
     */
    public static List<String> sortedBiomeIds(FogConfig config) {
        normalize(config);
        return config.biomes.keySet().stream()
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    /**
     * An existing entry is left untouched; only an absent id gets new settings built by
     * BiomeFogSettings.fromBiomeId from that id.
     */
    public static void ensureBiome(FogConfig config, String biomeId) {
        normalize(config);
        config.biomes.computeIfAbsent(biomeId, BiomeFogSettings::fromBiomeId);
    }

    /**
     * Overwrites the listed fields and nested sections in place and leaves a biome map holding
     * only plains. selectedBiomes is not assigned here, so normalize only drops blank entries and
     * duplicates from whatever it already held.
     */
    public static void resetAllToDefaults(FogConfig config) {
        if (config == null) {
            return;
        }
        config.masterEnabled = false;
        config.sodiumFogOcclusionAutoDisabled = false;
        config.sodiumCloudDistanceAutoSet = false;
        config.disableTwilightRing = false;
        config.removeSkyInVoid = false;
        config.twilightColor = 16751360;
        config.twilightFogColor = 16751360;
        config.twilightHazeColor = 16751360;
        config.twilightSkyColor = -9402664;
        config.nightSkyColor = 0;
        config.twilightCloudColor = 12544062;
        config.nightCloudColor = 526361;
        config.violetSkyColor = 6892687;
        config.violetFogColor = 6892687;
        config.violetHazeColor = 6892687;
        config.sunTextureScale = 1.0f;
        config.moonTextureScale = 1.0f;
        config.sunTextureRotation = 0.0f;
        config.moonTextureRotation = 0.0f;
        config.sunTextureEnabled = true;
        config.sunsetFogEnabled = true;
        // These start/end pairs match the fallbacks normalize and migrateToV29DayCycleWindows use
        // for a null window, so a reset config and a repaired one agree. The sunrise pairs have
        // start greater than end, as in 22_750 to 1_000.
        config.fogTime = new DayCycleWindow(0, 24_000);
        config.nightFogTime = new DayCycleWindow(11_700, 24_000);
        config.hazeTime = new DayCycleWindow(0, 24_000);
        config.nightHazeTime = new DayCycleWindow(11_700, 23_100);
        config.skyTime = new DayCycleWindow(0, 24_000);
        config.twilightSunsetTime = new DayCycleWindow(11_500, 13_600);
        config.twilightSunriseTime = new DayCycleWindow(22_750, 1_000);
        config.twilightCloudSunsetTime = new DayCycleWindow(11_500, 13_600);
        config.twilightCloudSunriseTime = new DayCycleWindow(22_750, 1_000);
        config.violetSunsetTime = new DayCycleWindow(11_000, 15_500);
        config.violetSunriseTime = new DayCycleWindow(22_000, 24_000);
        config.violetFogSunsetTime = new DayCycleWindow(11_000, 15_500);
        config.violetFogSunriseTime = new DayCycleWindow(22_000, 24_000);
        config.violetHazeSunsetTime = new DayCycleWindow(11_000, 15_500);
        config.violetHazeSunriseTime = new DayCycleWindow(22_000, 24_000);
        config.fogDensity = 1.0f;
        config.transitionColorTau = 2.0f;
        config.transitionDistanceTau = 2.0f;
        config.debugBiomeOnly = false;
        // Empty string, the same value normalize substitutes for null.
        config.resourcePackPromptSeenFingerprint = "";
        config.sky = new SkySettings();
        config.haze = new HazeSettings();
        config.clouds = new CloudsSettings();
        config.stars = new StarsSettings();
        config.comets = new CometSettings();
        config.weather = new WeatherSettings();
        config.sandstormWeather = new SandstormWeatherSettings();
        config.windStreaks = new WindStreakSettings();
        config.savedColors = new ArrayList<>();
        config.biomes = new LinkedHashMap<>();
        config.biomes.put("minecraft:plains", new BiomeFogSettings());
        // Stamping 43 before normalize makes every migration step skip, so none of them can
        // overwrite the values set above; normalize then only fills, sanitizes and clamps.
        config.version = 43;
        normalize(config);
    }

    /**
     * Builds a fresh default config, writes it over CONFIG_PATH and copies it into the live
     * object. A failed write is ignored and the live config is still reset, so memory and disk can
     * differ afterwards. With a null config only the file is written.
     */
    public static void resetFileToDefaultsAndReload(FogConfig config) {
        FogConfig fresh = new FogConfig();
        // The defaults replace the file as a whole, so the multi-biome guard in save does not apply.
        resetAllToDefaults(fresh);
        try {
            exportToPath(fresh, CONFIG_PATH);
        } catch (IOException ignored) {
        }
        if (config != null) {
            copyInto(config, fresh);
            normalize(config);
        }
    }

    /**
     * Same order as resetFileToDefaultsAndReload, with the bundled source preset in place of the
     * hard-coded defaults and the same handling of a failed write.
     */
    public static void resetFileToSourcePresetAndReload(FogConfig config) {
        FogConfig fresh = sourcePresetSnapshot();
        try {
            exportToPath(fresh, CONFIG_PATH);
        } catch (IOException ignored) {
        }
        if (config != null) {
            copyInto(config, fresh);
            normalize(config);
        }
    }

    /**
     * Parses the classpath resource again on every call, so each caller gets its own object. A
     * missing or unparsable resource falls back to the full resetAllToDefaults set, which differs
     * from the plains-only createDefault used by loadOrCreate.
     */
    public static FogConfig sourcePresetSnapshot() {
        FogConfig preset = loadBundledSourcePreset();
        if (preset == null) {
            preset = new FogConfig();
            resetAllToDefaults(preset);
        } else {
            normalize(preset);
        }
        return preset;
    }

    /**
     * Returns false when importFromPath yields null or when reading or writing raises IOException;
     * target is untouched in those cases. With a null target only the file is replaced.
     */
    public static boolean importFileAndReload(FogConfig target, Path sourcePath) {
        try {
            FogConfig imported = importFromPath(sourcePath);
            if (imported == null) {
                return false;
            }
            // The imported config is written to disk first and then copied into target, so target
            // changes only after a successful parse and write.
            exportToPath(imported, CONFIG_PATH);
            if (target != null) {
                copyInto(target, imported);
                normalize(target);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Order is bundled, then resource pack, then local. Bundled entries keep index order while the
     * other two lists are each sorted. The combined list is unmodifiable.
     */
    public static List<PresetEntry> listLibraryPresets() {
        List<PresetEntry> bundled = listBundledPresets();
        List<PresetEntry> resourcePack = listResourcePackPresets();
        List<PresetEntry> local = listLocalPresets();
        return Stream.concat(Stream.concat(bundled.stream(), resourcePack.stream()), local.stream()).toList();
    }

    /**
     * Creates the presets folder when missing, so the first listing yields an empty list instead
     * of an error. Any IOException also yields an empty list.
     */
    public static List<PresetEntry> listLocalPresets() {
        try {
            ensurePresetDir();
            try (Stream<Path> stream = Files.list(PRESETS_DIR)) {
                // Keeps regular files whose name ends in .json in any case and sorts by lowercased
                // name, for example alpha.json, Beta.json, gamma.JSON. Each entry reads its whole
                // file to find an author, so listing time grows with file sizes. The entry id is
                // the file name, resourcePath is null and path is the file.
                return stream
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .map(path -> new PresetEntry(
                                PresetKind.LOCAL,
                                path.getFileName().toString(),
                                displayNameFromFile(path.getFileName().toString()),
                                readLocalPresetAuthor(path),
                                null,
                                path))
                        .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Index entries with a null or blank resource are dropped. The id falls back to the resource
     * string and the name falls back to displayNameFromFile of that string. Author and path stay
     * null, and resourcePath is the classpath location later opened by loadBundledPreset.
     */
    public static List<PresetEntry> listBundledPresets() {
        BundledPresetIndex index = loadBundledPresetIndex();
        if (index == null || index.presets == null) {
            return List.of();
        }
        return index.presets.stream()
                .filter(Objects::nonNull)
                .filter(def -> def.resource != null && !def.resource.isBlank())
                .map(def -> new PresetEntry(
                        PresetKind.DEFAULT,
                        def.id == null || def.id.isBlank() ? def.resource : def.id,
                        def.name == null || def.name.isBlank() ? displayNameFromFile(def.resource) : def.name,
                        null,
                        def.resource,
                        null))
                .toList();
    }

    /**
     * Uses the client's current resource manager, so the result reflects whatever packs are loaded
     * at call time. A null client or manager, or any exception during the scan, returns an empty
     * list. Entries are sorted by the full identifier string.
     */
    public static List<PresetEntry> listResourcePackPresets() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return List.of();
        }
        ResourceManager manager = client.getResourceManager();
        if (manager == null) {
            return List.of();
        }
        try {
            Map<ResourceLocation, Resource> found = manager.listResources(RESOURCE_PACK_PRESET_PREFIX, id ->
                    "atmospherics".equals(id.getNamespace())
                            && id.getPath().toLowerCase(Locale.ROOT).endsWith(".json"));
            return found.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                    .map(entry -> {
                        ResourceLocation id = entry.getKey();
                        Resource resource = entry.getValue();
                        PresetMetadata metadata = readPresetMetadata(resource);
                        // Takes the last path segment as the file name, for example
                        // atmospherics:preset/dusk_glow.json gives dusk_glow.json and a display
                        // name of "dusk glow". A path ending in a slash keeps the whole path.
                        String fileName = id.getPath();
                        int slash = fileName.lastIndexOf('/');
                        if (slash >= 0 && slash + 1 < fileName.length()) {
                            fileName = fileName.substring(slash + 1);
                        }
                        String displayName = metadata.name == null || metadata.name.isBlank()
                                ? displayNameFromFile(fileName)
                                : metadata.name;
                        // Without a presetAuthor in the file, the author shown is the id of the
                        // pack that supplied the resource, or "Resource Pack" when that id is
                        // blank.
                        String author = metadata.author == null || metadata.author.isBlank()
                                ? packDisplayName(resource.sourcePackId())
                                : metadata.author;
                        // Both id and resourcePath hold the full identifier string;
                        // loadResourcePackPreset parses it back with ResourceLocation.parse.
                        return new PresetEntry(PresetKind.RESOURCEPACK, id.toString(), displayName, author, id.toString(), null);
                    })
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    public static Path saveAsLocalPreset(FogConfig config, String presetName) throws IOException {
        // The cast picks the three-argument overload; a null author means no presetAuthor key is
        // written.
        return saveAsLocalPreset(config, presetName, (String) null);
    }

    /**
     * Returns null for a null config or a name that sanitizes to blank. Otherwise it writes
     * name.json in the presets folder, replacing any preset of the same name, and returns that
     * path. Example: "Night / Fog" becomes "Night _ Fog.json". IOException propagates.
     */
    public static Path saveAsLocalPreset(FogConfig config, String presetName, String presetAuthor) throws IOException {
        if (config == null) {
            return null;
        }
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) {
            return null;
        }
        ensurePresetDir();
        Path target = PRESETS_DIR.resolve(safeName + ".json");
        exportPresetToPath(config, target, presetAuthor);
        return target;
    }

    /**
     * Copies the file's bytes as they are, without parsing or normalizing, so an unreadable file
     * still becomes a listed preset. A same-named preset is replaced. Null path, blank sanitized
     * name or an IOException give false.
     */
    public static boolean saveImportedFileAsLocalPreset(Path sourcePath, String presetName) {
        if (sourcePath == null) {
            return false;
        }
        try {
            String safeName = sanitizePresetName(presetName);
            if (safeName.isBlank()) {
                return false;
            }
            ensurePresetDir();
            Path target = PRESETS_DIR.resolve(safeName + ".json");
            Files.copy(sourcePath, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Both paths are made absolute and normalized before startsWith, so presets/../biome_fog.json
     * resolves to the config folder and is refused. Path.startsWith compares whole components, so
     * a sibling folder such as presets2 does not count either. The preview is deleted too, but the
     * result reports only whether the JSON file existed and was removed.
     */
    public static boolean deleteLocalPreset(Path presetPath) {
        if (presetPath == null) {
            return false;
        }
        try {
            Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
            Path normalizedPath = presetPath.toAbsolutePath().normalize();
            if (!normalizedPath.startsWith(normalizedDir)) {
                return false;
            }
            boolean deleted = Files.deleteIfExists(normalizedPath);
            Files.deleteIfExists(getLocalPresetPreviewPath(normalizedPath));
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null for a null path, a blank sanitized name, or a source or destination outside the
     * presets folder. An existing preset with the target name is replaced. IOException propagates,
     * for example when the source file does not exist. If moving the preview fails, the JSON file
     * has already been moved.
     */
    public static Path renameLocalPreset(Path presetPath, String presetName) throws IOException {
        if (presetPath == null) {
            return null;
        }
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) {
            return null;
        }

        Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
        Path normalizedPath = presetPath.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedDir)) {
            return null;
        }

        // A second containment check on the destination after sanitizing, using the same
        // normalized comparison as the source check above.
        Path target = normalizedDir.resolve(safeName + ".json").normalize();
        if (!target.startsWith(normalizedDir)) {
            return null;
        }

        Files.move(normalizedPath, target, StandardCopyOption.REPLACE_EXISTING);

        Path oldPreview = getLocalPresetPreviewPath(normalizedPath);
        Path newPreview = getLocalPresetPreviewPath(target);
        if (Files.exists(oldPreview)) {
            Files.move(oldPreview, newPreview, StandardCopyOption.REPLACE_EXISTING);
        }

        return target;
    }

    public static Path getPresetsDir() {
        return PRESETS_DIR;
    }

    /**
     * The suffix check ignores case, so "Dusk.JSON" maps to "Dusk.jpg", while "notes.txt" maps to
     * "notes.txt.jpg". A path with no parent resolves inside PRESETS_DIR. Null is returned for a
     * null path or one with no file name.
     */
    public static Path getLocalPresetPreviewPath(Path presetPath) {
        if (presetPath == null) {
            return null;
        }
        Path fileName = presetPath.getFileName();
        if (fileName == null) {
            return null;
        }
        String name = fileName.toString();
        String stem = name.toLowerCase(Locale.ROOT).endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        Path parent = presetPath.getParent();
        return (parent == null ? PRESETS_DIR : parent).resolve(stem + ".jpg");
    }

    /**
     * Each branch uses the entry field that its kind fills: resourcePath for DEFAULT and
     * RESOURCEPACK, path for LOCAL. On success every branch has written CONFIG_PATH and updated
     * target; a null preset gives false.
     */
    public static boolean applyPresetAndReload(FogConfig target, PresetEntry preset) {
        if (preset == null) {
            return false;
        }
        return switch (preset.kind()) {
            case DEFAULT -> importBundledPresetAndReload(target, preset.resourcePath());
            case RESOURCEPACK -> importResourcePackPresetAndReload(target, preset.resourcePath());
            case LOCAL -> importFileAndReload(target, preset.path());
        };
    }

    private static void ensureParent() throws IOException {
        Files.createDirectories(CONFIG_PATH.getParent());
    }

    private static void ensurePresetDir() throws IOException {
        Files.createDirectories(PRESETS_DIR);
    }

    /**
     * Serializes to a JSON tree first so the author key can be added beside the config fields. The
     * author is trimmed, and a null or blank author is left out. Because Gson ignores unknown
     * keys, reading the file back as FogConfig drops the author; readLocalPresetAuthor reads it
     * separately.
     */
    private static void exportPresetToPath(FogConfig config, Path targetPath, String presetAuthor) throws IOException {
        if (config == null || targetPath == null) {
            return;
        }
        normalize(config);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        JsonObject root = GSON.toJsonTree(config).getAsJsonObject();
        if (presetAuthor != null && !presetAuthor.isBlank()) {
            root.addProperty(LOCAL_PRESET_AUTHOR_KEY, presetAuthor.trim());
        }

        try (Writer writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Only the plains entry is set here; every other field keeps FogConfig's own defaults, and
     * callers normalize the result.
     */
    private static FogConfig createDefault() {
        FogConfig cfg = new FogConfig();
        cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        return cfg;
    }

    /**
     * Returned raw; the caller in loadOrCreate normalizes it before saving.
     */
    private static FogConfig createInitialConfig() {
        FogConfig preset = loadBundledSourcePreset();
        return preset != null ? preset : createDefault();
    }

    private static FogConfig loadBundledSourcePreset() {
        return loadBundledPreset(SOURCE_PRESET_RESOURCE);
    }

    /**
     * Any failure, including a missing resource or malformed JSON, gives null. The parsed config
     * is not normalized here; each caller does that.
     */
    private static FogConfig loadBundledPreset(String resourcePath) {
        try (InputStream stream = FogConfigManager.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gson fills the private fields of BundledPresetIndex and BundledPresetDefinition by
     * reflection, so their names must match the index JSON keys.
     */
    private static BundledPresetIndex loadBundledPresetIndex() {
        try (InputStream stream = FogConfigManager.class.getResourceAsStream(BUNDLED_PRESETS_RESOURCE)) {
            if (stream == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, BundledPresetIndex.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike the reset methods, a failed write returns false before target is touched, so memory
     * and disk stay in agreement.
     */
    private static boolean importBundledPresetAndReload(FogConfig target, String resourcePath) {
        FogConfig imported = loadBundledPreset(resourcePath);
        if (imported == null) {
            return false;
        }
        normalize(imported);
        try {
            exportToPath(imported, CONFIG_PATH);
        } catch (IOException ignored) {
            return false;
        }
        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }
        return true;
    }

    /**
     * Same load, normalize, write, copy order as importBundledPresetAndReload, with the preset
     * read from the resource manager.
     */
    private static boolean importResourcePackPresetAndReload(FogConfig target, String identifierString) {
        FogConfig imported = loadResourcePackPreset(identifierString);
        if (imported == null) {
            return false;
        }
        normalize(imported);
        try {
            exportToPath(imported, CONFIG_PATH);
        } catch (IOException ignored) {
            return false;
        }
        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }
        return true;
    }

    /**
     * Expects the identifier string built by listResourcePackPresets. A blank string, missing
     * client or manager, a parse failure, a missing resource or unreadable JSON all give null.
     * Closing the reader also closes the stream from resource.open.
     */
    private static FogConfig loadResourcePackPreset(String identifierString) {
        if (identifierString == null || identifierString.isBlank()) {
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return null;
        }
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(identifierString);
        } catch (Exception ignored) {
            return null;
        }
        try {
            Resource resource = client.getResourceManager().getResource(id).orElse(null);
            if (resource == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims, replaces each of \ / : * ? " < > | with an underscore and collapses whitespace runs
     * to one space, then strips trailing dots and any spaces this exposes. Examples: "
     * Misty:Morning?  " gives "Misty_Morning_", "fog . ." gives "fog", and "..." gives "", which
     * callers treat as a rejected name.
     */
    private static String sanitizePresetName(String presetName) {
        if (presetName == null) {
            return "";
        }
        String sanitized = presetName.trim()
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", " ");
        while (sanitized.endsWith(".")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    /**
     * Only a lowercase .json suffix is removed: "cold_dawn.json" gives "cold dawn" but
     * "Cold_Dawn.JSON" gives "Cold Dawn.JSON". A null or blank name gives "Unnamed".
     */
    private static String displayNameFromFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "Unnamed";
        }
        String name = fileName;
        if (name.endsWith(".json")) {
            name = name.substring(0, name.length() - 5);
        }
        return name.replace('_', ' ');
    }

    /**
     * Parses the whole file as generic JSON just to read one key. Only a primitive value counts,
     * so a number is returned in its string form. The value is trimmed, a blank value gives null,
     * and any read or parse error also gives null.
     */
    private static String readLocalPresetAuthor(Path presetPath) {
        if (presetPath == null || !Files.isRegularFile(presetPath)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(presetPath, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has(LOCAL_PRESET_AUTHOR_KEY) || !object.get(LOCAL_PRESET_AUTHOR_KEY).isJsonPrimitive()) {
                return null;
            }
            String author = object.get(LOCAL_PRESET_AUTHOR_KEY).getAsString();
            return author == null || author.isBlank() ? null : author.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Wraps into [0, 360): -90 % 360 is -90, plus 360 gives 270; 725 gives 5. NaN and infinities
     * become 0.
     */
    private static float normalizeDegrees(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        value %= 360.0f;
        if (value < 0.0f) {
            value += 360.0f;
        }
        return value;
    }

    /**
     * cfg must be non-null. Each migration runs only when the stored version is below its
     * threshold, in ascending order, so a version 10 file runs the version 11 step and every later
     * one, while a version 1 file runs all of them. Once version is stamped 43, later calls skip
     * the migrations, but the filling, sanitizing and clamping below run on every call.
     */
    private static void normalize(FogConfig cfg) {
        if (cfg.version < 2) {
            migrateToV2Defaults(cfg);
        }

        if (cfg.version < 3) {
            migrateToV3SkyPerBiome(cfg);
        }

        if (cfg.version < 4) {
            migrateToV4FogAdvanced(cfg);
        }

        if (cfg.version < 8) {
            migrateToV8CloudPerBiome(cfg);
        }

        if (cfg.version < 9) {
            migrateToV9CloudNight(cfg);
        }

        if (cfg.version < 10) {
            migrateToV10DarkerCloudNight(cfg);
        }

        if (cfg.version < 11) {
            migrateToV11VeryDarkCloudNight(cfg);
        }

        if (cfg.version < 12) {
            migrateToV12NightSkyRenderToggle(cfg);
        }

        if (cfg.version < 13) {
            migrateToV13NightCloudRenderToggle(cfg);
        }

        if (cfg.version < 14) {
            migrateToV14NightFogDensity(cfg);
        }

        if (cfg.version < 16) {
            migrateToV16PerBiomeFogDensity(cfg);
        }

        if (cfg.version < 18) {
            migrateToV18BiomeEnabledFlag(cfg);
        }

        if (cfg.version < 19) {
            migrateToV19DayStarsSettings(cfg);
        }

        if (cfg.version < 20) {
            migrateToV20StoryCloudHeight(cfg);
        }

        if (cfg.version < 24) {
            migrateToV24SkyBlendTuning(cfg);
        }

        if (cfg.version < 25) {
            migrateToV25CloudFogColorMix(cfg);
        }

        if (cfg.version < 26) {
            migrateToV26HazeLayer(cfg);
        }

        if (cfg.version < 27) {
            migrateToV27PerBiomeHaze(cfg);
        }

        if (cfg.version < 28) {
            migrateToV28Comets(cfg);
        }

        if (cfg.version < 29) {
            migrateToV29DayCycleWindows(cfg);
        }

        if (cfg.version < 30) {
            migrateToV30VioletFog(cfg);
        }

        if (cfg.version < 31) {
            migrateToV31VioletHaze(cfg);
        }

        if (cfg.version < 32) {
            migrateToV32PerBiomeWeatherOverride(cfg);
        }

        if (cfg.version < 33) {
            migrateToV33SandstormWeatherSettings(cfg);
        }

        if (cfg.version < 37) {
            migrateToV37SecondStoryCloudLayer(cfg);
        }

        if (cfg.version < 38) {
            migrateToV38SandstormFeatureToggles(cfg);
        }

        if (cfg.version < 39) {
            migrateToV39SunTextureToggle(cfg);
        }

        // Like several steps below, these two assign fixed values without looking at what the file
        // stored.
        if (cfg.version < 40) {
            cfg.twilightCloudColor = 0x00BF887E;
        }

        if (cfg.version < 42) {
            cfg.nightSkyColor = 0;
            cfg.nightCloudColor = 0x00080819;
        }

        // Unlike the other day-cycle windows, these two are filled and sanitized here, ahead of
        // the version 43 step, on every call regardless of version.
        if (cfg.twilightCloudSunsetTime == null) {
            cfg.twilightCloudSunsetTime = new DayCycleWindow(11_500, 13_600);
        }
        cfg.twilightCloudSunsetTime.sanitize();

        if (cfg.twilightCloudSunriseTime == null) {
            cfg.twilightCloudSunriseTime = new DayCycleWindow(22_750, 1_000);
        }
        cfg.twilightCloudSunriseTime.sanitize();

        if (cfg.version < 43) {
            migrateToV43RemoveWindsweptHillsWeatherOverride(cfg);
        }

        cfg.version = 43;
        if (cfg.resourcePackPromptSeenFingerprint == null) {
            cfg.resourcePackPromptSeenFingerprint = "";
        }

        // Example: 0.1 becomes 0.2 and 9 becomes 5; values inside [0.2, 5] are kept.
        if (cfg.fogDensity < 0.2f) {
            cfg.fogDensity = 0.2f;
        }
        if (cfg.fogDensity > 5.0f) {
            cfg.fogDensity = 5.0f;
        }
        sanitizeAdvanced(cfg);

        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.sanitize();

        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();

        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
        }
        cfg.clouds.sanitize();

        if (cfg.stars == null) {
            cfg.stars = new StarsSettings();
        }
        cfg.stars.sanitize();

        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();

        if (cfg.weather == null) {
            cfg.weather = new WeatherSettings();
        }
        cfg.weather.sanitize();

        if (cfg.sandstormWeather == null) {
            cfg.sandstormWeather = new SandstormWeatherSettings();
        }
        cfg.sandstormWeather.sanitize();
        // Assigned after sanitize on every call, so any stored heightMult for the three sandstorm
        // states is replaced by 4.0.
        cfg.sandstormWeather.clear.heightMult = 4.0f;
        cfg.sandstormWeather.rain.heightMult = 4.0f;
        cfg.sandstormWeather.thunder.heightMult = 4.0f;

        if (cfg.windStreaks == null) {
            cfg.windStreaks = new WindStreakSettings();
        }
        cfg.windStreaks.sanitize();

        if (cfg.savedColors == null) {
            cfg.savedColors = new ArrayList<>();
        }
        if (cfg.fogTime == null) {
            cfg.fogTime = new DayCycleWindow(0, 24_000);
        }
        cfg.fogTime.sanitize();

        if (cfg.nightFogTime == null) {
            cfg.nightFogTime = new DayCycleWindow(11_700, 24_000);
        }
        cfg.nightFogTime.sanitize();

        if (cfg.hazeTime == null) {
            cfg.hazeTime = new DayCycleWindow(0, 24_000);
        }
        cfg.hazeTime.sanitize();

        if (cfg.nightHazeTime == null) {
            cfg.nightHazeTime = new DayCycleWindow(11_700, 23_100);
        }
        cfg.nightHazeTime.sanitize();

        if (cfg.skyTime == null) {
            cfg.skyTime = new DayCycleWindow(0, 24_000);
        }
        cfg.skyTime.sanitize();

        if (cfg.twilightSunsetTime == null) {
            cfg.twilightSunsetTime = new DayCycleWindow(11_500, 13_600);
        }
        cfg.twilightSunsetTime.sanitize();

        if (cfg.twilightSunriseTime == null) {
            cfg.twilightSunriseTime = new DayCycleWindow(22_750, 1_000);
        }
        cfg.twilightSunriseTime.sanitize();

        if (cfg.violetSunsetTime == null) {
            cfg.violetSunsetTime = new DayCycleWindow(11_000, 15_500);
        }
        cfg.violetSunsetTime.sanitize();

        if (cfg.violetSunriseTime == null) {
            cfg.violetSunriseTime = new DayCycleWindow(22_000, 24_000);
        }
        cfg.violetSunriseTime.sanitize();

        if (cfg.violetFogSunsetTime == null) {
            cfg.violetFogSunsetTime = new DayCycleWindow(11_000, 15_500);
        }
        cfg.violetFogSunsetTime.sanitize();

        if (cfg.violetFogSunriseTime == null) {
            cfg.violetFogSunriseTime = new DayCycleWindow(22_000, 24_000);
        }
        cfg.violetFogSunriseTime.sanitize();

        if (cfg.violetHazeSunsetTime == null) {
            cfg.violetHazeSunsetTime = new DayCycleWindow(11_000, 15_500);
        }
        cfg.violetHazeSunsetTime.sanitize();

        if (cfg.violetHazeSunriseTime == null) {
            cfg.violetHazeSunriseTime = new DayCycleWindow(22_000, 24_000);
        }
        cfg.violetHazeSunriseTime.sanitize();

        // Out-of-range scales are clamped to [0.25, 3], except that zero or negative values
        // restart at 1.0: 0.1 gives 0.25, 0 or -2 gives 1.0, and 5 gives 3.0.
        if (cfg.sunTextureScale < 0.25f || cfg.sunTextureScale > 3.0f) {
            cfg.sunTextureScale = Mth.clamp(cfg.sunTextureScale <= 0.0f ? 1.0f : cfg.sunTextureScale, 0.25f, 3.0f);
        }
        if (cfg.moonTextureScale < 0.25f || cfg.moonTextureScale > 3.0f) {
            cfg.moonTextureScale = Mth.clamp(cfg.moonTextureScale <= 0.0f ? 1.0f : cfg.moonTextureScale, 0.25f, 3.0f);
        }
        cfg.sunTextureRotation = normalizeDegrees(cfg.sunTextureRotation);
        cfg.moonTextureRotation = normalizeDegrees(cfg.moonTextureRotation);

        // Null entries become 0x00FFFFFF and the rest keep only their low 24 bits, so -1 becomes
        // 0x00FFFFFF (16777215). Beyond 12 entries only the first 12 are kept.
        cfg.savedColors.replaceAll(color -> color == null ? 0x00FFFFFF : color & 0x00FFFFFF);
        if (cfg.savedColors.size() > 12) {
            cfg.savedColors = new ArrayList<>(cfg.savedColors.subList(0, 12));
        }

        if (cfg.selectedBiomes == null) {
            cfg.selectedBiomes = new ArrayList<>();
        } else {
            // LinkedHashSet drops nulls, blanks and repeats while keeping first-seen order: ["a",
            // "", "b", "a"] becomes ["a", "b"].
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (String biomeId : cfg.selectedBiomes) {
                if (biomeId != null && !biomeId.isBlank()) {
                    unique.add(biomeId);
                }
            }
            cfg.selectedBiomes = new ArrayList<>(unique);
        }

        if (cfg.biomes == null) {
            cfg.biomes = new LinkedHashMap<>();
        }
        // An empty map gets a single plains entry, so normalized configs always hold at least one
        // biome.
        if (cfg.biomes.isEmpty()) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }
        // Null values stay in the map; only non-null settings are sanitized.
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) {
                s.sanitize();
            }
        }
    }

    /**
     * The display name comes from presetName, then from name; the author comes from presetAuthor.
     * Any failure gives both as null, so the listing falls back to the file-derived name and the
     * pack id.
     */
    private static PresetMetadata readPresetMetadata(Resource resource) {
        if (resource == null) {
            return new PresetMetadata(null, null);
        }
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return new PresetMetadata(null, null);
            }

            JsonObject object = element.getAsJsonObject();
            String name = readStringField(object, "presetName");
            if (name == null) {
                name = readStringField(object, "name");
            }
            String author = readStringField(object, "presetAuthor");
            return new PresetMetadata(name, author);
        } catch (Exception ignored) {
            return new PresetMetadata(null, null);
        }
    }

    /**
     * Only a JSON primitive is read, so a number such as 5 gives "5" while objects and arrays give
     * null. The result is trimmed, and a blank value gives null.
     */
    private static String readStringField(JsonObject object, String key) {
        if (object == null || key == null || key.isBlank() || !object.has(key)) {
            return null;
        }
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        String str = value.getAsString();
        return str == null || str.isBlank() ? null : str.trim();
    }

    private static String packDisplayName(String packId) {
        return packId == null || packId.isBlank() ? "Resource Pack" : packId;
    }

    /**
     * Only plains is checked. It is replaced with fresh settings when all four values match the
     * listed ones to within 0.0001; otherwise it stays as it is.
     */
    private static void migrateToV2Defaults(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        BiomeFogSettings plains = cfg.biomes == null ? null : cfg.biomes.get("minecraft:plains");
        if (plains == null) {
            return;
        }

        if (isLegacyDefault(plains.fogColor, plains.intensity, plains.startDistance, plains.endDistance)) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }
    }

    private static boolean isLegacyDefault(int fogColor, float intensity, float startDistance, float endDistance) {
        return fogColor == 0x0059D2EE
                && Math.abs(intensity - 1.0f) < 0.0001f
                && Math.abs(startDistance - 5.0f) < 0.0001f
                && Math.abs(endDistance - 30.0f) < 0.0001f;
    }

    /**
     * Biomes that had no sky color but do have a fog color start with their sky matching their
     * fog.
     */
    private static void migrateToV3SkyPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.skyColor == 0 && s.fogColor != 0) {
                s.skyColor = s.fogColor;
            }
        }
    }

    /**
     * Only zero or negative taus are reset to 2.0 here; positive values are kept and later clamped
     * to [0.05, 2] by sanitizeAdvanced.
     */
    private static void migrateToV4FogAdvanced(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.transitionColorTau <= 0.0f) {
            cfg.transitionColorTau = 2.0f;
        }
        if (cfg.transitionDistanceTau <= 0.0f) {
            cfg.transitionDistanceTau = 2.0f;
        }
    }

    /**
     * A zero cloud color takes the biome's sky color, or 0x00FFFFFF when that is zero too.
     */
    private static void migrateToV8CloudPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.cloudColor == 0) {
                s.cloudColor = s.skyColor != 0 ? s.skyColor : 0x00FFFFFF;
            }
        }
    }

    /**
     * These three steps form a chain: a version 8 file with nightDarkening 1.5 goes to 0.65 here,
     * 0.82 in the version 10 step and 0.95 in the version 11 step. A null clouds section is
     * replaced by defaults and the step ends.
     */
    private static void migrateToV9CloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }

        if (cfg.clouds.nightDarkening < 0.0f || cfg.clouds.nightDarkening > 1.0f) {
            cfg.clouds.nightDarkening = 0.65f;
        }
    }

    /**
     * Only a value equal to 0.65 within 0.0001 moves on; any other user value is kept.
     */
    private static void migrateToV10DarkerCloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (Math.abs(cfg.clouds.nightDarkening - 0.65f) < 0.0001f) {
            cfg.clouds.nightDarkening = 0.82f;
        }
    }

    /**
     * Only a value equal to 0.82 within 0.0001 moves on; any other user value is kept.
     */
    private static void migrateToV11VeryDarkCloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (Math.abs(cfg.clouds.nightDarkening - 0.82f) < 0.0001f) {
            cfg.clouds.nightDarkening = 0.95f;
        }
    }

    /**
     * Sets the toggle on whatever value the file held.
     */
    private static void migrateToV12NightSkyRenderToggle(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.renderNightSky = true;
    }

    /**
     * When clouds is null, the new defaults are kept and the toggle is not assigned here.
     */
    private static void migrateToV13NightCloudRenderToggle(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        cfg.clouds.renderNightClouds = true;
    }

    /**
     * Zero or negative night densities per biome become 1.0; positive ones are kept.
     */
    private static void migrateToV14NightFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.nightFogDensity <= 0.0f) {
                s.nightFogDensity = 1.0f;
            }
        }
    }

    /**
     * Every biome's density is overwritten with the clamped global value: a global of 7 gives 5.0
     * in every biome, and 0 gives 0.2.
     */
    private static void migrateToV16PerBiomeFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        float global = cfg.fogDensity;
        if (global < 0.2f) {
            global = 0.2f;
        }
        if (global > 5.0f) {
            global = 5.0f;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            s.fogDensity = global;
        }
    }

    /**
     * Runs only when no biome is enabled, in which case all of them are turned on; a config with
     * at least one enabled biome keeps its flags.
     */
    private static void migrateToV18BiomeEnabledFlag(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty()) {
            return;
        }

        boolean hasEnabledBiome = false;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null && s.enabled) {
                hasEnabledBiome = true;
                break;
            }
        }
        if (hasEnabledBiome) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) {
                s.enabled = true;
            }
        }
    }

    /**
     * The day star values start as copies of the existing night values.
     */
    private static void migrateToV19DayStarsSettings(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.stars == null) {
            cfg.stars = new StarsSettings();
            return;
        }

        cfg.stars.dayAmount = cfg.stars.amount;
        cfg.stars.dayBrightness = cfg.stars.brightness;
        cfg.stars.dayTwinkle = cfg.stars.twinkle;
    }

    /**
     * Zero or negative heights become 3.5; positive heights are kept.
     */
    private static void migrateToV20StoryCloudHeight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }

        if (cfg.clouds.storeModeCloudHeight <= 0.0f) {
            cfg.clouds.storeModeCloudHeight = 3.5f;
        }
    }

    /**
     * Overwrites the four horizon blend values whatever the file held.
     */
    private static void migrateToV24SkyBlendTuning(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.fogBlendHorizon = 1.0f;
        cfg.sky.fogBlendHorizonRadius = 1.0f;
        cfg.sky.fogBlendHorizonGradient = 1.0f;
        cfg.sky.fogBlendHorizonShift = 0.0f;
    }

    /**
     * Overwrites the mix strength with 0; with a null clouds section the new defaults are kept
     * instead.
     */
    private static void migrateToV25CloudFogColorMix(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        cfg.clouds.fogColorMixStrength = 0.0f;
    }

    /**
     * Creates the global haze section when missing and sanitizes it.
     */
    private static void migrateToV26HazeLayer(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
    }

    /**
     * The global haze section is the template; each biome without its own haze gets
     * template.copy(), and biomes that already had one keep it. Every non-null biome haze is then
     * sanitized.
     */
    private static void migrateToV27PerBiomeHaze(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        HazeSettings template = cfg.haze == null ? new HazeSettings() : cfg.haze;
        if (cfg.biomes == null) {
            return;
        }
        for (BiomeFogSettings biome : cfg.biomes.values()) {
            if (biome == null) {
                continue;
            }
            if (biome.haze == null) {
                biome.haze = template.copy();
            }
            biome.haze.sanitize();
        }
    }

    /**
     * Creates the comet section when missing and sanitizes it.
     */
    private static void migrateToV28Comets(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
    }

    /**
     * Fills only the windows that are null, with the same start/end pairs resetAllToDefaults uses.
     * Zero or negative texture scales become 1.0 and rotations are wrapped into [0, 360).
     */
    private static void migrateToV29DayCycleWindows(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.fogTime == null) {
            cfg.fogTime = new DayCycleWindow(0, 24_000);
        }
        if (cfg.nightFogTime == null) {
            cfg.nightFogTime = new DayCycleWindow(11_700, 24_000);
        }
        if (cfg.hazeTime == null) {
            cfg.hazeTime = new DayCycleWindow(0, 24_000);
        }
        if (cfg.nightHazeTime == null) {
            cfg.nightHazeTime = new DayCycleWindow(11_700, 23_100);
        }
        if (cfg.skyTime == null) {
            cfg.skyTime = new DayCycleWindow(0, 24_000);
        }
        if (cfg.twilightSunsetTime == null) {
            cfg.twilightSunsetTime = new DayCycleWindow(11_500, 13_600);
        }
        if (cfg.twilightSunriseTime == null) {
            cfg.twilightSunriseTime = new DayCycleWindow(22_750, 1_000);
        }
        if (cfg.violetSunsetTime == null) {
            cfg.violetSunsetTime = new DayCycleWindow(11_000, 15_500);
        }
        if (cfg.violetSunriseTime == null) {
            cfg.violetSunriseTime = new DayCycleWindow(22_000, 24_000);
        }
        if (cfg.sunTextureScale <= 0.0f) {
            cfg.sunTextureScale = 1.0f;
        }
        if (cfg.moonTextureScale <= 0.0f) {
            cfg.moonTextureScale = 1.0f;
        }
        cfg.sunTextureRotation = normalizeDegrees(cfg.sunTextureRotation);
        cfg.moonTextureRotation = normalizeDegrees(cfg.moonTextureRotation);
    }

    /**
     * Example: violetFogColor 0 with a nonzero violetSkyColor takes that sky color. Missing fog
     * windows start as copies of the violet sky windows, so the two windows are separate objects
     * afterwards.
     */
    private static void migrateToV30VioletFog(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.violetFogColor == 0) {
            cfg.violetFogColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x00692C8F;
        }
        if (cfg.violetFogSunsetTime == null) {
            cfg.violetFogSunsetTime = cfg.violetSunsetTime == null ? new DayCycleWindow(11_000, 15_500) : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetFogSunriseTime == null) {
            cfg.violetFogSunriseTime = cfg.violetSunriseTime == null ? new DayCycleWindow(22_000, 24_000) : cfg.violetSunriseTime.copy();
        }
    }

    /**
     * Same pattern as the violet fog step, applied to the haze color and the haze windows.
     */
    private static void migrateToV31VioletHaze(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.violetHazeColor == 0) {
            cfg.violetHazeColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x00692C8F;
        }
        if (cfg.violetHazeSunsetTime == null) {
            cfg.violetHazeSunsetTime = cfg.violetSunsetTime == null ? new DayCycleWindow(11_000, 15_500) : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetHazeSunriseTime == null) {
            cfg.violetHazeSunriseTime = cfg.violetSunriseTime == null ? new DayCycleWindow(22_000, 24_000) : cfg.violetSunriseTime.copy();
        }
    }

    /**
     * computeIfAbsent adds any of the seven ids that are missing, so a plains-only config at
     * version 31 comes out with eight biome entries, which also means save's plains-only guard no
     * longer matches it. The three badlands ids share one color set, and desert with the three
     * savanna ids share another.
     */
    private static void migrateToV32PerBiomeWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        applyLockedWeatherOverride(cfg, "minecraft:desert",
                16042346, 16767350, 16774059,
                15127673, 14462306, 14661995,
                15130249, 14002529);

        applyLockedWeatherOverride(cfg, "minecraft:badlands",
                15837030, 16760950, 16770216,
                15839853, 14326627, 14854759,
                15316850, 15116646);

        applyLockedWeatherOverride(cfg, "minecraft:eroded_badlands",
                15837030, 16760950, 16770216,
                15839853, 14326627, 14854759,
                15316850, 15116646);

        applyLockedWeatherOverride(cfg, "minecraft:wooded_badlands",
                15837030, 16760950, 16770216,
                15839853, 14326627, 14854759,
                15316850, 15116646);

        applyLockedWeatherOverride(cfg, "minecraft:savanna",
                16042346, 16767350, 16774059,
                15127673, 14462306, 14661995,
                15130249, 14002529);

        applyLockedWeatherOverride(cfg, "minecraft:savanna_plateau",
                16042346, 16767350, 16774059,
                15127673, 14462306, 14661995,
                15130249, 14002529);

        applyLockedWeatherOverride(cfg, "minecraft:windswept_savanna",
                16042346, 16767350, 16774059,
                15127673, 14462306, 14661995,
                15130249, 14002529);
    }

    /**
     * Rain and thunder heightMult become 4.0 before sanitize; normalize later forces all three
     * sandstorm states to 4.0 on every call.
     */
    private static void migrateToV33SandstormWeatherSettings(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sandstormWeather == null) {
            cfg.sandstormWeather = new SandstormWeatherSettings();
        }
        if (cfg.sandstormWeather.rain != null) {
            cfg.sandstormWeather.rain.heightMult = 4.0f;
        }
        if (cfg.sandstormWeather.thunder != null) {
            cfg.sandstormWeather.thunder.heightMult = 4.0f;
        }
        cfg.sandstormWeather.sanitize();
    }

    /**
     * The layer height is replaced only when it is exactly 0, so negative values survive; height,
     * opacity, speed, width and length are replaced when zero or negative.
     */
    private static void migrateToV37SecondStoryCloudLayer(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (cfg.clouds.secondStoreModeCloudHeight <= 0.0f) {
            cfg.clouds.secondStoreModeCloudHeight = 3.5f;
        }
        if (cfg.clouds.secondStoreModeCloudLayerHeight == 0.0f) {
            cfg.clouds.secondStoreModeCloudLayerHeight = 24.0f;
        }
        if (cfg.clouds.secondStoreModeCloudOpacity <= 0.0f) {
            cfg.clouds.secondStoreModeCloudOpacity = 1.0f;
        }
        if (cfg.clouds.secondStoreModeCloudSpeed <= 0.0f) {
            cfg.clouds.secondStoreModeCloudSpeed = 1.0f;
        }
        if (cfg.clouds.secondStoreModeCloudWidth <= 0.0f) {
            cfg.clouds.secondStoreModeCloudWidth = 1.0f;
        }
        if (cfg.clouds.secondStoreModeCloudLength <= 0.0f) {
            cfg.clouds.secondStoreModeCloudLength = 1.0f;
        }
    }

    /**
     * Turns both sandstorm features on whatever the file held.
     */
    private static void migrateToV38SandstormFeatureToggles(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sandstormWeather == null) {
            cfg.sandstormWeather = new SandstormWeatherSettings();
        }
        cfg.sandstormWeather.tumbleweedEnabled = true;
        cfg.sandstormWeather.particlesEnabled = true;
    }

    /**
     * Turns the sun texture on whatever the file held.
     */
    private static void migrateToV39SunTextureToggle(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        cfg.sunTextureEnabled = true;
    }

    /**
     * Clears only the weather override; the windswept_hills entry and its other settings stay, and
     * a missing entry is a no-op.
     */
    private static void migrateToV43RemoveWindsweptHillsWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        BiomeFogSettings biome = cfg.biomes.get("minecraft:windswept_hills");
        if (biome == null) {
            return;
        }

        biome.weatherOverride = null;
    }

    /**
     * An existing override object is reused: only the fields assigned below are overwritten, and
     * any other fields it held are kept. The biome entry is created when absent, and the override
     * is sanitized at the end.
     */
    private static void applyLockedWeatherOverride(FogConfig cfg,
                                                   String biomeId,
                                                   int rainFogColor,
                                                   int rainSkyColor,
                                                   int rainCloudColor,
                                                   int rainHazeColor,
                                                   int thunderFogColor,
                                                   int thunderSkyColor,
                                                   int thunderCloudColor,
                                                   int thunderHazeColor) {
        BiomeFogSettings biome = cfg.biomes.computeIfAbsent(biomeId, BiomeFogSettings::fromBiomeId);
        if (biome.weatherOverride == null) {
            biome.weatherOverride = new WeatherSettings();
        }

        WeatherSettings weather = biome.weatherOverride;
        weather.rainFogColor = rainFogColor;
        weather.rainSkyColor = rainSkyColor;
        weather.rainCloudColor = rainCloudColor;
        weather.rainHazeColor = rainHazeColor;

        weather.thunderFogColor = thunderFogColor;
        weather.thunderSkyColor = thunderSkyColor;
        weather.thunderCloudColor = thunderCloudColor;
        weather.thunderHazeColor = thunderHazeColor;

        weather.fogNightColorDarkening = 0.0f;
        weather.hazeNightColorDarkening = 0.0f;
        weather.cloudNightColorDarkening = 0.0f;

        weather.rain.fog = 0.0f;
        weather.rain.sky = 0.0f;
        weather.rain.clouds = 0.0f;
        weather.rain.haze = 0.0f;
        weather.rain.fogStart = 50.0f;
        weather.rain.fogEnd = 150.0f;

        weather.thunder.fog = 0.0f;
        weather.thunder.sky = 0.0f;
        weather.thunder.clouds = 0.0f;
        weather.thunder.haze = 0.0f;
        weather.thunder.fogStart = 40.0f;
        weather.thunder.fogEnd = 90.0f;

        weather.sanitize();
    }

    /**
     * Clamps both taus into [0.05, 2]: 0.01 becomes 0.05 and 3 becomes 2.
     */
    private static void sanitizeAdvanced(FogConfig cfg) {
        if (cfg.transitionColorTau < 0.05f) {
            cfg.transitionColorTau = 0.05f;
        }
        if (cfg.transitionColorTau > 2.0f) {
            cfg.transitionColorTau = 2.0f;
        }
        if (cfg.transitionDistanceTau < 0.05f) {
            cfg.transitionDistanceTau = 0.05f;
        }
        if (cfg.transitionDistanceTau > 2.0f) {
            cfg.transitionDistanceTau = 2.0f;
        }
    }

    /**
     * Both arguments must be non-null. The day-cycle windows, sandstormWeather and windStreaks go
     * through copy(), while sky, haze, clouds, stars, comets, weather, savedColors, selectedBiomes
     * and biomes are assigned by reference, so after the call target and source share those
     * objects. Callers normalize target afterwards, which fills any null section.
     */
    public static void copyInto(FogConfig target, FogConfig source) {
        target.version = source.version;
        target.sodiumFogOcclusionAutoDisabled = source.sodiumFogOcclusionAutoDisabled;
        target.sodiumCloudDistanceAutoSet = source.sodiumCloudDistanceAutoSet;
        target.masterEnabled = source.masterEnabled;
        target.disableTwilightRing = source.disableTwilightRing;
        target.removeSkyInVoid = source.removeSkyInVoid;
        target.twilightColor = source.twilightColor;
        target.twilightFogColor = source.twilightFogColor;
        target.twilightHazeColor = source.twilightHazeColor;
        target.twilightSkyColor = source.twilightSkyColor;
        target.nightSkyColor = source.nightSkyColor;
        target.twilightCloudColor = source.twilightCloudColor;
        target.nightCloudColor = source.nightCloudColor;
        target.violetSkyColor = source.violetSkyColor;
        target.violetFogColor = source.violetFogColor;
        target.violetHazeColor = source.violetHazeColor;
        target.sunTextureScale = source.sunTextureScale;
        target.moonTextureScale = source.moonTextureScale;
        target.sunTextureRotation = source.sunTextureRotation;
        target.moonTextureRotation = source.moonTextureRotation;
        target.sunTextureEnabled = source.sunTextureEnabled;
        target.sunsetFogEnabled = source.sunsetFogEnabled;
        target.fogTime = source.fogTime == null ? null : source.fogTime.copy();
        target.nightFogTime = source.nightFogTime == null ? null : source.nightFogTime.copy();
        target.hazeTime = source.hazeTime == null ? null : source.hazeTime.copy();
        target.nightHazeTime = source.nightHazeTime == null ? null : source.nightHazeTime.copy();
        target.skyTime = source.skyTime == null ? null : source.skyTime.copy();
        target.twilightSunsetTime = source.twilightSunsetTime == null ? null : source.twilightSunsetTime.copy();
        target.twilightSunriseTime = source.twilightSunriseTime == null ? null : source.twilightSunriseTime.copy();
        target.twilightCloudSunsetTime = source.twilightCloudSunsetTime == null ? null : source.twilightCloudSunsetTime.copy();
        target.twilightCloudSunriseTime = source.twilightCloudSunriseTime == null ? null : source.twilightCloudSunriseTime.copy();
        target.violetSunsetTime = source.violetSunsetTime == null ? null : source.violetSunsetTime.copy();
        target.violetSunriseTime = source.violetSunriseTime == null ? null : source.violetSunriseTime.copy();
        target.violetFogSunsetTime = source.violetFogSunsetTime == null ? null : source.violetFogSunsetTime.copy();
        target.violetFogSunriseTime = source.violetFogSunriseTime == null ? null : source.violetFogSunriseTime.copy();
        target.violetHazeSunsetTime = source.violetHazeSunsetTime == null ? null : source.violetHazeSunsetTime.copy();
        target.violetHazeSunriseTime = source.violetHazeSunriseTime == null ? null : source.violetHazeSunriseTime.copy();
        target.fogDensity = source.fogDensity;
        target.transitionColorTau = source.transitionColorTau;
        target.transitionDistanceTau = source.transitionDistanceTau;
        target.debugBiomeOnly = source.debugBiomeOnly;
        target.resourcePackPromptSeenFingerprint = source.resourcePackPromptSeenFingerprint;

        target.sky = source.sky;

        target.haze = source.haze;

        target.clouds = source.clouds;
        target.stars = source.stars;
        target.comets = source.comets;
        target.weather = source.weather;
        target.sandstormWeather = source.sandstormWeather == null ? null : source.sandstormWeather.copy();
        target.windStreaks = source.windStreaks == null ? null : source.windStreaks.copy();
        target.savedColors = source.savedColors;
        target.selectedBiomes = source.selectedBiomes;
        target.biomes = source.biomes;
    }

    /**
     * Shape of the bundled index JSON: a top-level presets array of definitions.
     */
    private static final class BundledPresetIndex {
        private List<BundledPresetDefinition> presets;
    }

    /**
     * One bundled preset: id and name are optional and fall back in listBundledPresets, while
     * resource is the classpath file and entries without it are skipped.
     */
    private static final class BundledPresetDefinition {
        private String id;
        private String name;
        private String resource;
    }

    /**
     * Which fields are set depends on kind: DEFAULT uses resourcePath as a classpath location with
     * null author and path, RESOURCEPACK uses the full identifier for both id and resourcePath,
     * and LOCAL sets path with a null resourcePath.
     */
    public record PresetEntry(PresetKind kind, String id, String displayName, String author, String resourcePath, Path path) {
        /**
         * True only for entries from the bundled index.
         */
        public boolean isBundled() {
            return kind == PresetKind.DEFAULT;
        }
    }

    /**
     * Chooses the loader in applyPresetAndReload: DEFAULT reads the classpath, RESOURCEPACK reads
     * the resource manager, and LOCAL reads a file in the presets folder.
     */
    public enum PresetKind {
        DEFAULT,
        RESOURCEPACK,
        LOCAL
    }

    /**
     * Fields hold null when the JSON key was missing, blank or not a primitive, or when the
     * resource could not be read.
     */
    private static final class PresetMetadata {
        private final String name;
        private final String author;

        private PresetMetadata(String name, String author) {
            this.name = name;
            this.author = author;
        }
    }
}
