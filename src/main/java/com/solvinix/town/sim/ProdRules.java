package com.solvinix.town.sim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * La production continue d'un village : chaque métier produit à sa cadence,
 * minute par minute, et ce qu'il produit va d'abord à la garnison, puis aux
 * commandes locales, puis à la réserve. Un métier dont rien ne peut recevoir
 * le produit est mis en pause.
 */
public final class ProdRules {
    private ProdRules() {}

    /** Les six métiers productifs ; l'indice sert aussi de bit dans pausedMask. */
    public static final int BUCHERON = 0;
    public static final int PAYSAN = 1;
    public static final int BERGER = 2;
    public static final int PECHEUR = 3;
    public static final int APICULTEUR = 4;
    public static final int MINEUR = 5;
    public static final int JOBS = 6;

    /** Plafond de producteurs par métier. */
    public static final int[] MAX_PRODUCERS = {2, 4, 1, 1, 1, 1};

    /** Durée d'un jour de production, en minutes. */
    public static final int DAY_MINUTES = 90;
    /** Le repos accumulé est plafonné à deux jours. */
    public static final int REST_MAX_DAYS = 2;
    /** Une réserve ne dépasse jamais 27 piles. */
    public static final int RESERVE_STACKS = 27;
    /** La réserve d'un produit est plafonnée à trois jours de production. */
    public static final int RESERVE_CAP_DAYS = 3;
    /** Multiplicateur plafonné à ×1,5. */
    public static final int MULT_MAX = 1500;
    /** Coup de main : +10 % chacun, +30 % au plus. */
    public static final int HELP_EACH = 100;
    public static final int HELP_MAX = HELP_EACH * 3;
    /** La garnison est servie jusqu'à deux jours de stock, et au plus six
     *  jours de rations par jour. */
    public static final int GARRISON_LOW_DAYS = 2;
    public static final int GARRISON_DAILY_DAYS = 6;
    /** Part d'une commande que le village peut servir, en centièmes. */
    public static final int ORDER_SHARE_PCT = 25;

    // Le fermier : au moins une terre labourée, un fermier de plus par six
    // terres ; pour douze terres, 16 récoltes et 4 graines par jour.
    public static final int FIELD_MIN = 1;
    public static final int TILES_PER_FARMER = 6;
    public static final int HARVEST_PER_12 = 16;
    public static final int SEEDS_PER_12 = 4;

    /** Le charbon du mineur, limité par jour. */
    public static final String COAL = "minecraft:coal";
    public static final int COAL_MAX = 4;

    private static final int MAX_KEYS = 64;

    // --- Classes de matière refusées ---------------------------------------
    public static final int T_ORES = 1;
    public static final int T_GEMS = 2;
    public static final int T_INGOTS = 4;
    public static final int T_RAW = 8;
    public static final int T_NUGGETS = 16;
    public static final int T_STORAGE = 32;
    public static final int T_COMPONENTS = 64;
    private static final int T_REFUSED = T_ORES | T_GEMS | T_INGOTS | T_RAW | T_NUGGETS | T_STORAGE;
    private static final String[] FORBIDDEN = {
            "minecraft:diamond", "minecraft:emerald", "minecraft:netherite_scrap", "minecraft:ancient_debris",
            "minecraft:trial_key", "minecraft:ominous_trial_key",
            "minecraft:diamond_block", "minecraft:emerald_block",
            "minecraft:netherite_ingot", "minecraft:netherite_block",
            "minecraft:coal_block"
    };
    private static final String[] FORBIDDEN_WORDS = {"diamond", "emerald", "netherite", "_ore", "raw_", "trial_key", "vote_key"};
    private static final String[] DYES = {"white","orange","magenta","light_blue","yellow","lime","pink","gray","light_gray","cyan","purple","blue","brown","green","red","black"};

    /** Groupes de transformeurs et leur plafond de crafts par jour. */
    public static final int G_BAKER = 0;
    public static final int G_COOK = 1;
    public static final int G_CARPENTER = 2;
    public static final int G_SMITH = 3;
    public static final int G_MILLER = 4;
    public static final int GROUPS = 5;
    public static final int[] GROUP_MAX = {16, 8, 8, 8, 16};

    /** Ce que le monde sait d'un objet. */
    public interface ItemInfo {
        /** Classes de matière : minerai, lingot… (T_ORES…). */
        int flags(String id);
        /** Taille de pile. */
        default int maxStack(String id) { return defaultStack(id); }
    }

    /** Les ressources du voisinage qui déterminent la production. */
    public static final class Sources {
        public int trees;
        public String log = "minecraft:oak_log";
        public int tilled;
        /** Ce qui sort d'une terre, et sa graine. */
        public String crop;
        public String seed;
        /** Moutons par couleur de laine. */
        public final int[] sheep = new int[16];
        public int chickens;
        public boolean fishing;
        /** Eau froide : moins de morue, un peu de saumon. */
        public boolean coldWater;
        public int hives;
        public boolean mine;
        public String rock = "minecraft:cobblestone";
    }

