package com.solvinix.client.sky;

import com.solvinix.Ranks;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.EventZoneClient;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.RisingCurrentsClient;
import com.solvinix.client.town.TownInteract;
import com.solvinix.client.town.TownSkins;
import com.solvinix.client.town.TownSky;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.sky.SkyPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Aviateurs du ciel, côté client uniquement. Les vols sont replanifiés à partir
 * des données synchronisées et de leur graine ; tout l'état reste en mémoire et
 * une déconnexion efface tout.
 *
 * Le tick planifie les vols proches, choisit les aviateurs les plus proches,
 * déclenche effets, sons et bulles aux instants saillants. Le rendu ne fait que
 * lire l'état préparé par {@link #frame}.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class SkyClient {

    /** Plafond d'aviateurs dessinés par frame (les plus proches). */
    public static final int MAX_DRAWN = 12;
    private static final int MAX_STOPOVERS = 32;

    /** Déplacement du joueur (en blocs) au-delà duquel on replanifie. */
    private static final double REPLAN_MOVE = 64.0;
    /** Marge au-delà de la distance de rendu pour planifier les vols. */
    private static final double EXTRA_RANGE = 320.0;

    private SkyClient() {}

    // ===== Planifié =====

    /** Escales actives autour du joueur. */
    private static final List<SkyPlan.Stopover> ACTIVE = new ArrayList<>();
    private static List<SkyPlan.ColumnLite> cols = List.of();
    private static List<SkyPlan.Landing> lands = List.of();
    private static List<SkyPlan.RivalSite> rivals = List.of();
    private static final Map<Integer, SkyPlan.Blazon> BLAZONS = new HashMap<>();
    /** Spécification de toile par bourg, mise en cache. */
    private static final Map<Integer, SkyCanvas.Spec> SPECS = new HashMap<>();

    /**
     * Starts at MIN_VALUE so the first pullSync never matches a real version.
     */
    private static int syncVersion = Integer.MIN_VALUE;
    private static Object levelRef;
    /** Créneau du dernier planifié. */
    private static long plannedSlot = Long.MIN_VALUE;
    private static double planX;
    private static double planZ;
    private static boolean dirty = true;
    private static long ticks;

    // ===== Aviateurs courants =====

    private static final SkyAviator[] POOL = new SkyAviator[MAX_DRAWN];
    /** Escale de chaque poste, alignée sur POOL. */
    private static final SkyPlan.Stopover[] SOURCE = new SkyPlan.Stopover[MAX_DRAWN];
    private static int poolN;
    private static final SkyAviator[] DRAWN = new SkyAviator[MAX_DRAWN];
    private static int drawnN;

    /**
     * Shared scratch pose that every SkyPlan.at call overwrites. tickAviator, formation and frame
     * each fill it and read it before the next call, so no value from it may be kept across calls.
     */
    private static final SkyPlan.Pose P = new SkyPlan.Pose();
    // candidats et sélection : tampons réutilisés, sans allocation par tick
    private static final int CAND_MAX = MAX_STOPOVERS * 4;
    private static final int[] CAND = new int[CAND_MAX];
    private static final double[] CAND_D = new double[CAND_MAX];
    private static final long[] WANT_ID = new long[MAX_DRAWN];
    private static final int[] WANT_C = new int[MAX_DRAWN];
    /** Atténuation par l'orage et facteur jour. */
    private static float storm = 1f;
    private static float stormO = 1f;
    private static float day = 1f;

    /** Dernière bulle par groupe, pour espacer les paroles. */
    private static final Map<Long, Long> GROUP_BUBBLE = new HashMap<>();
    /** Raids déjà annoncés. */
    private static final Set<Long> RAID_SAID = new HashSet<>();
    /** L'erreur du tick n'est journalisée qu'une fois. */
    private static boolean loggedError;

    static {
        // The pool objects are created once here. Later code only reorders and resets them.
        for (int i = 0; i < MAX_DRAWN; i++) POOL[i] = new SkyAviator();
        SkyCanvas.init();
    }

    /** Aviateurs prêts pour cette frame, les plus proches d'abord. */
    public static SkyAviator[] drawn() { return DRAWN; }

    /** Ticks client écoulés. */
    public static long ticks() { return ticks; }

    /** Facteur de luminosité du jour. */
    public static float dayFactor() { return day; }

    // ===== Planifié =====

    private static void pullSync(ClientLevel level) {
        int ref = RisingCurrentsClient.skyVersion();
        // Nothing changes unless the sync version moved, the level object changed, or dirty was
        // set by a reload or clearAll.
        if (!dirty && ref == syncVersion && level == levelRef) return;

        // A new level means any pooled aviators belong to the old one, so the pool and the
        // per-group bubble timers are dropped.
        if (level != levelRef) {
            levelRef = level;
            resetAviators();
            GROUP_BUBBLE.clear();
        }
        syncVersion = ref;
        dirty = false;

        String dim = level.dimension().location().toString();
        cols = RisingCurrentsClient.skyColumns(dim);
        lands = RisingCurrentsClient.skyLandings(dim);
        rivals = RisingCurrentsClient.skyRivals(dim);
        BLAZONS.clear();
        SPECS.clear();
        for (SkyPlan.Blazon b : RisingCurrentsClient.blazons()) {
            if (b != null) BLAZONS.put(b.bourgId(), b);
        }
        // données changées : replanifier au prochain tick
        plannedSlot = Long.MIN_VALUE;
    }

    private static void replan(ClientLevel level, LocalPlayer p) {
        long gt = level.getGameTime();
        // A stopover that is still flying after its slot has ended is kept by the look-back loops
        // below, not by this check.
        long slot = SkyPlan.slotOf(gt);
        double dx = p.getX() - planX;
        double dz = p.getZ() - planZ;
        // même créneau et joueur peu déplacé : on retire seulement les escales terminées
        if (slot == plannedSlot && dx * dx + dz * dz < REPLAN_MOVE * REPLAN_MOVE) {
            for (int i = ACTIVE.size() - 1; i >= 0; i--) {
                if (SkyPlan.endTick(ACTIVE.get(i)) <= gt) ACTIVE.remove(i);
            }
            return;
        }
        plannedSlot = slot;
        planX = p.getX();
        planZ = p.getZ();
        ACTIVE.clear();
        if (lands.isEmpty() && rivals.isEmpty()) return;

        int period = RisingCurrentsClient.skyPeriodSlots();
        long dayNow = SkyPlan.dayTimeAtSlotStart(gt, level.getDayTime());
        // Render distance is in chunks. Example: 12 chunks gives 12 * 16 + 320 = 512 blocks.
        double range = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 + EXTRA_RANGE;

        // les raids d'abord
        for (SkyPlan.RivalSite r : rivals) {
            double rx = r.x() - p.getX();
            double rz = r.z() - p.getZ();
            if (rx * rx + rz * rz > range * range) continue;
            for (int back = 1; back >= 0 && ACTIVE.size() < MAX_STOPOVERS; back--) {
                long sl = slot - back;
                // Each slot stepped back moves the day time back 2400 ticks, so the time-of-day
                // checks see the day time that was current when that slot began.
                long dayAt = dayNow - back * 2400L;
                if (!SkyPlan.raidPlanned(r, sl, dayAt)) continue;
                if (!SkyPlan.raidWins(r, sl, rivals, dayAt)) continue;
                SkyPlan.Stopover s = SkyPlan.planRaid(r, sl, dayAt);
                if (s != null && SkyPlan.endTick(s) > gt) ACTIVE.add(s);
            }
        }

        for (SkyPlan.Landing l : lands) {
            double lx = l.x() - p.getX();
            double lz = l.z() - p.getZ();
            if (lx * lx + lz * lz > range * range) continue;
            // deux créneaux en arrière : les vols encore en cours restent visibles
            for (int back = 2; back >= 0 && ACTIVE.size() < MAX_STOPOVERS; back--) {
                long sl = slot - back;
                long dayAt = dayNow - back * 2400L;
                if (!SkyPlan.planned(l, sl, l.rateMul(), period, dayAt)) continue;
                if (!SkyPlan.winsCell(l, sl, lands, period, dayAt)) continue;
                SkyPlan.Stopover s = SkyPlan.planFor(l, sl, cols, l.rateMul(), dayAt, period);
                if (s != null && SkyPlan.endTick(s) > gt) ACTIVE.add(s);
            }
        }
    }

    // ===== Client tick =====

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer p = mc.player;
        if (level == null || p == null) return;
        ticks++;

        if (!RanksClientConfig.bourgAviators() || !RisingCurrentsClient.skyEnabled()) {
            if (poolN > 0 || !ACTIVE.isEmpty()) {
                resetAviators();
                ACTIVE.clear();
            }
            // Forces a full replan when the feature is switched back on; otherwise the same-slot
            // shortcut in replan would keep an emptied ACTIVE.
            plannedSlot = Long.MIN_VALUE; // replanifier à la réactivation
            drawnN = 0;
            return;
        }
        try {
            pullSync(level);
            replan(level, p);

            stormO = storm;
            // The storm factor moves 0.1 per tick, so a full fade in or out takes 10 ticks. stormO
            // keeps the previous value so frame can interpolate.
            storm = level.isThundering() ? Math.max(0f, storm - 0.1f) : Math.min(1f, storm + 0.1f);
            float dk = level.getSkyDarken(1f);
            // Maps a darken value of 0.2..1 onto a 0.35..1 factor. Example: 0.6 gives 0.35 + 0.65
            // * 0.5 = 0.675.
            day = 0.35f + 0.65f * Math.max(0f, Math.min(1f, (dk - 0.2f) / 0.8f));

            select(level, p);
            for (int i = 0; i < poolN; i++) tickAviator(mc, level, p, POOL[i], SOURCE[i]);
            formation(level, p);
        } catch (Throwable t) {
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.error("[Ranks] Sky aviators tick error", t);
            }
        }
    }

    private static long idOf(SkyPlan.Stopover s, int member) {
        // The id depends only on the destination column, the start tick and the member, so it
        // stays the same when replan builds new Stopover objects for the same flight. This is what
        // lets select keep a pool slot across a replan.
        return SkyPlan.hash(s.destColId()) * 31L + s.t0() * 4L + member;
    }

    /**
     * Attribue les postes du pool aux membres de vol les plus proches du joueur :
     * les postes dont le membre n'est plus retenu sont libérés, les nouveaux
     * membres prennent les places vacantes.
     */
    private static void select(ClientLevel level, LocalPlayer p) {
        long gt = level.getGameTime();
        // candidats triés par distance (tri par insertion, borné à CAND_MAX)
        int n = 0;
        for (int si = 0; si < ACTIVE.size() && si < MAX_STOPOVERS; si++) {
            SkyPlan.Stopover s = ACTIVE.get(si);
            for (int k = 0; k < s.count(); k++) {
                SkyPlan.at(s, k, gt - s.t0(), P);
                if (P.gone()) continue;
                double dx = P.x - p.getX();
                double dy = P.y - p.getY();
                double dz = P.z - p.getZ();
                double d2 = dx * dx + dy * dy + dz * dz;
                // Once the buffer is full, each new candidate is placed at the last index and
                // sorted in from there, so only the tail entry can be lost. Only the first
                // MAX_DRAWN entries are ever read.
                int i = n < CAND_MAX ? n++ : CAND_MAX - 1;
                int pos = i;
                while (pos > 0 && CAND_D[pos - 1] > d2) {
                    CAND[pos] = CAND[pos - 1];
                    CAND_D[pos] = CAND_D[pos - 1];
                    pos--;
                }
                // Each candidate is packed as stopover index times 4 plus member, and decoded with
                // >> 2 and & 3, so this only holds while a stopover has at most 4 members;
                // CAND_MAX is sized for 32 stopovers times 4 members.
                CAND[pos] = si * 4 + k;
                CAND_D[pos] = d2;
            }
        }
        int want = Math.min(n, MAX_DRAWN);
        for (int i = 0; i < want; i++) {
            SkyPlan.Stopover s = ACTIVE.get(CAND[i] >> 2);
            WANT_C[i] = CAND[i];
            WANT_ID[i] = idOf(s, CAND[i] & 3);
        }
        // libérer d'abord les postes qui ne sont plus retenus
        for (int i = poolN - 1; i >= 0; i--) {
            int keep = -1;
            for (int j = 0; j < want; j++) {
                if (WANT_ID[j] == POOL[i].id) {
                    keep = j;
                    break;
                }
            }
            if (keep < 0) {
                removeAt(i);
            } else {
                // Re-point at the current Stopover object: after a replan, ACTIVE holds new
                // instances even though the id still matches. say and formation compare SOURCE
                // entries by identity.
                SOURCE[i] = ACTIVE.get(WANT_C[keep] >> 2);
            }
        }
        for (int j = 0; j < want; j++) {
            boolean have = false;
            for (int i = 0; i < poolN; i++) {
                if (POOL[i].id == WANT_ID[j]) {
                    have = true;
                    break;
                }
            }
            if (have || poolN >= MAX_DRAWN) continue;
            SkyPlan.Stopover s = ACTIVE.get(WANT_C[j] >> 2);
            int member = WANT_C[j] & 3;
            SkyAviator a = POOL[poolN];
            a.reset(WANT_ID[j]);
            assign(a, s, member);
            SOURCE[poolN] = s;
            poolN++;
        }
    }

    /**
     * Shifts the later slots down to keep their order and parks the freed object at the end. The
     * pool therefore always holds the same MAX_DRAWN objects, and it is the id sentinel that marks
     * a slot as free, not null.
     */
    private static void removeAt(int i) {
        SkyAviator a = POOL[i];
        a.id = Long.MIN_VALUE; // sentinelle : poste libre
        a.bubble = null;
        a.wrapped = null;
        a.look = null;
        for (int j = i; j < poolN - 1; j++) {
            POOL[j] = POOL[j + 1];
            SOURCE[j] = SOURCE[j + 1];
        }
        POOL[poolN - 1] = a;
        SOURCE[poolN - 1] = null;
        poolN--;
    }

    private static void resetAviators() {
        for (int i = 0; i < MAX_DRAWN; i++) {
            POOL[i].reset(Long.MIN_VALUE);
            SOURCE[i] = null;
            DRAWN[i] = null;
        }
        poolN = 0;
        drawnN = 0;
    }

    private static void assign(SkyAviator a, SkyPlan.Stopover s, int member) {
        // Mixes the stopover seed with the member index across all 64 bits. The shift folds the
        // high bits into the low 32 kept as the aviator seed, and bits 33 and up pick the town
        // entry.
        long h = s.seed() * 0x9E3779B97F4A7C15L + member * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        a.seed = (int) h;
        a.member = member;
        // Activity is always 0..3. visitMode and settleMode map it to modes 6..9.
        a.activity = (int) Math.floorMod((s.seed() >>> 11) + member, 4L);
        SkyPlan.Blazon b = s.blazonBourgId() >= 0 ? BLAZONS.get(s.blazonBourgId()) : null;
        if (b != null) {
            a.metier = TOWN_BOURG[(int) Math.floorMod(h >>> 33, (long) TOWN_BOURG.length)];
            // 0..15 sont des teintes directes ; sinon la teinte la plus proche de la couleur RGB
            a.bgDye = b.bg() >= 0 && b.bg() <= 15 ? b.bg() : nearestDye(b.bg());
            a.fgDye = b.fg() >= 0 && b.fg() <= 15 ? b.fg() : nearestDye(b.fg());
            a.canvasId = SkyCanvas.idFor(specOf(b));
            a.scarfRgb = SkyCanvas.rgbOf(b.fg());
        } else {
            a.metier = TOWN_TRAVEL[(int) Math.floorMod(h >>> 33, (long) TOWN_TRAVEL.length)];
            a.fgDye = -1;
            a.bgDye = -1;
            a.canvasId = 0;           // voyageur sans bourg : pas d'emblème
            a.scarfRgb = (h & 1) == 0 ? 0xA04A2A : 0x4A6A3A;
        }
        SkyPlan.Landing l = s.landing();
        a.viewYaw = l != null ? l.viewYaw() : 0f;
    }

    /** Spécification de toile du bourg, construite une fois puis mise en cache. */
    private static SkyCanvas.Spec specOf(SkyPlan.Blazon b) {
        SkyCanvas.Spec s = SPECS.get(b.bourgId());
        if (s != null) return s;
        List<SkyPlan.Pattern> pats = b.patterns() == null ? List.of() : b.patterns();
        // At most 16 patterns are kept. A null pattern gives a null asset and colour 0.
        int n = Math.min(16, pats.size());
        String[] assets = new String[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            SkyPlan.Pattern pt = pats.get(i);
            assets[i] = pt == null ? null : pt.assetId();
            colors[i] = pt == null ? 0 : pt.color();
        }
        s = new SkyCanvas.Spec(b.bg(), b.fg(), assets, colors);
        SPECS.put(b.bourgId(), s);
        return s;
    }

    /** Teinte Minecraft la plus proche d'une couleur RGB (distance pondérée par canal). */
    static int nearestDye(int rgb) {
        int best = 0, bestD = Integer.MAX_VALUE;
        for (DyeColor d : DyeColor.values()) {
            int c = d.getTextureDiffuseColor() & 0xFFFFFF;
            int dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            int dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            int db = (c & 0xFF) - (rgb & 0xFF);
            // Green is weighted most and blue least. Example: dr 10, dg -20, db 5 gives 300 + 1600
            // + 50 = 1950. Ties keep the first dye in enum order.
            int dd = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (dd < bestD) {
                bestD = dd;
                best = d.getId();
            }
        }
        return best;
    }

    /**
     * Indexed by bits 33 and up of the member hash. A value listed twice, as in TOWN_TRAVEL, is
     * twice as likely.
     */
    private static final int[] TOWN_BOURG = {
        28, 17, 2, 0, 1, 10, 9, 14, 29, 13
    };

    private static final int[] TOWN_TRAVEL = {
        28, 28, 17, 29, 14, 10
    };

    // ===== Tick d'un aviateur =====

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    private static void tickAviator(Minecraft mc, ClientLevel level, LocalPlayer p,
            SkyAviator a, SkyPlan.Stopover s) {
        long gt = level.getGameTime();
        SkyPlan.at(s, a.member, gt - s.t0(), P);

        SkyPlan.Phase ph = P.phase;
        // lastPhase is negative only before this aviator's first tick, after reset. Tilt and mask
        // then snap to their targets instead of easing in from values left by another flight.
        boolean first = a.lastPhase < 0;

        // inclinaison du corps, lissée vers la cible de la phase
        float target = tiltOf(P);
        a.tiltO = a.tiltN;
        // Eases 30% of the way each tick. wrapDegrees makes it turn the short way across ±180.
        a.tiltN = first ? target : a.tiltN + Mth.wrapDegrees(target - a.tiltN) * 0.30f;
        if (first) a.tiltO = a.tiltN;

        // écharpe : avance plus vite en vol qu'au sol
        boolean flying = ph == SkyPlan.Phase.GLIDE || ph == SkyPlan.Phase.CIRCLE
                || ph == SkyPlan.Phase.CLIMB || ph == SkyPlan.Phase.FLARE;
        a.scarfO = a.scarfN;
        a.scarfN += flying ? 0.55 : 0.12;
        // hélice : montée et descente de 8 ticks pendant la visite, après l'installation
        a.propO = a.propN;
        float propT = 0f;
        if (ph == SkyPlan.Phase.VISIT) {
            // Elapsed and remaining time are counted from the end of settling. Example: visit 200
            // and settle 70 at phaseT 0.4 give el = 10 and left = 120, so propT = min(1.25, 15)
            // clamped to 1.
            double el = P.phaseT * Math.max(1, s.visit()) - settleTicks(s);
            double left = (Math.max(1, s.visit()) - settleTicks(s)) - el;
            propT = (float) Math.max(0, Math.min(1, Math.min(el / 8.0, left / 8.0)));
        }
        a.propN = propT;

        boolean disaster = s.isRaid();

        // masquage : chunk non chargé, bloc opaque ou zone d'événement
        double py = P.y + (flying ? 0.9 : 0.5);
        // The sample block is at chest height: 0.9 above the pose in flight, 0.5 on the ground.
        MP.set((int) Math.floor(P.x), (int) Math.floor(py), (int) Math.floor(P.z));
        float mask = 1f;
        if (!level.hasChunkAt(MP)) mask = 0f;
        else {
            BlockState bs = level.getBlockState(MP);
            if (bs.isSolidRender(level, MP)) mask = 0f;
        }
        if (mask > 0f
                && EventZoneClient.insideZone(
                        level.dimension().location().toString(), P.x, P.z)) {
            mask = 0f;
        }
        a.maskO = a.maskN;
        // The mask moves at most 0.2 per tick, so hiding or showing takes 5 ticks.
        a.maskN = first ? mask
                : mask > a.maskN ? Math.min(mask, a.maskN + 0.2f)
                                 : Math.max(mask, a.maskN - 0.2f);
        if (first) a.maskO = a.maskN;

        // traînée d'ailes en plané uniquement
        if (ph == SkyPlan.Phase.GLIDE || ph == SkyPlan.Phase.CIRCLE) pushTrail(a, P);
        else a.trailN = 0;

        double dx = P.x - p.getX();
        double dy = P.y - p.getY();
        double dz = P.z - p.getZ();
        double d2 = dx * dx + dy * dy + dz * dz;

        // ---- salut : joueur en élytre proche, ou au sol tout près ----
        boolean ground = ph == SkyPlan.Phase.VISIT || ph == SkyPlan.Phase.WALK;
        a.waveO = a.waveN;
        // greetUntil + 300 acts as a cooldown: a new greeting can start no sooner than 300 ticks
        // after the last one ended.
        if (ticks >= a.greetUntil + 300 && ((p.isFallFlying() && d2 <= 16 * 16)
                || (ground && d2 <= 6 * 6))) {
            a.greetUntil = ticks + 50;
            if (p.isFallFlying() && !ground && d2 <= 24 * 24 && !s.isRaid()) {
                say(a, s, 7);
            }
        }
        // ---- raid : annonce unique du meneur au moment du survol ----
        if (disaster && a.member == 0 && d2 <= 56 * 56) {
            double el = gt - s.t0();
            int over = SkyPlan.raidOverTick(s);
            // Fires during the 40 ticks after raidOverTick. RAID_SAID keeps it to one announcement
            // per raid leader, and is emptied past 64 entries to bound its size.
            if (el >= over && el < over + 40 && !RAID_SAID.contains(idOf(s, 0))) {
                if (RAID_SAID.size() > 64) RAID_SAID.clear();
                RAID_SAID.add(idOf(s, 0));
                say(a, s, 9);
            }
        }
        // The wave stays at 1 for the first 42 of the 50 ticks and then fades out over the last 8.
        float wv = a.greetUntil > ticks ? Math.min(1f, (a.greetUntil - ticks) / 8f) : 0f;
        a.waveN = Math.min(1f, wv);

        // ---- instants saillants (ignorés à la première frame) ----
        double fxD2 = 64.0 * 64.0;
        // Every moment below fires when phaseT crosses a threshold between the previous tick and
        // this one. This needs a valid lastPhase and lastPhaseT, hence the first-tick skip.
        if (!first) {
            float pt = P.phaseT;
            // envol
            if (ph == SkyPlan.Phase.TAKEOFF && a.lastPhaseT < 0.55f && pt >= 0.55f && d2 < fxD2) {
                takeoffPuff(P.x, P.y, P.z, a.seed);
                sound(mc, P.x, P.y, P.z, d2, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 0.5f, 1.25f, 16);
            }
            // atterrissage
            if (ph == SkyPlan.Phase.WALK && a.lastPhase == SkyPlan.Phase.FLARE.ordinal() && d2 < fxD2) {
                landingRing(P.x, P.y, P.z, a.seed);
                if (a.member == 0) say(a, s, 0);
            }
            // arrivée sur le plot
            if (ph == SkyPlan.Phase.VISIT && a.lastPhase == SkyPlan.Phase.WALK.ordinal()) {
                sound(mc, P.x, P.y, P.z, d2, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.55f, 0.8f, 12);
            }
            // départ : le meneur parle
            if (ph == SkyPlan.Phase.TAKEOFF && a.lastPhase == SkyPlan.Phase.VISIT.ordinal()
                    && a.member == 0) {
                say(a, s, 6);
            }

            if (ph == SkyPlan.Phase.VISIT && novice(s) >= 0) {
                // glissade du novice : testée une seule fois
                if (a.member == novice(s) && a.slip < 0) testSlip(level, a, P.x, P.y, P.z);

                double e = P.phaseT * Math.max(1, s.visit());
                // le is -1 when the previous tick was not in VISIT, so a threshold already passed
                // on arrival still fires once.
                double le = a.lastPhase == SkyPlan.Phase.VISIT.ordinal()
                        ? a.lastPhaseT * Math.max(1, s.visit()) : -1;
                // chute du novice à 8 ticks, rire du meneur à 13 ticks
                if (a.member == novice(s) && le < 8 && e >= 8 && d2 < fxD2) {
                    landingRing(P.x + SkyPlan.facingX(a.viewYaw) * 0.9, P.y,
                            P.z + SkyPlan.facingZ(a.viewYaw) * 0.9, a.seed + 5);
                    sound(mc, P.x, P.y, P.z, d2, SoundEvents.GENERIC_SMALL_FALL, 0.7f, 0.9f, 16);
                }
                if (a.member == laugher(s) && le < 13 && e >= 13 && d2 <= 24 * 24) {
                    say(a, s, 8);
                }
            }
        }

        // ---- ambiance : bruit d'ailes en vol ----
        if (flying && d2 <= 12 * 12 && (ticks + (a.seed & 0x1F)) % 30 == 0)
            sound(mc, P.x, P.y + 0.9, P.z, d2,
                    SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 0.25f, 0.9f + (a.seed & 7) * 0.03f, 12);

        // bulles du groupe pendant la visite, espacées par groupe
        if (ph == SkyPlan.Phase.VISIT && d2 <= 24 * 24
                && P.phaseT * Math.max(1, s.visit()) > settleTicks(s)) {
            long key = idOf(s, 0);
            Long last = GROUP_BUBBLE.get(key);
            // Each group waits 240 to 360 ticks between bubbles. The member * 37 offset spreads
            // out which member's tick lands on the 20-tick beat.
            long gap = 240 + Math.floorMod(a.seed, 7) * 20L;
            if ((last == null || ticks - last > gap)
                    && Math.floorMod(ticks + a.member * 37L, 20) == 0) {
                say(a, s,
                        (ticks / 40 + a.member) % 3 == 0 ? 1
                        : a.activity == 0 ? 2
                        : a.activity == 1 ? 3
                        : a.activity == 2 ? 4
                        : 5);
            }
        }
        if (a.bubble != null && a.bubbleUntil <= ticks) {
            a.bubble = null;
            a.wrapped = null;
            a.boxW = -1;
        }

        a.lastPhase = (byte) ph.ordinal();
        a.lastPhaseT = P.phaseT;
    }

    /** Inclinaison du corps selon la phase, en degrés. */
    private static float tiltOf(SkyPlan.Pose p) {
        switch (p.phase) {
            case GLIDE:
            case CIRCLE:
            case CLIMB:
                return 90f - p.pitch;
            case FLARE:
                // redressement progressif jusqu'à la verticale
                return (float) ((1.0 - smoothstep(p.phaseT)) * (90.0 - p.pitch));
            case TAKEOFF:
                // A pitch of 0 means a takeoff from the ground. The body then stays upright until
                // phaseT 0.8 and then leans 35 degrees.
                return p.pitch != 0f ? 90f - p.pitch : (p.phaseT > 0.8f ? 35f : 0f);
            default:
                return 0f;
        }
    }

    private static double smoothstep(double u) {
        double v = Math.max(0, Math.min(1, u));
        return v * v * (3 - 2 * v);
    }

    private static void pushTrail(SkyAviator a, SkyPlan.Pose p) {
        // anneau de 8 entrées, 6 doubles chacune : bout d'aile gauche puis droit
        double yr = Math.toRadians(p.yaw);
        double rr = Math.toRadians(p.roll);
        double rx = -Math.cos(yr), rz = -Math.sin(yr); // axe latéral du vol
        double span = 1.35;
        double c = Math.cos(rr) * span, sy = Math.sin(rr) * span;
        double cy = p.y + 0.9;
        int o = a.trailHead * 6;
        a.trail[o] = p.x + rx * c;     a.trail[o + 1] = cy - sy;     a.trail[o + 2] = p.z + rz * c;
        a.trail[o + 3] = p.x - rx * c; a.trail[o + 4] = cy + sy;     a.trail[o + 5] = p.z - rz * c;
        a.trailHead = (a.trailHead + 1) % 8;
        if (a.trailN < 8) a.trailN++;
    }

    // tampon de retour réutilisé
    private static final double[] TP = new double[3];

    /** Point j de la traînée (0 = le plus récent), côté 0 ou 1. */
    public static double[] trailPoint(SkyAviator a, int j, int side) {
        // j = 0 is the newest point. Example: trailHead 0, j 0 and side 1 give floorMod(-1, 8) * 6
        // + 3 = 45.
        int idx = Math.floorMod(a.trailHead - 1 - j, 8) * 6 + side * 3;
        TP[0] = a.trail[idx];
        TP[1] = a.trail[idx + 1];
        TP[2] = a.trail[idx + 2];
        return TP;
    }

    public static int trailCount(SkyAviator a) { return a.trailN; }

    // ===== Effets =====

    private static void takeoffPuff(double x, double y, double z, int seed) {
        if (RanksClientConfig.quality() <= 0) return;
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4.0 + (seed & 7) * 0.2;
            Vec3 at = new Vec3(x + Math.cos(ang) * 0.4, y + 0.08, z + Math.sin(ang) * 0.4);
            if (i % 3 == 2)
                ClientFx.add(new FxEffects.Petals(at, 0x5A8F33, 26, 2, 0.06, seed + i));
            else
                ClientFx.add(new FxEffects.Puff(at, 0xB8AE9A, 22, 0.35,
                        new Vec3(Math.cos(ang) * 0.02, 0.01, Math.sin(ang) * 0.02),
                        true, 0.45f, seed + i));
        }
    }

    private static void landingRing(double x, double y, double z, int seed) {
        if (RanksClientConfig.quality() <= 0) return;
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3.0;
            Vec3 at = new Vec3(x + Math.cos(ang) * 0.5, y + 0.05, z + Math.sin(ang) * 0.5);
            ClientFx.add(new FxEffects.Puff(at, 0xC8BEA8, 18, 0.28,
                    new Vec3(Math.cos(ang) * 0.03, 0.004, Math.sin(ang) * 0.03),
                    true, 0.4f, seed + 11 + i));
        }
    }

    private static void sound(Minecraft mc, double x, double y, double z, double d2,
            SoundEvent s, float vol, float pitch, double maxD) {
        // maxD is in blocks and compared against the squared distance d2.
        if (d2 > maxD * maxD || !RanksClientConfig.sounds()) return;
        float v = vol * RanksClientConfig.soundVolume() * RanksClientConfig.bourgVolume();
        if (v <= 0.001f) return;
        mc.level.playLocalSound(x, y, z, s, SoundSource.NEUTRAL, v, pitch, false);
    }

    // ===== Paroles (bulles) =====

    private static void say(SkyAviator a, SkyPlan.Stopover s, int context) {
        if (s.isRaid()) {
            // raid : noms du bourg visé et du bourg attaquant
            SkyPlan.Blazon host = BLAZONS.get(s.raid().hostBourgId());
            SkyPlan.Blazon own = BLAZONS.get(s.raid().rivalBourgId());
            say(a, s, SkyPhrases.pick(context,
                    nameOrNull(host), null, nameOrNull(own)));
            return;
        }
        // lieu et devise depuis le carnet de voyage synchronisé, s'il est connu
        String lieu = null, devise = null;
        TravelLogSyncPacket.StampView v = stampOf(s.destColId());
        if (v != null) {
            lieu = v.name() != null && !v.name().isBlank() ? v.name() : null;
            devise = v.motto() != null && !v.motto().isBlank() ? v.motto() : null;
        }
        SkyPlan.Blazon b = s.blazonBourgId() >= 0 ? BLAZONS.get(s.blazonBourgId()) : null;
        String bourg = b != null && b.name() != null && !b.name().isBlank() ? b.name() : null;
        say(a, s, SkyPhrases.pick(context, lieu, devise, bourg));
    }

    private static void say(SkyAviator a, SkyPlan.Stopover s, String text) {
        long key = idOf(s, 0);
        // une seule bulle à la fois par groupe
        for (int i = 0; i < poolN; i++) {
            SkyAviator o = POOL[i];
            if (o == a || SOURCE[i] != s) continue;
            if (o.bubble != null) {
                o.bubble = null;
                o.wrapped = null;
                o.boxW = -1;
            }
        }
        a.bubble = text;
        a.wrapped = null;
        a.boxW = -1;
        a.bubbleStart = ticks;
        // Two ticks per character, clamped to 40..90. Example: 30 characters show for 60 ticks.
        a.bubbleUntil = ticks + Math.max(40, Math.min(90, text.length() * 2));
        GROUP_BUBBLE.put(key, ticks);
        // Cleared outright past 64 groups. Any group may then speak again without waiting out its
        // gap.
        if (GROUP_BUBBLE.size() > 64) GROUP_BUBBLE.clear();
    }

    private static String nameOrNull(SkyPlan.Blazon b) {
        return b != null && b.name() != null && !b.name().isBlank() ? b.name() : null;
    }

    private static TravelLogSyncPacket.StampView stampOf(String colId) {
        UUID place = TravelLogClient.placeOfColumn(colId);
        return place != null ? TravelLogClient.stamp(place) : null;
    }

    // ===== Formation =====

    private static final double FORM_RANGE = 12.0; // distance max à un aviateur en vol
    private static final int FORM_TICKS = 300; // ticks en formation avant la remarque
    private static long formKey;
    private static long formSaidKey;
    private static int formTicks;

    /**
     * Compte le temps passé par le joueur en élytre près d'un même groupe en vol ;
     * au bout de FORM_TICKS, le meneur du groupe fait une remarque, une fois par groupe.
     */
    private static void formation(ClientLevel level, LocalPlayer p) {
        if (!p.isFallFlying() || poolN == 0) {
            formTicks = 0;
            return;
        }
        long gt = level.getGameTime();
        SkyAviator near = null;
        SkyPlan.Stopover ns = null;
        // Only aviators within 12 blocks that are climbing, gliding or circling count; ties go to
        // the later slot.
        double best = FORM_RANGE * FORM_RANGE;
        for (int i = 0; i < poolN; i++) {
            SkyPlan.Stopover s = SOURCE[i];
            if (s == null || s.isRaid()) continue;
            SkyPlan.at(s, POOL[i].member, gt - s.t0(), P);
            SkyPlan.Phase ph = P.phase;
            if (ph != SkyPlan.Phase.CLIMB && ph != SkyPlan.Phase.GLIDE
                    && ph != SkyPlan.Phase.CIRCLE) continue;
            double dx = P.x - p.getX(), dy = P.y - p.getY(), dz = P.z - p.getZ();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= best) {
                best = d2;
                near = POOL[i];
                ns = s;
            }
        }
        if (near == null) {
            formTicks = 0;
            return;
        }
        long key = idOf(ns, 0);
        if (key != formKey) {
            formKey = key;
            formTicks = 0; // nouveau groupe : le compte repart à zéro
        }
        // The counter keeps rising after 300, so the line fires only at the exact crossing.
        // formSaidKey holds just the last group that was spoken to.
        if (++formTicks == FORM_TICKS && key != formSaidKey) {
            formSaidKey = key;
            // le meneur du groupe parle s'il est présent
            SkyAviator speaker = near;
            for (int i = 0; i < poolN; i++) {
                if (SOURCE[i] == ns && POOL[i].member == 0) {
                    speaker = POOL[i];
                    break;
                }
            }
            say(speaker, ns, "Rejoins la formation !");
            // Overrides the length-based duration that say just set.
            speaker.bubbleUntil = ticks + 70;
        }
    }

    // ===== Frame : pose au partial-tick, tri par distance =====

    /** Recalcule la pose au partial et remplit {@link #DRAWN} ; renvoie le compte. */
    public static int frame(Minecraft mc, Camera camera, float partial) {
        drawnN = 0;
        // The returned count is what readers must use. DRAWN entries past it keep references from
        // earlier frames.
        if (poolN == 0 || mc.level == null || !RanksClientConfig.bourgAviators()) return 0;
        Vec3 cam = camera.getPosition();
        double tick = mc.level.getGameTime() + partial;
        // Storm and mask are blended between their last two tick values, so alpha changes smoothly
        // between ticks.
        float st = stormO + (storm - stormO) * partial;

        for (int i = 0; i < poolN; i++) {
            SkyAviator a = POOL[i];
            SkyPlan.Stopover s = SOURCE[i];
            if (s == null) continue;
            SkyPlan.at(s, a.member, tick - s.t0(), P);
            if (P.gone()) continue;
            float mask = a.maskO + (a.maskN - a.maskO) * partial;
            float alpha = P.alpha * st * mask;
            if (alpha <= 0.01f) continue;

            a.alpha = alpha;
            a.x = P.x;
            a.y = P.y;
            a.z = P.z;
            a.yaw = P.yaw;
            a.tilt = a.tiltO + (a.tiltN - a.tiltO) * partial;
            float wv = a.waveO + (a.waveN - a.waveO) * partial;
            a.roll = P.roll;

            SkyPlan.Phase ph = P.phase;
            boolean air = ph == SkyPlan.Phase.GLIDE || ph == SkyPlan.Phase.CIRCLE;
            // While flying, the wave is shown as a roll swing of up to 14 degrees rather than as
            // an arm wave.
            if (air && wv > 0f) a.roll += 14f * wv * (float) Math.sin(tick * 0.55); // salut en battant des ailes
            a.spread = P.wings;
            // flexion au décollage depuis le sol
            a.crouch = ph == SkyPlan.Phase.TAKEOFF && P.pitch == 0f ? bump(P.phaseT, 0.35f, 0.7f) : 0f;
            a.flutter = air ? 0.035f * (float) Math.sin(tick * 0.9 + (a.seed & 15)) : 0f;
            a.k = P.phaseT;
            a.inVisit = ph == SkyPlan.Phase.VISIT;
            a.walkAmp = 0f;
            a.walkPhase = 0;
            a.headYaw = 0f;
            a.prevMode = -1;
            a.prevW = 0f;
            a.wave = air ? 0f : wv; // en vol le salut passe par le roulis
            a.propK = a.propO + (a.propN - a.propO) * partial;

            int mode;
            switch (ph) {
                case GLIDE:
                case CIRCLE: mode = 3; break;
                case CLIMB: mode = 2; break;
                case FLARE:
                    mode = 4;
                    // rapprochement progressif vers la place au sol
                    gather(a, s, 0.45 * smooth01(P.phaseT));
                    break;
                case TAKEOFF: mode = P.pitch != 0f ? 2 : 1; break;
                case WALK:
                    mode = 5;
                    a.walkPhase = P.phaseT * Math.PI * 3;
                    a.walkAmp = 30f;
                    gather(a, s, 0.45 + 0.55 * smooth01(P.phaseT));
                    break;
                default:
                    double e = P.phaseT * Math.max(1, s.visit());
                    int m = settle(a, s, e, tick);
                    // fondu entre modes pendant l'installation
                    if (e < settleTicks(s) + 5) crossFade(a, s, e);
                    mode = m >= 0 ? m : visitMode(a);
                    break;
            }
            a.mode = mode;

            a.scarfPhase = a.scarfO + (a.scarfN - a.scarfO) * partial;
            a.scarfWind = air || ph == SkyPlan.Phase.CLIMB ? 1f
                    : ph == SkyPlan.Phase.FLARE ? 0.6f : 0.15f;

            // Distance is measured from the camera to chest height, 0.9 above the feet.
            double dx = a.x - cam.x, dy = a.y + 0.9 - cam.y, dz = a.z - cam.z;
            a.d2 = dx * dx + dy * dy + dz * dz;
            // insertion triée : DRAWN reste du plus proche au plus loin
            int pos = drawnN++;
            while (pos > 0 && DRAWN[pos - 1].d2 > a.d2) {
                DRAWN[pos] = DRAWN[pos - 1];
                pos--;
            }
            DRAWN[pos] = a;
        }
        return drawnN;
    }

    // ===== Installation sur le plot =====

    private static final double BUNCH = 0.35;
    private static final double OUT_T = 14.0;
    private static final double SLIP = 0.9;
    private static final double FADE = 5.0;
    private static final double LIE_DROP = 0.7265625;

    /** Mode d'animation pendant l'installation, sans toucher à la pose (sert au fondu). */
    private static int settleMode(SkyPlan.Stopover s, int k, int activity, double e) {
        // Negative age means the visit has not reached this point yet, and the walking mode is
        // shown.
        if (e < 0) return 5;
        int S = settleTicks(s);
        int nov = novice(s);
        if (e >= S) {
            return activity == 0 ? 6
                : activity == 1 ? 7
                : activity == 2 ? 8
                : 9;
        }
        if (k == nov) {
            // The novice lies down until tick 44, then shows mode 11, and walks back during the
            // last 14 ticks.
            return e >= S - 14 ? 5 : e < 44 ? 14 : 11;
        }
        // The same walk window as in settle: wingman k walks from tick 6 + 9 * (k - 1) for 14
        // ticks.
        if (k > 0 && SkyPlan.slotLateral(k) != 0) {
            double u = (e - (6 + 9 * (k - 1))) / 14.0;
            if (u > 0 && u < 1) return 5;
        }
        if (k == laugher(s) && e >= 10 && e < 46) return 15;
        if (e < 18) return 10;
        int first = (int) Math.floorMod((s.seed() >>> 3) + k, 3L);
        int second = (first + 1 + (int) Math.floorMod((s.seed() >>> 9) + k, 2L)) % 3;
        int g = e < 18 + (S - 18) / 2.0 ? first : second;
        return g == 0 ? 11
            : g == 1 ? 12
            : 13;
    }

    /** Si le mode a changé dans les 5 derniers ticks, fond l'ancien mode vers le nouveau. */
    private static void crossFade(SkyAviator a, SkyPlan.Stopover s, double e) {
        // Looks back up to 5 ticks for the most recent mode change. Example: a change 2 ticks ago
        // gives since 1.5, smooth01(0.3) = 0.216, so prevW = 0.784.
        int cur = settleMode(s, a.member, a.activity, e);
        for (int dd = 1; dd <= 5; dd++) {
            int m = settleMode(s, a.member, a.activity, e - dd);
            if (m == cur) continue;
            double since = dd - 0.5;
            a.prevMode = m;
            a.prevW = (float) (1.0 - smooth01(since / 5.0));
            return;
        }
    }

    /** Durée de l'installation au sol, en ticks. */
    static int settleTicks(SkyPlan.Stopover s) {
        // Always 60..80 ticks.
        return 60 + Math.floorMod(s.seed() >>> 5, 21);
    }

    /** Membre qui rate son atterrissage (le dernier du groupe), ou -1. */
    static int novice(SkyPlan.Stopover s) {
        // About one flight in six with at least two members has a novice, and it is always the
        // last member.
        return s.count() >= 2 && Math.floorMod(s.seed() >>> 17, 6) == 0
                ? s.count() - 1 : -1;
    }

    /** Membre qui rit de la chute du novice (le meneur), ou -1. */
    static int laugher(SkyPlan.Stopover s) {
        return novice(s) >= 0 ? 0 : -1;
    }

    private static double smooth01(double u) {
        double v = u < 0 ? 0 : u > 1 ? 1 : u;
        return v * v * (3 - 2 * v);
    }

    /**
     * Resserre latéralement les ailiers vers l'axe du plot ; {@code w} va de 0 à 1.
     * Le meneur et le novice ne bougent pas.
     */
    private static void gather(SkyAviator a, SkyPlan.Stopover s, double w) {
        int k = a.member;
        // The leader and the novice keep their offsets here; settle moves the novice itself.
        if (k == 0 || k == novice(s)) return;
        double off = SkyPlan.slotLateral(k) * 0.65 * w;
        a.x -= SkyPlan.rightX(a.viewYaw) * off;
        a.z -= SkyPlan.rightZ(a.viewYaw) * off;
    }

    /** Marche vers un cap (degrés) : jambes animées, orientation tournée vers le cap. */
    private static void walkTo(SkyAviator a, double u, double moveYaw) {
        a.walkPhase = u * Math.PI * 3;
        a.walkAmp = 26f;
        // Turn weight is 2 sin(pi u) clamped to 1, so the full turn holds from u 1/6 to 5/6 and
        // eases back to the facing at both ends.
        float w = (float) Math.max(0, Math.min(1, 2 * Math.sin(Math.PI * u)));
        a.yaw += Mth.wrapDegrees((float) moveYaw - a.yaw) * w;
    }

    /** Cap d'un vecteur horizontal, en degrés. */
    private static double yawOf(double dx, double dz) {
        // Minecraft yaw convention: a yaw of 0 faces +z and 90 faces -x.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Séquence d'installation sur le plot, même découpage que {@link #settleMode},
     * en appliquant les décalages de pose. {@code e} est l'âge en ticks depuis le
     * début de la visite ; renvoie -1 une fois l'installation terminée.
     */
    private static int settle(SkyAviator a, SkyPlan.Stopover s, double e, double tick) {
        int S = settleTicks(s);
        if (e >= S) return -1;
        int k = a.member;
        int nov = novice(s);
        double fx = SkyPlan.facingX(a.viewYaw), fz = SkyPlan.facingZ(a.viewYaw);
        a.wave = 0;

        if (k == nov) {
            // chute en avant, glissade, puis retour à pied vers sa place
            double fall = smooth01(e / 8.0) * (1 - smooth01((e - 30.0) / 14.0));
            double slide = slipOf(a) * smooth01(e / 10.0);
            // In the last 14 ticks the slide shrinks back to 0 while the novice walks toward where
            // it started.
            if (e >= S - 14) {
                double u = (e - (S - 14)) / 14.0;
                slide *= 1 - smooth01(u);
                a.x += fx * slide;
                a.z += fz * slide;
                walkTo(a, u, yawOf(-fx, -fz));
                return 5;
            }
            a.x += fx * slide;
            a.z += fz * slide;
            a.tilt = (float) (90.0 * fall);
            a.y -= LIE_DROP * fall; // allongé au sol
            a.k = (float) Math.min(1.0, e / 44.0);
            return e < 44 ? 14 : 11;
        }

        // ailiers : rejoignent leur place latérale à pied, l'un après l'autre
        double lat = SkyPlan.slotLateral(k);
        if (k > 0 && lat != 0) {
            // Example: member 2 walks from tick 15 to 29, and its offset keeps shrinking until u
            // reaches 1.
            double u = (e - (6 + 9 * (k - 1))) / 14.0;
            double off = lat * 0.65 * (1 - smooth01(u));
            a.x -= SkyPlan.rightX(a.viewYaw) * off;
            a.z -= SkyPlan.rightZ(a.viewYaw) * off;
            if (u > 0 && u < 1) {
                double sg = Math.signum(lat);
                walkTo(a, u, yawOf(SkyPlan.rightX(a.viewYaw) * sg,
                        SkyPlan.rightZ(a.viewYaw) * sg));
                return 5;
            }
        }
        // le rieur tourne la tête vers le novice tombé
        if (k == laugher(s) && e >= 10 && e < 46) {
            // Aims the head at the novice's lateral place, 0.45 blocks forward; the clamp keeps
            // the head within 70 degrees of the body.
            double ny = yawOf(SkyPlan.rightX(a.viewYaw) * SkyPlan.slotLateral(nov) + fx * 0.9 * 0.5,
                    SkyPlan.rightZ(a.viewYaw) * SkyPlan.slotLateral(nov) + fz * 0.9 * 0.5);
            a.headYaw = Mth.clamp(Mth.wrapDegrees((float) ny - a.yaw), -70f, 70f);
            return 15;
        }
        // repli des ailes après l'atterrissage
        if (e < 18) {
            // The wings spread up to 0.45 at tick 9 and close by tick 18, with a small per-aviator
            // flicker.
            a.spread = (float) (0.45 * Math.sin(Math.PI * e / 18.0) * (0.75 + 0.25 * Math.sin(tick * 1.7 + (a.seed & 7))));
            return 10;
        }
        // deux gestes successifs tirés de la graine
        int first = (int) Math.floorMod((s.seed() >>> 3) + k, 3L);
        // The added offset is 1 or 2 mod 3, so the second gesture always differs from the first.
        int second = (first + 1 + (int) Math.floorMod((s.seed() >>> 9) + k, 2L)) % 3;
        int g = e < 18 + (S - 18) / 2.0 ? first : second;
        return g == 0 ? 11
            : g == 1 ? 12
            : 13;
    }

    /** Longueur de glissade du novice ; 0.25 tant qu'elle n'a pas été testée. */
    private static double slipOf(SkyAviator a) {
        // A negative slip means testSlip has not run for this aviator yet.
        return a.slip < 0 ? 0.25 : a.slip;
    }

    /** Glissade longue si le sol devant est libre et porteur, courte sinon. */
    private static void testSlip(ClientLevel level, SkyAviator a, double gx, double gy, double gz) {
        double fx = SkyPlan.facingX(a.viewYaw), fz = SkyPlan.facingZ(a.viewYaw);
        boolean ok = true;
        // Tests the cells 1.5 and 2 blocks ahead: the feet and head cells must have no collision,
        // the block below must have one, and the chunk must be loaded. Any failure gives the short
        // slide.
        for (double d = 1.5; d <= 2.0 && ok; d += 0.5) {
            int x = (int) Math.floor(gx + fx * d), z = (int) Math.floor(gz + fz * d);
        int y = (int) Math.floor(gy + 0.01);
        MP.set(x, y, z);
        if (!level.hasChunkAt(MP) || !level.getBlockState(MP).getCollisionShape(level, MP).isEmpty()) ok = false;
        MP.set(x, y + 1, z); // espace libre pour la tête
        if (ok && !level.getBlockState(MP).getCollisionShape(level, MP).isEmpty()) ok = false;
        MP.set(x, y - 1, z); // sol porteur
        if (ok && level.getBlockState(MP).getCollisionShape(level, MP).isEmpty()) ok = false;
        }
        a.slip = ok ? 0.9 : 0.25;
    }

    /** Mode d'animation de la visite, selon l'activité de l'aviateur. */
    private static int visitMode(SkyAviator a) {
        switch (a.activity) {
            case 0: return 6;
            case 1: return 7;
            case 2: return 8;
            default: return 9;
        }
    }

    /** Bosse sinusoïdale entre a et b, nulle ailleurs. */
    private static float bump(float u, float a, float b) {
        if (u <= a || u >= b) return 0f;
        // Example: with a 0.35 and b 0.7, u 0.525 gives sin(pi / 2) = 1.
        return (float) Math.sin(Math.PI * (u - a) / (b - a));
    }

    // ===== Clic droit sur un aviateur =====

    /** Dernier aviateur cliqué et son texte, pour prolonger la bulle au re-clic. */
    private static SkyAviator clickAvi;
    private static String clickText;

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem() || drawnN == 0) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || p.isSpectator() || TownInteract.usableItem(p.getMainHandItem())
                || TownInteract.usableItem(p.getOffhandItem())) return;

        Vec3 eye = p.getEyePosition(1f), look = p.getViewVector(1f);
        double reach = 8.0;
        // un bloc visé plus près limite la portée
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS)
            reach = Math.min(reach, mc.hitResult.getLocation().distanceTo(eye));
        // Scenery figures that are hit closer also shorten the reach, so an aviator behind one
        // cannot be clicked.
        reach = Math.min(reach, TownInteract.figureHitDistance(mc, reach));

        SkyAviator best = null;
        int bestI = -1;
        double bestT = reach;
        for (int i = 0; i < poolN; i++) {
            SkyAviator a = POOL[i];
            if (SOURCE[i] == null || a.alpha <= 0.1f) continue;
            double cx = a.x - eye.x, cy = (a.y + 0.9) - eye.y, cz = a.z - eye.z;
            // Distance along the look ray. Hits closer than 0.3 or no nearer than the best so far
            // are skipped, so the nearest one in front wins.
            double t = cx * look.x + cy * look.y + cz * look.z; // projection sur le regard
            if (t <= 0.3 || t >= bestT) continue;
            double px = cx - look.x * t, py = cy - look.y * t, pz = cz - look.z * t;
            // The hit volume is a 0.7 horizontal radius and 1.1 vertically around the chest point.
            if (px * px + pz * pz > 0.7 * 0.7 || Math.abs(py) > 1.1) continue;
            best = a;
            bestI = i;
            bestT = t;
        }
        if (best == null) return;

        SkyPlan.Stopover s = SOURCE[bestI];
        e.setSwingHand(false);
        // Cancelling stops the use action and the arm swing for this click.
        e.setCanceled(true);

        // Strings are compared by reference, so only the exact bubble set by the last click
        // counts, not a bubble with equal text.
        if (best == clickAvi && best.bubble != null && best.bubble == clickText) {
            best.bubbleUntil = Math.max(best.bubbleUntil, ticks + 80); // re-clic : prolonge la bulle
            return;
        }
        say(best, s, s.isRaid() ? raidLine(s)
                : "Nous venons " + fromOf(s) + ", prochain arret : " + nextOf(s) + ".");
        best.bubbleUntil = ticks + 80;
        clickAvi = best;
        clickText = best.bubble;
    }

    private static String raidLine(SkyPlan.Stopover s) {
        String own = nameOrNull(BLAZONS.get(s.raid().rivalBourgId()));
        String host = nameOrNull(BLAZONS.get(s.raid().hostBourgId()));
        return "On vole pour " + (own != null ? own : "nos couleurs")
                + " ! " + (host != null ? host : "Ce village") + " n'a qu'a nous rattraper.";
    }

    /** Provenance : bourg du blason, sinon lieu de départ connu, sinon une formule générique. */
    private static String fromOf(SkyPlan.Stopover s) {
        SkyPlan.Blazon b = s.blazonBourgId() >= 0 ? BLAZONS.get(s.blazonBourgId()) : null;
        if (b != null && b.name() != null && !b.name().isBlank()) return "de " + b.name();
        TravelLogSyncPacket.StampView v = stampOf(s.srcColId());
        if (v != null && v.name() != null && !v.name().isBlank()) return "de " + v.name();
        // A null source column means the flight came from outside any known current.
        return s.srcColId() == null ? "du large" : "d'un courant au loin";
    }

    /** Prochaine escale : un autre site choisi par la graine, ou une formule générique. */
    private static String nextOf(SkyPlan.Stopover s) {
        SkyPlan.Landing best = null;
        long bestK = 0;
        for (SkyPlan.Landing l : lands) {
            if (l.colId() == null || l.colId().equals(s.destColId())) continue;
            long k = SkyPlan.mix(l.colId(), s.seed());
            // Choosing the largest unsigned mix picks the same next landing for a given seed every
            // time; the destination itself is excluded.
            if (best == null || Long.compareUnsigned(k, bestK) > 0) {
                best = l;
                bestK = k;
            }
        }
        if (best == null) return "la ou le vent nous portera";
        TravelLogSyncPacket.StampView v = stampOf(best.colId());
        return v != null && v.name() != null && !v.name().isBlank()
                ? v.name() : "un panorama que tu ne connais pas encore";
    }

    // ===== Nettoyage / déconnexion =====

    /** Efface tout l'état client. */
    static void clearAll() {
        ACTIVE.clear();
        cols = List.of();
        lands = List.of();
        BLAZONS.clear();
        SPECS.clear();
        GROUP_BUBBLE.clear();
        RAID_SAID.clear();
        rivals = List.of();
        formKey = 0L;
        formSaidKey = 0L;
        formTicks = 0;
        clickAvi = null;
        clickText = null;
        syncVersion = Integer.MIN_VALUE;
        levelRef = null;
        plannedSlot = Long.MIN_VALUE;
        // Together with the reset version, level and slot, this makes the next tick pull and
        // replan from scratch.
        dirty = true;
        resetAviators();
        SkyCanvas.clear();
        SkyPhrases.clear();
        TownSky.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        clearAll();
    }

    /**
     * Au rechargement des ressources : toiles, cache des spécifications et
     * aviateurs sont effacés, et la synchronisation est refaite au prochain tick.
     */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onReloadListeners(RegisterClientReloadListenersEvent e) {
            // The work is queued with execute so it runs on the client thread, where the tick
            // handlers read this state.
            e.registerReloadListener((ResourceManagerReloadListener) rm ->
                    Minecraft.getInstance().execute(() -> {
                        SkyCanvas.clear();
                        TownSkins.dropCanvases();
                        SPECS.clear();
                        resetAviators();
                        // Forces pullSync to refill the blazons at the next tick, after the caches
                        // were emptied.
                        dirty = true;
                    }));
        }
    }
}
