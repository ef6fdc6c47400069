package com.solvinix.town.sim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Contrats de commande (table pure). Un contrat a plusieurs lignes ; chaque ligne porte son
 * type — local, visiteur ou prestige — et compte les livraisons par identité et par maison.
 */
public final class OrderRules {

    /** Les trois types de ligne (indices de {@link #TAGS}). */
    public static final int LOCAL = 0, VISITOR = 1, PRESTIGE = 2;
    /** Jetons des types, tels qu'écrits après « @ » dans une ligne. */
    public static final String[] TAGS = {"local", "visiteur", "prestige"};

    /** Part d'une maison visiteuse : 1/CAP_DIV du besoin de la ligne, arrondi au-dessus. */
    public static final int CAP_DIV = 8;
    /** Jours après l'ouverture avant qu'un membre puisse livrer sur une ligne visiteur. */
    public static final int SOLO_DAYS = 7;

    /** Plaque du tableau. */
    public static final int PLAQUE = 8;

    /** Garde-corps : lignes au plus par contrat. */
    public static final int LINES_MAX = 8;
    /** Garde-corps : quantité maximale d'une ligne. */
    public static final int COUNT_MAX = 4096;

    /** Un jour en millisecondes. */
    public static final long DAY_MS = 86_400_000L;

    /**
     * When it comes from parse, count is already in 1..COUNT_MAX and tag is an index into TAGS.
     */
    public record LineDef(String item, int count, int tag) { }

    private OrderRules() { }

