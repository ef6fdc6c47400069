package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.PlaceStats;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.social.GradePhases;
import com.solvinix.town.sim.DevRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Le pool de population d'un team, derive de son activite **reelle** :
 *
 *   POOL = (BASE + ECHELON + BATIMENT + RESEAU + FAME) x echelle, plafonne
 *
 * <ul>
 *   <li>BASE : la reputation moyenne des membres.</li>
 *   <li>ECHELON : le palier de grade le plus haut du team, divise par 2
 *       (max 5).</li>
 *   <li>BATIMENT : les maisons des banderoles du team (max 16).</li>
 *   <li>RESEAU : les team voisins **actifs** (membres connectes
 *       recemment), 3 par voisin (max 18). Isoles : rien.</li>
 *   <li>FAME : les cadeaux recents des autres teams, completes par les
 *       **decouvreurs** des lieux-dits du team situes dans ses bourgs, plus
 *       la rumeur des rivalites (max 10).</li>
 * </ul>
 *
 * Tout est derive et cache ~20 s. Aucune reserve, aucun stockage.
 */
final class TownPool {
    private TownPool() {}

    private static final long CACHE_MS  = 20_000L;
    private static final long ACTIVE_MS = 14L * 86_400_000L;   // vu dans les 14 derniers jours = actif
    private static final long FAME_MS   = 7L  * 86_400_000L;   // visite dans les 7 derniers jours
    static final int PHASE_CRIEUR = 2, PHASE_CHASSEUR = 3, PHASE_MEUNIER = 4, PHASE_NOBLE = 6;

    /**
     * Plafond dur de population d'un bourg. Le reglage operateur
     * {@link RanksConfig#getStaffVillagePopMax()} est cappe a cette limite.
     */
    static final int STAFF_POP_MAX = 100;

    /** Reglage operateur clampe a la limite materielle de la sim. */
    static int staffPopMax() {
        RanksConfig cfg = Ranks.getConfig();
        return Math.min(STAFF_POP_MAX, cfg != null ? cfg.getStaffVillagePopMax() : STAFF_POP_MAX);
    }

    /** Ce qu'un team tient, decompose. */
    record Pool(int total, int base, int grade, int build, int group, int fame, int phase, int avgRep, long at) {}

    private static final Map<UUID, Pool> CACHE = new HashMap<>();

    /** Derniere connexion + reputation par membre, lus en base (offline). */
    private record Member(long lastLogin, int rep, long readAt) {}
    private static final Map<UUID, Member> LOGINS = new HashMap<>();

    /**
     * This also forgets every allocated child index, so allocIndex starts again from 0 for every
     * key.
     */
    static void clear() { CACHE.clear(); LOGINS.clear(); NEIGHBOURS.clear(); INDEXES.clear(); }

    /**
     * Only the pool is dropped. Neighbour counts and member records keep their own 3 min and 10
     * min lifetimes.
     */
    static void invalidate(UUID team) { if (team != null) CACHE.remove(team); }

    /**
     * A null team gets a fixed pool of staffPopMax() and phase 10, the same phase that phase()
     * gives a bourg without a team. This pool is never cached.
     */
    static Pool of(UUID team) {
        if (team == null) return new Pool(staffPopMax(), staffPopMax(), 0, 0, 0, 0, 10, 0, 0L);
        long now = System.currentTimeMillis();
        Pool p = CACHE.get(team);
        // The `now >= p.at()` test makes a clock that has gone backwards force a recompute instead
        // of serving an old entry as fresh.
        if (p != null && now - p.at() < CACHE_MS && now >= p.at()) return p;
        p = compute(team, now);
        // The cache is emptied all at once rather than trimmed, so one compute past 512 teams
        // drops every cached pool.
        if (CACHE.size() > 512) CACHE.clear();
        CACHE.put(team, p);
        return p;
    }

