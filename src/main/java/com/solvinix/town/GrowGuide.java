/*
 * Turns a TownGrowInfo snapshot into the village-growth text shown to players, as three News lines
 * (population, tier, renown) and the rows of a book page. lines() returns nothing unless the
 * snapshot is in development; otherwise people, tier and renown each build a list of Chips. Each
 * chip's state (OK, BAD, WAIT, INFO) sets how it looks, and its guide value is a BuildGuide id or
 * one of the negative G_ targets. page() fills String[] rows through the heading, rule and item
 * helpers, and uses the DEF_ constants when there is no live snapshot. Tier requirements are read
 * from a bitmask through the parallel NEED_ arrays plus bits 29 and 30; all members are static and
 * nothing is shared or mutable.
 */
package com.solvinix.town;

import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownGrowInfo;
import com.solvinix.town.sim.DevRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Guide de croissance du village : les lignes de la News (habitants, palier, renom) et la page-livre
 * « Grandir ». Pur (aucun acces monde/joueur) : testable.
 */
public final class GrowGuide {
    /**
     * A private constructor, so the class is never instantiated and is used only through its
     * static members.
     */
    private GrowGuide() {}

    /** Etat d'une place : fait, a faire, en attente, simple texte. */
    public static final int OK = 0, BAD = 1, WAIT = 2, INFO = 3;
    /** Cibles speciales d'une place : aucune, le guide Grandir, le guide Construire. */
    public static final int G_NONE = -1, G_GROW = -2, G_BUILD = -3;
    /** Valeurs par defaut de la page quand le village n'envoie pas les siennes (delai en ticks). */
    public static final int DEF_GAP_TICKS = 6000;
    /**
     * The DEF_ values are read only by page() when info is null or not in development; for example
     * DEF_GAP_TICKS 6000 / 20 gives 300 s, which duration() shows as "5 min".
     */
    public static final int DEF_PER_DAY = 6;
    public static final int DEF_BASE_RADIUS = 32;
    public static final int DEF_POOL_CAP = 100;
    public static final int DEF_REP_BASE = 6;
    public static final int DEF_REP_DIVISOR = 40;
    public static final double DEF_SCALE = 2.0;

    /** Une place de la ligne : texte, etat, guide vise, icone, bulle. */
    public record Chip(String text, int state, int guide, String icon, String tip) {}
    /** Une ligne de la News : glyphe, libelle, ses {@link Chip}, bulle. */
    public record Line(String glyph, String label, List<Chip> chips, String tip) {
        /** Titre lisible « libelle · [place] · [place] » ; les places de simple texte restent sans crochets. */
        public String plain() {
            // Joins the label and chips: INFO chips appear bare and the others in brackets, e.g.
            // label "Habitants : 3 / 5 places" with "prochain :" (INFO) then "✔ lit" (OK) gives
            // "Habitants : 3 / 5 places · prochain : [✔ lit]".
            StringBuilder s = new StringBuilder(label);
            for (int i = 0; i < chips.size(); i++) {
                Chip c = chips.get(i);
                // The first chip is always preceded by " · " whatever its state; each later chip
                // takes its joint from separator() with the chip before it.
                s.append(i == 0 ? " · " : separator(chips.get(i - 1), c));
                s.append(c.state() == INFO ? c.text() : '[' + c.text() + ']');
            }
            return s.toString();
        }
    }

    /** Jointure de deux places du titre : espace avant une place d'etat, point median apres une, sinon
     *  virgule entre deux textes (espace apres un « : »). */
    public static String separator(Chip prev, Chip c) { return c.state() != INFO ? " " : prev.state() != INFO ? " · " : prev.text().endsWith(":") ? " " : ", "; }

    /** Les 3 lignes de la News : population, palier, renom ; vide hors developpement.
     *  {@code elapsedS} est retire du delai restant. */
    public static List<Line> lines(TownGrowInfo info, int elapsedS) {
        // A null or non-development snapshot yields an immutable empty list, so callers can
        // iterate without a null check.
        if (info == null || !info.dev()) return List.of();
        // The order is fixed: population, then tier, then renown.
        return List.of(people(info, elapsedS), tier(info), renown(info));
    }

