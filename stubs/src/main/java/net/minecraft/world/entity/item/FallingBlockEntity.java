// Stand-in of Minecraft's FallingBlockEntity (not the real game): a block that moves as an entity.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds state only: no tick moves, lands or drops it, which the game's entity does each tick.
 */
public class FallingBlockEntity extends Entity {
    private final Level level;
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    private boolean noGravity;
    private boolean dropItem = true;
    private int id;
    private BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void disableDrop() {
        this.dropItem = false;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartPos(BlockPos startPos) {
        this.startPos = startPos;
    }
}
