package com.solvinix.moderation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.StaffRank;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistance des roles staff edites en jeu (onglet Roles) : overrides d'apparence de
 * {@link StaffRank} et permissions ajoutees/retirees par rapport a la config. Fichier
 * {@code ranks/staff_roles.json} du monde ; {@code config.json} reste la base.
 * Pas de fichier = roles d'origine.
 *
 * Format : {@code { _doc, schema, lastBy, lastAt, roles: { <id> : { name?, color?, icon?, grant, deny } } }}.
 * grant = permissions ajoutees ; deny = permissions de la config retirees.
 * Le role honorifique n'a jamais de permission.
 */
public final class StaffRoles {

    private StaffRoles() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Version du schema du fichier. v2 = le champ "_doc". */
    public static final int SCHEMA = 2;

    private static final class Role {
        String name;
        int color = -1;  // -1 = defaut
        int icon = -1;   // -1 = defaut
        final Set<String> grant = new LinkedHashSet<>();
        final Set<String> deny = new LinkedHashSet<>();
    }

    private static final Map<StaffRank, Role> ROLES = new EnumMap<>(StaffRank.class);
    /**
     * Null before init and after shutdown. save then fails and update rolls back.
     */
    private static Path file;
    /** Compteur de modifications en jeu. */
    private static int version = 1;
    private static String lastBy = "";
    private static long lastAt = 0L;

    public static int version() { return version; }
    public static String lastBy() { return lastBy; }
    public static long lastAt() { return lastAt; }