    /** Duree en minutes (arrondie au-dessus) des 60 s, sinon en secondes (1 au moins). */
    static String duration(int seconds) {
        // From 60 s up it rounds up to whole minutes, so 60 → "1 min" and 61 → (61+59)/60 = "2
        // min"; below that it shows seconds, with zero or negative values shown as "1 s".
        return seconds >= 60 ? ((seconds + 59) / 60) + " min" : Math.max(1, seconds) + " s";
    }
    /** {@code 1 lit libre} / {@code 3 lits libres}. */
    private static String plural(int n, String one, String many) { return n + " " + (n > 1 ? many : one); }

    /** Habitants : la jauge installes / places, puis ce qui decide la prochaine arrivee (lit, renom,
     *  emploi, rythme). */
    static Line people(TownGrowInfo info, int elapsedS) {
        // Only capacity is clamped at zero, and free cannot go negative, so capacity 8 with
        // settled 10 gives free 0 and the red bed chip.
        int settled = info.settled(), capacity = Math.max(0, info.capacity()), cap = info.cap();
        int free = Math.max(0, capacity - settled);
        List<Chip> chips = new ArrayList<>(6);
        // A leading INFO chip, so the first state chip that follows is joined to it by a plain
        // space.
        chips.add(new Chip("prochain :", INFO, G_NONE, null, null));
        // The bed chips point at guide id 2, the same id NEED_GUIDE uses for "maison".
        if (free > 0) chips.add(new Chip("✔ lit", OK, 2, "minecraft:red_bed",
                plural(free, "lit libre", "lits libres") + " : un nouvel habitant peut venir."));
        else chips.add(new Chip("✘ lit", BAD, 2, "minecraft:red_bed",
                "Plus de lit libre : pose une porte et des lits a 6 blocs d'elle (1 place par lit, 8 au plus par maison). Clic : comment construire une maison."));
        // The renown chip is added in addition to the bed chip, and only once settled reaches cap.
        if (settled >= cap) chips.add(new Chip("✘ renom " + cap, BAD, G_GROW, "minecraft:nether_star",
                "Le renom plafonne les habitants : " + settled + " / " + cap +
                ". Il monte avec les batiments speciaux et leurs niveaux, les maitres, les noces, ta reputation et les visiteurs. Clic : le guide."));
        Chip job;
        // The job chip is chosen in this order: a waiting trade (waitTrade >= 0), then the
        // founders phase (settled < 5), then verdict 1 or 2 shown as WAIT, and otherwise OK.
        if (info.waitTrade() >= 0) {
            int id = BuildGuide.workplace(info.waitTrade());
            BuildGuide.Entry e = BuildGuide.get(id);
            // If no BuildGuide entry exists for the workplace, the text falls back to a generic
            // place, the guide to -1 (the same value as G_NONE) and the icon to null; Locale.ROOT
            // keeps the lowercasing independent of the system locale.
            String place = e == null ? "lieu de travail" : e.title().toLowerCase(Locale.ROOT);
            job = new Chip("✘ emploi : " + place, BAD, e == null ? -1 : id, e == null ? null : e.icon(),
                "Un " + TownFigure.metierName(info.waitTrade()) + " attend au bord du village : pose-lui " + place +
                " dans la zone, il entre tout seul. Clic : le guide.");
        } else if (settled < 5)
            job = new Chip("✔ emploi", OK, G_NONE, null, "Les 5 fondateurs viennent sans emploi.");
        else if (info.verdict() == 1 || info.verdict() == 2)
            job = new Chip("? emploi", WAIT, G_GROW, null,
                "Quand une place sera libre, l'arrivant viendra pour un poste libre (un atelier, un champ, paysan ou garde) ; sans poste, il attend au bord du village.");
        else job = new Chip("✔ emploi", OK, G_NONE, null, "Un poste libre attend l'arrivant (atelier, champ, paysan ou garde).");
        // Exactly one job chip is added on every path.
        chips.add(job);
        // Elapsed seconds are subtracted from the remaining delay, with negative elapsed treated
        // as 0 and the result kept at 0 or more; e.g. gapLeftS 300 and elapsedS 45 give 255, shown
        // as "5 min".
        int left = Math.max(0, info.gapLeftS() - Math.max(0, elapsedS));
        String day = info.dayN() + " / " + info.dayMax() + " arrivees aujourd'hui (tous tes villages, naissances comprises)";
        // verdict 5 : plafond du jour atteint
        boolean dayFull = info.verdict() == 5 || (settled >= 5 && info.dayMax() > 0 && info.dayN() >= info.dayMax());
        if (dayFull) chips.add(new Chip("⏳ demain", WAIT, G_GROW, null, day + " : la suite demain."));
        else if (left > 0) chips.add(new Chip("⏳ " + duration(left), WAIT, G_GROW, null,
                "Une arrivee toutes les " + duration(info.gapS()) + " de jeu quand le village est eveille (un joueur pres de lui). " + day + "."));
        else chips.add(new Chip("✔ rythme", OK, G_GROW, null, "Le delai depuis la derniere arrivee est passe. " + day + "."));
        // "place" stays singular when capacity is 0 or 1.
        String label = "Habitants : " + settled + " / " + capacity + (capacity > 1 ? " places" : " place");
        return new Line("☺", label, chips, "Habitants installes / lits (maisons validees + campement de fondation).");
    }

