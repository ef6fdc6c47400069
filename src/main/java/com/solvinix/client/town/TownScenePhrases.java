/*
 * Turns a scene member's line index into the text it speaks. `line` picks a raw string from one
 * table chosen by the scene kind, masked to 0..255: kinds 32 to 42 use JOUTE, 48 to 55 use
 * GARNISON, 57 uses GUERRE, and 0 to 21 use LINES. Any other kind, and any index outside the
 * chosen row, falls back to GENERIC. Placeholders are then filled from the bourg's name and
 * founder, the scene's members and dictionary, the bourg's garrison view (`TownGarrisonClient`)
 * and the bourg's current joute (`TownRivalClient`). Each lookup has a fixed French default when
 * the data is missing, so the result is never null.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.GuestInfo;

import java.util.List;
import java.util.Locale;

/**
 * French lines spoken by scene members, with placeholders resolved on the client.
 */
final class TownScenePhrases {

    /**
     * Static helper only; the private constructor keeps it from being instantiated.
     */
    private TownScenePhrases() {}

    /** Indexé par le kind de la scène. */
    static final String[][] LINES = {
            {"Qui veut une tournee ?", "J'arrive !", "Et une tournee !", "A la sante de {fondateur} !", "A {bourg} !",
                             "*hic*", "Sante !", "A la tienne !", "Encore une ?", "Tchin !"},
            {"Allez !", "Pousse !", "Qui est le plus fort ?", "Tu as triche !", "Plus fort !",
                             "Le forgeron a perdu ?!", "Je te laisse gagner...", "On recommence demain !"},
            {"Pierre... feuille... ciseaux !", "Encore !", "Gagne !", "Egalite !", "Pas juste !"},
            {"Ton pain est plus dur que mes sabots !", "Et ta farine, c'est du platre !",
                             "Tes poules picorent mon jardin !", "Ton ane braille toute la nuit !",
                             "Allons, allons, mes amis...", "Sans rancune ?", "Sans rancune !",
                             "C'est sa faute !", "Voleur de navets !", "Menteur !"},
            {"Hop !", "Attention le dos !", "Encore !", "J'ai gagne !", "A moi !"},
            {"Touche ! C'est toi le loup !", "Attrape-moi !", "Trop lent !", "Pouce !"},
            {"En avant la ronde !", "Tous ensemble !", "Attendez-moi !", "Plus vite !"},
            {"Il etait une fois, a {bourg}...", "La la la...", "Au clair de la lune...", "BOUH !", "Encore une histoire !"},
            {"*hic*", "Bonsoir madame", "Lalalaaa...", "Rentre chez toi, {a} !", "J'ai pas bu...", "Encore une petite..."},
            {"Oyez ! Le cochon du meunier est nomme bailli !",
                             "Oyez ! Il est interdit de rire le mardi !",
                             "Oyez ! La taxe sur les chaussettes double demain !",
                             "Oyez ! Les poules devront porter un chapeau !",
                             "Oyez ! Le puits sera ferme pour cause de grenouilles !",
                             "Oyez ! Defense de siffler sous la lune !",
                             "Oyez ! Les navets sont declares fruits !",
                             "Oyez ! Chaque ane aura son jour de conge !",
                             "Oyez ! Le soleil se levera une heure plus tard !",
                             "Oyez ! Les chats sont nommes gardes !",
                             "Oyez ! La soupe sera servie froide, par decret !",
                             "Oyez ! Il faudra marcher a reculons le jeudi !",
                             "Oyez ! Tournee generale a la taverne !",
                             "Houuuu !", "Boooh !", "Hourra !"},
            {"Place a dame {a} !", "Bienvenue, {fondateur} !", "Vive {fondateur} !",
                             "Notre village grandit !", "Place a la delegation de {origine} !"},
            {"Rien a signaler.", "Bonne garde.", "A vos ordres !"},
            {"Veux-tu m'epouser ?", "Oui !", "Non...", "Vive les maries !", "Oh non..."},
            {"Prends ca !", "A l'attaque !", "Pouce !"},
            {"Bienvenue a la delegation de {origine} !", "Salutations de {origine} !",
                             "Vive {bourg} !", "Soyez les bienvenus !"},
            {"Revenez quand vous voulez !", "Merci pour l'accueil !", "Bon voyage !",
                             "A bientot, amis de {origine} !"},
            {"Une caravane !", "Qu'est-ce que tu apportes ?", "Des tissus de {origine} !",
                             "Doucement, les petits !"},
            {"Ca mord ! Ca mord fort !", "Il a une touche !", "Tiens bon, {a} !",
                             "Tire ! Tire !", "Ma canne ! Elle va casser !", "Une bete de 2 metres !",
                             "Quel monstre !", "Ne bougez plus... souriez !", "Il est plus grand que moi !",
                             "Ce soir, poisson pour tout le village !", "Il etait grand comme ca ! Non, comme ca !",
                             "Le roi de la riviere !", "Bravo, {a} !", "Il m'a regarde dans les yeux, je vous jure !"},
            {"{rentree}", "Place, place, ca arrive !", "Et une pile de plus !",
                             "Moi aussi, je veux porter !", "Bravo a tous !", "A la sante du village !",
                             "Quelle journee !", "Demain, on recommence !", "Ca, c'est du travail bien fait !",
                             "Doucement, la pile penche !"},
            {"Nous voici reunis pour unir {a} et {b} !", "Oui, je le veux !", "Je vous declare unis !",
                             "Vive les maries !", "Vive {a} et {b} !"},
            {"{rentree}", "Bravo !", "Vive {bourg} !", "Quel beau batiment !", "Hourra !",
                             "Le village grandit !", "Merci aux bienfaiteurs !"},
            {"C'est la foire a {bourg} !", "Approchez, approchez !", "Du bon miel, des belles etoffes !",
                             "Qui veut danser ?", "Bravo les danseurs !", "Encore une ronde !", "Vive la foire !",
                             "A moi, a moi !"}
    };

