package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Registre des skins d'armes. Réutilise le modèle {@link ArmorSkins.Skin} et
 * le catalogue de {@link ArmorSkins}, auquel s'ajoutent des skins exclusifs
 * aux armes.
 */
public final class WeaponSkins {
    /**
     * Key inside the stack's CUSTOM_DATA component that holds the skin id.
     */
    public static final String DATA_KEY = "ranks_weapon_skin";

    private WeaponSkins() {}

    /**
     * 10 skins exclusifs aux armes — deux par rareté.
     */
    public static final List<ArmorSkins.Skin> EXCLUSIVES = List.of(
            new ArmorSkins.Skin("acier",    "Acier brosse",   ArmorSkins.Rarity.COMMUN,     false, false, "Metal brosse aux reflets froids"),
            new ArmorSkins.Skin("bronze",   "Bronze antique", ArmorSkins.Rarity.COMMUN,     false, false, "Bronze patine des anciens guerriers"),
            new ArmorSkins.Skin("cristal",  "Cristal",        ArmorSkins.Rarity.RARE,       false, false, "Facettes d'amethyste taillee"),
            new ArmorSkins.Skin("ossements","Ossements",      ArmorSkins.Rarity.RARE,       false, false, "Os sculpte grave de motifs"),
            new ArmorSkins.Skin("foudre",   "Foudre",         ArmorSkins.Rarity.EPIQUE,     true,  true,  "Eclairs qui crepitent le long de l'arme"),
            new ArmorSkins.Skin("sang",     "Lame de sang",   ArmorSkins.Rarity.EPIQUE,     true,  true,  "Acier sombre ou perle le sang"),
            new ArmorSkins.Skin("fusion",   "Lame en fusion", ArmorSkins.Rarity.LEGENDAIRE, true,  true,  "Metal chauffe a blanc qui coule"),
            new ArmorSkins.Skin("abysses",  "Abysses",        ArmorSkins.Rarity.LEGENDAIRE, true,  true,  "Bioluminescence des grands fonds"),
            new ArmorSkins.Skin("spectre",  "Spectre",        ArmorSkins.Rarity.MYTHIQUE,   true,  true,  "Flammes fantomes cyan"),
            new ArmorSkins.Skin("celeste",  "Celeste",        ArmorSkins.Rarity.MYTHIQUE,   true,  true,  "Or et nacre, etoiles en orbite")
    );

    /** Catalogue complet : skins d'ArmorSkins + exclusifs aux armes. */
    private static final List<ArmorSkins.Skin> ALL;
    /**
     * Filled from ALL in order, so an exclusive with the same id as an ArmorSkins entry replaces
     * it.
     */
    private static final Map<String, ArmorSkins.Skin> BY_ID = new HashMap<>();
    /** Cache par Item : true = skinnable. Invalidé sur TagsUpdatedEvent (datapack tags). */
    private static final ConcurrentHashMap<Item, Boolean> SKINNABLE;
    static {
        // ArmorSkins entries come first, then EXCLUSIVES; all() and ofRarity() keep this order.
        List<ArmorSkins.Skin> all = new ArrayList<>(ArmorSkins.all());
        all.addAll(EXCLUSIVES);
        ALL = Collections.unmodifiableList(all);
        for (ArmorSkins.Skin sk : ALL) BY_ID.put(sk.id(), sk);
        // Keyed by Item, not by stack, so components never change the answer.
        // SkinnableTools.isListed is cached with it and only a tag reload clears it.
        SKINNABLE = new ConcurrentHashMap<>();
    }

    public static List<ArmorSkins.Skin> all() { return ALL; }

    public static ArmorSkins.Skin byId(String id) {
        if (id == null || id.isEmpty()) return null;
        return BY_ID.get(id);
    }

    /** Tous les skins d'une rareté donnée. */
    public static List<ArmorSkins.Skin> ofRarity(ArmorSkins.Rarity r) {
        // Builds a new list on every call.
        List<ArmorSkins.Skin> out = new ArrayList<>();
        for (ArmorSkins.Skin s : ALL) if (s.rarity() == r) out.add(s);
        return Collections.unmodifiableList(out);
    }

    /** Invalide le cache quand les tags sont rechargés. */
    @EventBusSubscriber(modid = "ranks")
    public static final class TagHook {
        private TagHook() {}
        @SubscribeEvent
        public static void onTags(TagsUpdatedEvent event) { SKINNABLE.clear(); }
    }

    /**
     * Vérifie si un ItemStack est skinnable : armes, outils, arcs, trident,
     * bouclier, élytre ou item listé par {@link SkinnableTools}. Le résultat
     * est mis en cache par Item.
     */
    public static boolean isSkinnable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Cache hit (sauf invalidation via TagsUpdatedEvent).
        Item item = stack.getItem();
        // Get and put are separate, so two threads may both compute an answer for the same item;
        // both get the same value.
        Boolean cached = SKINNABLE.get(item);
        if (cached != null) return cached;
        // Cache miss : on évalue les tags.
        boolean v = skinnableByTags(stack);
        SKINNABLE.put(item, v);
        return v;
    }

    private static boolean skinnableByTags(ItemStack stack) {
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.is(Items.MACE)
                || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES)
                || stack.is(Tags.Items.MINING_TOOL_TOOLS)
                || stack.is(Items.BOW)
                || stack.is(Items.CROSSBOW)
                || stack.is(Items.TRIDENT)
                || stack.is(Items.SHIELD)
                || stack.is(Items.ELYTRA)
                // Outils listés via SkinnableTools
                || SkinnableTools.isListed(stack.getItem());
    }

    /**
     * Skin actuel d'un ItemStack, ou null si pas skinné ou si l'id est
     * inconnu. PAS de défaut : une arme non-skinnée garde son apparence vanilla.
     */
    public static String skinOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.getUnsafe();
        // A stored id that is no longer in the catalogue reads back as null, so the item shows its
        // vanilla look.
        if (!tag.contains(DATA_KEY)) return null;
        String id = tag.getString(DATA_KEY);
        return byId(id) != null ? id : null;
    }

    /** Applique un skin (ou null / vide pour retirer). Écrit dans CUSTOM_DATA. */
    public static void setSkin(ItemStack stack, String skinId) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // The id is not checked here; an unknown id is stored but skinOf returns null for it.
            if (skinId == null || skinId.isEmpty()) tag.remove(DATA_KEY);
            else tag.putString(DATA_KEY, skinId);
        });
    }
}
