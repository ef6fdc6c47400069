/*
 * Holds fixed catalogues of profile cosmetics, where each entry has an id, a display name and the
 * phase that unlocks it, and phase 99 (EXCLUSIVE) marks items that rank never unlocks. Each
 * catalogue has a by-id lookup that scans its list in order, and an unlock check that compares the
 * entry's phase with the player's. For trails, ground effects, bodies, kill finishes and
 * movements, a resolve method turns a stored selection into the id to use, falling back to a
 * default when it is locked or unknown. labelFor builds readable labels from these lookups, and
 * colour helpers work on 0xRRGGBB ints. No mutable state is kept, so calls can come in any order.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Catalogue des cosmétiques de profil (traînées, effets au sol, corps, finishes,
 * mouvements, couleurs d'aura, emblèmes, gemmes) et leur déblocage par phase.
 * Données pures, sans Minecraft.
 */
public final class Cosmetics {
    /**
     * The constructor is private so the class, which has only static members, cannot be
     * instantiated.
     */
    private Cosmetics() {}

    /**
     * color is a 0xRRGGBB value, and phase is the lowest player phase that unlocks this aura
     * colour.
     */
    public record AuraColor(String id, String displayName, int color, int phase) {}
    /**
     * An empty symbol tells gemString to fall back to the symbol chosen by phase.
     */
    public record GemStyle(String id, String displayName, String symbol, int phase) {}

    /** Emblème : un symbole affiché, débloqué à sa phase. */
    public record Emblem(String id, String displayName, String symbol, int phase) {}

    // Phase des cosmétiques exclusifs : jamais débloqués par le rang.
    public static final int EXCLUSIVE = 99;

    /** Style de traînée ; une phase 99 le rend exclusif. */
    public record Trail(String id, String displayName, int phase) {}

    /**
     * Order matters: bestTrail keeps the last eligible entry in list order, not the one with the
     * highest phase. At phase 6, braises (6) is passed over by the later artifices (6), so
     * artifices wins. At phase 10, nebuleuse comes last among the eligible entries and wins.
     */
    private static final List<Trail> TRAILS = List.of(
            new Trail("none", "Aucune", 1),
            new Trail("auto", "Automatique", 1),
            new Trail("sillage", "Sillage", 1),
            new Trail("stardust", "Poussiere d'etoiles", 2),
            new Trail("petales", "Pluie de petales", 3),
            new Trail("comete", "Comete", 4),
            new Trail("etendard", "Etendard flottant", 5),
            new Trail("tresse", "Tresse de rubans", 5),
            new Trail("braises", "Serpent de braises", 6),
            new Trail("arcane", "Flux arcane", 7),
            new Trail("foudre", "Chaine d'eclairs", 8),
            new Trail("ailes", "Ailes de lumiere", 9),
            new Trail("artifices", "Feux d'artifice", 6),
            new Trail("mega_artifices", "Mega feux d'artifice", 10),
            new Trail("nebuleuse", "Nebuleuse", 10),
            // Exclusifs
            new Trail("phenix", "Phenix", Cosmetics.EXCLUSIVE),
            // Listées, mais jamais choisies en « automatique » (voir NOT_AUTO).
            new Trail("empreintes", "Empreintes", 1),
            new Trail("cerisier", "Petales de cerisier", 3),
            new Trail("redstone", "Fil de redstone", 5),
            new Trail("meule", "Etincelles de meule", 6),
            new Trail("constellation", "Constellation", 99),
            new Trail("prem_boreal", "Rideau boreal", EXCLUSIVE),
            new Trail("prem_papillons", "Envol de papillons", EXCLUSIVE),
            new Trail("prem_prisme", "Eclats de prisme", EXCLUSIVE));

    /** Traînées exclues du choix « automatique ». */
    private static final Set<String> NOT_AUTO = Set.of(
            "empreintes", "cerisier", "redstone", "meule");

