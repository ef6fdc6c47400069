package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.events.ritual.RitualService;
import com.solvinix.events.ritual.RitualStore;
import com.solvinix.events.ritual.Rituals;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/** The finale, as a RITUAL like every other: at the end of the chantier, at the
 *  time of the weekly fair, the inauguration IS the fair of that week — not one
 *  more event bolted on. ChapterFinale only reserves its SLOT and guarantees the
 *  PLACE of the highlight (staff coords → the chantier point).
 *
 *  If no Foire is booked on that slot, a "foire" event is CREATED on it, without
 *  a host. */
final class ChapterFinale {

    static final int PLAN_DAYS = 10;
    /** How close a Foire's start must be to the slot to count as the same evening. */
    private static final long SAME_EVENING = 6 * 60 * 60 * 1000L;

    private ChapterFinale() {}

    /** The finale's slot: the pinned date if there is one, otherwise the last
     *  Saturday 21:15 before the chantier ends. */
    static long slot(ChapterConfig.Chapter c, ChapterState.Run r) {
        long cfg = ChapterConfig.parseDate(c.inauguration.date);
        if (cfg > 0) return cfg;
        long end = ChapterService.chapterEnd(c, r);
        // 0 means no date; info shows it as "date a definir".
        return end <= 0 ? 0 : Rituals.previous(
                DayOfWeek.SATURDAY, 21, 15, end);   // a Saturday night
    }

    /**
     * Static and in memory: one warning per UTC day across all chapters, and it resets on server
     * restart.
     */
    private static long warnedDay = -1;

    /** Plans the inauguration within PLAN_DAYS of its slot, once act 1 is over. */
    static void plan(MinecraftServer server,
                     ChapterConfig.Chapter c, ChapterState.Run r, long now) {
        // Once an event id is recorded, the slot is never recomputed, even if the date or chantier
        // end changes later.
        if (r.inaugurationEvent != null) return;
        long slot = slot(c, r);
        // Plans only for a future slot at most 10 days away (864,000,000 ms); a slot of 0 (no
        // date) always fails this test.
        if (slot <= now || slot - now > PLAN_DAYS * 86_400_000L) return;
        // The slot must fall at or after the start of act 2, so act 1 is over by then.
        if (slot < ChapterService.actStart(c, r, 2)) return;  // act 1 not over yet
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return;

        // The place: staff coords first, else the chantier point.
        // None → nothing to plan, and we SAY it.
        ChapterConfig.Inauguration in = c.inauguration;
        // An empty dim means neither point is set; the coordinates below are used only with a dim.
        String dim = in.pointSet ? in.dim : c.goal.pointSet ? c.goal.dim : "";
        if (dim.isEmpty()) {
            long day = now / 86_400_000L;   // once a day
            if (day != warnedDay) {
                warnedDay = day;
                Ranks.LOGGER.warn("[chapitres] inauguration of {} not planned: no place "
                        + "(/staff chapitre inauguration ici or the chantier)", c.id);
            }
            return;
        }
        // +0.5 centres on the block and +1 on y stands on top of it.
        double x = (in.pointSet ? in.x : c.goal.x) + 0.5;
        double y = (in.pointSet ? in.y : c.goal.y) + 1;
        double z = (in.pointSet ? in.z : c.goal.z) + 0.5;
        String title = in.title.isEmpty() ? "Inauguration" : in.title;
        String desc = in.description.isEmpty()
                ? "Le grand final du " + c.label() + " : photo de groupe et monuments."
                : in.description;

        // A Foire already booked that evening becomes the inauguration:
        // one event instead of two stacked ones.
        for (GameEvent e : reg.all()) {
            if (!"foire".equals(e.ritual)) continue;
            // Counts as the same evening when the start is strictly less than 6 h from the slot on
            // either side: with a 21:15 slot, a Foire at 18:00 is taken, one at 15:15 is not.
            if (Math.abs(e.startAt - slot) >= SAME_EVENING) continue;
            if (e.state == GameEvent.State.ARCHIVED) continue;
            // Its village didn't get its fair this week: it gets its queue turn back.
            giveTurnBack(e);
            // Must stay after giveTurnBack, which still reads the old villageId, hostUuid and
            // hostName; -1 also makes a later giveTurnBack on this event a no-op.
            e.villageId = -1;
            e.hostUuid = null;
            e.hostName = "";
            e.title = title;
            e.description = desc;
            e.dim = dim;
            e.x = x; e.y = y; e.z = z;
            e.placeLabel = c.goal.name.isEmpty() ? c.label() : c.goal.name;
            reg.markDirty();
            r.inaugurationEvent = e.id;
            ChapterState.markDirty();
            Ranks.LOGGER.info("[chapitres] Foire of {} turned into the inauguration", Rituals.day(slot));
            return;
        }
        // Otherwise a new Foire is created on the slot.
        GameEvent e = RitualService.newRitual("foire", title, desc, dim, x, y, z, 0, 0,
                slot, null, "", null);
        e.placeLabel = c.goal.name.isEmpty() ? c.label() : c.goal.name;
        RitualService.publishCreated(server, List.of(e));
        r.inaugurationEvent = e.id;
        ChapterState.markDirty();
        Ranks.LOGGER.info("[chapitres] inauguration of {} planned on {}", c.id, Rituals.when(slot));
    }