    /** Constructions : le prochain palier, ce qui manque, le rayon. */
    static Line tier(TownGrowInfo info) {
        // The tier is clamped to 0..4, so TIER_NAMES[t] and, below, TIER_NAMES[next] stay in
        // range.
        int t = Math.max(0, Math.min(4, info.tier()));
        List<Chip> chips = new ArrayList<>(10);
        // At the top tier the line holds one INFO chip with the maximum radius and returns early,
        // with no missing list or next radius.
        if (t >= 4) {
            chips.add(new Chip("le plus haut palier · rayon " + info.maxRadius(), INFO, G_GROW, null, null));
            return new Line("⚑", "Palier : " + DevRules.TIER_NAMES[4], chips, "Le palier ne baisse jamais.");
        }
        // next is at most 4 here, since t < 4; miss is the bitmask of unmet conditions for that
        // tier.
        int next = t + 1, miss = info.tierMissing();
        // When nothing is missing there is a single OK chip, and the radius chip is still appended
        // after it.
        if (miss == 0) chips.add(new Chip("✔ tout y est", OK, G_GROW, null, "Le palier monte des que le village est eveille."));
        else {
            chips.add(new Chip("il manque :", INFO, G_NONE, null, null));
            // Each set bit among the nine NEED_BITS gives a BAD chip in array order, pointing at
            // its guide; e.g. miss = 1 | 16 gives "maison" then "taverne".
            for (int i = 0; i < NEED_BITS.length; i++) if ((miss & NEED_BITS[i]) != 0) {
                BuildGuide.Entry e = BuildGuide.get(NEED_GUIDE[i]);
                chips.add(new Chip(NEED_WORDS[i], BAD, NEED_GUIDE[i], e == null ? null : e.icon(),
                    "Pour devenir " + DevRules.TIER_NAMES[next] + " : " + NEED_WORDS[i] + " (valide). Clic : comment le construire."));
            }
            // Bit 29 (MISS_OTHERS) is checked apart from the NEED_BITS loop and leads to the
            // Construire guide.
            if ((miss & MISS_OTHERS) != 0) {
                int n = Math.max(1, 1 - Math.max(0, info.others()));
                chips.add(new Chip(n > 1 ? n + " autres batiments speciaux" : "1 autre batiment special", BAD, G_BUILD, "minecraft:bricks",
                    "Une Cite veut " + others(1) + " de plus que fontaine, taverne, marche, chapelle, ecole et gare (forge, moulin, bergerie...). Clic : le guide Construire."));
            }
            // bit des habitants loges qui manquent
            if ((miss & (1 << 30)) != 0) {
                // Bit 30 means too few housed residents; the chip shows housed (floored at 0)
                // against TIER_HOUSED of the next tier.
                int need = DevRules.TIER_HOUSED[next];
                chips.add(new Chip(Math.max(0, info.housed()) + "/" + need + " loges", BAD, 2, "minecraft:red_bed",
                    "Habitants loges dans un lit : il en faut " + need + " pour devenir " + DevRules.TIER_NAMES[next] + ". Des lits et des emplois font venir du monde."));
            }
        }
        // The radius of the next tier is worked out from the base radius; the arrow and the "en
        // <tier>" part appear only when it is larger than the current maximum.
        int nextR = DevRules.tierRadius(next, info.baseRadius());
        // flag 2 : village du staff
        if ((info.flags() & 2) != 0)
            chips.add(new Chip("rayon " + info.radius() + " (libre)", INFO, G_NONE, null,
                "Village du staff : rayon libre de 16 a 64 blocs (Reglages, /rank admin village rayon)."));
        else chips.add(new Chip("rayon " + info.maxRadius() + (nextR > info.maxRadius() ? " → " + nextR : ""), INFO, G_GROW, null,
            "Rayon du village : " + info.radius() + " blocs (au plus " + info.maxRadius() + " a ce palier" +
            (nextR > info.maxRadius() ? ", " + nextR + " en " + DevRules.TIER_NAMES[next] : "") + "). Il se regle dans Reglages, dans tes claims."));
        // For any tier below the top, the label reads "current → next".
        return new Line("⚑", "Palier : " + DevRules.TIER_NAMES[t] + " → " + DevRules.TIER_NAMES[next], chips,
            "Le palier monte quand les habitants loges ET ses batiments sont la ; il ne baisse jamais.");
    }

