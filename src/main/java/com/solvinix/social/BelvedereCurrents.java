/*
 * Places and sizes the rising air current of each belvedere, either automatically or on a player's
 * command, and keeps its allowed size in step with the owner's grade tier. A periodic tickAuto
 * call first watches the tiers of online owners and refreshes stale cached tiers. It then runs at
 * most SEARCHES_PER_POLL spot searches over belvederes whose current is not placed yet. A search
 * walks a cached grid of offsets around the belvedere, nearest first, and rejects spots too close
 * to other columns before spots without clear sky, reading only chunks that are already loaded.
 * Player actions change the Belvedere; commit then saves the registry, refreshes the column
 * catalogue and resyncs the owner.
 */
package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.AerodromeRegistry;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.CurrentSize;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.TravelGradient;
import com.solvinix.events.TravelService;
import com.solvinix.network.RisingCurrentsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Gestion du courant ascendant des panoramas : recherche automatique d'un point
 * de ciel degage dans le rayon configure, placement manuel, reglage de la
 * taille, et scrutation des paliers de grade des proprietaires pour ajuster la
 * taille maximale de leur courant. Les messages joueur sont en francais.
 */
public final class BelvedereCurrents {
    private BelvedereCurrents() {}

    // ---- Recherche automatique du point -----------------------------------
    /** Pas de la grille de recherche (un bloc sur deux). */
    private static final int STEP = 2;
    /** Demi-bras minimal (blocs) de la croix de verification au-dessus du point. */
    private static final int MIN_ARM = 2;
    private static final int ARM_STEP = 1;
    /** Nombre maximal de recherches par poll automatique. */
    private static final int SEARCHES_PER_POLL = 2;
    /** Recul quand le terrain n'est pas encore charge. */
    private static final long RETRY_UNLOADED_MS = 5_000L;
    /** Recul quand aucun point n'a ete trouve (on ne rescanne pas en boucle). */
    private static final long RETRY_NONE_MS = 10 * 60_000L;
    /** Delai anti-spam entre deux changements de courant d'un meme joueur (commandes). */
    private static final long CHANGE_COOLDOWN_MS = 5_000L;

    /** Etat du ciel au-dessus d'un point. */
    private enum Sky { CLEAR, BLOCKED, UNLOADED }

    /** Verdict d'une recherche de point. */
    private enum Outcome { FOUND, NONE, UNLOADED, KEEP }

    /**
     * Result of one spot search. x, y and z carry the spot only for FOUND, and the three shared
     * constants stand for the other outcomes with zeroed coordinates.
     */
    private record Search(Outcome outcome, double x, double y, double z) {
        static final Search NONE = new Search(Outcome.NONE, 0, 0, 0);
        static final Search UNLOADED = new Search(Outcome.UNLOADED, 0, 0, 0);
        static final Search KEEP = new Search(Outcome.KEEP, 0, 0, 0);
    }

    /**
     * Empties the cooldown map, the grade tier cache and the seen-tier map. The offsets cache is
     * kept because it depends only on the search range and is rebuilt whenever that range changes.
     */
    static void clearCaches() {
        LAST_CHANGE.clear();
        GradePhases.clear();
        SEEN_PHASE.clear();
    }

    /**
     * Time in milliseconds of each player's last current change, written by stamp and read by
     * cooldownOk. stamp empties it once it holds more than 512 entries.
     */
    private static final Map<UUID, Long> LAST_CHANGE = new HashMap<>();
    /** Dernier palier vu pour chaque proprietaire en ligne. */
    private static final Map<UUID, Integer> SEEN_PHASE = new HashMap<>();
    /** Ordre des offsets en cache (ne depend que du rayon de recherche). */
    private static int[] offsets = new int[0];
    /**
     * Range the cached offsets were built for, starting at -1 together with an empty array.
     */
    private static int offsetsRange = -1;

    // ========================================================================
    // POLL AUTOMATIQUE : replacement auto + scrutation des paliers
    // ========================================================================

    /** Appele au poll des panoramas. Ne fait aucun travail si les courants sont desactives. */
    static void tickAuto(MinecraftServer server) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksConfig cfg = Ranks.getConfig();
        // Nothing runs while the server, registry or config is missing, or while either the global
        // switch or the belvedere switch for rising currents is off.
        if (server == null || reg == null || cfg == null) return;
        if (!cfg.isRisingCurrentsEnabled() || !cfg.isRisingCurrentBelvederes()) return;

        // One timestamp is reused for every retry comparison and every deadline set during this
        // poll.
        long now = System.currentTimeMillis();
        int budget = SEARCHES_PER_POLL;
        // Tier watching and stale tier refreshes run on every poll, before any search, and either
        // one can flag the registry as changed even when no spot is searched.
        boolean changed = watchPhases(server, reg, cfg);
        changed |= refreshStalePhases(cfg);

