// Stand-in for Minecraft's DefaultPlayerSkin (not the real class): the built-in skin a player
// without one of their own gets, picked from their UUID among the game's nine default skins
// (each in a slim and a wide version).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID uuid) {
        int n = NAMES.length * 2;
        int i = Math.floorMod(uuid.hashCode(), n);
        String name = NAMES[i % NAMES.length];
        boolean slim = i < NAMES.length;
        PlayerSkin.Model model = slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        ResourceLocation tex = ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png");
        return new PlayerSkin(tex, null, null, null, model, true);
    }
}
