package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.data.StatType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache serveur des lignes du panneau staff. Le listing charge tous les profils joueur ;
 * il n'est refait qu'a la demande, quand le cache est absent ou plus vieux que RESCAN_MS.
 * Les sanctions se periment d'elles-memes a la lecture (fin de sanction depassee).
 */
public final class StaffPanelCache {

    private StaffPanelCache() {}

    /** Champs pour tri/filtre/affichage/teleport. banType/muteType = ordinal du type de
     *  sanction, -1 = aucune sanction active. */
    public record Row(UUID uuid, String name, int gradeIndex, int staffOrdinal, int vipOrdinal,
                      int reputation, int civisme, int banType, long banUntil, int muteType, long muteUntil,
                      long lastLogin, long lastLogout, long playMinutes,
                      String dim, int x, int y, int z) {
        /** Sanction active a {@code now} : ban prime sur mute. */
        public int activeSanction(long now) {
            // A ban takes precedence over a mute. A sanction ends exactly at its until time, so
            // now == banUntil already counts as expired.
            if (banType >= 0 && now < banUntil) return banType;
            if (muteType >= 0 && now < muteUntil) return muteType;
            return -1;
        }
        /**
         * Returns 0 when no sanction is active, matching activeSanction returning -1.
         */
        public long activeSanctionEnd(long now) {
            if (banType >= 0 && now < banUntil) return banUntil;
            if (muteType >= 0 && now < muteUntil) return muteUntil;
            return 0L;
        }
    }

    private static final long RESCAN_MS = 5 * 60_000L;
    private static final Map<UUID, Row> rows = new ConcurrentHashMap<>();
    /** 0 = jamais scanne. */
    private static volatile long builtAt = 0L;

    /** Vide le cache (reconstruit a la prochaine lecture). */
    public static void clear() {
        rows.clear();
        builtAt = 0L;
    }

    /** Lignes cachees ; scan complet si absent ou plus vieux que RESCAN_MS, sans timer. */
    public static List<Row> rows() {
        long now = System.currentTimeMillis();
        // Expiry is checked on read, on the caller's thread. The 5 * 60,000 ms interval is 300,000
        // ms.
        if (builtAt == 0L || now - builtAt > RESCAN_MS) {
            RanksDatabase db = Ranks.getDatabase();
            // Without a database, the old rows and builtAt are kept, so the next read retries.
            if (db != null) {
                // Built in a separate map, so if loading throws, the previous rows are left
                // untouched.
                Map<UUID, Row> fresh = new HashMap<>();
                for (PlayerRankData d : db.loadAllProfiles()) fresh.put(d.getPlayerUuid(), rowOf(d, now));
                rows.clear();
                rows.putAll(fresh);
                builtAt = now;
            }
        }
        // A copy, so callers can sort or filter without touching the cache.
        return new ArrayList<>(rows.values());
    }

    /** Profil qui vient d'etre sauve : sa ligne est mise a jour sans rescan complet. Pas
     *  d'effet si le cache n'a jamais ete construit (la premiere lecture scannera de toute facon). */
    public static void onSaved(PlayerRankData d) {
        if (d == null || builtAt == 0L) return;
        try {
            // Sanctions are captured at save time. Row.activeSanction re-checks against the read
            // time, so an expired one reads as none.
            rows.put(d.getPlayerUuid(), rowOf(d, System.currentTimeMillis()));
        } catch (Throwable t) {
            Ranks.LOGGER.debug("Staff panel cache update failed", t);
        }
    }

    private static Row rowOf(PlayerRankData d, long now) {
        Sanction ban = d.activeBan(now);
        Sanction mute = d.activeMute(now);
        // Null name and dimension become "". Coordinates are floored, so -0.5 gives -1 where a
        // plain cast would give 0.
        return new Row(d.getPlayerUuid(),
                d.getPlayerName() == null ? "" : d.getPlayerName(),
                d.getGradeIndex(), d.getStaffRank().ordinal(), d.getVipTier().ordinal(),
                d.getValidatorReputation(), d.getCivismeScore(),
                ban != null ? ban.type.ordinal() : -1, ban != null ? ban.expiresAt() : 0L,
                mute != null ? mute.type.ordinal() : -1, mute != null ? mute.expiresAt() : 0L,
                d.getLastLoginTimestamp(), d.getLastLogoutTimestamp(),
                d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES),
                d.getLastDim() == null ? "" : d.getLastDim(),
                (int) Math.floor(d.getLastX()), (int) Math.floor(d.getLastY()), (int) Math.floor(d.getLastZ()));
    }
}
