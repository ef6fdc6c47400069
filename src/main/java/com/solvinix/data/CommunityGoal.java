/*
 * Mutable state of one community goal and its JSON form. toJson omits several fields when they
 * hold defaults. fromJson reads each key only if it is present, so absent keys keep the defaults
 * set here. Broken milestones and map entries are dropped one by one, while a bad id, metric or
 * stat rejects the whole goal. percent and isActiveAt derive progress and the time window from the
 * stored fields.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Objectif communautaire par paliers : une cible collective (somme de stats, de votes, de
 * happenings ou de reputation) a atteindre avant une echeance. Evalue par
 * {@code events.GoalEngine}, stocke dans {@code ranks/events.json} (tableau "goals").
 */
public class CommunityGoal {

    /**
     * Stored by name(). The client reads the ordinal (EventsListResponsePacket), so new metrics go
     * at the end.
     */
    public enum Metric {
        /** Somme des progres d'une stat depuis la creation de l'objectif. */
        STAT_SUM,
        /** Somme des votes depuis la creation. */
        VOTE_TARGET,
        /** Nombre de happenings termines pendant l'objectif. */
        EVENT_COUNT,
        /** Somme des reputations de validateur (sans baseline). */
        REPUTATION_TOTAL
    }

    /** Palier : pourcentage de la cible, recompense des contributeurs, deja atteint ou non. */
    public static class Milestone {
        public final int pct;
        public final EventReward reward;
        /**
         * Stored only when true, so a missing key reads back as false.
         */
        public boolean reached = false;

        public Milestone(int pct, EventReward reward) {
            this.pct = pct;
            // A null reward becomes an empty EventReward, so toJson can call isEmpty without a
            // null check.
            this.reward = reward == null ? new EventReward() : reward;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("pct", pct);
            if (!reward.isEmpty()) o.add("reward", reward.toJson());
            if (reached) o.addProperty("reached", true);
            return o;
        }

        /**
         * A missing "pct" throws here; the loop in CommunityGoal.fromJson catches it and drops
         * that milestone.
         */
        static Milestone fromJson(JsonObject o) {
            Milestone m = new Milestone(o.get("pct").getAsInt(),
                    o.has("reward") && o.get("reward").isJsonObject()
                            ? EventReward.fromJson(o.getAsJsonObject("reward")) : new EventReward());
            if (o.has("reached")) m.reached = o.get("reached").getAsBoolean();
            return m;
        }
    }

    /**
     * Fixed at construction; fromJson takes it from the "id" key.
     */
    public final UUID id;
    public String title = "";
    public String description = "";
    public Metric metric = Metric.STAT_SUM;
    /** Stat suivie par STAT_SUM ; null pour les autres metriques. */
    public StatType stat;
    /**
     * Read by percent; a value of 0 or less gives 0 percent.
     */
    public long target;
    /** Valeur courante, recalculee a chaque passe. */
    public long current;
    /**
     * Bounds compared by isActiveAt against the caller's now.
     */
    public long startAt;
    public long endAt;
    public boolean completed;
    /** Happenings comptes (EVENT_COUNT). */
    public long eventCounter;
    /**
     * fromJson appends milestones in array order, and toJson writes them back in the same order.
     */
    public final List<Milestone> milestones = new ArrayList<>();
    /** Contributeurs de la derniere passe : uuid -> progres. */
    public final Map<UUID, Long> contributors = new LinkedHashMap<>();
    /** Valeur de la stat de chaque joueur au moment ou l'objectif l'a vu pour la premiere fois. */
    public final Map<UUID, Long> baseline = new LinkedHashMap<>();

    public CommunityGoal(UUID id) {
        this.id = id;
    }

    /** Avancement en pourcent, 0..100 ; 0 pour une cible nulle. */
    public int percent() {
        // Non-positive targets return before the division, so there is never a division by zero.
        if (target <= 0) return 0;
        // Example: current 250 with target 1000 gives 25; current 1500 is clamped to 100, and a
        // negative current to 0.
        return (int) Math.max(0, Math.min(100, current * 100 / target));
    }

    /** Entre le debut (inclus) et l'echeance (exclue). */
    public boolean isActiveAt(long now) {
        // Example: with startAt 100 and endAt 200, now 100 is active and 200 is not; an endAt at
        // or before startAt is never active.
        return now >= startAt && now < endAt;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("title", title == null ? "" : title);
        o.addProperty("description", description == null ? "" : description);
        // The metric is stored by name, so reordering the enum does not change saved files.
        o.addProperty("metric", metric.name());
        if (stat != null) o.addProperty("stat", stat.name());
        o.addProperty("target", target);
        o.addProperty("current", current);
        o.addProperty("startAt", startAt);
        o.addProperty("endAt", endAt);
        if (completed) o.addProperty("completed", true);
        // completed and eventCounter are written only when set, as are stat and a milestone's
        // reward; fromJson keeps the defaults when these keys are missing.
        if (eventCounter != 0) o.addProperty("eventCounter", eventCounter);
        JsonArray ms = new JsonArray();
        for (Milestone m : milestones) ms.add(m.toJson());
        o.add("milestones", ms);
        o.add("contributors", longMap(contributors));
        o.add("baseline", longMap(baseline));
        return o;
    }

    /**
     * A missing or malformed id throws (EventRegistry skips that goal). An unknown metric or stat
     * name throws too, so a goal is never loaded with a different meaning.
     */
    public static CommunityGoal fromJson(JsonObject o) {
        // A missing key makes get return null and throw, and a bad string makes UUID.fromString
        // throw; either way no goal is returned.
        CommunityGoal g = new CommunityGoal(UUID.fromString(o.get("id").getAsString()));
        if (o.has("title")) g.title = o.get("title").getAsString();
        if (o.has("description")) g.description = o.get("description").getAsString();
        if (o.has("metric")) g.metric = Metric.valueOf(o.get("metric").getAsString());
        if (o.has("stat")) g.stat = StatType.valueOf(o.get("stat").getAsString());
        if (o.has("target")) g.target = o.get("target").getAsLong();
        if (o.has("current")) g.current = o.get("current").getAsLong();
        if (o.has("startAt")) g.startAt = o.get("startAt").getAsLong();
        if (o.has("endAt")) g.endAt = o.get("endAt").getAsLong();
        if (o.has("completed")) g.completed = o.get("completed").getAsBoolean();
        if (o.has("eventCounter")) g.eventCounter = o.get("eventCounter").getAsLong();
        // A non-array "milestones" is ignored; each element that is not an object or lacks pct is
        // skipped without stopping the rest.
        if (o.has("milestones") && o.get("milestones").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("milestones"))
                try { g.milestones.add(Milestone.fromJson(el.getAsJsonObject())); }
                catch (RuntimeException ignored) { }
        // Entries go into the final maps created by the field initialisers.
        readLongMap(o, "contributors", g.contributors);
        readLongMap(o, "baseline", g.baseline);
        return g;
    }

    private static JsonObject longMap(Map<UUID, Long> map) {
        JsonObject v = new JsonObject();
        // Keys are written as UUID strings, which readLongMap parses back.
        for (Map.Entry<UUID, Long> e : map.entrySet()) v.addProperty(e.getKey().toString(), e.getValue());
        return v;
    }

    private static void readLongMap(JsonObject o, String key, Map<UUID, Long> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            // An entry with a bad UUID key or a non-numeric value is skipped, and the entries
            // after it still load.
            try { into.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()); }
            catch (RuntimeException ignored) { }
        }
    }
}
