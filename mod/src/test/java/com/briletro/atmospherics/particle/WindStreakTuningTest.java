package com.briletro.atmospherics.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WindStreakTuning: read from the config at start and written back on each save. */
class WindStreakTuningTest {
    @TempDir
    Path gameDir;

    @Test
    void windStreakTuningSavedInTheConfigIsReadAtStartAndKeptBySaves() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            config.getAsJsonObject("windStreaks").addProperty("enabled", false);
            config.getAsJsonObject("windStreaks").addProperty("baseChance", 0.2);
            // The first world entry shows the hint and saves the config through saveConfig.
            config.addProperty("firstWorldHintShown", false);
        });
        String out = HostRun.run(gameDir, "tick 200\nparticles");
        assertFalse(out.contains("particle atmospherics:wind_streak "), out);
        JsonObject saved = HostRun.config(gameDir);
        assertEquals(true, saved.get("firstWorldHintShown").getAsBoolean());
        assertEquals(false, saved.getAsJsonObject("windStreaks").get("enabled").getAsBoolean());
        assertEquals(0.2, saved.getAsJsonObject("windStreaks").get("baseChance").getAsDouble(), 1.0E-6);
    }
}
