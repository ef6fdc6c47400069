/*
 * Holds the mutable state of one event session (host, settings, invitations, participants, exits,
 * waitlist and winners) and converts it to and from a Gson JsonObject. toJson writes the fields
 * into nested objects keyed by UUID strings, and fromJson rebuilds a fresh session from such an
 * object, passing a fallback value to each EventWarp read helper. A reload does not restore
 * everything: Invite.confirmUntil and noStaffSince are never written, invites in CONFIRMATION come
 * back as ATTENTE, and every participant comes back HORS_LIGNE. Entries whose key is not a valid
 * UUID are skipped on load.
 */
package com.solvinix.events.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.solvinix.events.live.EventWarp.bool;
import static com.solvinix.events.live.EventWarp.dbl;
import static com.solvinix.events.live.EventWarp.str;

/**
 * session d'evenement en cours : hote, participants, invitations, sorties.
 */
public final class EventSession {

    /**
     * live() treats every state except TERMINEE as live, so a SUSPENDUE session still counts as
     * live.
     */
    public enum State { EN_COURS, SUSPENDUE, TERMINEE }

    /**
     * On load, an unknown name becomes EXPIRE and CONFIRMATION is turned back into ATTENTE, so a
     * reloaded invite is never in CONFIRMATION.
     */
    public enum InviteState { ATTENTE, CONFIRMATION, ACCEPTE, REFUSE, EXPIRE }

    public static final class Invite {
        public InviteState state = InviteState.ATTENTE;
        public long sentAt, expiresAt;
        public long confirmUntil; // etat CONFIRMATION : valable jusqu'a cette date (non serialise)
    }

    public enum PState { PRESENT, HORS_LIGNE, MORT }

    /**
     * After fromJson, state is always HORS_LIGNE whatever was saved, and a missing name reads as
     * "?" rather than the empty default used here.
     */
    public static final class Participant {
        public String name = "";
        public long joinedAt;
        public PState state = PState.PRESENT;
        public String team = "";          // equipe (vide si aucune)
        public String role = "";
        public long exitAskedAt;          // date de la demande de sortie
        public String exitReason = "";
        public int stashed;
    }

    public static final class Exit {
        public String name = "";
        public long at;
        public String how = "";
        public String by = "";
        public String reason = "";
    }

    /**
     * fromJson reads absent keys with the same empty-string defaults, so these fields stay
     * non-null after a load.
     */
    public String id = "", warp = "", title = "", message = "";
    public UUID host;
    public String hostName = "";
    public UUID agendaId;
    public long startedAt;
    public State state = State.EN_COURS;

    // parametres operationnels, serialises
    public boolean everyone = true, doorsOpen = true;
    /**
     * 180_000 ms is three minutes; fromJson falls back to the same value when the key is absent.
     */
    public long inviteTtlMs = 180_000L;
    public boolean masked = false, reserved = false, pvp = false, freeExit = false;
    public boolean badge = true;
    /**
     * fromJson reads this through a double and casts to int, which truncates: a stored 5.9 becomes
     * 5.
     */
    public int reputation = 5;
    public final List<String> teams = new ArrayList<>();   // equipes declarees

    /**
     * LinkedHashMap keeps insertion order, and toJson writes entries in that order, so the order
     * survives a save and reload.
     */
    public final Map<UUID, Invite> invites = new LinkedHashMap<>();
    public final Map<UUID, Participant> participants = new LinkedHashMap<>();

    // historique de session : sorties, liste d'attente, gagnants
    public final Map<UUID, Exit> exited = new LinkedHashMap<>();
    public final List<UUID> waitlist = new ArrayList<>();
    public final List<UUID> winners = new ArrayList<>();

    public long suspendedAt;
    /**
     * Since this is not saved, a reloaded session always starts with 0 here.
     */
    public long noStaffSince;  // non serialise
    public long endedAt;

