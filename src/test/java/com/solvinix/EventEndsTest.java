/*
 * Plays events whose stages are timed by the wall clock, then jumps them forward. Between server
 * stops, later rewrites the start and end times saved in world/ranks/events.json for every event
 * of one ritual, as if real time had passed. Each test therefore alternates: play a stage,
 * Session.stop, shift the saved times, rejoin and read the hud, screens or chat for the outcome.
 * Some stages are waited out by sleeping a real second for every 20 ticks run.
 */
package com.solvinix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.data.GameEvent;
import com.solvinix.network.CreateEventPacket;
import host.Session;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Events run to their end, where the end waits on the wall clock: the Saturday fair, a happening's race, a veillée. */
class EventEndsTest {
    /**
     * Staff plans the fair at the Capital and moves it to now; Alice and Bob (two households) shoot in round 1 (wall
     * clock: a minute after the opening, two minutes long); the saved times then move on to the race (35 % of the
     * fair), which both run through the gates Alice's frame draws; then past the fair's end.
     */
    @Test
    void theFairEndsWithItsPodiumsRecapAndBadges() throws Exception {
        // Bob is given his own IP address so the two count as separate households. The mast placed
        // at 100 −60 100 is where the village is made the Capital before the fair is planned
        // there.
        Session.run("join Alice op", "join Bob", "ip Bob 203.0.113.1", "tp Alice 100 -60 100", "place Alice 100 -60 100 ranks:bourg_mast",
                "tick 5", "Alice: /rank admin village capitale ajouter", "Alice: /foire capitale");
        // Picks the fair from the event list by its ritual, "foire", and uses its id to reschedule
        // it.
        GameEvent e = Ranks.getEvents().all().stream().filter(g -> "foire".equals(g.ritual)).findFirst().orElseThrow();
        // Sent from Alice's client, the edit keeps the event's id, text and icon but sets its
        // start to the current wall time.
        Session.fromClientOf("Alice", new CreateEventPacket(e.id, e.title, e.description, e.kind, e.iconItem,
                System.currentTimeMillis(), 1, 0, 0, "", "", "foire", 1, true, false));
        String out = Session.run("tp Bob 102 -60 102", "tick 40");
        // Polls for at most 90 wall seconds, each running 20 ticks, until round 1's shooting line
        // shows. Both players turn their heads a little more every loop.
        for (int i = 0; i < 90 && !out.contains("Tir a la cible · manche 1"); i++, Thread.sleep(1000)) // a second of play each wall second
            out += Session.run("tick 20", "tp Alice 100 -60 100 " + i % 90 + " 0", "tp Bob 102 -60 102 " + i % 90 + " 0", "hud");
        // each target the frame shows is shot at by one of the two in turn, for 20 targets
        for (int i = 0, shots = 0; i < 300 && shots < 20; i++) {
            // Each poll runs 10 ticks and reads the frame dump. The first target drawn gives three
            // coordinates, and the loop shoots until 20 shots are done or 300 polls pass.
            Matcher target = Pattern.compile("fair target at (\\S+ \\S+ \\S+),").matcher(Session.run("tick 10", "frame"));
            // An even shot count gives Alice and an odd one Bob, so the 20 shots are split 10 and
            // 10.
            if (target.find()) out += Session.run("shoot " + (shots++ % 2 == 0 ? "Alice " : "Bob ") + target.group(1), "tick 10");
        }
        // Keeps running a second of play per wall second, for up to 150, until a winner line
        // appears.
        for (int i = 0; i < 150 && !out.contains(" gagne avec "); i++, Thread.sleep(1000))
            out += Session.run("tick 20", "tp Alice 100 -60 100 " + i % 90 + " 0", "tp Bob 102 -60 102 " + i % 90 + " 0", "hud");
        // Bob's name must also be drawn on the hud.
        assertTrue(out.contains("Tir a la cible · manche 1") && Pattern.compile("hud \\d+,\\d+: Bob\n").matcher(out).find(), out);

        out = Session.stop();
        // Moves the fair so 35 % of its span plus 5 s has gone when the server starts again, which
        // puts it in the race stage.
        later("foire", 0.35, 5_000L);
        out += Session.run("join Alice op", "join Bob", "tp Alice 100 -60 100", "tp Bob 102 -60 102", "tick 20", "frame");
        // Gate coordinates are read from the frame dump taken right after both join.
        Matcher gate = Pattern.compile("race gate \\d+/\\d+ at ([^,\\s]+ [^,\\s]+ [^,\\s]+)").matcher(out);
        while (gate.find()) out += Session.run("walk Alice " + gate.group(1));
        // Resetting the matcher makes Bob walk the same gates from the first, after Alice has
        // finished them all.
        gate.reset();
        while (gate.find()) out += Session.run("walk Bob " + gate.group(1));
        out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Course n°1 · Alice gagne"), out);

        Session.stop();
        // The whole span plus 1 s has gone, so the fair is over when they join and the recap,
        // badges and gazette preview can be read.
        later("foire", 1, 1_000L);
        out = Session.run("join Alice op", "join Bob", "tick 40", "hud", "Alice: /event badges", "Bob: /event badges",
                "Alice: /staff gazette apercu", "screen");
        assertTrue(out.contains("Merci pour la Foire !"), out);
        assertTrue(out.contains("Coureur du village · 1re fois"), out);
        assertTrue(out.contains("] ✦ Roi du tir ×1"), out);
        // The gazette preview lists the fair with its day and month.
        assertTrue(Pattern.compile("text \\d+,\\d+: Foire du \\d+/\\d+ a\n").matcher(out).find(), out);
    }

