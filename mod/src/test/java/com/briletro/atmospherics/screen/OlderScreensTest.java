/*
 * Checks the older generation of config screens by scripting clicks, key codes and drags on the
 * game host. It then reads the saved JSON and the env, frame and particle lines that fresh runs
 * print. The file keeps its own helpers: OPEN and setField build script commands, last pulls the
 * final match of a line pattern, and particles, plains and rgb build on last or on the config. Two
 * temporary directories let an edited config be compared with an untouched one.
 */
package com.briletro.atmospherics.screen;

import static com.briletro.atmospherics.screen.ScreenScript.clickAfter;
import static com.briletro.atmospherics.screen.ScreenScript.setText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config screens of the older GUI generation, reached from the main config screen and its menus. */
class OlderScreensTest {
    @TempDir
    Path gameDir;

    @TempDir
    Path defaultDir;

    /** Opens the main config screen; an open Atmospherics screen applies settings at once. */
    static final String OPEN = "key key.atmospherics.open\ntick 1\n";

    /** Replaces the text of an edit box: focus it, go to the end, delete three characters, type. */
    static String setField(String label, String text) {
        // This works only when the field holds at most three characters, such as an RGB component
        // up to 255; a longer text would keep its leading characters.
        return "click " + label + "\nkeycode 269\nkeycode 259\nkeycode 259\nkeycode 259\ntype " + text + "\n";
    }

    /**
     * Anchors the pattern to whole lines and returns group 1 of the last matching line, or null
     * when no line matches. For env lines showing fog_end 100.0 and then 101.0, the pattern "env
     * fog_end (\S+)" returns "101.0".
     */
    static String last(String out, String regex) {
        Matcher m = Pattern.compile("(?m)^" + regex + "$").matcher(out);
        String found = null;
        while (m.find()) {
            found = m.group(1);
        }
        return found;
    }

    static int particles(String out, String id) {
        // Uses the last count line, and gives 0 when no line names the id.
        String count = last(out, "particle atmospherics:" + id + " (\\d+)");
        return count == null ? 0 : Integer.parseInt(count);
    }

    static JsonObject plains(Path dir) throws Exception {
        return HostRun.config(dir).getAsJsonObject("biomes").getAsJsonObject("minecraft:plains");
    }

    static String rgb(int color) {
        // Drops the alpha byte and pads to six upper-case hex digits, so rgb(0x120000FF) gives
        // "0x0000FF".
        return String.format(Locale.ROOT, "0x%06X", color & 0xFFFFFF);
    }

    @Test
    void skyNightFogAndWeatherEditsAreSavedAndTheEnvironmentReadsThem() throws Exception {
        String day = "time 6000\n" + OPEN + "tick 1\nenv\n";
        String before = HostRun.run(gameDir, day);
        String edit = HostRun.run(gameDir, OPEN
                + "click Sky\n" + setField("R", "200") + setField("G", "40") + "click Done\n"
                + "click Night Fog\ndrag Fog end 0.1\nclick Done\n"
                + "click Weather\ndrag Fog end 0.1\nclick Done\n");
        // A "no widget" line would mean a click hit nothing, and the checks below would then test
        // unedited values.
        assertFalse(edit.contains("no widget"), edit);
        JsonObject plains = plains(gameDir);
        int sky = plains.get("skyColor").getAsInt();
        // Shifts bind before &, so these lines read the red and the green byte of the saved
        // colour.
        assertEquals(200, sky >> 16 & 0xFF, edit);
        assertEquals(40, sky >> 8 & 0xFF, edit);
        float nightEnd = plains.get("nightEndDistance").getAsFloat();
        assertEquals(101.0F, nightEnd, 1.0F, edit);
        float rainEnd = HostRun.config(gameDir).getAsJsonObject("weather").getAsJsonObject("rain").get("fogEnd").getAsFloat();
        assertEquals(100.0F, rainEnd, 1.0F, edit);

        // Fresh starts read the saved config.
        String after = HostRun.run(gameDir, day);
        assertFalse(last(before, "env sky_color (\\S+)").equals(last(after, "env sky_color (\\S+)")), before + after);
        String night = HostRun.run(gameDir, "time 18000\n" + OPEN + "tick 1\nenv");
        // Time 18000 gives the night fog end, compared with the saved value at one decimal in
        // Locale.ROOT.
        assertEquals(String.format(Locale.ROOT, "%.1f", nightEnd), last(night, "env fog_end (\\S+)"), night);
        String rain = HostRun.run(gameDir, "time 6000\nweather rain\n" + OPEN + "tick 1\nenv");
        assertEquals(String.format(Locale.ROOT, "%.1f", rainEnd), last(rain, "env fog_end (\\S+)"), rain);
    }

