/*
 * Reads, upgrades, checks and writes a JSON fog and sky settings file in the loader's config
 * directory, and manages a preset library beside it. Every config that is loaded, imported, reset
 * or saved passes through normalize, which runs each version-gated migration once, stamps version
 * 54, then clamps values and fills null sections. Presets come from a classpath index, from
 * resource packs in the atmospherics namespace, and from JSON files in a local presets folder.
 * Applying a preset writes the main file first, then copies the result into the caller's live
 * config through copyInto. Nothing is cached here; only the file paths are shared.
 */
package com.briletro.atmospherics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/**
 * All members are static and the private constructor blocks instances, so callers own the live
 * FogConfig and pass it into each call.
 */
public final class FogConfigManager {
    /**
     * One pretty-printing Gson instance serves every read and write; Gson instances are
     * thread-safe, so sharing it needs no locking.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both classpath paths start with a slash, so getResourceAsStream resolves them from the
     * classpath root rather than from this class's package.
     */
    private static final String SOURCE_PRESET_RESOURCE = "/assets/atmospherics/presets/source_biome_fog.json";
    private static final String BUNDLED_PRESETS_RESOURCE = "/assets/atmospherics/presets/bundled_presets.json";
    /**
     * Folder searched by listResources in every namespace; the filter in listResourcePackPresets
     * then keeps only atmospherics identifiers ending in .json.
     */
    private static final String RESOURCE_PACK_PRESET_PREFIX = "preset";

    /**
     * Resolved once when the class loads, so the loader must already be running before any method
     * here is called.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("ambientfog");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("biome_fog.json");
    private static final Path PRESETS_DIR = CONFIG_DIR.resolve("presets");
    /**
     * Extra top-level key written only into local preset files; Gson ignores it when binding
     * FogConfig, and readLocalPresetAuthor reads it back.
     */
    private static final String LOCAL_PRESET_AUTHOR_KEY = "presetAuthor";

    private FogConfigManager() {
    }

