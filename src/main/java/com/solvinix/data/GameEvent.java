package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Un Evenement de la Place des Rumeurs : communique, activite, journal, participants, resultat.
 * Mutable, persiste via {@link EventRegistry} en JSON (images separees).
 */
public class GameEvent {

    /**
     * Stored by name(); renaming a constant makes valueOf throw on load and the saved events of
     * that type are skipped.
     */
    public enum Type {
        /** Soiree planifiee avec date/heure explicites. */
        SCHEDULED,
        /** Evenement apparu / lance en cours de partie. */
        HAPPENING
    }

    /**
     * Also stored by name; an unknown name on load keeps the default ANNOUNCED.
     */
    public enum State {
        ANNOUNCED,   // annonce, pas encore en cours
        ACTIVE,      // en cours
        RESOLVING,   // cloture, resultat en attente de saisie
        ARCHIVED     // resolu, archive
    }

    public final UUID id;
    public Type type;

    /** Code interne libre (ex "tournoi_pvp"), optionnel. Vide = non type. */
    public String kind = "";
    /** Variante optionnelle au sein d'un {@link #kind}, code libre. Vide si pas de variante. */
    public String variant = "";

    /** Difficulte de l'evenement ; "normal" par defaut (non serialisee dans ce cas). */
    public String difficulty = "normal";

    /** Inscriptions comptees : uid -> valeur entiere par inscrit. */
    public final Map<UUID, Integer> subscribers = new LinkedHashMap<>();

    /** Resultat positif ou non. */
    public boolean success = true;

    /** Resultat saisi : clos la saisie. */
    public boolean resultKnown = false;

    /** Points saillants saisis a la resolution. */
    public String result = "";

    /** Figure du jour (MVP). */
    public String mvpName = "";

    /** Vainqueurs / equipes. */
    public String winnersLabel = "";

    /** Badges gagnes notes au journal (sans doublon, au plus {@link #MAX_JOURNAL_BADGES}). */
    public final List<String> badgesWon = new ArrayList<>();

    /** Justification du palier de difficulte retenu (texte saisi au bilan). */
    public String difficultyBasis = "";

    /** Plafond des badges notes au journal. */
    public static final int MAX_JOURNAL_BADGES = 6;

    /** Note un badge s'il n'y est pas deja et si le plafond du journal n'est pas atteint. */
    public void noteBadge(String badge) {
        // Null, empty and already noted badges are ignored; once 6 are noted, new ones are dropped
        // silently, so a seventh distinct badge is never recorded.
        if (badge == null || badge.isEmpty() || badgesWon.contains(badge)) return;
        if (badgesWon.size() < MAX_JOURNAL_BADGES) badgesWon.add(badge);
    }

    /** Plafond des inscrits lus depuis events.json (borne memoire/disque). */
    public static final int MAX_SUBSCRIBERS = 500;

    public String title;
    public String description;
    /**
     * toJson always writes iconItem, so this default only applies to entries that lack the key.
     */
    public String iconItem = "minecraft:compass";
    public boolean hasPhoto = false;

    // Lieu de l'evenement.
    public String dim = "minecraft:overworld";
    public double x, y, z;
    public float yaw, pitch;

    // Planning (ms epoch).
    public long createdAt;
    public long startAt;
    public long endAt;

    public State state = State.ANNOUNCED;

    public EventReward reward = new EventReward();

    /** Participants de l'evenement. */
    public final Set<UUID> participants = new LinkedHashSet<>();

    /** Derniere presence aupres de l'evenement, par joueur (uid -> ms). */
    public final Map<UUID, Long> presence = new LinkedHashMap<>();

    /** Plafond des presences lues depuis events.json (borne memoire/disque). */
    public static final int MAX_PRESENCE = 2000;

    /**
     * Rituel social ("veillee", "soir" ou "foire"). Vide = evenement ordinaire ;
     * toute autre valeur lue est ignoree.
     */
    public String ritual = "";
    public UUID hostUuid = null;
    /** Nom de l'hote, memorise (l'hote peut etre hors-ligne). */
    public String hostName = "";
    /** Type et contenu du rituel (texte libre). */
    public String ritualType = "";
    public String contentLabel = "";
    /** Libelle du lieu. */
    public String placeLabel = "";
    /** Annonce sur le Discord deja faite. */
    public boolean discordPinged = false;
    /** Gagnant designe ; null = aucun. */
    public UUID winner = null;

    /** Createur du rituel/evenement ; null = inconnu. */
    public UUID createdBy = null;


    /**
     * Only id is set; type must be assigned before toJson(), which calls type.name().
     */
    public GameEvent(UUID id) { this.id = id; }

