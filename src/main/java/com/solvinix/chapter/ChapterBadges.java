/*
 * Maps reserved badge ids made of PREFIX plus one digit to a number from 1 to 9, builds ids back
 * from numbers, and renders 1 to 9 as Roman numerals.
 */
package com.solvinix.chapter;

/**
 * Les insignes de chapitre : identifiants reserves « chapitre_N » (N de 1 a 9).
 */
public final class ChapterBadges {

    public static final String PREFIX = "chapitre_";
    public static final int    DEFAULT_AT = 6;

    private ChapterBadges() {}

    public static int numberOf(String id) {
        if (id == null || !id.startsWith(PREFIX)
                || id.length() != PREFIX.length() + 1) return 0;
        // Subtracting '0' yields the digit, so chapitre_7 gives 7; a letter lands outside 1..9 and
        // returns 0.
        int n = id.charAt(PREFIX.length()) - '0';
        return n >= 1 && n <= 9 ? n : 0;
    }

    public static String id(int number) { return PREFIX + number; }

    private static final String[] ROMAN =
            {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    public static String roman(int n) { return n >= 1 && n <= 9 ? ROMAN[n] : String.valueOf(n); }

    public static final int MAX = 9;
}
