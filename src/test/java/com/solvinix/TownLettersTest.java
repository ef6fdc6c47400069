package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns seen by a player without rights (the local client is no operator): letters between two villages. */
class TownLettersTest {

    /** Where the local client draws the village figure that waits for a letter: x, y, z, or null. */
    private static double[] recipient() throws Exception {
        Class<?> client = Class.forName("com.solvinix.client.town.TownClient");
        Class<?> fig = Class.forName("com.solvinix.client.town.TownClient$Fig");
        Class<?> bourg = Class.forName("com.solvinix.client.town.TownClient$Bourg");
        Method bourgs = client.getDeclaredMethod("bourgs");
        Method mark = Class.forName("com.solvinix.client.town.TownLetterClient").getDeclaredMethod("markOf", fig);
        Field figs = bourg.getDeclaredField("figs");
        bourgs.setAccessible(true); mark.setAccessible(true); figs.setAccessible(true);
        for (Object b : (Iterable<?>) bourgs.invoke(null)) {
            for (Object f : (List<?>) figs.get(b)) {
                if ((byte) mark.invoke(null, f) != 2) continue;
                double[] at = new double[3];
                String[] names = {"x", "y", "z"};
                for (int i = 0; i < 3; i++) { Field v = fig.getDeclaredField(names[i]); v.setAccessible(true); at[i] = v.getDouble(f); }
                return at;
            }
        }
        return null;
    }

    @Test
    void aLetterTakenFromTheBoardIsCarriedOnFootAndHandedToItsRecipient() throws Exception {
        String out = Session.run("join Alice", "join Bob op", "join Carol op",
                "tp Carol 5500 -60 100", "place Carol 5500 -60 100 ranks:bourg_mast", "tick 5",
                "Carol: /rank admin village peupler 6",
                "tp Bob 5100 -60 100", "place Bob 5100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 5102 -60 100", "tick 600",
                "use Alice 5100 -60 100", "tick 3", "screen", "click 390 101", "tick 3", "close", "tooltip",
                "walk Alice 5497 -60 100", "tick 5", "use Alice 5500 -60 100");
        assertTrue(out.contains("Village de Carol · 400 blocs · E"), out);
        assertTrue(out.contains("tooltip: Lettre pour "), out);
        assertTrue(out.contains("arrive : donne-lui la lettre en main propre."), out);
        double ax = 5497, az = 100;
        for (int i = 0; i < 10 && !out.contains("Lettre remise a "); i++) {
            double[] f = recipient(); // the figure walks up: aim at where the client draws it
            double dx = f[0] - ax, dz = f[2] - az, d = Math.hypot(dx, dz);
            ax = f[0] - dx / d * 1.5;
            az = f[2] - dz / d * 1.5;
            out = Session.run("tick 20", "walk Alice " + ax + " -60 " + az, "useitem Alice", "tick 2", "hud");
        }
        assertTrue(out.contains("Lettre remise a "), out);
    }
}
