package com.solvinix.town;

import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.town.sim.DevRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fields and pens of a village: a recurring chunk-by-chunk sweep of the
 * village zone records its tilled plots, and animals standing near busy
 * gates are counted as penned livestock.
 */
final class TownFields {

    private TownFields() {}

    // -- Probes ----------------------------------------------------------------

    /** Awake ticks between two field sweeps of a village. */
    static final long SWEEP_EVERY = 12000L;

    /**
     * This caps the chunks read per step call, so a sweep spreads over many calls.
     */
    private static final int CHUNKS_PER_STEP = 16;

    /**
     * There is a single instance because only the village named by sweeping runs a sweep at a
     * time.
     */
    private static final SiteProbe SWEEP = new SiteProbe();

    /**
     * This is kept apart from SWEEP so an on-demand count never disturbs an in-flight sweep's
     * state.
     */
    private static final SiteProbe NOW = new SiteProbe();

    /** Per-village sweep state; a new entry starts due. */
    private static final class Rt {
        boolean due = true;
        boolean running;
        long awake; // awake ticks since the last sweep was armed
        int cx, cz; // chunk cursor
    }

    private static final Map<Integer, Rt> RT = new HashMap<>();

    /** Village whose sweep is in flight; only one village sweeps at a time. */
    private static int sweeping = -1;

    /**
     * This is the last time the in-flight sweep advanced, in the units of step's now. Another
     * village may take over once it is 600 old.
     */
    private static long sweepAt;

    static void clear() {
        RT.clear();
        sweeping = -1;
    }

    private static Rt rt(Bourg b) {
        if (RT.size() > 512) {
            // The holder's cursor is gone with the map, so sweeping is reset as well and no
            // village waits on a discarded sweep.
            RT.clear(); // bound the map: dropped villages simply sweep again
            sweeping = -1;
        }
        return RT.computeIfAbsent(b.id, k -> new Rt());
    }

    /** Requests a sweep of this village. */
    static void onWake(Bourg b) {
        var rt = rt(b);
        rt.due = true;
    }

    /** Called once per second: arms a sweep every SWEEP_EVERY awake ticks. */
    static void second(Bourg b) {
        var rt = rt(b);
        // Each call adds 20 ticks, so 12000 arms a sweep every 600 calls.
        rt.awake += 20;
        if (rt.awake >= SWEEP_EVERY) {
            rt.awake = 0;
            rt.due = true;
        }
    }

    /** Farmland cells of the valid fields. */
    static int validSoil(Bourg b) {
        int n = 0;
        for (var f : b.devFields) if (f.valid) n += Math.max(0, f.cells);
        return n;
    }

    /** Peasant posts granted by the valid soil. */
    static int posts(Bourg b) {
        return DevRules.fieldPostsTotal(validSoil(b));
    }

    /** Number of valid fields. */
    static int validCount(Bourg b) {
        int n = 0;
        for (var f : b.devFields) if (f.valid) n++;
        return n;
    }

    /**
     * Advances the village's field sweep by up to CHUNKS_PER_STEP chunks,
     * stopping early once a chunk yields plots. Commits the result when the
     * whole zone has been read. Returns false when nothing was done.
     */
    static boolean step(Bourg b, ServerLevel level, long now) {
        var rt = rt(b);
        if (!rt.running) {
            // Not due, or another village holds a recent sweep.
            if (!rt.due || (sweeping >= 0 && sweeping != b.id && now - sweepAt < 600L)) return false;
            if (!zoneLoaded(level, b)) {
                // Zone not loaded: retry soon instead of sweeping now.
                rt.due = false; rt.awake = SWEEP_EVERY - 200;
                return false;
            }
            rt.due = false;
            rt.running = true;
            sweeping = b.id;
            sweepAt = now;
            SWEEP.zoneBegin(b.x, b.y, b.z, b.radius);
            rt.cx = SWEEP.zoneChunkX0();
            rt.cz = SWEEP.zoneChunkZ0();
        }
        // If a stale hold was taken over by another village, this village drops its partial cursor
        // and queues a fresh sweep.
        if (sweeping != b.id) { rt.running = false; rt.due = true; return false; } // another village took the sweep
        sweepAt = now; // heartbeat
        var src = TownBuildings.source(level);
        for (int k = 0; k < CHUNKS_PER_STEP; k++) {
            // The cursor walks x0..x1 along a row, then the next z; once past z1, every chunk has
            // been read.
            if (rt.cz > SWEEP.zoneChunkZ1()) {
                rt.running = false;
                // The sweep slot is freed before commit, so other villages may start right away.
                sweeping = -1;
                commit(b, SWEEP.zoneEnd());
                return true;
            }
            int found = SWEEP.zoneChunk(src, rt.cx, rt.cz);
            if (found < 0) {
                // A chunk vanished mid-sweep: discard rather than commit a
                // truncated count, and retry soon.
                rt.running = false; sweeping = -1; rt.awake = SWEEP_EVERY - 200;
                return true;
            }
            if (++rt.cx > SWEEP.zoneChunkX1()) {
                rt.cx = SWEEP.zoneChunkX0();
                rt.cz++;
            }
            // Because of this break, a step may read fewer than CHUNKS_PER_STEP chunks; later
            // steps resume from the cursor.
            if (found > 0) break; // a few plots per tick stays cheap
        }
        return true;
    }

