/*
 * Holds the Super key settings in volatile static fields and refreshes them from the "superKey"
 * object of a JSON config file. load parses the file. When the block's version is below VERSION,
 * load backs the block up, upgrades it and writes the file back, then apply copies each value into
 * the fields with clamping and defaults. Callers read the fields through the static getters, and
 * eligible and price combine the elite price, the excluded offers and the two catalogs to decide
 * what a vote shop offer costs in Super keys. A missing file or a read failure leaves the previous
 * values.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PremiumCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Super keys, read from the "superKey" block of a config file. */
public final class SuperKeyConfig {

    /**
     * Schema version that upgrade stamps. A stored block with a lower version, or with none (read
     * as 0), is backed up, upgraded and rewritten on load.
     */
    static final int VERSION = 7;
    public static final String ROOT_KEY = "superKey";

    /**
     * Pretty-printed and without HTML escaping, so characters such as '<' and '=' stay readable in
     * the rewritten file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Each field is volatile, so other threads see every value apply writes, but apply assigns
     * them one after another rather than as one unit.
     */
    private static volatile boolean enabled = true;
    /** Web store URL. Empty = none. */
    static final String DEFAULT_SHOP_URL = "https://store.example/boutique";
    private static volatile String shopUrl = DEFAULT_SHOP_URL;
    private static volatile boolean applyShopLimits = true;
    /**
     * Offer ids that eligible rejects. apply only ever replaces this with an unmodifiable list
     * from strings.
     */
    private static volatile List<String> excludedOffers = List.of();
    /** Super keys spent per opening of the prestige crate. */
    static final int DEFAULT_PRESTIGE_PRICE = 1;

    private static volatile boolean prestigeEnabled = true;
    private static volatile int prestigePrice = DEFAULT_PRESTIGE_PRICE;
    /** Default price of the elite crates, in Super keys. */
    static final int DEFAULT_ELITE_PRICE = 1;

    private static volatile int elitePrice = DEFAULT_ELITE_PRICE;
    /** Old credits convert to one Super key per this many. */
    private static volatile int legacyKeyValue = 150;

    private SuperKeyConfig() {}

    public static boolean enabled() { return enabled; }
    public static String  shopUrl() { return shopUrl; }
    /** The prestige crate is open only while both the system and its own flag are on. */
    public static boolean prestigeEnabled() { return enabled && prestigeEnabled; }
    public static int  prestigePrice()      { return prestigePrice; }
    public static int  elitePrice()         { return elitePrice; }
    public static int  legacyKeyValue()     { return legacyKeyValue; }
    public static boolean applyShopLimits() { return applyShopLimits; }

    /** Elite crate of the armor skin catalog that is neither premium nor a premium catalog crate. */
    public static boolean isEliteCrate(String crateId) {
        // A null id, or an id the catalog lookup returns null for, counts as not elite. The
        // premium catalog check uses the raw id.
        ArmorSkins.Crate c = crateId == null ? null : ArmorSkins.Crate.exact(crateId);
        return c != null && c.elite() && !c.premium() && !PremiumCatalog.isCrate(crateId);
    }

    /** Enabled, priced elite crate offer that is not excluded. */
    public static boolean eligible(VoteShopConfig.Def d) {
        // Null, disabled and zero- or negative-priced offers are never eligible, so price returns
        // 0 for them.
        if (d == null || !d.enabled() || d.price() <= 0) return false;
        // Only "crate" offers whose skinId names an elite crate qualify. The exclusion test then
        // uses the offer id, the form upgrade writes as "caisse_" plus the crate id.
        if (!"crate".equals(d.type()) || !isEliteCrate(d.skinId())) return false;
        return !excludedOffers.contains(d.id());
    }

    /** Super keys due for offer d (0 = nothing). */
    public static int price(VoteShopConfig.Def d) {
        // Every eligible offer costs the same elitePrice whatever its own price; with elitePrice
        // 3, a crate offer priced 50 costs 3 Super keys.
        return eligible(d) ? elitePrice : 0;
    }

