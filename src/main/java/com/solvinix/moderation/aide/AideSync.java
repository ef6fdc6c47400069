package com.solvinix.moderation.aide;

import com.solvinix.network.AidePackets;
import com.solvinix.network.StaffResultPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pousse l'etat du panel d'aide aux staff et aux demandeurs.
 *
 * <p>Un drapeau leve par la logique, un envoi au tick suivant, JAMAIS
 * l'horloge : le panel se met a jour quand la queue change.
 */
public final class AideSync {

    private AideSync() {
    }

    // Drapeau lu a chaque tick.
    private static boolean dirty;

    // Joueurs ayant recu l'etat : ils recoivent encore le suivant, pour vider leur panel.
    private static final Set<UUID> known = new HashSet<>();

    public static void markDirty() {
        dirty = true;
    }

    public static boolean hasClient(ServerPlayer p) {
        try {
            return p != null && p.connection != null
                  && p.connection.hasChannel(AidePackets.State.TYPE);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Renvoie le resultat d'une action au panel du joueur, s'il a le client. */
    public static void result(ServerPlayer p, boolean ok, String msg) {
        if (msg == null || msg.isEmpty() || !hasClient(p)) return;
        StaffResultPacket.send(p, ok, msg);
    }

    /** A appeler chaque tick (via {@code AideSyncEvents}). */
    public static void tick(MinecraftServer server) {
        // Cleared before broadcasting, so a markDirty raised during the broadcast triggers another
        // push on the next tick.
        if (!dirty || server == null) return;
        dirty = false;
        broadcast(server);
    }

    /** Coupe le push avec le serveur : tout le monde part. */
    public static void reset() {
        dirty = false;
        known.clear();
    }

    // Envoie aux staff et aux demandeurs, et une derniere fois a ceux qui
    // l'avaient recu avant, pour que leur panel se vide.
    private static void broadcast(MinecraftServer server) {
        // Les demandeurs recoivent l'etat de leur propre demande.
        Set<UUID> requesters = new HashSet<>();
        for (AideRequest r : AideStore.queue().all()) requesters.add(r.player);

        Set<UUID> next = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            boolean wants = com.solvinix.moderation.aide.AideService.isStaff(p) || requesters.contains(id);
            if (wants) next.add(id);
            // Skips a player who neither wants the state nor had it before. A player who had it
            // gets one more state, which clears their panel, and then leaves known.
            if (!wants && !known.contains(id)) continue;
            send(p, (byte) 0);
        }
        // known is rebuilt from this round only, so players who went offline drop out too.
        known.clear();
        known.addAll(next);
    }

    /** Pousse l'etat du panel a UN joueur (ouverture, reprise, ou push). */
    public static void send(ServerPlayer p, byte open) {
        // A player without the channel gets nothing and is not added to known.
        if (!hasClient(p)) return;
        PacketDistributor.sendToPlayer(p, state(p, open));
        if (com.solvinix.moderation.aide.AideService.isStaff(p)
              || AideStore.queue().active(p.getUUID()) != null) {
            // Only players who will keep receiving are remembered, matching the next set built in
            // broadcast.
            known.add(p.getUUID());
        }
    }

    static AidePackets.State state(ServerPlayer p, byte open) {
        AideQueue q = AideStore.queue();
        long now = System.currentTimeMillis();
        UUID me = p.getUUID();
        boolean staff = com.solvinix.moderation.aide.AideService.isStaff(p);

        AideRequest own = q.active(me);
        AidePackets.Mine mine = own == null ? null : new AidePackets.Mine(
              own.reason, now - own.createdAt, q.position(own), q.waiting(),
              own.taken() ? own.staffName : "", own.taken() ? now - own.takenAt : 0L);

        List<AidePackets.Open> queue = new ArrayList<>();
        AidePackets.Running running = null;
        List<AidePackets.Running> others = new ArrayList<>();
        if (staff) {
            long expire = AideConfig.expireMs();
            for (AideRequest r : q.all()) {
                if (!r.taken()) {
                    if (r.player.equals(me)) continue; // la mienne est dans "mine"
                    queue.add(new AidePackets.Open(r.playerName, r.reason, now - r.createdAt,
                          Math.max(0L, r.createdAt + expire - now), com.solvinix.moderation.aide.AideChat.where(r),
                          r.refused.contains(me)));
                    continue;
                }
                if (me.equals(r.staff)) running = running(p.server, r, now);
                else others.add(running(p.server, r, now));
            }
        }

        int online = 0;
        for (ServerPlayer s : com.solvinix.moderation.aide.AideService.onlineStaff(p.server)) {
            // The receiving staff is not counted among those who could answer.
            if (!s.getUUID().equals(me)) online++;
        }

        return new AidePackets.State(open, staff,
              AideConfig.minReasonLength(), AideConfig.maxReasonLength(),
              q.cooldownLeft(me, now, AideConfig.cooldownMs()), online,
              mine, queue, running, others);
    }

    private static AidePackets.Running running(MinecraftServer server, AideRequest r, long now) {
        // Whether the staff handling this request is online right now.
        boolean on = server.getPlayerList().getPlayer(r.staff) != null;
        return new AidePackets.Running(r.playerName, r.staffName, r.reason, now - r.takenAt,
              com.solvinix.moderation.aide.AideChat.where(r), r.deaths.size(), on, r.returned);
    }

    /** Applique une action envoyee par le panel. */
    public static void onAction(ServerPlayer p, AidePackets.Action action) {
        if (p == null || action == null || AideStore.historyFile() == null) return;
        byte op = action.op();
        // Hors staff, seules les actions sur sa propre demande sont permises
        // (etat, demande, annulation).
        boolean own = op == 0 || op == 1 || op == 2;
        if (!own && !com.solvinix.moderation.aide.AideService.isStaff(p)) {
            com.solvinix.moderation.aide.AideService.fail(p, "Reserve au staff qui repond aux demandes d'aide.");
            send(p, (byte) 0);
            return;
        }

        // Tout passe par AideService : un bouton n'est qu'un alias de commande,
        // les regles sont les memes pour le chat et le panel.
        String prev = com.solvinix.moderation.aide.AideService.channel;
        com.solvinix.moderation.aide.AideService.channel = "panel";
        try {
            switch (op) {
                case 0 -> send(p, (byte) 0);
                case 1 -> {
                    com.solvinix.moderation.aide.AideService.ask(p, action.text());
                    send(p, (byte) 0);
                }
                case 2 -> com.solvinix.moderation.aide.AideService.cancelOwn(p);
                case 3 -> com.solvinix.moderation.aide.AideService.accept(p, action.name());
                case 4 -> com.solvinix.moderation.aide.AideService.refuse(p, action.name());
                case 5 -> {
                    // If the text is empty after cleaning, the intervention ends without a
                    // resolution. Otherwise the raw text is passed on.
                    if (com.solvinix.moderation.aide.AideQueue.clean(action.text()).isEmpty()) {
                        com.solvinix.moderation.aide.AideService.finishWithoutResolution(p);
                    } else {
                        com.solvinix.moderation.aide.AideService.finish(p, action.text());
                    }
                }
                case 6 -> com.solvinix.moderation.aide.AideService.cancelBy(p.createCommandSourceStack(), action.name());
                case 7 -> AideHistoryReader.request(p, action.page(), action.name());
                // Unknown ops are ignored.
                default -> {}
            }
        } finally {
            com.solvinix.moderation.aide.AideService.channel = prev;
        }
    }
}