    private static Pool compute(UUID team, long now) {
        RanksConfig cfg = Ranks.getConfig();
        BourgRegistry reg = BourgRegistry.get();
        List<Bourg> banners = reg != null ? reg.ofTeam(team) : List.of();
        Set<UUID> members = owners(team, banners);

        // Grade (palier le plus haut) + activite reelle + reputation
        int phase = 0, active = 0;
        long repActive = 0, repAll = 0;
        for (UUID m : members) {
            phase = Math.max(phase, GradePhases.phaseOf(m));
            Member info = member(m, now);
            repAll += info.rep();
            // A member counts as active if seen within 14 days. A member with no record has
            // lastLogin 0 and is therefore always inactive.
            if (now - info.lastLogin() <= ACTIVE_MS) { active++; repActive += info.rep(); }
        }
        // La reputation part des vivants AU TRAVAIL : la moyenne des membres
        // actifs, et a defaut la moyenne de tous quand le team dort.
        int avgRep = active > 0 ? (int) (repActive / active)
                : members.isEmpty() ? 0 : (int) (repAll / members.size());

        // Lecture de vie lineaire en reputation.
        // Defauts 6 / 40 si la config se tait.
        int base = cfg != null ? cfg.getTownLifeRepBase() + avgRep / cfg.getTownLifeRepDivisor()
                                : 6 + avgRep / 40;

        // Example: phase 7 gives 3, and phases 10 and above give the cap of 5.
        int grade = Math.min(5, phase / 2);
        // Les demeures bornent le geste, pas seulement la poussee de
        // population : un team n'emploie pas plus de gens qu'il n'a d'abris.
        int doors = 0; for (Bourg b : banners) doors += b.lastHouses;
        int build = Math.min(16, doors);
        // RESEAU : les vrais voisins - les team dont les claims
        // touchent ce territoire. Si personne ne vous touche, il n'y a pas
        // de reseau.
        int group = Math.min(18, 3 * neighbours(team, banners, now));
        // FAME : cadeaux recents + decouvreurs (les autres teams qui viennent)
        // + rumeur des rivalites. FAME et RUMEUR alimentent le MEME cap.
        int fame = Math.min(10, fame(members, banners, now)
                + TownRivalries.fameBonus(banners, now));
        int cap = cfg != null ? cfg.getTownLifeTeamPoolCap() : 100;
        double scale = cfg != null ? cfg.getTownLifePoolScale() : 2.0;
        // Example with no config: avgRep 120 gives base 6 + 3 = 9, phase 7 gives grade 3, 10 doors
        // give build 10, 2 active neighbours give group 6, and fame is 4. That makes (9+3+10+6+4)
        // x 2.0 = 64, under the cap of 100.
        int total = Math.min(cap, (int) Math.round((base + grade + build + group + fame) * scale));
        return new Pool(total, base, grade, build, group, fame, phase, avgRep, now);
    }

    /**
     * Membres du team selon FTB Chunks. Repli sans FTB Chunks ou sans
     * membre : les founders des banderoles.
     */
    private static Set<UUID> owners(UUID team, List<Bourg> banners) {
        Set<UUID> m = TownService.ftbLoaded() ? FtbClaims.teamMembers(team) : Set.of();
        // An empty FTB member set falls back to banner founders. The set removes duplicate
        // founders, and null founders are skipped.
        if (!m.isEmpty()) return m;
        Set<UUID> f = new HashSet<>();
        for (Bourg b : banners) if (b.founder != null) f.add(b.founder);
        return f;
    }

    private record Neighbours(int count, long at) {}
    private static final Map<UUID, Neighbours> NEIGHBOURS = new HashMap<>();
    private static final long NEIGHBOURS_MS = 3 * 60_000L;

