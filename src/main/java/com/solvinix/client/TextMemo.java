package com.solvinix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;

/**
 * Mémoïse une chaîne calculée chaque frame, pour ne la recalculer que quand l'entrée change.
 *
 * <p>La clé d'invalidation est une référence (la source), comparée par identité ({@code ==}) et
 * non par {@code equals}, plus trois {@code long} libres.
 */
public final class TextMemo {

    private Object key;
    private long width = Long.MIN_VALUE;
    private long extra1, extra2;
    private String value;

    /** La mémoire ne sert plus telle que (clé périmée) — s'y réarmer si oui. */
    public boolean stale(Object src, long w, long e1, long e2) {
        // Nothing is served before the first set(). The source is compared by identity, so an
        // equal but distinct string still counts as stale.
        if (value != null && src == key && w == width && e1 == extra1 && e2 == extra2) return false;
        // The key is rearmed before a value exists. After a true return the caller must call
        // set(), or the old value is served under the new key.
        key = src;
        width = w;
        extra1 = e1;
        extra2 = e2;
        return true;
    }

    /** Pose le texte résolu ; renvoie la valeur. */
    public String set(String v) { value = v; return v; }

    public String get() { return value; }

    /**
     * Texte tronqué à {@code w} px, recalculé seulement quand la source (par identité) ou la
     * largeur change.
     */
    public String cut(Font font, String src, int w) {
        if (stale(src, w, 0, 0)) set(Ui.ellipsize(font, src, w));
        return value;
    }

    /** Crée une rangée de {@code n} mémos. */
    public static TextMemo[] row(int n) {
        TextMemo[] out = new TextMemo[n];
        for (int i = 0; i < n; i++) out[i] = new TextMemo();
        return out;
    }

    /**
     * Un mémo par identifiant ; la carte est vidée entièrement quand elle atteint {@code max}.
     */
    public static TextMemo of(Map<String, TextMemo> map, String id, int max) {
        TextMemo m = map.get(id);
        if (m == null) {
            // Reaching max drops every memo at once, so all ids recompute on their next use.
            if (map.size() >= max) map.clear();
            m = new TextMemo();
            map.put(id, m);
        }
        return m;
    }

    /** Nouvelle carte de mémos. */
    public static Map<String, TextMemo> map() { return new HashMap<>(); }
}
