package com.solvinix.tracking;

import com.solvinix.Ranks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Boucles de crafts : A→B et B→A, les stats montent sans valeur neuve. Détection
 * générique depuis les recettes chargées : recette dont toutes les entrées
 * acceptent les mêmes items, plus la recette inverse.
 *
 * <p>Le tag {@code #ranks:no_craft_credit} exclut aussi des items via un datapack.
 */
public final class CraftLoops {

    /** Items dont le CRAFT ne compte jamais. */
    public static final TagKey<Item> NO_CREDIT = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("ranks", "no_craft_credit"));

    /**
     * Set of (input, output) keys built on demand; null forces a rebuild on the next query.
     */
    private static Set<Long> pairs;

    private CraftLoops() {}

    /** Après rechargement de datapacks. */
    public static void invalidate() { pairs = null; }

    /**
     * Le craft ne compte pas ? Résultat vide ou tagué, ou grille à un seul type
     * d'item formant une paire réversible avec le résultat.
     */
    public static boolean noCredit(MinecraftServer server, ItemStack result,
                                   Container matrix) {
        if (result.isEmpty()) return true;
        if (result.is(NO_CREDIT)) return true;
        if (server == null || matrix == null) return false;
        // Entrées = les slots non vides de la grille, 25 au plus.
        Item in = null;
        // At most 25 slots, a 5×5 grid.
        int n = Math.min(matrix.getContainerSize(), 25);
        for (int i = 0; i < n; i++) {
            ItemStack s = matrix.getItem(i);
            if (s.isEmpty()) continue;
            if (in == null) in = s.getItem();
            else if (in != s.getItem()) return false; // entrées multiples : jamais une boucle pure
        }
        if (in == null) return false;
        if (pairs == null) pairs = build(server);
        return pairs.contains(key(in, result.getItem()));
    }

    private static long key(Item a, Item b) {
        // Input id in the high 32 bits, output id in the low 32. The mask stops sign extension
        // from overwriting the high half, so key(a, b) differs from key(b, a).
        return ((long) BuiltInRegistries.ITEM.getId(a) << 32)
                | (BuiltInRegistries.ITEM.getId(b) & 0xFFFFFFFFL);
    }

    private static Set<Long> build(MinecraftServer server) {
        Map<Item, Set<Item>> single = new HashMap<>(); // in → {out}
        try {
            for (RecipeHolder<CraftingRecipe> h : server.getRecipeManager()
                    .getAllRecipesFor(RecipeType.CRAFTING)) {
                ItemStack out =
                        h.value().getResultItem(server.registryAccess());
                if (out.isEmpty()) continue;
                // Toutes les entrées non vides doivent accepter les mêmes items.
                ItemStack[] base = null;
                boolean ok = true;
                for (Ingredient ing : h.value().getIngredients()) {
                    if (ing.isEmpty()) continue;
                    ItemStack[] it = ing.getItems();
                    if (base == null) base = it;
                    else if (!sameItems(base, it)) { ok = false; break; }
                }
                // Recipes without a usable ingredient, or accepting more than 16 items, are
                // skipped.
                if (!ok || base == null || base.length == 0 || base.length > 16) continue;
                for (ItemStack b : base) single.computeIfAbsent(b.getItem(), k -> new HashSet<>())
                        .add(out.getItem());
            }
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Craft loop scan failed (crafts keep counting normally)", e);
            // This empty set stays cached as pairs until the next invalidate.
            return new HashSet<>(); // aucune paire : les crafts continuent de compter
        }
        Set<Long> out = new HashSet<>();
        for (Map.Entry<Item, Set<Item>> e : single.entrySet())
            for (Item o : e.getValue())
                if (single.containsKey(o) && single.get(o).contains(e.getKey())) {
                    out.add(key(e.getKey(), o));
                    out.add(key(o, e.getKey()));
                }
        // Each pair is stored in both orders, hence the halving.
        Ranks.LOGGER.debug("[activite] {} reversible craft pairs found", out.size() / 2);
        return out;
    }

    private static boolean sameItems(ItemStack[] a,
                                     ItemStack[] b) {
        if (a == b) return true; // même tableau
        if (a.length != b.length) return false;
        // Compared position by position, so the same items in another order are not equal.
        for (int i = 0; i < a.length; i++) if (a[i].getItem() != b[i].getItem()) return false;
        return true;
    }
}
