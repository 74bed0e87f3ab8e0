package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path gameDir;

    @Test
    void launcherAppliesMixinsStartsTheClientAndRunsTheScript() throws Exception {
        String out = HostRun.run(gameDir, "tick 2\nbogus");
        assertTrue(out.contains("Service=StandInLauncher"), out);
        assertTrue(out.contains("[host] started"), out);
        assertTrue(out.contains("[host] unknown command: bogus"), out);
        assertTrue(out.contains("[host] stopped"), out);
    }
}
