package com.solvinix.network.town;

/**
 * Client-side hook for the letter-marks and board packets. {@link #NONE} ignores
 * both; {@link #set} with null restores it.
 */
public interface TownLetterReceiver {

    TownLetterReceiver NONE = new TownLetterReceiver() {
        @Override
        public void onMarks(BourgLetterMarksPacket msg) {
        }

        @Override
        public void onBoard(OpenBoardPacket msg) {
        }
    };

    /** A letter-marks packet arrived. */
    void onMarks(BourgLetterMarksPacket msg);

    /** A board packet arrived. */
    void onBoard(OpenBoardPacket msg);

    /**
     * Null maps to NONE, so get() never returns null.
     */
    static void set(TownLetterReceiver r) {
        Holder.current = r == null ? NONE : r;
    }

    static TownLetterReceiver get() {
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
        private static volatile TownLetterReceiver current = NONE;
    }
}
