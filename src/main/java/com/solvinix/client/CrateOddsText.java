/*
 * Works out and formats the player's real odds for each crate, based on what this client already
 * owns and on its pity counter. `owned` builds the ownership test and `cached` passes it, with the
 * pity flag, to `CrateOdds.table` for non-premium crates. The result is kept per crate and rebuilt
 * only when a fingerprint of the player's data, the weights and the pity counter changes. `table`
 * and `chance` read that cache, `crateLines` and `notes` turn it into colour-coded preview text,
 * and `where`/`whereAll` multiply an item's chance by the crate's share of the vote crate.
 */
package com.solvinix.client;

import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.emote.EmoteCollectionClient;
import com.solvinix.client.mount.MountCollectionClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.CrateWeights;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Les « vraies chances » d'une caisse, calculées à partir de ce que JE possède.
 */
public final class CrateOddsText {

    private CrateOddsText() {}

    /**
     * `key` is the fingerprint the table was built from, and `byId` maps each entry id to its
     * chance so `chance()` needs no scan of the lines.
     */
    private record Cached(String key, CrateOdds.Table table,
                          Map<String, Double> byId) {}

    /**
     * Holds one slot per crate, and a stale slot is overwritten rather than removed.
     */
    private static final Map<ArmorSkins.Crate, Cached> CACHE = new EnumMap<>(ArmorSkins.Crate.class);

    /** Propriété de chaque entrée : miennes ou pas. */
    public static Predicate<String> owned(ArmorSkins.Crate crate) {
        // An entry whose family `CrateOdds` cannot tell reports true here.
        return id -> {
            ArmorSkins.Family k = CrateOdds.kindOf(crate, id);
            if (k == null) return true;   // hors sujet : pas ma question
            return switch (k) {
                case ARMOR -> ClientRankData.getOwnArmorSkinsOwned().contains(id);
                case WEAPON -> ClientRankData.getOwnWeaponSkinsOwned().contains(id);
                case COMPANION -> ClientRankData.getOwnCompanionsOwned()
                        .contains(CrateOdds.companionOf(id));
                // Palier de couleur et caparaçon comptent séparément.
                case MOUNT -> {
                    // A mount missing from the catalog counts as owned. Otherwise the mount kind
                    // needs a collection record, and a coat entry also needs that coat unlocked.
                    MountCatalog.Entry m = MountCatalog.entry(id);
                    MountCollectionClient.Owned o = m == null ? null
                            : MountCollectionClient.get(m.kind());
                    yield m == null || (o != null && (!m.isCoat() || o.unlocked(m.coat())));
                }
                case EMOTE -> {
                    String g = EmoteCatalog.gestureOf(id);
                    yield g == null || EmoteCollectionClient.owns(g);
                }
                // Any other family counts as owned unless the crate is premium, where it always
                // counts as missing.
                default -> crate == null || !crate.premium();
            };
        };
    }

    /** Compteur de garantie pour CETTE caisse. */
    public static int pity(ArmorSkins.Crate crate) {
        if (crate == null) return 0;
        return switch (crate) {
            case STANDARD -> ClientRankData.getOwnArmorPity();
            case WEAPON -> ClientRankData.getOwnWeaponPity();
            // Each themed crate keeps its own counter, looked up by crate id.
            default -> ClientRankData.getOwnThemedPity(crate.id());
        };
    }

    /** Ouvrables ici pour une caisse précise : les miennes et, si elle promet
     *  un choix, les caisses au choix. */
    public static int openable(ArmorSkins.Crate crate) {
        if (crate == null) return 0;
        int own = ClientRankData.getOwnArmorCrates(crate.id());
        // Collection crates can also be opened with choice crates, so those are added to the
        // count.
        if (crate.collection()) own += ClientRankData.getOwnArmorCrates("caisse_choix");
        return own;
    }

    // ------------------------------------------------------------------
    // LE chiffre : table exacte pour CES ouvertures, d'après mes objets et
    // mon compteur, gardée en cache tant que rien ne change.
    // ------------------------------------------------------------------
    public static CrateOdds.Table table(ArmorSkins.Crate crate) {
        // A null crate goes straight to `CrateOdds` and is never cached.
        if (crate == null) return CrateOdds.table(null);
        return cached(crate).table();
    }

    public static double chance(ArmorSkins.Crate crate, String entryId) {
        if (crate == null || entryId == null) return 0.0;
        // An id missing from the table yields 0.0, which `where` treats as "this crate does not
        // drop it".
        Double d = cached(crate).byId().get(entryId);
        return d == null ? 0.0 : d;
    }

