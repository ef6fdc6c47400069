package com.solvinix.network.town.anim;

/**
 * Client-side receiver for decoded animation-post packets. A client
 * component installs itself with {@link #set}; until then
 * {@link #NONE} ignores every packet. The current receiver is held in
 * a volatile field.
 */
public interface AnimPostReceiver {

    /**
     * This no-op default lets packets that arrive before set is called be dropped without null
     * checks.
     */
    AnimPostReceiver NONE = new AnimPostReceiver() {
        @Override
        public void onList(AnimPostsPacket msg) {}

        @Override
        public void onDelta(AnimPostDeltaPacket msg) {}

        @Override
        public void onOpen(AnimPostOpenPacket msg) {}
    };

    /** One batch of the post list push. */
    void onList(AnimPostsPacket msg);

    /** One post's add-or-replace (or removal) delta. */
    void onDelta(AnimPostDeltaPacket msg);

    /** Open the drawer for one post. */
    void onOpen(AnimPostOpenPacket msg);

    // ---- active receiver (volatile holder) -------------------------

    /** Install the receiver; {@code null} restores {@link #NONE}. */
    static void set(AnimPostReceiver r) {
        // null maps to NONE, so get never returns null.
        Holder.current = r == null ? NONE : r;
    }

    static AnimPostReceiver get() { return Holder.current; }

    /**
     * Interface fields are implicitly final, so the mutable holder lives in a nested class.
     */
    final class Holder {
        private Holder() {}
        /**
         * The field is volatile so a receiver installed on one thread is seen by work queued
         * through enqueueWork.
         */
        private static volatile AnimPostReceiver current = NONE;
    }
}
