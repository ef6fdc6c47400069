package com.solvinix.client.gesture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.gesture.GestureDefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * One parsed gesture: metadata + one sparse keyframe track per body part and
 * channel PER ROLE for duo clips. Solo clips have a single role; all their
 * tracks live in it. Sampling writes into caller-supplied output buffers.
 *
 * Parts/channels are indexed as [part * CHANNELS + channel].
 */
public final class GestureClip {
    // Part indices.
    public static final int ROOT = 0, TORSO = 1, HEAD = 2, RIGHT_ARM = 3, LEFT_ARM = 4, RIGHT_LEG = 5, LEFT_LEG = 6, PARTS = 7;
    // Channel indices within a part.
    public static final int X = 0, Y = 1, Z = 2, YAW = 3, PITCH = 4, ROLL = 5, TWIST = 6, BEND = 7, BEND_DIR = 8, PLANT = 9, FOOT_Z = 10, FOOT_Y = 11;
    public static final int CHANNELS = 12;
    public static final int SIZE = PARTS * CHANNELS;
    /** Flat index into a pose array. */
    public static int idx(int part, int channel) { return part * CHANNELS + channel; }

    private static final String[] PART_NAMES = {"root", "torso", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    private static final String[] CHANNEL_NAMES = {"x", "y", "z", "yaw", "pitch", "roll", "twist", "bend", "bendDir", "plant", "footZ", "footY"};
    private static final String TRIOMPHE = "porter_triomphe";
    // Enveloppe de déplacement par défaut de porter_triomphe ([tick, px]).
    private static final String TRIOMPHE_WALK = "[[0, 0], [34, 0], [36, 0.42], [80, 19.58], [82, 20], [176, 20]]";

    public enum Mask { FULL_BODY, UPPER_BODY }

    public record Marker(int tick, String event) {}

    /** Sparse keyframes of one channel. */
    static final class Track {
        final float[] ticks;
        final float[] values;
        final byte[] easings;

        Track(float[] ticks, float[] values, byte[] easings) {
            this.ticks = ticks;
            this.values = values;
            this.easings = easings;
        }

        float sample(float t) {
            int n = ticks.length;
            // Outside its keys the track holds its first or last value. track() never builds an
            // empty Track, so ticks[0] exists.
            if (t <= ticks[0]) return values[0];
            if (t > ticks[n - 1]) return values[n - 1];
            // Binary search for the first key at/after t (t > ticks[0] guarantees lo >= 1).
            int lo = 1, hi = n - 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (ticks[mid] < t) lo = mid + 1; else hi = mid;
            }
            float span = ticks[lo] - ticks[lo - 1];
            float u = span > 0.0f ? (t - ticks[lo - 1]) / span : 1.0f;
            // The easing code comes from the later key of the segment. A zero-length span (two
            // keys on one tick) gives u = 1 and jumps straight to the later value. Example: ticks
            // [0, 10, 20] with t = 15 give lo = 2 and u = 0.5.
            return values[lo - 1] + (values[lo] - values[lo - 1]) * GestureEasing.apply(easings[lo], u);
        }
    }

    public final String id;
    public final String name;
    public final String type;
    public final Mask mask;
    public final int duration;
    public final boolean fade;
    /** Loop window in clip ticks, or -1 when the clip does not loop. */
    public final int loopStart;
    public final int loopEnd;
    public final Marker[] markers;

    // --- Duo metadata -------------------------------------------------
    public final float alignDistance;
    public final float alignLateralPx;
    public final int alignStepTicks;
    public final int contactTick;
    public final boolean headLocked;
    // --- Table d'avantage du bras droit ; null si absente ---------------
    final float[] advA;
    final float[][] advArm; // [ADV_CHANNELS.length] colonnes parallèles à advA
    final Track advOsc;     // non null quand la table porte "oscillation"
    // Enveloppe du déplacement entité.
    final Track moveTrack;
    final String moveRole; // null = tous les rôles
    // Déplacement de la corde (corde.deplacement_vers_A_px).
    final Track ropeTrack;
    // --- Table "bras suiveur" : abscisses dyaw + colonnes des deux bras ; null = absente.
    float[] followA;
    float[][] followR; // [ADV_CHANNELS.length] colonnes du bras droit suiveur
    float[][] followL; // idem bras gauche
    final boolean moveBackward;
    final float moveScale;
    final float hopPx;
    final int hopTick;
    final float distPhase;
    public final boolean props;
    public final boolean rope;
    public final boolean simon;
    public final boolean ropeEnd;
    // Fondu d'entrée : 2 pour les duels de corde forte/faible/glissade et les poignées, -1 sinon.
    public final int fadeIn;
    // Table CORPS de la corde : a -> root.y/z ; null si avantage_corde absent.
    float[] ropeA;
    float[] ropeRootY;
    float[] ropeRootZ;
    // Prise de mains codée (tir_corde_duo*) : temps (ticks) + six coordonnées de mains.
    float[] gripT;
    float[][] grips;
    // Segment où la prise tient (corde.tenue_ticks) ; holdTo < 0 = jusqu'à la fin.
    float holdFrom = 0f, holdTo = -1f;
    float lookShare = Float.NaN; // regard.part_clip_proposee clampée ; NaN = absente

