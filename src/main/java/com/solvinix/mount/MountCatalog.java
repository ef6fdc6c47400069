package com.solvinix.mount;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue des montures et de leurs pelages en tant qu'entrees de caisse :
 * {@code mount:<id>} pour une monture, {@code mount:<id>/<pelage>} pour un pelage.
 */
public final class MountCatalog {

    /** Identifiant de la caisse des montures. */
    public static final String CRATE_ID = "caisse_montures";

    /** Prefixe des ids d'entree : {@code mount:<id>}. */
    public static final String PREFIX = "mount:";

    /** Separateur {@code monture/pelage} dans un id d'entree. */
    private static final char COAT_SEP = '/';

    /** Toutes les montures, triees par rarete. */
    private static final List<MountKind> PLAYABLE;

    /** Pelages disponibles par monture (base en premier). */
    private static final List<String>[] COATS;

    static {
        // Kinds are ordered by rarity tier, then by declaration order within a tier. A kind whose
        // rarity matches no tier is left out.
        List<MountKind> playable = new ArrayList<>();
        for (ArmorSkins.Rarity tier : ArmorSkins.Rarity.values()) {
            for (MountKind kind : MountKind.values()) {
                if (kind.rarity == tier) {
                    playable.add(kind);
                }
            }
        }
        PLAYABLE = Collections.unmodifiableList(playable);

        // This is indexed by MountKind ordinal; each list starts with the base coat.
        COATS = new List[MountKind.values().length];
        for (MountKind kind : MountKind.values()) {
            List<String> out = new ArrayList<>();
            Collections.addAll(out, kind.coats);
            // Un pelage de base est toujours present, pour que {@link #baseCoat}
            // ne lise jamais une liste vide.
            if (out.isEmpty()) {
                // This fallback coat is not in kind.coats, so coatName and coatArg return its id
                // unchanged.
                out.add(kind.defaultCoat);
            }
            COATS[kind.ordinal()] = Collections.unmodifiableList(out);
        }
    }

    /** Une entree de la caisse : une monture, ou UN de ses pelages. */
    public record Entry(String id, MountKind kind, String coat, ArmorSkins.Skin card) {

        public boolean isCoat() {
            return coat != null;
        }
    }

    /**
     * ENTRIES and MOUNT_CARDS are filled lazily by build(), on first lookup.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static final Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> MOUNT_CARDS =
            new EnumMap<>(ArmorSkins.Rarity.class);

    /**
     * Volatile, because entry() and mountCards() read it without the lock.
     */
    private static volatile boolean built;

    private MountCatalog() {
    }

    // -- Montures ----------------------------------------------------------

    public static List<MountKind> playable() {
        return PLAYABLE;
    }

    /** Toute monture non nulle est jouable. */
    public static boolean playable(MountKind kind) {
        return kind != null;
    }

    public static ArmorSkins.Rarity rarity(MountKind kind) {
        // A null kind counts as COMMUN.
        return kind == null ? ArmorSkins.Rarity.COMMUN : kind.rarity;
    }

    // -- Pelages -----------------------------------------------------------

    /** Tous les pelages de la monture, base d'abord. */
    public static List<String> coats(MountKind kind) {
        // The kind must be non-null.
        return COATS[kind.ordinal()];
    }

    /** Le pelage d'origine, fourni avec la monture. */
    public static String baseCoat(MountKind kind) {
        return coats(kind).get(0);
    }

    public static boolean hasExtraCoats(MountKind kind) {
        return coats(kind).size() > 1;
    }

    /** Resout une entree fournie (nom court ou identifiant) en pelage, ou {@code null}. */
    public static String coatOf(MountKind kind, String arg) {
        if (kind == null || arg == null || arg.isEmpty()) {
            return null;
        }
        List<String> all = coats(kind);
        for (String a : all) {
            // An exact id match, ignoring case, wins first. MountKind's own lookup comes next,
            // accepted only if it names a coat in this catalog.
            if (a.equalsIgnoreCase(arg)) {
                return a;
            }
        }
        String resolved = kind.coatOf(arg);
        return resolved != null && all.contains(resolved) ? resolved : null;
    }

    /**
     * Libelle d'affichage d'un pelage : son nom court de {@link MountKind#coatNames},
     * initiale en majuscule. Pelage non reference -> son identifiant.
     */
    public static String coatName(MountKind kind, String coat) {
        if (kind == null || coat == null) {
            return "";
        }
        // This stops at the shorter array, so coats without a short name fall back to their id.
        for (int i = 0; i < kind.coats.length && i < kind.coatNames.length; i++) {
            if (kind.coats[i].equals(coat)) {
                return capitalize(kind.coatNames[i]);
            }
        }
        return coat;
    }

    /**
     * Argument brut d'un pelage : son nom court, tel que {@link #coatOf} le retrouve.
     * Pelage non reference -> son identifiant.
     */
    public static String coatArg(MountKind kind, String coat) {
        if (kind != null) {
            for (int i = 0; i < kind.coats.length && i < kind.coatNames.length; i++) {
                if (kind.coats[i].equals(coat)) {
                    return kind.coatNames[i];
                }
            }
        }
        return coat;
    }

