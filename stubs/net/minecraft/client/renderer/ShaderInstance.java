// Stand-in for Minecraft's ShaderInstance (not the real class): a compiled shader; only a name here.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