    /** Une ligne de production : au rythme plein, ce métier rapporte ceci par jour. */
    public static final class Line {
        public final int job;
        public final String item;
        public final int perDay;
        final String key;

        public Line(int job, String item, int perDay) {
            this.job = job;
            this.item = item;
            this.perDay = Math.max(0, perDay);
            this.key = job + ":" + item;
        }

        @Override public String toString() { return key + " x" + perDay; }
    }

    /** Le contexte de calcul de la production. */
    public static final class Ctx {
        /** Durée du jour de production, en minutes. */
        public int dayMinutes = DAY_MINUTES;
        /** Facteur de rang, en millièmes. */
        public int rankMilli = 1000;
        /** Multiplicateur par métier, en millièmes. */
        public final int[] multMilli = new int[JOBS];
        public List<Line> lines = Collections.emptyList();
        public ItemInfo info;
        /** Bits des groupes de transformeurs disponibles. */
        public int transformers;
        /** Create est présent : la farine peut être produite. */
        public boolean create;

        public Ctx() { Arrays.fill(multMilli, 1000); }
    }

    /** Une commande : son total, ce qui est rempli, et ce que le village y a porté. */
    public static final class Order {
        public final String item;
        public final int total;
        /** Seule une commande locale peut être servie par le village. */
        public final boolean local;
        public int filled;
        public int byVillage;

        public Order(String item, int total, boolean local, int filled, int byVillage) {
            this.item = item != null ? item : "";
            this.total = Math.max(0, total);
            this.local = local;
            this.filled = Math.max(0, filled);
            this.byVillage = Math.max(0, byVillage);
        }

        /** Ce que le village peut encore livrer : borné par sa part et par le reste dû. */
        public int room() {
            // Example: an order for 64 allows 16 from the village. With 10 already given and 60
            // filled, the room is min(6, 4) = 4.
            return local
                    ? Math.max(0, Math.min(orderShare(total) - byVillage, total - filled))
                    : 0;
        }
    }

    /** Les besoins servis par la production : garnison et commandes. */
    public static final class Needs {
        public boolean garrison = true;
        /** Gardes présents. */
        public int present;
        /** Rations par garde et par jour. */
        public int ration = 3;
        /** Rations en stock à la garnison. */
        public int stock;
        public int foodCap = 10;
        public List<Order> orders = Collections.emptyList();
    }

    /** Ce qu'une minute (ou un service) a produit et où c'est allé. */
    public static final class Result {
        public int gained;
        public int garrisonRations;
        public int pausedMask;
        /** Plus aucune capacité aujourd'hui. */
        public boolean dayDone;
        public final Map<String, Integer> created = new LinkedHashMap<>();
        public final Map<String, Integer> garrisonItems = new LinkedHashMap<>();
        public final Map<String, Integer> orderItems = new LinkedHashMap<>();
        /** Ce qui entre dans la réserve, et ce que les transformeurs consomment et rendent. */
        public final Map<String, Integer> stored = new LinkedHashMap<>();
        public final Map<String, Integer> transfoIn = new LinkedHashMap<>();
        public final Map<String, Integer> transfoOut = new LinkedHashMap<>();

        public void clear() {
            gained = 0;
            garrisonRations = 0;
            pausedMask = 0;
            dayDone = false;
            created.clear();
            garrisonItems.clear();
            orderItems.clear();
            stored.clear();
            transfoIn.clear();
            transfoOut.clear();
        }

        public boolean isEmpty() {
            // stored and transfoIn are not checked. Anything stored is already in created, and any
            // transfoIn has its transfoOut.
            return created.isEmpty() && garrisonItems.isEmpty()
                    && transfoOut.isEmpty() && orderItems.isEmpty();
        }
    }

    /** Nombre de producteurs utiles pour un métier selon les ressources. */
    public static int producers(int job, Sources s) {
        return switch (job) {
            case BUCHERON -> s.trees >= 8 ? 2 : s.trees >= 2 ? 1 : 0;
            // Farmers needed: tiles divided by six, rounded up, at most four. Example: 13 tiles
            // need 3 farmers.
            case PAYSAN -> s.tilled < FIELD_MIN || s.crop == null ? 0
                    : Math.min(MAX_PRODUCERS[PAYSAN], (s.tilled + TILES_PER_FARMER - 1) / TILES_PER_FARMER);
            case BERGER -> sheep(s) >= 2 || s.chickens >= 2 ? 1 : 0;
            case PECHEUR -> s.fishing ? 1 : 0;
            case APICULTEUR -> s.hives >= 1 ? 1 : 0;
            case MINEUR -> s.mine && s.rock != null ? 1 : 0;
            default -> 0;
        };
    }

    /** Les lignes de production, sans les lignes vides ni les objets refusés. */
    public static List<Line> yields(Sources s, ItemInfo info) {
        List<Line> out = new ArrayList<>();
        woodcutter(s, out);
        farmer(s, out);
        shepherd(s, out);
        fisher(s, out);
        beekeeper(s, out);
        miner(s, out);
        out.removeIf(l -> l.perDay <= 0 || !allowed(l.item, info));
        return out;
    }

