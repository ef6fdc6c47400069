package com.solvinix.town;

import java.util.ArrayList;
import java.util.List;

/** Scène de GUERRE PUBLIQUE : déclaration (crieur au pied du mat, héraut,
 *  tambour, porte-oriflamme et badauds). */
final class TownSceneWar {

    private TownSceneWar() {}

    // ===== Scène DÉCLARATION : crieur au mat + héraut + tambour + badauds =====
    static final String HERALD = "heraut";
    /** Le porte-oriflamme, à côté du crieur. */
    static final String BEARER = "oriflamme";
    /** Le crieur de la déclaration, au pied du mat. */
    static final String CRIER = "crieur";
    /** Le tambour qui accompagne le héraut. */
    static final String DRUMMER = "tambour";
    private static final int SND_CHEER = 3;
    private static final int SND_BOO = 4;
    private static final int SND_DRUM = 11;
    private static final int SND_GASP = 12;
    static final int HANDOVER = 168;

    /** Constructeur "declaration" : le crieur à la base du mat, le héraut et le
     *  tambour en retrait, le porte-oriflamme à côté du crieur et les badauds en
     *  demi-cercle devant. Quatre orientations sont essayées. */
    static boolean declaration(TownSceneScripts.Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        if (anchorCell < 0 || !x.g.walkable(anchorCell)) {
            x.fail(3, "place : pas de sol libre pres du mat");
            return false;
        }
        double ox = TownSceneScripts.cxOf(x.g, anchorCell), oz = TownSceneScripts.czOf(x.g, anchorCell);
        int free = TownSceneScripts.count(x, (byte) 0, ox, oz);
        if (free < 4) {
            x.fail(2, "acteurs : moins de 4 figurants libres pres du mat");
            return false;
        }
        float base = TownSceneScripts.deg(yaw);
        for (int t = 0; t < 4; t++) { // orientation de base, ±40°, puis demi-tour
            // Offsets are tried in order: 0, +40, -40, then 180 degrees.
            float th = base + (t == 0 ? 0 : t == 1 ? 40 : t == 2 ? -40 : 180);
            // Each attempt starts from an empty cast, so a failed orientation leaves nothing
            // placed.
            a.cast.clear();
            TownSceneScripts.setAnchor(x, a, ox, oz, th);
            int ref = TownSceneScripts.ref(x, ox, oz);
            if (ref == Integer.MIN_VALUE) {
                x.fail(3, "place : sol pas praticable pres du mat");
                continue;
            }
            // La tribune du crieur = la base même du mat.
            if (TownSceneScripts.slot(x, a, ox, oz, th, (byte) 20, CRIER, true, false, ref, 48, 0) == null) {
                x.fail(3, "place : la place du crieur est prise");
                continue;
            }
            // herald() records its own failure reason.
            if (!herald(x, a, ox, oz, th, ref)) continue;
            // Le porte-oriflamme à côté du crieur, avant les badauds.
            TownSceneScripts.slot(x, a, TownSceneScripts.rx(ox, th, 1.6, 0), TownSceneScripts.rz(oz, th, 1.6, 0),
                    th, (byte) 6, BEARER, false, false, ref, 10, 0);
            int placed = 0;
            // Three free extras are left out of the crowd count; 7 free gives 4 onlookers, and 9
            // or more reaches the cap of 6.
            int want = Math.min(6, free - 3);
            for (int i = 0; i < 10 && placed < want; i++) { // demi-cercle devant la tribune
                // Spots alternate right and left across two rows and widen every four: i=0 (+2.4,
                // 2.6), i=1 (-2.4, 2.6), i=2 (+2.4, 3.9), i=4 (+3.3, 2.6).
                double side = (i % 2 == 0 ? 1 : -1) * (2.4 + 0.9 * (i / 4));
                double fwd = 2.6 + 1.3 * ((i / 2) % 2);
                double px = TownSceneScripts.rx(ox, th, side, fwd), pz = TownSceneScripts.rz(oz, th, side, fwd);
                if (TownSceneScripts.slot(x, a, px, pz, TownGrid.yawTowards(px, pz, ox, oz),
                        placed == 0 ? (byte) 17 : (byte) 0, null, placed < 2, false, ref, 10, 0) != null)
                    placed++;
            }
            if (placed < 2) {
                x.fail(3, "place : pas 2 places libres autour du crieur");
                continue;
            }
            if (TownSceneScripts.finish(x, a)) {
                // Child flags are set only once the cast is final, because sDeclaration reads
                // them.
                for (TownScenes.Cast c : a.cast) c.child = TownSceneCatalog.child(c.f.metier);
                TownSceneScripts.onlookers(x, a, 3, 5.0);
                return true;
            }
        }
        // All four orientations failed; the last fail() reason is the one that remains.
        return false;
    }

