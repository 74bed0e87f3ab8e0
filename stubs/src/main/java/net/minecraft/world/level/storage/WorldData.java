// Stand-in of Minecraft's WorldData (not the real game): a saved world's settings.
package net.minecraft.world.level.storage;

public interface WorldData {
    boolean isAllowCommands();
}
