package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.paint.Look;
import com.solvinix.data.ArmorSkins;

/**
 * Identity of a reward chest: which palette and emblem it wears for a given crate type.
 * The crate family picks the emblem and colours; the vote chest has its own style and no emblem.
 */
public record ChestStyle(String id, Emblem emblem, boolean elite,
        int[] panel, int[] metal, boolean planks,
        int engrave, int glow, int glow2) {

    /** The chest emblems, one per crate family (cosmetic crates reuse the note). */
    public enum Emblem { SHIELD, SWORDS, PAW, SHOE, NOTE, DIAMOND }

    /** Metal trims, dark to bright. */
    static final int[] STEEL  = {0x5A5252, 0x938989, 0xBBB2B2, 0xE4DEDE};
    static final int[] GOLD   = {0x6A3E0E, 0xB0781C, 0xE2A832, 0xFFE07A};
    static final int[] IRON   = {0x26262C, 0x4C4D57, 0x6C6E7A, 0x9EA0AC};
    static final int[] BRONZE = {0x4A2410, 0x9A5A28, 0xCC8C4A, 0xF4C890};

    /** Reserved crate id for the vote chest. */
    public static final String VOTE = "vote";

    /**
     * Paint order is fixed by Look: panel[1], metal[2], panel[0], glow2, glow. The seed comes from
     * id.hashCode(), so the same crate id always gets the same seed.
     */
    public Look look() {
        // Paint slots: panel mid, metal bright, panel dark, then the two glow colours.
        return new Look(
                new int[]{panel[1], metal[2], panel[0], glow2, glow},
                null, 0f, true, id.hashCode());
    }

    /** The chest of a known crate id, or of the vote reward when passed {@link #VOTE}. */
    public static ChestStyle of(String crateId) {
        // The vote id is checked before any ArmorSkins lookup, so it never reaches Crate.byId or
        // the STANDARD fallback.
        if (VOTE.equals(crateId)) {
            return new ChestStyle(VOTE, null, false,
                    new int[]{0x8E7E5C, 0xD6CAAA, 0xE4DAC0, 0xFFF6DE},
                    STEEL, true,
                    0,
                    0xFFC24A, 0xFFE8A0);
        }
        // A null id or an unknown id both fall back to the STANDARD crate instead of failing.
        ArmorSkins.Crate crate = crateId == null ? null : ArmorSkins.Crate.byId(crateId);
        if (crate == null) crate = ArmorSkins.Crate.STANDARD;
        final boolean elite = crate.elite();
        // This is the default trim. WEAPON picks GOLD or IRON itself, and MOUNT, PREMIUM and
        // COSMETIC ignore it.
        final int[] metal = elite ? GOLD : STEEL;
        // This switch has no default, so every Crate family must be listed here and in the style
        // switch below.
        final Emblem emblem = switch (crate.family()) {
            case ARMOR -> Emblem.SHIELD;
            case WEAPON -> Emblem.SWORDS;
            case COMPANION -> Emblem.PAW;
            case MOUNT -> Emblem.SHOE;
            case EMOTE -> Emblem.NOTE;
            case PREMIUM -> Emblem.DIAMOND;
            case COSMETIC -> Emblem.NOTE;
        };
        // Engraving level: 1 on elite crates, 2 on premium, 0 otherwise.
        final int lockKind = elite ? 1 : 0;
        return switch (crate.family()) {
            case ARMOR -> new ChestStyle(crate.id(), emblem, elite,
                    new int[]{0x16244A, 0x2A4886, 0x34589C, 0x5C8AD0}, metal,
                    false, lockKind, 0x5CC8FF, 0xC8F0FF);
            // Non-elite weapon chests get IRON instead of STEEL.
            case WEAPON -> new ChestStyle(crate.id(), emblem, elite,
                    new int[]{0x3E0A10, 0x8A1C22, 0xA02A2A, 0xD4544A}, elite ? GOLD : IRON,
                    false, lockKind, 0xFF5530, 0xFFC0A0);
            case COMPANION -> new ChestStyle(crate.id(), emblem, elite,
                    new int[]{0x1A3216, 0x3A6A2C, 0x4A7E36, 0x7CB454}, metal,
                    true, lockKind, 0x9CFF5A, 0xE0FFC0);
            // Mount chests are always non-elite, BRONZE and unengraved, whatever crate.elite()
            // says.
            case MOUNT -> new ChestStyle(crate.id(), emblem, false,
                    new int[]{0x24140A, 0x553222, 0x643C2A, 0x8E5E44}, BRONZE,
                    true, 0, 0xFFB347, 0xFFE0A8);
            case EMOTE -> emote(crate, emblem);
            // Premium chests are always elite with GOLD trim and engraving 2, whatever
            // crate.elite() says.
            case PREMIUM -> new ChestStyle(crate.id(), emblem, true,
                    new int[]{0x0E0818, 0x2C1846, 0x3A2160, 0x7450B0}, GOLD,
                    false, 2, 0xC77DFF, 0xF0D8FF);
            case COSMETIC -> new ChestStyle(crate.id(), emblem, false,
                    new int[]{0x44082E, 0x921C72, 0xAA2A88, 0xE062BC}, STEEL,
                    false, 0, 0xFF5AD8, 0xFFC8F2);
        };
    }

    /** Style commun des caisses d'emotes. */
    private static ChestStyle emote(ArmorSkins.Crate c, Emblem em) {
        return new ChestStyle(c.id(), em, false,
                new int[]{0x24123A, 0x562C86, 0x68389E, 0x9A6ACE},
                STEEL, false, 0, 0xFF7AE0, 0xF4D0FF);
    }

    /** Emotes duos : la caisse des emotes à deux. */
    public boolean duo() { return "caisse_emotes_duos".equals(id); }

    /** A vote chest is identified purely by the absence of a crate emblem. */
    public boolean vote() { return emblem == null; }
}
