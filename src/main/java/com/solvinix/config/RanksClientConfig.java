/*
 * Declares the mod's saved client settings through one NeoForge ModConfigSpec and gives typed
 * getters over them. The static block builds every value, section by section, with a single
 * Builder, then freezes them into SPEC. Each public value field is a blank final that gets its
 * only assignment in that block. Each getter wraps its read in try/catch and returns a fallback on
 * any exception. Each fallback equals the defined default except in belvedereHelpSeen, which falls
 * back to true. Text choices become small ints or chars, and the named setters write a value and
 * then save it, while setQuiet only writes.
 */
package com.solvinix.config;

import java.util.Arrays;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Reglages client persistes : effets cosmetiques, tchat, plaques, popups d'evenements,
 * compagnons, gestes, bourg vivant, animations de contexte, skins et caisses. */
public final class RanksClientConfig {

    /**
     * The class holds only static state, so the private constructor keeps it from ever being
     * instantiated.
     */
    private RanksClientConfig() {}

    /**
     * This is assigned once, as the last step of the static block, so it holds every value defined
     * before that point.
     */
    public static final ModConfigSpec SPEC;

    // --- effets cosmetiques ---
    /** Niveau global du moteur d'effets : 0 = trainees seulement chez les autres, 1 = + auras de sol
     *  et corps, 2/3 = tout. */
    public static final ModConfigSpec.IntValue FX_QUALITY;
    /**
     * This is read through maxEffects, which reports 600 when the stored value is 160. Any other
     * value in 16..4000 passes through unchanged.
     */
    public static final ModConfigSpec.IntValue FX_MAX_EFFECTS;
    /**
     * It is bounded to 1..200, and maxPlayers falls back to 24, the same as the default.
     */
    public static final ModConfigSpec.IntValue FX_MAX_PLAYERS;
    /**
     * The value is in whole blocks within 16..256, and maxDistance falls back to 48, matching the
     * default.
     */
    public static final ModConfigSpec.IntValue FX_MAX_DISTANCE;
    public static final ModConfigSpec.BooleanValue FX_TEXTURED;
    /**
     * Key showOthers also appears under gestures and context. The section path keeps the three
     * keys apart in the file.
     */
    public static final ModConfigSpec.BooleanValue FX_OTHERS;
    public static final ModConfigSpec.BooleanValue FX_SELF;
    /** Intensite du tremblement de camera sur les gros effets (0 = off). */
    public static final ModConfigSpec.DoubleValue FX_CAMERA_SHAKE;
    /** Sons des effets cosmetiques (atterrissages, crashs, finish, promotions...). */
    public static final ModConfigSpec.BooleanValue FX_SOUNDS;

    /** Valeurs de {@code toastAnchor}, dans l'ordre affiche a l'ecran des reglages. */
    public static final String[] TOAST_ANCHORS = {
            "auto", "top_right", "below_minimap", "top_left", "top_center", "bottom_right", "bottom_left" };

