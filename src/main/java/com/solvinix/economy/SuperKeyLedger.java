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
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Le livre des <b>Super clefs</b>.
 *
 * <p>Deux fichiers :</p>
 * <ul>
 *   <li>le <b>livre</b> ({@value #LEDGER_FILE}) : un fichier à <i>append</i>,
 *       une entrée JSON par ligne, jamais réécrit, chaque ligne écrite de
 *       façon durable ;</li>
 *   <li>les <b>jetons en attente</b> ({@value #PENDING_FILE}) : réécrit
 *       atomiquement après chaque modification.</li>
 * </ul>
 *
 * <p>Au chargement, le livre ne sert qu’à reconnaître les transactions déjà
 * inscrites (give ou pending) via {@link #hasTransaction} ; il ne recrédite
 * rien. Un fichier illisible est compté dans {@link #badLines()}.</p>
 *
 * <p>Thread-safe (verrou unique).</p>
 */
public final class SuperKeyLedger {

    /** Nom du fichier du livre : {@value}. */
    public static final String LEDGER_FILE = "super_keys_ledger.jsonl";
    /** Nom du fichier des jetons en attente : {@value}. */
    public static final String PENDING_FILE = "super_keys_pending.json";
    /** Longueur max. d’un identifiant de transaction. */
    public static final int MAX_TXN = 64;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The pretty form is used only for the pending file, which is rewritten whole. Ledger lines
     * stay compact.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path ledger;
    private final Path pendingFile;

    /**
     * Holds ids only, no amounts: the ledger serves as an index of seen transactions, not a
     * balance.
     */
    private final Set<String> transactions = new HashSet<>();
    /** uuid → jetons en attente. */
    private final Map<UUID, long[]> pending = new LinkedHashMap<>(); // [jetons]
    private final Map<UUID, String> pendingNames = new LinkedHashMap<>();
    private int badLines;

    public SuperKeyLedger(Path dir) {
        this.ledger = dir.resolve(LEDGER_FILE);
        this.pendingFile = dir.resolve(PENDING_FILE);
        load();
    }

    public Path file() { return ledger; }

    /** Lignes ou entrées qu’on n’a pas pu lire au chargement (sautées, sans
     *  rien recréditer). */
    public int badLines() { return badLines; }

    /** Normalise un identifiant de transaction ; null si inacceptable (trop
     *  long ou contenant des caractères de contrôle). */
    public static String normTxn(String txn) {
        // null and blank give "", which differs from null (rejected), so callers must check both.
        // For example, "  abc " gives "abc", and 65 characters give null.
        if (txn == null) return "";
        String t = txn.trim();
        if (t.isEmpty()) return "";
        if (t.length() > MAX_TXN) return null;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // C0 control characters and DEL are refused. Other characters pass unchanged.
            if (c < 0x20 || c == 0x7f) return null; // caractère de contrôle refusé
        }
        return t;
    }

    // ── Le livre ──────────────────────────────────────────────────────────

    public synchronized boolean hasTransaction(String txn) {
        return txn != null && !txn.isEmpty() && transactions.contains(txn);
    }

    public synchronized int transactionCount() { return transactions.size(); }

    /**
     * Inscrit une entrée sur le support, puis la comptabilise en mémoire. On
     * ne touche à l’index qu’<i>après</i> une écriture réussie : une entrée
     * qui n’a pas pu être écrite ne laisse aucun souvenir.
     *
     * @return {@code false} si l’entrée n’a pas pu être écrite.
     */
    public synchronized boolean append(JsonObject entry) {
        JsonObject o = new JsonObject();
        // Uses the local clock and offset. Unlike the sponsor ledger, no "at" millisecond field is
        // written.
        o.addProperty("t", OffsetDateTime.now().withNano(0).toString());
        for (Map.Entry<String, JsonElement> e : entry.entrySet()) o.add(e.getKey(), e.getValue());
        String line = GSON.toJson(o).replace('\n', ' ') + "\n";
        try {
            Files.createDirectories(ledger.getParent());
            Files.writeString(ledger, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        } catch (IOException e) {
            return false;
        }
        // The index changes only after the durable write, so a failed append leaves the id unknown
        // and the transaction can be retried.
        remember(o);
        return true;
    }

    // ── Les jetons en attente ─────────────────────────────────────────────

    public synchronized long pending(UUID id) {
        long[] p = pending.get(id);
        return p == null ? 0 : p[0];
    }

    public synchronized boolean addPending(UUID id, String name, long n) {
        long[] p = pending.computeIfAbsent(id, k -> new long[1]);
        long before = p[0];
        // add saturates and treats a negative n as 0.
        p[0] = SuperKeyMath.add(p[0], n);
        if (name != null && !name.isEmpty()) pendingNames.put(id, name);
        if (savePending()) return true;
        // Le disque refuse : on rétablit le compteur d’avant.
        p[0] = before;
        // A counter created by this call is removed again, so a failed add leaves no pending
        // entry.
        if (before == 0) pending.remove(id);
        return false;
    }

    /** Retire jusqu’à {@code n} jetons du pending. */
    public synchronized long reducePending(UUID id, long n) {
        long[] p = pending.get(id);
        // An unknown id or a non-positive n returns 0 without rewriting the file.
        if (p == null || n <= 0) return 0L;
        long taken = Math.min(p[0], n);
        String name = pendingNames.get(id);
        p[0] -= taken;
        if (p[0] <= 0) { pending.remove(id); pendingNames.remove(id); }
        if (!savePending()) {
            // écriture refusée : on rétablit le compteur et le nom
            p[0] += taken;
            pending.put(id, p);
            if (name != null) pendingNames.put(id, name);
            return 0L;
        }
        return taken;
    }

    /** Vide le pending d’un joueur et le renvoie. */
    public synchronized long takePending(UUID id) {
        // Removed before saving, so the written file no longer lists the player. On a failed save
        // the counter is put back and 0 is returned.
        long[] p = pending.remove(id);
        pendingNames.remove(id);
        if (p == null || p[0] <= 0) return 0L;
        if (!savePending()) { pending.put(id, p); return 0L; } // écriture refusée : on les garde
        return p[0];
    }

    // ── Lecture ───────────────────────────────────────────────────────────

    /** Les {@code max} dernières entrées du joueur (parsées), de la plus ancienne
     *  à la plus récente dans la fenêtre. Balaie le livre ligne à ligne sans le
     *  charger en mémoire (parse seulement les lignes du bon uuid). */
    public synchronized List<JsonObject> recent(UUID id, int max) {
        Deque<JsonObject> out = new ArrayDeque<>();
        if (!Files.exists(ledger)) return new ArrayList<>();
        // id must not be null: toString is called before any check.
        String u = id.toString();
        // An exception during the scan ends it, and the entries collected so far are returned.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                     Files.newInputStream(ledger), StandardCharsets.UTF_8));
             Stream<String> lines = r.lines()) {
            lines.forEach(l -> {
                if (!l.contains(u)) return;
                JsonObject o = parse(l);
                // Only the "uuid" field is matched. Buyer and sponsor fields are not checked here.
                if (o == null || !o.has("uuid") || !u.equals(o.get("uuid").getAsString())) return;
                out.addLast(o);
                if (out.size() > max) out.removeFirst();
            });
        } catch (Exception ignored) {
            // livre illisible : rien de plus à montrer
        }
        return new ArrayList<>(out);
    }

    // ── Chargement ────────────────────────────────────────────────────────

    private void load() {
        // Reset so the count reflects this load only.
        badLines = 0;
        if (Files.exists(ledger)) {
            // The reader replaces invalid UTF-8 bytes instead of throwing, so the lines after a
            // damaged one are still read.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                         Files.newInputStream(ledger), StandardCharsets.UTF_8));
                 Stream<String> lines = r.lines()) {
                // Une ligne à la fois : le livre n’est pas chargé en entier.
                lines.forEach(l -> {
                    if (l.isBlank()) return;
                    JsonObject o = parse(l);
                    if (o == null) { badLines++; return; }
                    remember(o);
                });
            } catch (Exception e) {
                // Any exception in the scan, including one thrown by remember, ends it here and
                // counts once. Ids read before it stay known.
                badLines++;
            }
        }
        if (Files.exists(pendingFile)) {
            try {
                // The whole file is one object keyed by uuid strings.
                JsonObject root = JsonParser.parseString(Files.readString(pendingFile, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    try {
                        UUID id = UUID.fromString(e.getKey());
                        JsonObject p = e.getValue().getAsJsonObject();
                        long n = Math.max(0, p.get("keys").getAsLong());
                        // Zero or negative counts are dropped without counting as bad.
                        if (n <= 0) continue;
                        pending.put(id, new long[]{n});
                        if (p.has("name")) pendingNames.put(id, p.get("name").getAsString());
                    } catch (Exception ignored) { /* une entrée ne prive pas les autres */ badLines++; }
                }
            } catch (Exception e) {
                // An unreadable or non-object file counts once and leaves pending empty.
                badLines++;
            }
        }
    }

    /** Comptabilise une entrée du livre dans la mémoire. Seules les entrées
     *  {@code give} et {@code pending} enregistrent leur transaction. */
    private void remember(JsonObject o) {
        if (!o.has("txn") || !o.has("op")) return;
        String op = o.get("op").getAsString();
        // Other ops never mark a transaction as known.
        if (!"give".equals(op) && !"pending".equals(op)) return;
        String t = normTxn(o.get("txn").getAsString());
        // Ids are stored normalised. Rejected (null) and blank ids are not recorded.
        if (t != null && !t.isEmpty()) transactions.add(t);
    }

    private static JsonObject parse(String line) {
        try {
            JsonElement e = JsonParser.parseString(line);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    // ── Persistance du pending (réécriture en place, atomique) ────────────

    /**
     * Réécrit {@value #PENDING_FILE} (appelé sous le verrou). On écrit
     * {@code .tmp} puis on bascule, pour qu’un plantage en plein milieu ne
     * laisse pas un fichier tronqué.
     */
    private boolean savePending() {
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, long[]> e : pending.entrySet()) {
            // Zero counters are never written.
            if (e.getValue()[0] <= 0) continue;
            JsonObject p = new JsonObject();
            p.addProperty("keys", e.getValue()[0]);
            String n = pendingNames.get(e.getKey());
            if (n != null) p.addProperty("name", n);
            root.add(e.getKey().toString(), p);
        }
        try {
            Files.createDirectories(pendingFile.getParent());
            // The temporary file sits next to the target, so the move stays on the same file
            // system.
            Path tmp = pendingFile.resolveSibling(PENDING_FILE + ".tmp");
            Files.writeString(tmp, PRETTY.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, pendingFile,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                // If the atomic move throws, a plain replacing move is tried instead.
                Files.move(tmp, pendingFile, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
