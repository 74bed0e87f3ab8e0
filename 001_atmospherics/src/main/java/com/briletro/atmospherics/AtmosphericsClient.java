/*
 * Connects the mod's client-side hooks to NeoForge. The constructor registers a config screen
 * factory and adds a game-bus listener for level rendering. The class-level subscriber annotation
 * puts the static handlers on the mod bus, where they register a custom particle shader, the
 * particle providers and a built-in resource pack. The shader handler stores the loaded program in
 * a static field of AtmosphericsParticleSheets, where particle code can read it.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.particle.AtmosphericsParticleSheets;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.screen.FogConfigScreen;
import com.briletro.atmospherics.tumbleweed.TumbleweedRenderer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@Mod("atmospherics")
@EventBusSubscriber(modid = "atmospherics", bus = EventBusSubscriber.Bus.MOD)
public class AtmosphericsClient {
    public AtmosphericsClient(ModContainer container) {
        // The factory ignores the Minecraft instance and builds a new FogConfigScreen each time,
        // with the calling screen as its parent.
        container.registerExtensionPoint(IConfigScreenFactory.class, (minecraft, parent) -> new FogConfigScreen(parent));
        // Level-stage rendering arrives on the game bus, not the mod bus, so it is added here on
        // NeoForge.EVENT_BUS rather than through a @SubscribeEvent method below.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, AtmosphericsClient::onRenderLevelStage);
    }

    @SubscribeEvent
    static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // Loading the shader resources can throw IOException, and the method declares it, so a
        // load failure propagates out of the event handler.
        ShaderInstance shader = new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("atmospherics", "particle_no_cutoff"),
                DefaultVertexFormat.PARTICLE);
        // The program reaches the static field through the registration callback, so the field
        // receives the instance the event actually registers.
        event.registerShader(shader, program -> AtmosphericsParticleSheets.noCutoffProgram = program);
    }

    @SubscribeEvent
    static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        AtmosphericsParticles.registerFactories(event);
    }

    static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so this check makes tumbleweeds draw only in
        // the AFTER_ENTITIES pass and not in every stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        TumbleweedRenderer.render(event);
    }

    @SubscribeEvent
    static void onRegisterPackFinders(AddPackFindersEvent event) {
        // The event also fires for server data packs, and this pack is offered only for client
        // resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // The true argument keeps the pack always active, and Pack.Position.TOP places it above
        // other packs so its assets win on conflicts.
        event.addPackFinders(
                ResourceLocation.fromNamespaceAndPath("atmospherics", "resourcepacks/atmospherics_pack"),
                PackType.CLIENT_RESOURCES,
                Component.literal("Atmospherics_Pack"),
                PackSource.BUILT_IN,
                true,
                Pack.Position.TOP
        );
    }
}