    static {
        // A single builder serves the whole spec. Each push opens a named section and each pop
        // closes it, so keys are relative to their section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // This opens section fx. Its values are read by the ungrouped getters sounds, quality,
        // maxEffects and the others, and companionOthersCap reads quality as well.
        b.comment("Effets visuels des cosmetiques (rendus cote client, aucune particule vanilla)")
         .push("fx");
        // The default 2 matches the fallback of quality(), which companionOthersCap consults when
        // companionOthers is AUTO.
        FX_QUALITY = b.comment("Qualite des effets : 0 = trainees seulement chez les autres joueurs, 1 = + auras de sol et corps,",
                               "2 = tout (defaut), 3 = tout avec plein detail jusqu'a 70 % de la distance max")
                .defineInRange("quality", 2, 0, 3);
        // Because maxEffects turns a stored 160 into 600, choosing exactly 160 still yields 600.
        // For example, 159 yields 159.
        FX_MAX_EFFECTS = b.comment("Nombre maximal d'effets ponctuels simultanes (les feux d'artifice mega en consomment beaucoup)")
                .defineInRange("maxEffects", 600, 16, 4000);
        FX_MAX_PLAYERS = b.comment("Nombre maximal de joueurs dont les effets permanents sont rendus par image (les plus proches)")
                .defineInRange("maxPlayers", 24, 1, 200);
        FX_MAX_DISTANCE = b.comment("Distance maximale (blocs) a laquelle les effets sont rendus")
                .defineInRange("maxDistance", 48, 16, 256);
        FX_TEXTURED = b.comment("Textures animees (feu, foudre, tissu...) sur les effets")
                .define("textured", true);
        FX_OTHERS = b.comment("Afficher les effets cosmetiques des autres joueurs")
                .define("showOthers", true);
        FX_SELF = b.comment("Afficher ses propres effets cosmetiques (vue a la 3e personne, et trainee derriere soi)")
                .define("showSelf", true);
        // The double is bounded to 0..2. cameraShake narrows it to float, so a stored 0.5 reads as
        // 0.5f.
        FX_CAMERA_SHAKE = b.comment("Tremblement de camera sur les gros effets (0 = desactive, 1 = normal)")
                .defineInRange("cameraShake", 1.0D, 0.0D, 2.0D);
        FX_SOUNDS = b.comment("Sons des effets (atterrissages, crashs, finish, promotions...)")
                .define("sounds", true);
        // This assigns a field declared near the end of the class. Java permits this simple-name
        // assignment before the declaration, and the blank final must be assigned exactly once
        // here.
        FX_SOUND_VOLUME = b.comment("Volume des sons des effets (0 = muet, 1 = normal, 2 = fort)")
                .defineInRange("soundVolume", 1.0D, 0.0D, 2.0D);
        // Each pop must balance the push before it. Without it, the next section would nest inside
        // fx instead of sitting beside it.
        b.pop();

        // --- tchat ---
        b.comment("Tchat").push("chat");
        // chatStyle reads this with fallback true, the same as the default.
        CHAT_STYLE = b.comment("Tchat restyle : fond ardoise, barre de couleur par type de message, cartes profil au survol,",
                               "barre de saisie stylee (false = rendu vanilla)")
                .define("chatStyle", true);
        CHAT_HEADS = b.comment("Tete du joueur devant ses messages dans le tchat")
                .define("chatHeads", true);
        // defineInList limits the stored text to A, B or C. chatTheme still guards against null or
        // empty and upper-cases the first letter.
        CHAT_THEME = b.comment("Theme du tchat restyle : A = cartes ardoise, B = panneau encadre or (defaut), C = bulles de verre")
                .defineInList("chatTheme", "B", java.util.Arrays.asList("A", "B", "C"));
        b.pop();

        // --- plaques au-dessus des pseudos ---
        b.comment("Plaques au-dessus des pseudos").push("nameplate");
        NAMEPLATE_STYLE = b.comment("Plaque gravee au-dessus des joueurs (ardoise, lisere du role, icones ; 2 lignes de pres,",
                                    "1 ligne a moyenne distance, pseudo contoure de loin). false = etiquette vanilla")
                .define("nameplateStyle", true);
        // voiceIndicator reads this with fallback true.
        VOICE_INDICATOR = b.comment("Simple Voice Chat : micro + barres dans la plaque, bordure qui pulse quand le joueur parle",
                                    "(remplace l'icone haut-parleur de SVC). false = laisser l'icone de SVC telle quelle")
                .define("voiceIndicator", true);
        b.pop();

        // --- liste des joueurs ---
        b.comment("Liste des joueurs (touche Tab)").push("tablist");
        // This defaults to false, and vanillaTablist also returns false on failure, so the custom
        // list stays in use unless it is switched off.
        VANILLA_TABLIST = b.comment("Utiliser la tablist vanilla (liste d'origine avec les icones Ranks) au lieu de la liste laiton",
                                    "Create France (en-tete, etiquettes staff, equipes, grade, chat vocal, ping)")
                .define("vanillaTablist", false);
        b.pop();

        // --- popups d'evenements ---
        b.comment("Popups d'evenements (cartes en haut a droite, bandeau sous les barres de boss, boussole en haut)")
         .push("events");
        // This is stored as text. chatEventMessages maps TOUT to 2, RESUME to 1 and anything else,
        // AUCUN included, to 0.
        CHAT_EVENT_MESSAGES = b.comment("Evenements dans le tchat : AUCUN = rien (tout passe par les popups, defaut),",
                                        "RESUME = une ligne grise de resume a la fin + les lignes cliquables, TOUT = ancien tchat detaille")
                .defineInList("chatEventMessages", "AUCUN", java.util.Arrays.asList("AUCUN", "RESUME", "TOUT"));
        // The allowed list is built from the TOAST_ANCHORS array. Static initializers run in
        // textual order, so that array is declared above the static block to be filled before this
        // line reads it.
        TOAST_ANCHOR = b.comment("Position des cartes : auto = haut droite, sous la minimap FTB Chunks si elle y est (cartes de bataille",
                                 "et de delegation a leur place) ; top_right = haut droite ; below_minimap = toujours sous la minicarte (FTB Chunks",
                                 "ou Diorama) ; top_left = haut gauche ; top_center = haut centre ; bottom_right = bas droite ; bottom_left = bas gauche.",
                                 "Les notifications sont toujours dessinees par-dessus la minicarte")
                .defineInList("toastAnchor", "auto", java.util.Arrays.asList(TOAST_ANCHORS));
        // The vertical range is -200..400 while the horizontal one is -400..400. Both are returned
        // as raw ints by toastOffsetY and toastOffsetX.
        TOAST_OFFSET_Y = b.comment("Decalage vertical des cartes (pixels d'interface, positif = plus bas)")
                .defineInRange("toastOffsetY", 0, -200, 400);
        TOAST_OFFSET_X = b.comment("Decalage horizontal des cartes (pixels d'interface, positif = vers la droite)")
                .defineInRange("toastOffsetX", 0, -400, 400);
        // This is stored as a whole percentage. popupSize clamps it and divides by 100, so 120
        // becomes 1.2f.
        POPUP_SIZE = b.comment("Taille des notifications en % (100 = taille normale ; multiplie popupScale) :",
                               "cartes, bandeau, carte de promotion, cartes de bataille et de delegation")
                .defineInRange("popupSize", 100, 50, 150);
        // popupBgOpacity turns this into a fraction. The lower bound of 20 means the background
        // never drops below 0.2f.
        POPUP_BG_OPACITY = b.comment("Opacite du fond des notifications en % (100 = opaque)")
                .defineInRange("popupBackgroundOpacity", 100, 20, 100);
        POPUP_TEXT_OPACITY = b.comment("Opacite du texte et des icones des notifications en % (100 = opaque)")
                .defineInRange("popupTextOpacity", 100, 20, 100);
        // This double is bounded to 0.5..1.5. popupScale returns it as float and falls back to
        // 0.75f, the default.
        POPUP_SCALE = b.comment("Taille des cartes d'evenement (1.0 = taille de base ; 0.75 = 25 % plus petites).",
                                "Arrondie au pixel pres pour garder un texte net : en GUI 3, 0.75 donne x2/3 ; en GUI 4, x3/4 ; en GUI 2, x1")
                .defineInRange("popupScale", 0.75D, 0.5D, 1.5D);
        EVENT_COMPASS = b.comment("Boussole d'evenement : ruban en haut de l'ecran + losange sur la cible quand elle est visible")
                .define("compass", true);
        b.pop();

        // --- compagnons cote client ---
        b.comment("Compagnons (rendu cote client)").push("companions");
        // The range is 2000..400000. companionQuadBudget returns the raw int and falls back to
        // 40_000, equal to the default.
        COMPANION_QUAD_BUDGET = b.comment("Budget global de faces de compagnons par image. Au-dela, les plus lointains",
                                          "passent en detail reduit, puis ne sont plus dessines (les tiens passent toujours en premier)")
                .defineInRange("companionQuadBudget", 40000, 2000, 400_000);
        // These five words are turned into a per-player count by companionOthersCap, and AUTO
        // defers to fx.quality.
        COMPANION_OTHERS = b.comment("Compagnons des autres joueurs : TOUS, TROIS (3 par joueur, les plus proches),",
                                     "UN (1 par joueur), AUCUN, ou AUTO (defaut : TOUS en qualite fx >= 2, TROIS en qualite 1, UN en qualite 0)")
                .defineInList("companionOthers", "AUTO",
                        java.util.Arrays.asList("AUTO", "TOUS", "TROIS", "UN", "AUCUN"));
        b.pop();

        // --- gestes entre joueurs ---
        b.comment("Gestes entre joueurs (roue : touche Gestes, ² par defaut)").push("gestures");
        // gestureRequests maps PERSONNE to 2, EQUIPE to 1 and every other string to 0,
        // case-insensitively.
        GESTURE_REQUESTS = b.comment("Qui peut te proposer un geste a deux : TOUS, EQUIPE (equipe FTB + joueurs que tu as likes), PERSONNE")
                .defineInList("requests", "TOUS", java.util.Arrays.asList("TOUS", "EQUIPE", "PERSONNE"));
        // This defaults to false, and gestureAutoAcceptTeam also returns false on failure.
        GESTURE_AUTO_TEAM = b.comment("Accepter automatiquement les check / high-five de ton equipe FTB (jamais les calins)")
                .define("autoAcceptTeam", false);
        GESTURE_SHOW_OTHERS = b.comment("Afficher les gestes des autres joueurs")
                .define("showOthers", true);
        GESTURE_FX_SELF = b.comment("Effets visuels de tes gestes (eclat au contact, coeurs)")
                .define("fxSelf", true);
        GESTURE_FX_OTHERS = b.comment("Effets visuels des gestes des autres")
                .define("fxOthers", true);
        GESTURE_PINGS = b.comment("Marqueurs \"Montrer\" des autres joueurs")
                .define("pings", true);
        GESTURE_HINT = b.comment("Repere sous le viseur quand tu vises un joueur (touche Gestes, invitation, demande en attente)")
                .define("hint", true);
        b.pop();

        // --- bourg vivant ---
        b.comment("Bourg vivant : figurants medievaux des bannieres de bourg (rendu cote client)")
         .push("bourg");
        // bourgShow reads this with fallback true.
        BOURG_SHOW = b.comment("Afficher les figurants des bourgs (false = les masquer, ils restent simules par le serveur)")
                .define("showFigures", true);
        // bourgPreset numbers these words 0..4 in this list order. BOURG_PRESET_NAMES repeats the
        // same order so that setBourgPreset can write them back.
        BOURG_PRESET = b.comment("Qualite de rendu des figurants : auto (defaut : moyen, suit fx.quality, la distance de rendu",
                                 "et la distance des entites de Minecraft / Sodium), bas, moyen, normal, ultra.",
                                 "Trois paliers : A complet (pres), B simplifie (sans accessoires ni etiquettes), C silhouettes (loin)")
                .defineInList("preset", "auto", java.util.Arrays.asList("auto", "bas", "moyen", "normal", "ultra"));
        // This count and the distances and counts down to farDistance all default to 0 and have no
        // dedicated getter in this class. intOf reads any of them with a fallback supplied by the
        // caller.
        BOURG_FIGURES_MAX = b.comment("Nombre total de figurants dessines, tous paliers (0 = suivre le preset : 150 / 250 / 400 / 511 ; 511 au plus)")
                .defineInRange("figuresMax", 0, 0, 1000);
        BOURG_FULL_COUNT = b.comment("Palier A complet : nombre de figurants les plus proches (0 = preset : 24 / 40 / 64 / 80)")
                .defineInRange("fullCount", 0, 0, 200);
        BOURG_FULL_DISTANCE = b.comment("Palier A complet : distance max en blocs (0 = preset : 24 / 32 / 32 / 32)")
                .defineInRange("fullDistance", 0, 0, 64);
        BOURG_SIMPLE_COUNT = b.comment("Palier B simplifie : nombre de figurants suivants (0 = preset : 60 / 100 / 160 / 200)")
                .defineInRange("simpleCount", 0, 0, 400);
        BOURG_SIMPLE_DISTANCE = b.comment("Palier B simplifie : distance max en blocs (0 = preset : 48 / 64 / 64 / 64)")
                .defineInRange("simpleDistance", 0, 0, 128);
        BOURG_FAR_DISTANCE = b.comment("Palier C silhouettes : distance max en blocs (0 = preset : 64 / 80 / 96 / 128 ; minimum 32)")
                .defineInRange("farDistance", 0, 0, 160);
        // This is bounded to 1..16 with default 4, and like the tier values it has no dedicated
        // getter here.
        BOURG_COMPOSE_PER_FRAME = b.comment("Nouvelles tenues composees par image (les plus proches d'abord)")
                .defineInRange("composePerFrame", 4, 1, 16);
        // bourgFollowCtc reads this with fallback true.
        BOURG_FOLLOW_CTC = b.comment("Si Create Tick Controller est installe : suivre ses distances de tick client (lecture seule)",
                                     "pour alleger la mise a jour des figurants lointains")
                .define("followTickController", true);
        // This double is bounded to 0..2. bourgVolume narrows it to float and falls back to 1f.
        BOURG_VOLUME = b.comment("Volume des sons du bourg (brouhaha, marteau, pas, portes ; suit aussi fx.sounds)")
                .defineInRange("volume", 1.0D, 0.0D, 2.0D);
        BOURG_SCENES = b.comment("Scenes entre habitants animees par les gestes (false = poses simples, memes positions et bulles)")
                .define("scenes", true);
        BOURG_AVIATORS = b.comment("Aviateurs en elytres de toile entre les courants ascendants et les panoramas (rendu cote client)")
                .define("aviators", true);
        // Key bornes is read by animMarkers and is written and saved by setAnimMarkers.
        BOURG_ANIM_MARKERS = b.comment("Bornes des postes d'animation (staff) : icone du metier au-dessus du bloc invisible, en creatif /",
                                       "spectateur ou poste en main (aussi : /ranksbourg bornes on|off)")
                .define("bornes", true);
        b.pop();

        // --- carnet de voyage ---
        b.comment("Carnet de voyage").push("carnet");
        // The default is false, but belvedereHelpSeen falls back to true, so a failed read treats
        // the sheet as already shown. setBelvedereHelpSeen sets it to true and saves.
        BELVEDERE_HELP_SEEN = b.comment("La fiche « C'est quoi un panorama ? » a deja ete montree (false = la remontrer a la prochaine ouverture)")
                .define("belvedereHelpSeen", false);
        b.pop();

        // --- animations de contexte : ce que font les autres, et ce que TU montres ---
        b.comment("Animations de contexte : coffre fouille, inventaire, tchat, carnet, repos AFK, gestes en parlant")
         .push("context");
        // Key showOthers is reused here, but the section path context keeps it apart from
        // fx.showOthers and gestures.showOthers.
        CONTEXT_SHOW_OTHERS = b.comment("Animer les autres joueurs selon ce qu'ils font (coffre, tchat, inventaire, AFK...)")
                .define("showOthers", true);
        CONTEXT_SHARE_TYPING = b.comment("Montrer aux autres que tu as le tchat ouvert / que tu ecris (false = rien n'est envoye)")
                .define("shareTyping", true);
        CONTEXT_SHARE_MENUS = b.comment("Montrer aux autres que tu regardes ton inventaire ou un ecran du carnet (false = rien n'est envoye)",
                                        "Les coffres, etablis et fourneaux restent visibles : c'est le serveur qui les voit")
                .define("shareMenus", true);
        CONTEXT_VOICE_GESTURES = b.comment("Petits gestes des autres joueurs quand tu les entends parler (Simple Voice Chat)")
                .define("voiceGestures", true);
        // Only a or b is accepted. contextVoiceVariantB compares with case-sensitive equals, and
        // setContextVoiceVariantB writes exactly these lowercase strings.
        CONTEXT_VOICE_VARIANT = b.comment("Gestes en parlant : a = la tete seulement, b = tete + buste penche + une main ouverte")
                .defineInList("voiceVariant", "a", java.util.Arrays.asList("a", "b"));
        CONTEXT_SHARE_MUSIC = b.comment("Pocket Link : montrer aux autres que tu ecoutes de la musique sur ton telephone (false = rien n'est envoye)")
                .define("shareMusic", true);
        CONTEXT_SHARE_CALL_VOICE = b.comment("Pocket Link : montrer aux autres quand tu parles pendant un appel, et si ta camera video est allumee",
                                             "L'appel lui-meme reste visible (telephone a l'oreille) : c'est le serveur qui le voit")
                .define("shareCallVoice", true);
        CONTEXT_MUSIC_REACTIONS = b.comment("Pocket Link : ton personnage bouge en rythme quand tu entends la musique partagee d'un autre joueur")
                .define("musicReactions", true);
        CONTEXT_NPC_DANCE = b.comment("Pocket Link : les habitants des bourgs dansent pres d'une musique partagee que tu entends")
                .define("npcDance", true);
        b.pop();

        // --- skins : rendu version Minecraft ---
        b.comment("Skins d'armure et d'armes").push("skins");
        // skinVanillaStyle reads this with fallback true.
        SKIN_VANILLA_STYLE = b.comment("Skins en style Minecraft : 1 couleur par pixel (16x), palette reduite, lueurs ponctuelles,",
                                       "animations pixel par pixel (false = rendu lisse d'origine ; les skins se recuisent au changement)")
                .define("vanillaStyle", true);
        b.pop();
        // The skins section is closed on the line above, so caisses opens as a sibling at the top
        // level rather than inside skins.
        b.comment("Caisses posees au spawn").push("caisses");
        CRATE_SHOWS_OTHERS = b.comment("Voir au-dessus d'une caisse la roulette d'un autre joueur qui l'ouvre (ses cartes, l'arret, le resultat)",
                                       "false = seulement le couvercle et la lumiere ; ta propre roulette reste dans ton ecran d'ouverture")
                .define("showOthersOpenings", true);
        b.pop();

        // Built after the final pop, with the builder back at the top level. Every field above has
        // been assigned by this point.
        SPEC = b.build();
    }

