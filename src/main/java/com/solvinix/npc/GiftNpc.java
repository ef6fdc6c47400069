package com.solvinix.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.solvinix.Ranks;
import com.solvinix.network.npc.NpcFacing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/**
 * Un donneur de cadeaux place dans le monde : nom, position, apparence, contenu,
 * rythme et conditions, reclamations des joueurs, objets mis de cote et journal.
 */
public final class GiftNpc {

    /** Nombre max d'objets d'un donneur. */
    public static final int MAX_ITEMS = 18;
    public static final int NAME_MAX = 32;
    /** Longueur max du message. */
    public static final int MSG_MAX = 120;
    /** Longueur max de la valeur de condition. */
    public static final int PERM_MAX = 64;
    /** Entrees gardees dans le journal de chaque donneur. */
    public static final int JOURNAL_MAX = 200;
    /** Objets gardes MIS DE COTE par joueur. */
    public static final int ASIDE_MAX = 36;

    /** Ids des apparences possibles. */
    public static final String[] LOOKS =
            {"marchand", "intendant", "garde", "aubergiste"};
    /**
     * Display names, matched to LOOKS by index. Both arrays must stay the same length and order.
     */
    public static final String[] LOOK_NAMES =
            {"Marchand", "Intendant", "Garde", "Aubergiste"};

    /** Apparence par defaut : aubergiste. */
    public static final int DEFAULT_LOOK = 3;

    /** {@code look} s'il est un index valide de {@link #LOOKS}, sinon {@link #DEFAULT_LOOK}. */
    public static int lookOrDefault(int look) {
        return look >= 0 && look < LOOKS.length ? look : DEFAULT_LOOK;
    }

    /**
     * Index d'une apparence par son id (insensible a la casse),
     * {@link #DEFAULT_LOOK} si elle est inconnue.
     */
    public static int lookById(String id) {
        // A null id matches nothing and gives DEFAULT_LOOK.
        for (int i = 0; i < LOOKS.length; i++) {
            if (LOOKS[i].equalsIgnoreCase(id)) return i;
        }
        return DEFAULT_LOOK;
    }

    /**
     * Units are saved as these numbers, so the values must not change.
     */
    public static final byte UNIT_MIN = 0;
    public static final byte UNIT_HOUR = 1;
    public static final byte UNIT_DAY = 2;
    /** Une seule fois : le cadeau ne se recharge pas. */
    public static final byte UNIT_ONCE = 3;

    /** Aucune condition : tout le monde peut reclamer. */
    public static final byte COND_NONE = 0;
    /** Condition sur le grade du joueur. */
    public static final byte COND_GRADE = 1;
    /** Condition sur une permission du joueur. */
    public static final byte COND_PERM = 2;

    public static final int AMOUNT_MAX = 9999;

    /** Une entree du journal. */
    public record Entry(long at, UUID who, String name, String what) { }

    // --- definition ---
    public final String id;
    String name;
    String dim;
    double x, y, z;
    float yaw;
    int look = DEFAULT_LOOK;

    /** Orientation du corps. */
    int face;
    /** Nombre ENTIER d'unites. */
    int amount = 24;                        // "tous les" N unite (defaut : 24 h)
    byte unit = UNIT_HOUR;
    /** Vrai = partage par tout le serveur ; faux = chaque joueur a le sien. */
    boolean global;
    byte cond = COND_NONE;
    String condValue = "";
    String message = "Voici ton cadeau, {joueur} !";
    boolean keepAside = true;
    boolean active = true;                  // enabled
    String creator = "";

    long created;
    int total;

    // --- contenu ---
    /** Objets donnes. */
    final List<ItemStack> items = new ArrayList<>();

    /** Objets illisibles au chargement, re-ecrits tels quels a la sauvegarde. */
    final List<JsonElement> broken = new ArrayList<>();

    public int brokenCount() {
        return broken.size();
    }

    // --- etat ---
    /** joueur -> date de sa derniere reclamation. */
    final Map<UUID, Long> claims = new LinkedHashMap<>();
    /** Derniere reclamation GLOBALE et le joueur qui l'a faite. */
    long globalAt;
    UUID globalBy;
    /** joueur -> objets mis de cote. */
    final Map<UUID, List<ItemStack>> aside = new LinkedHashMap<>();
    /**
     * Oldest entries first, at most JOURNAL_MAX of them.
     */
    final ArrayDeque<Entry> journal = new ArrayDeque<>();

