/*
 * Builds the fixed list of premium gesture definitions. Three private factories fill the many
 * GestureDefs.Def constructor slots with shared defaults, and two more definitions are written out
 * in full. defs builds new Def objects on each call and returns them in an immutable List.of.
 */
package com.solvinix.gesture;

import java.util.List;

/**
 * Définitions des gestes premium : danses, one-shots, humeurs, une pose et un duo.
 */
final class PremiumGestureDefs {
    private PremiumGestureDefs() {}

    /**
     * Dance factory: uses article "une" and Type.DANCE, and reuses the id as the next argument. It
     * passes loopStart and duration in the two slots where mood and oneShot pass -1, -1, and
     * passes front, back and side through unchanged.
     */
    private static GestureDefs.Def dance(String id, String name, int duration, int loopStart,
                                         String glyph, int color, String hint,
                                         double front, double back, double side) {
        return new GestureDefs.Def(id, name, "une", GestureDefs.Type.DANCE,
                id, duration, 0, 0, 0, -1, 0, 0, 0, false,
                glyph, color, 1, hint, loopStart, duration, "", 0, front, back, side,
                GestureDefs.Script.NONE);
    }

    /**
     * Upper-body solo factory with an empty article, -1 in both loop slots, and zero for the three
     * trailing doubles. Callers supply only id, name, duration, glyph, color and hint.
     */
    private static GestureDefs.Def mood(String id, String name, int duration,
                                        String glyph, int color, String hint) {
        return new GestureDefs.Def(id, name, "", GestureDefs.Type.SOLO_UPPER,
                id, duration, 0, 0, 0, -1, 0, 0, 0, false,
                glyph, color, 3, hint, -1, -1, "", 0, 0, 0, 0, GestureDefs.Script.NONE);
    }

    /**
     * Same slots as mood, but with Type.SOLO_FULL, an article chosen by the caller, and front,
     * back and side values chosen by the caller.
     */
    private static GestureDefs.Def oneShot(String id, String name, String article, int duration,
                                           String glyph, int color, String hint,
                                           double front, double back, double side) {
        // SOLO_FULL : le geste engage tout le corps
        return new GestureDefs.Def(id, name, article, GestureDefs.Type.SOLO_FULL,
                id, duration, 0, 0, 0, -1, 0, 0, 0, false,
                glyph, color, 3, hint, -1, -1, "", 0, front, back, side, GestureDefs.Script.NONE);
    }

    static List<GestureDefs.Def> defs() {
        // List.of returns an unmodifiable list and rejects null elements. The levitation pose
        // fills the slots where dance puts loopStart and duration with 24 and 104, followed by a
        // second id string and 22. The duo sets three of the numeric slots after duration that
        // every factory leaves at zero.
        return List.of(
                // ---- danses ----
                dance("prem_flamenco",   "Flamenco",        170, 10, "❀", 0xE8405A, "Zapateado, palmas, ole !", 0.4, 0.4, 0.5),
                dance("prem_macarena",   "Macarena",        170, 10, "☼", 0xFFB347, "Geste par geste, jusqu'au hey !", 0.3, 0.3, 0.4),
                dance("prem_electro",    "Electro",         136,  8, "↯", 0x4AF0FF, "Diagonales qui claquent et moulinets", 0.4, 0.4, 0.6),
                dance("prem_air_guitare","Air guitare",     136,  8, "♩", 0xFF7A3A, "Une guitare imaginaire et un solo", 0.5, 0.4, 0.6),

                // ---- one-shots ----
                oneShot("prem_creeper", "Creeper", "un", 96, "✸", 0x4ACB5C,
                        "Tu siffles, tu gonfles... BOUM (confettis, aucun degat)", 0.3, 0.3, 0.4),
                oneShot("prem_heros", "Atterrissage de heros", "un", 76, "⇓", 0xFF6A4A,
                        "Un saut, un poing au sol (1 bloc libre devant)", 1.0, 0.6, 0.5),

                // ---- humeurs ----
                mood("prem_pluie_or", "Pluie d'or", 48, "◉", 0xFFD24A, "Des pieces d'or a la volee (marche possible)"),
                mood("prem_bisou", "Bisou envole", 40, "❦", 0xFF7AB8, "Un bisou qui s'envole (marche possible)"),

                // ---- pose et duo ----
                new GestureDefs.Def("prem_levitation", "Levitation", "", GestureDefs.Type.POSE,
                        "prem_levitation", 104, 0, 0, 0, -1, 0, 0, 0, false,
                        "❂", 0xC77DFF, 4, "En tailleur, a un bloc du sol",
                        24, 104, "prem_levitation_sortie", 22, 0.3, 0.5, 0.3, GestureDefs.Script.NONE),
                new GestureDefs.Def("prem_miroir", "Danse miroir", "une", GestureDefs.Type.DUO,
                        "prem_miroir", 128, 1.0, 0, 8, -1, 0, 0, 0, false,
                        "◫", 0x9FE8FF, 2, "Face a face : l'autre devient ton reflet",
                        -1, -1, "", 0, 0, 0, 0, GestureDefs.Script.NONE)
        );
    }
}
