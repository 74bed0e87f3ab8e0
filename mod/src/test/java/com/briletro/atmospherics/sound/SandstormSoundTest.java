/*
 * Runs one host script that moves through a desert and plains under rain, clear and thunder
 * weather. It keeps only the biome, weather and sound lines, so the order of play and stop events
 * can be compared against one expected list.
 */
package com.briletro.atmospherics.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sandstorm loop that SandstormSoundController plays from the client tick. */
class SandstormSoundTest {
    @TempDir
    Path gameDir;

    @Test
    void theSandstormLoopPlaysInADesertInRainOrThunderAndStopsInClearWeatherOrAnotherBiome() throws Exception {
        String out = HostRun.run(gameDir, "biome minecraft:desert\ntick 5\nsounds\nweather rain\ntick 5\nsounds\n"
                + "weather clear\ntick 5\nsounds\nweather thunder\ntick 5\nsounds\nbiome minecraft:plains\ntick 5\nsounds");
        // No sound line comes between the desert biome and the rain, so the loop does not play in
        // clear desert weather.
        List<String> steps = out.lines().filter(line -> line.matches("(biome|weather|sound) .*")).toList();
        assertEquals(List.of("biome minecraft:desert",
                "weather rain", "sound play atmospherics:sandstorm",
                "weather clear", "sound stop atmospherics:sandstorm",
                "weather thunder", "sound play atmospherics:sandstorm",
                "biome minecraft:plains", "sound stop atmospherics:sandstorm"), steps, out);
    }
}
