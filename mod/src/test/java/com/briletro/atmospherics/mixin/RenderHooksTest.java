/*
 * Drives the host with scripts of time, weather, biome, window and frame commands and checks the
 * lines it prints for the mod's fog, sky, clouds, haze, stars, comets, lightning, particles and
 * mouse mapping. Most scripts run SNAP right after setting the time so that eased values reach
 * their targets before a frame is printed. The config is changed between runs with editConfig.
 * values() returns each matching line's payload in order, so a test can compare successive frames
 * of one run by index.
 */
package com.briletro.atmospherics.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's mixins on the host's render, level and input paths, seen through the host's `frame`, `lightning`, `animate` and `mouse`. */
class RenderHooksTest {
    /** Opening an Atmospherics screen makes eased values apply at once. */
    private static final String SNAP = "key key.atmospherics.open\ntick 1\n";

    @TempDir
    Path gameDir;

    /** The values of each output line that starts with the prefix and a space, in order. */
    static List<String> values(String out, String prefix) {
        // Pattern.quote makes dots and colons in the prefix match literally. results() returns
        // every match in output order. With no match the list is empty, and a later get(0) throws.
        return Pattern.compile("(?m)^" + Pattern.quote(prefix) + " (.*)$").matcher(out).results().map(m -> m.group(1)).toList();
    }

    static JsonObject plains(JsonObject config) {
        return config.getAsJsonObject("biomes").getAsJsonObject("minecraft:plains");
    }

    @Test
    void sunriseGlowAtDuskFadesInRainAndTakesTheFogColourWhereABiomeHasNoTwilightFog() throws Exception {
        HostRun.editConfig(gameDir, config -> config.addProperty("violetFogColor", 0x123456));
        String out = HostRun.run(gameDir, "time 12500\n" + SNAP + "frame\nweather rain\ntick 1\nframe\n"
                + "weather clear\nbiome minecraft:lush_caves\ntick 1\nframe");
        List<String> sunrise = values(out, "frame sunrise_color");
        assertEquals("0xE7E07333", sunrise.get(0), out); // the game's own glow, kept in plains
        // The second frame follows the switch to rain, and its glow prints as all zeros.
        assertEquals("0x00000000", sunrise.get(1), out);
        // Lush caves take the dusk fog colour (the violet fog colour of the config).
        assertEquals("123456", sunrise.get(2).substring(4), out);
    }

    @Test
    void lightningIsHiddenAndSilentInADryStormBiomeButNotInPlains() throws Exception {
        String out = HostRun.run(gameDir, "biome minecraft:desert\nweather thunder\nlightning\nsounds\nframe\n"
                + "biome minecraft:plains\nlightning\nsounds\nframe");
        // Splits the output at the text of the second biome command, so runs[0] covers the desert
        // part and runs[1] the plains part.
        String[] runs = out.split("biome minecraft:plains");
        // The newline ends the match, so a count that only begins with the digit does not pass.
        assertTrue(runs[0].contains("lightning sky_flash 0\n"), out);
        // Matching the prefix entity.lightning_bolt fails the check on any lightning bolt sound
        // id, not only the thunder one.
        assertFalse(runs[0].contains("sound play minecraft:entity.lightning_bolt"), out);
        assertTrue(runs[0].contains("frame lightning hidden"), out);
        assertTrue(runs[1].contains("lightning sky_flash 2\n"), out);
        assertTrue(runs[1].contains("sound play minecraft:entity.lightning_bolt.thunder"), out);
        assertTrue(runs[1].contains("frame lightning drawn"), out);
    }

    @Test
    void blockTicksSpawnMistOnlyWithTheMistSwitchAndTheBiomeAirHazeOn() throws Exception {
        // The same script runs three times with different switches, and only the particle count
        // lines are compared.
        String script = "animate 3\nparticles";
        // The trailing space in the match string only matches the line that carries a fog particle
        // count.
        HostRun.editConfig(gameDir, config -> config.addProperty("airHazeEnabled", false));
        assertFalse(HostRun.run(gameDir, script).contains("particle atmospherics:fog "));
        HostRun.editConfig(gameDir, config -> config.addProperty("airHazeEnabled", true));
        String on = HostRun.run(gameDir, script);
        // With both switches on, the first fog count line shows more than zero particles.
        assertTrue(Integer.parseInt(values(on, "particle atmospherics:fog").get(0)) > 0, on);
        // With the global switch still on, turning off the plains airHaze alone is enough to stop
        // the mist.
        HostRun.editConfig(gameDir, config -> plains(config).getAsJsonObject("airHaze").addProperty("enabled", false));
        assertFalse(HostRun.run(gameDir, script).contains("particle atmospherics:fog "));
    }

