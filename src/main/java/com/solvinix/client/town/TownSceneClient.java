package com.solvinix.client.town;

import com.solvinix.network.town.BourgScenePacket;
import com.solvinix.network.town.TownScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Miroir CLIENT des scènes de groupe : ce que les joueurs <b>voient</b> au village (décodage +
 * snapshot + requêtes). Le placement d'une figurine est la cible RÉSOLUE ({@code ax/ay/az} encodés
 * par le serveur, relatifs au bourg). Aucun état ne survit à {@link #clear()}.
 */
final class TownSceneClient {

    /** Bornes de la mémoire des scènes côté client. */
    static final int MAX_PER_BOURG = 4, MAX_BOURGS = 32, PURGE_AFTER = 40, MAX_LENGTH = 12000;

    private TownSceneClient() {}

    /** Membre prêt à l'emploi : position en blocs relative au bourg, scénario trié. */
    static final class Mem {
        final int figId, flags;
        final double x, z;
        final float yaw;
        final TownScene.Step[] steps;
        final String[] clip, role; // RÉSOLUS du dico à la réception (null = absent)

        Mem(TownScene.Member m, List<String> names) {
            // The 7-bit mask keeps every figId in 0..127, the size of Known.memberOf; a wire value
            // of 130 lands on 2.
            this.figId = m.figId() & 0x7f;
            this.flags = m.flags() & 0xff;
            // Positions travel in 1/32 of a block, so 48 becomes 1.5 blocks. Yaw is a byte of 256
            // steps, so 64 gives 90 degrees.
            this.x = m.x() / 32.0;
            this.z = m.z() / 32.0;
            this.yaw = (m.yaw() & 0xff) * 360f / 256f;
            List<TownScene.Step> src = m.steps() == null ? List.of() : m.steps();
            TownScene.Step[] st = new TownScene.Step[src.size()];
            int n = 0;
            for (TownScene.Step s : src) {
                if (s != null) st[n++] = s;
            }
            st = Arrays.copyOf(st, n);
            // The sort is stable, so steps sharing an instant keep their wire order. clip and role
            // below follow this sorted order, index for index.
            Arrays.sort(st, (a, b) -> Short.compare(a.at(), b.at()));
            this.steps = st;
            this.clip = new String[n];
            this.role = new String[n];
            for (int i = 0; i < n; i++) {
                clip[i] = name(names, st[i].clip());
                role[i] = name(names, st[i].role());
            }
        }

        /** Résout un index du dico de la scène ; null si hors bornes ou vide. */
        private static String name(List<String> names, byte idx) {
            // The byte is widened with its sign, so wire indexes 128..255 come out negative and
            // resolve to null instead of wrapping.
            int i = idx;
            if (i < 0 || i >= names.size()) return null;
            String s = names.get(i);
            return s == null || s.isEmpty() ? null : s;
        }
    }

    /** Scène connue : décodage normalisé + les cues déjà émises (anti-rejeu). */
    static final class Known {
        TownScene scene;          // l'enveloppe DÉCODÉE
        long end;                 //   copie mutable de scene.end() (raccourcie par une annulation)
        Mem[] mems;
        final byte[] memberOf = new byte[128];  //   figId → index de mems, -1 absent (anti-doublon)
        int firstAt;              //   min(0, plus petit 1er at), borne basse d'affichage
        //   curseur d'émission : instant jusqu'où les cues sont considérées dues (NaN = vierge)
        double firedUpTo = Double.NaN;
        long fired;                       //   bit i : cue i déjà annoncée
        long highlightUntil;
        int rev;
        int emit;
        long emitUntil, emitNext;

        Known(TownScene scene) {
            // Without a synced clock the cursor stays NaN, and replace then keeps nothing as
            // already fired.
            decode(scene);
            //   Scène reçue en cours : ce qui est déjà passé n'est pas rejoué.
            if (TownClock.synced()) firedUpTo = TownClock.now();
        }

        /** (Ré)applique le décodage de l'enveloppe — partagé par le constructeur et le remplacement. */
        void decode(TownScene s) {
            // rev moves on every decode, the first one included.
            rev++;
            this.scene = s;
            this.end = s.end();
            List<String> names = s.names() == null ? List.of() : s.names();
            List<TownScene.Member> ms = s.members() == null ? List.of() : s.members();
            Arrays.fill(memberOf, (byte) -1);
            Mem[] out = new Mem[ms.size()];
            int n = 0;
            int first = 0;
            for (TownScene.Member m : ms) {
                if (m == null) continue;
                Mem mm = new Mem(m, names);
                if (memberOf[mm.figId] >= 0) continue; // un figId figure UNE fois
                // figIds are 0..127 and each is kept once, so n never exceeds 127 and the byte
                // cast cannot wrap.
                memberOf[mm.figId] = (byte) n;
                out[n++] = mm;
                // steps[0] is the member's earliest step because the steps are sorted. first
                // starts at 0 and can only go down, so a step at -40 gives firstAt -40.
                if (mm.steps.length > 0) first = Math.min(first, mm.steps[0].at());
            }
            this.mems = Arrays.copyOf(out, n);
            this.firstAt = first;
        }

        /** Ancre monde (blocs) de la scène, une fois connue l'origine du bourg. */
        double ax(TownClient.Bourg b) {
            return b.ox + scene.ax() / 32.0;
        }

        double ay(TownClient.Bourg b) {
            // Height is in whole blocks, unlike x and z, which are in 1/32.
            return b.oy + scene.ay();
        }

        double az(TownClient.Bourg b) {
            return b.oz + scene.az() / 32.0;
        }

        boolean firedAt(int i) { //   garde i<64 appelant là : sans cela `1L << i` masquerait i & 63
            return (fired & (1L << i)) != 0;
        }
    }

    /** bourgId → scènes connues, de la plus ancienne à la plus récente. */
    private static final Map<Integer, List<Known>> SCENES = new HashMap<>();

    // -- ingestion -----------------------------------------------------------------------------

    /**
     * Un paquet de scène arrive. {@code op} 0 : la scène est rangée. {@code op} 1 : une annulation
     * raccourcit la fin d'une scène connue.
     */
    static void onScene(com.solvinix.network.town.BourgScenePacket msg) {
        // Ops other than 0 and 1 are ignored. An annulation for an unknown bourg or scene id
        // changes nothing.
        if (msg.op() == 0) {
            if (msg.scene() != null) put(msg.bourgId(), msg.scene());
        } else if (msg.op() == 1) {
            List<Known> list = SCENES.get(msg.bourgId());
            if (list == null) return;
            for (Known k : list) {
                if (k.scene.id() == msg.sceneId()) {
                    k.end = Math.min(k.end, msg.endTick()); // ne fait que raccourcir
                }
            }
        }
    }

    /** Snapshot autoritaire d'un bourg : remplace ce bourg EN ENTIER. */
    static void onSnapshot(int bourgId, List<TownScene> scenes) {
        List<Known> old = SCENES.remove(bourgId);
        if (scenes == null) return; // null : le bourg est oublié net
        for (TownScene s : scenes) {
            if (s == null || !valid(s)) continue;
            Known prev = null;
            // Scenes missing from the snapshot are not re-added, so they vanish. If old holds
            // duplicate ids, the last match wins.
            if (old != null) for (Known k : old) if (k.scene.id() == s.id()) prev = k;
            if (prev != null) {
                //   Une scène déjà connue garde son état d'émission ; put la met ensuite à jour.
                List<Known> list = SCENES.computeIfAbsent(bourgId, x -> new ArrayList<>(MAX_PER_BOURG));
                if (list.size() < MAX_PER_BOURG) list.add(prev);
            }
            put(bourgId, s);
        }
    }

    /** Scène acceptée seulement si durée bornée, non vide et au plus 64 cues. */
    private static boolean valid(TownScene s) {
        // end may not precede t0, and the span may reach MAX_LENGTH: t0 1000 with end 13000
        // passes, 13001 fails. The 64-cue cap matches the width of the long bitmask fired.
        if (s.end() < s.t0() || s.end() - s.t0() > MAX_LENGTH) return false;
        boolean members = s.members() != null && !s.members().isEmpty();
        boolean cues = s.cues() != null && !s.cues().isEmpty();
        return (members || cues)
                && (s.cues() == null || s.cues().size() <= 64);
    }

    private static void put(int bourgId, TownScene s) {
        if (!valid(s)) return;
        List<Known> list = SCENES.get(bourgId);
        if (list == null) {
            // Once MAX_BOURGS are held, a new bourg is refused rather than making room.
            if (SCENES.size() >= MAX_BOURGS) return;
            list = new ArrayList<>(MAX_PER_BOURG);
            SCENES.put(bourgId, list);
        }
        for (Known k : list) {
            if (k.scene.id() != s.id()) continue;
            replace(k, s);
            return;
        }
        if (list.size() >= MAX_PER_BOURG) list.remove(0); // borne d'empreinte : la plus ancienne sort
        list.add(new Known(s));
    }

    /**
     * Remplace le décodage en conservant comme émises les cues déjà passées au curseur, ou
     * identiques (kind + figId + arg + arg2 + instant) à une cue déjà émise de l'ancienne version.
     */
    private static void replace(Known k, TownScene s) {
        List<TownScene.Cue> oldCues = k.scene.cues() == null ? List.of() : k.scene.cues();
        long oldFired = k.fired;
        long oldT0 = k.scene.t0();
        k.decode(s);
        long mask = 0;
        List<TownScene.Cue> cues = s.cues() == null ? List.of() : s.cues();
        for (int i = 0; i < cues.size() && i < 64; i++) {
            TownScene.Cue c = cues.get(i);
            // A cue's absolute time is t0 + at. A cue at 20 in a scene starting at 1000 counts as
            // passed once the cursor reaches 1020. A NaN cursor fails every comparison here and
            // below.
            boolean done = !Double.isNaN(k.firedUpTo) && s.t0() + c.at() <= k.firedUpTo;
            for (int j = 0; !done && j < oldCues.size() && j < 64; j++) {
                TownScene.Cue o = oldCues.get(j);
                // Identity ignores the new cue's instant. Only the old copy must have fired and
                // lie at most one tick past the cursor, so a fired cue moved later stays fired.
                done = (oldFired & (1L << j)) != 0
                        && o.kind() == c.kind() && o.figId() == c.figId()
                        && o.arg() == c.arg() && o.arg2() == c.arg2()
                        && oldT0 + o.at() <= k.firedUpTo + 1.0;
            }
            if (done) mask |= 1L << i;
        }
        // decode leaves firedUpTo untouched; only the bitmask is rebuilt against the new cue
        // order.
        k.fired = mask;
    }

    // -- requêtes ------------------------------------------------------------------------------

    /** Scènes connues d'un bourg (liste vide si aucune). */
    static List<Known> of(int bourgId) {
        List<Known> l = SCENES.get(bourgId);
        // For a known bourg the stored list itself is returned, so changes made through it alter
        // the store.
        return l == null ? List.of() : l;
    }

    /** Au moins une scène connue, tous bourgs confondus. */
    static boolean any() {
        return !SCENES.isEmpty();
    }

    /** Scène la plus récente du bourg jouée par la figure {@code figId} à l'instant {@code T} ;
     *  {@code null} si aucune. */
    static Known sceneOf(int bourgId, int figId, double T) {
        if (figId < 0 || figId >= 128) return null;
        List<Known> l = SCENES.get(bourgId);
        if (l == null) return null;
        Known best = null;
        for (int i = 0; i < l.size(); i++) {
            Known k = l.get(i);
            if (k.memberOf[figId] < 0) continue;
            if (T > k.end + 5) continue; //   petite grâce après la fin
            // firstAt is already at most 0. With t0 2000 and firstAt -40, the scene is eligible
            // from T 760 until end + 5.
            if (T < k.scene.t0() + Math.min(0, k.firstAt) - 1200) continue; // trop tôt avant le début
            // The comparison is strict, so on equal t0 the earlier entry in the list, the older
            // one, wins.
            if (best == null || k.scene.t0() > best.scene.t0()) best = k; //   la PLUS RÉCENTE
        }
        return best;
    }

    /** Purge les scènes bien passées puis les bourgs vides. */
    static void purge(double now) {
        if (SCENES.isEmpty()) return;
        Iterator<Map.Entry<Integer, List<Known>>> it = SCENES.entrySet().iterator();
        while (it.hasNext()) {
            List<Known> l = it.next().getValue();
            // A scene stays PURGE_AFTER past its end, which an annulation may have shortened. End
            // 500 is dropped once now exceeds 540.
            l.removeIf(k -> now > k.end + PURGE_AFTER);
            if (l.isEmpty()) it.remove();
        }
    }

    /** Oublie un bourg ({@code bourgId < 0} : tout). */
    static void forget(int bourgId) {
        if (bourgId < 0) SCENES.clear();
        else SCENES.remove(bourgId);
    }

    static void clear() {
        SCENES.clear();
        TownSceneFx.clear();
    }
}
