/*
 * Scripts sessions through More Settings and the screens next to it (sunset and sunrise, sun and
 * moon, stars, comets, global fog and the biome list). Each test checks what the screen saves and,
 * in some cases, what a fresh start then draws or reports. Several tests first run a script that
 * only dumps a screen, then pass that dump and a label to clickAfter to build the clicks of the
 * real script.
 */
package com.briletro.atmospherics.screen;

import static com.briletro.atmospherics.screen.ScreenScript.OPEN;
import static com.briletro.atmospherics.screen.ScreenScript.clickAfter;
import static com.briletro.atmospherics.screen.ScreenScript.last;
import static com.briletro.atmospherics.screen.ScreenScript.setText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens of the newest generation behind the main config screen: each edits and saves its values. */
class NewerScreensTest {
    static final String MORE = OPEN + "click More Settings\n";

    @TempDir
    Path gameDir;

    /**
     * Reads the file anew on each call instead of keeping it, since runs made between calls change
     * it.
     */
    JsonObject config() throws Exception {
        return HostRun.config(gameDir);
    }

    @Test
    void additionalMenuSavesTheTransitionTimeAndResetAsksFirst() throws Exception {
        String out = HostRun.run(gameDir, MORE + "drag Transition 0.5\nclick Reset All Settings\nclick No");
        assertTrue(out.contains("-> ConfirmScreen"), out);
        assertTrue(out.matches("(?s).*click Button \"No\".* -> AdditionalMenuScreen.*"), out);
        // A drag to mid-track saves 1.025 into both the colour and the distance transition times,
        // and answering No to the reset keeps that edit.
        assertEquals(1.025F, config().get("transitionColorTau").getAsFloat(), 0.01F, out);
        assertEquals(1.025F, config().get("transitionDistanceTau").getAsFloat(), 0.01F, out);
    }

    @Test
    void extraSettingsClampsTimesKeepsTheOldValueForTextAndSavesOnSave() throws Exception {
        // Types 30000 and then abc into the edit boxes reached by the empty label, confirming each
        // with key code 257.
        String edit = MORE + "click Sunset and Sunrise\n" + setText("click \"\"", "30000") + "keycode 257\n"
                + setText("click \"\"", "abc") + "keycode 257\n";
        String unsaved = HostRun.run(gameDir, edit);
        assertEquals(11000, config().getAsJsonObject("violetSunsetTime").get("start").getAsInt(), unsaved);
        String out = HostRun.run(gameDir, edit + "click Save and Apply");
        // After Save and Apply, 30000 is clamped to 24000 and abc is refused, which leaves end at
        // 15500; without the save the file kept 11000.
        assertEquals(24000, config().getAsJsonObject("violetSunsetTime").get("start").getAsInt(), out);
        assertEquals(15500, config().getAsJsonObject("violetSunsetTime").get("end").getAsInt(), out);
    }

    @Test
    void extraSettingsVioletFogPickerSavesTheColourThatTheEveningShows() throws Exception {
        String evening = "time 13000\n" + OPEN + "env";
        String before = HostRun.run(gameDir, evening);
        // Near the top left of the violet fog column's square: a pale violet.
        String edit = HostRun.run(gameDir, MORE + "click Sunset and Sunrise\nclick 40 230\nesc");
        // Drops the alpha byte and pads to six hex digits, so 0xFFC8A0E6 becomes 0xC8A0E6, the
        // form the env lines use.
        String violetFog = String.format("0x%06X", config().get("violetFogColor").getAsInt() & 0xFFFFFF);
        // The picked colour must differ from what the evening showed before; otherwise the last
        // check could pass with nothing saved.
        assertFalse(violetFog.equals(last(before, "env fog_color (\\S+)")), before + edit);
        String after = HostRun.run(gameDir, evening);
        assertEquals(violetFog, last(after, "env fog_color (\\S+)"), after);
    }

