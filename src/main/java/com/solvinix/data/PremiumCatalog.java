package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * <b>Caisse Prestige</b> : catalogue des entrées Premium (montures, emotes, effets, compagnons, motifs
 * et cartes), leurs poids par rareté et le tirage qui exclut ce que le joueur possède déjà.
 */
public final class PremiumCatalog {
    private PremiumCatalog() {}

    public static final String CRATE_ID = "caisse_prestige";
    public static final String NAME     = "Caisse Prestige";
    public static final int COLOR       = 0xC77DFF;
    public static final int COLOR_DARK  = 0x3A1E5A;
    public static final String TAG      = "\u2666 PREMIUM";

    /** Préfixe des entrées de cette caisse qui sont des <b>effets</b> : {@code "fx:trail:constellation"}. */
    public static final String FX_PREFIX = "fx:";

    // --- Montures premium -------------------------------------------------------------------------

    public static final String H_VITRAIL     = "cheval_vitrail";
    public static final String H_AURORE      = "cheval_aurore";
    public static final String H_OBSIDIENNE  = "cheval_obsidienne";
    public static final String H_PORCELAINE  = "cheval_porcelaine";


    // --- Emotes premium ---------------------------------------------------------------------------
    public static final String G_CHARLESTON   = "charleston";
    public static final String G_VOGUE        = "vogue";
    public static final String G_SHUFFLE      = "shuffle";
    public static final String G_REVERENCE    = "reverence_royale";

    // --- Effets -----------------------------------------------------------------------------------

    public static final String FX_CONSTELLATION = "constellation";   // traînée
    public static final String FX_SCEAU         = "sceau_prestige";  // aura de pieds
    public static final String FX_DIADEME       = "diademe";         // effet de corps, diadème de cristal

    public static final String C_PANDA_ROUX = "panda_roux";
    public static final String C_HERMINE    = "hermine_royale";
    public static final String C_LYNX       = "lynx_aurore";
    public static final String C_PAON       = "paon_celeste";

    /** Préfixe des entrées qui sont un <b>compagnon</b> : {@code "companion:paon_celeste"}. */
    public static final String COMPANION_PREFIX = "companion:";


    // --- Entrées ------------------------------------------------------------------------------------

    /** Le type d'une entrée du lot. */
    public enum Kind {
        MOUNT, EMOTE, TRAIL, GROUND, BODY, KILL, SKIN,
        /** Le <b>fond</b> d'une carte. */
        CARD_BG,
        /** Le <b>cadre</b> d'une carte. */
        CARD_FRAME,
        /** L'<b>accent</b> d'une carte. */
        CARD_ACCENT,
        /** Un <b>compagnon</b>. */
        COMPANION
    }

    /**
     * Une entrée tirable. {@code target} est l'id sous lequel le cosmétique est appliqué (monture,
     * geste, effet, motif, carte ou compagnon selon {@code kind}).
     */
    public record Entry(String id, Kind kind, String target, String name, ArmorSkins.Rarity rarity, String description) {
        /**
         * La clé de déverrouillage pour un effet ou un élément de carte, ou {@code null} pour une
         * monture, une emote, un motif ou un compagnon.
         */
        public String unlockKey() {
            // The key drops the FX_PREFIX of an effect id, so "fx:trail:constellation" unlocks as
            // "trail:constellation". Card parts use "fond:", "cadre:" and "accent:" rather than
            // the kind name, so callers of isPremiumCosmetic must pass those words as type.
            return switch (kind) {
                case TRAIL   -> "trail:" + target;
                case GROUND  -> "ground:" + target;
                case BODY    -> "body:" + target;
                case KILL    -> "kill:" + target;
                case CARD_BG -> "fond:" + target;
                case CARD_FRAME -> "cadre:" + target;
                case CARD_ACCENT -> "accent:" + target;
                case MOUNT, EMOTE, SKIN, COMPANION -> null;
            };
        }

        /**
         * La fiche d'apparence de l'entrée. Pour un motif, c'est le skin tel quel ; sinon, une fiche
         * fabriquée à partir de l'entrée.
         */
        public ArmorSkins.Skin card() {
            // A motif whose target ArmorSkins.byId cannot find falls through to the built card,
            // like every other kind.
            ArmorSkins.Skin skin = (kind == Kind.SKIN) ? ArmorSkins.byId(target) : null;
            if (skin != null) return skin;
            return new ArmorSkins.Skin(id, name, rarity, false, true, description);
        }

