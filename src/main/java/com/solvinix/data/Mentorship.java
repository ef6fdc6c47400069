/*
 * Holds one player's mentorship state and round-trips it through a compact JSON object. The state
 * covers the current link (start time, minute counters and progress flags), their change count,
 * ban and bad-streak data, a map of godchildren, the referral sets credited at J7 and J30, route
 * partners, recent IP hashes and a pending route meeting. Every bounded collection evicts its
 * oldest entry when full: addGodchild, addBounded and noteIp do so at runtime, and fromJson routes
 * what it reads through the same methods so the caps also hold on load. toJson writes only
 * non-default values, and fromJson skips or resets any field it cannot parse.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.social.AddressHash;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** État mentorat d'un rôdeur. */
public final class Mentorship {

    /**
     * Enforced by addGodchild, which evicts the earliest-inserted godchild once the map holds this
     * many.
     */
    public static final int MAX_GODCHILDREN = 32;
    /** Plafond des référés crédités à une marraine (ensembles J7/J30). */
    public static final int MAX_CREDITED = 128;

    /** Début du lien ; since=0 ⇒ aucun lien. */
    public long since = 0;
    public int changes = 0;        // nombre de changements enregistrés
    public int activeMin = 0;      // minutes de jeu depuis le lien
    public int pairMin = 0;        // minutes actif en paire
    // Drapeaux du lien en cours, remis à zéro par startLink/clearLink
    public boolean j7Credited = false;
    /**
     * toJson packs the five link flags into one bit field "f": j7Credited=1, j7Asked=2,
     * j7Answered=4, j30Done=8, routeDone=16.
     */
    public boolean j7Asked = false;
    public boolean j7Answered = false;
    public boolean j30Done = false;
    public boolean routeDone = false;
    /**
     * Persisted under its own key, not in the bit field, and neither startLink nor clearLink
     * touches it.
     */
    public boolean offered = false;
    /** Alliances de route accomplies ; bornées à MAX_ROUTE à la lecture (les plus anciennes sortent). */
    public final Set<String> routeWith = new LinkedHashSet<>();
    public boolean registered = false;
    public long banUntil = 0;   // fin du gel du lien ; 0 = aucun gel
    public int badStreak = 0;
    /**
     * Insertion order is eviction order, and re-adding an id moves it to the tail, so the head is
     * always the least recently added godchild.
     */
    public final Map<UUID, Long> godchildren = new LinkedHashMap<>(); // filleul -> début du lien
    // Référés crédités J7/J30 par cette marraine, bornés à MAX_CREDITED.
    public final Set<String> j7Godchildren = new LinkedHashSet<>();
    public final Set<String> j30Godchildren = new LinkedHashSet<>();
    public static final int MAX_ROUTE = 4;
    /** Derniers hachages IP, les plus anciens sortent au-delà de MAX_IPS. */
    public final List<String> ipHashes = new ArrayList<>();
    public static final int MAX_IPS = 5;
    // Rendez-vous de route ; 0 = aucun RDV.
    public long meetingAt = 0;
    /**
     * Persisted only when meetingAt > 0 and this is non-null, otherwise the whole meeting is
     * dropped on save.
     */
    public UUID meetingWith = null;
    public String meetingName = "";
    public int meetingStage = 0;

    /**
     * Resets the same fields as clearLink but stamps since with now. The change count, offered
     * flag, route set, godchildren, credited sets and meeting are left as they were.
     */
    public void startLink(long now) { this.since = now; this.activeMin = 0; this.pairMin = 0; this.routeDone = false; this.j30Done = false; this.j7Answered = false; this.j7Asked = false; this.j7Credited = false; }

    // Clear complet du lien
    public void clearLink() {
        // With since at 0, toJson also omits act, pair and f, so the cleared link leaves nothing
        // behind in storage.
        this.since = 0; this.activeMin = 0; this.pairMin = 0; this.routeDone = false; this.j30Done = false; this.j7Answered = false; this.j7Asked = false; this.j7Credited = false;
    }