    /** Renom : le facteur, la formule en bulle et les points par source ; plafond fixe pour le staff. */
    static Line renown(TownGrowInfo info) {
        // A staff village (flag bit 2) shows only its fixed cap, with one INFO chip and no
        // tooltip.
        List<Chip> chips = new ArrayList<>(5);
        if ((info.flags() & 2) != 0) {
            chips.add(new Chip("village du staff : plafond fixe", INFO, G_NONE, null, null));
            return new Line("★", "Renom : " + info.cap(), chips, null);
        }
        // The formula string is built once and used as both the first chip's tooltip and the
        // line's tooltip.
        String formula = formula(info);
        chips.add(new Chip("points x" + scale(info.scale()) + " :", INFO, G_GROW, null, formula));
        // These four INFO chips show the raw counts from info; the maxima of +16, +4, +4 and +6
        // appear only in text and are not enforced here.
        chips.add(new Chip("+2 par batiment special (" + info.specials() + ")", INFO, G_GROW, "minecraft:bell",
            "Chaque type de batiment special valide : +2 (au plus +16)."));
        chips.add(new Chip("+1 par maitre (" + info.masters() + "/4)", INFO, G_GROW, "minecraft:smithing_table",
            "Un habitant qui devient maitre de son metier : +1 (au plus +4)."));
        chips.add(new Chip("+1 par noce avec invites (" + info.weddings() + "/4)", INFO, G_GROW, "minecraft:cake",
            "Une noce avec 2 joueurs invites (le proprietaire a part) : +1 (au plus +4)."));
        chips.add(new Chip("+1 par niveau de batiment (" + info.levels() + "/6)", INFO, G_GROW, "minecraft:lectern",
            "Un batiment special qui passe au niveau 2 ou 3 (commande livree) : +1 (au plus +6)."));
        return new Line("★", "Renom : " + info.cap(), chips, formula);
    }
    /** La formule en clair : points, facteur, total, plafond, part des autres villages. */
    static String formula(TownGrowInfo info) {
        // Lists each renown term as sent by the snapshot; no sum is computed here, and total and
        // cap are printed as given.
        StringBuilder s = new StringBuilder("Renom = (reputation ").append(info.base())
            .append(" + grade ").append(info.grade())
            .append(" + batiments speciaux ").append(info.monuments())
            .append(" + maitres ").append(info.masters())
            .append(" + noces ").append(info.weddings())
            .append(" + niveaux ").append(info.levels())
            .append(" + voisins actifs ").append(info.group())
            .append(" + visites ").append(info.fame())
            .append(") x").append(scale(info.scale()))
            .append(" = ").append(info.total())
            .append(" (au plus ").append(info.poolCap()).append(")");
        // The share taken by other villages appears only when it is positive.
        if (info.usedOthers() > 0) s.append(", moins ").append(info.usedOthers()).append(" habitants de tes autres villages");
        // Ends with the final cap, e.g. "... = 40 (au plus 100), moins 5 habitants de tes autres
        // villages : 35.".
        return s.append(" : ").append(info.cap()).append(".").toString();
    }
    /** Le facteur du renom a l'ecran, arrondi au centieme et sans la queue binaire : {@code 2} et non
     *  {@code 2.0}. */
    static String scale(double value) {
        // Rounds to hundredths, then drops the ".0" of whole numbers: 2.0 → "2", 2.004 → "2", and
        // 1.5 stays "1.5".
        double r = Math.round(value * 100.0) / 100.0;
        return r == Math.rint(r) ? Integer.toString((int) r) : Double.toString(r);
    }

