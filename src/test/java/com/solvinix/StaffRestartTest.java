package com.solvinix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Staff and moderation across a restart: sanctions and the audit, vanish, help calls. */
class StaffRestartTest {

    /** Cyd, a player, is the local client's player; Alice is the staff. */
    @BeforeAll
    static void online() {
        Session.run("join Cyd", "join Alice op");
    }

    @Test
    void aTempbanTheRecordAndTheAuditOutlastARestart() {
        Session.run("join Cyd", "join Alice op", "join Ivo", "Alice: /warn Ivo spam", "Alice: /tempban Ivo 1h triche");
        Session.stop();
        String out = Session.run("join Cyd", "join Alice op", "join Ivo", "Alice: /history Ivo", "Alice: /staff audit");
        assertTrue(out.contains("[Ivo] [disconnected] You are banned from this server.\nReason: triche"), out);
        assertTrue(out.contains("[Alice] #2 Ban temporaire pour 1h [ACTIF] "), out);
        assertTrue(out.contains("Alice tempban Ivo — pour 1h triche (civisme "), out);
        assertTrue(out.contains("Alice warn Ivo — spam (civisme -15) [cmd]"), out);
    }

    @Test
    void aVanishedStaffIsStillVanishedAfterARestart() {
        Session.run("join Vera op", "/rank admin staff set Vera moderateur", "/vanish Vera on");
        Session.stop();
        String out = Session.run("join Cyd", "join Vera op");
        assertTrue(out.contains("[Vera] [Vanish] Tu es connecte en vanish (invisible)."), out);
        assertFalse(sees(out, "Cyd", "Vera a rejoint le serveur"), out);
        out = Session.run("Vera: /vanish off");
        assertTrue(sees(out, "Cyd", "Vera a rejoint le serveur"), out);
    }

    /** Cyd calls the staff from his Ranks screen; his call is still waiting for the staff after a restart. */
    @Test
    void aHelpCallFromTheRankScreenWaitsOverARestart() {
        String screen = Session.run("join Cyd", "join Alice op", "Cyd: /rank", "screen");
        if (screen.contains("Plus tard")) screen = Session.run(Session.clickOn(screen, "Plus tard"), "screen");
        screen = Session.run(Session.clickOn(screen, "🔔 Aide staff"), "tick 3", "screen");
        String out = Session.run(Session.clickOn(screen, "0 / 120"), "type perdu dans le nether",
                Session.clickOn(screen, "Envoyer"), "tick 3", "close");
        assertTrue(out.contains("[Alice] [Aide] Cyd demande de l'aide : « perdu dans le nether »"), out);
        Session.stop();
        out = Session.run("join Cyd", "join Alice op", "Alice: /staff aide liste", "Alice: /staff aide accepter Cyd",
                "Alice: /staff aide terminer sorti du nether");
        assertTrue(out.contains("[Cyd] [Aide] Ta demande d'aide est toujours en attente : « perdu dans le nether »."), out);
        assertTrue(out.contains("[Alice]  • Cyd (") && out.contains("« perdu dans le nether » [Accepter]"), out);
        assertTrue(out.contains("[Cyd] [Aide] Alice a termine ta demande : sorti du nether"), out);
    }

    /** The admin turns the weekly cap on monster kills off (0) in the config, which a reload writes back whole. */
    @Test
    void aWeeklyCapTurnedOffStaysOffAfterTheConfigIsRewritten() throws Exception {
        Path cfg = Session.gameDir().resolve("world/ranks/config.json");
        JsonObject obj = JsonParser.parseString(Files.readString(cfg)).getAsJsonObject();
        obj.getAsJsonObject("activityWeeklyCaps").addProperty("MOB_KILLS", 0);
        obj.remove("pocketLinkSync"); // a key the file lacks has it rewritten
        Files.writeString(cfg, obj.toString());
        Session.run("Alice: /rank admin reload");
        Session.stop();
        String out = Session.run("join Cyd", "join Alice op", "Alice: /rank admin activite Cyd");
        assertTrue(out.contains("  Monstres tues : 0 compte / 0 brut (sans plafond)"), out);
    }

    /** Whether a line that player saw contains the text. */
    private static boolean sees(String out, String who, String text) {
        return out.lines().anyMatch(l -> l.startsWith("[" + who + "] ") && l.contains(text));
    }
}
