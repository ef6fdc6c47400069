/*
 * Keeps fixed text sheets for the animation jobs and turns them into word-wrapped lines for
 * display. The string table is copied once, at class load, into a map from job key to Desc record.
 * Every lookup goes through the key returned by AnimRules.job(key).key(), so callers may pass a
 * key other than the exact map key. Null or unmatched keys get a generic sheet. longLines builds a
 * job's full sheet from its does, blocks, tip and fallback texts plus the shared DEFAULTS
 * paragraph. It wraps each part with wrap and caches the finished list under a lock, per job and
 * width.
 */
package com.solvinix.town.anim;

import com.solvinix.town.sim.AnimRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptions fixes des métiers d'animation, indexées par clé de métier ; une description
 * générique sert aux métiers sans fiche.
 */
public final class AnimDescriptions {

    /** @param brief résumé (liste des métiers) ; does = ce qu'ils font ; blocks = blocs qu'ils
     *  cherchent ; tip = ce qu'il faut poser autour, où le poser ; none = leur repli sans bloc. */
    public record Desc(String brief, String does, String blocks, String tip, String none) {
    }

    /** Le paragraphe final : le rythme des figurants (horaires, durées, pauses). */
    public static final String DEFAULTS = "Par defaut : de jour (6 h - 18 h), la nuit "
            + "ils rentrent au poste et disparaissent ; une activite dure ~30 s ; une fois sur "
            + "8, une pause assis ou a discuter pres du poste.";

    /** Le repli commun à la plupart des métiers (et au générique). */
    private static final String NONE = "Sans bloc detecte, ils font leurs gestes au poste et juste autour.";

