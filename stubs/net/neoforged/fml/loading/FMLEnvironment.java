// Stand-in for FML's FMLEnvironment (not the real class): the physical side. The host runs a
// client with its own integrated server, so it is CLIENT.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.CLIENT;
}
