package com.solvinix.data;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * La garde Premium : un contenu Premium n'est accordé qu'à l'intérieur d'un {@link #grant}, et la
 * Caisse Prestige ne peut pas être accordée comme caisse possédée. Chaque refus est compté et signalé.
 */
public final class PremiumGuard {
    private PremiumGuard() {}

    /** Raison du {@link #grant} en cours sur ce thread, {@code null} hors grant. */
    private static final ThreadLocal<String> GRANT = new ThreadLocal<>();

    /** Où part l'avis de refus ; stderr par défaut. */
    private static volatile Consumer<String> sink = s -> System.err.println("[Ranks] " + s);

    /** Compte les refus. */
    private static volatile int refused;

    /**
     * A null sink is ignored and the current sink is kept.
     */
    public static void setSink(Consumer<String> s) { if (s != null) sink = s; }

    /** Nombre de refus depuis le démarrage. */
    public static int refusedCount() { return refused; }

    // --- L'autorisation -----------------------------------------------------------------------------

    /**
     * Exécute {@code action} avec la garde ouverte, puis rétablit l'état précédent <b>même si</b>
     * elle lève. Les appels imbriqués retrouvent ainsi la raison de l'appel englobant.
     */
    public static <T> T grant(String reason, Supplier<T> action) {
        // The state is per thread: work handed to another thread from inside action is not
        // authorised.
        String prev = GRANT.get();
        // A null or empty reason is replaced so the ThreadLocal never holds null, which authorised
        // would read as being outside a grant.
        GRANT.set(reason == null || reason.isEmpty() ? "grant" : reason);
        try {
            return action.get();
        } finally {
            // Removing the value instead of storing null leaves nothing behind on threads that get
            // reused.
            if (prev == null) GRANT.remove();
            else GRANT.set(prev);
        }
    }

    /** TRUE = on est dans un {@link #grant}. */
    public static boolean authorised() { return GRANT.get() != null; }

    // --- L'avis de refus ----------------------------------------------------------------------------

    /** Premier élément de la pile hors de cette garde, de {@link PlayerRankData} et du JDK. */
    private static StackTraceElement callerOutside() {
        // The first frames belong to Thread.getStackTrace and to this class; the "java." filter
        // and the class checks skip them.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String c = e.getClassName();
            if (c.equals(PremiumGuard.class.getName())) continue;
            if (c.equals(PlayerRankData.class.getName())) continue;
            if (c.startsWith("java.")) continue;
            return e;
        }
        return null;
    }

    // --- Les décisions ---------------------------------------------------------------------------

    /**
     * Une entrée Premium est-elle accordable ici ?
     *
     * <b>Refusé</b> hors {@link #grant}.
     */
    public static boolean allows(String what) {
        if (authorised()) return true;
        refused++;
        StackTraceElement caller = callerOutside();
        // On nomme l'appelant pour retrouver l'origine du refus dans le log.
        sink.accept("Premium content refused outside the Caisse Prestige: " + what
                + (caller == null ? "" : " (from " + caller.getClassName() + "." + caller.getMethodName() + ")"));
        return false;
    }

    /**
     * La caisse {@code crateId} peut-elle être accordée comme <b>objet</b> ?
     *
     * Refusé pour la Caisse Prestige dès que {@code amount} est positif : elle ne s'ouvre qu'en
     * <b>Super clef</b>.
     */
    public static boolean allowsCrate(String crateId, int amount) {
        // A zero or negative amount is always allowed, even for the Caisse Prestige, and is not
        // counted as a refusal.
        if (amount <= 0 || !PremiumCatalog.isCrate(crateId)) return true;
        refused++;
        StackTraceElement caller = callerOutside();
        sink.accept("Caisse Prestige refused as an owned crate (" + amount + "): it only opens with Super clefs"
                + (caller == null ? "" : " (from " + caller.getClassName() + "." + caller.getMethodName() + ")"));
        return false;
    }
}