    @Test
    void celestialReadsBadStoredValuesSanelyAndSavesScaleAndRotation() throws Exception {
        HostRun.editConfig(gameDir, config -> {
            // A stored scale of 0 must show as Sun size: 1.00, and a stored moon rotation of 360
            // must show as 0°.
            config.addProperty("sunTextureScale", 0.0F);
            config.addProperty("moonTextureRotation", 360.0F);
            // The host grabs a slider's handle, which this row slider draws outside its track at 0.
            config.addProperty("sunTextureRotation", 180.0F);
        });
        String out = HostRun.run(gameDir, MORE + "click Sun and Moon\nscreen\ndrag Moon size 1\ndrag Rotation 0.25");
        assertTrue(out.contains("widget CelestialScaleSlider \"Sun size: 1.00\""), out);
        // The regex pins the order of the rows: sun rotation, then moon size, then the moon
        // rotation slider, which must read 0° with value 0.0000.
        assertTrue(out.matches("(?s).*widget CelestialRotationSlider.*\\R+widget CelestialScaleSlider \"Moon size.*"
                + "\\R+widget CelestialRotationSlider \"Rotation: 0°\" value=\"0.0000\".*"), out);
        assertEquals(3.0F, config().get("moonTextureScale").getAsFloat(), 0.01F, out);
        // Dragging to the far end gives the moon size 3.0, and a quarter of the Rotation track
        // gives the sun 90°, which fits a range of 0 to 360.
        assertEquals(90.0F, config().get("sunTextureRotation").getAsFloat(), 1.0F, out);
    }

    @Test
    void starsTakeACommaDecimalClampTypedValuesAndSaveDayAndNight() throws Exception {
        String open = MORE + "click Stars\n";
        String layout = HostRun.run(gameDir, open + "screen");
        String out = HostRun.run(gameDir, open + setText(clickAfter(layout, "Brightness"), "1,5")
                + setText(clickAfter(layout, "Amount"), "9999") + "click Day\ndrag Twinkle 0\nclick Day stars\nclick Colored stars\nesc");
        JsonObject stars = config().getAsJsonObject("stars");
        // The typed 1,5 is read as 1.5 and 9999 is clamped to 1500. After the Day click, the
        // twinkle drag to 0 lands in dayTwinkle, while the night twinkle keeps 0.35.
        assertEquals(1.5F, stars.get("brightness").getAsFloat(), 0.001F, out);
        assertEquals(1500.0F, stars.get("amount").getAsFloat(), out);
        assertEquals(0.0F, stars.get("dayTwinkle").getAsFloat(), out);
        assertEquals(0.35F, stars.get("twinkle").getAsFloat(), 0.001F, out);
        assertTrue(stars.get("dayStars").getAsBoolean(), out);
        assertTrue(stars.get("colored").getAsBoolean(), out);
    }

    @Test
    void aFreshStartDrawsTheStarsThatTheStarsScreenSets() throws Exception {
        String open = MORE + "click Stars\n";
        String layout = HostRun.run(gameDir, open + "screen");
        String out = HostRun.run(gameDir, "time 18000\n" + open + setText(clickAfter(layout, "Amount"), "250") + "esc\nframe");
        // The game's layer, then one full extra layer and half of another.
        assertEquals(List.of("4584", "4584", "2292"), Pattern.compile("(?m)^frame draw Sky minecraft/stars (\\d+)$").matcher(out)
                .results().map(m -> m.group(1)).toList(), out);
    }

