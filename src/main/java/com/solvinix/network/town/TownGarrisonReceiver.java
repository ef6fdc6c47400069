package com.solvinix.network.town;

/**
 * Client-side hook for the two garrison packets. {@link #NONE} ignores both;
 * {@link #set} with null restores it.
 */
public interface TownGarrisonReceiver {

    TownGarrisonReceiver NONE = new TownGarrisonReceiver() {
        @Override
        public void onGarrison(BourgGarrisonPacket msg) {
        }

        @Override
        public void onPage(BourgGarrisonPagePacket msg) {
        }
    };

    /** A garrison packet arrived. */
    void onGarrison(BourgGarrisonPacket msg);

    /** A garrison page arrived. */
    void onPage(BourgGarrisonPagePacket msg);

    /**
     * Null maps to NONE, so get() never returns null.
     */
    static void set(TownGarrisonReceiver r) {
        Holder.current = r == null ? NONE : r;
    }

    static TownGarrisonReceiver get() {
        return Holder.current;
    }

    /**
     * Interface fields are implicitly final, so the mutable slot lives in this nested class.
     */
    final class Holder {
        private Holder() {
        }

        /**
         * Volatile, so a receiver set on one thread is seen by get() on another.
         */
        private static volatile TownGarrisonReceiver current = NONE;
    }
}
