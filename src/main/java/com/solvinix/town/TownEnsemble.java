package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.events.TravelService;
import com.solvinix.events.ritual.FoireService;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.network.town.BourgDecorPacket;
import com.solvinix.town.sim.EnsembleRules;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The village group scenes acted out by the villagers: a CEREMONY when a building levels up, a FAIR
 * while the village hosts the foire or holds its evening market, and a DANCE in staff villages. Scenes
 * are only requested while a player stands within {@link #SPECTATOR} blocks of their anchor.
 *
 * <p>Also carries the caravan trade between twinned villages and the worksite stamps given to
 * outsiders who contribute to a village's buildings.
 */
public final class TownEnsemble {

    private static final int GOLD = 0xC9A227;

    private static final double SPECTATOR = 40.0;
    /**
     * 100 ticks, five seconds at 20 ticks a second.
     */
    private static final long CEREMONY_TRY = 100L;
    /**
     * 24000 ticks is one Minecraft day.
     */
    private static final long CEREMONY_WINDOW = 24_000L; // a pending ceremony expires after this
    private static final long CEREMONY_STAGE = 2_400L;
    private static final int CEREMONIES_PER_BOURG = 4;
    private static final long FAIR_GAP_MIN = 2_400L, FAIR_GAP_MAX = 4_800L;
    private static final long FAIR_STAGE = 2_400L;
    /**
     * Also the retry interval of the dance.
     */
    private static final long DECOR_EVERY = 600L;
    /**
     * Seconds, not ticks.
     */
    private static final short DECOR_LIFE_S = 45;

    private TownEnsemble() {}

    private static final Random RND = new Random();

    /** A building level-up, waiting for somebody to watch. In memory only. */
    private static final class Ceremony {
        long key;
        int type, level;
        int ax, ay, az;   // the building's anchor
        int cx, cz;       // the centre of the building
        long until;       // the ceremony expires here
        long stagedUntil; // deadline for the scene to gather
        long nextTry;
        TownState st;     // the state the scene was requested on
        int sceneId = -1;
        boolean burst;
        String line = "";
    }

    /** A running market fair, in memory only. */
    private static final class Fair {
        TownState st;
        int sceneId = -1;
        long until;
        /**
         * Half of Long.MIN_VALUE means the first playing check always passes, and now - decorAt
         * cannot overflow the way it would with Long.MIN_VALUE itself.
         */
        long decorAt = Long.MIN_VALUE / 2;
    }

    private static final Map<Integer, ArrayDeque<Ceremony>> CEREMONIES = new HashMap<>();
    private static final Map<Integer, Fair> FAIRS = new HashMap<>();
    private static final Map<Integer, Long> FAIR_NEXT = new HashMap<>();
    private static long lastPrune;

    static void clear() {
        CEREMONIES.clear();
        FAIRS.clear();
        FAIR_NEXT.clear();
        DANCE_NEXT.clear();
        lastPrune = 0L;
    }

    /** Once a minute: drop the entries of villages that no longer exist. */
    static void tick(long now) {
        // Prunes at most every 1200 ticks; a clock that moved backwards (now < lastPrune) prunes
        // at once and restarts the interval.
        if (now - lastPrune < 1_200L && now >= lastPrune) return;
        lastPrune = now;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        CEREMONIES.keySet().removeIf(id -> reg.get(id) == null);
        FAIRS.keySet().removeIf(id -> reg.get(id) == null);
        FAIR_NEXT.keySet().removeIf(id -> reg.get(id) == null);
        DANCE_NEXT.keySet().removeIf(id -> reg.get(id) == null);
    }

    /** Per village: advances the ceremony, the fair and, in staff villages, the dance. */
    static void second(Bourg b, long now) {
        // A failing scene skips the rest for this village on this call only; other villages still
        // run.
        try {
            ceremony(b, now);
            fair(b, now);
            if (b.staff) dance(b, now);
        } catch (RuntimeException e) {
            Ranks.LOGGER.error("[bourg] ensemble scenes of village {} failed", b.id, e);
        }
    }

    /** Advances the caravan routes of the given twin links. */
    static void caravans(List<TownTwins.Link> links, long now) {
        if (links.isEmpty()) return;
        try {
            caravanPass(links, now);
        } catch (RuntimeException e) {
            Ranks.LOGGER.error("[bourg] caravan routes failed", e);
        }
    }

    // === Caravan routes: each twinned pair trades goods ========================================

    /** Per link, once its counter reaches 2400: a trade between both villages. The direction flips
     *  on every trade; {@code caravanToday} caps it at two trades a real day. */
    private static void caravanPass(List<TownTwins.Link> links, long now) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        long day = LocalDate.now().toEpochDay();
        for (int i = 0; i < links.size(); i++) {
            TownTwins.Link l = links.get(i);
            if (TownTwins.status(l) != 0) continue;
            // The day is the real calendar date, not the game clock.
            if (l.caravanDay != day) { l.caravanDay = day; l.caravanToday = 0; }
            // The daily cap is tested before the increment, so a capped link's counter stops
            // moving until the day changes.
            if (l.caravanToday >= 2 || ++l.caravanSec < 2400) continue;
            Bourg x = reg.get(l.a), y = reg.get(l.b);
            if (x == null || y == null) continue;
            // The flip picks the sender a and receiver b; it changes only after a completed trade.
            Bourg a = l.caravanFlip ? y : x, b = l.caravanFlip ? x : y;
            String[] goods = TownProduction.caravanTrade(a, b);
            // Leaves the daily count and direction unchanged; the next attempt comes 1200 passes
            // later instead of 2400.
            if (goods == null) { l.caravanSec = 1200; continue; } // retry sooner
            l.caravanSec = 0;
            l.caravanToday++;
            l.caravanFlip = !l.caravanFlip;
            caravanArrives(l, a, b, goods, now);
        }
    }

    /** Both journals note the trade and the link keeps it as a dated line. Nearby twins may show the
     *  caravan through {@link TownGuests}; otherwise the crier announces it. */
    private static void caravanArrives(TownTwins.Link l, Bourg a, Bourg b, String[] goods, long now) {
        String an = name(a), bn = name(b);
        TownJournal.add(b, "\u26ad", "Caravane de " + an + " : " + goods[0] + " contre " + goods[1] + ".");
        TownJournal.add(a, "\u26ad", "Caravane partie vers " + bn + " : " + goods[1] + " contre " + goods[0] + ".");
        LocalDate d = LocalDate.now();
        String when = String.format(Locale.ROOT, "%02d/%02d", d.getDayOfMonth(), d.getMonthValue());
        String line = when + " · " + an + " → " + bn + " : " + goods[0] + " ⇄ " + goods[1];
        // Newest first; a long line becomes 63 characters plus "." for exactly 64.
        l.trades.add(0, line.length() > 64 ? line.substring(0, 63) + "." : line);
        while (l.trades.size() > 4) l.trades.remove(l.trades.size() - 1);
        TownTwins.caravanChanged(l);
        // Squared distance, so 1.0E6 means within 1000 blocks.
        boolean near = a.dim.equals(b.dim) && a.dist2(b.x, b.z) <= 1.0E6;
        boolean shown = near && TownGuests.twinCaravan(a, b, now);
        if (!shown)
            TownDev.crierLine(b, "Oyez ! Caravane de " + an + " arrivee !", now);
        GazetteService.noteVillage("caravane", b.id, b.name, "de " + an);
        Ranks.LOGGER.info("[bourg] caravan route #{} -> #{} ({}): {} / {}",
                a.id, b.id, shown ? "shown" : "crier only", goods[0], goods[1]);
    }

    private static String name(Bourg b) {
        return TownCapital.label(b);
    }

    // === Caravan state in the link's JSON =======================================================

    /** Reads the caravan fields of a link's JSON into {@code k}. Lenient: a missing key or a
     *  malformed value leaves the defaults in place. */
    static void readLink(TownTwins.Link k, JsonObject o) {
        try {
            // Clamped to the ranges caravanPass uses, 0..2400 seconds and 0..2 trades; fields read
            // before a malformed one keep their values.
            k.caravanSec = Math.max(0, Math.min(2400,
                    o.has("carSec") ? o.get("carSec").getAsInt() : 0));
            k.caravanDay = o.has("carDay") ? o.get("carDay").getAsLong() : 0L;
            k.caravanToday = Math.max(0, Math.min(2, o.has("carToday") ? o.get("carToday").getAsInt() : 0));
            k.caravanFlip = o.has("carFlip") && o.get("carFlip").getAsBoolean();
            if (o.has("trades") && o.get("trades").isJsonArray())
                for (JsonElement el : o.getAsJsonArray("trades")) {
                    // The limit of four includes any trades already in the list.
                    if (k.trades.size() >= 4) break;
                    if (el.isJsonPrimitive()) {
                        String s = el.getAsString();
                        k.trades.add(s.length() > 64 ? s.substring(0, 64) : s);
                    }
                }
        } catch (RuntimeException malformed) {
            // malformed caravan data is ignored
        }
    }

    /** Writes the caravan fields of a link; keys with default values are left out. */
    static void writeLink(TownTwins.Link k, JsonObject o) {
        // readLink treats every omitted key as 0 or false, so leaving defaults out round-trips.
        if (k.caravanSec > 0) o.addProperty("carSec", k.caravanSec);
        if (k.caravanDay != 0L) o.addProperty("carDay", k.caravanDay);
        if (k.caravanToday > 0) o.addProperty("carToday", k.caravanToday);
        if (k.caravanFlip) o.addProperty("carFlip", true);
        if (!k.trades.isEmpty()) {
            JsonArray t = new JsonArray();
            for (String s : k.trades) t.add(s);
            o.add("trades", t);
        }
    }

    // === Worksite stamps: outsiders contributing to a village's building earn a stamp ==========

    /** The village's owners: the founder, the council members and, with FTB loaded, the team. */
    static Set<String> ownerSet(Bourg b) {
        Set<String> out = new HashSet<>();
        if (b == null) return out;
        if (b.founder != null) out.add(b.founder.toString());
        for (TownCouncil.Member m : TownCouncil.of(b.id)) out.add(m.id().toString());
        if (b.team != null && TownService.ftbLoaded())
            try {
                for (UUID u : FtbClaims.teamMembers(b.team)) out.add(u.toString());
            } catch (Throwable ftbGone) {
                // FTB is optional: ignore its failures
            }
        return out;
    }

    /** A contribution landed on a building: a player who is neither member nor manager of the village
     *  earns the worksite stamp once. */
    static void onContribution(ServerPlayer p, Bourg b, int type) {
        // Fake players are excluded so automated contributions earn no stamp.
        if (p == null || b == null || p instanceof FakePlayer || !BuildingRules.known(type)) return;
        if (TownEvolution.member(b, p) || TownService.canManage(p, b)) return;
        try {
            worksiteStamp(p, b, type);
        } catch (RuntimeException e) {
            Ranks.LOGGER.error("[bourg] worksite stamp failed", e);
        }
    }

    /** The stamp key of a worksite: one per (bourg, building type). */
    static UUID worksiteId(int bourgId, int type) {
        // A name-based UUID is deterministic, so the same worksite gives the same stamp key across
        // restarts; bourg 7 and type 3 hash "ranks:chantier:7:3".
        return UUID.nameUUIDFromBytes(("ranks:chantier:" + bourgId + ":" + type).getBytes(StandardCharsets.UTF_8));
    }

    private static void worksiteStamp(ServerPlayer p, Bourg b, int type) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;
        PlayerRankData d = db.getOrCreate(p.getUUID(), p.getName().getString());
        TravelLog log = d.getTravelLog();
        UUID placeId = worksiteId(b.id, type);
        // One stamp per worksite per player; an existing stamp stops here without saving.
        if (log.has(placeId)) return;
        String owner = b.staff ? "★ " + TownCapital.tag(b)
                : (b.founderName != null && !b.founderName.isEmpty() ? b.founderName : "");
        // Names over 48 characters become 47 plus ".".
        String nm = "Chantier : " + BuildingRules.TITLES[type] + " de " + name(b);
        TravelLog.Stamp st = new TravelLog.Stamp(0, System.currentTimeMillis(), false, false, 0x42,
                nm.length() > 48 ? nm.substring(0, 47) + "." : nm,
                owner, false, false);
        // Nothing is saved or sent when the log refuses the stamp.
        if (!log.add(placeId, st)) return;
        db.savePlayerData(d);
        PacketDistributor.sendToPlayer(p, new StampGrantedPacket(
                TravelLogSyncPacket.StampView.of(placeId, log.get(placeId), null),
                TravelService.countDiscovered(log),
                TravelService.countDiscoverable(p.getUUID()), ""), new CustomPacketPayload[0]);
    }

    // === Scene 1: the bourg ceremony ===========================================================

    /** A building of the village reached a new level (2 or more). Grants renown once per
     *  (type, level), toasts nearby players and, with a special, queues a ceremony. */
    static void levelUp(Bourg b, Bourg.DevSpecial sp, int type, int level, long nowMs) {
        // Level 1 is a new building, not a level-up.
        if (b == null || !BuildingRules.known(type) || level < 2) return;
        try {
            levelGained(b, sp, type, level);
        } catch (RuntimeException e) {
            Ranks.LOGGER.error("[bourg] level-up of village {} failed", b.id, e);
        }
    }

    private static void levelGained(Bourg b, Bourg.DevSpecial sp, int type, int level) {
        BourgEvo e = b.evo;
        // renown from levels is capped at 6, and each (type, level) counts once
        boolean gained = e.renownLevels < 6
                && e.renownOnce(EnsembleRules.levelKey(type, level));
        if (gained) {
            e.renownLevels = EnsembleRules.levelRenown(e.renownLevels + 1);
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
            TownDev.changed(b);
            TownJournal.add(b, "★", "Renom +1 : " + BuildingRules.THE[type] + " au niveau "
                    + level + " (niveaux " + e.renownLevels + "/6).");
        }
        String title = "★ " + BuildingRules.TITLES[type] + " niveau " + level;
        String l2 = gained
                ? "+1 renom pour « " + name(b) + " » (niveaux " + e.renownLevels + "/6)"
                : "« " + name(b) + " » fete son batiment";
        toastZone(b, title, l2);
        // Without a special there is only the toast and no ceremony.
        if (sp == null) return;
        long now = TownService.now();
        ArrayDeque<Ceremony> q = CEREMONIES.computeIfAbsent(b.id, k -> new ArrayDeque<>(2));
        // The oldest queued ceremony is dropped without its burst when a fifth one arrives.
        if (q.size() >= CEREMONIES_PER_BOURG) q.pollFirst();
        Ceremony c = new Ceremony();
        c.key = sp.key;
        c.type = type;
        c.level = level;
        c.ax = sp.ax;
        c.ay = sp.ay;
        c.az = sp.az;
        // Integer division truncates toward zero: minX -5 and maxX 0 give -2.
        c.cx = (sp.minX + sp.maxX) / 2;
        c.cz = (sp.minZ + sp.maxZ) / 2;
        c.until = now + CEREMONY_WINDOW;
        c.line = "Oyez ! " + cap(BuildingRules.THE[type]) + " passe au niveau " + level + " !";
        q.addLast(c);
    }

    /** Capitalises the first letter. */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A toast to every player inside the village's radius (plus 8 blocks). */
    private static void toastZone(Bourg b, String title, String line2) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        double r = b.radius + 8.0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer || TownService.ignored(p) || !TownService.sameDim(p, b)) continue;
            // Compared squared: a radius of 32 admits players within 40 blocks.
            if (b.dist2(p.getX(), p.getZ()) > r * r) continue;
            RanksPopups.toast(p, RanksPopups.glyphIcon("★", GOLD), Component.literal(title),
                    Component.literal(line2).withStyle(ChatFormatting.GRAY), GOLD);
        }
    }

    // Scene status values from TownScenes.status: -1 ended, 0 gathering, 1 playing.

    private static void ceremony(Bourg b, long now) {
        ArrayDeque<Ceremony> q = CEREMONIES.get(b.id);
        if (q == null || q.isEmpty()) return;
        Ceremony c = q.peekFirst();
        if (c.sceneId >= 0) {
            int st = TownScenes.status(c.st, c.sceneId);
            if (st == 1 && !c.burst) burst(b, c);
            // 2400 ticks is two minutes at 20 ticks a second.
            if (st == -1 || (st == 0 && now > c.stagedUntil)) {
                if (st == 0)
                    TownScenes.cancelStaging(c.st, c.sceneId, now, "ceremonie : pas rassemblee en 2 min");
                // The burst flag keeps the burst to a single firing per ceremony.
                if (!c.burst) burst(b, c); // ended before it played: the burst still fires
                q.pollFirst();
            }
            // Only the head of the queue advances; later ceremonies wait until it is polled.
            return;
        }
        // The expiry only applies before a scene is requested; after that the staging deadline and
        // the scene status decide.
        if (now > c.until) { // expired without a spectator: just the burst
            burst(b, c);
            q.pollFirst();
            return;
        }
        if (now < c.nextTry) return;
        // The next try is set before the checks, so failures retry every 100 ticks.
        c.nextTry = now + CEREMONY_TRY;
        if (!near(b, c.ax, c.az, SPECTATOR)) return;
        TownState st = sceneState(b, c.ax + 0.5, c.ay, c.az + 0.5, now);
        if (st == null) return;
        TownGrid g = st.grid;
        int cell = sceneCell(g, c.ax, c.az, c.cx, c.cz);
        if (cell < 0) return;
        int x = g.cellX(cell), z = g.cellZ(cell);
        byte yaw = TownGrid.yawByte(TownGrid.yawTowards(c.ax + 0.5, c.az + 0.5, x + 0.5, z + 0.5));
        // the scene faces back towards the anchor
        int id = TownScenes.request(st, 20, cell, yaw, List.of(), now);
        if (id < 0) return;
        c.st = st;
        c.sceneId = id;
        c.stagedUntil = now + CEREMONY_STAGE;
    }

    /** The line spoken for a scene: the ceremony's own line for kind 20, otherwise the evening market
     *  or foire invitation. Null without a state or without a matching ceremony. */
    static String sceneLine(TownState st, int id, int kind) {
        if (st == null) return null;
        if (kind == 20) {
            ArrayDeque<Ceremony> q = CEREMONIES.get(st.b.id);
            // Matched by state identity too, since scene ids are only unique within one state.
            if (q != null) for (Ceremony c : q)
                if (c.st == st && c.sceneId == id) return c.line;
            return null;
        }
        // Every kind but 20 gets this line; the foire invitation wins when the village is the
        // host.
        return foireHostNow() != st.b.id && TownCapital.marketNow(st.b)
                ? "Le marche du soir est ouvert a " + name(st.b) + " !"
                : "C'est la foire a " + name(st.b) + " !";
    }

    /** The ceremony fires: the bell rings and a {@link FxBurstPacket} goes up over the anchor. */
    private static void burst(Bourg b, Ceremony c) {
        // The flag is set before the level lookup, so a missing level still counts as fired and
        // the burst is not retried.
        c.burst = true;
        ServerLevel level = TownService.levelOf(b.dim);
        if (level == null) return;
        TownMast.ringBell(b);
        FxBurstPacket.sendAt(level, c.ax + 0.5, c.ay + 1.5, c.az + 0.5, "checkpoint", GOLD,
                "★ " + BuildingRules.TITLES[c.type] + " niveau " + c.level, 0);
    }

    /** The current foire host, or -1 when it cannot be read. */
    private static int foireHostNow() {
        try {
            return FoireService.activeHost();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // === Scene 2: the market fair ==============================================================

    private static void fair(Bourg b, long now) {
        Fair f = FAIRS.get(b.id);
        // Dropping the entry does not cancel its scene; FAIR_NEXT is left as it is.
        if (foireHostNow() != b.id && !TownCapital.marketNow(b)) {
            // neither hosting the foire nor holding the evening market
            if (f != null) FAIRS.remove(b.id);
            return;
        }
        if (f != null) {
            int st = TownScenes.status(f.st, f.sceneId);
            // Stall decor is refreshed every 600 ticks only while the fair is playing.
            if (st == 1 && now - f.decorAt >= DECOR_EVERY) {
                f.decorAt = now;
                stalls(b, f);
            }
            // Falls through only when the scene ended (-1) or is still gathering past its
            // deadline.
            if (st >= 0 && (st == 1 || now <= f.until)) return; // playing, or still gathering
            if (st == 0) TownScenes.cancelStaging(f.st, f.sceneId, now,
                    "foire : pas rassemblee en 2 min");
            FAIRS.remove(b.id);
            // nextInt excludes its bound, so the next fair is 2400 to 4799 ticks away.
            FAIR_NEXT.put(b.id, now + FAIR_GAP_MIN + RND.nextInt((int) (FAIR_GAP_MAX - FAIR_GAP_MIN)));
            return;
        }
        Long next = FAIR_NEXT.get(b.id);
        if (next == null) {
            // A village seen for the first time waits 200 ticks before its first attempt.
            FAIR_NEXT.put(b.id, now + 200L);
            return;
        }
        if (now < next) return;
        // The retry time is set before the checks, so a failed attempt waits 100 ticks.
        FAIR_NEXT.put(b.id, now + CEREMONY_TRY); // retried while nobody is near
        int[] at = fairAnchor(b);
        if (!near(b, at[0], at[2], SPECTATOR)) return;
        TownState st = sceneState(b, at[0] + 0.5, at[1], at[2] + 0.5, now);
        if (st == null) return;
        TownGrid g = st.grid;
        int cell = sceneCell(g, at[0], at[2], at[3], at[4]);
        // The fallback cell skips the flag-8 test that sceneCell applies, but must still be
        // walkable.
        if (cell < 0) cell = g.cellAt(at[0], at[2]); // fall back to the anchor's own cell
        if (cell < 0 || !g.walkable(cell)) return;
        int id = TownScenes.request(st, 21, cell, (byte) RND.nextInt(256), List.of(), now);
        if (id < 0) return;
        Fair nf = new Fair();
        nf.st = st;
        nf.sceneId = id;
        nf.until = now + FAIR_STAGE; // deadline for the fair to gather
        FAIRS.put(b.id, nf);
    }

    /** [anchor x, anchor y, anchor z, centre x, centre z] of the first valid special of type 1, or
     *  the village centre when there is none. */
    private static int[] fairAnchor(Bourg b) {
        for (Bourg.DevSpecial h : b.devSpecials)
            if (h.valid && h.type == 1)
                return new int[] { h.ax, h.ay, h.az, (h.minX + h.maxX) / 2, (h.minZ + h.maxZ) / 2 };
        return new int[] { b.x, b.y, b.z, b.x, b.z };
    }

    /** Sends a stall decor one block in front of each active "vendeur" of the fair scene. */
    private static void stalls(Bourg b, Fair f) {
        TownScenes.Book bk = TownScenes.bookOrNull(f.st);
        if (bk == null) return;
        List<BourgDecorPacket.Spot> spots = new ArrayList<>(3);
        for (TownScenes.Active a : bk.scenes) {
            if (a.id != f.sceneId || a.phase == 3) continue;
            // floorDiv rounds down for negatives: -1 gives -1, not 0.
            int y = Math.floorDiv(a.ay16, 16);
            for (TownScenes.Cast c : a.cast) {
                // At most 16 spots in total across all vendors.
                if (!"vendeur".equals(c.role) || c.released || spots.size() >= 16) continue;
                // A yaw byte of 0..255 spans the full turn: 64 is 90 degrees.
                double th = Math.toRadians((c.yaw & 0xFF) * 360.0 / 256.0);
                // One block along the facing: yaw 0 gives (x, z + 1), yaw 64 gives (x - 1, z).
                int sx = (int) Math.floor(c.x - Math.sin(th));
                int sz = (int) Math.floor(c.z + Math.cos(th));
                spots.add(new BourgDecorPacket.Spot((byte) 1, sx, y, sz, c.yaw, (byte) spots.size()));
            }
        }
        // Sent even with no spots.
        sendDecor(b, new BourgDecorPacket(b.id, (byte) 1, DECOR_LIFE_S, spots));
    }

    // === Scene 3: the evening dances ===========================================================

    /** A dance at the village centre while {@link TownCapital#danceNow} holds and no fair runs;
     *  tried every 600 ticks, then spaced by {@link TownCapital#danceEveryTicks} once requested. */
    private static void dance(Bourg b, long now) {
        if (!TownCapital.danceNow(b) || FAIRS.containsKey(b.id)) return;
        Long next = DANCE_NEXT.get(b.id);
        // A pending time more than twice the dance spacing ahead is treated as stale and ignored,
        // so a dance can be requested again at once.
        if (next != null && now < next) {
            if (now >= next - 2L * TownCapital.danceEveryTicks())
                return;
        }
        // Retried every 600 ticks until a dance is requested; success replaces this with the dance
        // spacing.
        DANCE_NEXT.put(b.id, now + DECOR_EVERY);
        if (!near(b, b.x, b.z, SPECTATOR)) return;
        TownState st = sceneState(b, b.x + 0.5, b.y, b.z + 0.5, now);
        if (st == null || st.grid == null) return;
        int cell = sceneCell(st.grid, b.x, b.z, b.x, b.z);
        if (cell < 0 || !st.grid.walkable(cell)) return;
        int id = TownScenes.request(st, 6, cell, (byte) RND.nextInt(256), List.of(), now);
        if (id < 0) return;
        DANCE_NEXT.put(b.id, now + TownCapital.danceEveryTicks());
        TownDev.crierLine(b, CapitalRules.danceLine(TownCapital.danceDay(), name(b)), now);
    }

    private static final Map<Integer, Long> DANCE_NEXT = new HashMap<>();

    // === Helpers ===============================================================================

    /** Pushes a decor packet to every player within the bourg's radius plus 48 blocks. */
    static void sendDecor(Bourg b, BourgDecorPacket pkt) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        double r = b.radius + 48.0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer || !TownService.sameDim(p, b)) continue;
            if (b.dist2(p.getX(), p.getZ()) > r * r) continue;
            PacketDistributor.sendToPlayer(p, pkt, new CustomPacketPayload[0]);
        }
    }

    /** The state to stage a scene on: the live state when ready, otherwise the simulated shadow when
     *  the point lies inside its grid. Null when neither has a grid. */
    private static TownState sceneState(Bourg b, double x, double y, double z, long now) {
        TownState s = TownService.state(b.id);
        // A ready live state without a grid yields null here; the shadow is only tried when the
        // live state is missing, not ready or itself a shadow.
        if (s != null && s.ready && !s.simShadow) return s.grid != null ? s : null;
        SimBourg cb = TownSimServer.get(b.id);
        if (cb != null && cb.figsLive && TownSimScenes.gridAt(cb, x, y, z, now)) {
            TownState sh = cb.shadow;
            return (sh != null && sh.grid != null) ? sh : null;
        }
        return null;
    }

    /** A free walkable cell within 4 blocks of the anchor (outside its immediate 3x3), preferring
     *  cells far from the centre and close to the anchor. -1 when none. */
    private static int sceneCell(TownGrid g, int x0, int z0, int cx, int cz) {
        int best = -1;
        // Double.MIN_VALUE is positive, so the lowest start is -MAX_VALUE.
        double bestScore = -Double.MAX_VALUE;
        for (int dz = -4; dz <= 4; dz++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Skips the 3x3 around the anchor, leaving 72 of the 81 cells.
                if (Math.max(Math.abs(dx), Math.abs(dz)) <= 1) continue;
                int x = x0 + dx, z = z0 + dz;
                int c = g.cellAt(x, z);
                if (c < 0 || !g.walkable(c) || (g.cellFlags[c] & 8) != 0) continue;
                double ox = x - cx, oz = z - cz;
                // Distance from the centre minus 0.6 times distance from the anchor: 3 and 2
                // blocks score 1.8; strict > keeps the first cell found on ties.
                double score = Math.sqrt(ox * ox + oz * oz) - 0.6 * Math.sqrt((double) dx * dx + (double) dz * dz);
                if (score > bestScore) { bestScore = score; best = c; }
            }
        }
        return best;
    }

    /** Whether a non-ignored player in the bourg's dimension is within {@code r} blocks (XZ). */
    private static boolean near(Bourg b, int x, int z, double r) {
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (TownService.ignored(p) || !TownService.sameDim(p, b)) continue;
            // Distances are measured to the block's centre.
            double dx = p.getX() - (x + 0.5), dz = p.getZ() - (z + 0.5);
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }
}
