package com.solvinix.town;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Le catalogue des métiers et le jugement de leurs salles. Pure logique : le relevé
 * des blocs est fourni par {@code RoomProbe}, ce fichier ne fait que juger et raconter.
 */

public final class BuildingRules {

    private BuildingRules() {}

    // -------------------------------------------------------------- les métiers
    // (l'ordre fait foi : les indices servent de clés dans toutes les tables)

    public static final int TAVERNE = 0, MARCHE = 1, FORGE = 2, CHAPELLE = 3, ECOLE = 4,
            MOULIN = 5, BERGERIE = 6, SCIERIE = 7, FONTAINE = 8, ECURIE = 9,
            BIBLIOTHEQUE = 10, GARE = 11, AERODROME = 12;
    /**
     * Every per-type array must have exactly TYPES entries, indexed by the constants above.
     */
    public static final int TYPES = 13;

    /** Cible de contrôle : détection automatique. */
    public static final int VERIFY_AUTO = -1;
    /** Cible de contrôle : la maison. */
    public static final int VERIFY_HOUSE = 100;
    /** Cible de contrôle : le champ. */
    public static final int VERIFY_FIELD = 101;
    /** Cible de contrôle : l'enclos. */
    public static final int VERIFY_PEN = 102;
    /** Cible de contrôle : l'eau. */
    public static final int VERIFY_WATER = 103;

    /** Vrai si la cible est l'auto-détection, un métier connu ou une cible spéciale. */
    public static boolean verifyTarget(int what) {
        // Accepts -1, 0 to 12 and 100 to 103, and rejects every value in between.
        return what == VERIFY_AUTO || known(what)
                || (what >= VERIFY_HOUSE && what <= VERIFY_WATER);
    }

    /**
     * Keys stay lowercase and unaccented because typeOf compares them with normalized input.
     */
    public static final String[] KEYS = {
            "taverne", "marche", "forge", "chapelle", "ecole", "moulin", "bergerie",
            "scierie", "fontaine", "ecurie", "bibliotheque", "gare", "aerodrome"};

    /** Noms avec déterminant (« l' » collé à la voyelle). */
    public static final String[] THE = {
            "la taverne", "le marche", "la forge", "la chapelle", "l'ecole", "le moulin",
            "la bergerie", "la scierie", "la fontaine", "l'ecurie", "la bibliotheque",
            "la gare", "l'aerodrome"};

    public static final String[] TITLES = {
            "Taverne", "Marche", "Forge", "Chapelle", "Ecole", "Moulin", "Bergerie",
            "Scierie", "Fontaine", "Ecurie", "Bibliotheque", "Gare", "Aerodrome"};

    /** L'appel du fondateur. */
    public static final String[] REQUESTS = {
            "Il nous faudrait une taverne", "Il nous faudrait un marche",
            "Il nous faudrait une forge", "Il nous faudrait une chapelle",
            "Il nous faudrait une ecole", "Il nous faudrait un moulin",
            "Il nous faudrait une bergerie", "Il nous faudrait une scierie",
            "Il nous faudrait une fontaine", "Il nous faudrait une ecurie",
            "Il nous faudrait une bibliotheque", "Il nous faudrait une gare",
            "Il nous faudrait un aerodrome"};

    /** Indications de construction, utilisées quand le guide n'a pas d'entrée. */
    public static final String[] HINTS = {
            "un tonneau, et a 6 blocs de lui : un 2e tonneau, une table ou un siege, une porte",
            "3 coffres ou tonneaux a 8 blocs du premier, pas colles entre eux",
            "une enclume, et un four ou un haut fourneau a 5 blocs d'elle",
            "un pupitre (ou un autel), et une cloche a 8 blocs de lui",
            "un pupitre, et a 6 blocs de lui : 1 bibliotheque et 2 sieges",
            "une meule Create seule, ou une meule a aiguiser et une botte de foin a 6 blocs d'elle",
            "une botte de foin, et 2 moutons a 8 blocs d'elle",
            "un etabli (ou une scie Create), et 4 buches posees a 6 blocs de lui",
            "de l'eau (un bassin, un bloc dans l'eau, un chaudron d'eau), et un siege a 6 blocs de l'eau",
            "une botte de foin, et un cheval a 8 blocs d'elle",
            "un pupitre, et 8 bibliotheques a 6 blocs de lui",
            "une gare Create seule, ou 8 rails a 8 blocs du premier et un banc a 3 blocs des rails",
            "un connecteur d'amarrage Create Aeronautics seul ; sans le mod (par son nom) : une manche a air (laine ou banniere sur 3 clotures) et une lanterne a 8 blocs d'elle"};

