/*
 * Drives a Fair event once per second and closes it at the end. Each tick, second checks that this
 * event is the one FoireService drives. It then builds or reloads the shared FairRuntime through
 * begin, counts visitors every 5 ticks, ticks the market, race and shooting games, and saves every
 * 30 ticks. end stops the games, or rebuilds the state from disk after a restart, and closes the
 * order. It then builds the Recap and grants badges. deliver sends the results to the Gazette, the
 * town journal and the host, and end finally clears the saved state. abort stops and saves without
 * giving rewards, so a later begin for the same event picks up where it left off.
 */
package com.solvinix.events.ritual.fair;

import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.events.EventRewards;
import com.solvinix.events.ritual.FoireService;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.events.ritual.RitualStore;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.social.AddressHash;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownJournal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * La Foire : conduit le tir, la course et le marche d'un evenement {@code ritual:"foire"}.
 * A la fin : une Gazette qui nomme les vainqueurs, les deux badges (Roi du tir / Coureur du
 * village) et les records (foire la plus frequentee, tir, course, etal le plus couru).
 *
 * L'etat vit en memoire et est sauve au debut, a la fin et toutes les trente secondes.
 */
public final class FairSession {
    private static final int GREEN = FairRuntime.COLOR;
    /** Gris des sous-titres. */
    private static final int GREY = 0xAAB3C2;

    /**
     * Static tick counter shared by all Fairs and never reset; it only increases on ticks where
     * the level is found.
     */
    private static int seconds;

    private FairSession() {}

    /** Compte-rendu de fin : lignes, texte du monument, vainqueurs, premier gagnant et nombre de visiteurs. */
    public record Recap(List<String> lines, String monument, String winners, UUID winner, int visitors) {}

    /** L'id du bourg qui accueille la Foire en cours, -1 s'il n'y en a pas. */
    public static int activeHost() {
        FairRuntime f = FairRuntime.current;
        return f == null ? -1 : f.bourg;
    }

    /** Tic chaque seconde : demarre au besoin la Foire conduite par FoireService, puis fait tourner les jeux. */
    public static void second(MinecraftServer server, GameEvent e, long now) {
        // Any event other than the one FoireService currently drives is skipped, even if it is
        // also a Fair.
        GameEvent driven = FoireService.activeFoire();
        if (driven == null || !driven.id.equals(e.id)) return;
        FairRuntime f = FairRuntime.current;
        // Lazily opens the Fair on its first tick, or when a different event replaced the current
        // one.
        if (f == null || !f.event.equals(e.id)) f = begin(server, e);
        ServerLevel level = Ranks.levelByDim(f.dim);
        // An unloaded dimension skips the whole tick, including the periodic save.
        if (level == null) return;

        // Recensement des visiteurs toutes les 5 secondes.
        if (++seconds % 5 == 0) census(level, f);

        f.market.second(level, e);
        f.race.second(level, now);
        f.tir.second(level, now);

        if (seconds % 30 == 0) save(f);
    }

    /** Ouvre la Foire : zone, commande de la semaine si possible, et annonce aux presents. */
    private static FairRuntime begin(MinecraftServer server, GameEvent e) {
        FairRuntime old = FairRuntime.current;
        // Stops the previous Fair's games and tells clients to drop its zone before it is
        // replaced.
        if (old != null) stopGames(old);
        BourgRegistry towns = BourgRegistry.get();
        Bourg v = towns != null && e.villageId >= 0 ? towns.get(e.villageId) : null;
        FairRuntime f = new FairRuntime(e, v);
        // Un redemarrage en cours de Foire ne perd ni les scores ni les visiteurs.
        RitualStore store = RitualStore.get();
        // Must run before orderOpen is tested below, so a reload does not open the week's order a
        // second time.
        if (store != null) f.readJson(store.fairState);
        FairRuntime.current = f;
        f.sendZone(server, 0);

        String order = "";
        // The order needs a known town and is opened only if FairOrder.open accepts it; its theme
        // is chosen from the ISO week of the start time.
        if (v != null && !f.orderOpen && FairOrder.open(v, e.id, isoWeek(e.startAt), e.endAt)) {
            f.orderOpen = true;
            order = FairOrder.theme(isoWeek(e.startAt))[0];
        }
        ServerLevel level = Ranks.levelByDim(f.dim);
        if (level != null) {
            List<ServerPlayer> here = new ArrayList<>();
            // Only players inside the village bounds get the opening toast.
            for (ServerPlayer p : level.players()) if (f.inVillage(p)) here.add(p);
            String line = "Marche ouvert \u00b7 tir a la cible \u00b7 course du village"
                    + (order.isEmpty() ? "" : " \u00b7 commande : " + order);
            RanksPopups.toast(here, RanksPopups.Toast
                    .of(RanksPopups.itemIcon("minecraft:emerald"),
                            Component.literal("La Foire commence a " + f.place)
                                    .withStyle((UnaryOperator<Style>) s -> s.withColor(GREEN)),
                            Component.literal(line).withStyle((UnaryOperator<Style>) s -> s.withColor(GREY)), GREEN)
                    .ticks(200));
        }
        // Saved at once so that a restart right after opening keeps orderOpen.
        save(f);
        Ranks.LOGGER.info("[foire] on the spot: {} (bourg #{}), order {}",
                f.place, f.bourg, f.orderOpen ? "open" : "none");
        return f;
    }