    private static void woodcutter(Sources s, List<Line> out) {
        int n = producers(BUCHERON, s);
        if (n == 0 || s.log == null) return;

        boolean rich = s.trees >= 4;
        // Example: 8 trees or more give two woodcutters and 32 + 32 = 64 logs with 4 saplings. Two
        // or three trees give 16 logs and 1 sapling.
        out.add(new Line(BUCHERON, s.log, (rich ? 32 : 16) + (n == 2 ? 32 : 0)));

        int saplings = (rich ? 2 : 1) + (n == 2 ? 2 : 0);
        String sapling = saplingOf(s.log);
        if (sapling != null) out.add(new Line(BUCHERON, sapling, saplings));

        if (s.log.equals("minecraft:oak_log") || s.log.equals("minecraft:dark_oak_log")) {
            out.add(new Line(BUCHERON, "minecraft:apple", saplings));
        }
    }

    private static void farmer(Sources s, List<Line> out) {
        // Example: 13 tiles give min(48, ⌈208 / 12⌉) = 18 crops and min(12, ⌈52 / 12⌉) = 5 seeds a
        // day.
        int n = producers(PAYSAN, s);
        if (n == 0) return;
        // Proportionnel aux terres (arrondi au-dessus), plafonné par fermier.
        out.add(new Line(PAYSAN, s.crop, Math.min(HARVEST_PER_12 * n,
                (s.tilled * HARVEST_PER_12 + 11) / 12)));
        if (s.seed != null) {
            out.add(new Line(PAYSAN, s.seed, Math.min(SEEDS_PER_12 * n,
                    (s.tilled * SEEDS_PER_12 + 11) / 12)));
        }
    }

    private static void shepherd(Sources s, List<Line> out) {
        if (producers(BERGER, s) == 0) return;
        if (sheep(s) >= 2) {
            // Douze laines par jour, réparties en commençant par la couleur la plus nombreuse.
            boolean[] done = new boolean[16];
            for (int left = 12; left > 0;) {
                int best = -1;
                for (int c = 0; c < 16; c++) {
                    if (!done[c] && s.sheep[c] > 0
                            && (best < 0 || s.sheep[c] > s.sheep[best])) best = c;
                }
                // With fewer than 12 sheep in total, the loop ends once all colours are used, and
                // the wool produced is less than 12.
                if (best < 0) break;
                done[best] = true;
                int k = Math.min(left, s.sheep[best]);
                out.add(new Line(BERGER, "minecraft:" + DYES[best] + "_wool", k));
                left -= k;
            }
        }
        // One egg a day per two chickens, at most 8.
        if (s.chickens >= 2) out.add(new Line(BERGER, "minecraft:egg", Math.min(8, s.chickens / 2)));
    }

    private static void fisher(Sources s, List<Line> out) {
        if (producers(PECHEUR, s) == 0) return;
        out.add(new Line(PECHEUR, "minecraft:cod", s.coldWater ? 8 : 10));
        if (s.coldWater) out.add(new Line(PECHEUR, "minecraft:salmon", 2));
    }

    private static void beekeeper(Sources s, List<Line> out) {
        if (producers(APICULTEUR, s) == 0) return;
        out.add(new Line(APICULTEUR, "minecraft:honeycomb", s.hives >= 3 ? 6 : 3));
    }

    private static void miner(Sources s, List<Line> out) {
        if (producers(MINEUR, s) == 0) return;
        out.add(new Line(MINEUR, s.rock, 48));
        out.add(new Line(MINEUR, "minecraft:gravel", 8));
        out.add(new Line(MINEUR, "minecraft:flint", 2));
        out.add(new Line(MINEUR, "minecraft:coal", 4));
    }

    private static int sheep(Sources s) {
        int n = 0;
        for (int v : s.sheep) n += Math.max(0, v);
        return n;
    }

    /** La pousse d'une bûche : propagule pour le palétuvier, pousse sinon. */
    public static String saplingOf(String log) {
        if (log == null || !log.endsWith("_log")) return null;
        String base = log.substring(0, log.length() - 4);
        // Example: "minecraft:mangrove_log" gives "minecraft:mangrove_propagule". A name that does
        // not end in "_log" gives null.
        return base.endsWith("mangrove") ? base + "_propagule" : base + "_sapling";
    }

    // --- Ce que la réserve reçoit ------------------------------------------

    /** Un objet peut-il être produit : ni interdit, ni composant, ni minerai,
     *  gemme, lingot… ; le charbon fait exception aux classes refusées. */
    public static boolean allowed(String id, ItemInfo info) {
        if (id == null || id.isEmpty()) return false;
        // An id without a namespace is checked as "minecraft:" + id.
        String k = id.indexOf(':') < 0 ? "minecraft:" + id : id;
        for (String f : FORBIDDEN) if (f.equals(k)) return false;
        int flags = info != null ? info.flags(k) : 0;
        // The component check comes before the coal exception, so coal marked as a component is
        // refused.
        if ((flags & T_COMPONENTS) != 0) return false;
        // Coal is let through before the refused classes and forbidden words are checked.
        if (COAL.equals(k)) return true;
        if ((flags & T_REFUSED) != 0) return false;
        for (String w : FORBIDDEN_WORDS) if (k.contains(w)) return false;
        return true;
    }