    /** Ce qu'apporte le palier {@code t} vs le precedent, pour la table de la page. */
    public static String tierAdds(int t) {
        // Tier 0 and below have a fixed text, since there is no previous tier to compare with.
        if (t <= 0) return "au depart, le mat pose";
        // Keeps only the conditions new at tier t, the needs of t with those of t-1 masked out, so
        // each row lists just what that tier adds.
        int bits = DevRules.tierNeeds(t) & ~DevRules.tierNeeds(t - 1);
        StringBuilder s = new StringBuilder();
        // The housed count comes first, and only when it is positive; the t <= 4 check keeps the
        // TIER_HOUSED index in range.
        if (t <= 4 && DevRules.TIER_HOUSED[t] > 0) s.append(DevRules.TIER_HOUSED[t]).append(" habitants loges");
        for (int i = 0; i < NEED_BITS.length; i++) if ((bits & NEED_BITS[i]) != 0) {
            if (s.length() > 0) s.append(", ");
            s.append(NEED_WORDS[i]);
        }
        // Tier 4 also lists one other special building, the same need that MISS_OTHERS reports in
        // the News line.
        if (t == 4) s.append(", ").append(others(1));
        return s.toString();
    }
    /**
     * Singular for n of 1 or less, plural with the count above that.
     */
    static String others(int n) { return n > 1 ? n + " autres batiments speciaux" : n + " autre batiment special"; }
    /** Une ligne de la table de la page : {@code nom · rayon · apporte} d'un palier. */
    public static String tierRow(int t, int baseRadius) {
        // Clamped to 0..4 before indexing TIER_NAMES.
        t = Math.max(0, Math.min(4, t));
        return DevRules.TIER_NAMES[t] + " · rayon " + DevRules.tierRadius(t, baseRadius) + " · " + tierAdds(t);
    }

