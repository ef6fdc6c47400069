package com.solvinix.crate;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PremiumCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Predicate;

/**
 * A crate's rolling strip: the items along the belt, the winning index, and
 * the belt's motion over time. The strip and its stop offset are derived from
 * a seed, so the same seed always gives the same roll.
 */
public final class RollStrip {

    /** Items on the strip. */
    public static final int SIZE = 56;
    /** Index of the winning item. */
    public static final int WIN = 46;

    /** Seconds before the belt starts rolling. */
    public static final float DELAY = 0.55f;
    /** Seconds of belt roll. */
    public static final float ROLL = 4.4f;
    /** Seconds of the final settling glide. */
    public static final float SETTLE = 0.35f;

    /** One card: the id, the displayed name and the rarity ordinal. */
    public record Item(String id, String name, int rarity) {}

    /**
     * The items are wrapped, not copied. Callers hand over a fresh list.
     */
    public final List<Item> items;
    public final int win;
    /** How many items SHORT of the winning index the belt lands before settling. */
    public final float shortBy;
    /** Index the belt starts from (capped at the winning index). */
    public static final int START = 6;
    static final float EASE = 4f;

    RollStrip(List<Item> items, int win, float shortBy) {
        this.items = Collections.unmodifiableList(items);
        this.win = win;
        this.shortBy = shortBy;
    }

    /** Builds a strip from given items; {@code win} is clamped into the list. */
    public static RollStrip of(List<Item> items, int win, long motionSeed) {
        // With an empty list, win still becomes 0, but there is no item at that index.
        int w = Math.max(0, Math.min(items.size() - 1, win));
        // The motion seed only sets the stop offset. The items are taken as given.
        return new RollStrip(new ArrayList<>(items), w, stopShort(motionSeed));
    }

    public Item won() {
        return items.get(win);
    }

    /** Ids along the strip, in order. */
    public List<String> ids() {
        List<String> out = new ArrayList<>(items.size());
        for (Item it : items) out.add(it.id());
        return out;
    }

    static Item item(ArmorSkins.Skin s) {
        return new Item(s.id(), s.name(), s.rarity().ordinal());
    }

    /**
     * A strip whose items are drawn from the given odds table, with the result
     * pinned at {@link #WIN}. A failed draw falls back to the result.
     */
    public static RollStrip forTable(CrateOdds.Table odds, ArmorSkins.Skin result, long seed) {
        SplittableRandom rng = new SplittableRandom(seed);
        List<Item> out = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            // The winner is always at 46 of 56, which leaves 9 cards after it that stay visible
            // past the stop.
            if (i == WIN) { out.add(item(result)); continue; }
            ArmorSkins.Skin s = CrateOdds.draw(odds, rng);
            // A failed draw repeats the result card, so the strip is always exactly SIZE cards
            // long.
            out.add(item(s != null ? s : result));
        }
        return new RollStrip(out, WIN, stopShort(seed));
    }

    /** Strip for an armor crate, drawn from that crate's odds table. */
    public static RollStrip forCrate(ArmorSkins.Crate crate, ArmorSkins.Skin result, long seed) {
        return forTable(CrateOdds.table(crate), result, seed);
    }

    /**
     * Strip for the Prestige crate, drawn from the premium catalog, with the
     * result pinned at {@link #WIN}. A failed draw falls back to the result.
     *
     * @param owned items the player already holds, or {@code null} when unknown
     * @throws IllegalArgumentException when the result is already owned
     */
    public static RollStrip forPrestige(Predicate<PremiumCatalog.Entry> owned,
                                        PremiumCatalog.Entry result, long seed) {
        // The check runs before anything is drawn, so an owned result never yields a strip.
        if (owned != null && owned.test(result))
            throw new IllegalArgumentException("result already owned: " + result.id());
        SplittableRandom rng = new SplittableRandom(seed);
        List<Item> out = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            PremiumCatalog.Entry e = i == WIN ? result : PremiumCatalog.draw(owned, rng);
            out.add(item((e != null ? e : result).card()));
        }
        return new RollStrip(out, WIN, stopShort(seed));
    }

    /**
     * A believable stop: the belt first lands up to 0.32 of a card short of the
     * winner, then settles onto it. Derived from the seed so every side computes
     * the same value.
     */
    static float stopShort(long seed) {
        // The seed is mixed with a constant before use, so this value differs from the stream that
        // drew the items from the same seed. The result lies in [0, 0.32).
        return 0.32f * new SplittableRandom(seed ^ 0x5DEECE66DL).nextFloat();
    }

    /** Offset (item lengths) at {@code u} seconds after the roll starts. */
    public float offset(float u) {
        // The belt starts at index 6, or at the winner when win is under 6.
        int start = Math.min(START, win);
        // For example, win 46, start 6 and shortBy 0.2 give a travel of 39.8 cards. When the
        // winner is closer than shortBy to the start, the travel is clamped to 0.
        float travel = Math.max(0f, (win - start) - shortBy);
        if (u <= 0f) return start;
        if (u < ROLL) {
            float x = u / ROLL;
            // This is a quartic ease-out. Halfway through the roll, x = 0.5 gives e = 0.9375, so
            // most of the distance is covered early. At x = 1 the belt sits at win - shortBy,
            // which is where the settle starts.
            float e = 1 - (float) Math.pow(1 - x, EASE);       // ease-out
            return start + travel * e;
        }
        // The settle eases quadratically from win - shortBy to win. After SETTLE seconds the
        // offset stays at win exactly.
        float q = Math.min(1f, (u - ROLL) / SETTLE);           // settles on the winner
        float e = 1 - (1 - q) * (1 - q);
        float from = win - shortBy;
        return from + shortBy * e;
    }

    /** Belt speed at {@code u}, in items/second. */
    public float speed(float u) {
        // Forward difference over 0.01 s. The value is always non-negative.
        float a = offset(u), b = offset(u + 0.01f);
        return Math.abs(b - a) / 0.01f;
    }

    /**
     * Times (with the belt speed) at which the item under the center changes,
     * over the whole roll and settle, skipping crossings closer than
     * {@code minGap} seconds to the previous kept one.
     */
    public List<float[]> crossings(float minGap) {
        List<float[]> out = new ArrayList<>();
        float last = -1;
        // Rounding picks the card under the center, so a crossing happens as the offset passes a
        // half card.
        int prev = Math.round(offset(0));
        // The 0.002 s step gives about 2650 samples over 5.3 s. The float sum can make the last
        // sample fall just short of the end.
        for (float u = 0; u <= ROLL + SETTLE; u += 0.002f) {
            int now = Math.round(offset(u));
            if (now != prev) {
                prev = now;
                // With a minGap of 0 or less, every crossing is kept.
                if (last < 0 || u - last >= minGap) {
                    out.add(new float[] { u, speed(u) });
                    last = u;
                }
            }
        }
        return out;
    }

    /** Seconds, from the hit, at which the belt starts rolling. */
    public static float bandStart(float antic) {
        return antic + DELAY;
    }

    /** Absolute seconds, from the hit, at which the band settles on the win. */
    public static float stop(float antic) {
        // With the current constants, this is antic + 0.55 + 4.4 + 0.35 = antic + 5.3 s.
        return bandStart(antic) + ROLL + SETTLE;
    }
}
