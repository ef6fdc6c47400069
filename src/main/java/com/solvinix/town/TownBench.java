package com.solvinix.town;

/** Points de mesure optionnels : un mesureur peut installer des hooks
 *  appeles depuis les chemins chauds ; par defaut ils ne font rien. */
public final class TownBench {

    private TownBench() {}

    /** Points d'insertion du mesureur ; chaque methode est vide par defaut. */
    public interface Hooks {
        default void astarTick(int nodes) {}
        default void astarSearch(boolean hit, boolean failure) {}
        default void scanned(int columns) {}
        default void trips(int figures, int points, int viewers) {}
        default void snapshot(int figures, int points) {}
        /** Une tick de simulation : duree en nanosecondes et colonnes traitees. */
        default void simTick(long nanos, int columns) {}
        default void simDecisions(int n) {}
        default void simIntents(int n, long bytes) {}
        default void simDescriptor(long bytes) {}
        default void simDelta(long bytes) {}
        /** Population imposee pour ce bourg, ou {@code -1} si aucune. */
        default int forcedPopulation(int bourgId) { return -1; }
        default void clear() {}
    }

    /** Hooks vides, utilises tant qu'aucun mesureur n'est installe. */
    public static final Hooks NONE = new Hooks() {};

    /** Vrai seulement si un mesureur est installe. */
    public static volatile boolean ON;

    /**
     * Never null; NONE stands in when no measurer is installed.
     */
    static volatile Hooks H = NONE;

    /** Installe le mesureur ({@code null} le retire) ; un second remplace le premier. */
    public static synchronized void install(Hooks hooks) {
        // H is written before ON. A reader that sees ON true then gets the installed hooks or,
        // during removal, NONE, whose calls do nothing.
        H = hooks == null ? NONE : hooks;
        ON = hooks != null;
    }
}