    /** Métiers jugés comme une salle fermée. */
    public static final boolean[] ROOM = new boolean[TYPES];

    // métier associé (-1 : aucun), postes, population minimale pour l'appel,
    // ordre des appels, objet d'ancrage.
    public static final byte[] TRADE = {4, 2, 3, 5, 14, 11, 25, 30, -1, 33, 14, 41, 42};
    /**
     * The fountain offers 0 posts, so even a valid fountain gives no post.
     */
    public static final int[] POSTS = {1, 4, 2, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1};
    public static final int[] MIN_SETTLED = {8, 12, 10, 16, 20, 18, 10, 12, 6, 22, 30, 24, 26};
    /** Ordre des appels et des attributions. */
    public static final int[] ORDER = {FONTAINE, TAVERNE, FORGE, BERGERIE, MARCHE,
            SCIERIE, CHAPELLE, MOULIN, ECOLE, ECURIE, GARE, AERODROME, BIBLIOTHEQUE};

    public static final byte[] ANCHOR_ITEM = {5, 53, 11, 7, 7, 19, 18, 25, 26, 18, 7, 30, 42};

    // icône de chaque métier
    public static final String[] ICONS = {
            "minecraft:barrel", "minecraft:chest", "minecraft:anvil", "minecraft:bell",
            "minecraft:lectern", "minecraft:grindstone", "minecraft:white_wool",
            "minecraft:crafting_table", "minecraft:water_bucket", "minecraft:hay_block",
            "minecraft:bookshelf", "minecraft:rail", "minecraft:white_banner"};

    public static boolean known(int type) {
        return type >= 0 && type < TYPES;
    }

    public static String key(int type) {
        return known(type) ? KEYS[type] : "?";
    }

    public static String title(int type) {
        return known(type) ? TITLES[type] : "Batiment";
    }

    /** Métier depuis la clé canonique (accents é/è tolérés), -1 si inconnue. */
    public static int typeOf(String key) {
        if (key == null) return -1;
        // Trims, lowercases with the root locale and folds é and è only. " Bibliothèque " gives
        // "bibliotheque", while other accents still fail to match.
        String k = key.trim().toLowerCase(Locale.ROOT).replace('é', 'e').replace('è', 'e');
        for (int i = 0; i < TYPES; i++) if (KEYS[i].equals(k)) return i;
        return -1;
    }

    // -------------------------------------------------------------- la préparation

    /**
     * Prérequis d'une salle : paires {@code nature, n}, la nature étant décomptée
     * par {@link #have}.
     */
    private static final int[][] ROOM_REQ = new int[TYPES][];

    /** Nombre maximal de blocs réclamés par un verdict. */
    public static final int CLAIMS_MAX = 16;

    /** Les prérequis, s'il y en a (copie défensive). */
    public static int[] roomReq(int type) {
        // Returns a copy so callers cannot alter the shared table. Gives null for an unknown type
        // or one without requirements.
        return known(type) && ROOM_REQ[type] != null ? ROOM_REQ[type].clone() : null;
    }

    /**
     * Le nombre relevé pour une nature de prérequis ; la cloche compte aussi si
     * {@code bellNear}.
     */
    public static int have(RoomProbe.Result r, int item, boolean bellNear) {
        // Unlisted natures count 0, so a requirement on them with a need above 0 is never met. The
        // bell nature is only ever 0 or 1.
        switch (item) {
            case 2: return r.lights;
            case 3: return r.seats;
            case 4: return r.tables;
            case 5: return r.barrels;
            case 6: return r.brews + r.cauldrons;
            case 7: return r.lecterns;
            case 8: return r.bookshelves;
            case 9: return r.glass;
            case 10: return r.bells > 0 || bellNear ? 1 : 0;
            case 27: return r.yard;
            case 28: return r.cells;
            default: return 0;
        }
    }

    // -------------------------------------------------------------- le jugement

    /** La fiche rendue pour UN métier jugé : verdict, ancrage, boîte, blocs réclamés. */
    public static final class Verdict {
        public final int type;
        public boolean ok;
        public boolean unknown;     // relevé non concluant : relancer, ne pas refuser
        public long key;
        public int ax, ay, az;      // point d'ancrage (la porte)
        public int minX, minZ, maxX, maxZ, minY, maxY;
        public int posts;
        /** Points à montrer au joueur (au plus 12). */
        public final List<RoomProbe.Point> points = new ArrayList<>();
        /** Blocs réclamés par ce bâtiment (au plus {@link #CLAIMS_MAX}). */
        public final List<Long> claims = new ArrayList<>(8);
        /** La phrase de refus. */
        public String refusal;
        public boolean extra;
        public boolean legacyKept;
        public int found;
        public int fx0, fx1, fz0, fz1, fy;