        /** Le rôle de l'entrée, en toutes lettres. */
        public String kindLabel() {
            return switch (kind) {
                case MOUNT  -> "Monture";
                case EMOTE  -> "Emote";
                case TRAIL  -> "Trainee";
                case GROUND -> "Aura";
                case BODY   -> "Effet de corps";
                case KILL   -> "Finish";
                case SKIN   -> "Motif";
                case CARD_BG    -> "Fond de carte";
                case CARD_FRAME -> "Cadre de carte";
                case CARD_ACCENT -> "Accent de carte";
                case COMPANION -> "Compagnon";
            };
        }
    }

    /**
     * The order matters. The entries listed here come first and the second lot is appended after
     * them. resolve and the odds lines both follow this order.
     */
    private static final List<Entry> BASE = SkinPremium.withEntries(PremiumLot2.withLot2(List.of(
            // --- Mythiques --------------------------------------------------------------------------
            new Entry("companion:" + C_PAON, Kind.COMPANION, C_PAON, "Paon celeste", ArmorSkins.Rarity.MYTHIQUE, "Il deploie une roue de plumes ou brillent des etoiles d'or"),
            new Entry("mount:" + H_VITRAIL, Kind.MOUNT, H_VITRAIL,
                    "Destrier vitrail", ArmorSkins.Rarity.MYTHIQUE,
                    "Une robe de vitrail aux mille couleurs, sertie de plomb et d'or"),
            new Entry("mount:" + H_AURORE, Kind.MOUNT, H_AURORE,
                    "Coursier d'aurore", ArmorSkins.Rarity.MYTHIQUE,
                    "Une nuit polaire sur la robe, des voiles d'aurore qui ondulent sur les flancs"),
            // --- Légendaires ------------------------------------------------------------------------
            new Entry("companion:" + C_HERMINE, Kind.COMPANION, C_HERMINE, "Hermine royale", ArmorSkins.Rarity.LEGENDAIRE, "Hermine d'hiver a la queue mouchetee, couronnee d'or et d'amethyste"),
            new Entry("companion:" + C_LYNX,    Kind.COMPANION, C_LYNX,    "Lynx d'aurore",  ArmorSkins.Rarity.LEGENDAIRE, "Un lynx de la nuit polaire, ses rosettes et ses pinceaux brillent comme l'aurore"),
            new Entry("mount:" + H_OBSIDIENNE, Kind.MOUNT, H_OBSIDIENNE,
                    "Cheval d'obsidienne", ArmorSkins.Rarity.LEGENDAIRE,
                    "Verre volcanique poli, veines violettes qui pulsent doucement"),
            new Entry("mount:" + H_PORCELAINE, Kind.MOUNT, H_PORCELAINE,
                    "Cheval de porcelaine", ArmorSkins.Rarity.LEGENDAIRE,
                    "Email blanc peint de volutes bleues, crins d'argent tresses"),
            new Entry(FX_PREFIX + "trail:" + FX_CONSTELLATION, Kind.TRAIL, FX_CONSTELLATION,
                    "Trainee Constellation", ArmorSkins.Rarity.LEGENDAIRE,
                    "Des etoiles reliees en constellations le long de ton chemin"),
            new Entry("emote:" + G_REVERENCE, Kind.EMOTE, G_REVERENCE,
                    "Reverence royale", ArmorSkins.Rarity.LEGENDAIRE,
                    "Un grand salut de cour, chapeau imaginaire et pluie d'eclats violets"),
            // --- Épiques ----------------------------------------------------------------------------
            new Entry("companion:" + C_PANDA_ROUX, Kind.COMPANION, C_PANDA_ROUX, "Panda roux", ArmorSkins.Rarity.EPIQUE, "Un petit panda roux au masque blanc qui se dresse sur ses pattes quand il est content"),
            new Entry("emote:" + G_CHARLESTON, Kind.EMOTE, G_CHARLESTON,
                    "Charleston", ArmorSkins.Rarity.EPIQUE,
                    "Danse des annees folles : jambes en ciseaux et mains qui s'agitent"),
            new Entry("emote:" + G_VOGUE, Kind.EMOTE, G_VOGUE,
                    "Vogue", ArmorSkins.Rarity.EPIQUE,
                    "Poses de magazine, les mains encadrent le visage"),
            new Entry("emote:" + G_SHUFFLE, Kind.EMOTE, G_SHUFFLE,
                    "Shuffle", ArmorSkins.Rarity.EPIQUE,
                    "Pas glisses rapides sur place, talons et pointes"),
            new Entry(FX_PREFIX + "ground:" + FX_SCEAU, Kind.GROUND, FX_SCEAU,
                    "Sceau prestige", ArmorSkins.Rarity.EPIQUE,
                    "Un sceau violet et or tourne sous tes pieds, losanges en orbite"),
            new Entry(FX_PREFIX + "body:" + FX_DIADEME, Kind.BODY, FX_DIADEME,
                    "Diademe de cristal", ArmorSkins.Rarity.EPIQUE,
                    "Une couronne de cristaux violets flotte au-dessus de ta tete")
    )));

