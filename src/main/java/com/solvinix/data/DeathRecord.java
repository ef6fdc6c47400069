package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Trace d'une mort : quand, où, de quoi, et les objets perdus (ordonnés, avec NBT). */
public final class DeathRecord {

    public static final class ItemEntry {
        /** Catégorie logique de l'objet (ex. « Contenu de … »), sert à la structure. */
        private final String group;
        /** Libellé d'affichage. */
        private final String label;
        private final String id;
        private final int count;
        private final String snbt;
        /** Profondeur d'imbrication (0 = objet du joueur, 1 = objet dans un sac du joueur, …). */
        private final int depth;

        /** UUID du stockage si l'objet est un sac, vide sinon. */
        private String storageUuid = "";
        /** SNBT du stockage si l'objet est un sac, vide sinon. */
        private String storage = "";
        /** Groupe des objets contenus dans cet objet, vide sinon. */
        private String contentsGroup = "";
        /** Slot curio si l'objet était équipé, vide sinon. */
        private String curioSlot = "";
        /** Index dans le slot curio. */
        private int curioIndex = -1;
        /** Vrai si l'objet était dans un slot cosmétique. */
        private boolean curioCosmetic = false;
        /** == 0 : pas encore donné (restant). > 0 : date de remboursement. */
        private long refundedAt = 0L;
        /** Si donné : qui a remboursé l'objet. */
        private String refundedBy = "";

        /** Index de l'objet parent dans la liste, -1 si inconnu. */
        private int parent = -1;
        /** > 0 : date de récupération de l'objet. */
        private long recoveredAt = 0L;
        /** Nom du joueur ayant recupere l'objet. */
        private String recoveredBy = "";
        /** Vrai si c'est le proprietaire qui a recupere lui-meme (sinon : depouille d'un autre joueur). */
        private boolean recoveredByOwner = false;
        /** Marqueur « partiel » de l'objet. */
        private boolean partial = false;

        public ItemEntry(String group, String label, String id, int count, String snbt) {
            this(group, label, id, count, snbt, 0);
        }

        public ItemEntry(String group, String label, String id, int count, String snbt, int depth) {
            this.group = group == null ? "" : group;
            this.label = label == null ? "" : label;
            this.id = id == null ? "" : id;
            this.count = count;
            this.snbt = snbt == null ? "" : snbt;
            this.depth = depth;
        }

        public String group() {
            return group;
        }

        public String label() {
            return label;
        }

        public String id() {
            return id;
        }

        public int count() {
            return count;
        }

        public String snbt() {
            return snbt;
        }

        public int depth() {
            return depth;
        }

        /** Vrai si c'est un objet de l'inventaire du joueur. */
        public boolean topLevel() {
            return depth == 0;
        }

        public String storageUuid() {
            return storageUuid;
        }

        public String storage() {
            return storage;
        }

        public boolean isBackpack() {
            return !storage.isEmpty();
        }

        public String contentsGroup() {
            return contentsGroup;
        }

        public ItemEntry withContentsGroup(String g) {
            this.contentsGroup = g == null ? "" : g;
            return this;
        }

        public String curioSlot() {
            return curioSlot;
        }

        public int curioIndex() {
            return curioIndex;
        }

        public boolean curioCosmetic() {
            return curioCosmetic;
        }

        public boolean isCurio() {
            return !curioSlot.isEmpty() && curioIndex >= 0;
        }

        public long refundedAt() {
            return refundedAt;
        }

        public String refundedBy() {
            return refundedBy;
        }

        public boolean refunded() {
            // A timestamp of 0 or less means "not refunded", so markRefunded needs a positive time
            // to take effect.
            return refundedAt > 0L;
        }

        public int parent() {
            return parent;
        }

        public ItemEntry withParent(int p) {
            this.parent = p;
            return this;
        }

        public long recoveredAt() {
            return recoveredAt;
        }