    /** Fiches : métier, résumé, ce qu'ils font, blocs, conseil, repli. */
    private static final String[][] TABLE = {
            {"bucheron",
                    "Abat les arbres de la zone et empile les buches.",
                    "Abat les arbres du cercle a la hache, porte les buches a mi-chemin du poste et les empile.",
                    "Des arbres qui ont pousse : 2 a 5 dans le cercle (8 comptes au plus), tronc de 3 buches au moins et feuilles naturelles (des pousses grandies a la poudre d'os conviennent, pas des feuilles posees a la main).",
                    "Pose le poste en lisiere d'un bosquet, rayon 10 a 16, 2 a 4 bucherons.",
                    "Sans arbre, ils abattent et empilent autour du poste."},
            {"mineur",
                    "Mine les minerais a nu de la zone et entasse les pierres.",
                    "Va aux minerais a nu du cercle et les pioche, au sol, en face ou en hauteur, puis entasse les pierres un peu a l'ecart. Rien n'est casse.",
                    "Minerais a nu dans la zone (charbon, fer, cuivre, or, diamant... et ceux des mods) : ils vont les miner, au sol, en face ou en hauteur. Rien n'est casse.",
                    "Pose le poste dans une galerie ou au pied d'une paroi ou les minerais affleurent (6 blocs au-dessus ou au-dessous au plus), rayon 4 a 8, 2 ou 3 mineurs.",
                    "Sans minerai a nu, ils taperont la roche au poste."},
            {"paysan",
                    "Cultive le champ et puise l'eau au puits.",
                    "Travaille la terre labouree (gestes des champs), puise l'eau au puits et balaie les abords.",
                    "Un champ de terre labouree (6 a 20 blocs ; une terre sur deux est comptee) et un chaudron qui sert de puits.",
                    "Un champ avec son canal d'eau a cote du poste, rayon 8 a 12, 3 a 6 paysans.",
                    "Sans champ, ils travaillent la terre autour du poste."},
            {"forgeron",
                    "Frappe le metal a l'enclume.",
                    "Martele a l'enclume (on entend le marteau) et surveille le haut fourneau.",
                    "2 ou 3 enclumes et un haut fourneau : un bloc par forgeron, sinon les suivants travaillent a cote.",
                    "Une forge ouverte sur la rue, enclumes a 2 blocs l'une de l'autre, rayon 5 a 8.",
                    NONE},
            {"marchand",
                    "Tient un etal et vend aux passants.",
                    "Se tient a ses etals (coffres en bois) et vend aux passants.",
                    "2 a 4 coffres en bois (les etals ; les tonneaux sont ceux du tavernier), alignes le long de la rue.",
                    "Un marche : coffres sous des auvents, et un poste Population a cote pour les clients.",
                    NONE},
            {"tavernier",
                    "Sert a boire aux tonneaux.",
                    "Sert aux tonneaux puis balaie devant la taverne.",
                    "2 a 4 tonneaux (le comptoir).",
                    "Devant ou dans une taverne, horaire \u00ab Soir et nuit \u00bb, avec un poste Population et des bancs autour.",
                    NONE},
            {"boulanger",
                    "Enfourne le pain.",
                    "Enfourne et sort le pain du four.",
                    "1 a 3 fours (four simple).",
                    "Une boulangerie, fours contre le mur, rayon 4 a 6.",
                    NONE},
            {"boucher",
                    "Decoupe la viande au fumoir.",
                    "Decoupe et fume la viande au fumoir.",
                    "1 ou 2 fumoirs.",
                    "Un etal de boucher : fumoirs et coffres (un marchand voisin pour vendre), rayon 4 a 6.",
                    NONE},
            {"menuisier",
                    "Scie et rabote a l'etabli.",
                    "Scie et rabote les planches a l'etabli.",
                    "1 a 3 etablis (tables de craft).",
                    "Un atelier avec des piles de planches et de buches, rayon 4 a 6.",
                    NONE},
            {"macon",
                    "Taille la pierre.",
                    "Taille la pierre au tailleur de pierre.",
                    "1 a 3 tailleurs de pierre.",
                    "Pres d'un chantier ou d'une carriere, avec des blocs de pierre empiles.",
                    NONE},
            {"tisserande",
                    "Tisse au metier a tisser.",
                    "Tisse au metier a tisser.",
                    "1 a 3 metiers a tisser.",
                    "Un atelier avec des laines colorees autour, rayon 4 a 6.",
                    NONE},
            {"potier",
                    "Faconne des pots.",
                    "Faconne des pots au tour.",
                    "1 a 3 pots (decores, de fleurs, terre cuite) ou blocs d'argile.",
                    "Des pots decores sur un etal, de l'argile autour.",
                    NONE},
            {"alchimiste",
                    "Prepare des potions.",
                    "Prepare des potions a l'alambic.",
                    "1 a 3 alambics.",
                    "Une officine sombre, des fioles et des chaudrons autour.",
                    NONE},
            {"herboriste",
                    "Cueille les fleurs de la zone et remue le chaudron d'herbes.",
                    "Va aux fleurs et aux pots fleuris du cercle, s'accroupit et cueille (taille les pots en hauteur), puis revient de temps en temps remuer son chaudron. Rien n'est casse.",
                    "Des fleurs et des herbes dans le cercle (8 a 30), pots fleuris compris (Litter & Flowers et Garden Furniture) ; un chaudron en option (son chaudron d'herbes).",
                    "Pose le poste au milieu d'un jardin de fleurs et d'herbes, rayon 4 a 6.",
                    "Sans fleur, il travaille au poste et autour."},
            {"fleuriste",
                    "Cueille des fleurs, compose des bouquets et les vend.",
                    "Cueille les fleurs du cercle, compose un bouquet sur place, puis va le presenter a son etal (un coffre en bois) ou devant le poste. Rien n'est casse.",
                    "Des fleurs (8 a 30) et des pots fleuris (Litter & Flowers et Garden Furniture compris) ; 1 ou 2 coffres en bois comme etals, en option.",
                    "Un jardin fleuri avec un coffre comme etal, rayon 5 a 8.",
                    "Sans fleur, elle arrange ses bouquets au poste ; sans coffre, elle vend devant le poste."},
            {"erudit",
                    "Etudie a la table d'enchantement.",
                    "Etudie et prend des notes a la table d'enchantement.",
                    "1 table d'enchantement (les bibliotheques ne sont pas detectees).",
                    "Une bibliotheque avec sa table d'enchantement au centre, rayon 4 a 6.",
                    NONE},
            {"moine",
                    "Lit au pupitre.",
                    "Lit et prie au pupitre.",
                    "1 ou 2 pupitres.",
                    "Une chapelle ou un cloitre calme, horaire \u00ab Toujours \u00bb, rythme Calme.",
                    NONE},
            {"crieur",
                    "Sonne la cloche et annonce les nouvelles.",
                    "Sonne la cloche, annonce les nouvelles, puis discute sur la place.",
                    "1 cloche.",
                    "La cloche au milieu de la place, rayon 8 a 12, un seul crieur suffit.",
                    NONE},
            {"pecheur",
                    "Peche depuis un ponton ou la berge.",
                    "Va pecher a ses coins de peche (un pecheur par coin) : assis au bord d'un ponton, les jambes dans le vide, ou debout sur la berge ; la ligne descend jusqu'a l'eau. Raccommode ses filets, fait secher le poisson et porte la prise a son etal.",
                    "Des coins de peche : le bord d'un ponton (planches, dalles) ou d'une berge, l'eau jusqu'a 4 blocs plus bas, 2 blocs d'eau devant au moins (pas une flaque) ; 1 coffre en bois comme etal, en option.",
                    "Un ponton au-dessus de l'eau ou une berge, rayon 4 a 10.",
                    "Sans eau detectee, il peche au poste."},
            {"berger",
                    "Garde le troupeau.",
                    "Garde le troupeau : peigne la laine, ramasse les oeufs.",
                    "Aucun bloc detecte : le poste est l'enclos.",
                    "Pose le poste dans un enclos avec des moutons ou des poules, rayon 4 a 8.",
                    "Il travaille au poste."},
            {"apiculteur",
                    "S'occupe des ruches.",
                    "Inspecte et enfume les ruches.",
                    "2 a 4 ruches ou nids d'abeilles.",
                    "Des ruches au milieu des fleurs, rayon 4 a 8.",
                    NONE},
            {"remouleur",
                    "Aiguise les lames a la meule.",
                    "Aiguise les lames a la meule.",
                    "1 ou 2 meules.",
                    "Pres d'une forge ou d'un marche.",
                    NONE},
            {"armurier",
                    "Ajuste les armures.",
                    "Ajuste et rive les armures a la table de forgeron.",
                    "1 ou 2 tables de forgeron.",
                    "Pres de la forge, avec des supports d'armure autour.",
                    NONE},
            {"cartographe",
                    "Dessine des cartes.",
                    "Dessine des cartes a la table de cartographie.",
                    "1 ou 2 tables de cartographie.",
                    "Un bureau avec des cartes encadrees aux murs.",
                    NONE},
            {"archer",
                    "Tire sur les cibles.",
                    "Tire a l'arc sur les cibles et empenne des fleches a la table d'archerie.",
                    "2 a 4 cibles et une table d'archerie.",
                    "Un pas de tir : cibles a 8-12 blocs du poste, dans le cercle (rayon 12 a 16).",
                    NONE},
            {"menestrel",
                    "Joue de la musique.",
                    "Joue du luth au jukebox et du tambour au bloc musical.",
                    "Un jukebox et 1 ou 2 blocs musicaux.",
                    "Sur la place ou dans la taverne, avec un poste Population autour.",
                    "Sans instrument, il joue du luth sur la place."},
            {"maitre_armes",
                    "S'entraine au combat.",
                    "Fait ses passes d'armes comme devant un mannequin.",
                    "Aucun bloc detecte : le poste est son mannequin.",
                    "Pose le poste dans une cour d'armes, des supports d'armure autour.",
                    "Il s'entraine au poste."},
            {"palefrenier",
                    "Panse les chevaux.",
                    "Panse et brosse les chevaux.",
                    "Aucun bloc detecte : le poste est l'ecurie.",
                    "Pose le poste dans une ecurie, pres de vrais chevaux.",
                    "Il travaille au poste."},
            {"ingenieur",
                    "Inspecte les machines.",
                    "Inspecte et regle les machines de Create.",
                    "1 a 3 machines Create (presse, mixeur, meule, deployeur...).",
                    "Dans un atelier Create ; sans Create installe, il inspecte le poste.",
                    NONE},
            {"garde",
                    "Patrouille dans la zone.",
                    "Fait sa ronde dans tout le cercle.",
                    "Aucun bloc necessaire (une cloche detectee lui sert de repere).",
                    "Grand rayon (16 a 24), 2 gardes, horaire \u00ab Toujours \u00bb ; \u00ab Soir et nuit \u00bb pour une ronde a la lanterne.",
                    ""},
            {"population",
                    "Des passants flanent, discutent et s'assoient.",
                    "Sur 100 moments : 45 a discuter en cercles, 20 assis sur les bancs, 10 devant les etals, 25 a flaner.",
                    "Des bancs (escaliers poses a l'endroit, bancs et chaises Garden Furniture, 2 a 6), un puits (chaudron) ou un feu de camp pour les cercles, des coffres en bois comme etals.",
                    "Une place avec bancs et puits, rayon 10 a 16 (48 au plus pour une grande place), 10 a 20 passants ; options Enfants et Dames et seigneurs.",
                    "Sans banc ni puits, ils se retrouvent en cercles dans la zone."},
            {"rue",
                    "Des cantonniers entretiennent la rue pavee.",
                    "Dament les paves (un tiers du temps), balaient (un tiers), remettent un pave en place ou poussent la brouette de pierres.",
                    "Le sol de la rue : chemin, gravier, paves, briques de pierre... (le sol a la hauteur du poste, meme sous un toit).",
                    "Pose le poste sur un chemin pave : les cantonniers partent des bords de la rue. Rayon 8 a 16, 2 ou 3 cantonniers.",
                    "Sans rue pavee, ils balaient n'importe quel sol du cercle."},
    };