    /** Catalogue complet : {@link #BASE} complété par les entrées de {@link PremiumCards}. */
    private static final List<Entry> ENTRIES = PremiumCards.withCatalogEntries(BASE);

    // --- Probabilités -------------------------------------------------------------------------------

    /**
     * <b>Poids brut</b> de chaque rareté, indexé par {@link ArmorSkins.Rarity#ordinal()} :
     * commun, rare, épique, légendaire, mythique. {@link #odds} le re-normalise sur les raretés
     * qui ont encore des entrées à gagner.
     */
    private static final double[] WEIGHTS = {0.0, 0.0, 70.0, 24.0, 6.0};

    /**
     * For duplicate ids only the last entry stays in this map. ENTRIES still holds both, so both
     * are counted in odds and both can be drawn.
     */
    private static final Map<String, Entry> BY_ID = new HashMap<>();
    private static final Set<String> MOUNTS = new HashSet<>();
    private static final Set<String> EMOTES = new HashSet<>();
    /** Clés de déverrouillage ({@link Entry#unlockKey()}) du lot. */
    private static final Set<String> UNLOCKS = new HashSet<>();
    /** Ids de compagnon du lot. */
    private static final Set<String> COMPANIONS = new HashSet<>();

    static {
        // Static initialisers run in textual order, so this must run after ENTRIES and the sets
        // above exist. Moving the block above them would hit null fields.
        for (Entry e : ENTRIES) {
            BY_ID.put(e.id(), e);
            switch (e.kind()) {
                case MOUNT -> MOUNTS.add(e.target());
                case EMOTE -> EMOTES.add(e.target());
                case SKIN -> { /* le motif n'a pas de clé de déverrouillage */ }
                case COMPANION -> COMPANIONS.add(e.target());
                // Every kind reaching here (effects and card parts) has a non-null unlock key, so
                // null never enters UNLOCKS.
                default -> UNLOCKS.add(e.unlockKey());
            }
        }
    }

    public static List<Entry> entries() { return ENTRIES; }

    /**
     * This is an exact, case-sensitive match on the full id; resolve is the lenient lookup.
     */
    public static Entry byId(String id) { return id == null ? null : BY_ID.get(id); }

    /**
     * Résout une entrée depuis son id complet ({@code fx:trail:constellation}) OU sa cible nue
     * ({@code constellation}, {@code paon_celeste}, sans tenir compte de la casse). {@code null} si rien
     * ne correspond.
     */
    public static Entry resolve(String arg) {
        if (arg == null) return null;
        Entry e = BY_ID.get(arg);                             // id complet du lot
        if (e != null) return e;
        // A bare target is found by a linear scan in catalogue order. If two entries share a
        // target, the first one listed always wins.
        for (Entry entry : ENTRIES)                           // cible nue de l'entrée
            if (entry.target().equalsIgnoreCase(arg)) return entry;
        return null;
    }

    /** TRUE si {@code id} est une entrée de la Caisse Prestige. */
    public static boolean isEntry(String id) { return id != null && BY_ID.containsKey(id); }

    /** TRUE si {@code crateId} est exactement l'id de la Caisse Prestige. */
    public static boolean isCrate(String crateId) { return CRATE_ID.equals(crateId); }

