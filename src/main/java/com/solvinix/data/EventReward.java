package com.solvinix.data;

import com.google.gson.JsonObject;

/**
 * Recompense d'un Evenement, en plusieurs lots independants et cumulables
 * (rien par defaut => zero recompense).
 */
public class EventReward {

    public int reputation = 0;          // points accordes a chaque participant

    /** Civisme accorde a chaque participant. */
    public int civisme = 0;

    /** Type de cosmetique a remettre ; vide = aucun. */
    public String cosmeticType = "";
    /** Identifiant du cosmetique. Vide si N/A. */
    public String cosmeticId = "";

    /** Badge de l'evenement decerne a chaque participant ; vide = pas de badge. */
    public String badge = "";

    /**
     * cosmeticId is not checked: a reward with only a cosmeticId counts as empty, and
     * GameEvent.toJson then omits the reward entirely.
     */
    public boolean isEmpty() {
        return reputation == 0 && civisme == 0 && cosmeticType.isEmpty() && badge.isEmpty();
    }

    /** Resume lisible. */
    public String label() {
        StringBuilder sb = new StringBuilder();
        // Each part ends with two spaces and the trim drops the trailing ones. Example: reputation
        // 5 and badge "x" give "+5 reputation  badge «x»".
        if (reputation != 0) sb.append("+").append(reputation).append(" reputation  ");
        if (civisme != 0) sb.append("+").append(civisme).append(" civisme  ");
        if (!cosmeticType.isEmpty()) sb.append("cosmetique ").append(cosmeticType).append(" «").append(cosmeticId).append("»  ");
        if (!badge.isEmpty()) sb.append("badge «").append(badge).append("»  ");
        String s = sb.toString().trim();
        return s.isEmpty() ? "(aucune)" : s;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Zero and empty fields are omitted; fromJson starts from the same defaults, so they read
        // back unchanged.
        if (reputation != 0) o.addProperty("reputation", reputation);
        if (civisme != 0) o.addProperty("civisme", civisme);
        if (!cosmeticType.isEmpty()) o.addProperty("cosmeticType", cosmeticType);
        if (!cosmeticId.isEmpty()) o.addProperty("cosmeticId", cosmeticId);
        if (!badge.isEmpty()) o.addProperty("badge", badge);
        return o;
    }

    public static EventReward fromJson(JsonObject o) {
        EventReward r = new EventReward();
        // A null object yields an empty reward.
        if (o == null) return r;
        if (o.has("reputation")) r.reputation = o.get("reputation").getAsInt();
        if (o.has("civisme")) r.civisme = o.get("civisme").getAsInt();

        if (o.has("cosmeticType")) r.cosmeticType = o.get("cosmeticType").getAsString();
        if (o.has("cosmeticId")) r.cosmeticId = o.get("cosmeticId").getAsString();
        if (o.has("badge")) r.badge = o.get("badge").getAsString();

        // MIGRATION : l'ancienne recompense "familiar"/"coupe" est convertie en compagnon equivalent.
        if ("familiar".equals(r.cosmeticType) && "coupe".equals(r.cosmeticId)) {
            // The converted pair is what the next save writes, so the old one disappears from the
            // file.
            r.cosmeticType = "companion";
            r.cosmeticId = "coupe_champion";
        }
        return r;
    }
}
