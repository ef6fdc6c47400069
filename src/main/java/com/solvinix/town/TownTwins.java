package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgTwinsPacket;
import com.solvinix.network.town.TwinInboxPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Twinned villages: pairs of neighbouring banners linked by request and consent, or
 * automatically (same owner, capital districts, staff command). Persisted in
 * bourg_jumelages.json, written on a background I/O thread.
 */
public final class TownTwins {
    private TownTwins() {}

    /** Largest gap between the two zones, in blocks. */
    static final int MAX_GAP = 16;
    /** Largest height difference between the two banners. */
    static final int MAX_DY = 24;
    /** Margin around the zones in the corridor preview. */
    static final int SLACK = 6;
    /** Half-size of the corridor preview grid. */
    static final int CORRIDOR_R = 40;

    /**
     * Server-wide cap on links, compared with LINKS.size() in autoLinks, districtLinks, accept,
     * staffTwin and load.
     */
    private static final int LINKS_MAX = 512;
    /**
     * Cap on pending requests, checked in propose and again when requests are read back in load.
     */
    private static final int REQUESTS_MAX = 256;
    /**
     * Global cap on blocks; when decline reaches it, the head of BLOCKS (the earliest inserted) is
     * evicted.
     */
    private static final int BLOCKS_MAX = 256;
    /**
     * Per-bourg block budget: once a bourg holds 16, decline evicts the one whose until comes
     * first before adding another.
     */
    private static final int BLOCKS_PER_BOURG = 16;
    /**
     * When addCooldown reaches this cap it evicts the head of COOLDOWNS, the earliest inserted
     * entry.
     */
    private static final int COOLDOWNS_MAX = 256;
    /**
     * Cap on players tracked in each of SENDS and BREAKS, and on history entries written or read
     * back.
     */
    private static final int HISTORY_MAX = 1024;
    /**
     * Global cap on stored notices; addNotice evicts the head of the list when it is full.
     */
    private static final int NOTICES_MAX = 256;
    /**
     * Per-player notice cap; the player's earliest stored notice is dropped to make room for a new
     * one.
     */
    private static final int NOTICES_PER_PLAYER = 4;
    /**
     * Counted across every bourg in refusal: a player with three live requests, whichever villages
     * they came from, cannot send a fourth.
     */
    private static final int PENDING_PER_PLAYER = 3;
    /**
     * Daily send limit, measured by pruneCount over the trailing 24 hours of SENDS, not per
     * calendar day.
     */
    private static final int SENT_PER_DAY = 6;
    /**
     * Daily break limit for non-staff players, measured the same way over BREAKS.
     */
    private static final int BREAKS_PER_DAY = 3;

    /**
     * 3,600,000 ms; DAY_MS is 86,400,000 ms.
     */
    static final long HOUR_MS = 60L * 60_000L;
    static final long DAY_MS = 24L * HOUR_MS;
    /**
     * Lifetime of a proposal: 3 days, i.e. 259,200,000 ms after it was made.
     */
    private static final long REQUEST_MS = 3L * DAY_MS;
    /**
     * Pair cooldown added by decline, so the same pair cannot try again for a day in either
     * direction.
     */
    private static final long DECLINE_MS = DAY_MS;
    /**
     * Length of the per-player block set by a "block" decline.
     */
    private static final long BLOCK_MS = 30L * DAY_MS;
    /**
     * Pair cooldown added by revoke, one hour.
     */
    private static final long BREAK_MS = HOUR_MS;
    /**
     * Per-player throttle on propose, accept, decline, cancel and break actions.
     */
    private static final long ACTION_MS = 3_000L;
    /**
     * Silent throttle on the refresh action (15).
     */
    private static final long LIST_MS = 1_000L;
    /**
     * Silent throttle on the corridor preview action (14).
     */
    private static final long LINK_MS = 5_000L;
    /** How long an open twins screen keeps receiving refreshes. */
    private static final long OPEN_WINDOW_MS = 10L * 60_000L;
    /** How long an offline notice waits for its player. */
    private static final long NOTICE_MS = 7L * DAY_MS;
    /** Intervals below are in server seconds. */
    private static final long GEO_EVERY = 600;
    /**
     * Server seconds between autoLinks passes.
     */
    private static final long AUTO_EVERY = 600;
    /**
     * Minimum server seconds between background saves while dirty is set.
     */
    private static final long SAVE_EVERY = 900;
    /**
     * Server seconds after which syncInboxes does a pass even when the request signature has not
     * changed.
     */
    private static final long INBOX_EVERY = 600;

    /**
     * Second line of every toast about an incoming proposal.
     */
    private static final String ANSWER_HINT = "reponds en bas a gauche (ou Liens)";

    /** Links revalidated per second. */
    private static final int GEO_PER_SECOND = 16;

    /**
     * Written as the "version" field of the saved JSON.
     */
    private static final int VERSION = 1;
    /**
     * Colour passed to toasts and glyph icons for normal events; COL_BAD is used for failures and
     * broken links.
     */
    private static final int COL = 0xC9A227;
    private static final int COL_BAD = 0xE05A4A;
    /**
     * Glyph drawn in the toast icons of this feature.
     */
    static final String GLYPH = "\u26AD";

    // === state =============================================================

    /** One pact. a < b, always. */
    static final class Link {
        /**
         * Normalised with min/max by newLink and load; link() matches either order anyway.
         */
        int a;
        int b;
        /**
         * Creation time in epoch ms; load sorts by it so the per-bourg budget keeps the oldest
         * links.
         */
        long since;
        /**
         * Proposer and accepter for consented links; for automatic and staff links, the two
         * founders.
         */
        UUID by;
        UUID with;
        /**
         * Raised by onVisit and saturates at Integer.MAX_VALUE instead of wrapping.
         */
        int visits;
        /** Linked automatically (same owner or capital districts): cannot be broken by hand. */
        boolean auto;
        /** Linked regardless of distance and corridor claims. */
        boolean forced;
        /**
         * Caravan state per link; this class only passes links to TownEnsemble (caravans,
         * readLink, writeLink) and never reads these fields itself.
         */
        int caravanSec;
        long caravanDay;
        int caravanToday;
        boolean caravanFlip;
        /**
         * When not empty, packet attaches it to the twin row through withTrades.
         */
        final List<String> trades = new ArrayList<>(4);
        /** Cached geometry verdict (see statusName): 0 open, 1 corridor cut, 2 zones apart, 3 banner off claim. */
        byte geo = 0;
        /** Server second of the last geometry check. */
        long geoAt = Long.MIN_VALUE / 2;

        /**
         * Returns the opposite endpoint; an id that is neither endpoint yields a, so callers first
         * check has.
         */
        int other(int id) {
            return id == a ? b : a;
        }

        boolean has(int id) {
            return a == id || b == id;
        }
    }

    /**
     * A pending proposal from bourg from to bourg to, made by player by; at and expires are epoch
     * ms, and toasted turns true once an editor of the target has been shown it.
     */
    static final class Request {
        int from;
        int to;
        UUID by;
        long at;
        long expires;
        boolean toasted;
    }

    /** A player barred from proposing to a bourg. */
    static final class Block {
        /**
         * Bourg that set the block; refusal consults it through blocked with the proposer's UUID.
         */
        int bourg;
        UUID player;
        /**
         * Epoch ms; second purges the block once it is reached.
         */
        long until;
    }

    /** A toast kept for a player who was offline. */
    static final class Notice {
        /**
         * Recipient; a notice is removed as soon as deliverNotices shows it.
         */
        UUID player;
        String title = "";
        String line = "";
        int col = COL;
        /**
         * Epoch ms set by addNotice to seven days ahead.
         */
        long until;
    }

    /**
     * Cooldown on an unordered pair of bourgs; addCooldown stores the smaller id in a, and why
     * ("declined" or "broken") is saved but never shown.
     */
    static final class Cooldown {
        int a;
        int b;
        long until;
        String why = "";
    }

    /**
     * Insertion order matters: refreshGeo walks it with geoCursor, and load re-adds links oldest
     * first.
     */
    private static final List<Link> LINKS = new ArrayList<>();
    /**
     * Kept in insertion order, so inboxFor walks it backwards to list the newest first, and the
     * count per from bourg is capped at one by refusal.
     */
    private static final List<Request> REQUESTS = new ArrayList<>();
    private static final List<Block> BLOCKS = new ArrayList<>();
    private static final List<Cooldown> COOLDOWNS = new ArrayList<>();
    /**
     * Insertion order lets addNotice and load evict the earliest notice first.
     */
    private static final List<Notice> NOTICES = new ArrayList<>();
    /** Hash of the last inbox sent to each player. */
    private static final Map<UUID, Integer> INBOX_SENT = new HashMap<>();
    /**
     * Signature of REQUESTS at the last syncInboxes pass; an empty list signs as 0, so the first
     * pass after clearAll sees a change.
     */
    private static long inboxSig = Long.MIN_VALUE;
    /**
     * Starts at half of Long.MIN_VALUE so now - lastInboxFull cannot overflow and the first pass
     * counts as a full pass.
     */
    private static long lastInboxFull = Long.MIN_VALUE / 2;

    /**
     * LinkedHashMap so record can evict the earliest-inserted player; each deque holds at most 8
     * epoch-ms send times. Kept across logout so daily limits survive a relog.
     */
    private static final Map<UUID, ArrayDeque<Long>> SENDS = new LinkedHashMap<>();
    /**
     * Same layout as SENDS, for link breaks.
     */
    private static final Map<UUID, ArrayDeque<Long>> BREAKS = new LinkedHashMap<>();