    /**
     * This returns true when the read throws, which matches the default.
     */
    public static boolean sounds() {
        try { return FX_SOUNDS.get(); } catch (Exception e) { return true; }
    }

    /**
     * The sound volume getter.
     */
    public static float soundVolume() {
        // The value comes back boxed as Double and is converted by floatValue, so 1.5
        // becomes 1.5f. The fallback 1f matches the defined default.
        try { return FX_SOUND_VOLUME.get().floatValue(); } catch (Exception e) { return 1f; }
    }

    /**
     * The stored double is narrowed to float. A failure yields 1f, the default.
     */
    public static float cameraShake() {
        try { return FX_CAMERA_SHAKE.get().floatValue(); } catch (Exception e) { return 1f; }
    }

    /**
     * The fallback 2 equals the default. So when the config cannot be read, the AUTO branch of
     * companionOthersCap still resolves to no limit.
     */
    public static int quality() {
        try { return FX_QUALITY.get(); } catch (Exception e) { return 2; }
    }

    /**
     * This relies on the same guarded read as the other getters, with the 160 special case added
     * on top.
     */
    public static int maxEffects() {
        try {
            // get returns a boxed Integer here, which is unboxed into v.
            int v = FX_MAX_EFFECTS.get();
            // Une valeur de 160 est relevee au defaut 600.
            return v == 160 ? 600 : v;
        } catch (Exception e) { return 600; }
    }

