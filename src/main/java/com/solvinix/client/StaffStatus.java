package com.solvinix.client;

/**
 * Short-lived feedback message for Staff+ actions: {@link #show} stores the message and
 * its success flag, and {@link #current()} returns it for a few seconds.
 */
public final class StaffStatus {
    private StaffStatus() {}

    /** How long a result stays on screen. */
    public static final long SHOW_MS = 5000L;

    private static String text = null;
    private static boolean ok = true;
    private static long until = 0;

    public static void show(boolean success, String message) {
        // A null or empty message is ignored, and any earlier message stays.
        if (message == null || message.isEmpty()) return;
        text = message;
        ok = success;
        until = System.currentTimeMillis() + SHOW_MS;
    }

    /** The message to draw right now, or {@code null} once it expired. */
    public static String current() {
        // The deadline is inclusive. The text is kept after it expires, but this method returns
        // null once the deadline has passed.
        if (text != null && System.currentTimeMillis() <= until) return text;
        return null;
    }

    public static boolean ok() {
        return ok;
    }

    public static void clear() {
        text = null;
        until = 0;
    }
}
