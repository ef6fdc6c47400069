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

/** The Saturday fair (J68) run to its end: a shooting round, the village race, then the recap and the winners' badges. */
class FairEndTest {
    /**
     * Staff plans the fair at the Capital and moves it to now; Alice and Bob (two households) shoot in round 1 (wall
     * clock: a minute after the opening, two minutes long); the saved times then move on to the race (35 % of the
     * fair), which both run through the gates Alice's frame draws; then past the fair's end.
     */
    @Test
    void theFairEndsWithItsPodiumsRecapAndBadges() throws Exception {
        Session.run("join Alice op", "join Bob", "ip Bob 203.0.113.1", "tp Alice 100 -60 100", "place Alice 100 -60 100 ranks:bourg_mast",
                "tick 5", "Alice: /rank admin village capitale ajouter", "Alice: /foire capitale");
        GameEvent e = Ranks.getEvents().all().stream().filter(g -> "foire".equals(g.ritual)).findFirst().orElseThrow();
        Session.fromClientOf("Alice", new CreateEventPacket(e.id, e.title, e.description, e.kind, e.iconItem,
                System.currentTimeMillis(), 1, 0, 0, "", "", "foire", 1, true, false));
        String out = Session.run("tp Bob 102 -60 102", "tick 40");
        for (int i = 0; i < 90 && !out.contains("Tir a la cible · manche 1"); i++, Thread.sleep(1000)) // a second of play each wall second
            out += Session.run("tick 20", "tp Alice 100 -60 100 " + i % 90 + " 0", "tp Bob 102 -60 102 " + i % 90 + " 0", "hud");
        // each target the frame shows is shot at by one of the two in turn, for 20 targets
        for (int i = 0, shots = 0; i < 300 && shots < 20; i++) {
            Matcher target = Pattern.compile("fair target at (\\S+ \\S+ \\S+),").matcher(Session.run("tick 10", "frame"));
            if (target.find()) out += Session.run("shoot " + (shots++ % 2 == 0 ? "Alice " : "Bob ") + target.group(1), "tick 10");
        }
        for (int i = 0; i < 150 && !out.contains(" gagne avec "); i++, Thread.sleep(1000))
            out += Session.run("tick 20", "tp Alice 100 -60 100 " + i % 90 + " 0", "tp Bob 102 -60 102 " + i % 90 + " 0", "hud");
        assertTrue(out.contains("Tir a la cible · manche 1") && Pattern.compile("hud \\d+,\\d+: Bob\n").matcher(out).find(), out);

        out = Session.stop();
        later(0.35, 5_000L);
        out += Session.run("join Alice op", "join Bob", "tp Alice 100 -60 100", "tp Bob 102 -60 102", "tick 20", "frame");
        Matcher gate = Pattern.compile("race gate \\d+/\\d+ at ([^,\\s]+ [^,\\s]+ [^,\\s]+)").matcher(out);
        while (gate.find()) out += Session.run("walk Alice " + gate.group(1));
        gate.reset();
        while (gate.find()) out += Session.run("walk Bob " + gate.group(1));
        out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Course n°1 · Alice gagne"), out);

        Session.stop();
        later(1, 1_000L);
        out = Session.run("join Alice op", "join Bob", "tick 40", "hud", "Alice: /event badges", "Bob: /event badges",
                "Alice: /staff gazette apercu", "screen");
        assertTrue(out.contains("Merci pour la Foire !"), out);
        assertTrue(out.contains("Coureur du village · 1re fois"), out);
        assertTrue(out.contains("] ✦ Roi du tir ×1"), out);
        assertTrue(Pattern.compile("text \\d+,\\d+: Foire du \\d+/\\d+ a\n").matcher(out).find(), out);
    }

    /** Moves the fair's saved times earlier, as waiting would: to FRACTION of its span gone, plus PAST milliseconds. */
    private static void later(double fraction, long past) throws Exception {
        Path file = Session.gameDir().resolve("world/ranks/events.json");
        JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (var el : o.getAsJsonArray("events")) {
            JsonObject ev = el.getAsJsonObject();
            long start = ev.get("startAt").getAsLong(), end = ev.get("endAt").getAsLong();
            long shift = start + (long) ((end - start) * fraction) + past - System.currentTimeMillis();
            ev.addProperty("startAt", start - shift);
            ev.addProperty("endAt", end - shift);
        }
        Files.writeString(file, o.toString());
    }
}