    public static int maxPlayers() {
        try { return FX_MAX_PLAYERS.get(); } catch (Exception e) { return 24; }
    }

    public static int maxDistance() {
        try { return FX_MAX_DISTANCE.get(); } catch (Exception e) { return 48; }
    }

    public static boolean textured() {
        try { return FX_TEXTURED.get(); } catch (Exception e) { return true; }
    }

    public static boolean showOthers() {
        try { return FX_OTHERS.get(); } catch (Exception e) { return true; }
    }

    public static boolean showSelf() {
        try { return FX_SELF.get(); } catch (Exception e) { return true; }
    }

    /** Style du tchat restyle (cartes ardoise, tete de profil, barre de saisie). */
    public static boolean chatStyle() {
        // The chat style getter.
        try { return CHAT_STYLE.get(); } catch (Exception e) { return true; }
    }

    public static boolean chatHeads() {
        try { return CHAT_HEADS.get(); } catch (Exception e) { return true; }
    }

    /** Plaques gravees au-dessus des pseudos (ardoise, lisere du role, icones). */
    public static boolean nameplateStyle() {
        try { return NAMEPLATE_STYLE.get(); } catch (Exception e) { return true; }
    }

    /** La tablist vanilla reprend le relais. */
    public static boolean vanillaTablist() {
        // Unlike most boolean getters here, this one falls back to false, following its own
        // default.
        try { return VANILLA_TABLIST.get(); } catch (Exception e) { return false; }
    }

