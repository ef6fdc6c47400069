package com.solvinix.emote;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.LibreGestures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Emote<->cosmetic bridge: an emote is "locked" like an armor skin is.
 * <ul>
 *   <li>The base pack is free for everyone.</li>
 *   <li>Each crated emote sits in ONE of four themed crates (see {@link Theme})
 *       at an {@link ArmorSkins.Rarity} (commun/rare/epique/legendaire),
 *       configurable in ranks-emotes.json.</li>
 *   <li>Everything else is free to play.</li>
 * </ul>
 * Emote cards are {@link ArmorSkins.Skin}s whose id carries the
 * {@value #PREFIX} prefix.
 * <p>
 * Only gestures on the wheel can be locked or crated: {@link #lockable}.
 * Premium emotes are never free and never crated here.
 * <p>
 * All access goes through a volatile table reference: reads are lock-free and
 * the reload swaps the table atomically.
 */
public final class EmoteCatalog {

    private EmoteCatalog() {}

    /**
     * The four emote crates, one per theme: the wheel page of a gesture (see
     * {@link #theme}) decides the crate it falls in. Other pages fall through
     * by shape: duets in Duos, the other scenes in Groupe, the rest in Poses.
     */
    public enum Theme {
        DANSES("Danses", "caisse_emotes_danses"),
        DUOS("Duos", "caisse_emotes_duos"),
        POSES("Poses", "caisse_emotes_poses"),
        GROUPE("Groupe", "caisse_emotes_groupe");

        private final String displayName;
        private final String formerCrateId;

        Theme(String displayName, String formerCrateId) {
            this.displayName = displayName;
            this.formerCrateId = formerCrateId;
        }

        public String displayName() { return displayName; }

        /** The former crate id of this theme. */
        public String formerCrateId() { return formerCrateId; }
    }

    /** Id of the emote crate; {@link #THEMES} lists the themes in display order. */
    public static final String CRATE_ID = "caisse_emotes";
    /**
     * THEMES follows enum declaration order.
     */
    public static final List<Theme> THEMES = List.of(Theme.values());

    /**
     * Prefix of the emote entry ids. API: the entry id of a wheel gesture is
     * {@code emote:<gesture id>}.
     */
    public static final String PREFIX = "emote:";

    /**
     * Display and draw order, from most common to rarest. Mythique is left out on purpose.
     */
    public static final ArmorSkins.Rarity[] RARITIES = {
        ArmorSkins.Rarity.COMMUN, ArmorSkins.Rarity.RARE,
        ArmorSkins.Rarity.EPIQUE, ArmorSkins.Rarity.LEGENDAIRE
    };

    /** Default base pack: free for everyone. */
    public static final List<String> DEFAULT_BASE = LibreGestures.withBase(List.of(
        "saluer", "montrer", "applaudir", "assis", "check", "highfive",
        "calin", "assis_ensemble", "poignee_main", "rire", "pleurer",
        "facepalm", "hausser_epaules", "pouce_leve", "gratter_tete",
        "a_genoux_1", "tailleur", "garde_a_vous", "allonge_dos",
        "folk", "ola", "calin_groupe"));

    public static final List<String> DEFAULT_COMMUN = List.of(
        "coeur_mains", "muscles", "a_genoux_2", "allonge_ventre",
        "quatre_pattes", "appuye_mur", "trinquer", "pfc",
        "cri_equipe", "toast_groupe");

    public static final List<String> DEFAULT_RARE = List.of(
        "disco", "robot", "popstar", "mannequin", "s_evanouir",
        "faire_le_mort", "allonge_lit", "bataille_rire", "bras_de_fer",
        "porter_dos", "defile", "veillee", "photo_groupe", "canon_confettis");

    public static final List<String> DEFAULT_EPIQUE = List.of(
        "moonwalk", "breakdance_1", "breakdance_2", "breakdance_3",
        "valse", "porter_bras", "pyramide", "flashmob",
        "battle_danse", "chenille", "bataille_polochons", "saute_mouton",
        "tir_corde");

    public static final List<String> DEFAULT_LEGENDAIRE = List.of(
        "demande_mariage", "haie_honneur_epees", "concert", "porter_triomphe");

    public static Map<ArmorSkins.Rarity, List<String>> defaultRarities() {
        Map<ArmorSkins.Rarity, List<String>> m = new EnumMap<>(ArmorSkins.Rarity.class);
        m.put(ArmorSkins.Rarity.COMMUN, DEFAULT_COMMUN);
        m.put(ArmorSkins.Rarity.RARE, DEFAULT_RARE);
        m.put(ArmorSkins.Rarity.EPIQUE, DEFAULT_EPIQUE);
        m.put(ArmorSkins.Rarity.LEGENDAIRE, DEFAULT_LEGENDAIRE);
        return m;
    }

    /** Immutable-by-swap table. */
    public record Table(
        boolean locked,
        Set<String> base,
        /** Gesture id -> rarity: the crated emotes. */
        Map<String, ArmorSkins.Rarity> rarity,
        /** Emote cards per rarity, across ALL crates. */
        Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> cards,
        /** Entry id ({@code emote:<gesture id>}) -> card. */
        Map<String, ArmorSkins.Skin> entries,
        /** Per-crate card pools, enums complete (every rarity key, even empty). */
        Map<Theme, Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>>> themeCards
    ) {}

    /**
     * Each accessor reads this field anew. Hold one table() result when several lookups must agree
     * across a reload.
     */
    private static volatile Table table = defaultTable();

    /** All emotes locked, the {@link #DEFAULT_BASE} pack free. */
    public static Table defaultTable() {
        Map<String, ArmorSkins.Rarity> r = new LinkedHashMap<>();
        // EnumMap iterates in enum declaration order, so an id listed at two default rarities
        // keeps the first one met.
        for (var e : defaultRarities().entrySet())
            for (String id : e.getValue()) r.putIfAbsent(id, e.getKey());
        // The default table is locked. Anything left out of the base pack and the crate lists
        // stays free.
        return build(true, DEFAULT_BASE, r);
    }

    /**
     * Builds a table, defensively: base ids must be lockable and not premium;
     * a crate entry on a non-lockable gesture, on a premium emote, or already
     * in the base pack is dropped. Mythique counts as Legendaire.
     */
    public static Table build(boolean locked, Collection<String> base, Map<String, ArmorSkins.Rarity> rarity) {
        Set<String> b = new LinkedHashSet<>();
        if (base != null) for (String id : base)
            // premium emotes are never free: a basePack listing one must not set it free.
            if (lockable(id) && !PremiumCatalog.isPremiumEmote(id)) b.add(id);
        Map<String, ArmorSkins.Rarity> r = new LinkedHashMap<>();
        // Entries are taken in GestureDefs declaration order, not config order. Ids in the rarity
        // map that match no gesture are dropped here.
        for (GestureDefs.Def d : GestureDefs.all()) {
            ArmorSkins.Rarity ra = rarity == null ? null : rarity.get(d.id());
            // The base pack wins over a crate: an id in both stays free and gets no card.
            if (ra != null && !b.contains(d.id()) && lockable(d.id())
                    && !PremiumCatalog.isPremiumEmote(d.id()))
                r.put(d.id(), ra == ArmorSkins.Rarity.MYTHIQUE ? ArmorSkins.Rarity.LEGENDAIRE : ra);
        }
        Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> cards = new EnumMap<>(ArmorSkins.Rarity.class);
        // Every rarity gets a list, Mythique included, so cards.get(...) below and in themeCards
        // never returns null.
        for (ArmorSkins.Rarity ra : ArmorSkins.Rarity.values()) cards.put(ra, new ArrayList<>());
        Map<String, ArmorSkins.Skin> entries = new LinkedHashMap<>();
        for (var e : r.entrySet()) {
            GestureDefs.Def d = GestureDefs.get(e.getKey()); // declaration order: stable ids
            String eid = PREFIX + d.id();
            // the card reuses the armor skin shape; blurb = the gesture's kind
            ArmorSkins.Skin card = new ArmorSkins.Skin(eid, d.name(), e.getValue(),
                false, false, describe(d));
            cards.get(e.getValue()).add(card);
            entries.put(eid, card);
        }
        // The lists are frozen only after every card is added. They are filled while still
        // mutable.
        for (ArmorSkins.Rarity ra : ArmorSkins.Rarity.values())
            cards.put(ra, Collections.unmodifiableList(cards.get(ra)));
        return new Table(locked,
            Collections.unmodifiableSet(b), Collections.unmodifiableMap(r),
            Collections.unmodifiableMap(cards), Collections.unmodifiableMap(entries),
            themeCards(cards));
    }

    /** One card pool per {@link Theme}, enums complete. */
    private static Map<Theme, Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>>> themeCards(
            Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> cards) {
        Map<Theme, Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>>> out = new EnumMap<>(Theme.class);
        for (Theme c : THEMES) {
            Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> m = new EnumMap<>(ArmorSkins.Rarity.class);
            for (ArmorSkins.Rarity ra : ArmorSkins.Rarity.values()) {
                List<ArmorSkins.Skin> l = new ArrayList<>();
                for (ArmorSkins.Skin s : cards.get(ra))
                    if (theme(gestureOf(s.id())) == c) l.add(s);
                m.put(ra, Collections.unmodifiableList(l));
            }
            out.put(c, Collections.unmodifiableMap(m));
        }
        return Collections.unmodifiableMap(out);
    }

    /** Swap point for the reload. */
    public static void apply(Table t) { if (t != null) table = t; }
    public static Table table() { return table; }

    /** True when per-emote locking is enforced (the admin toggle). */
    public static boolean locked() { return table.locked(); }

    /**
     * Only emotes the wheel can play are lockable or crated: a known gesture
     * with a wheel page, or one of the two sitting gestures.
     */
    public static boolean lockable(String id) {
        GestureDefs.Def d = GestureDefs.get(id);
        if (d == null) return false;
        // The two sitting gestures have no wheel page (-1) but are still lockable.
        return d.page() != -1 || id.equals("assis") || id.equals("assis_ensemble");
    }

    /** Crate rarity of a gesture id, or null = free to play. */
    public static ArmorSkins.Rarity rarity(String id) { return id == null ? null : table.rarity().get(id); }

    /** Free for everyone through the base pack. */
    public static boolean inBasePack(String id) { return id != null && table.base().contains(id); }

    /**
     * Playable: unlocked, base-pack, or simply outside any crate. Premium
     * emotes are never free, whatever the json says (see {@link #build}).
     */
    public static boolean free(String id) {
        if (PremiumCatalog.isPremiumEmote(id)) return false;
        // The premium test comes first, so a premium emote stays unusable without ownership even
        // when emotesLocked is false.
        return !table.locked() || rarity(id) == null;
    }

    /** Has to be obtained: a crate drop ({@link #rarity}) or a premium emote. */
    public static boolean collectible(String id) {
        // This does not depend on locked(): a crated emote stays collectible even while everything
        // is free.
        return rarity(id) != null || PremiumCatalog.isPremiumEmote(id);
    }

    /** {@link #free} or owned. */
    public static boolean canUse(PlayerRankData d, String id) {
        // With no player data, only free emotes are usable.
        return free(id) || (d != null && d.ownsEmote(id));
    }

    /** The whole crate, emote id -> rarity (read-only). */
    public static Map<String, ArmorSkins.Rarity> crateEmotes() { return table.rarity(); }

    /** True for an entry id of the emote crate catalog. */
    public static boolean isEntry(String id) { return id != null && id.startsWith(PREFIX); }

    /** Entry id of a wheel gesture. API. */
    public static String entryId(String gestureId) { return PREFIX + gestureId; }

    /** Gesture id of a {@code emote:} entry, or null if it is not one. */
    public static String gestureOf(String entryId) {
        // A bare "emote:" yields the empty string, not null.
        return isEntry(entryId) ? entryId.substring(PREFIX.length()) : null;
    }

    /** The card of an entry id, or null. */
    public static ArmorSkins.Skin card(String entryId) { return entryId == null ? null : table.entries().get(entryId); }

    /** All emote cards at a rarity, across the whole crate (may be empty). */
    public static List<ArmorSkins.Skin> cards(ArmorSkins.Rarity r) {
        List<ArmorSkins.Skin> l = r == null ? null : table.cards().get(r);
        return l == null ? List.of() : l;
    }

    /**
     * The crate an emote drops in, from its wheel page: 1 = Danses,
     * 2 = Duos, 3 and 4 = Poses, 5 = Groupe; any other page goes by shape
     * (duets in Duos, scenes in Groupe, the rest in Poses). Null for an
     * unknown gesture.
     */
    public static Theme theme(String gestureId) {
        GestureDefs.Def d = GestureDefs.get(gestureId);
        if (d == null) return null;
        return switch (d.page()) {
            case 1 -> Theme.DANSES;
            case 2 -> Theme.DUOS;
            case 3, 4 -> Theme.POSES;
            case 5 -> Theme.GROUPE;
            // Pages outside 1 to 5, including -1 for the sitting gestures, fall back by shape. Duo
            // is tested before scene.
            default -> d.duo() ? Theme.DUOS : d.scene() ? Theme.GROUPE : Theme.POSES;
        };
    }

    /**
     * The crate a catalog id drops in: premium emotes are Caisse Prestige
     * drops, everything else the cosmetic crate.
     */
    public static String crateNameOf(String gestureId) {
        return PremiumCatalog.isPremiumEmote(gestureId)
            ? "Caisse Prestige" : ArmorSkins.Crate.COSMETIC.displayName();
    }

    /** The emote cards of ONE crate at a rarity (may be empty). */
    public static List<ArmorSkins.Skin> cards(Theme theme, ArmorSkins.Rarity r) {
        Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> m = theme == null ? null : table.themeCards().get(theme);
        List<ArmorSkins.Skin> l = m == null || r == null ? null : m.get(r);
        return l == null ? List.of() : l;
    }

    /** Emote cards held by ONE crate, every rarity. */
    public static int size(Theme theme) {
        int n = 0;
        // Only the four RARITIES are summed. Mythique pools are always empty after build.
        for (ArmorSkins.Rarity r : RARITIES) n += cards(theme, r).size();
        return n;
    }

    /** Emotes held by the crates, every rarity, every theme. */
    public static int size() { return table.rarity().size(); }

    /** "Name, Name, ..." hint text for a crate, rarest cards first. */
    public static String examples(Theme crate, int max) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        // RARITIES is walked from its last entry down, so Legendaire names come first and Commun
        // last.
        outer:
        for (int ri = RARITIES.length - 1; ri >= 0; ri--)
            for (ArmorSkins.Skin s : cards(crate, RARITIES[ri])) {
                // The post-increment runs even when it breaks, so the card that overflows still
                // counts in n. The check after the loop relies on this.
                if (n++ >= max) break outer;
                sb.append(n == 1 ? "" : ", ").append(s.name());
            }
        // n has also counted the card that tripped the break, so n - 1 is what was printed once n
        // > max. With max 3 and a crate of 5, the loop stops with n = 4: 3 names are shown, 5 > 3,
        // so ", ..." is added. A crate of exactly 3 ends with n = 3 and gets no ellipsis.
        if (size(crate) > n - (n > max ? 1 : 0)) sb.append(", ...");
        return sb.toString();
    }

    /** One-line promise of each crate, empty for null. */
    public static String themeBlurb(Theme theme) {
        if (theme == null) return "";
        return switch (theme) {
            case DANSES -> "Danses en boucle : Disco, Robot, Pop star, Moonwalk, Breakdance...";
            case DUOS -> "Emotes a deux : Trinquer, Bras de fer, Valse, Porter dans les bras, Demande en mariage...";
            case POSES -> "Poses et humeurs : Coeur, Muscles, Contre un mur, Mannequin, Faire le mort, Au lit...";
            case GROUPE -> "Scenes de groupe : Toast, Veillee, Pyramide, Flashmob, Chenille, Concert...";
        };
    }

    /** Glyph of a card (plain gesture id or entry id), "?" if unknown. */
    public static String glyph(String id) {
        GestureDefs.Def d = defOf(id);
        return d == null ? "?" : d.glyph();
    }

    /** Dominant colour of a card, see {@link #glyph}. */
    public static int color(String id) {
        GestureDefs.Def d = defOf(id);
        // Fallback colour for an id with no gesture def.
        return d == null ? 0xC9C9D6 : d.color();
    }

    /** The gesture def behind a card id (plain gesture or crate entry). */
    public static GestureDefs.Def defOf(String id) {
        if (id == null) return null;
        // Both forms are accepted: "emote:robot" and "robot" resolve to the same def.
        return GestureDefs.get(isEntry(id) ? id.substring(PREFIX.length()) : id);
    }

    /** Kind of the gesture, also the blurb behind its card. */
    public static String describe(GestureDefs.Def d) {
        if (d == null) return "";
        return switch (d.type()) {
            case SOLO_UPPER -> "Emote (marche possible)";
            case SOLO_FULL -> "Emote solo";
            case DANCE -> "Danse en boucle";
            case POSE -> "Pose";
            case DUO -> "Emote a deux";
            case SIT -> "S'asseoir";
            case SCENE -> "Emote de groupe";
        };
    }

    /** Rarity by config name ("rare", "Épique"…), or null if unknown. */
    public static ArmorSkins.Rarity rarityByName(String s) {
        if (s == null) return null;
        // The text is lower-cased before accents are replaced, so "Épique" becomes "épique", then
        // "epique". Only é and è are folded.
        String k = s.trim().toLowerCase(Locale.ROOT)
            .replace("é", "e").replace("è", "e");
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values())
            if (r.name().toLowerCase(Locale.ROOT).equals(k)
                || r.displayName().toLowerCase(Locale.ROOT).equals(k)) return r;
        return null;
    }
}