    // Filleuls dont le lien a débuté dans la fenêtre donnée
    public int activeGodchildren(long now, long windowMs) {
        int n = 0;
        // Strict comparison: with now=10000 and windowMs=5000, a start at 6000 counts but one at
        // 5000 does not. A start later than now gives a negative difference and also counts.
        for (long t : godchildren.values()) if (now - t < windowMs) n++;
        return n;
    }

    // Ajoute ou remonte un filleul, en évinçant les plus anciens au-delà de MAX_GODCHILDREN.
    public void addGodchild(UUID id, long since) {
        if (id == null) return;
        // Removing first means a known id is moved to the tail instead of being duplicated, and it
        // does not count against the cap during eviction.
        godchildren.remove(id);
        // Evicts from the head until the size drops below 32, so after the put the map holds at
        // most 32 entries.
        while (godchildren.size() >= MAX_GODCHILDREN) { var it = godchildren.keySet().iterator(); it.next(); it.remove(); } // evict oldest
        godchildren.put(id, since);
    }

    /** Ajout borné et idempotent à un ensemble persistant. */
    public static boolean addBounded(Set<String> set, String v, int max) {
        // A value that is already present returns false and keeps its position, unlike
        // addGodchild, which moves it. Example with max=4 and four entries: a new value evicts the
        // first-inserted entry and the size stays at 4.
        if (v == null || set.contains(v)) return false;
        while (set.size() >= max) { var it = set.iterator(); it.next(); it.remove(); } // evict oldest
        set.add(v);
        return true;
    }

    /** Note un hachage IP dans la liste glissante. */
    public void noteIp(String hash) {
        // Null and empty hashes are ignored, so they never displace real entries.
        if (hash == null || hash.isEmpty()) return;
        ipHashes.remove(hash); // remonter en queue, sans doublon
        while (ipHashes.size() >= MAX_IPS) ipHashes.remove(0);
        ipHashes.add(hash);
    }

    /** Partage une clé IP avec ce lien ? */
    public boolean sharesIp(Mentorship other) {
        // A null other gives false. Otherwise both hash lists are handed to
        // AddressHash.sameHousehold, which decides the match.
        return other != null && AddressHash.sameHousehold(this.ipHashes, other.ipHashes);
    }

    // ==================== Persistance ====================

    public boolean isEmpty() {
        // The flags and minute counters are not checked because toJson writes them only while
        // since > 0. The meeting is judged by meetingAt alone.
        return since == 0 && changes == 0 && !offered && routeWith.isEmpty() && !registered
            && banUntil == 0 && badStreak == 0
            && godchildren.isEmpty() && j7Godchildren.isEmpty() && j30Godchildren.isEmpty() && ipHashes.isEmpty()
            && meetingAt == 0;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        if (since > 0) {
            o.addProperty("since", since);
            o.addProperty("act", activeMin);
            o.addProperty("pair", pairMin);
            // Example: j7Asked and routeDone set gives 2 | 16 = 18. A value of 0 leaves the key
            // out.
            int f = (j7Credited ? 1 : 0) | (j7Asked ? 2 : 0) | (j7Answered ? 4 : 0) | (j30Done ? 8 : 0) | (routeDone ? 16 : 0);
            if (f != 0) o.addProperty("f", f);
        }
        if (changes > 0) o.addProperty("chg", changes);
        if (offered) o.addProperty("offered", true);
        if (!routeWith.isEmpty()) o.add("route", arr(routeWith));
        if (registered) o.addProperty("reg", true);
        if (banUntil > 0) o.addProperty("ban", banUntil);
        if (badStreak > 0) o.addProperty("bad", badStreak);
        if (!godchildren.isEmpty()) {
            JsonObject g = new JsonObject();
            for (var e : godchildren.entrySet()) g.addProperty(e.getKey().toString(), e.getValue());
            o.add("kids", g);
        }
        if (!j7Godchildren.isEmpty()) o.add("j7", arr(j7Godchildren));
        if (!j30Godchildren.isEmpty()) o.add("j30", arr(j30Godchildren));
        if (!ipHashes.isEmpty()) o.add("ip", arr(ipHashes));
        if (meetingAt > 0 && meetingWith != null) {
            o.addProperty("rdv", meetingAt);
            o.addProperty("rdvWith", meetingWith.toString());
            o.addProperty("rdvName", meetingName);
            o.addProperty("rdvStage", meetingStage);
        }
        return o;
    }