    public static int defaultStack(String id) {
        return "minecraft:egg".equals(id) ? 16 : 64;
    }

    /** Multiplicateur d'un métier : maître, second bâtiment, moral et coup de main. */
    public static int multMilli(boolean master, boolean building, double morale, int helpers) {
        double m = Double.isNaN(morale) ? 0 : Math.max(0, Math.min(1, morale));
        // Example: a master, morale 0.5 and two helpers give 1000 + 250 + 50 + 200 = 1500. NaN
        // morale counts as zero.
        long total = 1000 + (master ? 250 : 0) + (building ? 250 : 0)
                + Math.round(100 * m)
                + Math.min(HELP_MAX, HELP_EACH * Math.max(0, helpers));
        return (int) Math.min(MULT_MAX, total);
    }

    /** Facteur selon le rang dans l'équipe : plein, moitié, puis quart. */
    public static int rankMilli(int grade) {
        return grade <= 0 ? 1000 : grade == 1 ? 500 : 250;
    }

    /** Rang de chacun dans son groupe : les plus anciens d'abord, l'identifiant départage. */
    public static int[] teamRanks(int[] jobs, long[] recruited, int[] ids) {
        int[] out = new int[jobs.length];
        for (int i = 0; i < jobs.length; i++) {
            for (int j = 0; j < jobs.length; j++) {
                if (j == i || jobs[j] != jobs[i]) continue;
                // A guard's rank is the number of guards in the same job who were recruited
                // earlier, or at the same time with a smaller id. Distinct ids give distinct
                // ranks. recruited and ids are indexed like jobs.
                if (recruited[j] < recruited[i]
                        || (recruited[j] == recruited[i] && ids[j] < ids[i])) out[i]++;
            }
        }
        return out;
    }

    /** Part d'une commande que le village peut servir. */
    public static int orderShare(int total) {
        // The division rounds down. An order for 3 leaves no share to the village.
        return Math.max(0, total) * ORDER_SHARE_PCT / 100;
    }

    /** Durée du jour, bornée entre dix minutes et une journée entière. */
    private static int dayMinutes(Ctx c) {
        // With the day bounded to 10..1440 minutes, unit() stays below 1.44·10⁹.
        return Math.max(10, Math.min(1440, c.dayMinutes));
    }

    /** Une unité produite, dans l'échelle de l'accumulateur. */
    private static long unit(int dayMinutes) {
        return dayMinutes * 1_000_000L;
    }

    // --- Le fil des minutes -------------------------------------------------

    /** Passage à un nouveau jour : le repos se crédite des jours sautés ou
     *  inactifs, l'historique d'effectif glisse, les compteurs du jour repartent. */
    static void roll(State st, long day, Ctx c) {
        int dm = dayMinutes(c);
        // A date earlier than the current one changes nothing. Only the first day (day < 0) or a
        // move forward resets the counters.
        if (st.day != day && (st.day < 0 || day >= st.day)) {
            if (st.day >= 0) {
                long gap = day - st.day;
                // The days skipped between the two dates earn rest, plus the day just ended if no
                // minute ran in it (raw == 0). The total is capped at two days. Example: from day
                // 5 to day 8 with activity on day 5 gives min(2, 3 − 1 + 0) = 2 days.
                long credit = Math.min(2, gap - 1 + (st.raw == 0 ? 1 : 0));
                // The rest stock never goes above REST_MAX_DAYS × dm. A negative value read from
                // state counts as zero.
                st.rest = (int) Math.min((long) REST_MAX_DAYS * dm,
                        Math.max(0, st.rest) + credit * dm);
                // eff1 and eff2 hold the workforce of the previous two days. A gap wipes whichever
                // of them falls on an inactive day.
                if (gap == 1) { st.eff2 = st.eff1; st.eff1 = st.eff; }
                else if (gap == 2) { st.eff2 = st.eff; st.eff1 = 0; }
                else { st.eff1 = 0; st.eff2 = 0; }
            }
            st.day = day;
            st.garrison = 0;
            st.base = 0;
            st.eff = 0;
            st.raw = 0;
            Arrays.fill(st.transfo, 0);
            st.made.clear();
            // The day's capacity is the base day plus the rest available at rollover. gain stops
            // once eff reaches this value.
            st.cap = dm + Math.max(0, st.rest);
            prune(st, c);
        }
    }

    /** Minutes effectives gagnées : la base du jour d'abord, puis le repos,
     *  qui peut doubler la minute tant qu'il en reste. */
    static int gain(State st, int dm) {
        int room = st.cap - st.eff;
        if (room <= 0) return 0;
        int g = 0;
        // The base day is used up first. The rest only serves once dm base minutes have been
        // counted.
        if (st.base < dm) { st.base++; g = 1; }
        else if (st.rest > 0) { st.rest--; g = 1; }
        if (g == 0) return 0;
        // A second minute is drawn from rest, which doubles the minute, only if the room left
        // takes more than one. So eff never goes above cap.
        if (g < room && st.rest > 0) { st.rest--; g++; }
        return g;
    }

