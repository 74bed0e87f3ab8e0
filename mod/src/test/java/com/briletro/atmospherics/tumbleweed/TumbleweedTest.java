/*
 * Starts the host as a child process and talks to it over its standard streams, so later commands
 * can use coordinates read from earlier output. It ticks a desert until a frame draws a dead-bush
 * block, then checks that the block moved one tick later. It then stands the player beside the
 * block and attacks, expecting ground dust and a break sound. A second, scripted run with
 * tumbleweedEnabled off must draw none in 1000 thunder ticks.
 */
package com.briletro.atmospherics.tumbleweed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briletro.atmospherics.HostRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tumbleweeds: ticked, hit by the attack key and drawn on the level-render event from the start. */
class TumbleweedTest {
    /**
     * Captures the x, y and z that the host prints for a drawn dead-bush block, matched against
     * whole lines only.
     */
    private static final Pattern DRAWN = Pattern.compile("(?m)^frame submit Block\\{minecraft:dead_bush\\} at (\\S+) (\\S+) (\\S+)$");

    @TempDir
    Path gameDir;

    /** Sends commands to the running host and reads what they print, up to the echo of the closing marker. */
    private static String send(PrintWriter in, BufferedReader out, String commands) throws IOException {
        // The marker is itself a command, so each batch ends by setting thunder weather; the first
        // batch's 300 ticks therefore run before any thunder is set. A null line means the host's
        // output ended, and it fails with everything printed so far.
        in.println(commands + "\nweather thunder");
        StringBuilder printed = new StringBuilder();
        for (String line = out.readLine(); !"weather thunder".equals(line); line = out.readLine()) {
            assertNotNull(line, printed.toString());
            printed.append(line).append('\n');
        }
        return printed.toString();
    }

    @Test
    void tumbleweedsSpawnInADesertStormRollAreDrawnBrokenByAnAttackAndNoneWhenSwitchedOff() throws Exception {
        // The host reads its commands from standard input here, so the player can be placed by what a frame showed.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launcher",
                "--gameDir", gameDir.toString()).redirectErrorStream(true).start();
        try (BufferedReader out = host.inputReader(); PrintWriter in = new PrintWriter(host.getOutputStream(), true)) {
            String first = send(in, out, "biome minecraft:desert\ntick 300\nframe");
            // Up to 20 more batches of 100 ticks are run, stopping at the first frame that draws a
            // tumbleweed.
            for (int i = 0; i < 20 && !DRAWN.matcher(first).find(); i++) {
                first = send(in, out, "tick 100\nframe");
            }
            String second = send(in, out, "tick 1\nframe\nparticles\nsounds");
            Matcher before = DRAWN.matcher(first);
            Matcher after = DRAWN.matcher(second);
            assertTrue(before.find() && after.find(), first + second);
            // group() is the whole line, coordinates included, so unequal lines mean the block
            // moved within that single tick.
            assertNotEquals(before.group(), after.group());

            // Stand 2.5 blocks east of the tumbleweed on the ground, looking west at its centre.
            double x = Double.parseDouble(after.group(1));
            double y = Double.parseDouble(after.group(2));
            double z = Double.parseDouble(after.group(3));
            // The eye is 1.62 above the ground at y 64, and the target is 2.5 blocks away. For a
            // tumbleweed at y 64.5, atan2(1.12, 2.5) gives about 24 degrees, a downward pitch.
            double pitch = Math.toDegrees(Math.atan2(64 + 1.62 - y, 2.5));
            // Locale.ROOT keeps a decimal point in the numbers whatever the machine's locale, so
            // the host can parse them.
            String hit = send(in, out, String.format(Locale.ROOT, "pos %.2f 64 %.2f 90 %.2f\nattack\ntick 1\nparticles\nsounds", x + 2.5, z, pitch));
            assertTrue(hit.contains("particle atmospherics:desert_dust_ground 18"), hit);
            assertTrue(hit.contains("sound play minecraft:block.grass.break"), hit);
            in.println("quit");
        } finally {
            // Runs even when an assertion fails. It waits up to 60 seconds for quit to end the
            // host, then kills the process in case it has not exited.
            host.waitFor(60, TimeUnit.SECONDS);
            host.destroyForcibly();
        }

        // The host has exited by now, so this config edit is in place before the next run reads
        // it.
        HostRun.editConfig(gameDir, config -> config.getAsJsonObject("sandstormWeather").addProperty("tumbleweedEnabled", false));
        String off = HostRun.run(gameDir, "biome minecraft:desert\nweather thunder\ntick 1000\nframe");
        assertFalse(DRAWN.matcher(off).find(), off);
    }
}