    @Test
    void cometsClampTypedValuesAndSaveThem() throws Exception {
        String open = MORE + "click Comets\n";
        String layout = HostRun.run(gameDir, open + "screen");
        // The size has no slider; a size set in the file stays through the clamps.
        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("comets").addProperty("size", 1.2));
        String out = HostRun.run(gameDir, open + "click Comets:\n" + setText(clickAfter(layout, "Flight angle"), "500")
                + setText(clickAfter(layout, "Tail length"), "0.1") + setText(clickAfter(layout, "Speed"), "2.5") + "esc");
        JsonObject comets = config().getAsJsonObject("comets");
        // Clicking Comets: turned comets off. A flight angle of 500 is clamped to 180, a tail
        // length of 0.1 is raised to 0.5, and a speed of 2.5 stays as typed.
        assertFalse(comets.get("enabled").getAsBoolean(), out);
        assertEquals(180.0F, comets.get("flightAngle").getAsFloat(), out);
        assertEquals(0.5F, comets.get("tailLength").getAsFloat(), 0.001F, out);
        assertEquals(2.5F, comets.get("speed").getAsFloat(), 0.001F, out);
        assertEquals(1.2F, comets.get("size").getAsFloat(), 0.001F, out);
        String reopened = HostRun.run(gameDir, open + "screen");
        assertTrue(reopened.contains("widget CometSlider \"Speed: 2.50\""), reopened);
    }

    @Test
    void globalFogLocksItsSlidersWhileOffAndKeepsEndPastStart() throws Exception {
        String out = HostRun.run(gameDir, OPEN + "click Global Fog\nscreen\nclick Global fog:\ndrag Fog end 0\ndrag Fog start 1\nscreen\nesc");
        // The output before the toggle click comes from while global fog was off, when both slider
        // lines must carry inactive; [^\n]* keeps that word on the slider's own line.
        String off = out.substring(0, out.indexOf("click UiButton \"Global fog: OFF\""));
        assertTrue(off.matches("(?s).*widget GlobalFogSlider \"Fog start[^\\n]* inactive .*widget GlobalFogSlider \"Fog end[^\\n]* inactive .*"), out);
        assertTrue(config().get("globalFogEnabled").getAsBoolean(), out);
        // Dragging start to the far end saves 256, and the end, which was dragged to zero first,
        // is pushed one past it to 257.
        assertEquals(256.0F, config().get("globalFogStartDistance").getAsFloat(), out);
        assertEquals(257.0F, config().get("globalFogEndDistance").getAsFloat(), out);
        assertEquals("257", last(out, "widget GlobalFogSlider \"Fog end: (\\d+)\".*"), out);
    }

    @Test
    void biomeListLocksTheBiomesOfASurvivalPlayer() throws Exception {
        // The script sets no game mode; the test expects a survival player, for whom the biome
        // buttons are inactive and no teleport command is sent.
        String out = HostRun.run(gameDir, OPEN + "click Biome List\nclick Plains\nscreen");
        assertTrue(out.contains("widget UiButton \"Plains\" inactive"), out);
        assertTrue(out.contains("text \"Teleporting to a biome needs creative or spectator mode in a world with commands on\""), out);
        assertFalse(out.contains("[host] command"), out);
    }

    @Test
    void biomeListGroupsBiomesMarksOneDoneAndHandsTheChoiceBack() throws Exception {
        String out = HostRun.run(gameDir, "gamemode creative\nsingleplayer\npos 101.5 70 101.5\n" + OPEN + "click Biome List\nclick -\nscreen\n"
                + "click NETHER\nscreen\nclick Warped Forest\nclick Biome List\nclick Plains");
        // tabs[0] is the first tab's dump and tabs[1] is the Nether tab's; each must show only its
        // own groups and biomes.
        String[] tabs = out.split("click UiButton \"NETHER\"");
        assertTrue(tabs[0].contains("widget UiButton \"X\""), out);
        assertTrue(tabs[0].contains("text \"Forests\""), out);
        assertTrue(tabs[1].contains("text \"Nether\""), out);
        assertTrue(tabs[1].contains("widget UiButton \"Warped Forest\" active"), out);
        assertFalse(tabs[1].contains("widget UiButton \"Forest\""), out);
        assertTrue(config().getAsJsonArray("completedBiomes").toString().contains("\"minecraft:plains\""), out);
        // The level holds only plains: no warped forest is found, the nearest plains is where the player stands.
        assertEquals(1, out.split("\\[host\\] command").length - 1, out);
        assertTrue(out.contains("[host] command /tp 100 68 100\n[host] player at 100.0 68.0 100.0"), out);
        assertTrue(out.matches("(?s).*click UiButton \"Warped Forest\".* -> FogConfigScreen.*"), out);
    }

    @Test
    void ctrlZRestoresThePreviousValue() throws Exception {
        // The Ctrl+Z event must be reported as handled and must put the sun size back to 1.00,
        // both on the screen and in the file.
        String out = HostRun.run(gameDir, MORE + "click Sun and Moon\ndrag Sun size 1\nkeycode 90 2\nscreen");
        assertTrue(out.contains("keycode 90 2 handled"), out);
        assertTrue(out.contains("widget CelestialScaleSlider \"Sun size: 1.00\""), out);
        assertEquals(1.0F, config().get("sunTextureScale").getAsFloat(), out);
    }
}
