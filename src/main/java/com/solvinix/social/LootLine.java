/*
 * Builds and reads shareable loot announcements carried in chat styles. encode turns an opener
 * name and its Drops into a string starting with the marker, meant for the insertion of a hover's
 * text component. fromStyle and isLoot find that string on a Style's SHOW_TEXT hover, and decode
 * rebuilds a Loot, keeping only drops whose type key and id still resolve. resolve maps each Type
 * to its catalog and presents every entry as an ArmorSkins.Skin card, so Drop and Loot can read
 * rarity and names uniformly.
 */
package com.solvinix.social;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.WeaponSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Les annonces de loot partageables du chat, encodees dans l'insertion du hover.
 */
public final class LootLine {
    /**
     * Prefix that encode writes and decode, fromStyle and isLoot require before anything else is
     * read.
     */
    public static final String MARKER = "ranks:loot:";
    /**
     * Each spacer string holds the single character of the matching code point below, so callers
     * may compare either form; change both together.
     */
    public static final String ITEM_SPACER = "\uE200";
    public static final String CRATE_SPACER = "\uE201";
    public static final int ITEM_SPACER_CP = 0xE200;
    public static final int CRATE_SPACER_CP = 0xE201;

    private LootLine() {}

    /** Police des icones de type de loot. */
    public static final ResourceLocation ICON_FONT =
            ResourceLocation.fromNamespaceAndPath("ranks", "loot_icon");

    /** Type d'un loot partageable, avec sa cle, son libelle et son icone. */
    public enum Type {
        /**
         * key is the wire form inside encoded lines; renaming one makes older announcements drop
         * that entry, because byKey then returns null.
         */
        ARMOR("armor", "Skin d'armure", "\uD83D\uDEE1"),
        WEAPON("weapon", "Skin d'arme", "\u2694"),
        COMPANION("companion", "Compagnon", "\uD83D\uDC3E"),
        BABY("baby", "Bebe monstre", "\uD83E\uDD5A"),
        SKIN("skin", "Skin d'armure et d'arme", "\uD83D\uDEE1"),
        MOUNT("mount", "Monture", "\u265E"),
        EMOTE("emote", "Emote", "\u266A"),
        PREMIUM("premium", "Prestige", "\u2666");

        public final String key, label, icon;

        Type(String key, String label, String icon) {
            this.key = key;
            this.label = label;
            this.icon = icon;
        }

        /** Vrai pour les compagnons et les bebes. */
        public boolean companion() {
            // resolve looks up both kinds in Companions.
            return this == COMPANION || this == BABY;
        }

