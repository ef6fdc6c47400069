package com.solvinix.network.town;

/**
 * Client-side sink for the simulation traffic (descriptors, intents, POI
 * deltas); the core handlers delegate to whichever receiver is set.
 */
public interface TownSimReceiver {
    /**
     * No-op default: descriptors, intents and POI deltas that arrive before a receiver is set are
     * dropped, and callers of get() never see null.
     */
    TownSimReceiver NONE = new TownSimReceiver() {
        @Override public void onDescriptor(BourgDescriptorPacket m) { }
        @Override public void onIntents(BourgIntentsPacket m) { }
        @Override public void onPoiDelta(BourgPoiDeltaPacket m) { }
    };

    void onDescriptor(BourgDescriptorPacket msg);
    void onIntents(BourgIntentsPacket msg);
    void onPoiDelta(BourgPoiDeltaPacket msg);

    /** Never null: passing null resets to NONE. */
    static void set(TownSimReceiver r) { Holder.current = (r == null ? NONE : r); }
    static TownSimReceiver get() { return Holder.current; }

    /** Holds the current receiver. */
    final class Holder {
        private Holder() { }
        /**
         * Volatile, so a receiver set from one thread is what the handlers on another thread get
         * next.
         */
        private static volatile TownSimReceiver current = NONE;
    }
}