    /** Puts the village of the converted Foire back at the front of the Foire
     *  queue, unless it is already queued. */
    private static void giveTurnBack(GameEvent e) {
        RitualStore store = RitualStore.get();
        // A negative villageId means there is no village to give a turn back to.
        if (store == null || e.villageId < 0) return;
        // Already queued: no duplicate entry is added, and foireLast is left untouched.
        if (store.queued(e.villageId) != null) return;   // already back in the queue
        RitualStore.FoireEntry en = new RitualStore.FoireEntry();
        en.village = e.villageId;
        en.villageName = e.placeLabel == null ? "" : e.placeLabel;
        en.owner = e.hostUuid;
        en.ownerName = e.hostName == null ? "" : e.hostName;
        en.at = System.currentTimeMillis();
        en.approved = true;
        // Index 0 puts the village ahead of every waiting village.
        store.foireQueue.add(0, en);
        // Forget its last Foire, so the village isn't treated as recently served.
        store.foireLast.remove(Integer.valueOf(e.villageId));
        store.save();
        Ranks.LOGGER.info("[chapitres] village #{} gets its Foire turn back (its Foire became the inauguration)", e.villageId);
    }

    private static GameEvent event(ChapterState.Run r) {
        EventRegistry reg = Ranks.getEvents();
        return reg == null || r.inaugurationEvent == null ? null : reg.get(r.inaugurationEvent);
    }

    /** The week's headline if the inauguration was archived within [from, to),
     *  else empty. */
    static String headline(ChapterConfig.Chapter c, ChapterState.Run r, long from, long to) {
        GameEvent e = event(r);
        if (e != null && e.state == GameEvent.State.ARCHIVED
                && e.endAt >= from && e.endAt < to) {
            return (c.goal.name.isEmpty() ? "Le " + c.label() + " s'acheve" : "Le " + c.goal.name + " est inaugure") + " !";
        }
        return "";
    }

    /** The event as a Gazette story: done within [from, to), or coming in the
     *  8 days after. */
    static void gazetteLines(ChapterConfig.Chapter c, ChapterState.Run r,
                             long from, long to, List<String> out) {
        GameEvent e = event(r);
        if (e == null) return;
        if (e.state == GameEvent.State.ARCHIVED && e.endAt >= from && e.endAt < to) {
            out.add("Edition speciale : " + e.title
                    + (e.result == null || e.result.isEmpty() ? "" : " · " + e.result));
        } else if (e.state != GameEvent.State.ARCHIVED
                && e.startAt >= to && e.startAt < to + 8 * 86_400_000L) {
            out.add("A venir : " + e.title + " · " + Rituals.when(e.startAt)
                    + (e.placeLabel == null || e.placeLabel.isEmpty() ? "" : " · " + e.placeLabel));
        }
    }

    static String info(ChapterConfig.Chapter c, ChapterState.Run r) {
        GameEvent e = event(r);
        if (e != null) return "Inauguration : " + e.title + " · " + Rituals.when(e.startAt)
                + " (" + e.state.name().toLowerCase(Locale.ROOT) + ")";
        long slot = slot(c, r);
        boolean place = c.inauguration.pointSet || c.goal.pointSet;
        return "Inauguration : " + (slot > 0 ? Rituals.when(slot) : "date a definir")
                + (place ? "" : " · LIEU A POSER (/staff chapitre inauguration)");
    }
}
