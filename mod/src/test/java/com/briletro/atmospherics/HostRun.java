/*
 * Starts the host in a separate JVM on the test class path with a script file, and returns its
 * merged output. The config and editConfig methods read and rewrite the JSON config under the game
 * folder between runs. Tests usually call editConfig first, then run, and then check either the
 * returned output or the saved config.
 */
package com.briletro.atmospherics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Starts the stand-in launcher in its own JVM, as the README's start command does, with a game
 * folder and a command script, and returns what it printed.
 */
public final class HostRun {
    private HostRun() {
    }

    public static String run(Path gameDir, String script, String... extraArgs) throws IOException, InterruptedException {
        Path scriptFile = Files.createTempFile("host", ".txt");
        // Appending quit makes the host exit after the last script command, so an empty script
        // just starts the host and quits.
        Files.writeString(scriptFile, script + "\nquit\n");
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.launch.Launcher",
                "--gameDir", gameDir.toString(), "--script", scriptFile.toString()));
        command.addAll(List.of(extraArgs));
        // Merging stderr into stdout means log and error lines are returned together with the
        // script output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes blocks until the process closes its output. The output is therefore fully
        // read before waitFor, and the 60-second limit only starts counting after that.
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The temporary script file is removed after each run.
        Files.deleteIfExists(scriptFile);
        return new String(output, StandardCharsets.UTF_8);
    }

    public static Path configFile(Path gameDir) {
        return gameDir.resolve("config/ambientfog/biome_fog.json");
    }

    public static JsonObject config(Path gameDir) throws IOException {
        return JsonParser.parseString(Files.readString(configFile(gameDir))).getAsJsonObject();
    }

    /** Starts the host once so that it writes its config, then changes the saved config. */
    public static void editConfig(Path gameDir, Consumer<JsonObject> edit) throws IOException, InterruptedException {
        // Only the first call in a fresh folder starts the host. Later calls edit the existing
        // file, so several edits add up.
        if (!Files.exists(configFile(gameDir))) {
            run(gameDir, "");
        }
        JsonObject config = config(gameDir);
        edit.accept(config);
        // The whole tree is written back pretty-printed, so the layout of the previous file is not
        // kept.
        Files.writeString(configFile(gameDir), new GsonBuilder().setPrettyPrinting().create().toJson(config));
    }
}
