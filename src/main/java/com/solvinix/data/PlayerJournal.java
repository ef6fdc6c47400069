package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * Carnet d'un joueur : son activité passée (chat, messages privés, commandes),
 * ses morts et les annotations du staff.
 *
 * <p>Scopé par {@code UUID} : le nom affiché est indicatif. Les journaux
 * d'activité sont bornés (anneaux).</p>
 */
public class PlayerJournal {

    /** Catégories de saisie du carnet. */
    public enum Kind {
        /**
         * The ids of CHAT, PRIVATE and COMMAND match the array keys written by toJson.
         */
        CHAT("chat", "Chat"),
        PRIVATE("pm", "Messages prives"),
        COMMAND("cmd", "Commandes"),
        NOTE("note", "Notes staff");

        public final String id;
        public final String label;
        Kind(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /** Décodage d'un ordinal (repli sur CHAT si inconnu). */
        public static Kind fromOrdinal(int ordinal) {
            Kind[] v = values();
            // Decoding depends on declaration order, so reordering or inserting constants changes
            // what a stored ordinal means.
            return ordinal >= 0 && ordinal < v.length ? v[ordinal] : CHAT;
        }

        /** Décodage par {@code id} (insensible à la casse), {@code null} si inconnu. */
        public static Kind fromId(String id) {
            // A null id matches nothing and yields null.
            for (Kind k : values()) if (k.id.equalsIgnoreCase(id)) return k;
            return null;
        }
    }

    /**
     * Une entrée du carnet, horodatée et de texte libre.
     *
     * <p>{@code other} est l'interlocuteur et {@code outgoing} vrai si c'est le joueur
     * qui a envoyé le message. Les champs vides/faux ne sont pas écrits en JSON et se
     * relisent à leur défaut.</p>
     */
    public record Entry(long at, String text, String other, boolean outgoing) {
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("at", at);
            o.addProperty("text", text);
            // An empty or null other is not written and reads back as "", so a null other never
            // survives a round trip.
            if (other != null && !other.isEmpty()) o.addProperty("other", other);
            if (outgoing) o.addProperty("out", true);
            return o;
        }

        public static Entry fromJson(JsonObject o) {
            // Missing fields read back as at 0, empty text, empty other and outgoing false.
            return new Entry(o.has("at") ? o.get("at").getAsLong() : 0L,
                    o.has("text") ? o.get("text").getAsString() : "",
                    o.has("other") ? o.get("other").getAsString() : "",
                    o.has("out") && o.get("out").getAsBoolean());
        }
    }

    private final UUID uuid;
    private String name;

    private final Deque<Entry> chat = new ArrayDeque<>();
    private final Deque<Entry> privateMessages = new ArrayDeque<>();
    private final Deque<Entry> commands = new ArrayDeque<>();
    private final List<Entry> notes = new ArrayList<>();
    /** Historique des morts (coordonnees), anneau borne. */
    private final Deque<DeathRecord> deaths = new ArrayDeque<>();

    /**
     * Metadonnee parallele des notes : qui a ecrit chaque note.
     * {@code at(note) -> uuid}. Pas d'anneau : les notes ne sont
     * jamais effacees automatiquement (seul un retrait explicite suit).
     */
    private final java.util.Map<Long, UUID> noteAuthors = new java.util.HashMap<>();

    /** Notes supprimees par le staff : {@code at(note) -> "par|epoch"}. Soft-delete :
     *  la note reste (recuperable) mais n'est plus affichee par defaut. */
    private final java.util.Map<Long, String> noteDeleted = new java.util.HashMap<>();

    /** Notices ponctuelles en attente de remise au joueur. */
    private final List<String> pendingNotices = new ArrayList<>();
    /** Plafond des notices en attente, anti-spam. */
    public static final int MAX_NOTICES = 20;

    /**
     * Every mutator sets this. Only markClean and the end of fromJson clear it.
     */
    private boolean dirty = false;