    /** Le numero de semaine ISO de l'ouverture : de quoi choisir le theme de la commande. */
    private static int isoWeek(long ms) {
        String k = Rituals.weekKey(ms);
        // Reads the digits after 'W', so a key ending in "W07" gives 7. With no 'W', indexOf
        // returns -1 and the whole key is parsed; any parse failure falls back to week 0.
        try { return Integer.parseInt(k.substring(k.indexOf('W') + 1)); } catch (RuntimeException e) { return 0; }
    }

    /** Envoie les etals aux nouveaux venus et compte les visiteurs et leurs foyers. */
    private static void census(ServerLevel level, FairRuntime f) {
        for (ServerPlayer p : level.players()) {
            if (!f.inVillage(p)) continue;
            // Spectators still get the stalls, but the next test keeps them out of the visitor
            // count.
            if (f.synced.size() < FairRuntime.MAX_VISITORS && f.synced.add(p.getUUID())) f.market.sendStalls(p);
            // Set.add returns false for a player already counted, so homes are recorded only on a
            // player's first counted visit.
            if (!p.isSpectator() && f.visitors.size() < FairRuntime.MAX_VISITORS && f.visitors.add(p.getUUID())) {
                String h = AddressHash.noteHash(p);
                // sans adresse utilisable, le joueur compte pour son propre foyer
                f.homes.add(h != null && !AddressHash.isProxy(h) ? h : "u:" + p.getUUID());
            }
        }
    }

    private static void save(FairRuntime f) {
        RitualStore store = RitualStore.get();
        if (store == null) return;
        // Replaces the whole saved state with a fresh snapshot.
        store.fairState = f.toJson();
        store.markDirty();
    }

    private static void stopGames(FairRuntime f) {
        ServerLevel level = Ranks.levelByDim(f.dim);
        f.tir.stop(level);
        f.race.stop(level);
        f.market.stop(level);
        // Op 1 is sent to all online players to remove the zone.
        f.sendZone(Ranks.getServer(), 1);
    }

    public static void abort() {
        FairRuntime f = FairRuntime.current;
        if (f == null) return;
        stopGames(f);
        // Saved after stopping, and the state is not cleared, so the same event can resume from
        // it.
        save(f);
        FairRuntime.current = null;
    }

    /** Vrai si l'etat sauve appartient a cet evenement. */
    static boolean belongs(JsonObject fairState, UUID event) {
        // Returns false for a null state, a missing id, a mismatched id, or an id that cannot be
        // read as a string.
        try {
            return fairState != null && fairState.has("event")
                    && event.toString().equals(fairState.get("event").getAsString());
        } catch (RuntimeException ignored) { return false; }
    }

