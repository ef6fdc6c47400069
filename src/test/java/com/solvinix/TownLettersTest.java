package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns seen by a player without rights (the local client is no operator): letters between two villages, gifts and hits. */
class TownLettersTest {

    /** Where the first figure noted by a frame with a line reading TEXT stands: x, y, z (or null). */
    private static double[] figure(String frame, String text) {
        Matcher m = Pattern.compile("  figure .* at (\\S+) (\\S+) ([-\\d.]+).*").matcher(frame);
        while (m.find()) {
            if (m.group().contains(text)) return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
        }
        return null;
    }

    /**
     * Alice, 1.5 blocks north of the figure a frame shows with TEXT, looks at its middle and clicks (ACTION); tried
     * again a few ticks later (a figure fading out or walking off takes no click) until the HUD shows EXPECT.
     */
    private static String clickFigure(String text, String action, String expect) {
        String out = "";
        for (int i = 0; i < 5 && !out.contains(expect); i++) {
            double[] f = figure(Session.run("tick " + (i == 0 ? 1 : 20), "frame"), text);
            if (f != null) out += Session.run("tp Alice " + f[0] + " " + f[1] + " " + (f[2] - 1.5) + " 0 "
                    + Math.toDegrees(Math.atan2(1.62 - 0.95, 1.5)), action, "tick 2", "hud");
        }
        return out;
    }

    @Test
    void aLetterTakenFromTheBoardIsCarriedOnFootAndHandedToItsAddressee() {
        String out = Session.run("join Alice", "join Bob op", "join Carol op",
                "tp Carol 5500 -60 100", "place Carol 5500 -60 100 ranks:bourg_mast", "tick 5",
                "Carol: /rank admin village peupler 6",
                "tp Bob 5100 -60 100", "place Bob 5100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 5102 -60 100 0 25", "tick 600",
                "use Alice 5100 -60 100", "tick 3", "screen", "click 390 101", "tick 3", "close", "tooltip",
                "walk Alice 5497 -60 100", "tick 5", "use Alice 5500 -60 100");
        assertTrue(out.contains("Village de Carol · 400 blocs · E"), out);
        assertTrue(out.contains("tooltip: Lettre pour "), out);
        assertTrue(out.contains("arrive : donne-lui la lettre en main propre."), out);
        // the addressee walks to her workplace and waits: Alice looks around, then towards her, until she stands still
        double ax = 5497, az = 100;
        double[] seen = null, before = null;
        for (int i = 0; i < 60 && (seen == null || !Arrays.equals(seen, before)); i++) {
            double dx = seen == null ? Math.cos(i * Math.PI / 2) : seen[0] - ax, dz = seen == null ? Math.sin(i * Math.PI / 2) : seen[2] - az;
            ax += dx / Math.hypot(dx, dz) * 0.2;
            az += dz / Math.hypot(dx, dz) * 0.2;
            double[] f = figure(Session.run("tick 20", "walk Alice " + ax + " -60 " + az, "frame"), "the letter's addressee");
            if (f != null) {
                before = seen;
                seen = f;
            }
        }
        assertNotNull(seen, "the addressee was never seen");
        // on foot up to 1.5 blocks of her, facing her (looking 25° down, as since the start), the letter in hand
        double d = Math.hypot(seen[0] - ax, seen[2] - az);
        out = Session.run("walk Alice " + (seen[0] - (seen[0] - ax) / d * 1.5) + " -60 " + (seen[2] - (seen[2] - az) / d * 1.5),
                "interact Alice", "tick 2", "hud");
        assertTrue(out.contains("Lettre remise a "), out);
        assertTrue(out.contains("+3 reputation"), out);
    }

    @Test
    void aVisitorGivesAnInhabitantWhatItAsksForThenHitsIt() {
        Session.run("join Alice", "join Bob op", "tp Bob 9100 -60 100", "place Bob 9100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 9100 -60 100", "tick 300");
        Matcher ask = null; // Alice looks around until she sees an inhabitant asking for something
        for (int i = 0; i < 40 && ask == null; i++) {
            Matcher m = Pattern.compile("figure .*\\((#\\d+) of .*, asks (\\d+) (\\S+)")
                    .matcher(Session.run("tick 20", "tp Alice 9100 -60 100 " + i * 90 + " 0", "frame"));
            if (m.find()) ask = m;
        }
        assertNotNull(ask, "no inhabitant asked for anything");
        String fig = "(" + ask.group(1) + " of ";
        Session.run("give Alice " + ask.group(3) + " " + ask.group(2));
        String out = clickFigure(fig, "interact Alice", " te remercie");
        assertTrue(out.contains(" te remercie"), out);
        assertTrue(out.contains("+5 reputation"), out);
        out = clickFigure(fig, "attack Alice", "-10 reputation");
        assertTrue(out.contains("-10 reputation : tu as frappe un h"), out);
    }
}
