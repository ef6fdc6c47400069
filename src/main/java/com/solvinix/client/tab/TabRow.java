package com.solvinix.client.tab;

import java.util.UUID;

/**
 * One player's row in the tablist, with its texts and their measured widths.
 */
final class TabRow {
    int src;
    UUID id;
    String rawName;            // unstyled name
    Object skin;               // skin texture, or null
    boolean staff;
    int grade;
    Object name;
    /**
     * The bomb icon and the AFK timer are placed from this width.
     */
    int nameW;
    int nameColor;
    int labelKind;             // 0 = no label
    Object label;              // null = no label
    int labelW;
    int labelColor;
    int labelInk;
    int vip = -1;
    /**
     * The painter skips the team square for a negative colour.
     */
    int teamColor = -1;        // -1 = no team
    Object teamText;           // null = none
    Object gradeText;          // null = none
    int gradeW, gradeColor;
    int voice = -1;
    int ping = Integer.MIN_VALUE;
    Object pingNum;            // ping figure, null = not shown
    int pingColor, pingNumW;
    Object staffIcon, vipIcon, gradeIcon; // null when not shown
    // extra badges drawn before the team square, up to four
    final Object[] after = new Object[4];
    final int[] afterW = new int[4];
    int afterCount;            // how many badges this row has
    /**
     * The painter subtracts this from the anchor to right-align the badges.
     */
    int afterTotalW;           // their full width including gaps
    Object nameAnim;           // animated name, or null = static name
    int[] palette;
    int afk = -1;
    /**
     * The painter uses this field, not afk, to decide whether the row is AFK.
     */
    Object afkText;            // AFK timer text, null = not AFK
    int afkW;
    /** Voice flags as received. */
    int voiceFlags;
    /** Icon of the carried bomb, or null. */
    Object bombIcon;
    /** Current voice level. */
    float voiceLevel;
    float voiceAmt;
}