    /** Staff force a race from the agenda; Alice runs its checkpoints, as her frame draws them, and wins. */
    @Test
    void aForcedHappeningRaceIsWonByTheFirstThroughItsCheckpoints() {
        // Alice stands at −500 −60 −500, away from the other tests' spots. The "⚡" button and then
        // the race entry are clicked by their labels.
        String out = Session.run("join Alice op", "tp Alice -500 -60 -500", "Alice: /rank agenda", "tick 5", "screen");
        out = Session.run(Session.clickOn(out, "⚡"), "tick 5", "screen");
        out = Session.run(Session.clickOn(out, "Course (auto off)"), "tick 40", "close", "frame");
        // Each gate drawn in the frame is walked to in order, with 20 ticks after each step.
        Matcher gate = Pattern.compile("race gate \\d+/\\d+ at ([^,\\s]+ [^,\\s]+ [^,\\s]+)").matcher(out);
        while (gate.find()) out += Session.run("walk Alice " + gate.group(1), "tick 20");
        out += Session.run("hud", "Alice: /event badges");
        // The frame must have drawn at least the first gate, and the badge shows this is her first
        // win.
        assertTrue(out.contains("race gate 1/") && out.contains("Pilote · 1re fois"), out);
        assertTrue(out.contains("[Alice] ✦ Pilote ×1"), out);
    }

    /**
     * Eve (staff) sets a veillée at her place and Alice says she comes; the saved times move to 9 min before it (Alice's
     * warning), then to its start (her 10 min there stamp her travel log), then past its end, in the agenda's journal.
     */
    @Test
    void aVeilleeWarnsStampsThosePresentAndEndsWithItsHost() throws Exception {
        // Eve, as staff, sets one veillée at 1000 −60 1000. The second screen dump is the one
        // searched for Alice's "Je viens" button.
        String out = Session.run("join Alice op", "join Eve op", "tp Eve 1000 -60 1000", "Eve: /rdv veillees 1", "Alice: /rank agenda",
                "tick 5", "screen", "screen");
        Session.run(Session.clickOn(out, "Je viens"), "tick 5", "close");
        Session.stop();
        // Fraction 0 with −540 000 ms puts the start 9 minutes after now.
        later("veillee", 0, -540_000L);
        out = Session.run("join Alice op", "join Eve op", "tick 20", "hud");
        assertTrue(out.contains("Dans 10 min · 1 vient"), out);
        Session.stop();
        // The veillée has just started 1 s ago.
        later("veillee", 0, 1_000L);
        out = Session.run("join Alice op", "join Eve op", "tick 40", "hud");
        // she looks around now and then (each turn another, as a person's: the same turn again reads as a jiggler)
        for (int i = 0; i < 10; i++) out += Session.run("tp Alice 1002 -60 1002 " + i * i * 13 % 360 + " " + i % 3 * 9, "tick 1180");
        // Then up to 100 more steps of 20 ticks, until the travel-log stamp shows.
        for (int i = 0; i < 100 && !out.contains("Nouveau souvenir !"); i++) out += Session.run("tick 20", "hud", "tp Alice 1002 -60 1002 " + i * 7 % 90 + " 0");
        assertTrue(out.contains("Commence maintenant !"), out);
        assertTrue(out.contains("La Veillee du mercredi · "), out);
        Session.stop();
        // Past the end by 1 s, so the agenda's journal shows the finished veillée with its host
        // and count.
        later("veillee", 1, 1_000L);
        out = Session.run("join Alice op", "join Eve op", "tick 40", "Alice: /rank agenda", "tick 5", "screen", "screen", "close");
        assertTrue(out.contains("Termine · Vainqueur(s) : Animee par Eve · 1 prese"), out);
    }

    /** Moves the saved times of the events of RITUAL earlier, as waiting would: to FRACTION of their span gone, plus PAST ms. */
    private static void later(String ritual, double fraction, long past) throws Exception {
        // Events without a ritual, or with another ritual, are left untouched, and the whole file
        // is written back as compact JSON.
        Path file = Session.gameDir().resolve("world/ranks/events.json");
        JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (var el : o.getAsJsonArray("events")) {
            JsonObject ev = el.getAsJsonObject();
            if (!ev.has("ritual") || !ritual.equals(ev.get("ritual").getAsString())) continue;
            long start = ev.get("startAt").getAsLong(), end = ev.get("endAt").getAsLong();
            // The shift that makes now equal to start + fraction × span + past. For example, start
            // 1000, end 11000, fraction 0.35, past 5000 and now 20000 give a shift of −10 500. The
            // start becomes 11 500, and now is then 8500 ms in: 3500 of span plus 5000.
            long shift = start + (long) ((end - start) * fraction) + past - System.currentTimeMillis();
            // Both ends move by the same shift, so the span stays the same.
            ev.addProperty("startAt", start - shift);
            ev.addProperty("endAt", end - shift);
        }
        Files.writeString(file, o.toString());
    }
}