    @Test
    void hazeAndNightHazeColoursAreSavedAndTheSkyPassDrawsThem() throws Exception {
        String edit = HostRun.run(gameDir, OPEN
                + "click Horizon Haze\n" + setField("R", "255") + setField("G", "0") + "click Done\n"
                + "click Night Haze\n" + setField("G", "200") + "click Done\n");
        assertFalse(edit.contains("no widget"), edit);
        JsonObject haze = plains(gameDir).getAsJsonObject("haze");
        int dayColor = haze.get("color").getAsInt();
        int nightColor = haze.get("nightColor").getAsInt();
        // Masking with 0xFFFF00 checks red 255 and green 0 while ignoring blue, which was not
        // edited.
        assertEquals(0xFF0000, dayColor & 0xFFFF00, edit);
        assertEquals(200, nightColor >> 8 & 0xFF, edit);

        String haze1 = HostRun.run(gameDir, "time 6000\n" + OPEN + "frame");
        // The colour is read from the frame's Haze draw line; time 6000 must use the day colour
        // and time 18000 the night one.
        assertEquals(rgb(dayColor), last(haze1, "frame draw Haze \\S+ \\d+ color (\\S+) .*"), haze1);
        String haze2 = HostRun.run(gameDir, "time 18000\n" + OPEN + "frame");
        assertEquals(rgb(nightColor), last(haze2, "frame draw Haze \\S+ \\d+ color (\\S+) .*"), haze2);
    }

    @Test
    void airHazeSandstormAndWindStreakEditsAreSavedAndTheSpawnersReadThem() throws Exception {
        String edit = HostRun.run(gameDir, OPEN
                + "click Mist\nclick Air Haze\ndrag Spawn rate 0\nclick Done\n"
                + "click More Settings\nclick Sandstorms\nclick Rain\ndrag Particle count 1\nclick Exit\n"
                + "click Wind Streaks\nclick Wind streaks\nclick Exit\n");
        assertFalse(edit.contains("no widget"), edit);
        JsonObject config = HostRun.config(gameDir);
        assertTrue(config.get("airHazeEnabled").getAsBoolean(), edit);
        assertEquals(0.0F, plains(gameDir).getAsJsonObject("airHaze").get("spawnRate").getAsFloat(), edit);
        assertEquals(15.0F, config.getAsJsonObject("sandstormWeather").getAsJsonObject("rain").get("countMult").getAsFloat(), 0.01F, edit);
        assertFalse(config.getAsJsonObject("windStreaks").get("enabled").getAsBoolean(), edit);

        // The same play with the shipped settings (mist switched on) and with the edited ones.
        HostRun.editConfig(defaultDir, c -> c.addProperty("airHazeEnabled", true));
        String play = "tick 200\nparticles\nbiome minecraft:desert\nweather rain\ntick 100\nparticles";
        // Both runs split on the desert biome command: [0] holds 200 ticks in the starting biome,
        // and [1] holds 100 ticks of desert rain.
        String[] shipped = HostRun.run(defaultDir, play).split("biome minecraft:desert");
        String[] edited = HostRun.run(gameDir, play).split("biome minecraft:desert");
        assertTrue(particles(shipped[0], "fog") > 0, shipped[0]);
        assertEquals(0, particles(edited[0], "fog"), edited[0]);
        assertTrue(particles(shipped[0], "wind_streak") > 0, shipped[0]);
        assertEquals(0, particles(edited[0], "wind_streak"), edited[0]);
        // Raising the rain particle count to the far end of its slider must give more than five
        // times the shipped sandstorm count.
        assertTrue(particles(edited[1], "desert_sandstorm") > 5 * particles(shipped[1], "desert_sandstorm"),
                shipped[1] + edited[1]);
    }

    @Test
    void aColourCopiedOnOneScreenPastesOnAnotherAndOtherTextIsRefused() throws Exception {
        // The empty script leaves a config, so the night fog colour can be read before any edit.
        HostRun.run(gameDir, "");
        int nightFog = plains(gameDir).get("nightFogColor").getAsInt();
        // Nothing has been copied yet: the clipboard holds no colour.
        String refused = HostRun.run(gameDir, OPEN + "click Night Fog\nclick V\nscreen\nclick Done");
        assertTrue(refused.contains("text \"Invalid color\""), refused);
        assertEquals(nightFog, plains(gameDir).get("nightFogColor").getAsInt(), refused);

        // C on the Sky screen copies its colour and V on the Night Fog screen pastes it; the low
        // 24 bits of the two saved colours must then match.
        String pasted = HostRun.run(gameDir, OPEN + "click Sky\nclick C\nclick Done\nclick Night Fog\nclick V\nscreen");
        assertTrue(pasted.contains("text \"Pasted\""), pasted);
        JsonObject plains = plains(gameDir);
        assertEquals(plains.get("skyColor").getAsInt() & 0xFFFFFF, plains.get("nightFogColor").getAsInt() & 0xFFFFFF, pasted);
    }

