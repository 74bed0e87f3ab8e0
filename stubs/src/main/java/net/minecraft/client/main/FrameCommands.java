// Stand-in host (not the real game): the host loop's level-render commands. `frame` runs one frame of
// the level render in the game's order (fog and sky of the older generation, the newest fog, the sky
// pass, clouds of both generations, the level's lightning bolts, particles) and prints what was
// computed and submitted; `lightning` strikes a bolt near the player; `animate N` runs the client's
// block ticks around the player; `mouse X Y` clicks through the mouse handler (GUI units).
package net.minecraft.client.main;

import java.io.PrintStream;
import java.util.Locale;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.impl.client.rendering.LevelRenderContextImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

final class FrameCommands {
    private static final float PARTIAL_TICK = 1.0F;

    private final Minecraft client;
    private final PrintStream out;

    FrameCommands(Minecraft client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    /** `frame`: one frame of the level render. */
    void frame() {
        ClientLevel level = client.level;
        Camera camera = client.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.position();
        float renderDistance = ClientLevel.RENDER_DISTANCE_CHUNKS * 16.0F;
        RenderPass.takeDraws();

        // Older generation: fog colour, fog distances, sky colour, sunrise glow.
        FogRenderer.setupColor(camera, PARTIAL_TICK, level, ClientLevel.RENDER_DISTANCE_CHUNKS, 0.0F);
        float[] clear = RenderSystem.getClearColor();
        FogRenderer.levelFogColor();
        float[] fog = RenderSystem.getShaderFogColor();
        out.println("frame fog_color " + rgb(clear[0], clear[1], clear[2]) + " alpha " + number(fog[3], 3));
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, false, PARTIAL_TICK);
        out.println("frame sky_fog " + number(RenderSystem.getShaderFogStart(), 1) + " " + number(RenderSystem.getShaderFogEnd(), 1));
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, renderDistance, false, PARTIAL_TICK);
        out.println("frame terrain_fog " + number(RenderSystem.getShaderFogStart(), 1) + " " + number(RenderSystem.getShaderFogEnd(), 1)
                + " " + RenderSystem.getShaderFogShape().name().toLowerCase(Locale.ROOT));
        Vec3 sky = level.getSkyColor(cameraPos, PARTIAL_TICK);
        out.println("frame sky_color " + rgb((float) sky.x, (float) sky.y, (float) sky.z));
        float[] sunrise = level.effects().getSunriseColor(level.getTimeOfDay(PARTIAL_TICK), PARTIAL_TICK);
        out.println("frame sunrise_color " + (sunrise == null ? "none" : argb(sunrise[3], sunrise[0], sunrise[1], sunrise[2])));

        // Newest generation: the fog of the air, then the sky pass.
        Vector4f envFog = client.gameRenderer.getFogRenderer().setupFog(camera, ClientLevel.RENDER_DISTANCE_CHUNKS, DeltaTracker.ONE, level);
        FogData fogData = client.gameRenderer.getFogRenderer().lastFogData();
        out.println("frame env_fog " + rgb(envFog.x(), envFog.y(), envFog.z()) + " start " + number(fogData.environmentalStart, 1)
                + " end " + number(fogData.environmentalEnd, 1) + " sky_end " + number(fogData.skyEnd, 1));
        LevelRenderer levelRenderer = client.levelRenderer;
        levelRenderer.addSkyPass(new GpuBuffer("Fog", 64).slice(), skyState(level, cameraPos));
        SkyRenderer skyRenderer = levelRenderer.skyRenderer();
        Vector4f disc = skyRenderer.lastSkyDisc();
        out.println("frame sky_disc " + (disc == null ? "replaced" : rgb(disc.x(), disc.y(), disc.z()) + " radius " + number(disc.w(), 2)));
        Vector4fc glow = skyRenderer.lastSunriseColor();
        out.println("frame sunrise_glow " + (glow == null ? "none" : argb(glow.w(), glow.x(), glow.y(), glow.z())));
        out.println("frame sun_scale " + number(skyRenderer.lastSunScale(), 2) + " moon_scale " + number(skyRenderer.lastMoonScale(), 2));

        // Clouds: the newest renderer, then the older pass.
        Vec3 cloudColor = level.getCloudColor(PARTIAL_TICK);
        levelRenderer.addCloudsPass(net.minecraft.util.ARGB.colorFromFloat(1.0F, (float) cloudColor.x, (float) cloudColor.y,
                (float) cloudColor.z), level.effects().getCloudHeight(), cameraPos, PARTIAL_TICK);
        CloudRenderer clouds = levelRenderer.cloudRenderer();
        out.println("frame clouds " + (levelRenderer.lastCloudsPrepared()
                ? "color " + String.format("0x%06X", clouds.lastColor() & 0xFFFFFF) + " height " + number(clouds.lastHeight(), 1)
                : "skipped"));
        levelRenderer.renderClouds(new PoseStack(), new Matrix4f(), PARTIAL_TICK, cameraPos.x, cameraPos.y, cameraPos.z);
        Vec3 oldCloud = levelRenderer.lastCloudColor();
        out.println("frame old_clouds " + (oldCloud == null ? "none" : rgb((float) oldCloud.x, (float) oldCloud.y, (float) oldCloud.z)
                + " height " + number(levelRenderer.lastCloudHeight(), 1) + " drift " + number(levelRenderer.lastCloudDrift(), 3)));