    /** Cosmétique exclusif, identifié par son type et son id. */
    public record Exclusive(String type, String id, String label, String shortLabel) {
        /**
         * The key has the form "type:id", for example "trail:phenix". exclusiveByKey and labelFor
         * build the same form for their lookups.
         */
        public String key() { return type + ":" + id; }
    }

    /**
     * labelFor checks this list before the per-type catalogues. An exclusive's label therefore
     * replaces the usual prefixed label.
     */
    private static final List<Exclusive> EXCLUSIVES = List.of(
            new Exclusive("trail", "phenix", "Trainee Phenix (ailes de feu)", "Phenix"),
            new Exclusive("kill", "meteore", "Finish Meteore", "Meteore"),
            new Exclusive("body", "lauriers", "Couronne de lauriers", "Lauriers"),
            new Exclusive("companion", "coupe_champion", "Compagnon Coupe du champion", "Coupe"),
            new Exclusive("fond", "automne", "Fond de profil Foret d'automne", "Automne"));

    /**
     * Returns the shared list built by List.of, which cannot be modified.
     */
    public static List<Exclusive> exclusives() { return EXCLUSIVES; }

    /**
     * Scans EXCLUSIVES in order and returns the first entry whose key matches exactly. The match
     * is case-sensitive, and a null or unknown key gives null.
     */
    public static Exclusive exclusiveByKey(String key) {
        if (key == null) return null;
        for (Exclusive e : EXCLUSIVES) {
            if (e.key().equals(key)) return e;
        }
        return null;
    }

    /** Les objets de phase 99 ou plus ne se débloquent pas par le rang. */
    public static boolean isExclusive(int itemPhase) { return itemPhase >= EXCLUSIVE; }

    /**
     * Only delegates to PremiumCatalog; this class holds no premium data of its own.
     */
    public static boolean isPremium(String type, String id) {
        return PremiumCatalog.isPremiumCosmetic(type, id);
    }

    /** Sélection autorisée : rang atteint, ou objet possédé si la phase est 99. */
    public static boolean canSelect(int itemPhase, int playerPhase, boolean unlocked) {
        // Exclusive items depend only on ownership, whatever the rank. Other items depend only on
        // rank, whatever ownership. For example, (99, 10, false) is false, while (4, 5, false) is
        // true.
        return isExclusive(itemPhase) ? unlocked : itemPhase <= playerPhase;
    }

    /** Libellé lisible du cosmétique. */
    public static String labelFor(String type, String id) {
        // An exclusive match wins first. For example, "body" with "lauriers" gives "Couronne de
        // lauriers" rather than "Corps Couronne de lauriers".
        Exclusive ex = exclusiveByKey(type + ":" + id);
        if (ex != null) return ex.label();
        // type must not be null, because a switch on a null String throws NullPointerException.
        switch (type) {
            case "trail" -> {
                Trail t = trailById(id);
                if (t != null) return "Trainee " + t.displayName();
            }
            case "ground" -> {
                Ground g = groundById(id);
                if (g != null) return "Aura " + g.displayName();
            }
            case "body" -> {
                Body b = bodyById(id);
                if (b != null) return "Corps " + b.displayName();
            }
            case "kill" -> {
                Kill k = killById(id);
                if (k != null) return "Finish " + k.displayName();
            }
            case "action" -> {
                Action a = actionById(id);
                if (a != null) return "Mouvements " + a.displayName();
            }
            case "aura" -> {
                AuraColor a = auraById(id);
                if (a != null) return "Couleur " + a.displayName();
            }
            case "emblem" -> {
                Emblem e = emblemById(id);
                if (e != null) return "Embleme " + e.displayName();
            }
            case "gem" -> {
                GemStyle g = gemById(id);
                if (g != null) return "Gemmes " + g.displayName();
            }
            case "companion" -> {
                // The companion is looked up through Companions, and its name() is used as the
                // label text.
                var c = Companions.byId(id);
                if (c != null) return "Compagnon " + c.name();
            }
        }
        // Reached for an unknown type, or when the catalogue lookup gives null. For example,
        // "trail" with "xyz" gives "trail xyz".
        return type + " " + id;
    }

