/*
 * Runs the host in a fresh temporary game folder and checks, from the printed log and the written
 * config, what client start-up registers and does. Each test gets its own folder. The config is
 * created on the first run and carried into the later runs of the same test, which is how the
 * once-only behaviour is checked.
 */
package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start (AtmosphericsClient.onInitializeClient) as the launcher runs it, and its tick and HUD jobs. */
class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startupRegistersPackKeyAndCallbacksAndWritesTheConfig() throws Exception {
        // The host prints each registration as a line with a "[fabric]" prefix. Matching these
        // exact lines pins down the pack id and display name, the key id and the HUD element id.
        String out = HostRun.run(gameDir, "tick 1");
        assertTrue(out.contains("[fabric] builtin pack atmospherics:atmospherics_pack \"Atmospherics_Clouds\" ALWAYS_ENABLED"), out);
        assertTrue(out.contains("[fabric] key mapping key.atmospherics.open"), out);
        assertTrue(out.contains("[fabric] end client tick listener"), out);
        assertTrue(out.contains("[fabric] hud element atmospherics:debug_biome_overlay"), out);
        assertTrue(Files.isRegularFile(HostRun.configFile(gameDir)), out);
    }

    @Test
    void anUnreadableConfigIsKeptBesideTheNewOne() throws Exception {
        Files.createDirectories(HostRun.configFile(gameDir).getParent());
        // An object cut off after its first entry, which cannot be parsed.
        Files.writeString(HostRun.configFile(gameDir), "{ \"masterEnabled\": true, ");

        HostRun.run(gameDir, "tick 1");

        // The broken text is copied unchanged to biome_fog.json.bak, and a new config with a
        // version field takes its place.
        assertEquals("{ \"masterEnabled\": true, ", Files.readString(HostRun.configFile(gameDir).resolveSibling("biome_fog.json.bak")));
        assertTrue(HostRun.config(gameDir).has("version"));
    }

    @Test
    void sodiumOptionsAreRewrittenOnceAndAMissingFileChangesNothing() throws Exception {
        // On the first run there is no sodium-options.json file. The flag stays false, so a
        // missing file is neither changed nor recorded as handled.
        HostRun.run(gameDir, "tick 1", "--mods", "sodium");
        assertFalse(HostRun.config(gameDir).get("sodiumFogOcclusionAutoDisabled").getAsBoolean());

        Path sodium = gameDir.resolve("config/sodium-options.json");
        String original = "{\"quality\":{\"enable_fog_occlusion\":true,\"cloud_render_distance\":32}}";
        // With the file present, fog occlusion true is turned off and cloud distance 32 is raised
        // to 128. Both flags are then saved as true.
        Files.writeString(sodium, original);
        HostRun.run(gameDir, "tick 1", "--mods", "sodium");
        JsonObject quality = JsonParser.parseString(Files.readString(sodium)).getAsJsonObject().getAsJsonObject("quality");
        assertFalse(quality.get("enable_fog_occlusion").getAsBoolean());
        assertEquals(128, quality.get("cloud_render_distance").getAsInt());
        JsonObject config = HostRun.config(gameDir);
        assertTrue(config.get("sodiumFogOcclusionAutoDisabled").getAsBoolean());
        assertTrue(config.get("sodiumCloudDistanceAutoSet").getAsBoolean());

        // After the original file is restored, a third run leaves it byte for byte equal, because
        // the saved flags stop a second rewrite.
        Files.writeString(sodium, original);
        HostRun.run(gameDir, "tick 1", "--mods", "sodium");
        assertEquals(original, Files.readString(sodium));
    }

    @Test
    void aBiomeVisitedForTheFirstTimeGetsItsProfileSaved() throws Exception {
        // A tick runs after the biome command, so the new biome is seen during a tick and its
        // profile is written to the config.
        HostRun.run(gameDir, "tick 1\nbiome minecraft:badlands\ntick 1");
        assertTrue(HostRun.config(gameDir).getAsJsonObject("biomes").has("minecraft:badlands"));
    }

    @Test
    void firstWorldHintIsDrawnOncePerConfigAndTheDebugOverlayShowsTheBiome() throws Exception {
        // Both runs use the same folder. The first draws the text "Atmospherics", and the second
        // reports zero draws for the debug overlay element.
        String first = HostRun.run(gameDir, "tick 10\nhud");
        assertTrue(first.contains("hud text \"Atmospherics\""), first);
        String second = HostRun.run(gameDir, "tick 10\nhud");
        assertTrue(second.contains("hud atmospherics:debug_biome_overlay 0 draws"), second);

        // With debugBiomeOnly set, the overlay prints the biome id that was set just before the
        // tick.
        HostRun.editConfig(gameDir, config -> config.addProperty("debugBiomeOnly", true));
        String debug = HostRun.run(gameDir, "biome minecraft:desert\ntick 1\nhud");
        assertTrue(debug.contains("hud text \"Biome: minecraft:desert\""), debug);
    }
}