    public static void load(Path f) {
        try {
            if (!Files.exists(f)) return;
            // A top level that is not a JSON object makes getAsJsonObject throw, which reaches the
            // catch and keeps the previous settings.
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A missing or non-object "superKey" entry is replaced by an empty object, so upgrade
            // fills in every default.
            JsonObject o = (root.has(ROOT_KEY) && root.get(ROOT_KEY).isJsonObject())
                    ? root.getAsJsonObject(ROOT_KEY) : new JsonObject();
            int version = o.has("version") ? safeInt(o.get("version"), 0) : 0;
            // The file is rewritten only when the block was absent or older than VERSION. A
            // current block is applied without touching the file.
            boolean changed = !root.has(ROOT_KEY) || version < VERSION;
            // Only an existing block is backed up. A file that never had one is upgraded and
            // rewritten with no backup.
            if (version < VERSION && root.has(ROOT_KEY)) backup(f, version);
            if (version < VERSION) upgrade(o, version);
            // Putting the object back under ROOT_KEY makes the rewrite keep every other top-level
            // entry of the file.
            root.add(ROOT_KEY, o);
            apply(o);
            if (changed) {
                Files.writeString(f, GSON.toJson(root));
                Ranks.LOGGER.info("Super clefs: rules {} in {} (v{})",
                        version == 0 ? "added" : "upgraded", f.getFileName(), VERSION);
            }
            Ranks.LOGGER.info("Super clefs: {}, Caisse Prestige {} ({} per opening), elite crates {} each, shop limits {}, excluded offers {}, web store {}, old credits converted at 1 per {}",
                    enabled ? "ON" : "OFF", prestigeEnabled ? "ON" : "OFF", prestigePrice,
                    elitePrice, applyShopLimits ? "shared" : "ignored",
                    excludedOffers, shopUrl.isEmpty() ? "(none)" : shopUrl, legacyKeyValue);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to read the Super clef rules of {}, keeping the previous ones", f, e);
        }
    }

    private static void backup(Path f, int version) {
        try {
            // The backup sits next to the file and names the old version, so config.json becomes
            // config.json.superKey-v5.bak. An existing backup for that version is kept as it is.
            Path bak = f.resolveSibling(f.getFileName() + ".superKey-v" + version + ".bak");
            if (!Files.exists(bak)) Files.copy(f, bak);
            Ranks.LOGGER.info("Super clefs: rules v{} backed up to {}", version, bak.getFileName());
        } catch (Exception e) {
            // A failed backup only logs a warning, and load still goes on to upgrade and rewrite
            // the file.
            Ranks.LOGGER.warn("Super clefs: no backup of {} before the upgrade ({})", f.getFileName(), e.toString());
        }
    }

    /**
     * Brings a block from version 'from' up to VERSION in place. Missing keys get defaults, older
     * prices are reset and moved, retired fields are converted, and the help note and version are
     * rewritten on every call.
     */
    static void upgrade(JsonObject o, int from) {
        if (!o.has("enabled"))     o.addProperty("enabled", true);
        if (!o.has("shopUrl"))     o.addProperty("shopUrl", DEFAULT_SHOP_URL);
        if (!o.has("applyShopLimits")) o.addProperty("applyShopLimits", true);
        if (!o.has("excludedOffers")) o.add("excludedOffers", new JsonArray());
        if (!o.has("prestigeEnabled")) o.addProperty("prestigeEnabled", true);
        if (!o.has("prestigePrice")) o.addProperty("prestigePrice", DEFAULT_PRESTIGE_PRICE);
        if (!o.has("elitePrice") && from < 7) o.addProperty("elitePrice", DEFAULT_ELITE_PRICE);
        // Files before v6 get both prices reset.
        if (from < 6) { o.addProperty("prestigePrice", DEFAULT_PRESTIGE_PRICE); o.addProperty("elitePrice", DEFAULT_ELITE_PRICE); }
        // v7: the stored elite price moves to "legacyElitePrice".
        if (from < 7 && o.has("elitePrice")) {
            // After the move no "elitePrice" key remains, so apply falls back to
            // DEFAULT_ELITE_PRICE. A v6 block with elitePrice 4 ends as legacyElitePrice 4 and an
            // in-memory elitePrice of 1.
            o.add("legacyElitePrice", o.get("elitePrice"));
            o.remove("elitePrice");
        }
        // Before v5, or with old fields left: keep the old key value for conversion,
        // fold excludedCrates into excludedOffers, then drop the old fields.
        if (from < 5 || o.has("keyValue") || o.has("offerTypes") || o.has("excludedCrates")) {
            if (!o.has("legacyKeyValue")) {
                // A missing or unreadable keyValue gives 150, and the result is clamped to
                // 1..100000, so keyValue 0 is stored as legacyKeyValue 1.
                int old = o.has("keyValue") ? safeInt(o.get("keyValue"), 150) : 150;
                o.addProperty("legacyKeyValue", Math.max(1, Math.min(100_000, old)));
            }
            // The fold runs only when both entries are arrays. A missing entry is null, which
            // never matches the instanceof pattern.
            if (o.get("excludedCrates") instanceof JsonArray crates
                    && o.get("excludedOffers") instanceof JsonArray offers) {
                for (var e : crates) {
                    try {
                        String id = e.getAsString().trim();
                        // Ids that are not elite crates are dropped, not folded. A non-string
                        // element throws and the catch skips it.
                        if (!isEliteCrate(id)) continue;
                        boolean has = false;
                        for (var x : offers) {
                            if (("caisse_" + id).equals(x.getAsString())) { has = true; }
                        }
                        // "caisse_" plus the id is added only when that exact string is not yet
                        // listed, so a crate listed twice still yields one offer.
                        if (!has) offers.add("caisse_" + id);
                    } catch (Exception ignored) {}
                }
            }
            // These are removed even when the fold was skipped, so none of the three old fields
            // survive an upgrade.
            o.remove("keyValue");
            o.remove("offerTypes");
            o.remove("excludedCrates");
        }
        // Help note stored in the block, overwritten on every upgrade.
        o.addProperty("_aide", "Super clefs : achetees uniquement sur la boutique en ligne "
                + "(commande console 'rank admin superclef donner <joueur> <nombre> <transaction>'). "
                + "Elles ne valent aucun nombre de Clefs de Vote et ne se cassent jamais. "
                + "Elles servent a deux choses : ouvrir la Caisse Prestige (prestigePrice Super clefs par ouverture, "
                + "contenu cosmetique exclusif, jamais de doublon ; prestigeEnabled=false la ferme). "
                + "C'est leur SEUL usage depuis les 5 caisses (2026-12-04) : plus de caisse d'elite, "
                + "toute offre de la Boutique se paie en Clefs de Vote. "
                + "legacyElitePrice garde l'ancien prix pour memoire. "
                + "legacyKeyValue sert uniquement a convertir une fois les anciens credits "
                + "(arrondi a la Super clef superieure).");
        o.addProperty("version", VERSION);
    }