    /** Charge (ou recharge) le fichier de ce monde et pousse les overrides d'apparence. */
    public static void init(Path worldDir) {
        // Reset before reading, so a missing or bad file does not carry over the previous world's
        // roles.
        ROLES.clear();
        StaffRank.clearOverrides();
        file = worldDir.resolve("ranks").resolve("staff_roles.json");
        version = 1;
        lastBy = "";
        lastAt = 0L;
        // Without a file, there are no overrides and no migration. The file only appears at the
        // first successful save.
        if (!Files.exists(file)) return;
        int schema = SCHEMA;
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A file with no schema field counts as version 1 and is rewritten by migrate.
            schema = obj.has("schema") ? obj.get("schema").getAsInt() : 1;
            JsonObject roles = obj.has("roles") ? obj.getAsJsonObject("roles") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : roles.entrySet()) {
                StaffRank r = StaffRank.fromId(e.getKey());
                // NONE entries and non-object values are skipped.
                if (r == StaffRank.NONE || !e.getValue().isJsonObject()) continue;
                // A wrongly typed field throws here and lands in the catch, which discards every
                // role in the file, not just this one.
                ROLES.put(r, readRole(e.getValue().getAsJsonObject()));
            }
            if (obj.has("lastBy")) lastBy = obj.get("lastBy").getAsString();
            if (obj.has("lastAt")) lastAt = obj.get("lastAt").getAsLong();
        } catch (Exception e) {
            // roles d'origine
            Ranks.LOGGER.error("Failed to load staff_roles.json, built-in roles used", e);
            // Partially read roles are dropped. No overrides are applied and no migration is run,
            // so the file stays as it is.
            ROLES.clear();
            return;
        }
        applyOverrides();
        // Runs after the overrides are applied and rewrites the file from the roles just loaded,
        // keeping lastBy and lastAt. version is not incremented.
        if (schema < SCHEMA) migrate(schema);
    }

    /** Montee de schema : backup de l'ancien fichier dans ranks/backups puis reecriture au
     *  schema courant. Jamais fatal : en cas d'echec le fichier reste tel quel. */
    private static void migrate(int from) {
        try {
            AtomicFiles.backup(file, file.getParent().resolve("backups"), 10);
            AtomicFiles.write(file, GSON.toJson(toJson(lastBy, lastAt)));
            Ranks.LOGGER.info("staff_roles.json migrated from schema {} to {} (backup in ranks/backups)", from, SCHEMA);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to migrate staff_roles.json (file kept as it was)", e);
        }
    }

    private static Role readRole(JsonObject o) {
        Role role = new Role();
        if (o.has("name")) role.name = o.get("name").getAsString();
        if (o.has("color")) role.color = parseColor(o.get("color").getAsString());
        if (o.has("icon")) role.icon = StaffRank.fromId(o.get("icon").getAsString()).ordinal();
        if (o.has("grant")) for (JsonElement el : o.getAsJsonArray("grant")) role.grant.add(el.getAsString());
        if (o.has("deny")) for (JsonElement el : o.getAsJsonArray("deny")) role.deny.add(el.getAsString());
        return role;
    }

    /** "#RRGGBB" / "0xRRGGBB" / "RRGGBB" → int ; -1 si illisible. */
    private static int parseColor(String s) {
        try {
            String t = s.trim();
            if (t.startsWith("#")) t = t.substring(1);
            else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
            // Keeps the low 24 bits. "#FFAA00" gives 0xFFAA00. "FFFFFFFF" overflows int and gives
            // -1, while "-1" parses and becomes 0xFFFFFF.
            return Integer.parseInt(t, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Detache le fichier du monde et retire les overrides, pour qu'ils ne restent pas
     *  appliques apres avoir quitte ce monde. */
    public static void shutdown() {
        file = null;
        ROLES.clear();
        StaffRank.clearOverrides();
    }

    private static void applyOverrides() {
        StaffRank.clearOverrides();
        for (Map.Entry<StaffRank, Role> e : ROLES.entrySet()) {
            StaffRank.setOverride(e.getKey(), e.getValue().name, e.getValue().color, e.getValue().icon);
        }
    }

    /** Un joueur tenant {@code role} obtient-il {@code node} ? Defaut = liste de config
     *  (passee en param), edits en jeu par-dessus. */
    public static boolean roleGrants(StaffRank role, List<String> configList, String node) {
        if (role == null || !role.isStaff()) return false;
        Role r = ROLES.get(role);
        if (r != null) {
            // Deny is checked first, so a node listed in both deny and grant is refused.
            if (r.deny.contains(node)) return false;
            if (r.grant.contains(node)) return true;
        }
        // With no config list, only in-game grants count.
        return configList != null && configList.contains(node);
    }

    private static List<String> configList(StaffRank role) {
        RanksConfig c = Ranks.getConfig();
        return c == null ? null : c.getStaffPermissions().get(role.getId());
    }

    /** Droit propre au role (sans heritage). */
    public static boolean own(StaffRank role, String node) {
        return roleGrants(role, configList(role), node);
    }

    /** Droit herite : n'importe quel role dont {@code role} herite le tient. */
    public static boolean holds(StaffRank role, String node) {
        if (role == null || !role.isStaff()) return false;
        for (StaffRank r : StaffRank.values()) {
            if (role.inherits(r) && own(r, node)) return true;
        }
        return false;
    }

    /** Masque des droits propres d'un role (un bit par {@link StaffRules#NODES}). */
    public static long ownMask(StaffRank role) {
        long m = 0L;
        for (int i = 0; i < StaffRules.NODES.length; i++) {
            // Bit i corresponds to StaffRules.NODES[i].
            if (own(role, StaffRules.NODES[i])) m |= 1L << i;
        }
        return m;
    }

    /** Applique les edits d'un role (apparence + droits) : sauvegarde fichier puis overrides.
     *  Le role honorifique ignore ownMask. false si l'ecriture echoue. */
    public static boolean update(StaffRank role, String name, int color, int icon, long ownMask, String by) {
        Role old = ROLES.get(role);
        Role r = new Role();
        // Values equal to the default are stored as unset and left out of the file. Icon 0 is also
        // treated as unset.
        r.name = (name == null || name.isBlank() || name.equals(role.getDefaultDisplayName())) ? null : name;
        r.color = (color < 0 || color == role.getDefaultColor()) ? -1 : (color & 0xFFFFFF);
        r.icon = (icon <= 0 || icon == role.ordinal()) ? -1 : icon;
        if (role.isHonorary()) ownMask = 0L; // role honorifique : jamais de permission
        // Les droits hors de la matrice NODES sont conserves tels quels : l'editeur ne les
        // montre pas, il ne doit pas les effacer.
        if (old != null && role.isStaff()) {
            // Nodes with nodeIndex < 0 are not in the NODES matrix.
            for (String n : old.grant) if (StaffRules.nodeIndex(n) < 0) r.grant.add(n);
            for (String n : old.deny) if (StaffRules.nodeIndex(n) < 0) r.deny.add(n);
        }
        List<String> cfg = configList(role);
        for (int i = 0; i < StaffRules.NODES.length; i++) {
            String n = StaffRules.NODES[i];
            boolean want = (ownMask & (1L << i)) != 0L;
            boolean inConfig = cfg != null && cfg.contains(n);
            // Only differences from config are stored. For example, a node that is wanted and
            // already in config writes nothing, and one unwanted but in config goes to deny.
            if (want && !inConfig) r.grant.add(n);
            if (!want && inConfig) r.deny.add(n);
        }
        // Put before save because toJson serializes ROLES. On failure, the previous entry, or its
        // absence, is restored.
        ROLES.put(role, r);
        if (!save(by)) {
            if (old != null) ROLES.put(role, old); else ROLES.remove(role);
            return false;
        }
        // Appearance overrides are applied only after the write succeeds.
        applyOverrides();
        return true;
    }

    private static boolean save(String by) {
        if (file == null) return false;
        long now = System.currentTimeMillis();
        JsonObject obj = toJson(by, now);
        try {
            AtomicFiles.write(file, GSON.toJson(obj));
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to save staff_roles.json", e);
            return false;
        }
        // version, lastBy and lastAt change only after a successful write.
        version++;
        lastBy = by == null ? "" : by;
        lastAt = now;
        return true;
    }

    /** Format disque. */
    private static JsonObject toJson(String by, long at) {
        JsonObject obj = new JsonObject();
        obj.addProperty("_doc", "Roles edites en jeu (onglet Roles) : nom, couleur, icone, et permissions ajoutees (grant) ou retirees (deny) par rapport a config.json staffPermissions. Builder = role honorifique : jamais de permission. Supprimer ce fichier = roles d'origine.");
        obj.addProperty("schema", SCHEMA);
        obj.addProperty("lastBy", by == null ? "" : by);
        obj.addProperty("lastAt", at);
        JsonObject roles = new JsonObject();
        // Only ranks in StaffRules.ROLES are written. Roles loaded for any other rank drop out of
        // the file at the next save.
        for (StaffRank rank : StaffRules.ROLES) {
            Role r = ROLES.get(rank);
            if (r == null) continue;
            JsonObject o = new JsonObject();
            if (r.name != null) o.addProperty("name", r.name);
            if (r.color >= 0) o.addProperty("color", String.format("0x%06X", r.color));
            if (r.icon > 0) o.addProperty("icon", StaffRank.fromOrdinal(r.icon).getId());
            o.add("grant", toArray(r.grant));
            o.add("deny", toArray(r.deny));
            roles.add(rank.getId(), o);
        }
        obj.add("roles", roles);
        return obj;
    }

    private static JsonArray toArray(Set<String> s) {
        JsonArray a = new JsonArray();
        for (String n : new ArrayList<>(s)) a.add(n);
        return a;
    }

}
