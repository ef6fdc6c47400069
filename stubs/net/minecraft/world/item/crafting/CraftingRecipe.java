// Stand-in for Minecraft's CraftingRecipe (not the real class): a crafting table recipe.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
