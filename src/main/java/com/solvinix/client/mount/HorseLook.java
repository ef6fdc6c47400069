package com.solvinix.client.mount;

import com.solvinix.client.companion.paint.Mat;

/**
 * A horse's full look: the painted body layers (each a {@link Mat}), the face mark, socks, mane and hair
 * style, the tack bits with their gear materials, and an optional travel effect. Built through the
 * chaining setters below.
 */
public final class HorseLook {
    // coat pattern
    public static final int P_NONE = 0, P_DAPPLE = 1, P_TOBIANO = 2, P_OVERO = 3, P_LEOPARD = 4,
            P_BLANKET = 5, P_ROAN = 6, P_DUN = 7, P_FLEA = 8, P_PANGARE = 9;

    // special coat
    public static final int S_NONE = 0, S_SKELETON = 1, S_BASALT = 2, S_AMETHYST = 3, S_MECHA = 4,
            S_PRISMARINE = 5, S_ENDER = 6, S_METALLIC = 7, S_PEARL = 8, S_STAINED = 9, S_AURORA = 10,
            S_OBSIDIAN = 11, S_PORCELAIN = 12;

    // face mark
    public static final int MARK_NONE = 0, MARK_STAR = 1, MARK_BLAZE = 2, MARK_STRIPE = 3,
            MARK_BALD = 4, MARK_SNIP = 5, MARK_STAR_SNIP = 6;

    // mane shape
    public static final int MANE_LONG = 0, MANE_SHORT = 1, MANE_BRAID = 2;

    // hair style of mane and tail
    public static final int HAIR_PLAIN = 0, HAIR_FLAME = 1, HAIR_STARS = 2, HAIR_SOUL = 3,
            HAIR_CRYSTAL = 4, HAIR_KELP = 5, HAIR_CABLE = 6, HAIR_PASTEL = 7, HAIR_TWO_TONE = 8,
            HAIR_GLINT = 9;

    // cloth pattern
    public static final int CLOTH_PLAIN = 0, CLOTH_PLAID = 1, CLOTH_STRIPES = 2, CLOTH_FUR = 3,
            CLOTH_WOVEN = 4, CLOTH_LILY = 5, CLOTH_STARS = 6, CLOTH_DIAMONDS = 7;

    // tack bits — every piece of gear
    public static final int T_SADDLE = 1, T_BREAST = 2, T_COLLAR = 4, T_BAGS = 8, T_ROLL = 16,
            T_SKIRT = 32, T_PEYTRAL = 64, T_CHANFREIN = 128, T_PLUME = 256, T_HORN = 512,
            T_PIPE = 1024, T_LANTERN = 2048;

    // skirt kind: cloth caparison or armour barding
    public static final int SKIRT_CAPARISON = 0, SKIRT_BARDING = 1;

    // travel effect, coloured by fxColor (+ fxColor2)
    public static final int FX_NONE = 0, FX_EMBERS = 1, FX_SOUL = 2, FX_ENDER = 3, FX_AMETHYST = 4,
            FX_STEAM = 5, FX_BUBBLES = 6, FX_STARDUST = 7, FX_STARS = 8, FX_MEADOW = 9, FX_PRISM = 10,
            FX_AURORA = 11, FX_OBSIDIAN = 12, FX_PORCELAIN = 13;

    public final String id;
    public final String lookId;

    /**
     * These start as null until a setter fills them. Gear materials below have defaults instead.
     */
    public Mat coat, mane, socks, muzzle, hoof, points, pat, pat2, mane2;
    public int iris = 0x3A2418;       // eye iris colour 0xRRGGBB
    public int mark = MARK_NONE;
    public int pattern = P_NONE;
    public int special = S_NONE;
    public boolean socksFront, socksHind;
    // sock heights of the front and hind pairs
    public int sockH = 1, sockHHind = 1;
    public boolean feathers;          // feathered feet
    public int maneStyle = MANE_LONG;
    public int hair = HAIR_PLAIN;
    /**
     * Zero means "no glow", so a pure black glow colour cannot be expressed.
     */
    public int eyeGlow, hairGlow;     // glow colour 0xRRGGBB, or 0 for none
    /**
     * A bitmask of T_* values. Each is a distinct power of two, so they combine with OR and are
     * tested with AND.
     */
    public int tack = T_SADDLE;
    public int cloth = CLOTH_PLAIN;  // the cloth pattern
    /**
     * The kind decides which material the skirt uses. Switching kind keeps the other material set.
     */
    public int skirt = SKIRT_CAPARISON; // caparison (over `capa`) or barding (over `armor`)

