/*
 * Checks when the mod's mist, desert dust and sandstorm particles spawn by driving the game host
 * with text scripts and reading its output. Each test edits the JSON config in its own temporary
 * game directory through HostRun.editConfig, then runs a script whose particles command prints a
 * count line per particle type. The output is split on an echoed command, so counts from before
 * and after a move or a weather change are checked apart.
 */
package com.briletro.atmospherics.particle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The particles that ParticleEmitterRuntime spawns from the client tick. */
class ParticlesTest {
    @TempDir
    Path gameDir;

    /**
     * Returns n from the first whole line of the form "particle atmospherics:<id> <n>", or 0 when
     * there is no such line; for the line "particle atmospherics:fog 12" and id "fog" it gives 12.
     */
    static int count(String out, String id) {
        Matcher m = Pattern.compile("(?m)^particle atmospherics:" + id + " (\\d+)$").matcher(out);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    void ambientMistSpawnsNearThePlayerWhenAirHazeIsOnAndNotUnderWater() throws Exception {
        HostRun.editConfig(gameDir, config -> config.addProperty("airHazeEnabled", false));
        assertTrue(count(HostRun.run(gameDir, "tick 100\nparticles"), "fog") == 0);
        HostRun.editConfig(gameDir, config -> config.addProperty("airHazeEnabled", true));
        String out = HostRun.run(gameDir, "tick 100\nparticles\nbiome minecraft:ocean\npos 0.5 50 0.5\ntick 100\nparticles");
        // The echoed pos command divides the output: runs[0] holds the first dump, and runs[1]
        // holds the one taken after moving to y 50 in an ocean biome. If the command were not
        // echoed, runs[1] would not exist.
        String[] runs = out.split("pos 0.5 50 0.5");
        assertTrue(count(runs[0], "fog") > 0, out);
        assertTrue(count(runs[1], "fog") == 0, out);
    }

    @Test
    void mistFarFromThePlayerIsRemoved() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            config.addProperty("airHazeEnabled", true);
            config.getAsJsonObject("windStreaks").addProperty("enabled", false);
        });
        // 500 blocks away the old mist is out of reach; 11 blocks above the ground no new mist spawns.
        String out = HostRun.run(gameDir, "tick 100\nparticles\npos 500.5 75 0.5\ntick 2\nframe");
        String[] runs = out.split("pos 500.5 75 0.5");
        assertTrue(count(runs[0], "fog") > 0, out);
        assertFalse(runs[1].contains("frame particles ATMOSPHERICS_ADDITIVE_TRANSLUCENT "), out);
    }

    @Test
    void desertDustInClearWeatherSandstormInRainDrawnOnItsSheetAndNoneWhenSwitchedOff() throws Exception {
        String out = HostRun.run(gameDir, "biome minecraft:desert\ntick 100\nparticles\nweather rain\ntick 100\nparticles\nframe");
        String[] runs = out.split("weather rain");
        assertTrue(count(runs[0], "desert_dust") > 0, out);
        assertTrue(count(runs[0], "desert_sandstorm") == 0, out);
        assertTrue(count(runs[1], "desert_sandstorm") > 0, out);
        assertTrue(runs[1].contains("frame particles ATMOSPHERICS_TRANSLUCENT "), out);

        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("sandstormWeather").addProperty("particlesEnabled", false));
        String off = HostRun.run(gameDir, "biome minecraft:desert\nweather rain\ntick 100\nparticles");
        // The trailing space keeps the match to the whole sandstorm id, because the count follows
        // it.
        assertFalse(off.contains("particle atmospherics:desert_sandstorm "), off);
    }
}