    /**
     * Returned by of whenever no sheet matches. Its fallback text is the shared NONE sentence, so
     * longLines still prints a fallback line for unknown jobs.
     */
    private static final Desc GENERIC = new Desc(
            "Anime les alentours du poste.", "Des figurants travaillent autour du poste.",
            "Voir \u00ab Blocs a placer \u00bb dans les reglages du poste.",
            "Pose-le au coeur du lieu a animer.", NONE);

    /**
     * Filled only by the static block below and only read after that. Its keys are the first
     * column of TABLE.
     */
    private static final Map<String, Desc> BY_KEY = new HashMap<>();
    static {
        // Each row must hold at least six strings in the order key, brief, does, blocks, tip,
        // fallback. A shorter row throws ArrayIndexOutOfBoundsException during class
        // initialisation, and any extra column is ignored.
        for (String[] r : TABLE) {
            // If two rows share a key, the later row replaces the earlier one. An empty fallback,
            // as in the garde row, is kept as is, and longLines later skips it.
            BY_KEY.put(r[0], new Desc(r[1], r[2], r[3], r[4], r[5]));
        }
    }

    /** Description d'un métier ; le générique si la clé est nulle ou sans fiche. */
    public static Desc of(String key) {
        // A null key goes straight to the generic sheet without calling AnimRules.job. Any other
        // key is looked up through the job key that AnimRules returns, not through the raw
        // argument, so two spellings that resolve to the same job get the same sheet.
        Desc d = key == null ? null : BY_KEY.get(AnimRules.job(key).key());
        // Never returns null: a missing sheet becomes GENERIC, which lets callers read the
        // record's fields without a check.
        return d != null ? d : GENERIC;
    }