    // Écart maximal (ticks) entre deux clés pour les traiter comme un mouvement continu.
    private static final float EULER_DENSE = 1.5f;
    // Gain minimal exigé pour retourner le coude sur l'autre branche.
    private static final float ELBOW_FLIP_GAIN = 0.75f;
    // Nombre de pas pour mesurer la longueur angulaire d'un segment.
    private static final int PATH_STEPS = 8;

    private final String[] roleNames;
    private final Track[][] roleTracks; // [role][part * CHANNELS + channel]

    private GestureClip(String id, String name, String type, Mask mask, int duration, boolean fade,
                        int loopStart, int loopEnd, Marker[] markers, float alignDistance, float alignLateralPx,
                        int alignStepTicks, int contactTick, boolean headLocked, float[] advA, float[][] advArm,
                        Track advOsc, Track moveTrack, String moveRole, Track ropeTrack,
                        String[] roleNames, Track[][] roleTracks) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.mask = mask;
        this.duration = duration;
        this.fade = fade;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.markers = markers;
        this.alignDistance = alignDistance;
        this.alignLateralPx = alignLateralPx;
        this.alignStepTicks = alignStepTicks;
        this.contactTick = contactTick;
        this.headLocked = headLocked;
        this.advA = advA;
        this.advArm = advArm;
        this.advOsc = advOsc;
        this.moveTrack = moveTrack;
        this.moveRole = moveRole;
        this.ropeTrack = ropeTrack;
        this.moveBackward = "concert".equals(id)
                || "tir_corde_traction_gagne".equals(id)
                || "tir_corde_victoire".equals(id);
        // The ternary takes the whole || chain as its condition, giving 30/32 = 0.9375 for these
        // clips and 1 otherwise.
        this.moveScale = moveBackward || "haie_honneur_epees".equals(id) || TRIOMPHE.equals(id)
                || id.startsWith("tir_corde_") ? 30f / 32f : 1f;
        this.hopPx = "saute_mouton".equals(id) ? 144f : 0f;
        // quatre_pattes_marche : phase décalée à 25 %.
        this.distPhase = "quatre_pattes_marche".equals(id) ? 0.25f : 0f;
        this.hopTick = 74;
        this.props = GestureProps.hasProps(id);
        // Prefix match: every tir_corde_duo* id counts as a rope clip, which gates hand parsing in
        // parseRope().
        this.rope = id.startsWith("tir_corde_duo");
        // poignee_main est exclue des poignées "simon".
        this.simon = id.startsWith("poignee_") && !id.equals("poignee_main");
        this.ropeEnd = id.equals("tir_corde_duo_victoire") || id.equals("tir_corde_duo_defaite");
        this.fadeIn = id.equals("tir_corde_duo_forte")
                || id.equals("tir_corde_duo_faible")
                || id.equals("tir_corde_duo_glissade")
                || GestureDefs.simonCode(id) >= 0
                || id.equals("poignee_hoche")
                ? 2
                : -1;
        this.roleNames = roleNames;
        this.roleTracks = roleTracks;
    }

    public boolean loops() {
        return loopStart >= 0;
    }

    public boolean isDuo() {
        return "duo".equals(type);
    }

    public List<String> roles() {
        return Arrays.asList(roleNames);
    }

    /** Role slot index a value resolves to (unknown / null -> role 0). */
    public int roleIndex(String role) {
        if (role != null) {
            for (int i = 0; i < roleNames.length; i++) {
                // Alias roles are in roleNames too, so an alias name resolves to its own slot,
                // which shares the target's tracks.
                if (roleNames[i].equals(role)) return i;
            }
        }
        return 0;
    }

    public String roleName(int index) {
        // Out-of-range indices clamp to the first or last role.
        return roleNames[Math.max(0, Math.min(index, roleNames.length - 1))];
    }

    /**
     * Clip time (continuous ticks) at a given elapsed point. Loops fold back
     * inside the window: loop length = loopEnd - loopStart. Clips without a
     * window clamp at their end.
     */
    public float clipTime(float elapsed) {
        if (elapsed <= 0.0f) return 0.0f;
        if (loopStart >= 0 && elapsed > loopStart) {
            float span = loopEnd - loopStart;
            // Guards the modulo against a zero span.
            if (span <= 0.0f) return loopStart;
            // Example: loopStart 10, loopEnd 30 and elapsed 45 give 10 + 35 % 20 = 25. Before
            // loopStart, time runs straight.
            return loopStart + (elapsed - loopStart) % span;
        }
        return Math.min(elapsed, duration);
    }

    /** Writes one role's pose for a continuous clip time into out[0..SIZE). No allocation. */
    public void sample(int role, float t, float[] out) {
        // role is clamped the same way, and missing channels sample as 0. out needs at least SIZE
        // (84) entries.
        Track[] tracks = roleTracks[Math.max(0, Math.min(role, roleTracks.length - 1))];
        for (int i = 0; i < SIZE; i++) {
            Track tr = tracks[i];
            out[i] = tr == null ? 0.0f : tr.sample(t);
        }
    }

    // Channels written by the advantage/follow tables; ADV_NAMES = the same keys in JSON.
    private static final int[] ADV_CHANNELS = {PITCH, ROLL, YAW, TWIST, BEND, BEND_DIR};
    private static final String[] ADV_NAMES = {"pitch", "roll", "yaw", "twist", "bend", "bendDir"};

    public boolean hasAdvantage() { return advA != null; }

    /** Interpolates the right-arm advantage table at {@code a} (clamped to the
     * table range) and writes the six columns onto the pose's right-arm channels. */
    void applyAdvantage(float a, float[] pose) {
        float[] xs = advA;
        int n = xs.length;
        float v = Math.max(xs[0], Math.min(xs[n - 1], a));
        // Linear scan for the segment, with k stopping at n - 2 so k + 1 stays valid. advA must be
        // ascending with at least two entries, and callers must check hasAdvantage() first.
        // Example: xs [0, 0.5, 1] with a = 0.75 gives k = 1, u = 0.5.
        int k = 0;
        while (k < n - 2 && v > xs[k + 1]) k++;
        float span = xs[k + 1] - xs[k];
        float u = span > 0f ? (v - xs[k]) / span : 0f;
        for (int c = 0; c < ADV_CHANNELS.length; c++) {
            float[] col = advArm[c];
            pose[idx(RIGHT_ARM, ADV_CHANNELS[c])] = col[k] + (col[k + 1] - col[k]) * u;
        }
    }

    /** Déplacement entité au tick donné (NaN si ce rôle ne bouge pas). */
    public float moveAt(int role, float t) {
        if (moveTrack == null) return Float.NaN;
        // roleName() clamps, so an out-of-range role is compared as the nearest slot.
        if (moveRole != null && !moveRole.equals(roleName(role))) return Float.NaN;
        return moveTrack.sample(t);
    }

    /** Déplacement de la corde au tick donné ; 0 sans tracé. */
    public float ropeAt(float t) {
        return ropeTrack == null ? 0f : ropeTrack.sample(t);
    }

    public boolean hasRope() { return ropeTrack != null; }

    /** Reads an arm table ("table_bras_suiveur.rightArm"/"leftArm"): one object per
     * row with {pitch, roll, yaw, twist, bend, bendDir}; missing keys = 0. */
    private static float[][] armTable(JsonArray rows, int n) {
        // A row count that differs from the abscissa table throws, and the caller's catch then
        // drops the whole follow table.
        if (rows.size() != n) throw new IllegalArgumentException("table rows " + rows.size() + " != " + n);
        float[][] cols = new float[ADV_NAMES.length][n];
        for (int i = 0; i < n; i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            for (int c = 0; c < ADV_NAMES.length; c++) {
                cols[c][i] = row.has(ADV_NAMES[c]) ? row.get(ADV_NAMES[c]).getAsFloat() : 0.0f;
            }
        }
        return cols;
    }

    public boolean hasRopeTable() { return ropeA != null; }

    /** Écrit {rootY, rootZ} du corps corde au régime a dans out[0..2)
     * — linéaire clampé. */
    void ropeTable(float a, float[] out) {
        float[] xs = ropeA;
        int n = xs.length;
        float v = Math.max(xs[0], Math.min(xs[n - 1], a));
        // Same segment search as applyAdvantage; call only when hasRopeTable() is true.
        int k = 0;
        while (k < n - 2 && v > xs[k + 1]) k++;
        float span = xs[k + 1] - xs[k];
        float u = span > 0f ? (v - xs[k]) / span : 0f;
        out[0] = ropeRootY[k] + (ropeRootY[k + 1] - ropeRootY[k]) * u;
        out[1] = ropeRootZ[k] + (ropeRootZ[k + 1] - ropeRootZ[k]) * u;
    }

    /** Mains au tick via le planning codé (interpolé linéairement entre
     * waypoints), dans out[0..6). false = pas de planning. */
    boolean grip(float t, float[] out) {
        if (gripT == null) return false;
        int n = gripT.length;
        int k = 0;
        if (t <= gripT[0]) k = 0;
        else if (t >= gripT[n - 1]) k = n - 1;
        else while (k < n - 2 && t > gripT[k + 1]) k++;
        float u = 0f;
        if (k < n - 1 && t > gripT[k]) {
            // The 1e-3 floor avoids dividing by zero when two waypoints share a time.
            u = Math.min(1f, (t - gripT[k]) / Math.max(1e-3f, gripT[k + 1] - gripT[k]));
        }
        float[] g0 = grips[k];
        // Past the last waypoint, k = n - 1 and u = 0, so g1 clamps to the same row and the last
        // hand positions hold. A single waypoint works the same way.
        float[] g1 = grips[Math.min(n - 1, k + 1)];
        for (int i = 0; i < 6; i++) out[i] = g0[i] + (g1[i] - g0[i]) * u;
        return true;
    }

    /** true = les mains sont codées et t tombe dans le segment de tenue. */
    boolean holds(float t) {
        // Both bounds are inclusive with 1e-3 of slack. Without coded hands there is never a hold.
        return gripT != null && t >= holdFrom - 1e-3f
                && (holdTo < 0f || t <= holdTo + 1e-3f);
    }

    private static void parseRope(GestureClip clip, JsonObject o) {
        try {
            if (o.has("avantage_corde") && o.get("avantage_corde").isJsonObject()) {
                JsonObject av = o.getAsJsonObject("avantage_corde");
                JsonObject tab = av.getAsJsonObject("table_corps");
                float[] xs = floats(av.getAsJsonArray("a"));
                float[] ry = floats(tab.getAsJsonArray("root.y"));
                float[] rz = floats(tab.getAsJsonArray("root.z"));
                // Mismatched or single-row tables are dropped without a log line.
                if (xs.length >= 2 && ry.length == xs.length && rz.length == xs.length) {
                    clip.ropeA = xs;
                    clip.ropeRootY = ry;
                    clip.ropeRootZ = rz;
                }
            }
            // Prise de mains codée (tir_corde_duo*) : lignes [t, [3 valeurs], [3 valeurs]].
            if (clip.rope && o.has("corde") && o.get("corde").isJsonObject()) {
                JsonObject c = o.getAsJsonObject("corde");
                if (c.has("prise_mains") && c.get("prise_mains").isJsonArray()) {
                    JsonArray rows = c.getAsJsonArray("prise_mains");
                    float[] ts = new float[rows.size()];
                    float[][] gs = new float[rows.size()][6];
                    for (int i = 0; i < rows.size(); i++) {
                        // Rows are kept in file order, and grip() searches them as ascending
                        // times. r[1] fills slots 0..3 and r[2] fills slots 3..6.
                        JsonArray r = rows.get(i).getAsJsonArray();
                        ts[i] = r.get(0).getAsFloat();
                        JsonArray f = r.get(1).getAsJsonArray();
                        JsonArray b = r.get(2).getAsJsonArray();
                        for (int j = 0; j < 3; j++) {
                            gs[i][j] = f.get(j).getAsFloat();
                            gs[i][3 + j] = b.get(j).getAsFloat();
                        }
                    }
                    if (ts.length > 0) {
                        clip.gripT = ts;
                        clip.grips = gs;
                    }
                }
                if (c.has("tenue_ticks") && c.get("tenue_ticks").isJsonArray()
                        && c.getAsJsonArray("tenue_ticks").size() >= 2) {
                    clip.holdFrom = c.getAsJsonArray("tenue_ticks").get(0).getAsFloat();
                    clip.holdTo = c.getAsJsonArray("tenue_ticks").get(1).getAsFloat();
                }
            }
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("Gesture {}: rope tables unreadable ({})", clip.id, ex.toString());
            // Clearing ropeA and gripT disables both features, because hasRopeTable(), grip() and
            // holds() test only those fields.
            clip.ropeA = null;
            clip.gripT = null;
        }
    }

    public boolean hasFollow() { return followA != null; }

    /** Blends both arms toward the follower table sampled at {@code dyaw}
     * (clamped to the table range), with weight {@code w}. */
    void applyFollow(float dyaw, float w, float[] pose) {
        float[] xs = followA;
        int n = xs.length;
        float v = Math.max(xs[0], Math.min(xs[n - 1], dyaw));
        int k = 0;
        while (k < n - 2 && v > xs[k + 1]) k++;
        float span = xs[k + 1] - xs[k];
        float u = span > 0f ? (v - xs[k]) / span : 0f;
        for (int arm = 0; arm < 2; arm++) {
            float[][] t = (arm == 0) ? followR : followL;
            int part = (arm == 0) ? RIGHT_ARM : LEFT_ARM;
            for (int c = 0; c < ADV_CHANNELS.length; c++) {
                float target = t[c][k] + (t[c][k + 1] - t[c][k]) * u;
                int i = idx(part, ADV_CHANNELS[c]);
                // w = 0 leaves the pose unchanged and w = 1 replaces the channel with the table
                // value. Values between mix linearly.
                pose[i] += (target - pose[i]) * w;
            }
        }
    }

    // Oscillation de la table d'avantage ; 0 sans piste.
    float advOscillation(float t) {
        return advOsc == null ? 0.0f : advOsc.sample(t);
    }

    /** Parses one gesture; null (logged) when unusable. */
    static GestureClip parse(String fallbackId, JsonObject o) {
        try {
            // The id is lower-cased before every id test below and in the constructor.
            String id = str(o, "id", fallbackId).toLowerCase(Locale.ROOT);
            String name = str(o, "nom", id);
            String type = str(o, "type", "solo");
            Mask mask = "haut_du_corps".equals(str(o, "masque", "corps_entier"))
                    ? Mask.UPPER_BODY : Mask.FULL_BODY;
            // duration is at least 1 tick, and 20 when absent.
            int duration = Math.max(1, o.has("duree_ticks") ? o.get("duree_ticks").getAsInt() : 20);
            // Fade is on unless "fondu" is present and false.
            boolean fade = !o.has("fondu") || o.get("fondu").getAsBoolean();
            int loopStart = -1;
            int loopEnd = -1;
            if (o.has("boucle_ticks") && o.get("boucle_ticks").isJsonArray()) {
                JsonArray b = o.getAsJsonArray("boucle_ticks");
                if (b.size() >= 2) {
                    // The window is clamped to [0, duration], and an empty or inverted window
                    // turns looping off. A "boucle_ticks" array with fewer than two entries means
                    // no loop even if "boucle" is true.
                    loopStart = Math.max(0, b.get(0).getAsInt());
                    loopEnd = Math.min(duration, b.get(1).getAsInt());
                    if (loopEnd <= loopStart) {
                        loopStart = -1;
                        loopEnd = -1;
                    }
                }
            } else if (o.has("boucle") && o.get("boucle").getAsBoolean()) {
                // `boucle: true` without a window = loop the whole clip.
                loopStart = 0;
                loopEnd = duration;
            }
            List<Marker> markers = new ArrayList<>();
            if (o.has("marqueurs") && o.get("marqueurs").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("marqueurs")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject m = e.getAsJsonObject();
                    if (m.has("tick") && m.has("evt")) {
                        markers.add(new Marker(m.get("tick").getAsInt(), m.get("evt").getAsString()));
                    }
                }
            }
            // List.sort is stable, so markers on the same tick keep file order.
            markers.sort((a1, b1) -> Integer.compare(a1.tick(), b1.tick()));
            float alignDistance = 0f;
            float alignLateral = 0f;
            int alignStep = 8;
            if (o.has("alignement") && o.get("alignement").isJsonObject()) {
                JsonObject a = o.getAsJsonObject("alignement");
                if (a.has("distance_blocs")) alignDistance = a.get("distance_blocs").getAsFloat();
                if (a.has("decalage_lateral_px")) alignLateral = a.get("decalage_lateral_px").getAsFloat();
                if (a.has("pas_ticks")) alignStep = a.get("pas_ticks").getAsInt();
            }
            int contactTick = -1;
            if (o.has("contact") && o.get("contact").isJsonObject()
                    && o.getAsJsonObject("contact").has("tick")) {
                contactTick = o.getAsJsonObject("contact").get("tick").getAsInt();
            }
            // "placement" is accepted as an alternative spelling when "alignement" gave no distance.
            if (alignDistance == 0f && o.has("placement") && o.get("placement").isJsonObject()) {
                JsonObject a = o.getAsJsonObject("placement");
                if (a.has("distance_blocs")) alignDistance = a.get("distance_blocs").getAsFloat();
                // When "placement" is used, it may also overwrite the lateral offset and step read
                // from "alignement".
                if (a.has("decalage_lateral_px")) alignLateral = a.get("decalage_lateral_px").getAsFloat();
                if (a.has("pas_ticks")) alignStep = a.get("pas_ticks").getAsInt();
            }
            boolean headLocked = mask == Mask.FULL_BODY
                    && !id.startsWith("assis") && !id.equals("check") && !id.equals("highfive")
                    && !id.equals("calin") && !id.startsWith("monture_") && !id.startsWith("ctx_");
            // Table d'AVANTAGE (optionnelle) : bras droit + oscillation ; une table
            // illisible est ignorée en bloc.
            float[] advA = null;
            float[][] advArm = null;
            Track advOsc = null;
            if (o.has("avantage") && o.get("avantage").isJsonObject()) {
                try {
                    JsonObject av = o.getAsJsonObject("avantage");
                    JsonObject tab = av.getAsJsonObject("table_bras_droit");
                    float[] xs = floats(tab.getAsJsonArray("a"));
                    float[][] cols = new float[ADV_NAMES.length][];
                    for (int c = 0; c < ADV_NAMES.length; c++) {
                        // Colonne absente = 0 ; présente = même longueur que "a".
                        cols[c] = tab.has(ADV_NAMES[c])
                                ? floats(tab.getAsJsonArray(ADV_NAMES[c])) : new float[xs.length];
                        // A present column of the wrong length throws and drops the whole table. A
                        // table under two rows is dropped silently.
                        if (cols[c].length != xs.length) {
                            throw new IllegalArgumentException("table " + ADV_NAMES[c]);
                        }
                    }
                    if (xs.length >= 2) {
                        advA = xs;
                        advArm = cols;
                        if (av.has("oscillation") && av.get("oscillation").isJsonArray()) {
                            // Oscillation keys default to easing code 10, like body tracks, while
                            // the table columns interpolate linearly.
                            advOsc = track(av.getAsJsonArray("oscillation"), (byte) 10);
                        }
                    }
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("Gesture {}: advantage table unreadable ({})", id, ex.toString());
                    advA = null;
                    advArm = null;
                    advOsc = null;
                }
            }
            // Déplacement entité et déplacement de la corde.
            Track moveTrack = null;
            Track ropeTrack = null;
            String moveRole = null;
            // One catch covers all three tables, so any failure clears both tracks. moveRole may
            // still be set, but moveAt() then returns NaN.
            try {
                if (o.has("deplacement_entite") && o.get("deplacement_entite").isJsonObject()) {
                    JsonObject mv = o.getAsJsonObject("deplacement_entite");
                    if (mv.has("table_tick_px")) {
                        moveTrack = track(mv.getAsJsonArray("table_tick_px"), (byte) 0);
                    }
                    if (mv.has("role")) moveRole = mv.get("role").getAsString();
                }
                // À défaut, la corde peut fournir l'enveloppe (rope_offset_px).
                if (moveTrack == null && o.has("corde") && o.get("corde").isJsonObject()
                        && o.getAsJsonObject("corde").has("rope_offset_px")) {
                    moveTrack = track(o.getAsJsonObject("corde").getAsJsonArray("rope_offset_px"),
                            (byte) 0);
                }
                if (o.has("corde") && o.get("corde").isJsonObject()
                        && o.getAsJsonObject("corde").has("deplacement_vers_A_px")) {
                    ropeTrack = track(o.getAsJsonObject("corde").getAsJsonArray("deplacement_vers_A_px"),
                            (byte) 0);
                }
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("Gesture {}: displacement table unreadable ({})", id, ex.toString());
                ropeTrack = null;
                moveTrack = null;
            }
            // porter_triomphe sans enveloppe déclarée -> enveloppe par défaut.
            if (moveTrack == null && TRIOMPHE.equals(id)) {
                // This runs after the catch, so porter_triomphe still gets the default envelope
                // when its declared one was unreadable.
                moveTrack = track(JsonParser.parseString(TRIOMPHE_WALK).getAsJsonArray(), (byte) 0);
            }
            // A missing "roles" object gives null here, and the resulting NullPointerException
            // lands in the outer catch, dropping the clip.
            JsonObject roles = o.getAsJsonObject("roles");
            List<String> names = new ArrayList<>();
            List<Track[]> tracks = new ArrayList<>();
            // Pass 1: roles that ship tracks.
            for (Map.Entry<String, JsonElement> e : roles.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject r = e.getValue().getAsJsonObject();
                if (r.has("tracks") && r.get("tracks").isJsonObject()) {
                    // Role 0 is the first role with tracks in JSON order, since aliases are only
                    // appended after this pass.
                    names.add(e.getKey());
                    tracks.add(parseTracks(id, r.getAsJsonObject("tracks")));
                }
            }
            if (names.isEmpty()) {
                Ranks.LOGGER.warn("Gesture {}: no role with tracks, skipped", id);
                return null;
            }
            // Pass 2: aliases (a role whose value names another role) share the target's tracks;
            // an unknown target falls back to the first role.
            for (Map.Entry<String, JsonElement> e : roles.entrySet()) {
                if (!e.getValue().isJsonPrimitive()) continue;
                // names and tracks grow in step, so an alias may name a track role or an alias
                // listed earlier in "roles". An alias naming a later alias, or an unknown name,
                // gets role 0's tracks. Aliases share the target's Track array itself, so they
                // have no separate copy.
                int target = names.indexOf(e.getValue().getAsString());
                names.add(e.getKey());
                tracks.add(tracks.get(Math.max(0, target)));
            }
            GestureClip clip = new GestureClip(id, name, type, mask, duration, fade, loopStart, loopEnd,
                    markers.toArray(new Marker[0]), alignDistance, alignLateral, alignStep, contactTick,
                    headLocked, advA, advArm, advOsc, moveTrack, moveRole, ropeTrack,
                    names.toArray(new String[0]), tracks.toArray(new Track[0][]));
            if (o.has("regard") && o.get("regard").isJsonObject()) {
                JsonObject rg = o.getAsJsonObject("regard");
                if (rg.has("part_clip_proposee") && rg.get("part_clip_proposee").isJsonPrimitive()) {
                    float v = rg.get("part_clip_proposee").getAsFloat();
                    // Non-finite values leave lookShare as NaN; finite ones are clamped to [0.35,
                    // 0.85].
                    if (Float.isFinite(v)) clip.lookShare = Mth.clamp(v, 0.35f, 0.85f);
                }
            }
            // Table bras-suiveur (optionnelle).
            if (o.has("table_bras_suiveur") && o.get("table_bras_suiveur").isJsonObject()) {
                try {
                    JsonObject ft = o.getAsJsonObject("table_bras_suiveur");
                    float[] xs = floats(ft.getAsJsonArray("dyaw"));
                    // Both arm tables need one row per dyaw entry. The fields are set only after
                    // all three parse, so a failure leaves the follow table absent.
                    float[][] r = armTable(ft.getAsJsonArray("rightArm"), xs.length);
                    float[][] l = armTable(ft.getAsJsonArray("leftArm"), xs.length);
                    if (xs.length >= 2) {
                        clip.followA = xs;
                        clip.followR = r;
                        clip.followL = l;
                    }
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("Gesture {}: follower arm table unreadable ({})", id, ex.toString());
                }
            }
            // Corps de la corde + prises de mains.
            parseRope(clip, o);
            return clip;
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("Gesture {}: unreadable ({})", fallbackId, ex.toString());
            return null;
        }
    }

    private static Track[] parseTracks(String id, JsonObject t) {
        Track[] out = new Track[SIZE];
        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
            String key = e.getKey();
            int dot = key.indexOf('.');
            // Keys are "part.channel", split at the first dot, such as "rightArm.bend". Unknown
            // names are skipped and logged only at debug level.
            int part = dot < 0 ? -1 : indexOf(PART_NAMES, key.substring(0, dot));
            int ch = dot < 0 ? -1 : indexOf(CHANNEL_NAMES, key.substring(dot + 1));
            if (part < 0 || ch < 0 || !e.getValue().isJsonArray()) {
                Ranks.LOGGER.debug("Gesture {}: unknown track {}", id, key);
                continue;
            }
            Track tr = track(e.getValue().getAsJsonArray(), (byte) 10);
            if (tr != null) out[idx(part, ch)] = tr;
        }
        // Euler runs first because forearmPath samples the arm's yaw, pitch and roll, so the elbow
        // test sees the shoulder values that will be kept.
        normaliseEuler(out);
        normaliseElbows(out);
        return out;
    }

    // Pour chaque part dont yaw/pitch/roll partagent les mêmes clés, choisit à chaque
    // segment continu entre le triplet saisi et son équivalent (yaw+180, 180-pitch,
    // roll+180) celui dont le chemin de rotation est nettement plus court. Les autres
    // pistes d'angle sont seulement dépliées tour par tour.
    private static void normaliseEuler(Track[] tracks) {
        Quaternionf q = new Quaternionf();
        Quaternionf prev = new Quaternionf();
        for (int part = ROOT + 1; part <= LEFT_LEG; part++) {
            Track y = tracks[idx(part, YAW)];
            Track p = tracks[idx(part, PITCH)];
            Track r = tracks[idx(part, ROLL)];
            // Branches are swapped only when the three angle tracks share identical tick arrays,
            // so a rewrite changes a whole orientation at once. Otherwise each track is only
            // unwrapped on its own.
            boolean triple = y != null && p != null && r != null && y.ticks.length > 1
                    && Arrays.equals(y.ticks, p.ticks) && Arrays.equals(y.ticks, r.ticks);
            if (!triple) {
                for (Track t : new Track[]{ y, p, r }) if (t != null) unwrapTurns(t);
                continue;
            }
            // s mirrors the right arm and right leg so both sides are measured with one formula in
            // eulerPath.
            int s = (part == RIGHT_ARM || part == RIGHT_LEG) ? -1 : 1;
            boolean limb = part >= RIGHT_ARM;
            for (int i = 1; i < y.ticks.length; i++) {
                if (y.ticks[i] - y.ticks[i - 1] > EULER_DENSE || y.ticks[i] <= y.ticks[i - 1]
                        || y.easings[i] == 1 || p.easings[i] == 1 || r.easings[i] == 1) continue; // cut
                // The previous key is read after any rewrite of it, so each choice is measured
                // from the path already settled.
                float y0 = y.values[i - 1];
                float p0 = p.values[i - 1];
                float r0 = r.values[i - 1];
                float best = Float.POSITIVE_INFINITY;
                float by = y.values[i], bp = p.values[i], br = r.values[i];
                float cost0 = -1f;
                for (int branch = 0; branch < 2; branch++) {
                    float cy = y.values[i] + (branch == 1 ? 180f : 0f);
                    float cp = branch == 1 ? 180f - p.values[i] : p.values[i];
                    float cr = r.values[i] + (branch == 1 ? 180f : 0f);
                    // Each candidate is shifted by whole turns toward the previous key. For
                    // example, cy = 350 after y0 = -5 becomes -10.
                    cy -= 360f * Math.round((cy - y0) / 360f);
                    cp -= 360f * Math.round((cp - p0) / 360f);
                    cr -= 360f * Math.round((cr - r0) / 360f);
                    float cost = eulerPath(limb, s, y0, p0, r0, cy, cp, cr, q, prev);
                    if (branch == 0) cost0 = cost;
                    if (cost < best) {
                        best = cost;
                        by = cy;
                        bp = cp;
                        br = cr;
                    }
                }
                // The alternative branch must cut the path to under 75% of the entered one.
                // Otherwise the entered angles are only moved to the nearest turn, and even that
                // is dropped unless it shortens the path, so the key keeps its file values.
                if (best >= 0.75f * cost0) {
                    by = y.values[i] - 360f * Math.round((y.values[i] - y0) / 360f);
                    bp = p.values[i] - 360f * Math.round((p.values[i] - p0) / 360f);
                    br = r.values[i] - 360f * Math.round((r.values[i] - r0) / 360f);
                    if (eulerPath(limb, s, y0, p0, r0, by, bp, br, q, prev) >= cost0) continue;
                }
                y.values[i] = by;
                p.values[i] = bp;
                r.values[i] = br;
            }
        }
    }

    /** Variation d'angle > 180° entre deux clés continues : décale la suite de
     * la piste d'un nombre entier de tours pour rester au plus près. */
    private static void unwrapTurns(Track t) {
        for (int i = 1; i < t.values.length; i++) {
            if (t.ticks[i] - t.ticks[i - 1] > EULER_DENSE || t.ticks[i] <= t.ticks[i - 1]
                    || t.easings[i] == 1) continue;
            float d = t.values[i] - t.values[i - 1];
            if (Math.abs(d) <= 180f) continue;
            // Example: keys 170 then -170 give d = -340 and shift = +360, so -170 becomes 190.
            // Every later key moves too, which keeps the track's shape.
            float shift = -360f * Math.round(d / 360f);
            for (int k = i; k < t.values.length; k++) t.values[k] += shift;
        }
    }

    /** Longueur angulaire (degrés) du chemin de rotation sur le segment, mesurée
     * en PATH_STEPS pas. */
    private static float eulerPath(boolean limb, int s,
            float y0, float p0, float r0, float y1, float p1, float r1,
            Quaternionf q, Quaternionf prev) {
        final float d = (float)(Math.PI / 180);
        float len = 0f;
        for (int k = 0; k <= PATH_STEPS; k++) {
            float u = k / (float) PATH_STEPS;
            float y = (y0 + (y1 - y0) * u) * d;
            float p = (p0 + (p1 - p0) * u) * d;
            float r = (r0 + (r1 - r0) * u) * d;
            if (limb) q.rotationY(-s * y).rotateX(-p).rotateZ(s * r);
            else q.rotationY(y).rotateX(p).rotateZ(-r);
            if (k > 0) {
                // abs() treats q and -q as the same rotation, and min(1) keeps acos from returning
                // NaN when rounding pushes the dot above 1. Example: yaw 0 to 90 in 8 steps adds
                // 11.25 degrees per step, 90 in total.
                float dot = Math.abs(q.x * prev.x + q.y * prev.y + q.z * prev.z + q.w * prev.w);
                len += 2f * (float) Math.acos(Math.min(1f, dot)) * (180f / (float) Math.PI);
            }
            prev.set(q);
        }
        return len;
    }

    /** Coude : quand la direction de flexion saute de plus de 90° sur un segment,
     * essaie la direction opposée avec la flexion inversée et la garde si le chemin
     * de l'avant-bras est nettement plus court ; le retournement se propage aux clés
     * suivantes. */
    private static void normaliseElbows(Track[] tracks) {
        Quaternionf q = null, prev = null; // alloués au premier besoin
        for (int arm = RIGHT_ARM; arm <= LEFT_ARM; arm++) {
            Track d = tracks[idx(arm, BEND_DIR)];
            Track b = tracks[idx(arm, BEND)];
            if (d == null || b == null || d.ticks.length < 2
                    || !Arrays.equals(d.ticks, b.ticks)) continue;
            int s = (arm == RIGHT_ARM) ? -1 : 1;
            float[] dv = d.values;
            float[] bv = b.values;
            boolean flip = false;
            for (int i = 1; i < dv.length; i++) {
                // flip carries to all later keys. Once a segment is flipped, each following key is
                // read as dir + 180 with negated bend until another flip.
                float dir = flip ? dv[i] + 180f : dv[i];
                float bend = flip ? -bv[i] : bv[i];
                // Instant segments keep the current flip but are never tested for a new one.
                boolean instant = d.easings[i] == 1 || b.easings[i] == 1
                        || d.ticks[i] <= d.ticks[i - 1];
                if (!instant) {
                    float p = dv[i - 1];
                    float pb = bv[i - 1];
                    dir -= 360f * Math.round((dir - p) / 360f);
                    if (Math.abs(dir - p) > 90f) {
                        float alt = dir + 180f;
                        alt -= 360f * Math.round((alt - p) / 360f);
                        if (q == null) {
                            q = new Quaternionf();
                            prev = new Quaternionf();
                        }
                        float t0 = d.ticks[i - 1];
                        float t1 = d.ticks[i];
                        // The flip is kept only if the opposite branch's forearm path is under
                        // ELBOW_FLIP_GAIN (75%) of the direct one.
                        if (forearmPath(tracks, arm, s, t0, t1, p, pb, alt, -bend, q, prev)
                                < ELBOW_FLIP_GAIN * forearmPath(tracks, arm, s, t0, t1, p, pb, dir, bend,
                                        q, prev)) {
                            dir = alt;
                            bend = -bend;
                            flip = !flip;
                        }
                    }
                }
                dv[i] = dir;
                bv[i] = bend;
            }
        }
    }

    /** Longueur angulaire (degrés) du chemin de l'avant-bras sur [t0, t1], épaule
     * échantillonnée aux pistes du bras et coude interpolé de (d0, b0) à (d1, b1). */
    private static float forearmPath(Track[] tr, int arm, int s,
            float t0, float t1, float d0, float b0, float d1, float b1,
            Quaternionf q, Quaternionf prev) {
        final float d = (float) (Math.PI / 180);
        float len = 0f;
        for (int k = 0; k <= PATH_STEPS; k++) {
            float u = k / (float) PATH_STEPS;
            float t = t0 + (t1 - t0) * u;
            float bd = (d0 + (d1 - d0) * u) * d;
            float bend = (b0 + (b1 - b0) * u) * d;
            // Shoulder yaw, pitch, roll and twist come from the arm tracks at t. The Y rotations
            // around rotateX turn the bend axis by the bend direction.
            q.rotationY(-s * at(tr, arm, YAW, t) * d).rotateX(-at(tr, arm, PITCH, t) * d)
                    .rotateZ(s * at(tr, arm, ROLL, t) * d).rotateY(s * at(tr, arm, TWIST, t) * d)
                    .rotateY(-s * bd).rotateX(-bend).rotateY(s * bd);
            if (k > 0) {
                // Same geodesic step measure as eulerPath: abs() for the double cover, min(1)
                // against rounding.
                float dot = Math.abs(q.x * prev.x + q.y * prev.y + q.z * prev.z + q.w * prev.w);
                len += 2f * (float) Math.acos(Math.min(1f, dot)) * (180f / (float) Math.PI);
            }
            prev.set(q);
        }
        return len;
    }

    private static float at(Track[] tr, int part, int channel, float t) {
        Track x = tr[idx(part, channel)];
        return x == null ? 0.0f : x.sample(t);
    }

    private static Track track(JsonArray keys, byte defEase) {
        int n = keys.size();
        // An empty key list yields null, and callers treat that as no track.
        if (n == 0) return null;
        // Sort by tick, keeping the original order as tiebreaker so an instant
        // cut ([40,0] then [40,45], same tick) survives sorting.
        float[][] rows = new float[n][];
        byte[] ease = new byte[n];
        String[] easeNames = new String[n];
        for (int i = 0; i < n; i++) {
            // Each key is [tick, value] or [tick, value, easingName]. A shorter key or a non-array
            // throws to the caller.
            JsonArray k = keys.get(i).getAsJsonArray();
            // Column 2 keeps the file index as a float for the tiebreak. Floats hold integers
            // exactly up to 2^24 keys.
            rows[i] = new float[]{k.get(0).getAsFloat(), k.get(1).getAsFloat(), i};
            easeNames[i] = k.size() > 2 ? k.get(2).getAsString() : null;
        }
        Arrays.sort(rows, (a, b) -> a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[2], b[2]));
        float[] ticks = new float[n];
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            ticks[i] = rows[i][0];
            values[i] = rows[i][1];
            // A key without an easing name uses the caller's defEase.
            String en = easeNames[(int) rows[i][2]];
            ease[i] = en == null ? defEase : GestureEasing.byName(en);
        }
        return new Track(ticks, values, ease);
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static int indexOf(String[] arr, String s) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(s)) return i;
        }
        return -1;
    }

    private static String str(JsonObject o, String key, String def) {
        // Non-primitive values fall back to def, and a numeric primitive comes back as its string
        // form.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }
}
