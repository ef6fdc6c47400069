/*
 * Holds one sponsorship state: an active flag, a reserve duration in milliseconds kept
 * non-negative, and at most eight short notices, with the oldest dropped first. It is stored under
 * the "vipSponsor" key of a player JSON object. toJson writes nothing when the state is empty, and
 * fromJson always starts from a cleared state.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class VipSponsorship {
    public static final int MAX_NOTICES = 8;

    private boolean active;
    private long reserveMs;
    private final List<String> notices = new ArrayList<>();

    public boolean active() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long reserveMs() {
        return reserveMs;
    }

    public void setReserveMs(long reserveMs) {
        this.reserveMs = Math.max(0L, reserveMs);
    }

    public List<String> notices() {
        return notices;
    }

    public void addNotice(String body) {
        // Blank or null notices are ignored, and longer ones are cut to 240 characters.
        if (body == null || body.isBlank()) return;
        String bounded = body.length() > 240 ? body.substring(0, 240) : body;
        // After each add, the oldest notices are removed from the front until at most MAX_NOTICES
        // remain, so a ninth notice evicts the first.
        notices.add(bounded);
        while (notices.size() > MAX_NOTICES) notices.remove(0);
    }

    public boolean isEmpty() {
        return !active && reserveMs <= 0L && notices.isEmpty();
    }

    public void clear() {
        this.active = false;
        this.reserveMs = 0L;
        this.notices.clear();
    }

    public void toJson(JsonObject playerJson) {
        // An empty state adds no vipSponsor key at all, so loading it back yields the same cleared
        // state.
        if (isEmpty()) return;
        JsonObject obj = new JsonObject();
        if (active) obj.addProperty("active", true);
        if (reserveMs > 0L) obj.addProperty("reserveMs", reserveMs);
        if (!notices.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String notice : notices) arr.add(notice);
            obj.add("notices", arr);
        }
        playerJson.add("vipSponsor", obj);
    }

    public void fromJson(JsonObject playerJson) {
        // Clearing first means an absent or malformed vipSponsor object leaves everything at its
        // defaults instead of keeping earlier values.
        clear();
        try {
            if (playerJson == null || !playerJson.has("vipSponsor") || !playerJson.get("vipSponsor").isJsonObject()) return;
            JsonObject obj = playerJson.getAsJsonObject("vipSponsor");
            try {
                this.active = obj.has("active") && obj.get("active").getAsBoolean();
            } catch (Exception ignored) {
                this.active = false;
            }
            try {
                // Goes through setReserveMs, so a negative stored value loads as 0.
                if (obj.has("reserveMs")) setReserveMs(obj.get("reserveMs").getAsLong());
            } catch (Exception ignored) {
                this.reserveMs = 0L;
            }
            if (obj.has("notices") && obj.get("notices").isJsonArray()) {
                for (JsonElement el : obj.getAsJsonArray("notices")) {
                    try {
                        // Reloading through addNotice reapplies the blank filter, the
                        // 240-character cut and the MAX_NOTICES limit.
                        addNotice(el.getAsString());
                    } catch (Exception ignored) {
                        // Une notice illisible n'efface pas le reste.
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure outside the per-field guards resets the whole state rather than leaving
            // it half loaded.
            clear();
        }
    }
}
