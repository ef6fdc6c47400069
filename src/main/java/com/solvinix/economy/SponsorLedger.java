package com.solvinix.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Le <b>livre de parrainage</b> : chaque transaction de parrainage – livrée
 * comme en attente – y est inscrite.
 *
 * <p>Un fichier JSONL à <b>append pur</b>, une écriture durable par
 * inscription, rien de réécrit en place. Au chargement, le fichier est rejoué
 * pour reconstruire l’état en mémoire. Une ligne corrompue est comptée, les
 * autres se rejouent.</p>
 *
 * <p>On y trouve aussi, pour chaque acheteur, le patron désigné pour garder
 * ses jours (état mémoire reconstruit au rejeu).</p>
 */
public final class SponsorLedger {

    /** Nom du fichier du livre : {@value}. */
    public static final String LEDGER_FILE = "parrainage_ledger.jsonl";

    /**
     * Compact output keeps each entry on one line. HTML escaping is off, so names containing < > &
     * are stored as written.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Etat courant d’une transaction. {@link #PENDING} et {@link #WINDOW}
     *  sont les états ouverts. */
    public enum State { DELIVERED, PENDING, WINDOW, EXPIRED, CANCELLED }

    /** Une transaction de parrainage, reconstituée du livre. */
    public static final class Txn {
        /** L’identifiant de transaction normalisé. */
        public final String id;
        public UUID buyer;
        public String buyerName = "?";
        /** Le patron gagnant, résolu à la livraison ; null tant que la
         *  transaction est ouverte. */
        public UUID sponsor;
        public String sponsorName = "";
        public int days;
        /** Les jours effectivement attribués – nuls tant que la transaction
         *  est ouverte. */
        public long granted;
        /** Fin de la fenêtre (états PENDING / WINDOW). */
        public long until;
        public long created;
        public State state = State.DELIVERED;

        Txn(String id) { this.id = id; }

        /** Ouverte tant qu’elle est en attente ou en fenêtre. */
        public boolean open() { return state == State.PENDING || state == State.WINDOW; }
    }

    private final Path ledger;
    /**
     * Insertion order follows ledger order, so all() and open() list transactions in the order
     * they were first inscribed.
     */
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    /** Acheteur → patron désigné pour garder ses jours. Une nouvelle entrée
     *  écrase la précédente. */
    private final Map<UUID, UUID> keep = new LinkedHashMap<>();
    private final Map<UUID, String> keepNames = new LinkedHashMap<>();
    private int badLines;

    public SponsorLedger(Path dir) {
        this.ledger = dir.resolve(LEDGER_FILE);
        load();
    }

    public Path file() { return ledger; }

    /** Lignes qu’on n’a pas pu relire au chargement. */
    public int badLines() { return badLines; }

    /** Une transaction connue, sous n’importe quel état. */
    public synchronized boolean hasTransaction(String txn) {
        // An empty id never matches, so the "" that normTxn returns for a blank id never counts as
        // known.
        return txn != null && !txn.isEmpty() && txns.containsKey(txn);
    }

    public synchronized Txn txn(String id) {
        return id == null ? null : txns.get(id);
    }

    public synchronized int transactionCount() { return txns.size(); }

    public synchronized List<Txn> all() { return new ArrayList<>(txns.values()); }

    /** Les transactions encore ouvertes (PENDING ou WINDOW). */
    public synchronized List<Txn> open() {
        List<Txn> out = new ArrayList<>();
        for (Txn t : txns.values()) if (t.open()) out.add(t);
        return out;
    }

    /** Le patron que l’acheteur a désigné pour garder ses jours, ou null. */
    public synchronized UUID keep(UUID buyer) {
        return buyer == null ? null : keep.get(buyer);
    }

    public synchronized String keepName(UUID buyer) {
        return buyer == null ? "" : keepNames.getOrDefault(buyer, "");
    }

    /**
     * Inscrit une entrée ; elle fait foi après écriture durable. L’état du
     * livre ne se met à jour qu’après une écriture réussie – une entrée
     * refusée ne laisse aucune trace.
     */
    public synchronized boolean append(JsonObject entry, long now) {
        JsonObject o = new JsonObject();
        // "t" is a readable UTC time cut to the second. "at" keeps the exact milliseconds that
        // replay uses for created.
        o.addProperty("t", Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC).withNano(0).toString());
        o.addProperty("at", now);
        // Caller fields are copied after "t" and "at", so an entry carrying its own "t" or "at"
        // replaces them.
        for (Map.Entry<String, JsonElement> e : entry.entrySet()) o.add(e.getKey(), e.getValue());
        // Any newline left in the text becomes a space, so one entry never spans two lines. The
        // line-by-line replay depends on this.
        String line = GSON.toJson(o).replace('\n', ' ') + "\n";
        try {
            Files.createDirectories(ledger.getParent());
            // SYNC makes the write reach the device before returning. Memory is updated only after
            // that, so it never holds an entry the file lacks.
            Files.writeString(ledger, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        } catch (IOException e) { return false; }
        // Memory goes through the same replay as load, so a running ledger and a reloaded one end
        // in the same state.
        replay(o);
        return true;
    }