    /**
     * Quels autres team touchent ce territoire, et combien parmi eux sont
     * actifs en ce moment (6 au plus). Calcule par **balayage des claims dans
     * l'emprise des bourgs**, cache 3 min.
     */
    private static int neighbours(UUID team, List<Bourg> banners, long now) {
        Neighbours c = NEIGHBOURS.get(team);
        if (c != null && now - c.at() < NEIGHBOURS_MS && now >= c.at()) return c.count();
        Set<UUID> others = new HashSet<>();
        if (TownService.ftbLoaded()) {
            for (Bourg b : banners) {
                ServerLevel level = TownService.levelOf(b.dim);
                if (level == null) continue;
                // The shift floors toward negative infinity, so negative coordinates still give
                // the right chunk. Example: x=100 with radius 48 gives r=64 and scans chunk
                // columns 2 through 10.
                int r = b.radius + 16; // marge : un claim d'un autre team proche se voit
                for (int cx = (b.x - r) >> 4; cx <= (b.x + r) >> 4; cx++)
                    for (int cz = (b.z - r) >> 4; cz <= (b.z + r) >> 4; cz++) {
                        UUID t = FtbClaims.teamAt(level, cx, cz);
                        if (t != null && !t.equals(team)) others.add(t);
                    }
            }
        }
        // Without FTB Chunks, others stays empty and the count is 0.
        int n = 0;
        for (UUID t : others) {
            // Actif = un membre connecte dans les 14 derniers jours.
            for (UUID m : FtbClaims.teamMembers(t))
                if (now - member(m, now).lastLogin() <= ACTIVE_MS) { n++; break; }
            // Counting stops at 6 because group is capped at 3 x 6 = 18, so extra neighbours could
            // not change the result.
            if (n >= 6) break;
        }
        if (NEIGHBOURS.size() > 512) NEIGHBOURS.clear();
        NEIGHBOURS.put(team, new Neighbours(n, now));
        return n;
    }

    /** Une fiche membre : donnees vives si le joueur est en ligne, sinon lecture en base (cache 10 min). */
    private static Member member(UUID m, long now) {
        RanksDatabase db = Ranks.getDatabase();
        // With no database, every member reads as rep 0 and lastLogin 0, so nobody is active. This
        // result is not cached.
        if (db == null) return new Member(0, 0, now);
        PlayerRankData live = db.get(m); // joueur en ligne : donnees vives
        // An online player is treated as logging in right now, so they always count as active.
        if (live != null) return new Member(now, live.getValidatorReputation(), now);
        Member l = LOGINS.get(m);
        // Offline reads are reused for 10 min. A timestamp in the future forces a reread.
        if (l != null && now - l.readAt() <= 600_000L && now >= l.readAt()) return l;
        PlayerRankData d = db.loadOffline(m);
        l = new Member(d != null ? d.getLastLoginTimestamp() : 0L,
                d != null ? d.getValidatorReputation() : 0, now);
        if (LOGINS.size() > 2048) LOGINS.clear();
        LOGINS.put(m, l);
        return l;
    }

    /**
     * FAME : cadeaux recents + **decouvreurs**. Les autres teams peuvent
     * offrir un cadeau au bourg, mais aussi faire halte a un **lieu-dit**
     * du team (warp ou belvedere) situe dans l'un de ses bourgs.
     */
    private static int fame(Set<UUID> members, List<Bourg> banners, long now) {
        if (banners.isEmpty()) return 0;
        Set<UUID> givers = new HashSet<>();
        int unknown = 0;
        // The shared set counts a giver only once across all banners. The count each bourg returns
        // is added as it is.
        for (Bourg b : banners) unknown += b.recentGivers(now, givers);
        int gifts = givers.size() + unknown;
        // Moins de 10 cadeaux : les decouvreurs completent.
        if (gifts < 10 && !members.isEmpty())
            gifts = Math.min(10, gifts + discoverers(members, banners, now));
        return Math.min(10, gifts);
    }