    /** Cache des fiches complètes déjà enveloppées à une largeur donnée (clé = métier + largeur),
     *  borné à 128 entrées (au-delà, les fiches ne sont plus mises en cache). */
    private static final Map<String, List<String>> LONG = new HashMap<>();

    /** La fiche complète enveloppée à {@code width} : ce qu'ils font, blocs, conseil, repli
     *  éventuel et rythme par défaut. */
    public static synchronized List<String> longLines(String key, int width) {
        // The cache key joins the resolved job key and the width; for example paysan at width 40
        // gives paysan#40. Raw keys that resolve to the same job therefore share one entry, and
        // each width gets its own entry.
        String k = AnimRules.job(key).key() + "#" + width;
        List<String> l = LONG.get(k);
        // On a hit, the same unmodifiable list is returned to every caller. Because the method is
        // synchronized, lookups and inserts on the plain HashMap never overlap.
        if (l != null) return l;
        // Resolves the sheet again through of, so a key with no sheet is wrapped from the generic
        // texts and cached under its own resolved key.
        Desc d = of(key);
        List<String> out = new ArrayList<>();
        // Each section is wrapped on its own, so each one starts a new line. The label words count
        // toward the width of that section's first line.
        wrap("Ce qu'ils font : " + d.does(), width, out);
        wrap("Blocs : " + d.blocks(), width, out);
        wrap("Conseil : " + d.tip(), width, out);
        // Skips the fallback section when it is empty, as for garde; a jobs list of that kind has
        // one line group fewer.
        if (!d.none().isEmpty()) wrap(d.none(), width, out);
        // The shared rhythm paragraph always comes last, whatever the job.
        wrap(DEFAULTS, width, out);
        // List.copyOf makes the result unmodifiable, so no caller can change a list that is also
        // held in the cache and handed to later callers.
        l = List.copyOf(out);
        // Once 128 entries exist, no more are added and none are evicted. New job and width pairs
        // are then rebuilt on every call and still returned correctly.
        if (LONG.size() < 128) LONG.put(k, l);
        return l;
    }

    /** Enveloppe {@code text} à {@code width} (mots entiers) et ajoute les lignes à {@code out}. */
    public static void wrap(String text, int width, List<String> out) {
        // Greedy wrapping: words are added to the current line until the next one would push it
        // past width, and then the line is flushed. Existing contents of out are kept, and new
        // lines are appended after them.
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so two spaces in a row produce an empty word, which ends up as
        // a double space in the output. Empty text splits into one empty word and adds no line at
        // all.
        for (String w : text.split(" ")) {
            // The current length, plus one separator, plus the next word is compared with width.
            // With width 10, the line abc de (6) and the word fgh give 6+1+3=10, which is not
            // over, so the line becomes abc de fgh. The next word ij gives 10+1+2=13, so the line
            // is flushed. A word longer than width is never split: on an empty line it is placed
            // alone and goes past width. With width zero or below, each word lands on its own
            // line.
            if (line.length() > 0 && line.length() + 1 + w.length() > width) {
                out.add(line.toString());
                // Clears the builder instead of creating a new one. The flushed text has already
                // been copied by toString, so lines already added are not affected.
                line.setLength(0);
            }
            // A space goes only between words, so no line ever starts with a space, including the
            // first line after a flush.
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        // Adds the last partial line; without this the final words of every section would be lost.
        if (line.length() > 0) out.add(line.toString());
    }

    /**
     * Private constructor: the class is only a holder for static data and methods and is never
     * instantiated.
     */
    private AnimDescriptions() {
    }
}
