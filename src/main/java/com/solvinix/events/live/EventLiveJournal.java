package com.solvinix.events.live;

import com.solvinix.data.GameEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Journal cards for live events: closes an existing card with a session's outcome, or builds
 *  an archived card for a session that had none. */
public final class EventLiveJournal {

    /** The kind given to live-event journal cards. */
    public static final String KIND = "Event live";

    private EventLiveJournal() {}

    /** One-line result: participant count and host. */
    static String result(int participants, String animator) {
        // Only counts above 1 are plural, so 0 and 1 read "participant".
        return participants + " participant" + (participants > 1 ? "s" : "")
                + (animator == null || animator.isEmpty() ? "" : " · anime par " + animator);
    }

    /** The podium as a readable line, or "" if there is none. */
    static String podiumLabel(String[] podium) {
        if (podium == null || podium.length == 0) return "";
        StringBuilder b = new StringBuilder("Podium : ");
        // {"A", "B"} gives "Podium : 1. A · 2. B".
        for (int i = 0; i < podium.length; i++)
            b.append(i == 0 ? "" : " · ").append(i + 1).append(". ").append(podium[i]);
        return b.toString();
    }

    /** Closes a session onto an existing card: the rewarded players become participants. While
     *  the event is still announced or active, it is marked active, their presence is credited and
     *  the end is pulled back to now. Returns the players newly added to a card that was not running. */
    public static List<UUID> close(GameEvent ge, EventSession s, Set<UUID> rewarded,
                                   String[] podium, long now, long needMs) {
        List<UUID> added = new ArrayList<>();
        boolean running = ge.state == GameEvent.State.ANNOUNCED
                || ge.state == GameEvent.State.ACTIVE;
        for (UUID u : rewarded) {
            // add() is false for someone already listed, so only genuinely new players are
            // returned, and only when the card was not running.
            if (ge.participants.add(u) && !running) added.add(u);
            // Presence credit is capped at 2000 entries. merge with max never lowers credit a
            // player already earned.
            if (running && ge.presence.size() < 2000)
                ge.presence.merge(u, needMs, Math::max);
        }
        if (running) {
            if (ge.state == GameEvent.State.ANNOUNCED) ge.state = GameEvent.State.ACTIVE;
            if (ge.startAt > now) ge.startAt = now;      // started earlier than scheduled
            // The end can only be pulled earlier, never pushed later.
            ge.endAt = Math.min(ge.endAt, now);
        }
        outcome(ge, s, rewarded.size(), podium);
        // outcome wrote the rewarded count. A card that was not running instead reports everyone
        // now listed, earlier participants included.
        if (!running) ge.result = result(ge.participants.size(), s.hostName);
        return added;
    }

    /** Builds an archived card for a live session, with a stable id derived from the session. */
    public static GameEvent journalCard(EventSession s, EventWarp w, Set<UUID> rewarded,
                                        String[] podium, long now) {
        // nameUUIDFromBytes is deterministic, so the same session id and start time always give
        // the same card id.
        GameEvent e = new GameEvent(UUID.nameUUIDFromBytes(
                ("ranks:live:" + s.id + ":" + s.startedAt).getBytes(StandardCharsets.UTF_8)));
        e.type = GameEvent.Type.SCHEDULED;
        e.kind = KIND;
        e.title = s.title != null && !s.title.isBlank()
                ? s.title : (w != null ? w.display() : "Event");
        e.description = (s.message == null || s.message.isEmpty() ? "" : "« " + s.message + " » · ")
                + (w != null ? "sur « " + w.display() + " »" : "event live");
        if (w != null) {
            e.dim = w.pos.dim();
            e.x = w.pos.x(); e.y = w.pos.y(); e.z = w.pos.z();
            // A missing or empty warp icon falls back to a compass.
            e.iconItem = w.icon != null && !w.icon.isEmpty() ? w.icon : "minecraft:compass";
        }
        e.createdAt = s.startedAt;
        e.startAt = s.startedAt;
        e.endAt = now;
        e.state = GameEvent.State.ARCHIVED;
        e.createdBy = s.host;
        e.hostName = "";
        e.participants.addAll(rewarded);   // every rewarded player took part
        outcome(e, s, rewarded.size(), podium);
        e.result = result(rewarded.size(), s.hostName);
        return e;
    }

    /** Sets the outcome shared by both paths: success, result line, podium, winner and badges. */
    private static void outcome(GameEvent e, EventSession s, int participants, String[] podium) {
        e.success = true;
        e.resultKnown = true;
        e.result = result(participants, s.hostName);
        if (podium != null && podium.length > 0) {
            e.mvpName = podium[0];
            e.winnersLabel = podiumLabel(podium);
            // The winner is set only when the session recorded winners; the podium alone is not
            // enough.
            if (!s.winners.isEmpty()) e.winner = s.winners.get(0);
            e.noteBadge("vainqueur_event");
        }
        // The participant badge needs both the session's badge flag and at least one participant.
        if (s.badge && participants > 0) e.noteBadge("participant_event");
    }
}