    /** Effet au sol, distinct de la traînée. */
    public record Ground(String id, String displayName, int phase) {}

    /**
     * List order has no effect here: ground effects have no automatic choice, and resolveGround
     * falls back to "none".
     */
    private static final List<Ground> GROUNDS = List.of(
            new Ground("none", "Aucune", 1),
            new Ground("anneau", "Anneau runique", 3),
            new Ground("orbes", "Orbes en orbite", 5),
            new Ground("sceau", "Sceau arcanique", 7),
            new Ground("couronne", "Couronne de rayons", 9),
            new Ground("bulles", "Bulles", 2),
            new Ground("flocons", "Flocons", 2),
            new Ground("lucioles", "Lucioles", 4),
            new Ground("cendres", "Cendres du Nether", 6),
            new Ground("sculk", "Pulsation du sculk", 8),
            new Ground("enchant", "Glyphes d'enchantement", 10),
            new Ground("sceau_prestige", "Sceau prestige", EXCLUSIVE),
            new Ground("prem_horloge", "Horloge celeste", EXCLUSIVE),
            new Ground("prem_lotus", "Etang de lotus", EXCLUSIVE),
            new Ground("prem_galaxie", "Galaxie spirale", EXCLUSIVE));

    /** Effet autour du corps. */
    public record Body(String id, String displayName, int phase) {}

    private static final List<Body> BODIES = List.of(
            new Body("none", "Aucune", 1),
            new Body("aureole", "Aureole", 4),
            new Body("bouclier", "Bouclier hexagonal", 5),
            new Body("dome", "Dome d'os", 6),
            new Body("manteau", "Manteau de rayons", 8),
            new Body("cage", "Cage d'eclairs", 9),
            new Body("lauriers", "Couronne de lauriers", EXCLUSIVE),
            new Body("notes", "Notes de musique", 3),
            new Body("vapeur", "Vapeur de chaudiere", 7),
            new Body("diademe", "Diademe de cristal", EXCLUSIVE),
            new Body("prem_anneaux", "Anneaux planetaires", EXCLUSIVE),
            new Body("prem_mandala", "Mandala dorsal", EXCLUSIVE),
            new Body("prem_nuage", "Petit nuage", EXCLUSIVE));

    /**
     * Returns the shared list built by List.of, which cannot be modified.
     */
    public static List<Body> bodies() { return BODIES; }

    /**
     * Linear scan by exact id; a null or unknown id gives null.
     */
    public static Body bodyById(String id) {
        if (id == null) return null;
        for (Body b : BODIES) if (b.id().equals(id)) return b;
        return null;
    }

    /**
     * An unknown id counts as locked. Exclusive bodies (phase 99) stay locked at any phase below
     * 99.
     */
    public static boolean isBodyUnlocked(String id, int phase) {
        Body b = bodyById(id);
        return b != null && b.phase() <= phase;
    }

    /**
     * Exclusive bodies are returned whatever the phase, and no ownership is checked here. Any
     * other locked, unknown or null selection becomes "none". For example, "cage" (phase 9) at
     * phase 8 gives "none".
     */
    public static String resolveBody(String selected, int phase) {
        Body b = bodyById(selected);
        if (b != null && isExclusive(b.phase())) return selected;
        return isBodyUnlocked(selected, phase) ? selected : "none";
    }

    /** Finish de kill. */
    public record Kill(String id, String displayName, int phase) {}

    /**
     * Unlike the other catalogues, a locked finish falls back to "eclat" rather than to "none".
     */
    private static final List<Kill> KILLS = List.of(
            new Kill("none", "Aucun", 1),
            new Kill("eclat", "Eclat", 1),
            new Kill("ames", "Moisson d'ames", 3),
            new Kill("foudre", "Jugement", 5),
            new Kill("explosion", "Deflagration", 6),
            new Kill("gel", "Gel", 7),
            new Kill("sceau", "Sceau funeste", 8),
            new Kill("artifice", "Feu d'artifice", 9),
            new Kill("singularite", "Singularite", 10),
            new Kill("meteore", "Meteore", EXCLUSIVE),
            new Kill("prem_metamorphose", "Metamorphose", EXCLUSIVE));