    /**
     * Epoch ms of each player's last throttled action, list refresh and corridor preview; each map
     * is cleared outright beyond 512 entries and trimmed per player on logout.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    private static final Map<UUID, Long> LAST_LIST = new HashMap<>();
    private static final Map<UUID, Long> LAST_LINK = new HashMap<>();
    /** Open twins screen per player: {bourg id, opened at ms}. */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();
    /** Server second at which each fresh login gets its toasts. */
    private static final Map<UUID, Long> LOGIN_AT = new HashMap<>();
    /**
     * Index in LINKS of the next link to revalidate; refreshGeo wraps it with floorMod because the
     * list can shrink between ticks.
     */
    private static int geoCursor = 0;
    /**
     * Server second of the last autoLinks pass; half of Long.MIN_VALUE makes the first tick run it
     * without overflow.
     */
    private static long lastAuto = Long.MIN_VALUE / 2;
    /**
     * Set by init and cleared by stop; saves capture it first so a queued write keeps a valid
     * path.
     */
    private static Path file;
    /**
     * Set by every change to the saved state; saveAsync clears it before queuing the write, and
     * clearAll resets it.
     */
    private static boolean dirty;
    /**
     * Volatile because load and stop use it on the server thread while writeNow reads and clears
     * it on the I/O thread. While set, stop saves even without changes and writeNow first moves
     * the unreadable file to .bad.
     */
    private static volatile boolean loadFailed;
    /**
     * Server second of the last background save; clearAll does not reset it.
     */
    private static long lastSave;

    // === policy ============================================================

    static boolean enabled() {
        // Both town-life switches must be on; a missing config turns the feature off.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownLifeTwins();
    }

    /**
     * Clamped to 0..4 with a default of 3 when no config is loaded; a configured 7 gives 4 and -1
     * gives 0, which blocks every new link.
     */
    static int maxPerBourg() {
        RanksConfig cfg = Ranks.getConfig();
        return Math.max(0, Math.min(4, cfg != null ? cfg.getTownLifeTwinMax() : 3));
    }

    /**
     * Clamped to 0..50 with a default of 8 when no config is loaded.
     */
    static int visitPercent() {
        RanksConfig cfg = Ranks.getConfig();
        return Math.max(0, Math.min(50, cfg != null ? cfg.getTownLifeTwinVisitPercent() : 8));
    }

    /**
     * Null when the registry is not available yet or the id is unknown.
     */
    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    /**
     * Staff bourgs are never owned alike. Teams are compared when both have one; if either lacks a
     * team, the founders decide instead.
     */
    static boolean sameOwner(Bourg a, Bourg b) {
        if (a == null || b == null || a.staff || b.staff) return false;
        if (a.team != null && b.team != null) return a.team.equals(b.team);
        return a.founder != null && a.founder.equals(b.founder);
    }

    /**
     * Both bourgs must exist; the pairing rule is delegated to CapitalRules with each side's staff
     * and district flags.
     */
    static boolean mayPair(Bourg a, Bourg b) {
        return a != null && b != null && CapitalRules.mayLink(a.staff, TownCapital.isDistrict(a),
                b.staff, TownCapital.isDistrict(b));
    }

    /** Gap between the two zones: negative when they overlap, infinite across dimensions. */
    static double gap(Bourg a, Bourg b) {
        // Distance from a's centre to b's block centre minus both radii. Example: centres 50
        // blocks apart with radii 20 and 15 give a gap of 15, inside MAX_GAP.
        if (a == null || b == null || !a.dim.equals(b.dim)) return Double.POSITIVE_INFINITY;
        return Math.sqrt(a.dist2(b.x + 0.5, b.z + 0.5)) - a.radius - b.radius;
    }

    /**
     * An overlap deeper than one block does not count as touching: a gap of -3 fails just like a
     * gap of 20. Banners more than 24 blocks apart in height also fail.
     */
    static boolean touching(Bourg a, Bourg b) {
        double g = gap(a, b);
        return g >= -1.0 && g <= MAX_GAP && Math.abs(a.y - b.y) <= MAX_DY;
    }

    /** Gap clamped to 0..127 for the wire; 127 also means another dimension. */
    private static int gapByte(Bourg a, Bourg b) {
        // Rounded then clamped, so 15.6 becomes 16 and any overlap becomes 0.
        double g = gap(a, b);
        return Double.isInfinite(g) ? 127 : (int) Math.max(0, Math.min(127, Math.round(g)));
    }

    /** The banner's chunk is no longer claimed by its own team. */
    private static boolean bannerOffClaim(Bourg b) {
        // Staff bourgs, teamless bourgs, a server without FTB Chunks and an unloaded level are all
        // treated as on claim. The banner's chunk comes from shifting its block coordinates by 4.
        if (b.staff || b.team == null || !TownService.ftbLoaded()) return false;
        ServerLevel level = TownService.levelOf(b.dim);
        if (level == null) return false;
        return !b.team.equals(FtbClaims.teamAt(level, b.x >> 4, b.z >> 4));
    }

