/*
 * Drives village interactions as the local non-op player and finds villagers through « frame »
 * dumps of what the client sees. figure and lookFor parse « figure ... at x y z » lines from those
 * dumps. clickFigure repeatedly finds a figure, steps to 1.5 blocks north of it, aims and acts
 * until the HUD shows the expected text. One test carries a letter between two villages; the other
 * fulfils an inhabitant's request and then hits it.
 */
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
        // The z group takes only digits, minus signs and dots, so text after the coordinates is
        // not read as part of z.
        Matcher m = Pattern.compile("  figure .* at (\\S+) (\\S+) ([-\\d.]+).*").matcher(frame);
        while (m.find()) {
            // m.group() is the whole matched line, so TEXT may occur anywhere in it, even before
            // the position.
            if (m.group().contains(text)) return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
        }
        return null;
    }

    /**
     * Alice looks around from Bob's mast (4 ways), then at each figure she saw from 1.5 blocks north of it (a request
     * shows only near by): the first figure line reading TEXT (its id, where it stands, what it asks), or null.
     */
    private static Matcher lookFor(String text) {
        String seen = "";
        // Four frames at yaw 0, 90, 180 and 270 cover every direction around the mast.
        for (int d = 0; d < 4; d++) seen += Session.run("tp Alice 9100 -60 100 " + d * 90 + " 0", "frame");
        Matcher f = Pattern.compile("  figure .* at (\\S+) (\\S+) ([-\\d.]+)").matcher(seen);
        while (f.find()) seen += Session.run("tp Alice " + f.group(1) + " " + f.group(2) + " " + (Double.parseDouble(f.group(3)) - 1.5) + " 0 24", "frame");
        // Groups: 1 is the id, 2 to 4 the position, 5 and 6 the asked count and item; 5 and 6 are
        // null when the line has no request.
        Matcher m = Pattern.compile("  figure .*\\((#\\d+) of .* at (\\S+) (\\S+) ([-\\d.]+)(?:, asks (\\d+) (\\S+))?").matcher(seen);
        while (m.find()) if (m.group().contains(text)) return m;
        return null;
    }

    /**
     * Alice, 1.5 blocks north of the figure she finds with TEXT, looks at its middle and clicks (ACTION); looked for
     * again 20 ticks later (a figure gone in, fading out or walking off takes no click) until the HUD shows EXPECT,
     * for up to a game day (one gone in comes out in the day).
     */
    private static String clickFigure(String text, String action, String expect) {
        String out = "";
        for (int i = 0; i < 1200 && !out.contains(expect); i++) {
            Matcher f = lookFor(text);
            // The pitch is atan2(1.62 − 0.95, 1.5), about 24° down: from eye height 1.62 to 0.95
            // above the figure's feet, 1.5 blocks away.
            if (f != null) out += Session.run("tp Alice " + f.group(2) + " " + f.group(3) + " " + (Double.parseDouble(f.group(4)) - 1.5)
                    + " 0 " + Math.toDegrees(Math.atan2(1.62 - 0.95, 1.5)), action, "tick 2", "hud");
            // 20 ticks pass only when not yet done. 1200 rounds of at least 20 ticks make 24 000
            // ticks, one game day.
            if (!out.contains(expect)) Session.run("tick 20");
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
        // The other village appears on the board 400 blocks to the east, 5500 minus 5100.
        assertTrue(out.contains("Village de Carol · 400 blocs · E"), out);
        assertTrue(out.contains("tooltip: Lettre pour "), out);
        assertTrue(out.contains("arrive : donne-lui la lettre en main propre."), out);
        // the addressee walks to her workplace and waits: Alice looks around, then towards her, until she stands still
        double ax = 5497, az = 100;
        double[] seen = null, before = null;
        // Stops once two successive sightings are equal, meaning she stands still, or after 60
        // rounds.
        for (int i = 0; i < 60 && (seen == null || !Arrays.equals(seen, before)); i++) {
            // Until she is seen, the direction turns by 90° each round: cos and sin of i·90° give
            // east, south, west, north. Once seen, the direction points toward her.
            double dx = seen == null ? Math.cos(i * Math.PI / 2) : seen[0] - ax, dz = seen == null ? Math.sin(i * Math.PI / 2) : seen[2] - az;
            // Each round moves 0.2 blocks along the unit direction, so the player stays close to
            // the receiving village.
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
        // The target is her position moved 1.5 blocks back along the line toward the player, so he
        // ends up facing her at that distance.
        out = Session.run("walk Alice " + (seen[0] - (seen[0] - ax) / d * 1.5) + " -60 " + (seen[2] - (seen[2] - az) / d * 1.5),
                "interact Alice", "tick 2", "hud");
        assertTrue(out.contains("Lettre remise a "), out);
        assertTrue(out.contains("+3 reputation"), out);
    }

    @Test
    void aVisitorGivesAnInhabitantWhatItAsksForThenHitsIt() {
        Session.run("join Alice", "join Bob op", "tp Bob 9100 -60 100", "place Bob 9100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 9100 -60 100", "tick 300");
        // A village of 6 has one request at a time, kept by its inhabitant while it is in (in the day 300 to 1200
        // ticks; at night maybe till the morning): Alice looks for it every 20 ticks, for up to a game day.
        Matcher ask = null;
        // Up to 1200 rounds of 20 ticks, one game day, since a request is only visible while its
        // inhabitant is out.
        for (int i = 0; i < 1200 && (ask = lookFor(", asks ")) == null; i++) Session.run("tick 20");
        assertNotNull(ask, "no inhabitant asked for anything");
        // From here on the figure is matched by its id, « (#n of », so later lookups follow the
        // same inhabitant even once its request is gone.
        String fig = "(" + ask.group(1) + " of ";
        // Gives the asked item (group 6) in the asked count (group 5) before the interaction.
        Session.run("give Alice " + ask.group(6) + " " + ask.group(5));
        String out = clickFigure(fig, "interact Alice", " te remercie");
        assertTrue(out.contains(" te remercie"), out);
        assertTrue(out.contains("+5 reputation"), out);
        // The same inhabitant is then hit, which must cost 10 reputation.
        out = clickFigure(fig, "attack Alice", "-10 reputation");
        assertTrue(out.contains("-10 reputation : tu as frappe un h"), out);
    }
}
