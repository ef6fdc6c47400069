/*
 * Draws a speech-bubble line for a context from fixed pools, skipping lines picked recently in
 * that same context and lines whose tokens lack data, then fills the tokens. pick is the single
 * entry point: it clamps the context, draws random indexes, asks recent whether each index is
 * blocked and calls remember only for the line it returns. The history lives in static arrays
 * shared by every caller, one ring of indexes plus a pick counter per context. clear wipes that
 * history for all contexts at once.
 */
package com.solvinix.client.sky;

import java.util.Arrays;
import java.util.Random;

/**
 * Les petites phrases du ciel : les bulles des aviateurs, par contexte,
 * avec une garde contre la répétition.
 *
 * Jetons : {lieu}, {devise}, {bourg} — une ligne à jeton n'est tirée que
 * quand la donnée existe.
 */
public final class SkyPhrases {
    /**
     * Only static members; instances are never made.
     */
    private SkyPhrases() {}

    /**
     * These values are the row indexes into POOLS, in the same order; pick clamps anything outside
     * 0..9, so 42 falls back to RIVAL and -3 to ARRIVE.
     */
    public static final int ARRIVE = 0, VIEW = 1, SPYGLASS = 2, POINT = 3, PAINT = 4,
            PICNIC = 5, LEAVE = 6, AIR = 7, LAUGH = 8, RIVAL = 9;