    public static List<Kill> kills() { return KILLS; }

    /**
     * Linear scan by exact id; a null or unknown id gives null.
     */
    public static Kill killById(String id) {
        if (id == null) return null;
        for (Kill k : KILLS) if (k.id().equals(id)) return k;
        return null;
    }

    public static boolean isKillUnlocked(String id, int phase) {
        Kill k = killById(id);
        return k != null && k.phase() <= phase;
    }

    /**
     * "none" is handled first so that clearing the finish is kept even when the phase is below 1.
     * Otherwise a locked, unknown or null selection becomes "eclat". For example, "ames" (phase 3)
     * at phase 2 gives "eclat".
     */
    public static String resolveKill(String selected, int phase) {
        if ("none".equals(selected)) return "none";
        Kill k = killById(selected);
        if (k != null && isExclusive(k.phase())) return selected;
        return isKillUnlocked(selected, phase) ? selected : "eclat";
    }

    /** Style des effets de mouvement. */
    public record Action(String id, String displayName, int phase) {}

    /**
     * Entries run from phase 1 to phase 10, and "classique" is the default used by resolveAction.
     */
    private static final List<Action> ACTIONS = List.of(
            new Action("classique", "Classique", 1),
            new Action("poussiere", "Poussiere", 2),
            new Action("etincelles", "Etincelles", 4),
            new Action("petales", "Petales", 5),
            new Action("flammes", "Flammes", 7),
            new Action("givre", "Givre", 8),
            new Action("arcane", "Arcane", 9),
            new Action("cosmique", "Cosmique", 10));

    public static List<Action> actions() { return ACTIONS; }

    /**
     * Linear scan by exact id; a null or unknown id gives null.
     */
    public static Action actionById(String id) {
        if (id == null) return null;
        for (Action a : ACTIONS) if (a.id().equals(id)) return a;
        return null;
    }

    public static boolean isActionUnlocked(String id, int phase) {
        Action a = actionById(id);
        return a != null && a.phase() <= phase;
    }

    /**
     * A locked, unknown or null selection becomes "classique". For example, "givre" (phase 8) at
     * phase 7 gives "classique".
     */
    public static String resolveAction(String selected, int phase) {
        Action a = actionById(selected);
        if (a != null && isExclusive(a.phase())) return selected;
        return isActionUnlocked(selected, phase) ? selected : "classique";
    }

    /**
     * The "none" entry has an empty symbol.
     */
    private static final List<Emblem> EMBLEMS = List.of(
            new Emblem("none", "Aucun", "", 1),
            new Emblem("gear", "Engrenage", "⚙", 2),
            new Emblem("plane", "Avion", "✈", 4),
            new Emblem("anchor", "Ancre", "⚓", 5),
            new Emblem("star", "Etoile", "★", 7),
            new Emblem("crown", "Couronne", "♔", 9));

    public static final int ANIMATED_NAME_PHASE = 8;
    public static final int BODY_AURA_PHASE = 5;
    public static final int HALO_PHASE = 3;

    public static final int MAX_PALETTE = 6;