        public String recoveredBy() {
            return recoveredBy;
        }

        /** Vrai si le proprietaire a recupere cet objet. */
        public boolean recovered() {
            // A pickup by someone other than the owner counts as recoveredAt > 0 but not as
            // recovered(). It is reported through pickedByOther() instead.
            return recoveredAt > 0L && recoveredByOwner;
        }

        /** Vrai si l'objet a ete recupere par quelqu'un d'autre. */
        public boolean pickedByOther() {
            return recoveredAt > 0L && !recoveredByOwner;
        }

        public boolean partial() {
            return partial;
        }

        public void markPartial() {
            this.partial = true;
        }

        public void markRecovered(long at, String by, boolean byOwner) {
            // Only an owner recovery is final. A pickup by another player can still be
            // overwritten, including later by the owner.
            if (recovered()) return; // deja recupere par le proprietaire : on ne reecrit pas
            this.recoveredAt = at;
            this.recoveredBy = by == null ? "" : by;
            this.recoveredByOwner = byOwner;
        }

        public ItemEntry withStorage(String uuid, String storage) {
            this.storageUuid = uuid == null ? "" : uuid;
            this.storage = storage == null ? "" : storage;
            return this;
        }

        public ItemEntry withCurio(String slot, int index, boolean cosmetic) {
            this.curioSlot = slot == null ? "" : slot;
            this.curioIndex = index;
            this.curioCosmetic = cosmetic;
            return this;
        }

        public void markRefunded(long at, String by) {
            this.refundedAt = at;
            this.refundedBy = by == null ? "" : by;
        }

        /**
         * Keys are short, and optional fields are written only when they differ from their
         * defaults. fromJson restores those defaults when a key is absent.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("g", group);
            o.addProperty("l", label);
            o.addProperty("id", id);
            o.addProperty("n", count);
            o.addProperty("nbt", snbt);
            if (depth > 0) o.addProperty("d", depth);
            if (!storage.isEmpty()) {
                // The storage UUID is written only alongside a non-empty storage, so a UUID
                // without storage is not persisted.
                o.addProperty("su", storageUuid);
                o.addProperty("st", storage);
            }
            if (!contentsGroup.isEmpty()) o.addProperty("cg", contentsGroup);
            // Curio fields are written only when slot and index are both set. "cc" is present only
            // when true.
            if (isCurio()) {
                o.addProperty("cs", curioSlot);
                o.addProperty("ci", curioIndex);
                if (curioCosmetic) o.addProperty("cc", true);
            }
            if (refundedAt > 0L) {
                o.addProperty("ra", refundedAt);
                o.addProperty("rb", refundedBy);
            }
            // parent is an index into the owning record's items list. Reordering or removing items
            // changes what it points to.
            if (parent >= 0) o.addProperty("p", parent);
            if (recoveredAt > 0L) {
                o.addProperty("pa", recoveredAt);
                o.addProperty("pb", recoveredBy);
                if (recoveredByOwner) o.addProperty("po", true);
            }
            if (partial) o.addProperty("pt", true);
            return o;
        }

        public static ItemEntry fromJson(JsonObject o) {
            // A missing count reads as 1, not 0. A missing depth reads as 0, which makes the item
            // top-level.
            ItemEntry e = new ItemEntry(str(o, "g"), str(o, "l"), str(o, "id"),
                    o.has("n") ? o.get("n").getAsInt() : 1, str(o, "nbt"),
                    o.has("d") ? o.get("d").getAsInt() : 0);
            // Storage is restored only when "st" is present, which matches toJson.
            if (o.has("st")) e.withStorage(str(o, "su"), str(o, "st"));
            if (o.has("cg")) e.withContentsGroup(str(o, "cg"));
            if (o.has("cs")) e.withCurio(str(o, "cs"), o.has("ci") ? o.get("ci").getAsInt() : -1,
                    o.has("cc") && o.get("cc").getAsBoolean());
            if (o.has("ra")) e.markRefunded(o.get("ra").getAsLong(), str(o, "rb"));
            if (o.has("p")) e.parent = o.get("p").getAsInt();
            if (o.has("pa")) {
                // Fields are assigned directly, so a stored recovery by another player is kept
                // exactly as saved.
                e.recoveredAt = o.get("pa").getAsLong();
                e.recoveredBy = str(o, "pb");
                e.recoveredByOwner = o.has("po") && o.get("po").getAsBoolean();
            }
            if (o.has("pt")) e.partial = o.get("pt").getAsBoolean();
            return e;
        }
    }

    private final long at;
    private final String cause;
    private final String dim;
    private final int x, y, z;
    private final int xpLevel;
    private final List<ItemEntry> items;
    /** > 0 : date du remboursement global de la mort. */
    private long refundedAt = 0L;
    private String refundedBy = "";
    /** Mort dont les objets ont été conservés (non remboursable). */
    private boolean kept = false;
    /** Mort où l'inventaire a été gardé (keepInventory) : non remboursable. */
    private boolean keepInventory = false;
    /** Mort dont les objets sont dans une tombe : non remboursable. */
    private boolean grave = false;

