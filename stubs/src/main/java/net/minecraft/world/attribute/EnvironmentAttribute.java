// Stand-in of Minecraft's EnvironmentAttribute (not the real game): a named value of the environment
// (fog colour, fog distances, sky colour, ...) with the value it has when no layer changes it.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<Value> {
    private final String name;
    private final Value defaultValue;

    EnvironmentAttribute(String name, Value defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String name() {
        return name;
    }

    public Value defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