    /**
     * Returns a normalized config in every case: a new one on first run, the parsed file when
     * readable, or plain defaults when anything fails.
     */
    public static FogConfig loadOrCreate() {
        try {
            ensureParent();
            // First run: the bundled source preset, or plain defaults if it is missing, is
            // normalized and written so later loads find a file.
            if (!Files.exists(CONFIG_PATH)) {
                FogConfig created = createInitialConfig();
                normalize(created);
                save(created);
                return created;
            }
            try (Reader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                JsonElement document = JsonParser.parseReader(r);
                // Strips eight glow keys from the clouds object before binding; the flag records
                // whether any were present so the cleaned file can be written back.
                boolean removedGlowOptions = removeCelestialGlowOptions(document);
                FogConfig loaded = GSON.fromJson(document, FogConfig.class);
                // Gson yields null for an empty file or a JSON null document; defaults then stand
                // in, and normalize adds the plains entry if needed.
                if (loaded == null) {
                    loaded = createDefault();
                }
                // Migration happens in memory only; the upgraded values reach disk here only when
                // glow keys were removed, otherwise at the next save.
                normalize(loaded);
                if (removedGlowOptions) {
                    save(loaded);
                }
                return loaded;
            }
        } catch (Exception ignored) {
            // Keeps a copy of an unreadable file so the next save does not lose the user's values.
            try {
                if (Files.exists(CONFIG_PATH)) {
                    Files.copy(CONFIG_PATH, CONFIG_PATH.resolveSibling("biome_fog.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignoredCopy) {
            }
            // The fallback is not written, so the unreadable file stays on disk until the next
            // save replaces it.
            FogConfig fallback = createDefault();
            normalize(fallback);
            return fallback;
        }
    }

    /**
     * Any write failure is swallowed, so callers get no signal; importFileAndReload and the preset
     * importers call writeConfig directly to see it.
     */
    public static void save(FogConfig config) {
        try {
            writeConfig(config);
        } catch (IOException ignored) {
        }
    }

    /**
     * Normalizes the passed object in place before writing, so the caller's config is migrated and
     * clamped as a side effect.
     */
    private static void writeConfig(FogConfig config) throws IOException {
        normalize(config);
        ensureParent();
        try (Writer w = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(config, w);
        }
    }

    /**
     * Silently does nothing for a null argument; otherwise creates missing parent folders and
     * overwrites the target.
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
     * Returns null for a null path or an empty document; malformed JSON or a read failure is
     * thrown to the caller.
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
     * normalize guarantees a non-null map with at least one entry, so the list is never empty; ids
     * sort as plain strings, "minecraft:plains" before "minecraft:taiga".
     */
    public static List<String> sortedBiomeIds(FogConfig config) {
        normalize(config);
        return config.biomes.keySet().stream().sorted(Comparator.naturalOrder()).toList();
    }

    public static void ensureBiome(FogConfig config, String biomeId) {
        normalize(config);
        // An existing entry is kept untouched; only a missing id gets fresh settings.
        config.biomes.computeIfAbsent(biomeId, x -> new BiomeFogSettings());
    }

    /**
     * Fields not assigned here, such as the air haze values, backHaze and selectedBiomes, keep
     * whatever the object already held.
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
        config.twilightColor = 0xFB9845;
        config.twilightFogColor = 0xFF9B00;
        config.twilightHazeColor = 0xFF9B00;
        config.twilightSkyColor = -9402664;
        config.twilightCloudColor = 0xBF887E;
        config.violetSkyColor = 0x692C8F;
        config.violetFogColor = 0x692C8F;
        config.violetHazeColor = 0x692C8F;

        // Each window holds a start and end on the 24000 day cycle; the sunrise pairs such as
        // 22750 to 1000 start after they end, crossing the day boundary.
        config.fogTime = new DayCycleWindow(0, 24000);
        config.nightFogTime = new DayCycleWindow(11700, 24000);
        config.hazeTime = new DayCycleWindow(0, 24000);
        config.nightHazeTime = new DayCycleWindow(11700, 23100);
        config.skyTime = new DayCycleWindow(0, 24000);
        config.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        config.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        config.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        config.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        config.violetSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetSunriseTime = new DayCycleWindow(22000, 24000);
        config.violetFogSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetFogSunriseTime = new DayCycleWindow(22000, 24000);
        config.violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetHazeSunriseTime = new DayCycleWindow(22000, 24000);
        config.sunTextureScale = 1.0f;
        config.moonTextureScale = 1.0f;
        config.sunTextureRotation = 0.0f;
        config.moonTextureRotation = 0.0f;
        config.fogDensity = 1.0f;
        config.transitionColorTau = 2.0f;
        config.transitionDistanceTau = 2.0f;
        config.debugBiomeOnly = false;
        config.resourcePackPromptSeenFingerprint = "";

        // Each section gets a new object with its own constructor defaults, dropping all earlier
        // section values.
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
        // Stamping 45 makes the normalize call below run every step from V45 onward on these
        // values; for example V49 sets global fog distances to 2 and 150, and V50, seeing exactly
        // that pair, moves them to 100 and 700.
        config.version = 45;

        normalize(config);
    }

    public static void resetFileToDefaultsAndReload(FogConfig config) {
        // The file is overwritten even when config is null; a live config then receives the fresh
        // values, sharing the fresh section objects since nothing else holds them.
        FogConfig fresh = new FogConfig();
        resetAllToDefaults(fresh);
        save(fresh);

        if (config == null) {
            return;
        }

        copyInto(config, fresh);
        normalize(config);
    }

    public static void resetFileToSourcePresetAndReload(FogConfig config) {
        // Falls back to the plain reset defaults when the bundled source preset cannot be read.
        FogConfig fresh = sourcePresetSnapshot();
        save(fresh);

        if (config == null) {
            return;
        }

        copyInto(config, fresh);
        normalize(config);
    }

    private static boolean removeCelestialGlowOptions(JsonElement document) {
        // A non-object root or a missing or non-object clouds value returns false, so loadOrCreate
        // does not rewrite the file.
        if (document == null || !document.isJsonObject()) {
            return false;
        }

        JsonObject root = document.getAsJsonObject();
        if (!root.has("clouds") || !root.get("clouds").isJsonObject()) {
            return false;
        }

        JsonObject clouds = root.getAsJsonObject("clouds");
        String[] keys = {
                "sunGlowStrength",
                "moonGlowStrength",
                "sunGlowRadius",
                "moonGlowRadius",
                "sunGlowColor",
                "moonGlowColor",
                "celestialGlowFalloff",
                "moonGlowStartTime"
        };

        boolean removed = false;
        for (String key : keys) {
            // The compound OR evaluates the remove call every time, so every listed key is
            // stripped even after one was found.
            removed |= clouds.remove(key) != null;
        }
        return removed;
    }

    /**
     * Used both for first-run content and for resets; either way the result is already normalized.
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
     * Writes the imported config to the main file first, then copies it into target. Returns false
     * when the file is empty or unreadable, or the main file cannot be written.
     */
    public static boolean importFileAndReload(FogConfig target, Path sourcePath) {
        try {
            FogConfig imported = importFromPath(sourcePath);
            if (imported == null) {
                return false;
            }
            // writeConfig runs before the copy, so when the write throws, the catch below returns
            // false and target keeps its old values.
            writeConfig(imported);
            if (target != null) {
                copyInto(target, imported);
                normalize(target);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Where a preset comes from: DEFAULT entries come from the classpath index, RESOURCEPACK from
     * resource packs, LOCAL from files in the presets folder.
     */
    public enum PresetKind {
        DEFAULT,
        RESOURCEPACK,
        LOCAL
    }

    /**
     * resourcePath is set for DEFAULT and RESOURCEPACK entries and path for LOCAL ones;
     * applyPresetAndReload reads whichever matches kind, and author stays null for bundled
     * entries.
     */
    public record PresetEntry(PresetKind kind, String id, String displayName, String author, String resourcePath, Path path) {
        public boolean isBundled() {
            return kind == PresetKind.DEFAULT;
        }
    }

    /**
     * Gson binds the bundled index into this; its presets list holds one definition per array
     * element, and any field may be null when the JSON omits it.
     */
    private static final class BundledPresetIndex {
        private List<BundledPresetDefinition> presets;
    }

    private static final class BundledPresetDefinition {
        private String id;
        private String name;
        private String resource;
    }

    /**
     * Name and author read from a resource pack preset; either is null when absent, blank or
     * unreadable.
     */
    private static final class PresetMetadata {
        private final String name;
        private final String author;

        private PresetMetadata(String name, String author) {
            this.name = name;
            this.author = author;
        }
    }

    /**
     * Concatenates bundled, then resource pack, then local entries; each source fails on its own
     * to an empty list without hiding the others.
     */
    public static List<PresetEntry> listLibraryPresets() {
        List<PresetEntry> bundled = listBundledPresets();
        List<PresetEntry> resourcePack = listResourcePackPresets();
        List<PresetEntry> local = listLocalPresets();
        return Stream.concat(Stream.concat(bundled.stream(), resourcePack.stream()), local.stream()).toList();
    }

    public static List<PresetEntry> listLocalPresets() {
        try {
            // Creates the folder first so listing a missing directory does not throw on a first
            // run.
            ensurePresetDir();
            try (Stream<Path> stream = Files.list(PRESETS_DIR)) {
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
                                path
                        ))
                        .toList();
            }
        } catch (IOException ignored) {
            // Any listing failure yields an empty list instead of an exception.
            return List.of();
        }
    }

    public static List<PresetEntry> listBundledPresets() {
        BundledPresetIndex index = loadBundledPresetIndex();
        if (index == null || index.presets == null) {
            return List.of();
        }

        // Null definitions and those without a resource are dropped; a blank id falls back to the
        // resource path, and a blank name to that path with .json removed and underscores turned
        // into spaces.
        return index.presets.stream()
                .filter(Objects::nonNull)
                .filter(def -> def.resource != null && !def.resource.isBlank())
                .map(def -> new PresetEntry(
                        PresetKind.DEFAULT,
                        def.id == null || def.id.isBlank() ? def.resource : def.id,
                        def.name == null || def.name.isBlank() ? displayNameFromFile(def.resource) : def.name,
                        null,
                        def.resource,
                        null
                ))
                .toList();
    }

    public static List<PresetEntry> listResourcePackPresets() {
        // The client or its resource manager can be absent, for example early in start-up, so both
        // are checked before listing.
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return List.of();
        }

        ResourceManager manager = client.getResourceManager();
        if (manager == null) {
            return List.of();
        }

        try {
            Map<Identifier, Resource> found = manager.listResources(
                    RESOURCE_PACK_PRESET_PREFIX,
                    id -> "atmospherics".equals(id.getNamespace()) && id.getPath().toLowerCase(Locale.ROOT).endsWith(".json")
            );

            // Sorting by identifier string gives a stable order, since the map returned by
            // listResources has no order of its own.
            return found.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)))
                    .map(entry -> {
                        Identifier id = entry.getKey();
                        Resource resource = entry.getValue();
                        PresetMetadata metadata = readPresetMetadata(resource);
                        // Keeps only the text after the last slash: "preset/sub/misty_fog.json"
                        // becomes "misty_fog.json"; a path ending in a slash is kept whole.
                        String fileName = id.getPath();
                        int slash = fileName.lastIndexOf('/');
                        if (slash >= 0 && slash + 1 < fileName.length()) {
                            fileName = fileName.substring(slash + 1);
                        }

                        // Name order is presetName, then name, then the file name made readable;
                        // author order is presetAuthor, then the source pack id, then "Resource
                        // Pack".
                        String displayName = metadata.name != null && !metadata.name.isBlank()
                                ? metadata.name
                                : displayNameFromFile(fileName);
                        String author = metadata.author != null && !metadata.author.isBlank()
                                ? metadata.author
                                : packDisplayName(resource.sourcePackId());

                        // The identifier string serves as both id and resourcePath, and
                        // loadResourcePackPreset parses it back when the preset is applied.
                        return new PresetEntry(PresetKind.RESOURCEPACK, id.toString(), displayName, author, id.toString(), null);
                    })
                    .toList();
        } catch (Exception ignored) {
            // A failure anywhere, including reading one pack's metadata outside its own catch,
            // drops the whole resource pack list.
            return List.of();
        }
    }