    /** Visiteurs distincts (hors membres) des lieux-dits du team situes dans ses bourgs, < 7 j. */
    private static int discoverers(Set<UUID> members, List<Bourg> banners, long now) {
        Set<UUID> seen = new HashSet<>();
        java.util.List<TravelPlace> places = new java.util.ArrayList<>();
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) for (Warp w : warps.all())
            if (members.contains(w.ownerUuid)) places.add(w);
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) for (Belvedere b : belv.all())
            if (b.discoverable() && members.contains(b.ownerUuid)) places.add(b);
        for (TravelPlace p : places) {
            // Seuls les lieux dans le rayon d'un bourg du team comptent.
            boolean inZone = false;
            for (Bourg b : banners)
                if (b.dim.equals(p.placeDim())
                        && b.dist2(p.placeX(), p.placeZ()) <= (double) b.radius * b.radius) {
                    inZone = true; break;
                }
            if (!inZone) continue;
            for (PlaceStats.Traveler t : p.stats().recent()) {
                if (t.uuid() == null || members.contains(t.uuid())) continue; // les notres
                if (now - t.at() > FAME_MS) continue;
                // The set spans every place, so a traveller who stopped at two places counts once.
                seen.add(t.uuid());
                if (seen.size() >= 10) return 10;
            }
        }
        return seen.size();
    }

    // --- part de chaque bourg (population de fait, PAS la reservation) ---

    /** Bourg de developpement : settled >= 0 et developpement actif. */
    private static boolean dev(Bourg b) { return b.settled >= 0 && b.devOn(); }

    /** Bornes de la population **reelle** : le dev s'arrete a 100 (vrai cap). */
    private static int uses(Bourg b, int left) {
        // A dev bourg's share ignores `left`, so it can push `left` below zero. The max(0, ...) on
        // the next line keeps later bourgs from going negative.
        if (dev(b)) return Math.max(0, Math.min(Math.min(b.settled, b.population), STAFF_POP_MAX));
        return Math.max(0, Math.min(Math.min(b.population, STAFF_POP_MAX), left));
    }

    /**
     * Ce qui reste allouable a UN bourg. Un dev garde son settled (cap 100) ;
     * un bourg sans team prend le plafond staff ; sinon le pool moins ce que
     * prennent les autres bourgs du team, cap 100.
     */
    static int popMax(Bourg target) {
        if (dev(target)) return Math.min(STAFF_POP_MAX, target.settled);
        if (target.team == null) return staffPopMax();
        Pool p = of(target.team);
        int usedElsewhere = usedElsewhere(target, p);
        // Example: a pool of 80 with 50 used by earlier bourgs leaves 30. A result below zero is
        // clamped to 0.
        return Math.max(0, Math.min(STAFF_POP_MAX, p.total() - usedElsewhere));
    }

    /** Effectif alloue aux AUTRES bourgs du team, dans l'ordre du registre. */
    static int usedElsewhere(Bourg target, Pool p) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || target.team == null) return 0;
        int left = p.total(), others = 0;
        // Bourgs are served in registry order. The target's own share is taken off `left` too, so
        // bourgs after it see less.
        for (Bourg b : reg.ofTeam(target.team)) {
            int eff = uses(b, left);
            left -= eff;
            if (b.id != target.id) others += eff;
        }
        return others;
    }

    /**
     * Population des autres bourgs du team : le settled d'un dev, la part
     * effective sinon.
     */
    static int usedByOthers(Bourg target) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || target.team == null) return 0;
        int n = 0;
        for (Bourg b : reg.ofTeam(target.team)) {
            if (b.id == target.id) continue;
            // Unlike usedElsewhere, a dev here counts its full settled (not capped by population),
            // and others go through effective(), which honours forced populations.
            n += dev(b) ? b.settled : effective(b);
        }
        return n;
    }

    /**
     * Le partage legacy du pool entre des bourgs deja reunis : les dev ont
     * une part fixe, les autres se partagent le reste selon leur population
     * (cap 100, ou plafond staff pour des bourgs sans team).
     */
    static int[][] legacyTeam(List<Bourg> banners) {
        int n = banners.size();
        int[] pops = new int[n], fixed = new int[n];
        for (int i = 0; i < n; i++) {
            Bourg b = banners.get(i);
            pops[i] = b.population;
            // -1 marks a bourg with no fixed share. Integer.MAX_VALUE is passed because a dev
            // share never depends on what is left.
            fixed[i] = dev(b) ? uses(b, Integer.MAX_VALUE) : -1;
        }
        Bourg first = n > 0 ? banners.get(0) : null;
        // The first bourg decides both the pool and the per-bourg cap for the whole list. An empty
        // list shares a total of 0.
        int total = first == null ? 0 : first.team == null ? staffPopMax() : of(first.team).total();
        return DevRules.legacyShare(total, pops, fixed, first != null && first.team == null ? staffPopMax() : STAFF_POP_MAX);
    }

    /** Le partage du pool TEAM, tirage LEGACY : la cible est comptee comme non-dev. */
    static int legacyEffective(Bourg target) {
        if (target.team == null) return Math.min(target.population, staffPopMax());
        BourgRegistry reg = BourgRegistry.get();
        Pool p = of(target.team);
        int left = p.total();
        if (reg != null) for (Bourg b : reg.ofTeam(target.team)) {
            // The target takes the non-dev formula even when it is a dev bourg. Every other bourg
            // uses its normal share.
            int eff = b.id == target.id
                    ? Math.max(0, Math.min(Math.min(b.population, STAFF_POP_MAX), left))
                    : uses(b, left);
            if (b.id == target.id) return eff;
            left -= eff;
        }
        // This is reached only if the target is missing from its team's registry list. It then
        // takes whatever is left, capped by its population.
        return Math.min(target.population, Math.max(0, left));
    }

    /** La part de CE bourg dans le pool TEAM : les bourgs sont servis dans l'ordre du registre. */
    static int effective(Bourg target) {
        // Banc de test : population forcee (pas d'entree ->
        // comportement reel inchange). Voir TownBench.
        int stress = TownBench.H.forcedPopulation(target.id);
        // A negative value means there is no forced entry.
        if (stress >= 0) return stress;
        if (dev(target)) return Math.max(0, Math.min(Math.min(target.settled, target.population), STAFF_POP_MAX));
        if (target.team == null) return Math.min(target.population, popMax(target));
        BourgRegistry reg = BourgRegistry.get();
        Pool p = of(target.team);
        int left = p.total();
        if (reg != null) for (Bourg b : reg.ofTeam(target.team)) {
            int eff = uses(b, left);
            if (b.id == target.id) return eff;
            left -= eff;
        }
        return Math.min(target.population, Math.max(0, left));
    }

    /** Le palier d'un bourg : celui de son team, 10 pour un bourg sans team. */
    static int phase(Bourg b) {
        return b.team == null ? 10 : of(b.team).phase();
    }

    // --- identite stable des PNJ ---

    // Index d'enfant occupes, par cle de cloisonnement (team ou bourg).
    private static final Map<UUID, java.util.BitSet> INDEXES = new HashMap<>();

    /**
     * La cle de cloisonnement d'un bourg : le team s'il en a un (les bourgs
     * d'un team se partagent le pool), le bourg lui-meme sinon.
     */
    static UUID indexKey(Bourg b) {
        // Each bourg without a team gets its own key from its id, so these bourgs never share
        // child indexes.
        return b.team != null ? b.team : new UUID(0x5354414646L /*STAFF*/, b.id);
    }

    /**
     * Sel 16 bits STABLE, derive de la cle de cloisonnement du bourg. Il
     * occupe les 16 bits hauts de la graine d'un enfant.
     */
    static int salt(Bourg b) {
        UUID k = indexKey(b);
        long h = k.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ k.getLeastSignificantBits();
        // The high bits are folded down before masking, so the 16 kept bits depend on more than
        // the low half of the product.
        return (int) ((h ^ (h >>> 29)) & 0xFFFF);
    }

    /** Graine d'un enfant du team : sel dans les bits hauts, seedBase + index dans les bits bas. */
    static int stableSeed(Bourg b, int id) {
        int base = Math.max(0, b.seedBase);
        // Example: salt 0x1234, seedBase 10 and id 5 give 0x1234000F. A salt of 0x8000 or more
        // gives a negative int, and base + id wraps at 65536.
        return ((salt(b) & 0xFFFF) << 16) | ((base + id) & 0xFFFF);
    }

    /** Plus petit index libre du team. */
    static int allocIndex(Bourg b) {
        java.util.BitSet set = INDEXES.computeIfAbsent(indexKey(b), k -> new java.util.BitSet());
        int i = set.nextClearBit(0);
        if (i > 0xFFFF) i = 0xFFFF; // plafond des 16 bits de la graine : au-dela, l'index le plus haut est partage
        set.set(i);
        return i;
    }

    static void freeIndex(Bourg b, int index) {
        java.util.BitSet set = INDEXES.get(indexKey(b));
        if (set == null) return;
        set.clear(index);
        // An empty set is removed so the map does not keep keys for bourgs with no children.
        if (set.isEmpty()) INDEXES.remove(indexKey(b));
    }
}
