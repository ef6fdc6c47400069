/*
 * Builds a per-player JSON overview of live event sessions and sends it to that player in an
 * EventLiveSyncPacket. The overview holds masked players, invitations, the player's own session,
 * stash and reminder fields and, for staff, a block with warps, live sessions, history, online
 * players and the agenda. pushAll calls push without force for every online player: push rebuilds
 * the JSON and sends it only when the string differs from the one stored in LAST for that UUID,
 * while sendTo always sends. LAST is the only shared state; pushAll prunes it after each round.
 * sendStash and sendPhoto send separate one-off messages that neither read nor update LAST.
 */
package com.solvinix.events.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.GameEvent;
import com.solvinix.data.StaffRank;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.RallyEngine;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.network.EventLiveSyncPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sync du panneau évènement.
 * Chaque joueur reçoit un overview JSON : masqués, invitations, son évènement,
 * rappels, et pour le staff les warps, les sessions, l'historique, les joueurs
 * en ligne et l'agenda.
 *
 * Le push est diff-gated : rien n'est renvoyé si le JSON n'a pas changé.
 * Messages à part :
 *   • stash : le contenu d'un coffre précis,
 *   • photo : la photo d'un warp.
 */
public final class EventLiveSync {

    private EventLiveSync() {}

    /**
     * The last overview string sent to each player, keyed by UUID. The comparison is on the exact
     * string, so any change in any value makes push send again.
     */
    private static final Map<UUID, String> LAST = new HashMap<>();

