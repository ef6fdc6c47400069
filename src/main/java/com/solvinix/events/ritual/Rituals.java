package com.solvinix.events.ritual;

import com.solvinix.config.CommunityConfig;
import com.solvinix.town.Bourg;
import com.solvinix.town.TownCapital;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Helpers communs aux 3 rituels hebdo (La Veillee du mercredi, Le Soir des
 * joueurs, La Foire du samedi) : labels, couleurs, icones, fuseau de Paris et
 * calcul des prochains rendez-vous.
 *
 * <p><b>Tout se calcule a Europe/Paris</b> : le jour et l'heure sont ceux que le
 * joueur lit, quel que soit le fuseau du serveur (et l'heure d'ete suit Paris, pas
 * celle de la machine).
 */
public final class Rituals {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private Rituals() {}

    /** Le fuseau de reference : on raisonne toujours en heures de Paris. */
    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    public static final String VEILLEE = "veillee";
    public static final String SOIR = "soir";
    public static final String FOIRE = "foire";

    public static boolean isRitual(String ritual) {
        return VEILLEE.equals(ritual) || SOIR.equals(ritual) || FOIRE.equals(ritual);
    }

    public static String label(String ritual) {
        // A null ritual becomes "" because a switch on a null String throws NullPointerException.
        // Null and unknown keys both get the generic label.
        return switch (ritual == null ? "" : ritual) {
            case VEILLEE -> "La Veillee du mercredi";
            case SOIR -> "Le Soir des joueurs";
            case FOIRE -> "La Foire du samedi";
            default -> "Rendez-vous";
        };
    }

    public static String shortLabel(String ritual) {
        return switch (ritual == null ? "" : ritual) {
            case VEILLEE -> "Veillee";
            case SOIR -> "Soir des joueurs";
            case FOIRE -> "Foire";
            default -> "Rendez-vous";
        };
    }

    /** Couleur de bandeau de carte (0xRRGGBB). */
    public static int color(String ritual) {
        return switch (ritual == null ? "" : ritual) {
            case VEILLEE -> 0xF0A050;  // braise
            case SOIR -> 0xC890FF;     // lavande
            case FOIRE -> 0x7FE0A0;    // vert
            default -> 0xE0A845;
        };
    }

    /** Item de la carte / 3 D du rendez-vous. {@code soirType} affine l'icone du Soir. */
    public static String icon(String ritual, String soirType) {
        return switch (ritual == null ? "" : ritual) {
            case VEILLEE -> "minecraft:campfire";
            // Never out of bounds, because indexOf never returns -1 for SOIR_TYPES. An unknown or
            // null type falls back to the last icon.
            case SOIR -> SOIR_TYPE_ICONS[indexOf(soirType, SOIR_TYPES)];
            case FOIRE -> "minecraft:emerald";
            default -> "minecraft:compass";
        };
    }

    /** Type d'annonce : le rituel lui-meme, sinon la Veillee. */
    public static String pingType(String ritual) {
        // Any unknown or null ritual is announced as a Veillee.
        return isRitual(ritual) ? ritual : VEILLEE;
    }

    /** Duree de l'evenement en minutes, selon la config du rituel. */
    public static int minutes(String ritual) {
        return switch (ritual == null ? "" : ritual) {
            case SOIR -> CommunityConfig.soirMinutes();
            case FOIRE -> CommunityConfig.foireMinutes();
            // The Veillee duration is also used for null or unknown rituals.
            default -> CommunityConfig.veilleeMinutes();
        };
    }

    // --- types & 18+ cibles -----------------------------------------------

    /** Types de Soir proposables (cles), avec leur libelle et leur icone. */
    public static final String[] SOIR_TYPES = {"taverne", "concours", "visite", "concert", "autre"};
    /**
     * Parallel to SOIR_TYPES: the same order and the same length, since both are read with the
     * same index.
     */
    public static final String[] SOIR_TYPE_LABELS = {"Taverne", "Concours", "Visite", "Concert", "Autre"};
    private static final String[] SOIR_TYPE_ICONS = {
            "minecraft:honey_bottle", "minecraft:bricks", "minecraft:filled_map",
            "minecraft:note_block", "minecraft:lantern"};