    public static Recap end(MinecraftServer server, GameEvent e) {
        // Returns null for non-Fair events and when no state belonging to this event can be found.
        if (!"foire".equals(e.ritual)) return null;
        RitualStore store = RitualStore.get();
        FairRuntime f = FairRuntime.current;
        if (f != null && f.event.equals(e.id)) {
            stopGames(f);
            // Cleared before rewards, so the next second tick cannot resume this Fair.
            FairRuntime.current = null;
        } else {
            // Pas en memoire (redemarrage entre deux) : on prend l'etat garde sur le disque, si
            // c'est bien le notre.
            if (store == null || !belongs(store.fairState, e.id)) return null;
            BourgRegistry towns = BourgRegistry.get();
            f = new FairRuntime(e, towns != null && e.villageId >= 0 ? towns.get(e.villageId) : null);
            // This path runs no games; it only rebuilds the scores needed for the recap and
            // rewards.
            f.readJson(store.fairState);
        }
        BourgRegistry towns = BourgRegistry.get();
        Bourg v = towns != null && f.bourg >= 0 ? towns.get(f.bourg) : null;

        // The order is closed only if it was opened, and the result is kept for the recap line.
        int[] order = f.orderOpen ? FairOrder.close(v, e.id) : null;
        Recap r = recap(f, order);

        winnerBadges(server, f, e);
        deliver(server, f, e, v, r);

        // L'etat sauve de cette Foire est efface.
        if (store != null && belongs(store.fairState, e.id)) {
            // An empty object has no "event", so belongs is false from now on and a repeated end
            // with nothing in memory returns null.
            store.fairState = new com.google.gson.JsonObject();
            store.markDirty();
        }
        return r;
    }

    static Recap recap(FairRuntime f, int[] order) {
        List<String> lines = new ArrayList<>();
        List<String> mon = new ArrayList<>();
        // Best stall by number of distinct homes.
        var stall = best(f.stallHomes);
        List<Map.Entry<UUID, Integer>> tir = FairRules.topInts(f.tirBest, 1);
        List<Map.Entry<UUID, Long>> race = FairRules.topTimes(f.raceBest, 1);
        StringBuilder win = new StringBuilder();
        UUID winner = null;
        if (stall != null) {
            String s = "Meilleur etal : " + f.name(stall.getKey())
                    + " (" + stall.getValue() + " foyer" + (stall.getValue() > 1 ? "s" : "") + ")";
            lines.add(s); mon.add(s);
            win.append("Etal : ").append(f.name(stall.getKey()));
        }
        if (!tir.isEmpty()) {
            String s = "Tir a la cible : " + f.name(tir.get(0).getKey())
                    + " (" + tir.get(0).getValue() + " pts)";
            lines.add(s); mon.add(s);
            win.append(win.length() > 0 ? " \u00b7 " : "").append("Tir : ").append(f.name(tir.get(0).getKey()));
            // The shooting winner takes priority as the single winner.
            winner = tir.get(0).getKey();
        }
        if (!race.isEmpty()) {
            String s = "Course du village : " + f.name(race.get(0).getKey())
                    + " en " + FairRules.clock(race.get(0).getValue());
            lines.add(s); mon.add(s);
            win.append(win.length() > 0 ? " \u00b7 " : "").append("Course : ").append(f.name(race.get(0).getKey()));
            // The race winner is used only when nobody scored at shooting; the stall winner is
            // never chosen.
            if (winner == null) winner = race.get(0).getKey();
        }
        // Shown only when a target above zero exists; for example {12, 20, 3} gives "12/20 objets
        // · 3 foyers", and "remplie !" is added once the first number reaches the second.
        if (order != null && order.length >= 2 && order[1] > 0) {
            lines.add("Commande de la Foire : " + order[0] + "/" + order[1] + " objets"
                    + (order.length >= 3 && order[2] > 0 ? " \u00b7 " + order[2] + " foyer" + (order[2] > 1 ? "s" : "") : "")
                    + (order[0] >= order[1] ? " \u00b7 remplie !" : ""));
        }
        // The visitors line is always added last, and deliver shows it as the host's toast
        // subtitle; the order line goes to the recap lines but not to the monument text.
        String visits = f.visitors.size() + " visiteur" + (f.visitors.size() > 1 ? "s" : "")
                + " (" + f.homes.size() + " foyer" + (f.homes.size() > 1 ? "s" : "") + ")";
        lines.add(visits);
        mon.add(visits);
        return new Recap(lines, String.join("\n", mon), win.toString(), winner, f.visitors.size());
    }

    private static <T extends Comparable<T>> Map.Entry<UUID, T> best(Map<UUID, T> m) {
        Map.Entry<UUID, T> out = null;
        // The strict > keeps the first entry seen on a tie, and HashMap iteration order decides
        // which one that is; an empty map returns null.
        for (var en : m.entrySet()) if (out == null || en.getValue().compareTo(out.getValue()) > 0) out = en;
        return out;
    }

