package com.solvinix.moderation.aide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * File d'attente de demandes d'aide : etat pur (pas d'acces au monde),
 * persiste par {@link AideStore}.
 *
 * <p>Regles :
 * <ul>
 *   <li>un joueur n'a qu'UNE demande a la fois, jamais deux en parallele ;</li>
 *   <li>un staff en intervention ne peut pas en prendre une autre.</li>
 * </ul>
 */
public final class AideQueue {

    /**
     * Written as "schema" by toJson. AideStore backs up and rewrites any file with a lower schema,
     * so raising this value migrates existing files on their next load.
     */
    public static final int SCHEMA = 1;

    /** Ordre d'arrivee = ordre de traitement (premier arrive, premier sorti). */
    private final Map<Long, AideRequest> requests = new LinkedHashMap<>();
    /**
     * Time of each player's last request. It is kept after the request closes, so cancelling and
     * reopening stays under the same cooldown.
     */
    private final Map<UUID, Long> lastAsk = new HashMap<>();
    /**
     * Ids start at 1 and only grow. fromJson raises this above every loaded id, so a new id never
     * reuses a stored one.
     */
    private long nextId = 1;

    public List<AideRequest> all() {
        // Copy in arrival order, so callers can remove from the queue while walking the result.
        return new ArrayList<>(requests.values());
    }

    /** La demande de ce joueur (en attente ou prise en charge), ou {@code null}. */
    public AideRequest active(UUID player) {
        // Relies on the one-request-per-player rule: the first match is the only one.
        for (AideRequest r : requests.values()) {
            if (r.player.equals(player)) return r;
        }
        return null;
    }

    /** Recherche par pseudo, insensible a la casse. */
    public AideRequest byName(String name) {
        if (name == null) return null;
        for (AideRequest r : requests.values()) {
            if (r.playerName.equalsIgnoreCase(name)) return r;
        }
        return null;
    }

    /** L'intervention que ce staff a en cours, ou {@code null}. */
    public AideRequest takenBy(UUID staff) {
        for (AideRequest r : requests.values()) {
            // Written as staff.equals(r.staff) because r.staff is null while a request is waiting.
            if (staff.equals(r.staff)) return r;
        }
        return null;
    }

    /** Demandes encore ouvertes qui concernent ce staff (pas les siennes, pas ses refus). */
    public List<AideRequest> openFor(UUID staff) {
        List<AideRequest> out = new ArrayList<>();
        for (AideRequest r : requests.values()) {
            // Leaves out taken requests, the staff's own request and any this staff refused.
            if (!r.taken() && !r.player.equals(staff) && !r.refused.contains(staff)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Motif nettoye : codes couleur retires, caracteres de controle et espaces multiples aplatis. */
    public static String clean(String reason) {
        if (reason == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < reason.length(); i++) {
            char c = reason.charAt(i);
            // Drops the section sign and the character after it: "§cHelp" becomes "Help". A
            // section sign at the very end is dropped alone.
            if (c == '\u00a7') {
                i++; // saute le code : un joueur n'a pas a peindre son motif
                continue;
            }
            // Control characters become spaces so the regex below folds them with real whitespace:
            // "a\n\tb" gives "a b".
            if (Character.isISOControl(c)) c = ' ';
            b.append(c);
        }
        return b.toString().trim().replaceAll("\\s+", " ");
    }

    /**
     * Peut-il ouvrir maintenant ? Renvoie {@code null} si oui, sinon une raison
     * lisible. Le cooldown compte depuis la DERNIERE demande : relancer juste
     * apres avoir annule ne s'ajoute pas au spam, c'est le meme cooldown.
     */
    public String checkOpen(
          UUID player,
          String reason,
          long now,
          long cooldownMs,
          int minLen,
          int maxLen) {
        AideRequest cur = active(player);
        if (cur != null) {
            return cur.taken()
                  ? "Ta demande est deja prise en charge par " + cur.staffName + "."
                  : "Tu as deja une demande en attente. Annule-la avec /rank aide annuler.";
        }
        // Counts the string exactly as passed in. Clean it first if the limits should apply to the
        // cleaned text. reason must not be null here.
        if (reason.length() < minLen) {
            return "Precise ton motif (" + minLen + " caracteres minimum).";
        }
        if (reason.length() > maxLen) {
            return "Motif trop long (" + maxLen + " caracteres maximum).";
        }
        Long last = lastAsk.get(player);
        // Remaining wait in ms, negative once the cooldown has passed.
        long wait = last == null ? 0L : cooldownMs - (now - last);
        if (wait > 0) {
            // Rounded up to whole seconds, never below 1: 1500 ms left shows "2 s" and 1 ms shows
            // "1 s".
            return "Patiente " + Math.max(1L, (wait + 999) / 1000) + " s avant une nouvelle demande.";
        }
        return null;
    }

    /** Delai restant avant de pouvoir redemander, en ms (0 = libre). */
    public long cooldownLeft(UUID player, long now, long cooldownMs) {
        Long last = lastAsk.get(player);
        // Clamped at 0. Example: with a 60000 ms cooldown and the last request 45000 ms ago, this
        // returns 15000.
        return last == null ? 0L : Math.max(0L, cooldownMs - (now - last));
    }

    /** Rang d'attente (1 = tour suivant), {@code 0} si la demande n'est plus en attente. */
    public int position(AideRequest r) {
        int i = 0;
        for (AideRequest o : requests.values()) {
            // Taken requests are not counted, so a request moves up when earlier ones are claimed,
            // not only when they are removed.
            if (o.taken()) continue;
            i++;
            // Compared by identity, so r must be the instance this queue holds.
            if (o == r) return i;
        }
        return 0;
    }

    /** Nombre de demandes encore en attente (hors prises en charge). */
    public int waiting() {
        int n = 0;
        for (AideRequest o : requests.values()) {
            if (!o.taken()) n++;
        }
        return n;
    }

    /**
     * Ouvre la demande du joueur : {@code checkOpen} doit avoir ete appele au
     * prealable — ici on ne fait qu'inserer.
     */
    public AideRequest open(
          UUID player,
          String name,
          String reason,
          long now,
          String dim,
          double x,
          double y,
          double z) {
        AideRequest r = new AideRequest();
        // Uses the current id and then increments, so nextId stays above every id handed out.
        r.id = nextId++;
        r.player = player;
        r.playerName = name == null ? "" : name;
        r.reason = reason;
        r.createdAt = now;
        r.dim = dim;
        r.x = x;
        r.y = y;
        r.z = z;
        requests.put(r.id, r);
        // Recorded at opening, so the cooldown runs from the time of the request, not from its
        // end.
        lastAsk.put(player, now);

        // Memoire bornee : au-dela de 1024 entrees, on oublie les demandes
        // vieilles de plus d'une heure.
        if (lastAsk.size() > 1024) {
            // Only entries older than one hour are dropped. The map can stay above 1024 when more
            // players than that asked within the hour.
            lastAsk.values().removeIf(t -> now - t > 3_600_000L);
        }
        return r;
    }

    /**
     * Prise en charge : refuse si la demande n'existe plus, si elle est deja
     * prise, si c'est la propre demande du staff, ou si le staff en a deja
     * une autre en cours.
     *
     * @return {@code null} si pris, sinon la raison du refus
     */
    public String claim(AideRequest r, UUID staff, String staffName, long now) {
        // Checked by id, so a request already expired or removed cannot be claimed through an old
        // reference.
        if (r == null || !requests.containsKey(r.id)) {
            return "Cette demande n'existe plus.";
        }
        if (r.taken()) {
            return staff.equals(r.staff)
                  ? "Tu as deja pris cette demande."
                  : "Demande deja prise par " + r.staffName + ".";
        }
        if (r.player.equals(staff)) {
            return "Tu ne peux pas prendre ta propre demande.";
        }
        AideRequest mine = takenBy(staff);
        if (mine != null) {
            return "Tu as deja une intervention en cours (" + mine.playerName
                    + ") : termine-la avec /staff aide terminer <motif>.";
        }
        r.staff = staff;
        r.staffName = staffName == null ? "" : staffName;
        r.takenAt = now;
        // A staff who refused earlier and then claims is removed from the refusal set.
        r.refused.remove(staff);
        return null;
    }

    /**
     * Refus : la demande n'est plus proposee a ce staff. Renvoie {@code true}
     * quand tous les staff connectes (hors le demandeur) ont refuse.
     *
     * @param onlineStaff staff connectes ; le demandeur y est ignore.
     *                    Personne d'autre que lui : renvoie {@code false}.
     */
    public boolean refuse(AideRequest r, UUID staff, Collection<UUID> onlineStaff) {
        // A taken request cannot be refused. It returns false without recording anything.
        if (r == null || r.taken()) return false;
        r.refused.add(staff);
        boolean anyone = false;
        for (UUID s : onlineStaff) {
            // The requester never counts, even when they are staff.
            if (s.equals(r.player)) continue;
            anyone = true;
            if (!r.refused.contains(s)) return false;
        }
        // Returns false when onlineStaff is empty or holds only the requester, so nobody available
        // is not reported as everyone refused.
        return anyone;
    }

    /** Retire et renvoie les demandes en attente assez vieilles pour expirer. */
    public List<AideRequest> expire(long now, long expireMs) {
        List<AideRequest> out = new ArrayList<>();
        for (AideRequest r : requests.values()) {
            // Age counts from createdAt. Taken requests never expire here, whatever their age.
            if (!r.taken() && now - r.createdAt >= expireMs) out.add(r);
        }
        // Removed after the scan, because removing while iterating values() would throw
        // ConcurrentModificationException.
        for (AideRequest r : out) requests.remove(r.id);
        return out;
    }

    /** Retire une demande precise. */
    public boolean remove(AideRequest r) {
        return r != null && requests.remove(r.id) != null;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("nextId", nextId);
        JsonArray arr = new JsonArray();
        for (AideRequest r : requests.values()) arr.add(r.toJson());
        o.add("requests", arr);
        JsonObject asks = new JsonObject();
        for (Map.Entry<UUID, Long> e : lastAsk.entrySet()) {
            asks.addProperty(e.getKey().toString(), e.getValue());
        }
        o.add("lastAsk", asks);
        return o;
    }

    public static AideQueue fromJson(JsonObject o) {
        AideQueue q = new AideQueue();
        if (o == null) return q;
        if (o.has("requests") && o.get("requests").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("requests")) {
                if (!el.isJsonObject()) continue;
                AideRequest r = AideRequest.fromJson(el.getAsJsonObject());
                // Garde-fou d'integrite : deux demandes pour la meme personne
                // seraient incoherentes. La premiere gagne.
                if (r != null && q.active(r.player) == null) {
                    q.requests.put(r.id, r);
                    // Keeps nextId above every loaded id, even when the stored nextId is missing
                    // or smaller.
                    q.nextId = Math.max(q.nextId, r.id + 1);
                }
            }
        }
        try {
            // Keeps the larger of the stored value and the one derived from the requests. A
            // malformed value is ignored.
            if (o.has("nextId")) q.nextId = Math.max(q.nextId, o.get("nextId").getAsLong());
        } catch (RuntimeException ignored) {}
        if (o.has("lastAsk") && o.get("lastAsk").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("lastAsk").entrySet()) {
                try {
                    // Each entry with a bad UUID key or a non-numeric time is skipped on its own.
                    q.lastAsk.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
                } catch (RuntimeException ignored) {}
            }
        }
        return q;
    }

    /** Nom court et lisible d'une dimension. */
    public static String dimName(String dim) {
        if (dim == null) return "?";
        return switch (dim) {
            case "minecraft:overworld" -> "Surface";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> {
                int c = dim.indexOf(':');
                // An unknown dimension loses its namespace and underscores: "mymod:deep_caves"
                // gives "deep caves".
                yield (c >= 0 ? dim.substring(c + 1) : dim).replace('_', ' ').toLowerCase(Locale.ROOT);
            }
        };
    }
}