    /** L'indicateur de voix Simple Voice Chat s'integre a la plaque (bordure au lieu de l'icone). */
    public static boolean voiceIndicator() {
        try { return VOICE_INDICATOR.get(); } catch (Exception e) { return true; }
    }

    /** Theme actif du tchat restyle : 'A', 'B' (defaut) ou 'C'. */
    public static char chatTheme() {
        // The theme is parsed from the stored text.
        try {
            String t = CHAT_THEME.get();
            // The first character is upper-cased. For example, a stored "c" would return 'C', and
            // null or empty returns 'B'.
            return (t == null || t.isEmpty()) ? 'B' : Character.toUpperCase(t.charAt(0));
        } catch (Exception e) { return 'B'; }
    }

    /** Niveau d'evenements dans le tchat : 0 = aucun (defaut), 1 = resume, 2 = tout. */
    public static int chatEventMessages() {
        try {
            String v = CHAT_EVENT_MESSAGES.get();
            // These checks are case-insensitive, so tout also yields 2.
            if ("TOUT".equalsIgnoreCase(v)) return 2;
            if ("RESUME".equalsIgnoreCase(v)) return 1;
            // Any other text, including AUCUN, yields 0.
            return 0;
        } catch (Exception e) { return 0; }
    }

    public static String toastAnchor() {
        try {
            // The stored anchor is checked against the known list.
            String v = TOAST_ANCHOR.get();
            if (v != null) {
                for (String a : TOAST_ANCHORS) {
                    // The comparison is case-sensitive, so a stored TOP_RIGHT matches nothing and
                    // the method returns auto. A match returns the array's own element.
                    if (a.equals(v)) return a;
                }
            }
            // This is reached for null or for any text not in TOAST_ANCHORS.
            return "auto";
        } catch (Exception e) { return "auto"; }
    }

    public static int toastOffsetX() {
        try { return TOAST_OFFSET_X.get(); } catch (Exception e) { return 0; }
    }