    // ---- Arborescence de remboursement (calculée, pas persistée) ----
    /** Enfants paralleles a {@link #items} (index → liste d'index d'enfants), ou null avant {@link #buildTree}. */
    private transient List<List<Integer>> kids;
    /** Parents directs paralleles a {@link #items}, remplis en meme temps que {@link #kids}. */
    private transient List<List<Integer>> parents;

    public DeathRecord(long at, String cause, String dim, int x, int y, int z, int xpLevel, List<ItemEntry> items) {
        this.at = at;
        this.cause = cause == null ? "" : cause;
        this.dim = dim == null ? "" : dim;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xpLevel = xpLevel;
        // The given list is stored as is and not copied. items() returns that same list, so
        // outside changes affect this record and any tree already built.
        this.items = items == null ? new ArrayList<>() : items;
    }

    public long at() {
        return at;
    }

    public String cause() {
        return cause;
    }

    public String dim() {
        return dim;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int xpLevel() {
        return xpLevel;
    }

    public List<ItemEntry> items() {
        return items;
    }

    public long refundedAt() {
        return refundedAt;
    }

    public String refundedBy() {
        return refundedBy;
    }

    public boolean refunded() {
        return refundedAt > 0L;
    }

    public boolean kept() {
        return kept;
    }

    public DeathRecord markKept() {
        this.kept = true;
        return this;
    }

    public boolean keepInventory() {
        return keepInventory;
    }

    public DeathRecord markKeepInventory() {
        this.keepInventory = true;
        return this;
    }

    public boolean grave() {
        return grave;
    }

    public DeathRecord markGrave() {
        this.grave = true;
        return this;
    }

    // ---- Indexation parent/enfant (via le parent PRÉCIS, sinon par groupe) ----

    /** Indexe les enfants :
     * 1) un objet avec {@link ItemEntry#parent()} >= 0 est l'enfant de l'objet designe (precis) ;
     * 2) sinon (parent = -1), il est rattache aux objets du niveau au-dessus dont le groupe de contenu
     *    (ou le groupe d'upgrades associe) est egal a son {@code group}. */
    private void buildTree() {
        // The tree is built once per record and then reused. Later changes to items or to an
        // entry's parent index are not picked up, because kids is never reset.
        if (kids != null) return;
        int n = items.size();
        List<List<Integer>> k = new ArrayList<>(n);
        List<List<Integer>> p = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            k.add(new ArrayList<>(0));
            p.add(new ArrayList<>(0));
        }
        // profondeur des enfants + groupe tenu -> index des objets qui les contiennent
        Map<String, List<Integer>> holders = new HashMap<>();
        for (int j = 0; j < n; j++) {
            ItemEntry h = items.get(j);
            if (!h.contentsGroup().isEmpty()) {
                holders.computeIfAbsent((h.depth() + 1) + "|" + h.contentsGroup(), x -> new ArrayList<>()).add(j);
                // "Upgrades de <t>" a le meme detenteur que "Contenu de <t>"
                String ug = upgradesGroupOf(h.contentsGroup());
                if (!ug.isEmpty()) holders.computeIfAbsent((h.depth() + 1) + "|" + ug, x -> new ArrayList<>()).add(j);
            }
        }
        for (int i = 0; i < n; i++) {
            ItemEntry e = items.get(i);
            if (e.depth() == 0) continue; // objet du joueur : racine
            // An explicit parent is used only if it is in range and is not the item itself. In
            // that case the group fallback is skipped entirely.
            if (e.parent() >= 0 && e.parent() < n && e.parent() != i) {
                k.get(e.parent()).add(i);  // parent précis
                p.get(i).add(e.parent());
                continue;
            }
            // An out-of-range explicit parent leaves the item with no parent at all, rather than
            // falling back to group matching.
            if (e.parent() >= 0) continue; // parent invalide : ignore
            // Every holder sharing the key becomes a parent. An item can therefore have several
            // parents, which is why parents holds a list per index.
            for (int j : holders.getOrDefault(e.depth() + "|" + e.group(), List.of())) {
                if (j == i) continue;
                k.get(j).add(i);   // rattache par groupe
                p.get(i).add(j);
            }
        }
        kids = k;
        parents = p;
    }

