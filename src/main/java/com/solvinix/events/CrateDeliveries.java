package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Livraison différée des gains de caisse. Le code est ajouté à
 * {@link com.solvinix.data.PlayerRankData#getPendingCrateWins} au moment de la
 * programmation ; un joueur hors-ligne le reçoit à la reconnexion
 * ({@link #deliverAll}).
 *     - code {@code "c|..."} : livré par {@link ArmorCrateService#deliverWin}.
 *     - code {@code "v|..."} : livré par {@link VoteCrateService#deliver}.
 * Chaque livraison n'a lieu que si le code est encore pending ; une erreur est
 * loguée et le code reste retiré du pending.
 */
public final class CrateDeliveries {

    /** 166 ticks ≈ 8,3 s : délai par défaut avant la livraison. */
    public static final int DEFAULT_DELAY = 166;
    /** Garde-fou mémoire : au-delà, le code reste seulement en pending (livré à la reconnexion). */
    private static final int MAX_DUE = 4096;

    private CrateDeliveries() {}

    /** Une livraison en attente (tick serveur d'échéance). */
    private record Due(UUID uuid, String code, long tick) {}

    /**
     * Plain list with no locking, shared by all players. Every access is assumed to come from the
     * server thread.
     */
    private static final List<Due> DUE = new ArrayList<>();
    /** Horloge monotone : avance d'un pas à chaque appel de {@link #tick}. */
    private static long clock;

    /**
     * Counters live only in memory and start at 0 on each server start.
     */
    private static int delivered;
    /** Livraisons faites avant leur échéance (via {@link #deliverAll}). */
    private static int deliveredEarly;
    /** Ajoute le code aux gains en attente et programme sa livraison dans
     *  {@code delay} ticks (au moins 1). */
    public static void schedule(ServerPlayer p, PlayerRankData d, String code, int delay) {
        // The code goes into pending even when the queue is full, so a reconnect still delivers
        // it.
        d.getPendingCrateWins().add(code);
        if (DUE.size() < MAX_DUE) {
            // Example: clock 1000 and delay 166 give due tick 1166. Delay 0 or less gives 1001,
            // which fires on the next tick.
            DUE.add(new Due(p.getUUID(), code, clock + Math.max(1, delay)));
        }
    }

    /** Reprogramme la dernière livraison en attente du joueur. */
    public static void rescheduleLatest(UUID uuid, int delay) {
        // Walks backwards to pick the most recently scheduled entry for this player. Does nothing
        // if none is queued.
        for (int i = DUE.size() - 1; i >= 0; i--) {
            Due d = DUE.get(i);
            if (d.uuid().equals(uuid)) {
                DUE.set(i, new Due(uuid, d.code(), clock + Math.max(1, delay)));
                return;
            }
        }
    }

    /** Livre ce qui est arrivé à échéance. À appeler à chaque tick serveur. */
    public static void tick(MinecraftServer server) {
        // The clock advances before the comparison, so an entry due at clock + 1 fires on the very
        // next call.
        clock++;
        if (DUE.isEmpty()) return;
        List<Due> now = null;
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            if (d.tick() > clock) continue;
            // Entries are removed during the walk and delivered after it. Anything delivery adds
            // to DUE therefore lands outside the loop.
            it.remove();
            if (now == null) now = new ArrayList<>();
            now.add(d);
        }
        if (now == null) return;
        RanksDatabase db = Ranks.getDatabase();
        for (Due d : now) {
            ServerPlayer p = server.getPlayerList().getPlayer(d.uuid());
            // For an offline player the entry leaves the queue, but its code stays pending for the
            // next login.
            PlayerRankData data = (p != null && db != null) ? db.get(d.uuid()) : null;
            if (data != null) deliver(p, data, d.code(), false);
            // hors-ligne : le code reste dans pendingCrateWins, livré à la reco
        }
    }

    /**
     * À la (re)connexion : livre immédiatement tous les codes en attente du
     * joueur, retire ses livraisons programmées, puis sauve.
     */
    public static void deliverAll(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = (p != null && db != null) ? db.get(p.getUUID()) : null;
        if (d == null || d.getPendingCrateWins().isEmpty()) return;
        // Queued entries are dropped before delivering, so these codes are not handed out again by
        // tick. They count as early deliveries.
        DUE.removeIf(x -> x.uuid().equals(p.getUUID()));
        // Copy, because deliver removes each code from the pending list.
        for (String code : new ArrayList<>(d.getPendingCrateWins())) {
            deliver(p, d, code, true);
        }
        // One save after the whole batch.
        db.savePlayerData(d);
    }

    /** Le cœur de dispatch : parse le code selon sa famille et appelle le bon
     *  service. Idempotent : un code déjà retiré est ignoré. */
    static void deliver(ServerPlayer p, PlayerRankData d, String code, boolean early) {
        // Removal before dispatch makes each code deliver once, whichever of tick or deliverAll
        // reaches it first. A failed delivery is never retried.
        if (!d.getPendingCrateWins().remove(code)) return; // déjà livré
        try {
            if (code.startsWith("c|")) {
                // Limit 4 keeps any further '|' inside f[3]. Example: "c|a|b|3" gives a, b, 3, and
                // without a fourth field the amount is 0. A bad number or a missing field throws
                // and is logged below.
                String[] f = code.split("\\|", 4);
                ArmorCrateService.deliverWin(p, d, f[1], f[2], f.length > 3
                        ? Integer.parseInt(f[3]) : 0);
            } else if (code.startsWith("v|")) {
                // The payload is everything after the second '|'.
                int sep = code.indexOf('|', 2);
                VoteCrateService.deliver(p, d, code.substring(sep + 1));
            }
            // Counted only when dispatch returned without throwing.
            delivered++;
            if (early) deliveredEarly++;
        } catch (RuntimeException e) {
            Ranks.LOGGER.error("[caisses] pending win '{}' of {} could not be delivered",
                    code, d.getPlayerUuid(), e);
        }
    }

    /** Vrai si le code attend encore sa livraison. */
    public static boolean pending(PlayerRankData d, String code) {
        return d != null && d.getPendingCrateWins().contains(code);
    }

    public static int delivered() { return delivered; }
    public static int deliveredEarly() { return deliveredEarly; }

    /** Vide la file en mémoire (les codes restent en pending). */
    public static void clear() {
        // Only the in-memory schedule is lost; pending codes are still delivered at the next
        // login.
        DUE.clear();
    }
}