    /** Une instance en cours d'execution (fenetre de temps atteinte). */
    public boolean isActiveAt(long now) {
        // Half-open window [startAt, endAt): at now == endAt the event is no longer active, and
        // with endAt <= startAt it never is.
        return state == State.ACTIVE && now >= startAt && now < endAt;
    }

    /**
     * Fields equal to their defaults are omitted, and fromJson relies on the same defaults:
     * success true and difficulty "normal" come back when the keys are absent.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("type", type.name());
        if (!kind.isEmpty()) o.addProperty("kind", kind);
        if (!variant.isEmpty()) o.addProperty("variant", variant);
        if (!"normal".equals(difficulty)) o.addProperty("difficulty", difficulty);
        if (!subscribers.isEmpty()) {
            JsonObject v = new JsonObject();
            for (Map.Entry<UUID, Integer> en : subscribers.entrySet()) v.addProperty(en.getKey().toString(), en.getValue());
            o.add("subscribers", v);
        }
        if (!success) o.addProperty("success", false);
        if (resultKnown) o.addProperty("resultKnown", true);
        if (!result.isEmpty()) o.addProperty("result", result);
        if (!mvpName.isEmpty()) o.addProperty("mvpName", mvpName);
        if (!winnersLabel.isEmpty()) o.addProperty("winnersLabel", winnersLabel);
        if (!difficultyBasis.isEmpty()) o.addProperty("difficultyBasis", difficultyBasis);
        if (!badgesWon.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String b : badgesWon) arr.add(b);
            o.add("badgesWon", arr);
        }
        // Always written, null as "", so title and description read back as "" rather than null.
        o.addProperty("title", title == null ? "" : title);
        o.addProperty("description", description == null ? "" : description);
        o.addProperty("iconItem", iconItem);
        if (hasPhoto) o.addProperty("hasPhoto", true);
        o.addProperty("dim", dim);
        o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("yaw", yaw); o.addProperty("pitch", pitch);
        o.addProperty("createdAt", createdAt);
        o.addProperty("startAt", startAt);
        o.addProperty("endAt", endAt);
        o.addProperty("state", state.name());
        if (!reward.isEmpty()) o.add("reward", reward.toJson());
        if (!participants.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (UUID u : participants) arr.add(u.toString());
            o.add("participants", arr);
        }
        if (!presence.isEmpty()) {
            JsonObject pr = new JsonObject();
            for (Map.Entry<UUID, Long> en : presence.entrySet()) pr.addProperty(en.getKey().toString(), en.getValue());
            o.add("presence", pr);
        }
        // Ritual fields, villageId included, are written only for a ritual; on an ordinary event
        // they do not survive a save and reload.
        if (!ritual.isEmpty()) {
            o.addProperty("ritual", ritual);
            if (hostUuid != null) o.addProperty("hostUuid", hostUuid.toString());
            if (!hostName.isEmpty()) o.addProperty("hostName", hostName);
            if (!ritualType.isEmpty()) o.addProperty("ritualType", ritualType);
            if (!contentLabel.isEmpty()) o.addProperty("contentLabel", contentLabel);
            // -1 means unknown, so only 0 and above are stored.
            if (villageId >= 0) o.addProperty("villageId", villageId);
            if (!placeLabel.isEmpty()) o.addProperty("placeLabel", placeLabel);
            if (discordPinged) o.addProperty("discordPinged", true);
        }
        if (winner != null) o.addProperty("winner", winner.toString());
        if (createdBy != null) o.addProperty("createdBy", createdBy.toString());
        return o;
    }

    public static GameEvent fromJson(JsonObject o) {
        // A missing or malformed id throws; EventRegistry.load catches it and skips the whole
        // event.
        GameEvent e = new GameEvent(UUID.fromString(o.get("id").getAsString()));
        // A missing type defaults to SCHEDULED, but an unknown name throws and drops the event,
        // unlike state below.
        e.type = o.has("type") ? Type.valueOf(o.get("type").getAsString()) : Type.SCHEDULED;
        if (o.has("kind")) e.kind = o.get("kind").getAsString();
        if (o.has("variant")) e.variant = o.get("variant").getAsString();
        if (o.has("difficulty")) e.difficulty = o.get("difficulty").getAsString();
        if (o.has("subscribers") && o.get("subscribers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("subscribers").entrySet()) {
                // The cap counts accepted entries: invalid keys or values are skipped and do not
                // use up the 500.
                if (e.subscribers.size() >= MAX_SUBSCRIBERS) break; // plafond au chargement
                try { e.subscribers.put(UUID.fromString(en.getKey()), en.getValue().getAsInt()); }
                catch (RuntimeException ignored) { }
            }
        }
        if (o.has("success")) e.success = o.get("success").getAsBoolean();
        if (o.has("resultKnown")) e.resultKnown = o.get("resultKnown").getAsBoolean();
        if (o.has("result")) e.result = o.get("result").getAsString();
        if (o.has("mvpName")) e.mvpName = o.get("mvpName").getAsString();
        if (o.has("winnersLabel")) e.winnersLabel = o.get("winnersLabel").getAsString();
        if (o.has("difficultyBasis")) e.difficultyBasis = o.get("difficultyBasis").getAsString();
        // Goes through noteBadge so loaded data obeys the same dedupe and cap of 6.
        if (o.has("badgesWon") && o.get("badgesWon").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("badgesWon"))
                try { e.noteBadge(el.getAsString()); } catch (RuntimeException ignored) { }
        e.title = o.has("title") ? o.get("title").getAsString() : "";
        e.description = o.has("description") ? o.get("description").getAsString() : "";
        if (o.has("iconItem")) e.iconItem = o.get("iconItem").getAsString();
        if (o.has("hasPhoto")) e.hasPhoto = o.get("hasPhoto").getAsBoolean();
        if (o.has("dim")) e.dim = o.get("dim").getAsString();
        if (o.has("x")) e.x = o.get("x").getAsDouble();
        if (o.has("y")) e.y = o.get("y").getAsDouble();
        if (o.has("z")) e.z = o.get("z").getAsDouble();
        if (o.has("yaw")) e.yaw = o.get("yaw").getAsFloat();
        if (o.has("pitch")) e.pitch = o.get("pitch").getAsFloat();
        if (o.has("createdAt")) e.createdAt = o.get("createdAt").getAsLong();
        if (o.has("startAt")) e.startAt = o.get("startAt").getAsLong();
        if (o.has("endAt")) e.endAt = o.get("endAt").getAsLong();
        if (o.has("state")) {
            try { e.state = State.valueOf(o.get("state").getAsString()); }
            catch (IllegalArgumentException ignored) {}
        }
        if (o.has("reward")) e.reward = EventReward.fromJson(o.getAsJsonObject("reward"));
        if (o.has("participants")) {
            for (JsonElement el : o.getAsJsonArray("participants")) {
                // Only malformed UUID strings are skipped here; other element errors propagate and
                // drop the whole event.
                try { e.participants.add(UUID.fromString(el.getAsString())); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        if (o.has("presence") && o.get("presence").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("presence").entrySet()) {
                if (e.presence.size() >= MAX_PRESENCE) break; // plafond au chargement
                try { e.presence.put(UUID.fromString(en.getKey()), en.getValue().getAsLong()); }
                catch (RuntimeException ignored) { }
            }
        }
        // readRitual swallows its own errors, so a bad ritual field never drops the event.
        readRitual(e, o);
        if (o.has("winner")) {
            try { e.winner = UUID.fromString(o.get("winner").getAsString()); } catch (IllegalArgumentException ignored) {}
        }
        if (o.has("createdBy")) {
            try { e.createdBy = UUID.fromString(o.get("createdBy").getAsString()); } catch (IllegalArgumentException ignored) { }
        }
        return e;
    }

    /** Lit les champs du rituel ; une valeur invalide interrompt la lecture des champs suivants. */
    private static void readRitual(GameEvent e, JsonObject o) {
        try {
            // Without a "ritual" key no ritual field is read, matching toJson, which writes them
            // only for rituals.
            if (!o.has("ritual")) return;
            String r = o.get("ritual").getAsString();
            // Any other value becomes "", yet the following fields are still read.
            e.ritual = ("veillee".equals(r) || "soir".equals(r) || "foire".equals(r)) ? r : "";
            // An error from here on leaves this field and all later ones at their defaults; fields
            // already read keep their values.
            if (o.has("hostUuid")) e.hostUuid = UUID.fromString(o.get("hostUuid").getAsString());
            if (o.has("hostName")) e.hostName = o.get("hostName").getAsString();
            if (o.has("ritualType")) e.ritualType = o.get("ritualType").getAsString();
            if (o.has("contentLabel")) e.contentLabel = o.get("contentLabel").getAsString();
            if (o.has("villageId")) e.villageId = o.get("villageId").getAsInt();
            if (o.has("placeLabel")) e.placeLabel = o.get("placeLabel").getAsString();
            if (o.has("discordPinged")) e.discordPinged = o.get("discordPinged").getAsBoolean();
        } catch (RuntimeException ignored) { }
    }

    /** Vrai si c'est un <b>rituel social</b> (veillee / soir / foire) et non un evenement ordinaire. */
    public boolean isRitual() { return !ritual.isEmpty(); }

    /** Id du Village ou le rituel s'est passe. -1 = inconnu. */
    public int villageId = -1;
}
