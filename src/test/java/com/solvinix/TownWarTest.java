/*
 * Plays wars between two player villages in a world that is aged by editing its saved JSON files
 * between server runs. Each test founds two villages in FTB claims and makes them rivals. It then
 * stops the server and, through edit(), rewrites bourgs.json, the player stats, the player files
 * and the rivalries so the villages meet the war requirements. After a restart the war is driven
 * through register clicks (click, warPage) or client packets sent with Session.fromClientOf.
 * earlier() shifts recent timestamps back to move time forward while the server is down, slot()
 * computes the battle slot a defender would be offered, and lastDeclaration() reads the saved
 * declaration back.
 */
package com.solvinix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solvinix.network.town.BourgRivalActionPacket;
import com.solvinix.network.town.BourgWarActionPacket;
import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.WarSlots;
import host.Session;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The war between two player villages, on a world whose saved files are those of a week of play. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the second test reads its ids, the first expects villages #1 and #2
class TownWarTest {
    static { System.setProperty("host.mods", "ftbchunks,ftbteams"); }

    /**
     * One day in milliseconds; the saved times are epoch milliseconds, so 8 * DAY puts a creation
     * time eight days earlier.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Alice and Bob (two households) found villages in their claims and become rivals; the saved files then get what a
     * week takes (villages 8 days old grown to the Village tier, 10 h played, Estime, fervour 3, vote keys). Staff raise
     * both banners; Alice declares on her war page with 64 diamonds at stake; Bob's client accepts and picks slots;
     * staff play battle 1; days pass to battle 2, which opens its sign-up and round-1 orders; staff cancel the war.
     */
    @Test
    void aWarBetweenWeekOldVillagesIsDeclaredAcceptedFoughtAndCancelled() throws Exception {
        // Bob is given a separate address and then rejoins, so the two players count as two
        // households.
        String out = Session.run("join Alice", "join Bob", "ip Bob 203.0.113.1", "leave Bob", "join Bob",
                "tp Alice 100 64 100", "claim Alice", "tp Bob 400 64 100", "claim Bob",
                "place Alice 100 64 100 ranks:bourg_mast", "place Bob 400 64 100 ranks:bourg_mast", "tick 5");
        // Bob proposes the rivalry by packet, with village 2 first and village 1 as the target;
        // Alice answers it on her register's rivalry page.
        Session.fromClientOf("Bob", new BourgRivalActionPacket(2, BourgRivalActionPacket.PROPOSE, null, 1, 0, (byte) 0));
        // Alice stands five blocks from her mast, uses the mast to open the register, and clicks
        // the heart tab.
        out = click(Session.run("tick 2", "tp Alice 100 64 105", "use Alice 100 64 100", "tick 3", "screen"), "♥");
        // the client sends at most one rivalry action in 500 ms (wall clock), the page's request among them: a user's pause
        Session.pause(600);
        out = click(out, "✦ Rivaux");
        Session.pause(600);
        // Scrolls the page to bring the Oui button of the proposal into view; after the click, one
        // rivalry out of three must show.
        out = click(Session.run("scroll 240 200 -20", "screen"), "Oui");
        assertTrue(out.contains(": Tes rivalites (1/3)"), out);
        Session.run("close");
        // The server is stopped before the edits, so the next start loads the edited files.
        Session.stop();
        Path world = Session.gameDir().resolve("world");
        edit(world.resolve("ranks/bourgs.json"), o -> o.getAsJsonArray("bourgs").forEach(b -> {
            // Every village gets a createdAt eight days earlier and devTier 2, the Village tier
            // named in the test's description.
            b.getAsJsonObject().addProperty("createdAt", b.getAsJsonObject().get("createdAt").getAsLong() - 8 * DAY);
            b.getAsJsonObject().addProperty("devTier", 2);
        }));
        for (String name : new String[] {"Alice", "Bob"}) {
            // An offline-mode UUID is the name-based UUID of "OfflinePlayer:" plus the name, so
            // each player's stats and player file can be found from the name alone.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // 10 * 72_000 + 1 ticks is just over 10 hours at 20 ticks a second (72_000 ticks an
            // hour).
            edit(world.resolve("stats/" + id + ".json"), o -> o.getAsJsonObject("stats").getAsJsonObject("minecraft:custom")
                    .addProperty("minecraft:play_time", 10 * 72_000 + 1));
            edit(world.resolve("ranks/players/" + id + ".json"), o -> { o.addProperty("validatorReputation", 260); o.addProperty("voteKeys", 3); });
        }
        // Only the first rivalry gets 18 points; this world has just the one made above.
        edit(world.resolve("ranks/bourg_rivalites.json"), o -> o.getAsJsonArray("rivalries").get(0).getAsJsonObject().addProperty("pts", 18));

        // Both banners are raised from the console; Alice gets 128 diamonds in two stacks and Bob
        // gets 64.
        Session.run("join Alice", "join Bob", "/rank admin guerre banniere 1", "/rank admin guerre banniere 2", "give Alice diamond 64",
                "give Alice diamond 64", "give Bob diamond 64", "tp Alice 100 64 105", "tick 20");
        // warPage retries until the levy heading shows, because the client throttles the page
        // request.
        out = warPage("⚔ LEVEE");
        assertTrue(out.contains("✔ Village de 7 jours"), out);
        // Scrolling brings Declarer into view; the clicks that follow choose Bob's village, enter
        // the motto, open the war chest, add one stack of diamonds and send the declaration.
        out = click(Session.run("scroll 240 200 -40", "tick 2", "screen"), "Declarer...");
        out = click(click(out, "Village de Bob (Bob)"), "Suivant ▶");
        out = click(Session.run("click 40 42", "type Pour le Fanion", "tick 1", "screen"), "Coffre de guerre");
        out = click(click(click(click(out, "+ Ajouter une ligne"), "+1 pile"), "Suivant ▶"), "Envoyer la declaration");
        out += Session.run("tick 20", "hud", "close");
        assertTrue(out.contains("Village de Bob a 48 h pour repondre."), out);

        // Bob's client accepts the stake (his 64 diamonds go in the chest) and picks the first slot his slot screen offers
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // The action byte is sent exactly as shown, with Alice's id and village 1. Afterwards the
        // listing must show a chest of 128 diamonds, 64 from each side.
        Session.fromClientOf("Bob", new BourgWarActionPacket(2, (byte) 25, alice, 1, 0L, (byte) 0, 0, ""));
        out = Session.run("/rank admin guerre liste", "tick 20");
        // The war id is taken from the console listing rather than assumed.
        Matcher war = Pattern.compile("\\[console\\] #(\\d+) Village de Alice contre Village de Bob 0-0, fin dans 14 jours · 128 diamants").matcher(out);
        assertTrue(war.find(), out);
        int id = Integer.parseInt(war.group(1));
        // The two slot actions differ only in their byte argument: 0 before battle 1 is played and
        // 1 after it. Each sends the first slot that slot() computes at the moment it runs.
        Session.fromClientOf("Bob", new BourgWarActionPacket(2, (byte) 15, alice, id, slot(), (byte) 0, 0, ""));
        out = Session.run("tick 20", "/rank admin guerre jouer " + id, "tick 20");
        Session.fromClientOf("Bob", new BourgWarActionPacket(2, (byte) 15, alice, id, slot(), (byte) 1, 0, ""));
        out += warPage("CAMPAGNE CONTRE");
        out += Session.run("scroll 240 200 -10", "tick 2", "screen", "close");
        assertTrue(out.contains("[console] Bataille jouee (au temps) : "), out);
        // The chest's label must be drawn once, not repeated in front of its own value.
        assertTrue(out.contains(": Coffre de guerre : 128 diamants"), out); // the chest's label once
        assertFalse(out.contains("Coffre de guerre : Coffre de guerre"), out);
        Session.stop();

        // the days pass, server down, until a minute after battle 2's slot
        JsonObject store = JsonParser.parseString(Files.readString(world.resolve("ranks/bourg_diplomatie.json"))).getAsJsonObject();
        // Reads battle 2's time. The shift is at − now + 60 s: with at = now + 3 days, times move
        // back 3 days and 1 minute, which leaves battle 2 one minute in the past.
        long days = store.getAsJsonArray("wars").get(0).getAsJsonObject().getAsJsonArray("battles").get(1).getAsJsonObject()
                .get("at").getAsLong() - System.currentTimeMillis() + 60_000;
        // Both files are shifted by the same amount, so the village ages stay in step with the
        // war's times.
        for (String f : new String[] {"ranks/bourg_diplomatie.json", "ranks/bourgs.json"}) edit(world.resolve(f), o -> earlier(o, days));
        out = Session.run("join Alice", "join Bob", "tp Alice 400 64 110", "tp Bob 400 64 95");
        // Polls at most 100 times, 20 ticks each, for the message that battle 2 is starting.
        for (int i = 0; i < 100 && !out.contains("commence a Village de Bob"); i++) out += Session.run("tick 20", "hud");
        // Alice signs up for battle 1 of her own list, the sign-up the later assertion checks.
        out += Session.run("Alice: /ranksbourg bataille rejoindre 1", "tick 2", "hud");
        // the gathering lasts a minute (wall clock) before round 1's orders
        for (int i = 0; i < 120 && !out.contains("45 s pour donner l'ordre"); i++, Thread.sleep(1000)) out += Session.run("tick 20", "hud");
        // Opens the orders screen and clicks Charge; the staff then cancel the war, which must
        // return each side's chest.
        out += click(Session.run("Alice: /ranksbourg bataille ordres", "tick 2", "screen"), "Charge");
        out += Session.run("tick 2", "hud", "/rank admin guerre annuler " + id, "tick 20", "hud");
        assertTrue(out.contains("Bataille dans 1 min"), out);
        assertTrue(out.contains("Porte-etendard inscrit"), out);
        assertTrue(out.contains("Manche 1 : L'avant-garde"), out);
        assertTrue(out.contains("Ordre donne : Charge"), out);
        assertTrue(out.contains("[console] Guerre #" + id + " annulee, coffre rendu a chacun."), out);
    }

