package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgForgetPacket;
import com.solvinix.network.town.BourgGreetPacket;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Chaine de visibilite (serveur) : quels joueurs ont quels villages en mémoire,
 * leur dire "réveille-toi" / "dors", et les accueillir quand ils y entrent.
 */
final class TownViewers {
    private TownViewers() {}


    /**
     * A village wakes for a player within its radius plus 64 blocks but is only released past its
     * radius plus 96 (SLEEP_EXTRA). The 32-block gap stops a player at the edge from waking and
     * dropping it every tick. With radius 48, it wakes at 112 blocks and sleeps beyond 144.
     */
    private static final int WAKE_EXTRA = 64;


    private static final int SLEEP_EXTRA = 96;

    /**
     * Per player: village id mapped to the last wall-clock time (ms) its description card was
     * shown.
     */
    private static final Map<UUID, Map<Integer, Long>> DESC_SHOWN = new HashMap<>();
    /**
     * Villages whose data this player receives over the network.
     */
    private static final Map<UUID, IntSet> WATCHING = new HashMap<>();
    /**
     * Villages the player is currently within the radius of. Entry effects fire only when an id is
     * added here.
     */
    private static final Map<UUID, IntSet> INSIDE = new HashMap<>();
    /** Une fois un village vu, on n'y revient qu'après cette pause (10 min). */
    private static final long GREET_COOLDOWN_MS = 10L * 60_000L;
    /**
     * Per player: village id mapped to the last greeting time (ms), checked against
     * GREET_COOLDOWN_MS.
     */
    private static final Map<UUID, Map<Integer, Long>> GREETED = new HashMap<>();

    static void clear() {
        WATCHING.clear();
        INSIDE.clear();
        GREETED.clear();
        DESC_SHOWN.clear();
    }

    /** Ce joueur a-t-il ce village en mémoire (donc le reçoit-il par réseau) ? */
    static boolean watching(UUID player, int bourgId) {
        IntSet s = WATCHING.get(player);
        return s != null && s.contains(bourgId);
    }

    /**
     * Step 1 must run before step 2 so that a village left behind is released before nearby ones
     * are woken.
     */
    static void update(MinecraftServer server, long now) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String dim = p.serverLevel().dimension().location().toString();
            IntSet mine = WATCHING.computeIfAbsent(p.getUUID(), k -> new IntOpenHashSet());

            // 1) libérer ceux qu'on s'est envoyé trop loin (hystérésis)
            if (!mine.isEmpty()) {
                // This copies the ids first because forget() removes from this same set during the
                // loop.
                int[] ids = mine.toIntArray();
                for (int id : ids) {
                    Bourg b = reg.get(id);
                    double far = b != null ? b.radius + SLEEP_EXTRA : 0;
                    // A deleted village, one in another dimension, or one past radius plus
                    // SLEEP_EXTRA is dropped and the client is told.
                    if (b == null || !b.dim.equals(dim) || b.dist2(p.getX(), p.getZ()) > far * far) {
                        forget(p, id, true);
                    }
                }
            }

