/*
 * Builds the default chapter configuration as a Gson tree: a root holding an "_aide" array of
 * editor help lines and a "chapters" array with one chapter. The chapter object brings together
 * four acts, a collective goal with its item lines, a track of stamps, a list of cosmetics and an
 * inauguration block, each built by its own helper. The help lines document the same keys that the
 * helpers write, so a key renamed in one place should also be changed in the other. The chapter is
 * written with enabled false and empty dates. Going by the help text, that means it starts only
 * from the staff launch command, with acts of actDays days each.
 */
package com.solvinix.chapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Default chapter configuration: the first chapter, "Les Naufrages du ciel", with help
 * lines for editors. Everything here is editor-facing, hence French.
 */
final class ChapterDefaults {
    private ChapterDefaults() {}

    /**
     * Returns a new tree on every call, so callers may change it freely.
     */
    static JsonObject json() {
        JsonObject root = new JsonObject();
        // The help array sits next to "chapters" under a key of its own; the text is written in
        // French because editors read it.
        root.add("_aide", help());
        JsonArray chapters = new JsonArray();
        chapters.add(chapterOne());
        root.add("chapters", chapters);
        return root;
    }

    private static JsonArray help() {
        JsonArray a = new JsonArray();
        a.add("Un chapitre = 4 actes d'environ 2 semaines. Rien n'est jamais remis a zero (mondes, villages, grades, reputation, tampons, badges).");
        a.add("Dates : \"2027-01-04\" ou \"2027-01-04 21:15\" (heure de Paris). Vide = actes de actDays jours a partir de /staff chapitre lancer.");
        a.add("enabled=true + start rempli : le chapitre demarre tout seul a sa date. Sinon /staff chapitre lancer.");
        a.add("acts[].crier : nouvelle lue par les crieurs 1 fois par jour (72 caracteres max). acts[].gazette : gros titre de la Gazette.");
        a.add("acts[].renownMultiplier : multiplicateur de renommee des lettres remises pendant l'acte (2 = double).");
        a.add("goal : chantier collectif. lines[].items : objets acceptes (\"minecraft:jungle_log\", \"#minecraft:wool\", \"create:brass_ingot=2\" = vaut 2).");
        a.add("lines[].fallback : objets utilises si aucun objet de items n'existe (mod absent). capPct = part max par compte, rewardPct = seuil du tampon Batisseur.");
        a.add("Le point du chantier se pose en jeu : /staff chapitre chantier (le bloc vise devient le bloc du chantier).");
        a.add("track[].type : visit (lieu, /staff chapitre lieu <id>), active (minutes actives), rendezvous (tampons J'y etais), batisseur, lines, goal,");
        a.add("  letter (lettres remises), village (tampons de village), places (nouveaux lieux), inauguration, godchild (filleuls a J7), complete, staff.");
        a.add("track[].act : 0 = tout le chapitre, 1-4 = seulement pendant cet acte. count = nombre a atteindre.");
        a.add("track[].shape / icon / color : dessin du tampon (formes rond ecusson etoile losange hexagone ; icones montagne phare cascade foret volcan mer village ruine pont moulin ; couleurs rouge orange ocre vert sarcelle bleu violet brun).");
        a.add("cosmetics : skins deja existants (type armor / weapon / mount_coat avec kind) ajoutes a la Caisse de vote pendant le chapitre, puis en Archives 2 chapitres plus tard.");
        a.add("inauguration : rendez-vous final du dernier samedi (remplace la Foire). date vide = dernier samedi 21h15 du chapitre.");
        return a;
    }

    private static JsonObject chapterOne() {
        JsonObject c = new JsonObject();
        c.addProperty("id", "naufrages");
        c.addProperty("number", 1);
        c.addProperty("title", "Les Naufrages du ciel");
        // Disabled with an empty start; by the help text, the chapter does not start on its own at
        // a date and needs /staff chapitre lancer.
        c.addProperty("enabled", false);
        c.addProperty("start", "");
        c.addProperty("end", "");
        // 14 days per act, four acts, so by the help text a chapter launched without dates runs
        // about eight weeks.
        c.addProperty("actDays", 14);
        c.addProperty("boards", true);
        // badgeAt is written as 6; this builder does not use it.
        c.addProperty("badgeAt", 6);
        c.add("acts", acts());
        c.add("goal", goal());
        c.add("track", track());
        c.add("cosmetics", cosmetics());
        JsonObject in = new JsonObject();
        in.addProperty("title", "Inauguration du Grand Aerodrome");
        in.addProperty("description",
                "Haie d'honneur aux epees, photo de groupe geante et monuments : le ciel est de nouveau a nous.");
        // Empty date; by the help text, the inauguration then falls on the chapter's last Saturday
        // at 21:15.
        in.addProperty("date", "");
        c.add("inauguration", in);
        return c;
    }