    @Test
    void atmosphericsScreensGetTheirDesignSizeAndMappedClicksOtherScreensDoNot() throws Exception {
        String out = HostRun.run(gameDir, "window 1920 1080 4\n" + SNAP + "screen\nmouse 240 135\nesc\nmodmenu\nesc\nmouse 240 135");
        // A 1920x1080 window at scale 4 gives a 480x270 GUI size.
        assertTrue(out.contains("window 1920x1080 scale 4 gui 480x270"), out);
        // The Atmospherics screen is laid out at its own 640x360 design size instead of the
        // 480x270 GUI size.
        assertTrue(out.contains("screen FogConfigScreen \"Atmospherics\" size 640 360"), out);
        // (240 * 4/3 - 640 * 0.13/2) / 0.87 = 320 and (135 * 4/3 - 1.8) / 0.87 = 204.8: design scale 3,
        // the menu shrunk to 87% and lifted by 6% of its height.
        List<String> mouse = values(out, "mouse 240.0 135.0");
        // Only the Atmospherics screen remaps the click. After esc and the mod menu, the title
        // screen gets the raw coordinates 240 and 135.
        assertEquals(List.of("-> FogConfigScreen 640x360 at 320.0 204.8", "-> TitleScreen 480x270 at 240.0 135.0"), mouse, out);
    }

