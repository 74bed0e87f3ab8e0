/*
 * Drives the preset library screen through HostRun scripts against a temporary game directory. It
 * then checks both the printed screen text and the preset files left on disk. Every script starts
 * with LIBRARY, which opens the config screen and clicks through to the library. localPresets
 * lists the .json files in the presets folder, so each test can assert what saving, renaming and
 * deleting really wrote. HostRun.editConfig, called between runs, fixes the config state that the
 * next run starts from.
 */
package com.briletro.atmospherics.screen;

import static com.briletro.atmospherics.screen.ScreenScript.OPEN;
import static com.briletro.atmospherics.screen.ScreenScript.setText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preset library: local presets saved from the config, bundled ones applied to it. */
class PresetLibraryScreenTest {
    static final String LIBRARY = OPEN + "click Preset Library\n";

    @TempDir
    Path gameDir;

    List<String> localPresets() throws Exception {
        // The presets folder sits beside the config file. A missing folder gives an empty list, so
        // a run that saved nothing compares equal to List.of(). The names are sorted so the result
        // can be compared with a fixed list.
        Path dir = HostRun.configFile(gameDir).resolveSibling("presets");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json")).sorted().toList();
        }
    }

    @Test
    void anInvalidNameIsRefusedAndImportWaitsForItsDialog() throws Exception {
        // The name "..." must be refused. The assertion after the run checks that no file was
        // written for it.
        String out = HostRun.run(gameDir, LIBRARY + "click Preset name\ntype ...\nclick Save Current\nscreen\nclick Import\nscreen");
        assertTrue(out.contains("text \"Enter a valid preset name\""), out);
        assertEquals(List.of(), localPresets(), out);
        // The file dialog runs on its own thread; until it answers, neither dialog can open again.
        String afterImport = out.substring(out.lastIndexOf("click UiButton \"Import\""));
        assertTrue(afterImport.contains("widget UiButton \"Import\" inactive"), out);
        assertTrue(afterImport.contains("widget UiButton \"Export\" inactive"), out);
    }

    @Test
    void localPresetsAreSavedRenamedAndDeletedAndBundledOnesApplied() throws Exception {
        // Saves My Fog, renames it to Evening, then tries to rename with an empty name. Only
        // Evening.json is left afterwards, so the rename replaced the saved file rather than
        // copying it, and the empty name changed nothing.
        String saved = HostRun.run(gameDir, LIBRARY + "click Preset name\ntype My Fog\nclick Save Current\ntick 5\nscreen\n"
                + setText("click Preset name", "Evening") + "click Rename\nscreen\n"
                + setText("click Preset name", "") + "click Rename\nscreen");
        assertTrue(saved.contains("text \"Saved: My Fog.json\""), saved);
        assertTrue(saved.contains("text \"Renamed: Evening.json\""), saved);
        assertTrue(saved.contains("text \"Enter a valid preset name\""), saved);
        assertEquals(List.of("Evening.json"), localPresets(), saved);

        // masterEnabled is forced on first, so finding it off after Vanilla is applied shows that
        // the bundled preset was written into the config.
        HostRun.editConfig(gameDir, config -> config.addProperty("masterEnabled", true));
        // This second run starts from the files the first run saved, so Evening appears in the
        // list and can be deleted.
        String out = HostRun.run(gameDir, LIBRARY + "click Evening\nclick \"\"\nclick Confirm\nscreen\nclick Vanilla\nclick Apply\nscreen");
        assertTrue(out.contains("text \"Deleted: Evening\""), out);
        assertEquals(List.of(), localPresets(), out);
        assertTrue(out.contains("screen FogConfigScreen"), out);
        assertFalse(HostRun.config(gameDir).get("masterEnabled").getAsBoolean(), out);
        assertTrue(out.contains("widget UiButton \"Enabled: OFF\""), out);
    }

    @Test
    void aTypedNameOutlivesABundledPickAndTheScrollbarReachesTheLastPreset() throws Exception {
        StringBuilder save = new StringBuilder(LIBRARY);
        // Each pass types P1 to P8 and then clicks the bundled Vanilla row before saving. The
        // eight files named after the typed text show that the name was kept through the pick.
        for (int i = 1; i <= 8; i++) {
            save.append(setText("click Preset name", "P" + i)).append("click Vanilla\nclick Save Current\ntick 5\n");
        }
        String saved = HostRun.run(gameDir, save.toString());
        assertEquals(List.of("P1.json", "P2.json", "P3.json", "P4.json", "P5.json", "P6.json", "P7.json", "P8.json"), localPresets(), saved);
        // Source, the first row, stays selected; the click lands low on the scrollbar's track.
        String out = HostRun.run(gameDir, LIBRARY + "click 567 225\nscreen");
        // Eight local rows plus the bundled ones overflow the list, so P8 is printed only once the
        // scrollbar click has moved it far enough.
        assertTrue(out.contains("widget UiButton \"P8\""), out);
    }

}