    GiftNpc(String id) {
        this.id = id;
    }

    public String name() { return name; }
    public String dim() { return dim; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public int look() { return look; }
    public int face() { return face; }
    public boolean active() { return active; }
    public boolean global() { return global; }
    public boolean keepAside() { return keepAside; }
    public int total() { return total; }
    /**
     * These are copies, so callers cannot change the gift's state through them.
     */
    public List<ItemStack> items() { return List.copyOf(items); }
    public List<Entry> journal() { return List.copyOf(journal); }

    /** Derniere reclamation de {@code who}, null s'il n'en a pas. */
    public Long claimOf(UUID who) { return claims.get(who); }

    /** Derniere reclamation GLOBALE, 0 si aucune. */
    public long globalAt() { return globalAt; }

    public List<ItemStack> asideOf(UUID who) {
        List<ItemStack> list = aside.get(who);
        // A player with nothing set aside gets an empty list, never null.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Oublie la reclamation PERSONNELLE de {@code who} et, s'il en est
     * l'auteur, la reclamation GLOBALE. Ne touche PAS au journal.
     */
    public void forgetClaim(UUID who) {
        claims.remove(who);
        // Nothing is reset when there is no global claimer, since equals(null) is false. who must
        // not be null.
        if (who.equals(globalBy)) {
            globalAt = 0L;
            globalBy = null;
        }
    }

    // ----- rythme ------------------------------------------------------------

    /** Delai minimal entre deux reclamations, en ms. */
    public long delayMs() {
        // amount is clamped to 1..9999 again here, so even a bad field gives a finite delay. The
        // largest is 9999 days, 863,913,600,000 ms, far inside a long. Example: 24 hours is 24 *
        // 3,600,000 = 86,400,000 ms.
        long n = Math.max(1, Math.min(AMOUNT_MAX, amount));
        return switch (unit) {
            case UNIT_MIN -> n * 60_000L;
            case UNIT_DAY -> n * 86_400_000L;
            // Une seule fois : le delai n'expire jamais.
            case UNIT_ONCE -> Long.MAX_VALUE;
            // This covers UNIT_HOUR and any unit byte outside 0..3.
            default -> n * 3_600_000L;
        };
    }

    /** Phrase du rythme pour affichage (ex : « toutes les 24 h »). */
    public String rhythm() {
        String when = switch (unit) {
            case UNIT_MIN -> "toutes les " + amount + " min";
            case UNIT_DAY -> amount == 1 ? "tous les jours" : "tous les " + amount + " j";
            case UNIT_ONCE -> "une seule fois";
            // Unlike delayMs, amount is shown here without clamping.
            default -> amount == 24 ? "toutes les 24 h" : "toutes les " + amount + " h";
        };
        return when + (global ? " \u00b7 pour tout le serveur" : " \u00b7 par joueur");
    }

    /** Resume lisible d'une liste d'objets. */
    static String summary(List<ItemStack> stacks) {
        StringBuilder sb = new StringBuilder();
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            // The check runs before the next item is appended, so the text can pass 160 characters
            // by one item. The "..." is added only when another non-empty stack follows.
            if (sb.length() > 160) {                 // resume borne en longueur
                sb.append("...");
                break;
            }
            sb.append(s.getCount()).append(" ").append(s.getHoverName().getString());
        }
        return sb.length() == 0 ? "rien" : sb.toString();
    }

    /** Journalise une entree (bornee a {@link #JOURNAL_MAX}). */
    void log(long at, UUID who, String whoName, String what) {
        // A null name is stored as "" so save always writes a string. Once past JOURNAL_MAX, the
        // oldest entries are dropped first.
        journal.addLast(new Entry(at, who, whoName == null ? "" : whoName, what));
        while (journal.size() > JOURNAL_MAX) journal.removeFirst();
    }

    // ----- sauvegarde --------------------------------------------------------

    JsonObject save(HolderLookup.Provider regs) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("yaw", yaw);
        // The look is saved by id, not index, so reordering LOOKS keeps saved looks. Unknown ids
        // fall back to DEFAULT_LOOK.
        o.addProperty("look", LOOKS[lookOrDefault(look)]);
        o.addProperty("face", face);
        o.addProperty("amount", amount);
        o.addProperty("unit", unit);
        o.addProperty("global", global);
        o.addProperty("cond", cond);
        o.addProperty("condValue", condValue);
        o.addProperty("message", message);
        o.addProperty("keepAside", keepAside);
        o.addProperty("active", active);
        o.addProperty("creator", creator);
        o.addProperty("created", created);
        o.addProperty("total", total);
        o.addProperty("globalAt", globalAt);
        // Omitted when there is no global claimer. load reads the missing key as "" and so as
        // null.
        if (globalBy != null) o.addProperty("globalBy", globalBy.toString());
        // Unreadable items are passed back in so they survive a load/save cycle, written after the
        // readable ones.
        o.add("items", stacks(items, regs, broken));
        JsonObject c = new JsonObject();
        for (var e : claims.entrySet()) c.addProperty(e.getKey().toString(), e.getValue());
        o.add("claims", c);
        JsonObject a = new JsonObject();
        // null means unreadable items set aside are not kept. They are only logged at load and
        // vanish on the next save.
        for (var e : aside.entrySet()) a.add(e.getKey().toString(), stacks(e.getValue(), regs, null));
        o.add("aside", a);
        JsonArray j = new JsonArray();
        for (Entry e : journal) {
            JsonObject l = new JsonObject();
            l.addProperty("at", e.at());
            if (e.who() != null) l.addProperty("who", e.who().toString());
            l.addProperty("name", e.name());
            l.addProperty("what", e.what());
            j.add(l);
        }
        o.add("journal", j);
        return o;
    }