    /** Enfants directs de l'objet i (vide si hors bornes ou feuille). */
    public List<Integer> children(int i) {
        buildTree();
        return (i < 0 || i >= kids.size()) ? List.of() : kids.get(i);
    }

    /** Tous les descendants de l'objet i (parcours en largeur). */
    public List<Integer> descendants(int i) {
        buildTree();
        List<Integer> out = new ArrayList<>();
        if (i < 0 || i >= kids.size()) return out;
        ArrayDeque<Integer> todo = new ArrayDeque<>(kids.get(i));
        // The seen set stops the walk on shared descendants and on cycles, which explicit parent
        // indexes can form (a→b, b→a).
        Set<Integer> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            int k = todo.poll();
            if (!seen.add(k)) continue;
            out.add(k);
            todo.addAll(kids.get(k));
        }
        return out;
    }

    /** Tous les ancêtres de l'objet i (parcours en largeur). */
    public List<Integer> ancestors(int i) {
        buildTree();
        List<Integer> out = new ArrayList<>();
        if (i < 0 || i >= parents.size()) return out;
        ArrayDeque<Integer> todo = new ArrayDeque<>(parents.get(i));
        // Same guard as in descendants: several parents per item and possible cycles would
        // otherwise revisit nodes or loop forever.
        Set<Integer> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            int k = todo.poll();
            if (!seen.add(k)) continue;
            out.add(k);
            todo.addAll(parents.get(k));
        }
        return out;
    }

    /** Groupe "Upgrades de <t>" associe à un groupe "Contenu de <t>", "" sinon. */
    private static String upgradesGroupOf(String contentsGroup) {
        // "Contenu de Sac" maps to "Upgrades de Sac". Any group without that prefix yields "", and
        // no extra holder key is registered for it.
        return contentsGroup.startsWith("Contenu de ")
                ? "Upgrades de " + contentsGroup.substring("Contenu de ".length())
                : "";
    }

    public void markRefunded(long at, String by) {
        this.refundedAt = at;
        this.refundedBy = by == null ? "" : by;
    }

    /** Vrai si chaque objet top-level est remboursé ou récupéré par son propriétaire. */
    public boolean allTopLevelRefunded() {
        // Returns true for a death with no items. Nested items are ignored, and owner recovery
        // counts the same as a refund.
        for (ItemEntry e : items) {
            if (e.topLevel() && !e.refunded() && !e.recovered()) return false;
        }
        return true;
    }

    /** Nombre d'objets top-level (compteur). */
    public int topLevelCount() {
        int n = 0;
        for (ItemEntry e : items) if (e.topLevel()) n++;
        return n;
    }

    private static String str(JsonObject o, String key) {
        // A missing key or a JSON null both read as "". A non-primitive value makes getAsString
        // throw.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Résumé compact d'une ligne de mort. */
    public String summary() {
        String tag = statusTag();
        // Example output: "lava · Nether 10 64 -5 · 3 objet(s) · niv. 12 · ✔ rembourse". The count
        // covers all entries, including nested ones.
        return cause + " · " + shortDim(dim) + " " + x + " " + y + " " + z
                + " · " + items.size() + " objet(s) · niv. " + xpLevel
                + (tag.isEmpty() ? "" : " · " + tag);
    }

    /** Étiquette d'état de la mort (vide si aucune). */
    public String statusTag() {
        // Priority order: kept or keepInventory, then grave, then full refund, then partial
        // refund. Only the first matching tag is shown.
        if (kept || keepInventory) return "⛨ conserve (non remboursable)";
        if (grave) return "⚰ tombe (non remboursable)";
        if (refunded()) return "✔ rembourse";
        if (anyRefunded()) return "✔ partiellement rembourse";
        return "";
    }

    /** Vrai si une dimension est connue. */
    public boolean hasPosition() {
        // Only the dimension is checked. Coordinates of 0 still count as a position once dim is
        // set.
        return !dim.isEmpty();
    }

    /** Vrai si au moins un objet a déjà été donné individuellement. */
    public boolean anyRefunded() {
        for (ItemEntry e : items) if (e.refunded()) return true;
        return false;
    }

    /** "minecraft:overworld" -> "Overworld" (sinon id brut). */
    public static String shortDim(String dim) {
        // null gives "?". Any dimension not listed is returned unchanged.
        if (dim == null) return "?";
        return switch (dim) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dim;
        };
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("at", at);
        o.addProperty("cause", cause);
        o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("xp", xpLevel);
        if (refundedAt > 0L) {
            o.addProperty("ra", refundedAt);
            o.addProperty("rb", refundedBy);
        }
        if (kept) o.addProperty("kept", true);
        if (keepInventory) o.addProperty("keepInv", true);
        if (grave) o.addProperty("grave", true);
        JsonArray arr = new JsonArray();
        for (ItemEntry e : items) arr.add(e.toJson());
        o.add("items", arr);
        return o;
    }

    public static DeathRecord fromJson(JsonObject o) {
        List<ItemEntry> items = new ArrayList<>();
        // A missing "items" array gives an empty list. Any element that is not an object throws.
        if (o.has("items")) {
            for (JsonElement el : o.getAsJsonArray("items")) {
                items.add(ItemEntry.fromJson(el.getAsJsonObject()));
            }
        }
        DeathRecord d = new DeathRecord(
                o.has("at") ? o.get("at").getAsLong() : 0L,
                str(o, "cause"),
                str(o, "dim"),
                o.has("x") ? o.get("x").getAsInt() : 0,
                o.has("y") ? o.get("y").getAsInt() : 0,
                o.has("z") ? o.get("z").getAsInt() : 0,
                o.has("xp") ? o.get("xp").getAsInt() : 0,
                items
        );
        // Record-level flags are applied after construction because the constructor does not take
        // them.
        if (o.has("ra")) {
            d.markRefunded(o.get("ra").getAsLong(), str(o, "rb"));
        }
        if (o.has("kept") && o.get("kept").getAsBoolean()) {
            d.markKept();
        }
        if (o.has("keepInv") && o.get("keepInv").getAsBoolean()) {
            d.markKeepInventory();
        }
        if (o.has("grave") && o.get("grave").getAsBoolean()) {
            d.markGrave();
        }
        return d;
    }
}