        for (Belvedere b : reg.all()) {
            if (b.status != Belvedere.Status.VALIDATED) continue;   // panos non valides : pas de courant
            if (b.currentOff) continue;
            if (b.currentMode != Belvedere.CurrentMode.UNSET && b.currentMode != Belvedere.CurrentMode.NONE) {
                continue;   // courant deja place
            }
            // currentRetryAt is a backoff deadline set by apply or by the checks below. 0 means
            // retry at once, and Long.MAX_VALUE, which is set for KEEP, means this loop never
            // retries.
            if (now < b.currentRetryAt) continue;

            // Excluded dimensions and dimension ids that do not resolve to a level both give null
            // here.
            ServerLevel level = RisingCurrents.excludedDim(b.dim) ? null : level(server, b.dim);
            if (level == null) {
                b.currentRetryAt = now + RETRY_NONE_MS;   // dimension sans courant : nouvel essai plus tard
                continue;
            }
            CurrentSize size = effectiveSize(b);
            // In a roofed dimension only the spot under the belvedere is tried, so only its check
            // cross must be loaded. Elsewhere the column may move up to the range away, plus the
            // arm: a range of 24 and a radius of 6 give an arm of 3 and a reach of 27 blocks.
            int reach = level.dimensionType().hasCeiling() ? arm(size) : range(cfg) + arm(size);
            if (!areaLoaded(level, Mth.floor(b.x), Mth.floor(b.z), reach)) { // pas de chunkgen force
                b.currentRetryAt = now + RETRY_UNLOADED_MS;
                continue;
            }
            // The budget is spent only here, after the load check, so skipped belvederes cost
            // nothing. budget-- <= 0 stops the loop on the third candidate.
            if (budget-- <= 0) break;

            // The loop also stops after the first search that changes a belvedere, so at most one
            // current changes per poll.
            if (apply(b, search(level, b, cfg, size), now)) {
                changed = true;
                break;
            }
        }
        if (changed) {
            reg.touch();
        }
    }

    /**
     * Returns true only when the stored current changed: a found spot, or the first switch into
     * NONE. Repeated NONE results only push the deadline back ten minutes, so the registry is not
     * touched on every retry.
     */
    private static boolean apply(Belvedere b, Search s, long now) {
        return switch (s.outcome()) {
            case FOUND -> {
                b.setCurrent(Belvedere.CurrentMode.AUTO, s.x(), s.y(), s.z());
                Ranks.LOGGER.info("[courant] belvedere '{}' of {}: automatic current at {} {} {}",
                        b.name, b.ownerName, (int) Math.floor(s.x()), (int) s.y(), (int) Math.floor(s.z()));
                yield true;
            }
            case NONE -> {
                b.currentRetryAt = now + RETRY_NONE_MS;
                if (b.currentMode != Belvedere.CurrentMode.NONE) {
                    b.currentMode = Belvedere.CurrentMode.NONE;
                    Ranks.LOGGER.info("[courant] belvedere '{}' of {}: no clear sky within range, no current",
                            b.name, b.ownerName);
                    yield true;
                }
                yield false;
            }
            // UNLOADED keeps the mode and retries after five seconds.
            case UNLOADED -> { b.currentRetryAt = now + RETRY_UNLOADED_MS; yield false; }
            // KEEP leaves the mode alone and parks the deadline, so tickAuto will not search again
            // until currentRetryAt is reset, as setOff does on reactivation and setSize does for
            // an unplaced current.
            case KEEP -> { b.currentRetryAt = Long.MAX_VALUE; yield false; }
        };
    }

    /** Cherche le point libre le plus proche du panorama (centre = panorama). */
    private static Search search(ServerLevel level, Belvedere b, RanksConfig cfg, CurrentSize size) {
        // Roofed dimensions try a single spot instead of the grid, because the grid takes the foot
        // from the heightmap top, and under a ceiling that is not the ground.
        if (level.dimensionType().hasCeiling()) return searchUnderCeiling(level, b, cfg, size);

        int range = range(cfg);
        int height = height(size);
        int arm = arm(size);
        double spacing = cfg.getRisingCurrentMinSpacing();
        int cx = Mth.floor(b.x);
        int cz = Mth.floor(b.z);
        // The whole square the grid can reach must already be loaded, including the check cross of
        // the outermost offsets, before any block is read.
        if (!areaLoaded(level, cx, cz, range + arm)) return Search.UNLOADED;
        // Neighbour columns are gathered once per search and reused for every candidate.
        List<RisingCurrentsPacket.Column> others = othersThan(b, cfg);

        // Offsets come in x,z pairs ordered by distance, so the first clear spot returned is also
        // the nearest one on the grid.
        int[] off = offsets(range);
        for (int i = 0; i < off.length; i += 2) {
            int x = cx + off[i];
            int z = cz + off[i + 1];
            // Candidates are centred in their block, the same convention placeHere uses for manual
            // spots.
            double px = x + 0.5;
            double pz = z + 0.5;
            // Non-chevauchement (test peu cher) avant de toucher a un seul bloc.
            if (RisingCurrents.conflict(others, b.dim, px, pz, size.radius(), spacing) != null) continue;

            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            // A missing chunk aborts the whole search as UNLOADED rather than skipping the
            // candidate, so a partly loaded area never yields a spot farther than a full scan
            // would pick.
            if (chunk == null) return Search.UNLOADED;
            // Leaves are ignored for the foot, so under a tree the foot is the ground below it,
            // and the leaves then fail the sky check.
            int foot = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            Sky sky = sky(level, x, z, foot, height, arm, false);
            // A clear spot wins at once; a blocked one just moves on to the next offset.
            if (sky == Sky.CLEAR) return new Search(Outcome.FOUND, px, foot, pz);
            if (sky == Sky.UNLOADED) return Search.UNLOADED;
        }
        return Search.NONE;
    }

    /**
     * Dimension a plafond : seul le point sous le panorama est essaye, avec le
     * sol trouve sous lui et un scan bloc par bloc du volume au-dessus. Sinon le
     * courant reste sur le panorama.
     */
    private static Search searchUnderCeiling(ServerLevel level, Belvedere b, RanksConfig cfg, CurrentSize size) {
        int x = Mth.floor(b.x);
        int z = Mth.floor(b.z);
        int arm = arm(size);
        if (!areaLoaded(level, x, z, arm)) return Search.UNLOADED;
        // The ground search starts two blocks above the belvedere's own Y instead of at the
        // heightmap, so the column starts under the roof.
        BlockPos floor = new BlockPos(x, Mth.floor(b.y) + 2, z);
        int foot = (int) RisingCurrents.groundY(level, floor);
        Sky sky = sky(level, x, z, foot, height(size), arm, true); // scan fin force
        if (sky == Sky.UNLOADED) return Search.UNLOADED;
        // A blocked sky or a nearby column gives KEEP rather than NONE, so the mode is never
        // switched to NONE here and apply parks the retry deadline instead.
        if (sky != Sky.CLEAR) return Search.KEEP;
        if (RisingCurrents.conflict(othersThan(b, cfg), b.dim, x + 0.5, z + 0.5,
                size.radius(), cfg.getRisingCurrentMinSpacing()) != null) return Search.KEEP;
        return new Search(Outcome.FOUND, x + 0.5, foot, z + 0.5);
    }

    /**
     * Diagnostic de placement : null si la colonne pleine taille tiendrait en
     * (x,foot,z), sinon la raison en francais. Ignore la colonne actuelle du
     * panorama lui-meme.
     */
    private static String spotProblem(ServerLevel level, Belvedere b, RanksConfig cfg, CurrentSize size,
                                      double x, int foot, double z) {
        int arm = arm(size);
        int height = height(size);
        // Unlike the grid search, this check forces a block-by-block scan only in roofed
        // dimensions, which matches the check used for the automatic spot there.
        Sky sky = sky(level, Mth.floor(x), Mth.floor(z), foot, height, arm, level.dimensionType().hasCeiling());
        if (sky == Sky.UNLOADED) return "le terrain autour n'est pas encore charge, reessaie dans un instant";
        if (sky == Sky.BLOCKED) {
            return "ciel pas degage : il faut " + height + " blocs de vide au-dessus (ni toit, ni branches, ni feuillage a moins de " + arm + " blocs)";
        }
        double spacing = cfg.getRisingCurrentMinSpacing();
        RisingCurrentsPacket.Column near = RisingCurrents.conflict(othersThan(b, cfg), b.dim, x, z, size.radius(), spacing);
        if (near != null) {
            // Distance is measured between centres: a neighbour 3 blocks east and 4 north is
            // reported as 5 blocks, and the required minimum is rounded up to a whole block.
            double d = Math.sqrt((near.x() - x) * (near.x() - x) + (near.z() - z) * (near.z() - z));
            return "trop proche du courant de " + RisingCurrents.label(near) + " : " + (int) d
                    + " blocs (minimum " + (int) Math.ceil(RisingCurrents.minGap(size.radius(), near.radius(), spacing)) + ")";
        }
        return null;
    }

    /**
     * Colonnes voisines pouvant gener le courant de ce panorama : colonnes du
     * catalogue (hors la sienne), tremplins d'aerodromes et courants places des
     * autres panoramas valides, dans la zone d'action du panorama.
     */
    private static List<RisingCurrentsPacket.Column> othersThan(Belvedere b, RanksConfig cfg) {
        // The belvedere's own catalogue entry is excluded by its column id, so its current
        // position never conflicts with itself when it moves.
        String own = TravelGradient.columnId(b.id);
        // Candidates lie within the belvedere range of its centre, so anything beyond that range
        // plus the gap for two radius-10 columns plus two blocks is dropped. Squared distances
        // avoid a square root.
        double reach = cfg.getRisingCurrentBelvedereRange()
                + RisingCurrents.minGap(10, 10, cfg.getRisingCurrentMinSpacing()) + 2;
        double reach2 = reach * reach;
        List<RisingCurrentsPacket.Column> out = new ArrayList<>();
        for (RisingCurrentsPacket.Column c : RisingCurrents.columns()) {
            if (!c.id().equals(own) && near(b, c.dim(), c.x(), c.z(), reach2)) out.add(c);
        }
        AerodromeRegistry aero = AerodromeRegistry.get();
        if (aero != null) {
            for (AerodromeRegistry.Aerodrome a : aero.all()) {
                if (!near(b, a.dim, a.x, a.z, reach2)) continue;
                // Aerodrome launch pads are added as synthetic columns with an "a:" prefixed id,
                // sized through sizeOr with the configured default size.
                out.add(new RisingCurrentsPacket.Column("a:" + a.name, a.dim, a.x, a.y, a.z,
                        a.sizeOr(cfg.getRisingCurrentDefaultSize())));
            }
        }
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg != null) {
            for (Belvedere o : reg.all()) {
                // Only other validated belvederes with their current switched on and placed at an
                // AUTO or MANUAL spot count; UNSET and NONE currents are skipped.
                if (o == b || o.status != Belvedere.Status.VALIDATED || o.currentOff) continue;
                boolean placed = o.currentMode == Belvedere.CurrentMode.AUTO
                        || o.currentMode == Belvedere.CurrentMode.MANUAL;
                if (!placed || !near(b, o.dim, o.currentX, o.currentZ, reach2)) continue;
                // Other belvederes count with their effective, grade-capped size rather than the
                // size they requested.
                out.add(new RisingCurrentsPacket.Column(TravelGradient.columnId(o.id), o.dim,
                        o.currentX, o.currentY, o.currentZ, effectiveSize(o)));
            }
        }
        return out;
    }

    /**
     * Tests the same dimension and the squared horizontal distance from the belvedere centre; the
     * caller passes within2 already squared.
     */
    private static boolean near(Belvedere b, String dim, double x, double z, double within2) {
        double dx = x - b.x;
        double dz = z - b.z;
        return b.dim.equals(dim) && dx * dx + dz * dz <= within2;
    }

    /** Offsets {x,z} de la grille, pairs, tries par distance puis determinisme. */
    private static int[] offsets(int range) {
        // The grid is rebuilt only when the floored range changes; otherwise the cached array is
        // returned as it is.
        if (range == offsetsRange) return offsets;
        List<int[]> pts = new ArrayList<>();
        // r rounds the range down to an even number so that every offset lies on the step-2 grid.
        // For range 5, r is 4, and dx and dz take -4, -2, 0, 2 and 4.
        int r = range - (range % STEP);
        for (int dx = -r; dx <= r; dx += STEP) {
            for (int dz = -r; dz <= r; dz += STEP) {
                // The circle test still uses the full range: with range 5, (4, 2) is kept at 20 <=
                // 25, while (4, 4) at 32 is dropped.
                if (dx * dx + dz * dz <= range * range) pts.add(new int[]{dx, dz});
            }
        }
        // Ties on squared distance are broken by x and then z, so the order, and therefore the
        // chosen spot, is the same on every run. For range 5 the order starts (0,0), (-2,0),
        // (0,-2), (0,2), (2,0).
        pts.sort(Comparator.comparingInt((int[] p) -> p[0] * p[0] + p[1] * p[1])
                .thenComparingInt(p -> p[0]).thenComparingInt(p -> p[1]));
        // Points are flattened into one int array of alternating x and z values.
        int[] out = new int[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) {
            out[2 * i] = pts.get(i)[0];
            out[2 * i + 1] = pts.get(i)[1];
        }
        offsets = out;
        offsetsRange = range;
        return out;
    }

    /** Ciel au-dessus du point : colonne centrale puis croix de colonnes autour. */
    private static Sky sky(ServerLevel level, int x, int z, int foot, int height, int arm, boolean scan) {
        // The volume runs from the foot up to foot + height, clamped to the highest buildable Y; a
        // foot of 64 and a height of 32 give a top of 96.
        int top = Math.min(level.getMaxBuildHeight() - 1, foot + height);
        // The central column is tested from the foot itself and comes first, so a blocked centre
        // returns before any cross column is read.
        Sky s = column(level, x, z, foot, top, 0, scan);
        if (s != Sky.CLEAR) return s;
        for (int k = 1; k <= arm; k++) {   // croix de verification a ±arm
            // Each ring k tests the four columns k blocks east, west, south and north, all
            // starting one block above the foot. The first non-clear verdict, BLOCKED or UNLOADED,
            // is returned.
            if ((s = column(level, x + k, z, foot, top, 1, scan)) != Sky.CLEAR) return s;
            if ((s = column(level, x - k, z, foot, top, 1, scan)) != Sky.CLEAR) return s;
            if ((s = column(level, x, z + k, foot, top, 1, scan)) != Sky.CLEAR) return s;
            if ((s = column(level, x, z - k, foot, top, 1, scan)) != Sky.CLEAR) return s;
        }
        return Sky.CLEAR;
    }

    /**
     * Une colonne de ciel. {@code scan=false} : le heightmap MOTION_BLOCKING
     * tranche directement quand il est sous le volume ou dedans ; au-dessus du
     * volume, on scanne les blocs. {@code scan=true} : on scanne toujours chaque
     * bloc du volume (feuillage ou bloc avec collision = bloque).
     */
    private static Sky column(ServerLevel level, int x, int z, int foot, int top, int step, boolean scan) {
        // getChunkNow returns only a chunk that is already loaded, so an unloaded column is
        // reported instead of being read or generated.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return Sky.UNLOADED;

        // `step` = 1 pour les colonnes de la croix : on commence un bloc au-dessus du sol.
        int from = foot + step;
        if (!scan) {
            // The MOTION_BLOCKING heightmap gives three cases. A top below from means the column
            // is clear, a top inside the volume means it is blocked, and a top above the volume
            // falls through to the block scan.
            int highest = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            if (highest < from) return Sky.CLEAR;
            if (highest <= top) return Sky.BLOCKED;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan stops at the first leaf block or block with a non-empty collision shape, so
        // plants and other blocks without collision are let through.
        for (int y = from; y <= top; y++) {
            m.set(x, y, z);
            BlockState st = chunk.getBlockState(m);
            if (st.is(BlockTags.LEAVES) || !st.getCollisionShape(level, m).isEmpty()) return Sky.BLOCKED;
        }
        return Sky.CLEAR;
    }

    /**
     * Checks every chunk that overlaps the square of half side r around x, z. The arithmetic
     * shifts floor negative coordinates, so x = -3 with r = 2 covers chunk -1 only.
     */
    private static boolean areaLoaded(ServerLevel level, int x, int z, int r) {
        for (int ccx = (x - r) >> 4; ccx <= (x + r) >> 4; ccx++) {
            for (int ccz = (z - r) >> 4; ccz <= (z + r) >> 4; ccz++) {
                if (level.getChunkSource().getChunkNow(ccx, ccz) == null) return false;
            }
        }
        return true;
    }

    private static ServerLevel level(MinecraftServer server, String dim) {
        // A null or malformed dimension id gives null instead of an exception, and callers treat
        // that as no level.
        ResourceLocation rl = dim != null ? ResourceLocation.tryParse(dim) : null;
        return rl != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, rl)) : null;
    }

    private static int range(RanksConfig cfg) {
        // The configured range may be fractional; the grid and the messages use it floored to
        // whole blocks.
        return (int) Math.floor(cfg.getRisingCurrentBelvedereRange());
    }

    private static int arm(CurrentSize size) {
        // The check cross reaches half the column radius, rounded up, but never less than MIN_ARM:
        // radius 6 gives 3, radius 3 gives 2 and radius 1 gives 2.
        return Math.max(MIN_ARM, (int) Math.ceil(size.radius() * 0.5));
    }

    private static int height(CurrentSize size) {
        // Height is rounded up, so a fractional height still gets a whole block of clear sky
        // checked.
        return (int) Math.ceil(size.height());
    }

    // ========================================================================
    // TAILLE = GRADE : paliers scrutes, maximum autorise, messages
    // ========================================================================

    /** Palier de grade cache d'un joueur. */
    public static int phaseOf(UUID owner) {
        return GradePhases.phaseOf(owner);
    }

    /**
     * Relit les paliers caches expires. Les joueurs presents en base sont
     * oublies du cache ; pour les autres, le palier est relu. Renvoie
     * {@code true} si la taille de courant d'un proprietaire de panorama a change.
     */
    private static boolean refreshStalePhases(RanksConfig cfg) {
        GradeLoader loader = Ranks.getGradeLoader();
        RanksDatabase db = Ranks.getDatabase();
        // Nothing is refreshed without a grade loader, a database, at least one grade and at least
        // one cached tier.
        if (loader == null || db == null || loader.getGradeCount() == 0 || GradePhases.isEmpty()) return false;
        // Requests SEARCHES_PER_POLL stale entries, the same constant that caps the spot searches.
        List<UUID> stale = GradePhases.stale(SEARCHES_PER_POLL);
        if (stale.isEmpty()) return false;
        boolean changed = false;
        BelvedereRegistry reg = BelvedereRegistry.get();
        for (UUID u : stale) {
            Integer before = GradePhases.cached(u);
            if (before == null) continue;       // joueur retire entre-temps
            // Players found in the database are dropped from this cache instead of being reread.
            if (db.get(u) != null) {
                GradePhases.forget(u);
                continue;
            }
            // Only owners with a belvedere affect the return value; for any other player the
            // reread just updates the cache.
            int after = GradePhases.reread(u);
            if (reg != null && reg.byOwner(u) != null) {
                // Seul un changement de TAILLE compte.
                if (!cfg.getRisingCurrentTier(before).size()
                        .equals(cfg.getRisingCurrentTier(after).size())) changed = true;
            }
        }
        return changed;
    }

    /** Taille de colonne permise par le palier cache d'un proprietaire. */
    public static CurrentSize tierSize(UUID owner) {
        RanksConfig cfg = Ranks.getConfig();
        // Without a config, a fallback size of radius 6, height 32 and push 2.0 is used.
        return cfg != null ? cfg.getRisingCurrentTier(phaseOf(owner)).size() : CurrentSize.of(6, 32, 2.0);
    }

    /** Prochain palier du grade d'un proprietaire (null si plafond atteint). */
    public static CurrentSize.Tier nextTier(UUID owner) {
        RanksConfig cfg = Ranks.getConfig();
        // Gives null both at the top tier and when no config is loaded.
        return cfg != null ? cfg.getNextRisingCurrentTier(phaseOf(owner)) : null;
    }

    /** Nom du premier grade dont la phase atteint ce palier. */
    public static String gradeNameFor(int phase) {
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader != null) {
            for (GradeDefinition g : loader.getGrades()) {
                // Grades are scanned in loader order, and the first whose phase is at or above the
                // requested one wins. An empty result means no grade qualifies or no loader
                // exists, and nextNote then shows the bare phase number.
                if (g.phase() >= phase) return g.displayName();
            }
        }
        return "";
    }

    /** Taille maximale qu'un panorama est autorise a porter. */
    public static CurrentSize maxSize(Belvedere b) {
        if (b != null && b.official) {   // officiels : taille maximale
            RanksConfig cfg = Ranks.getConfig();
            // Official belvederes take the tier for the highest possible phase, so no owner's
            // grade caps them.
            return cfg != null ? cfg.getRisingCurrentTier(Integer.MAX_VALUE).size() : CurrentSize.of(6, 32, 2.0);
        }
        // A null belvedere falls through to the tier of a null owner.
        return tierSize(b != null ? b.ownerUuid : null);
    }

    /** Taille d'un panorama, plafonnee par le grade de son proprietaire. */
    public static CurrentSize effectiveSize(Belvedere b) {
        CurrentSize max = maxSize(b);
        // A belvedere without a chosen size takes the full allowed size, and a chosen size is
        // capped to it. b.currentSize is not reassigned, so the request returns if the grade rises
        // again.
        return b.currentSize == null ? max : b.currentSize.capTo(max);
    }

    /** Phrase "prochain palier" (vide au plafond). */
    private static String nextNote(UUID owner) {
        CurrentSize.Tier next = nextTier(owner);
        if (next == null) return "";
        String grade = gradeNameFor(next.phase());
        // The note names the grade for the next tier, or its phase number when no grade reaches
        // it, and the growth from the owner's current tier size.
        return " Prochain palier : " + (grade.isEmpty() ? "phase " + next.phase() : grade)
                + " -> " + tierSize(owner).growthTo(next.size()) + ".";
    }

    /** Scrute les paliers des proprietaires en ligne et annonce leur progression. */
    private static boolean watchPhases(MinecraftServer server, BelvedereRegistry reg, RanksConfig cfg) {
        boolean changed = false;
        for (Belvedere b : reg.all()) {
            // Only owners who are online right now are watched here.
            ServerPlayer p = server.getPlayerList().getPlayer(b.ownerUuid);
            if (p == null) continue;
            int phase = phaseOf(b.ownerUuid);
            if (SEEN_PHASE.size() > 2048) SEEN_PHASE.clear();   // borne fonctionnelle
            // put returns the previous tier. Recording the new one before comparing means a change
            // is handled only on the first poll that sees it.
            Integer prev = SEEN_PHASE.put(b.ownerUuid, phase);
            GradePhases.remember(b.ownerUuid, phase);
            // A first sighting only records the tier. prev == phase unboxes prev, so values are
            // compared, not references.
            if (prev == null || prev == phase) continue;
            CurrentSize before = cfg.getRisingCurrentTier(prev).size();
            CurrentSize now = cfg.getRisingCurrentTier(phase).size();
            // Tier changes that keep the same size neither refit nor announce anything.
            if (before.equals(now)) continue;
            changed = true;
            // Recalage des courants AUTO deja places.
            if (b.currentMode == Belvedere.CurrentMode.AUTO && b.status == Belvedere.Status.VALIDATED) {
                refitAuto(server, b, cfg);
            }
            // The announcement fires only for a rise that enlarges the allowed size. A drop, or a
            // change that stays within the old size, stays silent.
            if (phase > prev && !now.within(before)) {
                int col = 0x7FC8F0;
                RanksPopups.toast(p, RanksPopups.glyphIcon("\u2b06", col),
                        Component.literal("Nouveau palier : « " + b.name + " »"),
                        Component.literal("Jusqu'a " + before.growthTo(now)).withStyle(ChatFormatting.GRAY), col);
                tell(p, "Nouveau palier : ton courant peut maintenant aller jusqu'a " + now.describe()
                        + (b.currentSize != null ? " (regle-le dans la page de ton panorama)." : "."), ChatFormatting.AQUA);
            }
            // The owner is resynced after every size-changing tier update, whether or not it was
            // announced.
            TravelService.sync(p);
        }
        return changed;
    }

    /** Un courant AUTO place tient-il encore a sa taille actuelle ? Sinon : replacement auto. */
    private static void refitAuto(MinecraftServer server, Belvedere b, RanksConfig cfg) {
        // Refit is skipped when no level is available or the area around the current spot is not
        // loaded.
        ServerLevel level = RisingCurrents.excludedDim(b.dim) ? null : level(server, b.dim);
        CurrentSize size = effectiveSize(b);
        if (level == null || !areaLoaded(level, Mth.floor(b.currentX), Mth.floor(b.currentZ), arm(size))) return;
        // A current that still fits where it is stays put. Only when spotProblem gives a reason is
        // a new spot searched, centred on the belvedere rather than on the old spot.
        if (spotProblem(level, b, cfg, size, b.currentX, (int) b.currentY, b.currentZ) == null) return;
        Search s = search(level, b, cfg, size);
        // Outcomes other than FOUND leave the old spot in place rather than dropping the current.
        if (s.outcome() == Outcome.FOUND) apply(b, s, System.currentTimeMillis());
    }

    // ========================================================================
    // ACTIONS (commandes et panorama)
    // ========================================================================

    private static void tell(ServerPlayer p, String message, ChatFormatting color) {
        // Every message gets a grey "[Ranks] " prefix, followed by the text in the given colour.
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(message).withStyle(color)));
    }

    private static boolean cooldownOk(ServerPlayer p) {
        Long last = LAST_CHANGE.get(p.getUUID());
        long now = System.currentTimeMillis();
        // now - last >= 0 ignores timestamps in the future, so a clock set backwards never locks a
        // player out.
        if (last != null && now - last >= 0 && now - last < CHANGE_COOLDOWN_MS) {
            // The remaining wait is rounded up to whole seconds, with a minimum of 1. With the
            // last change 2000 ms ago, (3000 + 999) / 1000 gives 3 s.
            long s = Math.max(1, (CHANGE_COOLDOWN_MS - (now - last) + 999) / 1000);
            tell(p, "Attends encore " + s + " s avant de changer le courant.", ChatFormatting.RED);
            return false;
        }
        return true;
    }

    private static void stamp(ServerPlayer p) {
        if (LAST_CHANGE.size() > 512) LAST_CHANGE.clear();      // borne fonctionnelle
        LAST_CHANGE.put(p.getUUID(), System.currentTimeMillis());
    }

    /** Persiste le panorama, recharge le catalogue et resynchronise le proprietaire. */
    private static void commit(Belvedere b) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg != null) {
            reg.touch();
            reg.save();
        }
        RisingCurrents.refresh();
        MinecraftServer server = Ranks.getServer();
        // Only the owner is resynced, and only when online; an actor who is not the owner is not
        // resynced here.
        ServerPlayer owner = server != null ? server.getPlayerList().getPlayer(b.ownerUuid) : null;
        if (owner != null) TravelService.sync(owner);
    }

    private static String whose(ServerPlayer actor, Belvedere b) {
        // Official belvederes carry an official mark; others read as the actor's own or name their
        // owner.
        if (b.official) return "« " + b.name + " » (officiel)";
        return actor.getUUID().equals(b.ownerUuid) ? "ton panorama" : "« " + b.name + " » (" + b.ownerName + ")";
    }

    private static String pendingNote(Belvedere b) {
        // Unvalidated belvederes get a note, since tickAuto gives them no current until
        // validation.
        return b.status == Belvedere.Status.VALIDATED ? "" : " Il apparaitra une fois le panorama valide.";
    }

    /** Place le courant a la position du joueur (/rank panorama courant ici). */
    public static boolean placeHere(ServerPlayer actor, Belvedere b) {
        RanksConfig cfg = Ranks.getConfig();
        // Only a successful placement stamps the cooldown, so an attempt refused for any later
        // reason can be retried at once.
        if (cfg == null || b == null || !cooldownOk(actor)) return false;
        String dim = actor.level().dimension().location().toString();
        if (!dim.equals(b.dim)) {
            tell(actor, "Le courant se place dans la meme dimension que le panorama.", ChatFormatting.RED);
            return false;
        }
        if (RisingCurrents.excludedDim(dim)) {
            tell(actor, "Pas de courant ascendant dans cette dimension (End / dimensions ou l'elytre garde ses boosts).",
                    ChatFormatting.RED);
            return false;
        }
        // The player's block is snapped to its centre, and the horizontal distance from the
        // belvedere centre is checked against the configured range.
        double x = Math.floor(actor.getX()) + 0.5;
        double z = Math.floor(actor.getZ()) + 0.5;
        double range = cfg.getRisingCurrentBelvedereRange();
        double dist = Math.sqrt((x - b.x) * (x - b.x) + (z - b.z) * (z - b.z));
        if (dist > range) {
            tell(actor, "Trop loin du panorama : " + (int) Math.ceil(dist) + " blocs (maximum " + (int) range
                    + "). Rapproche-toi.", ChatFormatting.RED);
            return false;
        }
        ServerLevel level = actor.serverLevel();
        // The foot is the ground found under the player. A fluid at the foot, or a player in
        // water, refuses the spot.
        int foot = (int) RisingCurrents.groundY(level, actor.blockPosition());
        if (!level.getFluidState(new BlockPos(Mth.floor(x), foot, Mth.floor(z))).isEmpty() || actor.isInWater()) {
            tell(actor, "Sors de l'eau pour placer le courant : il part du sol, sur la terre ferme.", ChatFormatting.RED);
            return false;
        }
        String why = spotProblem(level, b, cfg, effectiveSize(b), x, foot, z);
        if (why != null) {
            // The hint is picked from the first word of spotProblem's French reason, so changing
            // those strings changes which hint is shown.
            tell(actor, "Impossible ici : " + why
                    + (why.startsWith("ciel") ? ". Va un peu plus a decouvert." : why.startsWith("trop") ? ". Eloigne-toi un peu." : "."),
                    ChatFormatting.RED);
            return false;
        }
        // Manual placement also switches a disabled current back on, and the message reports that.
        b.setCurrent(Belvedere.CurrentMode.MANUAL, x, foot, z);
        boolean wasOff = b.currentOff;
        b.currentOff = false;
        stamp(actor);
        commit(b);
        Ranks.LOGGER.info("[courant] {} placed the current of belvedere '{}' ({}) at {} {} {} {}",
                actor.getName().getString(), b.name, b.ownerName, dim,
                (int) Math.floor(x), foot, (int) Math.floor(z));
        // The placement is saved even when currents are disabled in the config; the player is only
        // warned.
        String warn = cfg.isRisingCurrentsEnabled() && cfg.isRisingCurrentBelvederes() ? ""
                : " (courants des panoramas coupes dans la config)";
        tell(actor, "Courant de " + whose(actor, b) + " place ici (" + (int) Math.floor(x) + " " + foot + " "
                + (int) Math.floor(z) + "), a " + Math.round(dist) + " blocs du panorama"
                + (wasOff ? ", et reactive" : "") + "." + pendingNote(b) + warn, ChatFormatting.GREEN);
        return true;
    }

    /** Repasse en recherche automatique (et calcule le point immediatement si possible). */
    public static boolean auto(ServerPlayer actor, Belvedere b) {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || b == null || !cooldownOk(actor)) return false;
        if (RisingCurrents.excludedDim(b.dim)) {
            tell(actor, "Pas de courant ascendant dans la dimension de ce panorama.", ChatFormatting.RED);
            return false;
        }
        // resetCurrent runs before the immediate search. A missing level becomes UNLOADED, so
        // apply schedules a retry five seconds later for tickAuto.
        b.resetCurrent();
        MinecraftServer server = actor.server;
        ServerLevel level = level(server, b.dim);
        long now = System.currentTimeMillis();
        Search s = level != null ? search(level, b, cfg, effectiveSize(b)) : Search.UNLOADED;
        // The return value of apply is ignored because commit saves in every case.
        apply(b, s, now);
        stamp(actor);
        commit(b);
        Ranks.LOGGER.info("[courant] {} reset the current of belvedere '{}' ({}) to automatic: {}",
                actor.getName().getString(), b.name, b.ownerName, s.outcome());
        String msg = switch (s.outcome()) {
            case FOUND -> {
                double d = Math.sqrt((s.x() - b.x) * (s.x() - b.x) + (s.z() - b.z) * (s.z() - b.z));
                yield "Courant de " + whose(actor, b) + " replace automatiquement en " + (int) Math.floor(s.x())
                        + " " + (int) s.y() + " " + (int) Math.floor(s.z()) + ", a " + Math.round(d) + " blocs." + pendingNote(b);
            }
            case NONE -> "Aucun ciel degage a moins de " + range(cfg) + " blocs de " + whose(actor, b)
                    + " : pas de courant pour l'instant (nouvel essai toutes les 10 min, ou place-le a la main).";
            case KEEP -> "Courant de " + whose(actor, b) + " remis sur le panorama (dimension a plafond)."
                    + pendingNote(b);
            case UNLOADED -> "Placement automatique : il sera calcule des que la zone du panorama sera chargee.";
        };
        // A switched-off current keeps its new spot but stays off, and the message tells the
        // player how to switch it on.
        if (b.currentOff) {
            msg += " Il reste coupe : /rank panorama courant on pour l'activer.";
        }
        // Only NONE is shown in yellow; every outcome counts as done, and the method returns true.
        tell(actor, msg, s.outcome() == Outcome.NONE ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        return true;
    }

    /** Active / desactive le courant d'un panorama. */
    public static boolean setOff(ServerPlayer actor, Belvedere b, boolean off) {
        if (b == null) return false;
        // An unchanged state is reported before the cooldown check, so asking for the current
        // state costs no cooldown.
        if (b.currentOff == off) {
            tell(actor, "Le courant de " + whose(actor, b) + " est deja " + (off ? "desactive." : "actif."),
                    ChatFormatting.YELLOW);
            return false;
        }
        if (!cooldownOk(actor)) return false;
        b.currentOff = off;
        if (!off) b.currentRetryAt = 0L;   // reactivation : une recherche en attente retente tout de suite
        stamp(actor);
        commit(b);
        Ranks.LOGGER.info("[courant] {} switched the current of belvedere '{}' ({}) {}",
                actor.getName().getString(), b.name, b.ownerName, off ? "off" : "on");
        tell(actor, off ? "Courant de " + whose(actor, b) + " desactive : plus de colonne d'air."
                : "Courant de " + whose(actor, b) + " reactive." + pendingNote(b), ChatFormatting.GREEN);
        return true;
    }

    /**
     * Taille de colonne, plafonnee par le grade du proprietaire (officiel =
     * palier maximal). Si un courant AUTO ne tient plus a sa place, un nouveau
     * point est recherche a proximite.
     */
    public static boolean setSize(ServerPlayer actor, Belvedere b, double radius, double height, double push) {
        RanksConfig cfg = Ranks.getConfig();
        // Non-finite inputs are rejected silently, with no message, before any rounding.
        if (cfg == null || b == null || !Double.isFinite(radius) || !Double.isFinite(height) || !Double.isFinite(push)) {
            return false;
        }
        // Radius and height are rounded to whole blocks, and push to steps of 0.05. Radius 5.6
        // gives 6, and push 1.23 gives round(24.6) = 25, so 1.25.
        CurrentSize req = CurrentSize.of(Math.round(radius), Math.round(height),
                Math.round(push * 20.0) / 20.0);
        CurrentSize max = maxSize(b);
        // The request must fit within the grade cap; the refusal names the cap and, for
        // non-official belvederes, the next tier.
        if (!req.within(max)) {
            tell(actor, (b.official ? "Le palier maximal"
                            : "Le grade " + (actor.getUUID().equals(b.ownerUuid) ? "actuel" : "de " + b.ownerName))
                    + " permet au plus : " + max.describe() + "."
                    + (b.official ? "" : nextNote(b.ownerUuid)), ChatFormatting.RED);
            return false;
        }
        boolean moved = false;
        ServerLevel level = RisingCurrents.excludedDim(b.dim) ? null : level(actor.server, b.dim);
        boolean placed = b.currentMode == Belvedere.CurrentMode.AUTO || b.currentMode == Belvedere.CurrentMode.MANUAL;
        // The new size is checked at the current spot only when the current is placed and its area
        // is loaded. Otherwise it is accepted as it is, and later searches use it.
        if (placed && level != null
                && areaLoaded(level, Mth.floor(b.currentX), Mth.floor(b.currentZ), arm(req))) {
            String why = spotProblem(level, b, cfg, req, b.currentX, (int) b.currentY, b.currentZ);
            if (why != null) {
                // Manual spots are never moved automatically, so a size that does not fit there is
                // refused.
                if (b.currentMode == Belvedere.CurrentMode.MANUAL) {
                    tell(actor, "Pas a cette taille a l'endroit du courant : " + why
                            + ". Garde une taille plus petite ou replace-le ailleurs.", ChatFormatting.RED);
                    return false;
                }
                // The AUTO current is searched again at the requested size, because currentSize is
                // only assigned after the move.
                Search s = search(level, b, cfg, req);
                if (s.outcome() != Outcome.FOUND) {
                    tell(actor, "Aucun endroit autour du panorama ne convient a cette taille (" + why + ").",
                            ChatFormatting.RED);
                    return false;
                }
                apply(b, s, System.currentTimeMillis());
                moved = true;
            }
        }
        if (b.currentMode == Belvedere.CurrentMode.NONE || b.currentMode == Belvedere.CurrentMode.UNSET) {
            b.currentRetryAt = 0L;   // une autre taille peut ouvrir un nouvel endroit : on retente
        }
        b.currentSize = req;
        commit(b);
        Ranks.LOGGER.info("[courant] {} sized the current of belvedere '{}' ({}): r{} h{} p{}",
                actor.getName().getString(), b.name, b.ownerName, req.radius(), req.height(), req.push());
        tell(actor, "Courant de " + whose(actor, b) + " regle : " + req.describe()
                + (moved ? ", deplace en " + spot(b) + " pour avoir le ciel degage" : "") + "." + pendingNote(b),
                ChatFormatting.GREEN);
        return true;
    }

    // ========================================================================
    // INFORMATION (commandes et panorama)
    // ========================================================================

    public static void info(ServerPlayer actor, Belvedere b) {
        RanksConfig cfg = Ranks.getConfig();
        if (b == null || cfg == null) return;
        String state;
        // States are tested in priority order: off, not validated, no clear sky, present in the
        // catalogue, then reasons why the column is missing. The last branch is what remains when
        // none of those apply.
        if (b.currentOff) {
            state = "desactive (/rank panorama courant on)";
        } else if (b.status != Belvedere.Status.VALIDATED) {
            state = "apparaitra une fois le panorama valide";
        } else if (b.currentMode == Belvedere.CurrentMode.NONE) {
            state = "aucun ciel degage a moins de " + range(cfg) + " blocs";
        } else if (RisingCurrents.hasBelvedereColumn(b)) {
            state = "actif";
        } else if (!cfg.isRisingCurrentsEnabled() || !cfg.isRisingCurrentBelvederes()) {
            state = "coupe dans la config";
        } else if (RisingCurrents.excludedDim(b.dim)) {
            state = "dimension sans courant";
        } else {
            state = "masque par un courant voisin trop proche";
        }
        // All four modes are covered. UNSET means no spot has been computed yet.
        String where = switch (b.currentMode) {
            case AUTO -> "automatique, en " + spot(b);
            case MANUAL -> "place a la main, en " + spot(b);
            case NONE -> "automatique";
            case UNSET -> "automatique (pas encore calcule, sur le panorama en attendant)";
        };
        tell(actor, "Courant de " + whose(actor, b) + " : " + where + " \u00b7 " + state + ".", ChatFormatting.GOLD);
        // The effective size is shown next to the grade cap, so a request above a lowered cap
        // shows up as the capped value.
        tell(actor, "Taille : " + effectiveSize(b).describe()
                + " (grade : jusqu'a " + maxSize(b).describe() + ")."
                + (b.official ? "" : nextNote(b.ownerUuid)), ChatFormatting.GRAY);
        tell(actor, "/rank panorama courant ici | auto | off | on | taille <largeur> <hauteur> <force b/tick> (a "
                + range(cfg) + " blocs du panorama au plus).", ChatFormatting.GRAY);
    }

    private static String spot(Belvedere b) {
        // x and z are floored, and y is truncated as it is stored.
        return (int) Math.floor(b.currentX) + " " + (int) b.currentY + " " + (int) Math.floor(b.currentZ);
    }

    /** Panorama le plus proche du joueur dans le rayon configure, dans sa dimension. */
    public static Belvedere nearestTo(ServerPlayer p) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksConfig cfg = Ranks.getConfig();
        if (reg == null || cfg == null) return null;
        String dim = p.level().dimension().location().toString();
        // best starts at the squared range, so only belvederes within range qualify. Each one at
        // or below the best so far replaces it, so on an exact tie the later one in registry order
        // wins.
        double best = cfg.getRisingCurrentBelvedereRange();
        best *= best;
        Belvedere found = null;
        for (Belvedere b : reg.all()) {
            if (!dim.equals(b.dim)) continue;
            double dx = b.x - p.getX();
            // Only horizontal distance counts; differences in height are ignored.
            double dz = b.z - p.getZ();
            double d2 = dx * dx + dz * dz;
            if (d2 <= best) {
                best = d2;
                found = b;
            }
        }
        return found;
    }
}
