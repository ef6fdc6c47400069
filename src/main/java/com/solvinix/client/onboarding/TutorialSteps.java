package com.solvinix.client.onboarding;

import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.gesture.GestureKeys;

/**
 * Les étapes du guide, leurs textes et la liaison vers les onglets du vrai
 * écran. Séparé de la machine pour que relire le contenu ne demande pas de
 * lire le mécanisme.
 */
final class TutorialSteps {
    /**
     * Constants only. The step constants index every per-step array here, and each such array
     * holds COUNT (11) entries. GOTO uses the literals 1 and 4, which must stay equal to G_LOOK
     * and G_AGENDA. G_SHOP follows the length of Hud.TABS.
     */
    private TutorialSteps() {}

    /** Index des étapes. */
    static final int GRADE = 0, AXES = 1, OBJS = 2, CARD = 3, LOOK = 4,
            CRATES = 5, GESTURES = 6, SHOP = 7, SOCIAL = 8, EVENTS = 9, END = 10,
            COUNT = 11;
    /** Index des onglets dans Hud.TABS. */
    static final int G_PROG = 0, G_LOOK = 1, G_COMM = 2, G_PLACES = 3, G_AGENDA = 4;

    /** Onglet Boutique : le dernier de Hud.TABS. */
    static final int G_SHOP = Hud.TABS.length - 1;
    /** Étape → index de l'onglet dans Hud.TABS, ou -1 sans onglet à montrer. */
    static final int[] GOTO = {-1, -1, -1, -1, 1, -1, -1, G_SHOP, -1, 4, -1};

    /** Titre de la carte, par étape. */
    static final String[] TITLE = {"Ton grade", "Comment progresser", "Les objectifs",
            "Premiers pas", "Tes recompenses", "Caisses et clefs", "Gestes et emotes", "La boutique de votes",
            "Communaute et Lieux", "Agenda et events", "A toi de jouer !"};
    /** Description, par étape. */
    static final String[] BODY = {
            "Ton grade actuel et le suivant. Tu montes tout seul des que les axes ET les objectifs du grade suivant sont remplis. Chaque nouvelle phase debloque des styles et donne une caisse.",
            "Ces axes montent tout seuls en jouant : temps actif, jours de connexion, blocs, distance... Joue comme tu aimes ! Barre verte = seuil atteint, \u00ab\u00a0~12 min\u00a0\u00bb = temps estime a ton rythme.",
            "Des constructions ou des defis, valides par les autres joueurs. Une fois fait, va sur place et clique Appeler : ils viennent voter. Aide-les en retour avec \u270b Valider.",
            "Ta liste de la premiere heure. Survole une case pour savoir comment la cocher. Tout coche : un badge et une emote au choix.",
            "Effets, compagnons, montures, emotes, skins d'armes et d'armures : chaque onglet montre ta collection. Equipe ce que tu as, survole un style verrouille pour savoir comment l'obtenir.",
            "Les caisses donnent compagnons, montures, emotes et skins. Tu en gagnes a chaque phase, en votant et en event ; ouvre-les dans leur onglet, ou aux caisses du spawn (clic droit : ouvrir, clic gauche : chances).",
            null,
            "Ouvre ici ta Caisse de vote (le bouton ? montre son contenu) et depense tes Clefs de Vote : caisses et skins en achat direct, limite par semaine.",
            "Communaute : le classement, ta reputation et ton village. Lieux : les warps et ton carnet de voyage, un tampon par lieu atteint a pied.",
            "Les events a venir et en cours. Clique \u00ab\u00a0Je viens\u00a0\u00bb pour t'inscrire : un rappel te previent avant le debut. Y participer rapporte des badges.",
            null};
    /** Texte et consigne des étapes qui demandent d'ouvrir un onglet. */
    static final String[] GO_BODY = {null, null, null, null,
            "Tout ce que tu gagnes (effets, compagnons, montures, emotes, skins) se trouve dans Apparence.",
            null, null,
            "Vote pour le serveur : chaque vote te donne une Clef de Vote et une Caisse de vote.",
            null,
            "Le serveur organise des events : boss, courses, rassemblements... Ils rapportent des badges, parfois une caisse.",
            null};
    /**
     * GO_BODY and GO_ACTION are non-null exactly where GOTO is not -1: LOOK, SHOP and EVENTS.
     * EVENTS has no LOCKED_BODY entry.
     */
    static final String[] GO_ACTION = {null, null, null, null,
            "\u25b6 Clique sur l'onglet Apparence.",
            null, null,
            "\u25b6 Clique sur l'onglet Boutique.",
            null,
            "\u25b6 Clique sur l'onglet Agenda.",
            null};