    private static JsonArray acts() {
        // Four acts, matching the help text's four acts per chapter; by the help text, the track's
        // act field (1 to 4) refers to these positions.
        JsonArray a = new JsonArray();
        a.add(act("Les debris",
                "Un dirigeable s'est brise dans le ciel. Ses debris sont tombes au nord-est : qui ira voir ce qu'il en reste ?",
                "Des debris de dirigeable fument au nord-est ! Qui ira voir ?",
                "Un dirigeable s'ecrase au nord-est : les premiers temoins racontent", 1));
        a.add(act("Le chantier",
                "Les naufrages du ciel veulent repartir. Les villages apportent bois, toile et metal au chantier du Grand Aerodrome.",
                "Les villages s'unissent : on reconstruit un Grand Aerodrome !",
                "Les villages lancent le chantier du Grand Aerodrome", 1));
        // Act III carries a renown multiplier of 2, which by the help text doubles renown from
        // letters delivered during the act; the other acts use 1.
        a.add(act("Les caravanes",
                "Les caravanes reprennent la route et le courrier repart : pendant cet acte, les lettres rapportent double.",
                "Les caravanes reprennent la route : les lettres rapportent double !",
                "Les routes se rouvrent : les lettres rapportent double", 2));
        a.add(act("L'inauguration",
                "Le Grand Aerodrome est pret. Le dernier samedi, tout le monde est invite a l'inaugurer.",
                "Samedi, on inaugure le Grand Aerodrome ! Tout le monde est invite.",
                "Derniers preparatifs avant l'inauguration du Grand Aerodrome", 1));
        return a;
    }