    /**
     * Rows must stay in the order of the context constants. Pool length sets the repeat window in
     * recent, e.g. 12 lines in AIR give a window of 6, 13 lines give 6, 14 lines give 7.
     */
    private static final String[][] POOLS = {
            { // ARRIVE — l'atterrissage
                    "Quelle vue !", "Pose en douceur, comme une plume.",
                    "Ah, la terre ferme... enfin, presque.",
                    "Tout le monde est la ? On compte les ailes.",
                    "Le courant nous a portes jusqu'ici, merci a lui.",
                    "{lieu} ! Je le reconnais d'en haut.",
                    "Pile sur l'aire, du travail d'orfevre.",
                    "Mes jambes tremblent encore du vol.",
                    "On replie les toiles, on souffle un peu.",
                    "J'ai vu trois villages en venant, et pas un nuage.",
                    "Pas un faux pas a l'atterrissage, je progresse.",
                    "Bienvenue a {lieu}, dit le vent.",
                    "Les toiles de {bourg} ont tenu bon."},
            { // VIEW — à regarder le panorama
                    "Quelle vue !", "On voit jusqu'au bout du monde d'ici.",
                    "Ce panorama vaut bien le detour.", "Le vent sent la foret de pins.",
                    "Regarde ces champs, on dirait une couverture.",
                    "{lieu}... le nom lui va bien.",
                    "\"{devise}\", c'est grave sur la pierre. J'aime ca.",
                    "D'ici, les montagnes ont l'air de dormir.",
                    "On reviendra au printemps, c'est promis.",
                    "Le batisseur de ce lieu avait l'oeil.",
                    "La riviere brille comme un ruban d'argent.",
                    "Silence... on entend les cloches au loin.",
                    "A {bourg}, personne ne me croira.",
                    "Le ciel est si grand qu'on s'y perdrait."},
            { // SPYGLASS — par la longue-vue
                    "Je vois un clocher, la-bas !", "Un troupeau de moutons, tout petits d'ici.",
                    "Tiens, un autre courant, a l'ouest.",
                    "Quelqu'un fait signe sur la colline ?", "La longue-vue ne ment jamais.",
                    "Je compte les toits... j'en suis a vingt.",
                    "Un aigle ! Ah non, c'est un aviateur.",
                    "Ce point noir, c'est une grotte ou une ombre ?",
                    "On distingue meme les fenetres d'ici.",
                    "La lentille est un peu sale, mais quel spectacle.",
                    "Je cherche notre route du retour.",
                    "Des fumees de cheminees, il fait bon vivre la-bas.",
                    "{lieu} a la meilleure vue du pays, c'est sur."},
            { // POINT — montrer du doigt
                    "Tu vois cette crete ? On l'a survolee.",
                    "La-bas, c'est par la qu'on rentre.",
                    "Regarde, le soleil touche la montagne.",
                    "Par-dela ces arbres, il y a la mer, je crois.",
                    "Ce chemin, la, mene au prochain village.",
                    "Suis mon doigt : le grand chene, tu le vois ?",
                    "C'est la que le courant nous a lances.",
                    "Un jour, on ira jusqu'a cette tour.",
                    "Ces nuages-la annoncent du beau temps.",
                    "Vers l'ouest, tout l'ouest, rien que l'ouest.",
                    "Tu vois la fumee ? Une forge, sans doute.",
                    "D'ici on embrasse toute la vallee.",
                    "La-bas, {bourg} nous attend."},
            { // PAINT — à la toile
                    "Un peu de bleu pour le ciel...", "Ne bouge pas, montagne, je te peins.",
                    "Le vert des collines est impossible a attraper.",
                    "Encore une touche et c'est fini. Enfin, presque.",
                    "Ce tableau ira au-dessus de ma cheminee.",
                    "J'ai oublie mon pinceau fin. Tant pis.",
                    "Le vent fait trembler la toile, c'est le style.",
                    "Je l'appellerai : \"Vue de {lieu}\".",
                    "Trois couleurs et un peu de patience.",
                    "Les nuages bougent trop vite pour moi.",
                    "Hmm, l'arbre est un peu penche. Artistique.",
                    "La lumiere change, vite, vite !",
                    "\"{devise}\"... je l'ecrirai dans le coin."},
            { // PICNIC — le pique-nique
                    "Qui a pris le fromage ?",
                    "Un pique-nique avec vue, rien de mieux.",
                    "Le pain a voyage, mais il est bon.",
                    "Attention aux miettes, le vent les emporte.",
                    "Une pomme ? J'en ai trois dans le panier.",
                    "On mange, on regarde, on repart. Parfait.",
                    "La nappe vient de {bourg}, on la plie bien.",
                    "Le vol, ca creuse !",
                    "Un peu de cidre pour feter l'atterrissage ?",
                    "Assis ici, on pourrait rester des heures.",
                    "Les fourmis aussi aiment la vue, on dirait.",
                    "Garde-moi une part de tarte, je reviens.",
                    "Manger en haut d'un panorama, quel luxe."},
            { // LEAVE — le départ, le vent qui tourne
                    "Allez, le courant nous attend.",
                    "On deplie les toiles, en route !",
                    "Merci {lieu}, a la prochaine.",
                    "Le vent tourne, c'est le moment.",
                    "Accrochez-vous, on remonte !",
                    "Dernier coup d'oeil, et on s'envole.",
                    "En formation, comme a l'aller.",
                    "Le soleil baisse, il faut rentrer.",
                    "Je passe devant cette fois !",
                    "Prochaine escale : la ou le vent voudra.",
                    "Bon, qui a range la nappe ?",
                    "Au revoir, panorama !",
                    "Cap sur {bourg} !"},
            { // AIR — en vol
                    "Bon vent !", "Belle toile, voyageur !", "On fait la course ?",
                    "Salut, compagnon du ciel !", "Attention au courant, il tire fort !",
                    "Le ciel est a tout le monde !", "Rejoins-nous au panorama !",
                    "Tu voles bien pour un rampant !", "Haut les ailes !",
                    "Pas trop pres, je suis chatouilleux !", "Quel temps pour voler !",
                    "On se croise la-haut, quelle chance !"},
            { // LAUGH — chute récente
                    "Ha ! Encore !", "Ha ha ! Le sol t'aime bien, on dirait.",
                    "Joli plongeon ! Dix sur dix.", "Ha ! Les pieds d'abord, la prochaine fois !",
                    "Tu embrasses toujours la pierre en arrivant ?",
                    "Ha ! Il plane comme un aigle, il atterrit comme un sac.",
                    "Debout, champion, le panorama ne va pas s'envoler.",
                    "Ha ha ! Je le raconterai a tout le village !",
                    "Ha ! Le panorama t'a fait une bise ?",
                    "Encore un atterrissage de canard !",
                    "Ha ! Tu cherchais une piece par terre ?",
                    "Bravo, tu as teste le sol pour nous !"},
            { // RIVAL — taquineries envers un lieu rival
                    "Coucou {lieu} ! On passait juste vous faire de l'ombre.",
                    "Vu d'en haut, {lieu} ressemble a un potager mal range !",
                    "{bourg} vole, {lieu} regarde. Comme d'habitude !",
                    "Un looping pour {lieu}, gratuit, c'est notre cadeau !",
                    "Alors {lieu}, on a perdu ses ailes ?",
                    "Vive {bourg} ! Et bonjour chez vous, les rampants !",
                    "Rendez-vous a la prochaine joute... si vous osez !",
                    "Vos toits ont besoin d'un coup de balai, on voit tout d'ici !",
                    "Un tonneau pour vous, un tonneau pour la gloire !",
                    "Ici, le ciel appartient a {bourg} !",
                    "On repassera demain, gardez-nous une place au soleil !",
                    "Levez la tete, ca vous fera les cervicales !",
                    "Meme vos poules volent plus haut que vous !"}
    };