    public static Path saveAsLocalPreset(FogConfig config, String presetName) throws IOException {
        return saveAsLocalPreset(config, presetName, null);
    }

    /**
     * Returns null without writing for a null config or a name that cleans to blank; an existing
     * preset with the same cleaned name is overwritten.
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
        // Writes a JSON tree rather than the config object so the author key can sit beside the
        // config fields.
        exportPresetToPath(config, target, presetAuthor);
        return target;
    }

    /**
     * Copies the source bytes unchanged, with no parsing or normalizing, so an invalid file is
     * kept as is and only fails when applied.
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
     * Returns true only when the preset file itself was deleted; its .jpg preview is removed too,
     * even if the preset was already gone.
     */
    public static boolean deleteLocalPreset(Path presetPath) {
        if (presetPath == null) {
            return false;
        }

        try {
            // Both paths are made absolute and normalized so that ".." segments cannot step out of
            // the presets folder before the component-wise startsWith test.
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
     * Returns null for a null path, a name that cleans to blank, or a path outside the presets
     * folder; move failures are thrown to the caller.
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

        // Checked again after resolving, so the new name must also land inside the presets folder.
        Path target = normalizedDir.resolve(safeName + ".json").normalize();
        if (!target.startsWith(normalizedDir)) {
            return null;
        }

        // REPLACE_EXISTING lets the rename overwrite a preset that already uses the new name;
        // moving a file onto itself has no effect.
        Files.move(normalizedPath, target, StandardCopyOption.REPLACE_EXISTING);
        Path oldPreview = getLocalPresetPreviewPath(normalizedPath);
        Path newPreview = getLocalPresetPreviewPath(target);
        // The preview follows the preset only when one exists, keeping the pair matched by file
        // stem.
        if (Files.exists(oldPreview)) {
            Files.move(oldPreview, newPreview, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /**
     * The folder may not exist yet; it is created only by the methods that list or write presets.
     */
    public static Path getPresetsDir() {
        return PRESETS_DIR;
    }

    public static Path getLocalPresetPreviewPath(Path presetPath) {
        if (presetPath == null) {
            return null;
        }

        Path fileName = presetPath.getFileName();
        if (fileName == null) {
            return null;
        }

        String name = fileName.toString();
        // The extension test ignores case, so "Misty.JSON" maps to "Misty.jpg"; a name without
        // .json keeps its full name, "notes" giving "notes.jpg".
        String stem = name.toLowerCase(Locale.ROOT).endsWith(".json")
                ? name.substring(0, name.length() - 5)
                : name;
        Path parent = presetPath.getParent();
        // A bare file name with no parent resolves inside the presets folder.
        return (parent == null ? PRESETS_DIR : parent).resolve(stem + ".jpg");
    }

    public static boolean applyPresetAndReload(FogConfig target, PresetEntry preset) {
        if (preset == null) {
            return false;
        }

        // Every branch writes the main file first and then copies the preset into target,
        // returning false when loading or writing fails.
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
     * A blank author adds no key; a non-blank one is trimmed first, so " Alex " is stored as
     * "Alex".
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
     * Constructor defaults plus one plains entry, matching what normalize would add to an empty
     * map.
     */
    private static FogConfig createDefault() {
        FogConfig cfg = new FogConfig();
        cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        return cfg;
    }

    /**
     * The bundled source preset is returned unnormalized; loadOrCreate normalizes it before
     * saving.
     */
    private static FogConfig createInitialConfig() {
        FogConfig preset = loadBundledSourcePreset();
        if (preset != null) {
            return preset;
        }
        return createDefault();
    }

    private static FogConfig loadBundledSourcePreset() {
        return loadBundledPreset(SOURCE_PRESET_RESOURCE);
    }

    /**
     * Any read or parse failure, or a missing resource, returns null; callers normalize the result
     * themselves.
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
     * Null when the index is missing or unparsable, which listBundledPresets turns into an empty
     * list.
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

    private static boolean importBundledPresetAndReload(FogConfig target, String resourcePath) {
        FogConfig imported = loadBundledPreset(resourcePath);
        if (imported == null) {
            return false;
        }
        // writeConfig normalizes again, but with the version already at 54 only the clamping and
        // null filling repeat, leaving values unchanged.
        normalize(imported);
        try {
            writeConfig(imported);
        } catch (IOException ignored) {
            return false;
        }

        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }

        return true;
    }

    private static boolean importResourcePackPresetAndReload(FogConfig target, String identifierString) {
        FogConfig imported = loadResourcePackPreset(identifierString);
        if (imported == null) {
            return false;
        }
        normalize(imported);
        try {
            writeConfig(imported);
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
     * Null for a blank id, a missing client or resource manager, an id Identifier.parse rejects, a
     * missing resource, or unreadable JSON.
     */
    private static FogConfig loadResourcePackPreset(String identifierString) {
        if (identifierString == null || identifierString.isBlank()) {
            return null;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return null;
        }

        Identifier id;
        try {
            // Identifier.parse throws on characters identifiers do not allow, so the id string is
            // checked here before any lookup.
            id = Identifier.parse(identifierString);
        } catch (Exception ignored) {
            return null;
        }

        try {
            Resource resource = client.getResourceManager().getResource(id).orElse(null);
            if (resource == null) {
                return null;
            }

            // resource.open supplies a fresh stream each time; closing the reader closes it too.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * presetName wins over name; the author comes only from presetAuthor, and any failure returns
     * an all-null result instead of throwing.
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

    private static String readStringField(JsonObject object, String key) {
        if (object == null || key == null || key.isBlank() || !object.has(key)) {
            return null;
        }

        JsonElement value = object.get(key);
        // Numbers and booleans are primitives too, so a value of 42 is returned as "42"; objects,
        // arrays and JSON null give null.
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }

        String str = value.getAsString();
        // Blank text becomes null so callers fall back to their defaults; other text is trimmed.
        return str == null || str.isBlank() ? null : str.trim();
    }

    private static String packDisplayName(String packId) {
        if (packId == null || packId.isBlank()) {
            return "Resource Pack";
        }
        return packId;
    }

    /**
     * A null name becomes the empty string, which every caller treats as a refusal.
     */
    private static String sanitizePresetName(String presetName) {
        if (presetName == null) {
            return "";
        }

        // Replaces path separators and the other listed characters with underscores and squeezes
        // whitespace runs to one space: "  Misty: Dawn.. " becomes "Misty_ Dawn".
        String sanitized = presetName.trim().replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ");
        // Trailing dots are stripped one at a time with a trim after each, so ". ." ends empty and
        // the save is refused.
        while (sanitized.endsWith(".")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    /**
     * A null or blank name gives "Unnamed"; "misty_morning.json" becomes "misty morning".
     */
    private static String displayNameFromFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "Unnamed";
        }

        // This suffix test is case-sensitive, unlike the listing filter, so "Fog.JSON" keeps its
        // extension in the label.
        String name = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
        return name.replace('_', ' ');
    }

    /**
     * Reads the whole file only to pick out the author key; any failure or non-object root yields
     * null.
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
     * Non-finite input gives 0; Java's remainder keeps the sign, so -30 is lifted to 330, and 725
     * reduces to 5.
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
     * Mutates cfg in place and expects it non-null; the migration chain runs first, then clamping
     * and null filling, so a migration may leave a value that the later sanitize steps correct.
     */
    private static void normalize(FogConfig cfg) {
        // Each step runs only when the stored version is below its threshold, in ascending order;
        // a file at version 8 runs every step from V8 on, and after the stamp below no step runs
        // again.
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
            // The cloud night steps chain: a version 8 file with nightDarkening 0.65 moves to 0.82
            // at V10, then to 0.95 at V11, all in one call.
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
        if (cfg.version < 36) {
            migrateToV36SofterNightVisuals(cfg);
        }
        if (cfg.version < 37) {
            migrateToV37SecondStoryCloudLayer(cfg);
        }
        if (cfg.version < 38) {
            migrateToV38SandstormFeatureToggles(cfg);
        }
        if (cfg.version < 39) {
            migrateToV39EnableDefaultNightSky(cfg);
        }
        if (cfg.version < 40) {
            migrateToV40RestoreFullNightSkyDarkening(cfg);
        }
        // These two inline steps reset colours outright instead of testing for old default values.
        if (cfg.version < 42) {
            cfg.twilightCloudColor = 0xBF887E;
        }
        if (cfg.version < 44) {
            cfg.nightSkyColor = 0;
            cfg.nightCloudColor = 0x080819;
        }
        // Filled here because the V45 to V48 steps run after this point; the later pass repeats
        // the check for configs that skip this branch.
        if (cfg.twilightCloudSunsetTime == null) {
            cfg.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        }
        cfg.twilightCloudSunsetTime.sanitize();
        if (cfg.twilightCloudSunriseTime == null) {
            cfg.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        }
        cfg.twilightCloudSunriseTime.sanitize();
        if (cfg.version < 45) {
            migrateToV45RemoveWindsweptHillsWeatherOverride(cfg);
        }
        if (cfg.version < 46) {
            migrateToV46ExtendHazeBelowWorld(cfg);
        }
        if (cfg.version < 47) {
            // With version below 47 both steps run: a zenith of 0.4 goes to 400 and back to 0.4,
            // and 5 goes to 1000 then 1; a file stamped 47 runs only the second, turning 400 into
            // 0.4.
            migrateToV47ZenithStrengthScale(cfg);
        }
        if (cfg.version < 48) {
            migrateToV48RestoreZenithStrengthScale(cfg);
        }
        // Global fog is switched off with fixed distances, and the V50 step below then rewrites
        // exactly that pair, so a version 48 file ends with 100 and 700.
        if (cfg.version < 49) {
            cfg.globalFogEnabled = false;
            cfg.globalFogStartDistance = 2.0f;
            cfg.globalFogEndDistance = 150.0f;
        }
        if (cfg.version < 50 && cfg.globalFogStartDistance == 2.0f && cfg.globalFogEndDistance == 150.0f) {
            cfg.globalFogStartDistance = 100.0f;
            cfg.globalFogEndDistance = 700.0f;
        }
        // Only pairs exactly equal to the listed old values are replaced, so a biome tuned by hand
        // to any other distances keeps them.
        if (cfg.version < 51 && cfg.biomes != null) {
            for (BiomeFogSettings biome : cfg.biomes.values()) {
                if (biome == null) {
                    continue;
                }
                if (biome.startDistance == 2.0f && biome.endDistance == 150.0f) {
                    biome.startDistance = 15.0f;
                    biome.endDistance = 350.0f;
                }
                if (biome.nightStartDistance == 2.0f && biome.nightEndDistance == 120.0f) {
                    biome.nightStartDistance = 15.0f;
                    biome.nightEndDistance = 350.0f;
                }
            }
        }
        if (cfg.version < 52 && cfg.biomes != null) {
            for (BiomeFogSettings biome : cfg.biomes.values()) {
                if (biome == null || biome.backHaze == null) {
                    continue;
                }
                HazeSettings backHaze = biome.backHaze;
                // All four haze values must match before the day or night group is replaced;
                // radius is tested but left as it was.
                if (backHaze.strength == 0.8f
                        && backHaze.middleY == -5.0f
                        && backHaze.topY == 9.0f
                        && backHaze.radius == 80.0f) {
                    backHaze.strength = 100.0f;
                    backHaze.middleY = -10.0f;
                    backHaze.topY = 20.0f;
                }
                if (backHaze.nightStrength == 0.8f
                        && backHaze.nightMiddleY == -5.0f
                        && backHaze.nightTopY == 9.0f
                        && backHaze.nightRadius == 80.0f) {
                    backHaze.nightStrength = 100.0f;
                    backHaze.nightMiddleY = -10.0f;
                    backHaze.nightTopY = 20.0f;
                }
            }
        }
        if (cfg.version < 53 && cfg.biomes != null) {
            for (BiomeFogSettings biome : cfg.biomes.values()) {
                if (biome != null && biome.nightFogColor == 0x3A4D66) {
                    biome.nightFogColor = 0x06111E;
                }
            }
        }
        // Applies the same exact-value night haze replacements to the global haze and to every
        // biome's own haze object.
        if (cfg.version < 54) {
            if (cfg.clouds != null && cfg.clouds.celestialGlowStrength == 0.7f) {
                cfg.clouds.celestialGlowStrength = 0.5f;
            }
            migrateNightHazeDefaults(cfg.haze);
            if (cfg.biomes != null) {
                for (BiomeFogSettings biome : cfg.biomes.values()) {
                    if (biome != null) {
                        migrateNightHazeDefaults(biome.haze);
                    }
                }
            }
        }
        // Stamped before clamping, so a re-run of normalize on the same object repeats only the
        // checks below.
        cfg.version = 54;

        // Start is clamped to -100..256 and end kept at least one above it, up to 1000: start 300
        // and end 100 give 256 and 257.
        cfg.globalFogStartDistance = Mth.clamp(cfg.globalFogStartDistance, -100.0f, 256.0f);
        cfg.globalFogEndDistance = Mth.clamp(Math.max(cfg.globalFogStartDistance + 1.0f, cfg.globalFogEndDistance), cfg.globalFogStartDistance + 1.0f, 1000.0f);

        if (cfg.resourcePackPromptSeenFingerprint == null) {
            cfg.resourcePackPromptSeenFingerprint = "";
        }

        // Global fog density is held to 0.2..5, the same range the V16 step copied into each
        // biome.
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
        if (cfg.backHaze == null) {
            cfg.backHaze = new HazeSettings();
        }
        cfg.backHaze.sanitize();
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
        // Forced after sanitize, so every sandstorm weather state ends with a height multiplier of
        // 4 whatever the file held.
        cfg.sandstormWeather.clear.heightMult = 4.0f;
        cfg.sandstormWeather.rain.heightMult = 4.0f;
        cfg.sandstormWeather.thunder.heightMult = 4.0f;
        if (cfg.windStreaks == null) {
            cfg.windStreaks = new WindStreakSettings();
        }
        cfg.windStreaks.sanitize();

        // Every window is filled with its default when null and then sanitized; the fill values
        // match those in resetAllToDefaults.
        if (cfg.savedColors == null) {
            cfg.savedColors = new ArrayList<>();
        }
        if (cfg.fogTime == null) {
            cfg.fogTime = new DayCycleWindow(0, 24000);
        }
        cfg.fogTime.sanitize();
        if (cfg.nightFogTime == null) {
            cfg.nightFogTime = new DayCycleWindow(11700, 24000);
        }
        cfg.nightFogTime.sanitize();
        if (cfg.hazeTime == null) {
            cfg.hazeTime = new DayCycleWindow(0, 24000);
        }
        cfg.hazeTime.sanitize();
        if (cfg.nightHazeTime == null) {
            cfg.nightHazeTime = new DayCycleWindow(11700, 23100);
        }
        cfg.nightHazeTime.sanitize();
        if (cfg.skyTime == null) {
            cfg.skyTime = new DayCycleWindow(0, 24000);
        }
        cfg.skyTime.sanitize();
        if (cfg.twilightSunsetTime == null) {
            cfg.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        }
        cfg.twilightSunsetTime.sanitize();
        if (cfg.twilightSunriseTime == null) {
            cfg.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        }
        cfg.twilightSunriseTime.sanitize();
        if (cfg.twilightCloudSunsetTime == null) {
            cfg.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        }
        cfg.twilightCloudSunsetTime.sanitize();
        if (cfg.twilightCloudSunriseTime == null) {
            cfg.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        }
        cfg.twilightCloudSunriseTime.sanitize();
        if (cfg.violetSunsetTime == null) {
            cfg.violetSunsetTime = new DayCycleWindow(11000, 15500);
        }
        cfg.violetSunsetTime.sanitize();
        if (cfg.violetSunriseTime == null) {
            cfg.violetSunriseTime = new DayCycleWindow(22000, 24000);
        }
        cfg.violetSunriseTime.sanitize();
        if (cfg.violetFogSunsetTime == null) {
            cfg.violetFogSunsetTime = new DayCycleWindow(11000, 15500);
        }
        cfg.violetFogSunsetTime.sanitize();
        if (cfg.violetFogSunriseTime == null) {
            cfg.violetFogSunriseTime = new DayCycleWindow(22000, 24000);
        }
        cfg.violetFogSunriseTime.sanitize();
        if (cfg.violetHazeSunsetTime == null) {
            cfg.violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
        }
        cfg.violetHazeSunsetTime.sanitize();
        if (cfg.violetHazeSunriseTime == null) {
            cfg.violetHazeSunriseTime = new DayCycleWindow(22000, 24000);
        }
        cfg.violetHazeSunriseTime.sanitize();
        // Null entries become white and every colour keeps only its low 24 bits, so 0xFF123456 is
        // stored as 0x123456.
        cfg.savedColors.replaceAll(color -> color == null ? 16777215 : color & 0xFFFFFF);
        // Keeps the first twelve colours; later ones are dropped.
        if (cfg.savedColors.size() > 12) {
            cfg.savedColors = new ArrayList<>(cfg.savedColors.subList(0, 12));
        }
        if (cfg.selectedBiomes == null) {
            cfg.selectedBiomes = new ArrayList<>();
        } else {
            // Removes null, blank and repeated ids while keeping first-seen order: ["a", "", "b",
            // "a"] becomes ["a", "b"].
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (String biomeId : cfg.selectedBiomes) {
                if (biomeId == null || biomeId.isBlank()) {
                    continue;
                }
                unique.add(biomeId);
            }
            cfg.selectedBiomes = new ArrayList<>(unique);
        }

        if (cfg.biomes == null) {
            cfg.biomes = new LinkedHashMap<>();
        }

        // An empty map receives a plains entry, so code reading biomes always finds at least one.
        if (cfg.biomes.isEmpty()) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }

        // Null biome values are skipped rather than removed, so they stay in the map.
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            s.sanitize();
        }
    }

    /**
     * Replaces the plains entry with fresh settings only when it still holds the exact legacy
     * tuple checked by isLegacyDefault.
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

    /**
     * Colour must match exactly; the floats use a 0.0001 tolerance so values that went through
     * JSON text still compare equal.
     */
    private static boolean isLegacyDefault(int fogColor, float intensity, float startDistance, float endDistance) {
        return fogColor == 0x59D2EE
                && Math.abs(intensity - 1.0f) < 0.0001f
                && Math.abs(startDistance - 5.0f) < 0.0001f
                && Math.abs(endDistance - 30.0f) < 0.0001f;
    }

    /**
     * A sky colour of 0 counts as unset and copies the biome fog colour, unless that is 0 too.
     */
    private static void migrateToV3SkyPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.skyColor != 0) {
                continue;
            }
            if (s.fogColor != 0) {
                s.skyColor = s.fogColor;
            }
        }
    }

    /**
     * Non-positive smoothing times become 2; later, sanitizeAdvanced clamps both to 0.05..2.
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

    private static void migrateToV8CloudPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.cloudColor != 0) {
                continue;
            }
            // An unset cloud colour takes the sky colour, or white when that is also unset.
            s.cloudColor = s.skyColor != 0 ? s.skyColor : 0xFFFFFF;
        }
    }

    private static void migrateToV9CloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        // A missing clouds object is replaced by a new one and the step ends, leaving that
        // object's own defaults untouched.
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (cfg.clouds.nightDarkening < 0.0f || cfg.clouds.nightDarkening > 1.0f) {
            cfg.clouds.nightDarkening = 0.65f;
        }
    }

    private static void migrateToV47ZenithStrengthScale(FogConfig cfg) {
        if (cfg == null || cfg.sky == null) {
            return;
        }

        cfg.sky.skyZenith = Mth.clamp(cfg.sky.skyZenith, 0.0f, 1.0f) * 1000.0f;
    }

    private static void migrateToV48RestoreZenithStrengthScale(FogConfig cfg) {
        if (cfg == null || cfg.sky == null) {
            return;
        }

        cfg.sky.skyZenith = Mth.clamp(cfg.sky.skyZenith / 1000.0f, 0.0f, 1.0f);
    }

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
     * Sets the flag unconditionally, overriding any stored value in configs older than version 12.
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
     * Non-positive night densities become 1; positive ones are kept.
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
     * Overwrites every biome's density with the global one clamped to 0.2..5: a global 7 gives
     * each biome 5.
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
     * Enables all biomes only when none is enabled; a map with at least one enabled biome is left
     * as is.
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
     * Copies the star values into the day fields, so day and night start identical.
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
     * Each biome without haze gets its own copy of the global haze, so later edits to one biome do
     * not reach the others.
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
     * Fills only missing windows; present ones are kept unchecked until the sanitize pass in
     * normalize.
     */
    private static void migrateToV29DayCycleWindows(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.fogTime == null) {
            cfg.fogTime = new DayCycleWindow(0, 24000);
        }
        if (cfg.nightFogTime == null) {
            cfg.nightFogTime = new DayCycleWindow(11700, 24000);
        }
        if (cfg.hazeTime == null) {
            cfg.hazeTime = new DayCycleWindow(0, 24000);
        }
        if (cfg.nightHazeTime == null) {
            cfg.nightHazeTime = new DayCycleWindow(11700, 23100);
        }
        if (cfg.skyTime == null) {
            cfg.skyTime = new DayCycleWindow(0, 24000);
        }
        if (cfg.twilightSunsetTime == null) {
            cfg.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        }
        if (cfg.twilightSunriseTime == null) {
            cfg.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        }
        if (cfg.violetSunsetTime == null) {
            cfg.violetSunsetTime = new DayCycleWindow(11000, 15500);
        }
        if (cfg.violetSunriseTime == null) {
            cfg.violetSunriseTime = new DayCycleWindow(22000, 24000);
        }
    }