    /** Audiences cibles. */
    public static final String[] CONTENT = {"tout_public", "18_humour"};
    /**
     * Parallel to CONTENT. Index 0 is the fallback for an unknown content key.
     */
    public static final String[] CONTENT_LABELS = {"Tout public", "18+ humour"};

    /** Creneaux de Soir proposes, dans l'ordre des cases du formulaire. */
    public static final String[] SOIR_SLOT_LABELS = {"Vendredi 21h15", "Dimanche 17h00"};

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM", Locale.FRENCH);
    /**
     * With the French locale, EEEE gives the lowercase weekday name, e.g. "samedi".
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("EEEE dd/MM HH'h'mm", Locale.FRENCH);

    /** Index d'une cle dans un tableau ; inconnue : le dernier pour les types de Soir, sinon {@code 0}. */
    public static int indexOf(String key, String[] all) {
        if (key != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].equals(key)) {
                    return i;
                }
            }
        }
        // This checks identity, not contents. Only the SOIR_TYPES array itself falls back to its
        // last entry ("autre", index 4). Any other array, even an equal copy, falls back to 0. For
        // example, an unknown content key reads as "tout_public".
        return all == SOIR_TYPES ? all.length - 1 : 0; // inconnu -> "autre" pour les types
    }

    /** Index strict (valide la saisie) : {@code -1} si la cle est invalide. */
    public static int strictIndex(String key, String[] all) {
        if (key != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].equals(key)) {
                    return i;
                }
            }
        }
        // Unlike indexOf there is no fallback, so callers can reject keys that were not in the
        // form.
        return -1;
    }

    public static String soirTypeLabel(String type) {
        return SOIR_TYPE_LABELS[indexOf(type, SOIR_TYPES)];
    }

    public static String contentLabel(String content) {
        return CONTENT_LABELS[indexOf(content, CONTENT)];
    }

    // --- prochains rendez-vous --------------------------------------------

    /** La prochaine Veillee (mercredi 21h00, Paris) strictement apres {@code fromMs}. */
    public static long nextVeillee(long fromMs) {
        return next(DayOfWeek.WEDNESDAY, 21, 0, fromMs);
    }

    /** La prochaine Foire (samedi 21h15, Paris) strictement apres {@code fromMs}. */
    public static long nextFoire(long fromMs) {
        return next(DayOfWeek.SATURDAY, 21, 15, fromMs);
    }

    /**
     * Le prochain Soir d'un creneau donne (voir {@link #SOIR_SLOT_LABELS}),
     * strictement apres {@code fromMs} : 1 pour dimanche 17h00, sinon vendredi 21h15.
     */
    public static long soirSlot(int slot, long fromMs) {
        // Any value other than 1, including a negative one, gives the Friday slot.
        return slot == 1
                ? next(DayOfWeek.SUNDAY, 17, 0, fromMs)
                : next(DayOfWeek.FRIDAY, 21, 15, fromMs);
    }

    /** Prochain jour/heure (Paris) strictement apres {@code fromMs}. */
    public static long next(DayOfWeek day, int hour, int minute, long fromMs) {
        ZonedDateTime from = Instant.ofEpochMilli(fromMs).atZone(PARIS);
        // nextOrSame keeps today when it is already the right weekday. The time is then forced, so
        // the result can be earlier than from on that same day.
        ZonedDateTime t = from.with(TemporalAdjusters.nextOrSame(day))
                .withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        // An exact match also counts as missed. From Wednesday 21:00:00.000 exactly, the result is
        // the following Wednesday 21:00.
        if (!t.isAfter(from)) { // on vient de le manquer cette semaine
            t = t.plusWeeks(1);
        }
        return t.toInstant().toEpochMilli();
    }

    /** Dernier jour/heure (Paris) au plus tard a {@code atMs}. */
    public static long previous(DayOfWeek day, int hour, int minute, long atMs) {
        ZonedDateTime at = Instant.ofEpochMilli(atMs).atZone(PARIS);
        // Inclusive, unlike next: when atMs is exactly the target time, atMs itself is returned.
        ZonedDateTime t = at.with(TemporalAdjusters.previousOrSame(day))
                .withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        if (t.isAfter(at)) { // cette semaine n'a pas encore eu lieu
            t = t.minusWeeks(1);
        }
        return t.toInstant().toEpochMilli();
    }

    public static long plusWeeks(long ms, int weeks) {
        // The weeks are added in Paris local time, so the wall-clock hour is kept across a
        // daylight-saving change. Over such a week the gap is 167 or 169 hours, not 168.
        return Instant.ofEpochMilli(ms).atZone(PARIS).plusWeeks(weeks).toInstant().toEpochMilli();
    }

    /** Identifiant ISO de la semaine (ex. {@code 2026-W24}), stable entre les redemarrages. */
    public static String weekKey(long ms) {
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(PARIS);
        // The week number is not zero-padded, so week 5 gives "-W5". The week-based year can
        // differ from the calendar year: late-December days may belong to week 1 of the next year.
        return t.get(IsoFields.WEEK_BASED_YEAR) + "-W" + t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** Date affichable d'un rendez-vous (ex. {@code 10/07}). */
    public static String day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(PARIS).format(DAY);
    }

    /** Date et heure affichables d'un rendez-vous (ex. {@code samedi 11/07 22h50}). */
    public static String when(long ms) {
        return Instant.ofEpochMilli(ms).atZone(PARIS).format(WHEN);
    }

    // --- villages ----------------------------------------------------------

    /**
     * Labellise un village a partir de son NOM BRUT et de son id. Un nom
     * ({@code "Pierre"}) devient {@code "Village Pierre"} ; un nom qui commence
     * deja par "village" ({@code "Village de Pierre"}) reste tel quel.
     * Vide ou blanc, on retombe sur {@code "Village <id>"}.
     */
    public static String villageLabel(String name, int id) {
        if (name == null || name.isBlank()) {
            return "Village " + id;
        }
        String n = name.trim();
        // The prefix test ignores case after trimming. "village de Pierre" is kept exactly as
        // typed, not recapitalised.
        return n.toLowerCase(Locale.ROOT).startsWith("village") ? n : "Village " + n;
    }

    /**
     * Label d'un village depuis le bourg ({@code ""} s'il est null). Un quartier
     * de capitale est rendu par son propre label, jamais par un faux
     * {@code "Village X"}.
     */
    public static String villageLabel(Bourg b) {
        if (b == null) return "";
        if (TownCapital.isDistrict(b)) {
            return TownCapital.label(b);
        }
        return villageLabel(b.name, b.id);
    }

    // --- text --------------------------------------------------------------

    /**
     * Nettoie un champ saisi : retire les codes {@code §}, remplace les controles
     * par des espaces, compresse les blancs puis tronque a {@code max}.
     */
    public static String clean(String s, int max) {
        if (s == null) return "";
        // Each § is removed together with the one character after it, so "§aSalut" becomes
        // "Salut". A trailing § on its own is removed as well.
        String t = s.replaceAll("\u00a7.?", "")     // codes couleur colles
                .replaceAll("[\\p{Cntrl}]", " ")    // controles seuls (retour ligne...)
                .replaceAll("\\s+", " ")            // recompacte tous les blancs
                .trim();
        // The text is cut after collapsing, and trimmed again so a cut never ends on a space.
        // Length is counted in UTF-16 chars. For example, "  Bonne\n\nsoiree " with max 8 gives
        // "Bonne so".
        return t.length() > max ? t.substring(0, max).trim() : t;
    }
}
