/*
 * Keeps one player's travel record: stamps keyed by place id in insertion order, up to eight
 * postcards for places seen but not yet stamped, a village tour set, and a few timestamps and
 * one-shot flags. Each setter or adder normalises its input: stamps are clipped and flag-corrected
 * in add, timestamps are floored at zero, and tour ids are capped. fromJson rebuilds stamps and
 * postcards through add and addPostcard, so loaded data obeys the same caps. The static helpers
 * classify stamps by kind and derive name-based UUIDs for ritual stamps, so the same village, week
 * or return quest always yields the same stamp id. toJson writes only non-default values, matching
 * isEmpty.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Le carnet de voyage d'un joueur : ses tampons, ses cartes postales, sa
 * tournée de village et quelques traces ponctuelles.
 *
 * Les tampons de rite ont un kind ≥ 64 : 64 rendez-vous, 65 semaine du
 * voyageur, 66 village, 67 retour au pays.
 */
public final class TravelLog {

    /**
     * Mode codes index MODE_IDS and MODE_LABELS, and clampMode maps anything outside 0..4 back to
     * FOOT.
     */
    public static final int FOOT = 0, MOUNT = 1, TRAIN = 2, BOAT = 3, AIRSHIP = 4;
    public static final int MODE_COUNT = 5;
    /**
     * Both arrays hold MODE_COUNT entries in the order of the mode constants, so MODE_IDS[TRAIN]
     * is "train".
     */
    public static final String[] MODE_IDS = {"foot", "mount", "train", "boat", "airship"};
    public static final String[] MODE_LABELS = {"a pied", "a cheval", "en train", "en bateau", "en dirigeable"};
    /** Plafond dur du carnet, sur le chemin de désérialisation comme à l'ajout. */
    public static final int MAX_STAMPS = 4096;

    /**
     * Used by add so a stored stamp always has a valid mode index: 4 stays 4, while 5 or -1
     * becomes FOOT (0).
     */
    public static int clampMode(int mode) {
        return mode >= 0 && mode < MODE_COUNT ? mode : FOOT;
    }

    /** Un tampon. mode : 0=pied, 1=cheval, 2=train, 3=bateau, 4=dirigeable.
     *  kind ≥ 64 (hors belvédère) : tampon de rite. */
    public record Stamp(int mode, long at, boolean pioneer, boolean belvedere, int kind, String name,
            String ownerName, boolean gift, boolean welcome) {
    }

    private static final int SNAP_CAP = 40;

    /**
     * Keyed by place id. LinkedHashMap keeps insertion order, which toJson writes out and fromJson
     * restores.
     */
    private final Map<UUID, Stamp> stamps = new LinkedHashMap<>();
    /**
     * Kept at 0 or above by its setter and by fromJson. 0 means unset and is not serialized.
     */
    private long lastWarpTeleportAt = 0L;
    /** Remboursement unique d'un emplacement /warp déjà effectué. */
    private boolean warpSlotRefundDone = false;
    /** Date de l'objectif belvédère. 0 = aucun. */
    private long belvedereObjectiveAt = 0L;
    /** Tampons cadeaux déjà distribués. */
    private boolean giftDone = false;
    /** Tournée de village (bourgs à visiter) et date du dernier rappel. */
    private final LinkedHashSet<UUID> tourSet = new LinkedHashSet<>();
    private long tourNoticeAt = 0L;
    /**
     * Hard limit on tour entries, enforced both in setTourSet and in fromJson.
     */
    public static final int TOUR_CAP = 128;
    /** Cartes postales : lieux aperçus mais pas encore tamponnés, avec leur date.
     *  Jamais pour un lieu déjà tamponné. */
    private final Map<UUID, Long> postcards = new LinkedHashMap<>();
    /**
     * addPostcard refuses new cards once eight are held, and older cards are not evicted to make
     * room.
     */
    public static final int MAX_POSTCARDS = 8;

    /** Une semaine. */
    public static final long WELCOME_MS = 7L * 24L * 3600L * 1000L;

    /**
     * A belvedere stamp is never a ritual even with kind ≥ 64, and null gives false. The
     * single-kind checks below follow the same rule.
     */
    public static boolean isRitual(Stamp s) {
        return s != null && !s.belvedere() && s.kind() >= 64;
    }