    /** Multiplicateur de taille des notifications (1.0 = 100 %). */
    public static float popupSize() {
        // The value is clamped to 50..150 before dividing by 100. For example, 75 gives 0.75f, and
        // an out-of-range 300 would still give 1.5f.
        try { return Math.max(50, Math.min(150, POPUP_SIZE.get())) / 100f; } catch (Exception e) { return 1f; }
    }

    public static float popupBgOpacity() {
        // This uses the same clamp and divide over 20..100. For example, 40 gives 0.4f, and
        // anything below 20 gives 0.2f.
        try { return Math.max(20, Math.min(100, POPUP_BG_OPACITY.get())) / 100f; } catch (Exception e) { return 1f; }
    }

    public static float popupTextOpacity() {
        // This mirrors popupBgOpacity for text and icons. For example, 100 gives 1f and a failure
        // also gives 1f.
        try { return Math.max(20, Math.min(100, POPUP_TEXT_OPACITY.get())) / 100f; } catch (Exception e) { return 1f; }
    }

    /** Taille des cartes d'evenement (1.0 = base, 0.75 = 25 % plus petit). */
    public static float popupScale() {
        // The scale is returned unclamped, relying on the spec's 0.5..1.5 range.
        try { return POPUP_SCALE.get().floatValue(); } catch (Exception e) { return 0.75f; }
    }

    public static int toastOffsetY() {
        try { return TOAST_OFFSET_Y.get(); } catch (Exception e) { return 0; }
    }

    /** Boussole d'evenement (ruban en haut de l'ecran). */
    public static boolean eventCompass() {
        try { return EVENT_COMPASS.get(); } catch (Exception e) { return true; }
    }

    /** Budget global de faces de compagnons par image. */
    public static int companionQuadBudget() {
        // The budget is returned as stored. The fallback 40_000 is written with a digit separator
        // and equals the default.
        try { return COMPANION_QUAD_BUDGET.get(); } catch (Exception e) { return 40_000; }
    }

    /**
     * Quota de compagnons dessines par autre joueur, d'apres le reglage "companionOthers"
     * (AUTO suit la qualite d'effets).
     */
    public static int companionOthersCap() {
        String v;
        // Only the read is guarded. A failure sets AUTO and continues into the AUTO branch below,
        // so the method never throws from here.
        try { v = COMPANION_OTHERS.get(); } catch (Exception e) { v = "AUTO"; }
        if ("AUCUN".equalsIgnoreCase(v)) return 0;
        if ("UN".equalsIgnoreCase(v)) return 1;
        if ("TROIS".equalsIgnoreCase(v)) return 3;
        // Integer.MAX_VALUE serves as the no-limit count.
        if ("TOUS".equalsIgnoreCase(v)) return Integer.MAX_VALUE;
        // AUTO : suit la qualite d'effets globale.
        int q = quality();
        // Quality 2 or 3 gives no limit, 1 gives 3, and 0 gives 1. An unrecognised string also
        // reaches this line.
        return q >= 2 ? Integer.MAX_VALUE : q == 1 ? 3 : 1;
    }

    /** Gestes a deux : 0 = tout le monde, 1 = equipe FTB + "likes", 2 = personne. */
    public static int gestureRequests() {
        try {
            String v = GESTURE_REQUESTS.get();
            // For example, equipe gives 1. Any text other than PERSONNE or EQUIPE, TOUS included,
            // gives 0.
            return "PERSONNE".equalsIgnoreCase(v) ? 2 : "EQUIPE".equalsIgnoreCase(v) ? 1 : 0;
        } catch (Exception e) { return 0; }
    }

    public static boolean gestureAutoAcceptTeam() {
        // The fallback false mirrors the default of autoAcceptTeam.
        try { return GESTURE_AUTO_TEAM.get(); } catch (Exception e) { return false; }
    }

    public static boolean gestureShowOthers() {
        try { return GESTURE_SHOW_OTHERS.get(); } catch (Exception e) { return true; }
    }

    public static boolean gestureFxSelf() {
        try { return GESTURE_FX_SELF.get(); } catch (Exception e) { return true; }
    }

    public static boolean gestureFxOthers() {
        try { return GESTURE_FX_OTHERS.get(); } catch (Exception e) { return true; }
    }

    public static boolean gesturePings() {
        try { return GESTURE_PINGS.get(); } catch (Exception e) { return true; }
    }

    public static boolean gestureHint() {
        try { return GESTURE_HINT.get(); } catch (Exception e) { return true; }
    }

    /** Bourg vivant : figurants des bourgs visibles chez toi. */
    public static boolean bourgShow() {
        // The bourg visibility getter.
        try { return BOURG_SHOW.get(); } catch (Exception e) { return true; }
    }

