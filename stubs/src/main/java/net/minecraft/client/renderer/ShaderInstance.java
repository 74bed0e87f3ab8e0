// Stand-in of Minecraft's ShaderInstance (not the real game): a named shader program. The host has
// no GPU, so nothing is compiled.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