        // The level's entities: lightning bolts.
        int bolts = level.lightningBolts().size();
        levelRenderer.renderEntities(new PoseStack(), PARTIAL_TICK);
        int drawn = levelRenderer.lightningBoltRenderer().takeDrawn();
        out.println("frame lightning " + (bolts == 0 ? "none" : drawn == bolts ? "drawn" : drawn == 0 ? "hidden" : "drawn " + drawn + " of " + bolts));

        // The level-render callbacks of the mods: the blocks they submit, at their centres in the level.
        LevelRenderState levelState = new LevelRenderState();
        levelState.cameraRenderState.pos = cameraPos;
        SubmitNodeCollector submits = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContextImpl(new PoseStack(), submits, levelState));
        for (SubmitNodeCollector.BlockSubmit block : submits.blocks()) {
            out.println("frame submit " + block.state().getBlock() + " at " + number(cameraPos.x + block.centre().x(), 2) + " "
                    + number(cameraPos.y + block.centre().y(), 2) + " " + number(cameraPos.z + block.centre().z(), 2));
        }

        // Particles, sheet by sheet.
        client.particleEngine.render(new PoseStack(), MultiBufferSource.immediate(), new LightTexture(), camera, PARTIAL_TICK);
        client.particleEngine.takeRenderedCounts().forEach((sheet, count) -> out.println("frame particles " + sheet + " " + count));

        for (String draw : RenderPass.takeDraws()) {
            out.println("frame draw " + draw);
        }
    }

    /** The sky state of the frame, as the game extracts it from the level. */
    private static SkyRenderState skyState(ClientLevel level, Vec3 cameraPos) {
        SkyRenderState state = new SkyRenderState();
        state.setSkyColor(level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, cameraPos));
        Vector4fc sunrise = level.environmentAttributes().getValue(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, cameraPos);
        state.sunriseAndSunsetColor = sunrise;
        state.isSunriseOrSunset = sunrise.w() > 0.0F;
        float timeOfDay = level.getTimeOfDay(PARTIAL_TICK);
        state.sunAngle = timeOfDay * 360.0F;
        state.moonAngle = state.sunAngle;
        state.starAngle = state.sunAngle;
        state.moonPhase = MoonPhase.ofDay(level.getDayTime() / 24000L);
        state.rainBrightness = 1.0F - level.getRainLevel(PARTIAL_TICK);
        float stars = 1.0F - (Mth.cos(timeOfDay * Mth.TWO_PI) * 2.0F + 0.25F);
        state.starBrightness = Mth.clamp(stars, 0.0F, 1.0F) * 0.5F * state.rainBrightness;
        return state;
    }

    /**
     * `lightning`: a bolt strikes 8 blocks east of the player; its first tick runs at once (its
     * thunder and impact go to the sound manager: `sounds`).
     */
    void lightning() {
        ClientLevel level = client.level;
        LightningBolt bolt = new LightningBolt(level, Math.floor(client.player.getX()) + 8.5, ClientLevel.SURFACE_Y,
                Math.floor(client.player.getZ()) + 0.5);
        level.addLightning(bolt);
        out.println("lightning at " + number(bolt.getX(), 1) + " " + number(bolt.getY(), 1) + " " + number(bolt.getZ(), 1));
        out.println("lightning sky_flash " + level.getSkyFlashTime());
    }

    /** `animate N`: N rounds of the client's block ticks around the player. */
    void animate(int rounds) {
        for (int i = 0; i < rounds; i++) {
            client.level.animateTick(client.player.blockPosition().getX(), client.player.blockPosition().getY(),
                    client.player.blockPosition().getZ());
        }
        out.println("animate " + rounds);
    }

    /**
     * `mouse X Y`: a left click at a point in GUI units (the window's scaled size), through the mouse
     * handler; prints where the open screen saw the pointer, in its own units.
     */
    void mouse(double x, double y) {
        client.mouseHandler.click(x, y);
        net.minecraft.client.gui.screens.Screen screen = client.gui.screen();
        out.println("mouse " + number(x, 1) + " " + number(y, 1) + (screen == null ? " -> no screen"
                : " -> " + screen.getClass().getSimpleName() + " " + screen.width + "x" + screen.height
                + " at " + number(screen.pointerX(), 1) + " " + number(screen.pointerY(), 1)));
    }

    /** `window W H SCALE`: the window's size in pixels and the GUI scale; the open screen is resized. */
    void window(int width, int height, int guiScale) {
        client.getWindow().resize(width, height, guiScale);
        net.minecraft.client.gui.screens.Screen screen = client.gui.screen();
        if (screen != null) {
            screen.resize(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        }
        out.println("window " + width + "x" + height + " scale " + guiScale + " gui " + client.getWindow().getGuiScaledWidth()
                + "x" + client.getWindow().getGuiScaledHeight() + (screen == null ? "" : " screen " + screen.width + "x" + screen.height));
    }

    private static String rgb(float red, float green, float blue) {
        return String.format("0x%02X%02X%02X", channel(red), channel(green), channel(blue));
    }

    private static String argb(float alpha, float red, float green, float blue) {
        return String.format("0x%02X%02X%02X%02X", channel(alpha), channel(red), channel(green), channel(blue));
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    private static String number(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }
}
