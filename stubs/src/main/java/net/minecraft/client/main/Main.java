// Stand-in of Minecraft's client main (not the real game): the host loop. It creates the client
// (which starts the mod's client entrypoints) and runs a command script from --script FILE or
// standard input, printing plain lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScreenHost;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class Main {
    private final Minecraft client;
    private final PrintStream out = System.out;
    private final FrameCommands frameCommands;
    private final ScreenHost screens = new ScreenHost(System.out);

    private Main(Minecraft client) {
        this.client = client;
        this.frameCommands = new FrameCommands(client, out);
    }

    /**
     * Unlike the game's main, which parses its many options with jopt-simple and then runs the
     * game's render loop, this one reads only --gameDir (default run, where the game's defaults to
     * the working folder) and --script, then runs one command per script line until the input ends
     * or a line reads quit.
     */
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        Path script = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--script")) {
                script = Path.of(args[i + 1]);
            }
        }
        Files.createDirectories(gameDir);
        Main host = new Main(new Minecraft(gameDir));
        host.client.joinWorld();
        System.out.println("[host] started");
        try (BufferedReader in = script != null ? Files.newBufferedReader(script, StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                }
                try {
                    host.run(line.split("\\s+"));
                } catch (RuntimeException e) {
                    System.out.println("[host] error in '" + line + "': " + e);
                }
            }
        }
        System.out.println("[host] stopped");
    }

    private void run(String[] cmd) throws IOException {
        String[] a = Arrays.copyOfRange(cmd, 1, cmd.length);
        switch (cmd[0]) {
            case "tick" -> {
                int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
                for (int i = 0; i < n; i++) {
                    client.tick();
                }
            }
            case "biome" -> {
                client.level.setBiome(Identifier.parse(a[0]));
                out.println("biome " + a[0]);
            }
            case "weather" -> {
                switch (a[0]) {
                    case "clear" -> client.level.setWeather(0.0F, 0.0F);
                    case "rain" -> client.level.setWeather(1.0F, 0.0F);
                    case "thunder" -> client.level.setWeather(1.0F, 1.0F);
                    default -> throw new IllegalArgumentException("weather clear|rain|thunder");
                }
                out.println("weather " + a[0]);
            }
            case "time" -> {
                client.level.setDayTime(Long.parseLong(a[0]));
                out.println("time " + a[0]);
            }
            case "pos" -> {
                client.player.moveTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 ? Float.parseFloat(a[3]) : client.player.getYRot(),
                        a.length > 4 ? Float.parseFloat(a[4]) : client.player.getXRot());
                out.println("pos " + String.join(" ", a));
            }
            case "gamemode" -> {
                client.player.setGameMode(a[0]);
                out.println("gamemode " + a[0]);
            }
            case "singleplayer" -> {
                client.openSingleplayerWorld();
                out.println("singleplayer");
            }
            case "pack" -> {
                client.packs().addPack(a[0], Path.of(a[1]));
                client.reloadResourcePacks();
                out.println("pack " + a[0]);
            }
            case "key" -> {
                KeyMapping key = KeyMappingHelper.registered().stream().filter(k -> k.getName().equals(a[0])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[0]));
                key.click();
                out.println("key " + a[0]);
            }
            case "hud" -> {
                GuiGraphics graphics = new GuiGraphics(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
                HudElementRegistry.elements().forEach((id, element) -> {
                    int before = graphics.ops().size();
                    element.extractRenderState(graphics, DeltaTracker.ONE);
                    out.println("hud " + id + " " + (graphics.ops().size() - before) + " draws");
                });
                graphics.ops().stream().filter(op -> op.text() != null)
                        .forEach(op -> out.println("hud text \"" + op.text() + "\" at " + op.x1() + " " + op.y1()));
            }
            case "env" -> printEnvironment();
            case "frame" -> frameCommands.frame();
            case "lightning" -> frameCommands.lightning();
            case "animate" -> frameCommands.animate(a.length > 0 ? Integer.parseInt(a[0]) : 1);
            case "mouse" -> frameCommands.mouse(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "window" -> frameCommands.window(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "attack" -> {
                client.options.keyAttack.click();
                out.println("attack");
            }
            case "sounds" -> client.getSoundManager().takeEvents().forEach(event -> out.println("sound " + event));
            case "particles" -> client.particleEngine.takeAddedCounts()
                    .forEach((id, count) -> out.println("particle " + id + " " + count));
            case "modmenu", "screen", "click", "drag", "type", "keycode", "esc", "shot" -> screens.run(cmd[0], a);
            default -> out.println("[host] unknown command: " + cmd[0]);
        }
    }

    /** `env`: the level's environment attributes at the player, after all layers (the mod's too). */
    private void printEnvironment() {
        EnvironmentAttributeSystem env = client.level.environmentAttributes();
        Vec3 pos = client.player.position();
        out.println("env fog_color " + rgb(env.getValue(EnvironmentAttributes.FOG_COLOR, pos)));
        out.println("env fog_start " + distance(env.getValue(EnvironmentAttributes.FOG_START_DISTANCE, pos)));
        out.println("env fog_end " + distance(env.getValue(EnvironmentAttributes.FOG_END_DISTANCE, pos)));
        out.println("env water_fog_start " + distance(env.getValue(EnvironmentAttributes.WATER_FOG_START_DISTANCE, pos)));
        out.println("env water_fog_end " + distance(env.getValue(EnvironmentAttributes.WATER_FOG_END_DISTANCE, pos)));
        out.println("env sky_color " + rgb(env.getValue(EnvironmentAttributes.SKY_COLOR, pos)));
        Vector4fc sunrise = env.getValue(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, pos);
        out.println("env sunrise_color " + String.format("0x%02X%06X", channel(sunrise.w()),
                (channel(sunrise.x()) << 16) | (channel(sunrise.y()) << 8) | channel(sunrise.z())));
    }

    private static String rgb(Vector3fc color) {
        return String.format("0x%06X", (channel(color.x()) << 16) | (channel(color.y()) << 8) | channel(color.z()));
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    private static String distance(float blocks) {
        return String.format(java.util.Locale.ROOT, "%.1f", blocks);
    }
}
