// Stand-in for Minecraft's RecipeType (not the real class): a kind of recipe.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");

    private final String id;

    private RecipeType(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