    /**
     * Each act has its own "start" key, always written empty here; crier is the short news line,
     * which the help text caps at 72 characters.
     */
    private static JsonObject act(String title, String description, String crier, String gazette, int renown) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("description", description);
        o.addProperty("crier", crier);
        o.addProperty("gazette", gazette);
        // Per-act start is left empty so that act dates come from the chapter start and actDays.
        o.addProperty("start", "");
        o.addProperty("renownMultiplier", renown);
        return o;
    }

    private static JsonObject goal() {
        JsonObject g = new JsonObject();
        g.addProperty("id", "grand_aerodrome");
        g.addProperty("name", "Grand Aerodrome");
        g.addProperty("announce", "Le Grand Aerodrome est acheve ! Une nouvelle route vers le ciel va s'ouvrir.");
        g.addProperty("unlockFlag", "aerodrome_acheve");
        // capPct 2.0 and rewardPct 0.5 are percentages: by the help text, at most 2 % of a line
        // per account, and 0.5 % of a line earns the Batisseur stamp, which matches the text of
        // the batisseur stamp below.
        g.addProperty("capPct", 2.0);
        g.addProperty("rewardPct", 0.5);
        // plaqueDays is written as 70; this builder does not use it.
        g.addProperty("plaqueDays", 70);
        JsonArray lines = new JsonArray();
        lines.add(line("bois", "Bois lointains", "minecraft:jungle_log", 3000,
                new String[]{"minecraft:jungle_log", "minecraft:acacia_log", "minecraft:dark_oak_log",
                "minecraft:mangrove_log", "minecraft:cherry_log"}, new String[0]));
        lines.add(line("toile", "Toile des ballons", "minecraft:white_wool", 2000,
                new String[]{"#minecraft:wool"}, new String[0]));
        // An item suffix such as "=2" makes one brass ingot count as 2 toward the 2000 target.
        // Iron and copper ingots are the fallback for when none of the Create items exist.
        lines.add(line("metal", "Metal de Create", "create:brass_ingot", 2000,
                new String[]{"create:andesite_alloy", "create:brass_ingot=2", "create:iron_sheet", "create:copper_sheet"},
                new String[]{"minecraft:iron_ingot", "minecraft:copper_ingot"}));
        // Weighted items: one precision mechanism counts 16 and one propeller 4. The fallback
        // pistons count 4 each, with redstone as the other fallback.
        lines.add(line("mecanismes", "Mecanismes", "create:precision_mechanism", 2500,
                new String[]{"create:precision_mechanism=16", "create:cogwheel", "create:large_cogwheel=2",
                "create:shaft", "create:propeller=4"},
                new String[]{"minecraft:redstone", "minecraft:piston=4"}));
        // "#"-prefixed entries such as "#minecraft:terracotta" name item tags rather than single
        // items, as the help text shows for wool.
        lines.add(line("pierre", "Pierres d'ailleurs", "minecraft:red_sandstone", 4000,
                new String[]{"minecraft:red_sandstone", "#minecraft:terracotta", "minecraft:mud_bricks",
                "minecraft:prismarine", "minecraft:blackstone", "minecraft:calcite"}, new String[0]));
        // Five lines with targets of 3000, 2000, 2000, 2500 and 4000 make up the goal.
        g.add("lines", lines);
        return g;
    }

    /**
     * The fallback array is always written, even when empty, so every line has both keys.
     */
    private static JsonObject line(String id, String label, String icon, int target,
                                   String[] items, String[] fallback) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("label", label);
        o.addProperty("icon", icon);
        o.addProperty("target", target);
        JsonArray a = new JsonArray();
        for (String s : items) a.add(s);
        o.add("items", a);
        JsonArray f = new JsonArray();
        for (String s : fallback) f.add(s);
        o.add("fallback", f);
        return o;
    }

    private static JsonArray track() {
        // Twelve stamps; act 0 means the whole chapter, and 1 to 4 limit a stamp to that act.
        // count is the number to reach, such as 60 active minutes or 3 rendezvous stamps.
        JsonArray a = new JsonArray();
        a.add(stamp("debris", "Les debris", "Trouver les debris du dirigeable au nord-est (acte I)",
                "visit", 1, 1, "etoile", "ruine", "sarcelle"));
        a.add(stamp("temoin", "Temoin du naufrage", "Jouer 60 minutes actives pendant l'acte I",
                "active", 1, 60, "rond", "montagne", "sarcelle"));
        a.add(stamp("veilleur", "Veilleur du chapitre", "Tampon « J'y etais » a 3 rendez-vous pendant le chapitre",
                "rendezvous", 0, 3, "rond", "village", "bleu"));
        a.add(stamp("batisseur", "Batisseur du Chapitre I", "Apporter au moins 0,5 % d'une ligne du Grand Aerodrome",
                "batisseur", 0, 1, "ecusson", "moulin", "ocre"));
        a.add(stamp("touche_a_tout", "Touche-a-tout", "Contribuer a 3 lignes differentes du chantier",
                "lines", 0, 3, "losange", "pont", "ocre"));
        a.add(stamp("chantier", "Sur le chantier", "Jouer 60 minutes actives pendant l'acte II",
                "active", 2, 60, "rond", "moulin", "ocre"));
        a.add(stamp("aerodrome", "Le Grand Aerodrome", "Le chantier est acheve et tu y as contribue",
                "goal", 0, 1, "etoile", "cascade", "ocre"));
        a.add(stamp("facteur", "Facteur du ciel", "Remettre une lettre pendant l'acte III",
                "letter", 3, 1, "ecusson", "mer", "vert"));
        a.add(stamp("caravane", "Sur la route", "Aider un village (tampon de village) pendant l'acte III",
                "village", 3, 1, "losange", "village", "vert"));
        a.add(stamp("voyageur", "Voyageur du chapitre", "Tamponner 3 nouveaux lieux pendant le chapitre",
                "places", 0, 3, "hexagone", "phare", "bleu"));
        // The inauguration stamp is bound to act 4, the act that holds the last Saturday's event.
        a.add(stamp("inauguration", "L'inauguration", "Etre a l'inauguration du Grand Aerodrome (10 min actives)",
                "inauguration", 4, 1, "etoile", "phare", "violet"));
        // count 9 out of the eleven other stamps in this track, so a player can miss two and still
        // complete the chronicle.
        a.add(stamp("chronique", "Chronique complete", "Reunir 9 autres tampons de la piste du chapitre",
                "complete", 0, 9, "hexagone", "foret", "rouge"));
        return a;
    }

    private static JsonObject stamp(String id, String name, String how, String type,
                                    int act, int count, String shape, String icon, String color) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("how", how);
        o.addProperty("type", type);
        o.addProperty("act", act);
        o.addProperty("count", count);
        // Only visit stamps get a radius, 48, since they are the only place-based type.
        if ("visit".equals(type)) o.addProperty("radius", 48);
        o.addProperty("shape", shape);
        o.addProperty("icon", icon);
        o.addProperty("color", color);
        return o;
    }

    private static JsonArray cosmetics() {
        // Each type matches a branch in ChapterCosmetics.name; only mount_coat carries a kind,
        // which is looked up together with the id.
        JsonArray a = new JsonArray();
        // Weights are relative draw weights for the vote crate: 0.75 against the 0.25 entries
        // makes the first three times as likely to come up as each of those.
        a.add(cosmetic("armor", "rouille", "", 0.75));
        a.add(cosmetic("armor", "filigrane", "", 0.5));
        a.add(cosmetic("weapon", "celeste", "", 0.25));
        a.add(cosmetic("mount_coat", "cheval_etoiles", "cheval", 0.25));
        return a;
    }

    private static JsonObject cosmetic(String type, String id, String kind, double weight) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", id);
        // The kind key is left out when empty, so only mount coats write it.
        if (!kind.isEmpty()) o.addProperty("kind", kind);
        o.addProperty("weight", weight);
        return o;
    }
}
