/*
 * Holds the newcomer-onboarding settings as static fields for other code to read, filled from a
 * JSON file in the loader's config directory. load() reads the file, clamps each number into its
 * range, defaults any absent key, and rewrites the whole file when a key is missing. It then
 * records the file's modification time. reloadIfChanged() compares the current modification time
 * with that record and calls load() only when they differ, so it is cheap to poll.
 */
package com.solvinix.onboarding;

import com.google.gson.JsonObject;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Réglages de l'accueil des nouveaux — rechargeables à chaud.
 */
public final class OnboardingConfig {

    public static final String FILE_NAME = "ranks-accueil.json";

    private OnboardingConfig() {}

    public static Path file() { return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME); }

    /** Id du rôle Discord à pinger quand un nouveau arrive et que personne d'actif n'est en ligne. */
    public static String discordWelcomeRoleId = "";

    // Lettre aux nouveaux (prérequis d'écriture)
    public static int letterMinPhase = 4;
    public static int letterMinReputation = 250;
    public static int letterActiveDays = 7;

    // Filet du naufrage
    public static boolean castawayNetEnabled = true;
    public static int castawayNetMinutes = 180;

    // Verrou d'écrans du HUD
    public static boolean hudLockEnabled = true;
    public static int hudLockMinutes = 180;

    /** Rayon de la boussole du nouveau (0 à 4000). */
    public static int newcomerCompassRadius = 800;

    /** Case « Qui es-tu ? » dans Premiers pas (fiche de personnage avec un métier de cœur). */
    public static boolean whoEnabled = true;

    /**
     * Modification time seen at the last load. Long.MIN_VALUE means nothing has been loaded yet,
     * so the first reloadIfChanged() on an existing file loads it.
     */
    private static long loadedMtime = Long.MIN_VALUE;

    public static boolean reloadIfChanged() {
        try {
            // A missing or unreadable file makes this return false without loading, and the
            // current values stay in place.
            long m = Files.getLastModifiedTime(file()).toMillis();
            if (m == loadedMtime) return false;
        } catch (Exception e) { return false; }
        load();
        Ranks.LOGGER.info("[onboarding] {} reloaded", FILE_NAME);
        return true;
    }

    public static void load() {
        Path f = file();
        JsonObject o = OnboardingIo.read(f);
        // Every non-digit character is removed, so " id: 42 " becomes "42", and a value with no
        // digits becomes empty.
        discordWelcomeRoleId = OnboardingIo.str(o, "discordWelcomeRoleId", "").trim().replaceAll("[^0-9]", "");
        // These numbers have lower bounds only: a phase of 0 or less becomes 1, negative
        // reputation becomes 0, and a day count below 1 becomes 1.
        letterMinPhase = Math.max(1, OnboardingIo.num(o, "letterMinPhase", 4));
        letterMinReputation = Math.max(0, OnboardingIo.num(o, "letterMinReputation", 250));
        letterActiveDays = Math.max(1, OnboardingIo.num(o, "letterActiveDays", 7));
        // An absent flag counts as true, and only a present key is passed to OnboardingIo.bool.
        castawayNetEnabled = !o.has("castawayNetEnabled") || OnboardingIo.bool(o, "castawayNetEnabled");
        castawayNetMinutes = Math.max(0, OnboardingIo.num(o, "castawayNetMinutes", 180));
        hudLockEnabled = !o.has("hudLockEnabled") || OnboardingIo.bool(o, "hudLockEnabled");
        hudLockMinutes = Math.max(0, OnboardingIo.num(o, "hudLockMinutes", 180));
        // The radius is clamped to 0..4000, so 5000 becomes 4000 and -3 becomes 0.
        newcomerCompassRadius = Math.max(0, Math.min(4000, OnboardingIo.num(o, "newcomerCompassRadius", 800)));
        whoEnabled = !o.has("whoEnabled") || OnboardingIo.bool(o, "whoEnabled");

        // S'il manque une clé, on réécrit le fichier entier avec les valeurs retenues.
        boolean complete = o.has("discordWelcomeRoleId") && o.has("letterMinPhase")
                && o.has("letterMinReputation") && o.has("letterActiveDays")
                && o.has("castawayNetEnabled") && o.has("castawayNetMinutes")
                && o.has("hudLockEnabled") && o.has("hudLockMinutes")
                && o.has("newcomerCompassRadius") && o.has("whoEnabled");
        // The rewrite goes through toJson(), so it writes the clamped values. When every key is
        // present the file is left untouched, even if some values were clamped in memory.
        if (!complete) {
            // A failure here is ignored, and the write below is still attempted.
            try { Files.createDirectories(f.getParent()); } catch (Exception ignored) {}
            OnboardingIo.write(f, toJson());
            Ranks.LOGGER.info("[onboarding] wrote {} (missing keys filled with defaults)", FILE_NAME);
        }
        // The time is read after any rewrite, so the file this method just wrote does not look
        // changed to the next reloadIfChanged(). If the read fails, the marker resets to
        // Long.MIN_VALUE.
        try { loadedMtime = Files.getLastModifiedTime(f).toMillis(); }
        catch (Exception e) { loadedMtime = Long.MIN_VALUE; }
    }

    /**
     * Key names here must match those checked in load(); otherwise every load would find a key
     * missing and rewrite the file.
     */
    private static JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_doc", "Accueil des nouveaux (Ranks). discordWelcomeRoleId : id du role Discord "
                + "ping quand un nouveau arrive et que personne d'actif n'est en ligne (vide = pas de ping). "
                + "Lettres : phase et reputation minimales des auteurs. Filet du naufrage : 1re mort sous "
                + "castawayNetMinutes de jeu actif = inventaire garde. hudLock : Apparence et Boutique "
                + "verrouillees avant hudLockMinutes de jeu ou le grade Rescape (VIP exemptes). "
                + "whoEnabled : case Premiers pas « Qui es-tu ? » (fiche de personnage avec un metier de coeur).");
        o.addProperty("discordWelcomeRoleId", discordWelcomeRoleId);
        o.addProperty("letterMinPhase", letterMinPhase);
        o.addProperty("letterMinReputation", letterMinReputation);
        o.addProperty("letterActiveDays", letterActiveDays);
        o.addProperty("castawayNetEnabled", castawayNetEnabled);
        o.addProperty("castawayNetMinutes", castawayNetMinutes);
        o.addProperty("hudLockEnabled", hudLockEnabled);
        o.addProperty("hudLockMinutes", hudLockMinutes);
        o.addProperty("newcomerCompassRadius", newcomerCompassRadius);
        o.addProperty("whoEnabled", whoEnabled);
        return o;
    }
}
