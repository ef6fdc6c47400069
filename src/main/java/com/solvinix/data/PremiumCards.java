/*
 * Holds three fixed lists of premium card items (wallpapers, frames, accents) and a META table
 * that gives each one a rarity and a short description. The table is keyed by the inventory key,
 * built by putting "fond:", "cadre:" or "accent:" before the item id. catalogEntries walks the
 * three lists in turn and joins each item to its META row through that key, so every listed item
 * needs a matching row or catalog building throws. Lookups are linear scans that return the first
 * match, or null. All data is static and built once with List.of, so nothing here changes at
 * runtime.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Les cartes premium (fonds, cadres, accents) : leur liste, leurs raretés et
 * leurs descriptions, et les entrées de catalogue qui en découlent.
 */
public final class PremiumCards {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private PremiumCards() {}

    /** Clef d'un cadre de carte dans l'inventaire premium ({@code "cadre:<id>"}). */
    public static final String FRAME_PREFIX = "cadre:";
    /** Clef d'un accent de rang dans l'inventaire premium ({@code "accent:<id>"}). */
    public static final String ACCENT_PREFIX = "accent:";
    /** Valeur de phase commune aux cadres premium. */
    public static final int FRAME_PHASE = 1000;
    /** Premier index des accents premium. */
    public static final int ACCENT_BASE = 100;

    /** Un bout de la liste : son identifiant de catalogue, sa rareté, et sa courte
     *  description. */
    public record Meta(String id, ArmorSkins.Rarity rarity, String description) {}