    /** Les lignes de la page-livre : [0]=genre (H titre, R regle, I avec icone), [1]=texte, [2]=icone (null
     *  si pas d'icone). Sans village en developpement, les valeurs par defaut. */
    public static List<String[]> page(TownGrowInfo info) {
        // Live values are used only for a non-null snapshot in development; otherwise each
        // parameter takes its DEF_ value.
        boolean live = info != null && info.dev();
        // The live gap is already in seconds, while the default is in ticks and is divided by 20.
        int gapS = live ? (int) info.gapS() : DEF_GAP_TICKS / 20;
        int perDay = live ? (int) info.dayMax() : DEF_PER_DAY;
        int base = live ? (int) info.baseRadius() : DEF_BASE_RADIUS;
        int poolCap = live ? (int) info.poolCap() : DEF_POOL_CAP;
        int repBase = live ? (int) info.repBase() : DEF_REP_BASE;
        // A live divisor is kept at 1 or more, so the value printed in the reputation rule is
        // never 0 or negative.
        int repDiv = live ? Math.max(1, info.repDivisor()) : DEF_REP_DIVISOR;
        String scale = scale(live ? info.scale() : DEF_SCALE);
        List<String[]> rows = new ArrayList<>(40);
        // Sections are appended in a fixed order: population, renown, land, players.
        people(rows, gapS, perDay);
        renownRules(rows, scale, poolCap, repBase, repDiv);
        land(rows, base);
        players(rows);
        return rows;
    }
    /**
     * Each row is {kind, text, icon}; headings and rules carry a null icon.
     */
    private static void heading(List<String[]> rows, String text)        { rows.add(new String[]{"H", text, null}); }
    private static void rule(List<String[]> rows, String text)           { rows.add(new String[]{"R", text, null}); }
    /**
     * The parameters come as icon, then text, but the text is stored at index 1 and the icon at
     * index 2, as for the other kinds.
     */
    private static void item(List<String[]> rows, String icon, String text) { rows.add(new String[]{"I", text, icon}); }

    /** Page : plus d'habitants. */
    private static void people(List<String[]> rows, int gapS, int perDay) {
        heading(rows, "Plus d'habitants");
        rule(rows, "Un arrivant vient s'il y a un lit libre, un emploi pour lui, que le delai est passe et que le renom le permet.");
        item(rows, "minecraft:red_bed", "Un lit libre : une maison = une porte et des lits a 6 blocs d'elle, 1 place par lit (8 au plus par maison). Les 5 fondateurs dorment au campement : 5 places, une de moins par maison validee.");
        item(rows, "minecraft:anvil", "Un emploi : apres les fondateurs, chacun vient pour un poste libre : un atelier (enclume, four, metier a tisser...), un poste aux champs (1 par 6 terres labourees, arrondi au-dessus, 12 au plus), ou paysan et garde (moins de 30 % du village).");
        rule(rows, "Sans poste, il attend au bord du village et dit ce qui lui manque : pose-le, il entre.");
        // Only the gap and the daily limit vary; duration(60) always prints "1 min" for the first
        // three arrivals.
        item(rows, "minecraft:clock", "Le rythme : une arrivee toutes les " + duration(gapS) + " de jeu quand le village est eveille (" + duration(60) + " pour les 3 premieres), au plus " + perDay + " par jour reel pour tous tes villages, naissances comprises.");
        item(rows, "minecraft:compass", "Absent : 1 arrivant par 30 min reelles (3 au plus) entre en cortege a ta prochaine visite.");
        item(rows, "minecraft:cake", "Naissances : un couple d'une maison validee a un enfant 2 jours de vie apres son union ou son dernier enfant (2 au plus), s'il reste un lit sous le renom ; il grandit en 7 jours de vie.");
        rule(rows, "Un jour de vie = 60 min eveillees avec un joueur actif, au plus un par jour reel.");
    }

    /** Page : le renom plafonne les habitants. */
    private static void renownRules(List<String[]> rows, String scale, int poolCap, int repBase, int repDiv) {
        heading(rows, "Le renom plafonne");
        item(rows, "minecraft:nether_star", "Jamais plus d'habitants que le renom, meme avec des lits libres.");
        // The factor, ceiling, base and divisor come from page(), so they follow the live village
        // when there is one.
        rule(rows, "Renom = (reputation + grade + batiments speciaux + maitres + noces + niveaux + voisins actifs + visites) x" + scale + ", au plus " + poolCap + " ; tes autres villages en prennent leur part.");
        rule(rows, "Reputation : " + repBase + " + ta reputation / " + repDiv + ". Grade : +1 toutes les 2 phases, +5 au plus.");
        item(rows, "minecraft:bell", "Batiment special valide : +2 par type (au plus +16).");
        item(rows, "minecraft:smithing_table", "Nouveau maitre : +1 (au plus +4).");
        item(rows, "minecraft:cake", "Noce avec 2 joueurs invites : +1 (au plus +4).");
        item(rows, "minecraft:lectern", "Batiment special au niveau 2 ou 3 : +1 par niveau gagne (au plus +6).");
    }

