// Stand-in of Minecraft's EnvironmentAttributeLayer (not the real game): one step that changes an
// attribute's value. Constant and time-based layers give the dimension value; positional layers then
// change it for a position.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public interface EnvironmentAttributeLayer<Value> {
    @FunctionalInterface
    interface Constant<Value> extends EnvironmentAttributeLayer<Value> {
        Value applyConstant(Value base);
    }

    @FunctionalInterface
    interface TimeBased<Value> extends EnvironmentAttributeLayer<Value> {
        Value applyTimeBased(Value base, int cacheTickId);
    }

    @FunctionalInterface
    interface Positional<Value> extends EnvironmentAttributeLayer<Value> {
        Value applyPositional(Value base, Vec3 pos, SpatialAttributeInterpolator biomeInterpolator);
    }
}