    /** Compare et envoie — rien n'est envoyé si rien n'a changé. */
    public static void pushAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) push(p, false);
        // Pruning runs after the push loop. A disconnected player is not in getPlayers, so that
        // player gets no new entry and removeIf drops the stale one.
        LAST.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null);
    }

    /** Force un repush, même si rien n'a changé. */
    public static void sendTo(ServerPlayer p) {
        // A forced push still overwrites LAST, so the next pushAll compares against what was sent
        // here.
        push(p, true);
    }

    private static void push(ServerPlayer p, boolean force) {
        // The full JSON is always built, even when nothing will be sent, because the diff check
        // needs the whole string.
        String json = build(p).toString();
        // On a player's first push LAST.get returns null and equals(null) is false, so the
        // overview is sent.
        if (!force && json.equals(LAST.get(p.getUUID()))) return;
        LAST.put(p.getUUID(), json);
        // Overview messages carry an empty byte payload; only sendPhoto puts data in the byte
        // array.
        PacketDistributor.sendToPlayer(p, new EventLiveSyncPacket(json, new byte[0]));
    }

    /** Le contenu d'un coffre — au plus 60 lignes, avec le total. */
    public static void sendStash(ServerPlayer p, String name, List<String> lines) {
        JsonObject o = new JsonObject();
        JsonObject v = new JsonObject();
        v.addProperty("name", name);
        JsonArray a = new JsonArray();
        // Only the first 60 lines are sent, but total keeps the full size. For example, 85 lines
        // give 60 array entries and total 85. An empty list gives an empty array and total 0.
        for (String l : lines.subList(0, Math.min(60, lines.size()))) a.add(l);
        v.add("lines", a);
        v.addProperty("total", lines.size());
        o.add("stashView", v);
        PacketDistributor.sendToPlayer(p, new EventLiveSyncPacket(o.toString(), new byte[0]));
    }

    /** Une photo de warp, à la demande. */
    public static void sendPhoto(ServerPlayer p, EventWarp w) {
        // When photo returns null, an empty byte array is sent. The JSON carries the warp id so
        // the client can match the bytes to the warp.
        byte[] png = EventWarpRegistry.photo(w);
        JsonObject o = new JsonObject();
        o.addProperty("photo", w.id.toString());
        PacketDistributor.sendToPlayer(p,
                new EventLiveSyncPacket(o.toString(), png == null ? new byte[0] : png));
    }

    /** L'overview — ce que le joueur est autorisé à voir, point. */
    static JsonObject build(ServerPlayer viewer) {
        // One timestamp serves every countdown in this build, so all the "left", "since" and
        // "askAgo" values are computed against the same instant.
        long now = System.currentTimeMillis();
        UUID me = viewer.getUUID();
        JsonObject o = new JsonObject();
        // 0. MASQUÉS
        JsonArray masked = new JsonArray();
        for (UUID u : EventLive.masked()) masked.add(u.toString());
        o.add("masked", masked);
        // 1. INVITATIONS — frais (avec décompte), sessions ouvertes sans moi.
        JsonArray invites = new JsonArray();
        for (EventSession s : EventLive.SESSIONS.values()) {
            if (!s.live() || s.participants.containsKey(me) || me.equals(s.host)) continue;
            EventSession.Invite i = s.invites.get(me);
            // fresh means a waiting or confirming invite whose expiry is still in the future.
            boolean fresh = i != null && (i.state == EventSession.InviteState.ATTENTE
                    || i.state == EventSession.InviteState.CONFIRMATION) && i.expiresAt > now;
            boolean open = s.doorsOpen && (s.everyone || i != null && i.state != EventSession.InviteState.REFUSE);
            if (fresh || open) {
                JsonObject j = card(s);
                // left is the whole number of seconds remaining, for example 4500 ms gives 4. It
                // is -1 when the card is shown only because the doors are open.
                j.addProperty("left", fresh ? (i.expiresAt - now) / 1000 : -1L);
                j.addProperty("confirm", i != null
                        && i.state == EventSession.InviteState.CONFIRMATION && i.confirmUntil > now);
                j.addProperty("waiting", s.waitlist.indexOf(me) + 1);
                invites.add(j);
            }
        }
        o.add("invites", invites);
        // 2. MON ÉVÈNEMENT — si je suis dedans.
        EventSession in = EventLive.sessionOf(me);
        if (in != null) {
            JsonObject j = card(in);
            EventSession.Participant part = in.participants.get(me);
            // Elapsed time in whole seconds since the participant joined.
            j.addProperty("since", (now - part.joinedAt) / 1000L);
            j.addProperty("stashed", part.stashed);
            // An exitAskedAt of 0 or less means no exit request, and askedAgo is then 0.
            j.addProperty("asked", part.exitAskedAt > 0);
            j.addProperty("askedAgo", part.exitAskedAt > 0 ? (now - part.exitAskedAt) / 1000L : 0L);
            j.addProperty("reason", part.exitReason);
            j.addProperty("team", part.team);
            j.addProperty("suspended", in.state == EventSession.State.SUSPENDUE);
            o.add("in", j);
        }
        // 3. CONSIGNE + RAPPELS
        o.addProperty("consigne", EventStash.isConsigne(me) ? EventStash.count(me) : 0);
        soon(o, me, now);
        // 4. HAUT-COMMANDEMENT — si j'ai une permission staff.
        boolean host = EventLive.canHost(viewer);
        boolean warp = EventLive.canWarp(viewer);
        boolean manage = EventLive.canManage(viewer);
        // The staff block is added only when at least one of the three permissions holds. Each
        // flag is repeated inside the block so the client knows which parts apply.
        if (host || warp || manage) o.add("staff", staff(viewer, host, warp, manage, now));
        return o;
    }

    /** Rappel — les évènements ANNONCÉS auxquels je suis inscrit et qui commencent dans 10 min au plus. */
    private static void soon(JsonObject o, UUID me, long now) {
        // Without an events registry the reminder keys are simply not written.
        if (Ranks.getEvents() == null) return;
        int n = 0;
        GameEvent best = null;
        for (GameEvent e : Ranks.getEvents().all()) {
            if (e.state != GameEvent.State.ANNOUNCED || !e.subscribers.containsKey(me)
                    || e.startAt - now > 600_000L) continue; // <= 10 min
            n++;
            // best tracks the earliest start. For example, events 3 and 8 minutes away give soon 2
            // and the title of the 3-minute one.
            if (best == null || e.startAt < best.startAt) best = e;
        }
        // With no match, the soon keys are absent instead of set to 0.
        if (n == 0) return;
        o.addProperty("soon", n);
        o.addProperty("soonTitle", best.title == null ? "" : best.title);
    }

    /** Une carte de session — pour les invites, mon event et les sessions staff. */
    private static JsonObject card(EventSession s) {
        // When the session has no resolvable warp, the card falls back to the raw s.warp label,
        // empty strings, false flags and a max of 0.
        EventWarp w = EventLive.warpOf(s);
        JsonObject j = new JsonObject();
        j.addProperty("id", s.id);
        j.addProperty("title", s.title);
        j.addProperty("msg", s.message);
        j.addProperty("host", s.hostName);
        // hostRank is an empty string both when there is no host and when the host's rank is NONE.
        StaffRank hr = s.host == null ? StaffRank.NONE : StaffPerms.rankOf(s.host);
        j.addProperty("hostRank", hr == StaffRank.NONE ? "" : hr.getDisplayName());
        j.addProperty("label", w == null ? s.warp : w.display());
        j.addProperty("warpId", w == null ? "" : w.id.toString());
        j.addProperty("photo", w != null && w.hasPhoto);
        // The int cast truncates toward zero, so -12.7 becomes -12.
        j.addProperty("where", w == null ? "" : shortDim(w.pos.dim()) + " "
                + (int) w.pos.x() + " " + (int) w.pos.y() + " " + (int) w.pos.z());
        j.addProperty("aside", w != null && w.stuffAside());
        j.addProperty("rules", w == null ? "" : EventLive.rulesLine(s, w));
        j.addProperty("count", s.participants.size());
        j.addProperty("max", w == null ? 0 : w.max);
        j.addProperty("free", s.freeExit);
        j.addProperty("masked", s.masked);
        return j;
    }

    /**
     * Known vanilla dimensions get short names. Others lose their namespace, for example
     * "mymod:mines" becomes "mines", and an id without a colon is returned unchanged.
     */
    static String shortDim(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        };
    }

    private static JsonObject staff(ServerPlayer viewer, boolean host, boolean warp,
                                    boolean manage, long now) {
        JsonObject st = new JsonObject();
        st.addProperty("host", host);
        st.addProperty("warp", warp);
        st.addProperty("manage", manage);
        // WARPS — les kits réduits à nom + taille, les spawns d'équipe à leurs noms.
        JsonArray ws = new JsonArray();
        for (EventWarp w : EventWarpRegistry.all()) {
            // The full warp JSON is taken first. Kits are then replaced by name plus entry count,
            // and team spawns by their names only.
            JsonObject j = w.toJson();
            j.remove("kits");
            JsonArray kits = new JsonArray();
            for (Map.Entry<String, List<String>> e : w.kits.entrySet()) {
                JsonObject k = new JsonObject();
                k.addProperty("name", e.getKey());
                k.addProperty("n", e.getValue().size());
                kits.add(k);
            }
            j.add("kitList", kits);
            j.remove("teamSpawns");
            JsonArray ts = new JsonArray();
            w.teamSpawns.keySet().forEach(ts::add);
            j.add("teamSpawnList", ts);
            j.addProperty("where", shortDim(w.pos.dim()) + " "
                    + (int) w.pos.x() + " " + (int) w.pos.y() + " " + (int) w.pos.z());
            EventSession live = EventLive.liveOnWarp(w.name);
            // live is the id of the live session on this warp, or an empty string when there is
            // none.
            j.addProperty("live", live == null ? "" : live.id);
            ws.add(j);
        }
        st.add("warps", ws);
        // SESSIONS DIRECTES — l'historique à part (pas en direct).
        JsonArray ss = new JsonArray();
        JsonArray hist = new JsonArray();
        for (EventSession s : EventLive.SESSIONS.values()) {
            // Sessions that are not live go only into history, with count taken from the exited
            // map, and skip the detailed card.
            if (!s.live()) {
                JsonObject h = new JsonObject();
                h.addProperty("id", s.id);
                h.addProperty("title", s.title);
                h.addProperty("warp", s.warp);
                h.addProperty("host", s.hostName);
                h.addProperty("start", s.startedAt);
                h.addProperty("end", s.endedAt);
                h.addProperty("count", s.exited.size());
                hist.add(h);
                continue;
            }
            JsonObject j = card(s);
            j.addProperty("warp", s.warp);
            j.addProperty("hostUuid", s.host == null ? "" : s.host.toString());
            j.addProperty("since", (now - s.startedAt) / 1000L);
            j.addProperty("state", s.state.name());
            j.addProperty("doors", s.doorsOpen);
            j.addProperty("reserved", s.reserved);
            j.addProperty("pvp", s.pvp);
            // mine is true for the session's host and for any viewer with the manage permission.
            j.addProperty("mine", viewer.getUUID().equals(s.host) || manage);
            JsonArray teams = new JsonArray();
            s.teams.forEach(teams::add);
            j.add("teams", teams);
            JsonArray parts = new JsonArray();
            for (Map.Entry<UUID, EventSession.Participant> e : s.participants.entrySet()) {
                EventSession.Participant p = e.getValue();
                JsonObject q = new JsonObject();
                q.addProperty("u", e.getKey().toString());
                q.addProperty("n", p.name);
                q.addProperty("st", p.state.name());
                q.addProperty("team", p.team);
                q.addProperty("role", p.role);
                q.addProperty("stash", p.stashed);
                q.addProperty("ask", p.exitAskedAt > 0L);
                q.addProperty("reason", p.exitReason);
                q.addProperty("askAgo", p.exitAskedAt > 0 ? (now - p.exitAskedAt) / 1000L : 0L);
                parts.add(q);
            }
            j.add("parts", parts);
            // Invitations sans réponse (joueurs en ligne), plus le nombre de refus et d'expirées.
            JsonArray pending = new JsonArray();
            int refused = 0;
            int expired = 0;
            for (Map.Entry<UUID, EventSession.Invite> e : s.invites.entrySet()) {
                EventSession.Invite i = e.getValue();
                // Invites of players already participating are left out of pending, refused and
                // expired.
                if (s.participants.containsKey(e.getKey())) continue;
                switch (i.state) {
                    case ATTENTE, CONFIRMATION -> {
                        ServerPlayer p = viewer.server.getPlayerList().getPlayer(e.getKey());
                        // Offline invitees with a pending invite are skipped. This continue moves
                        // on to the next invite, so such players appear in neither pending nor the
                        // counters.
                        if (p == null) continue;
                        JsonObject q = new JsonObject();
                        q.addProperty("u", e.getKey().toString());
                        q.addProperty("n", p.getGameProfile().getName());
                        // Clamped at 0 so an invite past expiry that is still in a pending state
                        // shows 0, not a negative number.
                        q.addProperty("left", Math.max(0, (i.expiresAt - now) / 1000L));
                        pending.add(q);
                    }
                    case REFUSE -> refused++;
                    case EXPIRE -> expired++;
                }
            }
            j.add("pending", pending);
            j.addProperty("refused", refused);
            j.addProperty("expired", expired);
            JsonArray ex = new JsonArray();
            for (Map.Entry<UUID, EventSession.Exit> e : s.exited.entrySet()) {
                JsonObject q = new JsonObject();
                q.addProperty("n", e.getValue().name);
                q.addProperty("how", e.getValue().how);
                ex.add(q);
            }
            j.add("exited", ex);
            JsonArray wait = new JsonArray();
            // Waitlist and winner UUIDs are sent as display names resolved through
            // EventLive.nameOf.
            for (UUID u : s.waitlist) wait.add(EventLive.nameOf(s, u));
            j.add("wait", wait);
            JsonArray win = new JsonArray();
            for (UUID u : s.winners) win.add(EventLive.nameOf(s, u));
            j.add("winners", win);
            ss.add(j);
        }
        st.add("sessions", ss);
        st.add("history", hist);
        // EN LIGNE × DISPONIBLE — avec la raison d'indisponibilité.
        JsonArray online = new JsonArray();
        for (ServerPlayer p : viewer.server.getPlayerList().getPlayers()) {
            JsonObject q = new JsonObject();
            q.addProperty("u", p.getUUID().toString());
            q.addProperty("n", p.getGameProfile().getName());
            String why = EventLive.unavailable(p);
            // unavailable returning null means the player is available, which is sent as an empty
            // reason.
            q.addProperty("why", why == null ? "" : why);
            online.add(q);
        }
        st.add("online", online);
        // AGENDA — les évènements programmés du calendrier (hors rally/village).
        st.add("agenda", agendaCards(now));
        return st;
    }

    /** Les évènements programmés annoncés ou actifs, triés par début, 40 au plus. */
    private static JsonArray agendaCards(long now) {
        JsonArray out = new JsonArray();
        if (Ranks.getEvents() == null) return out;
        List<GameEvent> l = new ArrayList<>();
        for (GameEvent e : Ranks.getEvents().all()) {
            // Only scheduled events that are announced or active count, excluding village cards
            // and rallies.
            if (e.type != GameEvent.Type.SCHEDULED) continue;
            if (e.state != GameEvent.State.ANNOUNCED && e.state != GameEvent.State.ACTIVE) continue;
            if (HappeningScheduler.isVillageCard(e)) continue;
            if (RallyEngine.isRally(e)) continue;
            l.add(e);
        }
        // Sorting by start ascending before the cap of 40 keeps the soonest events.
        l.sort(Comparator.comparingLong(e -> e.startAt));
        for (int i = 0; i < Math.min(40, l.size()); i++) {
            GameEvent e = l.get(i);
            JsonObject j = new JsonObject();
            j.addProperty("id", e.id.toString());
            j.addProperty("title", e.title == null ? "" : e.title);
            j.addProperty("start", e.startAt);
            j.addProperty("active", e.state == GameEvent.State.ACTIVE);
            // Le warp lié à l'évènement, s'il y en a un.
            String link = EventWarpRegistry.linkOf(e.id);
            // link is the name of the warp tied to the event, or an empty string when there is
            // none.
            j.addProperty("link", link == null ? "" : link);
            j.addProperty("subs", e.subscribers.size());
            out.add(j);
        }
        return out;
    }
}
