package com.solvinix.network.town;

/**
 * A bourg's public description: a bounded multi-line text plus a small mask of
 * offer tags. Helpers to clean the text and the tag mask and to render them.
 */
public final class BourgDescription {

    private BourgDescription() {
    }

    /** Maximum length of the cleaned text. */
    public static final int TEXT_MAX = 240;

    /** Lines kept as separate lines; further lines are joined with a space. */
    public static final int LINES_MAX = 4;

    /** At most this many offer tags. */
    public static final int TAGS_MAX = 3;

    /** The offer tag ids; a tag's bit is its index in this array. */
    public static final String[] TAG_IDS = {
            "nouveaux",
            "rp",
            "commerce",
            "agriculture",
            "peche",
            "create",
            "medieval",
            "calme",
    };

    /** Display names for the tags, index-aligned with {@link #TAG_IDS}. */
    public static final String[] TAG_NAMES = {
            "Accueille les nouveaux",
            "RP",
            "Commerce",
            "Agriculture",
            "Peche",
            "Ingenierie Create",
            "Medieval",
            "Calme",
    };

    /** Bits that name a real tag. */
    public static final int ALL_TAGS = (1 << TAG_IDS.length) - 1;

    /** Drops unknown bits and keeps at most {@link #TAGS_MAX} of the valid
     *  ones (lowest bits win). */
    public static int cleanTags(int mask) {
        // Worked example: mask 0b10110110 has bits 1, 2, 4, 5 and 7. Only bits 1, 2 and 4 are
        // kept, giving 22.
        int m = mask & ALL_TAGS;
        int out = 0;
        int n = 0;
        // Bits are scanned from index 0 upward, so the lowest three set bits win.
        for (int i = 0; i < TAG_IDS.length && n < TAGS_MAX; i++) {
            if ((m & (1 << i)) != 0) {
                out |= (1 << i);
                n++;
            }
        }
        return out;
    }

    /** The bit for a tag id, or 0 when the id is unknown or null. */
    public static int tagBit(String tagId) {
        if (tagId == null) return 0;
        for (int i = 0; i < TAG_IDS.length; i++) {
            if (TAG_IDS[i].equals(tagId)) return 1 << i;
        }
        return 0;
    }

    /** The display line for a tag mask (empty when no valid tag is set). */
    public static String tagLine(int mask) {
        StringBuilder sb = new StringBuilder();
        // Since the mask is cleaned first, at most TAGS_MAX names are shown, in TAG_IDS order.
        int m = cleanTags(mask);
        for (int i = 0; i < TAG_IDS.length; i++) {
            if ((m & (1 << i)) != 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(TAG_NAMES[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Normalises a raw description: strips control characters and
     * {@code §}-codes, turns tabs into spaces, trims each line and collapses
     * runs of spaces, drops blank lines, keeps at most {@value #LINES_MAX}
     * lines (the rest is joined with spaces) and bounds the result to
     * {@value #TEXT_MAX} characters.
     */
    public static String clean(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A § as the last character just ends the loop.
            if (c == '§') {
                i++; // drop the colour code AND the char that follows it
                continue;
            }
            if (c == '\r') continue; // CRLF -> LF
            if (c == '\n' || c == '\t') {
                sb.append(c == '\t' ? ' ' : '\n');
                continue;
            }
            // This check must come after the newline and tab handling, because both are ISO
            // control characters and would otherwise be dropped.
            if (Character.isISOControl(c)) continue;
            sb.append(c);
        }
        // Normalise intra-line runs of spaces, then join lines back.
        String[] lines = sb.toString().split("\n");
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String l : lines) {
            String t = l.trim().replaceAll(" {2,}", " ");
            if (t.isEmpty()) continue;
            // Example: with six non-blank lines, lines one to four stay separate, and lines five
            // and six are appended to line four with spaces.
            if (n > 0) out.append(n < LINES_MAX ? '\n' : ' ');
            out.append(t);
            n++;
        }
        String s = out.toString();
        // The cut may land mid-word, and the trim can leave the result shorter than TEXT_MAX.
        return s.length() > TEXT_MAX ? s.substring(0, TEXT_MAX).trim() : s;
    }

    /** The text up to the first newline (or the whole text when it has none). */
    public static String firstLine(String text) {
        if (text == null || text.isEmpty()) return "";
        int nl = text.indexOf('\n');
        return nl < 0 ? text : text.substring(0, nl);
    }
}