            // 2) réveiller/garder tout village proche — village du joueur comme le reste
            for (Bourg b : reg.all()) {
                if (!b.dim.equals(dim)) continue;
                double d2 = b.dist2(p.getX(), p.getZ());
                double near = b.radius + WAKE_EXTRA;
                if (b.clientSim()) {
                    // Simulation locale : assignation serveur, à portée, sans réveil.
                    // Le réveil n'existe que pour le rendu serveur.
                    if (!mine.contains(b.id) && d2 <= near * near
                            && TownSimServer.watch(b, p, now) != null) {
                        mine.add(b.id);
                    }
                    SimBourg sim = TownSimServer.get(b.id);
                    // Greeting waits until the simulated figures are live, so nobody greets from
                    // an empty village.
                    if (sim != null && sim.figsLive && mine.contains(b.id)) {
                        greet(server, b, p, d2,
                                () -> TownSimInteract.onEnter(sim, p, now),
                                () -> TownSimInteract.greeter(sim, now));
                    }
                    continue;
                }
                if (!mine.contains(b.id)) {
                    if (d2 > near * near) continue;
                    // If the wake fails, the village stays unwatched and is retried on a later
                    // update.
                    TownState s = TownService.wake(b, now);
                    if (s == null) continue;
                    mine.add(b.id);
                    s.watchers.add(p.getUUID());
                    // The snapshot is sent at once only if the state is ready.
                    if (s.ready) TownService.sendSnapshot(s, p);
                }
                // The state is read again because the village may have been watched on an earlier
                // tick.
                TownState s = TownService.state(b.id);
                if (s != null && s.ready) greet(server, s, p, d2);
            }
        }
    }

    /** Ce joueur ne fait plus passer ce village par réseau. */
    static void forget(ServerPlayer p, int bourgId, boolean tell) {
        IntSet mine = WATCHING.get(p.getUUID());
        if (mine != null) mine.remove(bourgId);
        IntSet in = INSIDE.get(p.getUUID());
        if (in != null) in.remove(bourgId);
        TownState s = TownService.state(bourgId);
        if (s != null) s.watchers.remove(p.getUUID());
        TownSimServer.unwatch(bourgId, p.getUUID());
        TownLetters.forgetMarks(p.getUUID(), bourgId);
        // With tell false, the client gets no forget packet. Only the server-side memory is
        // cleared.
        if (tell) PacketDistributor.sendToPlayer(p, new BourgForgetPacket(bourgId));
    }

    /** Oubli COMPLET (déconnexion, changement de monde). */
    static void forgetAll(ServerPlayer p, boolean tell) {
        // Unlike logout(), this also clears the player's letter marks and can notify the client.
        IntSet mine = WATCHING.remove(p.getUUID());
        INSIDE.remove(p.getUUID());
        if (mine != null) for (int id : mine.toIntArray()) {
            TownState s = TownService.state(id);
            if (s != null) s.watchers.remove(p.getUUID());
            TownSimServer.unwatch(id, p.getUUID());
        }
        // -1 : toutes les marques de ce joueur
        TownLetters.forgetMarks(p.getUUID(), -1);
        if (tell) PacketDistributor.sendToPlayer(p, new BourgForgetPacket(-1));
    }

    /** Joueur déconnecté : libère sa mémoire. */
    static void logout(UUID player) {
        IntSet mine = WATCHING.remove(player);
        INSIDE.remove(player);
        if (mine != null) for (int id : mine.toIntArray()) {
            TownState s = TownService.state(id);
            if (s != null) s.watchers.remove(player);
            TownSimServer.unwatch(id, player);
        }
    }

    /** Un village disparaît (reset/suppression) : on l'oublie partout. */
    static void dropBourg(int bourgId) {
        for (IntSet s : WATCHING.values()) s.remove(bourgId);
        for (IntSet s : INSIDE.values()) s.remove(bourgId);
    }

    /** Entrée dans le périmètre utile → demandes + accueil, UNE fois (10 min). */
    private static void greet(MinecraftServer server, TownState s, ServerPlayer p, double d2) {
        // Greeter id -1 means no figure is outside to greet. The fig id is narrowed to int.
        greet(server, s.b, p, d2, () -> TownRequests.onEnter(s, p), () -> {
            TownSim.Fig g = pickGreeter(s);
            return g != null ? (int) g.id : -1;
        });
    }

    /** Chemin commun : zone, salle des lettres, carte d'accueil, diffusion cooldown. */
    private static void greet(MinecraftServer server, Bourg b, ServerPlayer p, double d2,
                              Runnable onEnter, java.util.function.IntSupplier greeter) {
        // greet() is only called for watched villages. The watch range is always at least the
        // radius, so inside here implies watched.
        IntSet in = INSIDE.computeIfAbsent(p.getUUID(), k -> new IntOpenHashSet());
        boolean inside = d2 <= (double) b.radius * b.radius;
        if (!inside) {
            // Leaving the radius re-arms entry, so the next crossing triggers the effects again.
            in.remove(b.id);
            return;
        }
        if (!in.add(b.id)) return;
        // onEnter and the letters run on every entry, even for ignored players, team members and
        // the founder.
        onEnter.run();
        TownLetters.onEnterZone(b, p);
        if (TownService.ignored(p)) return;
        // Members is empty when the village has no team or FTB Chunks is not loaded. Then only the
        // founder is exempt.
        java.util.Set<UUID> members = b.team == null || !TownService.ftbLoaded()
                ? java.util.Set.of() : FtbClaims.teamMembers(b.team);
        if (members.contains(p.getUUID()) || p.getUUID().equals(b.founder)) return;
        // Carte de description : au plus une fois par pause, par village.
        long nowMs = System.currentTimeMillis();
        var seen = DESC_SHOWN.computeIfAbsent(p.getUUID(), k -> new java.util.HashMap<>());
        var lastDesc = seen.get(b.id);
        // The card is shown again once 600,000 ms have passed. It is also shown if the clock went
        // backwards (now earlier than the stored time).
        if (lastDesc == null || (nowMs - lastDesc) >= GREET_COOLDOWN_MS || nowMs < lastDesc) {
            // These caps bound memory by wiping whole maps. The cost is that some cards or
            // greetings may come back before their cooldown.
            if (seen.size() > 64) seen.clear();
            if (DESC_SHOWN.size() > 2048) DESC_SHOWN.clear();
            seen.put(b.id, nowMs);
            com.solvinix.town.TownDescription.entryCard(p, b);
        }
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || !cfg.isTownLifeGreeting()) return;
        long now = nowMs;
        var mine = GREETED.computeIfAbsent(p.getUUID(), k -> new java.util.HashMap<>());
        Long last = mine.get(b.id);
        // The greeting is skipped only inside the cooldown with a clock that has not gone
        // backwards.
        if (last != null && (now - last) < GREET_COOLDOWN_MS && now >= last) return;
        if (mine.size() > 64) mine.clear();
        if (GREETED.size() > 2048) GREETED.clear(); // joueurs seulement → jamais la taille d'un monde
        // The cooldown is used up even when no greeter is found. The team toast below is still
        // sent.
        mine.put(b.id, now);

        // Un habitant vient à la rencontre du visiteur, une fois par pause.
        int greeterId = greeter.getAsInt();
        String name = p.getGameProfile().getName();
        if (greeterId >= 0) {
            PacketDistributor.sendToPlayer(p, new BourgGreetPacket(b.id, (byte) greeterId, name));
        }

        // …et l'équipe est prévenue par un toast doré.
        int col = 0xC9A227;
        for (UUID m : members) {
            ServerPlayer mp = server.getPlayerList().getPlayer(m);
            if (mp == null || mp == p) continue;
            RanksPopups.toast(mp, RanksPopups.glyphIcon("⚑", col),
                    net.minecraft.network.chat.Component.literal(name + " visite ton village"),
                    net.minecraft.network.chat.Component.literal("« " + b.name + " »")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), col);
        }
    }

    /** Habitant dehors qui accueille : métier 7 d'abord, puis un garde (6), sinon n'importe qui. */
    private static TownSim.Fig pickGreeter(TownState s) {
        TownSim.Fig guard = null, any = null;
        for (TownSim.Fig f : s.figs) {
            if (!f.outside() || f.goingHome) continue;
            if (f.metier == 7) return f;
            if (f.metier == 6 && guard == null) guard = f;
            if (any == null) any = f;
        }
        return guard != null ? guard : any;
    }
}
