/*
 * Calls FogConfigManager directly against a temporary game folder set on the Fabric loader. The
 * tests cover loading, migration, unreadable files, preset listing, saving, renaming, deleting,
 * applying, export and import. Each is checked against both the returned objects and the JSON
 * written to biome_fog.json. The game folder is shared by all tests, and the config folder is
 * emptied before each one, so no test depends on files left by another.
 */
package com.briletro.atmospherics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading, saving and presets of the config, called the way the client and the preset library
 * call them.
 */
class FogConfigManagerTest {
    @TempDir
    static Path gameDir;

    private static Path configDir;

    @BeforeAll
    static void setUpLoader() {
        // FogConfigManager reads the config folder once, when the class is first used.
        FabricLoaderImpl.INSTANCE.setup(gameDir, List.of());
        // Taking the parent of the presets folder makes configFile() resolve beside the presets
        // folder.
        configDir = FogConfigManager.getPresetsDir().getParent();
    }

    @BeforeEach
    void clearConfigDir() throws IOException {
        if (!Files.exists(configDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(configDir)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    @Test
    void missingConfigIsCreatedFromSourcePreset() throws IOException {
        // With no file present, loadOrCreate builds the config from the source preset, returns it
        // and saves it.
        FogConfig config = FogConfigManager.loadOrCreate();

        assertTrue(config.masterEnabled);
        assertEquals(54, config.version);
        assertTrue(config.biomes.containsKey("minecraft:plains"));
        JsonObject saved = readJson(configFile());
        assertTrue(saved.get("masterEnabled").getAsBoolean());
        assertEquals(54, saved.get("version").getAsInt());
    }

    @Test
    void olderConfigIsMigratedAndSaved() throws IOException {
        // A removed glow key makes loadOrCreate write the migrated config back.
        Files.createDirectories(configDir);
        // The input is at version 37. After loading, tumbleweedEnabled false comes back true and
        // the plains distances 2 and 150 become 15 and 350, so migration replaces these values
        // rather than keeping them.
        Files.writeString(configFile(), """
                {"version": 37, "masterEnabled": true,
                 "clouds": {"sunGlowStrength": 0.4},
                 "sandstormWeather": {"tumbleweedEnabled": false},
                 "biomes": {"minecraft:plains": {"startDistance": 2.0, "endDistance": 150.0}}}
                """);

        FogConfig config = FogConfigManager.loadOrCreate();

        assertEquals(54, config.version);
        assertTrue(config.masterEnabled);
        assertTrue(config.sandstormWeather.tumbleweedEnabled);
        assertEquals(15.0f, config.biomes.get("minecraft:plains").startDistance);
        assertEquals(350.0f, config.biomes.get("minecraft:plains").endDistance);
        JsonObject saved = readJson(configFile());
        assertEquals(54, saved.get("version").getAsInt());
        // The removed glow key is also absent from the saved file.
        assertFalse(saved.getAsJsonObject("clouds").has("sunGlowStrength"));
        assertTrue(saved.getAsJsonObject("sandstormWeather").get("tumbleweedEnabled").getAsBoolean());
    }

    @Test
    void unreadableConfigIsKeptAndDefaultsAreUsed() throws IOException {
        Files.createDirectories(configDir);
        Files.writeString(configFile(), "{ not json");

        FogConfig config = FogConfigManager.loadOrCreate();

        // Unlike a missing file, an unreadable one gives masterEnabled false, and the broken text
        // stays in biome_fog.json unchanged.
        assertFalse(config.masterEnabled);
        assertEquals(54, config.version);
        assertTrue(config.biomes.containsKey("minecraft:plains"));
        assertEquals("{ not json", Files.readString(configFile()));
    }

    @Test
    void libraryListsTheBundledPresets() {
        List<FogConfigManager.PresetEntry> presets = FogConfigManager.listLibraryPresets();

        // The bundled presets are listed in the order source, vanilla, old, and every entry is
        // marked bundled.
        assertEquals(List.of("source", "vanilla", "old"), presets.stream().map(FogConfigManager.PresetEntry::id).toList());
        assertTrue(presets.stream().allMatch(FogConfigManager.PresetEntry::isBundled));
    }

    @Test
    void currentConfigIsSavedAsLocalPresetUnderAValidName() throws IOException {
        FogConfig config = FogConfigManager.loadOrCreate();

        // The name is trimmed, the slash becomes an underscore and the trailing dot is dropped, so
        // " Misty/Morning. " is saved as Misty_Morning.json. The author is stored with the preset
        // and read back from the listing.
        Path saved = FogConfigManager.saveAsLocalPreset(config, " Misty/Morning. ", "Kei");

        assertEquals(FogConfigManager.getPresetsDir().resolve("Misty_Morning.json"), saved);
        List<FogConfigManager.PresetEntry> local = FogConfigManager.listLocalPresets();
        assertEquals(1, local.size());
        assertEquals("Kei", local.get(0).author());
        // A blank name and a name made only of dots both return null and write no file, so the
        // count stays at one.
        assertNull(FogConfigManager.saveAsLocalPreset(config, "   "));
        assertNull(FogConfigManager.saveAsLocalPreset(config, "..."));
        assertEquals(1, FogConfigManager.listLocalPresets().size());
    }

    @Test
    void localPresetIsRenamedAndDeletedOnlyInsidePresetsFolder() throws IOException {
        FogConfig config = FogConfigManager.loadOrCreate();
        Path first = FogConfigManager.saveAsLocalPreset(config, "First");

        Path renamed = FogConfigManager.renameLocalPreset(first, "Second");

        assertEquals(FogConfigManager.getPresetsDir().resolve("Second.json"), renamed);
        assertFalse(Files.exists(first));
        // This path leaves the presets folder through ".." and points at the live config. Rename
        // returns null, delete returns false, and the config file is still present afterwards.
        Path outside = FogConfigManager.getPresetsDir().resolve("../biome_fog.json");
        assertNull(FogConfigManager.renameLocalPreset(outside, "Third"));
        assertFalse(FogConfigManager.deleteLocalPreset(outside));
        assertTrue(Files.exists(configFile()));
        assertTrue(FogConfigManager.deleteLocalPreset(renamed));
        assertTrue(FogConfigManager.listLocalPresets().isEmpty());
    }

    @Test
    void bundledAndLocalPresetsAreApplied() throws IOException {
        // The live config is saved as a local preset with fogDensity 2.5 before the old preset is
        // applied. This way the two presets can be told apart by that one value.
        FogConfig live = FogConfigManager.loadOrCreate();
        live.fogDensity = 2.5f;
        FogConfigManager.saveAsLocalPreset(live, "Dense");

        // The old preset is stored at an older version and is brought forward when applied.
        assertTrue(FogConfigManager.applyPresetAndReload(live, bundledPreset("old")));
        BiomeFogSettings plains = live.biomes.get("minecraft:plains");
        assertEquals(54, live.version);
        // Applying the old preset sets fogDensity from 2.5 back to 1.0 and also writes it to the
        // config file.
        assertEquals(1.0f, live.fogDensity);
        assertEquals(15.0f, plains.startDistance);
        assertEquals(-128.0f, plains.haze.bottomY);
        assertEquals(1.0f, readJson(configFile()).get("fogDensity").getAsFloat());

        // The config folder was emptied before this test, so the only local preset is Dense at
        // index 0.
        assertTrue(FogConfigManager.applyPresetAndReload(live, FogConfigManager.listLocalPresets().get(0)));
        assertEquals(2.5f, live.fogDensity);
        assertEquals(2.5f, readJson(configFile()).get("fogDensity").getAsFloat());
    }

    @Test
    void exportedConfigIsImportedBackAndBadFilesChangeNothing() throws IOException {
        FogConfig live = FogConfigManager.loadOrCreate();
        live.fogDensity = 3.0f;
        live.sandstormWeather.particlesEnabled = false;
        // exportToPath writes into a subfolder that this test alone uses.
        Path exported = gameDir.resolve("exports/look.json");
        FogConfigManager.exportToPath(live, exported);
        live.fogDensity = 1.0f;
        live.sandstormWeather.particlesEnabled = true;
        // The live config is saved with other values, so a successful import shows up as a change
        // both in memory and on disk.
        FogConfigManager.save(live);

        assertTrue(FogConfigManager.importFileAndReload(live, exported));
        assertEquals(3.0f, live.fogDensity);
        assertFalse(live.sandstormWeather.particlesEnabled);
        assertEquals(3.0f, readJson(configFile()).get("fogDensity").getAsFloat());

        String before = Files.readString(configFile());
        Path empty = Files.writeString(gameDir.resolve("empty.json"), "");
        Path invalid = Files.writeString(gameDir.resolve("invalid.json"), "{ \"fogDensity\": ");
        // An empty file and a truncated object both return false. The live value stays 3.0 and the
        // saved file keeps the same text.
        for (Path bad : List.of(empty, invalid)) {
            assertFalse(FogConfigManager.importFileAndReload(live, bad));
        }
        assertEquals(3.0f, live.fogDensity);
        assertEquals(before, Files.readString(configFile()));
    }

    private static Path configFile() {
        return configDir.resolve("biome_fog.json");
    }

    private static JsonObject readJson(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static FogConfigManager.PresetEntry bundledPreset(String id) {
        // orElseThrow fails the test if no bundled preset has the id.
        return FogConfigManager.listBundledPresets().stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow();
    }
}
