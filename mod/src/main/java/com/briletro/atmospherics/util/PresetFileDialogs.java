/*
 * Opens native save and open file dialogs through LWJGL's tinyfd bindings for preset export and
 * import, and turns the choice into a Path. Both public methods go through runDialog, which
 * returns null on cancel, on a blank choice or on any Throwable. Export paths always end in .json,
 * while import paths are returned as chosen.
 */
package com.briletro.atmospherics.util;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native OS file dialogs for preset import/export on the client.
 */
public final class PresetFileDialogs {
    private PresetFileDialogs() {}

    public static Path chooseExportPath() {
        return runDialog(true);
    }

    public static Path chooseImportPath() {
        return runDialog(false);
    }

    private static Path runDialog(boolean saveDialog) {
        // Filter strings are allocated on this stack frame, which is popped only after the
        // blocking dialog call returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Asks tinyfd to treat strings as UTF-8 on Windows.
            TinyFileDialogs.tinyfd_setGlobalInt("tinyfd_winUtf8", 1);

            // The open dialog on macOS is shown without the JSON filter list.
            boolean useJsonFilter = saveDialog || !isMacOs();

            PointerBuffer filters = null;
            String filterDescription = null;
            if (useJsonFilter) {
                // One-entry pointer array holding the pattern; flip sets its limit to 1 so the
                // native side sees exactly one filter.
                filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json"));
                filters.flip();
                filterDescription = "JSON Preset (*.json)";
            }

            String selected = saveDialog
                ? TinyFileDialogs.tinyfd_saveFileDialog(
                    "Export Atmospherics preset",
                    "atmospherics-preset.json",
                    filters,
                    filterDescription
                )
                : TinyFileDialogs.tinyfd_openFileDialog(
                    "Import Atmospherics preset",
                    "",
                    filters,
                    filterDescription,
                    false
                );

            // A cancelled dialog returns null, and a blank path is treated the same way.
            if (selected == null || selected.isBlank()) {
                return null;
            }

            Path path = Path.of(selected);
            return saveDialog ? ensureJsonExtension(path) : path;
        } catch (Throwable ignored) {
            // Any failure, including errors from the native library, is reported as no selection.
            return null;
        }
    }

    private static boolean isMacOs() {
        String osName = System.getProperty("os.name", "");
        return osName.toLowerCase().contains("mac");
    }

    /**
     * Appends .json unless the name already ends with it in any case: "preset" becomes
     * "preset.json", while "A.JSON" is kept.
     */
    private static Path ensureJsonExtension(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.toLowerCase().endsWith(".json") ? path : path.resolveSibling(fileName + ".json");
    }
}