    /** Initiale en majuscule : {@code "colsombre"} -> {@code "Colsombre"}. */
    private static String capitalize(String s) {
        return s == null || s.isEmpty()
                ? ""
                : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Entree de recompense : le pelage {@code coat} de la monture {@code kind} ; a defaut,
     * la monture designee par {@code coat} avec son pelage de base. Rien ne correspond
     * -> {@code null}.
     */
    public static Entry reward(String kind, String coat) {
        MountKind k = MountKind.byId(kind);
        // The kind/coat pair is tried first. Failing that, coat is read as a mount id, which gives
        // the mount entry with its base coat.
        String resolved = k == null ? null : coatOf(k, coat);
        if (resolved != null) {
            return new Entry(coatEntryId(k, resolved), k, resolved, null);
        }
        MountKind byKind = MountKind.byId(coat);
        return byKind == null ? null : new Entry(mountEntryId(byKind), byKind, baseCoat(byKind), null);
    }

    // -- Pelages du joueur ------------------------------------------------------

    /**
     * Pelages du JOUEUR sur cette monture, dans l'ordre du catalogue : le BASE
     * d'abord (jamais verrouille), puis les pelages gagnes.
     */
    public static List<String> unlockedCoats(PlayerRankData data, MountKind kind) {
        List<String> out = new ArrayList<>();
        // Without the mount, the player has no coats at all, not even the base.
        if (data == null || kind == null || !data.ownsMount(kind.id)) {
            return out;
        }
        Set<String> stored = data.getMountCoats(kind.id);
        List<String> all = coats(kind);
        for (int i = 0; i < all.size(); i++) {
            String coat = all.get(i);
            // Index 0, the base coat, is always unlocked for an owned mount.
            if (i == 0 || stored.contains(coat)) {
                out.add(coat);
            }
        }
        return out;
    }

    public static boolean coatUnlocked(PlayerRankData data, MountKind kind, String coat) {
        return coat != null && unlockedCoats(data, kind).contains(coat);
    }

    /** Pelage EQUIPE : le choisi s'il est debloque, sinon la base. */
    public static String selectedCoat(PlayerRankData data, MountKind kind) {
        // The kind must be non-null. A stored choice that is no longer unlocked falls back to the
        // base coat.
        String chosen = data == null ? null : data.getMountCoat(kind.id);
        return chosen != null && coatUnlocked(data, kind, chosen) ? chosen : baseCoat(kind);
    }

    /** Pelages encore verrouilles du JOUEUR dans une rarete, sur ses montures possedees. */
    public static List<ArmorSkins.Skin> lockedCoatCards(PlayerRankData data, ArmorSkins.Rarity tier) {
        List<ArmorSkins.Skin> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        for (MountKind kind : PLAYABLE) {
            if (rarity(kind) != tier || !data.ownsMount(kind.id) || kind.premium()) {
                // Montures premium exclues.
                continue;
            }
            List<String> have = unlockedCoats(data, kind);
            for (String coat : coats(kind)) {
                if (have.contains(coat)) {
                    continue;
                }
                // The base coat is always in "have", so only extra coats reach here, and build()
                // registered an entry for each of them.
                Entry e = entry(coatEntryId(kind, coat));
                if (e != null) {
                    out.add(e.card());
                }
            }
        }
        return out;
    }

    public static String mountEntryId(MountKind kind) {
        return PREFIX + kind.id;
    }

    public static String coatEntryId(MountKind kind, String coat) {
        // This gives "mount:<id>/<coat>"; mount ids have no separator.
        return PREFIX + kind.id + COAT_SEP + coat;
    }

    public static boolean isEntry(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    // -- Construction ------------------------------------------------------

    private static synchronized void build() {
        // Re-checked under the lock so that concurrent first callers build only once.
        if (built) {
            return;
        }
        for (ArmorSkins.Rarity tier : ArmorSkins.Rarity.values()) {
            // Every tier gets a list, even an empty one, so mountCards never returns null for a
            // real tier.
            MOUNT_CARDS.put(tier, new ArrayList<>());
        }

        for (MountKind kind : PLAYABLE) {
            ArmorSkins.Rarity tier = rarity(kind);

            String mountId = mountEntryId(kind);
            // A mount entry has a null coat, so isCoat() is false.
            Entry mount = new Entry(mountId, kind, null,
                    new ArmorSkins.Skin(mountId, kind.title, tier, false, false, describe(kind)));
            ENTRIES.put(mountId, mount);
            // Les montures premium n'entrent pas dans les cartes de monture ;
            // leurs pelages restent enregistres comme entrees.
            if (!kind.premium()) {
                MOUNT_CARDS.get(tier).add(mount.card());
            }

            List<String> all = coats(kind);
            // The loop starts at 1: the base coat has no entry of its own and comes with the
            // mount.
            for (int i = 1; i < all.size(); i++) {
                String coat = all.get(i);
                String coatId = coatEntryId(kind, coat);
                String coatTitle = kind.title + " " + coatName(kind, coat).toLowerCase(Locale.ROOT);
                ENTRIES.put(coatId, new Entry(coatId, kind, coat,
                        new ArmorSkins.Skin(coatId, coatTitle, tier, false, false,
                                "Coloris de ta monture " + kind.title)));
            }
        }

        for (ArmorSkins.Rarity tier : ArmorSkins.Rarity.values()) {
            MOUNT_CARDS.put(tier, Collections.unmodifiableList(MOUNT_CARDS.get(tier)));
        }
        // The flag is set last, so a reader that sees true also sees the filled maps.
        built = true;
    }

    public static Entry entry(String id) {
        // Ids without the prefix return null without triggering the build.
        if (!isEntry(id)) {
            return null;
        }
        if (!built) {
            build();
        }
        return ENTRIES.get(id);
    }

    public static ArmorSkins.Skin card(String id) {
        Entry e = entry(id);
        return e == null ? null : e.card();
    }

    public static List<ArmorSkins.Skin> mountCards(ArmorSkins.Rarity tier) {
        if (!built) {
            build();
        }
        return MOUNT_CARDS.get(tier);
    }

    public static String describe(MountKind kind) {
        return kind.blurb;
    }
}