    /** JOUTE : kinds à partir de 32. Placeholders {hote} {rival} {champion_hote} {champion_rival}
     *  {epreuve} {cle} {score} — résolus depuis la joute en cours du bourg (TownRivalClient). */
    static final String[][] JOUTE = {
            {"{hote}, on vous defie !", "Defi accepte !", "Premiere epreuve : {epreuve} ! {cle}"},
            {"Tirez !", "Ho hisse !", "Tenez bon !", "Victoire !"},
            {"Attention les quilles !", "Strike !"},
            {"Tomates... en joue !", "Des munitions !", "Pas l'arbitre !", "En plein dans le mille !"},
            {"Prends ca !", "Pouce !"},
            {"A l'attaque !", "Pour {hote} !", "Allons, allons, du calme !",
                                  "Au secours !", "Victoire !", "...Qui a gagne ?"},
            {"Pour {hote} : {champion_hote} !", "Pour {rival} : {champion_rival} !",
                                  "Allez !", "Qui est le plus fort ?", "Bien joue, l'ami !"},
            {"Le score : {score} !", "Le public est avec {hote} !",
                                  "Le public est avec {rival} !", "Prochaine epreuve : {epreuve} ! {cle}",
                                  "Et maintenant, le duel des champions !",
                                  "Pour l'honneur : le duel des champions !"},
            {"{hote} remporte la joute, {score} !", "{rival} remporte la joute, {score} !",
                                  "On reviendra !"},
            {"Et maintenant, on se serre la main !", "Sans rancune !", "A la revanche !",
                                  "A l'amitie de nos deux villages !"},
            {"Hou ! Les gens de {hote} ont des bras de poulet !",
                                  "Aux armes... enfin, aux tomates !", "Victoire !", "Sans rancune, hein !"}
    };