    /** Variante du texte quand l'onglet de l'étape est verrouillé. */
    static final String[] LOCKED_BODY = {null, null, null, null,
            "Effets, compagnons, montures, emotes et skins : ce que tu gagnes s'equipera dans Apparence. Les styles se debloquent en montant de phase ou dans les caisses.",
            null, null,
            "Vote pour le serveur : chaque vote te donne une Clef de Vote et une Caisse de vote, a ouvrir et depenser dans la Boutique.",
            null, null, null};
    /** Ligne complémentaire, par étape. */
    static final String[] EXTRA = {null, null, null, null, null,
            "\ud83d\udddd Chaque vote donne aussi une Clef de Vote, pour la Boutique.",
            null, null, null, null, null};
    static final String CRATES_KEYS_EXTRA =
            "\ud83d\udddd Ici, tes Clefs de Vote : une par vote, pour la Boutique.";
    static final String GESTURES_EXTRA =
            "Les emotes que tu gagnes rejoignent la roue ; ta collection est dans \u266a Emotes.";
    static final String END_REWARD =
            "\u2605 Termine le guide : badge \u00ab\u00a0Bien guide\u00a0\u00bb.";

    /** Textes de l'accueil : annonce du guide et proposition de tour. */
    static final String INTRO_TITLE = "Bienvenue dans Ranks !";
    static final String INTRO_BODY =
            "Ranks suit ta progression sur le serveur : ton grade, tes recompenses, "
          + "les lieux et les events. On fait le tour en deux minutes ?";
    static final String INTRO_EXTRA =
            "Tu pourras le revoir quand tu veux : bouton Guide, en haut.";

    /** Carte de confirmation : deux sorties, deux intentions (pas un [x] ambigu). */
    static final String CONFIRM_TITLE = "Quitter le guide ?";
    static final String CONFIRM_BODY =
            "Plus tard : il reprendra a cette etape a ta prochaine visite. "
          + "Passer : il ne sera plus propose, le bouton Guide le garde pour toi.";

    /** Proposition de reprise. */
    static final String RESUME_TITLE = "On reprend le guide ?";

    /** Le menu [Guide] sur le bouton, et l'annonce de mise à jour (toast). */
    static final String MENU_TITLE = "Guide de Ranks";
    static final String MENU_BODY = "Tout le tour, ou juste un chapitre :";
    static final String TOAST_TITLE = "Guide de Ranks";
    static final String TOAST_BODY = "Le guide a ete mis a jour \u2014 le revoir ?";

    /** Libellés des chapitres du menu. */
    static final String[] CHAPTER = {"Progresser", "Recompenses", "Gestes et emotes",
            "Boutique", "Lieux et events"};
    /** Pour chaque chapitre, première et dernière étape incluses. */
    static final int[] CH_FROM = {0, 4, 6, 7, 8};
    /**
     * Parallel to CHAPTER, so all three arrays have 5 entries. The bounds are inclusive:
     * "Progresser" runs from 0 to 3 (GRADE to CARD), and "Gestes et emotes" is the single step 6.
     * END (10) belongs to no chapter.
     */
    static final int[] CH_TO   = {3, 5, 6, 7, 9};

    /** Les blocs qui dépendent des touches réglées : refaits quand les touches changent. */
    private static String gestureBody;
    /**
     * These are built lazily and cached together with the key pair they were built for.
     */
    private static String endBody;
    /**
     * It starts as null, so the first call always builds both texts.
     */
    private static String keysFor;

    /** Textes avec les vraies touches du joueur. */
    static String keyed(int step) {
        String r = RankKeyBindings.rankKeyName();
        String gk = GestureKeys.keyName();
        // The separator keeps pairs apart: "A" plus "BC" gives "A|BC", while "AB" plus "C" gives
        // "AB|C". Without it, both would give "ABC".
        String keys = r + "|" + gk;
        // The texts are rebuilt only when either key name changes, which lets a rebinding show up
        // without a restart.
        if (!keys.equals(keysFor)) {
            keysFor = keys;
            gestureBody = "Dans le monde, maintiens [" + gk
                    + "] : la roue des gestes (saluer, danser, gestes a deux). "
                    + "Maintiens [" + r + "] : la roue de ton compagnon.";
            endBody = "Un appui sur [" + r + "] rouvre Ranks. Sur chaque page, "
                    + "\u2754 explique tout en detail ; Guide relance ce tour, "
                    + "en entier ou par chapitre.";
        }
        // Only GESTURES and END have a null BODY. Any step other than GESTURES gets the END text.
        return step == GESTURES ? gestureBody : endBody;
    }

    /** Texte de la carte de reprise : étape atteinte et son titre. */
    static String resumeBody(int pos, int total, int step) {
        // pos and total are printed as given. step must be in 0..10, or TITLE throws. Example: (5,
        // 11, CRATES) gives "…etape 5 sur 11 : « Caisses et clefs »."
        return "Tu t'etais arrete a l'etape " + pos + " sur " + total
                + " : \u00ab\u00a0" + TITLE[step] + "\u00a0\u00bb.";
    }
}