    /**
     * The lowest phase here is 1, so unlockedAuras(0) returns an empty list.
     */
    private static final List<AuraColor> AURAS = List.of(
            new AuraColor("copper", "Cuivre", 0xE0762A, 1),
            new AuraColor("lime", "Citron", 0x9BE32E, 1),
            new AuraColor("cyan", "Cyan", 0x22E6E6, 2),
            new AuraColor("azure", "Azur", 0x2E8BFF, 2),
            new AuraColor("aqua", "Aqua", 0x40FFD0, 3),
            new AuraColor("violet", "Violet", 0x9B4DFF, 3),
            new AuraColor("amber", "Ambre", 0xFFB020, 4),
            new AuraColor("rose", "Rose", 0xFF4DA6, 5),
            new AuraColor("crimson", "Cramoisi", 0xFF3030, 6),
            new AuraColor("emerald", "Emeraude", 0x20E36B, 7),
            new AuraColor("magenta", "Magenta", 0xFF3DD0, 8),
            new AuraColor("gold", "Or", 0xFFE033, 9),
            new AuraColor("rainbow", "Iridescent", 0xFF6AD5, 10),
            new AuraColor("white", "Blanc pur", 0xFFFFFF, 10));

    /** Teinte de l'aura arc-en-ciel. */
    public static final int RAINBOW_AURA_COLOR = 0xFF6AD5;

    /**
     * "default" has an empty symbol, so gemString replaces it with the symbol chosen by phase.
     */
    private static final List<GemStyle> GEMS = List.of(
            new GemStyle("default", "Defaut", "", 1),
            new GemStyle("diamond", "Diamant", "◆", 1),
            new GemStyle("sparkle", "Etincelle", "✦", 4),
            new GemStyle("star", "Etoile", "★", 6),
            new GemStyle("flower", "Fleur", "✤", 8),
            new GemStyle("crystal", "Cristal", "\u2749", 9),
            new GemStyle("cross", "Croix", "✠", 10));

    public static List<AuraColor> auras() { return AURAS; }
    public static List<GemStyle> gems() { return GEMS; }

    /**
     * There is no explicit null check: a null id matches no entry, because equals(null) is false,
     * so the method returns null.
     */
    public static AuraColor auraById(String id) {
        for (AuraColor a : AURAS) if (a.id().equals(id)) return a;
        return null;
    }

    /**
     * A null id matches no entry, because equals(null) is false, so the method returns null.
     */
    public static GemStyle gemById(String id) {
        for (GemStyle g : GEMS) if (g.id().equals(id)) return g;
        return null;
    }

    /**
     * An unknown or null id counts as locked.
     */
    public static boolean isAuraUnlocked(String id, int phase) {
        AuraColor a = auraById(id);
        return a != null && a.phase() <= phase;
    }

    public static boolean isGemUnlocked(String id, int phase) {
        GemStyle g = gemById(id);
        return g != null && g.phase() <= phase;
    }

    /**
     * Builds a new mutable list in catalogue order. For example, phase 2 gives copper, lime, cyan
     * and azure.
     */
    public static List<AuraColor> unlockedAuras(int phase) {
        List<AuraColor> out = new ArrayList<>();
        for (AuraColor a : AURAS) if (a.phase() <= phase) out.add(a);
        return out;
    }

    /**
     * Builds a new mutable list in catalogue order. For example, phase 1 gives default and
     * diamond.
     */
    public static List<GemStyle> unlockedGems(int phase) {
        List<GemStyle> out = new ArrayList<>();
        for (GemStyle g : GEMS) if (g.phase() <= phase) out.add(g);
        return out;
    }

    // ================================================================
    // Traînées : « auto » prend la meilleure traînée débloquée par la phase ;
    // une sélection non débloquée retombe sur cette même traînée.
    // ================================================================

    public static List<Trail> trails() { return TRAILS; }

    /**
     * Linear scan by exact id; a null or unknown id gives null.
     */
    public static Trail trailById(String id) {
        if (id == null) return null;
        for (Trail t : TRAILS) if (t.id().equals(id)) return t;
        return null;
    }

    /**
     * An unknown id counts as locked, and exclusive trails stay locked below phase 99.
     */
    public static boolean isTrailUnlocked(String id, int phase) {
        Trail t = trailById(id);
        return t != null && t.phase() <= phase;
    }