    /**
     * GARNISON : kinds à partir de 48. {cri} → le cri de garde du bourg ({@link BourgGarrisonPacket}) ;
     * {a} → premier acteur de la scène ; {b} → le second.
     */
    static final String[][] GARNISON = {
            {"Garde a vous !", "Present !", "Present, chef !", "Ici, chef !",
                                             "Soupe et pain pour tout le monde !",
                                             "Ventre creux aujourd'hui, les gars...",
                                             "{cri}", "Rompez !", "Alignez-vous, la-bas !",
                                             "Bien. Tout le monde est la.", "Casque droit, soldat !",
                                             "On a faim, chef...", "Ta garnison est prete, chef !",
                                             "Quel beau matin pour servir {bourg} !"},
            {"A la soupe !", "Au suivant !", "Merci, chef !",
                                             "Une bonne soupe, ca vous remet d'aplomb !",
                                             "Encore un peu de pain ?", "Pas de rab, ca fait des jaloux !",
                                             "Mmm... c'est chaud !", "Ca sent bon !",
                                             "Doucement, il y en a pour tout le monde !",
                                             "A la tienne, l'ami !", "Une soupe a la torche, ca a du charme.",
                                             "Chut, le village dort..."},
            {"En garde !", "Touche !", "Bien pare !", "Allez, {a} !",
                                             "Plus vite, la garde haute !", "Ha ! Trop lent !",
                                             "Point pour {a} !", "Point pour {b} !",
                                             "Bien joue, camarade !", "Saluez !", "Encore une ?",
                                             "Le maitre a vu, ca compte !"},
            {"Archers, en ligne !", "Bandez...", "Tirez !",
                                             "En plein dans le mille !", "Vous visez les nuages ?!",
                                             "Encore une volee !", "Bien groupe !", "Qui a touche le poteau ?",
                                             "Arc au pied !", "Le vent tourne, corrigez !",
                                             "Joli tir, {a} !"},
            {"{a}, avance !", "Pour tes bons services, te voila sergent !",
                                             "Pour tes bons services, te voila capitaine !",
                                             "Merci, chef ! Pour {bourg} !", "Vive {a} !", "Bravo !",
                                             "Il l'a bien merite !", "Porte ce galon avec honneur.",
                                             "Quel honneur...", "{cri}",
                                             "Le patron est la : salue-le !", "Je ne vous decevrai pas !"},
            {"Le grenier est vide... je rentre chez ma mere.",
                                             "Reviens vite, {a} !", "On garde ta place !",
                                             "Remplissez le grenier, je reviens !", "Bon courage, l'ami...",
                                             "Prends au moins mon quignon.", "A bientot, les gars.",
                                             "Sans soupe, pas de soldat...", "Tu vas nous manquer !",
                                             "Dis bonjour a ta mere !"},
            {"{a} est de retour !", "Te revoila, l'ami !",
                                             "J'ai senti la soupe depuis la route !",
                                             "Le grenier est plein, alors me voila !",
                                             "Bon retour parmi nous !", "Tu nous as manque !",
                                             "Allez, a la soupe !", "Ma mere vous salue !",
                                             "Tu as grossi, toi !", "Content de te revoir !"},
            {"En avant, marche !", "Halte !", "Saluez !", "Vive la garde !",
                                             "Vive {bourg} !", "Qu'ils sont beaux !",
                                             "Regarde, maman, les soldats !", "{cri}", "Au pas, au pas !",
                                             "Rompez les rangs !", "Bravo !", "Quelle allure !"}
    };

    /** Déclaration de guerre (kind 57). {rentree} = les entrées {@code rt0:/rt1:/rt2:} du dico de la scène. */
    static final String[] GUERRE = {
            "{rentree}", "Place ! Un heraut approche !",
            "Oyez, gens de {bourg} ! Un message pour vous !",
            "Mon maitre attend votre reponse.",
            "La guerre ?!",
            "Oh non...",
            "Ils vont voir !", "Aux armes, {bourg} !",
            "On ne se laissera pas faire !",
            "Maman, c'est quoi la guerre ?",
            "Vive {bourg} !"
    };

    /** Kind de la scène de déclaration de guerre. */
    static final int K_DECLARATION_GUERRE = 57;

    /**
     * Fallback pool shared by every table, indexed with `floorMod` so that any int, even a
     * negative one, lands on one of its six entries.
     */
    private static final String[] GENERIC = {"Ha ha !", "Oh !", "Bravo !", "Allez !", "Hein ?", "Ca alors !"};

