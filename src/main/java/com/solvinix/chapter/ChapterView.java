/*
 * Renders the running chapter as Gson objects. agenda gives its label, title, pause flag, current
 * act, end time and act starts. staff builds on that same object, adding the status of every
 * configured chapter and, while one runs, the chapter's places, goal and pools. Both read the
 * active run again on each call. When no chapter runs they return an empty or partial object.
 */
package com.solvinix.chapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The chapter as JSON, for the agenda and for the staff view.
 */
public final class ChapterView {

    private ChapterView() {}

    // =====================================================================
    // The agenda
    // =====================================================================

    /**
     * The running chapter and its acts. An empty object when no chapter runs.
     */
    public static JsonObject agenda(long now) {
        JsonObject o = new JsonObject();
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        // A run whose chapter id is not configured is treated like no run and gives {}.
        if (c == null) return o;

        o.addProperty("active", true);
        o.addProperty("label", c.label());
        o.addProperty("title", c.title);
        // Status 2 is the paused state, matching the labels in the staff view.
        o.addProperty("paused", r.status == 2);
        o.addProperty("act", ChapterService.act(c, r, now));
        o.addProperty("forced", r.forcedAct > 0);
        o.addProperty("end", ChapterService.chapterEnd(c, r));
        o.add("acts", acts(c, r));
        return o;
    }

    private static JsonArray acts(ChapterConfig.Chapter c, ChapterState.Run r) {
        JsonArray list = new JsonArray();
        // At most four acts are listed, even if the config holds more. Each start comes from
        // actStart with a 0-based index.
        for (int i = 0; i < 4 && i < c.acts.size(); i++) {
            JsonObject x = new JsonObject();
            x.addProperty("title", c.acts.get(i).title);
            x.addProperty("start", ChapterService.actStart(c, r, i));
            list.add(x);
        }
        return list;
    }

    // =====================================================================
    // The staff view
    // =====================================================================

    /**
     * The agenda, every configured chapter with its status, and the places of the running chapter.
     */
    public static JsonObject staff(long now) {
        // Starts from the agenda, so the staff object contains every agenda field.
        JsonObject o = agenda(now);

        JsonArray all = new JsonArray();
        for (ChapterConfig.Chapter ch : ChapterConfig.all()) {
            ChapterState.Run r = ChapterState.runs.get(ch.id);
            JsonObject x = new JsonObject();
            x.addProperty("id", ch.id);
            x.addProperty("label", ch.label());
            x.addProperty("title", ch.title);
            String s;
            // A chapter never started has no run. A run with status 0, or any other value not
            // listed here, reads as ready.
            if (r == null) s = "jamais lance";
            else switch (r.status) {
                case 1 -> s = "en cours";
                case 2 -> s = "en pause";
                case 3 -> s = "termine";
                default -> s = "pret";
            }
            x.addProperty("status", s);
            long start = ChapterConfig.parseDate(ch.start);
            // auto is the parsed start time only for an enabled chapter whose date parses to a
            // positive value; otherwise it is 0.
            x.addProperty("auto", ch.enabled && start > 0 ? start : 0L);
            all.add(x);
        }
        o.add("chapters", all);

        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        // Without a running chapter, the staff object ends with the agenda fields and the chapter
        // list.
        if (c == null) return o;

        o.addProperty("id", c.id);
        o.addProperty("chantier", c.goal.pointSet ? c.goal.x + " " + c.goal.y + " " + c.goal.z : "");
        // Goal progress as a rounded whole percentage, so 0.456 gives 46.
        o.addProperty("goal", Math.round(ChapterGoal.overall(c, r) * 100));
        o.addProperty("inauguration", c.inauguration.pointSet
                ? c.inauguration.x + " " + c.inauguration.y + " " + c.inauguration.z : "");
        o.addProperty("caisse", r.cratePool);
        o.addProperty("archives", r.archivePool);

        JsonArray places = new JsonArray();
        for (ChapterConfig.Stamp s : c.track) {
            if (!"visit".equals(s.type)) continue;
            JsonObject p = new JsonObject();
            p.addProperty("id", s.id);
            p.addProperty("name", s.name);
            // An empty string marks a visit place whose point is still to be set.
            p.addProperty("set", s.pointSet ? s.x + " " + s.y + " " + s.z : "");
            places.add(p);
        }
        o.add("places", places);
        return o;
    }

}