    /** Carol declares on Dave (villages readied as above); Dave offers a truce, which Carol, the attacker, refuses. */
    @Test
    void theAttackerRefusesTheTruceTheDefenderOffers() throws Exception {
        // Separate addresses and a rejoin make Carol and Dave count as two households.
        String out = Session.run("join Carol", "join Dave", "ip Carol 198.51.100.1", "ip Dave 198.51.100.2", "leave Carol", "leave Dave",
                "join Carol", "join Dave", "tp Carol 1000 64 100", "claim Carol", "tp Dave 1300 64 100", "claim Dave",
                "place Carol 1000 64 100 ranks:bourg_mast", "place Dave 1300 64 100 ranks:bourg_mast", "tick 5", "/rank admin village liste");
        // Village ids are read from the listing because the first test has already founded
        // villages in this world.
        Matcher mc = Pattern.compile("#(\\d+) Village de Carol ").matcher(out), md = Pattern.compile("#(\\d+) Village de Dave ").matcher(out);
        assertTrue(mc.find() && md.find(), out);
        int c = Integer.parseInt(mc.group(1)), d = Integer.parseInt(md.group(1));
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        UUID dave = UUID.nameUUIDFromBytes("OfflinePlayer:Dave".getBytes(StandardCharsets.UTF_8));
        // Dave proposes a rivalry and Carol accepts it naming Dave, both by packet rather than
        // through the screens.
        Session.fromClientOf("Dave", new BourgRivalActionPacket(d, BourgRivalActionPacket.PROPOSE, null, c, 0, (byte) 0));
        Session.run("tick 20");
        Session.fromClientOf("Carol", new BourgRivalActionPacket(c, BourgRivalActionPacket.ACCEPT_RIVALRY, dave, 0, 0, (byte) 0));
        Session.run("tick 20");
        Session.stop();
        Path world = Session.gameDir().resolve("world");
        edit(world.resolve("ranks/bourgs.json"), o -> o.getAsJsonArray("bourgs").forEach(b -> {
            b.getAsJsonObject().addProperty("createdAt", b.getAsJsonObject().get("createdAt").getAsLong() - 8 * DAY);
            b.getAsJsonObject().addProperty("devTier", 2);
        }));
        for (UUID u : new UUID[] {carol, dave}) {
            edit(world.resolve("stats/" + u + ".json"), o -> o.getAsJsonObject("stats").getAsJsonObject("minecraft:custom")
                    .addProperty("minecraft:play_time", 10 * 72_000 + 1));
            edit(world.resolve("ranks/players/" + u + ".json"), o -> { o.addProperty("validatorReputation", 260); o.addProperty("voteKeys", 3); });
        }
        // Every rivalry gets 18 points here, since the file may also hold the rivalry from the
        // first test.
        edit(world.resolve("ranks/bourg_rivalites.json"), o -> o.getAsJsonArray("rivalries").forEach(r -> r.getAsJsonObject().addProperty("pts", 18)));

        Session.run("join Carol", "join Dave", "/rank admin guerre banniere " + c, "/rank admin guerre banniere " + d,
                "give Carol diamond 64", "tick 20");
        // Carol's village declares on Dave's through the DECLARE packet, with the motto as its
        // text.
        Session.fromClientOf("Carol", new BourgWarActionPacket(c, BourgWarActionPacket.DECLARE, dave, d, 0L, (byte) 0, 0, "Pour le Fanion"));
        Session.run("tick 20");
        Session.stop();
        // The server is stopped first so the declaration is read from the saved file; this takes
        // the newest entry's id.
        int ref = lastDeclaration(world).get("id").getAsInt();
        Session.run("join Carol", "join Dave", "tick 20");
        Session.fromClientOf("Dave", new BourgWarActionPacket(d, BourgWarActionPacket.PROPOSE_TRUCE, carol, ref, 0L, (byte) 0, 0, ""));
        Session.run("tick 20");
        Session.fromClientOf("Carol", new BourgWarActionPacket(c, BourgWarActionPacket.REFUSE_TRUCE, dave, ref, 0L, (byte) 0, 0, ""));
        Session.stop();
        // the truce was offered, then refused: the declaration waits on Dave's answer again
        JsonObject decl = lastDeclaration(world);
        // After the refusal, truceDays keeps the offered days while state is back at 0, the state
        // that waits on the defender.
        assertTrue(decl.get("attackerBourg").getAsInt() == c && decl.get("truceDays").getAsInt() > 0 && decl.get("state").getAsInt() == 0, decl.toString());
    }