    /**
     * `line` is the raw line index chosen for the member; `b` may be null, in which case every
     * bourg-derived placeholder takes its default text.
     */
    static String line(TownSceneClient.Known k, int line, TownClient.Bourg b) {
        // The mask keeps the kind in 0..255, so the later `kind < LINES.length` test is enough to
        // guard the LINES lookup against negative values.
        int kind = k.scene.kind() & 0xFF;
        // Joute lines return here fully resolved, so they only get the joute placeholders, never
        // `{bourg}`, `{a}` or `{origine}`.
        if (kind >= 32 && kind < 32 + JOUTE.length) return joute(kind, line, b);
        String raw;
        // GARNISON has 8 rows, so this range covers kinds 48..55 and stops before the
        // war-declaration kind 57.
        if (kind >= 48 && kind < 48 + GARNISON.length) {
            String[] row = GARNISON[kind - 48];
            raw = line >= 0 && line < row.length ? row[line] : GENERIC[Math.floorMod(line, GENERIC.length)];
        } else if (kind == K_DECLARATION_GUERRE) {
            // GUERRE is a single row, because only one kind maps to it.
            raw = line >= 0 && line < GUERRE.length ? GUERRE[line] : GENERIC[Math.floorMod(line, GENERIC.length)];
        } else {
            // Kinds 22..31, 43..47, 56 and 58 or above fail `kind < LINES.length` (22 rows), so
            // any line they ask for comes from GENERIC.
            raw = kind < LINES.length && line >= 0 && line < LINES[kind].length
                    ? LINES[kind][line] : GENERIC[Math.floorMod(line, GENERIC.length)];
        }
        // A line with no brace needs no placeholder work and is returned as the same string
        // instance.
        if (raw.indexOf('{') < 0) return raw; // ligne statique : pas d'alloc de résolution
        // `{rentree}` and `{cri}` are expanded first, so any `{bourg}`, `{a}` or similar text that
        // they insert still passes through the replacements below.
        if (raw.contains("{rentree}")) raw = raw.replace("{rentree}", rentree(k));
        // `cry` is only called when the line actually contains `{cri}`, so the garrison view is
        // not looked up for other lines.
        if (raw.contains("{cri}")) raw = raw.replace("{cri}", cry(b));
        // An empty name counts as missing here, just like a null bourg.
        String town = b != null && !b.name.isEmpty() ? b.name : "notre village";
        // The founder follows the same rule: the bourg must be present and its founder name
        // non-empty, or "notre fondateur" is used.
        String founder = b != null && !b.founder.isEmpty() ? b.founder : "notre fondateur";
        // All replacement arguments are evaluated eagerly. Both member-name lookups and the origin
        // lookup therefore run for every line that has a brace, even if it lacks those
        // placeholders.
        return raw.replace("{bourg}", town).replace("{fondateur}", founder)
                .replace("{a}", memberName(k, 0, b)).replace("{b}", memberName(k, 1, b))
                .replace("{origine}", origin(k, b));
    }

    /** Une ligne de JOUTE résolue contre la joute du bourg (pas de joute : valeurs par défaut neutres). */
    private static String joute(int kind, int line, TownClient.Bourg b) {
        // The caller has already checked that `kind` is in `32..32+JOUTE.length-1`, so this row
        // index is in range.
        String[] row = JOUTE[kind - 32];
        // Out-of-range line indexes use the same `floorMod` fallback into GENERIC as `line`.
        String raw = line >= 0 && line < row.length ? row[line] : GENERIC[Math.floorMod(line, GENERIC.length)];
        // Lines without placeholders return before any joute lookup.
        if (raw.indexOf('{') < 0) return raw;
        // With no bourg, or no current joute for it, `j` stays null, and every placeholder below
        // uses its neutral default.
        TownRivalClient.Joute j = b == null ? null : TownRivalClient.joute(b.id);
        // Without a joute, the host is this bourg itself, or "notre village" when the bourg is
        // absent or unnamed.
        String host = j != null ? TownRivalClient.name(j.hostName())
                : (b != null && !b.name.isEmpty() ? b.name : "notre village");
        // The rival has no bourg-based fallback; without a joute it is always "nos rivaux".
        String rival = j != null ? TownRivalClient.name(j.guestName()) : "nos rivaux";
        // -1 marks "no event known" for both `{epreuve}` and `{cle}`.
        int ev = -1;
        // A joute with an empty round list is treated the same as no joute for the event
        // placeholders.
        if (j != null && j.roundKinds().length > 0) {
            // The current round is clamped into the list. With 3 round kinds, round 5 reads index
            // 2 and round -1 reads index 0. The mask then keeps `ev` at 0 or above, so it cannot
            // be mistaken for the -1 sentinel.
            ev = j.roundKinds()[Math.max(0, Math.min(j.roundKinds().length - 1, j.round()))] & 0xFF;
        }
        // `Locale.ROOT` makes the lowercasing independent of the player's locale.
        String evName = ev >= 0 ? TownRivalClient.roundName(ev).toLowerCase(Locale.ROOT) : "la prochaine epreuve";
        // The final `trim` removes the space left behind when `{cle}` becomes empty. For example,
        // "Premiere epreuve : {epreuve} ! {cle}" would otherwise end with "! ".
        return raw
                .replace("{hote}", host)
                .replace("{rival}", rival)
                .replace("{champion_hote}", j != null && j.hostChampion() != null && !j.hostChampion().isEmpty()
                        ? j.hostChampion() : "notre champion")
                .replace("{champion_rival}", j != null && j.guestChampion() != null && !j.guestChampion().isEmpty()
                        ? j.guestChampion() : "leur champion")
                .replace("{epreuve}", evName)
                .replace("{cle}", ev >= 0 ? TownRivalClient.keyName(ev) : "")
                .replace("{score}", j != null ? (j.scoreHost() + "-" + j.scoreGuest()) : "0-0")
                .trim();
    }

