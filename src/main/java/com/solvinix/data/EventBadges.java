/*
 * Builds an ordered catalogue of achievement badges once, when the class is initialised, and
 * answers lookups on it. The static initializer fills one insertion-ordered map, keyed by badge
 * id, through register and the boss and donjon shortcuts, which fix the category. The public
 * queries read that map: isKnown, all and byCategory list or test entries, get returns a
 * definition even for unknown ids, shortLabel builds on get, and isLegacy combines a badge's
 * category with a separate id set. Because the map is only written from the static initializer,
 * class initialisation completes all writes before any query can run, so readers see a finished
 * catalogue.
 */
package com.solvinix.data;

import com.solvinix.chapter.ChapterBadges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue des badges d'exploits, regroupés par catégorie : boss de chasse,
 * événements, rallye, communauté, objectifs cachés, donjons de faille, ainsi
 * que les 9 Chapitres de la piste.
 */
public final class EventBadges {

    /**
     * The private constructor blocks instantiation; every member is static and reached through the
     * class name.
     */
    private EventBadges() {
    }

    /** Catégorie d'un badge, avec son libellé et sa couleur. */
    public enum Category {
        /**
         * Each constant carries its display label and an int colour; values() returns the
         * constants in this order: BOSS, EVENEMENT, RALLYE, COMMUNAUTE, SECRET, DONJON.
         */
        BOSS("Boss", 0xE85A4E),
        EVENEMENT("Evenement", 0xF0C060),
        RALLYE("Rallye", 0xD8DEE8),
        COMMUNAUTE("Communaute", 0x7FE0A0),
        SECRET("Objectif cache", 0xC890FF),
        DONJON("Donjon", 0xA070FF);

        /**
         * Both fields are final and set once per constant by the constructor, so they are
         * effectively constants shared by every badge of that category.
         */
        public final String label;
        public final int color;