    /** Retire les accumulateurs des lignes qui n'existent plus. */
    private static void prune(State st, Ctx c) {
        // The keys are only scanned when there are more accumulators than lines.
        if (st.acc.size() <= c.lines.size()) return;
        Iterator<String> it = st.acc.keySet().iterator();
        while (it.hasNext()) {
            String k = it.next();
            boolean live = false;
            for (Line l : c.lines) if (l.key.equals(k)) { live = true; break; }
            if (!live) it.remove();
        }
    }

    /**
     * Une minute de production : chaque ligne accumule à sa cadence et place
     * ce qui est entier. Les métiers dont aucune ligne ne peut rien placer
     * sont marqués en pause.
     */
    public static Result minute(State st, long day, Ctx c, Needs n, Result out) {
        out.clear();
        roll(st, day, c);
        // The counter saturates at Integer.MAX_VALUE instead of going negative.
        st.raw = st.raw == Integer.MAX_VALUE ? st.raw : st.raw + 1;

        int taken = gain(st, dayMinutes(c));
        out.gained = taken;
        if (taken <= 0) {
            out.dayDone = true;
            return out;
        }
        st.eff += taken;

        // The full-reserve state is measured once before the loop. Stacks added during this minute
        // do not block the lines that follow.
        boolean full = stacks(st, c.info) >= RESERVE_STACKS;
        int has = 0;
        int open = 0;
        for (Line l : c.lines) {
            has |= 1 << l.job;
            if ((!full || wanted(st, n, l.item)) && !blocked(st, c, n, l.item)) {
                open |= 1 << l.job;
                accrue(st, c, n, l, taken, out);
            }
        }
        // A job is paused when it has lines but none of them could accrue this minute. A job with
        // no line is never marked.
        st.pausedMask = out.pausedMask = has & ~open;
        return out;
    }

    // --- Accumulation -------------------------------------------------------

    private static void accrue(State st, Ctx c, Needs n, Line l, int units, Result out) {
        long u = unit(dayMinutes(c));
        long mult = Math.max(0, Math.min(MULT_MAX, c.multMilli[l.job]));
        long rank = Math.max(0, Math.min(1000, c.rankMilli));
        // Each minute adds perDay scaled by the job multiplier and the rank factor, both in
        // thousandths. At full rate, after dm minutes the total is perDay × dm × 10⁶, which is
        // exactly perDay units. Example: 32 logs a day over a 90-minute day adds 32·10⁶ a minute
        // against a unit of 90·10⁶, so one log every 2.8 minutes or so. The product is computed in
        // long because units × perDay × 1000 × 1000 overflows int.
        long acc = st.acc.getOrDefault(l.key, 0L) + (long) units * l.perDay * mult * rank;
        long whole = acc / u;
        if (whole > 0) {
            // Au-delà de la limite du jour, l'excédent est perdu.
            int lim = limitLeft(st, l.item);
            if (whole > lim) {
                // Only the part above the daily limit is removed from the accumulator. The rest of
                // the whole units stays available for the next minute if the allocation refuses
                // it.
                acc -= (whole - lim) * u;
                whole = lim;
            }
            // whole is capped to int before it is handed to allocate. Only the units actually
            // placed are debited below.
            int served = allocate(st, c, n, l.item, (int) Math.min(Integer.MAX_VALUE, whole), out);
            // Ce qui n'a pas été placé reste dû, dans la limite d'un jour de production.
            acc -= (long) served * u;
        }
        // What could not be placed stays owed, but never more than one day's production of this
        // line. max(1, …) keeps the cap from being zero when perDay is 0.
        st.acc.put(l.key, Math.min(acc, u * Math.max(1, l.perDay)));
    }

    /** Ce qui peut encore être produit aujourd'hui : seul le charbon est limité. */
    private static int limitLeft(State st, String item) {
        // COAL_MAX matches the miner's daily coal line. Other items have no daily limit.
        return COAL.equals(item)
                ? Math.max(0, COAL_MAX - st.made.getOrDefault(item, 0))
                : Integer.MAX_VALUE;
    }

    /** La garnison ou une commande locale veut-elle encore cet objet. */
    private static boolean wanted(State st, Needs n, String item) {
        if (rations(item, n.foodCap) > 0 && garrisonWants(st, n) > 0) return true;
        for (Order o : n.orders) {
            if (o.item.equals(item) && o.room() > 0) return true;
        }
        return false;
    }

    private static boolean blocked(State st, Ctx c, Needs n, String item) {
        if (room(st, c, item) > 0) return false;
        // La nourriture passe même à réserve pleine tant que la garnison en veut.
        if (rations(item, n.foodCap) > 0 && garrisonWants(st, n) > 0) return false;
        for (Order o : n.orders) {
            if (o.item.equals(item) && o.room() > 0) return false;
        }
        return true;
    }

