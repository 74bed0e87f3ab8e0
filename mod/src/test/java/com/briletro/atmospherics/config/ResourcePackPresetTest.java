/*
 * Runs the host with a pack that holds two presets and checks which preset is applied after the
 * reload and tick. It also checks that the set of presets is recorded as a fingerprint in the
 * config, and that a second run with the same packs leaves a value the user changed alone.
 */
package com.briletro.atmospherics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preset of a resource pack that the client tick applies after a resource reload. */
class ResourcePackPresetTest {
    @TempDir
    Path gameDir;

    @Test
    void theFirstPresetOfTheSetOfPacksIsAppliedOnceAndTheSamePacksAgainChangeNothing() throws Exception {
        Path presets = Files.createDirectories(gameDir.resolve("dusk_pack/assets/atmospherics/preset"));
        // Two presets in one pack. Their names sort a_dusk before b_noon, and the value 123 from
        // a_dusk is the one applied.
        Files.writeString(presets.resolve("a_dusk.json"), "{\"globalFogStartDistance\": 123.0}");
        Files.writeString(presets.resolve("b_noon.json"), "{\"globalFogStartDistance\": 45.0}");
        String script = "pack dusk " + gameDir.resolve("dusk_pack") + "\ntick 2";

        HostRun.run(gameDir, script);
        assertEquals(123.0F, HostRun.config(gameDir).get("globalFogStartDistance").getAsFloat());
        // The fingerprint joins the preset ids of the pack set with "|", in the same order.
        assertEquals("atmospherics:preset/a_dusk.json|atmospherics:preset/b_noon.json",
                HostRun.config(gameDir).get("resourcePackPromptSeenFingerprint").getAsString());

        // The value is changed to 80 between runs. Because the packs and so the fingerprint are
        // the same, the second run applies nothing and 80 stays.
        HostRun.editConfig(gameDir, config -> config.addProperty("globalFogStartDistance", 80.0F));
        HostRun.run(gameDir, script);
        assertEquals(80.0F, HostRun.config(gameDir).get("globalFogStartDistance").getAsFloat());
    }
}
