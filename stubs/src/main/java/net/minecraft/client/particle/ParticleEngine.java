// Stand-in of Minecraft's ParticleEngine (not the real game): makes the particles that a level is
// asked to add, through the provider registered for their type, and ticks them until they die. The
// host has no GPU, so nothing is drawn; it counts what was added, per particle type.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class ParticleEngine {
    /** The sheets drawn each frame, in this order; particles of any other sheet are not drawn. */
    private static final List<ParticleRenderType> RENDER_ORDER = List.of(ParticleRenderType.PARTICLE_SHEET_OPAQUE,
            ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT);

    private ClientLevel level;
    private final SortedMap<String, Integer> rendered = new TreeMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final SortedMap<String, Integer> added = new TreeMap<>();

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.particles.clear();
        this.particlesToAdd.clear();
    }

    /**
     * Makes the particle through its type's provider and adds it; a provider may return null to add
     * nothing. A type without a provider (a vanilla type here) is only counted.
     */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<?> provider = provider(options.getType());
        if (provider == null) {
            count(options.getType());
            return null;
        }
        Particle particle = make(provider, options, x, y, z, xd, yd, zd);
        if (particle != null) {
            add(particle);
            count(options.getType());
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle make(ParticleProvider<T> provider, ParticleOptions options,
                                                      double x, double y, double z, double xd, double yd, double zd) {
        return provider.createParticle((T) options, level, x, y, z, xd, yd, zd);
    }

    /** Added particles join at the end of the next tick, as in the game. */
    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    public void tick() {
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            particle.tick();
            if (!particle.isAlive()) {
                iterator.remove();
            }
        }
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            particles.add(particle);
        }
    }

    /**
     * The older generation's frame: each sheet of the render order begins its batch and its particles
     * write their quads. The host has no GPU: it counts the particles drawn per sheet.
     */
    public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers,
                       net.minecraft.client.renderer.LightTexture lightTexture, net.minecraft.client.Camera camera, float partialTick) {
        for (ParticleRenderType type : RENDER_ORDER) {
            List<Particle> sheet = particles.stream().filter(particle -> particle.getRenderType() == type).toList();
            if (sheet.isEmpty()) {
                continue;
            }
            com.mojang.blaze3d.vertex.BufferBuilder builder = type.begin(com.mojang.blaze3d.vertex.Tesselator.getInstance(),
                    Minecraft.getInstance().getTextureManager());
            for (Particle particle : sheet) {
                particle.render(builder, camera, partialTick);
            }
            rendered.merge(String.valueOf(type), sheet.size(), Integer::sum);
        }
    }

    /** Host: per sheet, how many particles the frames drew since the last call. */
    public SortedMap<String, Integer> takeRenderedCounts() {
        SortedMap<String, Integer> counts = new TreeMap<>(rendered);
        rendered.clear();
        return counts;
    }

    /** Host: how many particles are alive. */
    public int particleCount() {
        return particles.size() + particlesToAdd.size();
    }

    /** Host: per particle type id, how many particles were added since the last call. */
    public SortedMap<String, Integer> takeAddedCounts() {
        SortedMap<String, Integer> counts = new TreeMap<>(added);
        added.clear();
        return counts;
    }

    private void count(ParticleType<?> type) {
        added.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(type)), 1, Integer::sum);
    }

    /** The provider of a type, made on first use from its Fabric factory and its sprite set. */
    private ParticleProvider<?> provider(ParticleType<?> type) {
        if (!providers.containsKey(type)) {
            ParticleFactoryRegistry.PendingParticleFactory<?> factory = ParticleFactoryRegistry.getInstance().factory(type);
            providers.put(type, factory == null ? null : factory.create(new MutableSpriteSet(spriteNames(type))));
        }
        return providers.get(type);
    }

    /**
     * The textures listed by the type's definition, assets/NS/particles/PATH.json, from the resource
     * packs or else the mod's own resources. A type with a factory must have one, as in the game.
     */
    private static List<Identifier> spriteNames(ParticleType<?> type) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Particle type without an id has a factory");
        }
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
        Minecraft client = Minecraft.getInstance();
        try (InputStream in = open(client, file)) {
            if (in == null) {
                throw new IllegalStateException("Missing texture list for particle " + id);
            }
            List<Identifier> names = new ArrayList<>();
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures")) {
                names.add(Identifier.parse(texture.getAsString()));
            }
            return names;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the texture list of particle " + id, e);
        }
    }

    private static InputStream open(Minecraft client, Identifier file) throws IOException {
        Resource resource = client == null ? null : client.getResourceManager().getResource(file).orElse(null);
        if (resource != null) {
            return resource.open();
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (loader != null ? loader : ParticleEngine.class.getClassLoader())
                .getResourceAsStream("assets/" + file.getNamespace() + "/" + file.getPath());
    }

    /** The sprites of one particle type: blank sprites named after its textures. */
    static final class MutableSpriteSet implements FabricSpriteProvider {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        MutableSpriteSet(List<Identifier> names) {
            for (Identifier name : names) {
                sprites.add(new TextureAtlasSprite(name));
            }
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / lifetime);
        }
    }
}
