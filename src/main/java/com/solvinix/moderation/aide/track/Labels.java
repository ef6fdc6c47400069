/*
 * Maps block and entity registry ids to short French labels for reports. A null id gets a generic
 * word. Otherwise the exact full-id table is tried first, then path and namespace rules. Last
 * comes a spelled-out path, followed by the namespace in parentheses unless it is minecraft.
 */
package com.solvinix.moderation.aide.track;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Noms lisibles des identifiants de blocs et d'entités pour les rapports. Cherche
 * d'abord dans les noms connus, puis applique une heuristique sur l'identifiant.
 */
final class Labels {
    private Labels() {
    }

    /**
     * Keys are full id strings including the namespace. Map.ofEntries rejects duplicate keys when
     * the class loads, so each id appears once, while several ids, such as the two funnel ids, can
     * share a label.
     */
    private static final Map<String, String> BLOCKS = Map.ofEntries(
            Map.entry("minecraft:chest", "Coffre"),
            Map.entry("minecraft:trapped_chest", "Coffre piege"),
            Map.entry("minecraft:barrel", "Tonneau"),
            Map.entry("minecraft:hopper", "Tremie"),
            Map.entry("minecraft:dropper", "Droppeur"),
            Map.entry("minecraft:dispenser", "Distributeur"),
            Map.entry("minecraft:furnace", "Four"),
            Map.entry("minecraft:blast_furnace", "Haut fourneau"),
            Map.entry("minecraft:smoker", "Fumoir"),
            Map.entry("minecraft:brewing_stand", "Alambic"),
            Map.entry("minecraft:lectern", "Pupitre"),
            Map.entry("minecraft:decorated_pot", "Pot decore"),
            Map.entry("minecraft:chiseled_bookshelf", "Bibliotheque sculptee"),
            Map.entry("minecraft:jukebox", "Juke-box"),
            Map.entry("minecraft:campfire", "Feu de camp"),
            Map.entry("minecraft:soul_campfire", "Feu de camp des ames"),
            Map.entry("minecraft:crafter", "Fabricateur"),
            Map.entry("minecraft:shulker_box", "Boite de shulker"),
            // Create
            Map.entry("create:depot", "Depot (Create)"),
            Map.entry("create:weighted_ejector", "Ejecteur (Create)"),
            Map.entry("create:deployer", "Deployeur (Create)"),
            Map.entry("create:item_vault", "Coffre-fort (Create)"),
            Map.entry("create:belt", "Tapis (Create)"),
            Map.entry("create:chute", "Chute (Create)"),
            Map.entry("create:smart_chute", "Chute intelligente (Create)"),
            Map.entry("create:basin", "Bassin (Create)"),
            Map.entry("create:andesite_funnel", "Entonnoir (Create)"),
            Map.entry("create:brass_funnel", "Entonnoir (Create)"),
            Map.entry("create:andesite_tunnel", "Tunnel (Create)"),
            Map.entry("create:brass_tunnel", "Tunnel (Create)"),
            Map.entry("create:packager", "Emballeur (Create)"),
            Map.entry("create:package_frogport", "Frogport (Create)"),
            Map.entry("create:mechanical_crafter", "Fabricateur mecanique (Create)"));

    /**
     * Same exact-id lookup as for blocks; both llama ids share one label, so a report doesn't tell
     * them apart.
     */
    private static final Map<String, String> ENTITIES = Map.ofEntries(
            Map.entry("minecraft:item", "au sol"),
            Map.entry("minecraft:item_frame", "Cadre"),
            Map.entry("minecraft:glow_item_frame", "Cadre lumineux"),
            Map.entry("minecraft:armor_stand", "Support d'armure"),
            Map.entry("minecraft:chest_minecart", "Wagonnet a coffre"),
            Map.entry("minecraft:hopper_minecart", "Wagonnet a tremie"),
            Map.entry("minecraft:chest_boat", "Bateau a coffre"),
            Map.entry("minecraft:chest_raft", "Radeau a coffre"),
            Map.entry("minecraft:allay", "Allay"),
            Map.entry("minecraft:horse", "Cheval"),
            Map.entry("minecraft:donkey", "Ane"),
            Map.entry("minecraft:mule", "Mule"),
            Map.entry("minecraft:llama", "Lama"),
            Map.entry("minecraft:trader_llama", "Lama"),
            Map.entry("minecraft:camel", "Dromadaire"),
            Map.entry("minecraft:arrow", "Fleche"),
            Map.entry("minecraft:spectral_arrow", "Fleche spectrale"),
            Map.entry("minecraft:trident", "Trident"),
            Map.entry("minecraft:fox", "Renard"),
            Map.entry("minecraft:villager", "Villageois"));

    static String block(ResourceLocation id) {
        // A null id gives a generic label instead of failing.
        if (id == null) return "Bloc";
        String mapped = BLOCKS.get(id.toString());
        if (mapped != null) return mapped;

        // The rules run in order, so a path ending in shulker_box wins over any namespace rule.
        // For example, a colored shulker box id from any namespace gets the shulker label.
        String path = id.getPath();
        if (path.endsWith("shulker_box")) return "Boite de shulker";
        if (path.endsWith("toolbox")) return "Boite a outils (Create)";
        // This is a substring test rather than a suffix test, so any path containing postbox
        // matches, in any namespace.
        if (path.contains("postbox")) return "Boite aux lettres (Create)";
        if (id.getNamespace().equals("sophisticatedbackpacks")) return "Sac a dos pose";
        if (id.getNamespace().equals("sophisticatedstorage"))
            return spell(path) + " (Sophisticated)";

        // Example: foo:iron_crate gives "Iron crate (foo)", while the unmapped
        // minecraft:smithing_table gives "Smithing table" with no suffix.
        return spell(path) + (id.getNamespace().equals("minecraft") ? ""
                : " (" + id.getNamespace() + ")");
    }

    static String entity(ResourceLocation id) {
        if (id == null) return "Entite";
        String mapped = ENTITIES.get(id.toString());
        if (mapped != null) return mapped;
        // Any path containing contraption maps to one label, whatever the namespace.
        if (id.getPath().contains("contraption")) return "Contraption (Create)";
        return spell(id.getPath()) + (id.getNamespace().equals("minecraft") ? ""
                : " (" + id.getNamespace() + ")");
    }

    /** « empty_xp_bottle » devient « Empty xp bottle ». */
    private static String spell(String path) {
        // Underscores become spaces and only the first character is capitalised. An empty path
        // returns an empty string, which avoids charAt(0) on it.
        String out = path.replace('_', ' ');
        return out.isEmpty() ? out : Character.toUpperCase(out.charAt(0)) + out.substring(1);
    }
}