    /** TRUE si {@code kindId} est une monture du lot Premium. */
    public static boolean isPremiumMount(String kindId) { return kindId != null && MOUNTS.contains(kindId); }

    /** TRUE si {@code skinId} est un motif d'armure Premium. */
    public static boolean isPremiumSkin(String skinId) { return SkinPremium.isPremium(skinId); }

    /** TRUE si {@code gestureId} est un geste du lot Premium. */
    public static boolean isPremiumEmote(String gestureId) { return gestureId != null && EMOTES.contains(gestureId); }

    /** TRUE si {@code companionId} est un compagnon du lot Premium. */
    public static boolean isPremiumCompanion(String companionId) { return companionId != null && COMPANIONS.contains(companionId); }

    /** Entrée du lot pour un compagnon, ou {@code null} s'il n'en fait pas partie. */
    public static Entry ofCompanion(String companionId) {
        // The id is rebuilt with the same prefix the entries were created with: "paon_celeste"
        // looks up "companion:paon_celeste".
        return companionId == null ? null : BY_ID.get(COMPANION_PREFIX + companionId);
    }

    /** TRUE si {@code key} est la clé de déverrouillage d'une entrée Premium (montures, emotes, motifs et compagnons exclus). */
    public static boolean isPremiumUnlock(String key) { return key != null && UNLOCKS.contains(key); }

    /**
     * {@link #isPremiumUnlock} sur la clé {@code type + ":" + id}. {@code false} si l'un des deux est
     * {@code null}.
     */
    public static boolean isPremiumCosmetic(String type, String id) {
        return type != null && id != null && UNLOCKS.contains(type + ":" + id);
    }

    /** Entrée du lot dont {@link Entry#unlockKey()} vaut {@code key}, ou {@code null}. */
    public static Entry ofUnlock(String key) {
        // Entries without an unlock key never match, since key.equals(null) is false.
        for (Entry e : ENTRIES) if (key != null && key.equals(e.unlockKey())) return e;
        return null;
    }

    /** Entrée du lot pour une monture, ou {@code null} si elle n'en fait pas partie. */
    public static Entry ofMount(String kindId) {
        return kindId == null ? null : BY_ID.get("mount:" + kindId);
    }

    /** Entrée du lot pour un geste, ou {@code null} s'il n'en fait pas partie. */
    public static Entry ofEmote(String gestureId) {
        return gestureId == null ? null : BY_ID.get("emote:" + gestureId);
    }

    /** Poids d'une rareté (0 si {@code null}). */
    public static double weight(ArmorSkins.Rarity r) { return r == null ? 0.0 : WEIGHTS[r.ordinal()]; }

    // --- Probabilités réelles, par joueur -----------------------------------------------------------

    /**
     * UNE ligne du catalogue de probabilités.
     *
     * @param chance part réelle du tirage, {@code 0.0} si l'entrée est possédée
     * @param owned  l'entrée est déjà possédée, donc exclue du tirage
     */
    public record Line(Entry entry, double chance, boolean owned) {}

    /**
     * Le catalogue complet, recalculé pour un joueur.
     * <p>
     * {@code rarity} est indexé par {@link ArmorSkins.Rarity#ordinal()} : part réelle de chaque
     * rareté, {@code 0.0} si elle n'a plus d'entrée restante.
     *
     * @param lines  les entrées, avec leur taux réel
     * @param left   entrées encore tirables : 0 = {@link #complete()}
     */
    public record Odds(double[] rarity, List<Line> lines, int left) {
        /** Tout est possédé : plus de tirage possible. */
        public boolean complete() { return left == 0; }
        /** Taux réel d'une entrée (0 si elle est possédée ou inconnue). */
        public double chanceOf(String id) {
            // A null id matches nothing and yields 0.
            for (Line l : lines) if (l.entry().id().equals(id)) return l.chance();
            return 0.0;
        }
        /** Somme des taux. */
        public double total() {
            // This is about 1.0, up to rounding, while something is drawable, and 0 when nothing
            // is.
            double s = 0;
            for (Line l : lines) s += l.chance();
            return s;
        }
    }

    /** {@link #odds} vu d'un joueur qui ne possède <b>rien</b>. */
    public static Odds baseOdds() { return odds(e -> false); }

