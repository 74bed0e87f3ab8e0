package com.briletro.atmospherics.screen;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import com.google.gson.JsonObject;

/** Script pieces and output readers shared by the tests of the newest generation's screens. */
final class ScreenScript {
    /** Opens the main config screen with the mod's key; an open Atmospherics screen applies settings at once. */
    static final String OPEN = "key key.atmospherics.open\ntick 1\n";

    private ScreenScript() {
    }

    /** Replaces the text of an edit box: the click focuses it, then End, eight backspaces and the text. */
    static String setText(String click, String text) {
        return click + "\nkeycode 269\n" + "keycode 259\n".repeat(8) + "type " + text + "\n";
    }

    /** The first group of the last whole line matching the regex, or null. */
    static String last(String out, String regex) {
        Matcher m = Pattern.compile("(?m)^" + regex + "$").matcher(out);
        String found = null;
        while (m.find()) {
            found = m.group(1);
        }
        return found;
    }

    /**
     * A click at the centre of the widget printed right after the one whose label starts with the
     * text: the value field of a slider row, found by the slider's label in a printed screen.
     */
    static String clickAfter(String screen, String label) {
        Matcher m = Pattern.compile("(?m)^widget \\S+ \"" + Pattern.quote(label) + ".*\\R^widget .* at (\\d+) (\\d+) size (\\d+) (\\d+)$")
                .matcher(screen);
        if (!m.find()) {
            throw new AssertionError("no widget after \"" + label + "\" in\n" + screen);
        }
        return "click " + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2) + " "
                + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2);
    }

    static JsonObject plains(Path gameDir) throws Exception {
        return HostRun.config(gameDir).getAsJsonObject("biomes").getAsJsonObject("minecraft:plains");
    }
}
