/*
 * Runs the host in a fresh game folder with rain turned on and checks, from the values it prints,
 * that the biome fog end in rain falls below the configured plains value. The config is edited
 * before the run, so the host reads the edited file when it starts.
 */
package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The level's environment attributes, with the mod's layers that EnvironmentAttributesController adds. */
class EnvironmentTest {
    @TempDir
    Path gameDir;

    /**
     * Keeps the last match, so when env prints more than once the final state is used. It returns
     * null when the name never appears, and Float.parseFloat then throws, which fails the test.
     */
    static String value(String out, String name) {
        Matcher m = Pattern.compile("(?m)^env " + name + " (\\S+)$").matcher(out);
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    @Test
    void rainShortensTheBiomeFogEnd() throws Exception {
        // The plains end distance of 200 is the bound that the rainy fog end has to fall below.
        HostRun.editConfig(gameDir, config -> {
            config.addProperty("masterEnabled", true);
            JsonObject plains = config.getAsJsonObject("biomes").getAsJsonObject("minecraft:plains");
            plains.addProperty("endDistance", 200.0);
        });
        // An open Atmospherics screen applies settings at once instead of easing towards them.
        String rain = HostRun.run(gameDir, "time 6000\nkey key.atmospherics.open\nweather rain\ntick 2\nenv");
        // The whole output is passed as the failure message, so a failing run shows everything the
        // host printed.
        assertTrue(Float.parseFloat(value(rain, "fog_end")) < 200.0F, rain);
    }
}
