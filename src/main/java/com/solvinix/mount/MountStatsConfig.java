package com.solvinix.mount;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.data.ArmorSkins;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Reglages des montures du serveur, un JSON dans le dossier de config
 * (ranks-montures.json). A la premiere ouverture le fichier est GENERE avec les
 * valeurs par defaut : rien a retenir, tout est cree au premier lancement.
 *
 * <p><b>rarityStats=false</b> rend tous les
 * chevaux egaux a la ligne Commun. <b>individualStats=false</b> supprime les ecarts personnels :
 * chaque cheval prend exactement la stat de sa ligne rarete. Et le serveur peut
 * regler n'importe quel cheval a la main par id :
 * <pre>"perHorse": {
 *   "cheval_poney": { "gallopSpeed": 12.9, "jumpHeight": 2.35,
 *                     "agility": 1.02, "profile": "Sauteur" }
 * }</pre>
 * (chaque cle est facultative, valeurs absolues, profils : Equilibre,
 * Sprinteur, Sauteur, Agile, Puissant).
 *
 * <p>Jamais de crash : erreurs signalees, sinon defauts. Les bornes dures
 * du code (vitesse 8-16,5 b/s, saut 1,2-3 blocs, agilite 0,6-1,5) tiennent.
 */
public final class MountStatsConfig {

    private MountStatsConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String FILE_NAME = "ranks-montures.json";

    static final int VERSION = 2;

    static final String K_SWITCH = "rarityStats";
    static final String K_INDIVIDUAL = "individualStats";
    static final String K_GALLOP = "gallopSpeed";
    static final String K_JUMP = "jumpHeight";
    static final String K_AGILITY = "agility";
    static final String K_PER_HORSE = "perHorse";
    static final String K_PROFILE = "profile";

    /** Cle de la ligne unique des chevaux Premium (Caisse Prestige). */
    static final String PREMIUM_KEY = "Premium";

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** Resultat de parsing : la table (meme bancale) plus les avertissements. */
    public record Parsed(MountStats.Table table, List<String> warnings) {}

