package com.solvinix.network.town;

/**
 * Client-side sink for the rivalry traffic (joutes, trophies, rivalries); the
 * core handlers delegate to whichever receiver is set.
 */
public interface TownRivalReceiver {
    /**
     * No-op default: joute, trophy and rivalry messages that arrive before a receiver is set are
     * dropped, and get() never needs a null check.
     */
    TownRivalReceiver NONE = new TownRivalReceiver() {
        @Override public void onJoute(BourgJoutePacket m) { }
        @Override public void onTrophies(BourgTrophiesPacket m) { }
        @Override public void onRivalry(BourgRivalryPacket m) { }
    };

    void onJoute(BourgJoutePacket msg);
    void onTrophies(BourgTrophiesPacket msg);
    void onRivalry(BourgRivalryPacket msg);

    /** Never null: passing null resets to NONE. */
    static void set(TownRivalReceiver r) { Holder.current = (r == null ? NONE : r); }
    static TownRivalReceiver get() { return Holder.current; }

    /** Holds the current receiver. */
    final class Holder {
        private Holder() { }
        /**
         * Volatile, so a set() on one thread is visible to the next get() on any thread, such as
         * the handlers' thread.
         */
        private static volatile TownRivalReceiver current = NONE;
    }
}