    private static void apply(JsonObject o) {
        enabled  = bool(o, "enabled", true);
        // A missing or JSON null shopUrl becomes empty, which the load log prints as "(none)".
        String url = o.has("shopUrl") && !o.get("shopUrl").isJsonNull() ? o.get("shopUrl").getAsString().trim() : "";
        String low = url.toLowerCase(Locale.ROOT);
        if (!url.isEmpty() && !(low.startsWith("https://") || low.startsWith("http://"))) {
            Ranks.LOGGER.warn("Super clefs: shopUrl '{}' ignored (must start with https://)", url);
            url = "";
        }
        // A URL longer than 256 characters is dropped without a warning.
        shopUrl = url.length() > 256 ? "" : url;
        applyShopLimits = bool(o, "applyShopLimits", true);
        excludedOffers = strings(o, "excludedOffers", List.of());
        prestigeEnabled = bool(o, "prestigeEnabled", true);
        // Prices are clamped to 1..100 and unreadable values use the default, so prestigePrice 0
        // becomes 1 and 250 becomes 100.
        prestigePrice = Math.max(1, Math.min(100, safeInt(o.get("prestigePrice"), DEFAULT_PRESTIGE_PRICE)));
        elitePrice = Math.max(1, Math.min(100, safeInt(o.get("elitePrice"), DEFAULT_ELITE_PRICE)));
        legacyKeyValue = Math.max(1, Math.min(100_000, safeInt(o.get("legacyKeyValue"), 150)));
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        // Any element getAsBoolean cannot read gives the default instead of failing the whole
        // load.
        try { return o.has(k) ? o.get(k).getAsBoolean() : def; } catch (Exception e) { return def; }
    }

    private static int safeInt(JsonElement e, int def) {
        // getAsInt also reads numeric strings such as "5". Other text, arrays or objects throw and
        // give def.
        try { return (e == null || e.isJsonNull()) ? def : e.getAsInt(); } catch (Exception ex) { return def; }
    }

    private static List<String> strings(JsonObject o, String k, List<String> def) {
        // A missing or non-array entry returns def. Blank and non-string elements are skipped, and
        // the result is an unmodifiable copy.
        if (!o.has(k) || !o.get(k).isJsonArray()) return def;
        List<String> out = new ArrayList<>();
        for (var e : o.getAsJsonArray(k)) {
            try { String s = e.getAsString().trim(); if (!s.isEmpty()) out.add(s); } catch (Exception ignored) {}
        }
        return List.copyOf(out);
    }
}