    /** Place le héraut en retrait (de 7 à 4,5 blocs) face au mat, le tambour à
     *  l'un de ses flancs, et lui donne une cellule d'arrivée près du crieur.
     *  False si pas de chemin libre. */
    private static boolean herald(TownSceneScripts.Ctx x, TownScenes.Active a,
            double ox, double oz, float th, int ref) {
        float back = th + 180;
        // Tries 7, 5.75 and 4.5 blocks out.
        for (double far = 7.0; far >= 4.5; far -= 1.25) {
            TownScenes.Cast h = TownSceneScripts.slot(x, a, TownSceneScripts.rx(ox, th, 0, far),
                    TownSceneScripts.rz(oz, th, 0, far),
                    back, (byte) 15, HERALD, true, false, ref, 10, 0);
            if (h == null) continue;
            // The drummer stands one block further out and 1.1 to the side; if neither flank fits,
            // the herald goes alone.
            TownScenes.Cast drum = TownSceneScripts.slot(x, a, TownSceneScripts.rx(ox, th, 1.1, far + 1.0),
                    TownSceneScripts.rz(oz, th, 1.1, far + 1.0),
                    back, (byte) 15, DRUMMER, false, false, ref, 10, 0);
            if (drum == null) // repli : l'autre flanc
                TownSceneScripts.slot(x, a, TownSceneScripts.rx(ox, th, -1.1, far + 1.0),
                        TownSceneScripts.rz(oz, th, -1.1, far + 1.0),
                        back, (byte) 15, DRUMMER, false, false, ref, 10, 0);
            double nx = TownSceneScripts.rx(ox, th, 0, 1.8), nz = TownSceneScripts.rz(oz, th, 0, 1.8);
            int c2 = TownSceneScripts.cellOf(x.g, nx, nz);
            if (c2 < 0 || !x.g.walkable(c2)) { // pas d'arrivée praticable → on retire héraut et tambour
                // Herald and drummer share want 15, so both are removed. The loop stops because
                // the arrival cell does not depend on distance.
                a.cast.removeIf(c -> c.want == 15);
                break;
            }
            h.cell2 = c2;
            h.x2 = nx;
            h.z2 = nz;
            h.yaw2 = TownSceneScripts.yb(back);
            return true;
        }
        x.fail(3, "place : pas de chemin libre pour le heraut");
        return false;
    }