    // Gear materials: leather straps, metal fittings, cloth and its trim, armour plate, caparison and its trim.
    public Mat leather = Mat.LEATHER, metal = Mat.IRON, clothMat = Mat.SCARF, trim = Mat.TRIM, armor = Mat.IRON,
            capa = Mat.SCARF, capaTrim = Mat.TRIM;
    public Mat plume = Mat.SNOW;                    // the plume colour

    public boolean studs;             // studded edging
    public int fx = FX_NONE;          // travel effect (see FX_*)
    public int fxColor, fxColor2;     // the effect's colours (RRGGBB)

    /** True when any part of this look glows: eye or hair glow, a glowing hair style or special coat, or a lantern. */
    public boolean glow() {
        // Only these hair styles and special coats count as glowing. A new glowing style or coat
        // must be added here too.
        return eyeGlow != 0 || hairGlow != 0 || hair == HAIR_STARS || hair == HAIR_FLAME
                || special == S_BASALT || special == S_MECHA || special == S_STAINED
                || special == S_AURORA || special == S_OBSIDIAN
                || (tack & HorseLook.T_LANTERN) != 0;
    }

    /**
     * lookId is "monture:" + id. Its hash seeds the preview, so the same id always previews the
     * same way.
     */
    HorseLook(String id) { this.id = id; this.lookId = "monture:" + id; }

    // ---- body layers ----
    HorseLook coat(Mat base, Mat accent) { this.coat = base; this.mane = accent; return this; }
    HorseLook muzzle(Mat m) { this.muzzle = m; return this; }
    HorseLook hoof(Mat m) { this.hoof = m; return this; }
    HorseLook points(Mat m) { this.points = m; return this; }

    // ---- markings over the body ----
    HorseLook pattern(int id, Mat p, Mat p2) { this.pattern = id; this.pat = p; this.pat2 = p2; return this; }
    HorseLook special(int id) { this.special = id; return this; }
    HorseLook eyes(int rgb) { this.iris = rgb; return this; }
    HorseLook eyeGlow(int rgb) { this.eyeGlow = rgb; return this; }
    HorseLook mark(int id) { this.mark = id; return this; }
    /**
     * Sets both pairs to one height. Call sockHeights after this to give the front and hind pairs
     * different heights.
     */
    HorseLook socks(boolean f, boolean h, int height) { this.socksFront = f; this.socksHind = h; this.sockH = this.sockHHind = height; return this; }
    HorseLook sockHeights(int front, int hind) { this.sockH = front; this.sockHHind = hind; return this; }
    HorseLook socksMat(Mat m) { this.socks = m; return this; }
    HorseLook feathers() { this.feathers = true; return this; }

    // ---- mane / hair ----
    HorseLook mane(int style, int hairStyle, Mat hairAccent) { this.maneStyle = style; this.hair = hairStyle; this.mane2 = hairAccent; return this; }
    HorseLook hairGlow(int rgb) { this.hairGlow = rgb; return this; }

    // ---- tack (OR bits; the saddle is always on) ----
    HorseLook tack(int bits) { this.tack = T_SADDLE | bits; return this; }

    // ---- gear materials ----
    HorseLook leather(Mat leather, Mat buckle) { this.leather = leather; this.metal = buckle; return this; }
    HorseLook cloth(int cloth, Mat mat, Mat trim) { this.cloth = cloth; this.clothMat = mat; this.trim = trim; return this; }
    HorseLook caparison(Mat cloth, Mat trim) { this.skirt = SKIRT_CAPARISON; this.capa = cloth; this.capaTrim = trim; return this; }
    HorseLook barding(Mat plate) { this.skirt = SKIRT_BARDING; this.armor = plate; return this; }
    /**
     * Changes the plate only. Unlike barding, the skirt kind stays as it was.
     */
    HorseLook armor(Mat armor) { this.armor = armor; return this; }
    HorseLook plume(Mat c) { this.plume = c; return this; }
    HorseLook studs() { this.studs = true; return this; }
    HorseLook fx(int fx, int color, int color2) { this.fx = fx; this.fxColor = color; this.fxColor2 = color2; return this; }
}