    /**
     * Skips "none", "auto" and the NOT_AUTO ids, then keeps the last eligible trail in list order.
     * "sillage" is also the starting value, so a phase below 1 still gives "sillage". For example,
     * phase 5 gives "tresse", which is listed after "etendard" and has the same phase.
     */
    public static String bestTrail(int phase) {
        String best = "sillage";
        for (Trail t : TRAILS) {
            if (!t.id().equals("none") && !t.id().equals("auto")
                    && !NOT_AUTO.contains(t.id()) && t.phase() <= phase) {
                best = t.id();
            }
        }
        return best;
    }

    /**
     * Null and "auto" both resolve to the best trail for the phase, and "none" is kept. An
     * exclusive trail is returned without an ownership check. Any other locked or unknown id falls
     * back to bestTrail. For example, "ailes" at phase 4 gives "comete".
     */
    public static String resolveTrail(String selected, int phase) {
        if (selected == null || selected.equals("auto")) return bestTrail(phase);
        if (selected.equals("none")) return "none";
        Trail t = trailById(selected);
        // Traînée exclusive : retournée telle quelle.
        if (t != null && isExclusive(t.phase())) return selected;
        return isTrailUnlocked(selected, phase) ? selected : bestTrail(phase);
    }

    /** Migration : ancien « effet de particules » → style de traînée. */
    public static String legacyTrail(String oldParticleStyle) {
        // With no old style stored, the trail is left on the automatic choice.
        if (oldParticleStyle == null) return "auto";
        // Each old style maps to a fixed trail id. The target may still be locked, in which case
        // resolveTrail later replaces it with bestTrail.
        return switch (oldParticleStyle) {
            case "none" -> "none";
            case "motes" -> "sillage";
            case "sparks", "glints" -> "stardust";
            case "embers", "soul" -> "braises";
            case "vortex", "arcane" -> "arcane";
            case "wisps" -> "foudre";
            case "radiance" -> "ailes";
            case "ascension" -> "nebuleuse";
            default -> "auto"; // styles inconnus/retirés : on laisse l'automatique
        };
    }

    // ================================================================
    // Effets au sol : « none » quand la sélection n'est pas débloquée.
    // ================================================================

    public static List<Ground> grounds() { return GROUNDS; }

    /**
     * Linear scan by exact id; a null or unknown id gives null.
     */
    public static Ground groundById(String id) {
        if (id == null) return null;
        for (Ground g : GROUNDS) if (g.id().equals(id)) return g;
        return null;
    }

    /**
     * An unknown id counts as locked.
     */
    public static boolean isGroundUnlocked(String id, int phase) {
        Ground g = groundById(id);
        return g != null && g.phase() <= phase;
    }

    /**
     * A locked, unknown or null selection becomes "none". For example, "sceau" (phase 7) at phase
     * 6 gives "none".
     */
    public static String resolveGround(String selected, int phase) {
        // Effet au sol exclusif : retourné tel quel.
        Ground g = groundById(selected);
        if (g != null && isExclusive(g.phase())) return selected;
        return isGroundUnlocked(selected, phase) ? selected : "none";
    }

    /** Migration : ancienne forme d'aura → effet au sol. */
    public static String legacyGround(String oldShape) {
        // Only "orbit" and "glow" have a ground equivalent; a null or any other shape gives
        // "none".
        if (oldShape == null) return "none";
        return switch (oldShape) {
            case "orbit" -> "orbes";
            case "glow" -> "anneau";
            default -> "none";
        };
    }

    /**
     * Returns the shared list built by List.of, which cannot be modified.
     */
    public static List<Emblem> emblems() { return EMBLEMS; }

    /**
     * A null id matches no entry, because equals(null) is false, so the method returns null.
     */
    public static Emblem emblemById(String id) {
        for (Emblem e : EMBLEMS) if (e.id().equals(id)) return e;
        return null;
    }

    /**
     * An unknown or null id counts as locked.
     */
    public static boolean isEmblemUnlocked(String id, int phase) {
        Emblem e = emblemById(id);
        return e != null && e.phase() <= phase;
    }