    private static String key(ArmorSkins.Crate crate) {
        // The emote part compares catalog object identity, so it changes only when the table
        // object is replaced. The companion part uses the count of owned companions. Pity is
        // included because it decides whether the guarantee applies.
        return ClientRankData.dataVersion() + "|" + MountCollectionClient.version()
                + "|" + EmoteCollectionClient.version() + "|" + System.identityHashCode(EmoteCatalog.table())
                + "|" + ClientRankData.getOwnCompanionsOwned().size()
                + "|" + Arrays.toString(CrateWeights.get())
                + "|" + pity(crate);
    }

    private static Cached cached(ArmorSkins.Crate crate) {
        String key = key(crate);
        Cached c = CACHE.get(crate);
        if (c != null && c.key().equals(key)) return c;
        // Garantie : uniquement sur une caisse qui dit « au choix ».
        boolean pityDue = crate.collection() && pity(crate) >= 9;
        // Payante : la table complète ; collection : le stock reellement tirable.
        CrateOdds.Table t = crate.premium()
                ? CrateOdds.table(crate)
                : CrateOdds.table(crate, CrateOddsText.owned(crate), pityDue);
        Map<String, Double> byId = new HashMap<>();
        // If two lines share an id, the later one wins.
        for (CrateOdds.Line l : t.lines()) byId.put(l.card().id(), l.chance());
        c = new Cached(key, t, byId);
        CACHE.put(crate, c);
        return c;
    }

    // Tous les objets de la caisse sont là : elle ne se consomme plus.
    private static final long[] completeVer = new long[ArmorSkins.Crate.values().length];
    /**
     * Both arrays are indexed by crate ordinal. Version slots start at `Long.MIN_VALUE`, so a
     * first call with any other stamp computes the value.
     */
    private static final boolean[] completeVal = new boolean[ArmorSkins.Crate.values().length];
    static { Arrays.fill(completeVer, Long.MIN_VALUE); }

    public static boolean complete(ArmorSkins.Crate crate) {
        if (crate == null || !crate.collection()) return false;
        // Weighted sum of the same sources as `key`, minus weights and pity. For example, data 2,
        // mounts 1, emotes 0 and 3 companions give 2,000,006 + 1,009 + 3 plus the catalog's
        // identity hash.
        long ver = ClientRankData.dataVersion() * 1_000_003L + MountCollectionClient.version() * 1009L
                + EmoteCollectionClient.version() * 31L + ClientRankData.getOwnCompanionsOwned().size()
                + System.identityHashCode(EmoteCatalog.table());
        int i = crate.ordinal();
        if (completeVer[i] != ver) {
            completeVer[i] = ver;
            // Completeness is checked without the pity flag, since the guarantee does not change
            // which items remain.
            completeVal[i] = CrateOdds.table(crate, CrateOddsText.owned(crate), false).complete();
        }
        return completeVal[i];
    }

    /** Part de la Caisse de vote qui donne cette caisse (au plus 100 %). */
    public static double voteShare(ArmorSkins.Crate crate) {
        if (crate == null) return 0.0;
        // Vote loot is matched by icon "crate:" plus the crate id. Percents from several matching
        // entries add up, so 30 % and 80 % give 1.1, capped to 1.0.
        String icon = "crate:" + crate.id();
        double p = 0;
        for (VoteCrateLoot l : VoteCrateClient.loot())
            if (icon.equals(l.icon())) p += l.percent() / 100.0;
        return Math.min(1.0, p);
    }

    public static String code(ArmorSkins.Rarity r) {
        // These are text formatting colour codes; common and any other rarity fall back to grey.
        return switch (r) {
            case RARE -> "§9";
            case EPIQUE -> "§d";
            case LEGENDAIRE -> "§6";
            case MYTHIQUE -> "§c";
            default -> "§7";
        };
    }