    /** Preset de rendu des figurants : 0 = auto (moyen, suit fx.quality), 1 = bas, 2 = moyen,
     *  3 = normal, 4 = ultra. */
    public static int bourgPreset() {
        try {
            // The preset is read as text and mapped to a number.
            String v = BOURG_PRESET.get();
            if ("bas".equalsIgnoreCase(v)) return 1;
            if ("moyen".equalsIgnoreCase(v)) return 2;
            if ("normal".equalsIgnoreCase(v)) return 3;
            if ("ultra".equalsIgnoreCase(v)) return 4;
            // This covers auto and any unrecognised text, both of which return 0.
            return 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * This array is indexed by the numbers bourgPreset returns, so the two must keep the same
     * order.
     */
    private static final String[] BOURG_PRESET_NAMES = {"auto", "bas", "moyen", "normal", "ultra"};

    /** Pose le preset de rendu (0 = auto ... 4 = ultra) et l'enregistre. */
    public static void setBourgPreset(int p) {
        try {
            // The index is clamped first. For example, 7 writes ultra and -1 writes auto, so the
            // index always stays within the five names.
            BOURG_PRESET.set(BOURG_PRESET_NAMES[Math.max(0, Math.min(4, p))]);
            // The value is saved right away. A failure in either set or save is swallowed, leaving
            // no signal for the caller.
            BOURG_PRESET.save();
        } catch (Exception ignored) {}
    }

    /** Lecture/ecriture generiques des reglages, sans exception. */
    public static int intOf(ModConfigSpec.IntValue v, int def) {
        // This is a generic guarded read: it returns def when get throws, whichever IntValue is
        // passed.
        try { return v.get(); } catch (Exception e) { return def; }
    }

    public static <T> void setQuiet(ModConfigSpec.ConfigValue<T> v, T value) {
        // This writes without saving. Calling saveClient afterwards is what persists the change,
        // and a failed set is swallowed.
        try { v.set(value); } catch (Exception ignored) {}
    }

    /** Enregistre le fichier client. */
    public static void saveClient() {
        // BOURG_SHOW serves only as the handle for the save call, and any exception from it is
        // ignored.
        try { BOURG_SHOW.save(); } catch (Exception ignored) {}
    }

    /** Bourg : suivre les distances de tick client de Create Tick Controller (lecture seule). */
    public static boolean bourgFollowCtc() {
        try { return BOURG_FOLLOW_CTC.get(); } catch (Exception e) { return true; }
    }

    /** Bourg : volume des sons du bourg (suit aussi {@code fx.sounds}). */
    public static float bourgVolume() {
        try { return BOURG_VOLUME.get().floatValue(); } catch (Exception e) { return 1f; }
    }

    /** Bourg : scenes de gestes entre habitants (false = poses simples). */
    public static boolean bourgScenes() {
        try { return BOURG_SCENES.get(); } catch (Exception e) { return true; }
    }

    /** Bourg : aviateurs en elytres entre les courants ascendants et les panoramas. */
    public static boolean bourgAviators() {
        try { return BOURG_AVIATORS.get(); } catch (Exception e) { return true; }
    }

    /** Bourg : bornes des postes d'animation (staff), en creatif / spectateur / poste en main. */
    public static boolean animMarkers() {
        try { return BOURG_ANIM_MARKERS.get(); } catch (Exception e) { return true; }
    }

    /** Allume/eteint les bornes des postes d'animation et enregistre. */
    public static void setAnimMarkers(boolean on) {
        // The value is set and saved in one guarded block. If set throws, save is skipped.
        try { BOURG_ANIM_MARKERS.set(on); BOURG_ANIM_MARKERS.save(); } catch (Exception ignored) {}
    }

    // --- le carnet de voyage ---

    /** La fiche « C'est quoi un panorama ? » a deja ete montree. */
    public static boolean belvedereHelpSeen() {
        // The fallback true here differs from the config default of false.
        try { return BELVEDERE_HELP_SEEN.get(); } catch (Exception e) { return true; }
    }

    // --- animations de contexte ---

    public static boolean contextShowOthers() {
        try { return CONTEXT_SHOW_OTHERS.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextShareTyping() {
        try { return CONTEXT_SHARE_TYPING.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextShareMenus() {
        try { return CONTEXT_SHARE_MENUS.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextVoiceGestures() {
        try { return CONTEXT_VOICE_GESTURES.get(); } catch (Exception e) { return true; }
    }

    /** Variante des gestes en parlant : true = b (main ouverte + tete + buste), false = a. */
    public static boolean contextVoiceVariantB() {
        // This is case-sensitive: only exactly b returns true. A failure returns false, which is
        // variant a, the default.
        try { return "b".equals(CONTEXT_VOICE_VARIANT.get()); } catch (Exception e) { return false; }
    }

    // --- Pocket Link ---
    public static boolean contextShareMusic() {
        try { return CONTEXT_SHARE_MUSIC.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextShareCallVoice() {
        try { return CONTEXT_SHARE_CALL_VOICE.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextMusicReactions() {
        try { return CONTEXT_MUSIC_REACTIONS.get(); } catch (Exception e) { return true; }
    }

    public static boolean contextNpcDance() {
        try { return CONTEXT_NPC_DANCE.get(); } catch (Exception e) { return true; }
    }

    // --- skins ---
    public static boolean skinVanillaStyle() {
        try { return SKIN_VANILLA_STYLE.get(); } catch (Exception e) { return true; }
    }

    // --- caisses posees au spawn ---
    public static boolean crateShowsOthers() {
        try { return CRATE_SHOWS_OTHERS.get(); } catch (Exception e) { return true; }
    }

    public static void setContextVoiceVariantB(boolean b) {
        try {
            // The value is mapped back to the lowercase text that contextVoiceVariantB compares
            // against.
            CONTEXT_VOICE_VARIANT.set(b ? "b" : "a");
            // The value is saved immediately. Any exception from set or save is ignored.
            CONTEXT_VOICE_VARIANT.save();
        } catch (Exception ignored) {}
    }

    /** Enregistre que la fiche a ete lue. */
    public static void setBelvedereHelpSeen() {
        try {
            // Only true is ever written here. There is no method in this class that resets the
            // value to false.
            BELVEDERE_HELP_SEEN.set(true);
            BELVEDERE_HELP_SEEN.save();
        } catch (Exception ignored) {}
    }

    /**
     * This is declared after the static block, which assigns it by simple name. As a blank final,
     * that assignment is its only one.
     */
    public static final ModConfigSpec.DoubleValue FX_SOUND_VOLUME;

    // --- tchat ---
    public static final ModConfigSpec.BooleanValue CHAT_STYLE;
    public static final ModConfigSpec.BooleanValue CHAT_HEADS;
    /**
     * Values built with defineInList are ConfigValue<String>. Their getters therefore parse the
     * text rather than reading a typed value.
     */
    public static final ModConfigSpec.ConfigValue<String> CHAT_THEME;
    public static final ModConfigSpec.BooleanValue NAMEPLATE_STYLE;
    public static final ModConfigSpec.BooleanValue VOICE_INDICATOR;
    public static final ModConfigSpec.BooleanValue VANILLA_TABLIST;
    public static final ModConfigSpec.ConfigValue<String> CHAT_EVENT_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> TOAST_ANCHOR;
    /**
     * This is a DoubleValue, unlike the percentage-based IntValue settings beside it.
     */
    public static final ModConfigSpec.DoubleValue POPUP_SCALE;
    public static final ModConfigSpec.IntValue TOAST_OFFSET_Y;
    public static final ModConfigSpec.IntValue TOAST_OFFSET_X;
    public static final ModConfigSpec.IntValue POPUP_SIZE;
    public static final ModConfigSpec.IntValue POPUP_BG_OPACITY;
    public static final ModConfigSpec.IntValue POPUP_TEXT_OPACITY;
    public static final ModConfigSpec.BooleanValue EVENT_COMPASS;

    public static final ModConfigSpec.IntValue COMPANION_QUAD_BUDGET;
    /**
     * This is read only through companionOthersCap, which turns the text into a count.
     */
    public static final ModConfigSpec.ConfigValue<String> COMPANION_OTHERS;

    public static final ModConfigSpec.ConfigValue<String> GESTURE_REQUESTS;
    public static final ModConfigSpec.BooleanValue GESTURE_AUTO_TEAM;
    public static final ModConfigSpec.BooleanValue GESTURE_SHOW_OTHERS;
    public static final ModConfigSpec.BooleanValue GESTURE_FX_SELF;
    public static final ModConfigSpec.BooleanValue GESTURE_FX_OTHERS;
    public static final ModConfigSpec.BooleanValue GESTURE_PINGS;
    public static final ModConfigSpec.BooleanValue GESTURE_HINT;

    public static final ModConfigSpec.BooleanValue BOURG_SHOW;
    /**
     * This is read by bourgPreset and written by setBourgPreset through BOURG_PRESET_NAMES.
     */
    public static final ModConfigSpec.ConfigValue<String> BOURG_PRESET;
    public static final ModConfigSpec.IntValue BOURG_FIGURES_MAX;
    public static final ModConfigSpec.IntValue BOURG_FULL_COUNT;
    public static final ModConfigSpec.IntValue BOURG_FULL_DISTANCE;
    public static final ModConfigSpec.IntValue BOURG_SIMPLE_COUNT;
    public static final ModConfigSpec.IntValue BOURG_SIMPLE_DISTANCE;
    public static final ModConfigSpec.IntValue BOURG_FAR_DISTANCE;
    public static final ModConfigSpec.IntValue BOURG_COMPOSE_PER_FRAME;
    public static final ModConfigSpec.BooleanValue BOURG_FOLLOW_CTC;
    public static final ModConfigSpec.DoubleValue BOURG_VOLUME;
    public static final ModConfigSpec.BooleanValue BOURG_SCENES;
    public static final ModConfigSpec.BooleanValue BOURG_AVIATORS;
    public static final ModConfigSpec.BooleanValue BOURG_ANIM_MARKERS;

    /** Le carnet de voyage : la fiche « c'est quoi un panorama » a deja ete lue. */
    public static final ModConfigSpec.BooleanValue BELVEDERE_HELP_SEEN;

    /** Animations de contexte : les autres te montrent-ils, et que montres-tu aux autres. */
    public static final ModConfigSpec.BooleanValue CONTEXT_SHOW_OTHERS;
    public static final ModConfigSpec.BooleanValue CONTEXT_SHARE_TYPING;
    public static final ModConfigSpec.BooleanValue CONTEXT_SHARE_MENUS;
    public static final ModConfigSpec.BooleanValue CONTEXT_VOICE_GESTURES;
    /**
     * This is read by contextVoiceVariantB and written by setContextVoiceVariantB.
     */
    public static final ModConfigSpec.ConfigValue<String> CONTEXT_VOICE_VARIANT;
    public static final ModConfigSpec.BooleanValue CONTEXT_SHARE_MUSIC;
    public static final ModConfigSpec.BooleanValue CONTEXT_SHARE_CALL_VOICE;
    public static final ModConfigSpec.BooleanValue CONTEXT_MUSIC_REACTIONS;
    public static final ModConfigSpec.BooleanValue CONTEXT_NPC_DANCE;
    public static final ModConfigSpec.BooleanValue SKIN_VANILLA_STYLE;
    /**
     * crateShowsOthers reads this with fallback true.
     */
    public static final ModConfigSpec.BooleanValue CRATE_SHOWS_OTHERS;
}
