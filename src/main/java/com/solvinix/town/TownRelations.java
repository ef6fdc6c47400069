/*
 * Tracks friendship points between the founders of player-owned Bourgs and the delegation
 * invitations those friendships unlock, all kept in static maps while a single daemon thread only
 * writes serialized snapshots to disk. Points arrive through grant() from timed visits sampled in
 * second(), gifts, letters, delegations and fair-play jousts, with most sources capped per pair
 * and per day; crossing a threshold in TIERS fires a toast and, at the top tier, a badge. Once per
 * day decay() lowers idle pairs one tier, and each pass prunes expired invitations. Player actions
 * arrive as packets or chat commands and go through invite() and answer(), which limit pending
 * invitations per Bourg and per owner pair and reply with BourgRelationsPacket and
 * BourgInvitePacket updates. init() clears state and loads bourg_amities.json; every change sets
 * dirty, so second() or stop() serializes a snapshot for the IO thread.
 */
package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.network.town.BourgInvitePacket;
import com.solvinix.network.town.BourgRelationActionPacket;
import com.solvinix.network.town.BourgRelationsPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TownRelations {

    private TownRelations() {}

    /**
     * Point thresholds for tiers 1 to 5; tierOf counts how many are reached, so 75 points meets
     * 10, 30 and 70 and gives tier 3.
     */
    static final int[] TIERS = {10, 30, 70, 140, 250};
    /**
     * Indexed by tier 0 to 5, one entry longer than TIERS because tier 0 has no threshold; tierUp
     * and describe index it directly with tierOf results.
     */
    static final String[] TIER_NAMES = {"Inconnus", "Connaissances", "Bons voisins",
            "Amis", "Grands amis", "Cites soeurs"};
    /**
     * Minimum tier for invite() and for the can flag in sendRelations; tierUp also uses it to pick
     * the toast hint.
     */
    static final int DELEGATION_TIER = 3;

    /**
     * Size bounds: reaching MAX_RELS evicts one relation, MAX_INVITES refuses new invitations and
     * milestones, MAX_SEEN drops the first-inserted player.
     */
    private static final int MAX_RELS = 4096;
    private static final int MAX_INVITES = 256;
    private static final int MAX_SEEN = 4096;
    /**
     * Upper clamp on points in grant, staffSet and load.
     */
    private static final int POINTS_MAX = 9999;

    // ---- Sources de points ----
    private static final byte SRC_VISIT = 0, SRC_GIFT = 1, SRC_LETTER = 2, SRC_DELEGATION = 3, SRC_FAIRPLAY = 4;
    /**
     * Points per source; a letter carried by someone other than the two owners is worth
     * LETTER_THIRD_PTS instead of LETTER_PTS.
     */
    private static final int VISIT_PTS = 3;
    private static final int GIFT_PTS = 2;
    private static final int LETTER_PTS = 2;
    private static final int LETTER_THIRD_PTS = 1;
    private static final int DELEGATION_PTS = 5;
    /** Une visite = 3 minutes de presence en mouvement (en ticks). */
    private static final int VISIT_TICKS = 600 * 6;
    /** Echantillonnage de la presence : une verification toutes les 5 s. */
    private static final int VISIT_SAMPLE = 100;
    static final long DAY_MS = 86_400_000L;
    /**
     * Inactivity needed before decay() lowers a pair, and also the minimum gap between two decay
     * steps of the same pair.
     */
    private static final long DECAY_MS = 30 * DAY_MS;
    /**
     * Applies both to delegations between two owners (cooldownUntil) and to delegation points
     * (onDelegation).
     */
    static final long PAIR_COOLDOWN_MS = 7 * DAY_MS;
    /**
     * Per-Bourg cooldown after any delegation it took part in, tracked in BOURG_DELEG.
     */
    static final long BOURG_COOLDOWN_MS = 3 * DAY_MS;
    /**
     * Lifetime of a pending or postponed invitation; accepting resets expiry to ACCEPTED_MS from
     * the answer, and milestones also get ACCEPTED_MS.
     */
    static final long INVITE_MS = DAY_MS;
    static final long ACCEPTED_MS = 3 * DAY_MS;
    /** Fenetre pendant laquelle on rafraichit un registre ouvert live. */
    private static final long OPEN_WINDOW_MS = 10 * 60_000L;
    /**
     * Compared with the now argument of second(), not with wall-clock milliseconds.
     */
    private static final long SAVE_EVERY = 900L;

    /**
     * Written into the saved file by serialize().
     */
    private static final int VERSION = 1;

    // ---- Invitations ----
    static final byte PENDING = 0, LATER = 1, ACCEPTED = 2;

    /**
     * Pretty printing only affects the saved file layout; loading goes through JsonParser.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One thread, so writes run in submission order and never overlap; being a daemon it does not
     * hold the JVM open, while stop() blocks on it for the final save.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Ranks-BourgAmities-IO");
                t.setDaemon(true);
                return t;
            });

    /**
     * Friendship state for one unordered pair of owners, stored once in RELS under key(a, b).
     */
    static final class Rel {
        UUID a, b;                       // canoniques : a.compareTo(b) < 0
        /**
         * Kept between 0 and POINTS_MAX; the tier is not stored but always derived from this
         * through tierOf.
         */
        int points;
        boolean floor1;                  // plancher au palier 1
        long lastPointMs;                // dernier gain de points
        long lastDecayMs;                // derniere decroissance (ou creation)
        long lastDelegMs;                // derniere delegation entre les deux
        long lastDelegPtsMs;            // derniere delegation creditee en points (1/semaine/paire)
        long createdMs;
        /** Caps anti-farm du JOUR : [visite de a, don de a, visite de b, don de b,
         *  lettres (les deux sens confondus, 2/j), fair-play (1/j)]. Remis a zero au
         *  changement de jour (epoch-day). */
        final byte[] caps = new byte[6];
        /**
         * -1 never matches an epoch day, so the first grant clears the caps before counting.
         */
        long capDay = -1L;
    }

    /** Une invitation de delegation entre deux villages. Les jalons portent
     *  {@code milestone = true} et ne bloquent aucune autre invitation. */
    static final class Invite {
        /**
         * Taken from nextInvite; load raises nextInvite above every stored id.
         */
        long id;
        /**
         * Bourg ids, resolved through BourgRegistry at each use, so a removed Bourg resolves to
         * null.
         */
        int from, to;
        /**
         * PENDING until answered, LATER after a postponement (still answerable), ACCEPTED after
         * acceptance; milestones start ACCEPTED.
         */
        byte state = PENDING;
        /**
         * expireInvites deletes the invitation on the first pass at or after expiresMs.
         */
        long createdMs, expiresMs;
        boolean milestone;
        /**
         * Only addMilestone sets it, and it is saved only when non-empty.
         */
        String reason = "";
        /** Instant du dernier rappel ; jamais persiste. */
        transient long promptedMs;
    }

    /** Marche continue d'un joueur sur le Bourg cible. */
    private static final class Walk {
        /**
         * -1 while the player stands in no visitable zone.
         */
        int zone = -1;
        /**
         * Moving time in ticks, VISIT_SAMPLE per sample that showed at least one block of
         * movement.
         */
        int ticks;
        /**
         * Position at the previous sample, used to measure horizontal movement.
         */
        double x, z;
        /**
         * Set once the visit is granted, so one stay in a zone gives at most one grant.
         */
        boolean done;
    }

    /**
     * Keyed by key(); insertion order decides evict ties, describe order and save order.
     */
    private static final Map<String, Rel> RELS = new LinkedHashMap<>();
    /**
     * Holds both real invitations and milestones; entries are found only by linear scans.
     */
    private static final List<Invite> INVITES = new ArrayList<>();
    /** Derniere delegation de chaque Bourg (cooldown de 3 jours). */
    private static final Map<Integer, Long> BOURG_DELEG = new HashMap<>();
    /** Derniere connexion connue par joueur (decroissance par inactivite, MIN avec createdMs). */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /** Jalons reseau de chaque Bourg : [lettres, flags]. */
    private static final Map<Integer, int[]> MILESTONES = new HashMap<>();
    /**
     * Current walk per online player; removed on logout and when the player is ignored, spectating
     * or owns no Bourg.
     */
    private static final Map<UUID, Walk> WALKS = new HashMap<>();
    /** Registre ouvert par joueur : bourgId ciblé + instant (pour rafraichir live). */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();

    /**
     * Restarts at 1 in clearAll and is raised while loading.
     */
    private static long nextInvite = 1;
    /**
     * Epoch day of the last decay run; -1 makes the first enabled second() after init run decay at
     * once.
     */
    private static long lastDay = -1;
    /**
     * Counts enabled second() calls to space visits (every 5th) and the SEEN refresh (every
     * 300th); clearAll does not reset it.
     */
    private static int pass = 0;
    /**
     * Set by init and cleared by stop; saves are skipped while null.
     */
    private static Path file;
    /**
     * Set by every change to saved state and cleared by saveAsync when it takes a snapshot.
     */
    private static boolean dirty;
    /**
     * Volatile because writeNow reads and clears it on the IO thread while load sets it on the
     * calling thread.
     */
    private static volatile boolean loadFailed;
    /**
     * Value of second()'s now at the last scheduled save.
     */
    private static long lastSave;

    // ---- Garde-fous ----

    static boolean enabled() {
        // A missing config counts as disabled, so nothing earns points before the config exists.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownLifeFriendships();
    }

    static boolean delegationsOn() {
        RanksConfig cfg = Ranks.getConfig();
        // Delegations also need friendships enabled.
        return enabled() && cfg.isTownLifeDelegations();
    }

    /** Proprietaire (joueur) d'un Bourg joueur ; null pour un Bourg .staff. */
    static UUID owner(Bourg b) {
        // Staff Bourgs get no owner here, which shuts them out of every path below that requires
        // two owners.
        return b == null || b.staff ? null : b.founder;
    }

    /** Cle canonique d'une paire : ("small-uuid|large-uuid"). */
    private static String key(UUID x, UUID y) {
        // Smaller UUID first, so key(x, y) and key(y, x) produce the same string.
        return x.compareTo(y) < 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * Counting reached thresholds works because TIERS is ascending: 9 points gives 0, and 250 or
     * more gives 5.
     */
    static int tierOf(int points) {
        int t = 0;
        for (int need : TIERS) if (points >= need) t++;
        return t;
    }

    /**
     * Lowest point count of a tier: threshold(2) is TIERS[1] = 30; tiers above 5 are clamped, so
     * threshold(6) is 250.
     */
    private static int threshold(int tier) {
        return tier <= 0 ? 0 : TIERS[Math.min(5, tier) - 1];
    }

    static Rel rel(UUID x, UUID y) {
        // No relation exists with oneself or with a missing owner, so callers get null and tier 0.
        if (x == null || y == null || x.equals(y)) return null;
        return RELS.get(key(x, y));
    }

    static int tier(UUID x, UUID y) {
        Rel r = rel(x, y);
        return r == null ? 0 : tierOf(r.points);
    }

    /**
     * Returns the existing relation or inserts one in canonical order; lastDecayMs starts at
     * creation so decay timing never starts from zero.
     */
    private static Rel relOrCreate(UUID x, UUID y, long nowMs) {
        String k = key(x, y);
        Rel r = RELS.get(k);
        if (r != null) return r;
        // Evicting before the put keeps RELS at or below MAX_RELS afterwards.
        if (RELS.size() >= MAX_RELS) evict();
        r = new Rel();
        boolean xFirst = x.compareTo(y) < 0;
        r.a = xFirst ? x : y;
        r.b = xFirst ? y : x;
        r.createdMs = nowMs;
        r.lastDecayMs = nowMs;
        RELS.put(k, r);
        return r;
    }

    /** Plafond atteint : on libere la relation la plus pauvre, la plus ancienne. */
    private static void evict() {
        // Linear scan for the fewest points, ties going to the oldest lastPointMs; strict
        // comparisons keep the first such entry in insertion order.
        String worst = null;
        Rel w = null;
        for (Map.Entry<String, Rel> e : RELS.entrySet()) {
            Rel r = e.getValue();
            if (w == null || r.points < w.points
                    || (r.points == w.points && r.lastPointMs < w.lastPointMs)) {
                w = r;
                worst = e.getKey();
            }
        }
        if (worst != null) RELS.remove(worst);
    }

    // ---- Persistance ----

    static void init(MinecraftServer server) {
        // Clearing first drops anything left from a previous world before this one loads.
        clearAll();
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            // A failure here is only logged; later reads and writes of the file then log their own
            // errors.
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e);
        }
        // Set before load(), which reads it.
        file = base.resolve("bourg_amities.json");
        load();
    }

    static void stop() {
        // Copied into a local so the queued lambda keeps a path after file is cleared below.
        Path f = file;
        // A failed load forces a write even without changes, so writeNow moves the unreadable file
        // aside as .bad.
        if (f != null && (dirty || loadFailed)) {
            String json = serialize();
            try {
                // get() waits for this write and any queued before it, since the executor has a
                // single thread.
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[bourg] final save of bourg_amities.json failed", e);
            }
        }
        clearAll();
        file = null;
    }

    /**
     * pass, lastSave and loadFailed survive this reset.
     */
    private static void clearAll() {
        RELS.clear();
        INVITES.clear();
        BOURG_DELEG.clear();
        SEEN.clear();
        MILESTONES.clear();
        WALKS.clear();
        OPEN.clear();
        nextInvite = 1;
        lastDay = -1;
        dirty = false;
    }

    // ---- Connexions ----

    static void onLogin(ServerPlayer p) {
        // Login time is recorded even with delegations off, because decay reads SEEN.
        seen(p.getUUID(), System.currentTimeMillis());
        if (!delegationsOn()) return;
        // Re-prompts every unanswered non-milestone invitation whose target Bourg this player
        // founded, postponed ones included.
        for (Invite in : INVITES) {
            if (in.state == ACCEPTED || in.milestone) continue;
            Bourg to = bourg(in.to);
            if (to != null && p.getUUID().equals(to.founder)) prompt(p, in);
        }
    }

    static void onLogout(UUID u) {
        // Dropping the walk and open-register entries makes a reconnect start a fresh visit count
        // and stops live refreshes to an absent player.
        seen(u, System.currentTimeMillis());
        WALKS.remove(u);
        OPEN.remove(u);
    }

    private static void seen(UUID u, long ms) {
        if (u == null) return;
        // Only a new player triggers eviction; re-putting an existing key keeps its place in the
        // LinkedHashMap's insertion order, so the first key is the first-inserted, not the least
        // recently seen.
        if (!SEEN.containsKey(u) && SEEN.size() >= MAX_SEEN) {
            SEEN.remove(SEEN.keySet().iterator().next());     // eviction la plus ancienne
        }
        SEEN.put(u, ms);
        dirty = true;
    }

    // ---- Cycle de vie Bourg ----

    static void onBourgRemoved(Bourg b) {
        // Target clients lose their invitation card before the invitations go; accepted
        // invitations and milestones are removed without that step.
        for (Invite in : INVITES) {
            if (in.from == b.id || in.to == b.id) {
                if (in.state != ACCEPTED && !in.milestone) clearCard(in);
            }
        }
        // Every invitation touching the Bourg goes, in either direction and any state; relations
        // stay, since they belong to owners rather than Bourgs.
        INVITES.removeIf(in -> in.from == b.id || in.to == b.id);
        BOURG_DELEG.remove(b.id);
        MILESTONES.remove(b.id);
        dirty = true;
    }

    // ---- Tick : une passe / seconde ----

    static void second(long now) {
        // Wall-clock milliseconds drive game rules, while now only paces saving.
        long ms = System.currentTimeMillis();
        if (enabled()) {
            // visits() adds VISIT_SAMPLE ticks per call, which matches this five-pass spacing.
            if (++pass % 5 == 0) visits(ms);                 // 1 passe toutes les 5 s
            // Keeps SEEN current during long sessions, so a player online for days is not treated
            // as inactive by decay.
            if (pass % 300 == 0) {                           // toutes les 5 min : connus en vie
                MinecraftServer server = TownService.server();
                if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers())
                    seen(p.getUUID(), ms);
            }
            // Uses the system default time zone, so decay and cap resets follow local midnight.
            long day = java.time.LocalDate.now().toEpochDay();
            if (day != lastDay) {                            // decroissance au changement de jour
                lastDay = day;
                decay(ms);
            }
            // Runs every enabled pass, so expired invitations vanish within about a second.
            expireInvites(ms);
        }
        // Saves at most once per SAVE_EVERY of now, and now < lastSave treats a clock going
        // backwards as due; this runs even with the feature disabled, so pending changes still
        // reach disk.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    /**
     * Null when the registry is not ready or the id is unknown.
     */
    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    /** Index construit a la demande (la liste des Bourgs bouge peu). */
    private static Map<UUID, List<Bourg>> byOwner() {
        // Rebuilt on every call from the registry; staff Bourgs are left out through owner().
        Map<UUID, List<Bourg>> out = new HashMap<>();
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return out;
        for (Bourg b : reg.all()) {
            UUID o = owner(b);
            if (o != null) out.computeIfAbsent(o, k -> new ArrayList<>(2)).add(b);
        }
        return out;
    }

    /**
     * A visit needs VISIT_TICKS / VISIT_SAMPLE = 36 samples with movement in the same zone, at
     * five seconds each at least three minutes.
     */
    private static void visits(long ms) {
        MinecraftServer server = TownService.server();
        BourgRegistry reg = BourgRegistry.get();
        if (server == null || reg == null) return;
        Map<UUID, List<Bourg>> owners = null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (TownService.ignored(p) || p.isSpectator()) {
                WALKS.remove(p.getUUID());                   // la marche repart de zero
                continue;
            }
            // Built lazily, once per pass and only when an eligible player appears.
            if (owners == null) owners = byOwner();
            List<Bourg> mine = owners.get(p.getUUID());
            // Only founders of player Bourgs earn visit points, since the grant goes from them to
            // the visited owner.
            if (mine == null) {
                WALKS.remove(p.getUUID());
                continue;
            }
            // Zone courante du joueur : le premier Bourg couvrant sa position dont il n'est pas le proprietaire.
            String dim = p.serverLevel().dimension().location().toString();
            Bourg zone = null;
            for (Bourg b : reg.all()) {
                if (!b.dim.equals(dim)) continue;
                if (owner(b) == null || p.getUUID().equals(b.founder)) continue; // zone d'un proprio
                if (b.dist2(p.getX(), p.getZ()) > (double) b.radius * b.radius) continue;
                boolean teammate = false;
                // Sharing a non-null team with any of the player's own Bourgs marks the zone as an
                // ally's.
                if (b.team != null) for (Bourg m : mine) if (b.team.equals(m.team)) {
                    teammate = true;
                    break;
                }
                if (!teammate) zone = b;                     // mon alliance : pas une visite
                // The loop stops at the first covering Bourg even when it is an ally, so an ally's
                // zone overlapping another Bourg hides that one.
                break;
            }
            // Created even when no zone applies so the reset below has a walk to write to.
            Walk w = WALKS.computeIfAbsent(p.getUUID(), k -> new Walk());
            if (zone == null) {
                w.zone = -1;
                w.ticks = 0;
                w.done = false;
                continue;
            }
            if (w.zone != zone.id) {                         // arrivee sur une autre zone : repart a zero
                w.zone = zone.id;
                w.ticks = 0;
                w.done = false;
                w.x = p.getX();
                w.z = p.getZ();
                // The first sample in a new zone only records the position, so it never counts as
                // movement.
                continue;
            }
            // Meme zone : seuls les echantillons ou le joueur s'est deplace d'au moins un bloc comptent.
            double dx = p.getX() - w.x, dz = p.getZ() - w.z;
            // The position is stored before the done check so movement after the grant does not
            // build up a jump either.
            w.x = p.getX();
            w.z = p.getZ();
            // A squared distance under 1.0 means less than one block moved since the last sample,
            // so standing still earns nothing.
            if (w.done || dx * dx + dz * dz < 1.0) continue;
            w.ticks += VISIT_SAMPLE;
            if (w.ticks < VISIT_TICKS) continue;
            // done stays set until the player leaves this zone, so staying longer gives no second
            // grant; the daily visit cap in grant limits repeats as well.
            w.done = true;
            // Points go from the visitor to the zone owner; grant applies the household rule and
            // the per-direction visit cap.
            grant(p.getUUID(), owner(zone), SRC_VISIT, VISIT_PTS, ms,
                    "visite de « " + zone.name + " »");
        }
        // Hygiene : chaque deconnexion passe par onLogout, la borne reste de toute facon.
        if (WALKS.size() > 4096) WALKS.clear();
    }

    /**
     * Runs once per epoch day and lowers each idle pair by at most one tier.
     */
    private static void decay(long ms) {
        for (Rel r : RELS.values()) {
            int t = tierOf(r.points);
            // Tier 0 pairs have nothing to lose.
            if (t <= 0) continue;
            // A player missing from SEEN counts as last seen when the relation was created.
            long seenA = SEEN.getOrDefault(r.a, r.createdMs);
            long seenB = SEEN.getOrDefault(r.b, r.createdMs);
            // min picks the earlier last-seen time, so the pair qualifies once either player has
            // been away DECAY_MS.
            long inactiveSince = Math.min(seenA, seenB);
            if (ms - inactiveSince < DECAY_MS) continue;     // l'un des deux est encore la
            // The step waits DECAY_MS after the latest of last decay, start of inactivity and last
            // point gain; example: decay 40 days ago, inactive 35, points 20 days ago gives from =
            // 20 days ago, so nothing happens.
            long from = Math.max(r.lastDecayMs, Math.max(inactiveSince, r.lastPointMs));
            if (ms - from < DECAY_MS) continue;              // un pas max par mois d'inactivite
            int to = t - 1;
            // floor1 keeps a pair that once reached tier 1 from decaying below it.
            if (r.floor1 && to < 1) to = 1;
            if (to == t) continue;
            // Points fall to the bottom of the lower tier: 90 points (tier 3) become threshold(2)
            // = 30.
            r.points = threshold(to);
            // The next step then waits another DECAY_MS from now.
            r.lastDecayMs = ms;
            dirty = true;
            Ranks.LOGGER.info("[bourg] friendship {} / {} declined to tier {} (inactivity)",
                    r.a, r.b, to);
        }
    }

    private static void expireInvites(long ms) {
        // All kinds expire alike, pending, postponed, accepted and milestones, without clearing
        // any client card.
        if (INVITES.removeIf(in -> ms >= in.expiresMs)) dirty = true;
    }

    // ---- Points ----

    static void onGift(Bourg b, ServerPlayer giver) {
        // Points go from the giver to the owner of the Bourg whose resident received the gift.
        if (!enabled() || giver == null) return;
        UUID to = owner(b);
        // A giver who owns this very Bourg gets nothing, since grant rejects equal from and to.
        if (to == null || !ownsBourg(giver.getUUID())) return;   // le donneur doit posseder un Bourg
        grant(giver.getUUID(), to, SRC_GIFT, GIFT_PTS, System.currentTimeMillis(),
                "don a un habitant de « " + b.name + " »");
    }

    /**
     * The recipient's letter milestone is counted before the enabled check, so it grows even with
     * friendships off.
     */
    static void onLetter(Bourg a, Bourg b, ServerPlayer carrier) {
        // Jalon reseau "lettres recues" du Bourg destinataire (Bourgs .staff exclus).
        if (b != null && !b.staff) {
            int[] m = MILESTONES.computeIfAbsent(b.id, k -> new int[2]);
            // Clamped at one million so the int cannot overflow.
            m[0] = Math.min(1_000_000, m[0] + 1);
            dirty = true;
        }
        // Points need both Bourgs, a carrier and two different owners.
        if (!enabled() || a == null || b == null || carrier == null) return;
        UUID oa = owner(a), ob = owner(b);
        if (oa == null || ob == null || oa.equals(ob)) return;
        long ms = System.currentTimeMillis();
        UUID c = carrier.getUUID();
        // Both delivery kinds share the pair's letter cap of two per day in grant.
        if (c.equals(oa) || c.equals(ob)) {
            // Lettre remise par l'un des deux proprietaires : le porteur donne les points a l'autre.
            grant(c, c.equals(oa) ? ob : oa, SRC_LETTER, LETTER_PTS, ms, "lettre remise");
        } else if (tier(oa, ob) < 2) {
            // Lettre portee par un tiers : ne compte que sous le palier 2.
            grant(oa, ob, SRC_LETTER, LETTER_THIRD_PTS, ms, "lettre portee par un voyageur");
        }
    }

    /**
     * Delegation points bypass grant's daily caps, so the weekly check on lastDelegPtsMs limits
     * them instead.
     */
    static void onDelegation(Bourg a, Bourg b) {
        if (!enabled()) return;
        UUID oa = owner(a), ob = owner(b);
        if (oa == null || ob == null || oa.equals(ob)) return;
        long ms = System.currentTimeMillis();
        // Le cooldown hebdo s'applique aussi aux POINTS (pas juste au cooldown delegation).
        Rel r = rel(oa, ob);
        // Zero means never credited, so the first delegation of a pair always passes.
        if (r != null && r.lastDelegPtsMs > 0 && ms - r.lastDelegPtsMs < PAIR_COOLDOWN_MS) return;
        grant(oa, ob, SRC_DELEGATION, DELEGATION_PTS, ms, "delegation recue");
        // Read again because grant may have created the relation; if grant stopped early for a
        // household there may be none.
        Rel after = rel(oa, ob);
        if (after != null) after.lastDelegPtsMs = ms;
    }

    /**
     * One point, capped at one per pair per day inside grant.
     */
    static void onReconciliation(Bourg a, Bourg b) {
        if (!enabled()) return;
        UUID oa = owner(a), ob = owner(b);
        if (oa == null || ob == null || oa.equals(ob)) return;
        grant(oa, ob, SRC_FAIRPLAY, 1, System.currentTimeMillis(), "joute fair-play");
    }

    /** Jumelage : l'amitie est portee au moins a « Bons voisins » (points au minimum du palier 2). */
    static void onTwinned(Bourg a, Bourg b) {
        if (!enabled()) return;
        UUID oa = owner(a), ob = owner(b);
        if (oa == null || ob == null || oa.equals(ob)) return;
        // Maison commune : pas d'amitie entre deux bourgs d'un meme foyer.
        if (TownLetters.household(oa, ob)) return;
        long ms = System.currentTimeMillis();
        // Unlike grant, no daily cap is consulted; twinning sets points directly.
        Rel r = relOrCreate(oa, ob, ms);
        int need = threshold(2);
        if (r.points >= need) return;                        // deja Bons voisins : rien a faire
        int before = tierOf(r.points);
        r.points = need;
        r.lastPointMs = ms;
        r.floor1 = true;
        dirty = true;
        Ranks.LOGGER.debug("[bourg] friendship {} / {} raised to Bons voisins (twinning)", oa, ob);
        // Points were below 30 and now equal it, so the tier always rises to 2 here and the toast
        // fires.
        if (tierOf(r.points) > before) tierUp(r, tierOf(r.points));
        refreshOpen(r.a);
        refreshOpen(r.b);
    }

    /**
     * Linear scan of the registry; staff Bourgs do not count.
     */
    private static boolean ownsBourg(UUID u) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || u == null) return false;
        for (Bourg b : reg.all()) if (!b.staff && u.equals(b.founder)) return true;
        return false;
    }

    /**
     * Rejects self and non-positive grants, applies per-day caps by source and direction, clamps
     * the total, then announces any tier rise and refreshes open registers.
     */
    private static void grant(UUID from, UUID to, byte src, int pts, long ms, String why) {
        if (from == null || to == null || from.equals(to) || pts <= 0) return;
        // Maison commune : deux bourgs d'un meme foyer ne gagnent pas de points entre eux.
        if (TownLetters.household(from, to)) return;
        // The relation is created even when the cap check below then refuses the points.
        Rel r = relOrCreate(from, to, ms);
        // Caps reset whenever the epoch day differs from capDay.
        long day = java.time.LocalDate.now().toEpochDay();
        if (r.capDay != day) {
            r.capDay = day;
            java.util.Arrays.fill(r.caps, (byte) 0);
        }
        // from as canonical a uses cap slots 0 and 1, otherwise 2 and 3, so each direction has its
        // own visit and gift cap.
        int dir = from.equals(r.a) ? 0 : 1;   // sens : from est le « a » canonique ?
        switch (src) {
            case SRC_VISIT -> {
                int i = dir * 2;
                if (r.caps[i] >= 1) return;
                r.caps[i]++;
            }
            case SRC_GIFT -> {
                int i = dir * 2 + 1;
                if (r.caps[i] >= 1) return;
                r.caps[i]++;
            }
            case SRC_LETTER -> {
                if (r.caps[4] >= 2) return;
                r.caps[4]++;
            }
            case SRC_FAIRPLAY -> {
                if (r.caps[5] >= 1) return;
                r.caps[5]++;
            }
            // Delegation points carry no daily cap here; onDelegation limits them weekly.
            default -> {}
        }
        int before = tierOf(r.points);
        // Example: 28 points plus a 3-point visit gives 31, moving from tier 1 to tier 2, so
        // tierUp runs with 2.
        r.points = Math.min(POINTS_MAX, r.points + pts);
        r.lastPointMs = ms;
        int after = tierOf(r.points);
        // Once tier 1 is reached the floor sticks even if points fall later.
        if (after >= 1) r.floor1 = true;
        dirty = true;
        Ranks.LOGGER.debug("[bourg] friendship {} -> {} +{} ({}): {} pts",
                from, to, pts, why, r.points);
        if (after > before) tierUp(r, after);
        // Both owners' open registers refresh, whichever Bourg they are viewing.
        refreshOpen(r.a);
        refreshOpen(r.b);
    }

    /** Un palier vient d'etre franchi : toast des deux cotes, badge au 5/5. */
    private static void tierUp(Rel r, int tier) {
        // Without a server nothing is sent and no badge is awarded.
        MinecraftServer server = TownService.server();
        if (server == null) return;
        // The other side is named after its first Bourg in registry order, or ? if it owns none.
        Map<UUID, List<Bourg>> owners = byOwner();
        int col = 0xE86A8A;
        for (int side = 0; side < 2; side++) {
            UUID me = side == 0 ? r.a : r.b, other = side == 0 ? r.b : r.a;
            List<Bourg> theirs = owners.get(other);
            String name = theirs == null || theirs.isEmpty() ? "?" : theirs.get(0).name;
            ServerPlayer p = server.getPlayerList().getPlayer(me);
            if (p != null) {
                RanksPopups.toast(p, RanksPopups.glyphIcon("\u2665", col),
                        Component.literal("Amitie avec « " + name + " » : "
                                + TIER_NAMES[tier] + " (" + tier + "/5)"),
                        Component.literal(tier >= DELEGATION_TIER
                                        ? "Tu peux inviter sa delegation (registre, onglet Relations)"
                                        : "Visites, dons et lettres la font grandir")
                                .withStyle(ChatFormatting.GRAY),
                        col);
            }
            // At tier 5 each side gets the badge, online or not, unless its data already holds it;
            // missing data does not block the award.
            if (tier >= 5) {
                RanksDatabase db = Ranks.getDatabase();
                PlayerRankData d = db != null ? db.get(me) : null;
                if (d == null || d.getEventBadges().getOrDefault("cites_soeurs", 0) <= 0) {
                    EventReward rw = new EventReward();
                    rw.badge = "cites_soeurs";
                    EventRewards.grant(server, me, rw, "Amitie 5/5 avec « " + name + " »");
                }
            }
        }
    }

    // ---- Paires de Bourgs : cooldown & invitations ----

    static long bourgDelegAt(int id) {
        // 0 for a Bourg never involved in a delegation, whose cooldown is therefore long past.
        return BOURG_DELEG.getOrDefault(id, 0L);
    }

    /** Prochain instant autorise pour une delegation entre ces deux Bourgs (0 si libre). */
    static long cooldownUntil(Bourg mine, Bourg other) {
        // Example: Bourg A delegated at T and B never gives until = T + 3 days; if the pair met at
        // T - 2 days, the pair limit T + 5 days wins.
        long until = Math.max(bourgDelegAt(mine.id), bourgDelegAt(other.id)) + BOURG_COOLDOWN_MS;
        Rel r = rel(owner(mine), owner(other));
        if (r != null && r.lastDelegMs > 0) until = Math.max(until, r.lastDelegMs + PAIR_COOLDOWN_MS);
        // 0 means allowed now; otherwise the caller gets the instant it becomes allowed.
        return until <= System.currentTimeMillis() ? 0 : until;
    }

    /** Une invitation de delegation (2 Bourgs ou 2 proprietaires) est deja en vol ? */
    private static boolean busy(Bourg a, Bourg b) {
        // Every non-milestone invitation counts, accepted ones included, until it expires.
        UUID oa = owner(a), ob = owner(b);
        for (Invite in : INVITES) {
            if (in.milestone) continue;
            // Either Bourg already involved in one counts as busy, whatever the other side is.
            if (in.from == a.id || in.to == a.id || in.from == b.id || in.to == b.id) return true;
            UUID f = owner(bourg(in.from)), t = owner(bourg(in.to));
            if (f == null || t == null) continue;
            // Invitations between any Bourgs of the same two owners also count, in either
            // direction.
            if ((f.equals(oa) && t.equals(ob)) || (f.equals(ob) && t.equals(oa))) return true;
        }
        return false;
    }

    /**
     * Matches either direction and any state, milestones included, and returns the first found.
     */
    static Invite inviteBetween(int x, int y) {
        for (Invite in : INVITES) {
            if (in.from == x && in.to == y || in.from == y && in.to == x) return in;
        }
        return null;
    }

    /**
     * Returns the live list; changes made through it do not set dirty.
     */
    static List<Invite> invites() {
        return INVITES;
    }

    // ---- API des delegations ----

    /** Enregistre une delegation : cooldowns des deux Bourgs et de la paire. */
    static void markDelegation(Bourg a, Bourg b, long ms) {
        // Null Bourgs are accepted; only the present side gets a cooldown.
        if (a != null) BOURG_DELEG.put(a.id, ms);
        if (b != null) BOURG_DELEG.put(b.id, ms);
        Rel r = rel(owner(a), owner(b));
        if (r != null) r.lastDelegMs = ms;
        // Past 4096 entries the whole map is emptied, which also lifts every Bourg cooldown.
        if (BOURG_DELEG.size() > 4096) BOURG_DELEG.clear();
        dirty = true;
        // A staff Bourg's owner is null, which refreshOpen ignores.
        if (a != null) refreshOpen(owner(a));
        if (b != null) refreshOpen(owner(b));
    }

    /**
     * dirty is set only when something was removed.
     */
    static void removeInvite(Invite in) {
        if (INVITES.remove(in)) dirty = true;
    }

    /**
     * Milestones are dropped without notice when the invitation list is full.
     */
    static void addMilestone(Bourg from, Bourg to, String reason, long ms) {
        if (INVITES.size() >= MAX_INVITES) return;
        Invite in = new Invite();
        in.id = nextInvite++;
        in.from = from.id;
        in.to = to.id;
        in.state = ACCEPTED;                 // jalon : deja accepte, aucune contrainte
        in.milestone = true;
        in.reason = reason;
        in.createdMs = ms;
        // They expire ACCEPTED_MS later, like any accepted invitation.
        in.expiresMs = ms + ACCEPTED_MS;
        INVITES.add(in);
        dirty = true;
    }

    /**
     * Returns the stored array, creating a zeroed one if absent; changes made to it are saved only
     * by a save that some dirty flag triggers, which markDirty provides.
     */
    static int[] milestones(Bourg b) {
        return MILESTONES.computeIfAbsent(b.id, k -> new int[2]);
    }

    static void markDirty() {
        dirty = true;
    }

    // ---- Reseau : actions joueur ----

    public static void handleAction(ServerPlayer p, BourgRelationActionPacket msg) {
        // The sender's Bourg comes from the packet; rights are checked per action below.
        if (p == null || msg == null) return;
        long now = TownService.now();
        Bourg mine = bourg(msg.myBourgId());
        if (mine == null) return;
        // Trop d'actions rapprochees : on ne traite pas, on resynchronise le client.
        if (!TownRequests.cooldown(TownRequests.LAST_GIVE, p, now)) {
            // A refused action changes nothing but resends state so the client's view is redrawn
            // from the server.
            resync(p, mine, msg);
            return;
        }
        // 0 invite, 1 accept, 2 postpone, 3 toggle whether the Bourg takes travellers and mail;
        // other codes are ignored.
        switch (msg.action()) {
            case 0 -> invite(p, mine, bourg(msg.otherBourgId()));
            case 1 -> answer(p, mine, msg.otherBourgId(), true);
            case 2 -> answer(p, mine, msg.otherBourgId(), false);
            case 3 -> toggleOpen(p, mine);
            default -> {}
        }
    }

    /** Derniere resynchronisation par joueur. */
    private static final Map<UUID, Long> LAST_RESYNC = new HashMap<>();

    /** Action hors quota : on ne traite rien, on renvoie l'etat courant. Pour une reponse a
     *  une invitation, la carte est renvoyee intacte a son destinataire. */
    private static void resync(ServerPlayer p, Bourg mine, BourgRelationActionPacket msg) {
        // Au plus une resynchronisation par seconde et par joueur.
        long nowMs = System.currentTimeMillis();
        Long last = LAST_RESYNC.get(p.getUUID());
        if (last != null && nowMs - last < 1_000L) return;
        // Emptied wholesale past 1024 players to keep it bounded.
        if (LAST_RESYNC.size() > 1024) LAST_RESYNC.clear();
        LAST_RESYNC.put(p.getUUID(), nowMs);
        byte a = msg.action();
        // For answers only the invitation card is resent, to the target's founder, while the
        // invitation is still unanswered.
        if (a == 1 || a == 2) {
            for (Invite in : INVITES) {
                if (in.to == mine.id && in.from == msg.otherBourgId() && in.state != ACCEPTED
                        && p.getUUID().equals(mine.founder)) {
                    Bourg from = bourg(in.from);
                    if (from != null) {
                        PacketDistributor.sendToPlayer(p, new BourgInvitePacket(
                                from.id, mine.id, from.name,
                                from.founderName == null ? "" : from.founderName, mine.name,
                                (byte) tier(owner(from), owner(mine)), in.expiresMs));
                    }
                    return;
                }
            }
            return;                                       // invitation disparue : rien a refaire
        }
        // Other actions resend the relations tab to editors or the founder.
        if (TownService.canEdit(p, mine) || p.getUUID().equals(mine.founder)) {
            sendRelations(p, mine);
        }
    }

    /** Vide la carte d'invitation chez le destinataire s'il est connecte. */
    private static void clearCard(Invite in) {
        // An empty packet with blank names, tier 0 and expiry 0 tells the client to drop the card.
        MinecraftServer server = TownService.server();
        Bourg to = bourg(in.to);
        if (server == null || to == null || to.founder == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(to.founder);
        if (p != null) PacketDistributor.sendToPlayer(p,
                new BourgInvitePacket(in.from, in.to, "", "", "", (byte) 0, 0));
    }

    /**
     * Needs edit rights rather than founder status; the flag lives on the Bourg and is saved
     * through the registry.
     */
    private static void toggleOpen(ServerPlayer p, Bourg b) {
        if (!TownService.canEdit(p, b)) return;
        b.netOpen = !b.netOpen;
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        TownRequests.tell(p, b.netOpen
                ? "« " + b.name + " » accueille les voyageurs et le courrier."
                : "« " + b.name + " » n'accueille plus les voyageurs ni le courrier.",
                ChatFormatting.GRAY);
        sendRelations(p, b);
    }

    /**
     * Checks run in order: feature on, valid target, founder, distinct owners, same dimension,
     * tier, cooldown, existing invitation, busy pair, list size; each failure stops, with or
     * without a message.
     */
    private static void invite(ServerPlayer p, Bourg a, Bourg b) {
        if (!delegationsOn()) {
            TownRequests.tell(p, "Les delegations sont desactivees sur ce serveur.",
                    ChatFormatting.GRAY);
            return;
        }
        // Self-invites and senders from staff Bourgs stop silently.
        if (b == null || b.id == a.id || owner(a) == null) return;
        if (!p.getUUID().equals(a.founder)) {
            TownRequests.tell(p, "Seul le fondateur du village peut inviter une delegation.",
                    ChatFormatting.GRAY);
            return;
        }
        UUID ob = owner(b);
        if (ob == null || ob.equals(p.getUUID())) return;
        if (!a.dim.equals(b.dim)) {
            TownRequests.tell(p, "Une delegation ne voyage que dans la meme dimension.",
                    ChatFormatting.GRAY);
            return;
        }
        // The tier is between the sender and the target's owner, whichever of their Bourgs are
        // used.
        int t = tier(p.getUUID(), ob);
        if (t < DELEGATION_TIER) {
            TownRequests.tell(p, "Il faut l'amitie « Amis » (" + DELEGATION_TIER + "/5) pour"
                            + " envoyer une delegation (actuelle : " + t + "/5).",
                    ChatFormatting.GRAY);
            return;
        }
        long ms = System.currentTimeMillis();
        long cd = cooldownUntil(a, b);
        if (cd > 0) {
            // Remaining hours round down but show at least 1: 90 minutes left gives 1, and 30
            // minutes gives 0, raised to 1.
            long h = Math.max(1, (cd - ms) / 3_600_000L);
            TownRequests.tell(p, "Pas encore : une delegation par paire et par semaine, une par"
                            + " village tous les 3 jours (encore ~" + h + " h).",
                    ChatFormatting.GRAY);
            return;
        }
        // Also catches an accepted invitation or milestone between these two Bourgs.
        if (inviteBetween(a.id, b.id) != null) {
            TownRequests.tell(p, "Une invitation est deja en cours avec « " + b.name + " ».",
                    ChatFormatting.GRAY);
            return;
        }
        // Une seule invitation en cours par village et par paire de proprietaires.
        if (busy(a, b)) {
            // Reached when either Bourg or the owner pair has another invitation running.
            TownRequests.tell(p, "Une autre invitation de delegation est deja en cours pour"
                            + " l'un de ces villages (ou entre vous deux) : attends sa fin.",
                    ChatFormatting.GRAY);
            return;
        }
        // A full list drops the request with no message.
        if (INVITES.size() >= MAX_INVITES) return;
        Invite in = new Invite();
        in.id = nextInvite++;
        in.from = a.id;
        in.to = b.id;
        in.createdMs = ms;
        // The target has one day to answer; postponing keeps this deadline.
        in.expiresMs = ms + INVITE_MS;
        INVITES.add(in);
        dirty = true;
        TownRequests.tell(p, "Invitation envoyee a « " + b.name + " » (24 h pour repondre).",
                ChatFormatting.GREEN);
        MinecraftServer server = TownService.server();
        ServerPlayer to = server != null ? server.getPlayerList().getPlayer(ob) : null;
        // An offline target is prompted at next login by onLogin.
        if (to != null) prompt(to, in);
        sendRelations(p, a);
        Ranks.LOGGER.info("[bourg] delegation invitation #{} from bourg #{} to #{}",
                in.id, a.id, b.id);
    }

    /**
     * Only the founder of the target Bourg may answer.
     */
    private static void answer(ServerPlayer p, Bourg mine, int fromId, boolean accept) {
        if (!p.getUUID().equals(mine.founder)) return;
        Invite in = null;
        // Takes the first pending or postponed invitation from fromId to this Bourg.
        for (Invite x : INVITES) {
            if (x.to == mine.id && x.from == fromId && x.state != ACCEPTED) {
                in = x;
                break;
            }
        }
        // A missing invitation also clears the client's card, since that card is stale.
        if (in == null) {
            TownRequests.tell(p, "Cette invitation n'existe plus.", ChatFormatting.GRAY);
            PacketDistributor.sendToPlayer(p,
                    new BourgInvitePacket(fromId, mine.id, "", "", "", (byte) 0, 0));
            return;
        }
        // La decision est prise : la carte d'invitation s'efface.
        Bourg from = bourg(in.from);
        // The card is cleared before the state changes, for both answers.
        clearCard(in);
        String fromName = from != null ? from.name : "?";
        long ms = System.currentTimeMillis();
        if (!accept) {
            // LATER keeps expiresMs, so postponing does not extend the one-day deadline.
            in.state = LATER;
            dirty = true;
            TownRequests.tell(p, "Invitation de « " + fromName + " » gardee jusqu'a demain"
                            + " (rappel a ta prochaine connexion).",
                    ChatFormatting.GRAY);
            return;
        }
        in.state = ACCEPTED;
        // Acceptance restarts the clock: three days from now.
        in.expiresMs = ms + ACCEPTED_MS;
        dirty = true;
        TownRequests.tell(p, "La delegation de « " + fromName + " » viendra quand tu seras dans"
                        + " « " + mine.name + " » (3 jours).",
                ChatFormatting.GREEN);
        MinecraftServer server = TownService.server();
        // The sender's founder is toasted only when online.
        ServerPlayer fo = from != null && from.founder != null && server != null
                ? server.getPlayerList().getPlayer(from.founder) : null;
        if (fo != null) RanksPopups.toast(fo, RanksPopups.glyphIcon("\u2691", 0xC9A227),
                Component.literal("« " + mine.name + " » recevra ta delegation"),
                Component.literal("Elle partira quand " + p.getGameProfile().getName()
                                + " sera chez lui")
                        .withStyle(ChatFormatting.GRAY),
                0xC9A227);
        sendRelations(p, mine);
        // The sender's owner gets a live refresh showing the accepted state.
        if (from != null) refreshOpen(owner(from));
    }

    /** Rappel d'invitation : toast + ligne de chat cliquable + carte d'invitation. */
    private static void prompt(ServerPlayer p, Invite in) {
        // Sends nothing if either Bourg is gone.
        Bourg from = bourg(in.from), to = bourg(in.to);
        if (from == null || to == null) return;
        // Recorded in memory only, never saved.
        in.promptedMs = System.currentTimeMillis();
        int hearts = tier(owner(from), owner(to));
        int col = 0xC9A227;
        String who = from.founderName == null ? "" : from.founderName;
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2691", col),
                Component.literal("Invitation : delegation de « " + from.name + " »"),
                Component.literal(who + " veut envoyer une delegation a « " + to.name + " »")
                        .withStyle(ChatFormatting.GRAY),
                col);
        // The chat buttons run the /village delegation commands that answerCmd handles, passing
        // the sender Bourg id.
        MutableComponent line = Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Delegation de « " + from.name + " » : ")
                        .withStyle(ChatFormatting.GRAY))
                .append(button("[Recevoir]", "/village delegation accepter " + from.id,
                        ChatFormatting.GREEN, "Elle viendra quand tu seras dans ton village"))
                .append(Component.literal(" "))
                .append(button("[Plus tard]", "/village delegation plus-tard " + from.id,
                        ChatFormatting.YELLOW, "Rappel a ta prochaine connexion (24 h)"));
        RanksPopups.summary(p, line);
        // The card carries the current tier and deadline.
        PacketDistributor.sendToPlayer(p, new BourgInvitePacket(
                from.id, to.id, from.name, who, to.name, (byte) hearts, in.expiresMs));
    }

    /**
     * Bold coloured text that runs cmd on click and shows hover as a tooltip.
     */
    private static MutableComponent button(String text, String cmd, ChatFormatting color,
                                           String hover) {
        return Component.literal(text).withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hover))));
    }

    // ---- Commandes /village delegation ... ----

    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both subcommands take a sender Bourg id of at least 1 and go through answerCmd with
        // accept true or false.
        dispatcher.register(Commands.literal("village")
                .then(Commands.literal("delegation")
                        .then(Commands.literal("accepter")
                                .then(Commands.argument("bourg", IntegerArgumentType.integer(1))
                                        .executes(ctx -> answerCmd(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "bourg"),
                                                true))))
                        .then(Commands.literal("plus-tard")
                                .then(Commands.argument("bourg", IntegerArgumentType.integer(1))
                                        .executes(ctx -> answerCmd(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "bourg"),
                                                false)))))
        );
        // Other town commands register on the same dispatcher from here.
        TownCamp.registerCommand(dispatcher);
        TownDescription.registerCommand(dispatcher);
    }

    /**
     * Returns 1 when an invitation was answered and 0 otherwise, as the command result.
     */
    private static int answerCmd(CommandSourceStack src, int fromId, boolean accept) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        // Iterates a copy so the list may change during answer without breaking the loop.
        for (Invite in : new ArrayList<>(INVITES)) {
            if (in.from == fromId && in.state != ACCEPTED) {
                Bourg to = bourg(in.to);
                // The first unanswered invitation from fromId whose target the caller founded is
                // answered; the target Bourg comes from the invitation itself.
                if (to != null && p.getUUID().equals(to.founder)) {
                    answer(p, to, fromId, accept);
                    return 1;
                }
            }
        }
        TownRequests.tell(p, "Aucune invitation de ce village ne t'attend.", ChatFormatting.GRAY);
        return 0;
    }

    // ---- Synchronisation de l'onglet Relations ----

    /** Un registre vient de s'ouvrir : dernier Bourg consulte + envoi immédiat. */
    static void onScreenOpened(ServerPlayer p, Bourg b) {
        // Only the founder or an editor gets data; the Bourg id and opening time go into OPEN for
        // live refreshes.
        if (!p.getUUID().equals(b.founder) && !TownService.canEdit(p, b)) return;
        OPEN.put(p.getUUID(), new long[]{b.id, System.currentTimeMillis()});
        // Past 1024 open registers the map is emptied, the entry just added included, which stops
        // its live refresh but not the first send below.
        if (OPEN.size() > 1024) OPEN.clear();
        sendRelations(p, b);
    }

    /** Un registre ouvert depuis moins de 10 min est rafraichi en live. */
    private static void refreshOpen(UUID u) {
        // Sends nothing for unknown or offline players, or when the register was opened more than
        // 10 minutes ago.
        if (u == null) return;
        long[] o = OPEN.get(u);
        MinecraftServer server = TownService.server();
        if (o == null || server == null
                || System.currentTimeMillis() - o[1] > OPEN_WINDOW_MS) return;
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        Bourg b = bourg((int) o[0]);
        if (p != null && b != null) sendRelations(p, b);
    }

    /**
     * Rows list the owner's relations by points, one row per Bourg of the other owner, up to 32; a
     * staff Bourg gets an empty list.
     */
    static void sendRelations(ServerPlayer p, Bourg mine) {
        UUID me = owner(mine);
        List<BourgRelationsPacket.Rel> rows = new ArrayList<>();
        if (me != null) {
            Map<UUID, List<Bourg>> owners = byOwner();
            // Les meilleures relations, au plus 32 lignes.
            List<Rel> mineRels = new ArrayList<>();
            // Relations at zero points are hidden.
            for (Rel r : RELS.values()) if ((r.a.equals(me) || r.b.equals(me)) && r.points > 0)
                mineRels.add(r);
            // Highest points first; the sort is stable, so ties keep RELS order.
            mineRels.sort((x, y) -> Integer.compare(y.points, x.points));
            boolean deleg = delegationsOn();
            for (Rel r : mineRels) {
                UUID other = r.a.equals(me) ? r.b : r.a;
                List<Bourg> theirs = owners.get(other);
                if (theirs == null) continue;
                int t = tierOf(r.points);
                for (Bourg o : theirs) {
                    if (rows.size() >= 32) break;
                    Invite in = inviteBetween(mine.id, o.id);
                    // Row state: 0 no invitation, 3 accepted (milestones included), 1 sent from
                    // this Bourg, 2 received.
                    byte st = in == null ? (byte) 0
                            : in.state == ACCEPTED ? (byte) 3
                            : in.from == mine.id ? (byte) 1 : (byte) 2;
                    long cd = cooldownUntil(mine, o);
                    // Inviting needs delegations on, tier 3 or more, no cooldown, no invitation
                    // between the two Bourgs and the same dimension; busy() is not consulted here.
                    boolean can = deleg && t >= DELEGATION_TIER && cd == 0 && in == null
                            && mine.dim.equals(o.dim);
                    // The next threshold is TIERS[t], the start of tier t + 1, or -1 at tier 5; 45
                    // points (tier 2) shows 70.
                    rows.add(new BourgRelationsPacket.Rel(o.id, o.name,
                            o.founderName == null ? "" : o.founderName, (byte) t,
                            (short) Math.min(32767, r.points),
                            (short) (t >= 5 ? -1 : TIERS[t]),
                            r.lastPointMs, can, cd, st));
                }
                if (rows.size() >= 32) break;
            }
        }
        PacketDistributor.sendToPlayer(p,
                new BourgRelationsPacket(mine.id, mine.netOpen, rows));
    }

    // ---- /ranks debug ----

    static List<String> describe(UUID me) {
        // Up to 20 lines in RELS order; a null me lists every relation.
        List<String> out = new ArrayList<>();
        for (Rel r : RELS.values()) {
            if (me != null && !r.a.equals(me) && !r.b.equals(me)) continue;
            int t = tierOf(r.points);
            out.add(r.a + " / " + r.b + " : " + r.points + " pts, " + TIER_NAMES[t] + " (" + t + "/5)");
            if (out.size() >= 20) break;
        }
        return out;
    }

    // ---- /village staff ----

    /** Descend d'un palier (jamais sous floorTier) : les points tombent au haut du
     *  palier inferieur. */
    static int dropTier(UUID x, UUID y, int floorTier) {
        // Example: 100 points (tier 3) with floor 0 become min(100, max(30, 69)) = 69, the top of
        // tier 2.
        Rel r = rel(x, y);
        if (r == null) return 0;
        int t = tierOf(r.points);
        // A floor at or above the current tier returns it unchanged; floor1 is not consulted here.
        int to = Math.max(Math.max(0, floorTier), t - 1);
        if (to >= t) return t;
        r.points = Math.min(r.points, Math.max(threshold(to), threshold(to + 1) - 1));
        r.lastPointMs = System.currentTimeMillis();
        dirty = true;
        return tierOf(r.points);
    }

    /**
     * Sets points directly, clamped to 0 to POINTS_MAX, without caps or the household rule; only a
     * rise triggers tierUp, and lastPointMs stays as it was.
     */
    static boolean staffSet(Bourg a, Bourg b, int points) {
        UUID oa = owner(a), ob = owner(b);
        if (oa == null || ob == null || oa.equals(ob)) return false;
        Rel r = relOrCreate(oa, ob, System.currentTimeMillis());
        int before = tierOf(r.points);
        r.points = Math.max(0, Math.min(POINTS_MAX, points));
        if (tierOf(r.points) >= 1) r.floor1 = true;
        dirty = true;
        if (tierOf(r.points) > before) tierUp(r, tierOf(r.points));
        return true;
    }

    // ---- Persistance (JSON atomique, tolerante) ----

    private static void load() {
        // Runs after clearAll, so entries go into empty maps; a bad entry skips only itself, while
        // a failure of the whole file sets loadFailed.
        loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Never below 1; each loaded invitation raises it further.
            nextInvite = Math.max(1, root.has("nextInvite") ? root.get("nextInvite").getAsLong() : 1);
            if (root.has("relations") && root.get("relations").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("relations")) {
                    if (RELS.size() >= MAX_RELS) break;
                    try {
                        JsonObject o = el.getAsJsonObject();
                        Rel r = new Rel();
                        UUID a = UUID.fromString(o.get("a").getAsString());
                        UUID b = UUID.fromString(o.get("b").getAsString());
                        // Self pairs are dropped, and a and b are reordered so entries in either
                        // order get canonical keys.
                        if (a.equals(b)) continue;
                        r.a = a.compareTo(b) < 0 ? a : b;
                        r.b = a.compareTo(b) < 0 ? b : a;
                        // Clamped to 0 to POINTS_MAX.
                        r.points = Math.max(0, Math.min(POINTS_MAX, i(o, "points", 0)));
                        r.floor1 = o.has("floor1") && o.get("floor1").getAsBoolean();
                        r.lastPointMs = l(o, "last", 0);
                        r.lastDecayMs = l(o, "decay", 0);
                        r.lastDelegMs = l(o, "deleg", 0);
                        r.lastDelegPtsMs = l(o, "delegPts", 0);
                        // A missing creation time becomes now, so players absent from SEEN count
                        // from this load.
                        r.createdMs = l(o, "created", System.currentTimeMillis());
                        r.capDay = l(o, "capDay", -1);
                        // Cap counters are clamped to 0 to 9 and extra array items are ignored.
                        if (o.has("caps") && o.get("caps").isJsonArray()) {
                            JsonArray ca = o.getAsJsonArray("caps");
                            for (int k = 0; k < Math.min(r.caps.length, ca.size()); k++)
                                r.caps[k] = (byte) Math.max(0, Math.min(9, ca.get(k).getAsInt()));
                        }
                        RELS.put(key(r.a, r.b), r);
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("[bourg] skipping a malformed friendship entry");
                    }
                }
            }
            if (root.has("invites") && root.get("invites").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("invites")) {
                    if (INVITES.size() >= MAX_INVITES) break;
                    try {
                        JsonObject o = el.getAsJsonObject();
                        Invite in = new Invite();
                        in.id = o.get("id").getAsLong();
                        in.from = o.get("from").getAsInt();
                        in.to = o.get("to").getAsInt();
                        int st = i(o, "state", 0);
                        // Unknown state codes fall back to PENDING.
                        in.state = st == 2 ? ACCEPTED : st == 1 ? LATER : PENDING;
                        in.createdMs = l(o, "created", 0);
                        in.expiresMs = l(o, "expires", 0);
                        in.milestone = o.has("milestone") && o.get("milestone").getAsBoolean();
                        in.reason = o.has("reason") ? o.get("reason").getAsString() : "";
                        INVITES.add(in);
                        nextInvite = Math.max(nextInvite, in.id + 1);
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("[bourg] skipping a malformed invitation entry");
                    }
                }
            }
            if (root.has("bourgs") && root.get("bourgs").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("bourgs")) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        int id = o.get("id").getAsInt();
                        long d = l(o, "deleg", 0);
                        // Zero or missing cooldowns are not stored.
                        if (d > 0 && BOURG_DELEG.size() < 4096) BOURG_DELEG.put(id, d);
                        int letters = i(o, "letters", 0), flags = i(o, "flags", 0);
                        // Reads as both values non-positive, or the map full; either case skips
                        // only the milestone part.
                        if (letters <= 0 && flags <= 0 || MILESTONES.size() >= 4096) continue;
                        MILESTONES.put(id, new int[]{letters, flags});
                    } catch (RuntimeException ignored) {
                        // entree invalide : ignoree
                    }
                }
            }
            if (root.has("seen") && root.get("seen").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("seen")) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        // Beyond MAX_SEEN further players are ignored.
                        if (SEEN.size() < MAX_SEEN) SEEN.put(UUID.fromString(o.get("u").getAsString()),
                                o.get("t").getAsLong());
                    } catch (RuntimeException ignored) {
                        // entree invalide : ignoree
                    }
                }
            }
            Ranks.LOGGER.info("[bourg] loaded {} friendship(s), {} invitation(s)",
                    RELS.size(), INVITES.size());
        } catch (Exception e) {
            // Data loaded before the failure stays in memory; the next write moves the unreadable
            // file to .bad first.
            loadFailed = true;
            Ranks.LOGGER.error("[bourg] bourg_amities.json unreadable (kept as .bad at the next save)", e);
        }
    }

    /**
     * Falls back to the default when the key is absent or not a primitive; a non-numeric primitive
     * still throws, and the surrounding catch absorbs it.
     */
    private static int i(JsonObject o, String k, int d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : d;
    }

    private static long l(JsonObject o, String k, long d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : d;
    }

    /**
     * Builds the whole document from the in-memory maps; saveAsync and stop call it on their own
     * thread so the IO thread only receives a string.
     */
    private static String serialize() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("nextInvite", nextInvite);
        JsonArray ra = new JsonArray();
        for (Rel r : RELS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("a", r.a.toString());
            o.addProperty("b", r.b.toString());
            o.addProperty("points", r.points);
            // Optional fields are left out when unset, matching the defaults load() uses.
            if (r.floor1) o.addProperty("floor1", true);
            o.addProperty("last", r.lastPointMs);
            o.addProperty("decay", r.lastDecayMs);
            if (r.lastDelegMs > 0) o.addProperty("deleg", r.lastDelegMs);
            if (r.lastDelegPtsMs > 0) o.addProperty("delegPts", r.lastDelegPtsMs);
            o.addProperty("created", r.createdMs);
            o.addProperty("capDay", r.capDay);
            JsonArray ca = new JsonArray();
            for (byte c : r.caps) ca.add(c);
            o.add("caps", ca);
            ra.add(o);
        }
        root.add("relations", ra);
        JsonArray ia = new JsonArray();
        for (Invite in : INVITES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", in.id);
            o.addProperty("from", in.from);
            o.addProperty("to", in.to);
            o.addProperty("state", in.state);
            o.addProperty("created", in.createdMs);
            o.addProperty("expires", in.expiresMs);
            if (in.milestone) o.addProperty("milestone", true);
            if (!in.reason.isEmpty()) o.addProperty("reason", in.reason);
            ia.add(o);
        }
        root.add("invites", ia);
        JsonArray ba = new JsonArray();
        // A Bourg with a cooldown, milestones or both gets one shared entry keyed by id.
        Set<Integer> ids = new HashSet<>(BOURG_DELEG.keySet());
        ids.addAll(MILESTONES.keySet());
        for (int id : ids) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            Long d = BOURG_DELEG.get(id);
            if (d != null) o.addProperty("deleg", d);
            int[] m = MILESTONES.get(id);
            if (m != null) {
                o.addProperty("letters", m[0]);
                o.addProperty("flags", m[1]);
            }
            ba.add(o);
        }
        root.add("bourgs", ba);
        JsonArray sa = new JsonArray();
        for (Map.Entry<UUID, Long> e : SEEN.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("u", e.getKey().toString());
            o.addProperty("t", e.getValue());
            sa.add(o);
        }
        root.add("seen", sa);
        return GSON.toJson(root);
    }

    /**
     * synchronized keeps two writes from interleaving.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            // Keeps the unreadable file as .bad once, then clears the flag so later saves
            // overwrite normally.
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writing a sibling .tmp and then moving it keeps the previous file intact if the
            // write fails midway.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace where atomic moves are unsupported.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] failed to save bourg_amities.json", e);
        }
    }

    /**
     * Skipped while not initialised.
     */
    private static void saveAsync() {
        if (file == null) return;
        // Serialized on the calling thread so the IO thread never reads the live maps.
        String json = serialize();
        Path f = file;
        // Cleared before the write runs; a failed write is only logged, and dirty stays false
        // until the next change.
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }
}
