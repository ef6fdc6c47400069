package com.solvinix.gesture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Pack de gestes « libres » : danses entières et annonces/salutations solo.
 */
public final class LibreGestures {
    private LibreGestures() {}

    /** Identifiants du pack libre. */
    public static final List<String> IDS = List.of(
            "libre_canards", "libre_groove", "libre_saut_etoile", "libre_ymca",
            "libre_viens", "libre_ohe",
            "libre_bisou", "libre_yes", "libre_bailler", "libre_etirer");

    /** Déclare chaque geste du pack auprès de {@code add}. */
    static void register(Consumer<GestureDefs.Def> add) {
        // ---- danses entières ----
        add.accept(dance("libre_canards",     "Canards",      153,  9, "☘", 0xF2E06D, "Le bec, les ailes, on se tortille, 4 claps",        0.4, 0.4, 0.5));
        add.accept(dance("libre_groove",      "Groove",       204, 12, "♩", 0x8FE0C0, "Pas de cote et claquements de doigts",              0.4, 0.4, 0.8));
        add.accept(dance("libre_saut_etoile", "Saut etoile",  136,  8, "✶", 0xFFB86B, "Jumping jacks en rythme",                            0.4, 0.4, 0.6));
        add.accept(dance("libre_ymca",        "Y-M-C-A",      170, 10, "Y", 0x7FC4FF, "Les quatre lettres avec les bras",                  0.4, 0.4, 0.5));

        // ---- annonces & salutations (solo, haut du corps) ----
        add.accept(mood("libre_viens", "Viens !",  38, "➜", 0x9FE07A, "Fais signe de te suivre (marche possible)"));
        add.accept(mood("libre_ohe",   "Ohe !",    46, "⚐", 0xFFD24A, "Saluer de loin, les deux bras (marche possible)"));
        add.accept(mood("libre_bisou",  "Bisou",    36, "❣", 0xFF8FB8, "Envoyer un bisou (marche possible)"));
        add.accept(mood("libre_yes",    "Yes !",    32, "⇑", 0xFFB070, "Le poing de la victoire (marche possible)"));
        add.accept(mood("libre_bailler","Bailler",  52, "z", 0xB8C0E0, "Un grand baillement (marche possible)"));

        // S'étirer, à part : seul geste SOLO_FULL du pack.
        add.accept(new GestureDefs.Def("libre_etirer", "S'etirer", "", GestureDefs.Type.SOLO_FULL,
                "libre_etirer", 76, 0, 0, 0, -1, 0, 0, 0, false,
                "⇕", 0xA6D8FF, 3, "S'etirer de tout son long",
                -1, -1, "", 0, 0.3, 0.3, 0.6, GestureDefs.Script.NONE));
    }

    /** Danse entière : boucle de {@code loopStart} jusqu'à {@code duration}. */
    private static GestureDefs.Def dance(String id, String name, int duration, int loopStart,
                                         String glyph, int color, String hint,
                                         double front, double back, double side) {
        return new GestureDefs.Def(id, name, "une", GestureDefs.Type.DANCE,
                id, duration, 0, 0, 0, -1, 0, 0, 0, false,
                glyph, color, 1, hint, loopStart, duration, "", 0, front, back, side, GestureDefs.Script.NONE);
    }

    /** Solo du haut du corps, sans boucle. */
    private static GestureDefs.Def mood(String id, String name, int duration,
                                        String glyph, int color, String hint) {
        return new GestureDefs.Def(id, name, "", GestureDefs.Type.SOLO_UPPER,
                id, duration, 0, 0, 0, -1, 0, 0, 0, false,
                glyph, color, 3, hint, -1, -1, "", 0, 0, 0, 0, GestureDefs.Script.NONE);
    }

    /** Copie non modifiable de {@code base}, complétée des identifiants du pack absents. */
    public static List<String> withBase(List<String> base) {
        // Base order comes first, and pack ids are appended in IDS order. Duplicates already in
        // base are kept.
        ArrayList<String> out = new ArrayList<>(base);
        for (String id : IDS) {
            if (!out.contains(id)) {
                out.add(id);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Ajoute au tableau {@code basePack} les identifiants du pack qui ne figurent
     * ni dans {@code basePack} ni dans {@code rarities} (ni tels quels, ni sous la
     * forme {@code emote:id}).
     *
     * @return le nombre d'identifiants réellement ajoutés
     */
    public static int addToBasePack(JsonObject root) {
        // A missing or non-array basePack adds nothing and returns 0.
        if (!root.has("basePack") || !root.get("basePack").isJsonArray()) {
            return 0;
        }
        JsonArray base = root.getAsJsonArray("basePack");
        List<String> named = new ArrayList<>();
        for (JsonElement e : base) {
            // Non-string elements become "" and never match. Values are trimmed, so " libre_ohe "
            // counts as present.
            named.add(str(e));
        }
        if (root.has("rarities") && root.get("rarities").isJsonObject()) {
            for (Map.Entry<String, JsonElement> re : root.getAsJsonObject("rarities").entrySet()) {
                if (!re.getValue().isJsonArray()) {
                    continue;
                }
                for (JsonElement e : re.getValue().getAsJsonArray()) {
                    named.add(str(e));
                }
            }
        }
        int added = 0;
        for (String id : IDS) {
            // An id listed under any rarity, bare or with the emote: prefix, is not added again.
            if (named.contains(id) || named.contains("emote:" + id)) {
                continue;
            }
            // Changes the array inside root in place. The caller must write root back for the
            // change to last.
            base.add(id);
            added++;
        }
        return added;
    }

    private static String str(JsonElement e) {
        try {
            return e.getAsString().trim();
        } catch (Exception ex) {
            return "";
        }
    }
}
