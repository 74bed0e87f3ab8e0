/*
 * Counts the "Shader diagnostic: " log lines over 20 ticks, first with the default config and then
 * after storeModeCloud is set. It expects none the first time, then four lines, one of them for
 * clouds.vsh.
 */
package com.briletro.atmospherics.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shader diagnostics that the client tick logs through ShaderConflictDetector. */
class ShaderDiagnosticsTest {
    @TempDir
    Path gameDir;

    static long logged(String out) {
        return out.lines().filter(line -> line.contains("Shader diagnostic: ")).count();
    }

    @Test
    void shaderSourcesAreLoggedOnceWhenStoryModeCloudsAreOn() throws Exception {
        assertEquals(0, logged(HostRun.run(gameDir, "tick 20")));
        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("clouds").addProperty("storeModeCloud", true));
        String out = HostRun.run(gameDir, "tick 20");
        assertEquals(4, logged(out), out);
        // The clouds.vsh line appears exactly once, so the four lines are not one source logged
        // repeatedly.
        assertEquals(1, out.lines().filter(line -> line.contains("Shader diagnostic: minecraft:shaders/core/clouds.vsh ")).count(), out);
    }
}
