package com.solvinix.network.town;

/**
 * Client-side sink for the diplomacy sync and invites; the core handlers
 * delegate to whichever receiver is set.
 */
public interface TownRelationReceiver {
    /**
     * No-op default, so handlers can call get() and pass messages on before any real receiver is
     * set; until then relation and invite messages are dropped.
     */
    TownRelationReceiver NONE = new TownRelationReceiver() {
        @Override public void onRelations(BourgRelationsPacket m) { }
        @Override public void onInvite(BourgInvitePacket m) { }
    };

    void onRelations(BourgRelationsPacket msg);
    void onInvite(BourgInvitePacket msg);

    /** Never null: passing null resets to NONE. */
    static void set(TownRelationReceiver r) { Holder.current = (r == null ? NONE : r); }
    static TownRelationReceiver get() { return Holder.current; }

    /** Holds the current receiver. */
    final class Holder {
        private Holder() { }
        /**
         * Volatile, so a receiver set on one thread is seen by the next get() on any other thread.
         */
        private static volatile TownRelationReceiver current = NONE;
    }
}
