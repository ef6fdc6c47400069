/*
 * Runs a shared building goal for the active chapter, where players hand in the item in their main
 * hand by right-clicking one configured block. Each config line's item specs are parsed once into
 * a per-line value table and cached. contribute screens the click: it checks for an active goal, a
 * finished goal, an unrelated item, game mode, run status, distance and a 300 ms per-player gap,
 * then calls give. give credits whole items within the account, household and line limits. When
 * every line reaches its target, complete stamps the run, adds the unlock flag, picks the
 * benefactors, saves state, places a timed plaque and announces the result.
 */
package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.social.AddressHash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Le CHANTIER COLLECTIF d'un chapitre : les joueurs livrent des matériaux en
 * cliquant un bloc précis du monde.
 *
 * <ul>
 *   <li>chaque ligne du chantier a une cible, et une part plafonnée par compte
 *       et par foyer (empreinte d'adresse) ;</li>
 *   <li>une fois toutes les lignes remplies, une plaque des bienfaiteurs est
 *       posée : les 8 meilleurs foyers, plus un tirage parmi les autres
 *       bâtisseurs ayant atteint le seuil « bienfaiteur ».</li>
 * </ul>
 */
final class ChapterGoal {

    /**
     * Holds only static members and is never instantiated.
     */
    private ChapterGoal() {
    }

    /** Rayon (en blocs) autour du chantier pour pouvoir contribuer. */
    static final double NEAR = 8.0;
    /**
     * Minimum time between two accepted clicks from the same player; faster clicks are still
     * consumed but do nothing.
     */
    private static final long CONTRIB_GAP_MS = 300L;
    /**
     * Together with the goal name this forms the monument title, which ensurePlaque also uses as
     * its lookup key, so both places must build the same string.
     */
    private static final String PLAQUE = "Plaque des bienfaiteurs";

    /**
     * Parsed form of one line: exact items with their unit value, plus tags whose values sit at
     * the same index in tagValues.
     */
    private static final class Resolved {
        final Map<Item, Integer> items;
        final List<TagKey<Item>> tags;
        final List<Integer> tagValues;

        Resolved(Map<Item, Integer> items, List<TagKey<Item>> tags, List<Integer> tagValues) {
            this.items = items;
            this.tags = tags;
            this.tagValues = tagValues;
        }

        /** Valeur (en « unité ») d'un objet pour CETTE ligne, 0 s'il n'y compte pas. */
        int value(ItemStack s) {
            // An exact item entry wins over tags; among tags, the first match in config order
            // decides the value.
            Integer v = items.get(s.getItem());
            if (v != null) {
                return v;
            }
            for (int i = 0; i < tags.size(); i++) {
                if (s.is(tags.get(i))) {
                    return tagValues.get(i);
                }
            }
            return 0;
        }
    }

    /**
     * Keyed by Line identity, so a Line object that is replaced misses the cache, while a Line
     * edited in place keeps its old entry until invalidate runs.
     */
    private static final Map<ChapterConfig.Line, Resolved> RESOLVED =
            new IdentityHashMap<>();

    /** Vide le cache des items/tags résolus. */
    static void invalidate() {
        // Leaves the click timestamps in LAST untouched, unlike clearRuntime.
        RESOLVED.clear();
    }

    /** Vide le cache des items/tags résolus et l'anti-répétition des clics. */
    static void clearRuntime() {
        RESOLVED.clear();
        LAST.clear();
    }

    /**
     * Resolves lazily on first use. The fallback list is used only when the main list gives
     * neither a valid item nor a tag, and the result is cached even when empty, in which case
     * value() returns 0 for every stack.
     */
    private static Resolved resolved(ChapterConfig.Line l) {
        Resolved r = RESOLVED.get(l);
        if (r == null) {
            r = resolve(l.items);
            if (r.items.isEmpty() && r.tags.isEmpty()) {
                // aucun objet valide : la liste de secours
                r = resolve(l.fallback);
            }
            RESOLVED.put(l, r);
        }
        return r;
    }

    /**
     * Each spec is either "id" or "id=value", and a leading "#" marks an item tag;
     * "#minecraft:logs=2" adds a tag worth 2 per item.
     */
    private static Resolved resolve(List<String> specs) {
        Map<Item, Integer> items = new LinkedHashMap<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (String spec : specs) {
            String id = spec;
            int v = 1;
            int eq = spec.indexOf('=');
            // The split needs '=' after at least one character; a spec with no '=' is used
            // untrimmed as the id, with value 1.
            if (eq > 0) {
                id = spec.substring(0, eq).trim();
                try {
                    // Clamps the value to 1..10000: "=0" gives 1 and "=50000" gives 10000, while
                    // an unparseable number keeps the default of 1.
                    v = Math.max(1, Math.min(10_000, Integer.parseInt(spec.substring(eq + 1).trim())));
                } catch (NumberFormatException ignored) {
                }
            }
            if (id.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(id.substring(1));
                if (rl != null) {
                    tags.add(TagKey.create(Registries.ITEM, rl));
                    values.add(v);
                }
            } else {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                // Ids that cannot be parsed or are not registered map to AIR and are dropped; tags
                // are kept without checking whether they exist.
                Item it = rl == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.AIR);
                if (it != Items.AIR) {
                    items.put(it, v);
                }
            }
        }
        return new Resolved(items, tags, values);
    }

    // ----------------------------------------------------- comptes derivés

    /** Icône d'une ligne : celle de la config, sinon le 1er objet, sinon un coffre. */
    static String iconOf(ChapterConfig.Line l) {
        // Returns the config icon only if it names a registered item, otherwise the first exact
        // item in config order (the LinkedHashMap keeps that order); tags are never used as the
        // icon.
        ResourceLocation rl = ResourceLocation.tryParse(l.icon);
        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
            return l.icon;
        }
        for (Item it : resolved(l).items.keySet()) {
            return BuiltInRegistries.ITEM.getKey(it).toString();
        }
        return "minecraft:chest";
    }

    /**
     * Per-account and per-household limit: capPct percent of the target, rounded up and at least
     * 1; target 500 at 15 % gives 75, and target 3 at 10 % gives ceil(0.3) = 1.
     */
    static int cap(ChapterConfig.Goal g, ChapterConfig.Line l) {
        return Math.max(1, (int) Math.ceil(l.target * g.capPct / 100.0));
    }

    /**
     * Same formula with rewardPct; reaching this amount on any line makes a player eligible for
     * the benefactor draw.
     */
    static int rewardAt(ChapterConfig.Goal g, ChapterConfig.Line l) {
        return Math.max(1, (int) Math.ceil(l.target * g.rewardPct / 100.0));
    }

    /** Toutes les lignes ont-elles atteint leur cible ? */
    static boolean reached(ChapterConfig.Chapter c, ChapterState.Run r) {
        // A goal with no lines never counts as reached, so it can never complete.
        if (c.goal.lines.isEmpty()) {
            return false;
        }
        for (int i = 0; i < c.goal.lines.size(); i++) {
            // Expects r.progress to have one entry per line, in the same order as c.goal.lines.
            if (r.progress[i] < c.goal.lines.get(i).target) {
                return false;
            }
        }
        return true;
    }

    /** Pourcentage moyen d'avancement du chantier (0..1). */
    static float overall(ChapterConfig.Chapter c, ChapterState.Run r) {
        int n = c.goal.lines.size();
        if (n == 0) {
            return 0f;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // Each line is capped at 100 % so an overfilled line cannot make up for others: lines
            // at 120 % and 40 % average (1 + 0.4) / 2 = 0.7.
            sum += Math.min(1.0, r.progress[i]
                    / (double) c.goal.lines.get(i).target);
        }
        return (float) (sum / n);
    }

    // ------------------------------------------------------- actions

    /** Joueur à moins de NEAR blocs du point du chantier, dans la bonne dimension ? */
    static boolean near(ServerPlayer p, ChapterConfig.Goal g) {
        // The dimension is compared by its id string against g.dim; if no point is set, nobody is
        // ever near.
        if (!g.pointSet || !p.level().dimension().location().toString().equals(g.dim)) {
            return false;
        }
        // Measures to the block centre using squared distance, so 8 blocks means a limit of 64.
        return p.distanceToSqr(g.x + 0.5, g.y + 0.5, g.z + 0.5) <= NEAR * NEAR;
    }

    /** Le bloc cliqué est-il LE chantier du chapitre actif ? */
    static boolean isChantier(String dim, BlockPos pos) {
        // Matches only the exact integer block position of the active chapter's goal point.
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (c == null || !c.goal.pointSet || !c.goal.dim.equals(dim)) {
            return false;
        }
        return pos.getX() == c.goal.x && pos.getY() == c.goal.y
                && pos.getZ() == c.goal.z;
    }

    /**
     * Contribution : le joueur tient un matériau (main principale) et a cliqué
     * le chantier.
     *
     * @return true si le clic est consommé par le chantier
     */
    static boolean contribute(ServerPlayer p, boolean viaBlock) {
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (c == null || c.goal.lines.isEmpty()) {
            // Block clicks (viaBlock) get no message here, so the block's normal use goes ahead
            // silently.
            if (!viaBlock) {
                tell(p, "Aucun chantier collectif en ce moment.");
            }
            return false;    // pas notre événement : le bloc reste ouvrable
        }
        if (r.goalReachedAt > 0) {
            // chantier achevé : on ne prend plus rien
            if (!viaBlock) {
                tell(p, "Le " + c.goal.name + " est acheve : merci a tous les batisseurs !");
            }
            return false;
        }
        ItemStack stack = p.getMainHandItem();
        // objet étranger au chantier, clic sur le bloc : on laisse passer le clic
        if (viaBlock && !stack.isEmpty() && lineFor(c, r, stack) == -2) {
            return false;
        }
        // Creative and spectator players are refused before any check of distance, item or
        // throttle.
        if (p.isCreative() || p.isSpectator()) {
            tell(p, "Pas de contribution en mode creatif.");
            return true;
        }
        // Any status other than 1 is treated as paused.
        if (r.status != 1) {
            tell(p, "Le chapitre est en pause : le chantier rouvre bientot.");
            return true;
        }
        if (!near(p, c.goal)) {
            tell(p, "Approche-toi du chantier du " + c.goal.name
                    + " (moins de " + fmt(NEAR) + " blocs).");
            return true;
        }
        // The throttle runs after the distance check, so refused far-away clicks leave no
        // timestamp.
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        // The stamp for this player was read before the clear, so this click is still throttled,
        // but every other player's gap is reset.
        if (LAST.size() > 512) {
            LAST.clear();    // borne la table anti-répétition
        }
        if (last != null && now - last < CONTRIB_GAP_MS) {
            return true;
        }
        // The stamp is set before the summary and before give, so both a summary and a refused
        // delivery count toward the gap and toward justUsed.
        LAST.put(p.getUUID(), now);
        if (stack.isEmpty()) {
            summary(p, c, r);
            return true;
        }
        // Shrinking the stack would remove a filled container together with its contents, so such
        // items are refused.
        if (hasContents(stack)) {
            tell(p, "Vide d'abord ce conteneur : on ne donne que des objets simples.");
            return true;
        }
        give(p, c, r, stack, now);
        return true;
    }

    /** Le joueur a-t-il cliqué le chantier il y a moins d'une seconde ? */
    static boolean justUsed(ServerPlayer p) {
        // Uses a one-second window, longer than the 300 ms gap, and only sees clicks that passed
        // the throttle.
        Long last = LAST.get(p.getUUID());
        return last != null && System.currentTimeMillis() - last < 1000;
    }

    /**
     * Player UUID mapped to the epoch milliseconds of their last accepted click; kept small by
     * clearing it once it holds more than 512 entries.
     */
    private static final Map<java.util.UUID, Long> LAST = new HashMap<>();

    /** Ligne correspondant à l'objet tenu : -1 = lignes concernées pleines, -2 = objet étranger. */
    private static int lineFor(ChapterConfig.Chapter c, ChapterState.Run r, ItemStack stack) {
        boolean full = false;
        for (int i = 0; i < c.goal.lines.size(); i++) {
            if (resolved(c.goal.lines.get(i)).value(stack) > 0) {
                if (r.progress[i] < c.goal.lines.get(i).target) {
                    return i;
                }
                full = true;
            }
        }
        return full ? -1 : -2;
    }

    /** L'objet tenu (coffre, sac…) a-t-il un contenu ? */
    private static boolean hasContents(ItemStack s) {
        // True if any slot of a container component holds an item, or if a bundle is not empty.
        ItemContainerContents cc = s.get(DataComponents.CONTAINER);
        if (cc != null && cc.nonEmptyStream().findAny().isPresent()) {
            return true;
        }
        BundleContents bc = s.get(DataComponents.BUNDLE_CONTENTS);
        return bc != null && !bc.isEmpty();
    }

    /**
     * An empty string means no household: the hash is unknown or flagged as a proxy, and then only
     * the account cap applies.
     */
    private static String household(ServerPlayer p) {
        String h = AddressHash.noteHash(p);
        return h == null || AddressHash.isProxy(h) ? "" : h;
    }

    private static void give(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.Run r,
                             ItemStack stack, long now) {
        ChapterConfig.Goal g = c.goal;
        // Uses the same lookup as the check in contribute, but here both failure codes produce a
        // message.
        int li = lineFor(c, r, stack);
        if (li < 0) {
            tell(p, li == -1
                    ? "Cette ligne du chantier est deja pleine : apporte autre chose !"
                    : "Le chantier n'a pas besoin de cet objet.");
            return;
        }
        ChapterConfig.Line l = g.lines.get(li);
        int value = resolved(l).value(stack);
        ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
        if (rec == null) {
            return;
        }
        String house = household(p);
        // A known household overwrites rec.house; an empty one keeps the household recorded
        // earlier.
        if (!house.isEmpty()) {
            rec.house = house;
        }
        // One counter array per household, created on its first delivery; after 20,000 households,
        // new ones get no entry and are limited only by the account cap.
        int[] hh = house.isEmpty() ? null : r.households.get(house);
        if (hh == null && !house.isEmpty() && r.households.size() < 20_000) {
            hh = new int[8];
            r.households.put(house, hh);
        }
        int cap = cap(g, l);
        int accountLeft = cap - rec.contrib[li];
        // Without a household entry, houseLeft mirrors accountLeft, so it never adds a limit of
        // its own.
        int houseLeft = hh == null ? accountLeft : cap - hh[li];
        int lineLeft = l.target - r.progress[li];
        if (accountLeft <= 0) {
            tell(p, "Ta part de « " + l.label + " » est complete (" + fmt(g.capPct)
                    + " % max par compte) : merci !");
            return;
        }
        if (houseLeft <= 0) {
            tell(p, "La part de ton foyer pour « " + l.label + " » est complete ("
                    + fmt(g.capPct) + " % par adresse) : merci !");
            return;
        }
        int allowed = Math.min(accountLeft, Math.min(houseLeft, lineLeft));
        // Only whole items are taken: if a single item is worth more than the room left, nothing
        // is taken, and the message names the line or the personal share depending on which limit
        // is too small.
        if (allowed < value) {
            tell(p, lineLeft < value
                    ? "Cette ligne est presque complete : apporte un objet plus petit."
                    : "Ta part est presque complete : apporte un objet plus petit.");
            return;
        }
        // Example: cap 75 with 60 given leaves 15, household room 20, line room 100, so allowed is
        // 15; at value 4 this takes min(64, 15 / 4 = 3) = 3 items for a credit of 12.
        int n = Math.min(stack.getCount(), allowed / value);
        int credit = n * value;
        // Taken before crediting so the builder toast fires only when the threshold is crossed.
        boolean wasBelow = rec.contrib[li] < rewardAt(g, l);
        // les diamants donnés (bruts ou en blocs) sont aussi journalisés à part
        long diamonds = stack.is(net.minecraft.world.item.Items.DIAMOND) ? n
                : stack.is(net.minecraft.world.item.Items.DIAMOND_BLOCK) ? 9L * n : 0L;
        // Shrinks the held stack itself, then marks the inventory changed and broadcasts so the
        // client sees the new count.
        stack.shrink(n);
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        // The journal records the item count n, not the credited units.
        com.solvinix.economy.EconomyJournal.noteCommonsOut("chapitre", n);
        if (diamonds > 0) {
            com.solvinix.economy.EconomyJournal.noteDiamondsOut("chapitre", diamonds);
        }
        // The same credit goes to the account, household and line counters, so the three limits
        // stay in step.
        rec.contrib[li] += credit;
        if (hh != null) {
            hh[li] += credit;
        }
        r.progress[li] += credit;
        rec.lastContrib = now;
        ChapterState.markDirty();
        // Multiplies as long to avoid int overflow, and caps the value at 100.
        int pct = (int) Math.min(100, r.progress[li] * 100L / l.target);
        ChapterService.toast(p, "⚒", "Chantier : +" + credit + " " + l.label,
                "Ta part " + rec.contrib[li] + " / " + cap + " · ligne a " + pct + " %",
                0xD9A441);
        if (wasBelow && rec.contrib[li] >= rewardAt(g, l)) {
            ChapterService.toast(p, "★", "Batisseur du " + c.label() + " !",
                    "Ton nom peut figurer sur la plaque des bienfaiteurs", 0xFFD966);
        }
        // Checked after every delivery; complete resyncs every online player, otherwise only this
        // player is re-evaluated and synced.
        if (reached(c, r)) {
            complete(p.getServer(), c, r);
        } else {
            ChapterTrack.evaluate(p, c, r);
            ChapterSync.send(p);
        }
    }

    /**
     * Shown on an empty-hand click: the overall percent, each line's percent, and the player's own
     * count against the cap only on lines they have delivered to.
     */
    private static void summary(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.Run r) {
        StringBuilder sb = new StringBuilder(c.goal.name + " : "
                + Math.round(overall(c, r) * 100) + " %");
        ChapterState.PlayerRec rec = r.players.get(p.getUUID());
        for (int i = 0; i < c.goal.lines.size(); i++) {
            ChapterConfig.Line l = c.goal.lines.get(i);
            sb.append(" · ").append(l.label).append(' ')
                    .append(Math.min(100, r.progress[i] * 100L / l.target)).append('%');
            if (rec != null && rec.contrib[i] > 0) {
                sb.append(" (toi ").append(rec.contrib[i]).append('/').append(cap(c.goal, l)).append(')');
            }
        }
        p.sendSystemMessage(Component.literal(
                "⚒ " + sb + ". Tiens un materiau en main et clic droit sur le chantier.")
                .withStyle(st -> st.withColor(0xD9A441)));
    }

    // ------------------------------------------------------- accomplissement

    private static void complete(MinecraftServer server, ChapterConfig.Chapter c,
                                 ChapterState.Run r) {
        long now = System.currentTimeMillis();
        // Setting goalReachedAt first makes contribute refuse any further deliveries.
        r.goalReachedAt = now;
        // The flag is skipped silently once 64 flags exist.
        if (!c.goal.unlockFlag.isEmpty() && ChapterState.flags.size() < 64) {
            ChapterState.flags.add(c.goal.unlockFlag);
        }
        // Benefactors are chosen before the flush and before the plaque, so the saved state and
        // the plaque text hold the same list.
        pickBenefactors(c, r);
        ChapterState.markDirty();
        ChapterState.flush(true);
        placePlaque(server, c, r, now);
        // annonce : honneur, toast pour tous et webhook
        int builders = 0;
        // Counts every player record with contributed(), regardless of household.
        for (ChapterState.PlayerRec rec : r.players.values()) {
            if (rec.contributed()) {
                builders++;
            }
        }
        if (Ranks.getMonuments() != null) {
            // The honour names the first benefactor, who has the highest share, or "?" when there
            // is none.
            Ranks.getMonuments().addHonor(server,
                    r.benefactors.isEmpty() ? "?" : r.benefactors.get(0),
                    c.goal.name + " acheve · " + builders + " batisseurs");
        }
        ChapterService.toastAll(server, "Le " + c.goal.name + " est acheve !",
                c.goal.announce.isEmpty() ? builders + " batisseurs · merci a tous !" : c.goal.announce);
        com.solvinix.integration.DiscordWebhook.send("Chapitre", null,
                "🏗 **Le " + com.solvinix.integration.DiscordWebhook.plain(c.goal.name) + " est acheve !** "
                        + builders + " batisseurs"
                        + (c.goal.announce.isEmpty() ? ""
                                : " · " + com.solvinix.integration.DiscordWebhook.plain(c.goal.announce)));
        Ranks.LOGGER.info("[chapitres] goal '{}' reached ({} builders), flag '{}'",
                c.goal.id, builders, c.goal.unlockFlag);
        // réévalue le suivi de tous les joueurs connectés
        if (server != null) {
            // Completion changes tracking for everyone, so every online player is re-evaluated
            // before the sync to all players.
            for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                ChapterTrack.evaluate(o, c, r);
            }
        }
        ChapterSync.sendAll(server);
    }

    /**
     * Bienfaiteurs : le meilleur bâtisseur de chaque foyer, les 8 premiers par
     * part, complétés d'UN tirage parmi les suivants ayant atteint le seuil
     * « bienfaiteur ».
     */
    private static void pickBenefactors(ChapterConfig.Chapter c, ChapterState.Run r) {
        // Groups records by household, or by player UUID when there is none, and keeps the highest
        // share per group; on a tie the first record seen stays, because the comparison is strict.
        Map<String, ChapterState.PlayerRec> best = new HashMap<>();
        for (Map.Entry<java.util.UUID, ChapterState.PlayerRec> e : r.players.entrySet()) {
            ChapterState.PlayerRec rec = e.getValue();
            if (!rec.contributed()) {
                continue;
            }
            String key = rec.house.isEmpty() ? e.getKey().toString() : rec.house;
            ChapterState.PlayerRec cur = best.get(key);
            if (cur == null || share(c, rec) > share(c, cur)) {
                best.put(key, rec);
            }
        }
        List<ChapterState.PlayerRec> all = new ArrayList<>(best.values());
        // Sorts by share in descending order.
        all.sort((x, y) -> Double.compare(share(c, y), share(c, x)));
        // Cleared first so the list is rebuilt, not appended to.
        r.benefactors.clear();
        for (int i = 0; i < all.size() && i < 8; i++) {
            r.benefactors.add(all.get(i).name);
        }
        // le tirage au sort parmi les autres foyers qualifiés
        List<ChapterState.PlayerRec> rest = new ArrayList<>();
        // Example: with 12 groups, ranks 9 to 12 are checked, and if two of them qualify, one of
        // those two is drawn, for 9 names in all.
        for (int i = 8; i < all.size(); i++) {
            if (qualified(c, all.get(i))) {
                rest.add(all.get(i));
            }
        }
        if (!rest.isEmpty()) {
            r.benefactors.add(rest.get(RNG.nextInt(rest.size())).name);
        }
    }

    /**
     * Unseeded, so each draw differs from one server start to the next.
     */
    private static final Random RNG = new Random();

    private static String plaqueText(ChapterState.Run r) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.benefactors.size(); i++) {
            // Names are joined with " · " and a new line starts before index 3, 6 and so on, so
            // nine names form three rows of three.
            sb.append(i == 0 ? "" : (i % 3 == 0 ? "\n" : " · ")).append(r.benefactors.get(i));
        }
        return sb.toString();
    }

    /** Part globale (somme des fractions de cible apportées) — tri des bienfaiteurs. */
    static double share(ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        // Sums the fraction of each line's target that this player gave: 50/500 + 30/100 = 0.4.
        double s = 0;
        for (int i = 0; i < c.goal.lines.size(); i++) {
            s += rec.contrib[i] / (double) c.goal.lines.get(i).target;
        }
        return s;
    }

    /** A atteint le seuil « bienfaiteur » sur au moins une ligne ? */
    static boolean qualified(ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        // One line at or above its reward threshold is enough.
        for (int i = 0; i < c.goal.lines.size(); i++) {
            if (rec.contrib[i] >= rewardAt(c.goal, c.goal.lines.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static void placePlaque(MinecraftServer server, ChapterConfig.Chapter c,
                                    ChapterState.Run r, long now) {
        // Does nothing without a goal point, a monuments service or at least one benefactor, and
        // then plaqueUntil is left as it was.
        if (!c.goal.pointSet || Ranks.getMonuments() == null || r.benefactors.isEmpty()) {
            return;
        }
        // Converts plaqueDays to milliseconds; the plaque sits centred 2 blocks above the goal
        // block and receives its lifetime in milliseconds.
        r.plaqueUntil = now + c.goal.plaqueDays * 86_400_000L;
        Ranks.getMonuments().addMonument(server, c.goal.dim,
                c.goal.x + 0.5, c.goal.y + 2, c.goal.z + 0.5,
                PLAQUE + " · " + c.goal.name, plaqueText(r), 0xD9A441, r.plaqueUntil - now);
    }

    /** Repose la plaque si le chantier est achevé, la plaque encore valide, mais absente. */
    static void ensurePlaque(MinecraftServer server, ChapterConfig.Chapter c,
                             ChapterState.Run r, long now) {
        // Does nothing before completion, after expiry, without monuments or without a goal point.
        if (r.goalReachedAt <= 0 || r.plaqueUntil <= now
                || Ranks.getMonuments() == null || !c.goal.pointSet) {
            return;
        }
        // The lookup uses x, z and title, not y, and a re-placed plaque gets only the time still
        // remaining.
        if (!Ranks.getMonuments().hasMonument(c.goal.dim, c.goal.x + 0.5, c.goal.z + 0.5,
                PLAQUE + " · " + c.goal.name)) {
            Ranks.getMonuments().addMonument(server, c.goal.dim,
                    c.goal.x + 0.5, c.goal.y + 2, c.goal.z + 0.5,
                    PLAQUE + " · " + c.goal.name, plaqueText(r), 0xD9A441, r.plaqueUntil - now);
        }
    }

    // ----------------------------------------------------------- gazette

    static void gazetteLines(ChapterConfig.Chapter c, ChapterState.Run r,
                             long from, long to, List<String> out) {
        // For a finished goal, reports only if completion falls in [from, to) and otherwise adds
        // nothing; a running goal reports its progress in every call.
        if (c.goal.lines.isEmpty()) {
            return;
        }
        int builders = 0;
        for (ChapterState.PlayerRec rec : r.players.values()) {
            if (rec.contributed()) {
                builders++;
            }
        }
        if (r.goalReachedAt > 0) {
            if (r.goalReachedAt >= from && r.goalReachedAt < to) {
                out.add("Le " + c.goal.name + " est acheve : " + builders + " batisseurs !");
                if (!r.benefactors.isEmpty()) {
                    out.add("Plaque des bienfaiteurs : " + String.join(", ", r.benefactors));
                }
            }
            return;
        }
        StringBuilder sb = new StringBuilder("Chantier du " + c.goal.name + " : "
                + Math.round(overall(c, r) * 100) + " %");
        for (int i = 0; i < c.goal.lines.size(); i++) {
            ChapterConfig.Line l = c.goal.lines.get(i);
            // Labels are lowercased with Locale.ROOT so the result does not depend on the server
            // locale.
            sb.append(i == 0 ? " (" : ", ").append(l.label.toLowerCase(java.util.Locale.ROOT))
                    .append(' ').append(Math.min(100, r.progress[i] * 100L / l.target)).append('%');
        }
        out.add(sb.append(") · ").append(builders).append(" batisseurs").toString());
    }

    static String fmt(double v) {
        // Whole numbers print without decimals and others use a decimal comma: 8.0 gives "8" and
        // 12.5 gives "12,5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v).replace('.', ',');
    }

    static void tell(ServerPlayer p, String text) {
        // Every goal message goes out as a toast titled "Chantier" in the goal colour.
        ChapterService.toast(p, "⚒", "Chantier", text, 0xD9A441);
    }
}