    private static void winnerBadges(MinecraftServer server, FairRuntime f, GameEvent e) {
        List<Map.Entry<UUID, Integer>> tir = FairRules.topInts(f.tirBest, 1);
        // A badge needs scorers from at least two distinct recorded homes, so a game played only
        // by one household grants nothing.
        if (!tir.isEmpty() && FairRules.distinctHomes(f.tirBest.keySet(), f.homeOf) >= 2)
            grant(server, e, tir.get(0).getKey(), "roi_du_tir", "Tir a la cible de la Foire");
        List<Map.Entry<UUID, Long>> race = FairRules.topTimes(f.raceBest, 1);
        if (!race.isEmpty() && FairRules.distinctHomes(f.raceBest.keySet(), f.homeOf) >= 2)
            grant(server, e, race.get(0).getKey(), "coureur_du_village", "Course du village de la Foire");
    }

    private static void grant(MinecraftServer server, GameEvent e, UUID who, String badge, String reason) {
        EventReward r = new EventReward();
        r.badge = badge;
        EventRewards.grant(server, who, r, reason);
        // Also records the badge on the event itself.
        e.noteBadge(badge);
    }

    private static void deliver(MinecraftServer server, FairRuntime f, GameEvent e, Bourg v, Recap r) {
        GazetteService.noteFoire(f.place, Rituals.day(e.startAt), r.lines());
        // Of the four records, only the race record passes true.
        GazetteService.noteRecord("foire", f.visitors.size(), false,
                "Foire la plus frequentee : " + f.place + ", " + f.visitors.size() + " visiteurs");
        var tir = FairRules.topInts(f.tirBest, 1);
        if (!tir.isEmpty())
            GazetteService.noteRecord("tir", tir.get(0).getValue(), false,
                    "Meilleur tir a la cible : " + f.name(tir.get(0).getKey()) + ", "
                            + tir.get(0).getValue() + " pts");
        var race = FairRules.topTimes(f.raceBest, 1);
        if (!race.isEmpty())
            GazetteService.noteRecord("course", race.get(0).getValue(), true,
                    "Tour du village le plus rapide : " + f.name(race.get(0).getKey())
                            + " en " + FairRules.clock(race.get(0).getValue()));
        var stall = best(f.stallHomes);
        if (stall != null)
            GazetteService.noteRecord("etal", stall.getValue(), false,
                    "Etal le plus couru : " + f.name(stall.getKey()) + ", " + stall.getValue() + " foyers");

        // Journal entries need a known town; the entry joins all recap lines.
        if (v != null) TownJournal.add(v, "\u2696",
                "Foire du " + Rituals.day(e.startAt) + " : " + String.join(" \u00b7 ", r.lines()));

        // L'hote, sinon le fondateur du bourg, recoit le compte-rendu.
        UUID owner = f.host != null ? f.host : (v == null ? null : v.founder);
        // The summary reaches the host, or else the town founder, only if that player is online at
        // the end.
        ServerPlayer op = owner == null || server == null ? null : server.getPlayerList().getPlayer(owner);
        if (op != null) {
            RanksPopups.toast(op, RanksPopups.Toast
                    .of(RanksPopups.itemIcon("minecraft:emerald"),
                            Component.literal("Merci pour la Foire !").withStyle((UnaryOperator<Style>) s -> s.withColor(GREEN)),
                            Component.literal(r.lines().get(r.lines().size() - 1)).withStyle((UnaryOperator<Style>) s -> s.withColor(GREY)),
                            GREEN).ticks(220));
            for (String l : r.lines())
                RanksPopups.summary(op, Component.literal("[Foire] ").withStyle((UnaryOperator<Style>) s -> s.withColor(GREEN))
                        .append(Component.literal(l).withStyle((UnaryOperator<Style>) s -> s.withColor(GREY))));
        }
    }

    /** Route une fleche lachee par {@code shooter} vers le jeu de tir si la Foire tourne ici. */
    static void onArrow(AbstractArrow a, ServerPlayer shooter) {
        FairRuntime f = FairRuntime.current;
        if (f == null) return;
        // Only the dimension is checked here; the shooting game decides whether the arrow counts.
        if (!shooter.serverLevel().dimension().location().toString().equals(f.dim)) return;
        f.tir.onArrow(a, shooter);
    }
}