    /** Alice's register on its war page; the client asks for the page at most once in 3 s (wall clock): reopened until WANT shows. */
    private static String warPage(String want) throws InterruptedException {
        String out = "";
        // Up to 20 tries one second apart, about 20 s of wall time; each try closes the screen,
        // uses the mast and clicks the heart tab and then the war tab.
        for (int i = 0; i < 20 && !out.contains(want); i++, Thread.sleep(1000))
            out = click(click(Session.run("close", "use Alice 100 64 100", "tick 3", "screen"), "♥"), "⚔ Guerres");
        return out;
    }

    /** Clicks where the open screen last drew TEXT; returns the screen drawn after. */
    private static String click(String out, String text) {
        return Session.run(Session.clickOn(out, text), "tick 3", "screen");
    }

    /** The first slot a defender's slot screen offers from now on, in the default rules (Fri-Sun 13-21 h, Paris, 48 h ahead). */
    private static long slot() {
        long[] at = new long[1];
        // WarSlots.next writes the one slot it is asked for into at[0], counted from the current
        // wall time.
        WarSlots.next(BourgWarPacket.SlotRules.DEFAULT.rules(), System.currentTimeMillis(), 0L, at, 1);
        return at[0];
    }

    /** Moves every time in a saved file (epoch milliseconds within a year of now) SHIFT earlier. */
    static void earlier(JsonElement e, long shift) {
        // Arrays recurse into each element; after that, only objects have fields whose values can
        // be shifted.
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> earlier(x, shift));
        if (!e.isJsonObject()) return;
        for (var f : e.getAsJsonObject().entrySet()) {
            JsonElement v = f.getValue();
            // A number counts as a time only if it lies within 365 days of now. devTier 2 or pts
            // 18 are left alone, while a createdAt from last week moves; any value that is not a
            // number is searched in turn.
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && Math.abs(v.getAsLong() - System.currentTimeMillis()) < 365 * DAY)
                f.setValue(new JsonPrimitive(v.getAsLong() - shift));
            else earlier(v, shift);
        }
    }

    private static JsonObject lastDeclaration(Path world) throws Exception {
        var all = JsonParser.parseString(Files.readString(world.resolve("ranks/bourg_diplomatie.json"))).getAsJsonObject().getAsJsonArray("declarations");
        // Takes the last entry of declarations; an empty array makes get throw.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    static void edit(Path file, Consumer<JsonObject> change) throws Exception {
        JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        change.accept(o);
        // Writes the whole file back as compact JSON.
        Files.writeString(file, o.toString());
    }
}
