/*
 * Holds the integer wire ids shared by the rivalry client code: idle acts in 80..94, reaction
 * kinds from 32, fx kinds 64..79, throw variants, joute props 32..39, social repertoire ids and
 * roles. Some ranges reuse the same numbers, so the meaning of a value depends on which field it
 * is read from. Two helpers read these ids: jouteKind tests the joute scene range, and shown maps
 * rivalry acts to the base act animation.
 */
package com.solvinix.client.town;

/**
 * Wire ids for the town rivalries: idle acts, reaction kinds, fx, props, roles.
 */
final class TownRivalIds {

    // ===================== idle acts =====================
    static final int CHEER_SIDE = 80;
    static final int BOO = 81;
    static final int DAZED = 82;
    static final int GET_UP = 83;
    static final int RING_GUARD = 84;
    static final int FAN_FALLEN = 85;
    static final int THROW_READY = 86;
    static final int DRUM_MARCH = 87;
    static final int BANNER_WAVE = 88;
    static final int JUDGE = 89;
    static final int GAUNTLET = 90;
    static final int SULK = 91;
    static final int CARRY_BASKET = 92;
    static final int BOW_RIVAL = 93;
    static final int TROPHY_HOLD = 94;

    // ===================== reaction kinds =====================
    static final int K_DEFI_ARRIVEE = 32;
    static final int K_TIR_CORDE = 33;
    static final int K_TONNEAUX = 34;
    static final int K_TOMATES = 35;
    static final int K_POLOCHONS = 36;
    static final int K_NUAGE = 37;
    static final int K_DUEL = 38;
    static final int K_ENTRACTE = 39;
    static final int K_TRIOMPHE = 40;
    static final int K_RECONCILIATION = 41;
    static final int K_ESCARMOUCHE = 42;
    static final int K_TROPHEE = 43;
    static final int K_DEPART = 44;
    /**
     * K_LAST is above K_DEPART, but jouteKind only accepts up to 44, so 45..47 are not treated as
     * joute scenes.
     */
    static final int K_LAST = 47;

    // ===================== fx kinds =====================
    static final int FX_CLOUD = 64;
    /** Impact cards span FX_CARD_FIRST..FX_CARD_LAST. */
    static final int FX_CARD_FIRST = 65;
    /**
     * The card range spans six ids (65..70), the same count as the CARDS texts.
     */
    static final int FX_CARD_LAST = 70;
    static final int FX_STRIKE = 71;
    static final int FX_CONFETTI = 72;
    static final int FX_SPLAT = 73;
    static final int FX_DUST = 74;
    static final int FX_SPLINTERS = 75;
    static final int FX_SUCK = 76;
    static final int FX_FEATHERS = 77;
    static final int FX_RAYS = 78;
    static final int FX_STARS = 79;

    private TownRivalIds() {}

    /** True for the joute scene kinds (32..44). */
    static boolean jouteKind(int kind) {
        // Both bounds are inclusive: K_DEFI_ARRIVEE (32) and K_DEPART (44) pass, and K_LAST (47)
        // does not.
        return kind >= 32 && kind <= 44;
    }

    /** Impact card texts. */
    static final String[] CARDS = {"PAF !", "POW !", "BING !", "BONG !", "VLAN !", "TCHAC !"};

    /** Throw variants. */
    static final int THROW_GLOVE = 2;
    static final int THROW_TOMATO_MISS = 3;
    static final int THROW_BARREL = 4;
    static final int THROW_HAT = 5;
    static final int THROW_CLOG = 6;

    /** Joute props (cleared with the joute). */
    static final int PROP_SPLAT_FACE = 32;
    static final int PROP_BANDAGE = 33;
    static final int PROP_HELMET_BACK = 34;
    static final int PROP_FANION = 35;
    static final int PROP_CRATE = 36;
    static final int PROP_BARREL = 37;
    static final int PROP_GLOVE = 38;
    /**
     * PROP_MUD closes the 32..39 range that TownRivalClient.clearWorn resets to 0 when a joute
     * ends, so a new prop placed here must stay within that range to be cleared.
     */
    static final int PROP_MUD = 39;

    // ===================== social repertoire =====================
    static final int R_HERALD = 72;
    static final int R_GAUNTLET = 73;
    static final int R_SCORE = 74;
    static final int R_CHEER_ACK = 75;
    static final int R_VICTORY = 76;
    static final int R_TROPHY = 77;
    static final int R_TAUNT = 78;
    static final int R_PEACE = 79;

    /**
     * TownRivalClient.trySide compares a guest's source against the literal 4, which is this
     * value.
     */
    static final int SOURCE_CHALLENGE = 4;

    static final int ROLE_CHAMPION = 5;
    static final int ROLE_BRAWLER = 6;
    static final int ROLE_DRUMMER = 7;

    /**
     * Maps a rivalry act (80..95) to the base act whose animation is shown;
     * any other act passes through unchanged.
     */
    static int shown(int act) {
        // Acts outside 80..95 pass through unchanged. Rivalry acts not listed below, such as
        // GET_UP (83), SULK (91) or 95, fall to base act 1; for example, BANNER_WAVE (88) shows
        // act 12.
        if (act < 80 || act > 95) return act;
        return switch (act) {
            case BOO, THROW_READY, GAUNTLET, BOW_RIVAL -> 10;
            case RING_GUARD, BANNER_WAVE -> 12;
            case DRUM_MARCH -> 37;
            case FAN_FALLEN -> 11;
            case DAZED -> 43;
            case CARRY_BASKET -> 3;
            case JUDGE -> 8;
            case CHEER_SIDE, TROPHY_HOLD -> 44;
            default -> 1;
        };
    }
}