    private static JsonArray stacks(List<ItemStack> list, HolderLookup.Provider regs,
                                    List<JsonElement> raw) {
        JsonArray arr = new JsonArray();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, regs);
        for (ItemStack s : list) {
            if (s.isEmpty()) continue;
            // resultOrPartial still writes a partial encoding when there is one, logging the
            // error.
            ItemStack.CODEC.encodeStart(ops, s)
                    .resultOrPartial(err -> Ranks.LOGGER.warn("[pnj] objet non ecrit : {}", err))
                    .ifPresent(arr::add);
        }
        // Les objets non relus, re-emis TELS QUELS.
        if (raw != null) for (JsonElement e : raw) arr.add(e);
        return arr;
    }

    /** Lit un donneur. {@code null} sans id ou sans position. */
    static GiftNpc load(JsonObject o, HolderLookup.Provider regs) {
        String id = str(o, "id", "");
        // An id and all three coordinates are required. Every other field has a default.
        if (id.isEmpty() || !o.has("x") || !o.has("y") || !o.has("z")) return null;
        GiftNpc n = new GiftNpc(id);
        n.name = clip(str(o, "name", "PNJ"), NAME_MAX);
        n.dim = str(o, "dim", "minecraft:overworld");
        n.x = o.get("x").getAsDouble();
        n.y = o.get("y").getAsDouble();
        n.z = o.get("z").getAsDouble();
        n.yaw = yaw(o);
        n.look = lookById(str(o, "look", LOOKS[DEFAULT_LOOK]));
        n.face = num(o, "face", 0);
        // This uses the same 1..9999 range as delayMs.
        n.amount = Math.max(1, Math.min(AMOUNT_MAX, num(o, "amount", 24)));
        int u = num(o, "unit", UNIT_HOUR);
        // An out-of-range unit falls back to hours, and an out-of-range condition falls back to
        // none.
        n.unit = (byte) (u >= UNIT_MIN && u <= UNIT_ONCE ? u : UNIT_HOUR);
        n.global = o.has("global") && o.get("global").getAsBoolean();
        int c = num(o, "cond", COND_NONE);
        n.cond = (byte) (c >= COND_NONE && c <= COND_PERM ? c : COND_NONE);
        n.condValue = clip(str(o, "condValue", ""), PERM_MAX);
        n.message = clip(str(o, "message", n.message), MSG_MAX);
        // A missing keepAside or active flag means true, while a missing global flag means false.
        n.keepAside = !o.has("keepAside") || o.get("keepAside").getAsBoolean();
        n.active = !o.has("active") || o.get("active").getAsBoolean();
        n.creator = str(o, "creator", "");
        n.created = o.has("created") ? o.get("created").getAsLong() : 0L;
        n.total = num(o, "total", 0);
        n.globalAt = o.has("globalAt") ? o.get("globalAt").getAsLong() : 0L;
        n.globalBy = uuid(str(o, "globalBy", ""));
        readStacks(o.get("items"), regs, n.items, n.broken, MAX_ITEMS);

        if (o.has("claims") && o.get("claims").isJsonObject()) {
            for (var e : o.getAsJsonObject("claims").entrySet()) {
                UUID u2 = uuid(e.getKey());
                // A claim whose value is not a number is skipped without failing the load.
                if (u2 != null) try {
                    n.claims.put(u2, e.getValue().getAsLong());
                } catch (RuntimeException ignored) { }
            }
        }
        if (o.has("aside") && o.get("aside").isJsonObject()) {
            for (var e : o.getAsJsonObject("aside").entrySet()) {
                UUID u2 = uuid(e.getKey());
                if (u2 == null) continue;
                List<ItemStack> l = new ArrayList<>();
                List<JsonElement> lost = new ArrayList<>();
                readStacks(e.getValue(), regs, l, lost, ASIDE_MAX);
                if (!lost.isEmpty()) {
                    Ranks.LOGGER.warn("[pnj] {} : {} objet(s) mis de cote illisible(s) pour {}",
                            n.id, lost.size(), u2);
                }
                // Players whose items are all unreadable get no entry, so aside never holds empty
                // lists.
                if (!l.isEmpty()) n.aside.put(u2, l);
            }
        }
        if (o.has("journal") && o.get("journal").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("journal")) {
                if (!e.isJsonObject()) continue;
                JsonObject l = e.getAsJsonObject();
                try {
                    // Entries are replayed through log, so an oversized journal keeps only its
                    // last JOURNAL_MAX entries. An entry without "at" throws and is skipped.
                    n.log(l.get("at").getAsLong(), uuid(str(l, "who", "")),
                            str(l, "name", ""), str(l, "what", ""));
                } catch (RuntimeException ignored) { }
            }
        }
        return n;
    }

    private static void readStacks(JsonElement el, HolderLookup.Provider regs,
                                   List<ItemStack> out, List<JsonElement> lost, int max) {
        if (el == null || !el.isJsonArray()) return;
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, regs);
        for (JsonElement e : el.getAsJsonArray()) {
            // A parse failure and a stack that decodes as empty both land here, so an empty item
            // is treated as unreadable.
            ItemStack s = ItemStack.CODEC.parse(ops, e).result().orElse(ItemStack.EMPTY);
            if (s.isEmpty()) {
                // Illisible : remis a l'appelant dans lost, la lecture continue.
                lost.add(e);
                continue;
            }
            // Readable items past max are dropped without a trace. Unreadable ones are still added
            // to lost, so they are not capped by max.
            if (out.size() < max) out.add(s);
        }
    }

    static String clip(String s, int max) {
        if (s == null) return "";
        // Line breaks become spaces before trimming. The length limit applies after trimming.
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String str(JsonObject o, String k, String def) {
        try {
            // A JSON null counts as absent. An array or object makes getAsString throw, and the
            // default is returned.
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
        } catch (RuntimeException e) { return def; }
    }

    private static float yaw(JsonObject o) {
        // Normalise au chargement.
        try { return o.has("yaw") ? NpcFacing.norm(o.get("yaw").getAsFloat()) : 0f; }
        catch (RuntimeException e) { return 0f; }
    }

    private static int num(JsonObject o, String k, int def) {
        // A value that can't be read as an int gives the default.
        try { return o.has(k) ? o.get(k).getAsInt() : def; }
        catch (RuntimeException e) { return def; }
    }

    static UUID uuid(String s) {
        try { return s == null || s.isEmpty() ? null : UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Position entiere. */
    public String pos() {
        // floor rather than a cast, so -0.5 gives -1, not 0. Locale.ROOT keeps ASCII digits.
        return String.format(Locale.ROOT, "%d %d %d",
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