    /**
     * The older screens poll GLFW for Ctrl; the host has no GLFW window, so Ctrl reads as up there
     * and Ctrl+Z goes unhandled. The edit is still on the undo stack: Ctrl+Z on the main screen
     * (which reads the key's modifiers) takes it back.
     */
    @Test
    void anEditOnAnOlderScreenIsUndoneByCtrlZ() throws Exception {
        // Dragging to 0.1 shows Fog end 101. The first Ctrl+Z, on the older screen, leaves that
        // value; the second, on the main screen, takes it back to 350, as the reopened screen and
        // the file show.
        String out = HostRun.run(gameDir, OPEN + "click Night Fog\ndrag Fog end 0.1\nkeycode 90 2\nscreen\nclick Done\n"
                + "keycode 90 2\nclick Night Fog\nscreen");
        assertFalse(out.contains("[host] error"), out);
        String[] parts = out.split("click Button \"Done\"");
        assertTrue(parts[0].contains("widget ValueSlider \"Fog end: 101\""), out);
        assertTrue(out.contains("keycode 90 2 handled -> FogConfigScreen"), out);
        assertTrue(parts[1].contains("widget ValueSlider \"Fog end: 350\""), out);
        assertEquals(350.0F, plains(gameDir).get("nightEndDistance").getAsFloat(), out);
    }

    @Test
    void valuesTypedIntoSliderFieldsStayAsTypedAndAreSaved() throws Exception {
        String layout = HostRun.run(gameDir, OPEN + "click Night Haze\nscreen\nclick Done\nclick Weather\nscreen\nclick Done\n"
                + "click Night Fog\nscreen");
        // Weather and Night Fog both have a Fog start field, so the Night Fog lookup uses only the
        // dump from its last screen line onward.
        String nightFog = layout.substring(layout.lastIndexOf("screen NightFogScreen"));
        String out = HostRun.run(gameDir, OPEN
                + "click Night Haze\n" + setText(clickAfter(layout, "Strength"), "-20.5") + "click Done\n"
                + "click Weather\n" + setText(clickAfter(layout, "Fog start"), "250") + "click Done\n"
                + "click Night Fog\n" + setText(clickAfter(nightFog, "Fog start"), "40.6") + "click Done\n");
        // The echoed type line must show the box holding exactly -20.5, with no rounding or clamp.
        assertTrue(out.contains("type \"-20.5\" -> EditBox \"\" value=\"-20.5\""), out);
        assertEquals(-20.5F, plains(gameDir).getAsJsonObject("haze").get("nightBottomY").getAsFloat(), out);
        assertEquals(250.0F, HostRun.config(gameDir).getAsJsonObject("weather").getAsJsonObject("rain").get("fogEnd").getAsFloat(), out);
        // Whole-number fields round typed decimals.
        assertEquals(41.0F, plains(gameDir).get("nightEndDistance").getAsFloat(), out);
    }

    @Test
    void walkingIntoAnotherBiomeOnTheNightScreensKeepsEachBiomesOwnValues() throws Exception {
        // Each night screen edits the biome it was opened in. The night fog drag happens in plains
        // before the walk, so plains gets about 101 and desert keeps 350. The night haze screen,
        // opened in desert, sets desert's bottom to 32 and leaves plains at -64 after the walk
        // back.
        String out = HostRun.run(gameDir, OPEN + "click Night Fog\ndrag Fog end 0.1\nbiome minecraft:desert\ntick 1\nclick Done\n"
                + "click Night Haze\ndrag Bottom 1\nbiome minecraft:plains\ntick 1\nclick Done\n");
        JsonObject desert = HostRun.config(gameDir).getAsJsonObject("biomes").getAsJsonObject("minecraft:desert");
        assertEquals(101.0F, plains(gameDir).get("nightEndDistance").getAsFloat(), 1.0F, out);
        assertEquals(350.0F, desert.get("nightEndDistance").getAsFloat(), out);
        assertEquals(32.0F, desert.getAsJsonObject("haze").get("nightBottomY").getAsFloat(), out);
        assertEquals(-64.0F, plains(gameDir).getAsJsonObject("haze").get("nightBottomY").getAsFloat(), out);
    }

}
