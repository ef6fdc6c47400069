package com.solvinix.client.gesture;

import com.solvinix.client.town.TwinRequestNav;
import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.TwinInboxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Adaptateur « boîte des demandes de jumelage » : synchronise l'inbox reçue du serveur
    vers les invitations de gestes et route les réponses. */
public final class GestureTwinRequests {
    /**
     * Gesture name given to every twinning invite.
     */
    static final String GESTURE = "@jumelage";
    /**
     * At most two requests are held at a time. Further inbox entries are dropped.
     */
    static final int MAX = 2;

    private GestureTwinRequests() {}

    /** Demande reçue : id d'invitation, villages demandeur et cible, nom de la cible. */
    private record Req(int id, int fromId, int toId, String toName) {}

    /**
     * Only the first count slots are filled, and the slots after them are null.
     */
    private static final Req[] REQS = new Req[MAX];
    private static int count;

    /** Id d'invitation stable, dérivé de la paire (jamais de l'indice) et toujours négatif. */
    static int idOf(int fromId, int toId) {
        // The int multiplications wrap on overflow. The id depends only on the two village ids, so
        // it stays the same across inbox refreshes.
        int h = fromId * 0x9E3779B1 ^ toId * 0x85EBCA77;
        // Masking keeps 0..2^30-1, so the id ranges from -2^30 to -1. A masked value of 0 gives
        // -1. Two distinct pairs can share an id, and the second is then skipped as a duplicate.
        return -1 - (h & 0x3FFFFFFF);
    }

    private static Req req(int id) {
        for (int i = 0; i < count; i++) if (REQS[i].id == id) return REQS[i];
        return null;
    }

    public static void onInbox(TwinInboxPacket msg) {
        // With no local player the inbox is ignored and the previous requests are kept.
        if (msg == null || Minecraft.getInstance().player == null) return;
        List<TwinInboxPacket.Entry> entries = msg.entries() == null ? List.of() : msg.entries();
        // Each inbox replaces the stored requests completely. Nothing is merged.
        count = 0;
        List<GestureClient.Invite> out = new ArrayList<>(entries.size());
        long now = GestureClient.ticks();
        for (TwinInboxPacket.Entry e : entries) {
            if (count >= MAX) break;                                   // 2 max
            int id = idOf(e.fromId(), e.toId());
            if (req(id) != null) continue;                             // doublon ignoré
            REQS[count++] = new Req(id, e.fromId(), e.toId(), e.toName() == null ? "" : e.toName());
            // Converts ms to ticks at 50 ms per tick, with a floor of 20 ticks (one second). For
            // example, 90000 ms gives 1800 ticks. The total is never shorter than the time left.
            long left = Math.max(20L, e.msLeft() / 50L);
            long total = Math.max(left, e.totalMs() / 50L);
            // A null or empty requester name shows as "Village".
            String from = e.fromName() == null || e.fromName().isEmpty() ? "Village" : e.fromName();
            out.add(new GestureClient.Invite(id, e.by(), from, GESTURE, now + left,
                    (int) Math.min(Integer.MAX_VALUE, total), 0, GestureUi.ms()));
        }
        // Clears slots left over from a longer previous inbox.
        for (int i = count; i < MAX; i++) REQS[i] = null;
        GestureClient.syncTwins(out);
    }

    /** 0 = Accepter, sinon Décliner. */
    static void answer(GestureClient.Invite inv, int idx) {
        Req r = inv == null ? null : req(inv.id());
        // An unknown invite, or no server connection, sends nothing and shows no chip.
        if (r == null || Minecraft.getInstance().getConnection() == null) return;
        boolean accept = idx == 0;
        // Addressed to the target village with the requester id. The byte is 10 on accept and 11
        // otherwise.
        PacketDistributor.sendToServer(new BourgSettingsPacket(r.toId,
                accept ? (byte) 10 : (byte) 11,
                r.fromId, ""));
        if (accept) {
            GestureHud.chip("✔ Jumelage · " + inv.fromName(), "  envoi...", 0xFF7FE0A0, 1200);
            GestureUi.acceptChime();
        }
        else GestureHud.chip("Jumelage refuse", " · " + inv.fromName(), 0xFFAAB3C2, 1000);
    }

    /** Ouvre la page du village cible de la demande. */
    static void openRegister(GestureClient.Invite inv) {
        Req r = inv == null ? null : req(inv.id());
        if (r == null) return;
        TwinRequestNav.openTwinPage(r.toId);
    }

    /** Nom du village cible de la demande, vide si la demande est inconnue. */
    static String toName(GestureClient.Invite inv) {
        Req r = inv == null ? null : req(inv.id());
        return r == null ? "" : r.toName;
    }

    /** Temps restant formaté en jours, heures ou minutes. */
    static String left(GestureClient.Invite inv) {
        // Any fraction of a second is dropped.
        long s = (long) inv.secondsLeft();
        // Days are shown only from 48 h up, so 47 hours still reads "47 h".
        if (s >= 172800L) return s / 86400L + " j";
        if (s >= 3600L) return s / 3600L + " h";
        // Under an hour it shows minutes, never less than "1 min".
        return Math.max(1L, s / 60L) + " min";
    }

    /** Clé qui ne change que lorsque la valeur affichée par left() change. */
    static int leftKey(GestureClient.Invite inv) {
        long s = (long) inv.secondsLeft();
        // The offsets keep the three units apart: 7200 s gives key 1002 and 90 s gives 100001. Day
        // counts stay below 1000 only up to 999 days.
        return (int) (s >= 172800 ? s / 86400 : s >= 3600 ? 1000 + s / 3600 : 100000 + s / 60);
    }

    /** Vide les demandes en mémoire. */
    static void clear() {
        // Only the stored requests are cleared. The invites already passed to GestureClient are
        // not touched.
        for (int i = 0; i < MAX; i++) REQS[i] = null;
        count = 0;
    }
}
