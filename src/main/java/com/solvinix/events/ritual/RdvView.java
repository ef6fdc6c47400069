/*
 * Answers rendez-vous screen requests: requested() drops repeats that arrive too soon from the
 * same player, picks a view by its kind string, builds it as a Gson object and sends it to that
 * player in one RdvStatePacket. agenda() assembles the player-facing sections (gazette, soirée,
 * foire, mentor meeting, chapter), while staff() assembles manager data (pending soirée proposals,
 * foire queue, gazette mots, happening kinds). Both read the same stores and services, and share
 * queue() and nextFoire(). push() clears the player's throttle timestamp before delegating, so its
 * request is always built and sent.
 */
package com.solvinix.events.ritual;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.chapter.ChapterView;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.GameEvent;
import com.solvinix.data.Mentorship;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.network.RdvStatePacket;
import com.solvinix.town.Bourg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds the state shown on the "Nos rendez-vous" screen and sends it to the
 * player in a single packet. If building a view throws, an empty object is
 * sent instead.
 */
public final class RdvView {

    private RdvView() {}

    // Minimum time between two reads for the same player.
    private static final long GAP_MS = 400L;

    /**
     * Last accepted request time per player UUID, shared across all calls; it is wiped whole once
     * it holds more than 512 entries, after which every player's next request passes the throttle.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void requested(ServerPlayer p, String what) {
        long now = System.currentTimeMillis();
        // A null kind becomes empty, which the switch routes to the agenda and the packet labels
        // "agenda".
        final String kind = what == null ? "" : what;
        // Example with GAP_MS 400: after an accepted request at t=700, one at t=1000 is dropped
        // with no packet (300 < 400), while one at t=1100 passes; dropped requests leave LAST
        // untouched, so the gap counts from the last accepted one.
        Long last = LAST.get(p.getUUID());
        // The manager-gated views are never throttled.
        if (last != null && now - last < GAP_MS
                && !"staff".equals(kind) && !"chapitre".equals(kind)) return;
        // The size check runs before the put, so the map can reach 513 entries before the next
        // request clears it.
        if (LAST.size() > 512) LAST.clear();
        // The timestamp is stored before the view is built, so a failing build still counts, and a
        // staff or chapitre request can throttle an agenda request that follows within the gap.
        LAST.put(p.getUUID(), now);
        JsonObject body;
        try {
            // Any kind other than "staff" or "chapitre", unknown strings included, gets the
            // agenda, yet the packet still carries the kind as given.
            body = switch (kind) {
                // Non-managers get a denial marker instead of the staff data.
                case "staff" -> RitualService.isManager(p) ? staff(now) : denied();
                case "chapitre" -> RitualService.isManager(p) ? ChapterView.staff(now) : denied();
                default -> agenda(p, now);
            };
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught; the failure is logged with the kind and an empty
            // object is sent.
            Ranks.LOGGER.warn("[rendez-vous] view {} failed: {}", kind, ex.toString());
            body = new JsonObject();
        }
        PacketDistributor.sendToPlayer(p, new RdvStatePacket(kind.isEmpty() ? "agenda" : kind, body.toString()));
    }

    /**
     * Sends a fresh view to the player, bypassing the throttle, for services
     * that have just changed what the screen shows.
     */
    public static void push(ServerPlayer p, String what) {
        // A null player is ignored rather than reaching getUUID().
        if (p == null) return;
        LAST.remove(p.getUUID());
        requested(p, what);
    }

    /**
     * Carries only denied=true, so the client can tell a refusal apart from the empty object sent
     * after a failure.
     */
    private static JsonObject denied() {
        JsonObject o = new JsonObject();
        o.addProperty("denied", true);
        return o;
    }

    /** Everything the village-facing wall shows on open. */
    static JsonObject agenda(ServerPlayer p, long now) {
        JsonObject o = new JsonObject();
        o.add("gazette", gazette(p));
        o.add("soir", soir(p));
        o.add("foire", foire(p, now));
        JsonObject mentor = mentor(p, now);
        // The parrain key appears only when a current meeting exists; the other four keys are
        // always present.
        if (mentor != null) o.add("parrain", mentor);
        o.add("chapter", ChapterView.agenda(now));
        return o;
    }