        Category(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Définition d'un badge : identifiant technique, libellé humain, icône
     * d'item Minecraft, catégorie, description courte de l'exploit.
     */
    public record Badge(String id, String label, String icon, Category category, String description) {
        /** Vrai pour les objectifs cachés. */
        public boolean secret() {
            // Secrecy is not a stored component; it is derived from the category alone, so a badge
            // is secret exactly when it was registered with Category.SECRET, including the
            // fallback from get, which never is.
            return category == Category.SECRET;
        }
    }

    /**
     * The map key is always the badge's own id, as register enforces. LinkedHashMap keeps
     * insertion order, which is why all() and byCategory() return badges in declaration order. A
     * second put with an existing id replaces the value but keeps the entry's original position.
     */
    private static final Map<String, Badge> KNOWN = new LinkedHashMap<>();

    static {
        // ----- Chasse aux boss -----
        boss("chasseur", "Chasseur", "minecraft:netherite_sword", "MVP (meilleurs degats) contre un boss de chasse");
        boss("briseur_de_titan", "Briseur de Titan", "minecraft:deepslate",
                "MVP contre le Titan de la Montagne (Colosses de pierre)");
        boss("demolisseur", "Demolisseur", "minecraft:copper_block",
                "MVP contre la Mecha-Forteresse (Automates rouilles)");
        boss("regicide", "Regicide de la Ruche", "minecraft:honeycomb",
                "MVP contre la Reine de la Ruche (Ruche insectoide)");
        boss("briseur_de_phylactere", "Briseur de Phylactere", "minecraft:wither_skeleton_skull",
                "MVP contre le Roi-Liche (Morts-vivants)");
        boss("eteigneur", "Eteigneur des Flammes", "minecraft:blaze_rod",
                "MVP contre le Seigneur des Flammes (Demons des flammes)");
        boss("tueur_de_wyrm", "Tueur de Wyrm", "minecraft:blue_ice", "MVP contre le Wyrm de glace (Givre eternel)");
        boss("bucheron_sacre", "Bucheron Sacre", "minecraft:golden_axe",
                "MVP contre le Coeur de la foret (Foret corrompue)");
        boss("chasseur_de_kraken", "Chasseur de Kraken", "minecraft:ender_eye",
                "MVP contre le Kraken du vide (Abysses)");

        // ----- Événements -----
        register("explorateur", "Explorateur", "minecraft:filled_map", Category.EVENEMENT,
                "Premier a trouver une cache au tresor");
        register("pilote", "Pilote", "minecraft:firework_rocket", Category.EVENEMENT, "Remporter une course");
        register("rempart", "Rempart", "minecraft:shield", Category.EVENEMENT,
                "Defendre la balise jusqu'au bout d'un siege");
        register("purificateur", "Purificateur", "minecraft:blaze_powder", Category.EVENEMENT,
                "Meilleur tueur d'une purge communautaire");
        register("escorteur", "Escorteur", "minecraft:minecart", Category.EVENEMENT,
                "Escorter un convoi jusqu'a bon port");
        register("survivant", "Survivant", "minecraft:redstone", Category.EVENEMENT, "Survivre a une Lune de Sang");
        register("rassembleur", "Rassembleur", "minecraft:beacon", Category.EVENEMENT,
                "Etre present a un rassemblement");
        register("noctambule", "Noctambule", "minecraft:clock", Category.EVENEMENT, "Etre connecte pendant une aurore");
        register("participant_event", "Participant d'event", "minecraft:bell", Category.EVENEMENT,
                "Participer a un event du staff");
        register("vainqueur_event", "Vainqueur d'event", "minecraft:golden_helmet", Category.EVENEMENT,
                "Gagner un event du staff");

        // ----- Rallye -----
        register("as_du_rallye", "As du Rallye", "minecraft:recovery_compass", Category.RALLYE,
                "Premier a franchir l'arrivee d'un rallye");
        register("finisseur", "Finisseur", "minecraft:feather", Category.RALLYE, "Terminer un rallye dans les temps");

        // ----- Communaute -----
        register("comite_accueil", "Comite d'accueil", "minecraft:oak_door", Category.COMMUNAUTE,
                "Accueillir 1 nouveau joueur");
        // Tiered badges are independent entries with no link between them in the catalogue; the
        // threshold (1, 10, 50 here) lives only in the description text, and several tiers share
        // one icon.
        register("comite_accueil_argent", "Comite d'accueil II", "minecraft:oak_door", Category.COMMUNAUTE,
                "Accueillir 10 nouveaux joueurs");
        register("comite_accueil_or", "Comite d'accueil III", "minecraft:oak_door", Category.COMMUNAUTE,
                "Accueillir 50 nouveaux joueurs");
        register("premiers_pas", "Premiers pas", "minecraft:leather_boots", Category.COMMUNAUTE,
                "Cocher toutes les cases de la carte Premiers pas");
        register("didacticiel", "Bien guide", "minecraft:book", Category.COMMUNAUTE,
                "Suivre le guide de Ranks jusqu'au bout");
        // Juge de paix : paliers selon le nombre d'objectifs validés.
        register("juge_de_paix", "Juge de paix", "minecraft:writable_book", Category.COMMUNAUTE,
                "Valider 1 objectif accepte");
        register("juge_de_paix_argent", "Juge de paix II", "minecraft:writable_book", Category.COMMUNAUTE,
                "Valider 10 objectifs acceptes");
        register("juge_de_paix_or", "Juge de paix III", "minecraft:writable_book", Category.COMMUNAUTE,
                "Valider 50 objectifs acceptes");
        register("juge_de_paix_diamant", "Juge de paix IV", "minecraft:writable_book", Category.COMMUNAUTE,
                "Valider 100 objectifs acceptes");
        register("juge_de_paix_legendaire", "Juge de paix V", "minecraft:writable_book", Category.COMMUNAUTE,
                "Valider 250 objectifs acceptes");
        register("guide_capitale", "Guide de la Capitale", "minecraft:spyglass", Category.COMMUNAUTE,
                "Tamponner tous les panoramas officiels de la Capitale");
        // Carnet de voyage : paliers selon le nombre de lieux découverts.
        register("grand_voyageur", "Grand voyageur", "minecraft:map", Category.COMMUNAUTE,
                "Decouvrir 10 lieux sur place (carnet de voyage)");
        register("grand_voyageur_argent", "Grand voyageur II", "minecraft:map", Category.COMMUNAUTE,
                "Decouvrir 25 lieux sur place (carnet de voyage)");
        register("grand_voyageur_or", "Grand voyageur III", "minecraft:filled_map", Category.COMMUNAUTE,
                "Decouvrir 50 lieux sur place (carnet de voyage)");
        // Parrainage (côté parrain).
        register("parrain", "Parrain", "minecraft:lantern", Category.COMMUNAUTE,
                "Un filleul revenu a J7 avec 3 h de jeu actives");
        register("parrain_argent", "Parrain II", "minecraft:lantern", Category.COMMUNAUTE,
                "5 filleuls differents revenus a J7");
        register("parrain_or", "Parrain III", "minecraft:soul_lantern", Category.COMMUNAUTE,
                "15 filleuls differents revenus a J7");
        register("compagnon_de_route", "Compagnon de route", "minecraft:compass", Category.COMMUNAUTE,
                "Parrain et filleul : 60 min ensemble jusqu'au grade Rescape");
        // Carnet de voyage : paliers nommés.
        register("carnet_voyageur", "Palier Voyageur", "minecraft:paper", Category.COMMUNAUTE,
                "Atteindre le palier Voyageur du carnet de voyage");
        register("carnet_explorateur", "Palier Explorateur", "minecraft:compass", Category.COMMUNAUTE,
                "Atteindre le palier Explorateur du carnet de voyage");
        register("carnet_globe_trotteur", "Palier Globe-trotteur", "minecraft:map", Category.COMMUNAUTE,
                "Atteindre le palier Globe-trotteur du carnet de voyage");
        register("carnet_cartographe", "Palier Cartographe", "minecraft:filled_map", Category.COMMUNAUTE,
                "Tamponner les trois quarts des lieux du serveur");
        register("carnet_tour_du_monde", "Tour du monde", "minecraft:recovery_compass", Category.COMMUNAUTE,
                "Tamponner tous les lieux du serveur (carnet complet)");
        // Liens indéfectibles : compagnons au 5e coeur.
        register("lien_indefectible", "Lien indefectible", "minecraft:lead", Category.COMMUNAUTE,
                "Un compagnon au 5e coeur de lien");
        register("lien_indefectible_argent", "Lien indefectible II", "minecraft:lead", Category.COMMUNAUTE,
                "5 compagnons au 5e coeur de lien");
        register("lien_indefectible_or", "Lien indefectible III", "minecraft:lead", Category.COMMUNAUTE,
                "20 compagnons au 5e coeur de lien");
        register("ailier", "Ailier", "minecraft:elytra", Category.COMMUNAUTE,
                "Voler 30 s en formation avec un groupe d'aviateurs");
        // Gestes amicaux avec des joueurs différents.
        register("tape_la", "Tape-la !", "minecraft:gold_nugget", Category.COMMUNAUTE,
                "High-five avec 5 joueurs differents");
        register("tape_la_argent", "Tape-la ! II", "minecraft:gold_nugget", Category.COMMUNAUTE,
                "High-five avec 25 joueurs differents");
        register("tape_la_or", "Tape-la ! III", "minecraft:gold_nugget", Category.COMMUNAUTE,
                "High-five avec 75 joueurs differents");
        register("parfait", "Parfait !", "minecraft:gold_ingot", Category.COMMUNAUTE,
                "10 high-fives parfaits avec des joueurs differents");
        register("poing_leve", "Poing leve", "minecraft:iron_nugget", Category.COMMUNAUTE,
                "Check avec 5 joueurs differents");
        register("poing_leve_argent", "Poing leve II", "minecraft:iron_nugget", Category.COMMUNAUTE,
                "Check avec 25 joueurs differents");
        register("poing_leve_or", "Poing leve III", "minecraft:iron_nugget", Category.COMMUNAUTE,
                "Check avec 75 joueurs differents");
        register("calin_collectif", "Calin collectif", "minecraft:pink_wool", Category.COMMUNAUTE,
                "Calin avec 5 joueurs differents");
        register("calin_collectif_argent", "Calin collectif II", "minecraft:pink_wool", Category.COMMUNAUTE,
                "Calin avec 25 joueurs differents");
        register("calin_collectif_or", "Calin collectif III", "minecraft:pink_wool", Category.COMMUNAUTE,
                "Calin avec 75 joueurs differents");
        // Lettres remises à des villages différents.
        register("facteur", "Facteur", "minecraft:paper", Category.COMMUNAUTE,
                "Remettre des lettres a 5 villages differents");
        register("messager_du_royaume", "Messager du royaume", "minecraft:writable_book", Category.COMMUNAUTE,
                "Remettre des lettres a 15 villages differents");
        register("messager_du_royaume_or", "Messager du royaume II", "minecraft:written_book", Category.COMMUNAUTE,
                "Remettre des lettres a 30 villages differents");
        // Relations entre villages.
        register("champion_de_la_place", "Champion de la place", "minecraft:golden_sword", Category.COMMUNAUTE,
                "Gagner 10 grandes joutes entre villages");
        register("beau_joueur", "Beau joueur", "minecraft:cake", Category.COMMUNAUTE,
                "Se reconcilier 5 fois apres une joute perdue");
        register("cites_soeurs", "Cites soeurs", "minecraft:white_banner", Category.COMMUNAUTE,
                "Atteindre l'amitie 5/5 avec le proprietaire d'un autre village");
        register("freres_d_armes", "Freres d'armes", "minecraft:shield", Category.COMMUNAUTE,
                "Tenir un pacte entre villages pendant 60 jours");
        register("vainqueur_de_bataille", "Vainqueur de bataille", "minecraft:iron_sword", Category.COMMUNAUTE,
                "Gagner une campagne entre villages");
        register("paix_des_braves", "Paix des braves", "minecraft:white_banner", Category.COMMUNAUTE,
                "Conclure 5 paix blanches entre villages");
        register("village_accueillant", "Village accueillant", "minecraft:campfire", Category.COMMUNAUTE,
                "5 nouveaux restes apres une semaine dans ton village");
        register("village_accueillant_argent", "Village accueillant II", "minecraft:campfire", Category.COMMUNAUTE,
                "25 nouveaux restes apres une semaine dans ton village");
        register("village_accueillant_or", "Village accueillant III", "minecraft:soul_campfire", Category.COMMUNAUTE,
                "75 nouveaux restes apres une semaine dans ton village");
        // Soirs des joueurs : visiteurs différents reçus.
        register("hote", "Hote", "minecraft:lantern", Category.COMMUNAUTE,
                "Recevoir 5 visiteurs differents a tes Soirs des joueurs");
        register("hote_argent", "Hote II", "minecraft:lantern", Category.COMMUNAUTE,
                "Recevoir 25 visiteurs differents a tes Soirs des joueurs");
        register("hote_or", "Hote III", "minecraft:soul_lantern", Category.COMMUNAUTE,
                "Recevoir 100 visiteurs differents a tes Soirs des joueurs");
        // Veillée du mercredi : présences sur des semaines différentes.
        register("fidele_des_veillees", "Fidele des veillees", "minecraft:campfire", Category.COMMUNAUTE,
                "Etre a la Veillee du mercredi 4 semaines differentes");
        register("fidele_des_veillees_argent", "Fidele des veillees II", "minecraft:campfire", Category.COMMUNAUTE,
                "Etre a la Veillee du mercredi 12 semaines differentes");
        register("fidele_des_veillees_or", "Fidele des veillees III", "minecraft:soul_campfire", Category.COMMUNAUTE,
                "Etre a la Veillee du mercredi 30 semaines differentes");
        register("marchand_de_foire", "Marchand de foire", "minecraft:barrel", Category.COMMUNAUTE,
                "Un etal de Foire visite par 3 foyers differents");
        register("marchand_de_foire_argent", "Marchand de foire II", "minecraft:barrel", Category.COMMUNAUTE,
                "5 Foires avec un etal visite par 3 foyers differents");
        register("marchand_de_foire_or", "Marchand de foire III", "minecraft:emerald", Category.COMMUNAUTE,
                "15 Foires avec un etal visite par 3 foyers differents");
        register("hote_de_soiree", "Hote de soiree", "minecraft:jukebox", Category.COMMUNAUTE,
                "2 Soirs des joueurs avec au moins 3 foyers differents presents");
        // Jeux de Foire.
        register("roi_du_tir", "Roi du tir", "minecraft:target", Category.EVENEMENT,
                "Gagner le tir a la cible d'une Foire");
        // Although it sits under the community heading, this fair game and the one above it are
        // registered as EVENEMENT, so byCategory(Category.EVENEMENT) returns them and
        // byCategory(Category.COMMUNAUTE) does not.
        register("coureur_du_village", "Coureur du village", "minecraft:leather_boots", Category.EVENEMENT,
                "Gagner la course du village d'une Foire");

        // ----- Chapitres de la piste -----
        // Un badge par Chapitre, numéroté en chiffres romains.
        for (int n = 1; n <= 9; n++) {
            // The loop runs for n = 1 to 9 and registers nine badges. Both the id and the roman
            // numeral come from ChapterBadges, so chapter ids do not appear as literals in this
            // file. For example, n = 4 gives a label of "Chapitre " followed by
            // ChapterBadges.roman(4).
            String r = ChapterBadges.roman(n);
            // All nine chapters share the filled_map icon and the EVENEMENT category, so they are
            // neither legacy nor secret and are listed with the event badges.
            register(ChapterBadges.id(n), "Chapitre " + r, "minecraft:filled_map", Category.EVENEMENT,
                    "Reunir des tampons de la piste du Chapitre " + r);
        }

        // ----- Objectifs caches -----
        register("intouchable", "Intouchable", "minecraft:golden_apple", Category.SECRET,
                "Vaincre un boss de chasse sans aucune mort");
        // Entries in this block use Category.SECRET, so secret() returns true for them. Only those
        // whose ids are also in LEGACY count as legacy.
        register("eclair", "Eclair", "minecraft:lightning_rod", Category.SECRET,
                "Remporter une course en moins de 90 s");
        register("mur_infranchissable", "Mur Infranchissable", "minecraft:iron_bars", Category.SECRET,
                "Tenir un siege sans aucune mort de defenseur");
        register("meute", "Meute", "minecraft:bone", Category.SECRET, "Purge menee a 3 contributeurs ou plus");
        register("ange_gardien", "Ange Gardien", "minecraft:elytra", Category.SECRET,
                "Convoi arrive avec plus de 80 % de ses PV");
        register("flair", "Flair", "minecraft:spyglass", Category.SECRET, "Trouver une cache en moins de 60 s");
        register("fete", "Fete", "minecraft:cake", Category.SECRET, "Rassemblement a 5 joueurs ou plus");
        register("nuit_blanche", "Nuit Blanche", "minecraft:glowstone_dust", Category.SECRET,
                "Lune de Sang terminee sans aucune mort");

        // ----- Donjons de faille -----
        donjon("premiere_faille", "Premiere faille", "minecraft:ender_eye",
                "Terminer un donjon de faille (chaque victoire compte).");

        // The donjon helper supplies Category.DONJON, so every rift badge, including all 24
        // generated in the loop below, counts as legacy.
        donjon("legion", "Legion", "minecraft:iron_sword", "Victoire dans une faille a 20 joueurs ou plus.");
        donjon("solitaire", "Solitaire", "minecraft:shield", "Victoire en solo au palier V ou plus.");
        donjon("sans_faute", "Sans faute", "minecraft:totem_of_undying",
                "Palier IV ou plus sans aucune mort du groupe.");

        // Énigmes de donjon réussies sans erreur.
        donjon("oreille_absolue", "Oreille absolue", "minecraft:amethyst_shard",
                "Faire chanter la Geode resonnante sans une fausse note.");
        donjon("aiguilleur", "Aiguilleur", "minecraft:rail",
                "Envoyer le wagonnet dans le mur fissure du premier coup.");
        donjon("nez_fin", "Nez fin", "minecraft:honey_bottle",
                "Suivre la Piste de pheromones sans un faux pas.");
        donjon("choeur_royal", "Choeur royal", "minecraft:bell",
                "Sonner les Cellules royales dans l'ordre sans une fausse note.");
        donjon("funambule_cire", "Funambule de cire", "minecraft:honeycomb",
                "Traverser les Ponts de cire dans le temps imparti.");
        donjon("archiviste", "Archiviste", "minecraft:writable_book",
                "Sceller les Epitaphes dans l'ordre des morts sans une erreur.");
        donjon("pas_de_velours", "Pas de velours", "minecraft:soul_lantern",
                "Traverser le Dortoir des gisants sans etre vu.");
        donjon("sonneur_requiem", "Sonneur du requiem", "minecraft:bell",
                "Rejouer le Requiem de la Banshee sans une fausse note.");
        donjon("plombier", "Plombier", "minecraft:copper_ingot",
                "Raccorder la Salle des vannes sans un quart de tour inutile.");
        donjon("contremaitre", "Contremaitre", "minecraft:rail",
                "Mener la caisse de La Trieuse a la presse sans en perdre une.");
        donjon("perceur_de_coffres", "Perceur de coffres", "minecraft:iron_door",
                "Ouvrir le Coffre-fort a cadrans du premier coup.");
        donjon("maitre_des_reflets", "Maitre des reflets", "minecraft:obsidian",
                "Bruler les sceaux des Miroirs d'obsidienne sans un quart de tour inutile.");
        donjon("memoire_ardente", "Memoire ardente", "minecraft:blaze_powder",
                "Rejouer le Cercle des sigils sans declencher un retour de flamme.");
        donjon("liberateur", "Liberateur", "minecraft:chain", "Liberer le damne de sa cage du premier coup.");
        donjon("porteur_de_flamme", "Porteur de flamme", "minecraft:campfire",
                "Degeler une statue sans laisser s'eteindre une braise.");
        donjon("maitre_glacier", "Maitre du glacier", "minecraft:packed_ice",
                "Poser les ponts des Blocs du glacier sans une poussee inutile.");
        donjon("pas_du_trappeur", "Pas du trappeur", "minecraft:leather_boots",
                "Traverser le gue du trappeur sans tomber.");
        donjon("cercle_parfait", "Cercle parfait", "minecraft:red_mushroom",
                "Allumer l'Anneau des fees sans une frappe inutile.");
        donjon("sans_epine", "Sans une epine", "minecraft:mangrove_roots",
                "Atteindre le coeur du Dedale de ronces sans toucher une ronce.");
        donjon("grimpeur_sylve", "Grimpeur de sylve", "minecraft:twisting_vines",
                "Atteindre le Nid perche sans tomber.");
        donjon("cartographe_etoiles", "Cartographe des etoiles", "minecraft:map",
                "Recopier la Carte du ciel sans un trait faux.");
        donjon("voyageur_du_vide", "Voyageur du vide", "minecraft:ender_pearl",
                "Atteindre l'ile du tresor des Failles jumelles en au plus un passage de trop.");
        donjon("attrape_etoiles", "Attrape-etoiles", "minecraft:nether_star",
                "Attraper les huit etoiles filantes en une serie.");

        // Salles secrètes ouvertes : paliers cumulatifs.
        donjon("explorateur_faille", "Explorateur des failles", "minecraft:spyglass",
                "Ouvrir une salle secrete dans une faille.");
        donjon("explorateur_faille_ii", "Explorateur des failles II", "minecraft:recovery_compass",
                "Ouvrir 10 salles secretes dans les failles.");
        donjon("explorateur_faille_iii", "Explorateur des failles III", "minecraft:amethyst_cluster",
                "Ouvrir 25 salles secretes dans les failles.");

        // Éclaireur / Conquérant / Maître par faille (paliers 3-5 / 6-9 / 10),
        // avec un item qui matche le palier (compass → chestplate → star).
        String[][] families = {
                {"pierre", "Colosses de pierre"}, {"automates", "Automates rouilles"},
                {"ruche", "Ruche insectoide"}, {"morts", "Morts-vivants"},
                {"demons", "Demons des flammes"}, {"givre", "Givre eternel"},
                {"foret", "Foret corrompue"}, {"abysses", "Abysses"}};
        // Each two-element row is {id suffix, display family name}, and the loop adds three badges
        // per row: eight rows give 24 badges, registered row by row. For {"pierre", "Colosses de
        // pierre"} it registers eclaireur_pierre, conquerant_pierre and maitre_pierre.
        for (String[] f : families) {
            // The label joins rank and family with a space, an em dash and a space. shortLabel
            // relies on that separator, turning "Eclaireur — Colosses de pierre" into "Eclaireur
            // pierre" by taking the suffix from the id rather than the family name.
            donjon("eclaireur_" + f[0], "Eclaireur — " + f[1], "minecraft:compass",
                    "Vaincre une faille " + f[1] + " (paliers III a V, chaque victoire compte).");
            donjon("conquerant_" + f[0], "Conquerant — " + f[1], "minecraft:iron_chestplate",
                    "Vaincre une faille " + f[1] + " (paliers VI a IX, chaque victoire compte).");
            donjon("maitre_" + f[0], "Maitre — " + f[1], "minecraft:nether_star",
                    "Vaincre une faille " + f[1] + " au palier X (chaque victoire compte).");
        }
    }

    /** Badges hors boss et donjon comptés eux aussi comme historiques. */
    private static final Set<String> LEGACY = new HashSet<>(Set.of(
            "rempart", "purificateur", "escorteur", "survivant",
            "intouchable", "mur_infranchissable", "meute", "ange_gardien", "nuit_blanche"));

    /** Identifiants de badges retirés du catalogue. */
    public static final java.util.Set<String> RETIRED = java.util.Set.of(
            "exterminateur", "fossoyeur", "briseur_de_sorts", "fleau_des_cieux");

    /**
     * Badge historique : tout badge connu de catégorie boss ou donjon, ou
     * présent dans {@link #LEGACY}.
     */
    public static boolean isLegacy(String id) {
        // A null id is answered false before any lookup. An unknown id also yields false, even if
        // it appears in LEGACY, because a registered Badge is required first.
        Badge b = id == null ? null : KNOWN.get(id);
        // Examples: "chasseur" is BOSS, so true; "rempart" is EVENEMENT but listed in LEGACY, so
        // true; "pilote" is EVENEMENT and not listed, so false.
        return b != null
                && (b.category() == Category.BOSS || b.category() == Category.DONJON || LEGACY.contains(id));
    }

    /**
     * This is a shortcut so the boss block cannot register with the wrong category; it adds
     * nothing beyond fixing Category.BOSS.
     */
    private static void boss(String id, String label, String icon, String description) {
        register(id, label, icon, Category.BOSS, description);
    }

    /**
     * This is the same shortcut for rift dungeons, fixing Category.DONJON; isLegacy treats that
     * category as legacy wholesale.
     */
    private static void donjon(String id, String label, String icon, String description) {
        register(id, label, icon, Category.DONJON, description);
    }

    /**
     * This is the only writer of KNOWN. It is private and called only from the static initializer,
     * so the catalogue cannot change after class initialisation.
     */
    private static void register(String id, String label, String icon, Category category, String description) {
        // The record is built with the same id used as the key, so KNOWN.get(x).id() equals x for
        // every known x.
        KNOWN.put(id, new Badge(id, label, icon, category, description));
    }

    /**
     * Libellé abrégé : pour un label de la forme « Rang — Famille », garde la
     * partie avant le « — » suivie du suffixe de l'id après son dernier
     * {@code _} (ex. « eclaireur_pierre » → « Eclaireur pierre »). Sinon,
     * retombe sur le label complet.
     */
    public static String shortLabel(String id) {
        // get never returns null, so shortLabel works for any input. For a null or unknown id it
        // runs on the fallback label, which for null or "" is "?" and has no dash, so that label
        // is returned as is.
        String label = get(id).label();
        // The search needs the spaced em dash, not a plain hyphen. dash > 0 in the test below also
        // rejects a label that starts with the separator, because that would leave an empty rank
        // part.
        int dash = label.indexOf(" — ");
        // The last underscore marks where the suffix starts. For "maitre_abysses" us is 6, so the
        // suffix is "abysses". A null id gives -1 and forces the full-label branch.
        int us = id == null ? -1 : id.lastIndexOf('_');
        // All three checks must hold: a separator after a non-empty rank, an underscore in the id,
        // and at least one character after that underscore. "conquerant_automates" gives
        // "Conquerant automates" because the suffix is the lowercase id part, not "Automates
        // rouilles". "juge_de_paix_or" has no dash in "Juge de paix III", so the full label is
        // returned.
        return dash > 0 && us >= 0 && us < id.length() - 1
                ? label.substring(0, dash) + " " + id.substring(us + 1)
                : label;
    }

    /**
     * This is null-safe and consults only the catalogue map. Ids in RETIRED, and any id that get
     * would only fabricate, report false here.
     */
    public static boolean isKnown(String id) {
        return id != null && KNOWN.containsKey(id);
    }

    /** Tous les badges connus, dans l'ordre de déclaration. */
    public static List<Badge> all() {
        // The list is copied so the returned view is a snapshot in declaration order that callers
        // cannot modify. Each call allocates a new copy of every badge reference.
        return Collections.unmodifiableList(new ArrayList<>(KNOWN.values()));
    }

    /** Badges d'une catégorie (ordre de déclaration). */
    public static List<Badge> byCategory(Category c) {
        // A fresh mutable list is built on each call, so callers may edit it without touching the
        // catalogue. Passing null matches no registered badge and returns an empty list.
        List<Badge> out = new ArrayList<>();
        // Iterating the LinkedHashMap values preserves declaration order within the category, for
        // example the three Tape-la tiers stay in ascending order.
        for (Badge b : KNOWN.values()) {
            if (b.category() == c) {
                out.add(b);
            }
        }
        return out;
    }

    /**
     * Définition d'un badge connu. Un identifiant inconnu reçoit une
     * définition neutre dérivée de l'identifiant.
     */
    public static Badge get(String id) {
        // LinkedHashMap accepts a null key in get and returns null, so a null id falls through to
        // the fallback branch instead of throwing.
        Badge b = KNOWN.get(id);
        if (b != null) {
            return b;
        }
        // The fallback label uppercases the first character and turns every underscore into a
        // space: "vieux_badge" becomes "Vieux badge". A null or empty id gets "?", which avoids
        // charAt(0) on an empty string.
        String label = id == null || id.isEmpty()
                ? "?"
                : Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
        // The fallback is created on each call and never stored, so isKnown stays false and
        // isLegacy stays false for that id. It keeps the id exactly as passed, possibly null, and
        // uses EVENEMENT with a generic icon and description.
        return new Badge(id, label, "minecraft:nether_star", Category.EVENEMENT, "Badge d'evenement");
    }
}
