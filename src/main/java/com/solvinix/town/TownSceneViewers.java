package com.solvinix.town;

import com.google.gson.JsonObject;
import com.solvinix.api.fx.RanksPopups;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Suivi statique des spectateurs des scènes : échéances par joueur, anti-répétition,
 *  détection des constructeurs actifs et levées d'haie pour le fondateur. */
@EventBusSubscriber(modid = "ranks")
final class TownSceneViewers {

    private TownSceneViewers() {}

    /**
     * Shared by every deadline draw, so deadlines are spread out but not reproducible.
     */
    private static final Random RND = new Random();
    /**
     * Soft cap: once VIEWS or BUILD holds more than 1024 entries, the next new player wipes that
     * whole map, including every deadline, anti-repeat ring or build history in it.
     */
    private static final int CAP = 1024;

    private static final class View {
        int bourg = -1;
        /**
         * Half of Long.MIN_VALUE, so now - lastSeen cannot overflow for a non-negative tick and a
         * fresh view reads as long absent.
         */
        long lastSeen = Long.MIN_VALUE / 2;
        long nextAt;
        /**
         * Same sentinel, so moving() stays false until a real move is recorded.
         */
        long lastMoveAt = Long.MIN_VALUE / 2;
        /**
         * NaN means there is no reference position yet; the first sighting sets one without
         * counting as a move.
         */
        double lx = Double.NaN, lz = Double.NaN;
        /** Anti-répétition : 5 derniers sceneKind vus (-1 = vide). */
        final byte[] seen = new byte[5];
        int seenPos;

        View() {
            // -1 marks an empty slot, so kind 0 is not reported as already seen.
            Arrays.fill(seen, (byte) -1);
        }

        boolean saw(int kind) {
            for (byte k : seen) if (k == kind) return true;
            return false;
        }
        void add(int kind) {
            // Kinds are stored as a byte and must stay within 0..127; 200 would wrap to -56, and
            // saw(200) would never match it.
            seen[seenPos] = (byte) kind;
            seenPos = (seenPos + 1) % seen.length;
        }
    }

    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /** Par constructeur, ring de 8 stamps tick + head. Purgé au logout/stop serveur. */
    private static final Map<UUID, long[]> BUILD = new HashMap<>();
    /** Dernier toast d'haie (ms) par bourg. */
    private static final Map<Integer, Long> LAST_OWNER_HAIE = new HashMap<>();
    static final byte OWNER_RETURN = 1;
    static final byte OWNER_MILESTONE = 2;
    static final byte OWNER_TRADE = 3;
    private static final String K_SEEN = "sceneOwnerSeenMs";
    private static final String K_POP = "sceneHaiePop";
    private static final String K_TRADES = "sceneHaieTrades";

