// Stand-in of Minecraft's LightningBolt (not the real game): a bolt that lives a few ticks. On the
// client its first tick plays the thunder and the impact through the level, and while it lives it
// lights the sky through the level's sky flash.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class LightningBolt extends Entity {
    private final ClientLevel level;
    private int life = 2;
    private int flashes;
    public long seed;
    private boolean removed;

    public LightningBolt(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.seed = level.getRandom().nextLong();
        this.flashes = level.getRandom().nextInt(3) + 1;
        moveTo(x, y, z, 0.0F, 0.0F);
    }

    public void tick() {
        if (life == 2) {
            level.playLocalSound(x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                    10000.0F, 0.8F + level.getRandom().nextFloat() * 0.2F, false);
            level.playLocalSound(x, y, z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
                    2.0F, 0.5F + level.getRandom().nextFloat() * 0.2F, false);
        }
        life--;
        if (life < 0) {
            if (flashes == 0) {
                removed = true;
            } else if (life < -level.getRandom().nextInt(10)) {
                flashes--;
                life = 1;
                seed = level.getRandom().nextLong();
            }
        }
        if (life >= 0) {
            level.setSkyFlashTime(2);
        }
    }

    public boolean isRemoved() {
        return removed;
    }
}