        @Nullable
        public static Type byKey(String k) {
            for (Type t : values()) {
                if (t.key.equals(k)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Un loot: le type + un id resolvable + les fragments du doublon. */
    public record Drop(Type type, String crateId, String id, int fragments) {
        /**
         * encode writes negative fragment counts as 0, so an encoded drop is a duplicate only with
         * a positive count.
         */
        public boolean duplicate() {
            return fragments > 0;
        }

        @Nullable
        public ArmorSkins.Skin entry() {
            return resolve(type, id);
        }

        @Nullable
        public ArmorSkins.Crate crate() {
            return ArmorSkins.Crate.byId(crateId);
        }

        public String crateName() {
            ArmorSkins.Crate c = crate();
            // Falls back to a fixed name when the crate id is unknown.
            return c != null ? c.displayName() : "Caisse";
        }

        public ArmorSkins.Rarity rarity() {
            ArmorSkins.Skin s = entry();
            // An unresolvable entry counts as COMMUN, the baseline best starts from.
            return s != null ? s.rarity() : ArmorSkins.Rarity.COMMUN;
        }

        /** L'entree prestige du drop, null pour tout le reste. */
        @Nullable
        public PremiumCatalog.Entry premium() {
            return type == Type.PREMIUM ? PremiumCatalog.byId(id) : null;
        }

        /** Libelle affiche: le genre du bien prestige si c'en est un, le type sinon. */
        public String label() {
            PremiumCatalog.Entry e = premium();
            return e != null ? e.kindLabel() : type.label;
        }
    }

    /** Une annonce complete: celui qui a ouvert et tous ses drops. */
    public record Loot(String opener, List<Drop> drops) {
        /**
         * Throws on an empty list; decode never builds a Loot without drops.
         */
        public Drop first() {
            return drops.get(0);
        }

        /**
         * Picks the highest rarity ordinal, assuming rarities are declared from lowest to highest;
         * drops COMMUN and MYTHIQUE give MYTHIQUE.
         */
        public ArmorSkins.Rarity best() {
            ArmorSkins.Rarity b = ArmorSkins.Rarity.COMMUN;
            for (Drop d : drops) {
                if (d.rarity().ordinal() > b.ordinal()) {
                    b = d.rarity();
                }
            }
            return b;
        }
    }

    /** Retrouve l'entree d'un loot selon son type, null si l'id n'existe plus. */
    @Nullable
    public static ArmorSkins.Skin resolve(Type type, String id) {
        // Companion types go through Companions, MOUNT, EMOTE and PREMIUM through their own
        // catalogs, WEAPON through WeaponSkins, and everything else, ARMOR and SKIN included,
        // through ArmorSkins.
        if (type == null || id == null) {
            return null;
        }
        if (type.companion()) {
            Companions.Companion c = Companions.byId(id);
            return c == null ? null
                    : new ArmorSkins.Skin(c.id(), c.name(), c.rarity(), true, c.glow(), c.description());
        }
        if (type == Type.MOUNT) {
            return MountCatalog.card(id);
        }
        if (type == Type.EMOTE) {
            return EmoteCatalog.card(id);
        }
        if (type == Type.PREMIUM) {
            PremiumCatalog.Entry e = PremiumCatalog.byId(id);
            if (e == null) {
                return null;
            }
            // A prestige companion whose target companion no longer exists counts as unresolvable,
            // so decode drops it.
            if (e.kind() == PremiumCatalog.Kind.COMPANION
                    && Companions.byId(e.target()) == null) {
                return null;
            }
            return e.card();
        }
        return type == Type.WEAPON ? WeaponSkins.byId(id) : ArmorSkins.byId(id);
    }

    /** Encode une annonce: ranks:loot:opener|type,crate,id,frags|… */
    public static String encode(String opener, List<Drop> drops) {
        // Example: opener Steve with one armor drop gives ranks:loot:Steve|armor,c1,s1,0. Fields
        // are not escaped, so the opener and ids must contain no '|' or ',' or decode will misread
        // them.
        StringBuilder sb = new StringBuilder(MARKER).append(opener);
        for (Drop d : drops) {
            sb.append('|').append(d.type().key).append(',').append(d.crateId()).append(',')
                    .append(d.id()).append(',').append(Math.max(0, d.fragments()));
        }
        return sb.toString();
    }

    /** Decode une insertion; null si ce n'est pas une annonce ou si aucun drop
     *  n'est resolvable. */
    @Nullable
    public static Loot decode(@Nullable String insertion) {
        if (insertion == null || !insertion.startsWith(MARKER)) {
            return null;
        }
        // Segment 0 is the opener and each later segment is one drop.
        String[] parts = insertion.substring(MARKER.length()).split("\\|");
        // With no drop segment there is nothing to announce.
        if (parts.length < 2) {
            return null;
        }
        List<Drop> drops = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String[] f = parts[i].split(",");
            // A malformed segment skips only that drop, not the whole announcement.
            if (f.length < 4) {
                continue;
            }
            Type t = Type.byKey(f[0]);
            if (t == null || resolve(t, f[2]) == null) {
                continue;
            }
            int frag;
            // A non-numeric count becomes 0; a negative number parsed here is kept as is.
            try {
                frag = Integer.parseInt(f[3]);
            } catch (NumberFormatException e) {
                frag = 0;
            }
            drops.add(new Drop(t, f[1], f[2], frag));
        }
        // Unmodifiable so a decoded announcement cannot be altered by its readers.
        return drops.isEmpty() ? null : new Loot(parts[0], Collections.unmodifiableList(drops));
    }

    /** Decode le loot porte par le hover d'un style, null sinon. */
    @Nullable
    public static Loot fromStyle(@Nullable Style style) {
        if (style == null || style.getHoverEvent() == null) {
            return null;
        }
        // Only SHOW_TEXT hovers can carry the insertion; other hover kinds give null here.
        Component hover = style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hover == null) {
            return null;
        }
        String ins = hover.getStyle().getInsertion();
        return ins != null && ins.startsWith(MARKER) ? decode(ins) : null;
    }

    /**
     * Checks only the marker, with no catalog lookups, so it can be true for a line whose decode
     * returns null.
     */
    public static boolean isLoot(@Nullable Style style) {
        if (style == null || style.getHoverEvent() == null) {
            return false;
        }
        Component hover = style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        String ins = hover != null ? hover.getStyle().getInsertion() : null;
        return ins != null && ins.startsWith(MARKER);
    }

    /** Libelle de rarete, deux etoiles pour mythique, une sinon. */
    public static String rarityLabel(ArmorSkins.Rarity r) {
        return (r == ArmorSkins.Rarity.MYTHIQUE ? "\u2726\u2726 " : "\u2726 ") + r.displayName();
    }
}
