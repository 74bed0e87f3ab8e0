/*
 * Holds the single list of tumbleweeds that the renderer and hit detector read, and advances it
 * once per client tick. tick() clears everything when the feature is off or there is no world or
 * player, and does nothing while paused. Otherwise it ticks each instance with its distance from
 * the player and removes dead or out-of-range ones. Last, it lets TumbleweedSpawner add new
 * instances to this same manager.
 */
package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.particle.SandstormWeatherTuning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Manages active tumbleweed instances and their lifecycle.
 *
 * Tumbleweeds are cosmetic and client-side only: they are kept in memory,
 * spawn and die as the player moves around, and are never persisted.
 */
public final class TumbleweedManager {

    private static final TumbleweedManager INSTANCE = new TumbleweedManager();
    /**
     * One Random is shared by every instance tick and the spawner.
     */
    private static final Random RNG = new Random();

    private final List<TumbleweedInstance> tumbleweeds = new ArrayList<>();

    private TumbleweedManager() {}

    public static TumbleweedManager get() {
        return INSTANCE;
    }

    /**
     * Returns the backing list itself, so callers iterate live entries and see every addition and
     * removal.
     */
    public List<TumbleweedInstance> all() {
        return tumbleweeds;
    }

    public int aliveCount() {
        // Also counts entries marked dead since the last tick that have not been removed yet.
        return tumbleweeds.size();
    }

    public void add(TumbleweedInstance instance) {
        tumbleweeds.add(instance);
    }

    public void clear() {
        tumbleweeds.clear();
    }

    public void tick(Minecraft client) {
        // Runtime toggle — disabling Tumbleweed in config clears any
        // active instances immediately and blocks new spawns.
        if (!TumbleweedTuning.enabled || !SandstormWeatherTuning.tumbleweedEnabled()) {
            tumbleweeds.clear();
            return;
        }
        // Pausing freezes the existing tumbleweeds rather than clearing them.
        if (client == null || client.isPaused()) return;

        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) {
            tumbleweeds.clear();
            return;
        }
        TumbleweedTuning.sanitize();

        float rain = world.getRainLevel(1f);
        double camX = player.getX();
        double camY = player.getY();
        double camZ = player.getZ();
        double despawnSq = TumbleweedTuning.despawnRadius * TumbleweedTuning.despawnRadius;

        // Removal goes through the iterator, so entries can be dropped mid-loop without a
        // ConcurrentModificationException.
        Iterator<TumbleweedInstance> it = tumbleweeds.iterator();
        while (it.hasNext()) {
            TumbleweedInstance tw = it.next();
            double dx = tw.x - camX;
            double dy = tw.y - camY;
            double dz = tw.z - camZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            double dist = Math.sqrt(distSq);
            // Ticking before the check lets an instance that dies this tick be removed at once;
            // the distance drives its alpha.
            tw.tick(world, rain, dist, RNG);
            if (tw.dead || distSq > despawnSq) {
                it.remove();
            }
        }

        // Spawning runs after cleanup, so new instances get their first tick on the next call.
        TumbleweedSpawner.tick(client, this, RNG);
    }
}
