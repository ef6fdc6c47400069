package com.solvinix.command.help;

import com.solvinix.Ranks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Explications en francais de chaque commande (aide /rank help). Source :
 * assets/ranks/help/commandes.txt, relu par {@link #reload()}.
 *
 * L'aide ne repose pas sur ce fichier pour savoir quelles commandes existent :
 * elle les lit dans le dispatcher Brigadier via {@link HelpTree}. Ce fichier
 * n'apporte que ce qu'un arbre ne peut pas deviner :
 *
 *   cle | explication | exemple optionnel
 *   @cat <racine ou cle>=<categorie>   classe une commande
 *   @categorie ID=Libelle|RRGGBB[|defaut][|staff]   -> onglet colore
 *   @racine <racine> [interne]         porte d'entree des commandes du mod
 *   @arg <nom>=<libelle>               nom a afficher au lieu du code
 *   @groupe <cle>                      cle auto-creee (regroupe des variantes)
 *   @attente <cle>                     connue, pas encore implementee
 *   @famille <prefixe>                 chaque mot de plus = une commande
 *   @interne <cle>                     route interne, absente de l'aide
 *   # ...                              commentaire
 *
 * Les cles vont sans le / de tete : "rank promouvoir", pas "/rank promouvoir".
 *
 * Hierarchie d'explication : une sous-commande sans entree herite de sa plus
 * proche commande documentee ("/feu ouvrir" -> celle de /feu).
 *
 * Texte + exemple separes par |, tous deux affiches dans la bulle.
 */
public final class HelpCatalog {
    private HelpCatalog() {}

    /** Repli quand commandes.txt est absent ou sans categorie marquee defaut. */
    private static final Category FALLBACK = new Category("AUTRES", "Autres", 0xFFAAB3C2, false, 9999);

    /** Une categorie = un onglet de la fenetre d'aide. */
    public record Category(String id, String label, int color, boolean staff, int order) {}

    /** Une explication de commande : le texte, et un exemple optionnel
     *  (affiche dans la bulle). */
    public record Doc(String text, String example) {}

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * this class's package.
     */
    public static final String RESOURCE = "/assets/ranks/help/commandes.txt";

    /**
     * One snapshot of the whole catalog. It is built in full by load() and then swapped in as a
     * single reference, so readers never see a half-built catalog.
     */
    private record Data(Map<String, Doc> docs, Map<String, Category> cats,
                        Map<String, String> args, Set<String> roots,
                        Set<String> internal, Set<String> groups, Set<String> pending,
                        List<String> errors, List<Category> categories, Category fallback,
                        Set<String> families, Map<String, Integer> order, Set<String> internalKeys) {}
    /** Volatile : {@link #reload()} peut le remettre a null depuis un autre thread. */
    private static volatile Data data;

    /** Lecture tardive, une seule fois (double verification sous verrou). */
    private static Data data() {
        // Read the volatile field once into a local so the null check and the return use the same
        // snapshot.
        Data d = data;
        // Only one thread runs load(). The second check skips the load if another thread finished
        // one while this thread waited for the lock.
        if (d == null) synchronized (HelpCatalog.class) { if ((d = data) == null) data = d = load(); }
        return d;
    }

    /**
     * Never throws. A missing file, an unreadable line or an unknown category only adds an entry
     * to errors, and the help still builds from what was readable.
     */
    private static Data load() {
        Map<String, Doc> docs = new LinkedHashMap<>();
        Map<String, Category> cats = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        Set<String> roots = new LinkedHashSet<>();
        Set<String> internal = new HashSet<>();
        Set<String> groups = new HashSet<>();
        Set<String> pending = new LinkedHashSet<>();
        List<String> errors = new ArrayList<>();
        // Insertion order here becomes the tab order in categories().
        Map<String, Category> byId = new LinkedHashMap<>();
        // @cat values stay raw text until the whole file is read, because a category may be
        // declared after the commands that use it.
        Map<String, String> rawCats = new LinkedHashMap<>();
        Set<String> families = new HashSet<>();
        Set<String> internalKeys = new HashSet<>();
        // One-slot holder so parseCategory can report the category marked defaut.
        Category[] fallback = {null};
        // A missing resource leaves every collection empty and makes FALLBACK the default
        // category.
        try (InputStream in = HelpCatalog.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                errors.add("catalogue introuvable : " + RESOURCE);
            } else {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line; int n = 0;
                while ((line = r.readLine()) != null) {
                    // n counts blank and comment lines too, so error messages give the real line
                    // in the file.
                    n++; line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    boolean ok;
                    // 11 is the length of "@categorie ". Likewise 9 is the length of "@famille "
                    // and "@interne ".
                    if (line.startsWith("@categorie ")) ok = parseCategory(line.substring(11), byId, fallback);
                    else if (line.startsWith("@famille ")) { if (!families.add(norm(line.substring(9)))) {} ok = true; }
                    else if (line.startsWith("@interne ")) { if (!internalKeys.add(norm(line.substring(9)))) {} ok = true; }
                    else ok = parseLine(line, docs, rawCats, args, roots, internal, groups, pending);
                    // A rejected line is skipped. Every other line of the file still loads.
                    if (!ok) errors.add("ligne " + n + " illisible : " + line);
                }
            }
        } catch (Exception e) { errors.add("lecture du catalogue : " + e); }
        // Les @cat connus seulement maintenant : la correspondance vaut quel que
        // soit l'ordre du fichier (categories avant ou apres les commandes).
        for (Map.Entry<String, String> e : rawCats.entrySet()) {
            // Ids are upper-cased here and in parseCategory, so "@cat rank=admin" finds a category
            // declared as "Admin=...". An unknown id leaves the key unclassified, so it inherits
            // its parent's category or the fallback.
            Category c = byId.get(e.getValue().trim().toUpperCase(Locale.ROOT));
            if (c == null) { errors.add("@cat " + e.getKey() + " : categorie inconnue " + e.getValue()); continue; }
            cats.put(e.getKey(), c);
        }
        Map<String, Integer> order = new HashMap<>();
        // Rank follows the docs insertion order. A key defined twice keeps its first position but
        // takes the last text.
        int i = 0; for (String k : docs.keySet()) order.put(k, i++);
        if (!errors.isEmpty()) {
            // Jamais bloquant (/rank help ne doit pas tomber), mais visible des
            // le chargement.
            try { Ranks.LOGGER.warn("[help] catalogue: {}", errors); } catch (Throwable ignored) {}
        }
        return new Data(Collections.unmodifiableMap(docs), cats, args,
                Collections.unmodifiableSet(roots), internal, groups,
                Collections.unmodifiableSet(pending), List.copyOf(errors),
                List.copyOf(byId.values()), fallback[0] != null ? fallback[0] : FALLBACK, families, order,
                Collections.unmodifiableSet(internalKeys));
    }

    /** {@code ID=Libelle|RRGGBB|defaut|staff} : nouvelle categorie + onglet. */
    private static boolean parseCategory(String def, Map<String, Category> byId, Category[] fallback) {
        // The first '=' ends the id. Everything after it is split on '|' into label, colour and
        // flags.
        int eq = def.indexOf('=');
        if (eq < 0) return false;
        String id = def.substring(0, eq).trim().toUpperCase(Locale.ROOT);
        String[] p = def.substring(eq + 1).split("\\|");
        // A label and a colour are both required. The flags are optional.
        if (id.isEmpty() || p.length < 2 || p[0].isBlank()) return false;
        int color; boolean staff = false, isDefault = false;
        // The colour is RRGGBB hex with alpha forced opaque, e.g. "3A7BD5" gives 0xFF3A7BD5.
        try { color = 0xFF000000 | Integer.parseInt(p[1].trim(), 16); }
        catch (NumberFormatException e) { return false; }
        // Flags may come in any order. Any unknown word rejects the whole line.
        for (int i = 2; i < p.length; i++) {
            String f = p[i].trim();
            if (f.equals("staff")) staff = true;
            else if (f.equals("defaut")) isDefault = true;
            else return false;
        }
        // Order is the number of distinct ids declared before this one: 0, 1, 2... FALLBACK's 9999
        // sorts after them.
        Category c = new Category(id, p[0].trim(), color, staff, byId.size());
        byId.put(id, c);
        // If several categories are marked defaut, the last one read wins.
        if (isDefault) fallback[0] = c;
        return true;
    }

    private static boolean parseLine(String line, Map<String, Doc> docs,
                                     Map<String, String> cats, Map<String, String> args,
                                     Set<String> roots, Set<String> internal,
                                     Set<String> groups, Set<String> pending) {
        // Roots are stored as written, without norm(), so lookups must match their exact case.
        if (line.startsWith("@racine ")) {
            String[] p = line.substring(8).trim().split("\\s+");
            if (p.length == 0 || p[0].isEmpty()) return false;
            roots.add(p[0]);
            if (p.length > 1 && p[1].equals("interne")) internal.add(p[0]);
            return true;
        }
        // Both prefixes are 5 characters long, so substring(5, eq) extracts the key for either
        // one.
        if (line.startsWith("@cat ") || line.startsWith("@arg ")) {
            int eq = line.indexOf('=');
            if (eq < 0) return false;
            // The key is normalised like command keys. The value is only trimmed, so labels keep
            // their case.
            String k = norm(line.substring(5, eq)), v = line.substring(eq + 1).trim();
            if (k.isEmpty() || v.isEmpty()) return false;
            if (line.startsWith("@arg ")) args.put(k, v); else cats.put(k, v);
            return true;
        }
        if (line.startsWith("@groupe ")) { groups.add(norm(line.substring(8))); return true; }
        if (line.startsWith("@attente ")) { pending.add(norm(line.substring(9))); return true; }
        // Fields after the third are ignored: "a|b|c|d" keeps "c" as the example and drops "d".
        String[] p = line.split("\\|", -1);
        if (p.length < 2) return false;
        String key = norm(p[0]);
        // A leading "/" is tolerated even though keys are written without it.
        if (key.startsWith("/")) key = key.substring(1);
        String text = p[1].trim();
        if (key.isEmpty() || text.isEmpty()) return false;
        docs.put(key, new Doc(text, p.length > 2 ? p[2].trim() : ""));
        return true;
    }

    /**
     * Collapses whitespace and lower-cases, e.g. "  Rank   Promouvoir " gives "rank promouvoir".
     */
    private static String norm(String s) { return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

    // ---- Arbre de commandes ----

    /** Vrai si /{@code root} est une porte d'entree des commandes du mod. */
    public static boolean isModRoot(String root) { Data d = data(); return d.roots.contains(root) && !d.internal.contains(root); }
    /** Toutes les portes d'entree connues, internes comprises. */
    public static Set<String> knownRoots() { return data().roots; }
    /** Vrai si la porte d'entree est marquee interne. */
    public static boolean isInternalRoot(String root) { return data().internal.contains(root); }
    /** Vrai si cette route, ou l'une de ses routes parentes, est marquee
     *  @interne : elle ne figure pas dans les listes du /rank help. */
    public static boolean isInternalKey(String key) {
        // Walks up one word at a time: "rank admin debug" checks itself, then "rank admin", then
        // "rank".
        Set<String> in = data().internalKeys;
        // Une route enfant est interne si une route parente l'est.
        if (in.isEmpty()) return false;
        String k = key; int sp;
        while (!in.contains(k)) { sp = k.lastIndexOf(' '); if (sp < 0) return false; k = k.substring(0, sp); }
        return true;
    }
    /** Toutes les routes jugees internes. */
    public static Set<String> internalKeys() { return data().internalKeys; }
    /** Vrai si la cle est un groupe genere (corps vide legitime). */
    public static boolean isGroup(String key) { return data().groups.contains(key); }
    /** Cles connues du catalogue mais pas encore implementees. */
    public static Set<String> pending() { return data().pending; }
    /** Toutes les cles qui ont une explication ecrite. */
    public static Set<String> documentedKeys() { return data().docs.keySet(); }
    /** Problemes detectes au chargement (vide en temps normal). */
    public static List<String> errors() { return data().errors; }
    /** Nom d'argument tel qu'un humain le lit (repli : le code brut). */
    public static String argName(String code) { String v = data().args.get(code.toLowerCase(Locale.ROOT)); return v != null ? v : code; }

    // ---- Explications ----

    /** Explication exacte d'une cle, sans aucun repli (null si absente). */
    public static Doc doc(String key) { return data().docs.get(key); }

    /** Categorie d'une cle : la sienne, sinon celle de son plus proche
     *  prefixe classe, sinon la categorie de repli. */
    public static Category category(String key) {
        // Same upward walk as isInternalKey. The first classified prefix decides the category.
        Map<String, Category> cats = data().cats;
        String k = key;
        for (;;) {
            Category c = cats.get(k);
            if (c != null) return c;
            int sp = k.lastIndexOf(' ');
            if (sp < 0) return data().fallback;
            k = k.substring(0, sp);
        }
    }

    /** Le plus long prefixe strict de la cle qui a une explication
     *  (la cle elle-meme exclue) ; null s'il n'y en a aucun. */
    public static String documentedParent(String key) {
        // Strict prefixes only: "feu ouvrir porte" tries "feu ouvrir", then "feu", never itself.
        String k = key;
        for (;;) {
            int sp = k.lastIndexOf(' ');
            if (sp < 0) return null;
            k = k.substring(0, sp);
            if (data().docs.containsKey(k)) return k;
        }
    }

    /** Vrai si la cle a sa propre explication (les heritees ne comptent pas). */
    public static boolean documented(String key) { return data().docs.containsKey(key); }

    /** Texte d'une cle, avec repli sur celui du parent documente
     *  (precede de son nom), puis sur un texte generique. */
    public static String text(String key) {
        Doc d = doc(key);
        if (d != null) return d.text();
        String parent = documentedParent(key);
        // doc(parent) is non-null here because documentedParent only returns keys present in docs.
        if (parent != null) return "Partie de /" + parent + " : " + doc(parent).text();
        return "Pas encore d'explication detaillee : tape-la dans le chat, la touche Tab propose ses arguments.";
    }

    /** Exemple concret, ou "" s'il n'y en a pas. */
    public static String example(String key) { Doc d = doc(key); return d == null ? "" : d.example(); }

    /** Explication d'une entree d'alias : un alias ecrit a la main garde son
     *  texte ; sinon il renvoie a la commande qu'il reproduit. */
    public static String aliasText(String key, String target) {
        Doc d = doc(key);
        if (d != null) return d.text();
        return "Raccourci de " + target + " : toutes ses commandes marchent aussi avec /" + key + ".";
    }

    // ---- Onglets ----

    /** Toutes les categories, dans l'ordre des onglets. */
    public static List<Category> categories() { return data().categories; }
    /** Categorie de repli (celle marquee defaut, sinon AUTRES). */
    public static Category fallbackCategory() { return data().fallback; }
    /** Categorie par son identifiant (repli : null). */
    public static Category categoryById(String id) {
        // Ids are stored upper-case. The comparison ignores case, so "admin" finds "ADMIN".
        for (Category c : data().categories) if (c.id().equalsIgnoreCase(id)) return c;
        return null;
    }

    // ---- Familles & ordre ----

    /** Racine de variante : le plus long prefixe strict de la cle qui est une
     *  @famille, allonge du mot suivant ; sinon le premier mot de la cle. */
    public static String family(String key) {
        // With families {"rank config"}, "rank config couleur rouge" gives "rank config couleur".
        // "rank config" alone falls through to "rank".
        String[] w = key.split(" ");
        Set<String> fam = data().families;
        for (int n = w.length - 1; n >= 1; n--) {
            String p = String.join(" ", Arrays.copyOf(w, n));
            if (fam.contains(p)) return String.join(" ", Arrays.copyOf(w, n + 1));
        }
        return w[0];
    }

    /** Rang de la cle dans le catalogue (ordre du fichier). Une sous-branche
     *  sans entree se place juste apres son parent documente (+1), jamais a la
     *  fin absolue. */
    public static int order(String key) {
        // Doubling leaves room between documented keys. File ranks 0, 1, 2 become 0, 2, 4, and an
        // undocumented child of rank 1 gets 3. Keys with no documented parent get MAX_VALUE and
        // sort last.
        Integer o = data().order.get(key);
        if (o != null) return o * 2;
        String p = documentedParent(key);
        return p != null ? data().order.get(p) * 2 + 1 : Integer.MAX_VALUE;
    }

    /** Classement de l'aide : ordre de la categorie, puis ordre du fichier,
     *  puis la cle. */
    public static final Comparator<HelpTree.Entry> ORDER = Comparator
            .comparingInt((HelpTree.Entry e) -> category(e.key()).order())
            .thenComparingInt(e -> order(e.key()))
            .thenComparing(HelpTree.Entry::key);

    /** Relecture du fichier au prochain acces. */
    public static void reload() { data = null; }
}
