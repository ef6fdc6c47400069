package com.solvinix.client.companion.crate;

import com.solvinix.crate.RollStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * Zeiten und Zuschauer-Klang für das Ausrollen des Loot-Strips ({@link RollStrip}) an einer
 * Welt-Truhe.
 */
public final class WorldRoll {
    private WorldRoll() {}

    /** Anlauf-Sekunden der Truhe. */
    public static float antic(String crateId) {
        return GrandAnim.Timeline.of(GrandStyle.forCrate(crateId), 0).antic();
    }

    /** Reveal-Sekunden: Stopp des Strips + 0.05. */
    public static float reveal(String crateId) {
        // Example: a strip stop at 5.2 s gives a reveal at 5.25 s.
        return RollStrip.stop(antic(crateId)) + 0.05f;
    }

    /**
     * Cues für Zuschauer: alle Roll-Cues ab kurz nach dem Burst, also Strip-Takt, Stopp, Reveal
     * und Rang-Zusätze, ohne den Anlauf.
     */
    public static List<VoteSounds.Cue> spectatorCues(String crateId, RollStrip roll, int rarity) {
        GrandStyle st = GrandStyle.forCrate(crateId);
        float a = antic(crateId);
        float reveal = reveal(crateId);
        // Ende = Reveal + Glocken, verlängert je Rang und bei Prestige.
        GrandAnim.Timeline tl = new GrandAnim.Timeline(a, a + 0.35f, reveal,
                reveal + 1.3f + 0.2f * rarity + (st.prestige() ? 0.35f : 0.0f));

        // With rarity 2 and no prestige, the timeline ends at reveal + 1.7 s.
        List<VoteSounds.Cue> out = new ArrayList<>();
        for (VoteSounds.Cue q : VoteSounds.rollCues(st, GrandModel.get(st), rarity, tl, roll)) {
            // Drops the anticipation, the burst and every strip cue earlier than burst + 0.30 s.
            if (q.t() >= tl.burst() + 0.30f) out.add(q);
        }
        return out;
    }
}
