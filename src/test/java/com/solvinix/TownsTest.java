package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns: founding a village with its mast, its register, settings and description, and dismantling it. */
class TownsTest {

    /** Alice (op, the local client) founds a staff village at x, z; Bob is a remote player without rights. */
    private static String found(int x, int z, String... then) {
        String[] lines = new String[5 + then.length];
        lines[0] = "join Alice op";
        lines[1] = "join Bob";
        lines[2] = "tp Alice " + x + " 64 " + z;
        lines[3] = "place Alice " + x + " 64 " + z + " ranks:bourg_mast";
        lines[4] = "tick 5";
        System.arraycopy(then, 0, lines, 5, then.length);
        return Session.run(lines);
    }

    @Test
    void aPlacedMastFoundsAVillageWhoseMastOpensTheRegister() {
        String out = found(100, 100, "hud", "Alice: /rank admin village liste", "use Alice 100 64 100", "screen", "close");
        assertTrue(out.contains("Village fonde : Village de Alice"), out);
        assertTrue(out.contains("Village de Alice - minecraft:overworld 100 64 100 - r32"), out);
        assertTrue(out.contains("Screen opened: com.solvinix.client.town.BourgRegisterScreen \"Registre du village\""), out);
        assertTrue(out.contains("Campement · village de Staff"), out);
    }

    @Test
    void onlyTheOwnerDismantlesTheMastThroughItsConfirmButton() {
        String out = found(1100, 100,
                "break Alice 1100 64 100",
                "sneak Bob", "use Bob 1100 64 100", "sneak Bob off",
                "sneak Alice", "use Alice 1100 64 100", "sneak Alice off",
                "Alice: /rank bourgmat 5",
                "button Alice [Confirmer]",
                "Alice: /rank admin village liste");
        assertTrue(out.contains("The block at 1100, 64, 100 stays"), out);
        assertTrue(out.contains("[Bob] [Village] Ce mat appartient au village « Village de Alice »."), out);
        assertTrue(out.contains("Demonter le mat de « Village de Alice » ? Le village sera retire"), out);
        assertTrue(out.contains("Aucune demande de demontage en attente."), out);
        assertFalse(out.contains("1100 64 100 - r32"), out);
    }

    @Test
    void theSettingsTabSavesTheRadiusAndTogglesTheWorkMode() {
        String out = found(2100, 100, "use Alice 2100 64 100",
                "click 184 38", "click 100 72", "click 130 243", "click 370 243", "tick 15", "close",
                "Alice: /rank admin village info");
        assertTrue(out.contains("Mode chantier : les habitants restent chez eux pendant 30 min."), out);
        assertTrue(out.contains("a 2100 64 100, rayon 36"), out);
    }

    @Test
    void theDescriptionIsSavedAndShownInTheRegister() {
        String out = found(3100, 100, "Alice: /village description", "tick 2",
                "click 100 60", "type Un village de pecheurs.", "click 60 127", "click 350 175", "tick 5",
                "use Alice 3100 64 100", "screen", "close");
        assertTrue(out.contains("Description du village enregistree."), out);
        assertTrue(out.contains(": Un village de pecheurs."), out);
        assertTrue(out.contains(": Accueille les nouveaux"), out);
    }

    @Test
    void aPlayerWithoutClaimOrRightsIsRefused() {
        String out = Session.run("join Alice op", "join Bob", "tp Bob 4100 64 100",
                "place Bob 4100 64 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village liste", "Bob: /village renommer Foo");
        assertTrue(out.contains("[Bob] [Village] Les villages se posent dans un claim FTB Chunks"), out);
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out);
        assertTrue(out.contains("Tu n'as pas de village a renommer."), out);
    }
}
