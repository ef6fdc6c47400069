// Stand-in for Minecraft's BiomeTags (not the real class): the biome tags the mod names, by id rule.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_RIVER = TagKey.vanilla(Registries.BIOME, "is_river",
            p -> p.equals("river") || p.equals("frozen_river"));
}
