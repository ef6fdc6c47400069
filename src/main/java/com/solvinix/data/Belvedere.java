package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
     * Une fiche "Belvédère" : un lieu nommé, placé par un joueur, géré à part des warps publics.
     * Il n'a pas de type contrairement aux warps, juste le sigil que le joueur choisit
     * (forme / icône / couleur / devise).
     *
     * Sérialisé en JSON dans belvederes.json. Un belvédère {@code official} n'a pas de propriétaire
     * joueur (ownerUuid = OFFICIAL_OWNER) et est toujours validé.
     */
    public class Belvedere implements TravelPlace {
        /**
         * Every catalogue's entry 0 is the fallback value for pick and indexOf.
         */
        public static final String OBJECTIVE_ID = "p4_belvedere";
        public static final int NAME_CAP = 24;        // un panorama a un nom court, pas une description
        public static final int DESC_CAP = 100;       // sa description (limite dure)
        public static final int MOTTO_CAP = 20;       // la devise frappée sous le sigil (courte)

        // Le sigil qu'un joueur personnalise : forme, icône et couleur. Le serveur garde la liste des
        // valeurs autorisées (un id inconnu retombe sur la première).
        public static final String[] SHAPES = {"rond", "ecusson", "etoile", "losange", "hexagone"};
        public static final String[] SHAPE_LABELS = {"Rond", "Ecusson", "Etoile", "Losange", "Hexagone"};
        public static final String[] ICONS = {"montagne", "phare", "cascade", "foret", "volcan", "mer", "village", "ruine", "pont", "moulin"};
        public static final String[] ICON_LABELS = {"Montagne", "Phare", "Cascade", "Foret", "Volcan", "Mer", "Village", "Ruine", "Pont", "Moulin"};
        // Les couleurs : id, étiquette et RVB rendu, aux mêmes indices.
        public static final String[] COLORS = {"rouge", "orange", "ocre", "vert", "sarcelle", "bleu", "violet", "brun"};
        public static final String[] COLOR_LABELS = {"Rouge", "Orange", "Ocre", "Vert", "Sarcelle", "Bleu", "Violet", "Brun"};
        public static final int[] COLOR_RGB = {0xB5392F, 0xC8661E, 0xA8841A, 0x2F8A3E, 0x1F8A8A, 0x2F62C0, 0x7B3FB8, 0x6B4A2A};

        // Comment la position "courante" du belvédère est réglée.
        public enum CurrentMode {
            UNSET,   // personne n'a choisi
            AUTO,    // position déterminée automatiquement
            MANUAL,  // position posée à la main
            NONE;    // volontairement aucune position

            /**
             * The match ignores case. toJson writes the name in lower case, and null or unknown
             * text gives UNSET.
             */
            public static CurrentMode byName(String name) {
                if (name != null) {
                    for (CurrentMode m : values()) {
                        if (m.name().equalsIgnoreCase(name)) return m;
                    }
                }
                return UNSET;
            }
        }

        /** L'état de modération d'un belvédère posé en jeu ; un nom inconnu retombe sur PENDING. */
        public enum Status {
            PENDING,   // en attente de validation
            VALIDATED, // accepté, visible
            REJECTED;  // refusé

            public static Status byName(String name) {
                if (name != null) {
                    for (Status s : values()) {
                        if (s.name().equalsIgnoreCase(name)) return s;
                    }
                }
                // An absent or unrecognised name gives PENDING, so an entry with a damaged status
                // waits for moderation again instead of becoming visible.
                return PENDING;
            }
        }

        // Le propriétaire factice des belvédères officiels : leur "propriétaire" n'est pas un joueur
        // mais la Capitale.
        public static final UUID OFFICIAL_OWNER = new UUID(0, 267_501_985L);
        public static final String OFFICIAL_OWNER_NAME = "la Capitale";
        public static final int OFFICIAL_CAP = 64;                // plafond des belvédères officiels

        public final UUID id;
        public UUID ownerUuid;
        public String ownerName;
        public String name;
        public String description;
        public String dim;
        public double x, y, z;
        public float yaw, pitch;
        public boolean hasPhoto = false;
        public long createdAt;
        public Status status = Status.PENDING; // tout belvédère neuf est proposé, jusqu'à une décision
        public String shape = SHAPES[0];
        public String icon = ICONS[0];
        public String color = COLORS[0];
        public String motto = "";
        public boolean official = false;                  // sans propriétaire joueur
        /** Les statistiques de fréquentation (voir PlaceStats). */
        public final PlaceStats stats = new PlaceStats();

        /** Réglage de la position courante : mode et coordonnées. */
        public CurrentMode currentMode = CurrentMode.UNSET;
        public double currentX, currentY, currentZ;
        public boolean currentOff = false;
        // La taille lue, si connue, sinon null.
        public CurrentSize currentSize = null;
        public transient long currentRetryAt = 0;  // prochaine tentative de lecture (non sérialisé)

        /** Les données aériennes du belvédère, sérialisées sous la clé "sky". */
        public boolean aviators = true;
        public int stopovers = 0;                // le compteur d'escales
        public static final int STAMPS_MAX = 64; // plafond des tampons gardés
        public final LinkedHashSet<Integer> stampBourgs = new LinkedHashSet<>();
        public long skyLastSlot = -1;            // dernier créneau crédité ; -1 = aucun
        public double landX, landY, landZ;       // le point d'atterrissage
        // L'empreinte de la position au moment où le point d'atterrissage a été calculé (voir landingKey).
        public boolean landValid = false;
        public long landKey = 0;
        public long landAt = 0;                  // moment du dernier point ; 0 = pas de point
        public transient long landRetryAt = 0;   // prochaine tentative de calcul (non sérialisé)

        // Champs inconnus conservés tels quels pour être réécrits à la sauvegarde.
        private JsonObject extra = null;
        private JsonObject skyExtra = null;

        public boolean addStamp(int bourgId) {
            // Returns false when the id is negative, when STAMPS_MAX stamps are already held, or
            // when the id is already present. The set keeps stamps in insertion order.
            if (bourgId < 0 || stampBourgs.size() >= STAMPS_MAX) return false;
            return stampBourgs.add(bourgId);
        }

        /** L'empreinte de la position (bloc, orientation, dimension) du belvédère. */
        public long landingKey() {
            // Coordinates are floored and yaw is rounded, so small moves keep the same key. For
            // example, x 10.2 and 10.9 both give 10.0, and yaw 89.6 and 90.4 both give 90. Pitch
            // is not part of the key. A landKey that differs from this value means the position
            // changed after the landing point was stored.
            long h = Double.doubleToLongBits(Math.floor(x)) * 31 + Double.doubleToLongBits(Math.floor(y));
            h = h * 31 + Double.doubleToLongBits(Math.floor(z));
            h = h * 31 + Math.round(yaw);
            return h * 31 + (dim != null ? dim.hashCode() : 0);
        }

        public Belvedere(UUID id, UUID ownerUuid, String ownerName, String name, String description, String dim,
                         double x, double y, double z, float yaw, float pitch, long createdAt) {
            this.id = id;
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.name = name;
            this.description = description;
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.createdAt = createdAt;
        }

        /** Crée un belvédère officiel (pas de propriétaire joueur). */
        public static Belvedere newOfficial(UUID id, String name,
                                            String dim, double x, double y, double z,
                                            float yaw, float pitch, long at) {
            Belvedere b = new Belvedere(id, OFFICIAL_OWNER, OFFICIAL_OWNER_NAME, name,
                                        "", dim, x, y, z, yaw, pitch, at);
            b.official = true;
            b.status = Status.VALIDATED; // officiel : pas de modération
            b.setDesign("etoile", "montagne", "ocre", "Officiel");
            return b;
        }

        // ── Sigil guards (un id non reconnu retombe sur la valeur par défaut) ─────────────────────────

        /** L'id s'il est dans la liste autorisée (sinon la valeur par défaut). */
        public static String pick(String id, String[] catalogue) {
            // Returns the catalogue's own instance, or entry 0 for null or unknown ids. Every
            // catalogue here is non-empty.
            if (id != null) {
                for (String c : catalogue) if (c.equals(id)) return c;
            }
            return catalogue[0];
        }

        /** Index d'un id dans une liste (0 si inconnu). */
        public static int indexOf(String id, String[] catalogue) {
            if (id != null) {
                for (int i = 0; i < catalogue.length; i++) if (catalogue[i].equals(id)) return i;
            }
            return 0;
        }


        /** Pose le mode et la position courante, et annule l'attente de nouvelle tentative. */
        public void setCurrent(CurrentMode mode, double x, double y, double z) {
            this.currentMode = mode;
            this.currentX = x; this.currentY = y; this.currentZ = z;
            // A new position clears the pending retry so the next read is not delayed.
            this.currentRetryAt = 0;
        }

        /** Revient à l'état non renseigné. */
        public void resetCurrent() {
            this.currentMode = CurrentMode.UNSET;
            this.currentX = this.currentY = this.currentZ = 0;
            this.currentRetryAt = 0;
        }

        /** La couleur RVB d'un id de couleur (pour le rendu du cadre). */
        public static int colorRgb(String colorId) { return COLOR_RGB[indexOf(colorId, COLORS)]; }

        /** Fixe le sigil entier d'un coup (toutes les valeurs sont revalidées). */
        public void setDesign(String shape, String icon, String color, String motto) {
            this.shape = pick(shape, SHAPES);
            this.icon = pick(icon, ICONS);
            this.color = pick(color, COLORS);
            this.motto = com.solvinix.data.Warp.sanitize(motto, MOTTO_CAP);
        }

        @Override public java.util.UUID placeId() { return id; }
        @Override public java.util.UUID placeOwner() { return ownerUuid; }
        @Override public String placeOwnerName() { return ownerName; }
        @Override public String placeName() { return name; }
        @Override public String placeDim() { return dim; }
        @Override public double placeX() { return x; }
        @Override public double placeY() { return y; }
        @Override public double placeZ() { return z; }

        @Override public PlaceStats stats() { return stats; }

        @Override public boolean isBelvedere() { return true; }

        // -1 : un belvédère n'a pas de type de warp.
        @Override public int kindOrdinal() { return -1; }

        // Visible des autres s'il est officiel ou validé.
        @Override public boolean discoverable() { return official || status == Status.VALIDATED; }

        private static final java.util.Set<String> KNOWN_KEYS = java.util.Set.of(
                "id", "owner", "ownerName", "name", "description", "dim", "x", "y", "z",
                "yaw", "pitch", "photo", "createdAt", "status", "shape", "icon", "color", "motto",
                "stats", "current", "currentOff", "currentSize", "sky", "official");

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            // Les champs inconnus d'abord ; les champs connus les écrasent en cas de conflit.
            if (extra != null) {
                for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                    o.add(e.getKey(), e.getValue());
                }
            }
            o.addProperty("id", id.toString());
            o.addProperty("owner", ownerUuid.toString());
            o.addProperty("ownerName", ownerName);
            o.addProperty("name", name);
            o.addProperty("description", description);
            o.addProperty("dim", dim);
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
            o.addProperty("yaw", yaw);
            o.addProperty("pitch", pitch);
            if (hasPhoto) o.addProperty("photo", true);
            o.addProperty("createdAt", createdAt);
            o.addProperty("status", status.name());
            o.addProperty("shape", shape);
            o.addProperty("icon", icon);
            o.addProperty("color", color);
            if (!motto.isEmpty()) o.addProperty("motto", motto);
            if (official) o.addProperty("official", true); // absent sinon
            if (!stats.isEmpty()) o.add("stats", stats.toJson()); // les compteurs (voir PlaceStats)
            // Each optional key below is written only when it differs from the default that
            // fromJson falls back to, so leaving a key out and reading it back gives the same
            // object.
            if (currentMode != CurrentMode.UNSET) {
                JsonObject c = new JsonObject();
                // Stored in lower case. Reading it back works because byName ignores case.
                c.addProperty("mode", currentMode.name().toLowerCase());
                // NONE is stored without coordinates. readCurrent does not read any for it.
                if (currentMode != CurrentMode.NONE) {
                    c.addProperty("x", currentX);
                    c.addProperty("y", currentY);
                    c.addProperty("z", currentZ);
                }
                o.add("current", c);
            }
            if (currentOff) o.addProperty("currentOff", true);
            if (currentSize != null) o.add("currentSize", currentSize.toJson());
            // Le bloc "sky" : champs inconnus d'abord, champs connus par-dessus.
            JsonObject sky = new JsonObject();
            if (skyExtra != null) for (Map.Entry<String, JsonElement> e : skyExtra.entrySet()) sky.add(e.getKey(), e.getValue());
            if (!aviators) sky.addProperty("aviators", false);           // absent = oui (le défaut)
            if (stopovers > 0) sky.addProperty("stopovers", stopovers);
            if (!stampBourgs.isEmpty()) {
                JsonArray st = new JsonArray();
                for (int id : stampBourgs) st.add(id);
                sky.add("stamps", st);
            }
            // -1 means no slot, and negative values are never written.
            if (skyLastSlot >= 0) sky.addProperty("lastSlot", skyLastSlot);
            if (landAt > 0) {
                JsonObject land = new JsonObject();
                land.addProperty("x", landX);
                land.addProperty("y", landY);
                land.addProperty("z", landZ);
                land.addProperty("ok", landValid);
                land.addProperty("key", landKey);
                land.addProperty("at", landAt);
                sky.add("landing", land);
            }
            if (sky.size() > 0) o.add("sky", sky); // absent si vide
            return o;
        }

        public static Belvedere fromJson(JsonObject o) {
            boolean official = false;
            // A non-boolean "official" value is read as false instead of rejecting the whole
            // entry.
            try { official = o.has("official") && o.get("official").getAsBoolean(); }
            catch (RuntimeException e) { /* valeur illisible : traitée comme un belvédère joueur */ }

            // A player entry without "owner" throws here. The registry's load loop catches this
            // and skips only that entry.
            UUID owner = official ? OFFICIAL_OWNER : UUID.fromString(o.get("owner").getAsString());
            Belvedere b = new Belvedere(UUID.fromString(o.get("id").getAsString()),
                owner, o.has("ownerName") ? o.get("ownerName").getAsString() : "?",
                o.has("name") ? o.get("name").getAsString() : "Panorama",
                o.has("description") ? o.get("description").getAsString() : "",
                o.has("dim") ? o.get("dim").getAsString() : "minecraft:overworld",
                o.has("x") ? o.get("x").getAsDouble() : 0,
                o.has("y") ? o.get("y").getAsDouble() : 0,
                o.has("z") ? o.get("z").getAsDouble() : 0,
                o.has("yaw") ? o.get("yaw").getAsFloat() : 0,
                o.has("pitch") ? o.get("pitch").getAsFloat() : 0,
                o.has("createdAt") ? o.get("createdAt").getAsLong() : 0);
            if (o.has("photo")) b.hasPhoto = o.get("photo").getAsBoolean();
            if (o.has("status")) b.status = Status.byName(o.get("status").getAsString());
            if (official) {
                b.official = true;
                b.ownerUuid = OFFICIAL_OWNER; // invariant
                // This is applied after "status" is read, so an official entry is VALIDATED
                // whatever status the file holds.
                b.status = Status.VALIDATED; // les officiels sont toujours validés
            }
            // The design is always passed through setDesign, so an id edited by hand in the file
            // falls back to the first catalogue value instead of reaching the renderer. A missing
            // "motto" is read as "", which matches toJson leaving the key out when the motto is
            // empty.
            b.setDesign(
                o.has("shape") ? o.get("shape").getAsString() : null,
                o.has("icon") ? o.get("icon").getAsString() : null,
                o.has("color") ? o.get("color").getAsString() : null,
                o.has("motto") ? o.get("motto").getAsString() : "");
            if (o.has("stats")) b.stats.readJson(o.get("stats"));
            readCurrent(b, o);
            readSky(b, o);
            // Préserve les champs inconnus.
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (!KNOWN_KEYS.contains(e.getKey())) {
                    if (b.extra == null) b.extra = new JsonObject();
                    b.extra.add(e.getKey(), e.getValue());
                }
            }
            return b;
        }

        /** Les champs connus du bloc "sky" : tout autre passe dans skyExtra et ressort à la sauvegarde. */
        private static final java.util.Set<String> SKY_KEYS = java.util.Set.of(
                "aviators", "stopovers", "lastSlot", "stamps", "landing");

        /** Lecture tolérante du bloc "sky" : un champ absent ou illisible garde sa valeur par défaut ;
         *  le point d'atterrissage n'est gardé que si ses coordonnées sont finies. */
        private static void readSky(Belvedere b, JsonObject o) {
            if (!o.has("sky") || !o.get("sky").isJsonObject()) return;
            JsonObject sky = o.getAsJsonObject("sky");
            // Each field has its own try block, so one unreadable value does not wipe the fields
            // that follow it.
            try {
                if (sky.has("aviators")) b.aviators = sky.get("aviators").getAsBoolean();
            } catch (RuntimeException e) { /* défaut */ }
            try {
                // A negative count read from the file is clamped to 0.
                if (sky.has("stopovers")) b.stopovers = Math.max(0, sky.get("stopovers").getAsInt());
            } catch (RuntimeException e) { /* compteur vierge */ }
            try {
                if (sky.has("lastSlot")) b.skyLastSlot = sky.get("lastSlot").getAsLong();
            } catch (RuntimeException e) { /* aucun créneau */ }
            try {
                if (sky.has("stamps") && sky.get("stamps").isJsonArray()) {
                    for (var el : sky.getAsJsonArray("stamps")) {
                        // Stamps go through addStamp again on load. Negative ids, duplicates and
                        // anything past STAMPS_MAX are dropped, and the first STAMPS_MAX in file
                        // order are kept.
                        try { b.addStamp(el.getAsInt()); } catch (RuntimeException e) { /* id corrompu : ignoré */ }
                    }
                }
            } catch (RuntimeException e) { /* pas de tampons */ }
            try {
                if (sky.has("landing") && sky.get("landing").isJsonObject()) {
                    JsonObject land = sky.getAsJsonObject("landing");
                    // A missing sub-key makes get() return null and throws. That lands in the
                    // catch below, so no landing point is kept.
                    double x = land.get("x").getAsDouble(), y = land.get("y").getAsDouble(), z = land.get("z").getAsDouble();
                    boolean ok = land.get("ok").getAsBoolean();
                    long key = land.get("key").getAsLong();
                    long at = land.get("at").getAsLong();
                    // If a coordinate is not finite, every landing field keeps its default. landAt
                    // stays 0, so toJson does not write the block back.
                    if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                        b.landX = x; b.landY = y; b.landZ = z;
                        b.landValid = ok; b.landKey = key; b.landAt = at;
                    }
                }
            } catch (RuntimeException e) { b.landAt = 0; } // point illisible : aucun point
            // Unknown keys inside "sky" are kept in skyExtra so toJson can write them back.
            for (Map.Entry<String, JsonElement> e : sky.entrySet()) {
                if (!SKY_KEYS.contains(e.getKey())) {
                    if (b.skyExtra == null) b.skyExtra = new JsonObject();
                    b.skyExtra.add(e.getKey(), e.getValue());
                }
            }
        }

        /** Lecture tolérante de la position courante : une entrée illisible revient à l'état non renseigné. */
        private static void readCurrent(Belvedere b, JsonObject o) {
            try {
                if (o.has("currentOff")) b.currentOff = o.get("currentOff").getAsBoolean();
                // currentSize and currentOff are read before the "current" check, so they are kept
                // even when there is no "current" block.
                b.currentSize = CurrentSize.fromJson(o.get("currentSize"));
                if (!o.has("current") || !o.get("current").isJsonObject()) return;
                JsonObject c = o.getAsJsonObject("current");
                CurrentMode mode = CurrentMode.byName(c.has("mode") ? c.get("mode").getAsString() : null);
                if (mode == CurrentMode.AUTO || mode == CurrentMode.MANUAL) {
                    // An AUTO or MANUAL entry with missing or non-finite coordinates returns
                    // early. The mode then stays UNSET, so no half-filled position is ever set.
                    if (!c.has("x") || !c.has("y") || !c.has("z")) return;
                    double x = c.get("x").getAsDouble(), y = c.get("y").getAsDouble(), z = c.get("z").getAsDouble();
                    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
                    b.setCurrent(mode, x, y, z);
                } else if (mode == CurrentMode.NONE) {
                    b.currentMode = CurrentMode.NONE;
                }
            } catch (RuntimeException e) {
                // This resets only the mode and position. currentOff, currentSize and every other
                // field already read are kept.
                b.resetCurrent(); // illisible : l'entrée est gardée, la position est oubliée
            }
        }
    }
