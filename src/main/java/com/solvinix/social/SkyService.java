/*
 * Keeps a server-side snapshot of sky traffic for the Rising Currents columns: landings at
 * validated belvederes, bourg blazons, links from columns to bourgs, and rival sites for town
 * rivalries, all passed to the pure SkyPlan scheduler. tick runs once a second. It flags a rebuild
 * every 60 calls or when the bourg registry changes, runs a bounded number of landing searches,
 * counts finished stopovers and tracks the Ailier formation badge. rebuild takes the current
 * columns and swaps in immutable copies. Before the swap it reads the previous snapshot so that
 * flights already in progress keep their rate and heat. The per-dimension maps it publishes feed
 * the stopover and formation checks. Every probe of the world reads only chunks that are already
 * loaded.
 */
package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.events.TravelGradient;
import com.solvinix.events.TravelService;
import com.solvinix.network.RisingCurrentsPacket;
import com.solvinix.sky.SkyPlan;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownRivalries;
import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.WalkBits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Bridge between the Rising Currents registries (belvederes + their landing areas, bourgs
 * + their banners) and the pure {@link SkyPlan}: builds the landing / blazon / link / rival
 * snapshot, rebuilt whenever it is marked dirty and at least once a minute.
 *
 * <p>Landing areas are searched near the belvedere: a level 4-slot strip open to the sky,
 * with a clear approach corridor. The search only reads loaded chunks and never forces a
 * load; when they're absent it is retried shortly after.
 */
public final class SkyService {
    /**
     * Largest horizontal distance from a column to a bourg for the two to be linked; nearestBourg
     * compares squared distances, so 200 becomes 40000.
     */
    static final double BLAZON_RANGE = 200.0;
    /**
     * A stopover counts only while a non-spectator player is within this distance of the landing;
     * playerNear uses 96 squared, which is 9216.
     */
    static final double WATCH_RANGE = 96.0;
    /**
     * Radius of the disc of candidate feet columns; with 6, dx²+dz² ≤ 36 admits 113 offsets.
     */
    static final int LANDING_RANGE = 6;
    /**
     * Farthest distance behind each slot that corridorOk probes, starting from distance 2.
     */
    static final int CORRIDOR = 23;
    /**
     * 30 minutes. A stored search result younger than this, with an unchanged landing key, is not
     * searched again; a belvedere whose level is missing also waits this long.
     */
    static final long LANDING_RECHECK_MS = 1800000L;
    /**
     * 10 seconds: the retry delay when the chunks around a belvedere aren't loaded yet.
     */
    static final long LANDING_RETRY_MS = 10000L;
    /**
     * Landing searches allowed per tick call; further belvederes wait for the next second.
     */
    static final int SEARCHES_PER_SECOND = 2;
    /**
     * 30 days: the window of recent stopovers that sets a landing's rate in landingOf.
     */
    static final long RATE_WINDOW_MS = 2592000000L;
    /**
     * Number of tick calls after which a rebuild is flagged anyway.
     */
    static final int RECHECK_SECONDS = 60;

    private SkyService() {}

    /**
     * Current snapshot. rebuild replaces it wholesale with immutable lists, and holdDuringStopover
     * and holdHeat read the previous contents before that swap.
     */
    private static List<SkyPlan.Landing> landings = List.of();
    private static List<SkyPlan.Blazon> blazons = List.of();
    private static List<RisingCurrentsPacket.SkyLink> links = List.of();
    private static List<SkyPlan.RivalSite> rivals = List.of();
    /**
     * Passed to TownRivalries.skyPairs; each pair yields two rival sites, so at most 128 sites.
     */
    static final int MAX_RIVAL_PAIRS = 64;
    /**
     * Columns grouped by dimension string, each with its linked bourg or -1; SkyPlan.planFor needs
     * these to plan a stopover.
     */
    private static Map<String, List<SkyPlan.ColumnLite>> colsByDim = Map.of();
    /**
     * Landings grouped by dimension, for SkyPlan.winsCell contention between landings of the same
     * dimension.
     */
    private static Map<String, List<SkyPlan.Landing>> landingsByDim = Map.of();
    /**
     * Maps a column id to the UUID of its validated belvedere, only for columns that received a
     * landing; it drives searchLandings and countStopovers.
     */
    private static Map<String, UUID> belvedereOfCol = Map.of();

    /** Set when the snapshot must be rebuilt. */
    private static boolean dirty = true;
    /**
     * tick calls counted since the last forced rebuild; reset at RECHECK_SECONDS and by clear.
     */
    private static int seconds = 0;

    /**
     * Only raises the flag. tick returns it, and rebuild clears it.
     */
    public static void markDirty() { dirty = true; }

    static List<SkyPlan.Landing> landings() { return landings; }

    static List<SkyPlan.Blazon> blazons() { return blazons; }

    static List<RisingCurrentsPacket.SkyLink> links() { return links; }

    static List<SkyPlan.RivalSite> rivals() { return rivals; }

