package com.solvinix.client.ritual;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.network.RdvRequestPacket;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Côté client du rendez-vous : un cache des vues serveur.
 *
 * <p>Tout vit en mémoire, le temps de la session du client.</p>
 */
public final class RdvClient {

    private RdvClient() {}

    /**
     * Every map is keyed by view name, such as "agenda".
     */
    private static final Map<String, JsonObject> VIEWS = new HashMap<>();
    private static final Map<String, Integer> VERSIONS = new HashMap<>();
    private static final Map<String, Long> ASKED = new HashMap<>();

    /** Une vue reçue du serveur (poussée ou réponse à une demande). */
    public static void receive(String what, String json) {
        try {
            VIEWS.put(what, JsonParser.parseString(json).getAsJsonObject());
            // The counter advances only after a successful parse; bad JSON keeps the previous view
            // and version.
            VERSIONS.merge(what, 1, Integer::sum);
        } catch (RuntimeException e) {
            Ranks.LOGGER.debug("[rendez-vous] bad view {}", what, e);
        }
    }

    /** La dernière version connue de la vue, ou un objet vide. */
    public static JsonObject view(String what) {
        JsonObject o = VIEWS.get(what);
        // The empty object is new on each call and is not stored, so has() stays false.
        return o == null ? new JsonObject() : o;
    }

    public static boolean has(String what) { return VIEWS.containsKey(what); }

    /** Compteur qui avance à chaque réception : l'écran s'en sert pour s'actualiser. */
    public static int version(String what) { return VERSIONS.getOrDefault(what, 0); }

    /** Demande la vue au serveur, au plus une fois toutes les 500 ms. */
    public static void request(String what) {
        long now = System.currentTimeMillis();
        Long last = ASKED.get(what);
        // At most one request per view every 500 ms; other calls in that window are dropped.
        if (last != null && now - last < 500) return;
        // Stamped before sending, so a send that throws still counts toward the throttle.
        ASKED.put(what, now);
        try {
            PacketDistributor.sendToServer(new RdvRequestPacket(what));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Demande tout de suite la vue au serveur (le throttle de {@link #request} levé).
     */
    public static void refresh(String what) {
        // Lifts the throttle so this request always goes out.
        ASKED.remove(what);
        request(what);
        // …puis une seconde fois, 700 ms plus tard, relancée par tick().
        REFRESH.put(what, System.currentTimeMillis() + 700);
    }

    /** Demandes différées par {@link #refresh}, à redire une fois leur heure venue. */
    private static final Map<String, Long> REFRESH = new HashMap<>();

    /** Relance les demandes différées dont l'heure est venue. */
    public static void tick() {
        if (REFRESH.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Entries due are removed and re-requested once; later ones wait for a following tick.
        REFRESH.entrySet().removeIf(e -> {
            if (e.getValue() > now) return false;
            ASKED.remove(e.getKey());
            request(e.getKey());
            return true;
        });
    }

    /**
     * Wipes views, versions and pending requests; every has() is false until new views arrive.
     */
    public static void clear() {
        VIEWS.clear();
        VERSIONS.clear();
        ASKED.clear();
        REFRESH.clear();
    }
}
