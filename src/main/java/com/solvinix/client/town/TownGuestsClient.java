package com.solvinix.client.town;

import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;

import java.util.Random;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Les voyageurs, côté client : clé d'apparence, étiquette et répliques de rencontre.
 */
final class TownGuestsClient {

    private TownGuestsClient() {}

    /** Les métadonnées d'un voyageur, s'il en est un (id 100 et plus). Null pour un résidant. */
    static GuestInfo info(TownClient.Fig f) {
        // Ids 100 and above are guest slots: slot i belongs to figure 100 + i, as onTable also
        // assumes.
        return f.id >= 100 ? f.bourg.guest(f.id) : null;
    }

    /** Clé de skin : couleurs du bourg pour un résidant, couleurs du village d'origine pour un voyageur. */
    static long skinKey(TownClient.Fig f, boolean hood) {
        GuestInfo g = info(f);
        long uniform = TownGarrisonClient.keyBits(f);
        if (g == null) {
            boolean team = TownRivalClient.teamOf(f);
            return TownSkins.key(f.seed, f.metier, hood, false, f.bourg.bg, f.bourg.fg, 0, team, uniform);
        }
        // Troupe en route : le rôle déclaré, borné à 0..7.
        if (g.source() == 4) {
            return TownSkins.key(f.seed, f.metier, hood, true, g.homeBg(), g.homeFg(),
                    Math.max(0, Math.min(7, g.role())), true, uniform);
        }
        return TownSkins.key(f.seed, f.metier, hood, true, g.homeBg(), g.homeFg(), delegationRole(g), false, uniform);
    }

    /** Rôle d'un membre de délégation (source 3) : 2 ou 3, sinon 0. */
    static int delegationRole(GuestInfo g) {
        // Any other role of a delegation member, and every role from another source, collapses to
        // 0.
        return g == null || g.source() != 3 ? 0
                : g.role() == ROLE_HELD || g.role() == ROLE_HERALD ? g.role() : ROLE_IDLE;
    }

    private static final int ROLE_IDLE = 0, ROLE_HELD = 2, ROLE_HERALD = 3;

    /** Le porte-étendard d'une délégation. */
    static boolean standardBearer(TownClient.Fig f) {
        return delegationRole(info(f)) == ROLE_HELD;
    }

    /** Étiquette affichée : nom d'appel, métier ou grade, état de faim ; un voyageur ajoute son village d'origine. */
    static String label(TownClient.Fig f) {
        String war = BattleCast.label(f);
        if (war != null) return war;
        GuestInfo g = info(f);
        String trade = TownGarrisonClient.soldier(f) ? soldierTitle(f) : TownFigure.metierName(f.metier);
        // A negative gState adds no hunger word.
        String fed = f.gState >= 0 ? " · " + stateWord(f.gState, TownIds.female(f.seed)) : "";
        if (g == null) {
            // Building the label also refreshes f.evoTier for residents.
            f.evoTier = (byte) TownDevClient.tierOf(f.bourg.id, f.id, f.metier);
            // Soldiers keep their grade title and are not renamed by TownDevClient.
            if (!TownGarrisonClient.soldier(f)) trade = TownDevClient.title(f.bourg.id, f.id, f.metier, f.seed, trade);
            return TownNames.calledName(f.metier, f.seed) + " · " + trade + fed;
        }
        String home = home(g);
        return TownNames.calledName(f.metier, f.seed) + " · " + trade + (home.isEmpty() ? "" : " de " + home) + " · en visite";
    }

    /** Grades par valeur de gradeOf ; vide = pas de grade, on garde le nom du métier. */
    private static final String[] GRADES = {"", "recrue", "soldat", "veteran", "sergent", "capitaine", "sergent", "capitaine"};
    static String soldierTitle(TownClient.Fig f) {
        String grade = GRADES[BourgGarrisonPacket.gradeOf(f.gSkin)];
        if (grade.isEmpty()) return TownFigure.metierName(f.metier);
        int m = TownIds.metier(f.metier);
        // Only metiers 18 and 32 get a suffix after the grade.
        return m == 18 ? grade + " archer" : m == 32 ? grade + " maitre d'armes" : grade;
    }

    /** L'état de faim en mots simples, accordé au féminin si besoin. */
    static String stateWord(int state, boolean female) {
        String e = female ? "e" : "";
        // State 1, and any other unlisted state, reads "rassasie".
        return switch (state) {
            case 0 -> "bien nourri" + e;
            case 2 -> "affame" + e;
            case 3 -> "en permission";
            default -> "rassasie" + e;
        };
    }

