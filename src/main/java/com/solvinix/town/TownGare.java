package com.solvinix.town;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/**
 * The town's railway station (special type 11).
 *
 * <p>{@link #second} watches each valid station for Create carriage
 * contraptions parked near it. A train not seen recently triggers a guest
 * arrival on the platform, at most once per {@link #TRAIN_GAP} per station.
 * The class also supplies platform positions and arrival points, and the
 * level-2 gate that requires a clock or a bell on the platform.
 */
final class TownGare {
    private TownGare() {}

    /** Horizontal radius around the station anchor that is watched, in blocks. */
    static final int TRAIN_R = 16;
    /** Ticks (two minutes) before the same train or station counts as fresh again. */
    static final long TRAIN_GAP = 2400;
    /** Seen-train stamps kept. */
    private static final int SEEN_MAX = 256;
    /** Per-station last-arrival stamps kept. */
    private static final int GARES_MAX = 512;

    private static final Random RND = new Random();
    /** Station-keyed train id → last sighting. LRU-bounded. */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Long> e) {
            return size() > SEEN_MAX;
        }
    };
    /** Station key → last arrival, so one station does not trigger twice within the gap. */
    private static final Map<Long, Long> GARE_AT = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Long> e) {
            return size() > GARES_MAX;
        }
    };
    /** Stations already told about the missing clock, so the complaint is sent once. */
    private static final Set<String> GATE_TOLD = new HashSet<>();
    /**
     * Scratch list of sightings that count as new in the current pass. It is reused across calls,
     * and only the first `failed` entries belong to the running pass.
     */
    private static final UUID[] FRESH = new UUID[32];

    /** Create's carriage contraption type, resolved once; null when Create is absent. */
    private static EntityType<?> trainType;
    private static boolean resolved;

    private static EntityType<?> train() {
        if (!resolved) {
            // Set before the lookup so the registry is asked only once, even when Create is
            // absent.
            resolved = true;
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("create", "carriage_contraption");
            trainType = BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                    ? BuiltInRegistries.ENTITY_TYPE.get(rl) : null;
        }
        return trainType;
    }

    /** Per-second tick: watches every valid station of the town for trains. */
    static void second(Bourg town, long now) {
        if (town.devSpecials.isEmpty() || !TownSpecials.has(town, 11)) return;
        EntityType<?> type = train();
        if (type == null) return; // Create absent
        ServerLevel level = TownService.levelOf(town.dim);
        if (level == null) return;
        for (Bourg.DevSpecial s : town.devSpecials) {
            if (s.valid && s.type == 11) watch(level, town, s, type, now);
        }
    }

    private static void watch(ServerLevel level, Bourg town, Bourg.DevSpecial s,
                              EntityType<?> type, long now) {
        // getChunkNow does not load the chunk, so a station in an unloaded chunk is skipped rather
        // than loaded.
        if (level.getChunkSource().getChunkNow(s.ax >> 4, s.az >> 4) == null) return;
        // The box is 33 blocks across (anchor ±16 plus one for the anchor block itself) and 17
        // blocks tall.
        AABB box = new AABB(s.ax - TRAIN_R, s.ay - 8, s.az - TRAIN_R,
                s.ax + TRAIN_R + 1, s.ay + 9, s.az + TRAIN_R + 1);
        int seen = 0;
        int failed = 0;
        // The town id sits at bit 40 and up, so stations of different towns get different keys
        // while s.key stays below 2^40. Example: town 3, key 5 gives 3 << 40 ^ 5 = 3298534883333.
        long stationKey = ((long) town.id) << 40 ^ s.key;
        for (var t : level.getEntities((Entity) null, box, tr -> tr.getType() == type)) {
            // Counts every train in the box, including those that the circle test below drops.
            if (++seen > 32) break; // cap the bodies inspected per station
            double hx = t.getX() - (s.ax + 0.5);
            double hz = t.getZ() - (s.az + 0.5);
            if (hx * hx + hz * hz > (double) TRAIN_R * TRAIN_R) continue; // outside the circle
            UUID seenKey = t.getUUID();
            // Mix the station key in so each station tracks its own sightings.
            seenKey = new UUID(seenKey.getMostSignificantBits() ^ stationKey,
                    seenKey.getLeastSignificantBits());
            // The stamp is refreshed even for a known train, so a train parked for good stays
            // "met" and never triggers again while it stays.
            Long last = SEEN.put(seenKey, now);
            // A stamp later than now counts as fresh, so a clock that went backwards cannot
            // silence a train.
            if (last != null && now - last <= TRAIN_GAP && now >= last) continue; // met it already
            if (failed < FRESH.length) FRESH[failed++] = seenKey;
        }
        if (failed == 0) return;
        Long gare = GARE_AT.get(stationKey);
        // Sightings are kept here, not removed, so a train that comes while the station is cooling
        // down is spent. It triggers again only after it has been away for TRAIN_GAP.
        if (gare != null && now >= gare && now - gare < TRAIN_GAP) return; // station triggered recently
        int[] p = platform(s);
        // No arrival: forget these sightings so a later pass can retry.
        if (!inZone(town, p[0], p[2])
                || !TownGuests.trainArrival(town, p[0], p[2], 1 + RND.nextInt(3), now)) {
            for (int i = 0; i < failed; i++) SEEN.remove(FRESH[i]);
            return;
        }
        // The station is stamped only after a successful arrival.
        GARE_AT.put(stationKey, now);
    }

    /** The platform position: the second claim when present, else the anchor. */
    static int[] platform(Bourg.DevSpecial s) {
        if (s.claims.size() > 1) {
            long k = s.claims.get(1);
            return new int[] { RoomProbe.unpackX(k), RoomProbe.unpackY(k), RoomProbe.unpackZ(k) };
        }
        return new int[] { s.ax, s.ay, s.az };
    }

    /** Writes x, y, z of every valid in-zone platform into {@code out}; returns the count. */
    static int platforms(Bourg town, int[] out) {
        int n = 0;
        for (Bourg.DevSpecial s : town.devSpecials) {
            // Stops once no full x, y, z triple fits. A 9-slot array takes at most three
            // platforms.
            if (n * 3 + 2 >= out.length) break;
            if (!s.valid || s.type != 11) continue;
            int[] p = platform(s);
            if (!inZone(town, p[0], p[2])) continue;
            out[n * 3] = p[0]; out[n * 3 + 1] = p[1]; out[n * 3 + 2] = p[2];
            n++;
        }
        return n;
    }

    /** Where a newcomer arrives, in order: a station platform, an airfield, then
     *  the town edge. Returns x, z and 1 for a platform or airfield, 0 for the edge. */
    static int[] arrivalPoint(Bourg town, int tx, int tz, int id) {
        // The first valid in-zone station in list order wins, not the nearest one.
        for (Bourg.DevSpecial s : town.devSpecials) {
            if (!s.valid || s.type != 11) continue;
            int[] p = platform(s);
            if (inZone(town, p[0], p[2])) return new int[] { p[0], p[2], 1 };
        }
        int[] pad = TownAerodrome.arrivalPoint(town);
        // The pad is x, y, z, and only x and z are returned.
        if (pad != null) return new int[] { pad[0], pad[2], 1 };
        int[] e = TownDev.edgePoint(town, tx, tz, id);
        return new int[] { e[0], e[1], 0 };
    }

    /** Whether the column lies within the town radius. */
    private static boolean inZone(Bourg b, int x, int z) {
        // Measured from the column centre. The radius is squared in double so large radii cannot
        // overflow int.
        return b.dist2(x + 0.5, z + 0.5) <= (double) b.radius * b.radius;
    }

    /** The nearest walkable cell without flag 2 within three cells of {@code (px, pz)}, or -1. */
    static int cellNear(TownGrid grid, int px, int pz) {
        int best = -1, bd = Integer.MAX_VALUE;
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                int d = dx * dx + dz * dz;
                // The strict comparison keeps the first cell in scan order among equal distances.
                // It also skips lookups that cannot improve. The search area is the full 7×7
                // square, corners included.
                if (d >= bd) continue;
                int n = grid.cellAt(px + dx, pz + dz);
                if (n >= 0 && grid.walkable(n) && (grid.cellFlags[n] & 2) == 0) {
                    best = n; bd = d;
                }
            }
        }
        return best;
    }

    /** Whether the block at {@code p} is a station fixture (thing 15). */
    static boolean station(ServerLevel level, int[] p) {
        int w = TownBuildings.source(level).word(p[0], p[1], p[2]);
        return RoomProbe.thing(w) == 15;
    }

    /** Last clock-or-bell check per station: {now, blocked}. LRU-bounded. */
    private static final java.util.Map<Long, long[]> GATE_AT = new java.util.LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Long, long[]> e) { return size() > 512; }
    };
    static final long GATE_EVERY = 200;  // level-check cadence per station
    private static boolean clockOrBell(RoomProbe.Source src, Bourg.DevSpecial s) {
        for (int x = s.minX; x <= s.maxX; x++) {
            for (int z = s.minZ; z <= s.maxZ; z++) {
                for (int y = s.minY; y <= s.maxY; y++) {
                    int w = src.word(x, y, z);
                    // An unloaded block reads as "no clock", so the gate blocks until the next
                    // check after GATE_EVERY.
                    if (w == Integer.MIN_VALUE) return false; // unloaded room — not yet
                    // thing 18 is a clock; bit 0x10000 marks a bell
                    if (RoomProbe.thing(w) == 18 || (w & 0x10000) != 0) return true;
                }
            }
        }
        return false;
    }

    /**
     * The second-level gate: raising a station to level 2 requires a Create
     * clock or a bell inside its area. Returns true when the upgrade is blocked,
     * and tells the town once per station.
     */
    static boolean levelGate(Bourg town, Bourg.DevSpecial spot) {
        // Only the step from level 1 to level 2 is gated.
        if (spot == null || spot.type != 11 || spot.level + 1 != 2) return false;
        long now = TownService.now();
        long key = ((long) town.id) << 40 ^ spot.key;
        long[] c = GATE_AT.get(key);
        // The cached verdict is reused for 200 ticks. A stamp later than now forces a new scan.
        if (c != null && now >= c[0] && now - c[0] < GATE_EVERY) return c[1] != 0;
        ServerLevel level = TownService.levelOf(town.dim);
        // Blocked but not cached, so the next call retries.
        if (level == null) return true; // level not loaded
        boolean block = !clockOrBell(TownBuildings.source(level), spot);
        GATE_AT.put(key, new long[] { now, block ? 1 : 0 });
        if (!block) return false;
        // Past 4096 stations the whole set is dropped, so those stations may be told again.
        if (GATE_TOLD.size() > 4096) GATE_TOLD.clear();
        // A station stays marked after it passes, so a later block sends no second notice.
        if (GATE_TOLD.add(town.id + "#" + spot.key)) {
            TownJournal.add(town, "\u2605",
                    "Niveau 2 de la gare : il faut une horloge Create ou une cloche sur le quai.");
            TownDev.crierLine(town, "Oyez ! Le chef de gare reclame une horloge pour le quai !",
                    TownService.now());
        }
        return true;
    }
}
