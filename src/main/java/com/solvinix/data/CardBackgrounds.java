/*
 * A static catalogue of profile-card looks and the rules for wearing them. The regular wallpapers,
 * frames and accents are fixed lists here. Each lookup searches these lists first and then asks
 * PremiumCards, so callers can resolve any id, regular or premium, through this class alone.
 * canUse and canUseFrame decide from phase, VIP status and the stored unlock, and howTo gives the
 * matching tooltip text.
 */
package com.solvinix.data;

import java.util.List;

/**
 * The profile-card looks: wallpapers (with the rule that decides who may wear each one), frames
 * (gated by phase) and the base accent colours. Premium wallpapers, frames and accents live in
 * {@link PremiumCards}; the lookups here also resolve them, so a worn premium look is known.
 * <p>
 * A wallpaper's unlock is stored on the player as the cosmetic key {@code "fond:<id>"}.
 * {@code "none"} (no wallpaper) and the frame {@code "acier"} are the defaults.
 */
public final class CardBackgrounds {

    private CardBackgrounds() {
    }

    /** How a wallpaper is obtained. */
    public enum Access {
        /** Everyone. */
        FREE,
        /** From the wallpaper's phase on. */
        PHASE,
        /** Any VIP tier. */
        VIP,
        /** Won in a crate (unlock only). */
        CRATE,
        /** Bought in the vote shop (unlock only). */
        SHOP,
        /** Given at an event (unlock only). */
        EVENT,
        /** Prestige crate only (unlock only; permissions never grant it). */
        PREMIUM
    }

    /** A wallpaper: id (also the spec id of its art), name, access rule, phase, animated scene. */
    public record Wallpaper(String id, String name, Access access, int phase, boolean animated) {}

    /** A card frame: id (its drawing style), name and the phase from which it may be worn. */
    public record Frame(String id, String name, int phase) {}

    /** The regular wallpapers, in gallery order (premium ones are in {@link PremiumCards}). */
    private static final List<Wallpaper> WALLPAPERS = List.of(
            new Wallpaper("plaines",  "Plaines",            Access.FREE,  1, true),
            new Wallpaper("foret",    "Foret",              Access.PHASE, 2, true),
            new Wallpaper("riviere",  "Riviere",            Access.PHASE, 3, true),
            new Wallpaper("desert",   "Desert",             Access.PHASE, 4, false),
            new Wallpaper("montagne", "Montagnes",          Access.PHASE, 5, true),
            new Wallpaper("ocean",    "Ocean",              Access.PHASE, 6, true),
            new Wallpaper("village",  "Village",            Access.PHASE, 7, false),
            new Wallpaper("nether",   "Nether",             Access.PHASE, 8, true),
            new Wallpaper("end",      "L'End",              Access.PHASE, 10, true),
            new Wallpaper("etoiles",  "Nuit etoilee",       Access.VIP,   1, true),
            new Wallpaper("atelier",  "Atelier",            Access.SHOP,  1, false),
            new Wallpaper("mine",     "Mine abandonnee",    Access.CRATE, 1, true),
            new Wallpaper("automne",  "Foret d'automne",    Access.EVENT, 1, true));

    /** The regular frames, in display order; "acier" is the default. */
    private static final List<Frame> FRAMES = List.of(
            new Frame("acier",      "Acier",      1),
            new Frame("bois",       "Bois",       2),
            new Frame("cuivre",     "Cuivre",     3),
            new Frame("laiton",     "Laiton",     5),
            new Frame("givre",      "Givre",      6),
            new Frame("or",         "Or",         8),
            new Frame("obsidienne", "Obsidienne", 10));

    /**
     * Base accent colours (RGB, no alpha), indexed from 0. -1 means "the grade colour" (no accent);
     * premium accents use indexes from {@link PremiumCards#ACCENT_BASE}.
     */
    public static final int[] ACCENTS = {
            0xE05555, 0xF09040, 0xF2D04E, 0x6FE36F, 0x4FC3E0, 0x5577FF, 0xB06BE0, 0xEEEEEE
    };

    /**
     * The list comes from List.of and is immutable, so callers cannot add or reorder wallpapers.
     */
    public static List<Wallpaper> wallpapers() { return WALLPAPERS; }

    public static List<Frame> frames() { return FRAMES; }

    /** A regular or premium wallpaper by id, or null (also for null and "none"). */
    public static Wallpaper byId(String id) {
        if (id == null) return null;
        // Regular ids are searched first, so an id present in both catalogues resolves to the
        // regular wallpaper.
        for (Wallpaper w : WALLPAPERS) if (w.id().equals(id)) return w;
        // Any id not found here, "none" included, is left to PremiumCards.wallpaper.
        return PremiumCards.wallpaper(id);
    }

    /** A regular or premium frame by id, or null. */
    public static Frame frameById(String id) {
        if (id == null) return null;
        for (Frame f : FRAMES) if (f.id().equals(id)) return f;
        return PremiumCards.frame(id);
    }

    /** The RGB of accent {@code index} (base or premium), or -1 when there is no such accent. */
    public static int accent(int index) {
        // Indexes 0 to 7 are base accents; for example, 2 gives 0xF2D04E.
        if (index >= 0 && index < ACCENTS.length) return ACCENTS[index];
        // Every other index, including -1 and those past the base array, is looked up in
        // PremiumCards.
        PremiumCards.Accent a = PremiumCards.accent(index);
        return a != null ? a.rgb() : -1;
    }

    /**
     * Whether a player at {@code phase}, VIP or not, holding the {@code "fond:<id>"} unlock or not,
     * may wear {@code w}. An unlock always allows it.
     */
    public static boolean canUse(Wallpaper w, int phase, boolean vip, boolean unlocked) {
        // A null wallpaper, such as byId returns for an unknown id, is never wearable.
        if (w == null) return false;
        // The unlock is checked before the access rule, so a crate, shop, event or premium
        // wallpaper can be worn only through its unlock.
        if (unlocked) return true;
        return switch (w.access()) {
            case FREE -> true;
            // Example: "ocean" (phase 6) is refused at phase 5 and allowed from phase 6 on.
            case PHASE -> phase >= w.phase();
            case VIP -> vip;
            // CRATE, SHOP, EVENT and PREMIUM land here and are refused without an unlock.
            default -> false;
        };
    }

    /** Regular frames open by phase; a premium frame (phase 1000) never passes here. */
    public static boolean canUseFrame(Frame f, int phase) {
        // Example: "laiton" (phase 5) may be worn at phase 5 and above; a null frame is refused.
        return f != null && phase >= f.phase();
    }

    /** How to obtain {@code w}, for tooltips. */
    public static String howTo(Wallpaper w) {
        if (w == null) return "";
        // The switch expression has no default, so a new Access constant will not compile until it
        // gets a text here.
        return switch (w.access()) {
            case FREE -> "Disponible pour tous";
            case PHASE -> "Se debloque en phase " + w.phase();
            case VIP -> "Reserve aux VIP (Mecene, Bienfaiteur, Patron)";
            case CRATE -> "A gagner dans les caisses";
            case SHOP -> "En vente dans la Boutique (clefs de vote)";
            case EVENT -> "Recompense d'evenement";
            case PREMIUM -> "Premium : uniquement dans la Caisse Prestige";
        };
    }
}