    /** Le cri de garde du bourg ({@link BourgGarrisonPacket#cry}) ; à défaut, le cri 0 du même bourg. */
    private static String cry(TownClient.Bourg b) {
        // The town fallback is passed to `BourgGarrisonPacket.cry` along with the cry index.
        String town = b != null && !b.name.isEmpty() ? b.name : "notre village";
        // No bourg, or no garrison view for it, leads to an empty cry and then the fallback below.
        BourgGarrisonPacket v = b == null ? null : TownGarrisonClient.view(b.id);
        // The stored cry index is masked to 0..255 before it is passed on.
        String c = v == null ? "" : BourgGarrisonPacket.cry(v.cry() & 0xFF, town);
        // An empty result, whether from a missing view or from `cry` itself, is replaced by cry 0
        // for the same town.
        return c.isEmpty() ? BourgGarrisonPacket.cry(0, town) : c;
    }

    /** Les entrées {@code rt<i>:} du dico de la scène, mises bout à bout — repli générique si vide. */
    private static String rentree(TownSceneClient.Known k) {
        // A null dictionary is treated as empty, so the scan finds nothing and the default line is
        // returned.
        List<String> names = k.scene.names() == null ? List.of() : k.scene.names();
        // All matched fragments are appended into one buffer, with no separators between them.
        StringBuilder sb = new StringBuilder(96);
        // Exactly the keys rt0, rt1 and rt2 are tried, in that order, whatever order they have in
        // the dictionary.
        for (int c = 0; c < 3; c++) {
            // The key includes the colon, so an entry such as "rt10x" does not match "rt1:".
            String key = "rt" + c + ":";
            // The list is scanned linearly for each key, three passes in all.
            for (String n : names) {
                // Null entries are skipped, and a key that is missing just contributes nothing.
                if (n != null && n.startsWith(key)) {
                    // Only the text after the key is copied. Example: `["rt1:B ", "rt0:A "]`
                    // yields "A B ".
                    sb.append(n, key.length(), n.length());
                    // Only the first entry for each key is used; later duplicates are ignored.
                    break;
                }
            }
        }
        // Spacing between fragments must come from the entries themselves; only the outer ends are
        // trimmed.
        String out = sb.toString().trim();
        // The same fallback is used when there are no `rt` entries and when they hold only
        // whitespace.
        return out.isEmpty() ? "Oyez ! La journee est faite !" : out;
    }

    /** Prénom du {@code i}-ème acteur de la scène — « l'ami » si inconnu. */
    private static String memberName(TownSceneClient.Known k, int i, TownClient.Bourg b) {
        // `i` follows the order of `mems`, which is deduplicated in arrival order and not sorted.
        // A one-member scene therefore gets "l'ami" for `{b}`.
        if (b == null || i >= k.mems.length) return "l'ami";
        // A figure that the bourg cannot find also falls back to "l'ami".
        TownClient.Fig f = b.find(k.mems[i].figId);
        // The first name comes from the figure's trade and seed, not from any text carried by the
        // scene.
        return f == null ? "l'ami" : TownIds.firstName(f.metier, f.seed);
    }

    /** Ville d'origine du premier acteur s'il est un invité — « loin » sinon. */
    private static String origin(TownSceneClient.Known k, TownClient.Bourg b) {
        // Only the first member is consulted, so an invited figure in second place never supplies
        // `{origine}`.
        if (b == null || k.mems.length == 0) return "loin";
        // Non-guests produce null here and fall through to "loin".
        GuestInfo g = b.guest(k.mems[0].figId);
        // A guest with a null or empty home name is treated the same as a non-guest.
        return g == null || g.homeName() == null || g.homeName().isEmpty() ? "loin" : g.homeName();
    }
}
