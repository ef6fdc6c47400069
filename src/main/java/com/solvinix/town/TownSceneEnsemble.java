/*
 * Stages two town-square scenes, a building inauguration led by a crier and a market fair with
 * dancers, stall vendors and a musician. Each scene has two methods. The placement method
 * (ceremony, foire) searches for ground and fills a.cast with actor slots, retrying other facings
 * or seeds after clearing the cast and reporting each failure through x.fail with a level and a
 * French message. The script method (sCeremony, sFoire) finds each role again by the want code or
 * role tag that placement assigned, writes a timeline of actions, clips, sound cues and speech
 * bubbles, and returns its length, or 0 when a required role is missing.
 */
package com.solvinix.town;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic town-square building-inauguration ceremony and market fair.
 */
final class TownSceneEnsemble {
    /**
     * Role tag that foire puts on stall slots and sFoire matches to tell vendors from dancers, so
     * both sides must use this same string.
     */
    static final String VENDOR = "vendeur";
    private static final int SND_BELL = 0;
    private static final int SND_CLAP = 1;

    private static final int SND_CHEER = 3;

    private TownSceneEnsemble() {}

    /** Crier in front of the building, with a crowd gathered before him. */
    static boolean ceremony(TownSceneScripts.Ctx x, TownScenes.Active a,
                            int anchorCell, byte yawSeed) {
        if (anchorCell < 0 || !x.g.walkable(anchorCell)) {
            x.fail(3, "place : pas de sol libre devant la porte du batiment");
            return false;
        }
        double ox = TownSceneScripts.cxOf(x.g, anchorCell);
        double oz = TownSceneScripts.czOf(x.g, anchorCell);
        // One less than the free extras counted near the door, capped at 8: 5 free gives a crowd
        // of 4, and 12 free gives 8.
        int crowd = Math.min(8,
                TownSceneScripts.count(x, (byte) 0, ox, oz) - 1);
        // A crowd under 2 means fewer than 3 free extras, so the scene is dropped before any
        // placement is tried.
        if (crowd < 2) {
            x.fail(2, "acteurs : moins de 3 figurants libres pres du batiment");
            return false;
        }
        float base = TownSceneScripts.deg(yawSeed);
        // Facings are tried in this order: the seed yaw, 35 degrees to either side, then turned
        // fully around.
        float[] crierBearing = {0f, 35f, -35f, 180f};
        for (int t = 0; t < crierBearing.length; t++) {
            float th = base + crierBearing[t];
            // Each facing starts from an empty cast, so slots taken during a failed attempt do not
            // carry into the next one.
            a.cast.clear();
            TownSceneScripts.setAnchor(x, a, ox, oz, th);
            int ref = TownSceneScripts.ref(x, ox, oz);
            // Integer.MIN_VALUE marks that no ground reference was found, and only this facing is
            // abandoned.
            if (ref == Integer.MIN_VALUE) {
                x.fail(3, "place : sol pas praticable devant le batiment");
                continue;
            }
            // the crier stands before the door
            if (TownSceneScripts.slot(x, a, ox, oz, th, (byte) 20,
                    "crieur", true, false, ref, 48, 0) == null) {
                x.fail(3, "place : la place du crieur devant la porte est prise");
                continue;
            }
            int placed = 0;
            // Spectator spots form two arcs of six in front of the crier. The loop ends once the
            // crowd size is reached or all 12 spots have been tried.
            for (int i = 0; i < 12 && placed < crowd; i++) {
                int ring = i / 6;
                int slotIdx = i % 6;
                int sgn = ((slotIdx % 2) == 0) ? 1 : -1;
                // For slots 0 to 5 the angle is 0, -20, +20, -40, +40 and -60 degrees, so the arc
                // fills from the centre outward.
                double ang = Math.toRadians(sgn * 20 * ((slotIdx + 1) / 2));
                // The first arc sits 2.6 from the crier and the second sits 3.5.
                double d = 2.6 + 0.9 * ring;
                double left = Math.sin(ang) * d;
                double fwd = Math.cos(ang) * d;
                double px = TownSceneScripts.rx(ox, th, left, fwd);
                double pz = TownSceneScripts.rz(oz, th, left, fwd);
                // Only the first spectator actually placed gets want 17, and the rest get 0.
                byte mm = (placed == 0) ? (byte) 17 : (byte) 0;
                // Each spectator faces the crier. The flag that was true for the crier is true
                // here only while fewer than two spectators are placed.
                if (TownSceneScripts.slot(x, a, px, pz,
                        TownGrid.yawTowards(px, pz, ox, oz), mm, null,
                        placed < 2, false, ref, 10, 0) != null) {
                    placed++;
                }
            }
            if (placed < 2) {
                x.fail(3, "place : pas 2 places libres devant le crieur");
                continue;
            }
            if (TownSceneScripts.finish(x, a)) {
                // Children are marked from their metier after finish succeeds; sCeremony picks its
                // kid from this flag.
                for (TownScenes.Cast c : a.cast) {
                    c.child = TownSceneCatalog.child(c.f.metier);
                }
                TownSceneScripts.onlookers(x, a, 2, 4.6);
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the cast into crier and crowd, writes the proclamation into scene names, and
     * schedules three acts: the opening, the gathering with two rounds of claps, and the closing
     * salute and thumbs-up.
     */
    static int sCeremony(TownState s, TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast crier = null;
        List<TownScenes.Cast> crowd = new ArrayList<TownScenes.Cast>(8);
        for (TownScenes.Cast c : act) {
            // Only the first cast member with want 20 becomes the crier. A later one with want 20
            // joins the crowd.
            if (c.want == 20 && crier == null) crier = c;
            else crowd.add(c);
        }
        if (crier == null || crowd.isEmpty()) return 0;
        String line = TownEnsemble.sceneLine(s, a.id, 20);
        if (line == null) line = "Oyez ! Le village grandit !";
        // The chunk is 28 characters, so each "rtK:" name including its four-character prefix is
        // at most 32 long.
        int chunk = 32 - "rt".length() - 2;
        int k = 0;
        // At most three chunks are written, so text past 84 characters is dropped. A 60-character
        // line gives chunks 0-28, 28-56 and 56-60.
        for (int i = 0; i < line.length() && k < 3; i += chunk, k++) {
            TownSceneScripts.name(a, "rt" + k + ":" + line.substring(i, Math.min(line.length(), i + chunk)));
        }
        // act 1: the crier's opening
        TownSceneScripts.act(a, crier, 0, (byte) 7, 40, 0);
        TownSceneScripts.cue(a, 0, null, (byte) 1, 0, 0);
        TownSceneScripts.up(a, crier, 42, "montrer");
        TownSceneScripts.bubble(a, crier, 44, 0, 90);
        TownScenes.Cast kid = null;
        for (TownScenes.Cast c : crowd) if (c.child) { kid = c; break; }
        // act 2: the crowd gathers round the crier in staggered groups
        int k1 = 0;
        for (TownScenes.Cast c : crowd) {
            // Spectators are staggered by 0, 5 and 10 in turn, and the same delay shifts their two
            // claps.
            int d = (k1++ % 3) * 5;
            TownSceneScripts.cue(a, 4 + d, c, (byte) 3, crier.f.id, 28);
            // The first child in the crowd, if any, gets its own action at 70, just before its
            // bubble at 78.
            if (c == kid) TownSceneScripts.act(a, c, 70,
                    (byte) 51, 50, 0);
            // two clap entries per spectator
            TownSceneScripts.clip(a, c, 112 + d, "applaudir", "initiator",
                    42, (byte) 44, 0, 0);
            TownSceneScripts.clip(a, c, 170 + d, "applaudir", "initiator",
                    42, (byte) 44, 0, 0);
        }
        // act 3: sounds and reactions
        TownSceneScripts.cue(a, 110, null, (byte) 2, 4, 0);
        TownSceneScripts.cue(a, 114, null, (byte) 2, 1, 0);
        TownSceneScripts.cue(a, 112, null, (byte) 1, 1, 0);
        TownSceneScripts.cue(a, 118, null, (byte) 1, 3, 0);
        // One of bubbles 1, 4 or 3 is picked at random for a spectator's reaction.
        int red = a.rnd.nextInt(3);
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, crowd), 118,
                red == 0 ? 1
                        : red == 1 ? 4 : 3, 35);
        if (kid != null) {
            TownSceneScripts.bubble(a, kid, 78,
                    5, 35);
        }
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, crowd), 172,
                2, 40);
        TownSceneScripts.cue(a, 172, null, (byte) 1, 1, 0);
        TownSceneScripts.up(a, crier, 150, "saluer");
        TownSceneScripts.bubble(a, crier, 154,
                6, 40);
        k1 = 0;
        // This loop runs over the whole act, so the crier gives a thumbs-up too, at 220, 224 or
        // 228.
        for (TownScenes.Cast c : act) {
            TownSceneScripts.up(a, c, 220 + (k1++ % 3) * 4, "pouce_leve");
        }
        TownSceneScripts.react(a, 112, "applaudir", "pouce_leve");
        // 260 leaves room after the last thumbs-up, which starts at 228.
        return 260;
    }

    /** Fair: a ring of 3-6 dancers, up to two vendors and a musician. */
    static boolean foire(TownSceneScripts.Ctx x, TownScenes.Active a,
                         int anchorCell, byte yawSeed) {
        // Seeds are tried in order: the requested cell, then points near market points of
        // interest, then the grid start cell. Each seed carries a yaw from 0 to 255.
        TownGrid g = x.g;
        // seeds: the chosen cell, market POIs, the start cell
        List<int[]> seeds = new ArrayList<int[]>(4)   ;
        if (anchorCell >= 0 && g.walkable(anchorCell)) {
            // Masking turns the signed byte seed into 0 to 255, so -1 becomes 255.
            seeds.add(new int[] {anchorCell, yawSeed & 0xFF});
        }
        for (int[] an : TownSceneScripts.poiAnchors(x, 2,
                (byte) 8)) {
            float py = TownSceneScripts.deg((byte) an[1]);
            // Each point of interest contributes the cell 3 units behind it along its own yaw,
            // kept only if walkable.
            int c = TownSceneScripts.cellOf(g, TownSceneScripts.rx(TownSceneScripts.cxOf(g, an[0]),
                    py, 0, -3), TownSceneScripts.rz(TownSceneScripts.czOf(g, an[0]), py, 0, -3));
            if (c >= 0 && g.walkable(c)) seeds.add(new int[] {c, an[1]});
        }
        if (g.startCell >= 0) seeds.add(new int[] {g.startCell, 0});
        for (int[] an : seeds) {
            double ox = TownSceneScripts.cxOf(g, an[0]);
            double oz = TownSceneScripts.czOf(g, an[0]);
            int free = TownSceneScripts.count(x, (byte) 0, ox, oz);
            if (free < 5) {
                x.fail(2, "acteurs : moins de 5 figurants libres pres du marche");
                continue;
            }
            // The ring size is free minus 3, clamped to 3 to 6: 5 free gives 3, 7 gives 4, and 12
            // gives 6.
            int n = Math.max(3, Math.min(6, free - 3));
            for (int t = 0; t < 2; t++) {
                // The yaw byte is scaled to degrees, and the second try adds 45. A seed of 64
                // gives 90 and then 135.
                float th = (an[1] * 360f / 256f) + t * 45f;
                a.cast.clear();
                TownSceneScripts.setAnchor(x, a, ox, oz, th);
                // probe the ring around the centre for walkable ground
                int ref = Integer.MIN_VALUE;
                // Eight points on the ring's 2.2 radius, 45 degrees apart, are probed until one
                // gives a ground reference.
                for (int k = 0; k < 8 && ref == Integer.MIN_VALUE; k++) {
                    double ang = Math.toRadians(45 * k);
                    ref = TownSceneScripts.ref(x, ox + Math.cos(ang) * 2.2,
                            oz + Math.sin(ang) * 2.2);
                }
                if (ref == Integer.MIN_VALUE) continue;
                if (!TownSceneScripts.circle(x, a, ox, oz, th, n, 2.2,
                        new byte[] {0}, null, false,
                        10, ref)) {
                    continue;
                }
                // a stall on each flank, 4.4 from the centre, facing the centre
                int vendors = 0;
                for (int k = 0; k < 2; k++) {
                    // One stall goes on each side of the ring, and each side tries offsets of 0,
                    // +0.9 and -0.9 along the facing.
                    double left = (k == 0) ? 4.4 : -4.4;
                    // nudge up/down the flank if the exact spot is taken
                    for (int f = 0; f < 3; f++) {
                        double fwd = (f == 0) ? 0.0 : (f == 1) ? 0.9 : -0.9;
                        double px = TownSceneScripts.rx(ox, th, left, fwd);
                        double pz = TownSceneScripts.rz(oz, th, left, fwd);
                        // The flag is true only for the first vendor placed, and one vendor is
                        // enough to continue.
                        if (TownSceneScripts.slot(x, a, px, pz,
                                TownGrid.yawTowards(px, pz, ox, oz),
                                (byte) 4, VENDOR, vendors == 0,
                                false, ref, 10, 0) != null) {
                            vendors++;
                            break;
                        }
                    }
                }
                if (vendors == 0) {
                    x.fail(3, "place : pas de place pour un etal a cote de la ronde");
                    continue;
                }
                // musician in front, facing back toward the dancers
                TownSceneScripts.slot(x, a, TownSceneScripts.rx(ox, th, 0, 4),
                        TownSceneScripts.rz(oz, th, 0, 4), th + 180f,
                        (byte) 12, null, false, false, ref,
                        10, 0);
                if (TownSceneScripts.finish(x, a)) {
                    for (TownScenes.Cast c : a.cast) {
                        c.child = TownSceneCatalog.child(c.f.metier);
                    }
                    TownSceneScripts.onlookers(x, a, 4, 5.6);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorts the cast into vendors, a musician and dancers, and plays a 330-long folk dance that
     * ends in applause. The stalls keep running for the returned length of 400.
     */
    static int sFoire(TownScenes.Active a, List<TownScenes.Cast> act) {
        List<TownScenes.Cast> dancers = new ArrayList<TownScenes.Cast>(6);
        List<TownScenes.Cast> vendors = new ArrayList<TownScenes.Cast>(2);
        TownScenes.Cast music = null;
        // The role tag is checked first, so a vendor is never taken as the musician. Only the
        // first want-12 member plays music, and any other goes to the dancers.
        for (TownScenes.Cast c : act) {
            if (VENDOR.equals(c.role)) vendors.add(c);
            else if (c.want == 12 && music == null) music = c;
            else dancers.add(c);
        }
        // At least three dancers and one vendor are needed, which matches the minimum ring and the
        // one required stall.
        if (dancers.size() < 3 || vendors.isEmpty()) return 0;
        int dance = 330;  // length of the folk dance
        int len = 400;
        for (int k = 0; k < vendors.size(); k++) {
            TownScenes.Cast v = vendors.get(k);
            // Vendor actions alternate between codes 4 and 67 and run from -10 for 410, so they
            // end at 400, the scene length.
            TownSceneScripts.act(a, v, -10, (k % 2 == 0) ? (byte) 4
                    : (byte) 67, len + 10, 0);
            TownSceneScripts.bubble(a, v, 30 + k * 80,
                    k == 0 ? 1 : 2, 45);
        }
        TownSceneScripts.bubble(a, vendors.get(0), 250,
                7, 35);
        TownSceneScripts.bubble(a, dancers.get(0), -10, 0, 45);
        TownSceneScripts.bubble(a, dancers.get(dancers.size() - 1), 20,
                3, 35);
        for (TownScenes.Cast c : dancers) {
            // all dancers share the same folk dance clip
            TownSceneScripts.clip(a, c, 10, "danse_folk_v2", "initiator", dance,
                    (byte) 10, 0, 0);
        }
        if (music != null) {
            // The musician's action depends on metier 29 and runs from -10 for 360, so it ends at
            // 350, just after the dance.
            TownSceneScripts.act(a, music, -10, music.f.metier == 29 ? (byte) 36
                    : (byte) 37, dance + 30, 0);
        }
        // Watchers clap from 20 for 310, so they stop when the dance ends at 330.
        for (TownScenes.Cast w : TownSceneScripts.watchers(a)) {
            TownSceneScripts.clip(a, w, 20, "applaudir",
                    "initiator", dance - 20, (byte) 1, 0, 0);
        }
        TownSceneScripts.cue(a, 0, null, (byte) 2, 2, 0);
        // closing claps right after the dance
        int end = dance + 14;
        int k = 0;
        for (TownScenes.Cast c : dancers) {
            TownSceneScripts.up(a, c, end + (k++ % 3) * 4, "applaudir");
        }
        TownSceneScripts.cue(a, end, null, (byte) 1, 1, 0);
        TownSceneScripts.cue(a, end + 6, null, (byte) 2, 1, 0);
        TownSceneScripts.cue(a, end + 8, null, (byte) 1, 3, 0);
        // late reactions after the dance
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, dancers),
                end + 4, 4, 35);
        TownSceneScripts.bubble(a, TownSceneScripts.pick(a, dancers),
                end + 30,
                a.rnd.nextBoolean() ? 5
                        : 6, 35);
        // The returned length is the stall duration of 400, which also covers the last bubble at
        // 374.
        return len;
    }
}
