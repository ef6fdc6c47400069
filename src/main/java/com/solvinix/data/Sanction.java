/*
 * Holds one disciplinary sanction: its type, issuer, reason, issue time, duration and civisme
 * cost, plus the pardon fields and reputation cost, which can be set after creation. expiresAt
 * turns durationMs into an end time, and isEnforcedAt combines that end time with the pardon flag
 * and the type to decide whether the sanction applies at a given moment. toJson leaves out fields
 * that hold their default value. fromJson gives each missing key a default, so files written by
 * toJson read back without those keys.
 */
package com.solvinix.data;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Une sanction disciplinaire (avertissement, mute, kick, bannissement).
 *
 * Immuable apres emission sauf les champs de pardon ({@link #pardoned}) et
 * {@link #reputationCost}.
 */
public class Sanction {

    public enum Type {
        WARN    ("warn",    "Avertissement", false),
        MUTE    ("mute",    "Mute",          true),
        KICK    ("kick",    "Kick",          false),
        TEMPBAN ("tempban", "Ban temporaire",true),
        BAN     ("ban",     "Bannissement",  true);

        /** Identifiant stable (fichiers JSON). */
        public final String id;
        public final String label;
        /**
         * True only for MUTE, TEMPBAN and BAN; isEnforcedAt returns false for every other type
         * whatever its duration.
         */
        public final boolean durationBased;

        Type(String id, String label, boolean durationBased) {
            this.id = id;
            this.label = label;
            this.durationBased = durationBased;
        }

        /**
         * Matching ignores case, so "TempBan" gives TEMPBAN; an unknown id, or null
         * (equalsIgnoreCase is false for null), falls back to WARN.
         */
        public static Type fromId(String s) {
            for (Type t : values()) if (t.id.equalsIgnoreCase(s)) return t;
            return WARN;
        }
    }

    public final long id;
    public final Type type;
    public final UUID staff;
    public final String staffName;
    public final String reason;
    /** Epoch ms d'emission. */
    public final long issuedAt;
    /** Duree en ms. 0 = sans duree (warn/kick). Negative = permanent. */
    public final long durationMs;
    /** Civisme cout, snapshot au moment de l'emission. */
    public final int civismeCost;

    // mutables / derives
    public boolean pardoned = false;
    public UUID pardonedBy;
    public long pardonedAt;

    /**
     * Reputation de validateur perdue lors de l'emission. 0 si inapplicable.
     */
    public int reputationCost = 0;

    public Sanction(long id, Type type, UUID staff, String staffName,
                    String reason, long issuedAt, long durationMs, int civismeCost) {
        this.id = id;
        this.type = type;
        this.staff = staff;
        // Null name and reason become empty strings, so toJson can call isEmpty on them without a
        // null check.
        this.staffName = staffName == null ? "" : staffName;
        this.reason = reason == null ? "" : reason;
        this.issuedAt = issuedAt;
        this.durationMs = durationMs;
        this.civismeCost = civismeCost;
    }

    /** Epoch ms d'expiration. Long.MAX_VALUE si permanente, 0 si sans duree (immediat). */
    public long expiresAt() {
        // Checks run in order: a negative duration gives Long.MAX_VALUE, zero gives 0, otherwise
        // the sum, e.g. issuedAt 1000 plus durationMs 500 gives 1500.
        if (durationMs < 0) return Long.MAX_VALUE;
        if (durationMs == 0) return 0L;
        return issuedAt + durationMs;
    }

    public boolean isEnforcedAt(long now) {
        if (pardoned) return false;
        // Les sanctions sans duree (warn / kick) n'ont pas d'etat actif
        // ulterieur : leur action est executee a l'emission.
        if (!type.durationBased) return false;
        long exp = expiresAt();
        // A permanent sanction stays in force at any time; otherwise it holds strictly before
        // expiry, so at now equal to exp it is lifted, and a duration type with durationMs 0 (exp
        // 0) is never enforced at a positive time.
        if (exp == Long.MAX_VALUE) return true;   // permanent
        return now < exp;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type.id);
        if (staff != null) o.addProperty("staff", staff.toString());
        if (!staffName.isEmpty()) o.addProperty("staffName", staffName);
        if (!reason.isEmpty()) o.addProperty("reason", reason);
        o.addProperty("issuedAt", issuedAt);
        // Zero values are omitted and fromJson restores them as 0; the pardon details are written
        // only when pardoned is true.
        if (durationMs != 0) o.addProperty("durationMs", durationMs);
        if (civismeCost != 0) o.addProperty("civismeCost", civismeCost);
        if (reputationCost != 0) o.addProperty("repCost", reputationCost);
        if (pardoned) {
            o.addProperty("pardoned", true);
            if (pardonedBy != null) o.addProperty("pardonedBy", pardonedBy.toString());
            if (pardonedAt > 0) o.addProperty("pardonedAt", pardonedAt);
        }
        return o;
    }

    public static Sanction fromJson(JsonObject o) {
        // Every key is optional with a default; a missing type reads as "warn", and a staff string
        // that is not a valid UUID leaves staff null instead of failing the load.
        long id = o.has("id") ? o.get("id").getAsLong() : 0L;
        Type type = Type.fromId(o.has("type") ? o.get("type").getAsString() : "warn");
        UUID staff = null;
        if (o.has("staff")) {
            try { staff = UUID.fromString(o.get("staff").getAsString()); }
            catch (IllegalArgumentException ignored) {}
        }
        String staffName = o.has("staffName") ? o.get("staffName").getAsString() : "";
        String reason = o.has("reason") ? o.get("reason").getAsString() : "";
        long issuedAt = o.has("issuedAt") ? o.get("issuedAt").getAsLong() : 0L;
        long durationMs = o.has("durationMs") ? o.get("durationMs").getAsLong() : 0L;
        int civismeCost = o.has("civismeCost") ? o.get("civismeCost").getAsInt() : 0;
        Sanction s = new Sanction(id, type, staff, staffName, reason, issuedAt, durationMs, civismeCost);
        // A negative stored repCost is clamped to 0.
        if (o.has("repCost")) s.reputationCost = Math.max(0, o.get("repCost").getAsInt());
        if (o.has("pardoned")) s.pardoned = o.get("pardoned").getAsBoolean();
        if (o.has("pardonedBy")) {
            try { s.pardonedBy = UUID.fromString(o.get("pardonedBy").getAsString()); }
            catch (IllegalArgumentException ignored) {}
        }
        if (o.has("pardonedAt")) s.pardonedAt = o.get("pardonedAt").getAsLong();
        return s;
    }
}
