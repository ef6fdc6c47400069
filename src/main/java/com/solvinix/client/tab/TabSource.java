package com.solvinix.client.tab;

import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;

import java.util.UUID;

/**
 * Everything the tablist renderer needs, behind one interface.
 */
public interface TabSource {

    /** Rows in the list right now. */
    int snapshot();

    /**
     * Per-row methods take an index in [0, snapshot()).
     */
    UUID id(int i);

    String name(int i);

    /** A skin texture, or {@code null}. */
    Object skin(int i);

    int grade(int i);

    int gradeColor(int i);

    StaffRank staff(int i);

    VipTier vip(int i);

    /** Whether team data is available. */
    boolean teamsAvailable();

    /** Whether voice-chat data is available. */
    boolean voiceAvailable();

    String team(int i);

    int teamColor(int i);

    int voice(int i);

    int ping(int i);

    /** A fingerprint of the rows; when it changes, the tablist is rebuilt. */
    long signature();

    /** Translates {@code key}, with {@code fallback} as the default text. */
    String tr(String key, String fallback);

    default int gradePhase(int g) { return 0; }

    /** Animated name colours, or {@code null} for none. */
    default int[] animatedColors(int i) { return null; }

    default boolean married(int i) { return false; }

    default String villageRole(int i) { return null; }

    default int laurel(int i) { return 0; }

    /** The reputation score, or {@link Integer#MIN_VALUE} when unknown. */
    default int reputation(int i) { return Integer.MIN_VALUE; }

    /** Idle minutes, or {@code -1} when unknown. */
    default int afkMinutes(int i) { return -1; }

    default int voiceFlags(int i) { return 0; }

    default float voiceLevel(int i) { return 0f; }

    // -- the bomb chips ------------------------------------------------------

    default int bombCount() { return 0; }

    default int bombPower(int k) { return 0; }

    default String bombKind(int k) { return ""; }

    default String bombBy(int k) { return ""; }

    default int bombMinutes(int k) { return 0; }

    /**
     * The painter matches flights to chips by kind, and flight kinds run only from 0 to 3.
     */
    default int bombKindIndex(int k) { return 0; }

    default int bombTotal(int k) { return 0; }
}
