package com.solvinix.client;

import com.solvinix.network.ResourceBombStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;

/**
 * Côté CLIENT : snapshot du stock de bombes boostées + des bombes en cours
 * (fin calée localement sur l'horloge client à la réception).
 */
public final class ResourceBombClient {
    private ResourceBombClient() {}

    /** Identifiants et libellés des puissances et des types de bombe. */
    public static final String[] POWER_IDS = {"petite", "moyenne", "grosse"};
    public static final String[] POWER_LABELS = {"Petite +25 %", "Moyenne +75 %", "Grosse +200 %"};
    public static final String[] KIND_IDS = {"peche", "butin", "xp", "minerai"};
    public static final String[] KIND_LABELS = {"Peche", "Butin", "XP", "Minerais"};

    /** Une bombe en cours, vue côté client (fin en horloge locale). */
    public record Run(int kind, int power, String by, long endsAt, int queued, int count) {}

    /**
     * Indexed by power: 0 petite, 1 moyenne, 2 grosse, the same order as POWER_IDS.
     */
    private static final int[] stock = new int[3];
    private static final List<Run> runs = new ArrayList<>();

    /**
     * Replaces the whole snapshot. End times are turned from seconds left into local
     * Util.getMillis time, so they do not depend on the server's clock. Example: 90 s left at now
     * = 1000 gives endsAt 91 000.
     */
    public static void set(ResourceBombStatePacket p) {
        stock[0] = p.petite();
        stock[1] = p.moyenne();
        stock[2] = p.grosse();
        runs.clear();
        long now = Util.getMillis();
        for (var r : p.running()) {
            runs.add(new Run(r.kind(), r.power(), r.by(), now + r.secondsLeft() * 1000L, r.queued(), r.count()));
        }
    }

    /** Met à jour le compteur sans attendre le prochain snapshot (jamais à la baisse). */
    public static void setCount(int kind, int count) {
        for (int i = 0; i < runs.size(); i++) {
            var r = runs.get(i);
            // Only raises the count, so an older, lower value cannot undo a newer one. Every run
            // of that kind is updated.
            if (r.kind() == kind && count > r.count()) {
                runs.set(i, new Run(r.kind(), r.power(), r.by(), r.endsAt(), r.queued(), count));
            }
        }
    }

    /**
     * Out-of-range powers return 0 instead of throwing.
     */
    public static int stock(int power) { return power >= 0 && power < 3 ? stock[power] : 0; }

    public static int total() { return stock[0] + stock[1] + stock[2]; }

    /** Bombes en cours (fin encore dans le futur). */
    public static List<Run> running() {
        long now = Util.getMillis();
        List<Run> out = new ArrayList<>();
        // Finished runs are only filtered out here. They stay in the list until the next snapshot.
        for (var r : runs) if (r.endsAt() > now) out.add(r);
        return out;
    }

    /** Minutes restantes (plancher 1) pour l'affichage. */
    public static long minutesLeft(Run r) {
        // Rounds up to whole minutes: 61 s left shows 2. A run already ended still shows 1.
        return Math.max(1, (r.endsAt() - Util.getMillis() + 59_999) / 60_000);
    }

    public static boolean visible() { return total() > 0 || !running().isEmpty(); }

    public static String kindLabel(int k) {
        return k >= 0 && k < KIND_LABELS.length ? KIND_LABELS[k] : "?";
    }

    public static String powerTag(int p) {
        // Any value other than 0 or 1 shows "+200 %", including out-of-range values.
        return p == 0 ? "+25 %" : p == 1 ? "+75 %" : "+200 %";
    }

    /** Orange des bombes. */
    public static final int ORANGE = 0xFFF08A24;
}
