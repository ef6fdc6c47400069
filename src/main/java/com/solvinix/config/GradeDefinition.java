package com.solvinix.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.data.StatType;

import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record GradeDefinition(
    String id,
    String displayName,
    int phase,
    int color,
    long activePlaytimeHours,
    long distinctLoginDays,
    long blocksPlaced,
    long blocksBroken,
    long distanceTraveled,
    long mobKills,
    long itemsCrafted,
    long cropsHarvested,
    long moneyEarned,
    long moneySpent,
    long tradesCompleted,
    long uniqueChunksVisited,
    long votes,
    int anyOfMask
) {

    // StatType declaration order is the bit index for the anyOf mask.
    // values() is cached to avoid cloning.
    private static final StatType[] TYPES = StatType.values();
    /**
     * Index i must be the key for the StatType with ordinal i, so this list follows the enum's
     * declaration order. ACTIVE_PLAYTIME_MINUTES maps to "activePlaytimeHours" because the
     * configured field holds hours.
     */
    private static final String[] JSON_KEYS = {
        "activePlaytimeHours", "distinctLoginDays", "blocksPlaced", "blocksBroken",
        "distanceTraveled", "mobKills", "itemsCrafted", "cropsHarvested",
        "moneyEarned", "moneySpent", "tradesCompleted", "uniqueChunksVisited", "votes"
    };

    /** Constructor without the anyOf mask, for call sites that don't use it. */
    public GradeDefinition(
        String id,
        String displayName,
        int phase,
        int color,
        long activePlaytimeHours,
        long distinctLoginDays,
        long blocksPlaced,
        long blocksBroken,
        long distanceTraveled,
        long mobKills,
        long itemsCrafted,
        long cropsHarvested,
        long moneyEarned,
        long moneySpent,
        long tradesCompleted,
        long uniqueChunksVisited,
        long votes
    ) {
        // A mask of 0 means no anyOf group, so every stat must be met on its own.
        this(id, displayName, phase, color, activePlaytimeHours, distinctLoginDays,
            blocksPlaced, blocksBroken, distanceTraveled, mobKills, itemsCrafted,
            cropsHarvested, moneyEarned, moneySpent, tradesCompleted,
            uniqueChunksVisited, votes, 0);
    }

    public static int bit(StatType t) {
        // The bit position is the ordinal, so reordering StatType changes what every stored or
        // transmitted mask means. An int mask has room for 32 types.
        return 1 << t.ordinal();
    }

    // --- anyOf semantics ---

    /** Does this grade's anyOf group contain type t (with a positive threshold)? */
    public boolean inAnyOf(StatType t) {
        // A flagged member with a threshold of 0 is not treated as part of the group, so it can
        // never stand in for another member.
        return (anyOfMask & bit(t)) != 0 && getThreshold(t) > 0;
    }

    /** Another member of t's anyOf group, or null. */
    public StatType alternativeOf(StatType t) {
        if (!inAnyOf(t)) return null;
        // Returns the first other member in StatType declaration order, even when several exist.
        for (StatType o : TYPES) if (o != t && inAnyOf(o)) return o;
        return null;
    }

    /**
     * Whether the threshold for t is met by `stat`. An unneeded type
     * (threshold <= 0) is always met; otherwise t's own value must reach its
     * threshold, or, when t is in the anyOf group, another member of the group
     * must reach its own threshold. When `active` is non-null, only group
     * members it accepts count.
     */
    public boolean statMet(StatType t, ToLongFunction<StatType> stat,
                           Predicate<StatType> active) {
        long th = getThreshold(t);
        // A threshold of 0 or less marks a stat as not required, so it passes for any player.
        if (th <= 0 || stat.applyAsLong(t) >= th) return true; // unneeded / met on its own
        if (!inAnyOf(t)) return false;
        for (StatType o : TYPES) {
            // A member only counts against its own threshold. For example, with mobKills 100 and
            // cropsHarvested 500 in one group, 10 kills and 600 crops still meet mobKills.
            if (o != t && inAnyOf(o) && (active == null || active.test(o))
                    && stat.applyAsLong(o) >= getThreshold(o)) return true;
        }
        return false;
    }

    public boolean statMet(StatType t, ToLongFunction<StatType> stat) {
        return statMet(t, stat, null);
    }

    /** Stable camelCase token for a StatType, used in the anyOf declaration. */
    public static String jsonKey(StatType t) { return JSON_KEYS[t.ordinal()]; }

    public static StatType byJsonKey(String key) {
        // Returns null for a key that matches no StatType. Callers treat null as unknown.
        for (StatType t : TYPES) if (JSON_KEYS[t.ordinal()].equals(key)) return t;
        return null;
    }

    /** Copy of this grade with the given anyOf mask. */
    public GradeDefinition withAnyOf(int mask) {
        return new GradeDefinition(id, displayName, phase, color, activePlaytimeHours,
                distinctLoginDays, blocksPlaced, blocksBroken, distanceTraveled, mobKills,
                itemsCrafted, cropsHarvested, moneyEarned, moneySpent, tradesCompleted,
                uniqueChunksVisited, votes, mask);
    }

    /** Copy of this grade with mobKills and cropsHarvested replaced. */
    public GradeDefinition withMobsAndCrops(long mobs, long crops) {
        // The anyOf mask is kept, so a group that includes mobs or crops still applies after the
        // new thresholds.
        return new GradeDefinition(id, displayName, phase, color, activePlaytimeHours,
                distinctLoginDays, blocksPlaced, blocksBroken, distanceTraveled, mobs,
                itemsCrafted, crops, moneyEarned, moneySpent, tradesCompleted,
                uniqueChunksVisited, votes, anyOfMask);
    }

    /** Threshold for any stat type. ACTIVE_PLAYTIME_MINUTES derives from the
     *  activePlaytimeHours field, converted to minutes. */
    public long getThreshold(StatType type) {
        // There is no default branch, so a new StatType constant must get a case here before this
        // compiles.
        return switch (type) {
            // Hours are converted to minutes, so 5 configured hours give a threshold of 300.
            case ACTIVE_PLAYTIME_MINUTES -> activePlaytimeHours * 60;
            case DISTINCT_LOGIN_DAYS -> distinctLoginDays;
            case BLOCKS_PLACED -> blocksPlaced;
            case BLOCKS_BROKEN -> blocksBroken;
            case DISTANCE_TRAVELED -> distanceTraveled;
            case MOB_KILLS -> mobKills;
            case ITEMS_CRAFTED -> itemsCrafted;
            case CROPS_HARVESTED -> cropsHarvested;
            case MONEY_EARNED -> moneyEarned;
            case MONEY_SPENT -> moneySpent;
            case TRADES_COMPLETED -> tradesCompleted;
            case UNIQUE_CHUNKS_VISITED -> uniqueChunksVisited;
            case VOTES -> votes;
        };
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("displayName", displayName);
        obj.addProperty("phase", phase);
        // Pads to six hex digits, so 255 is written as 0x0000FF. fromJson reads this form back.
        obj.addProperty("color", String.format("0x%06X", color));
        obj.addProperty("activePlaytimeHours", activePlaytimeHours);
        obj.addProperty("distinctLoginDays", distinctLoginDays);
        obj.addProperty("blocksPlaced", blocksPlaced);
        obj.addProperty("blocksBroken", blocksBroken);
        obj.addProperty("distanceTraveled", distanceTraveled);
        obj.addProperty("mobKills", mobKills);
        obj.addProperty("itemsCrafted", itemsCrafted);
        obj.addProperty("cropsHarvested", cropsHarvested);
        obj.addProperty("moneyEarned", moneyEarned);
        obj.addProperty("moneySpent", moneySpent);
        obj.addProperty("tradesCompleted", tradesCompleted);
        obj.addProperty("uniqueChunksVisited", uniqueChunksVisited);
        obj.addProperty("votes", votes);
        if (anyOfMask != 0) {
            JsonArray any = new JsonArray();
            // Keys are written in ordinal order. A single-bit mask set through withAnyOf is
            // written here but reads back as 0 in fromJson.
            for (StatType t : TYPES) if ((anyOfMask & bit(t)) != 0) any.add(jsonKey(t));
            obj.add("anyOf", any);
        }
        return obj;
    }

    public static GradeDefinition fromJson(JsonObject obj) {
        // Color is stored as a hex string "0xRRGGBB" or a decimal number; fall back to gray if absent
        String colorStr = obj.has("color") ? obj.get("color").getAsString() : "0x888888";
        int color;
        if (colorStr.startsWith("0x") || colorStr.startsWith("0X")) {
            // The hex prefix is checked in either case; any other text is parsed as a decimal
            // number.
            color = Integer.parseInt(colorStr.substring(2), 16);
        } else {
            color = Integer.parseInt(colorStr);
        }
        // id and displayName have no default, unlike the other fields, so an object missing either
        // key fails here.
        String id = obj.get("id").getAsString();

        return new GradeDefinition(
            id,
            obj.get("displayName").getAsString(),
            obj.has("phase") ? obj.get("phase").getAsInt() : 1,
            color,
            obj.has("activePlaytimeHours") ? obj.get("activePlaytimeHours").getAsLong() : 0,
            obj.has("distinctLoginDays") ? obj.get("distinctLoginDays").getAsLong() : 0,
            obj.has("blocksPlaced") ? obj.get("blocksPlaced").getAsLong() : 0,
            obj.has("blocksBroken") ? obj.get("blocksBroken").getAsLong() : 0,
            obj.has("distanceTraveled") ? obj.get("distanceTraveled").getAsLong() : 0,
            obj.has("mobKills") ? obj.get("mobKills").getAsLong() : 0,
            obj.has("itemsCrafted") ? obj.get("itemsCrafted").getAsLong() : 0,
            obj.has("cropsHarvested") ? obj.get("cropsHarvested").getAsLong() : 0,
            obj.has("moneyEarned") ? obj.get("moneyEarned").getAsLong() : 0,
            obj.has("moneySpent") ? obj.get("moneySpent").getAsLong() : 0,
            obj.has("tradesCompleted") ? obj.get("tradesCompleted").getAsLong() : 0,
            obj.has("uniqueChunksVisited") ? obj.get("uniqueChunksVisited").getAsLong() : 0,
            obj.has("votes") ? obj.get("votes").getAsLong() : 0,
            anyOfOf(obj)
        );
    }

    /**
     * Parse the "anyOf" declaration: an array of stat keys. Unknown and
     * duplicate keys are skipped; only groups of >= 2 distinct members are
     * kept, otherwise the mask is 0.
     */
    private static int anyOfOf(JsonObject obj) {
        // An anyOf value that is not an array is ignored and gives an empty group.
        if (!obj.has("anyOf") || !obj.get("anyOf").isJsonArray()) return 0;
        int mask = 0;
        int n = 0;
        for (JsonElement e : obj.getAsJsonArray("anyOf")) {
            // Non-string entries and unknown keys are skipped rather than rejected.
            StatType t = e.isJsonPrimitive() ? byJsonKey(e.getAsString()) : null;
            // A repeated key is skipped so that it is not counted twice toward the two-member
            // minimum.
            if (t == null || (mask & bit(t)) != 0) continue;
            mask |= bit(t);
            n++;
        }
        // A group needs at least two distinct members to offer an alternative. A lone valid key
        // gives 0.
        return n >= 2 ? mask : 0;
    }

    /**
     * The write order must match decode field for field, with the int mask last.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(id);
        buf.writeUtf(displayName);
        buf.writeInt(phase);
        buf.writeInt(color);
        buf.writeLong(activePlaytimeHours);
        buf.writeLong(distinctLoginDays);
        buf.writeLong(blocksPlaced);
        buf.writeLong(blocksBroken);
        buf.writeLong(distanceTraveled);
        buf.writeLong(mobKills);
        buf.writeLong(itemsCrafted);
        buf.writeLong(cropsHarvested);
        buf.writeLong(moneyEarned);
        buf.writeLong(moneySpent);
        buf.writeLong(tradesCompleted);
        buf.writeLong(uniqueChunksVisited);
        buf.writeLong(votes);
        buf.writeInt(anyOfMask);
    }

    public static GradeDefinition decode(RegistryFriendlyByteBuf buf) {
        return new GradeDefinition(
            buf.readUtf(),
            buf.readUtf(),
            buf.readInt(),
            buf.readInt(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readLong(),
            buf.readInt()
        );
    }
}