    /**
     * Le <b>catalogue de probabilités</b> de la Caisse Prestige, vu d'un joueur.
     * <p>
     * Les poids ne portent que sur les raretés qui ont encore des entrées non possédées, puis la part
     * d'une rareté se répartit à égalité entre ses entrées restantes. Les entrées possédées valent 0.
     * Un {@code owned} à {@code null} compte comme « rien de possédé ». Les lignes vont de la rareté
     * la plus haute à la plus basse.
     */
    public static Odds odds(Predicate<Entry> owned) {
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();

        // Restants et possédés par rareté.
        int[] left = new int[all.length];
        // The array is parallel to ENTRIES by index, so the second pass reuses each answer instead
        // of calling the predicate again.
        boolean[] own = new boolean[ENTRIES.size()];
        int leftTotal = 0;
        for (int i = 0; i < ENTRIES.size(); i++) {
            Entry e = ENTRIES.get(i);
            own[i] = owned != null && owned.test(e);
            if (!own[i]) {
                // Unowned entries of a zero-weight rarity still count here. left can therefore be
                // above 0 while every share computed below is 0.
                left[e.rarity().ordinal()]++;
                leftTotal++;
            }
        }
        // Pondération sur les raretés ENCORE EN JEU : toute rareté déjà soldée tombe à 0.
        double[] w = new double[all.length];
        double total = 0;
        for (ArmorSkins.Rarity r : all)
            if (left[r.ordinal()] > 0 && WEIGHTS[r.ordinal()] > 0) {
                w[r.ordinal()] = WEIGHTS[r.ordinal()];
                total += w[r.ordinal()];
            }
        // Parts par rareté (somme = 1). Une rareté soldée, et TOUT si tout l'est, valent 0.
        double[] rc = new double[all.length];
        // Continuing the example, epic gets 70/94 ≈ 0.745, legendary 24/94 ≈ 0.255 and mythic 0.
        // When total is 0, every share stays 0 and no division happens.
        if (total > 0) for (int i = 0; i < rc.length; i++) rc[i] = w[i] / total;

        List<Line> lines = new ArrayList<>();
        // The loop walks ordinals from highest to lowest and relies on ordinals rising with
        // rarity, as WEIGHTS assumes.
        for (int ri = all.length - 1; ri >= 0; ri--)
            for (int i = 0; i < ENTRIES.size(); i++) {
                Entry e = ENTRIES.get(i);
                if (e.rarity().ordinal() != ri) continue;
                // A rarity's share is split evenly among its remaining entries: with 10 epic
                // entries left, each gets 0.745 / 10 ≈ 0.0745. The left check avoids dividing by
                // zero for a sold-out rarity.
                double c = (!own[i] && left[ri] != 0) ? rc[ri] / left[ri] : 0.0;
                lines.add(new Line(e, c, own[i]));
            }
        return new Odds(rc, Collections.unmodifiableList(lines), leftTotal);
    }

    /**
     * Tire une entrée non possédée, ou {@code null} si le joueur possède déjà tout.
     */
    public static Entry draw(Predicate<Entry> owned, RandomGenerator rng) {
        Odds o = odds(owned);
        if (o.complete()) return null;
        // The draw has two stages: a rarity by its share, then a uniform pick within it. This
        // gives each entry exactly its chance from odds.
        int ri = CrateOdds.weightedIndex(o.rarity(), rng.nextDouble());
        if (ri < 0) return null; // aucune rareté tirable
        List<Entry> pool = new ArrayList<>();
        // The predicate is asked again here, so it must answer as it did inside odds. Otherwise
        // the pool can come out empty and the draw returns null.
        for (Entry e : ENTRIES) if (e.rarity().ordinal() == ri && (owned == null || !owned.test(e))) pool.add(e);
        if (pool.isEmpty()) return null;
        // nextInt needs a positive bound, which the empty check above guarantees.
        return pool.get(rng.nextInt(pool.size()));
    }

    /** Fiches d'aperçu des entrées d'une rareté. */
    public static List<ArmorSkins.Skin> cards(ArmorSkins.Rarity r) {
        List<ArmorSkins.Skin> out = new ArrayList<>();
        // A null rarity matches no entry and yields an empty list.
        for (Entry e : ENTRIES) if (e.rarity() == r) out.add(e.card());
        return out;
    }
}