    private static JsonObject gazette(ServerPlayer p) {
        JsonObject g = new JsonObject();
        g.addProperty("enabled", CommunityConfig.gazetteEnabled());
        List<Integer> numbers = GazetteService.publishedNumbers();
        // last is the first published number, or 0 when none is published.
        g.addProperty("last", numbers.isEmpty() ? 0 : numbers.get(0));
        JsonArray archive = new JsonArray();
        numbers.forEach(archive::add);
        g.add("archives", archive);
        g.addProperty("mot", GazetteService.motThisWeek(p.getUUID()));
        g.addProperty("motMax", CommunityConfig.gazetteMotMaxChars());
        return g;
    }

    private static JsonObject soir(ServerPlayer p) {
        JsonObject s = new JsonObject();
        RitualStore store = RitualStore.get();
        // The player's own pending proposal, if any.
        RitualStore.Proposal pr = store == null ? null : store.proposalOf(p.getUUID());
        if (pr != null) {
            JsonObject j = new JsonObject();
            j.addProperty("title", pr.title);
            j.addProperty("when", Rituals.when(pr.startAt));
            j.addProperty("place", pr.placeLabel);
            s.add("proposal", j);
        }
        GameEvent e = SoireeService.scheduledOf(p.getUUID());
        if (e != null) {
            JsonObject j = new JsonObject();
            j.addProperty("title", e.title);
            j.addProperty("when", Rituals.when(e.startAt));
            // running is true only while the event is ACTIVE.
            j.addProperty("running", e.state == GameEvent.State.ACTIVE);
            s.add("scheduled", j);
        }
        return s;
    }

    private static JsonObject foire(ServerPlayer p, long now) {
        JsonObject f = new JsonObject();
        f.addProperty("enabled", CommunityConfig.ritualsEnabled());
        f.addProperty("cooldown", CommunityConfig.foireVillageCooldownWeeks());
        RitualStore store = RitualStore.get();
        JsonArray mine = new JsonArray();
        // One entry per village the player owns; the list may be empty.
        for (Bourg b : FoireService.ownedVillages(p.getUUID())) {
            JsonObject v = new JsonObject();
            v.addProperty("id", b.id);
            // A null or blank name falls back to the id, e.g. id 7 becomes "Village 7".
            v.addProperty("name", b.name != null && !b.name.isBlank() ? b.name : "Village " + b.id);
            RitualStore.FoireEntry entry = store == null ? null : store.queued(b.id);
            v.addProperty("queued", entry != null);
            // approved can be true only when the village is queued.
            v.addProperty("approved", entry != null && entry.approved);
            long last = store == null ? 0 : store.foireLast.getOrDefault(b.id, 0L);
            // last 0 means no recorded foire, so again stays 0; otherwise again is last plus the
            // configured cooldown weeks, and the date is sent only while it is still in the
            // future, else an empty string.
            long again = last > 0 ? Rituals.plusWeeks(last, CommunityConfig.foireVillageCooldownWeeks()) : 0;
            v.addProperty("again", again > now ? Rituals.day(again) : "");
            mine.add(v);
        }
        f.add("villages", mine);
        f.add("queue", queue(store));
        // next joins title and time with " · " and appends the place only when placeOf returns a
        // non-empty string; it is omitted when no foire qualifies.
        GameEvent next = nextFoire(now);
        if (next != null) f.addProperty("next", next.title + " · " + Rituals.when(next.startAt)
                + (RitualService.placeOf(next).isEmpty() ? "" : " · " + RitualService.placeOf(next)));
        return f;
    }

    private static JsonArray queue(RitualStore store) {
        JsonArray items = new JsonArray();
        if (store == null) return items;
        // Entries are listed in the store's queue order; each "at" is sent as stored.
        for (RitualStore.FoireEntry entry : store.foireQueue) {
            JsonObject j = new JsonObject();
            j.addProperty("village", entry.village);
            j.addProperty("name", entry.villageName);
            j.addProperty("owner", entry.ownerName);
            j.addProperty("approved", entry.approved);
            j.addProperty("at", entry.at);
            items.add(j);
        }
        return items;
    }