    /** Place des unités produites : garnison, puis commandes, puis réserve. */
    static int allocate(State st, Ctx c, Needs n, String item, int units, Result out) {
        // The order of the steps sets the priority: garrison, then orders, then reserve. Each step
        // only sees what the previous one left.
        int left = units;
        left -= toGarrison(st, n, item, left, out);
        left -= toOrders(n, item, left, out);
        left -= toReserve(st, c, item, left, out);
        int placed = units - left;
        if (placed > 0) {
            add(out.created, item, placed);
            // made counts what is placed, not what is produced. It is what limitLeft uses for the
            // coal limit.
            add(st.made, item, placed);
        }
        return placed;
    }

    /** Rations que la garnison accepte encore : jusqu'à deux jours de stock,
     *  et six jours de rations par jour au plus. */
    public static int garrisonWants(State st, Needs n) {
        if (!n.garrison || n.present <= 0 || n.ration <= 0) return 0;
        long per = (long) n.present * n.ration;
        // Example: 4 guards at 3 rations each gives 12 a day. The garrison accepts up to 24 −
        // stock, and no more than 72 − what it has already received today. The arithmetic is done
        // in long to avoid overflow.
        long w = Math.min(
                (long) GARRISON_LOW_DAYS * per - n.stock,
                (long) GARRISON_DAILY_DAYS * per - st.garrison);
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, w));
    }

    private static int toGarrison(State st, Needs n, String item, int units, Result out) {
        int value = rations(item, n.foodCap);
        if (value <= 0) return 0;
        int given = 0;
        // Food is handed over one unit at a time, and the need is recomputed after each ration.
        // The last unit can go past what the garrison wanted by up to one item's value.
        while (given < units && garrisonWants(st, n) > 0) {
            given++;
            feed(st, n, value, out);
        }
        if (given > 0) add(out.garrisonItems, item, given);
        return given;
    }

    private static void feed(State st, Needs n, int ration, Result out) {
        n.stock += ration;
        st.garrison += ration;
        out.garrisonRations += ration;
    }

    /** Remplit les commandes que le village peut encore servir. */
    private static int toOrders(Needs n, String item, int units, Result out) {
        int left = units;
        for (Order o : n.orders) {
            if (left <= 0 || !o.item.equals(item)) continue;
            int take = Math.min(left, o.room());
            if (take <= 0) continue;
            o.byVillage += take;
            o.filled += take;
            left -= take;
        }
        int served = units - left;
        if (served > 0) add(out.orderItems, item, served);
        return served;
    }

    /** La part qui entre dans la réserve, dans la limite de sa place. */
    private static int toReserve(State st, Ctx c, String item, int units, Result out) {
        int placed = Math.min(units, room(st, c, item));
        if (placed <= 0) return 0;
        add(st.stock, item, placed);
        add(out.stored, item, placed);
        return placed;
    }

    /** Valeur en rations d'un aliment pour la garnison ; zéro si ce n'en est pas un. */
    public static int rations(String item, int cap) {
        int nutrition = switch (item) {
            case "minecraft:bread", "minecraft:baked_potato", "minecraft:cooked_cod" -> 5;
            case "minecraft:apple" -> 4;
            case "minecraft:carrot" -> 3;
            default -> 0;
        };
        return nutrition == 0 ? 0 : GarrisonRules.foodValue(nutrition, cap);
    }

    /** Production quotidienne possible d'un objet, lignes et recettes comprises. */
    public static int dailyCap(Ctx c, String item) {
        int cap = 0;
        for (Line l : c.lines) {
            if (l.item.equals(item)) cap += l.perDay;
        }
        return cap + recipeCap(item);
    }

    /** Place restante dans la réserve pour un objet : trois jours de production
     *  au plus, et dans la limite des piles libres ou entamées. */
    public static int room(State st, Ctx c, String item) {
        int kept = st.stockOf(item);
        // The cap is three days of possible production, recipes included. An item no line and no
        // recipe can make never gets room.
        int byCap = RESERVE_CAP_DAYS * dailyCap(c, item) - kept;
        if (byCap <= 0) return 0;
        int max = maxStack(c.info, item);
        // The first term fills the partly used stack. Example: 70 items in stacks of 64 leave 58
        // places in the second stack. The free stacks then add 64 each. stacks() already counts
        // this item's own stacks.
        int partial = kept % max == 0 ? 0 : max - kept % max;
        long byStacks = partial
                + (long) Math.max(0, RESERVE_STACKS - stacks(st, c.info)) * max;
        return (int) Math.min(byCap, byStacks);
    }

    /** Nombre de piles occupées dans la réserve. */
    public static int stacks(State st, ItemInfo info) {
        int n = 0;
        for (Map.Entry<String, Integer> e : st.stock.entrySet()) {
            int max = maxStack(info, e.getKey());
            // Stacks are counted rounded up: 65 items in stacks of 64 take 2.
            n += (e.getValue() + max - 1) / max;
        }
        return n;
    }

    /** Retire jusqu'à n objets de la réserve ; rend le nombre retiré. */
    public static int take(State st, String item, int n) {
        int have = st.stockOf(item);
        int k = Math.max(0, Math.min(have, n));
        // When the whole stock is taken, the key is removed rather than kept at zero. So stacks()
        // and the JSON never see empty entries.
        if (k == have) st.stock.remove(item);
        else if (k > 0) st.stock.put(item, have - k);
        return k;
    }

    private static int maxStack(ItemInfo info, String item) {
        int m = info != null ? info.maxStack(item) : defaultStack(item);
        // The stack size is kept between 1 and 99, which rules out a division by zero in room()
        // and stacks().
        return Math.max(1, Math.min(99, m));
    }

    // --- Les transformations -------------------------------------------------

    /** Une recette de transformeur : groupe, entrée, sortie. Une entrée nulle
     *  prend la bûche la plus abondante de la réserve. */
    record Recipe(int group, String in, int inN, String out, int outN) {}

    static final Recipe BREAD = new Recipe(G_BAKER, "minecraft:wheat", 3, "minecraft:bread", 1);
    static final Recipe BAKED = new Recipe(G_BAKER, "minecraft:potato", 1, "minecraft:baked_potato", 1);
    static final Recipe COOKED = new Recipe(G_COOK, "minecraft:cod", 1, "minecraft:cooked_cod", 1);
    static final Recipe CHARCOAL = new Recipe(G_SMITH, null, 1, "minecraft:charcoal", 1);
    static final Recipe FLOUR = new Recipe(G_MILLER, "minecraft:wheat", 1, "create:wheat_flour", 1);
    private static final Recipe[] FOR_GARRISON = {BREAD, BAKED, COOKED};
    private static final Recipe[] FIXED = {BREAD, BAKED, COOKED, CHARCOAL, FLOUR};

    /** Production quotidienne maximale d'un objet par les transformeurs. */
    private static int recipeCap(String item) {
        // Planks: four per craft, and the carpenter's daily cap.
        if (item.endsWith("_planks")) return 4 * GROUP_MAX[G_CARPENTER];
        for (Recipe r : FIXED) {
            if (r.out.equals(item)) return r.outN * GROUP_MAX[r.group];
        }
        return 0;
    }

    /** Les transformeurs nourrissent la garnison depuis la réserve, puis
     *  servent les commandes qu'ils savent fabriquer. */
    public static Result serve(State st, long day, Ctx c, Needs n, Result out) {
        out.clear();
        roll(st, day, c);
        for (Recipe r : FOR_GARRISON) {
            if ((c.transformers & 1 << r.group) == 0) continue;
            int value = rations(r.out, n.foodCap);
            // Each craft gives exactly one item and one feed. The loop stops at the group's daily
            // cap, when input is short, or when the garrison is satisfied. Bread and baked
            // potatoes share the baker's cap, and bread is served first.
            while (garrisonWants(st, n) > 0 && craft(st, r, r.in, out)) {
                feed(st, n, value, out);
                add(out.garrisonItems, r.out, 1);
            }
        }
        for (Order o : n.orders) orderCrafts(st, c, o, out);
        return out;
    }

    private static void orderCrafts(State st, Ctx c, Order o, Result out) {
        if (o.room() <= 0) return;
        Recipe r = recipeFor(o.item, c);
        if (r == null || (c.transformers & 1 << r.group) == 0) return;
        // The log for charcoal is chosen once per order. If it runs out, the loop stops even when
        // other logs remain.
        String in = r.in != null ? r.in : bestLog(st);
        if (in == null) return;
        int room;
        while ((room = o.room()) > 0) {
            int give = Math.min(room, r.outN);
            // Le surplus d'un craft va à la réserve ; sans place, on ne craft pas.
            int extra = r.outN - give;
            // A craft makes outN items at once. The part the order does not take goes to the
            // reserve, so the craft is not done if that part does not fit. Example: 4 planks for
            // an order with room for 3 need 1 place in the reserve.
            if (extra > 0 && room(st, c, r.out) < extra) return;
            if (!craft(st, r, in, out)) return;
            o.byVillage += give;
            o.filled += give;
            add(out.orderItems, r.out, give);
            if (extra > 0) {
                add(st.stock, r.out, extra);
                add(out.stored, r.out, extra);
            }
        }
    }

    private static Recipe recipeFor(String item, Ctx c) {
        if (item.endsWith("_planks")) {
            // The input log is derived from the plank name: "minecraft:oak_planks" needs
            // "minecraft:oak_log", one log for four planks.
            return new Recipe(G_CARPENTER, item.substring(0, item.length() - 7) + "_log", 1, item, 4);
        }
        if (item.equals(CHARCOAL.out)) return CHARCOAL;
        if (item.equals(FLOUR.out) && c.create) return FLOUR;
        return null;
    }

    /** La bûche la plus abondante de la réserve. */
    private static String bestLog(State st) {
        String best = null;
        int n = 0;
        for (Map.Entry<String, Integer> e : st.stock.entrySet()) {
            // The strict comparison keeps the first log met, in insertion order, when counts are
            // tied.
            if (e.getKey().endsWith("_log") && e.getValue() > n) {
                best = e.getKey();
                n = e.getValue();
            }
        }
        return best;
    }

    private static boolean craft(State st, Recipe r, String in, Result out) {
        if (st.transfo[r.group] >= GROUP_MAX[r.group] || st.stockOf(in) < r.inN) return false;
        take(st, in, r.inN);
        st.transfo[r.group]++;
        add(out.transfoIn, in, r.inN);
        add(out.transfoOut, r.out, r.outN);
        return true;
    }

    /** Effectif du jour, en pourcentage du jour. */
    public static int percent(State st, int dm) {
        return st.eff * 100 / Math.max(1, dm);
    }

    /** Repos accumulé, en jours arrondis au-dessus. */
    public static int restDays(State st, int dm) {
        int d = Math.max(1, dm);
        // Example: 100 minutes of rest with a 90-minute day makes 2 days.
        return (st.rest + d - 1) / d;
    }

    /** Quantité produite aujourd'hui. */
    public static int made(State st, String item) {
        return st.made.getOrDefault(item, 0);
    }

    // --- État et persistance -------------------------------------------------

    public static final class State {
        /** Le jour courant ; -1 avant le premier. */
        public long day = -1;
        public int raw;
        public int eff, eff1, eff2, rest, cap;
        public int base;
        public int garrison;
        /** Crafts du jour par groupe de transformeurs. */
        public final int[] transfo = new int[GROUPS];
        public int pausedMask;
        final Map<String, Long> acc = new LinkedHashMap<>();
        final Map<String, Integer> made = new LinkedHashMap<>();
        final Map<String, Integer> stock = new LinkedHashMap<>();

        public Map<String, Integer> stockView() {
            return Collections.unmodifiableMap(stock);
        }
        public int stockOf(String item) {
            return stock.getOrDefault(item, 0);
        }

        /** Retire les objets inconnus ; rend ceux retirés de la réserve. */
        public List<String> dropUnknown(Predicate<String> known) {
            List<String> out = new ArrayList<>();
            Iterator<String> it = stock.keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                if (!known.test(k)) {
                    out.add(k);
                    it.remove();
                }
            }
            made.keySet().removeIf(k -> !known.test(k));
            // Les clés d'accumulateur sont « métier:objet ».
            acc.keySet().removeIf(k -> { int i = k.indexOf(':'); return i < 0 || !known.test(k.substring(i + 1)); });
            return out;
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("v", 1);
            o.addProperty("day", day);
            JsonArray m = new JsonArray();
            // This order of values is the one fromJson reads back by index. Both places must
            // change together.
            for (int v : new int[] {raw, eff, eff1, eff2, rest, cap, garrison, pausedMask, base}) m.add(v);
            o.add("min", m);
            JsonArray t = new JsonArray();
            for (int v : transfo) t.add(v);
            o.add("transfo", t);
            o.add("acc", longs(acc));
            o.add("made", ints(made));
            o.add("stock", ints(stock));
            return o;
        }

        public static State fromJson(JsonObject o) {
            State s = new State();
            if (o == null) return s;
            // On unreadable data, the fields already read are kept and the rest keeps its default
            // values.
            try {
                if (o.has("day")) s.day = o.get("day").getAsLong();
                int[] m = intArray(o, "min", 9);
                s.raw = m[0];
                s.eff = m[1];
                s.eff1 = m[2];
                s.eff2 = m[3];
                s.rest = m[4];
                s.cap = m[5];
                s.garrison = m[6];
                s.pausedMask = m[7];
                s.base = m[8];
                int[] t = intArray(o, "transfo", GROUPS);
                System.arraycopy(t, 0, s.transfo, 0, GROUPS);
                readLongs(o, "acc", s.acc);
                readInts(o, "made", s.made);
                readInts(o, "stock", s.stock);
            } catch (RuntimeException ignored) {
                // Données illisibles : on garde ce qui a pu être lu.
            }
            return s;
        }
    }

    private static void add(Map<String, Integer> m, String k, int n) {
        if (n != 0) m.merge(k, n, Integer::sum);
    }

    private static JsonObject ints(Map<String, Integer> m) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Integer> e : m.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static JsonObject longs(Map<String, Long> m) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Long> e : m.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static int[] intArray(JsonObject o, String key, int n) {
        int[] out = new int[n];
        if (!o.has(key) || !o.get(key).isJsonArray()) return out;
        JsonArray a = o.getAsJsonArray(key);
        // Missing values stay at 0, and negative ones are brought back to 0.
        for (int i = 0; i < n && i < a.size(); i++) out[i] = Math.max(0, a.get(i).getAsInt());
        return out;
    }

    private static void readInts(JsonObject o, String key, Map<String, Integer> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            if (into.size() >= MAX_KEYS) return;
            int v = e.getValue().getAsInt();
            // Zero or negative quantities and empty keys are not loaded. Loading stops at MAX_KEYS
            // entries.
            if (v > 0 && !e.getKey().isEmpty()) into.put(e.getKey(), v);
        }
    }

    private static void readLongs(JsonObject o, String key, Map<String, Long> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            if (into.size() >= MAX_KEYS) return;
            long v = e.getValue().getAsLong();
            if (v > 0 && !e.getKey().isEmpty()) into.put(e.getKey(), v);
        }
    }
}