    public boolean live() { return state != State.TERMINEE; }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("warp", warp);
        o.addProperty("title", title);
        o.addProperty("message", message);
        // host is left out when null; on load the missing key reads as "", which uuid() maps back
        // to null, so null round-trips.
        if (host != null) o.addProperty("host", host.toString());
        o.addProperty("hostName", hostName);
        if (agendaId != null) o.addProperty("agendaId", agendaId.toString());
        o.addProperty("startedAt", startedAt);
        o.addProperty("state", state.name());
        o.addProperty("everyone", everyone);
        o.addProperty("doorsOpen", doorsOpen);
        o.addProperty("inviteTtlMs", inviteTtlMs);
        o.addProperty("masked", masked);
        o.addProperty("reserved", reserved);
        o.addProperty("pvp", pvp);
        o.addProperty("freeExit", freeExit);
        o.addProperty("badge", badge);
        o.addProperty("reputation", reputation);
        JsonArray t = new JsonArray();
        teams.forEach(t::add);
        o.add("teams", t);

        // Only sentAt, expiresAt and state are written per invite; confirmUntil is left out.
        JsonObject inv = new JsonObject();
        for (var e : invites.entrySet()) {
            JsonObject i = new JsonObject();
            i.addProperty("sentAt", e.getValue().sentAt);
            i.addProperty("expiresAt", e.getValue().expiresAt);
            i.addProperty("state", e.getValue().state.name());
            inv.add(e.getKey().toString(), i);
        }
        o.add("invites", inv);
        JsonObject ps = new JsonObject();
        for (var e : participants.entrySet()) {
            Participant p = e.getValue();
            JsonObject j = new JsonObject();
            j.addProperty("name", p.name);
            j.addProperty("joinedAt", p.joinedAt);
            j.addProperty("state", p.state.name());
            j.addProperty("team", p.team);
            j.addProperty("role", p.role);
            j.addProperty("exitAskedAt", p.exitAskedAt);
            j.addProperty("exitReason", p.exitReason);
            j.addProperty("stashed", p.stashed);
            ps.add(e.getKey().toString(), j);
        }
        o.add("participants", ps);
        JsonObject ex = new JsonObject();
        for (var e : exited.entrySet()) {
            Exit x = e.getValue();
            JsonObject j = new JsonObject();
            j.addProperty("name", x.name); j.addProperty("at", x.at); j.addProperty("how", x.how);
            j.addProperty("by", x.by); j.addProperty("reason", x.reason);
            ex.add(e.getKey().toString(), j);
        }
        o.add("exited", ex);
        JsonArray w = new JsonArray();
        // UUIDs are stored as their string form and parsed back with uuid(), which drops any
        // malformed entry.
        waitlist.forEach(u -> w.add(u.toString())); o.add("waitlist", w);
        JsonArray win = new JsonArray();
        winners.forEach(u -> win.add(u.toString())); o.add("winners", win);
        o.addProperty("suspendedAt", suspendedAt);
        o.addProperty("endedAt", endedAt);
        return o;
    }

    public static EventSession fromJson(JsonObject o) {
        EventSession s = new EventSession();
        s.id = str(o, "id", "");
        s.warp = str(o, "warp", "");
        s.title = str(o, "title", "");
        s.message = str(o, "message", "");
        s.host = uuid(str(o, "host", ""));
        s.hostName = str(o, "hostName", "");
        s.agendaId = uuid(str(o, "agendaId", ""));
        // Timestamps are read as doubles and cast to long; epoch-millisecond values fit exactly in
        // a double, so they come back unchanged.
        s.startedAt = (long) dbl(o, "startedAt", 0);
        // valueOf is case-sensitive and throws on unknown names, so an unrecognised value such as
        // "en_cours" falls back to EN_COURS.
        try { s.state = State.valueOf(str(o, "state", "EN_COURS")); }
        catch (IllegalArgumentException e) { s.state = State.EN_COURS; }
        s.everyone = bool(o, "everyone", true);
        s.doorsOpen = bool(o, "doorsOpen", true);
        s.inviteTtlMs = (long) dbl(o, "inviteTtlMs", 180_000);
        s.masked = bool(o, "masked", false);
        s.reserved = bool(o, "reserved", false);
        s.pvp = bool(o, "pvp", false);
        s.freeExit = bool(o, "freeExit", false);
        s.badge = bool(o, "badge", true);
        s.reputation = (int) dbl(o, "reputation", 5);
        // teams is only read when present and an array; each element is taken with getAsString in
        // stored order.
        if (o.has("teams") && o.get("teams").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("teams")) s.teams.add(el.getAsString());

        if (o.has("invites") && o.get("invites").isJsonObject())
            for (var e : o.getAsJsonObject("invites").entrySet()) {
                // A key that is not a valid UUID gives null here, and the whole entry is skipped
                // without error.
                UUID u = uuid(e.getKey());
                if (u != null && e.getValue().isJsonObject()) {
                    JsonObject j = e.getValue().getAsJsonObject();
                    Invite i = new Invite();
                    i.sentAt = (long) dbl(j, "sentAt", 0);
                    i.expiresAt = (long) dbl(j, "expiresAt", 0);
                    // Unlike the session state, an unknown invite state falls back to EXPIRE, not
                    // to the default ATTENTE.
                    try { i.state = InviteState.valueOf(str(j, "state", "ATTENTE")); }
                    catch (IllegalArgumentException ex) { i.state = InviteState.EXPIRE; }
                    // une confirmation en cours ne survit pas au rechargement : retour en attente
                    if (i.state == InviteState.CONFIRMATION) i.state = InviteState.ATTENTE;
                    s.invites.put(u, i);
                }
            }
        if (o.has("participants") && o.get("participants").isJsonObject())
            for (var e : o.getAsJsonObject("participants").entrySet()) {
                // Same skip rule as for invites: a bad key or a non-object value drops the
                // participant.
                UUID u = uuid(e.getKey());
                if (u != null && e.getValue().isJsonObject()) {
                    JsonObject j = e.getValue().getAsJsonObject();
                    Participant p = new Participant();
                    p.name = str(j, "name", "?");
                    p.joinedAt = (long) dbl(j, "joinedAt", 0);
                    p.state = PState.HORS_LIGNE; // personne n'est en ligne au chargement
                    p.team = str(j, "team", "");
                    p.role = str(j, "role", "");
                    p.exitAskedAt = (long) dbl(j, "exitAskedAt", 0);
                    p.exitReason = str(j, "exitReason", "");
                    // stashed is read through a double and cast to int, so a fractional value is
                    // truncated.
                    p.stashed = (int) dbl(j, "stashed", 0);
                    s.participants.put(u, p);
                }
            }
        if (o.has("exited") && o.get("exited").isJsonObject())
            for (var e : o.getAsJsonObject("exited").entrySet()) {
                // Exits are rebuilt under the same rule; a missing name reads as "?".
                UUID u = uuid(e.getKey());
                if (u != null && e.getValue().isJsonObject()) {
                    JsonObject j = e.getValue().getAsJsonObject();
                    Exit x = new Exit();
                    x.name = str(j, "name", "?"); x.at = (long) dbl(j, "at", 0);
                    x.how = str(j, "how", ""); x.by = str(j, "by", ""); x.reason = str(j, "reason", "");
                    s.exited.put(u, x);
                }
            }
        if (o.has("waitlist") && o.get("waitlist").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("waitlist")) { UUID u = uuid(el.getAsString()); if (u != null) s.waitlist.add(u); }
        if (o.has("winners") && o.get("winners").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("winners")) { UUID u = uuid(el.getAsString()); if (u != null) s.winners.add(u); }
        // Absent keys give 0 for suspendedAt and endedAt.
        s.suspendedAt = (long) dbl(o, "suspendedAt", 0);
        s.endedAt = (long) dbl(o, "endedAt", 0);
        return s;
    }

    /**
     * Returns null for null, empty or malformed input instead of throwing, so callers only need a
     * null check; for example "abc" gives null.
     */
    static UUID uuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }
}
