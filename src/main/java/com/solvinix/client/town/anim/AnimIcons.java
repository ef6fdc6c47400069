/*
 * Picks a job for a post and an item icon for a job. jobOf uses population for a null or type 1
 * entry, rue for type 2, and otherwise the job of the post's trade, falling back to population.
 * icon builds one ItemStack per entry of AnimRules.JOBS on its first call, caches the array, and
 * indexes it through indexOf.
 */
package com.solvinix.client.town.anim;

import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.town.sim.AnimRules;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item icon for the job of a post. */
final class AnimIcons {
    private static ItemStack[] icons;

    private AnimIcons() {}

    static AnimRules.Job jobOf(AnimPostEntry e) {
        if (e == null || e.type() == 1) return AnimRules.job("population");
        if (e.type() == 2) return AnimRules.job("rue");
        AnimRules.Job j = AnimRules.jobOfTrade(e.trade());
        // A trade with no job of its own is shown as population.
        return j != null ? j : AnimRules.job("population");
    }

    static int indexOf(AnimRules.Job j) {
        // A null or unknown job falls back to the second-to-last entry of JOBS.
        int i = j == null ? -1 : AnimRules.JOBS.indexOf(j);
        return i >= 0 ? i : AnimRules.JOBS.size() - 2;
    }

    static ItemStack icon(AnimRules.Job j) {
        // Built lazily and kept; the array length is JOBS' size at the first call, and indexOf's
        // positions must fit it.
        if (icons == null) {
            ItemStack[] s = new ItemStack[AnimRules.JOBS.size()];
            for (int i = 0; i < s.length; i++) {
                s[i] = new ItemStack(item(AnimRules.JOBS.get(i).key()));
            }
            icons = s;
        }
        return icons[indexOf(j)];
    }

    /**
     * Keys with no case here, population among them, get a player head.
     */
    private static Item item(String key) {
        return switch (key) {
            case "paysan" -> Items.WHEAT;
            case "bucheron" -> Items.IRON_AXE;
            case "mineur" -> Items.IRON_PICKAXE;
            case "forgeron" -> Items.ANVIL;
            case "boulanger" -> Items.BREAD;
            case "boucher" -> Items.COOKED_BEEF;
            case "tavernier" -> Items.BARREL;
            case "menuisier" -> Items.CRAFTING_TABLE;
            case "macon" -> Items.STONECUTTER;
            case "tisserande" -> Items.LOOM;
            case "potier" -> Items.FLOWER_POT;
            case "alchimiste" -> Items.BREWING_STAND;
            case "herboriste" -> Items.FERN;
            case "apiculteur" -> Items.HONEYCOMB;
            case "berger" -> Items.WHITE_WOOL;
            case "pecheur" -> Items.FISHING_ROD;
            case "fleuriste" -> Items.ROSE_BUSH;
            case "archer" -> Items.BOW;
            case "garde" -> Items.SHIELD;
            case "armurier" -> Items.IRON_CHESTPLATE;
            case "maitre_armes" -> Items.IRON_SWORD;
            case "erudit" -> Items.BOOK;
            case "cartographe" -> Items.MAP;
            case "marchand" -> Items.EMERALD;
            case "moine" -> Items.LECTERN;
            case "ingenieur" -> Items.PISTON;
            case "rue" -> Items.IRON_SHOVEL;
            case "menestrel" -> Items.NOTE_BLOCK;
            case "crieur" -> Items.BELL;
            case "palefrenier" -> Items.SADDLE;
            case "remouleur" -> Items.GRINDSTONE;
            default -> Items.PLAYER_HEAD;
        };
    }
}
