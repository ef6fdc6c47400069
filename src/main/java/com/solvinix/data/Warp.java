/*
 * Warp holds one saved teleport point as a mutable record. It keeps position, display fields, a
 * per-player vote map and a set of unique visitors, and it exposes them through the TravelPlace
 * accessors. toJson writes the required fields and adds optional fields only when they differ from
 * their defaults. fromJson rebuilds a Warp from that JSON, fills in defaults for anything absent,
 * and skips bad entries inside the vote and visitor collections one by one.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Un warp : un point de téléportation avec nom, description, icône, photo
 * optionnelle (PNG stocké à côté), likes par joueur et visiteurs uniques.
 */
public class Warp implements TravelPlace {

    /**
     * Never reassigned. It is what placeId returns and the key written as "id"; fromJson requires
     * it and fails without it.
     */
    public final UUID id;
    public UUID ownerUuid;
    public String ownerName;
    public String name;
    public String description;
    public String dim;
    public double x, y, z;
    public float yaw, pitch;
    public String iconItem = "minecraft:compass";
    /**
     * This is only a flag; the file itself is not checked here. It is serialized only when true,
     * so absence in JSON reads back as false.
     */
    public boolean hasPhoto = false;    // une image existe à côté (warps/<id>.png)
    public long createdAt;
    // Nombre total de visites.
    public int visits = 0;
    // "Favori" : place punaisée, épinglée en tête.
    public boolean pinned = false;
    /** Catégorie du lieu. */
    public Kind kind = Kind.HOME;
    /** Compteurs narratifs. Facultatifs, sérialisés seulement si non vides. */
    public final PlaceStats stats = new PlaceStats();
    /** Dernier déplacement du warp (0 = jamais bougé). */
    public long movedAt = 0L;
    /** Vrai quand le warp a été bougé alors qu'une photo existait : le cliché
     *  ne correspond plus à l'endroit. */
    public boolean photoStale = false;

    /**
     * Votes par joueur (UUID → nombre de votes).
     * Persisté via toJson.
     */
    private final Map<UUID, Integer> likedBy = new LinkedHashMap<>();

    /** Visiteurs uniques (UUID). Persisté. */
    private final Set<UUID> visitors = new LinkedHashSet<>();