    /** Every chunk on the straight line between the two zones belongs to one of the two teams. */
    private static boolean corridorClaimed(Bourg a, Bourg b) {
        // Returns true whenever the check cannot run (no FTB Chunks, a teamless side, an unloaded
        // level) or the banners are less than a block apart.
        if (!TownService.ftbLoaded() || a.team == null || b.team == null) return true;
        ServerLevel level = TownService.levelOf(a.dim);
        if (level == null) return true;
        double dx = b.x - a.x, dz = b.z - a.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1) return true;
        double ux = dx / d, uz = dz / d;
        int lastCx = Integer.MIN_VALUE, lastCz = Integer.MIN_VALUE;
        // Samples one block at a time along the centre line, from one block inside a's edge to one
        // block inside b's edge. Example: a at x=0 with radius 10, b at x=40 with radius 10 and
        // d=40 samples t from 9 to 31.
        for (double t = a.radius - 1; t <= d - b.radius + 1; t += 1.0) {
            // floor before the shift keeps negative coordinates in the right chunk: -0.5 floors to
            // -1, which lies in chunk -1.
            int cx = (int) Math.floor(a.x + 0.5 + ux * t) >> 4;
            int cz = (int) Math.floor(a.z + 0.5 + uz * t) >> 4;
            // Only consecutive repeats are skipped, so a chunk the line re-enters is queried
            // again.
            if (cx == lastCx && cz == lastCz) continue;
            lastCx = cx;
            lastCz = cz;
            UUID team = FtbClaims.teamAt(level, cx, cz);
            // An unclaimed chunk yields a team that equals neither side, so it cuts the corridor
            // too.
            if (!a.team.equals(team) && !b.team.equals(team)) return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order: a missing bourg or a distance failure gives 2, then a banner
     * off its claim gives 3, then a cut corridor gives 1. Forced links skip the distance and
     * corridor checks but not the banner check.
     */
    private static byte computeGeo(Link l) {
        Bourg a = bourg(l.a), b = bourg(l.b);
        if (a == null || b == null) return 2;
        if (!l.forced && !touching(a, b)) return 2;
        if (bannerOffClaim(a) || bannerOffClaim(b)) return 3;
        if (!l.forced && !corridorClaimed(a, b)) return 1;
        return 0;
    }

    /**
     * True when the bourg has a host state either in the server simulation or in the client-side
     * one.
     */
    private static boolean host(int id) {
        return TownGuests.serverHostOf(id) != null || TownGuests.clientHostOf(id) != null;
    }

    /** Cached geometry, or 4 (asleep) while either bourg hosts no guests. */
    static byte status(Link l) {
        // A non-zero cached verdict wins; an open link (0) reads as asleep (4) unless both bourgs
        // host. Example: geo 0 with only a hosting gives 4.
        if (l.geo != 0) return l.geo;
        return host(l.a) && host(l.b) ? (byte) 0 : (byte) 4;
    }

    /**
     * Linear scan. The x != y guard matters: without it, link(5, 5) would match any link that
     * contains 5.
     */
    static Link link(int x, int y) {
        for (Link l : LINKS) if (l.has(x) && l.has(y) && x != y) return l;
        return null;
    }

    /**
     * Linear count used for the per-bourg budget; autoLinks calls it again for each pair, so newly
     * added links are counted.
     */
    static int countOf(int id) {
        int n = 0;
        for (Link l : LINKS) if (l.has(id)) n++;
        return n;
    }

    /** Open twins of a bourg whose guests may currently be visited. */
    static List<Bourg> visitable(Bourg a, long now) {
        if (!enabled()) return List.of();
        List<Bourg> out = null;
        for (Link l : LINKS) {
            if (!l.has(a.id) || status(l) != 0) continue;
            int o = l.other(a.id);
            TownState s = TownGuests.serverHostOf(o);
            if (s != null && (TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear)) continue;
            SimBourg c = s == null ? TownGuests.clientHostOf(o) : null;
            if (s == null && (c == null || c.hidden)) continue;
            Bourg b = bourg(o);
            if (b == null) continue;
            if (out == null) out = new ArrayList<>(2);
            out.add(b);
        }
        // The shared empty List.of() is immutable, while a filled result is a fresh ArrayList.
        return out == null ? List.of() : out;
    }

    /**
     * Requires a link, the feature switched on and an open status.
     */
    static boolean canVisit(int from, int to) {
        Link l = link(from, to);
        return l != null && enabled() && status(l) == 0;
    }

    /** The player is a member of a bourg twinned with the host. */
    static boolean friendly(Bourg host, ServerPlayer p) {
        if (host == null || p == null || !enabled()) return false;
        for (Link l : LINKS) {
            if (!l.has(host.id)) continue;
            Bourg o = bourg(l.other(host.id));
            if (o != null && TownRequests.member(o, p)) return true;
        }
        return false;
    }

    /**
     * Visits between unlinked bourgs are ignored; the counter stops at Integer.MAX_VALUE.
     */
    static void onVisit(int from, int to) {
        Link l = link(from, to);
        if (l == null) return;
        if (l.visits < Integer.MAX_VALUE) l.visits++;
        dirty = true;
    }

    // === lifecycle =========================================================

    static void init(MinecraftServer server) {
        // Clears first so nothing from a previous world survives; a failure to create the
        // directory is only logged and loading carries on.
        clearAll();
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e);
        }
        file = base.resolve("bourg_jumelages.json");
        // Expiry times in the file are compared against wall-clock ms, not server seconds.
        load(System.currentTimeMillis());
    }

    /** Shutdown save, awaited before clearAll can null the path. */
    static void stop() {
        // Writes when dirty or after a failed load, so an unreadable file is moved to .bad even if
        // nothing changed. get() blocks until done, and the single I/O thread runs it after any
        // saves already queued.
        Path f = file;
        if (f != null && (dirty || loadFailed)) {
            String json = serialize(System.currentTimeMillis());
            try {
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[bourg] final save of bourg_jumelages.json failed", e);
            }
        }
        clearAll();
        file = null;
    }

    /**
     * Resets all in-memory state; file, loadFailed and lastSave are left as they are.
     */
    private static void clearAll() {
        LINKS.clear();
        REQUESTS.clear();
        BLOCKS.clear();
        COOLDOWNS.clear();
        NOTICES.clear();
        INBOX_SENT.clear();
        inboxSig = Long.MIN_VALUE;
        lastInboxFull = Long.MIN_VALUE / 2;
        SENDS.clear();
        BREAKS.clear();
        LAST_ACTION.clear();
        LAST_LIST.clear();
        LAST_LINK.clear();
        OPEN.clear();
        LOGIN_AT.clear();
        geoCursor = 0;
        lastAuto = Long.MIN_VALUE / 2;
        dirty = false;
    }

    /** Login toasts come 60 s after joining (see loginToasts). */
    static void onLogin(ServerPlayer p) {
        // The whole map is cleared beyond 512 entries, dropping pending login toasts of other
        // players. The delay is in server seconds.
        if (LOGIN_AT.size() > 512) LOGIN_AT.clear();
        LOGIN_AT.put(p.getUUID(), TownService.now() + 60);
    }

    /**
     * Only per-session state goes; SENDS and BREAKS stay so the daily limits still hold after a
     * relog.
     */
    static void onLogout(UUID u) {
        LAST_ACTION.remove(u);
        LAST_LIST.remove(u);
        LAST_LINK.remove(u);
        OPEN.remove(u);
        LOGIN_AT.remove(u);
        INBOX_SENT.remove(u);
    }

    /**
     * Guests are sent home for each link first, then links, requests, blocks and cooldowns naming
     * the bourg are removed. Notices and histories are kept.
     */
    static void onBourgRemoved(Bourg b) {
        long now = TownService.now();
        for (Link l : LINKS) if (l.has(b.id)) TownGuests.endTwin(l.a, l.b, now);
        boolean changed = LINKS.removeIf(l -> l.has(b.id));
        changed |= REQUESTS.removeIf(r -> r.from == b.id || r.to == b.id);
        changed |= BLOCKS.removeIf(k -> k.bourg == b.id);
        changed |= COOLDOWNS.removeIf(c -> c.a == b.id || c.b == b.id);
        if (changed) dirty = true;
    }

    // === tick ==============================================================

    static void second(long now) {
        // now is in server seconds while ms is wall clock: intervals use the first, expiry times
        // the second.
        long ms = System.currentTimeMillis();
        if (enabled()) {
            refreshGeo(now);
            // now < lastAuto restarts the schedule if the server-second counter went backwards.
            if (now - lastAuto >= AUTO_EVERY || now < lastAuto) {
                lastAuto = now;
                autoLinks(ms, now);
            }
            loginToasts(now);
            TownEnsemble.caravans(LINKS, now);
        }
        // Expired entries are purged even while the feature is off, so lists do not grow while it
        // is disabled.
        if (REQUESTS.removeIf(r -> ms >= r.expires)) dirty = true;
        if (BLOCKS.removeIf(k -> ms >= k.until)) dirty = true;
        if (COOLDOWNS.removeIf(c -> ms >= c.until)) dirty = true;
        if (NOTICES.removeIf(k -> ms >= k.until)) dirty = true;
        // Runs whether or not the feature is on, so inboxes still empty out once requests expire.
        syncInboxes(now, ms);
        // At most one background save per 900 server seconds; a change just after a save waits for
        // the next window unless stop writes it.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync(ms);
        }
    }

    // === geometry revalidation =============================================

    private static void refreshGeo(long now) {
        // Revalidates at most 16 links per tick, and each only if its verdict is 600 s old or
        // more; with 512 links the cursor goes round every 32 s.
        int n = LINKS.size();
        if (n == 0) return;
        List<Link> apart = null;
        for (int k = 0; k < Math.min(n, GEO_PER_SECOND); k++) {
            // Re-wraps the cursor each step because LINKS may have shrunk since the last tick, and
            // to wrap it after the last index.
            geoCursor = Math.floorMod(geoCursor, n);
            Link l = LINKS.get(geoCursor++);
            // now < l.geoAt forces a recheck when the server-second counter went backwards.
            if (now - l.geoAt >= GEO_EVERY || now < l.geoAt) {
                byte before = l.geo;
                l.geo = computeGeo(l);
                l.geoAt = now;
                // the path just closed: guests walking this link go home
                if (l.geo != 0 && before == 0) TownGuests.endTwin(l.a, l.b, now);
                // an automatic link whose zones drifted apart is dropped
                if (l.auto && l.geo == 2) {
                    if (apart == null) apart = new ArrayList<>(1);
                    apart.add(l);
                }
            }
        }
        // Removal is deferred until after the indexed loop, so the cursor does not skip or repeat
        // links while the list shifts.
        if (apart != null) {
            for (Link l : apart) {
                // Link does not override equals, so remove takes out this exact instance.
                LINKS.remove(l);
                refreshOpen(l.a);
                refreshOpen(l.b);
            }
            dirty = true;
        }
    }

    /**
     * Runs in three phases: prune automatic and disallowed staff links, then link same-owner
     * neighbours, then link capital districts; open screens are refreshed only if something
     * changed.
     */
    private static void autoLinks(long ms, long now) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        // Drop automatic links that no longer hold, and staff links outside the capital's districts.
        boolean changed = false;
        Iterator<Link> it = LINKS.iterator();
        while (it.hasNext()) {
            Link l = it.next();
            Bourg a = reg.get(l.a), b = reg.get(l.b);
            // A link is banned when both bourgs exist, either is staff, the link is not forced and
            // the pair is not a capital district link. A manual link whose bourg is gone is not
            // touched here.
            boolean banned = a != null && b != null && (a.staff || b.staff)
                    && !l.forced && !TownCapital.districtLink(a, b);
            if (!l.auto && !banned) continue;
            // An automatic link survives while it is a district link, or while its bourgs still
            // share an owner and touch. Example: an owner who moves one bourg to another team
            // loses the automatic link on the next pass.
            boolean keep = a != null && b != null && !banned
                    && (l.auto && TownCapital.districtLink(a, b) || sameOwner(a, b) && touching(a, b));
            if (!keep) {
                if (banned) {
                    Ranks.LOGGER.info("[bourg] twins #{} <-> #{} dropped: staff villages only twin with their capital's districts",
                            l.a, l.b);
                }
                TownGuests.endTwin(l.a, l.b, now);
                it.remove();
                changed = true;
            }
        }
        // Link neighbouring banners of the same owner, within the per-village budget.
        int max = maxPerBourg();
        // Checks each unordered pair once (k starts after i) over a copy of the registry, at
        // quadratic cost in bourg count.
        List<Bourg> all = new ArrayList<>(reg.all());
        for (int i = 0; i < all.size() && LINKS.size() < LINKS_MAX; i++) {
            Bourg a = all.get(i);
            // Only a is checked for staff and excluded dimensions: sameOwner rejects staff for b,
            // and touching requires b in a's dimension.
            if (a.staff || TownService.excludedDim(a.dim)) continue;
            for (int k = i + 1; k < all.size(); k++) {
                Bourg b = all.get(k);
                if (!sameOwner(a, b) || !touching(a, b) || link(a.id, b.id) != null) continue;
                // The budget is re-counted for each pair because newLink has already added earlier
                // links from this pass to LINKS.
                if (countOf(a.id) >= max || countOf(b.id) >= max) continue;
                Link l = newLink(a.id, b.id, a.founder, b.founder, ms);
                l.auto = true;
                // Pending proposals in either direction are dropped once the pair is linked
                // automatically.
                REQUESTS.removeIf(r -> r.from == a.id && r.to == b.id
                        || r.from == b.id && r.to == a.id);
                changed = true;
                Ranks.LOGGER.info("[bourg] own banners #{} and #{} linked d'office (twins)", a.id, b.id);
            }
        }
        // |= always calls districtLinks, even when changed is already true.
        changed |= districtLinks(reg, ms);
        if (changed) {
            dirty = true;
            // Iterates over a copy because refreshPlayer may remove entries from OPEN.
            for (UUID u : new ArrayList<>(OPEN.keySet())) refreshPlayer(u);
        }
    }

    /** Links every pair of capital districts in the same dimension, regardless of geometry. */
    private static boolean districtLinks(BourgRegistry reg, long ms) {
        // Every district pair in the same dimension is linked, whatever the distance, as long as
        // the 512-link cap allows.
        boolean changed = false;
        for (int[] pr : TownCapital.districtPairs()) {
            if (LINKS.size() >= LINKS_MAX) break;
            Bourg a = reg.get(pr[0]), b = reg.get(pr[1]);
            if (a == null || b == null || !a.dim.equals(b.dim)) continue;
            if (link(a.id, b.id) != null) continue;
            Link l = newLink(a.id, b.id, a.founder, b.founder, ms);
            l.auto = true;
            l.forced = true;
            // newLink computed the verdict before forced was set, so it is recomputed without the
            // distance and corridor checks.
            l.geo = computeGeo(l);
            REQUESTS.removeIf(r -> r.from == a.id && r.to == b.id
                    || r.from == b.id && r.to == a.id);
            changed = true;
            Ranks.LOGGER.info("[bourg] capital districts #{} and #{} linked d'office (twins)", a.id, b.id);
        }
        return changed;
    }

    /**
     * Adds the link to LINKS and sets dirty; callers set auto and forced afterwards and recompute
     * geo if they change forced.
     */
    private static Link newLink(int x, int y, UUID by, UUID with, long ms) {
        Link l = new Link();
        l.a = Math.min(x, y);
        l.b = Math.max(x, y);
        l.since = ms;
        l.by = by;
        l.with = with;
        l.geoAt = Long.MIN_VALUE / 2;
        l.geo = computeGeo(l);
        // Stamps the check with the current server second so refreshGeo waits a full GEO_EVERY
        // before rechecking this link.
        l.geoAt = TownService.now();
        LINKS.add(l);
        dirty = true;
        return l;
    }

    /** After the login delay: inbox, one toast for pending requests, then offline notices. */
    private static void loginToasts(long now) {
        // Entries are handled once their server second is reached and removed before the player
        // lookup, so a player who left in the meantime gets nothing.
        if (LOGIN_AT.isEmpty()) return;
        MinecraftServer server = TownService.server();
        if (server == null) return;
        long ms = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = LOGIN_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            if (now < e.getValue()) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue;
            // The inbox is pushed forced so the client gets it even if an earlier hash was stored
            // for this player.
            pushInbox(p, ms, true);
            int n = 0;
            String first = null;
            // Counts live requests to every bourg this player may edit and marks each as toasted;
            // first keeps the name of the earliest in list order. Example: three such requests
            // give the title "3 demandes de jumelage en attente".
            for (Request r : REQUESTS) {
                if (ms >= r.expires) continue;
                Bourg to = bourg(r.to), from = bourg(r.from);
                if (to == null || from == null || !TownService.canEdit(p, to)) continue;
                if (!r.toasted) {
                    r.toasted = true;
                    dirty = true;
                }
                n++;
                if (first == null) first = from.name;
            }
            if (n > 0) {
                Component title = Component.literal(n == 1
                        ? "Demande de jumelage de \u00AB " + nm(first, 11) + " \u00BB"
                        : n + " demandes de jumelage en attente");
                RanksPopups.toast(p, RanksPopups.glyphIcon(GLYPH, COL), title,
                        Component.literal(ANSWER_HINT).withStyle(ChatFormatting.GRAY), COL);
            }
            // Notices come last, after the inbox and the request toast.
            deliverNotices(p);
        }
    }

    // === offline notices ===================================================

    private static void deliverNotices(ServerPlayer p) {
        // Shows and removes every stored notice for this player in one go, using the iterator to
        // remove while walking.
        if (NOTICES.isEmpty()) return;
        Iterator<Notice> it = NOTICES.iterator();
        while (it.hasNext()) {
            Notice k = it.next();
            if (!p.getUUID().equals(k.player)) continue;
            it.remove();
            dirty = true;
            RanksPopups.toast(p, RanksPopups.glyphIcon(GLYPH, k.col), Component.literal(k.title),
                    Component.literal(k.line).withStyle(ChatFormatting.GRAY), k.col);
        }
    }

    /**
     * A null player is ignored. The player's earliest notice is dropped once they have four, then
     * the list head if the global cap is reached; the notice expires seven days from now.
     */
    private static void addNotice(UUID player, String title, String line, int col) {
        if (player == null) return;
        int mine = 0;
        Notice oldest = null;
        for (Notice k : NOTICES) {
            if (!player.equals(k.player)) continue;
            mine++;
            if (oldest == null) oldest = k;
        }
        if (mine >= NOTICES_PER_PLAYER && oldest != null) NOTICES.remove(oldest);
        if (NOTICES.size() >= NOTICES_MAX) NOTICES.remove(0);
        Notice k = new Notice();
        k.player = player;
        k.title = title;
        k.line = line;
        k.col = col;
        k.until = System.currentTimeMillis() + NOTICE_MS;
        NOTICES.add(k);
        dirty = true;
    }

    /**
     * Used by accept to decide whether the proposer needs an offline notice.
     */
    private static boolean online(UUID u) {
        MinecraftServer server = TownService.server();
        return u != null && server != null && server.getPlayerList().getPlayer(u) != null;
    }

    // === proposal inbox ====================================================

    /** Up to four live requests, newest first, addressed to bourgs this player may edit. */
    private static List<TwinInboxPacket.Entry> inboxFor(ServerPlayer p, long ms) {
        // Walks REQUESTS from the end so the newest come first, skips expired ones and targets
        // this player cannot edit, and stops at four entries.
        if (!enabled() || REQUESTS.isEmpty()) return List.of();
        List<TwinInboxPacket.Entry> out = null;
        for (int i = REQUESTS.size() - 1; i >= 0; i--) {
            Request r = REQUESTS.get(i);
            if (ms >= r.expires) continue;
            Bourg to = bourg(r.to), from = bourg(r.from);
            if (to == null || from == null || !TownService.canEdit(p, to)) continue;
            if (out == null) out = new ArrayList<>(2);
            out.add(new TwinInboxPacket.Entry(from.id, to.id, from.name == null ? "" : from.name,
                    to.name == null ? "" : to.name, r.by, r.expires - ms, Math.max(1L, r.expires - r.at)));
            if (out.size() >= 4) break;
        }
        return out == null ? List.of() : out;
    }

    /**
     * ms + msLeft equals the request's expiry, so the hash does not drift as time passes; it
     * changes only when the listed requests do. Example: expires at 10,000,500 ms gives the term
     * 10,000 whatever ms is.
     */
    private static int inboxHash(List<TwinInboxPacket.Entry> list, long ms) {
        int h = 1;
        for (TwinInboxPacket.Entry e : list) {
            h = 31 * h + e.fromId();
            h = 31 * h + e.toId();
            h = 31 * h + e.fromName().hashCode();
            h = 31 * h + Long.hashCode((ms + e.msLeft()) / 1000L);
        }
        return h;
    }

    /** Sends the inbox unless it matches what the player already has (or is empty and never sent). */
    private static void pushInbox(ServerPlayer p, long ms, boolean force) {
        // Unless forced, skips a player never sent an inbox while theirs is empty, and a player
        // whose hash matches the last one sent.
        List<TwinInboxPacket.Entry> list = inboxFor(p, ms);
        int h = inboxHash(list, ms);
        Integer prev = INBOX_SENT.get(p.getUUID());
        if (!force && (prev == null ? list.isEmpty() : prev == h)) return;
        // The hash map is cleared outright past 1024 players, which makes the next pass resend to
        // anyone with requests.
        if (INBOX_SENT.size() > 1024) INBOX_SENT.clear();
        INBOX_SENT.put(p.getUUID(), h);
        PacketDistributor.sendToPlayer(p, new TwinInboxPacket(list));
    }

    /** Pushes inboxes when the request set changed, and periodically anyway. */
    private static void syncInboxes(long now, long ms) {
        // Rolls from, to and expires of every request into one long, with wrapping multiplication;
        // any added, removed or changed request alters it in all but rare collisions.
        long sig = REQUESTS.size();
        for (Request r : REQUESTS) sig = sig * 1000003L + r.from * 65599L + r.to * 31L + r.expires;
        // The 600 s full pass picks up inbox changes that do not touch the request list, such as a
        // player gaining or losing edit rights.
        boolean full = now - lastInboxFull >= INBOX_EVERY || now < lastInboxFull;
        if (sig == inboxSig && !full) return;
        inboxSig = sig;
        if (full) lastInboxFull = now;
        MinecraftServer server = TownService.server();
        // The signature is already updated; with no requests and no inbox ever sent there is
        // nothing to push or to clear.
        if (server == null || REQUESTS.isEmpty() && INBOX_SENT.isEmpty()) return;
        // Each online player gets a packet only if their own inbox changed.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) pushInbox(p, ms, false);
    }

    // === rate limits =======================================================

    /** Drops entries older than a day and returns how many remain. */
    private static int pruneCount(Map<UUID, ArrayDeque<Long>> map, UUID u, long ms) {
        // Drops timestamps a day old or more, and any in the future after a clock change, then
        // removes the empty deque. Example: sends at 10:00 and 09:00 the next day leave a count of
        // 1 at 11:00 that next day.
        ArrayDeque<Long> q = map.get(u);
        if (q == null) return 0;
        while (!q.isEmpty() && (ms - q.peekFirst() >= DAY_MS || q.peekFirst() > ms)) q.pollFirst();
        if (q.isEmpty()) map.remove(u);
        return q.size();
    }

    /**
     * A new player at the cap evicts the earliest-inserted key. At most 8 timestamps are kept,
     * more than the limits of 6 sends and 3 breaks need.
     */
    private static void record(Map<UUID, ArrayDeque<Long>> map, UUID u, long ms) {
        if (!map.containsKey(u) && map.size() >= HISTORY_MAX) map.remove(map.keySet().iterator().next());
        ArrayDeque<Long> q = map.computeIfAbsent(u, k -> new ArrayDeque<>(4));
        q.addLast(ms);
        while (q.size() > 8) q.pollFirst();
        dirty = true;
    }

    /**
     * Directional: request(x, y) does not find a request from y to x.
     */
    private static Request request(int from, int to) {
        for (Request r : REQUESTS) if (r.from == from && r.to == to) return r;
        return null;
    }

    /**
     * Matches the pair in either order and only while the cooldown has not ended.
     */
    private static Cooldown cooldown(int x, int y, long ms) {
        for (Cooldown c : COOLDOWNS) {
            if (ms < c.until && (c.a == x && c.b == y || c.a == y && c.b == x)) return c;
        }
        return null;
    }

    /**
     * A null player is never blocked, which is how accept (passing null) skips this check.
     */
    private static boolean blocked(int bourgId, UUID player, long ms) {
        if (player == null) return false;
        for (Block k : BLOCKS) {
            if (k.bourg == bourgId && player.equals(k.player) && ms < k.until) return true;
        }
        return false;
    }

    /**
     * Replaces any cooldown already on the pair, so a later, shorter cooldown overrides a longer
     * one.
     */
    private static void addCooldown(int x, int y, long until, String why) {
        COOLDOWNS.removeIf(c -> c.a == x && c.b == y || c.a == y && c.b == x);
        if (COOLDOWNS.size() >= COOLDOWNS_MAX) COOLDOWNS.remove(0);
        Cooldown c = new Cooldown();
        c.a = Math.min(x, y);
        c.b = Math.max(x, y);
        c.until = until;
        c.why = why;
        COOLDOWNS.add(c);
        dirty = true;
    }

    /** Rounded-up hours, or days from 48 h on. */
    private static String hours(long ms) {
        // Rounds up to whole hours with a floor of 1, switching to whole days from 48 h. Example:
        // 90 minutes gives "2 h", 47.5 h gives "2 j", 71 h still gives "2 j".
        long h = Math.max(1L, (ms + HOUR_MS - 1L) / HOUR_MS);
        return h >= 48L ? h / 24L + " j" : h + " h";
    }

    /** Why mine may not propose to (or accept from) other, or null when it may. */
    static String refusal(Bourg mine, Bourg other, UUID by, long ms, boolean accepting) {
        // Checks run in a fixed order and the first failure is the message. mine must not be null.
        // Accepting skips blocks, duplicates, the one-outgoing rule and player limits, while a
        // null by skips only the player limits.
        if (!enabled()) return "Le jumelage est desactive sur ce serveur.";
        if (other == null || other.id == mine.id) return "Village inconnu.";
        if (!mine.dim.equals(other.dim)) return "Les deux villages doivent etre dans la meme dimension.";
        // Staff pairs are refused by hand either way; only the message tells whether they are
        // linked automatically.
        if (mine.staff || other.staff) {
            return mayPair(mine, other) ? "Les quartiers de la capitale sont relies d'office."
                    : "Les villages du staff ne se jumellent qu'entre quartiers de la capitale.";
        }
        if (sameOwner(mine, other)) return "Tes propres mats voisins sont relies d'office.";
        // Height is checked first only to pick the clearer message; touching already covers both.
        if (!touching(mine, other)) {
            if (Math.abs(mine.y - other.y) > MAX_DY) return "Trop de denivele entre les deux mats (24 blocs max).";
            return "Les zones doivent se toucher (ecart 16 blocs max).";
        }
        if (link(mine.id, other.id) != null) return "Deja jumeles.";
        int max = maxPerBourg();
        // The per-bourg budget applies on both sides, when accepting as well as when proposing.
        if (countOf(mine.id) >= max) return "Ton village a deja " + max + " jumeaux (maximum).";
        if (countOf(other.id) >= max) return "\u00AB " + other.name + " \u00BB a deja " + max + " jumeaux (maximum).";
        Cooldown c = cooldown(mine.id, other.id, ms);
        if (c != null) return "Pas de nouvelle demande avant " + hours(c.until - ms) + ".";
        if (accepting) return null;
        if (blocked(other.id, by, ms)) return "Proposition impossible pour l'instant.";
        if (request(mine.id, other.id) != null) return "Demande deja envoyee.";
        // One outgoing request per bourg at a time, whatever its target.
        for (Request r : REQUESTS) {
            if (r.from == mine.id) return "Une seule demande en attente par village : annule l'autre d'abord.";
        }
        if (by != null) {
            int pending = 0;
            for (Request r : REQUESTS) if (by.equals(r.by)) pending++;
            // Counts this player's requests across every bourg.
            if (pending >= PENDING_PER_PLAYER) return "Trois demandes en attente au plus par joueur.";
            if (pruneCount(SENDS, by, ms) >= SENT_PER_DAY) return "Six demandes par jour au plus : reessaie demain.";
        }
        return null;
    }

    // === screen actions ====================================================

    /** Actions: 9 propose, 10 accept, 11 decline, 12 cancel, 13 break, 14 show corridor, 15 refresh. */
    static void handle(ServerPlayer p, Bourg mine, byte action, int value, String text) {
        // Editors may act from anywhere; other viewers must be within 64 blocks of the banner and
        // are then stopped at the edit check.
        if (!mayView(p, mine)) return;
        long ms = System.currentTimeMillis();
        UUID u = p.getUUID();
        // Refresh is allowed for any viewer even with the feature off, and is dropped silently
        // inside the 1 s window.
        if (action == 15) {
            Long last = LAST_LIST.get(u);
            // ms - last >= 0 ignores the throttle if the wall clock went backwards.
            if (last != null && ms - last >= 0L && ms - last < LIST_MS) return;
            if (LAST_LIST.size() > 512) LAST_LIST.clear();
            LAST_LIST.put(u, ms);
            send(p, mine);
            return;
        }
        if (!enabled()) {
            fail(p, "Le jumelage est desactive sur ce serveur.");
            resync(p, mine, ms);
            return;
        }
        BourgRegistry reg = BourgRegistry.get();
        Bourg other = reg != null ? reg.get(value) : null;
        // The preview has its own throttle and skips the action throttle and edit check; showLink
        // checks edit rights on either side instead.
        if (action == 14) {
            showLink(p, mine, other, ms);
            return;
        }
        // The throttle is stamped before the edit check, so refused attempts also count.
        Long last = LAST_ACTION.get(u);
        if (last != null && ms - last >= 0L && ms - last < ACTION_MS) {
            fail(p, "Doucement : une action de jumelage toutes les 3 s.");
            resync(p, mine, ms);
            return;
        }
        if (LAST_ACTION.size() > 512) LAST_ACTION.clear();
        LAST_ACTION.put(u, ms);
        if (!TownService.canEdit(p, mine)) {
            fail(p, "Seul le proprietaire du village peut le jumeler.");
            resync(p, mine, ms);
            return;
        }
        // An unknown or self target only resyncs the screen and inbox.
        if (other == null || other.id == mine.id) {
            resync(p, mine, ms);
            return;
        }
        switch (action) {
            case 9:
                propose(p, mine, other, ms);
                break;
            case 10:
                accept(p, mine, other, ms);
                break;
            case 11:
                decline(p, mine, other, "block".equals(text), ms);
                break;
            case 12:
                // Only the player's own outgoing request can be cancelled; nothing is shown when
                // there is none.
                if (REQUESTS.removeIf(r -> r.from == mine.id && r.to == other.id)) {
                    dirty = true;
                    ok(p, "Demande annulee", "\u00AB " + other.name + " \u00BB");
                }
                break;
            case 13:
                revoke(p, mine, other, ms);
                break;
            default:
                break;
        }
        // Every action ends by resyncing the actor, refreshing both bourgs' open screens and
        // pushing any inbox change to other players.
        resync(p, mine, ms);
        refreshOpen(mine.id);
        refreshOpen(other.id);
        syncInboxes(TownService.now(), ms);
    }

    /**
     * The forced push makes the actor's inbox match even when its hash has not changed.
     */
    private static void resync(ServerPlayer p, Bourg mine, long ms) {
        send(p, mine);
        pushInbox(p, ms, true);
    }

    /**
     * Proposing to a bourg that already asked us is answered by accepting its request.
     */
    private static void propose(ServerPlayer p, Bourg mine, Bourg other, long ms) {
        // a request the other way round is answered by accepting it
        Request back = request(other.id, mine.id);
        if (back != null) {
            accept(p, mine, other, ms);
            return;
        }
        String why = refusal(mine, other, p.getUUID(), ms, false);
        if (why != null) {
            fail(p, why);
            return;
        }
        if (REQUESTS.size() >= REQUESTS_MAX) {
            fail(p, "Trop de demandes en cours sur le serveur, reessaie plus tard.");
            return;
        }
        Request r = new Request();
        r.from = mine.id;
        r.to = other.id;
        r.by = p.getUUID();
        r.at = ms;
        r.expires = ms + REQUEST_MS;
        REQUESTS.add(r);
        // The send is counted toward the six per day only after the request is stored.
        record(SENDS, p.getUUID(), ms);
        dirty = true;
        Component title = Component.literal("Demande de jumelage de \u00AB " + nm(mine.name, 11) + " \u00BB");
        Component line2 = Component.literal(ANSWER_HINT).withStyle(ChatFormatting.GRAY);
        // toasted stays false when no owner is online, so loginToasts marks it later.
        r.toasted = toastOwners(other, null, title, line2, COL);
        ok(p, "Demande de jumelage envoyee",
                "\u00AB " + other.name + " \u00BB (" + ownerName(other) + ") \u00B7 elle expire dans 3 jours");
        Ranks.LOGGER.info("[bourg] twin request #{} -> #{} by {}",
                mine.id, other.id, p.getGameProfile().getName());
    }

    /**
     * Rechecks the rules with accepting set and no player, so blocks, duplicates and send limits
     * are skipped.
     */
    private static void accept(ServerPlayer p, Bourg mine, Bourg other, long ms) {
        Request r = request(other.id, mine.id);
        if (r == null || ms >= r.expires) {
            fail(p, "Cette demande n'existe plus.");
            return;
        }
        String why = refusal(mine, other, null, ms, true);
        if (why != null) {
            fail(p, why);
            // The request is dropped only when the pair is already linked or no longer touches;
            // refusals such as budget or cooldown leave it waiting until it expires.
            if (link(mine.id, other.id) != null || !touching(mine, other)) {
                REQUESTS.remove(r);
                dirty = true;
            }
            return;
        }
        if (LINKS.size() >= LINKS_MAX) {
            fail(p, "Trop de jumelages sur le serveur.");
            return;
        }
        // Requests in both directions go, then the link is stored with the proposer as by and the
        // accepting player as with.
        REQUESTS.removeIf(q -> q.from == other.id && q.to == mine.id || q.from == mine.id && q.to == other.id);
        newLink(other.id, mine.id, r.by, p.getUUID(), ms);
        TownRelations.onTwinned(other, mine);
        Component title = Component.literal("Jumeles !");
        Component line2 = Component.literal("\u00AB " + nm(other.name, 12) + " \u00BB et \u00AB "
                + nm(mine.name, 12) + " \u00BB").withStyle(ChatFormatting.GRAY);
        toastOwners(other, null, title, line2, COL);
        toastOwners(mine, null, title, line2, COL);
        // The proposer learns of the acceptance from a notice when offline.
        if (r.by != null && !online(r.by)) {
            addNotice(r.by, "Jumelage accepte", "\u00AB " + nm(mine.name, 20) + " \u00BB \u00B7 bons voisins", COL);
        }
        Ranks.LOGGER.info("[bourg] twins #{} <-> #{} (accepted by {})",
                other.id, mine.id, p.getGameProfile().getName());
    }

    /**
     * A decline of a request that no longer exists does nothing; otherwise the pair gets a one-day
     * cooldown whether or not the player is blocked.
     */
    private static void decline(ServerPlayer p, Bourg mine, Bourg other, boolean block, long ms) {
        Request r = request(other.id, mine.id);
        if (r == null) return;
        REQUESTS.remove(r);
        addCooldown(mine.id, other.id, ms + DECLINE_MS, "declined");
        // Any earlier block of this player by this bourg is replaced, so the 30 days restart.
        if (block && r.by != null) {
            BLOCKS.removeIf(k -> k.bourg == mine.id && r.by.equals(k.player));
            // per-village budget: the block that ends first makes room
            int mineCount = 0;
            Block oldest = null;
            for (Block k : BLOCKS) {
                if (k.bourg != mine.id) continue;
                mineCount++;
                if (oldest == null || k.until < oldest.until) oldest = k;
            }
            // Example: a bourg holding 16 blocks drops the one ending soonest before adding the
            // 17th.
            if (mineCount >= BLOCKS_PER_BOURG && oldest != null) BLOCKS.remove(oldest);
            if (BLOCKS.size() >= BLOCKS_MAX) BLOCKS.remove(0);
            Block k = new Block();
            k.bourg = mine.id;
            k.player = r.by;
            k.until = ms + BLOCK_MS;
            BLOCKS.add(k);
        }
        dirty = true;
        MinecraftServer server = TownService.server();
        // The refusal reaches the proposer as a toast when online, otherwise as a stored notice.
        ServerPlayer asker = server != null && r.by != null ? server.getPlayerList().getPlayer(r.by) : null;
        String refusedLine = "par \u00AB " + nm(mine.name, 28) + " \u00BB";
        if (asker != null) {
            RanksPopups.toast(asker, RanksPopups.glyphIcon(GLYPH, COL), Component.literal("Jumelage refuse"),
                    Component.literal(refusedLine).withStyle(ChatFormatting.GRAY), COL);
        } else if (r.by != null) {
            addNotice(r.by, "Jumelage refuse", refusedLine, COL);
        }
        ok(p, block ? "Demande refusee, joueur bloque 30 jours" : "Demande refusee", "\u00AB " + other.name + " \u00BB");
    }

    /**
     * Automatic links cannot be broken here; staff players bypass the three breaks per day.
     */
    private static void revoke(ServerPlayer p, Bourg mine, Bourg other, long ms) {
        Link l = link(mine.id, other.id);
        if (l == null) return;
        if (l.auto) {
            fail(p, mine.staff
                    ? "Les quartiers de la capitale restent relies d'office (retire le quartier de la capitale)."
                    : "Tes propres mats voisins restent relies d'office.");
            return;
        }
        if (pruneCount(BREAKS, p.getUUID(), ms) >= BREAKS_PER_DAY && !TownService.isStaff(p)) {
            fail(p, "Trois ruptures par jour au plus : reessaie demain.");
            return;
        }
        LINKS.remove(l);
        record(BREAKS, p.getUUID(), ms);
        // The break is recorded toward the daily limit, the pair gets a one-hour cooldown and
        // guests on this link are sent home.
        addCooldown(mine.id, other.id, ms + BREAK_MS, "broken");
        TownGuests.endTwin(mine.id, other.id, TownService.now());
        dirty = true;
        // The other bourg's owners are told, excluding the player who broke it.
        toastOwners(other, p, Component.literal("\u00AB " + mine.name + " \u00BB a rompu le jumelage"),
                Component.literal("avec \u00AB " + other.name + " \u00BB \u00B7 les visiteurs rentrent chez eux")
                        .withStyle(ChatFormatting.GRAY), COL_BAD);
        ok(p, "Jumelage rompu", "\u00AB " + other.name + " \u00BB \u00B7 les visiteurs rentrent chez eux");
        Ranks.LOGGER.info("[bourg] twins #{} <-> #{} broken by {}",
                mine.id, other.id, p.getGameProfile().getName());
    }

    /**
     * The throttle is stamped before the checks, so invalid requests also wait 5 s. A link, edit
     * rights on either side and the player in mine's dimension are all required.
     */
    private static void showLink(ServerPlayer p, Bourg mine, Bourg other, long ms) {
        Long last = LAST_LINK.get(p.getUUID());
        if (last != null && ms - last >= 0L && ms - last < LINK_MS) return;
        if (LAST_LINK.size() > 512) LAST_LINK.clear();
        LAST_LINK.put(p.getUUID(), ms);
        if (other == null || link(mine.id, other.id) == null) return;
        if (!TownService.canEdit(p, mine) && !TownService.canEdit(p, other)) return;
        if (!TownService.sameDim(p, mine)) return;
        PacketDistributor.sendToPlayer(p, corridor(mine, other));
    }

    /** Walkable cells around the midpoint between two twins, as a bit grid centred on the gap. */
    static BourgPlanPacket corridor(Bourg a, Bourg b) {
        // Builds an 81 by 81 grid centred on the middle of the gap along the line between banners.
        // Example: a at (0,0) radius 10 and b at (40,0) radius 10 give g=20, mid=20 and a centre
        // at x=20.
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double d = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // Overlapping zones give a gap of 0, so the centre falls on a's edge.
        double g = Math.max(0.0, d - a.radius - b.radius);
        double mid = a.radius + g / 2.0;
        int ox = (int) Math.floor(a.x + 0.5 + dx / d * mid);
        int oz = (int) Math.floor(a.z + 0.5 + dz / d * mid);
        int oy = (a.y + b.y) / 2;
        int r = CORRIDOR_R;
        int n = 2 * r + 1;
        // 6561 cells need 103 longs, i.e. 6592 bits.
        long[] bits = new long[(n * n + 63) / 64];
        ServerLevel level = TownService.levelOf(a.dim);
        boolean claims = TownService.ftbLoaded() && a.team != null && b.team != null && level != null;
        TownState sa = TownService.state(a.id);
        TownState sb = TownService.state(b.id);
        // A zone's grid is used only once built; without one, cells inside that zone are not
        // filtered by walkability.
        TownGrid ga = sa != null && sa.grid.built ? sa.grid : null;
        TownGrid gb = sb != null && sb.grid.built ? sb.grid : null;
        // Caches one claim lookup per chunk for the whole grid.
        Map<Long, Boolean> chunkOk = new HashMap<>();
        // A cell is kept only within radius + gap + 6 of both banners, which limits the preview to
        // the band between the zones. In the example above both bounds are 36.
        double outA = a.radius + g + SLACK;
        double outB = b.radius + g + SLACK;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int wx = ox - r + i;
                int wz = oz - r + j;
                double da = Math.sqrt(a.dist2(wx + 0.5, wz + 0.5));
                double db = Math.sqrt(b.dist2(wx + 0.5, wz + 0.5));
                if (da > outA || db > outB) continue;
                if (claims) {
                    // Packs chunk x in the high 32 bits and chunk z in the low ones; the mask
                    // keeps a negative z from filling the high half with sign bits.
                    long key = (long) (wx >> 4) << 32 | wz >> 4 & 0xffffffffL;
                    Boolean okc = chunkOk.get(key);
                    if (okc == null) {
                        UUID t = FtbClaims.teamAt(level, wx >> 4, wz >> 4);
                        okc = a.team.equals(t) || b.team.equals(t);
                        chunkOk.put(key, okc);
                    }
                    if (!okc) continue;
                }
                // inside a zone, only cells its grid calls walkable
                if ((!(da <= a.radius) || ga == null || ga.walkable(ga.cellAt(wx, wz)))
                        && (!(db <= b.radius) || gb == null || gb.walkable(gb.cellAt(wx, wz)))) {
                    // Row-major bit index. Example: i=5, j=1 give c=86, which is word 1, bit 22.
                    int c = i + j * n;
                    bits[c >> 6] |= 1L << (c & 0x3f);
                }
            }
        }
        return new BourgPlanPacket(a.id, new BlockPos(ox, oy, oz), (byte) r, bits, (byte) 1);
    }

    /**
     * The whole map is cleared beyond 512 open screens. Records the bourg id and the open time,
     * then sends the first snapshot.
     */
    static void onScreenOpened(ServerPlayer p, Bourg b) {
        if (OPEN.size() > 512) OPEN.clear();
        OPEN.put(p.getUUID(), new long[]{b.id, System.currentTimeMillis()});
        send(p, b);
    }

    /**
     * Marks the caravan change for saving and refreshes both bourgs' open screens.
     */
    static void caravanChanged(Link l) {
        dirty = true;
        refreshOpen(l.a);
        refreshOpen(l.b);
    }

    private static void refreshOpen(int bourgId) {
        if (OPEN.isEmpty()) return;
        // Iterates over a copy because refreshPlayer may remove entries from OPEN.
        for (Map.Entry<UUID, long[]> e : new ArrayList<>(OPEN.entrySet())) {
            if (e.getValue()[0] == bourgId) refreshPlayer(e.getKey());
        }
    }

    /**
     * An entry is dropped, with nothing sent, once 10 minutes have passed since the screen opened,
     * or when the player or bourg is gone.
     */
    private static void refreshPlayer(UUID u) {
        long[] o = OPEN.get(u);
        MinecraftServer server = TownService.server();
        if (o == null || server == null) return;
        if (System.currentTimeMillis() - o[1] > OPEN_WINDOW_MS) {
            OPEN.remove(u);
            return;
        }
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        Bourg b = bourg((int) o[0]);
        if (p != null && b != null) {
            send(p, b);
        } else {
            OPEN.remove(u);
        }
    }

    /** Editors anywhere, others within 64 blocks in the same dimension. */
    static boolean mayView(ServerPlayer p, Bourg b) {
        // 4096 is 64 squared, compared with the horizontal squared distance from the banner.
        if (p == null || b == null) return false;
        if (TownService.canEdit(p, b)) return true;
        return TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= 4096.0;
    }

    static void send(ServerPlayer p, Bourg b) {
        // Viewers who walked away or lost edit rights stop getting updates here, though their OPEN
        // entry stays until it times out.
        if (!mayView(p, b)) return;
        PacketDistributor.sendToPlayer(p, packet(p, b));
    }

    private static String ownerName(Bourg b) {
        return b.staff ? "Staff" : b.founderName != null && !b.founderName.isEmpty() ? b.founderName : "?";
    }

    private static int[] colors(Bourg b) {
        return TownBanner.colors(b);
    }

    /** Rows: twins first, then incoming and outgoing requests, then candidates by gap; 12 at most. */
    private static BourgTwinsPacket packet(ServerPlayer p, Bourg b) {
        // Rows come in order: twins, requests received, requests sent, then candidates nearest
        // first. Candidates stop at 12 rows, and the final cut also trims twins and requests
        // beyond 12.
        long ms = System.currentTimeMillis();
        boolean edit = TownService.canEdit(p, b);
        List<BourgTwinsPacket.View> rows = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        for (Link l : LINKS) {
            if (!l.has(b.id)) continue;
            Bourg o = bourg(l.other(b.id));
            if (o == null) continue;
            byte st = status(l);
            String note = l.auto
                    ? b.staff ? "Quartiers de " + TownCapital.name() + ", relies d'office."
                    : "Tes mats voisins sont relies d'office."
                    : edit ? "" : "Seul le proprietaire du village peut rompre le jumelage.";
            // Twins show as 3 or 4 (automatic) with the link status; breaking is offered only to
            // editors and only on manual links.
            BourgTwinsPacket.View v = view(o, l.auto ? (byte) 4 : (byte) 3, st, gapByte(b, o), l.visits, -1,
                    edit && !l.auto, note);
            rows.add(l.trades.isEmpty() ? v : v.withTrades(l.trades));
        }
        for (Request r : REQUESTS) {
            if (r.to != b.id || ms >= r.expires) continue;
            Bourg o = bourg(r.from);
            if (o == null) continue;
            // Received requests show why accepting would be refused now, with minutes left derived
            // from the expiry.
            String why = refusal(b, o, null, ms, true);
            rows.add(view(o, (byte) 2, (byte) 4, gapByte(b, o), 0, (int) ((r.expires - ms) / 60000L), edit,
                    why != null ? why : edit ? "" : "Seul le proprietaire du village peut repondre."));
        }
        for (Request r : REQUESTS) {
            if (r.from != b.id || ms >= r.expires) continue;
            Bourg o = bourg(r.to);
            if (o == null) continue;
            rows.add(view(o, (byte) 1, (byte) 4, gapByte(b, o), 0, (int) ((r.expires - ms) / 60000L), edit, ""));
        }
        if (reg != null && enabled()) {
            List<Bourg> cand = new ArrayList<>();
            for (Bourg o : reg.all()) {
                // Candidates are non-staff bourgs of another owner in the same dimension that
                // touch this one and have no link or request either way.
                if (o.id != b.id && o.dim.equals(b.dim) && !sameOwner(b, o) && touching(b, o) && !b.staff && !o.staff
                        && link(b.id, o.id) == null && request(b.id, o.id) == null && request(o.id, b.id) == null) {
                    cand.add(o);
                }
            }
            cand.sort(Comparator.comparingDouble(c -> gap(b, c)));
            for (Bourg o : cand) {
                if (rows.size() >= 12) break;
                String why = refusal(b, o, p.getUUID(), ms, false);
                // For non-editors the reason is replaced, so every candidate row is inactive for
                // them.
                if (!edit) why = "Seul le proprietaire du village peut proposer un jumelage.";
                rows.add(view(o, (byte) 0, (byte) 4, gapByte(b, o), 0, -1, why == null, why == null ? "" : why));
            }
        }
        if (rows.size() > 12) rows = new ArrayList<>(rows.subList(0, 12));
        return new BourgTwinsPacket(b.id, b.pos(), enabled(), (byte) maxPerBourg(), edit, rows);
    }

    /** status: 0 candidate, 1 sent, 2 received, 3 twin, 4 automatic twin; link: see statusName. */
    private static BourgTwinsPacket.View view(Bourg o, byte status, byte link, int gap, int visits, int expMin,
            boolean act, String note) {
        // Colours come from TownBanner; the gap is already within 0..127 from gapByte.
        int[] col = colors(o);
        return new BourgTwinsPacket.View(o.id, o.name == null ? "" : o.name, ownerName(o), status, link, (byte) gap,
                visits, expMin, act, o.pos(), (byte) col[0], (byte) col[1], note == null ? "" : note);
    }

    /** Toasts the founder and online team members; true when anyone saw it. */
    private static boolean toastOwners(Bourg b, ServerPlayer except, Component title, Component line2, int col) {
        // The founder gets the toast once, then online team members other than the founder and
        // except; players are compared by identity. Returns whether anyone saw it.
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        String icon = RanksPopups.glyphIcon(GLYPH, col);
        boolean seen = false;
        ServerPlayer founder = b.founder != null ? server.getPlayerList().getPlayer(b.founder) : null;
        if (founder != null && founder != except) {
            RanksPopups.toast(founder, icon, title, line2, col);
            seen = true;
        }
        if (b.team != null && TownService.ftbLoaded()) {
            for (UUID m : FtbClaims.teamMembers(b.team)) {
                ServerPlayer mp = server.getPlayerList().getPlayer(m);
                if (mp != null && mp != founder && mp != except) {
                    RanksPopups.toast(mp, icon, title, line2, col);
                    seen = true;
                }
            }
        }
        return seen;
    }

    /** Shortens to max characters, ending with an ellipsis. */
    private static String nm(String s, int max) {
        // Cuts to max - 1 characters, strips trailing spaces, then adds an ellipsis, giving at
        // most max characters. Example: "Bourg du Nord" with max 10 becomes "Bourg du…". max must
        // be at least 1.
        if (s == null || s.isEmpty()) return "?";
        if (s.length() <= max) return s;
        return s.substring(0, max - 1).stripTrailing() + "\u2026";
    }

    private static void ok(ServerPlayer p, String title, String line) {
        RanksPopups.toast(p, RanksPopups.glyphIcon(GLYPH, COL), Component.literal(title),
                Component.literal(line).withStyle(ChatFormatting.GRAY), COL);
    }

    /**
     * Failures use the "!" icon and the failure colour.
     */
    private static void fail(ServerPlayer p, String why) {
        RanksPopups.toast(p, RanksPopups.glyphIcon("!", COL_BAD), Component.literal("Jumelage"),
                Component.literal(why).withStyle(ChatFormatting.GRAY), COL_BAD);
    }

    // === commands ==========================================================

    /** Staff link without consent; a pair that is not neighbouring, or involves staff, is forced. */
    static String staffTwin(Bourg b, Bourg other) {
        // No consent, budget or cooldown checks apply. The link is forced when the bourgs do not
        // touch or either is staff, and it is not automatic, so owners can still break it by hand.
        if (other == null || other.id == b.id) return "Choisis un autre village.";
        if (!b.dim.equals(other.dim)) return "Les deux villages doivent etre dans la meme dimension.";
        if (link(b.id, other.id) != null)
            return "\u00AB " + b.name + " \u00BB et \u00AB " + other.name + " \u00BB sont deja jumeles.";
        if (LINKS.size() >= LINKS_MAX) return "Trop de jumelages (512).";
        long ms = System.currentTimeMillis();
        // A pending request between the pair is absorbed by the staff link.
        REQUESTS.removeIf(r -> r.from == b.id && r.to == other.id
                || r.from == other.id && r.to == b.id);
        Link l = newLink(b.id, other.id, b.founder, other.founder, ms);
        // newLink computed the verdict unforced, so it is recomputed once forced is known.
        l.forced = !touching(b, other) || b.staff || other.staff;
        l.geo = computeGeo(l);
        // Same-owner pairs are not reported to TownRelations, matching automatic same-owner links.
        if (!sameOwner(b, other)) TownRelations.onTwinned(b, other);
        refreshOpen(b.id);
        refreshOpen(other.id);
        Ranks.LOGGER.info("[bourg] staff twins #{} <-> #{}{}",
                b.id, other.id, l.forced ? " (forced, zones apart)" : "");
        return "\u00AB " + b.name + " \u00BB et \u00AB " + other.name + " \u00BB jumeles (ecart "
                + gapByte(b, other) + " blocs" + (l.forced ? ", lien force : zones non voisines" : "")
                + ") : " + statusName(status(l)) + ".";
    }

    /** Drops every link and pending request touching a bourg; cooldowns stay. */
    static int staffUnlink(Bourg b) {
        // Returns the number of links removed plus one if any request was removed, not a count of
        // requests. Blocks and cooldowns stay.
        long now = TownService.now();
        int n = 0;
        Iterator<Link> it = LINKS.iterator();
        while (it.hasNext()) {
            Link l = it.next();
            if (!l.has(b.id)) continue;
            TownGuests.endTwin(l.a, l.b, now);
            it.remove();
            // Each partner's open screen is refreshed as its link goes; this bourg's screen is
            // refreshed once at the end.
            refreshOpen(l.other(b.id));
            n++;
        }
        if (REQUESTS.removeIf(r -> r.from == b.id || r.to == b.id)) n++;
        if (n > 0) dirty = true;
        refreshOpen(b.id);
        return n;
    }

    /**
     * 4 and any unknown value read as asleep.
     */
    static String statusName(byte st) {
        return switch (st) {
            case 0 -> "chemin ouvert";
            case 1 -> "chemin coupe (rue hors claim)";
            case 2 -> "zones ecartees";
            case 3 -> "mat hors claim";
            default -> "en sommeil";
        };
    }

    /**
     * One text line per link with its status, visits and flags, then one per pending request with
     * its time left.
     */
    static List<String> describe() {
        List<String> out = new ArrayList<>();
        long ms = System.currentTimeMillis();
        for (Link l : LINKS) {
            Bourg a = bourg(l.a), b = bourg(l.b);
            out.add("#" + l.a + " " + (a != null ? a.name : "?") + " <-> #" + l.b + " " + (b != null ? b.name : "?")
                    + " : " + statusName(status(l)) + ", " + l.visits + " visites"
                    + (l.auto ? " (d'office)" : "") + (l.forced ? " (force)" : ""));
        }
        for (Request r : REQUESTS)
            out.add("demande #" + r.from + " -> #" + r.to + " (expire dans " + hours(r.expires - ms) + ")");
        return out;
    }

    // === persistence ======================================================

    private static int readInt(JsonObject o, String k, int d) {
        // A missing or non-primitive key gives the default; a non-numeric primitive throws, and
        // load catches that for the entry being read.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : d;
    }

    private static long readLong(JsonObject o, String k, long d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : d;
    }

    /**
     * A malformed UUID string gives null instead of failing the entry.
     */
    private static UUID uuid(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonPrimitive()) return null;
        try {
            return UUID.fromString(o.get(k).getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    /**
     * A missing file leaves the state empty without marking the load failed. Only a failure of the
     * whole file (unreadable, or not a JSON object) sets loadFailed; a bad entry is skipped on its
     * own.
     */
    private static void load(long ms) {
        loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        BourgRegistry reg = BourgRegistry.get();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            Map<Integer, Integer> perBourg = new HashMap<>();
            int max = maxPerBourg();
            // Oldest first, so the per-village budget keeps the earliest links.
            List<Link> links = new ArrayList<>();
            // Links are parsed first into a side list so they can be sorted by creation time
            // before filtering.
            for (JsonElement el : arr(root, "links")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Link l = new Link();
                    int x = readInt(o, "a", -1), y = readInt(o, "b", -1);
                    l.a = Math.min(x, y);
                    l.b = Math.max(x, y);
                    l.since = readLong(o, "since", ms);
                    l.by = uuid(o, "by");
                    l.with = uuid(o, "with");
                    l.visits = Math.max(0, readInt(o, "visits", 0));
                    l.auto = bool(o, "auto");
                    l.forced = bool(o, "forced");
                    TownEnsemble.readLink(l, o);
                    links.add(l);
                } catch (RuntimeException e) { // one bad line shall not unpair everyone
                    Ranks.LOGGER.warn("[bourg] skipping a malformed twin link");
                }
            }
            links.sort(Comparator.comparingLong(l -> l.since));
            for (Link l : links) {
                // Entries are skipped past the cap, for self or negative ids, and for unknown
                // bourgs when the registry is available. Then duplicates go, then the per-bourg
                // budget is applied oldest first. Example: with a budget of 3, a bourg with four
                // saved links loses the newest.
                if (LINKS.size() >= LINKS_MAX || l.a == l.b || l.a < 0 || reg != null
                        && (reg.get(l.a) == null || reg.get(l.b) == null)) continue;
                if (link(l.a, l.b) != null) continue;
                if (perBourg.getOrDefault(l.a, 0) >= max || perBourg.getOrDefault(l.b, 0) >= max) continue;
                perBourg.merge(l.a, 1, Integer::sum);
                perBourg.merge(l.b, 1, Integer::sum);
                LINKS.add(l);
            }
            // Read after links so a request for a pair that is already linked is dropped; expired,
            // self-directed, unknown and duplicate requests are skipped too.
            for (JsonElement el : arr(root, "requests")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Request r = new Request();
                    r.from = readInt(o, "from", -1);
                    r.to = readInt(o, "to", -1);
                    r.by = uuid(o, "by");
                    r.at = readLong(o, "at", ms);
                    r.expires = readLong(o, "expires", 0);
                    r.toasted = bool(o, "toasted");
                    if (REQUESTS.size() >= REQUESTS_MAX || ms >= r.expires || r.from == r.to
                            || reg != null && (reg.get(r.from) == null || reg.get(r.to) == null)) continue;
                    if (request(r.from, r.to) != null || link(r.from, r.to) != null) continue;
                    REQUESTS.add(r);
                } catch (RuntimeException ignored) {}
            }
            for (JsonElement el : arr(root, "blocks")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Block k = new Block();
                    k.bourg = readInt(o, "bourg", -1);
                    k.player = uuid(o, "player");
                    k.until = readLong(o, "until", 0);
                    // Blocks without a player, already ended, or for an unknown bourg are skipped.
                    if (BLOCKS.size() >= BLOCKS_MAX || k.player == null || ms >= k.until
                            || reg != null && reg.get(k.bourg) == null) continue;
                    BLOCKS.add(k);
                } catch (RuntimeException ignored) {}
            }
            for (JsonElement el : arr(root, "cooldowns")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Cooldown c = new Cooldown();
                    c.a = readInt(o, "a", -1);
                    c.b = readInt(o, "b", -1);
                    c.until = readLong(o, "until", 0);
                    c.why = o.has("why") ? o.get("why").getAsString() : "";
                    // Cooldowns are checked only for cap and expiry, not for existing bourgs.
                    if (COOLDOWNS.size() >= COOLDOWNS_MAX || ms >= c.until) continue;
                    COOLDOWNS.add(c);
                } catch (RuntimeException ignored) {}
            }
            for (JsonElement el : arr(root, "notices")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Notice k = new Notice();
                    k.player = uuid(o, "p");
                    k.title = o.has("title") ? o.get("title").getAsString() : "";
                    k.line = o.has("line") ? o.get("line").getAsString() : "";
                    k.col = readInt(o, "col", COL);
                    k.until = readLong(o, "until", 0);
                    // Notices without a player or title, or already expired, are skipped.
                    if (NOTICES.size() >= NOTICES_MAX || k.player == null || ms >= k.until
                            || k.title.isEmpty()) continue;
                    NOTICES.add(k);
                } catch (RuntimeException ignored) {}
            }
            for (JsonElement el : arr(root, "history")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    UUID u = uuid(o, "p");
                    // The cap is checked on SENDS only; BREAKS is filled for the same players.
                    if (u == null || SENDS.size() >= HISTORY_MAX) continue;
                    readTimes(o, "sends", SENDS, u, ms);
                    readTimes(o, "breaks", BREAKS, u, ms);
                } catch (RuntimeException ignored) {}
            }
            Ranks.LOGGER.info("[bourg] loaded {} twin link(s), {} request(s)", LINKS.size(), REQUESTS.size());
        } catch (Exception e) {
            loadFailed = true;
            // writeNow moves this file to .bad before the next write replaces it.
            Ranks.LOGGER.error("[bourg] bourg_jumelages.json unreadable (kept as .bad at the next save)", e);
        }
    }

    /**
     * A missing or non-array section reads as empty, so a file without that section loads nothing
     * for it.
     */
    private static JsonArray arr(JsonObject root, String k) {
        return root.has(k) && root.get(k).isJsonArray() ? root.getAsJsonArray(k) : new JsonArray();
    }

    /**
     * Keeps up to 8 times in file order that are less than a day old and not in the future; a
     * deque left empty is not stored.
     */
    private static void readTimes(JsonObject o, String k, Map<UUID, ArrayDeque<Long>> map, UUID u, long ms) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return;
        ArrayDeque<Long> q = new ArrayDeque<>(4);
        for (JsonElement t : o.getAsJsonArray(k)) {
            long v = t.getAsLong();
            if (ms - v >= DAY_MS || v > ms || q.size() >= 8) continue;
            q.addLast(v);
        }
        if (!q.isEmpty()) map.put(u, q);
    }

    /**
     * Runs on the caller's thread so the snapshot is taken while no tick changes the lists.
     * Expired requests, blocks, cooldowns and notices are left out; links are all written.
     */
    private static String serialize(long ms) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray la = new JsonArray();
        for (Link l : LINKS) {
            JsonObject o = new JsonObject();
            o.addProperty("a", l.a);
            o.addProperty("b", l.b);
            o.addProperty("since", l.since);
            if (l.by != null) o.addProperty("by", l.by.toString());
            if (l.with != null) o.addProperty("with", l.with.toString());
            o.addProperty("visits", l.visits);
            if (l.auto) o.addProperty("auto", true);
            if (l.forced) o.addProperty("forced", true);
            TownEnsemble.writeLink(l, o);
            la.add(o);
        }
        root.add("links", la);
        JsonArray ra = new JsonArray();
        for (Request r : REQUESTS) {
            if (ms >= r.expires) continue;
            JsonObject o = new JsonObject();
            o.addProperty("from", r.from);
            o.addProperty("to", r.to);
            if (r.by != null) o.addProperty("by", r.by.toString());
            o.addProperty("at", r.at);
            o.addProperty("expires", r.expires);
            if (r.toasted) o.addProperty("toasted", true);
            ra.add(o);
        }
        root.add("requests", ra);
        JsonArray ba = new JsonArray();
        for (Block k : BLOCKS) {
            if (ms >= k.until || k.player == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("bourg", k.bourg);
            o.addProperty("player", k.player.toString());
            o.addProperty("until", k.until);
            ba.add(o);
        }
        root.add("blocks", ba);
        JsonArray ca = new JsonArray();
        for (Cooldown c : COOLDOWNS) {
            if (ms >= c.until) continue;
            JsonObject o = new JsonObject();
            o.addProperty("a", c.a);
            o.addProperty("b", c.b);
            o.addProperty("until", c.until);
            o.addProperty("why", c.why);
            ca.add(o);
        }
        root.add("cooldowns", ca);
        JsonArray na = new JsonArray();
        for (Notice k : NOTICES) {
            if (ms >= k.until || k.player == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("p", k.player.toString());
            o.addProperty("title", k.title);
            o.addProperty("line", k.line);
            o.addProperty("col", k.col);
            o.addProperty("until", k.until);
            na.add(o);
        }
        root.add("notices", na);
        JsonArray ha = new JsonArray();
        // Players from both histories are merged keeping order; each entry holds only last-day
        // times, and a player with none is skipped.
        Set<UUID> players = new LinkedHashSet<>(SENDS.keySet());
        players.addAll(BREAKS.keySet());
        for (UUID u : players) {
            if (ha.size() >= HISTORY_MAX) break;
            JsonObject o = new JsonObject();
            o.addProperty("p", u.toString());
            JsonArray sa = new JsonArray(), xa = new JsonArray();
            ArrayDeque<Long> s = SENDS.get(u), x = BREAKS.get(u);
            if (s != null) for (long t : s) if (ms - t < DAY_MS) sa.add(t);
            if (x != null) for (long t : x) if (ms - t < DAY_MS) xa.add(t);
            if (sa.isEmpty() && xa.isEmpty()) continue;
            o.add("sends", sa);
            o.add("breaks", xa);
            ha.add(o);
        }
        root.add("history", ha);
        return GSON.toJson(root);
    }

    /**
     * Synchronized on the class. A failed load first moves the unreadable file to .bad, replacing
     * any older one, and clears loadFailed only once that move succeeds.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writes a temporary sibling and renames it over the target, atomically where the file
            // system allows, so the file on disk is either the old or the new version.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write is only logged; dirty was cleared when the save was queued, so the
            // next attempt follows the next change.
            Ranks.LOGGER.error("[bourg] failed to save bourg_jumelages.json", e);
        }
    }

    /**
     * Serializes on the calling thread and captures the path. dirty is cleared before queuing, so
     * any change after this snapshot marks the state dirty again.
     */
    private static void saveAsync(long ms) {
        if (file == null) return;
        String json = serialize(ms);
        Path f = file;
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }

    /**
     * Pretty-printed output, used by serialize.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One thread runs writes in the order they were queued; as a daemon it does not keep the JVM
     * alive, which is why stop waits for its final write explicitly.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-BourgJumelages-IO");
        t.setDaemon(true);
        return t;
    });
}