    /** Les {@code max} dernières entrées concernant ce joueur (uuid, acheteur
     *  ou patron), de la plus ancienne à la plus récente. */
    public synchronized List<JsonObject> recent(UUID id, int max) {
        Deque<JsonObject> out = new ArrayDeque<>();
        if (id == null || !Files.exists(ledger)) return new ArrayList<>();
        String u = id.toString();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                     Files.newInputStream(ledger), StandardCharsets.UTF_8));
             Stream<String> lines = r.lines()) {
            lines.forEach(l -> {
                // The substring test skips most lines before JSON parsing. The field check below
                // then drops lines where the uuid appears only in some other field.
                if (!l.contains(u)) return;
                JsonObject o = parse(l);
                if (o == null) return;
                if (!u.equals(str(o, "uuid")) && !u.equals(str(o, "buyerUuid"))
                        && !u.equals(str(o, "sponsorUuid"))) return;
                out.addLast(o);
                // Only the last max matches are kept. A max of 0 or less gives an empty list.
                if (out.size() > max) out.removeFirst();
            });
        } catch (Exception e) { /* livre illisible, rien à montrer */ }
        return new ArrayList<>(out);
    }

    private void load() {
        // Reset so the count reflects this load only.
        badLines = 0;
        if (!Files.exists(ledger)) return;
        // The reader replaces invalid UTF-8 bytes instead of throwing, so a damaged line is
        // handled on its own and the lines after it still replay.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                     Files.newInputStream(ledger), StandardCharsets.UTF_8));
             Stream<String> lines = r.lines()) {
            lines.forEach(l -> {
                if (l.isBlank()) return;
                JsonObject o = parse(l);
                // Unparsable lines and replays that throw are each counted, and the remaining
                // lines still replay.
                if (o == null) { badLines++; return; }
                try { replay(o); } catch (Exception e) { badLines++; }
            });
        } catch (Exception e) {
            // A failure while opening or reading counts once. Entries replayed before the failure
            // stay in memory.
            badLines++;
        }
    }

    /** Rejoue une entrée dans l’état mémoire. Une transaction déjà connue
     *  n’est pas recréée, et seule une transaction ouverte se résout ou
     *  expire. */
    private void replay(JsonObject o) {
        // str gives "" for a missing op, so the switch below never sees null. Unknown ops fall to
        // default.
        String op = str(o, "op");
        long at = lng(o, "at", 0);
        // keep entries need no transaction id. A missing or invalid sponsorUuid clears the buyer's
        // designation. A missing buyerUuid makes the entry a no-op.
        if ("keep".equals(op)) {
            UUID b = uuid(o, "buyerUuid");
            UUID s = uuid(o, "sponsorUuid");
            if (b == null) return;
            if (s == null) { keep.remove(b); keepNames.remove(b); }
            else { keep.put(b, s); keepNames.put(b, str(o, "sponsor")); }
            return;
        }
        String id = SuperKeyLedger.normTxn(str(o, "txn"));
        // A blank id, or one normTxn rejects (null), is skipped.
        if (id == null || id.isEmpty()) return;
        Txn t = txns.get(id);
        switch (op) {
            case "deliver", "pending", "window" -> {
                // First creation wins: a repeated deliver, pending or window for the same id is
                // ignored, which keeps replay idempotent.
                if (t != null) return; // la transaction est connue
                t = new Txn(id);
                t.created = at;
                t.buyer = uuid(o, "buyerUuid");
                t.buyerName = str(o, "buyer");
                // The cast truncates a stored value outside int range.
                t.days = (int) lng(o, "days", 0);
                t.sponsorName = str(o, "sponsor");
                if ("deliver".equals(op)) {
                    t.state = State.DELIVERED;
                    t.sponsor = uuid(o, "sponsorUuid");
                    t.granted = lng(o, "granted", 0);
                    // A direct delivery also sets the buyer's keep sponsor, overriding any earlier
                    // keep entry.
                    rememberKeep(t);
                } else {
                    t.state = "pending".equals(op) ? State.PENDING : State.WINDOW;
                    t.until = lng(o, "until", 0);
                }
                txns.put(id, t);
            }
            case "resolve" -> {
                // Only an open transaction resolves. A second resolve, or one after expire or
                // cancel, changes nothing.
                if (t == null || !t.open()) return;
                t.state = State.DELIVERED;
                t.sponsor = uuid(o, "sponsorUuid");
                t.sponsorName = str(o, "sponsor");
                t.granted = lng(o, "granted", 0);
                rememberKeep(t);
            }
            case "expire" -> { if (t != null && t.open()) t.state = State.EXPIRED; }
            // Cancel applies in any state, even after delivery. Sponsor and granted are left as
            // they were.
            case "cancel" -> { if (t != null) t.state = State.CANCELLED; }
            default -> { /* opération inconnue : ignorée */ }
        }
    }

    private void rememberKeep(Txn t) {
        // Sets only when both buyer and sponsor are known. It never clears an existing
        // designation.
        if (t.buyer != null && t.sponsor != null) {
            keep.put(t.buyer, t.sponsor);
            keepNames.put(t.buyer, t.sponsorName);
        }
    }

    private static JsonObject parse(String line) {
        try {
            JsonElement e = JsonParser.parseString(line);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    // ── Lecture tolérante : un champ absent ou d’un autre type n’explose pas.

    static String str(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    static long lng(JsonObject o, String k, long def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : def; }
        catch (Exception e) { return def; }
    }

    static UUID uuid(JsonObject o, String k) {
        String s = str(o, k);
        if (s.isEmpty()) return null;
        try { return UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }
}
