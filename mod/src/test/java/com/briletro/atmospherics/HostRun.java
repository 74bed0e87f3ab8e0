package com.briletro.atmospherics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in launcher in its own JVM, as the README's start command does, with a game
 * folder and a command script, and returns what it printed.
 */
public final class HostRun {
    private HostRun() {
    }

    public static String run(Path gameDir, String script, String... extraArgs) throws IOException, InterruptedException {
        Path scriptFile = Files.createTempFile("host", ".txt");
        Files.writeString(scriptFile, script + "\nquit\n");
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.launch.Launcher",
                "--gameDir", gameDir.toString(), "--script", scriptFile.toString()));
        command.addAll(List.of(extraArgs));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Files.deleteIfExists(scriptFile);
        return new String(output, StandardCharsets.UTF_8);
    }
}