    static String home(GuestInfo g) {
        // A null name gives "". A name of only spaces also ends up empty, and callers then use a
        // fallback word.
        return g.homeName() == null ? "" : g.homeName().trim();
    }

    // ─── Les répliques de rencontre ───

    private static final String[][] FROM_KNOWN = {
            {"Je viens de ", ", a ", " ", "..."},
            {"On arrive de ", ". C'est a ", " ", ", une bonne trotte !"},
            {"Chez moi, a ", ", a ", " ", " : passe nous voir un jour !"},
            {"La route depuis ", " ? ", " ", ", et pas une auberge !"},
    };
    private static final String[] TRAVELLER = {
            "Je viens de {home}. Belle route, mais longue !",
            "A {home}, on m'avait dit grand bien de {bourg}.",
            "Je ne fais que passer... {home} m'attend.",
            "{bourg} est plus anime que {home}, je l'avoue.",
            "On salue bien {bourg} de la part de {home} !"};
    private static final String[] CARAVAN = {
            "Des marchandises de {home}, tout droit sorties des ballots !",
            "Les meilleurs prix entre {home} et {bourg}, foi de marchand !",
            "On repart pour {home} avant la nuit.",
            "Tout ce que {home} fabrique de mieux, a votre etal !"};
    private static final String[] TWIN = {
            "On vient de {home}, juste a cote ! Bonjour les voisins !",
            "Entre {home} et {bourg}, il n'y a qu'un pas.",
            "A {home}, on dit que la taverne de {bourg} est la meilleure.",
            "Je repasse chez moi a {home} tout a l'heure.",
            "Vive le jumelage de {home} et {bourg} !"};
    private static final String[] MULETEER = {
            "Doucement, la mule... Elle n'aime pas les paves.",
            "Elle porte la moitie de {home} sur son dos, la brave bete.",
            "Ne passez pas derriere elle, elle rue !"};

    private static final Random RNG = new Random();

    /**
     * Réplique tirée au hasard. Une fois sur deux, si le joueur est connu, le voyageur indique la distance et la
     * direction de son village depuis le joueur, et livre ce lieu comme rumeur (rumour[0]).
     */
    static boolean pick(TownClient.Fig f, Player p, String[] out, UUID[] rumour) {
        GuestInfo g = info(f);
        if (g == null) return false;
        String home = home(g);
        String town = f.bourg.name != null && !f.bourg.name.isEmpty() ? f.bourg.name : "votre village";
        // rumour[0] is cleared first, so it stays null unless the distance line is chosen.
        rumour[0] = null;
        if (p != null && RNG.nextInt(2) == 0) {
            // The +0.5 aims at the centre of the home block. For example, dx = 30 and dz = 40 give
            // 50 blocks.
            double dx = g.homeX() + 0.5 - p.getX();
            double dz = g.homeZ() + 0.5 - p.getZ();
            String[] t = FROM_KNOWN[RNG.nextInt(FROM_KNOWN.length)];
            out[0] = t[0] + (home.isEmpty() ? "loin d'ici" : home) + t[1]
                    + TownPhrases.blocks((int) Math.round(Math.sqrt(dx * dx + dz * dz))) + t[2]
                    + TownPhrases.direction(dx, dz) + t[3];
            rumour[0] = g.placeId();
            return true;
        }
        // Avec une mule, une fois sur deux, c'est elle qui fait parler.
        String[] pool = (g.flags() & 1) != 0 && RNG.nextInt(2) == 0 ? MULETEER
                : g.source() == 2 ? CARAVAN
                : g.source() == 0 ? TWIN : TRAVELLER;
        String s = pool[RNG.nextInt(pool.length)];
        out[0] = s.replace("{home}", home.isEmpty() ? "chez nous" : home).replace("{bourg}", town);
        return true;
    }

    /** Nouvelle table des voyageurs : retire ceux qui sont partis, force le recalcul de l'apparence des changés. */
    static void onTable(TownClient.Bourg b, GuestInfo[] before) {
        // before must be at least as long as b.guests. Slots empty in both tables are skipped.
        for (int i = 0; i < b.guests.length; i++) {
            GuestInfo was = before[i], now = b.guests[i];
            if (was == null && now == null) continue;
            TownClient.Fig f = b.find(100 + i);
            if (f == null) continue;
            if (now == null) f.removed = true;
            else if (!now.equals(was)) { f.skinKey = Long.MIN_VALUE; f.garrisonRev = Integer.MIN_VALUE; }
        }
    }
}