    /**
     * Charge la config et pousse la table cote serveur. Premier lancement : genere
     * le fichier par defaut. Erreur de lecture/ecriture : on garde les valeurs en
     * cours.
     */
    public static void load() {
        Path f = file();
        try {
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                // If the write fails, setServer is skipped and the catch keeps the previous stats.
                AtomicFiles.write(f, GSON.toJson(defaultsJson()));
                MountStats.setServer(MountStats.DEFAULTS);
                Ranks.LOGGER.info("Generated default mount stats config ({})", FILE_NAME);
                return;
            }
            // A root that is not an object throws here and is handled by the catch.
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A missing or malformed version reads as 0, so the file is upgraded. A version above
            // VERSION is parsed unchanged.
            int ver = root.has("version") ? safeInt(root.get("version")) : 0;
            if (ver < VERSION) {
                // sauvegarde a cote AVANT la mise a niveau
                Path backup = f.resolveSibling(f.getFileName() + ".v" + ver + ".bak");
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                upgrade(root, ver);
                AtomicFiles.write(f, GSON.toJson(root));
                Ranks.LOGGER.info("Mount stats config v{} upgraded to v{} (backup: {})", ver, VERSION, backup.getFileName());
            }
            Parsed p = parse(root);
            for (String w : p.warnings()) Ranks.LOGGER.warn("Mount stats config: {}", w);
            // The table is pushed even when there are warnings. parse keeps values out of order
            // and clamps values out of bounds.
            MountStats.setServer(p.table());
            MountStats.Table t = p.table();
            MountStats.Stats c = t.row(ArmorSkins.Rarity.COMMUN);
            MountStats.Stats m = t.row(ArmorSkins.Rarity.MYTHIQUE);
            MountStats.Stats pr = t.premiumRow();
            Ranks.LOGGER.info("Loaded mount stats ({}{}): gallop {} -> {} (premium {}) b/s, jump {} -> {} ({}) blocks,"
                            + " agility x{} -> x{} (x{}), {} horse(s) set by hand",
                    t.perRarity ? "by rarity" : "rarityStats=false: ALL EQUAL",
                    t.individual ? ", personal spread" : ", no spread",
                    c.gallop(), m.gallop(), pr.gallop(), c.jump(), m.jump(), pr.jump(),
                    c.agility(), m.agility(), pr.agility(), t.perHorse().size());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load {}, keeping the previous mount stats", f, e);
        }
    }

    // ---------------- migration de versions ----------------

    /** Remplit les cles absentes ; reecrit toujours "_aide" et "version". */
    static void upgrade(JsonObject root, int from) {
        // Only missing switches are added, so an existing false is kept.
        if (!root.has(K_SWITCH)) root.addProperty(K_SWITCH, true);
        if (!root.has(K_INDIVIDUAL)) root.addProperty(K_INDIVIDUAL, true);
        column(root, K_GALLOP, MountStats.DEFAULT_GALLOP, 16.25f);
        column(root, K_JUMP, MountStats.DEFAULT_JUMP, 2.96f);
        column(root, K_AGILITY, MountStats.DEFAULT_AGILITY, 1.25f);
        // A perHorse value that is not an object is replaced, and its content is lost.
        if (!root.has(K_PER_HORSE) || !root.get(K_PER_HORSE).isJsonObject()) {
            JsonObject per = new JsonObject();
            per.addProperty("_exemple",
                    "\"cheval_poney\": { \"gallopSpeed\": 12.9, \"jumpHeight\": 2.35,"
                            + " \"agility\": 1.03, \"profile\": \"Agile\" } (chaque cle est facultative)");
            root.add(K_PER_HORSE, per);
        }
        root.addProperty("_aide", "Montures : vitesse de galop (blocs/s), hauteur de saut (blocs)"
                + " et agilite (x rotation et acceleration) par rarete, plus la ligne Premium (chevaux de la"
                + " Caisse Prestige : +25 % par rapport au Commun, decision du proprietaire)."
                + " rarityStats=false : tous les chevaux comme le Commun."
                + " individualStats=false : pas d'ecart personnel, chaque cheval exactement sur sa ligne."
                + " perHorse : reglage d'un cheval par son id (valeurs absolues ; profile = Equilibre,"
                + " Sprinteur, Sauteur, Agile ou Puissant). Bornes du code : galop 8 a 16.5, saut 1.2 a 3"
                + " (un mur de 3 blocs arrete tous les chevaux), agilite 0.6 a 1.5. Regle d'equilibrage"
                + " : les vaisseaux Aeronautics restent le transport favori, les ecarts restent modestes"
                + " (caisses achetables).");
        root.addProperty("version", VERSION);
    }

    /** Ajoute une colonne (objet rarete = stat) si absente, en respectant une colonne reglee a la main. */
    private static void column(JsonObject root, String key, float[] def, float premium) {
        // La colonne n'est remplie (objet par rarete par defaut) que si elle est
        // ABSENTE ou n'est pas un objet.
        if (!root.has(key) || !root.get(key).isJsonObject()) root.add(key, rarityObject(def));
        // Le Premium : ajout SEUL si absent (colonnes anciennes, config d'un
        // proprietaire) ; une case reglee a la main n'est JAMAIS ecrasee.
        JsonObject o = root.getAsJsonObject(key);
        boolean has = false;
        // The Premium key may be written in any case or with spaces. Either way it counts as
        // present, and a value set by hand is never overwritten.
        for (String k : o.keySet()) has |= PREMIUM_KEY.equalsIgnoreCase(k.trim());
        if (!has) o.addProperty(PREMIUM_KEY, premium);
    }

    /**
     * The defaults are built by running upgrade on an empty object, so the generated file and a
     * migrated file come out the same. upgrade overwrites the version 0 set here with VERSION.
     */
    static JsonObject defaultsJson() {
        JsonObject o = new JsonObject();
        o.addProperty("version", 0);
        upgrade(o, 0);
        return o;
    }

    // ---------------- parsing tolerant ----------------

    /** Parse tolerant : cle par cle, jamais d'exception. */
    public static Parsed parse(JsonObject root) {
        List<String> warn = new ArrayList<>();
        boolean on = bool(root, K_SWITCH, warn);
        boolean individual = bool(root, K_INDIVIDUAL, warn);
        // The Premium values and bounds here must match upgrade() and perHorse(). The same numbers
        // are written out in each place.
        float[] g = column(root, K_GALLOP, MountStats.DEFAULT_GALLOP, 16.25f, 8f, 16.5f, warn);
        float[] j = column(root, K_JUMP, MountStats.DEFAULT_JUMP, 2.96f, 1.2f, 3f, warn);
        float[] a = column(root, K_AGILITY, MountStats.DEFAULT_AGILITY, 1.25f, 0.6f, 1.5f, warn);
        Map<String, MountStats.Tuning> per = perHorse(root, warn);

        MountStats.Table t = new MountStats.Table(on, individual, g, j, a, per);

        // progression : avertit si deux raretes consecutives sont a l'ENVERS (gardees telles quelles)
        ArmorSkins.Rarity[] rs = ArmorSkins.Rarity.values();
        // Only neighbouring rarities in enum order are compared. A drop is reported but never
        // reordered.
        for (int i = 1; i < rs.length; i++) {
            MountStats.Stats lo = t.row(rs[i - 1]), hi = t.row(rs[i]);
            if (hi.gallop() < lo.gallop() || hi.jump() < lo.jump() || hi.agility() < lo.agility()) {
                warn.add(rs[i].displayName() + " a une stat plus basse que " + rs[i - 1].displayName()
                        + " (garde tel quel)");
            }
        }
        // le Premium vient APRES le Mythique : avertit s'il est plus bas
        MountStats.Stats top = t.row(ArmorSkins.Rarity.MYTHIQUE);
        MountStats.Stats pr = t.premiumRow();
        if (pr.gallop() < top.gallop() || pr.jump() < top.jump() || pr.agility() < top.agility()) {
            warn.add("Premium a une stat plus basse que Mythique (garde tel quel)");
        }
        return new Parsed(t, warn);
    }

    private static boolean bool(JsonObject root, String key, List<String> warn) {
        try {
            // A missing key means true.
            return !root.has(key) || root.get(key).getAsBoolean();
        } catch (Exception e) {
            warn.add(key + " n'est pas true/false : true");
            return true;
        }
    }

    /** Une colonne (objet rarete -> stat, option "Premium") de la table. */
    private static float[] column(JsonObject root, String key, float[] def, float premium,
                                  float min, float max, List<String> warn) {
        // Slots 0 and up hold rarities by ordinal and slot 5 holds Premium. If def is shorter than
        // 6, copyOf pads it with zeros before Premium is set.
        float[] out = Arrays.copyOf(def, 6);
        out[5] = premium;
        if (!root.has(key)) return out;
        if (!root.get(key).isJsonObject()) {
            warn.add(key + " doit etre un objet {\"Commun\": ...} : valeurs par defaut");
            return out;
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(key).entrySet()) {
            // Premium is matched trimmed and case-insensitive, the same test column() uses during
            // upgrade, so "premium" is not added twice.
            int idx = PREMIUM_KEY.equalsIgnoreCase(e.getKey().trim()) ? 5 : -1;
            if (idx < 0) {
                ArmorSkins.Rarity r = rarity(e.getKey());
                if (r == null) {
                    // Keys starting with "_" are notes, like "_aide", and are skipped without a
                    // warning.
                    if (!e.getKey().startsWith("_")) warn.add(key + " : rarete inconnue '" + e.getKey() + "' ignoree");
                    continue;
                }
                idx = r.ordinal();
            }
            float v = number(e.getValue(), key + "." + e.getKey(), min, max, warn);
            // NaN means the value was unreadable, so the default or Premium value already in the
            // slot is kept.
            if (!Float.isNaN(v)) out[idx] = v;
        }
        return out;
    }

    /** Un nombre lu et borne ; NaN s'il est invalide (l'appelant garde son defaut). */
    private static float number(JsonElement el, String what, float min, float max, List<String> warn) {
        float v;
        try {
            v = el.getAsFloat();
        } catch (Exception ex) {
            warn.add(what + " n'est pas un nombre : defaut");
            return Float.NaN;
        }
        // Both checks are needed. Math.max and Math.min pass NaN through, so a NaN would otherwise
        // reach the table unclamped. Infinity is sent back to the default rather than clamped to a
        // bound.
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            warn.add(what + " invalide : defaut");
            return Float.NaN;
        }
        if (v < min || v > max) warn.add(what + " = " + v + " hors bornes [" + min + ", " + max + "] : borne");
        // Out-of-range values are clamped, not rejected. For example, a gallop of 20 becomes 16.5
        // and a jump of 0.5 becomes 1.2, each with a warning.
        return Math.max(min, Math.min(max, v));
    }

    /** Reglages individuels par id de cheval (champs facultatifs). */
    static Map<String, MountStats.Tuning> perHorse(JsonObject root, List<String> warn) {
        Map<String, MountStats.Tuning> out = new LinkedHashMap<>();
        if (!root.has(K_PER_HORSE)) return out;
        if (!root.get(K_PER_HORSE).isJsonObject()) {
            warn.add(K_PER_HORSE + " doit etre un objet {\"cheval_poney\": {...}} : ignore");
            return out;
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(K_PER_HORSE).entrySet()) {
            String id = e.getKey().trim();
            // Note keys such as "_exemple" are skipped silently.
            if (id.startsWith("_")) continue;
            MountKind k = MountKind.byId(id);
            if (k == null) {
                warn.add(K_PER_HORSE + " : cheval inconnu '" + id + "' ignore");
                continue;
            }
            if (!e.getValue().isJsonObject()) {
                warn.add(K_PER_HORSE + "." + id + " doit etre un objet : ignore");
                continue;
            }
            JsonObject o = e.getValue().getAsJsonObject();
            String w = K_PER_HORSE + "." + id + ".";
            // An absent field gives NaN, meaning "not set", just like an invalid value, so both
            // fall back to the computed stat.
            float g = o.has(K_GALLOP) ? number(o.get(K_GALLOP), w + K_GALLOP, 8f, 16.5f, warn) : Float.NaN;
            float j = o.has(K_JUMP) ? number(o.get(K_JUMP), w + K_JUMP, 1.2f, 3f, warn) : Float.NaN;
            float a = o.has(K_AGILITY) ? number(o.get(K_AGILITY), w + K_AGILITY, 0.6f, 1.5f, warn) : Float.NaN;
            MountProfiles.Profile p = null;
            if (o.has(K_PROFILE)) {
                String name;
                try {
                    name = o.get(K_PROFILE).getAsString();
                } catch (Exception ex) {
                    // A profile that is not a string is looked up as name null.
                    name = null;
                }
                p = MountProfiles.Profile.byName(name);
                if (p == null) warn.add(w + K_PROFILE + " inconnu '" + name + "' : profil calcule garde");
            }
            // The map is keyed by k.id, not by the raw key. If two entries resolve to the same
            // horse, the later one wins, and LinkedHashMap keeps file order.
            out.put(k.id, new MountStats.Tuning(g, j, a, p));
        }
        return out;
    }

    /** Trouve une rarete par son nom (code ou affichage), sans casse ni accents. */
    static ArmorSkins.Rarity rarity(String s) {
        if (s == null) return null;
        // Only é and è are folded. Other accents must match exactly.
        String k = s.trim().toLowerCase(java.util.Locale.ROOT).replace("é", "e").replace("è", "e");
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
            if (r.name().toLowerCase(java.util.Locale.ROOT).equals(k)
                    || r.displayName().toLowerCase(java.util.Locale.ROOT).equals(k)) return r;
        }
        return null;
    }

    private static JsonObject rarityObject(float[] v) {
        JsonObject o = new JsonObject();
        ArmorSkins.Rarity[] rs = ArmorSkins.Rarity.values();
        // Writes display names only, up to the shorter of the rarities and the values. column()
        // adds Premium separately.
        for (int i = 0; i < rs.length && i < v.length; i++) o.addProperty(rs[i].displayName(), v[i]);
        return o;
    }

    private static int safeInt(JsonElement e) {
        // Null, JSON null or anything that is not an integer gives 0.
        try { return e == null || e.isJsonNull() ? 0 : e.getAsInt(); } catch (Exception ex) { return 0; }
    }
}