    /**
     * Arguments are stored exactly as given, with no sanitizing or null checks. Votes, visitors,
     * visits, kind and the photo flags start at their field defaults.
     */
    public Warp(UUID id, UUID ownerUuid, String ownerName,
                String name, String description,
                String dim, double x, double y, double z, float yaw, float pitch,
                long createdAt) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.name = name;
        this.description = description;
        this.dim = dim;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch;
        this.createdAt = createdAt;
    }

    /** Total des votes — pour le badge global des cartes. */
    public int getLikes() {
        // Sums every player's count. For example, one player with 3 votes and another with 2 gives
        // 5.
        int n = 0;
        for (int v : likedBy.values()) n += v;
        return n;
    }
    public boolean isLikedBy(UUID u) { return getLikesFrom(u) > 0; }
    /** Combien de votes ce joueur a mis sur ce warp. */
    public int getLikesFrom(UUID u) { return likedBy.getOrDefault(u, 0); }
    /** Ajoute un vote et retourne le nouveau compteur du joueur. */
    public int addLike(UUID u) {
        // There is no per-player limit, so a player's first vote returns 1 and a second one
        // returns 2.
        int n = likedBy.getOrDefault(u, 0) + 1;
        likedBy.put(u, n);
        return n;
    }

    public int getDistinctVisitors() { return visitors.size(); }

    /** Incrémente visits et enregistre le visiteur s'il n'est pas le propriétaire. Retourne true si nouveau visiteur unique. */
    public boolean addVisit(UUID visitor) {
        // visits grows on every call, including visits by the owner or a null visitor. Only other
        // players go into the unique set, and Set.add returns false for a repeat, so a second
        // visit by the same player returns false.
        visits++;
        if (visitor != null && !visitor.equals(ownerUuid)) return visitors.add(visitor);
        return false;
    }

    // ---- TravelPlace — vue commune Warp/Belvedere ----
    @Override public UUID placeId() { return id; }
    @Override public UUID placeOwner() { return ownerUuid; }
    @Override public String placeOwnerName() { return ownerName; }
    @Override public String placeName() { return name; }
    @Override public String placeDim() { return dim; }
    @Override public double placeX() { return x; }
    @Override public double placeY() { return y; }
    @Override public double placeZ() { return z; }
    @Override public PlaceStats stats() { return stats; }
    @Override public boolean isBelvedere() { return false; }
    /**
     * Pairs with Kind.byOrdinal, so the order of the Kind constants determines what an ordinal
     * means.
     */
    @Override public int kindOrdinal() { return kind.ordinal(); }
    @Override public boolean discoverable() { return true; }

    /**
     * Catégorie d'un lieu ancré. Le défaut est {@code HOME}.
     */
    public enum Kind {
        /**
         * JSON stores the constant name, but ordinals travel through kindOrdinal, so inserting or
         * reordering constants shifts the meaning of any ordinal already handed out.
         */
        HOME("Maison"),
        SHOP("Boutique"),
        FACTORY("Usine"),
        STATION("Gare"),
        MONUMENT("Monument"),
        NATURE("Nature");

        private final String label;
        Kind(String label) { this.label = label; }
        public String label() { return label; }
        public static Kind byName(String name) {
            // Matches the constant name ignoring case, not the French label, so "shop" gives SHOP
            // while "Boutique" falls back to HOME, as do null and unknown names.
            if (name != null) for (Kind k : values()) if (k.name().equalsIgnoreCase(name)) return k;
            return HOME;
        }
        public static Kind byOrdinal(int ordinal) {
            Kind[] v = values();
            // Values outside 0 to 5, such as -1 or 6, give HOME instead of throwing.
            return (ordinal >= 0 && ordinal < v.length) ? v[ordinal] : HOME;
        }
    }

    public static final int NAME_CAP = 24;
    public static final int DESC_CAP = 100;

    /** Supprime les codes section (§…) + control chars et clamps à cap. */
    public static String sanitize(String s, int cap) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The cap limits kept characters, and the loop stops as soon as the builder reaches cap.
        for (int i = 0; i < s.length() && b.length() < cap; i++) {
            char c = s.charAt(i);
            // Skips the section sign and the character after it. For example, "§aHi" keeps only
            // "Hi".
            if (c == '§') { i++; continue; }
            // Drops every character below 0x20, including tab and newline.
            if (c < 0x20) continue;
            b.append(c);
        }
        // Trimming happens after the cap, so with "  abc" and cap 4 the kept text is "  ab", which
        // trims to "ab", shorter than the cap.
        return b.toString().trim();
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("owner", ownerUuid.toString());
        o.addProperty("ownerName", ownerName);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("dim", dim);
        o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("yaw", yaw); o.addProperty("pitch", pitch);
        o.addProperty("icon", iconItem);
        // Each conditional write below omits a default value, such as false, zero, HOME or empty
        // stats, which fromJson restores when the key is absent.
        if (hasPhoto) o.addProperty("photo", true);
        o.addProperty("createdAt", createdAt);
        if (visits > 0) o.addProperty("visits", visits);
        if (pinned) o.addProperty("pinned", true);
        if (kind != Kind.HOME) o.addProperty("kind", kind.name());
        if (!stats.isEmpty()) o.add("stats", stats.toJson());
        if (movedAt > 0) o.addProperty("movedAt", movedAt);
        if (photoStale) o.addProperty("photoStale", true);
        if (!likedBy.isEmpty()) {
            JsonObject liked = new JsonObject();
            for (Map.Entry<UUID, Integer> e : likedBy.entrySet()) {
                // Null or non-positive counts are not written. If none remain, the "likedBy" key
                // is omitted entirely.
                if (e.getValue() != null && e.getValue() > 0) {
                    liked.addProperty(e.getKey().toString(), e.getValue());
                }
            }
            if (liked.size() > 0) o.add("likedBy", liked);
        }
        if (!visitors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (UUID u : visitors) arr.add(u.toString());
            o.add("visitors", arr);
        }
        return o;
    }

    public static Warp fromJson(JsonObject o) {
        // Only id and owner are required. A missing or non-UUID value throws out of this method,
        // while every other field has a default.
        UUID id = UUID.fromString(o.get("id").getAsString());
        UUID owner = UUID.fromString(o.get("owner").getAsString());
        Warp w = new Warp(
                id, owner,
                o.has("ownerName") ? o.get("ownerName").getAsString() : "?",
                o.has("name") ? o.get("name").getAsString() : "Warp",
                o.has("description") ? o.get("description").getAsString() : "",
                o.has("dim") ? o.get("dim").getAsString() : "minecraft:overworld",
                o.has("x") ? o.get("x").getAsDouble() : 0,
                o.has("y") ? o.get("y").getAsDouble() : 0,
                o.has("z") ? o.get("z").getAsDouble() : 0,
                o.has("yaw") ? o.get("yaw").getAsFloat() : 0,
                o.has("pitch") ? o.get("pitch").getAsFloat() : 0,
                o.has("createdAt") ? o.get("createdAt").getAsLong() : 0
        );
        if (o.has("icon")) w.iconItem = o.get("icon").getAsString();
        if (o.has("photo")) w.hasPhoto = o.get("photo").getAsBoolean();
        if (o.has("visits")) w.visits = o.get("visits").getAsInt();
        if (o.has("pinned")) w.pinned = o.get("pinned").getAsBoolean();
        if (o.has("kind")) {
            // A non-string value throws and is swallowed, which leaves kind at HOME.
            try { w.kind = Kind.byName(o.get("kind").getAsString()); } catch (Exception ignored) {}
        }
        if (o.has("stats")) w.stats.readJson(o.get("stats"));
        // Negative stored values clamp to 0, the value meaning never moved.
        try { if (o.has("movedAt")) w.movedAt = Math.max(0L, o.get("movedAt").getAsLong()); } catch (RuntimeException ignored) {}
        try { if (o.has("photoStale")) w.photoStale = o.get("photoStale").getAsBoolean(); } catch (RuntimeException ignored) {}
        if (o.has("likedBy") && o.get("likedBy").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("likedBy").entrySet()) {
                try {
                    int n = e.getValue().getAsInt();
                    // Entries with a non-numeric count or a bad UUID key are skipped individually,
                    // and zero or negative counts are dropped, matching what toJson writes.
                    if (n > 0) w.likedBy.put(UUID.fromString(e.getKey()), n);
                } catch (IllegalArgumentException | IllegalStateException ignored) {}
            }
        }
        if (o.has("visitors") && o.get("visitors").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("visitors")) {
                // Adding to the set drops duplicate ids and keeps the file order.
                try { w.visitors.add(UUID.fromString(e.getAsString())); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        return w;
    }
}