    private static GameEvent nextFoire(long now) {
        // Without an events manager no next foire exists.
        if (Ranks.getEvents() == null) return null;
        GameEvent best = null;
        for (GameEvent e : Ranks.getEvents().all()) {
            // Keeps foire events that are neither archived nor resolving; the strict comparison
            // keeps the first one met when two share a start time.
            if (!"foire".equals(e.ritual)
                    || e.state == GameEvent.State.ARCHIVED
                    || e.state == GameEvent.State.RESOLVING) continue;
            // Running foires still count; the earliest start wins.
            if (best == null || e.startAt < best.startAt) best = e;
        }
        return best;
    }

    private static JsonObject mentor(ServerPlayer p, long now) {
        PlayerRankData d = Ranks.getDatabase() == null ? null : Ranks.getDatabase().get(p.getUUID());
        Mentorship m = d == null ? null : d.getMentorship();
        // No section without a meeting time above zero and a partner; a past meeting is still
        // shown for 1,800,000 ms (30 minutes), so with now at 10:00 a 9:45 meeting is listed and a
        // 9:25 one is not.
        if (m == null || m.meetingAt <= 0 || m.meetingWith == null) return null;
        // A past meeting stays listed for half an hour.
        if (m.meetingAt < now - 30 * 60_000L) return null;
        JsonObject j = new JsonObject();
        j.addProperty("at", m.meetingAt);
        j.addProperty("name", m.meetingName == null ? "" : m.meetingName);
        return j;
    }

    /** Everything the managers see behind their tab. */
    static JsonObject staff(long now) {
        JsonObject o = new JsonObject();

        JsonArray soirs = new JsonArray();
        // One row per pending proposal, with type and content turned into labels by Rituals.
        for (RitualStore.Proposal pr : SoireeService.pending()) {
            JsonObject j = new JsonObject();
            j.addProperty("code", pr.code());
            j.addProperty("name", pr.name);
            j.addProperty("title", pr.title);
            j.addProperty("type", Rituals.soirTypeLabel(pr.type));
            j.addProperty("content", Rituals.contentLabel(pr.content));
            j.addProperty("place", pr.placeLabel);
            j.addProperty("when", Rituals.when(pr.startAt));
            soirs.add(j);
        }
        o.add("soirs", soirs);

        RitualStore store = RitualStore.get();
        o.add("queue", queue(store));
        GameEvent next = nextFoire(now);
        // Same string as the agenda's foire "next", sent here under nextFoire.
        if (next != null) o.addProperty("nextFoire",
                next.title + " · " + Rituals.when(next.startAt)
                + (RitualService.placeOf(next).isEmpty() ? "" : " · " + RitualService.placeOf(next)));

        JsonObject g = new JsonObject();
        // next is the number the gazette would publish next, beside the latest published one and
        // the maximum number of mots that may be chosen.
        g.addProperty("next", GazetteService.nextNumber());
        List<Integer> numbers = GazetteService.publishedNumbers();
        g.addProperty("last", numbers.isEmpty() ? 0 : numbers.get(0));
        g.addProperty("max", GazetteService.maxChosen());
        JsonArray mots = new JsonArray();
        // Each mot of the current window is sent with its chosen flag so managers see the
        // selection.
        for (GazetteService.Mot mot : GazetteService.motsOfWindow()) {
            JsonObject j = new JsonObject();
            j.addProperty("no", mot.no);
            j.addProperty("name", mot.name);
            j.addProperty("text", mot.text);
            j.addProperty("chosen", mot.chosen);
            mots.add(j);
        }
        g.add("mots", mots);
        o.add("gazette", g);

        // Happening kinds: id, label and whether each is scheduled automatically.
        JsonArray kinds = new JsonArray();
        // Each choice is read by position: id, label, and an auto flag that is true only when the
        // third element is exactly "1".
        for (String[] choice : HappeningScheduler.kindChoices()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", choice[0]);
            j.addProperty("label", choice[1]);
            j.addProperty("auto", "1".equals(choice[2]));
            kinds.add(j);
        }
        o.add("kinds", kinds);
        // Reported as false when no config is loaded.
        o.addProperty("happeningsAuto", Ranks.getConfig() != null && Ranks.getConfig().isHappeningEnabled());
        return o;
    }
}