    /** Page : agrandir le terrain, avec la table des paliers. */
    private static void land(List<String[]> rows, int base) {
        heading(rows, "Agrandir le terrain");
        rule(rows, "Le palier monte tout seul quand les habitants loges ET ses batiments sont la ; il ne baisse jamais.");
        // One table row per tier 0..4, each with TIER_ICONS[t] and tierRow's name, radius and
        // additions.
        for (int t = 0; t <= 4; t++) item(rows, TIER_ICONS[t], tierRow(t, base));
        rule(rows, "Chaque palier garde ce que demandent ceux d'avant.");
        rule(rows, "Le village prend tout seul le rayon de son palier (" + DevRules.TIER_RADII[0] + ", puis " + DevRules.TIER_RADII[2] + ", " + DevRules.TIER_RADII[3] + ", " + DevRules.TIER_RADII[4] + ") ; il ne retrecit jamais. Tu peux aussi le regler au mat (Reglages > Rayon).");
        rule(rows, "Deux villages ne se chevauchent jamais : si un voisin est trop pres, le village garde le plus grand rayon qui passe.");
        rule(rows, "Staff : /rank admin village palier <campement..cite|max>, rayon <16..64>, libre on|off (atelier libre : tous les batiments proposes).");
    }

    /** Page : plus de joueurs. */
    private static void players(List<String[]> rows) {
        // Fixed text only; unlike the other sections, nothing depends on the snapshot.
        heading(rows, "Plus de joueurs");
        item(rows, "minecraft:white_banner", "Equipe FTB : les membres de l'equipe qui possede le claim gerent le village comme toi (reglages, dons, reserve).");
        rule(rows, "Le renom prend la reputation moyenne des membres actifs (14 jours) et le meilleur grade de l'equipe.");
        item(rows, "minecraft:writable_book", "Echevins : 2 au plus, nommes dans Habitants > Echevins. Ils gerent Projets, les inspections, les commandes et la description ; jamais les dons ni le mat.");
        item(rows, "minecraft:oak_sign", "Voisins actifs : +3 par autre joueur ayant un claim dans ou pres de la zone, venu ces 14 jours (+18 au plus).");
        item(rows, "minecraft:emerald", "Visites : les dons des visiteurs et leurs decouvertes de tes lieux (+10 au plus sur 7 jours).");
        rule(rows, "Avec 2 foyers visiteurs qui travaillent avec lui, un habitant devient maitre en 10 jours de vie au lieu de 20.");
        rule(rows, "/village grandir : ces chiffres pour ton village, dans le chat.");
    }

    /** Icone de chaque palier dans la table de la page. */
    static final String[] TIER_ICONS = {
            "minecraft:campfire", "minecraft:red_bed", "minecraft:bell", "minecraft:lantern",
            "minecraft:beacon"};

    /*
     * Les conditions de palier : NEED_BITS[i] est leur bit dans tierMissing()/tierNeeds(), NEED_WORDS[i]
     * le mot affiche, NEED_GUIDE[i] le guide de construction vise.
     */
    static final int[] NEED_BITS = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    /**
     * NEED_BITS, NEED_WORDS and NEED_GUIDE are read by the same index i, so an entry must be
     * added, removed or reordered in all three at once.
     */
    static final String[] NEED_WORDS = {
            "maison", "champ des fondateurs", "fontaine ou puits", "champ valide", "taverne", "marche",
            "chapelle", "ecole", "gare"};
    /**
     * Values are BuildGuide ids passed to BuildGuide.get; both field entries use id 0. Bits 29 and
     * 30 of tierMissing() lie outside this table and are handled on their own in tier().
     */
    static final int[] NEED_GUIDE = {2, 0, 3, 0, 4, 5, 7, 8, 15};
    /** Bit hors {@link DevRules#tierNeeds} : il manque d'autres batiments speciaux. */
    public static final int MISS_OTHERS = 1 << 29;
}