    /**
     * A missing violet fog colour falls back to the violet sky colour, then to a fixed colour; its
     * windows are copied from the violet sky windows so they change independently.
     */
    private static void migrateToV30VioletFog(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.violetFogColor == 0) {
            cfg.violetFogColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x692C8F;
        }
        if (cfg.violetFogSunsetTime == null) {
            cfg.violetFogSunsetTime = cfg.violetSunsetTime == null ? new DayCycleWindow(11000, 15500) : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetFogSunriseTime == null) {
            cfg.violetFogSunriseTime = cfg.violetSunriseTime == null ? new DayCycleWindow(22000, 24000) : cfg.violetSunriseTime.copy();
        }
    }

    private static void migrateToV31VioletHaze(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.violetHazeColor == 0) {
            cfg.violetHazeColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x692C8F;
        }
        if (cfg.violetHazeSunsetTime == null) {
            cfg.violetHazeSunsetTime = cfg.violetSunsetTime == null ? new DayCycleWindow(11000, 15500) : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetHazeSunriseTime == null) {
            cfg.violetHazeSunriseTime = cfg.violetSunriseTime == null ? new DayCycleWindow(22000, 24000) : cfg.violetSunriseTime.copy();
        }
        // Besides the violet haze values, resets non-positive texture scales to 1 and wraps
        // rotations into 0..360.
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
     * Creates any of the seven biome entries that are missing and overwrites their weather
     * override colours; desert and the savannas share one colour set, the badlands variants
     * another.
     */
    private static void migrateToV32PerBiomeWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        applyLockedWeatherOverride(
                cfg,
                "minecraft:desert",
                0xF4C96A,
                0xFFD976,
                0xFFF3AB,
                0xE6D479,
                0xDCAD62,
                0xDFB96B,
                0xE6DE89,
                0xD5A961);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:badlands",
                0xF1A766,
                0xFFC076,
                0xFFE4A8,
                0xF1B26D,
                0xDA9B63,
                0xE2AA67,
                0xE9B772,
                0xE6A966);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:eroded_badlands",
                0xF1A766,
                0xFFC076,
                0xFFE4A8,
                0xF1B26D,
                0xDA9B63,
                0xE2AA67,
                0xE9B772,
                0xE6A966);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:wooded_badlands",
                0xF1A766,
                0xFFC076,
                0xFFE4A8,
                0xF1B26D,
                0xDA9B63,
                0xE2AA67,
                0xE9B772,
                0xE6A966);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:savanna",
                0xF4C96A,
                0xFFD976,
                0xFFF3AB,
                0xE6D479,
                0xDCAD62,
                0xDFB96B,
                0xE6DE89,
                0xD5A961);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:savanna_plateau",
                0xF4C96A,
                0xFFD976,
                0xFFF3AB,
                0xE6D479,
                0xDCAD62,
                0xDFB96B,
                0xE6DE89,
                0xD5A961);
        applyLockedWeatherOverride(
                cfg,
                "minecraft:windswept_savanna",
                0xF4C96A,
                0xFFD976,
                0xFFF3AB,
                0xE6D479,
                0xDCAD62,
                0xDFB96B,
                0xE6DE89,
                0xD5A961);
    }

    /**
     * Sets the rain and thunder height multipliers to 4, though normalize forces all three states
     * to 4 again later.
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

    private static void migrateToV36SofterNightVisuals(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
        }
        // Only enabled clouds are touched: a darkening of exactly 1 becomes 0 and night cloud
        // rendering is switched on.
        if (cfg.clouds.enabled && Math.abs(cfg.clouds.nightDarkening - 1.0f) < 0.0001f) {
            cfg.clouds.nightDarkening = 0.0f;
        }
        if (cfg.clouds.enabled && !cfg.clouds.renderNightClouds) {
            cfg.clouds.renderNightClouds = true;
        }
    }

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
        // Layer height is replaced only when exactly zero, so negative layer heights survive,
        // unlike the other fields where any non-positive value is replaced.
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
     * Turns the sky on only when it is off and every listed value still matches its expected
     * number within 0.0001; a missing sky object is simply created.
     */
    private static void migrateToV39EnableDefaultNightSky(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
            return;
        }

        if (cfg.sky.enabled) {
            return;
        }

        boolean untouchedSkyDefaults = cfg.sky.renderNightSky
                && Math.abs(cfg.sky.tintStrength - 0.45f) < 0.0001f
                && Math.abs(cfg.sky.nightDarkening - 0.70f) < 0.0001f
                && Math.abs(cfg.sky.fogBlendStrength - 180.0f) < 0.0001f
                && Math.abs(cfg.sky.fogBlendHorizon - 1.0f) < 0.0001f
                && Math.abs(cfg.sky.fogBlendHorizonRadius - 1.0f) < 0.0001f
                && Math.abs(cfg.sky.fogBlendHorizonGradient - 1.0f) < 0.0001f
                && Math.abs(cfg.sky.fogBlendHorizonShift) < 0.0001f
                && Math.abs(cfg.sky.skyRadius - 1.0f) < 0.0001f;

        if (untouchedSkyDefaults) {
            cfg.sky.enabled = true;
        }
    }

    private static void migrateToV40RestoreFullNightSkyDarkening(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }

        cfg.sky.nightDarkening = 1.0f;
    }

    /**
     * Clears the weather override of the windswept hills entry when one exists; other biomes keep
     * theirs.
     */
    private static void migrateToV45RemoveWindsweptHillsWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        BiomeFogSettings biome = cfg.biomes.get("minecraft:windswept_hills");
        if (biome == null) {
            return;
        }

        biome.weatherOverride = null;
    }

    private static void migrateToV46ExtendHazeBelowWorld(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        extendHazeBottom(cfg.haze);
        if (cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings biome : cfg.biomes.values()) {
            if (biome == null) {
                continue;
            }
            extendHazeBottom(biome.haze);
        }
    }

    /**
     * Only a bottom of exactly -64 moves to -128, for day and night separately; sanitize then runs
     * on every haze object passed in.
     */
    private static void extendHazeBottom(HazeSettings haze) {
        if (haze == null) {
            return;
        }

        if (haze.bottomY == -64.0f) {
            haze.bottomY = -128.0f;
        }
        if (haze.nightBottomY == -64.0f) {
            haze.nightBottomY = -128.0f;
        }
        haze.sanitize();
    }

    /**
     * Each of the four night values is replaced only when it equals its listed old value exactly.
     */
    private static void migrateNightHazeDefaults(HazeSettings haze) {
        if (haze == null) {
            return;
        }

        if (haze.nightColor == 0x3B00B5) {
            haze.nightColor = 0x2D2284;
        }
        if (haze.nightMiddleY == -5.0f) {
            haze.nightMiddleY = -40.0f;
        }
        if (haze.nightTopY == 9.0f) {
            haze.nightTopY = 30.0f;
        }
        if (haze.nightRadius == 30.0f) {
            haze.nightRadius = 40.0f;
        }
    }

    private static void applyLockedWeatherOverride(
            FogConfig cfg,
            String biomeId,
            int rainFogColor,
            int rainSkyColor,
            int rainCloudColor,
            int rainHazeColor,
            int thunderFogColor,
            int thunderSkyColor,
            int thunderCloudColor,
            int thunderHazeColor) {
        // computeIfAbsent adds the biome when missing; an existing override object is reused, so
        // its fields not set here keep their values.
        BiomeFogSettings biome = cfg.biomes.computeIfAbsent(biomeId, key -> new BiomeFogSettings());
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
     * Scales outside 0.25..3 are clamped, but a non-positive scale becomes 1 first: 0 gives 1, 0.1
     * gives 0.25 and 5 gives 3.
     */
    private static void sanitizeAdvanced(FogConfig cfg) {
        if (cfg.sunTextureScale < 0.25f || cfg.sunTextureScale > 3.0f) {
            cfg.sunTextureScale = Mth.clamp(cfg.sunTextureScale <= 0.0f ? 1.0f : cfg.sunTextureScale, 0.25f, 3.0f);
        }
        if (cfg.moonTextureScale < 0.25f || cfg.moonTextureScale > 3.0f) {
            cfg.moonTextureScale = Mth.clamp(cfg.moonTextureScale <= 0.0f ? 1.0f : cfg.moonTextureScale, 0.25f, 3.0f);
        }
        cfg.sunTextureRotation = normalizeDegrees(cfg.sunTextureRotation);
        cfg.moonTextureRotation = normalizeDegrees(cfg.moonTextureRotation);
        // Both smoothing times are held to 0.05..2, so a non-positive value in a version 54 file
        // becomes 0.05, not the 2 used by the V4 step.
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
     * Day-cycle windows, sandstormWeather and windStreaks are copied, but the other section
     * objects, the saved colour and selected biome lists, and the biome map are assigned by
     * reference. Afterwards target and source share them, so a change made through one is seen
     * through the other. Neither argument may be null.
     */
    public static void copyInto(FogConfig target, FogConfig source) {
        // Copying the version keeps normalize from rerunning migrations on target after the copy.
        target.version = source.version;
        target.sodiumFogOcclusionAutoDisabled = source.sodiumFogOcclusionAutoDisabled;
        target.sodiumCloudDistanceAutoSet = source.sodiumCloudDistanceAutoSet;
        target.masterEnabled = source.masterEnabled;
        target.globalFogEnabled = source.globalFogEnabled;
        target.globalFogStartDistance = source.globalFogStartDistance;
        target.globalFogEndDistance = source.globalFogEndDistance;
        target.globalBackHaze = source.globalBackHaze;
        target.globalHaze = source.globalHaze;
        target.airHazeEnabled = source.airHazeEnabled;
        target.airHazeIntensity = source.airHazeIntensity;
        target.airHazeSpawnRate = source.airHazeSpawnRate;
        target.airHazeSize = source.airHazeSize;
        target.airHazeStartDistance = source.airHazeStartDistance;
        target.airHazeEndDistance = source.airHazeEndDistance;
        target.disableTwilightRing = source.disableTwilightRing;
        target.removeSkyInVoid = source.removeSkyInVoid;
        target.twilightColor = source.twilightColor;
        target.twilightFogColor = source.twilightFogColor;
        target.twilightHazeColor = source.twilightHazeColor;
        target.twilightSkyColor = source.twilightSkyColor;
        target.twilightCloudColor = source.twilightCloudColor;
        target.nightSkyColor = source.nightSkyColor;
        target.nightCloudColor = source.nightCloudColor;
        target.violetSkyColor = source.violetSkyColor;
        target.violetFogColor = source.violetFogColor;
        target.violetHazeColor = source.violetHazeColor;
        // Windows are copied one by one, so later edits to the source windows do not reach target.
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
        target.sunTextureScale = source.sunTextureScale;
        target.moonTextureScale = source.moonTextureScale;
        target.sunTextureRotation = source.sunTextureRotation;
        target.moonTextureRotation = source.moonTextureRotation;
        target.fogDensity = source.fogDensity;
        target.hazeYOffset = source.hazeYOffset;
        target.transitionColorTau = source.transitionColorTau;
        target.transitionDistanceTau = source.transitionDistanceTau;
        target.debugBiomeOnly = source.debugBiomeOnly;
        target.resourcePackPromptSeenFingerprint = source.resourcePackPromptSeenFingerprint;
        target.sky = source.sky;
        target.haze = source.haze;
        target.backHaze = source.backHaze;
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
}
