package com.solvinix.client;

import com.solvinix.network.MoveWarpPacket;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Logique du « Déplacer ici » des warps : confirmation en ligne (2 clics dans un délai)
 * et délai entre deux déplacements fourni par le serveur.
 */
public final class WarpMoveUi {
    private WarpMoveUi() {}

    /** Hauteur d'une ligne d'action des cartes. */
    public static final int ROW_H = 16;

    /** Confirmation en ligne : 2e clic attendu sous cette fenêtre. */
    private static final long ARM_MS = 5000;
    /**
     * Only one warp can be armed at a time. Clicking another warp moves the arm to it.
     */
    private static java.util.UUID armed; // le warp « armé » pour déplacement
    private static long armedAt;

    /** Déplaçable par le propriétaire, ou par le staff. */
    public static boolean movable(WarpsListResponsePacket.WarpView w, WarpsListResponsePacket info) {
        if (w == null || info == null) return false;
        // Staff may move warps they do not own.
        return w.ownedByViewer() || (info.move() != null && info.move().staff());
    }

    /**
     * Counted from when this info object was first seen. For example, cooldownMs 60000 seen 20 s
     * ago leaves 40000.
     */
    private static long cooldownLeft(WarpsListResponsePacket info, long now) {
        snapshot(info, now);
        return info.move() == null ? 0
                : Math.max(0, info.move().cooldownMs() - (now - infoAt));
    }

    // Cache des libellés par warp, vidé à chaque nouvelle info de liste (dont l'instant de
    // réception sert de base au délai restant).
    private static Object infoRef;
    private static long infoAt;

    private static void snapshot(WarpsListResponsePacket info, long now) {
        // Compared by reference: any new packet instance resets the time base and drops cached
        // labels.
        if (info != infoRef) { infoRef = info; infoAt = now; ROWS.clear(); }
    }

    private static final class Row {
        /**
         * MIN_VALUE never equals a computed key, which is at least 0, so a reset row is always
         * recomputed.
         */
        long key = Long.MIN_VALUE; String label = "", hint = "", tip = "";
        Ui.Kind kind = Ui.Kind.SECONDARY;
    }
    private static final Map<java.util.UUID, Row> ROWS = new HashMap<>();

    /** Photo signalée périmée par le serveur : la mention invite à la reprendre. */
    public static boolean stalePhoto(WarpsListResponsePacket.WarpView w, WarpsListResponsePacket info) {
        // Expects a non-null info.
        return info.move() != null && info.move().stalePhotos().contains(w.id());
    }

    /** Libellés selon l'état (délai / confirmation / disponible), recalculés seulement quand
     *  la seconde restante ou l'état change. */
    private static Row prepare(WarpsListResponsePacket.WarpView w,
                                       WarpsListResponsePacket info, long now) {
        snapshot(info, now);
        Row r = ROWS.computeIfAbsent(w.id(), id -> new Row());
        boolean own = w.ownedByViewer();
        // Only the owner's moves show a cooldown; staff moving another player's warp sees none.
        long left = own ? cooldownLeft(info, now) : 0;
        // An arm lapses after ARM_MS on its own, with no call needed.
        boolean isArmed = w.id().equals(armed) && now - armedAt < ARM_MS;
        boolean stale = stalePhoto(w, info);
        // Packs rounded-up seconds with three flag bits. For example, 2500 ms left, own, not
        // armed, not stale gives 3*8+1 = 25.
        long key = ((left + 999) / 1_000) * 8 + (isArmed ? 4 : 0) + (stale ? 2 : 0)
                + (own ? 1 : 0);
        if (key == r.key) return r;
        r.key = key;
        if (left > 0) {
            r.label = "⌛ " + delay(left);
            r.kind = Ui.Kind.DISABLED;
            r.tip = "Prochain deplacement dans " + delay(left)
                    + " (un toutes les " + info.move().cooldownMinutes() + " min)";
            // la mention de photo périmée prime sur le délai
            r.hint = stale ? "📷 Photo a reprendre : ✎ Modifier" : r.tip;
        } else if (isArmed) {
            r.label = "Confirmer ici ?"; r.kind = Ui.Kind.DANGER;
            r.hint = own ? "2e clic : ton warp vient a ta position et ton regard"
                    : "2e clic : ce warp vient a ta position (staff)";
            r.tip = r.hint;
        } else {
            r.label = own ? "⌖ Deplacer ici" : "⌖ Deplacer (staff)";
            r.kind = Ui.Kind.SECONDARY;
            // la mention de photo périmée prime sur le conseil
            r.hint = stale ? "📷 Photo a reprendre : ✎ Modifier"
                    : (own ? "Garde nom, vedette, visites et decouvertes"
                    : "Staff : note dans l'audit");
            r.tip = own ? "Ton warp vient a ta position et ton regard (2 clics)"
                    : "Ce warp vient a ta position (2 clics, staff)";
        }
        return r;
    }

    /** Libellé d'action de la ligne. */
    public static String label(WarpsListResponsePacket.WarpView w,
                                     WarpsListResponsePacket info, long now) {
        return prepare(w, info, now).label;
    }
    /** Mention sous la carte / les boutons (pourquoi, ou ce que vaut le premier clic). */
    public static String hint(WarpsListResponsePacket.WarpView w,
                                    WarpsListResponsePacket info, long now) {
        return prepare(w, info, now).hint;
    }
    /** Tooltip du bouton (délai / action attendue). */
    public static String tip(WarpsListResponsePacket.WarpView w,
                                   WarpsListResponsePacket info, long now) {
        return prepare(w, info, now).tip;
    }
    public static Ui.Kind kind(WarpsListResponsePacket.WarpView w,
                                 WarpsListResponsePacket info, long now) {
        return prepare(w, info, now).kind;
    }

    public static void click(java.util.UUID warp) {
        long now = System.currentTimeMillis();
        // A second click on the same warp within ARM_MS sends the move. Otherwise the click arms
        // or re-arms it.
        if (warp.equals(armed) && now - armedAt < ARM_MS) {
            armed = null;
            PacketDistributor.sendToServer(new MoveWarpPacket(warp));
        } else {
            armed = warp; armedAt = now;
        }
        // Every row is reset because arming one warp disarms any other.
        for (Row r : ROWS.values()) r.key = Long.MIN_VALUE; // états (et mentions) à refaire
    }

    public static void disarm() { armed = null; for (Row r : ROWS.values()) r.key = Long.MIN_VALUE; }

    static String delay(long ms) {    // « 42 s » / « 7 min » / « 1 h 12 »
        // Rounds up at each step. 1 ms gives "1 s", 59001 ms gives "1 min", and 3700000 ms gives
        // "1 h 02".
        long s = Math.max(0, (ms + 999) / 1000);
        if (s < 60) return s + " s";
        long m = (s + 59) / 60;                    // arrondi au-dessus
        if (m < 60) return m + " min";
        long h = m / 60, mm = m % 60;
        return h + " h " + (mm < 10 ? "0" : "") + mm;
    }
}