    /** Les lignes de l'aperçu : les VRAIES chances, pour chaque objet qu'il
     *  me manque, regroupées par rareté. */
    public static List<String> crateLines(ArmorSkins.Crate crate, String noun) {
        List<String> out = new ArrayList<>();
        CrateOdds.Table t = table(crate);
        out.add("§6TES CHANCES A LA PROCHAINE OUVERTURE");
        // Cases are checked in order: empty crate, then complete collection, then the detailed
        // list.
        if (t.empty()) {
            out.add("§7La caisse est vide sur ce serveur pour l'instant.");
            return out;
        }
        if (t.complete()) {
            out.add("§aCollection complete : tu as les " + t.countTotal() + " " + noun
                    + ". Cette caisse ne se consomme plus.");
            out.addAll(notes(crate));
            return out;
        }
        out.add("§7Jamais de doublon : seulement ce qu'il te manque ("
                + t.leftTotal() + " sur " + t.countTotal() + ").");
        if (t.pity())
            out.add("§dCette ouverture est la garantie : Epique ou mieux.");

        // Walks the rarities from the last declared to the first.
        for (int ri = ArmorSkins.Rarity.values().length - 1; ri >= 0; --ri) {
            ArmorSkins.Rarity r = ArmorSkins.Rarity.values()[ri];
            double rc = t.rarity()[r.ordinal()];
            int n = t.left()[r.ordinal()];
            // A rarity is skipped if it has no chance or nothing left to win.
            if (rc <= 0 || n == 0) continue;
            out.add("");
            // Per-item share is `rc / n`; for example, rc 0.2 with 4 items left shows 5 % each. A
            // single item uses the singular noun and no per-item part.
            out.add(code(r) + "\u25a0 " + r.displayName() + " §f" + CrateOdds.pct(rc)
                    + " §7— " + n + " " + (n > 1 ? noun : singular(noun)) + " a gagner"
                    + (n > 1 ? ", " + CrateOdds.pct(rc / n) + " chacun" : ""));
            // Only items not yet owned in this rarity are listed.
            for (CrateOdds.Line l : t.lines())
                if (l.rarity() == r && !l.owned())
                    out.add("§f  " + l.card().name() + "\t§f" + CrateOdds.pctLong(l.chance()));
        }
        out.addAll(notes(crate));
        return out;
    }

    /** Les notes « A SAVOIR » seules, sans leur puce. */
    public static List<String> knowLines(ArmorSkins.Crate crate) {
        List<String> out = new ArrayList<>();
        // `substring(4)` strips the four characters of the grey code, the bullet and its space.
        for (String l : notes(crate)) if (l.startsWith("§7• ")) out.add(l.substring(4));
        return out;
    }

    /**
     * Dereferences `crate`, so callers must pass a non-null crate. The first four notes appear
     * only on collection crates, while the vote line can appear on any crate.
     */
    private static List<String> notes(ArmorSkins.Crate crate) {
        List<String> out = new ArrayList<>();
        out.add("");
        out.add("§6A SAVOIR");
        if (crate.collection()) {
            out.add("§7• Jamais de doublon : chaque caisse te donne un objet que tu n'as pas encore. Ces chances sont les tiennes et changent a chaque ouverture.");
            out.add("§7• Base " + ClientRankData.getCrateRules().weightsText() + " (Commun a Mythique), repartie sur les raretes ou il te manque quelque chose.");
            // `max(0, …)` keeps the countdown from going negative if pity ever exceeds 9.
            out.add("§7• Garantie : un Epique ou mieux toutes les 10 caisses de ce type (" + Math.max(0, 9 - pity(crate)) + " avant la prochaine).");
            out.add("§7• Une caisse au choix s'ouvre ici aussi. Collection complete : la caisse ne se consomme plus.");
        }
        double v = voteShare(crate);
        if (v > 0) out.add("§7• Cette caisse sort de la Caisse de vote a " + CrateOdds.pct(v) + " (" + CrateOdds.oneIn(v) + ").");
        return out;
    }

    // ------------------------------------------------------------------
    // Où trouver ce qu'il me manque, ET à quelle chance.
    // ------------------------------------------------------------------

    /** Une ligne pour une forme de caisse, en vraies chances. */
    public static String where(ArmorSkins.Crate crate, String entryId) {
        // A null crate gives chance 0, so it returns null before `displayName` is reached.
        double p = chance(crate, entryId);
        if (p <= 0) return null;   // cette caisse ne le sort pas
        String s = crate.displayName() + " — " + CrateOdds.pctLong(p);
        double v = voteShare(crate);
        // Combined odds through the vote crate are v × p; for example, 10 % × 5 % gives 0.005 to
        // `oneIn`.
        String one = v > 0 ? CrateOdds.oneIn(v * p) : null;
        return one == null ? s : s + " (Caisse de vote : " + one + ")";
    }

    /** Toutes les caisses données qui sortent cet objet, avec leur chance.
     *  Vide si aucune. */
    public static String whereAll(String entryId, ArmorSkins.Crate... crates) {
        StringBuilder sb = new StringBuilder();
        for (ArmorSkins.Crate c : crates) {
            String w = where(c, entryId);
            // The first match gets the "Dans : " prefix and later ones a middle-dot separator.
            // Crates that do not drop the item add nothing, so no match leaves an empty string.
            if (w != null) sb.append(sb.isEmpty() ? "Dans : " : " \u00b7 ").append(w);
        }
        return sb.toString();
    }

    private static String singular(String noun) {
        // Removes one trailing "s" only, so "skins" becomes "skin" and other nouns stay as they
        // are.
        return noun.endsWith("s") ? noun.substring(0, noun.length() - 1) : noun;
    }
}