    public PlayerJournal(UUID uuid, String name) {
        this.uuid = uuid;
        // A null name becomes "", so toJson always writes a string.
        this.name = name == null ? "" : name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** Actualise le nom indicatif (ignore un nom vide ou inchange). */
    public void setName(String name) {
        // Only a real change marks the journal dirty; null and empty names are ignored.
        if (name != null && !name.isEmpty() && !name.equals(this.name)) {
            this.name = name;
            this.dirty = true;
        }
    }

    // ---- persistance ----

    public boolean isDirty() {
        return dirty;
    }

    /** Signale une modification non capturée par {@link #add} (ex. suppression d'entrée). */
    public void touch() {
        this.dirty = true;
    }

    public void markClean() {
        this.dirty = false;
    }

    // ---- écriture ----

    private Deque<Entry> ring(Kind kind) {
        return switch (kind) {
            case CHAT -> chat;
            case PRIVATE -> privateMessages;
            case COMMAND -> commands;
            // Callers must handle NOTE before reaching this, as add, size and page do.
            case NOTE -> throw new IllegalArgumentException("notes are not a ring");
        };
    }

    /**
     * Ajoute une entrée. Les notes sont conservées entières ; les journaux
     * d'activité sont bornés à {@code max} (les plus anciennes chassent).
     */
    public void add(Kind kind, Entry entry, int max) {
        if (kind == Kind.NOTE) {
            // Notes added here get no author entry, and noteAuthor returns null for them. addNote
            // is the path that records one.
            notes.add(entry);
            this.dirty = true;
            return;
        }
        Deque<Entry> ring = ring(kind);
        ring.addLast(entry);
        while (max > 0 && ring.size() > max) ring.pollFirst();
        this.dirty = true;
    }

    // ---- notes (responsabilisees) ----

    /** Supprime la note horodatee {@code at}. Retourne vrai si elle existait.
     *  Retrait definitif : efface aussi ses metadonnees (auteur, suppression). */
    public boolean removeNote(long at) {
        java.util.Iterator<Entry> it = notes.iterator();
        while (it.hasNext()) {
            // Notes are matched by timestamp alone. If two notes share one at, only the first in
            // list order is removed, but the author and deletion entries keyed by that at are
            // dropped for both.
            if (it.next().at() == at) {
                it.remove();
                noteAuthors.remove(at);
                noteDeleted.remove(at);
                this.dirty = true;
                return true;
            }
        }
        return false;
    }

    /** Ajoute une note en memorisant son auteur (responsabilisation). */
    public void addNote(Entry entry, UUID author) {
        notes.add(entry);
        // A null author records nothing, so the note reads as untracked.
        if (author != null) noteAuthors.put(entry.at(), author);
        this.dirty = true;
    }

    /** La note a l'horodatage {@code at}, ou {@code null}. */
    public Entry note(long at) {
        for (Entry e : notes) if (e.at() == at) return e;
        return null;
    }

    /** L'auteur (uuid) d'une note, ou {@code null} (notes non tracees). */
    public UUID noteAuthor(long at) {
        return noteAuthors.get(at);
    }

    /** Vrai si la note est soft-delete. */
    public boolean isNoteDeleted(long at) {
        return noteDeleted.containsKey(at);
    }

    /** Soft-delete : masque la note sans la supprimer (recuperable).
     *  {@code by} est le nom de l'auteur de la suppression. Idempotent. */
    public boolean softDeleteNote(long at, String by) {
        // Returns false for an unknown note or one already hidden. An existing deletion keeps its
        // first author and time.
        if (note(at) == null || noteDeleted.containsKey(at)) return false;
        // Stored as "by|epochMillis"; a null by becomes an empty name.
        noteDeleted.put(at, (by == null ? "" : by) + "|" + System.currentTimeMillis());
        this.dirty = true;
        return true;
    }

    /**
     * Page des notes (les plus recentes d'abord), filtree par {@code query} sur le texte
     * et l'interlocuteur. Par defaut les notes supprimees sont masquees ; {@code includeDeleted}
     * les affiche aussi, marquees "[supprimee par X le jj/MM HH:mm]".
     */
    public List<Entry> notePage(String query, int page, int pageSize, int[] totalOut, boolean includeDeleted) {
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        List<Entry> filtered = new ArrayList<>();
        for (Entry e : notes) {
            String del = noteDeleted.get(e.at());
            // Hidden notes are skipped before the query is applied, so they are not in the total
            // either.
            if (del != null && !includeDeleted) continue; // soft-deleted, masquee par defaut
            if (q.isEmpty() || e.text().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || (e.other() != null && e.other().toLowerCase(java.util.Locale.ROOT).contains(q))) {
                if (del != null) {
                    // noteDeleted = "par|epoch"
                    int bar = del.lastIndexOf('|');
                    String by = bar >= 0 ? del.substring(0, bar) : del;
                    long when = 0L;
                    // A missing or unparsable epoch leaves when at 0, and the date part is then
                    // left out of the marker.
                    try { when = bar >= 0 ? Long.parseLong(del.substring(bar + 1)) : 0L; } catch (NumberFormatException ignored) { }
                    // The time is formatted in the server's default zone, so the shown time
                    // follows the host setting.
                    String date = when <= 0 ? "" : " le " + java.time.Instant.ofEpochMilli(when)
                            .atZone(java.time.ZoneId.systemDefault())
                            .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"));
                    // The marker goes on a new Entry, so the stored note keeps its original text.
                    filtered.add(new Entry(e.at(),
                            "[supprimee par " + by + date + "] " + e.text(),
                            e.other(), e.outgoing()));
                } else {
                    filtered.add(e);
                }
            }
        }
        int total = filtered.size();
        // totalOut[0] receives the filtered count for page numbering. A null or empty array is
        // skipped.
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;
        // A negative pageSize makes this constructor throw IllegalArgumentException; zero yields
        // an empty page.
        List<Entry> out = new ArrayList<>(pageSize);
        // Pages count from 0 at the newest entry and walk backwards. For example, with total 25
        // and pageSize 10, page 0 gives indices 24..15 and page 2 gives 4..0 (five entries). Page
        // 3 starts at -6 and returns an empty list.
        int start = total - 1 - page * pageSize;
        for (int i = start; i >= 0 && out.size() < pageSize; i--) {
            out.add(filtered.get(i));
        }
        return out;
    }

    /** Ajoute une notice ponctuelle a remettre au joueur (borne a {@link #MAX_NOTICES}). */
    public void addNotice(String text) {
        if (text == null || text.isEmpty()) return;
        pendingNotices.add(text);
        while (pendingNotices.size() > MAX_NOTICES) pendingNotices.remove(0);
        this.dirty = true;
    }

    /** Notices en attente, puis les vide (remise unique). */
    public List<String> takeNotices() {
        // With nothing pending, this returns an immutable empty list and leaves dirty unchanged.
        // Otherwise the caller gets a mutable copy.
        if (pendingNotices.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(pendingNotices);
        pendingNotices.clear();
        this.dirty = true;
        return out;
    }

    public boolean hasNotices() {
        return !pendingNotices.isEmpty();
    }

    /** Enregistre une mort, chasse les plus vieilles au-dela de {@code max}. */
    public void addDeath(DeathRecord rec, int max) {
        deaths.addLast(rec);
        while (max > 0 && deaths.size() > max) deaths.pollFirst();
        this.dirty = true;
    }

    /** Toutes les morts, les plus recentes a la fin. */
    public List<DeathRecord> deaths() {
        // This is a copy, oldest first; changes to it do not reach the journal.
        return new ArrayList<>(deaths);
    }

    /** La mort a l'horodatage {@code at}, ou {@code null}. */
    public DeathRecord deathAt(long at) {
        for (DeathRecord d : deaths) if (d.at() == at) return d;
        return null;
    }

    /** Page des morts (les plus recentes d'abord) pour la liste du carnet. {@code other}
     *  porte la dimension. Deleguee a {@link #deathRecordPage}. */
    public List<Entry> deathPage(String query, int page, int pageSize, int[] totalOut) {
        List<DeathRecord> recs = deathRecordPage(query, page, pageSize, totalOut);
        List<Entry> out = new ArrayList<>(recs.size());
        // The dimension travels in other and outgoing is always false, so deaths fit the generic
        // entry list.
        for (DeathRecord d : recs) out.add(new Entry(d.at(), d.summary(), d.dim(), false));
        return out;
    }

    /** Page des morts (les plus recentes d'abord), en {@link DeathRecord} complets,
     *  filtree par {@code query} sur le resume. */
    public List<DeathRecord> deathRecordPage(String query, int page, int pageSize, int[] totalOut) {
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        List<DeathRecord> filtered = new ArrayList<>();
        for (DeathRecord d : deaths) {
            // Only the summary is searched, not the dimension.
            if (!q.isEmpty() && !d.summary().toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
            filtered.add(d);
        }
        int total = filtered.size();
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;
        List<DeathRecord> out = new ArrayList<>(pageSize);
        int start = total - 1 - page * pageSize;
        for (int i = start; i >= 0 && out.size() < pageSize; i--) out.add(filtered.get(i));
        return out;
    }

    /** Taille courante du journal demandé. */
    public int size(Kind kind) {
        // For NOTE this also counts soft-deleted notes.
        return kind == Kind.NOTE ? notes.size() : ring(kind).size();
    }

    /**
     * Page du journal (les plus récentes d'abord), filtrée par {@code query}
     * (sous-chaîne insensible à la casse sur le texte ou l'interlocuteur). {@code totalOut[0]}
     * reçoit le nombre total après filtrage (pour la pagination).
     */
    public List<Entry> page(Kind kind, String query, int page, int pageSize, int[] totalOut) {
        // Unlike notePage, this ignores noteDeleted, so for NOTE it lists and counts soft-deleted
        // notes without a marker. Filtering works on a copy, so the live deque is not walked
        // during the search.
        List<Entry> all = new ArrayList<>(kind == Kind.NOTE ? notes : ring(kind));
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        List<Entry> filtered;
        if (q.isEmpty()) {
            filtered = all;
        } else {
            filtered = new ArrayList<>();
            for (Entry e : all)
                if (e.text().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || (e.other() != null && e.other().toLowerCase(java.util.Locale.ROOT).contains(q)))
                    filtered.add(e);
        }
        int total = filtered.size();
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;

        // Plus récentes d'abord.
        List<Entry> out = new ArrayList<>(pageSize);
        int start = total - 1 - page * pageSize;
        for (int i = start; i >= 0 && out.size() < pageSize; i--) out.add(filtered.get(i));
        return out;
    }

    // ---- (dé)sérialisation ----

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.add("chat", toArray(chat));
        o.add("pm", toArray(privateMessages));
        o.add("cmd", toArray(commands));
        o.add("notes", toArray(notes));
        // Auteurs (responsabilisation) + notes soft-delete : absents du JSON tant que vides.
        if (!noteAuthors.isEmpty()) {
            JsonObject a = new JsonObject();
            // JSON object keys are strings, so the timestamp is written in decimal and read back
            // with Long.parseLong.
            for (var en : noteAuthors.entrySet()) a.addProperty(Long.toString(en.getKey()), en.getValue().toString());
            o.add("noteAuthors", a);
        }
        if (!noteDeleted.isEmpty()) {
            JsonObject d = new JsonObject();
            for (var en : noteDeleted.entrySet()) d.addProperty(Long.toString(en.getKey()), en.getValue());
            o.add("notesDeleted", d);
        }
        // Notices ponctuelles : clef absente tant que vide.
        if (!pendingNotices.isEmpty()) {
            JsonArray n = new JsonArray();
            for (String t : pendingNotices) n.add(t);
            o.add("notices", n);
        }
        // Morts : toujours ecrites, meme vides.
        JsonArray dArr = new JsonArray();
        for (DeathRecord d : deaths) dArr.add(d.toJson());
        o.add("deaths", dArr);
        return o;
    }

    private static JsonArray toArray(Iterable<Entry> entries) {
        JsonArray arr = new JsonArray();
        for (Entry e : entries) arr.add(e.toJson());
        return arr;
    }

    public static PlayerJournal fromJson(JsonObject o) {
        // The uuid key is the only required one. If it is missing or malformed this throws, while
        // every other key falls back to a default.
        UUID uuid = UUID.fromString(o.get("uuid").getAsString());
        PlayerJournal j = new PlayerJournal(uuid, o.has("name") ? o.get("name").getAsString() : "");
        // Rings are read back without a size bound. They are trimmed only by the next add with a
        // positive max.
        readInto(o, "chat", j.chat);
        readInto(o, "pm", j.privateMessages);
        readInto(o, "cmd", j.commands);
        if (o.has("notes")) {
            for (JsonElement el : o.getAsJsonArray("notes")) j.notes.add(Entry.fromJson(el.getAsJsonObject()));
        }
        // Deaths are also loaded without a bound and are trimmed on the next addDeath.
        if (o.has("deaths")) {
            for (JsonElement el : o.getAsJsonArray("deaths"))
                j.deaths.addLast(DeathRecord.fromJson(el.getAsJsonObject()));
        }
        if (o.has("noteAuthors") && o.get("noteAuthors").isJsonObject()) {
            for (var en : o.getAsJsonObject("noteAuthors").entrySet())
                try { j.noteAuthors.put(Long.parseLong(en.getKey()), UUID.fromString(en.getValue().getAsString())); }
                catch (RuntimeException ignored) { /* entrée malformée : ignorée */ }
        }
        if (o.has("notesDeleted") && o.get("notesDeleted").isJsonObject()) {
            for (var en : o.getAsJsonObject("notesDeleted").entrySet())
                try { j.noteDeleted.put(Long.parseLong(en.getKey()), en.getValue().getAsString()); }
                catch (RuntimeException ignored) { /* entrée malformée : ignorée */ }
        }
        if (o.has("notices") && o.get("notices").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("notices"))
                if (j.pendingNotices.size() < MAX_NOTICES) j.pendingNotices.add(el.getAsString());
        }
        // A freshly loaded journal starts clean, so it is not saved back unchanged.
        j.dirty = false;
        return j;
    }

    private static void readInto(JsonObject o, String key, Deque<Entry> target) {
        if (!o.has(key)) return;
        for (JsonElement el : o.getAsJsonArray(key)) target.addLast(Entry.fromJson(el.getAsJsonObject()));
    }
}