    /** Chorégraphie de la déclaration : le héraut arrive et salue, le crieur
     *  proclame la ligne de guerre, la foule réagit, la bannière est levée.
     *  Renvoie la durée de la scène en ticks, 0 si crieur ou héraut manquent. */
    static int sDeclaration(TownState s, TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast crier = null, herald = null, bearer = null, drum = null;
        List<TownScenes.Cast> crowd = new ArrayList<>(8);
        for (TownScenes.Cast c : act) {
            // The crier is found by want 20, not by role; only the first of each role is used, and
            // the rest join the crowd.
            if (c.want == 20 && crier == null) crier = c;
            else if (HERALD.equals(c.role) && herald == null) herald = c;
            else if (BEARER.equals(c.role) && bearer == null) bearer = c;
            else if (DRUMMER.equals(c.role) && drum == null) drum = c;
            else crowd.add(c);
        }
        if (crier == null || herald == null) return 0;
        String line = TownWarScene.sceneLine(s, a.id);
        if (line == null) line = "Oyez ! On nous declare la guerre !"; // filet local
        // 28 characters per piece keeps "rtK:" plus the piece within 32. A 60-character line
        // splits into 28, 28 and 4; anything past 84 is dropped.
        int chunk = 32 - "rt".length() - 2; // la ligne découpée en au plus 3 morceaux nommés
        for (int i = 0, k = 0; i < line.length() && k < 3; i += chunk, k++)
            TownSceneScripts.name(a, "rt" + k + ":" + line.substring(i, Math.min(line.length(), i + chunk)));
        TownSceneScripts.cue(a, 0, herald, (byte) 4, 48, 33);
        TownSceneScripts.cue(a, 0, null, (byte) 1, SND_DRUM, 0);
        if (drum != null) {
            TownSceneScripts.act(a, drum, 0, (byte) 37, 150, 0);
            TownSceneScripts.act(a, drum, 158, (byte) 37, 14, 0);
            TownSceneScripts.act(a, drum, 318, (byte) 37, 60, 0);
        }
        TownSceneScripts.up(a, crier, 4, "montrer");
        TownSceneScripts.bubble(a, crier, 6, 1, 50);
        // Crowd cues are staggered at 8, 12 and 16 ticks, repeating every three onlookers.
        int k = 0;
        for (TownScenes.Cast c : crowd)
            TownSceneScripts.cue(a, 8 + (k++ % 3) * 4, c, (byte) 3, herald.f.id, 40); // la foule se tourne vers le héraut
        a.rdv = 1;
        a.rdvAt = a.t0 + 20L - 4;
        // Provisional gestures for an arrival at tick 120; heraldWalk recomputes them from the
        // real trip.
        heraldSteps(a, herald, 120);
        TownSceneScripts.cue(a, 170, crier, (byte) 4, 48, 0);
        TownSceneScripts.act(a, crier, 172, (byte) 69, 96, 0);
        TownSceneScripts.bubble(a, crier, 174, 0, 100);
        k = 0;
        for (TownScenes.Cast c : crowd) { // la foule se tourne vers le crieur puis réagit
            int d = (k++ % 3) * 4;
            TownSceneScripts.cue(a, 170 + d, c, (byte) 3, crier.f.id, 60);
            TownSceneScripts.up(a, c, 272 + d, c.child ? "hausser_epaules" : "montrer");
            TownSceneScripts.clip(a, c, 318 + d, "applaudir", "initiator", 42, (byte) 44, 0, 0);
        }
        TownSceneScripts.cue(a, 272, null, (byte) 1, SND_GASP, 0);
        TownSceneScripts.cue(a, 286, null, (byte) 1, SND_BOO, 0);
        TownScenes.Cast kid = null;
        for (TownScenes.Cast c : crowd) if (c.child) { kid = c; break; }
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, crowd), 274, a.rnd.nextBoolean() ? 4 : 5, 35);
        if (kid != null) TownSceneScripts.bubble(a, kid, 292, 9, 40);
        else TownSceneScripts.bubble(a, TownSceneScripts.pick(a, crowd), 292, 6, 35);
        TownScenes.Cast flag = bearer != null ? bearer : crier; // à défaut, tenue par le crieur
        TownSceneScripts.cue(a, 308, flag, (byte) 4, 49, 0);
        if (bearer != null) TownSceneScripts.up(a, bearer, 310, "saluer");
        TownSceneScripts.up(a, crier, 314, "montrer");
        TownSceneScripts.bubble(a, crier, 314, 7, 50);
        TownSceneScripts.cue(a, 318, null, (byte) 1, SND_CHEER, 0);
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, crowd), 338, a.rnd.nextBoolean() ? 8 : 10, 40);
        TownSceneScripts.react(a, 318, "applaudir", "montrer");
        return 388;
    }

    /** Les gestes du héraut, recalés sur son heure d'arrivée (bornée entre 100 et 138). */
    private static void heraldSteps(TownScenes.Active a, TownScenes.Cast h, int arrive) {
        // Cleared first, so a recomputation does not duplicate gestures.
        h.steps.clear();
        TownSceneScripts.act(a, h, -40, (byte) 1, 0, 0);
        // The salute comes at arrival + 4, clamped to 100..138 to stay before the gesture at 162
        // and the proclamation at 170; arrival 120 gives 124, and 200 gives 138.
        int at = Math.max(100, Math.min(138, arrive + 4));
        TownSceneScripts.up(a, h, at, "saluer");
        TownSceneScripts.bubble(a, h, at + 2, 2, 45);
        TownSceneScripts.up(a, h, 162, "montrer");
        TownSceneScripts.up(a, h, 364, "saluer");
        TownSceneScripts.bubble(a, h, 366, 3, 40);
    }

    /** Fait marcher le héraut jusqu'à sa cellule d'arrivée (trajet direct si la
     *  ligne est libre, sinon planifié si le budget le permet), puis recale ses
     *  gestes et renvoie la scène. */
    static void heraldWalk(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        TownScenes.Cast h = null;
        for (TownScenes.Cast c : a.cast)
            if (HERALD.equals(c.role) && !c.released) h = c;
        if (h == null || h.cell2 < 0) return;
        TownGrid g = s.grid;
        int from = TownSim.currentCell(g, h.f, now);
        // A straight trip when the line is clear; otherwise a planned trip only if pathfinder
        // budget remains; otherwise none.
        TownSim.Trip t = from >= 0 && TownPathfinder.clear(g, from, h.cell2)
                ? TownSim.scriptedTrip(g, new int[] {from, h.cell2}, false)
                : TownPathfinder.hasBudget() ? TownSim.planTrip(s, h.f, h.cell2, now) : null;
        // startTrip returns the arrival tick, or a negative value on failure.
        long arr = t == null ? -1
                : TownSim.startTrip(s, h.f, t, (byte) 16, h.yaw2, 600, now, 0, 0);
        // The cast position moves to the arrival, so holding and later scripts see the herald
        // there.
        if (arr >= 0) { h.cell = h.cell2; h.x = h.x2; h.z = h.z2; h.yaw = h.yaw2;
            TownScenes.holdFor(a, h, now); }
        // Made relative to scene start; without a trip it falls back to 120, the same value
        // sDeclaration uses.
        heraldSteps(a, h, arr >= 0 ? (int) (arr - a.t0) : 120);
        TownScenes.resend(bk, a, s);
    }

}
