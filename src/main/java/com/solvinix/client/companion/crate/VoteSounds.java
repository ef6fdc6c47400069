package com.solvinix.client.companion.crate;

import com.solvinix.crate.RollStrip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Sound-Cues der Truhen-Öffnung. Offsets sind Sekunden relativ zum Beginn der
 * {@link GrandAnim.Timeline}; die Liste ist nach Zeit sortiert.
 */
public final class VoteSounds {
    private VoteSounds() {}

    /** Ein Cue: Sekunden, MC-Sound-Id, Pitch, Volume. */
    public record Cue(float t, String id, float pitch, float volume) {}

    public static List<Cue> cues(GrandStyle st, GrandModel m, int rarity) {
        return cues(st, m, rarity, GrandAnim.Timeline.of(st, rarity));
    }

    public static List<Cue> cues(GrandStyle st, GrandModel m, int rarity, GrandAnim.Timeline tl) {
        List<Cue> c = new ArrayList<>();
        float a = tl.antic();
        int lv = st.level();
        // ── ANTICIPATION ── Leverklick + Kettenrasseln je Schnalle, gestaffelt über den Anlauf.
        int n = m.nums.containsKey("buckles") ? (int) m.nums.get("buckles")[0] : 2;
        // Prestige adds a beacon cue at 0.05 s, before any buckle. This is the earliest
        // anticipation cue.
        if (st.prestige()) c.add(new Cue(0.05f, "block.beacon.power_select", 0.8f, 0.5f));
        for (int i = 0; i < n; i++) {
            // Buckle times spread from 0.2·a up to (0.2 + 0.5·(n−1)/n)·a. With a = 1.0 and n = 2
            // that gives 0.20 s and 0.45 s. If n is 0 or negative, no buckle cues are added.
            float t = a * (0.15f + i * 0.5f / n + 0.05f);
            c.add(new Cue(t, "block.lever.click", 1.25f + 0.1f * i, 0.55f));
            c.add(new Cue(t + 0.02f, "item.armor.equip_chain", 1.5f, 0.45f));
        }
        // ── BUILDUP ── vier steigende Hi-Hat-Schläge.
        for (int k = 0; k < 4; k++) {
            // Hats fall at 0.30, 0.45, 0.60 and 0.75 of the anticipation, with pitch rising from
            // 1.0 to 1.6.
            c.add(new Cue(a * (0.30f + 0.15f * k), "block.note_block.hat", 1.0f + 0.2f * k, 0.25f));
        }
        if (lv >= 1 || st.shape == GrandStyle.Shape.VOTE_MALLE5) {
            c.add(new Cue(a * 0.82f, "block.fire.extinguish", 1.7f, 0.18f));
        }
        // ── BURST ── Truhe öffnet sich.
        c.add(new Cue(a, "block.chest.open", 0.9f, 0.7f));
        for (int k = 0; k < 3; k++) {     // drei Glockenschläge
            // Bells at a+0.05, a+0.14 and a+0.23. The pitches 1, 1.26 and 1.5 are roughly a root,
            // a major third and a fifth.
            c.add(new Cue(a + 0.05f + 0.09f * k, "block.note_block.bell", new float[]{1, 1.26f, 1.5f}[k], 0.45f));
        }
        c.add(new Cue(a + 0.02f, "block.fire.extinguish", 1.0f, 0.45f));
        if (lv >= 1) c.add(new Cue(a + 0.04f, "block.iron_trapdoor.open", 0.8f, 0.35f));
        if (lv >= 2) {
            c.add(new Cue(a + 0.06f, "entity.firework_rocket.blast", 1.25f, 0.3f));
        }
        if (lv >= 3) {
            c.add(new Cue(a + 0.05f, "block.amethyst_cluster.break", 1.0f, 0.6f));
        }
        if (st.prestige()) {
            c.add(new Cue(a + 0.08f, "block.beacon.activate", 1.2f, 0.6f));
        }
        // ── REVEAL ── Amethyst-Arpeggio + Glocken.
        float r = tl.reveal();
        // The chimes rise in steps of 0.18 s. Resonate and the bells are added later but sound in
        // between, so the final sort is required.
        c.add(new Cue(r, "block.amethyst_block.chime", 1.0f, 1.0f));
        c.add(new Cue(r + 0.18f, "block.amethyst_block.chime", 1.3f, 1.0f));
        c.add(new Cue(r + 0.36f, "block.amethyst_block.chime", 1.6f, 1.0f));
        c.add(new Cue(r + 0.10f, "block.amethyst_block.resonate", 1.2f, 0.45f));
        c.add(new Cue(r + 0.06f, "block.note_block.bell", 1.6f, 0.3f));
        c.add(new Cue(r + 0.24f, "block.note_block.bell", 2.0f, 0.25f));
        // ── Rang-Zusätze, kumulativ je Rarity ──
        if (rarity >= 1) {
            c.add(new Cue(r, "block.note_block.chime", 1.2f, 0.7f));
            c.add(new Cue(r + 0.12f, "block.note_block.chime", 1.5f, 0.6f));
        }
        if (rarity >= 2) c.add(new Cue(r + 0.05f, "entity.player.levelup", 1.1f, 0.6f));
        if (rarity >= 3) {
            c.add(new Cue(r, "ui.toast.challenge_complete", 1.0f, 0.7f));
            c.add(new Cue(r + 0.05f, "item.totem.use", 1.3f, 0.3f));
            c.add(new Cue(r + 0.25f, "entity.firework_rocket.large_blast", 1.0f, 0.6f));
            c.add(new Cue(r + 0.60f, "entity.firework_rocket.twinkle", 1.0f, 0.5f));
        }
        if (rarity >= 4) {
            c.add(new Cue(r, "entity.ender_dragon.growl", 1.6f, 0.15f));
            c.add(new Cue(r + 0.45f, "entity.firework_rocket.large_blast", 0.8f, 0.6f));
            c.add(new Cue(r + 0.90f, "entity.firework_rocket.twinkle_far", 1.1f, 0.5f));
        }
        // Cues are added out of time order (r+0.36 comes before r+0.10). List.sort is stable, so
        // cues with equal times keep their insertion order.
        c.sort(Comparator.comparingDouble(Cue::t));
        return c;
    }