    /** Garde anti-répétition : les N dernières phrases de CE contexte. */
    private static final int RECENT = 8;
    /**
     * Per-context ring of the last RECENT line indexes returned; the slot written next is LAST_N
     * modulo RECENT.
     */
    private static final int[][] LAST = new int[POOLS.length][RECENT];
    /**
     * Counts every pick made in a context since the last clear; it keeps growing past RECENT and
     * is only reset by clear.
     */
    private static final int[] LAST_N = new int[POOLS.length];
    /**
     * One unseeded generator shared by all contexts, so draws differ from run to run.
     */
    private static final Random RNG = new Random();

    /** Une phrase du contexte, jetons remplis. Évite les derniers tirés du
     * contexte (au plus {@value #RECENT}, et au plus la moitié du pool) ;
     * après 24 essais vains, une phrase déjà dite vaut mieux que le silence. */
    public static String pick(int context, String lieu, String devise, String bourg) {
        // Clamping keeps a bad context from throwing; the same clamped value is computed again as
        // ctx so that history and pool always match.
        String[] pool = POOLS[Math.max(0, Math.min(POOLS.length - 1, context))];
        int ctx = Math.max(0, Math.min(POOLS.length - 1, context));
        // Les lignes récentes et celles à jetons absents sont sautées.
        for (int tries = 0; tries < 24; tries++) {
            // Draws are uniform and may hit the same index twice; the 24-try cap bounds the loop
            // even when most lines are blocked.
            int i = RNG.nextInt(pool.length);
            // Recency is checked before tokens, so a blocked line costs a try even when its data
            // is present.
            if (recent(ctx, i)) continue;
            String s = pool[i];
            // A line needing a token whose data is null is skipped; non-null data, even an empty
            // string, lets the line through.
            if (s.contains("{lieu}") && lieu == null) continue;
            if (s.contains("{devise}") && devise == null) continue;
            if (s.contains("{bourg}") && bourg == null) continue;
            // Only the returned line enters the history; lines skipped above leave no trace.
            remember(ctx, i);
            // replace substitutes every occurrence; the checks above guarantee that any token left
            // in s has non-null data here.
            if (lieu != null) s = s.replace("{lieu}", lieu);
            if (devise != null) s = s.replace("{devise}", devise);
            if (bourg != null) s = s.replace("{bourg}", bourg);
            return s;
        }
        // Repli : une ligne sans jeton ; sinon la première, jetons vidés
        // (jamais de « {lieu} » brut affiché).
        for (String s : pool) if (s.indexOf('{') < 0) return s;
        // Reached only after 24 failed tries. The fallback ignores recency and is not remembered:
        // in ARRIVE it returns "Quelle vue !", the first line without a brace. Only if every line
        // holds a brace is the first line returned, its tokens erased and the result trimmed.
        return pool[0].replace("{lieu}", "").replace("{devise}", "").replace("{bourg}", "").trim();
    }

    /**
     * True when index i is among the newest picks of context ctx, within the window.
     */
    private static boolean recent(int ctx, int i) {
        // The window is at most RECENT and at most half the pool, so at least half the lines stay
        // drawable; the floor of 1 still blocks an immediate repeat in a pool of one line.
        int window = Math.max(1, Math.min(RECENT, POOLS[ctx].length / 2));
        // Early on fewer picks exist than the window: after 3 picks only 3 entries are checked, so
        // stale ring slots are never read.
        int n = Math.min(LAST_N[ctx], window);
        // Walks back from the newest entry; with LAST_N = 10 it reads slots 1, 0, 7, 6 and onward,
        // floorMod keeping the slot in 0..7.
        for (int k = 0; k < n; k++)
            if (LAST[ctx][Math.floorMod(LAST_N[ctx] - 1 - k, RECENT)] == i) return true;
        // Lines older than the window may be drawn again.
        return false;
    }

    /**
     * Appends index i as the newest pick of ctx, overwriting the oldest entry once RECENT are
     * stored.
     */
    private static void remember(int ctx, int i) {
        // Slot LAST_N modulo RECENT is the oldest entry once the ring is full, so writing here
        // keeps the last eight picks in order.
        LAST[ctx][LAST_N[ctx] % RECENT] = i;
        LAST_N[ctx]++;
    }

    /**
     * Resetting the counters is enough: with LAST_N at 0, recent checks no entries, so old indexes
     * left in LAST are never read.
     */
    static void clear() { Arrays.fill(LAST_N, 0); }
}
