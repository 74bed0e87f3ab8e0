// Stand-in of Minecraft's DeltaTracker (not the real game): the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
