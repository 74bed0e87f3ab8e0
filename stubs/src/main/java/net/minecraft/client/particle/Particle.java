// Stand-in of Minecraft's Particle (not the real game): a point that moves by its speed each tick
// until its lifetime runs out. The ground of the host's flat level stops particles with physics.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

public abstract class Particle {
    /** Host: the seeds of the particles' randoms, so that a run can be repeated. */
    private static final RandomSource SEEDS = RandomSource.create(0L);

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected final RandomSource random = RandomSource.create(SEEDS.nextLong());

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (this.random.nextFloat() * 0.9F + 0.1F));
    }

    /** The given speed; the game's small random change of it is left out. */
    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd -= 0.04 * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
        if (this.onGround) {
            this.xd *= 0.7F;
            this.zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public Particle scale(float scale) {
        return this;
    }

    public Particle setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        return this;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves by the given step; with physics, the ground of the level stops a fall onto it. */
    public void move(double dx, double dy, double dz) {
        double wantedDy = dy;
        if (this.hasPhysics && dy < 0.0 && this.y >= ClientLevel.SURFACE_Y && this.y + dy < ClientLevel.SURFACE_Y
                && !this.level.isWaterAt(BlockPos.containing(this.x + dx, this.y + dy, this.z + dz))) {
            dy = ClientLevel.SURFACE_Y - this.y;
        }
        setPos(this.x + dx, this.y + dy, this.z + dz);
        this.onGround = wantedDy != dy && wantedDy < 0.0;
    }

    /** Packed light at the particle: sky light in bits 20-23, block light in bits 4-7. */
    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
        return this.level.getBrightness(LightLayer.SKY, pos) << 20 | this.level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }
}
