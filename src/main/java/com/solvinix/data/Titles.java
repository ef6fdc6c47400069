package com.solvinix.data;

import com.solvinix.persona.PersonaCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * REGISTRE des titres de PROGRESSION (distincts des grades staff).
 * Les "tiers de role" ne sont pas ecrits dans ALL mais synthetises a la volee
 * depuis {@link PersonaCatalog} via byId("role:<roleId>:<tier>").
 *
 *  - {@link TitleDef#phase()} : palier (1-10) ; 0 = deblocage special.
 *  - {@link TitleDef#unlock()} : cle de deblocage cosmetique
 *    ({@link PlayerRankData#hasCosmeticUnlock}). "" = debloque a la phase.
 */
public final class Titles {

    /** {@link TitleDef#source()} d'un titre deverrouille par NIVEAU. */
    public static final String SOURCE_PHASE = "PHASE";

    /** {@link TitleDef#source()} d'un titre deverrouille par cle cosmetique. */
    public static final String SOURCE_UNLOCK = "UNLOCK";

    // Le source d'un tier de role est SOURCE_ROLE + ":" + <roleId> + ":" + <tier>
    // (cf. TitleDef#isRole et roleTitle()).
    public static final String SOURCE_ROLE  = "ROLE";

    /** Prefixe des id de TIER de ROLE (« role:<roleId>:<tier> »). */
    public static final String ROLE_PREFIX = "role:";

    /**
     * @param phase    palier (1-10) ; 0 = hors progression de phase.
     * @param unlock   cle de deblocage cosmetique ("" = libre).
     * @param source   {@link #SOURCE_PHASE}, {@link #SOURCE_UNLOCK} ou
     *                 « ROLE:<roleId>:<tier> » pour un tier de role.
     */
    public record TitleDef(String id, String displayName, int phase, int color,
                           String unlock, String source) {

        /** Titre de phase, deverrouille au palier. */
        TitleDef(String id, String displayName, int phase, int color) {
            // Phase title: empty unlock key, source PHASE.
            this(id, displayName, phase, color, "", SOURCE_PHASE);
        }

        /** Titre a cle de deblocage ; source = UNLOCK si la cle est non vide. */
        TitleDef(String id, String displayName, int phase, int color, String unlock) {
            // A null unlock is kept as null with source PHASE; earned() treats null as no key.
            this(id, displayName, phase, color, unlock,
                (unlock != null && !unlock.isEmpty()) ? SOURCE_UNLOCK : SOURCE_PHASE);
        }

        /** Titre a deblocage cosmetique (cle unlock non vide). */
        public boolean earned() { return unlock != null && !unlock.isEmpty(); }

        /** Ce titre est un TIER DE ROLE (source « ROLE:<roleId>:<tier> »). */
        public boolean isRole() { return source != null && source.startsWith(SOURCE_ROLE + ":"); }

        /** Id de role pour un titre de tier (source « ROLE:<roleId>:<tier> »), "" sinon. */
        public String roleId() {
            if (!isRole()) return "";
            // "ROLE:mineur:2" splits into ["ROLE", "mineur", "2"]. Fewer than three parts gives
            // "".
            String[] p = source.split(":");
            return p.length >= 3 ? p[1] : "";
        }

        /** Palier pour un titre de tier (source « ROLE:<roleId>:<tier> »), 0 sinon. */
        public int roleTier() {
            if (!isRole()) return 0;
            String[] p = source.split(":");
            try {
                // A non-numeric or missing tier gives 0.
                return p.length >= 3 ? Integer.parseInt(p[2]) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Palier de role atteint par un joueur, fourni de l'exterieur via {@link #roleTiers}
     *  (0 par defaut). */
    public interface RoleTiers { int tier(UUID player, String roleId); }
    /**
     * The default reaches no tier, so no role title is unlocked until a provider is installed.
     * Volatile so a replacement is seen by all threads.
     */
    public static volatile RoleTiers roleTiers = (player, roleId) -> 0;

    /** Cache des titres de tier de role synthetises. */
    private static final Map<String, TitleDef> ROLE_TITLES = new ConcurrentHashMap<>();

    /** Titre de TIER d'un role, synthetise depuis le {@link PersonaCatalog} ;
     *  null si le role ou le palier n'a pas de nom. */
    public static TitleDef roleTitle(String roleId, int tier) {
        PersonaCatalog.Role r = PersonaCatalog.role(roleId);
        String name = (r != null) ? r.tierName(tier) : null;
        // An unknown role or an unnamed tier yields null and is not cached.
        if (name == null) return null;
        // Built from r.id() rather than the argument, so the cache key and source use the
        // catalog's own id.
        String id = ROLE_PREFIX + r.id() + ":" + tier;
        // The first definition per id is kept forever, and later catalog name or colour changes do
        // not reach it. Role titles always have phase 0 and no unlock key.
        return ROLE_TITLES.computeIfAbsent(id, k -> new TitleDef(
            k, name, 0, r.color(), "", SOURCE_ROLE + ":" + r.id() + ":" + tier));
    }

    /**
     * Phase titles 1 to 10 come first, then the phase-0 cosmetic titles. Ids must be unique
     * because byId returns the first match.
     */
    private static final List<TitleDef> ALL = List.of(
        // Titres de phase
        new TitleDef("pieton",       "Pieton",       1, 0x888888),
        new TitleDef("mecano",       "Mecano",       2, 0x55FF55),
        new TitleDef("cheminot",     "Cheminot",     3, 0x55FFFF),
        new TitleDef("routier",      "Routier",      4, 0xFFFF55),
        new TitleDef("pilote",       "Pilote",       5, 0xFFAA00),
        new TitleDef("navigateur",   "Navigateur",   6, 0x5555FF),
        new TitleDef("aviateur",     "Aviateur",     7, 0xAA00AA),
        new TitleDef("capitaine",    "Capitaine",    8, 0xFF55FF),
        new TitleDef("commandant",   "Commandant",   9, 0xFF5555),
        new TitleDef("as_du_ciel",   "As du ciel",  10, 0xFFD700),
        // Pas de palier : deblocage cosmetique uniquement
        new TitleDef("parrain",       "Parrain",       0, 0xC9A227, "title:parrain"),
        new TitleDef("grand_parrain", "Grand parrain", 0, 0xE8C25A, "title:grand_parrain"),
        new TitleDef("guide_capitale","Guide de la Capitale", 0, 0xE8C25A, "title:guide_capitale")
    );

    private Titles() {}

    public static List<TitleDef> all() { return ALL; }

    /** Titre par id ; un id "role:<roleId>:<tier>" est synthetise depuis le
     *  {@link PersonaCatalog}. null si inconnu. */
    public static TitleDef byId(String id) {
        if (id == null || id.isEmpty()) return null;
        if (id.startsWith(ROLE_PREFIX)) {
            // Requires exactly three parts: "role:mineur:2" resolves, while "role:mineur" and
            // "role:a:b:2" give null.
            String[] p = id.split(":");
            if (p.length != 3) return null;
            try { return roleTitle(p[1], Integer.parseInt(p[2])); }
            catch (NumberFormatException e) { return null; }
        }
        // Role ids never reach this scan because they are handled above.
        for (TitleDef t : ALL) if (t.id().equals(id)) return t;
        return null;
    }

    /** Titres debloques a ce niveau, hors deblocages cosmetiques. */
    public static List<TitleDef> unlockedFor(int phase) {
        List<TitleDef> out = new ArrayList<>();
        for (TitleDef t : ALL)
            if (!t.earned() && t.phase() <= phase) out.add(t);
        return out;
    }

    /** Titres equipables pour ce joueur : titres debloques + tiers de role atteints. */
    public static List<TitleDef> unlockedFor(PlayerRankData d, int phase) {
        List<TitleDef> out = new ArrayList<>();
        for (TitleDef t : ALL)
            if (isUnlocked(t, d, phase)) out.add(t);
        // Chaque role apporte tous ses titres de palier atteints (3 au plus).
        UUID u = d != null ? d.getPlayerUuid() : null;
        if (u != null) for (PersonaCatalog.Role r : PersonaCatalog.ROLES) {
            // Tiers are capped at 3. A provider value of 0 or less adds nothing for that role.
            int reached = Math.min(3, roleTiers.tier(u, r.id()));
            for (int tier = 1; tier <= reached; tier++) {
                TitleDef t = roleTitle(r.id(), tier);
                if (t != null) out.add(t);
            }
        }
        return out;
    }

    /** Le titre (par id) est-il debloque pour ce niveau ? Titres cosmetiques
     *  et de role exclus. */
    public static boolean isUnlocked(String id, int phase) {
        TitleDef t = byId(id);
        // Role ids resolve through byId but are rejected here, as are cosmetic titles.
        return t != null && !t.isRole() && !t.earned() && t.phase() <= phase;
    }

    /** Role : palier atteint ; cosmetique : cle debloquee ; sinon : phase atteinte. */
    public static boolean isUnlocked(TitleDef t, PlayerRankData d, int phase) {
        if (t == null) return false;
        // The reached tier must be at least the title's tier, so tier 2 also unlocks tier 1.
        if (t.isRole()) return d != null && d.getPlayerUuid() != null
            && roleTiers.tier(d.getPlayerUuid(), t.roleId()) >= t.roleTier();
        if (t.earned()) return d != null && d.hasCosmeticUnlock(t.unlock());
        // Phase titles need no player data, only the phase.
        return t.phase() <= phase;
    }
}