    /**
     * Cues der Öffnung plus Loot-Strip: ein Tick je Kreuzung aus {@link RollStrip#crossings},
     * deren Pitch mit sinkender Geschwindigkeit steigt, dazu eine aufsteigende Pling-Folge über
     * die letzten Kreuzungen vor dem Stopp und ein Anschlag beim Halt.
     */
    public static List<Cue> rollCues(GrandStyle st, GrandModel m, int rarity, GrandAnim.Timeline tl, RollStrip roll) {
        List<Cue> c = cues(st, m, rarity, tl);
        float bs = RollStrip.bandStart(tl.antic());
        c.add(new Cue(bs - 0.05f, "block.piston.extend", 1.5f, 0.3f));
        List<float[]> x = roll.crossings(0.045f);
        int last = 0;
        // If no crossing lies before 4.4 s, last stays 0.
        for (int i = 0; i < x.size(); i++) if (x.get(i)[0] < 4.4f) last = i; // letzte Kreuzung vor 4.4s
        for (int i = 0; i < x.size(); i++) {
            float u = x.get(i)[0], v = x.get(i)[1];
            // v ≥ 14 gives 0 and v = 7 gives 0.5 (hat pitch 1.4). A standing band gives 1.
            float slow = 1f - Math.min(1f, v / 14f);               // 0 = schnell … 1 = fast stehend
            c.add(new Cue(bs + u, "block.note_block.hat", 0.9f + 1.0f * slow, 0.5f));   // Pitch 0.9→1.9
            if (v < 4f) c.add(new Cue(bs + u, "block.lever.click", 1.8f, 0.2f));        // Klick nur bei langsamem Band
            // The plings cover indices last−4 through last. If last < 4, k starts above 0; for
            // example, last = 2 gives k = 2, 3, 4.
            int k = i - (last - 4);                                    // k = 0..4 über die letzten fünf Kreuzungen
            if (k >= 0 && k <= 4) {
                // Pitch is 0.9·2^(2k/12): 0.9 at k = 0 and about 1.43 at k = 4. Volume rises from
                // 0.30 to 0.54.
                c.add(new Cue(bs + u, "block.note_block.pling", (float) Math.pow(2, 2 * k / 12.0) * 0.9f,
                        0.3f + 0.06f * k)); // Ganztonschritte, lauter werdend
            }
        }
        // Uses the same 4.4 s as the crossing cutoff, plus 0.35 s. The bell sounds 0.02 s before
        // the chain.
        float stop = bs + 4.4f + 0.35f;
        c.add(new Cue(stop - 0.02f, "block.note_block.bell", 1.5f, 0.6f));
        c.add(new Cue(stop, "block.chain.place", 1.2f, 0.5f));
        c.sort(Comparator.comparingDouble(Cue::t));
        return c;
    }

    /** Die Cues eines Malle-Tiers für einen Rarity-Rang. */
    public static List<Cue> forTier(int line, int category, int rarity) {
        // Category.values()[category] throws if category is out of range. The first kind of the
        // category is always used.
        GrandStyle st = GrandStyle.malleTier(line, GrandStyle.Category.values()[category],
                GrandStyle.KINDS[category][0]);
        return cues(st, GrandModel.get(st), rarity);
    }

    /**
     * Öffnung einer Welt-Truhe ({@link GrandStyle#forCrate}): nur die Cues bis kurz nach dem Burst,
     * ohne Reveal.
     */
    public static List<Cue> worldOpening(String crateId) {
        GrandStyle st = GrandStyle.forCrate(crateId);
        GrandAnim.Timeline tl = GrandAnim.Timeline.of(st, 0);
        List<Cue> out = new ArrayList<>();
        for (Cue q : cues(st, GrandModel.get(st), 0, tl)) {
            // Rarity is 0 here, so no rank extras appear. Only cues earlier than burst + 0.3 s
            // remain.
            if (q.t() < tl.burst() + 0.3f) out.add(q);
        }
        return out;
    }

    /** Die Cues als Zeile im Format {@code t|id|pitch|volume;}. */
    public static String line(List<Cue> cues) {
        StringBuilder b = new StringBuilder();
        for (Cue q : cues) {
            // Locale.ROOT keeps the decimal point regardless of the default locale. Every entry
            // ends with ';', and an empty list gives "".
            b.append(String.format(Locale.ROOT, "%.3f|%s|%.2f|%.2f;", q.t, q.id, q.pitch, q.volume));
        }
        return b.toString();
    }
}