        public Verdict(int type) { this.type = type; }

        /**
         * Duplicates are ignored and anything past CLAIMS_MAX is dropped silently.
         */
        public void claim(long packed) {
            if (claims.size() < CLAIMS_MAX && !claims.contains(packed)) claims.add(packed);
        }

        public void add(RoomProbe.Point p) {
            if (points.size() < 12) points.add(p);
        }

        /**
         * Square box of half-width r around x,z, with vertical offsets from y. For example, r=3 at
         * x=10 spans 7 to 13.
         */
        public void box(int x, int y, int z, int r, int dyLo, int dyHi) {
            minX = x - r; maxX = x + r; minZ = z - r; maxZ = z + r;
            minY = y + dyLo; maxY = y + dyHi;
        }
    }

    /**
     * Juge une salle relevée : elle doit être fermée, atteignable, pas trop grande et
     * réunir chaque prérequis ; chaque manque est ajouté comme point.
     */
    public static Verdict judgeRoom(int type, RoomProbe.Result r, boolean bellNear) {
        Verdict v = new Verdict(type);
        v.key = r.key;
        v.ax = r.doorX; v.ay = r.doorY; v.az = r.doorZ;
        v.minX = r.minX; v.maxX = r.maxX; v.minZ = r.minZ; v.maxZ = r.maxZ;
        v.minY = r.minY; v.maxY = r.maxY;
        // Status 2 is inconclusive: the verdict stays not ok with 0 posts, and every probe point
        // is kept unfiltered.
        if (r.status == 2) {
            v.unknown = true;
            v.points.addAll(r.points);
            return v;
        }
        // A room counts as closed only if it does not leak, is not too big, is reachable and is
        // not status 3.
        boolean closed = !r.leak && !r.tooBig && r.reachable && r.status != 3;
        for (RoomProbe.Point p : r.points) {
            byte k = p.kind();
            // Probe points of kinds 6, 7 and 10 are not copied. Kind 6 is the kind this method
            // adds itself for each missing requirement below.
            if (k != 6 && k != 7 && k != 10) v.add(p);
        }
        int[] req = ROOM_REQ[type];
        boolean all = req != null; // sans prérequis définis, la salle n'est jamais validée
        // une salle trop grande n'a pas été relevée en entier : ses manques ne sont pas listés
        if (req != null && r.status != 3) {
            // Requirements are read as pairs, and a trailing odd element is ignored.
            for (int i = 0; i + 1 < req.length; i += 2) {
                int item = req[i];
                int need = req[i + 1];
                int have = have(r, item, bellNear);
                if (have < need) {
                    all = false;
                    // The missing-requirement point sits two blocks above the door and carries the
                    // counted and required numbers.
                    v.add(new RoomProbe.Point((byte) 6, (byte) item, r.doorX,
                            r.doorY + 2, r.doorZ, have, need));
                }
            }
        }
        v.ok = all && closed;
        v.posts = v.ok ? POSTS[type] : 0;
        return v;
    }

    /**
     * Premier candidat valide et sans conflit ; à défaut le premier candidat, ou null.
     */
    public static Verdict autoPick(List<Verdict> cands, List<Bourg.DevSpecial> list,
            Function<Verdict, Bourg.DevSpecial> selfOf) {
        for (Verdict v : cands) {
            // Conflicts are checked with an empty door list, so rooms clash here only on a shared
            // key. If nothing passes, the first candidate is returned even when it failed or
            // clashes, so callers must still check ok.
            if (v.ok && conflict(list, selfOf.apply(v), v, List.of()) == null) return v;
        }
        return cands.isEmpty() ? null : cands.get(0);
    }

    // -------------------------------------------------------------- héritage legacy
    /**
     * Garde une ancienne fiche valide qui échoue au jugement actuel, si sa clé ou ses
     * blocs existent encore ; reprend alors les blocs relevés et ses postes.
     */
    public static boolean legacyKeep(Bourg.DevSpecial h, Verdict v, boolean oldKeyThere, boolean keyFound) {
        // Only a valid legacy record can rescue a verdict, and only one that failed conclusively.
        // An inconclusive verdict is left as it is.
        if (h == null || !h.legacy || !h.valid || v.ok || v.unknown) return false;
        if (!oldKeyThere && !keyFound) return false;
        // Old claims are replaced only when the key was found and the new verdict claimed
        // something. Otherwise the record keeps its own blocks.
        if (keyFound && !v.claims.isEmpty()) {
            h.claims.clear();
            h.claims.addAll(v.claims);
        }
        v.ok = true;
        v.legacyKept = true;
        v.refusal = null;
        // Posts come from the old record, not from POSTS.
        v.posts = h.posts;
        v.points.clear();
        return true;
    }