    static void clear() {
        VIEWS.clear();
        BUILD.clear();
        LAST_OWNER_HAIE.clear();
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && !e.getLevel().isClientSide()) mark(p.getUUID());
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p && !e.getLevel().isClientSide()) mark(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        VIEWS.remove(e.getEntity().getUUID());
        BUILD.remove(e.getEntity().getUUID());
    }

    private static void mark(UUID u) {
        long[] ring = BUILD.get(u);
        if (ring == null) {
            if (BUILD.size() > CAP) BUILD.clear();
            // Slots 0..7 hold placement ticks; slot 8 is the write index, stored as a long.
            ring = new long[9]; // [8] = head
            Arrays.fill(ring, 0, 8, Long.MIN_VALUE / 2);
            BUILD.put(u, ring);
        }
        int i = (int) ring[8];
        // Stamped with TownService.now(), so building() must be given the same clock.
        ring[i] = TownService.now();
        ring[8] = (i + 1) % 8;
    }

    /** Au moins 5 des 8 derniers posés/cassés dans les 1800 derniers ticks. */
    static boolean building(UUID u, long now) {
        long[] ring = BUILD.get(u);
        if (ring == null) return false;
        int n = 0;
        // A stamp counts if it lies within the last 1800 ticks, inclusive; stamps later than now
        // (clock moved back) are ignored.
        for (int i = 0; i < 8; i++)
            if (now - ring[i] <= 1800L && now >= ring[i]) n++;
        return n >= 5;
    }

    /** Positions monde (x,z) des constructeurs actifs, dans un buffer fourni
     *  par l'appelant ; renvoie leur nombre. */
    static int builders(ServerLevel level, long now, double[] out) {
        int n = 0;
        if (BUILD.isEmpty()) return 0;
        for (ServerPlayer p : level.players()) {
            // out holds x,z pairs and the loop stops once a full pair no longer fits, so a buffer
            // of 8 gives at most 4 builders and a buffer of 7 at most 3.
            if (n * 2 + 1 >= out.length) break;
            if (!building(p.getUUID(), now)) continue;
            out[n * 2] = p.getX();
            out[n * 2 + 1] = p.getZ();
            n++;
        }
        return n;
    }

    private static View view(UUID u) {
        View v = VIEWS.get(u);
        if (v == null) {
            if (VIEWS.size() > CAP) VIEWS.clear(); // soft-cap
            v = new View();
            VIEWS.put(u, v);
        }
        return v;
    }

    /** Joueur dans l'emprise (r + 16) et non ignoré — le même critère de spectateur
     *  partout (due / anyViewer). */
    private static boolean near(TownState s, ServerPlayer p) {
        double r = s.b.radius + 16.0;
        return !TownService.ignored(p) && s.b.dist2(p.getX(), p.getZ()) <= r * r;
    }

    /** Spectateur dont l'échéance est la plus ancienne parmi celles échues ; 1200 t
     *  d'absence = re-rencontre, échéance remise à neuf. */
    static ServerPlayer due(TownState s, ServerLevel level, long now) {
        ServerPlayer best = null;
        long bestAt = Long.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (!near(s, p)) continue;
            View v = view(p.getUUID());
            if (v.bourg != s.b.id) {
                // Vu dans un autre bourg il y a moins de 40 t : on ne change pas encore de bourg.
                if (v.bourg >= 0 && now - v.lastSeen < 40 && now >= v.lastSeen) continue;
                // A new view (bourg -1) joins at once; a player seen elsewhere within 40 ticks
                // stays with the old bourg, which keeps overlapping edges from flipping.
                v.bourg = s.b.id;
                // Draws in [FIRST_MIN, FIRST_MAX); Random.nextInt throws unless FIRST_MAX is above
                // FIRST_MIN.
                v.nextAt = now + TownSceneCatalog.FIRST_MIN
                        + RND.nextInt(TownSceneCatalog.FIRST_MAX - TownSceneCatalog.FIRST_MIN);
                v.lx = Double.NaN;
            } else if (now - v.lastSeen > 1200 || now < v.lastSeen) {
                v.nextAt = now + TownSceneCatalog.FIRST_MIN
                        + RND.nextInt(TownSceneCatalog.FIRST_MAX - TownSceneCatalog.FIRST_MIN);
            }
            // Refreshed on every call while near, so due() must run more often than every 1200
            // ticks to keep a deadline.
            v.lastSeen = now;
            double dx = p.getX() - v.lx, dz = p.getZ() - v.lz;
            // Only a move of more than one block shifts the reference, so slow drift adds up until
            // it crosses that distance.
            if (Double.isNaN(v.lx) || dx * dx + dz * dz > 1.0) {
                if (!Double.isNaN(v.lx)) v.lastMoveAt = now;
                v.lx = p.getX();
                v.lz = p.getZ();
            }
            // The earliest past-due deadline wins; on a tie, the player met first in level order
            // keeps it.
            if (now >= v.nextAt && v.nextAt < bestAt) {
                bestAt = v.nextAt;
                best = p;
            }
        }
        return best;
    }

    /** Joueur ayant bougé de plus d'un bloc dans les 200 derniers ticks. */
    static boolean moving(ServerPlayer p, long now) {
        View v = VIEWS.get(p.getUUID());
        return v != null && now - v.lastMoveAt < 200;
    }

    /** Anti-répétition : le sceneKind est-il dans les 5 derniers de CE joueur ? */
    static boolean saw(ServerPlayer p, int kind) {
        View v = VIEWS.get(p.getUUID());
        return v != null && v.saw(kind);
    }

    /** Échec du déclenchement : l'échéance est repoussée d'au moins 200 ticks. */
    static void retry(ServerPlayer p, long now) {
        View v = VIEWS.get(p.getUUID());
        // A retry can push the deadline later but never pull it earlier.
        if (v != null) v.nextAt = Math.max(v.nextAt, now + 200);
    }

    /** Au moins un spectateur éligible dans l'emprise du bourg ? */
    static boolean anyViewer(TownState s, ServerLevel level) {
        return anyViewerPlayer(s, level) != null;
    }

    /** Premier spectateur éligible (même gate). */
    static ServerPlayer anyViewerPlayer(TownState s, ServerLevel level) {
        for (ServerPlayer p : level.players())
            if (near(s, p)) return p;
        return null;
    }

    /** Scène lancée : chaque joueur à moins de 40 blocs la mémorise et, s'il est
     *  spectateur de ce bourg, voit son échéance repoussée d'un écart. */
    static void onStarted(TownState s, TownScenes.Active a, long now) {
        ServerLevel level = s.level(TownService.server());
        if (level == null) return;
        for (ServerPlayer p : level.players()) {
            if (TownService.ignored(p)) continue;
            double dx = p.getX() - a.ax, dz = p.getZ() - a.az;
            // The 40 blocks are measured from the scene anchor, not the bourg, so a bystander tied
            // to a neighbouring bourg also remembers the kind.
            if (dx * dx + dz * dz > 40 * 40) continue;
            View v = view(p.getUUID());
            v.add(a.kind);
            // L'échéance n'avance que pour un spectateur de ce bourg (ou d'aucun).
            if (v.bourg != s.b.id && v.bourg >= 0) continue;
            v.nextAt = now + TownSceneCatalog.GAP_MIN
                    + RND.nextInt(TownSceneCatalog.GAP_MAX - TownSceneCatalog.GAP_MIN);
        }
    }

    /** Le fondateur est-il EN LIGNE, dans ce niveau, et dans le rayon du bourg ? */
    static ServerPlayer ownerHere(TownState s, ServerLevel level) {
        UUID owner = s.b.founder;
        MinecraftServer server = TownService.server();
        if (owner == null || server == null) return null;
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p == null || p.serverLevel() != level || TownService.ignored(p)) return null;
        double r = s.b.radius;
        return s.b.dist2(p.getX(), p.getZ()) <= r * r ? p : null;
    }

    /** DÉTECTE les levées d'haie (retour du fondateur après absence, palier de
     *  population franchi, nouveau métier) et arme l'intention dans le carnet. */
    static void ownerPass(TownState s, TownScenes.Book bk, ServerLevel level, long now) {
        if (!TownSceneCatalog.HAIE_ON_RETURN && !TownSceneCatalog.HAIE_ON_MILESTONE) return;
        ServerPlayer owner = ownerHere(s, level);
        // True only on the first pass after an absence; ownerInside is updated before the early
        // return, so leaving resets it.
        boolean arriving = owner != null && !bk.ownerInside;
        bk.ownerInside = owner != null;
        if (owner == null) return;

        Bourg b = s.b;
        if (b.extra == null) b.extra = new JsonObject();
        JsonObject ex = b.extra;
        long nowMs = System.currentTimeMillis();
        byte reason = 0;
        long seen = readLong(ex, K_SEEN, -1L);
        // A missing stamp (-1) never counts as a return. The check uses the stamp from before the
        // refresh below; 3 days would be 259,200,000 ms.
        if (arriving && TownSceneCatalog.HAIE_ON_RETURN && seen > 0L
                && nowMs - seen >= TownSceneCatalog.HAIE_RETURN_DAYS * 86_400_000L)
            reason = OWNER_RETURN;
        // Horodatage de présence à cadence basse (5 min).
        boolean dirty = false;
        // Rewritten at most every 5 minutes to limit registry saves, so absence is measured to
        // within 5 minutes; a stamp in the future is replaced.
        if (seen < 0L || nowMs - seen >= 5 * 60_000L || nowMs < seen) {
            ex.addProperty(K_SEEN, nowMs);
            dirty = true;
        }
        // Première mesure : le palier et le nombre de métiers sont acquittés sans toast.
        if (TownSceneCatalog.HAIE_ON_MILESTONE && s.grid.complete() && s.censusDone) {
            int reached = 0;
            // Keeps the last milestone in table order that the population reaches, or 0 if none;
            // with {10, 25, 50} and 30 inhabitants it is 25.
            for (int m : TownSceneCatalog.HAIE_MILESTONES)
                if (s.effectivePop >= m) reached = m;
            long done = readLong(ex, K_POP, -1L);
            if (done < 0L) {
                ex.addProperty(K_POP, reached);
                dirty = true;
            } else if (reached > done) {
                ex.addProperty(K_POP, reached);
                dirty = true;
                // Return outranks milestone, which outranks trade; lower-ranked changes are still
                // stored, so they are acknowledged without a toast.
                if (reason == 0) reason = OWNER_MILESTONE;
            }
            // Pas de décompte des métiers en shadow.
            int trades = s.simShadow ? -1 : TownTrades.metiersUnlocked(b, s.grid, TownPool.phase(b));
            long known = readLong(ex, K_TRADES, -1L);
            if (trades >= 0) {
                if (known < 0L) {
                    ex.addProperty(K_TRADES, trades);
                    dirty = true;
                } else if (trades > known) {
                    ex.addProperty(K_TRADES, trades);
                    dirty = true;
                    if (reason == 0) reason = OWNER_TRADE;
                }
            }
        }
        if (dirty) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
        if (reason == 0) return;
        // Cooldown 30 min entre deux toasts du même bourg.
        Long last = LAST_OWNER_HAIE.get(b.id);
        // The cooldown is only set in ownerPopup, so arming an intent does not start it; a stamp
        // in the future is ignored.
        if (last != null && nowMs - last < 30 * 60_000L && nowMs >= last) return;
        bk.ownerPending = reason;
        bk.ownerPendingUntil = now + 6000L;
        bk.ownerNextTry = now;
    }

    /** Le toast d'annonce au fondateur : titre par raison, nom du bourg en dessous. */
    static void ownerPopup(TownState s, byte reason) {
        if (LAST_OWNER_HAIE.size() > 512) LAST_OWNER_HAIE.clear();
        // Stamped before the founder check, so the cooldown starts even when no toast can be
        // shown.
        LAST_OWNER_HAIE.put(s.b.id, System.currentTimeMillis());
        ServerLevel level = s.level(TownService.server());
        ServerPlayer p = level != null ? ownerHere(s, level) : null;
        if (p == null) return;
        String title = reason == OWNER_RETURN ? "Tes habitants t'accueillent !"
                : reason == OWNER_MILESTONE
                ? "Ton village fete ses " + s.effectivePop + " habitants !"
                : "Un nouveau metier : tes habitants fetent ca !";
        int col = 0xC9A227; // or héraldique
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2691", col),
                Component.literal(title),
                Component.literal("« " + s.b.name + " »").withStyle(ChatFormatting.GRAY),
                col);
    }

    /** Lit un long dans l'objet, ou {@code def} s'il manque ou est illisible. */
    private static long readLong(JsonObject o, String k, long def) {
        try {
            // A missing key gives def; a non-numeric value such as JsonNull or text throws a
            // RuntimeException, which also yields def.
            return o.has(k) ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }
}