    @Test
    void fogAndSkyFollowTheBiomeByDayNightAndDuskAndTheWeatherSettingsInRain() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            JsonObject plains = plains(config);
            plains.addProperty("fogColor", 0x336699);
            plains.addProperty("startDistance", 20.0);
            plains.addProperty("endDistance", 200.0);
            plains.addProperty("nightFogColor", 0x223344);
            plains.addProperty("nightStartDistance", 10.0);
            plains.addProperty("nightEndDistance", 100.0);
            config.addProperty("violetFogColor", 0x553311);
            JsonObject weather = config.getAsJsonObject("weather");
            weather.addProperty("rainFogColor", 0x445566);
            weather.addProperty("rainSkyColor", 0x667788);
            weather.getAsJsonObject("rain").addProperty("fogStart", 30.0);
            weather.getAsJsonObject("rain").addProperty("fogEnd", 60.0);
        });
        // Two frames at noon, before and after rain. Each of fog colour, terrain fog and sky
        // colour is read from its own output lines.
        String day = HostRun.run(gameDir, "time 6000\n" + SNAP + "frame\nweather rain\ntick 1\nframe");
        // The rain frame shows the rain fog colour, and the rain distances 30 and 60 replace the
        // plains day distances 20 and 200.
        assertEquals(List.of("0x336699 alpha 0.999", "0x445566 alpha 0.999"), values(day, "frame fog_color"), day);
        assertEquals(List.of("20.0 200.0 cylinder", "30.0 60.0 cylinder"), values(day, "frame terrain_fog"), day);
        assertEquals("0x667788", values(day, "frame sky_color").get(1), day);

        // Time 18000 lies in full night, so the night colour and the night distances 10 and 100
        // are used without blending.
        String night = HostRun.run(gameDir, "time 18000\n" + SNAP + "frame");
        assertEquals(List.of("0x223344 alpha 0.999"), values(night, "frame fog_color"), night);
        assertEquals(List.of("10.0 100.0 cylinder"), values(night, "frame terrain_fog"), night);

        // At 12500 the fog takes the violet colour from the config.
        String dusk = HostRun.run(gameDir, "time 12500\n" + SNAP + "frame");
        assertEquals(List.of("0x553311 alpha 0.999"), values(dusk, "frame fog_color"), dusk);
    }

    @Test
    void cloudColourFollowsTheBiomeByDayAndNightEasingUnlessAScreenIsOpen() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            plains(config).addProperty("cloudColor", 0x336699);
            plains(config).addProperty("nightCloudColor", 0x445566);
        });
        // Without SNAP, twenty ticks after the jump from 6000 to 18000 still leave the colour
        // short of the night colour. After SNAP it reaches the night colour.
        String out = HostRun.run(gameDir, "time 6000\ntick 1\nframe\ntime 18000\ntick 20\nframe\n" + SNAP + "frame");
        for (String pass : List.of("frame clouds color", "frame old_clouds")) {
            // substring(0, 8) keeps "0x" and six hex digits, dropping the rest of the line.
            List<String> colors = values(out, pass).stream().map(v -> v.substring(0, 8)).toList();
            assertEquals("0x336699", colors.get(0), out);
            assertNotEquals("0x445566", colors.get(1), out); // still easing towards the night colour
            assertEquals("0x445566", colors.get(2), out);
        }
    }

    @Test
    void theSkyDomeCompilesWithTheModsOwnShaders() throws Exception {
        String out = HostRun.run(gameDir, "time 6000\nframe");
        // The trailing space makes the match end after the full shader name.
        assertTrue(out.contains("frame draw Sky atmospherics/sky_dome_triangles "), out);
        assertFalse(out.contains("[render] error"), out);
    }

    @Test
    void horizonHazeTakesTheBiomeHazeColoursAndCometsFlyAtNightWhenEnabled() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            plains(config).getAsJsonObject("haze").addProperty("color", 0x123456);
            plains(config).getAsJsonObject("haze").addProperty("nightColor", 0x654321);
        });
        String day = HostRun.run(gameDir, "time 6000\n" + SNAP + "frame");
        // The exact draw line fixes the pass name, the shader, the count 12288 and the day haze
        // colour.
        assertTrue(day.contains("frame draw Haze ambientfog/position_color_triangles 12288 color 0x123456 "), day);
        String night = HostRun.run(gameDir, "time 18000\n" + SNAP + "frame");
        assertTrue(night.contains("frame draw Haze ambientfog/position_color_triangles 12288 color 0x654321 "), night);
        assertTrue(night.contains("frame draw Comet "), night);

        // With comets off, the same night frame draws no comet.
        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("comets").addProperty("enabled", false));
        String off = HostRun.run(gameDir, "time 18000\n" + SNAP + "frame");
        assertFalse(off.contains("frame draw Comet"), off);
    }

    @Test
    void sunriseGlowKeepsItsAlphaWhereABiomeTakesTheFogColour() throws Exception {
        String out = HostRun.run(gameDir, "time 12500\n" + SNAP + "frame\nbiome minecraft:lush_caves\ntick 1\nframe");
        List<String> sunrise = values(out, "frame sunrise_color");
        // The alpha byte of the game's glow (0xE7 at 12500) stays when lush caves take the fog colour.
        assertEquals(sunrise.get(0).substring(0, 4), sunrise.get(1).substring(0, 4), out);
    }

    @Test
    void dayStarsTakeTheDayBrightnessOnce() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            JsonObject stars = config.getAsJsonObject("stars");
            stars.addProperty("colored", true);
            stars.addProperty("dayStars", true);
            stars.addProperty("dayBrightness", 0.5);
            stars.addProperty("dayTwinkle", 0.0);
        });
        String noon = HostRun.run(gameDir, "time 6000\n" + SNAP + "frame");
        // Exactly one star draw line is expected in the noon frame.
        List<String> stars = values(noon, "frame draw Sky ambientfog/position_color_triangles");
        assertEquals(1, stars.size(), noon);
        // Alpha 0.50 equals dayBrightness 0.5, so the brightness is applied a single time.
        // Applying it twice would print 0.25.
        assertTrue(stars.get(0).endsWith(" alpha 0.50"), noon);
    }

    @Test
    void colouredStarsHideTheGameStarsBeforeNight() throws Exception {
        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("stars").addProperty("colored", true));
        // At 13000 no frame line draws the game's star pass when coloured stars are on.
        String dusk = HostRun.run(gameDir, "time 13000\n" + SNAP + "frame");
        assertFalse(dusk.contains("frame draw Sky minecraft/stars"), dusk);
    }

    @Test
    void cometsFadeAfter22000InsteadOfVanishing() throws Exception {
        // At 22500, past 22000, a comet is still drawn.
        String lateNight = HostRun.run(gameDir, "time 22500\n" + SNAP + "frame");
        assertTrue(lateNight.contains("frame draw Comet "), lateNight);
    }
}
