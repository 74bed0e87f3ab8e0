// Stand-in of Minecraft's ClientLevel (not the real game): the level the host's player stands in.
// One biome covers it (the host's `biome` command sets it); the ground is flat at SURFACE_Y; below
// it lies water in oceans and rivers, stone elsewhere. Weather and time are set by the host.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.timeline.Timelines;

public class ClientLevel extends Level {
    public static final int SURFACE_Y = 64;
    /** Host: the render distance in chunks, which gives the level's base fog distances. */
    public static final int RENDER_DISTANCE_CHUNKS = 12;

    private final Registry<Biome> biomes;
    private Holder.Reference<Biome> biome;
    private float rainLevel;
    private float thunderLevel;
    private long dayTime = 1000L;
    private long gameTime;
    private final EnvironmentAttributeSystem environmentAttributes;
    /** Host: seeded, so that a run can be repeated. */
    public final RandomSource random = RandomSource.create(0L);

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess);
        this.biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        this.environmentAttributes = this.addEnvironmentAttributeLayers(EnvironmentAttributeSystem.builder()).build();
        setBiome(Identifier.withDefaultNamespace("plains"));
    }

    /** Host: a level with the host's biome registry. */
    public static ClientLevel create() {
        RegistryAccess access = new RegistryAccess();
        access.add(Registries.BIOME, Biomes.createRegistry());
        access.add(Registries.TIMELINE, Timelines.createRegistry());
        return new ClientLevel(access);
    }

    /**
     * The level's layers: the default ones (timelines, biome colours), then the fog distances of the
     * render distance (terrain fog: it ends at the render distance and starts a tenth before, 4 to 64
     * blocks).
     */
    private EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
        builder.addDefaultLayers(this);
        float renderDistance = RENDER_DISTANCE_CHUNKS * 16.0F;
        builder.addConstantLayer(EnvironmentAttributes.FOG_START_DISTANCE,
                start -> renderDistance - Mth.clamp(renderDistance / 10.0F, 4.0F, 64.0F));
        builder.addConstantLayer(EnvironmentAttributes.FOG_END_DISTANCE, end -> renderDistance);
        return builder;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** Host: the biome of the whole level. */
    public void setBiome(Identifier id) {
        biome = biomes.get(net.minecraft.resources.ResourceKey.create(Registries.BIOME, id))
                .orElseThrow(() -> new IllegalArgumentException("unknown biome " + id));
    }

    /** Host: rain and thunder strength, 0 to 1. */
    public void setWeather(float rain, float thunder) {
        rainLevel = rain;
        thunderLevel = thunder;
        environmentAttributes.invalidateTickCache();
    }

    /** Host: the time of day in ticks. */
    public void setDayTime(long time) {
        dayTime = time;
        environmentAttributes.invalidateTickCache();
    }

    /** Host: one tick of the level clock. */
    public void tickTime() {
        gameTime++;
        dayTime++;
        environmentAttributes.invalidateTickCache();
        tickEntities();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The newest generation's name of the overworld's time of day. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public int getMinY() {
        return -64;
    }

    /** The older name of getMinY(). */
    public int getMinBuildHeight() {
        return getMinY();
    }

    public int getMaxY() {
        return 319;
    }

    /** Host: whether the level has water below the surface here (oceans and rivers). */
    public boolean isWaterAt(BlockPos pos) {
        String path = biome.key().identifier().getPath();
        return pos.getY() < SURFACE_Y && (path.contains("ocean") || path.contains("river"));
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return pos.getY() >= SURFACE_Y;
    }

    /** Sky light is full above the ground and none below it; nothing gives block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= SURFACE_Y;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The first block above the ground, which is flat (water in oceans and rivers counts as ground). */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), SURFACE_Y, pos.getZ());
    }

    /** Sky light lowered by the sky's darkening, or block light if that is more. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    /** As the game darkens the sky by the time of day, rain and thunder: 0 at noon, 11 at midnight. */
    private int skyDarken() {
        double dayFraction = dayTime / 24000.0 - 0.25;
        dayFraction -= Math.floor(dayFraction);
        double timeOfDay = (dayFraction * 2.0 + (0.5 - Math.cos(dayFraction * Math.PI) / 2.0)) / 3.0;
        double daylight = 0.5 + 2.0 * Mth.clamp(Math.cos(timeOfDay * Math.PI * 2.0), -0.25, 0.25);
        double rain = 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        return (int) ((1.0 - daylight * rain * thunder) * 11.0);
    }

    // ---- Older-generation sky, clouds, lightning, sounds and block ticks (renderer hooks) ----

    private final net.minecraft.client.renderer.DimensionSpecialEffects effects = net.minecraft.client.renderer.DimensionSpecialEffects.OVERWORLD;
    private final java.util.List<net.minecraft.world.entity.LightningBolt> lightningBolts = new java.util.ArrayList<>();
    private int skyFlashTime;

    public net.minecraft.client.renderer.DimensionSpecialEffects effects() {
        return effects;
    }

    /** The sun's angle as a fraction of a full turn: 0 at noon, 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        double fraction = dayTime / 24000.0 - 0.25;
        fraction -= Math.floor(fraction);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F;
    }

    /** The older generation's sky colour: the biome's sky colour, darkened by night and weather, lit by a flash. */
    public Vec3 getSkyColor(Vec3 cameraPos, float partialTick) {
        float brightness = Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
        int sky = getBiome(BlockPos.containing(cameraPos)).value().getSpecialEffects().getSkyColor();
        float red = (sky >> 16 & 0xFF) / 255.0F * brightness;
        float green = (sky >> 8 & 0xFF) / 255.0F * brightness;
        float blue = (sky & 0xFF) / 255.0F * brightness;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (red * 0.3F + green * 0.59F + blue * 0.11F) * 0.6F;
            float keep = 1.0F - rain * 0.75F;
            red = red * keep + grey * (1.0F - keep);
            green = green * keep + grey * (1.0F - keep);
            blue = blue * keep + grey * (1.0F - keep);
        }
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            float grey = (red * 0.3F + green * 0.59F + blue * 0.11F) * 0.2F;
            float keep = 1.0F - thunder * 0.75F;
            red = red * keep + grey * (1.0F - keep);
            green = green * keep + grey * (1.0F - keep);
            blue = blue * keep + grey * (1.0F - keep);
        }
        int flash = getSkyFlashTime();
        if (flash > 0) {
            float lit = Math.min(flash - partialTick, 1.0F) * 0.45F;
            red = red * (1.0F - lit) + 0.8F * lit;
            green = green * (1.0F - lit) + 0.8F * lit;
            blue = blue * (1.0F - lit) + 1.0F * lit;
        }
        return new Vec3(red, green, blue);
    }

    /** The older generation's cloud colour: white, darkened by night and weather. */
    public Vec3 getCloudColor(float partialTick) {
        float brightness = Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
        float red = brightness * 0.9F + 0.1F;
        float green = brightness * 0.9F + 0.1F;
        float blue = brightness * 0.85F + 0.15F;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (red * 0.3F + green * 0.59F + blue * 0.11F) * 0.6F;
            float keep = 1.0F - rain * 0.95F;
            red = red * keep + grey * (1.0F - keep);
            green = green * keep + grey * (1.0F - keep);
            blue = blue * keep + grey * (1.0F - keep);
        }
        return new Vec3(red, green, blue);
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int time) {
        skyFlashTime = time;
    }

    /** Host: a bolt strikes: it joins the level and its first tick runs. */
    public void addLightning(net.minecraft.world.entity.LightningBolt bolt) {
        lightningBolts.add(bolt);
        bolt.tick();
    }

    public java.util.List<net.minecraft.world.entity.LightningBolt> lightningBolts() {
        return lightningBolts;
    }

    /** The level's entities tick, and the sky flash fades, as the client level does each tick. */
    private void tickEntities() {
        if (getSkyFlashTime() > 0) {
            setSkyFlashTime(getSkyFlashTime() - 1);
        }
        for (net.minecraft.world.entity.LightningBolt bolt : java.util.List.copyOf(lightningBolts)) {
            bolt.tick();
        }
        lightningBolts.removeIf(net.minecraft.world.entity.LightningBolt::isRemoved);
    }

    /** A sound at a place in the level, handed to the client's sound manager. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                sound, source, volume, pitch, random, x, y, z));
    }

    /**
     * The block at a place: air above the ground; at the ground's top layer the biome's surface
     * block (water in oceans and rivers); stone below.
     */
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos pos) {
        net.minecraft.world.level.block.Block block;
        if (pos.getY() >= SURFACE_Y) {
            block = net.minecraft.world.level.block.Blocks.AIR;
        } else if (isWaterAt(pos)) {
            block = net.minecraft.world.level.block.Blocks.WATER;
        } else if (pos.getY() == SURFACE_Y - 1) {
            block = surfaceBlock(biome.key().identifier().getPath());
        } else {
            block = net.minecraft.world.level.block.Blocks.STONE;
        }
        return block.defaultBlockState();
    }

    private static net.minecraft.world.level.block.Block surfaceBlock(String biome) {
        return switch (biome) {
            case "desert", "beach" -> net.minecraft.world.level.block.Blocks.SAND;
            case "badlands", "eroded_badlands", "wooded_badlands" -> net.minecraft.world.level.block.Blocks.RED_SAND;
            case "mangrove_swamp" -> net.minecraft.world.level.block.Blocks.MUD;
            case "mushroom_fields" -> net.minecraft.world.level.block.Blocks.MYCELIUM;
            case "old_growth_pine_taiga", "old_growth_spruce_taiga" -> net.minecraft.world.level.block.Blocks.PODZOL;
            case "snowy_plains", "ice_spikes", "snowy_slopes", "grove", "frozen_peaks", "snowy_beach" -> net.minecraft.world.level.block.Blocks.SNOW_BLOCK;
            case "the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens" -> net.minecraft.world.level.block.Blocks.END_STONE;
            default -> net.minecraft.world.level.block.Blocks.GRASS_BLOCK;
        };
    }

    /** The client's block ticks around the player: random blocks within 16 and 32 blocks, 667 times each. */
    public void animateTick(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            doAnimateTick(x, y, z, 16, random, null, pos);
            doAnimateTick(x, y, z, 32, random, null, pos);
        }
    }

    /** One block tick: picks a block near (x, y, z); the host's blocks show nothing of their own. */
    public void doAnimateTick(int x, int y, int z, int radius, RandomSource random, net.minecraft.world.level.block.Block block,
                              BlockPos.MutableBlockPos pos) {
        int px = x + random.nextInt(radius) - random.nextInt(radius);
        int py = y + random.nextInt(radius) - random.nextInt(radius);
        int pz = z + random.nextInt(radius) - random.nextInt(radius);
        pos.set(px, py, pz);
        getBlockState(pos);
    }

    /** A particle that may be forced past the 32-block limiter, as the game's level renderer allows. */
    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft client = Minecraft.getInstance();
        if (force || options.getType().getOverrideLimiter()
                || client.gameRenderer.getMainCamera().getPosition().distanceToSqr(new Vec3(x, y, z)) <= 1024.0) {
            client.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
        }
    }

    /** The shapes of the solid blocks (neither air nor water) that the box overlaps; touching is not overlapping. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity,
                                                                                  net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    net.minecraft.world.level.block.state.BlockState state = getBlockState(new BlockPos(x, y, z));
                    net.minecraft.world.phys.AABB block = new net.minecraft.world.phys.AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (!state.isAir() && !state.is(net.minecraft.world.level.block.Blocks.WATER) && block.intersects(box)) {
                        shapes.add(new net.minecraft.world.phys.shapes.VoxelShape(block));
                    }
                }
            }
        }
        return shapes;
    }

    /**
     * The first block shape on the ray. The ground is flat, so a ray from above meets it where it
     * goes below the surface (water stops it only if the context says so); a ray from inside a
     * solid block meets it at once.
     */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.level.ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 hit = null;
        if (from.y < SURFACE_Y) {
            hit = from;
        } else if (to.y < SURFACE_Y) {
            double t = (from.y - SURFACE_Y) / (from.y - to.y);
            hit = from.add((to.x - from.x) * t, (to.y - from.y) * t, (to.z - from.z) * t);
        }
        if (hit != null) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(BlockPos.containing(hit.x, Math.min(hit.y, SURFACE_Y - 1), hit.z));
            if (!state.isAir() && (context.stopsAtWater() || !state.is(net.minecraft.world.level.block.Blocks.WATER))) {
                return net.minecraft.world.phys.BlockHitResult.hit(hit);
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to);
    }

    /**
     * Hands the particle to the client's particle engine. As the game's level renderer does, a
     * particle more than 32 blocks from the camera is not made unless its type overrides the limiter.
     */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft client = Minecraft.getInstance();
        if (options.getType().getOverrideLimiter()
                || client.gameRenderer.getMainCamera().getPosition().distanceToSqr(new Vec3(x, y, z)) <= 1024.0) {
            client.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
        }
    }
}
