/*
 * Scripts sessions on the game host to check the main config screen: which inputs open and close
 * it, that its edits reach the saved config and the environment values it reports, and which
 * screens it leads to. The host echoes each command with the screen it leads to. Tests therefore
 * cut the output at a command or match it with regexes, and they read saved values back from the
 * config in the temporary game directory after the run.
 */
package com.briletro.atmospherics.screen;

import static com.briletro.atmospherics.screen.ScreenScript.OPEN;
import static com.briletro.atmospherics.screen.ScreenScript.last;
import static com.briletro.atmospherics.screen.ScreenScript.plains;
import static com.briletro.atmospherics.screen.ScreenScript.setText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main config screen: how it opens and closes, what it edits, and the screens it opens. */
class FogConfigScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void theKeyOpensTheScreenOnlyWhenNoScreenIsOpen() throws Exception {
        String out = HostRun.run(gameDir, OPEN + "screen\nclick More Settings\nkey key.atmospherics.open\ntick 1\nscreen\nesc\nesc");
        assertTrue(out.contains("screen FogConfigScreen \"Atmospherics\""), out);
        // lastIndexOf picks the second press of the open key, made while More Settings is up; the
        // dump after it must still show that screen.
        String second = out.substring(out.lastIndexOf("key key.atmospherics.open"));
        assertTrue(second.contains("screen AdditionalMenuScreen"), out);
        // Opened by the key, the main screen has no parent: Escape closes it.
        assertTrue(second.matches("(?s).*esc -> FogConfigScreen \"Atmospherics\"\\R+esc -> no screen.*"), out);
    }

    @Test
    void modMenuOpensTheScreenOverItsParentAndEscapeReturnsToIt() throws Exception {
        String out = HostRun.run(gameDir, "modmenu\nesc");
        assertTrue(out.contains("modmenu -> FogConfigScreen \"Atmospherics\""), out);
        assertTrue(out.contains("esc -> TitleScreen"), out);
    }

    @Test
    void masterSwitchAndDayFogEditsAreSavedAndChangeTheEnvironment() throws Exception {
        HostRun.editConfig(gameDir, config -> config.addProperty("masterEnabled", true));
        // Edits the colour and drags both distances to mid-track at time 6000, dumps env, then
        // clicks the master switch that was forced on above and dumps env again.
        String out = HostRun.run(gameDir, "time 6000\n" + OPEN + setText("click Fog color", "336699")
                + "drag Fog start 0.5\ndrag Fog end 0.5\ntick 1\nenv\nclick Enabled:\ntick 1\nenv");
        JsonObject plains = plains(gameDir);
        assertEquals(0x336699, plains.get("fogColor").getAsInt(), out);
        // The button still reads ON when it is clicked, so the output before that click line comes
        // from while the mod was enabled.
        String on = out.substring(0, out.indexOf("click UiButton \"Enabled: ON\""));
        assertEquals("0x336699", last(on, "env fog_color (\\S+)"), out);
        // One decimal in Locale.ROOT matches the env line's form, so a saved start of 78.0 must
        // show as fog_start 78.0.
        assertEquals(String.format(Locale.ROOT, "%.1f", plains.get("startDistance").getAsFloat()), last(on, "env fog_start (\\S+)"), out);
        assertEquals(String.format(Locale.ROOT, "%.1f", plains.get("endDistance").getAsFloat()), last(on, "env fog_end (\\S+)"), out);

        assertFalse(HostRun.config(gameDir).get("masterEnabled").getAsBoolean(), out);
        assertNotEquals("0x336699", last(out, "env fog_color (\\S+)"), out);
    }

    @Test
    void mistIntensityAndDistancesAreSavedWhileBadColourAndEndBelowStartAreRefused() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            config.addProperty("airHazeEnabled", false);
            config.getAsJsonObject("biomes").getAsJsonObject("minecraft:plains").addProperty("fogColor", 0x123456);
        });
        // Clicking Mist: turns air haze on, and the intensity drag to mid-track saves 1.5. The
        // text GGGGGG is not hex, so the colour written before the run must survive and the screen
        // shows Invalid color.
        String out = HostRun.run(gameDir, OPEN + "click Mist:\ndrag Intensity 0.5\ndrag Fog start 0.5\ndrag Fog end 0\n"
                + setText("click Fog color", "GGGGGG") + "screen");
        assertTrue(HostRun.config(gameDir).get("airHazeEnabled").getAsBoolean(), out);
        JsonObject plains = plains(gameDir);
        assertEquals(1.5F, plains.get("intensity").getAsFloat(), 0.01F, out);
        float start = plains.get("startDistance").getAsFloat();
        assertEquals(78.0F, start, 1.0F, out);
        // End may not sit below start, so it is saved one block past it. With a start of 78.0, end
        // is 79.0 and the slider reads Fog end: 79, because the int cast is applied before the +
        // 1.
        assertEquals(start + 1.0F, plains.get("endDistance").getAsFloat(), out);
        assertEquals(Integer.toString((int) start + 1), last(out, "widget FogSlider \"Fog end: (\\d+)\".*"), out);
        assertEquals(0x123456, plains.get("fogColor").getAsInt(), out);
        assertTrue(out.contains("text \"Invalid color\""), out);
    }

    @Test
    void whatsNewOpensFromTheMainScreenAndListsTheChangelog() throws Exception {
        String out = HostRun.run(gameDir, OPEN + "click What's New\nscreen\nclick Back");
        assertTrue(out.contains("screen WhatsNewScreen \"What's New\""), out);
        assertTrue(out.contains("text \"Changelog\""), out);
        assertTrue(out.matches("(?s).*click Button \"Back\".* -> FogConfigScreen.*"), out);
    }

    @Test
    void resetAllAsksFirstThenRestoresTheSourcePreset(@TempDir Path freshDir) throws Exception {
        // An empty script in a second fresh directory gives a config with no edits, which serves
        // as the preset the reset must restore.
        HostRun.run(freshDir, "");
        HostRun.editConfig(gameDir, config -> {
            config.addProperty("masterEnabled", false);
            config.getAsJsonObject("biomes").getAsJsonObject("minecraft:plains").addProperty("fogColor", 0x123456);
        });
        String out = HostRun.run(gameDir, OPEN + "click More Settings\nclick Reset All Settings\nscreen\nclick Confirm");
        assertTrue(out.contains("screen ConfirmScreen"), out);
        // Confirm leads back to More Settings. The saved file must then have the master switch on
        // again and the same plains colour as the fresh directory.
        assertTrue(out.matches("(?s).*click Button \"Confirm\".* -> AdditionalMenuScreen.*"), out);
        assertTrue(HostRun.config(gameDir).get("masterEnabled").getAsBoolean(), out);
        assertEquals(plains(freshDir).get("fogColor"), plains(gameDir).get("fogColor"), out);
    }
}