    // -------------------------------------------------------------- les appels
    /** Les métiers pas encore validés, dans l'ordre de l'appel. */
    public static List<Integer> freeOffers(int validMask) {
        List<Integer> out = new ArrayList<>(TYPES);
        // Bit t of the mask marks type t as validated, and 13 types fit in an int.
        for (int t : ORDER) if ((validMask & (1 << t)) == 0) out.add(t);
        return out;
    }

    /** La boîte d'un bâtiment contient-elle le bloc, avec un bloc de tolérance dessous ? */
    private static boolean inBox(Bourg.DevSpecial o, long p) {
        int x = RoomProbe.unpackX(p), y = RoomProbe.unpackY(p), z = RoomProbe.unpackZ(p);
        // One block of tolerance below minY but none above, so a block just under the floor still
        // counts as inside.
        return x >= o.minX && x <= o.maxX && z >= o.minZ && z <= o.maxZ
                && y >= o.minY - 1 && y <= o.maxY;
    }

    private static boolean inBox(Verdict v, long p) {
        int x = RoomProbe.unpackX(p), y = RoomProbe.unpackY(p), z = RoomProbe.unpackZ(p);
        return x >= v.minX && x <= v.maxX && z >= v.minZ && z <= v.maxZ
                && y >= v.minY - 1 && y <= v.maxY;
    }

    private static boolean boxesOverlap(Bourg.DevSpecial o, Verdict v) {
        return o.minX <= v.maxX && o.maxX >= v.minX && o.minZ <= v.maxZ && o.maxZ >= v.minZ
                && o.minY <= v.maxY && o.maxY >= v.minY;
    }

    /**
     * Conflit avec les bâtiments existants : une salle par bâtiment, un bloc par
     * bâtiment, un seul bâtiment du même type par endroit. Null si aucun conflit.
     */
    public static String conflict(List<Bourg.DevSpecial> list, Bourg.DevSpecial self,
            Verdict v, List<Long> doors) {
        // Four cases depend on whether each building is a room. Two rooms clash on the same key or
        // door. A room clashes with another building's claimed blocks inside its box, and the
        // reverse. Two non-rooms clash on a shared claimed block, or on overlapping boxes of the
        // same type. Self, invalid and unknown-type entries are skipped, and the first clash in
        // list order is returned.
        boolean room = ROOM[v.type];
        for (Bourg.DevSpecial o : list) {
            if (o == self || !o.valid || !known(o.type)) continue;
            String other = THE[o.type];
            if (room && ROOM[o.type]) {
                if (o.key == v.key || (doors != null && doors.contains(RoomProbe.pack(o.ax, o.ay, o.az)))) {
                    return "Cette salle est deja " + other + " : un batiment par salle";
                }
            } else if (room) {
                for (long c : o.claims)
                    if (inBox(v, c)) return "Ce batiment partage ses blocs avec " + other
                            + " : un bloc ne sert qu'a un batiment";
            } else if (ROOM[o.type]) {
                for (long c : v.claims) if (inBox(o, c))
                    return "Ce batiment utilise des blocs de " + other
                            + " : un bloc ne sert qu'a un batiment";
            } else {
                for (long c : v.claims) if (o.claims.contains(c))
                    return "Ce batiment partage ses blocs avec " + other
                            + " : un bloc ne sert qu'a un batiment";
                if (o.type == v.type && boxesOverlap(o, v))
                    return "Il y a deja " + other + " ici : un seul par endroit";
            }
        }
        return null;
    }

    /**
     * Retire de la liste les autres salles du même type à la même clé ou à l'une des
     * portes données, et les renvoie.
     */
    public static List<Bourg.DevSpecial> dropSameType(List<Bourg.DevSpecial> list,
                                                      Bourg.DevSpecial self, long key, List<Long> doors) {
        List<Bourg.DevSpecial> gone = new ArrayList<>(0);
        // Non-room types never displace anything.
        if (!ROOM[self.type]) return gone;
        // Walks backwards so removing an entry does not shift the ones still to visit.
        for (int i = list.size() - 1; i >= 0; i--) {
            Bourg.DevSpecial o = list.get(i);
            if (o != self && o.type == self.type
                    && (o.key == key || (doors != null && doors.contains(RoomProbe.pack(o.ax, o.ay, o.az))))) {
                list.remove(i);
                gone.add(o);
            }
        }
        return gone;
    }