    /**
     * Each wallpaper here is PREMIUM, and its id must have a "fond:<id>" row in META, or
     * catalogEntries throws IllegalStateException.
     */
    private static final List<CardBackgrounds.Wallpaper> WALLPAPERS = List.of(
            new CardBackgrounds.Wallpaper("geode",             "Geode d'amethyste",        CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("observatoire",      "Observatoire de laiton",   CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("bibliotheque",      "Bibliotheque enchantee",   CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("aurore_fjord",      "Aurore sur le fjord",      CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("salle_machines",    "Salle des machines",       CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("cite_end",          "Cite de l'End",            CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("monument",          "Monument englouti",        CardBackgrounds.Access.PREMIUM, 10, true),
            new CardBackgrounds.Wallpaper("cathedrale",        "Vitraux de la cathedrale", CardBackgrounds.Access.PREMIUM, 10, true));

    /**
     * Each frame passes 1000, the same value as FRAME_PHASE, and its id must have a "cadre:<id>"
     * row in META.
     */
    private static final List<CardBackgrounds.Frame> FRAMES = List.of(
            new CardBackgrounds.Frame("sertie_amethyste", "Sertie d'amethyste",     1000),
            new CardBackgrounds.Frame("filigrane_or",     "Filigrane d'or",         1000),
            new CardBackgrounds.Frame("rouages",          "Mecanisme de laiton",    1000),
            new CardBackgrounds.Frame("netherite",        "Netherite gravee",       1000),
            new CardBackgrounds.Frame("prismarine",       "Prismarine et lanternes",1000),
            new CardBackgrounds.Frame("purpur",           "Purpur et barres de l'End", 1000),
            new CardBackgrounds.Frame("vitrail",          "Vitrail",                1000),
            new CardBackgrounds.Frame("diamant",          "Diamant taille",         1000));

    /** Un accent premium : son index, son id, son nom et sa couleur RGB. */
    public record Accent(int index, String id, String name, int rgb) {}

    /**
     * Indexes start at ACCENT_BASE and go up by one (100, 101, 102). accent(int) looks items up by
     * this index and accentOfRgb by the colour, each returning the first match.
     */
    private static final List<Accent> ACCENTS = List.of(
            new Accent(100, "amethyste",      "Amethyste chatoyante",  0xB36BFF),
            new Accent(101, "or_royal",       "Or royal",              0xF2C14E),
            new Accent(102, "aurore_boreale", "Aurore",                0x6FE3C1));

    /** Les raretés et les courtes descriptions, par clef d'inventaire. */
    private static final List<Meta> META = List.of(
            new Meta("fond:aurore_fjord",   ArmorSkins.Rarity.MYTHIQUE,    "Voiles d'aurore violets et verts qui ondulent au-dessus d'un fjord gele"),
            new Meta("fond:cathedrale",     ArmorSkins.Rarity.MYTHIQUE,    "Vitraux et rayons colores dans la poussiere d'une nef de pierre"),
            new Meta("fond:geode",          ArmorSkins.Rarity.LEGENDAIRE,  "Un rayon de lune dans une geode, des cristaux qui scintillent"),
            new Meta("fond:observatoire",   ArmorSkins.Rarity.LEGENDAIRE,  "Coupole de laiton et lunette braquee sur une nebuleuse"),
            new Meta("fond:cite_end",       ArmorSkins.Rarity.LEGENDAIRE,  "Tours de purpur flottantes et barres de l'End"),
            new Meta("fond:monument",       ArmorSkins.Rarity.LEGENDAIRE,  "Un monument de prismarine sous les reflets de la surface"),
            new Meta("fond:bibliotheque",   ArmorSkins.Rarity.EPIQUE,      "Rayonnages de chene noir et glyphes d'enchantement qui volent"),
            new Meta("fond:salle_machines", ArmorSkins.Rarity.EPIQUE,      "Engrenages de laiton qui tournent et compose chromatique"),
            new Meta("cadre:vitrail",             ArmorSkins.Rarity.MYTHIQUE,    "Verres sertis de plomb, la lumiere passe de vitre en vitre"),
            new Meta("cadre:sertie_amethyste",    ArmorSkins.Rarity.LEGENDAIRE,  "Or ancien serti d'amethystes, un reflet fait le tour"),
            new Meta("cadre:netherite",           ArmorSkins.Rarity.LEGENDAIRE,  "Netherite gravee, un filet d'or rougeoie lentement"),
            new Meta("cadre:diamant",             ArmorSkins.Rarity.LEGENDAIRE,  "Facettes de diamant, quelques eclats de lumiere"),
            new Meta("cadre:filigrane_or",        ArmorSkins.Rarity.EPIQUE,      "Or fin cisele, un eclat balaie le cadre"),
            new Meta("cadre:rouages",             ArmorSkins.Rarity.EPIQUE,      "Laiton et cuivre, rouages qui tournent aux coins"),
            new Meta("cadre:prismarine",          ArmorSkins.Rarity.EPIQUE,      "Prismarine changeante et lanternes aquatiques"),
            new Meta("cadre:purpur",              ArmorSkins.Rarity.EPIQUE,      "Piliers de purpur et barres de l'End lumineuses"),
            new Meta("accent:amethyste",     ArmorSkins.Rarity.EPIQUE, "Barre d'accent violette, un reflet la parcourt"),
            new Meta("accent:or_royal",      ArmorSkins.Rarity.EPIQUE, "Barre d'accent doree, un reflet la parcourt"),
            new Meta("accent:aurore_boreale",ArmorSkins.Rarity.EPIQUE, "Degrade vert, violet et rose qui glisse lentement"));

    // ---- consultation ----

    public static List<CardBackgrounds.Wallpaper> wallpapers() { return WALLPAPERS; }

    /**
     * The lists are returned directly; List.of lists are unmodifiable, so callers cannot add or
     * remove items through them.
     */
    public static List<CardBackgrounds.Frame> frames() { return FRAMES; }

    public static List<Accent> accents() { return ACCENTS; }

    /** La rareté et la description de chaque carte de la liste, par clef. */
    public static List<Meta> meta() { return META; }

    // ---- recherche ----

    public static CardBackgrounds.Wallpaper wallpaper(String id) {
        // A null id returns null at once. Otherwise the first wallpaper whose id is exactly equal
        // (case-sensitive) is returned, or null if there is none.
        if (id == null) return null;
        for (CardBackgrounds.Wallpaper w : WALLPAPERS) if (w.id().equals(id)) return w;
        return null;
    }

    /**
     * Works like wallpaper(String): null on a null or unknown id, else the first frame with an
     * exactly equal id.
     */
    public static CardBackgrounds.Frame frame(String id) {
        if (id == null) return null;
        for (CardBackgrounds.Frame f : FRAMES) if (f.id().equals(id)) return f;
        return null;
    }

    /** Vrai si le fond d'id {@code id} figure dans la liste premium. */
    public static boolean isPremiumWallpaper(String id) {
        // Null-safe through wallpaper(String): a null or unknown id gives false.
        return wallpaper(id) != null;
    }

    public static boolean isPremiumFrame(String id) {
        return frame(id) != null;
    }

    /**
     * There is no range check, so any index outside the listed ones, such as 0 or 103, simply
     * gives null.
     */
    public static Accent accent(int index) {
        for (Accent a : ACCENTS) if (a.index() == index) return a;
        return null;
    }

    public static Accent accentById(String id) {
        if (id == null) return null;
        for (Accent a : ACCENTS) if (a.id().equals(id)) return a;
        return null;
    }

    /** L'accent dont la couleur est {@code rgb} (sans canal alpha), ou {@code null}. */
    public static Accent accentOfRgb(int rgb) {
        // Masking drops the top byte before comparing. For example, 0xFFB36BFF becomes 0xB36BFF
        // and matches "amethyste", but 0xB36BFE matches nothing and gives null.
        for (Accent a : ACCENTS) if (a.rgb() == (rgb & 0x00FFFFFF)) return a;
        return null;
    }

    // ---- clefs de l'inventaire premium ----

    public static String wallpaperKey(String wallpaperId) { return "fond:" + wallpaperId; }

    /**
     * frameKey("vitrail") gives "cadre:vitrail", the form META uses. No check is made that the id
     * exists.
     */
    public static String frameKey(String frameId) { return FRAME_PREFIX + frameId; }

    public static String accentKey(String accentId) { return ACCENT_PREFIX + accentId; }

    // ---- catalogue de raretés ----

    private static Meta meta(String entryId) {
        // Private overload of the public meta(). It scans META for an exact key match, and the
        // first matching row wins.
        for (Meta m : META) if (m.id().equals(entryId)) return m;
        // Toute carte de la liste doit avoir une rareté
        throw new IllegalStateException("PremiumCards: no rarity for " + entryId);
    }

    /** Ajoute les entrées « carte » à {@code base}, en liste non modifiable. */
    static List<PremiumCatalog.Entry> withCatalogEntries(
            List<PremiumCatalog.Entry> base) {
        // Copies base so the caller's list is left untouched. Card entries come after the base
        // entries, in the order catalogEntries gives them.
        List<PremiumCatalog.Entry> all = new ArrayList<>(base);
        all.addAll(catalogEntries());
        return Collections.unmodifiableList(all);
    }

    /** Les entrées de catalogue des cartes : fonds, puis cadres, puis accents. */
    public static List<PremiumCatalog.Entry> catalogEntries() {
        // A fresh, modifiable list is built on each call. With 8 wallpapers, 8 frames and 3
        // accents, it holds 19 entries, one per META row.
        List<PremiumCatalog.Entry> out = new ArrayList<>();
        for (CardBackgrounds.Wallpaper w : WALLPAPERS) {
            // For example, "geode" gives the key "fond:geode", which matches the LEGENDAIRE row.
            // The META key becomes the entry id, and the item id is passed alongside it.
            Meta m = meta(wallpaperKey(w.id()));
            out.add(new PremiumCatalog.Entry(m.id(), PremiumCatalog.Kind.CARD_BG,
                    w.id(), "Fond " + w.name(), m.rarity(), m.description()));
        }
        for (CardBackgrounds.Frame f : FRAMES) {
            // Frame rows are found through the "cadre:" prefix, and the display name gets the
            // prefix "Cadre ".
            Meta m = meta(frameKey(f.id()));
            out.add(new PremiumCatalog.Entry(m.id(), PremiumCatalog.Kind.CARD_FRAME,
                    f.id(), "Cadre " + f.name(), m.rarity(), m.description()));
        }
        for (Accent a : ACCENTS) {
            // Accent rows are found by the accent's id, not its index, through the "accent:"
            // prefix.
            Meta m = meta(accentKey(a.id()));
            out.add(new PremiumCatalog.Entry(m.id(), PremiumCatalog.Kind.CARD_ACCENT,
                    a.id(), "Accent " + a.name(), m.rarity(), m.description()));
        }
        // Any list item without a META row has already thrown inside meta(String), so when this
        // line is reached every entry has a rarity.
        return out;
    }
}