    /**
     * Both config switches must be on; a missing config counts as disabled.
     */
    static boolean enabled() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isSkyEnabled() && cfg.isRisingCurrentsEnabled();
    }

    /**
     * Falls back to 25 when no config is loaded; the value goes straight into the SkyPlan planning
     * calls.
     */
    static int periodSlots() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null ? cfg.getSkyPeriodSlots() : 25;
    }

    /**
     * Empties the snapshot and the formation streaks. It leaves dirty set, so the next tick
     * reports a rebuild. The remembered bourg registry isn't reset.
     */
    static void clear() {
        landings = List.of();
        blazons = List.of();
        links = List.of();
        rivals = List.of();
        colsByDim = Map.of();
        landingsByDim = Map.of();
        belvedereOfCol = Map.of();
        WING_STREAK.clear();
        dirty = true;
        seconds = 0;
    }

    /** Rebuilds the snapshot from the given columns; true when it differs from the previous one. */
    static boolean rebuild(List<RisingCurrentsPacket.Column> columns) {
        // Cleared before building, so a markDirty arriving after this point asks for another
        // rebuild.
        dirty = false;
        List<SkyPlan.Landing> nl = new ArrayList<>();
        List<SkyPlan.Blazon> nb = new ArrayList<>();
        List<RisingCurrentsPacket.SkyLink> nk = new ArrayList<>();
        List<SkyPlan.RivalSite> nr = new ArrayList<>();
        Map<String, List<SkyPlan.ColumnLite>> byDim = new HashMap<>();
        Map<String, List<SkyPlan.Landing>> landByDim = new HashMap<>();
        Map<String, UUID> owners = new HashMap<>();
        // When disabled, every list ends up empty. changed is then true only if the previous
        // snapshot had contents.
        if (enabled()) {
            BelvedereRegistry belv = BelvedereRegistry.get();
            BourgRegistry towns = BourgRegistry.get();
            long now = System.currentTimeMillis();
            // Bourg id to blazon, in first-use order. The order is stable from one rebuild to the
            // next, so the list comparison below doesn't report a change just because of ordering.
            Map<Integer, SkyPlan.Blazon> used = new LinkedHashMap<>();
            for (RisingCurrentsPacket.Column c : columns) {
                int bourg = -1;
                Bourg near = towns != null ? nearestBourg(towns, c.dim(), c.x(), c.z()) : null;
                // A bourg not yet used is added only while fewer than 256 blazons exist. Columns
                // near an already-used bourg still link; past the cap a new bourg's column keeps
                // -1 and gets no link.
                if (near != null && (used.containsKey(near.id) || used.size() < 256)) {
                    used.computeIfAbsent(near.id, k -> blazonOf(near));
                    bourg = near.id;
                    nk.add(new RisingCurrentsPacket.SkyLink(c.id(), bourg));
                }
                // Every column is recorded for its dimension, whether or not it has a bourg or a
                // belvedere.
                byDim.computeIfAbsent(c.dim(), k -> new ArrayList<>())
                    .add(new SkyPlan.ColumnLite(c.id(), c.x(), c.y(), c.z(), c.radius(), c.height(), bourg));
                Belvedere b = belv != null ? belvedereOf(belv, c.id()) : null;
                // Only columns with a validated belvedere get a landing, capped at 512; owners is
                // filled only for those columns.
                if (b != null && nl.size() < 512) {
                    // landingOf computes fresh values. holdDuringStopover compares them with the
                    // old entry, which is still in landings because the swap happens later.
                    SkyPlan.Landing l = holdDuringStopover(landingOf(b, c.id(), now), c.dim());
                    nl.add(l);
                    landByDim.computeIfAbsent(c.dim(), k -> new ArrayList<>()).add(l);
                    owners.put(c.id(), b.id);
                }
            }
            if (towns != null) {
                // Each pair is {first bourg id, second bourg id, heat}.
                for (int[] pair : TownRivalries.skyPairs(MAX_RIVAL_PAIRS)) {
                    Bourg a = towns.get(pair[0]);
                    Bourg b = towns.get(pair[1]);
                    // A pair with a missing or staff bourg is skipped.
                    if (a == null || b == null || a.staff || b.staff) continue;
                    // Stops all remaining pairs as soon as a pair would need a new blazon while
                    // 255 or more are used. With 254 used and both bourgs new, both are added and
                    // the count reaches 256.
                    if (!used.containsKey(a.id) && used.size() >= 255
                        || !used.containsKey(b.id) && used.size() >= 255) break;
                    used.computeIfAbsent(a.id, k -> blazonOf(a));
                    used.computeIfAbsent(b.id, k -> blazonOf(b));
                    // Each bourg of the pair hosts one site, facing the other, with the same heat
                    // byte.
                    nr.add(holdHeat(siteOf(a, b, (byte) pair[2])));
                    nr.add(holdHeat(siteOf(b, a, (byte) pair[2])));
                }
            }
            nb.addAll(used.values());
        }
        // Compares list contents element by element against the previous snapshot; the
        // per-dimension maps and owners take no part in the result.
        boolean changed = !nl.equals(landings) || !nb.equals(blazons) || !nk.equals(links) || !nr.equals(rivals);
        landings = List.copyOf(nl);
        blazons = List.copyOf(nb);
        links = List.copyOf(nk);
        rivals = List.copyOf(nr);
        // The per-dimension lists are copied one by one into fresh maps before those maps are
        // published.
        Map<String, List<SkyPlan.ColumnLite>> fd = new HashMap<>();
        byDim.forEach((k, v) -> fd.put(k, List.copyOf(v)));
        Map<String, List<SkyPlan.Landing>> fl = new HashMap<>();
        landByDim.forEach((k, v) -> fl.put(k, List.copyOf(v)));
        colsByDim = fd;
        landingsByDim = fl;
        belvedereOfCol = owners;
        return changed;
    }

    /**
     * While the previous version of this landing still has a stopover under way, keep its
     * rate and its allowed flag so the running flight isn't changed mid-air.
     */
    private static SkyPlan.Landing holdDuringStopover(SkyPlan.Landing next, String dim) {
        // The previous entry is found by column id, with a linear scan of the old snapshot.
        SkyPlan.Landing prev = null;
        for (SkyPlan.Landing o : landings) {
            if (o.colId().equals(next.colId())) { prev = o; break; }
        }
        // There is nothing to hold when the column is new or when rate and allowed flag didn't
        // change.
        if (prev == null || (prev.rateMul10() == next.rateMul10() && prev.allowed() == next.allowed())) return next;
        MinecraftServer server = Ranks.getServer();
        ServerLevel level = server != null ? level(server, dim) : null;
        // Without a loaded level, or without a stopover running now, the new values apply at once.
        if (level == null || !inProgress(prev, dim, level)) return next;
        // Bit 0 (set from the aviators switch in landingOf) comes from the previous landing and
        // every other bit from the new one. For example, prev 1 and next 2 give 1|2 = 3.
        byte flags = (byte) (prev.flags() & 1 | next.flags() & ~1);
        return new SkyPlan.Landing(next.colId(), next.x(), next.y(), next.z(), next.viewYaw(), flags,
            prev.rateMul10());
    }

    /** Same for a rival site: keep the previous heat while a raid of its host is under way. */
    private static SkyPlan.RivalSite holdHeat(SkyPlan.RivalSite next) {
        // Sites are matched by the ordered (host, rival) pair, so each direction of a rivalry is
        // held on its own.
        SkyPlan.RivalSite prev = null;
        for (SkyPlan.RivalSite o : rivals) {
            if (o.hostBourgId() == next.hostBourgId() && o.rivalBourgId() == next.rivalBourgId()) {
                prev = o;
                break;
            }
        }
        if (prev == null || prev.heat() == next.heat()) return next;
        MinecraftServer server = Ranks.getServer();
        ServerLevel level = server != null ? level(server, prev.dim()) : null;
        // Uses the dimension of the previous site. Only the heat is held; position, radius and yaw
        // come from the new site.
        if (level == null || !raidInProgress(prev.hostBourgId(), level)) return next;
        return new SkyPlan.RivalSite(next.hostBourgId(), next.rivalBourgId(), next.dim(), next.x(), next.y(),
            next.z(), next.radius(), next.fromYaw(), prev.heat());
    }

    private static boolean raidInProgress(int host, ServerLevel level) {
        // Looks at the current and the previous slot, because a raid planned in the previous slot
        // can still be flying now.
        long game = level.getGameTime();
        long cur = SkyPlan.slotOf(game);
        long dayAtCur = SkyPlan.dayTimeAtSlotStart(game, level.getDayTime());
        for (SkyPlan.RivalSite o : rivals) {
            if (o.hostBourgId() != host) continue;
            for (long sl = cur - 1; sl <= cur; sl++) {
                // The day time at the start of slot sl is 2400 ticks earlier for each slot back;
                // for cur=10 and sl=9 that is dayAtCur-2400.
                long dayAt = dayAtCur - (cur - sl) * 2400L;
                // A slot counts only if the raid is planned for it and wins against the other
                // rival sites in the old snapshot.
                if (!SkyPlan.raidPlanned(o, sl, dayAt) || !SkyPlan.raidWins(o, sl, rivals, dayAt)) continue;
                SkyPlan.Stopover st = SkyPlan.planRaid(o, sl, dayAt);
                // Running means the planned raid has started (t0 ≤ now) and not yet reached its
                // end tick.
                if (st != null && st.t0() <= game && SkyPlan.endTick(st) > game) return true;
            }
        }
        return false;
    }

    private static boolean inProgress(SkyPlan.Landing l, String dim, ServerLevel level) {
        // Same two-slot test as raidInProgress, but for landing stopovers. It uses the
        // per-dimension columns and landings of the previous rebuild, since the new maps aren't
        // published yet.
        int period = periodSlots();
        long game = level.getGameTime();
        long cur = SkyPlan.slotOf(game);
        long dayAtCur = SkyPlan.dayTimeAtSlotStart(game, level.getDayTime());
        List<SkyPlan.ColumnLite> cols = colsByDim.getOrDefault(dim, List.of());
        List<SkyPlan.Landing> same = landingsByDim.getOrDefault(dim, List.of());
        for (long sl = cur - 1; sl <= cur; sl++) {
            long dayAt = dayAtCur - (cur - sl) * 2400L;
            if (!SkyPlan.planned(l, sl, l.rateMul(), period, dayAt)
                || !SkyPlan.winsCell(l, sl, same, period, dayAt)) continue;
            SkyPlan.Stopover st = SkyPlan.planFor(l, sl, cols, l.rateMul(), dayAt, period);
            if (st != null && st.t0() <= game && SkyPlan.endTick(st) > game) return true;
        }
        return false;
    }

    private static Belvedere belvedereOf(BelvedereRegistry reg, String colId) {
        // The registry is only null-checked; the lookup itself goes through TravelGradient by
        // column id, and only a VALIDATED belvedere is returned.
        if (reg == null) return null;
        Belvedere b = TravelGradient.belvedereByColumn(colId);
        return b != null && b.status == Belvedere.Status.VALIDATED ? b : null;
    }

    private static SkyPlan.Landing landingOf(Belvedere b, String colId, long now) {
        // The stored search result only counts while the belvedere's landing key is unchanged.
        boolean searched = b.landAt > 0 && b.landKey == b.landingKey();
        boolean valid = searched && b.landValid;
        // Without a current search result the landing falls back to the belvedere's own position,
        // and the valid bit stays off.
        double x = searched ? b.landX : b.x;
        double y = searched ? b.landY : b.y;
        double z = searched ? b.landZ : b.z;
        // Bit 0 is the aviators switch and bit 1 is a valid landing area.
        byte flags = (byte) ((b.aviators ? 1 : 0) | (valid ? 2 : 0));
        int recent = b.stats.recentSince(now - RATE_WINDOW_MS);
        // Stopovers in the last 30 days set the rate: 4 or more give 20, 2 or 3 give 15, fewer
        // give 10. For example, 3 recent stopovers give 15.
        byte rate = (byte) (recent >= 4 ? 20 : recent >= 2 ? 15 : 10);
        return new SkyPlan.Landing(colId, x, y, z, Mth.wrapDegrees(b.yaw), flags, rate);
    }

    private static SkyPlan.RivalSite siteOf(Bourg host, Bourg rival, byte heat) {
        // The offset from rival to host. It is used as a heading only for the same dimension and
        // more than one block apart (squared distance above 1).
        double dx = host.x - rival.x;
        double dz = host.z - rival.z;
        float yaw;
        if (host.dim.equals(rival.dim) && dx * dx + dz * dz > 1.0) {
            yaw = SkyPlan.headingYaw(dx, dz);
        } else {
            // No usable direction: a stable pseudo-random heading per pair.
            yaw = Math.floorMod(SkyPlan.mix("r:" + host.id + ">" + rival.id, 0L), 360L) - 180L;
        }
        // The site sits at the centre of the host's block, and any positive heat is reduced to 1,
        // so heat 3 becomes 1 and 0 stays 0.
        return new SkyPlan.RivalSite(host.id, rival.id, host.dim, host.x + 0.5, host.y, host.z + 0.5, host.radius, yaw,
            (byte) (heat > 0 ? 1 : 0));
    }

    private static Bourg nearestBourg(BourgRegistry reg, String dim, double x, double z) {
        Bourg best = null;
        // Starting from the squared range means only bourgs within BLAZON_RANGE can be chosen.
        double bestD = BLAZON_RANGE * BLAZON_RANGE;
        for (Bourg b : reg.all()) {
            // Only bourgs with netOpen set and in the column's dimension are considered.
            if (!b.netOpen || !b.dim.equals(dim)) continue;
            double d = b.dist2(x, z);
            // A nearer bourg wins. At equal distance the lower id wins, so the result doesn't
            // depend on the order in which reg.all() returns bourgs.
            if (d <= bestD && (best == null || d < bestD || b.id < best.id)) {
                best = b;
                bestD = d;
            }
        }
        return best;
    }

    private static SkyPlan.Blazon blazonOf(Bourg b) {
        List<SkyPlan.Pattern> pats = new ArrayList<>(b.bannerPatterns.size());
        for (Bourg.BannerLayer l : b.bannerPatterns) pats.add(new SkyPlan.Pattern(l.assetId(), l.dye()));
        // The background uses bannerBase when it is 0 or more, otherwise colorBg. The foreground
        // uses the first pattern's dye, or colorFg when there are no patterns.
        int bg = b.bannerBase >= 0 ? b.bannerBase : b.colorBg;
        int fg = !b.bannerPatterns.isEmpty() ? b.bannerPatterns.get(0).dye() : b.colorFg;
        // A null name becomes an empty string; the pattern list is copied into an immutable list.
        return new SkyPlan.Blazon(b.id, b.name != null ? b.name : "", bg, fg, List.copyOf(pats));
    }

    /**
     * Returns false only for a missing registry or belvedere. It saves and logs only when the
     * value actually changes, but the chat confirmation and the sync happen either way.
     */
    public static boolean setAviators(ServerPlayer actor, Belvedere b, boolean on) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg == null || b == null) return false;
        if (b.aviators != on) {
            b.aviators = on;
            reg.touch();
            reg.save();
            Ranks.LOGGER.info("[ciel] {} switched the aviators of belvedere '{}' ({}) {}",
                actor.getGameProfile().getName(), b.name, b.ownerName, on ? "on" : "off");
        }
        // Wording depends on whether the actor owns the belvedere.
        String whose = actor.getUUID().equals(b.ownerUuid) ? "ton panorama"
            : "le panorama \u00ab " + b.name + " \u00bb";
        actor.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal(on ? "Les aviateurs pourront de nouveau se poser sur " + whose + "."
                : "Plus d'escale d'aviateurs sur " + whose + ".").withStyle(ChatFormatting.GREEN)));
        TravelService.sync(actor);
        MinecraftServer server = Ranks.getServer();
        // The owner is synced too when online and not the actor, so both views show the new
        // switch.
        ServerPlayer owner = server != null && !actor.getUUID().equals(b.ownerUuid)
            ? server.getPlayerList().getPlayer(b.ownerUuid) : null;
        if (owner != null) TravelService.sync(owner);
        return true;
    }

    /**
     * The last seen registry instance and version; comparing them each tick catches both a
     * replaced registry and an edit inside it.
     */
    private static int seenBourgVersion = Integer.MIN_VALUE;
    private static BourgRegistry seenBourgs = null;

    /** Periodic work, run once a second. */
    static boolean tick(MinecraftServer server) {
        // Every 60th call forces a rebuild even when nothing reported a change.
        if (++seconds >= RECHECK_SECONDS) { seconds = 0; dirty = true; }
        // A new bourg registry instance or a changed version forces a rebuild.
        BourgRegistry towns = BourgRegistry.get();
        // A null registry is treated as version -1, so losing the registry also counts as a
        // change.
        int tv = towns != null ? towns.version() : -1;
        if (towns != seenBourgs || tv != seenBourgVersion) {
            seenBourgs = towns; seenBourgVersion = tv; dirty = true;
        }
        // When disabled or without a server, searches, counting and badges are skipped, but the
        // flag is still returned.
        if (server == null || !enabled()) return dirty;
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg == null) return dirty;

        // A search that finds a different landing area marks the snapshot for rebuild;
        // countStopovers and checkWings still work on the current snapshot.
        if (searchLandings(server, reg)) dirty = true;
        countStopovers(server, reg);
        checkWings(server);
        return dirty;
    }

    // ---------- Ailier badge (30 s in formation) -----------------

    static final String WING_BADGE = "ailier";
    /** How close to one of our flying aviators counts as flying with them. */
    static final double WING_RANGE = 15.0;
    /** Seconds in formation with the same stopover to earn the badge. */
    static final int WING_SECONDS = 30;
    /** Horizontal distance from a landing beyond which its aviators aren't tested. */
    static final double WING_SCAN = 340.0;
    /** Per player: formation key, then seconds counted with it. */
    private static final Map<UUID, long[]> WING_STREAK = new HashMap<>();
    /**
     * One Pose reused for every position query in formationKey; SkyPlan.at overwrites it each
     * time.
     */
    private static final SkyPlan.Pose WP = new SkyPlan.Pose();

    /**
     * Each second, every elytra flier without the badge is tested against the aviators in
     * flight. Seconds are counted per stopover; switching to another stopover restarts the
     * count, and reaching {@link #WING_SECONDS} grants the badge.
     */
    private static void checkWings(MinecraftServer server) {
        // With no landings there can be no formation, so any leftover streaks are dropped.
        if (landings.isEmpty()) { if (!WING_STREAK.isEmpty()) WING_STREAK.clear(); return; }
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;
        int period = periodSlots();
        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> players = level.players();
            if (players.isEmpty()) continue;
            String dim = null;
            for (ServerPlayer p : players) {
                // Only players gliding on elytra are tested, and spectators are left out.
                if (!p.isFallFlying() || p.isSpectator()) continue;
                PlayerRankData d = db.get(p.getUUID());
                // Players without a database record, or already holding the badge, are skipped.
                if (d == null || d.getEventBadges().getOrDefault(WING_BADGE, 0) > 0) continue;
                // Computed lazily, once per level, and only if some player there qualifies.
                if (dim == null) dim = level.dimension().location().toString();
                // Flying with an aviator that is climbing, gliding or circling,
                // not merely airborne near the column.
                long key = formationKey(level, p,
                    landingsByDim.getOrDefault(dim, List.of()),
                    colsByDim.getOrDefault(dim, List.of()), period);
                // A second without a formation neither counts nor resets the streak; the count
                // carries on when the same key returns.
                if (key == 0L) continue;
                long[] w = WING_STREAK.computeIfAbsent(p.getUUID(), k -> new long[2]);
                // A different stopover restarts the count from zero.
                if (w[0] != key) { w[0] = key; w[1] = 0; }
                // The badge is granted on the 30th counted second, after which the streak is
                // removed.
                if (++w[1] < WING_SECONDS) continue;
                WING_STREAK.remove(p.getUUID());
                EventReward r = new EventReward();
                r.badge = WING_BADGE;
                EventRewards.grant(server, p.getUUID(), r, "30 s en formation avec les aviateurs");
                Ranks.LOGGER.info("[ciel] {} earned the Ailier badge", p.getGameProfile().getName());
            }
        }
        // Drop streaks of players gone from the server.
        if (WING_STREAK.size() > 256) WING_STREAK.keySet().removeIf(
            u -> server.getPlayerList().getPlayer(u) == null);
    }

    /**
     * Identity of the stopover one of whose climbing, gliding or circling aviators is within
     * {@link #WING_RANGE} of the player, or 0. Derived from the stopover's destination and
     * start tick, never 0.
     */
    private static long formationKey(ServerLevel level, ServerPlayer p,
                                     List<SkyPlan.Landing> same,
                                     List<SkyPlan.ColumnLite> cols, int period) {
        // Without landings in the player's dimension there is nothing to fly with.
        if (same.isEmpty()) return 0L;
        long game = level.getGameTime();
        long cur = SkyPlan.slotOf(game);
        long dayAtCur = SkyPlan.dayTimeAtSlotStart(game, level.getDayTime());
        SkyPlan.Pose wp = WP;
        double px = p.getX(), py = p.getY(), pz = p.getZ();
        double r2 = WING_RANGE * WING_RANGE;
        for (SkyPlan.Landing l : same) {
            // Landings with the allowed flag off are skipped, as are those farther than WING_SCAN
            // horizontally (340 squared is 115600).
            if (!l.allowed()) continue;
            double dx = l.x() - px, dz = l.z() - pz;
            if (dx * dx + dz * dz > WING_SCAN * WING_SCAN) continue;
            // As in the other checks, the current and the previous slot are tried, since a
            // stopover from the previous slot may still be airborne.
            for (long sl = cur - 1; sl <= cur; sl++) {
                long dayAt = dayAtCur - (cur - sl) * 2400L;
                if (!SkyPlan.planned(l, sl, l.rateMul(), period, dayAt)
                        || !SkyPlan.winsCell(l, sl, same, period, dayAt)) continue;
                SkyPlan.Stopover s = SkyPlan.planFor(l, sl, cols, l.rateMul(), dayAt, period);
                // Only stopovers in flight at this tick are considered.
                if (s == null || game < s.t0() || game >= SkyPlan.endTick(s)) continue;
                for (int k = 0; k < s.count(); k++) {
                    // Places aviator k at the number of ticks elapsed since the stopover started;
                    // an aviator landed or in any other phase doesn't count.
                    SkyPlan.at(s, k, game - s.t0(), wp);
                    SkyPlan.Phase ph = wp.phase();
                    if (ph != SkyPlan.Phase.CLIMB && ph != SkyPlan.Phase.GLIDE
                        && ph != SkyPlan.Phase.CIRCLE) continue;
                    double ex = wp.x - px, ey = wp.y - py, ez = wp.z - pz;
                    if (ex * ex + ey * ey + ez * ez <= r2)
                        return (SkyPlan.hash(s.destColId()) ^ s.t0() * 0x9E3779B97F4A7C15L) | 1L;
                }
            }
        }
        return 0L;
    }

    // ---------- landing searches (bounded per second) ---------------------------

    private static boolean searchLandings(MinecraftServer server, BelvedereRegistry reg) {
        long now = System.currentTimeMillis();
        int budget = SEARCHES_PER_SECOND;
        boolean changed = false;
        // Only belvederes that got a landing in the last rebuild are searched.
        for (UUID id : belvedereOfCol.values()) {
            Belvedere b = reg.get(id);
            // A belvedere whose retry time hasn't passed is skipped.
            if (b == null || now < b.landRetryAt) continue;
            long key = b.landingKey();
            // Skipped when a result exists for the current landing key and is younger than
            // LANDING_RECHECK_MS.
            if (b.landAt > 0 && b.landKey == key
                && now - b.landAt < LANDING_RECHECK_MS) continue;
            ServerLevel level = level(server, b.dim);
            if (level == null) { b.landRetryAt = now + LANDING_RECHECK_MS; continue; }
            int bx = Mth.floor(b.x), bz = Mth.floor(b.z);
            // Every chunk touching the square of half-width 34 around the belvedere must be
            // loaded. For bx=100 that is chunk x 4 to 8, so 25 chunks in all.
            if (!areaLoaded(level, bx, bz, 34)) {
                // Chunks not loaded: never force them, retry shortly.
                b.landRetryAt = now + LANDING_RETRY_MS;
                continue;
            }
            // Checked only after the loaded-area test, so belvederes waiting for chunks don't use
            // up the budget. With a budget of 2, the third search breaks the loop.
            if (budget-- <= 0) {
                // Over budget: the rest waits for the next second.
                break;
            }
            double[] found = searchLanding(level, b);
            boolean valid = found != null;
            double x = valid ? found[0] : b.x;
            double y = valid ? found[1] : b.y;
            double z = valid ? found[2] : b.z;
            // The new result is the same when the key and valid flag match and each coordinate is
            // within 0.001 of the stored one.
            boolean same = b.landAt > 0 && b.landKey == key
                && b.landValid == valid
                && Math.abs(b.landX - x) < 0.001 && Math.abs(b.landY - y) < 0.001
                && Math.abs(b.landZ - z) < 0.001;
            // Always stored, even when unchanged, which refreshes landAt and restarts the recheck
            // delay.
            b.landX = x; b.landY = y; b.landZ = z;
            b.landValid = valid; b.landKey = key; b.landAt = now;
            reg.markDirty();
            // Only a real change is logged and asks for a rebuild.
            if (!same) {
                changed = true;
                Ranks.LOGGER.info("[ciel] belvedere '{}' of {}: {}", b.name, b.ownerName,
                    valid ? "landing area at " + (int) Math.floor(x) + " "
                          + (int) Math.floor(y) + " " + (int) Math.floor(z)
                          : "no landing area, fly-overs only");
            }
        }
        return changed;
    }

    /**
     * Successful-stopover accounting. A stopover counts once its aviators have arrived
     * while a player is near the landing, for allowed and valid landings only. The current
     * and previous slots are checked, and a slot is never counted twice.
     */
    private static void countStopovers(MinecraftServer server, BelvedereRegistry reg) {
        if (landings.isEmpty()) return;
        int period = periodSlots();
        for (SkyPlan.Landing l : landings) {
            // Only landings with both the allowed and the valid bits count.
            if (!l.allowed() || !l.valid()) continue;
            UUID id = belvedereOfCol.get(l.colId());
            Belvedere b = id != null ? reg.get(id) : null;
            if (b == null) continue;
            ServerLevel level = level(server, b.dim);
            // Nothing counts unless a player is close enough to watch.
            if (level == null || !playerNear(level, l.x(), l.y(), l.z())) continue;
            long game = level.getGameTime();
            long cur = SkyPlan.slotOf(game);
            long dayAtCur = SkyPlan.dayTimeAtSlotStart(game, level.getDayTime());
            java.util.List<SkyPlan.ColumnLite> cols = colsByDim.getOrDefault(b.dim, List.of());
            java.util.List<SkyPlan.Landing> same = landingsByDim.getOrDefault(b.dim, List.of());
            for (long sl = cur - 1; sl <= cur; sl++) {
                // Slots at or before the last counted one are skipped, so each slot is counted at
                // most once, and counting never goes backwards.
                if (sl <= b.skyLastSlot) continue;
                long dayAt = dayAtCur - (cur - sl) * 2400L;
                if (!SkyPlan.planned(l, sl, l.rateMul(), period, dayAt)
                    || !SkyPlan.winsCell(l, sl, same, period, dayAt)) continue;
                SkyPlan.Stopover s = SkyPlan.planFor(l, sl, cols, l.rateMul(), dayAt, period);
                // Fly-overs don't count as stopovers.
                if (s == null || s.flyover()) continue;
                long arrive = SkyPlan.arrivalTick(s);
                // A negative arrival tick means no arrival. A stopover counts from its arrival
                // tick until its end tick.
                if (arrive < 0 || game < arrive || game >= SkyPlan.endTick(s)) continue;
                // Recording the slot before the counter goes up stops the next tick from counting
                // the same slot again.
                b.skyLastSlot = sl;
                b.stopovers++;
                // Stamp the visiting bourg's blazon into the belvedere's album.
                boolean stamped = b.addStamp(s.blazonBourgId());
                reg.markDirty();
                Ranks.LOGGER.debug("[ciel] stopover at belvedere '{}' (slot {}, {} aviator(s){})",
                    b.name, sl, s.count(), stamped ? ", new stamp" : "");
                ServerPlayer owner = server.getPlayerList().getPlayer(b.ownerUuid);
                if (owner != null) TravelService.sync(owner);
            }
        }
    }

    private static boolean playerNear(ServerLevel level, double x, double y, double z) {
        // Compared squared, with spectators left out.
        final double NEAR = WATCH_RANGE * WATCH_RANGE; // aviator could be seen
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && p.distanceToSqr(x, y, z) <= NEAR) return true;
        }
        return false;
    }

    /**
     * Offsets of the disc of radius {@link #LANDING_RANGE} in search order: nearest first,
     * ties by dx, then dz.
     */
    private static final int[] OFFSETS = offsets(LANDING_RANGE);

    /**
     * Lists every (dx, dz) with dx²+dz² ≤ range², sorted by squared distance, then dx, then dz.
     * The first offset is (0,0), then (-1,0), (0,-1), (0,1), (1,0).
     */
    private static int[] offsets(int range) {
        List<int[]> pts = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                if (dx * dx + dz * dz <= range * range) pts.add(new int[]{dx, dz});
            }
        }
        pts.sort(Comparator.<int[]>comparingInt(p -> p[0] * p[0] + p[1] * p[1])
            .thenComparingInt(p -> p[0]).thenComparingInt(p -> p[1]));
        // Flattened as dx, dz pairs, so the search steps through the array two entries at a time.
        int[] out = new int[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) { out[2 * i] = pts.get(i)[0]; out[2 * i + 1] = pts.get(i)[1]; }
        return out;
    }

    /**
     * Search one belvedere's landing area. Returns land-surface {@code [x, y, z]} (the
     * aviator's future feet) or null when none. All probing is read-only on loaded chunks.
     */
    static double[] searchLanding(ServerLevel level, Belvedere b) {
        float yaw = Mth.wrapDegrees(b.yaw);
        double fx = SkyPlan.facingX(yaw), fz = SkyPlan.facingZ(yaw);
        double rx = SkyPlan.rightX(yaw), rz = SkyPlan.rightZ(yaw);
        int bx = Mth.floor(b.x), by = Mth.floor(b.y), bz = Mth.floor(b.z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Candidates are tried nearest first, and the first that passes is returned, so the
        // landing is the closest fitting spot.
        for (int i = 0; i < OFFSETS.length; i += 2) {
            int cx = bx + OFFSETS[i], cz = bz + OFFSETS[i + 1];
            double px = cx + 0.5, pz = cz + 0.5; // block centre
            // Feet column: highest walkable surface in [by-8, by+2] from a clear foot+head.
            int feet = Integer.MIN_VALUE;
            // Scans 11 heights from by+2 down to by-8 and takes the highest feet height that stand
            // accepts.
            for (int y = by + 2; y >= by - 8; y--) {
                if (stand(level, cx, y, cz, m) >= 0) { feet = y; break; }
            }
            if (feet == Integer.MIN_VALUE) continue; // void / deep hole
            double top = stand(level, cx, feet, cz, m);
            // The floor block's top: for feet=65 and a full block (top 1.0) this is 65.0, and for
            // top 0.5 it is 64.5.
            double floorY = (feet - 1) + top;
            if (slotsOk(level, px, pz, rx, rz, feet, top, m)
                && corridorOk(level, px, pz, fx, fz, rx, rz, floorY)) {
                return new double[]{px, floorY, pz};
            }
        }
        return null;
    }

    /** All four slot columns must be level, clear and exposed (the aviators land there). */
    private static boolean slotsOk(ServerLevel level, double px, double pz,
                                   double rx, double rz, int feet, double top, BlockPos.MutableBlockPos m) {
        for (int k = 0; k < 4; k++) {
            // Each slot is shifted sideways along the right vector by slotLateral(k) from the
            // candidate's block centre.
            double lat = SkyPlan.slotLateral(k);
            int x = Mth.floor(px + rx * lat), z = Mth.floor(pz + rz * lat);
            double t = stand(level, x, feet, z, m);
            // Every slot needs a standable floor at the same feet height, with a top within 0.07
            // of the centre's.
            if (t < 0 || Math.abs(t - top) > 0.07) return false;
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) return false;
            // Here the heightmap gives the y of the highest motion-blocking block; any such block
            // above the floor block fails the slot.
            if (chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) > feet - 1) {
                return false; // roof over the aviator
            }
        }
        return true;
    }

    /**
     * The approach corridor of every slot: at distances 2..{@link #CORRIDOR} behind the slot
     * along the facing direction, the highest blocking surface must stay below the approach
     * path, which rises with the distance from the landing floor.
     */
    private static boolean corridorOk(ServerLevel level, double px, double pz,
                                      double fx, double fz, double rx, double rz, double floorY) {
        for (int k = 0; k < 4; k++) {
            double lat = SkyPlan.slotLateral(k);
            double gx = px + rx * lat, gz = pz + rz * lat;
            // Steps backwards along the facing direction, from each slot's lateral position.
            for (int d = 2; d <= CORRIDOR; d++) {
                int x = Mth.floor(gx - fx * d), z = Mth.floor(gz - fz * d);
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) return false;
                int highest = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                // The allowed height above the floor grows with distance: about 0.27 at d=2, 0.53
                // at d=3 and 2.53 at d=23.
                double path = d <= 1.2 ? 0
                    : d <= 2.7 ? 0.5 * (d - 1.2) / 1.5
                    : 0.5 + (d - 2.7) / 10.0;
                // The top of the highest blocking block must not exceed floor+path+0.3. With
                // floorY 64 at d=23 the limit is 66.83, so a highest block at y 65 passes and one
                // at y 66 fails.
                if (highest + 1 > floorY + path + 0.3) return false;
            }
        }
        return true;
    }

    /**
     * Standing height on column (x, feet.., z): ground-block top (its actual collision +
     * slabs) when a walkable solid sits at y=feet-1, air+air above; -1 otherwise.
     */
    private static double stand(ServerLevel level, int x, int feet, int z,
                                BlockPos.MutableBlockPos m) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        // An unloaded chunk counts as not standable; it is never loaded here.
        if (chunk == null) return -1;
        int floor = bits(chunk, m.set(x, feet - 1, z));
        // The floor block must be solid and carry neither of the masked bits.
        if (!WalkBits.solid(floor) || (floor & 0x1080) != 0) return -1;
        // Both the foot and the head cell must be non-solid and free of the masked bits.
        for (int dy = 0; dy <= 1; dy++) {
            int p = bits(chunk, m.set(x, feet + dy, z));
            if (WalkBits.solid(p) || (p & 0x1100) != 0) return -1;
        }
        // The floor block's top height in sixteenths, turned into a fraction of a block.
        return WalkBits.top16(floor) / 16.0;
    }

    private static int bits(LevelChunk chunk, BlockPos pos) {
        // A runtime exception while computing the bits yields a fixed fallback bit set instead of
        // escaping.
        try { return BlockRules.compute(chunk.getBlockState(pos)); }
        catch (RuntimeException e) { return 32848; }
    }

    private static boolean areaLoaded(ServerLevel level, int x, int z, int r) {
        // Walks every chunk overlapping the square from x-r to x+r and z-r to z+r, failing on the
        // first one that isn't loaded.
        for (int ccx = (x - r) >> 4; ccx <= (x + r) >> 4; ccx++) {
            for (int ccz = (z - r) >> 4; ccz <= (z + r) >> 4; ccz++) {
                if (level.getChunkSource().getChunkNow(ccx, ccz) == null) return false;
            }
        }
        return true;
    }

    private static ServerLevel level(MinecraftServer server, String dim) {
        // A null or unparsable dimension string gives null; an unknown dimension gives whatever
        // server.getLevel returns for that key.
        ResourceLocation rl = dim != null ? ResourceLocation.tryParse(dim) : null;
        return rl != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, rl)) : null;
    }
}