    public static final int KIND_RENDEZ_VOUS = 64;

    public static boolean isRendezVous(Stamp s) {
        return s != null && !s.belvedere() && s.kind() == KIND_RENDEZ_VOUS;
    }

    public static final int KIND_VOYAGER = 65;

    public static boolean isVoyager(Stamp s) {
        return s != null && !s.belvedere() && s.kind() == KIND_VOYAGER;
    }

    public static final int KIND_RETOUR = 67;

    public static boolean isRetour(Stamp s) {
        return s != null && !s.belvedere() && s.kind() == KIND_RETOUR;
    }

    /**
     * Name-based UUID built from the player and the quest time. The same pair always yields the
     * same id, so add's duplicate check rejects a second return stamp for one quest.
     */
    public static UUID retourId(UUID player, long questAt) {
        return UUID.nameUUIDFromBytes(("ranks:retour_au_pays:" + player + ":" + questAt)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static final int KIND_VILLAGE = 66;

    public static boolean isVillage(Stamp s) {
        return s != null && !s.belvedere() && s.kind() == KIND_VILLAGE;
    }

    /**
     * Gives one fixed id per bourg number, so a village can be stamped only once per log.
     */
    public static UUID villageId(int bourgId) {
        return UUID.nameUUIDFromBytes(("ranks:village:"
                + bourgId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives one fixed id per ISO week string, so the voyager stamp for a given week cannot be
     * added twice.
     */
    public static UUID voyagerId(String isoWeek) {
        return UUID.nameUUIDFromBytes(("ranks:semaine_voyageur:"
                + isoWeek).getBytes(StandardCharsets.UTF_8));
    }

    /** Nombre de tampons de rendez-vous. */
    public int rendezVousCount() {
        // Scans every stamp on each call, with no cached count.
        int c = 0;
        for (Stamp s : stamps.values()) {
            if (isRendezVous(s)) {
                c++;
            }
        }
        return c;
    }

    public boolean has(UUID placeId) {
        return placeId != null && stamps.containsKey(placeId);
    }

    public Stamp get(UUID placeId) {
        return placeId == null ? null : stamps.get(placeId);
    }

    /**
     * Read-only view over the live map: it reflects later changes, but callers cannot modify the
     * map through it.
     */
    public Map<UUID, Stamp> stamps() {
        return Collections.unmodifiableMap(stamps);
    }

    public int size() {
        return stamps.size();
    }

    /** Tampons posés sur place (hors cadeaux et rites). */
    public int onSiteCount() {
        // A belvedere stamp is counted here unless it is a gift, because isRitual excludes
        // belvedere stamps.
        int n = 0;
        for (Stamp s : stamps.values()) {
            if (!s.gift() && !isRitual(s)) {
                n++;
            }
        }
        return n;
    }

    public int pioneerCount() {
        int n = 0;
        for (Stamp s : stamps.values()) {
            if (s.pioneer()) {
                n++;
            }
        }
        return n;
    }

    /** Ajoute un tampon. Refuse si déjà présent ou passé le plafond. Normalise
     *  l'entrée conservée : un cadeau n'est ni pionnier ni d'accueil, clamps de
     *  mode/nom. */
    public boolean add(UUID placeId, Stamp s) {
        // An existing stamp is never replaced. A second add for the same place returns false and
        // keeps the first stamp.
        if (placeId == null || s == null || stamps.containsKey(placeId) || stamps.size() >= MAX_STAMPS) {
            return false;
        }
        // Example: a gift passed with pioneer and welcome set is stored with both false. A
        // 55-character name is cut to 40, and a null owner becomes an empty string. kind and at
        // are kept exactly as given.
        stamps.put(placeId, new Stamp(clampMode(s.mode()), s.at(), s.pioneer() && !s.gift(),
                s.belvedere(), s.kind(), clip(s.name()), clip(s.ownerName()), s.gift(), s.welcome() && !s.gift()));
        return true;
    }

    /** Jette un tampon. */
    public void remove(UUID placeId) {
        // Only the stamp is dropped. Postcards and the tour set are left untouched.
        if (placeId != null) {
            stamps.remove(placeId);
        }
    }

    /** Vide tous les tampons. */
    public void clear() {
        stamps.clear();
    }

    public long getLastWarpTeleportAt() {
        return lastWarpTeleportAt;
    }

    public void setLastWarpTeleportAt(long t) {
        // Negative times are floored to 0, which isEmpty and toJson treat as unset.
        this.lastWarpTeleportAt = Math.max(0L, t);
    }

    public boolean isWarpSlotRefundDone() {
        return warpSlotRefundDone;
    }


    public void setWarpSlotRefundDone(boolean v) {
        this.warpSlotRefundDone = v;
    }

    public long getBelvedereObjectiveAt() {
        return belvedereObjectiveAt;
    }

    public void setBelvedereObjectiveAt(long t) {
        this.belvedereObjectiveAt = Math.max(0L, t);
    }

    public boolean isGiftDone() {
        return giftDone;
    }

    public Map<UUID, Long> postcards() {
        return Collections.unmodifiableMap(postcards);
    }

    public boolean hasPostcard(UUID placeId) {
        return placeId != null && postcards.containsKey(placeId);
    }

    public boolean addPostcard(UUID placeId, long at) {
        // Refused for a null id, a place already stamped, a place that already has a card, or when
        // MAX_POSTCARDS cards are held.
        if (placeId == null || stamps.containsKey(placeId) || postcards.containsKey(placeId)
                || postcards.size() >= MAX_POSTCARDS) {
            return false;
        }
        postcards.put(placeId, at);
        return true;
    }

    /** Retire la carte postale d'un lieu.
     *  @return sa date, ou 0 s'il n'y avait pas de carte. */
    public long takePostcard(UUID placeId) {
        Long t = placeId == null ? null : postcards.remove(placeId);
        // A card stored with time 0 also returns 0, so the result alone cannot tell a missing card
        // from one dated 0.
        return t == null ? 0L : t;
    }

    public void setGiftDone(boolean v) {
        this.giftDone = v;
    }

    public Set<UUID> tourSet() {
        return Collections.unmodifiableSet(tourSet);
    }

    public void setTourSet(Collection<UUID> ids) {
        // Replaces the whole set. A null collection just leaves it empty.
        tourSet.clear();
        if (ids == null) {
            return;
        }
        for (UUID id : ids) {
            // Nulls are skipped, and LinkedHashSet drops duplicates without growing, so the first
            // 128 distinct ids are kept in input order.
            if (id != null && tourSet.size() < TOUR_CAP) {
                tourSet.add(id);
            }
        }
    }

    public long getTourNoticeAt() {
        return tourNoticeAt;
    }

    public void setTourNoticeAt(long t) {
        this.tourNoticeAt = Math.max(0L, t);
    }

    private static String clip(String s) {
        if (s == null) {
            return "";
        }
        // Names are limited to 40 characters, and null becomes an empty string.
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    /**
     * True only when every field is at its default, which is also the state in which toJson writes
     * an empty object.
     */
    public boolean isEmpty() {
        return stamps.isEmpty() && lastWarpTeleportAt <= 0L && !warpSlotRefundDone
                && belvedereObjectiveAt <= 0L && !giftDone && postcards.isEmpty()
                && tourSet.isEmpty() && tourNoticeAt <= 0L;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Each scalar is written only when it differs from its default, and fromJson falls back to
        // those defaults for absent keys.
        if (lastWarpTeleportAt > 0L) {
            o.addProperty("lastTp", lastWarpTeleportAt);
        }
        if (warpSlotRefundDone) {
            o.addProperty("refundDone", true);
        }
        if (belvedereObjectiveAt > 0L) {
            o.addProperty("belvObjAt", belvedereObjectiveAt);
        }
        if (giftDone) {
            o.addProperty("giftDone", true);
        }
        if (!tourSet.isEmpty()) {
            JsonArray tour = new JsonArray();
            for (UUID id : tourSet) {
                tour.add(id.toString());
            }
            o.add("tourSet", tour);
        }
        if (tourNoticeAt > 0L) {
            o.addProperty("tourNoticeAt", tourNoticeAt);
        }
        if (!postcards.isEmpty()) {
            JsonArray cards = new JsonArray();
            for (Map.Entry<UUID, Long> e : postcards.entrySet()) {
                JsonObject j = new JsonObject();
                j.addProperty("id", e.getKey().toString());
                j.addProperty("t", e.getValue());
                cards.add(j);
            }
            o.add("postcards", cards);
        }
        if (!stamps.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (Map.Entry<UUID, Stamp> e : stamps.entrySet()) {
                Stamp s = e.getValue();
                JsonObject j = new JsonObject();
                j.addProperty("id", e.getKey().toString());
                j.addProperty("m", s.mode());
                j.addProperty("t", s.at());
                // Flags are written only when true, while mode, time, kind, name and owner are
                // always written.
                if (s.pioneer()) {
                    j.addProperty("p", true);
                }
                if (s.belvedere()) {
                    j.addProperty("b", true);
                }
                if (s.gift()) {
                    j.addProperty("g", true);
                }
                if (s.welcome()) {
                    j.addProperty("w", true);
                }
                j.addProperty("k", s.kind());
                j.addProperty("name", s.name());
                j.addProperty("owner", s.ownerName());
                arr.add(j);
            }
            o.add("stamps", arr);
        }
        return o;
    }

    /** Reconstruit le carnet. Tolère un JSON absent ou malformé clé par clé
     *  pour conserver le reste. */
    public static TravelLog fromJson(JsonElement el) {
        TravelLog log = new TravelLog();
        // A null or non-object element gives an empty log rather than an error.
        if (el == null || !el.isJsonObject()) {
            return log;
        }
        JsonObject o = el.getAsJsonObject();
        // Each key is read in its own try, so a malformed value leaves only that field at its
        // default.
        try {
            if (o.has("lastTp")) {
                log.lastWarpTeleportAt = Math.max(0L, o.get("lastTp").getAsLong());
            }
        } catch (Exception ignored) {
        }
        try {
            if (o.has("refundDone")) {
                log.warpSlotRefundDone = o.get("refundDone").getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        try {
            if (o.has("giftDone")) {
                log.giftDone = o.get("giftDone").getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        try {
            if (o.has("tourNoticeAt")) {
                log.tourNoticeAt = Math.max(0L, o.get("tourNoticeAt").getAsLong());
            }
        } catch (Exception ignored) {
        }
        if (o.has("tourSet") && o.get("tourSet").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("tourSet")) {
                try {
                    // Each entry is parsed separately: an unparsable string is skipped, and the
                    // cap of 128 still applies.
                    if (log.tourSet.size() < TOUR_CAP) {
                        log.tourSet.add(UUID.fromString(e.getAsString()));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (o.has("postcards") && o.get("postcards").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("postcards")) {
                try {
                    JsonObject j = e.getAsJsonObject();
                    // Goes through addPostcard, so duplicates and cards beyond MAX_POSTCARDS are
                    // dropped. A missing t loads as 0.
                    log.addPostcard(UUID.fromString(j.get("id").getAsString()),
                            j.has("t") ? j.get("t").getAsLong() : 0L);
                } catch (Exception ignored) {
                }
            }
        }
        try {
            if (o.has("belvObjAt")) {
                log.belvedereObjectiveAt = Math.max(0L, o.get("belvObjAt").getAsLong());
            }
        } catch (Exception ignored) {
        }
        if (o.has("stamps") && o.get("stamps").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("stamps")) {
                try {
                    JsonObject j = e.getAsJsonObject();
                    UUID id = UUID.fromString(j.get("id").getAsString());
                    // Rebuilt through add, so the MAX_STAMPS cap, the duplicate rule and the gift,
                    // mode and name normalisation apply to loaded data too. Absent fields default
                    // to foot, time 0, kind 0 and empty names.
                    log.add(id, new Stamp(
                            j.has("m") ? j.get("m").getAsInt() : FOOT,
                            j.has("t") ? j.get("t").getAsLong() : 0L,
                            j.has("p") && j.get("p").getAsBoolean(),
                            j.has("b") && j.get("b").getAsBoolean(),
                            j.has("k") ? j.get("k").getAsInt() : 0,
                            j.has("name") ? j.get("name").getAsString() : "",
                            j.has("owner") ? j.get("owner").getAsString() : "",
                            j.has("g") && j.get("g").getAsBoolean(),
                            j.has("w") && j.get("w").getAsBoolean()));
                } catch (Exception ignored) {
                    // un tampon illisible n'efface pas les autres
                }
            }
        }
        return log;
    }
}
