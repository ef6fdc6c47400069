package com.solvinix.client.onboarding;

import com.solvinix.client.ClientRankData;
import com.solvinix.data.StatType;

import net.minecraft.client.Minecraft;

/** Estimation du temps restant avant un grade, d'après la vitesse récente du joueur. */
public final class GradeEta {

    private GradeEta() {}
    private static final StatType[] TYPES = StatType.values();

    /** Anneau d'historique des stats : 32 relevés. */
    private static final int N = 32;
    /** Âge maximal du relevé le plus ancien pris en compte (15 min). */
    private static final long WINDOW_MS = 15 * 60_000L;
    /** Durée minimale entre les deux relevés comparés (1 min). */
    private static final long MIN_SPAN_MS = 60_000L;
    /** Au-delà de 10 h, pas d'estimation. */
    public static final int MAX_MINUTES = 600;

    /**
     * Ring buffer: head is the newest slot. head -1 with size 0 means empty.
     */
    private static final long[][] VALUES = new long[N][TYPES.length];
    private static final long[] TIMES = new long[N];
    private static final long[] CURRENT = new long[TYPES.length];
    private static int head = -1, size;
    private static int ticks;
    private static boolean synced;

    /** Nouvelle session : l'historique repart de zéro. */
    static void clear() {
        head = -1;
        size = 0;
        synced = false;
    }

    /** Paquet de stats reçu : les relevés peuvent commencer. */
    public static void onRankSync() {
        synced = true;
    }

    /** Toutes les 20 ticks, enregistre un relevé si une stat a changé. */
    static void tick() {
        // Samples once every 20 ticks, only after a stats sync and with a player present.
        if (++ticks % 20 != 0 || !synced || Minecraft.getInstance().player == null) return;
        // The first sample is always kept. With size 0, short-circuiting avoids reading
        // VALUES[-1].
        boolean changed = size == 0;
        for (StatType t : TYPES) {
            CURRENT[t.ordinal()] = ClientRankData.getStat(t);
            if (!changed && CURRENT[t.ordinal()] != VALUES[head][t.ordinal()]) changed = true;
        }
        if (!changed) return;
        // When full, this overwrites the oldest sample.
        head = (head + 1) % N;
        System.arraycopy(CURRENT, 0, VALUES[head], 0, CURRENT.length);
        TIMES[head] = System.currentTimeMillis();
        if (size < N) size++;
    }

    /** Minutes avant que ce critère ait gagné {@code remaining}, ou -1 sans
     *  estimation fiable. */
    public static int minutes(StatType t, long remaining) {
        if (remaining <= 0) return -1;
        switch (t) {
            case ACTIVE_PLAYTIME_MINUTES:
                // Temps de jeu = 1:1, seulement si l'attente reste
                // raisonnable (<= 10 h).
                return remaining <= MAX_MINUTES ? (int) remaining : -1;
            case DISTINCT_LOGIN_DAYS:
            case VOTES:
            case MONEY_EARNED:
            case MONEY_SPENT:
            case TRADES_COMPLETED:
                // Imprévisibles : pas d'estimation.
                return -1;
            default:
                if (size < 2) return -1;
                // Relevé le plus ancien encore dans la fenêtre.
                long now = System.currentTimeMillis();
                int oldest = -1;
                // Walks from the oldest sample toward the newest. The first one within the window
                // is the oldest usable one. k ≥ 1 keeps head out of the comparison.
                for (int k = size - 1; k >= 1; k--) {
                    int i = Math.floorMod(head - k, N);
                    if (now - TIMES[i] <= WINDOW_MS) { oldest = i; break; }
                }
                if (oldest < 0) return -1;
                long span = TIMES[head] - TIMES[oldest];
                long dv = VALUES[head][t.ordinal()] - VALUES[oldest][t.ordinal()];
                if (span >= MIN_SPAN_MS && dv > 0) {
                    // For example, dv 30 over 10 min gives 3 per minute, and remaining 100 gives
                    // ceil(33.3) = 34 min.
                    double perMin = dv / (span / 60_000.0);
                    double m = Math.ceil(remaining / perMin);
                    // Never below 1 minute.
                    return m > MAX_MINUTES ? -1 : (int) Math.max(1, m);
                }
                return -1; // durée trop courte, vitesse nulle, ou attente > 10 h
        }
    }

    /** "~4 min" / "~2 h" / "~2 h 15" — approximation volontaire. */
    public static String format(int minutes) {
        if (minutes < 60) return "~" + minutes + " min";
        int h = minutes / 60;
        int m = minutes % 60;
        // Minutes use two digits: 135 gives "~2 h 15" and 125 gives "~2 h 05".
        return m == 0 ? "~" + h + " h" : "~" + h + " h " + (m < 10 ? "0" + m : Integer.toString(m));
    }
}