    private static boolean zoneLoaded(ServerLevel level, Bourg b) {
        // The radius is clamped to 1..64. For example, x = 0 with r = 64 checks chunks -4..4,
        // which is 9 per axis.
        int r = Math.min(64, Math.max(1, b.radius));
        // Shifting by 4 floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        for (int cx = (b.x - r) >> 4; cx <= (b.x + r) >> 4; cx++) {
            for (int cz = (b.z - r) >> 4; cz <= (b.z + r) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /** Probes the whole village zone at once, over the loaded chunks. */
    static SiteProbe.Site count(ServerLevel level, Bourg b) {
        TownBuildings.countProbe();
        return NOW.zone(TownBuildings.source(level), b.x, b.y, b.z, b.radius);
    }

    /**
     * Adopts a probe result as the village's fields. A probe that is unknown
     * or ran partly over unloaded chunks is ignored.
     */
    static void commit(Bourg b, SiteProbe.Site s) {
        // Only a complete probe is adopted; otherwise the stored fields stay exactly as they were.
        if (s.unknown || s.unloaded > 0) return;
        int postsBefore = posts(b);
        int validBefore = validCount(b);
        int sizeBefore = b.devFields.size();
        int soilBefore = validSoil(b);
        // The list is fully rebuilt from the probe; previous fields are not merged.
        b.devFields.clear();
        // At most 16 fields are kept; further plots are merged into the last
        // one rather than dropped, so their soil still counts.
        com.solvinix.town.Bourg.DevField rest = null;
        for (var p : s.plots) {
            if (b.devFields.size() < 16) {
                b.devFields.add(toField(p, s.ok));
            } else {
                // rest is the 16th field. It keeps its own key, anchor and crops, but its counts
                // grow and its bounds widen to cover the merged plots.
                if (rest == null) rest = b.devFields.get(b.devFields.size() - 1);
                rest.cells += p.cells;
                rest.planted += p.crops;
                rest.mature += p.mature;
                rest.minX = Math.min(rest.minX, p.minX);
                rest.maxX = Math.max(rest.maxX, p.maxX);
                rest.minZ = Math.min(rest.minZ, p.minZ);
                rest.maxZ = Math.max(rest.maxZ, p.maxZ);
            }
        }
        var reg = BourgRegistry.get();
        // The registry is marked dirty on every adopted probe, even when nothing changed.
        if (reg != null) reg.markDirty();
        // Only notify when something visible changed.
        if (posts(b) != postsBefore || validCount(b) != validBefore
                || b.devFields.size() != sizeBefore || validSoil(b) != soilBefore) {
            TownDev.changed(b);
        }
    }

    /** True when the entities of every chunk in the box are loaded. */
    static boolean entitiesLoaded(ServerLevel level, int x0, int z0, int x1, int z1) {
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    /** Builds a stored field from one probed plot. */
    static com.solvinix.town.Bourg.DevField toField(SiteProbe.Site s, boolean valid) {
        var f = new com.solvinix.town.Bourg.DevField();
        f.key = s.key;
        f.x = s.ax; f.y = s.ay; f.z = s.az;
        f.cells = s.cells; f.planted = s.crops;
        f.mature = s.mature; f.watered = false;
        f.valid = valid;
        f.minX = s.minX; f.maxX = s.maxX; f.minZ = s.minZ; f.maxZ = s.maxZ;
        // Top four crop kinds by cell count (greedy selection: no sort needed).
        boolean[] used = new boolean[s.cropKinds];
        for (int pick = 0; pick < 4; pick++) {
            int best = -1;
            for (int i = 0; i < s.cropKinds; i++) {
                if (!used[i] && (best < 0 || s.cropCells[i] > s.cropCells[best])) best = i;
            }
            if (best < 0) break;
            used[best] = true;
            f.crops.add(TownBuildings.cropName(s.cropCode[best]));
            f.cropCells.add(s.cropCells[best]);
        }
        return f;
    }

    /** Records a probe result as the village's fields. */
    static void record(Bourg b, SiteProbe.Site s) {
        commit(b, s);
    }

    /** Runs one field probe and reports it to the player (+ beams on the village area). */
    static void verify(ServerPlayer p, Bourg b) {
        SiteProbe.Site s = count(p.serverLevel(), b);
        record(b, s);
        List<BourgProbePacket.Point> pts = new ArrayList<>();
        if (s.unknown) pts.add(new BourgProbePacket.Point(
                (byte) 11, (byte) 0,
                p.blockPosition(), (short) 0, (short) 0)); // centered on the player
        pts.addAll(TownBuildings.points(s.points, 9));
        TownBuildings.overlay(pts, b, s.minX, s.ay, s.minZ, s.maxX, s.maxZ,
            s.cells > 0 ? 2 : -1);
        boolean ok = s.ok;
        PacketDistributor.sendToPlayer(p, new BourgProbePacket(b.id, new BlockPos(s.ax, s.ay, s.az),
            (byte) (s.unknown ? 2 : ok ? 0 : 1), ok ? (byte) 2 : (byte) 0, (short) Math.min(32767, s.cells),
            (byte) 0, (byte) 0, (byte) 0,
            pts, (byte) 0x65));
        report(p, s);
    }

    /** Chat summary of a probe's fields. */
    static String fieldsLine(SiteProbe.Site s) {
        StringBuilder sb = new StringBuilder("Champs : ").append(s.fields).append(" (");
        for (int i = 0; i < s.plots.size(); i++) {
            // At most eight plot sizes are listed before the ellipsis.
            if (i == 8) { sb.append(" + ..."); break; }
            sb.append(i > 0 ? " + " : "").append(s.plots.get(i).cells);
        }
        // The plural follows total cells, so 0 or 1 reads "terre". For example: "Champs : 2 (3 + 5
        // terres)".
        return sb.append(s.cells > 1 ? " terres)" : " terre)").toString();
    }

    /** Chat summary of the stored fields: the same shape, read from the village. */
    static String fieldsLine(Bourg b) {
        StringBuilder sb = new StringBuilder("Champs : ").append(validCount(b));
        // With no stored fields, the line is the count alone, with no parentheses.
        if (b.devFields.isEmpty()) return sb.toString(); // count only
        sb.append(" (");
        int shown = 0;
        for (var f : b.devFields) {
            if (!f.valid) continue;
            if (shown == 8) { sb.append(" + ..."); break; }
            sb.append(shown++ > 0 ? " + " : "").append(f.cells);
        }
        return sb.append(validSoil(b) > 1 ? " terres)" : " terre)").toString();
    }

    static void report(ServerPlayer p, SiteProbe.Site s) {
        // This warns even when fields were found, because commit ignored this partial probe.
        if (s.unloaded > 0 && !s.unknown) {
            TownBuildings.tell(p, s.unloaded + " morceau(x) de la zone non charges : approche-toi et reinspecte "
                + "pour enregistrer les champs.", ChatFormatting.GOLD);
        }
        if (s.ok) {
            // Biggest crop kinds first.
            StringBuilder crops = new StringBuilder();
            boolean[] used = new boolean[s.cropKinds];
            // Chat lists three kinds, while toField stores four.
            for (int pick = 0; pick < 3; pick++) {
                int best = -1;
                for (int i = 0; i < s.cropKinds; i++) {
                    if (!used[i] && (best < 0 || s.cropCells[i] > s.cropCells[best])) best = i;
                }
                if (best < 0) break;
                used[best] = true;
                crops.append(", ").append(s.cropCells[best]).append(' ')
                    .append(cropWord(TownBuildings.cropName(s.cropCode[best])));
            }
            // Posts are computed from this probe's cells, not from the stored validSoil.
            TownBuildings.tell(p, fieldsLine(s) + " \u00b7 " + DevRules.fieldPostsTotal(s.cells)
                + " poste(s) de paysan"
                + (crops.length() > 0 ? " \u00b7 cultures : " + crops.substring(2) : "") + ".",
                ChatFormatting.GREEN);
            return;
        }
        boolean morePossible = s.unknown;
        if (morePossible) {
            TownBuildings.tell(p, "Champs : aucune terre labouree dans la partie chargee, "
                + "et " + s.unloaded + " morceau(x) de la zone ne sont pas charges : "
                + "approche-toi et reessaie.", ChatFormatting.GOLD);
            return;
        }
        TownBuildings.tell(p, "Champs : aucune terre labouree dans la zone du village.",
            ChatFormatting.GOLD);
        TownBuildings.tell(p, "Laboure de la terre (houe) dans la zone : une seule terre suffit, "
            + "plus de terres = plus de paysans.", ChatFormatting.DARK_GRAY);
    }

    /** Crop block id -> player-facing crop word. */
    static String cropWord(String id) {
        if (id == null || id.isEmpty() || id.equals("?")) return "autres";
        // With no colon, indexOf gives -1 and the whole id is kept. For example, "minecraft:wheat"
        // becomes "wheat" and then "ble", while an unknown "sweet_berries" becomes "sweet
        // berries".
        int c = id.indexOf(':');
        String path = id.substring(c + 1);
        return switch (path) {
            case "wheat" -> "ble";
            case "carrots" -> "carottes";
            case "potatoes" -> "pommes de terre";
            case "beetroots" -> "betteraves";
            case "pumpkin_stem", "attached_pumpkin_stem" -> "citrouilles";
            case "melon_stem", "attached_melon_stem" -> "melons";
            case "torchflower_crop" -> "torchefleurs";
            case "pitcher_crop" -> "sarracenies";
            default -> path.replace('_', ' ');
        };
    }

    // -- Pens (DevPens) ----------------------------------------------------------

    static final int PEN_READ = 256;
    static final int GATES_MAX = 32;

    /** Pen species code: sheep by wool colour (0-15), chicken 16, cow 17, pig 18, goat 19; -1 otherwise. */
    static int species(Entity e) {
        // Masking keeps sheep codes within 0-15, below the codes of the other species.
        if (e instanceof Sheep s) return s.getColor().getId() & 0xf;
        if (e instanceof Chicken) return 16;
        if (e instanceof Cow) return 17;
        if (e instanceof Pig) return 18;
        if (e instanceof Goat) return 19;
        return -1;
    }

    /**
     * Counts penned animals: a gate counts as a pen when at least two animals
     * stand within 6 blocks of it. Skipped while the box's entities are not loaded.
     */
    static void pens(Bourg b, ServerLevel level, int x0, int z0, int x1, int z1, double[] animals, int[] species,
                     int na, double[] gates, int ng, long now) {
        if (!entitiesLoaded(level, x0, z0, x1, z1)) return;
        // This holds x,z pairs of qualifying gates. Its size is at least 2, so the array is never
        // empty when ng is 0.
        double[] folds = new double[Math.max(2, ng * 2)];
        int nf = 0;
        for (int g = 0; g < ng; g++) {
            int near = 0;
            // Counting stops at two animals, since two are enough to qualify a gate.
            for (int i = 0; i < na && near < 2; i++) {
                double dx = animals[i * 2] - gates[g * 2];
                double dz = animals[i * 2 + 1] - gates[g * 2 + 1];
                // 36 is 6 squared. The distance is horizontal only, and height is ignored.
                if (dx * dx + dz * dz <= 36.0) near++;
            }
            if (near >= 2) {
                folds[nf * 2] = gates[g * 2];
                folds[nf * 2 + 1] = gates[g * 2 + 1];
                nf++;
            }
        }
        // Only gates that qualified are passed on as pen centres.
        countPens(b, animals, species, na, folds, nf, now);
    }

    private static void countPens(Bourg b, double[] animals, int[] species, int na, double[] gates, int ng,
                                  long now) {
        var p = new com.solvinix.town.Bourg.DevPens();
        for (int i = 0; i < na; i++) {
            boolean in = false;
            // An animal near several gates is still counted once.
            for (int g = 0; g < ng && !in; g++) {
                double dx = animals[i * 2] - gates[g * 2];
                double dz = animals[i * 2 + 1] - gates[g * 2 + 1];
                in = dx * dx + dz * dz <= 36.0;
            }
            // Sheep also count when inside a valid type-6 special building.
            for (var h : b.devSpecials) {
                // This test uses a square box of 8.5 blocks around the building's block centre,
                // not a circle, and applies only to sheep codes 0-15.
                if (in) break;
                in = h.valid && h.type == 6 && species[i] >= 0 && species[i] < 16
                    && Math.abs(animals[i * 2] - (h.ax + 0.5)) <= 8.5
                    && Math.abs(animals[i * 2 + 1] - (h.az + 0.5)) <= 8.5;
            }
            if (!in) continue;
            int sp = species[i];
            // Each species counter is capped at 16.
            if (sp >= 0 && sp < 16) p.sheep[sp] = Math.min(16, p.sheep[sp] + 1);
            else if (sp == 16) p.chickens = Math.min(16, p.chickens + 1);
            else if (sp == 17) p.cows = Math.min(16, p.cows + 1);
            else if (sp == 18) p.pigs = Math.min(16, p.pigs + 1);
            else if (sp == 19) p.goats = Math.min(16, p.goats + 1);
        }
        p.at = now;
        // The registry is marked dirty and a change is sent only when set returns true.
        if (b.devPens.set(p)) {
            var reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
            if (TownDev.active(b)) TownDev.changed(b);
        }
    }
}