    /** Le score du profil d'une salle (moyenne des min(1000, relevé×1000/requis)). */
    private static int score(int type, RoomProbe.Result r, boolean bellNear) {
        int[] req = ROOM_REQ[type];
        if (req == null) return 0;
        int sum = 0, n = 0;
        for (int i = 0; i + 1 < req.length; i += 2, n++)
            sum += Math.min(1000, have(r, req[i], bellNear) * 1000 / Math.max(1, req[i + 1]));
        return n == 0 ? 0 : sum / n;
    }

    /** La salle ressemble-t-elle à ce métier, d'après ses indices clés ? */
    private static boolean looksLike(int type, RoomProbe.Result r) {
        switch (type) {
            // Only these four types have clues, so other room types are never picked by
            // resemblance.
            case TAVERNE: return r.barrels > 0 || (r.tables > 0 && r.brews + r.cauldrons > 0);
            case CHAPELLE:
                // Fewer than 6 bookshelves keeps a chapel apart from a library, which needs at
                // least 6. A school with 6 to 11 can look like both, and the score decides.
                return r.lecterns > 0 && (r.glass >= 2 || r.bells > 0) && r.bookshelves < 6;
            case ECOLE:
                return r.lecterns > 0 && r.bookshelves > 0 && r.bookshelves < 12;
            case BIBLIOTHEQUE:
                return r.bookshelves >= 6;
            default: return false;
        }
    }

    /**
     * Le métier de salle que {@code r} représente, ou -1 : d'abord un métier validé
     * dans l'ordre de l'appel, sinon celui qui y ressemble le mieux.
     */
    public static int roomTypeFor(RoomProbe.Result r, int wanted, boolean bellNear) {
        // An explicit type is returned without judging, or -1 if it is not a room type.
        if (known(wanted)) return ROOM[wanted] ? wanted : -1;
        // A house target, a too-big room (status 3) or an inconclusive probe (status 2) never maps
        // to a trade.
        if (wanted == VERIFY_HOUSE || r.status == 3 || r.status == 2) return -1;
        if (r.beds > 0) return -1; // un lit : c'est une maison
        // A type whose judgement passes wins in ORDER even if another type would score higher.
        for (int t : ORDER) if (ROOM[t] && judgeRoom(t, r, bellNear).ok) return t;
        int best = -1, bestScore = -1;
        for (int t : ORDER) {
            if (!ROOM[t] || !looksLike(t, r)) continue;
            int sc = score(t, r, bellNear);
            // The comparison is strict, so on equal scores the type earlier in ORDER is kept.
            if (sc > bestScore) { bestScore = sc; best = t; }
        }
        return best;
    }

    /**
     * Le prochain appel : après la fondation, le premier métier non validé de
     * {@link #ORDER} dont la population minimale est atteinte ; -1 sinon.
     */
    public static int nextRequest(int settled, int validMask, boolean foundingDone) {
        if (!foundingDone) return -1;
        for (int t : ORDER) {
            if ((validMask & (1 << t)) != 0) continue;
            // Types below their population threshold are skipped without blocking later ones. With
            // 10 settled and nothing validated the fountain (6) is asked first, and once it is
            // valid the tavern (8) follows.
            if (settled >= MIN_SETTLED[t]) return t;
        }
        return -1;
    }

    // -------------------------------------------------------------- la chaîne
    /**
     * Les exigences affichées au joueur : celles du guide de construction s'il a une
     * entrée pour ce métier, sinon l'indication de {@link #HINTS}.
     */
    public static List<String> checklist(int type) {
        List<String> out = new ArrayList<>(8);
        if (!known(type)) return out;
        // Guide entries for trades start at 4, so type t is looked up as 4 + t.
        BuildGuide.Entry e = BuildGuide.get(4 + type);
        if (e == null) { out.add(HINTS[type]); return out; }
        for (BuildGuide.Need n : e.needs()) out.add(n.tip());
        return out;
    }

    /**
     * La ligne des postes offerts par le métier ; vide si le métier n'a pas de métier
     * associé ou si le nom manque.
     */
    public static String jobLine(int type, String tradeName) {
        // A type with TRADE -1, such as the fountain, gets an empty line. More than one post
        // switches to the "jusqu'a" form.
        if (!known(type) || TRADE[type] < 0 || tradeName == null) return "";
        return POSTS[type] > 1 ? "jusqu'a " + POSTS[type] + " postes de " + tradeName
                : "un poste de " + tradeName;
    }
}