    /**
     * Une ligne {@code "item|item * nombre @tag"} → sa définition, avec le premier item
     * disponible et le nombre borné à {@value #COUNT_MAX} ; null si la forme est cassée ou si
     * aucun item n'est disponible. {@code available} null accepte tout item.
     */
    public static LineDef parse(String spec, Predicate<String> available) {
        if (spec == null) return null;
        String s = spec.trim();
        // This takes the last '@' and the last '*'. The count sits between them, so a '*' after
        // the '@' is rejected.
        int at = s.lastIndexOf('@'), star = s.lastIndexOf('*');
        if (at < 0 || star < 0 || star > at) return null;
        int tag = -1;
        // Matching uses Locale.ROOT, so "@Local" is accepted under any default locale.
        String t = s.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < TAGS.length; i++) if (TAGS[i].equals(t)) tag = i;
        int need;
        // Example: "iron_ingot|gold_ingot * 5000 @local" gives (minecraft:iron_ingot, 4096, LOCAL)
        // if iron is available, else gold. A count too large for int throws and gives null, like
        // non-digits.
        try { need = Integer.parseInt(s.substring(star + 1, at).trim()); }
        catch (NumberFormatException e) { return null; }
        if (tag < 0 || need <= 0) return null;
        String id = s.substring(0, star).trim();
        // Alternatives are tried in order. Blank ones are skipped, and a bare name gets the
        // minecraft namespace before the availability test.
        for (String k : id.split("\\|")) {
            k = k.trim();
            if (k.isEmpty()) continue;
            if (k.indexOf(':') < 0) k = "minecraft:" + k;
            if (available == null || available.test(k)) return new LineDef(k, Math.min(COUNT_MAX, need), tag);
        }
        return null;
    }

    /** Maisons visiteuses distinctes nécessaires selon le niveau du contrat. */
    public static int visitorsNeeded(int level) {
        return level >= 3 ? 4 : 2;
    }

    /** Plafond d'une maison visiteuse sur une ligne : le besoin divisé par {@code CAP_DIV},
     *  arrondi au-dessus, au moins 1. */
    public static int playerCap(int need) {
        // Example: need 20 gives (20 + 7) / 8 = 3; need 1 gives 1.
        return Math.max(1, (need + CAP_DIV - 1) / CAP_DIV);
    }

    /** Ligne de commande : besoin, avancement, livraisons par identité et par maison. */
    public static final class Line {
        public final String item;
        public final int need;
        public final int tag;
        public int have;
        /** Part livrée par la production du village (voir {@link #prodRoom}). */
        public int byVillage;
        /** Livraisons par identité. */
        public final Map<String, Integer> by = new LinkedHashMap<>();
        /** Livraisons visiteuses par maison ; le plafond s'y mesure. */
        public final Map<String, Integer> byHouse = new LinkedHashMap<>();

        public Line(String item, int need, int tag) {
            // A null item becomes empty and need is raised to at least 1.
            this.item = item == null ? "" : item;
            this.need = Math.max(1, need);
            this.tag = tag;
        }

        public boolean full() {
            return have >= need;
        }
    }

    /**
     * Contrat. {@code doneAt} = moment de clôture ; 0 tant qu'il est ouvert.
     */
    public static final class Order {
        public long key;
        public final int type;
        /** Niveau : 3 et plus demande 4 maisons visiteuses, sinon 2. */
        public final int level;
        public long openedAt;
        public long doneAt;
        public final List<Line> lines = new ArrayList<>();
        /** Maisons visiteuses distinctes (seuil de clôture). */
        public final Set<String> visitors = new LinkedHashSet<>();
        /** Dernier nom connu par identité. */
        public final Map<String, String> names = new LinkedHashMap<>();
        /** Identités visiteuses distinctes. */
        public final Set<String> guests = new LinkedHashSet<>();

        public Order(long key, int type, int level, long openedAt) {
            this.key = key;
            this.type = type;
            this.level = level;
            this.openedAt = openedAt;
        }

        public boolean done() {
            // An order closed at time 0 or earlier reads as open.
            return doneAt > 0L;
        }
    }

    /** Ouvre un contrat avec au plus {@value #LINES_MAX} lignes. */
    public static Order open(long key, int type, int level, List<LineDef> defs, long now) {
        Order o = new Order(key, type, level, now);
        if (defs != null) for (LineDef d : defs) {
            // Extra definitions are dropped silently. Null defs give an order with no lines, which
            // complete never accepts and fromJson reads as corrupt.
            if (o.lines.size() >= LINES_MAX) break;
            o.lines.add(new Line(d.item(), d.count(), d.tag()));
        }
        return o;
    }

    /** Une ligne visiteur s'ouvre aux membres {@link #SOLO_DAYS} jours après l'ouverture. */
    public static boolean soloOpen(Order o, long now) {
        // The product is computed in long: 7 days is 604,800,000 ms.
        return now - o.openedAt >= SOLO_DAYS * DAY_MS;
    }

    /** Verse jusqu'à {@code offered} items dans la ligne {@code li} au nom de {@code who}.
     *  Renvoie les items pris. Un visiteur est plafonné par maison ; un membre ne livre sur une
     *  ligne visiteur qu'après {@link #SOLO_DAYS} jours, à deux items par unité.
     *  @param who identité créditée
     */
    public static int deliver(Order o, int li, String who, String name, boolean member,
                              int offered, long now) {
        return deliver(o, li, who, who, name, member, offered, now);
    }

    /** {@link #deliver} avec la maison du visiteur : le plafond se mesure par maison, le crédit
     *  reste à {@code who}. Une maison vide ou null vaut {@code who}. */
    public static int deliver(Order o, int li, String who, String house, String name, boolean member,
                              int offered, long now) {
        // A closed order, a bad index, nothing offered or no identity means nothing is taken.
        if (o == null || o.done() || li < 0 || li >= o.lines.size() || offered <= 0 || who == null) return 0;
        if (house == null || house.isEmpty()) house = who;
        Line l = o.lines.get(li);
        int room = l.need - l.have;
        if (room <= 0) return 0;
        int units;
        if (member) {
            if (l.tag == VISITOR) {
                if (!soloOpen(o, now)) return 0;
                // Members pay two items per unit on visitor lines. Example: offered 5 with room 10
                // takes 2 units and returns 4, leaving one item.
                units = Math.min(offered / 2, room);
            } else {
                units = Math.min(offered, room);
            }
        } else {
            // Visitors are capped per house on every line type. If left is zero or negative,
            // nothing is taken.
            int left = playerCap(l.need) - l.byHouse.getOrDefault(house, 0);
            units = Math.min(offered, Math.min(room, left));
        }
        if (units <= 0) return 0;
        l.have += units;
        // by counts units, not items, so a member's credit on a visitor line is half the items
        // taken.
        l.by.merge(who, units, Integer::sum);
        // Only visitors are tracked by house and in visitors and guests. Each set stops growing at
        // 256 entries, as in fromJson.
        if (!member) {
            l.byHouse.merge(house, units, Integer::sum);
            if (o.visitors.size() < 256) o.visitors.add(house);
            if (o.guests.size() < 256) o.guests.add(who);
        }
        // Names are recorded for members too. An empty or null name keeps the last known one.
        if (name != null && !name.isEmpty()) o.names.put(who, name);
        return units * (member && l.tag == VISITOR ? 2 : 1);
    }

    /** Ce que la production du village peut encore livrer sur une ligne locale : sa part
     *  ({@link ProdRules#orderShare}) moins ce qu'il a déjà livré, bornée par le manque ;
     *  0 si la ligne n'est pas locale. */
    public static int prodRoom(Line l) {
        if (l == null || l.tag != LOCAL) return 0;
        // Never negative, even when byVillage already passes the share or the line is full.
        return Math.max(0, Math.min(ProdRules.orderShare(l.need) - l.byVillage, l.need - l.have));
    }

    /** Verse au plus {@code units} items produits par le village sur {@code l} ; crédite
     *  {@code have} et {@code byVillage}, pas {@code by}. Renvoie la part versée. */
    public static int prodDeliver(Line l, int units) {
        // Negative units take nothing. byVillage rises with have, so prodRoom shrinks on the next
        // call. by is untouched, so village items never appear in totals.
        int k = Math.min(Math.max(0, units), prodRoom(l));
        l.have += k;
        l.byVillage += k;
        return k;
    }

    /**
     * Contrat complet ? Toutes les lignes pleines, et assez de maisons visiteuses distinctes
     * pour le niveau — ou deux fois {@link #SOLO_DAYS} jours écoulés depuis l'ouverture.
     */
    public static boolean complete(Order o, long now) {
        if (o == null || o.lines.isEmpty()) return false;
        // Every line must be full in all cases. The visitor count or 14 days since opening decides
        // only after that. This does not set doneAt.
        for (Line l : o.lines) if (!l.full()) return false;
        return o.visitors.size() >= visitorsNeeded(o.level)
                || now - o.openedAt >= 2 * SOLO_DAYS * DAY_MS;
    }

    /** Totaux par identité sur toutes les lignes, décroissants ; à égalité, par clé. */
    public static List<Map.Entry<String, Integer>> totals(Order o) {
        Map<String, Integer> t = new LinkedHashMap<>();
        for (Line l : o.lines)
            for (Map.Entry<String, Integer> e : l.by.entrySet()) t.merge(e.getKey(), e.getValue(), Integer::sum);
        List<Map.Entry<String, Integer>> out = new ArrayList<>(t.entrySet());
        // Sorts descending by units; ties go by String.compareTo, which is case-sensitive.
        out.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey())
                : Integer.compare(b.getValue(), a.getValue()));
        return out;
    }

    /** Les 8 premiers bienfaiteurs, puis un seul tiré parmi les autres (selon seed et clé). */
    public static List<String> benefactors(Order o, long seed) {
        List<Map.Entry<String, Integer>> all = totals(o);
        List<String> out = new ArrayList<>();
        // At most 9 names: the top 8 by total, plus one picked among the rest with an index offset
        // by 8.
        for (int i = 0; i < all.size() && i < 8; i++) out.add(all.get(i).getKey());
        if (all.size() > 8) {
            int pick = 8 + SimHash.mod(SimHash.mix(seed, o.key), all.size() - 8);
            out.add(all.get(pick).getKey());
        }
        return out;
    }

    /** Sérialise pour le store. */
    public static JsonObject toJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("key", o.key);
        j.addProperty("type", o.type);
        j.addProperty("level", o.level);
        j.addProperty("opened", o.openedAt);
        // Field names must match fromJson; byVillage is stored as "village".
        j.addProperty("done", o.doneAt);
        JsonArray ls = new JsonArray();
        for (Line l : o.lines) {
            JsonObject x = new JsonObject();
            x.addProperty("item", l.item);
            x.addProperty("need", l.need);
            x.addProperty("tag", l.tag);
            x.addProperty("have", l.have);
            x.addProperty("village", l.byVillage);
            JsonObject by = new JsonObject();
            JsonObject bh = new JsonObject();
            for (Map.Entry<String, Integer> e : l.by.entrySet()) by.addProperty(e.getKey(), e.getValue());
            for (Map.Entry<String, Integer> e : l.byHouse.entrySet()) bh.addProperty(e.getKey(), e.getValue());
            x.add("by", by);
            x.add("byHouse", bh);
            ls.add(x);
        }
        j.add("lines", ls);
        JsonArray v = new JsonArray();
        for (String s : o.visitors) v.add(s);
        j.add("visitors", v);
        JsonObject n = new JsonObject();
        for (Map.Entry<String, String> e : o.names.entrySet()) n.addProperty(e.getKey(), e.getValue());
        j.add("names", n);
        // guests is written only when non-empty, and fromJson treats it as optional.
        if (!o.guests.isEmpty()) {
            JsonArray g = new JsonArray();
            for (String u : o.guests) g.add(u);
            j.add("guests", g);
        }
        return j;
    }

    /** Relit un contrat ; null si corrompu ou sans ligne. */
    public static Order fromJson(JsonObject j) {
        try {
            // key, type, level and lines are required, and a missing one throws into the catch.
            // opened and done default to 0, so an order without done reads as open.
            Order o = new Order(j.get("key").getAsLong(), j.get("type").getAsInt(),
                    j.get("level").getAsInt(), j.has("opened") ? j.get("opened").getAsLong() : 0L);
            o.doneAt = j.has("done") ? j.get("done").getAsLong() : 0L;
            for (JsonElement el : j.getAsJsonArray("lines")) {
                if (o.lines.size() >= LINES_MAX) break; // garde-corps stockage
                if (!el.isJsonObject()) continue;
                JsonObject x = el.getAsJsonObject();
                Line l = new Line(x.get("item").getAsString(), x.get("need").getAsInt(),
                        x.get("tag").getAsInt());
                // have is clamped to 0..need; byVillage is only floored at 0.
                l.have = Math.max(0, Math.min(l.need, x.has("have") ? x.get("have").getAsInt() : 0));
                l.byVillage = Math.max(0, x.has("village") ? x.get("village").getAsInt() : 0);
                if (x.has("by") && x.get("by").isJsonObject())
                    for (Map.Entry<String, JsonElement> e : x.getAsJsonObject("by").entrySet())
                        if (l.by.size() < 256) l.by.put(e.getKey(), Math.max(0, e.getValue().getAsInt()));
                if (x.has("byHouse") && x.get("byHouse").isJsonObject())
                    for (Map.Entry<String, JsonElement> e : x.getAsJsonObject("byHouse").entrySet())
                        if (l.byHouse.size() < 256)
                            l.byHouse.put(e.getKey(), Math.max(0, e.getValue().getAsInt()));
                o.lines.add(l);
            }
            if (j.has("visitors")) for (JsonElement el : j.getAsJsonArray("visitors")) if (o.visitors.size() < 256) o.visitors.add(el.getAsString());
            if (j.has("names") && j.get("names").isJsonObject())
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("names").entrySet()) if (o.names.size() < 256) o.names.put(e.getKey(), e.getValue().getAsString());
            if (j.has("guests") && j.get("guests").isJsonArray())
                for (JsonElement el : j.getAsJsonArray("guests")) if (o.guests.size() < 256) o.guests.add(el.getAsString());
            // An order with no line left counts as corrupt.
            return o.lines.isEmpty() ? null : o;
        } catch (RuntimeException e) {
            // A missing member or a wrong JSON type anywhere voids the whole contract, never a
            // partial one.
            return null;
        }
    }

    /** Vue en lecture seule. */
    public static <T> List<T> view(List<T> l) {
        // Changes to the backing list show through the view; only writes through the view are
        // refused.
        return Collections.unmodifiableList(l);
    }
}
