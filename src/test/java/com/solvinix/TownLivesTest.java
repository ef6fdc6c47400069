/*
 * Drives a full client and server session through host.Session command scripts to check that a
 * visitor who is not an operator can work alongside an inhabitant and lend a farmer a hand, each
 * at most once a day. The test builds a small field and a peopled village. session() then loops
 * card() to open a register card that shows the wanted button, press() to click it, and follows
 * the inhabitant by reading server positions through where() until the success text appears.
 * selected() and where() reach private members by reflection, and the static field last carries
 * the chosen inhabitant from session() back to the test.
 */
package com.solvinix;

import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import host.Session;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inhabitants' lives seen by a visitor (the local client is no operator): working with them, lending a hand. */
class TownLivesTest {

    /** Where the server has inhabitant {@code id}: its TownEvolution (where it stands) or TownProduction (where it heads) view. */
    private static double[] where(String owner, Bourg b, int id) throws ReflectiveOperationException {
        // Both TownEvolution and TownProduction must declare a static figure(Bourg, int): invoke
        // is given null as the receiver.
        Method m = Class.forName("com.solvinix.town." + owner).getDeclaredMethod("figure", Bourg.class, int.class);
        m.setAccessible(true);
        Object at = m.invoke(null, b, id);
        // An int[] result is a block cell, moved to its centre, so {5104, 98} becomes {5104.5,
        // 98.5}; any other result is cast to double[] unchanged, and null passes through, which
        // callers treat as indoors.
        return at instanceof int[] c ? new double[]{c[0] + 0.5, c[1] + 0.5} : (double[]) at;
    }

    /** The inhabitant whose card the register shows. */
    private static int selected() throws ReflectiveOperationException {
        Object screen = Minecraft.getInstance().screen;
        // selectedFig is read from whatever screen is open, so the register must be showing or
        // getDeclaredField throws.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField("selectedFig");
        f.setAccessible(true);
        return f.getInt(screen);
    }

    /**
     * Opens the register's Habitants tab and the card of an inhabitant other than {@code not} that is out and offers
     * {@code button}; while none is out (all indoors), waits in steps and looks again.
     */
    private static int card(Bourg b, String button, int not) throws ReflectiveOperationException {
        // Up to 30 rounds; each ends with close and 20 ticks so that inhabitants can come out
        // before the next look.
        for (int wait = 0; wait < 30; wait++) {
            Session.run("use Alice 5100 -60 100", "tick 3", "click 70 36", "tick 3");
            for (int k = 0; k < 6; k++) {
                // Card k's tab sits at x = 26 + 37k, so the six cards are clicked at 26, 63, 100,
                // 137, 174 and 211.
                String card = Session.run("click " + (26 + 37 * k) + " 100", "tick", "screen");
                // A card qualifies only if it shows the button, is not the excluded inhabitant,
                // and TownEvolution places that inhabitant outdoors (a non-null position).
                if (card.contains(button) && selected() != not && where("TownEvolution", b, selected()) != null) return selected();
            }
            Session.run("close", "tick 20");
        }
        throw new AssertionError("no inhabitant out with " + button);
    }

    /**
     * Picks an inhabitant out (other than {@code not}), clicks the card's button, closes the register, and stays by him
     * (walking after him, talking now and then) until {@code done} shows; a session cut short because he went out of
     * reach (indoors) is started again. Returns what was printed; {@link #last} is the inhabitant.
     */
    private static String session(Bourg b, String button, String owner, int not, String done) throws ReflectiveOperationException {
        ServerPlayer alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice");
        String all = "";
        // At most 8 attempts; the accumulated text all is what the callers assert on, so output
        // from cut-short attempts stays in it.
        for (int attempt = 0; attempt < 8 && !all.contains(done); attempt++) {
            last = card(b, button, not);
            String out = press(button);
            // Each step runs about 21 ticks, so 75 steps give roughly 1600 ticks. The loop stops
            // early on done, or on "interrompu", which makes the outer loop pick a card again.
            for (int s = 0; s < 75 && !out.contains(done) && !out.contains("interrompu"); s++) {
                double[] at = where(owner, b, last);
                // While the inhabitant is indoors (null), far is 0 and Alice does not move.
                double far = at == null ? 0 : Math.hypot(at[0] - alice.getX(), at[1] - alice.getZ());
                // on foot; across the village (more than the 8 s of grace at a walk), on horseback as it were
                if (far > 2) out += Session.run((far > 25 ? "tp Alice " : "walk Alice ") + at[0] + " -60 " + at[1]);
                // Alice speaks on steps 0, 10, 20 and so on; the other steps only tick.
                out += Session.run(s % 10 == 0 ? "Alice: on y va" : "tick", "tick 20", "hud");
            }
            all += out;
        }
        return all;
    }

    /**
     * Set by session() before each press, so the test can keep the inhabitant it worked with out
     * of the next search.
     */
    private static int last;

    /** Clicks the shown card's button and closes the register. */
    private static String press(String button) {
        // The label may be drawn after a hammer glyph; the two groups capture the x and y where
        // the label text is drawn.
        Matcher m = Pattern.compile("text (\\d+),(\\d+): (⚒ )?" + Pattern.quote(button)).matcher(Session.run("screen"));
        assertTrue(m.find());
        // Clicks 4 right of and 3 below the drawn label: text at 120,150 gives "click 124 153", a
        // point inside the button.
        return Session.run("click " + (Integer.parseInt(m.group(1)) + 4) + " " + (Integer.parseInt(m.group(2)) + 3), "tick", "close", "hud");
    }

    @Test
    void aVisitorWorksWithAnInhabitantAndLendsAFarmerAHandOnceADay() throws Exception {
        // a plain field (two farmland cells, wheat on one) beside the mast before the village wakes
        Session.run("join Alice", "join Bob op", "tp Bob 5100 -60 100",
                "Bob: /setblock 5106 -61 104 minecraft:farmland", "Bob: /setblock 5106 -60 104 minecraft:wheat",
                "Bob: /setblock 5107 -61 104 minecraft:farmland", "place Bob 5100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 5102 -60 100", "tick 600",
                // the register learns who works at a trade with the next snapshot: Alice comes back into the village
                "tp Alice 5102 -60 600", "tick 40", "tp Alice 5102 -60 100", "tick 40");
        // Takes the first registered village; the test relies on it being the only one.
        Bourg b = BourgRegistry.get().all().iterator().next();
        String out = session(b, "Travailler avec", "TownEvolution", -1, "Tu as travaille avec ");
        assertTrue(out.contains("Reste pres de l'habitant une minute."), out);
        assertTrue(out.contains("Tu as travaille avec ") && out.contains("Une journee de metier en plus"), out);
        // worked is passed as not, so the hand is lent to a different inhabitant.
        int worked = last;
        // lending a hand needs a trade that produces here: the farmer, thanks to the field
        out = session(b, "Aider", "TownProduction", worked, "Coup de main a ");
        assertTrue(out.contains("Coup de main a Village de Bob") && out.contains("le paysan travaille plus vite"), out);
        // once a day for each
        card(b, "Travailler avec", worked);
        out = press("Travailler avec");
        card(b, "Aider", worked);
        out += press("Aider");
        assertTrue(out.contains("[Alice] Tu as deja travaille avec un habitant ici aujourd'hui."), out);
        assertTrue(out.contains("[Alice] Tu as deja donne un coup de main ici aujourd'hui."), out);
    }
}