    private static JsonArray arr(Iterable<String> it) {
        JsonArray a = new JsonArray();
        for (String s : it) a.add(s);
        return a;
    }

    public static Mentorship fromJson(JsonElement el) {
        Mentorship m = new Mentorship();
        if (el == null || !el.isJsonObject()) return m;
        JsonObject o = el.getAsJsonObject();
        // One bad value stops this block. Fields already assigned keep their values and the rest
        // stay at their defaults. Negative numbers are clamped to 0.
        try {
            m.since = o.has("since") ? Math.max(0, o.get("since").getAsLong()) : 0;
            m.activeMin = o.has("act") ? Math.max(0, o.get("act").getAsInt()) : 0;
            m.pairMin = o.has("pair") ? Math.max(0, o.get("pair").getAsInt()) : 0;
            int f = o.has("f") ? o.get("f").getAsInt() : 0;
            m.j7Credited = (f & 1) != 0;
            m.j7Asked = (f & 2) != 0;
            m.j7Answered = (f & 4) != 0;
            m.j30Done = (f & 8) != 0;
            m.routeDone = (f & 16) != 0;
            m.changes = o.has("chg") ? Math.max(0, o.get("chg").getAsInt()) : 0;
            m.offered = o.has("offered") && o.get("offered").getAsBoolean();
            m.registered = o.has("reg") && o.get("reg").getAsBoolean();
            m.banUntil = o.has("ban") ? Math.max(0, o.get("ban").getAsLong()) : 0;
            m.badStreak = o.has("bad") ? Math.max(0, o.get("bad").getAsInt()) : 0;
        } catch (RuntimeException ignored) {}
        // Read outside the try above so a broken scalar does not lose the sets. addBounded applies
        // each cap, keeping the last entries listed.
        readSet(o, "route", m.routeWith, MAX_ROUTE);
        readSet(o, "j7", m.j7Godchildren, MAX_CREDITED);
        readSet(o, "j30", m.j30Godchildren, MAX_CREDITED);
        if (o.has("ip") && o.get("ip").isJsonArray())
            for (JsonElement e : o.getAsJsonArray("ip")) try { m.noteIp(e.getAsString()); } catch (RuntimeException ignored) {}
        if (o.has("kids") && o.get("kids").isJsonObject())
            for (var e : o.getAsJsonObject("kids").entrySet()) try { m.addGodchild(UUID.fromString(e.getKey()), e.getValue().getAsLong()); } catch (RuntimeException ignored) {}
        try {
            if (o.has("rdv") && o.has("rdvWith")) {
                // meetingAt is not clamped here. Any parse failure resets meetingAt and
                // meetingWith, so toJson will not write a half-read meeting.
                m.meetingAt = o.get("rdv").getAsLong();
                m.meetingWith = UUID.fromString(o.get("rdvWith").getAsString());
                m.meetingName = o.has("rdvName") ? o.get("rdvName").getAsString() : "";
                m.meetingStage = o.has("rdvStage") ? o.get("rdvStage").getAsInt() : 0;
            }
        } catch (RuntimeException ignored) { m.meetingAt = 0; m.meetingWith = null; }
        return m;
    }

    private static void readSet(JsonObject o, String key, Set<String> into, int max) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return;
        for (JsonElement e : o.getAsJsonArray(key))
            try { addBounded(into, e.getAsString(), max); } catch (RuntimeException ignored) {}
    }
}
