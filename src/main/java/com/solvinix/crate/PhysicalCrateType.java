/*
 * Lists the physical crate kinds, one for each ArmorSkins.Crate plus a vote crate marked by a null
 * crate, and derives ids, reveal delay, display noun and earning hints from that. Lookup tries
 * current ids first, then ids that CrateAliases reports as former.
 */
package com.solvinix.crate;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateAliases;
import com.solvinix.data.CrateRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record PhysicalCrateType(String id, String name, ArmorSkins.Crate crate) {

    private static final List<PhysicalCrateType> ALL;

    static {
        List<PhysicalCrateType> all = new ArrayList<>();
        for (ArmorSkins.Crate c : ArmorSkins.Crate.values()) {
            all.add(new PhysicalCrateType(c.id(), c.displayName(), c));
        }
        // The vote entry has no ArmorSkins.Crate; vote(), noun() and howToEarn() branch on crate
        // being null.
        all.add(new PhysicalCrateType("vote", "Caisse de vote", null));
        ALL = Collections.unmodifiableList(all);
    }

    public static List<PhysicalCrateType> all() {
        return ALL;
    }

    /**
     * Returns null for null or empty ids and for ids that neither match nor resolve; an alias is
     * followed only when isFormer reports it, and only one step.
     */
    public static PhysicalCrateType byId(String id) {
        if (id == null || id.isEmpty()) return null;
        for (PhysicalCrateType t : ALL) {
            if (t.id.equals(id)) return t;
        }
        if (!CrateAliases.isFormer(id)) return null;
        String now = CrateAliases.resolve(id);
        for (PhysicalCrateType t : ALL) {
            if (t.id.equals(now)) return t;
        }
        return null;
    }

    public boolean vote() {
        return crate == null;
    }

    public int revealDelayTicks() {
        // Every non-vote crate uses a fixed 166 ticks.
        return vote() ? ShowTiming.VOTE_REVEAL_TICKS : 166;
    }

    public String noun() {
        if (crate == null) return "recompenses";
        // As a switch expression without default, it must name every family value to compile.
        return switch (crate.family()) {
            case ARMOR, WEAPON -> "skins";
            case MOUNT -> "montures";
            case COSMETIC -> "cosmetiques";
            case EMOTE -> "emotes";
            case COMPANION -> "compagnons";
            case PREMIUM -> "objets premium";
        };
    }

    public List<String> howToEarn(CrateRules rules) {
        List<String> out = new ArrayList<>();
        if (crate == null) {
            out.add("Vote pour le serveur : chaque vote donne une Caisse de vote");
            out.add("Boutique de vote (Clefs de Vote) quand l'offre est active");
            return out;
        }
        // Vote and premium crates return fixed lines; only other crates read rules, using
        // CrateRules.DEFAULT when rules is null.
        if (crate.premium()) {
            out.add("Uniquement avec des Super clefs (boutique en ligne du serveur) : clic droit sur la caisse");
            out.add("Elle ne se gagne jamais en jeu (votes, evenements, phases, cadeaux) : contenu exclusif");
            return out;
        }
        out.addAll((rules == null ? CrateRules.DEFAULT : rules).describe());
        return out;
    }
}