    /** Nombre de gemmes selon la phase. */
    public static int gemCount(int phase) {
        // Phases 2 and below give 1 gem, phases 3 and 4 give 2, and anything higher gives 3.
        if (phase <= 2) return 1;
        if (phase <= 4) return 2;
        return 3;
    }

    /**
     * Couleur cyclique sur la palette (position p prise modulo 1) ; sans
     * palette, parcourt la roue des teintes.
     */
    public static int animatedColor(float p, int[] palette) {
        // Keeps only the fractional part, also for negative input. For example, 1.25 becomes 0.25
        // and -0.25 becomes 0.75.
        p -= (float) Math.floor(p);
        // Without a palette, the hue wheel is used at fixed saturation 0.85 and full value.
        if (palette == null || palette.length == 0) return hsv(p, 0.85f, 1f);
        // The mask drops any alpha bits.
        if (palette.length == 1) return palette[0] & 0xFFFFFF;
        // The palette is treated as a loop. For example, with 3 colours and p = 0.9, scaled is
        // 2.7, so the result lies 70% of the way from the last colour back to the first.
        float scaled = p * palette.length;
        int idx = (int) scaled;
        float frac = scaled - idx;
        // The modulo on idx + 1 wraps the last colour back to the first, and frac is always in [0,
        // 1).
        return lerpRgb(palette[idx % palette.length], palette[(idx + 1) % palette.length], frac);
    }

    /** Échantillonne un gradient régulier sur la palette, t borné à [0,1] ; blanc sans palette. */
    public static int gradientColor(float t, int[] palette) {
        // With no palette the result is white; a single colour is returned without its alpha bits.
        if (palette == null || palette.length == 0) return 0xFFFFFF;
        if (palette.length == 1) return palette[0] & 0xFFFFFF;
        // t is clamped, so values outside [0, 1] return the end colours.
        t = Math.max(0f, Math.min(1f, t));
        float scaled = t * (palette.length - 1);
        // The Math.min keeps idx + 1 inside the array when t is 1. For example, with 3 colours and
        // t = 1, scaled is 2, idx is 1 and frac is 1, which gives the last colour.
        int idx = Math.min(palette.length - 2, (int) scaled);
        return lerpRgb(palette[idx], palette[idx + 1], scaled - idx);
    }

    /**
     * Converts hue, saturation and value to 0xRRGGBB with no alpha. Only the fractional part of h
     * is used, and s and v are expected in [0, 1]. For example, h = 0.5 with s = 0.85 and v = 1
     * gives red 38 and full green and blue.
     */
    public static int hsv(float h, float s, float v) {
        h -= (float) Math.floor(h);
        // The % 6 maps a product that reaches 6 back to sector 0.
        int i = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        // Channels are truncated rather than rounded, so 0.15 × 255 gives 38.
        return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    /**
     * Interpolates each channel on its own and drops alpha, truncating toward zero. t is expected
     * in [0, 1]. For example, black to pure red at t = 0.5 gives red 127.
     */
    public static int lerpRgb(int a, int b, float t) {
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        int r = (int) (ar + (br - ar) * t), g = (int) (ag + (bg - ag) * t), bl = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Chaîne de gemmes : le symbole du style choisi (ou, à défaut, celui de la
     * phase), répété selon la phase.
     */
    public static String gemString(String styleId, int phase) {
        // An unknown or null style id gives null here and falls back to the symbol chosen by
        // phase.
        GemStyle gs = gemById(styleId);
        // An empty symbol also falls back: phase 6 and below, 7 and 8, and 9 and above each get
        // their own symbol. For example, "default" at phase 5 gives the first symbol repeated 3
        // times.
        String sym = (gs != null && !gs.symbol().isEmpty())
                ? gs.symbol()
                : (phase <= 6 ? "◆" : (phase <= 8 ? "✦" : "★"));
        // The repeat count comes from gemCount, so the same phase sets both the symbol and the
        // length.
        return sym.repeat(gemCount(phase));
    }
}
