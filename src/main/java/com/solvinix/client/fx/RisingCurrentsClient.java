package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.RisingCurrentsPacket;
import com.solvinix.sky.SkyPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;

/**
 * Client side of the rising air columns: holds the column list pushed by the server, shapes the local player's
 * elytra flight inside a column (a tangential swirl with a pull toward half the radius plus a lift that grows with
 * height, and a bend out of the column in its top band), widens the FOV while rising, draws the columns, and keeps
 * the per-dimension lists of the sky chart. Everything here is a local decision based on the client's own position.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RisingCurrentsClient {

    private static final double FADE_TOP = 8.0;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final int CAMP_TICKS = 600;
    private static final int CAMP_RESET_TICKS = 200;
    private static final int SOUND_DEBOUNCE_TICKS = 60;

    private RisingCurrentsClient() {
    }

    /** Pushed by the server. */
    private static boolean enabled = false;
    /** Push of the column the player is currently inside. For the FOV (ComputeFovModifierEvent). */
    private static double insidePush = 0;

    /** The shape of the flight inside a column (per-tick velocity values). */
    private static final double ACCEL = 0.4;          // vertical speed gained per tick while below the target
    private static final double SWIRL = 0.7;          // tangential circulation speed
    private static final double PULL = 0.15;          // strength of the pull toward half the radius
    private static final double SWIRL_GRIP = 0.30;    // fraction of the horizontal steering applied per tick
    private static final double CURVE = 1.5;          // exponent of the lift curve over the column height
    private static final double EJECT_BAND = 8;       // height of the top band where the column bends the player out
    private static final double ENTRY_SPEED = 1.0;

    /** BEND: in the top band of a column the player is steered upward and forward out of it, in a direction
     *  captured once on entry. */
    private static final double BEND = 0.35;           // fraction of the velocity steered toward the bend target per tick
    /** Column whose top band the player is being bent out of. The bend direction is the horizontal look direction
     *  at entry; fallback = the offset from the axis, then the motion. */
    private static String bendingIn;
    /**
     * Unit vector, meaningful only while bendingIn is set.
     */
    private static double bendX = 1, bendZ = 0;
    private static final int EJECT_RESET_TICKS = 40;   // ticks outside any column before the bend/eject state resets
    /** Column the player has been ejected from — its lift is ignored until the player has stayed outside for
     *  EJECT_RESET_TICKS or enters another column. */
    private static String ejectedFrom;
    private static int ejectOutTicks;

    /** All columns pushed by the server (every dimension). */
    private static List<RisingCurrentsPacket.Column> all = List.of();
    private static int n;                  // number of columns filtered for the current dimension
    private static double[] cx, cy, cz, cr, ch, cp;    // x,y,z,radius,height,push of the filtered columns
    /** Column id per filtered column — for camp tracking. */
    private static String[] cid;
    /** Per-column animation phase + time offset from the id hash — rendering only. */
    private static double[] cPhase, cTime;
    /** For which dimension the filtered cache was built; rebuild only on dim change/new push. */
    private static ResourceKey<Level> builtFor = null;
    private static boolean dirty = true;

    /** The column the player is currently camping in and for how many ticks (capped at CAMP_TICKS). Only changes
     *  when the player enters a different column. */
    private static String campId = null;
    private static int campTicks = 0;
    /** Consecutive ticks outside ANY column — to determine whether the camp has gone stale. */
    private static int outTicks = 0;
    /** Whether the player was inside a column on the last tick — for the entry whoosh and the FOV. */
    private static boolean wasInside = false;
    /** Tick number of the last entry whoosh — debounces repeated entries. */
    private static long lastSoundTick = -1000;
    /**
     * Counts only the local player's ticks; used for the sound debounce.
     */
    private static long tickCount = 0;

    public static void apply(RisingCurrentsPacket msg) {
        enabled = msg.enabled();
        all = msg.columns() != null ? msg.columns() : List.of();
        dirty = true;   // rebuild the dim cache on the next tick (and immediately for rendering)
        // Sky chart (client-only): replace the overlay lists; the version bump tells readers to refresh.
        skyEnabled = enabled && msg.skyEnabled();
        skyPeriodSlots = msg.skyPeriodSlots();
        // && binds tighter than ?:, so the list is taken only when the chart is enabled and the
        // list is non-null.
        skyLandings = skyEnabled && msg.landings() != null ? msg.landings() : List.of();
        skyBlazons  = skyEnabled && msg.blazons()  != null ? msg.blazons()  : List.of();
        // A later blazon with the same bourgId replaces an earlier one; the same holds for
        // duplicate column ids in the links.
        Map<Integer, SkyPlan.Blazon> byId = new HashMap<>();
        for (SkyPlan.Blazon b : skyBlazons) byId.put(b.bourgId(), b);
        blazonById = byId;
        Map<String, Integer> lk = new HashMap<>();
        if (skyEnabled && msg.links() != null) for (var l : msg.links()) lk.put(l.colId(), l.bourgId());
        skyLinks = lk;
        // Rival sites: accepted whole as sent by the server.
        skyRivals = skyEnabled && msg.rivals() != null ? msg.rivals() : List.of();
        // Nulled even when the dimension is unchanged, so the next ensureSkyDim rebuilds from the
        // new lists.
        skyDim = null;              // dimension cache invalid — rebuilt lazily on the next read
        skyVersion++;
    }

    // --- Sky chart (client-only overlay of the sky layer) --------------
    private static boolean skyEnabled = false;
    private static int skyPeriodSlots = 25;
    private static List<SkyPlan.Landing> skyLandings = List.of();
    private static List<SkyPlan.Blazon>  skyBlazons  = List.of();
    private static Map<Integer, SkyPlan.Blazon> blazonById = Map.of();
    private static Map<String, Integer> skyLinks = Map.of();
    private static int skyVersion = 0;
    /** Per-dimension snapshots, rebuilt after a new push or a dimension change. */
    private static String skyDim = null;
    private static List<SkyPlan.ColumnLite> skyDimCols = List.of();
    private static List<SkyPlan.Landing>   skyDimLandings = List.of();
    /** Rival sites — raw + per-dimension. */
    private static List<SkyPlan.RivalSite> skyRivals = List.of();
    private static List<SkyPlan.RivalSite> skyDimRivals = List.of();
    /** Smoothed FOV widening, 0..1. */
    private static float rush;

    public static boolean skyEnabled() { return skyEnabled; }
    public static int skyPeriodSlots() { return skyPeriodSlots; }
    public static List<SkyPlan.Landing> landings() { return skyLandings; }
    public static List<SkyPlan.Blazon> blazons() { return skyBlazons; }
    public static SkyPlan.Blazon blazon(int bourgId) { return bourgId < 0 ? null : blazonById.get(bourgId); }
    public static int skyVersion() { return skyVersion; }

    public static List<SkyPlan.ColumnLite> skyColumns(String dim) {
        ensureSkyDim(dim); return skyDimCols;
    }

    public static List<SkyPlan.Landing> skyLandings(String dim) {
        ensureSkyDim(dim); return skyDimLandings;
    }

    public static List<SkyPlan.RivalSite> skyRivals(String dim) {
        ensureSkyDim(dim); return skyDimRivals;
    }

    public static SkyPlan.Landing landing(String colId) {
        if (colId == null) return null;
        for (SkyPlan.Landing l : skyLandings) if (colId.equals(l.colId())) return l;
        return null;
    }

    private static void ensureSkyDim(String dim) {
        // A null dimension empties every snapshot and forces a rebuild on the next non-null read.
        if (dim == null) { skyDimCols = List.of(); skyDimLandings = List.of(); skyDimRivals = List.of(); skyDim = null; return; }
        if (dim.equals(skyDim)) return;
        skyDim = dim;
        List<SkyPlan.ColumnLite> cols = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (skyEnabled) for (RisingCurrentsPacket.Column c : all) {
            // The chart needs an id and a finite position. Landings are kept only for columns that
            // pass this filter, and rivals are filtered by dimension alone.
            if (!dim.equals(c.dim()) || c.id() == null || !Double.isFinite(c.x()) || !Double.isFinite(c.y()) || !Double.isFinite(c.z())) continue;
            Integer bourg = skyLinks.get(c.id());
            cols.add(new SkyPlan.ColumnLite(c.id(), c.x(), c.y(), c.z(), c.radius(), c.height(),
                    bourg != null ? bourg : -1));
            ids.add(c.id());
        }
        List<SkyPlan.Landing> ls = new ArrayList<>();
        for (SkyPlan.Landing l : skyLandings) if (ids.contains(l.colId())) ls.add(l);
        // Snapshots are unmodifiable, so callers cannot alter the shared per-dimension lists.
        skyDimCols = List.copyOf(cols);
        skyDimLandings = List.copyOf(ls);
        List<SkyPlan.RivalSite> rs = new ArrayList<>();
        for (SkyPlan.RivalSite r : skyRivals) if (dim.equals(r.dim())) rs.add(r);
        skyDimRivals = List.copyOf(rs);
    }

    /** The synchronized column with this id (null when sync is off, the id is null or unknown). */
    public static RisingCurrentsPacket.Column find(String id) {
        // Searches every dimension and returns the first column with this id.
        if (!enabled || id == null) return null;
        for (RisingCurrentsPacket.Column c : all) if (id.equals(c.id())) return c;
        return null;
    }

    private static void clear() {
        enabled = false;
        all = List.of();
        skyEnabled = false;           // no stale chart on the next server
        skyLandings = List.of();
        skyBlazons = List.of();
        blazonById = Map.of();
        skyLinks = Map.of();
        skyDim = null;
        skyDimCols = List.of();
        skyDimLandings = List.of();
        skyRivals = List.of();
        skyDimRivals = List.of();
        // Bumped so chart readers drop what they hold from the previous server.
        skyVersion++;
        // With n at 0, tick and render skip all columns until ensureDim rebuilds after the next
        // push.
        n = 0;
        builtFor = null;
        dirty = true;
        campId = null;
        ejectOutTicks = 0;
        outTicks = 0;
        campTicks = 0;
        ejectedFrom = null;
        bendingIn = null;
        wasInside = false;
    }

    private static void ensureDim(Level level) {
        ResourceKey<Level> key = level.dimension();
        // ResourceKey is compared by identity. A different instance for the same dimension only
        // causes a needless rebuild.
        if (!dirty && key == builtFor) return;     // cache still valid
        dirty = false;
        builtFor = key;
        String dim = key.location().toString();
        // Count first, then fill — no ArrayList autoboxing, this runs once per push/dim switch anyway.
        int count = 0;
        // This count also includes columns with non-finite positions, which the fill loop skips,
        // so the arrays can be longer than the filtered set. Always iterate up to n, never up to
        // the array length.
        for (RisingCurrentsPacket.Column c : all) if (dim.equals(c.dim())) count++;
        cx = new double[count]; cy = new double[count]; cz = new double[count];
        cr = new double[count]; ch = new double[count]; cp = new double[count];
        cid = new String[count];
        cPhase = new double[count]; cTime = new double[count];
        int i = 0;
        for (RisingCurrentsPacket.Column c : all) {
            if (!dim.equals(c.dim())) continue;
            // NaN/Infinity positions (corrupted packet) would poison every distance comparison silently
            // (any comparison against NaN is false) → the player flies through the column undetected.
            if (!Double.isFinite(c.x()) || !Double.isFinite(c.y()) || !Double.isFinite(c.z())) continue;
            cx[i] = c.x(); cy[i] = c.y(); cz[i] = c.z();
            cr[i] = c.radius(); ch[i] = c.height(); cp[i] = c.push();
            // Columns without an id all share "?" here, so they share camp/eject tracking and the
            // same animation phase. The sky chart drops such columns instead.
            cid[i] = c.id() != null ? c.id() : "?";
            // Stable pseudo-random phase per column from the id hash — not shared across columns, not per frame.
            int h = cid[i].hashCode();
            // Low 16 bits give a phase in 0..2π and high 16 bits a time offset in 0..100 s. For
            // example, low bits 0x8000 give phase π.
            cPhase[i] = (h & 0xFFFF) / 65536.0 * Math.PI * 2.0;          // particle rotation
            cTime[i] = ((h >>> 16) & 0xFFFF) / 65536.0 * 100.0;          // time offset (desynchronizes animations)
            i++;
        }
        n = i;
    }

    /** Vertical envelope 0..1, tapering to 0 over the top band of the column. */
    private static double lift(double y, double height) {
        if (y < 0 || y > height) return 0;
        double fade = Math.min(8.0, height * 0.5);
        return y <= height - fade ? 1.0 : (height - y) / fade;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre e) {
        // Purely local decision based on the own player. Gliding only — on foot, mounted, flying, in spectator no push.
        if (!(e.getEntity() instanceof LocalPlayer p)) return;
        Level level = p.level();
        if (!level.isClientSide()) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own tick shapes the flight.
        if (p != mc.player) return;

        tickCount++;
        // outside() also runs while disabled, on foot or not gliding, so the eject and camp reset
        // timers keep counting then.
        if (!enabled || all.isEmpty()) { outside(); return; }
        ensureDim(level);
        if (n == 0 || !p.isFallFlying() || p.isPassenger() || p.getAbilities().flying || p.isSpectator()) { outside(); return; }

        // Find the column with the strongest lift that contains the player: inside the footprint and the
        // vertical envelope.
        double best = 0; int bestI = -1;
        for (int i = 0; i < n; i++) {
            double dx = p.getX() - cx[i], dz = p.getZ() - cz[i];
            if (dx * dx + dz * dz > cr[i] * cr[i]) continue;
            double k = lift(p.getY() - cy[i], ch[i]);
            // Strict > keeps the earlier column on ties. Because best starts at 0, a column whose
            // lift is 0 (below its base or above its top) is never picked.
            if (k > best) { best = k; bestI = i; }
        }
        if (bestI < 0) { outside(); return; }

        double radius = cr[bestI], height = ch[bestI], push = cp[bestI];
        insidePush = push;
        // Camp tracking: restarts only when the player enters a different column.
        if (!cid[bestI].equals(campId)) { campId = cid[bestI]; campTicks = 0; ejectedFrom = null; bendingIn = null; }
        // Capped so the count cannot overflow; the halving applies from 600 on.
        if (campTicks < CAMP_TICKS) campTicks++;
        outTicks = 0;
        ejectOutTicks = 0;   // back inside a column — the exit timer restarts

        Vec3 dm = p.getDeltaMovement();
        double rel = p.getY() - cy[bestI];
        // Same taper height as lift(). The bend band is exactly where lift falls below 1, so an
        // overlapping column with full lift at this point wins the selection loop over this one.
        double band = Math.min(EJECT_BAND, height * 0.5);
        if (rel >= height - band) {
            // Top band: bend the player upward and forward out of the column.
            if (cid[bestI].equals(ejectedFrom)) { wasInside = true; return; }   // already ejected from this column
            if (!cid[bestI].equals(bendingIn)) {
                // Bend toward the horizontal LOOK direction at the moment of entry; a look that is nearly
                // vertical falls back to the offset from the axis, then to the motion.
                bendingIn = cid[bestI];
                Vec3 look = p.getLookAngle();
                double lx = look.x, lz = look.z, len = Math.sqrt(lx * lx + lz * lz);
                // A horizontal look component under 0.2 means the player looks nearly straight up
                // or down, so the look gives no usable direction.
                if (len < 0.2) { lx = p.getX() - cx[bestI]; lz = p.getZ() - cz[bestI]; len = Math.sqrt(lx * lx + lz * lz); }
                if (len < 1e-4) { lx = dm.x; lz = dm.z; len = Math.sqrt(lx * lx + lz * lz); }
                // Last fallback when the player sits on the axis and has no horizontal motion;
                // keeps bendX/bendZ a unit vector.
                if (len < 1e-4) { lx = 1; lz = 0; len = 1; }
                bendX = lx / len; bendZ = lz / len;
                // Entering the top band plays a higher whoosh.
                whoosh(mc, p, 1.15f);
            }
            // For example, push 2 gives up 1.5 and fwd 1.1. With BEND 0.35 a vertical speed of 0.5
            // becomes 0.5 + 1.0 * 0.35 = 0.85 this tick.
            double up = Math.max(1.0, push * 0.75), fwd = Math.max(0.8, push * 0.55);
            double tx = bendX * fwd, tz = bendZ * fwd;
            p.setDeltaMovement(dm.x + (tx - dm.x) * BEND, dm.y + (up - dm.y) * BEND, dm.z + (tz - dm.z) * BEND);
            // Within 0.5 of the top the player counts as ejected.
            if (rel >= height - 0.5) ejectedFrom = cid[bestI];
            wasInside = true;
            return;
        }
        // Dropping back below the top band after a bend counts as ejected. Without this, falling
        // out of the band would restart the full lift and the bend would loop.
        if (cid[bestI].equals(bendingIn)) ejectedFrom = bendingIn;   // left the top band downward after bending
        if (cid[bestI].equals(ejectedFrom)) { wasInside = true; return; }   // ejected: the column no longer lifts the player
        // Lift: the target vertical speed grows with the height inside the column, up to the column's push.
        double frac = Math.max(0.0, Math.min(1.0, rel / Math.max(1.0, height - band)));
        // After camping CAMP_TICKS in the same column the cap is halved.
        double top = push * (campTicks >= CAMP_TICKS ? 0.5 : 1.0);
        // The first 1.0 of push is given at any height, and only the excess grows with frac^1.5.
        // For example, push 3 at frac 0.5 gives 1 + 2 * 0.354 ≈ 1.71; after camping (top 1.5) it
        // gives 1 + 0.5 * 0.354 ≈ 1.18. With push ≤ 1 the target is flat.
        double target = Math.min(top, 1.0) + Math.max(0.0, top - 1.0) * Math.pow(frac, CURVE);
        // For example, dm.y 0.2 toward target 1.71 becomes 0.6 this tick. A descent is never
        // slowed in one step by more than ACCEL.
        double vy = dm.y < target ? Math.min(dm.y + ACCEL, target) : dm.y;   // only accelerate upward; a faster climb is left alone
        // Tangential swirl + a pull toward half the radius in the horizontal plane.
        double ox = p.getX() - cx[bestI], oz = p.getZ() - cz[bestI];
        double r = Math.sqrt(ox * ox + oz * oz);
        // On the axis the radial direction is undefined, so +x at 0.3 is used instead of dividing
        // by zero.
        if (r < 0.3) { ox = 0.3; oz = 0; r = 0.3; }      // no jump at r→0
        double ux = ox / r, uz = oz / r;                  // radial unit vector (axis → player)
        // For example, radius 10: at r = 2 this is +0.45 (outward); at r = 8 it is −0.45 (inward).
        // Players therefore settle at half the radius.
        double radial = (radius * 0.5 - r) * PULL;        // inward outside half the radius, outward inside it
        // (-uz, ux) is the radial vector turned 90° in the x/z plane, so SWIRL circulates around
        // the axis while the radial term adjusts distance.
        double wantX = -uz * SWIRL + ux * radial;
        double wantZ = ux * SWIRL + uz * radial;
        // Horizontal speed moves 30% of the way to the wanted value each tick. Vertical speed is
        // replaced outright.
        p.setDeltaMovement(
                dm.x + (wantX - dm.x) * SWIRL_GRIP,
                vy,
                dm.z + (wantZ - dm.z) * SWIRL_GRIP);
        // Entry whoosh only on the transition from outside, at most once per 60 ticks. The initial
        // lastSoundTick of −1000 lets the first entry play. The top-band whoosh is not debounced
        // by this.
        if (!wasInside && tickCount - lastSoundTick > 60) {
            lastSoundTick = tickCount;
            whoosh(mc, p, 0.75f);
        }
        wasInside = true;
    }

    /** Widens the FOV while rising inside a column, in proportion to the vertical speed relative to the column's
     *  push, smoothed over ticks and scaled by the FOV effect setting. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getPlayer() != mc.player || mc.player == null) return;   // only the local player's FOV
        float want = 0f;
        if (wasInside && insidePush > 0) {
            double vy = mc.player.getDeltaMovement().y;
            // For example, vertical speed 1.2 in a push-2 column gives 0.6. Falling gives 0.
            want = (float) Math.max(0, Math.min(1, vy / insidePush));
        }
        // Moves 15% of the remaining distance per event, and snaps to 0 below 0.002 so the FOV
        // returns exactly to normal. At rush 1 and effect scale 1 the FOV is multiplied by 1.15.
        rush += (want - rush) * 0.15f;                   // smooth
        if (rush < 0.002f) { rush = 0f; return; }
        float scale = mc.options.fovEffectScale().get().floatValue();
        e.setNewFovModifier(e.getNewFovModifier() * (1f + 0.15f * rush * scale));
    }

    /** Outside every column: the bend/eject state resets after EJECT_RESET_TICKS, the camp after CAMP_RESET_TICKS. */
    private static void outside() {
        wasInside = false;
        insidePush = 0;
        if (ejectedFrom != null || bendingIn != null) {
            // 40 ticks outside any column, or not gliding, before the bend and eject state resets.
            if (++ejectOutTicks >= EJECT_RESET_TICKS) { ejectedFrom = null; bendingIn = null; ejectOutTicks = 0; }
        }
        // A camp survives short exits; only 200 consecutive ticks outside clear it.
        if (campId != null && ++outTicks >= CAMP_RESET_TICKS) { campId = null; campTicks = 0; outTicks = 0; }
    }

    /** Wind whoosh at the player, scaled by the configured sound volume; silent when sounds are off. */
    private static void whoosh(Minecraft mc, LocalPlayer p, float pitch) {
        if (!RanksClientConfig.sounds()) return;
        if (mc.level == null) return;
        float v = 0.35f * RanksClientConfig.soundVolume();
        // Skips the call entirely when the volume would be inaudible.
        if (v <= 0.001f) return;
        mc.level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.BREEZE_WHIRL,
                SoundSource.PLAYERS, v, pitch, false);
    }

    /** Every disconnect wipes the state, so nothing carries over to the next server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    // --- Rendering (client-side only): spiralling ribbons per column + leaves and dust up close. Distance- and
    // frustum-culled, at most MAX_DRAWN columns per frame, the closest first. ---

    private static final int[] LEAF_COLORS = {0x5A8F33, 0x487A28, 0x6FA040, 0x3E6B22};  // dark greens

    // --- Budget: the closest visible columns, up to MAX_DRAWN. ---
    private static final double VIEW_DIST = 96, LOD_DIST = 48;
    private static final int MAX_DRAWN = 10;
    /** Sorted draw list (column index, distance) — reused every frame. */
    private static final int[] DRAW_I = new int[MAX_DRAWN];
    private static final double[] DRAW_D = new double[MAX_DRAWN];

    // --- Strands: soft threads spiralling up the column. ---
    private static final int MAX_FIL = 26, MAX_LEAF = 12, MAX_DUST = 34;
    private static final int FIL_COLOR = 0xE8F4FF, DUST_COLOR = 0xEDE3CC;   // soft white-blue / warm whitish
    private static final double TURN = 20.0;   // winding: blocks of height per full turn
    private static final double SPEED = 3.0;   // upward speed of the strands, blocks per second
    private static final double SPIN = 0.12;   // rotation of the whole funnel, radians per second
    private static final double ADD_COMP = 0.75;

    /** Precomputed strands (seed 3): radius fraction, phase, length, head offset, alpha. */
    private static final double[] F_RR = new double[MAX_FIL], F_PHI = new double[MAX_FIL], F_LEN = new double[MAX_FIL], F_OFF = new double[MAX_FIL], F_A = new double[MAX_FIL];
    /** Precomputed particles (seed 11): the first MAX_LEAF are leaves, the rest dust. */
    private static final double[] M_RR = new double[MAX_LEAF + MAX_DUST], M_PHI = new double[MAX_LEAF + MAX_DUST], M_H = new double[MAX_LEAF + MAX_DUST];
    private static final double[] M_SPD = new double[MAX_LEAF + MAX_DUST], M_SIZE = new double[MAX_LEAF + MAX_DUST], M_SPIN = new double[MAX_LEAF + MAX_DUST];
    private static final int[] M_COL = new int[MAX_LEAF + MAX_DUST];

    static {
        // Fixed seeds give the same strand and particle layout every run, shared by all columns.
        // Per-column variety comes only from cPhase and cTime.
        Random rnd = new Random(3);
        for (int k = 0; k < MAX_FIL; k++) {
            double t = rnd.nextDouble();
            // sqrt(t) pushes more strands toward the rim. t = 0 gives 0.15 and t = 1 gives 0.967,
            // clamped to 0.95.
            F_RR[k] = Math.min(0.95, (0.9 + 4.9 * Math.sqrt(t)) / 6.0);
            F_PHI[k] = rnd.nextDouble() * Math.PI * 2.0; F_LEN[k] = 7 + rnd.nextDouble() * 6; F_OFF[k] = rnd.nextDouble();
            F_A[k] = 0.30 + rnd.nextDouble() * 0.25;
        }
        Random r2 = new Random(11);
        // Every iteration draws the same sequence from r2, whether leaf or dust, so reordering the
        // draws changes the whole layout.
        for (int k = 0; k < MAX_LEAF + MAX_DUST; k++) {
            boolean leaf = k < MAX_LEAF;
            double tt = r2.nextDouble();
            M_RR[k] = (0.80 + 4.60 * Math.sqrt(tt)) / 6.0;
            M_PHI[k] = r2.nextDouble() * Math.PI * 2.0; M_H[k] = r2.nextDouble();
            M_SPD[k] = leaf ? 1.8 + r2.nextDouble() * 0.8 : 2.4 + r2.nextDouble();
            M_SIZE[k] = leaf ? 0.28 + r2.nextDouble() * 0.08 : 0.08 + r2.nextDouble() * 0.05;
            M_SPIN[k] = (2.0 + r2.nextDouble() * 3.0) * (r2.nextBoolean() ? 1 : -1);   // spin speed + direction
            M_COL[k] = LEAF_COLORS[r2.nextInt(LEAF_COLORS.length)];
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (!enabled || all.isEmpty() || level == null) return;
        ensureDim(level);
        if (n == 0) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Frustum frustum = event.getFrustum();

        // Keep the closest visible columns, at most MAX_DRAWN (frustum-culled, VIEW_DIST-limited), by an
        // insertion sort without allocation.
        int drawn = 0;   // number of valid entries in DRAW_I/DRAW_D
        for (int i = 0; i < n; i++) {
            // Distance to the column's cylinder: horizontal past the radius, vertical clamped to its height.
            double dx = cx[i] - cam.x, dz = cz[i] - cam.z, radius = cr[i], height = ch[i];
            // Distance to the cylinder, not its axis. For example, 20 blocks from the axis, radius
            // 6, 5 above the top gives sqrt(14² + 5²) ≈ 14.9.
            double h2 = Math.max(0, Math.sqrt(dx * dx + dz * dz) - radius);
            double dy = Math.max(cy[i], Math.min(cy[i] + height, cam.y)) - cam.y;
            double d = Math.sqrt(h2 * h2 + dy * dy);
            if (d > VIEW_DIST) continue;
            // Without a frustum, columns are culled by distance only.
            if (frustum != null && !frustum.isVisible(new AABB(cx[i] - radius, cy[i], cz[i] - radius, cx[i] + radius, cy[i] + height, cz[i] + radius))) continue;
            int pos;   // insertion index in the sorted list
            // While the list is not full, append. Once full, a closer column takes the last slot
            // and the farthest drops out.
            if (drawn < MAX_DRAWN) pos = drawn++;
            else if (d < DRAW_D[MAX_DRAWN - 1]) pos = MAX_DRAWN - 1;
            else continue;
            // Shifts farther entries down one slot. The strict > keeps earlier columns ahead on
            // equal distance.
            while (pos > 0 && DRAW_D[pos - 1] > d) { DRAW_D[pos] = DRAW_D[pos - 1]; DRAW_I[pos] = DRAW_I[pos - 1]; pos--; }
            DRAW_D[pos] = d; DRAW_I[pos] = i;
        }
        if (drawn == 0) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double tSec = ((double) level.getGameTime() + partial) / 20.0;
        float day = level.getSkyDarken(partial);      // sky brightness — dims the effect at night
        // Maps sky brightness 0.2..1 to 0.35..1. For example, 0.6 gives 0.675; anything at or
        // below 0.2 gives 0.35.
        double dayK = 0.35 + 0.65 * Math.max(0, Math.min(1, (day - 0.2) / 0.8));

        FxContext ctx = ClientFx.beginFrame(event.getPoseStack(), camera, partial);
        // The finally block runs endFrame even when drawing a column throws.
        try {
            for (int j = 0; j < drawn; j++) {
                drawColumn(ctx, DRAW_I[j], DRAW_D[j], tSec, dayK);
            }
        } finally {
            ctx.pose.popPose();
            ClientFx.endFrame(ctx);
        }
    }

    private static void drawColumn(FxContext ctx, int i, double dist, double tSec, double dayK) {
        boolean far = dist > LOD_DIST;
        int q = ctx.quality;   // render quality — scales the strand and particle counts
        // Far columns: half the strands, fewer segments, wider ribbons.
        int fils = q <= 0 ? 10 : q == 1 ? 18 : MAX_FIL;
        if (far) fils = (fils + 1) / 2;
        // Never more than 16 segments: a strand writes segs + 1 points into PX/PY/PZ/PA, which
        // hold MAX_PTS = 17.
        int segs = far ? 8 : 16;
        double hw = (far ? 0.4 : 0.20) * 0.5;
        // Fade out over the last 16 blocks of the view distance, dim at night.
        double fadeFar = Math.max(0, Math.min(1, (VIEW_DIST - dist) / 16.0));
        double alphaMul = fadeFar * dayK * 0.75;
        if (alphaMul < 0.02) return;
        double baseX = cx[i], baseY = cy[i], baseZ = cz[i];
        double radius = cr[i], height = ch[i];
        double t = tSec + cTime[i];
        double rot = SPIN * t + cPhase[i];   // rotation of the whole funnel

        // --- Strands: each is a ribbon along a spiral; its head rises through the column and wraps around.
        for (int k = 0; k < fils; k++) {
            double L = F_LEN[k];
            double span = height + L;
            // The head cycles through height + L, so each strand starts fully below the base and
            // ends fully above the top. For example, height 40 and L 10 gives one cycle every 50 /
            // 3 ≈ 16.7 s.
            double head = (F_OFF[k] * span + SPEED * t) % span;
            double rr = F_RR[k] * radius;
            int m = 0;
            for (int j = 0; j <= segs; j++) {
                double s = (double) j / segs;
                double y = head - L * (1 - s);
                // One full turn per TURN = 20 blocks of height, plus the funnel rotation.
                double th = F_PHI[k] + (Math.PI * 2.0) * y / TURN + rot;
                // ±4% radius wobble, three lobes per turn.
                double rj = rr * (1 + 0.04 * Math.sin(3 * th));
                PX[m] = baseX + rj * Math.cos(th); PY[m] = baseY + y; PZ[m] = baseZ + rj * Math.sin(th);
                // Alpha: zero below the base, fades in over the first 3 blocks, tapers at both strand ends
                // and in the top band of the column.
                double fb = Math.max(0, Math.min(1, y / 3.0));
                PA[m] = (y < 0) ? 0 : F_A[k] * Math.pow(Math.sin(Math.PI * s), 0.8) * lift(y, height) * fb * alphaMul; m++;
            }
            ribbon(ctx.additive, ctx.matrix, ctx.cam, m, hw, FIL_COLOR);
        }

        // --- Particles (up close): leaves (translucent) + dust (additive) in the same spiral motion.
        if (!far && q > 0) {
            int leaves = q == 1 ? 5 : q == 2 ? 9 : MAX_LEAF;   // quality scales the particle count
            int dust = q == 1 ? 12 : q == 2 ? 26 : MAX_DUST;
            double leafTop = Math.min(30, height * 0.5);   // leaves rise at most 30 blocks or half the column
            Vec3 l = ctx.camLeft, u = ctx.camUp;   // billboard basis
            for (int k = 0; k < leaves + dust; k++) {
                // The first `leaves` leaf slots, then dust slots from MAX_LEAF on. For example,
                // quality 1 uses leaves 0..4 and dust 12..23.
                int idx = k < leaves ? k : MAX_LEAF + (k - leaves);
                boolean leaf = idx < MAX_LEAF;
                // Dust rises through the whole column.
                double top = leaf ? leafTop : height;
                double h = (M_H[idx] * top + M_SPD[idx] * t) % top;
                double th = M_PHI[idx] + (Math.PI * 2.0) * h / TURN + rot;
                double rr = M_RR[idx] * radius;
                // Fades over the top 4 blocks of the particle's range and the bottom 1.5 blocks,
                // times the column's taper.
                double fade = Math.min(1, (top - h) / 4.0) * lift(h, height) * Math.min(1, h / 1.5);
                if (fade <= 0.02) continue;
                // Size never drops below a quarter of the base. It is halved because billboard
                // takes a half-size.
                double size = M_SIZE[idx] * Math.max(0.25, fade) * 0.5;
                double px = baseX + rr * Math.cos(th);
                double py = baseY + h;
                double pz = baseZ + rr * Math.sin(th);
                double spin = M_SPIN[idx] * t + idx;   // per-particle rotation
                if (leaf) {
                    // Translucent, not additive: a dark leaf color would be invisible additively; darker at night.
                    int c = FxGeom.darken(M_COL[idx], (float) ((1 - dayK) * 0.8));
                    // Leaves are drawn at full alpha; their fade only shrinks them.
                    billboard(ctx.translucent, ctx.matrix, l, u, px, py, pz, size, spin, c, 1f);
                } else {
                    billboard(ctx.additive, ctx.matrix, l, u, px, py, pz, size, spin, DUST_COLOR, (float) (0.8 * fade * alphaMul));
                }
            }
        }
    }

    // --- Ribbon along the points PX/PY/PZ, facing the camera, with per-point alpha PA.

    private static final int MAX_PTS = 17;   // = near segments + 1
    /**
     * Shared scratch buffers: drawColumn fills the first m points, and ribbon reads them before
     * the next strand overwrites them.
     */
    private static final double[] PX = new double[MAX_PTS], PY = new double[MAX_PTS], PZ = new double[MAX_PTS], PA = new double[MAX_PTS];
    private static final double[] SX = new double[MAX_PTS], SY = new double[MAX_PTS], SZ = new double[MAX_PTS];   // side offsets

    private static void ribbon(VertexConsumer vc, Matrix4f mat, Vec3 cam, int m, double hw, int rgb) {
        // Side vector per point: tangent × direction to the camera, kept on the same side as the previous one.
        double lx = 0, ly = 0, lz = 0;
        boolean has = false;
        for (int j = 0; j < m; j++) {
            // Tangent from neighbours, one-sided at the two ends.
            int a = Math.max(0, j - 1), b = Math.min(m - 1, j + 1);
            double tx = PX[b] - PX[a], ty = PY[b] - PY[a], tz = PZ[b] - PZ[a];
            double vx = cam.x - PX[j], vy = cam.y - PY[j], vz = cam.z - PZ[j];
            // Tangent × direction to the camera gives a side vector perpendicular to both, so the
            // ribbon faces the viewer.
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // The tangent points at the camera, so reuse the previous side, or +x for the first
            // point.
            if (len < 1e-6) {
                if (has) { sx = lx; sy = ly; sz = lz; } else { sx = 1; sy = 0; sz = 0; }
            } else {
                sx /= len; sy /= len; sz /= len;
                // Flipped to match the previous point's side, or the ribbon would twist where the
                // cross product changes sign.
                if (has && sx * lx + sy * ly + sz * lz < 0) { sx = -sx; sy = -sy; sz = -sz; }
            }
            lx = sx; ly = sy; lz = sz; has = true;
            SX[j] = sx * hw; SY[j] = sy * hw; SZ[j] = sz * hw;
        }
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        for (int j = 0; j + 1 < m; j++) {
            // Both ends nearly transparent: the quad is skipped entirely.
            if (PA[j] + PA[j + 1] < 0.004) continue;   // invisible segment
            int a0 = a255(PA[j]), a1 = a255(PA[j + 1]);
            // Corners run +side, −side at point j, then −side, +side at j + 1, giving one quad per
            // segment.
            vc.addVertex(mat, (float) (PX[j] + SX[j]), (float) (PY[j] + SY[j]), (float) (PZ[j] + SZ[j])).setColor(r, g, bl, a0);
            vc.addVertex(mat, (float) (PX[j] - SX[j]), (float) (PY[j] - SY[j]), (float) (PZ[j] - SZ[j])).setColor(r, g, bl, a0);
            vc.addVertex(mat, (float) (PX[j + 1] - SX[j + 1]), (float) (PY[j + 1] - SY[j + 1]), (float) (PZ[j + 1] - SZ[j + 1])).setColor(r, g, bl, a1);
            vc.addVertex(mat, (float) (PX[j + 1] + SX[j + 1]), (float) (PY[j + 1] + SY[j + 1]), (float) (PZ[j + 1] + SZ[j + 1])).setColor(r, g, bl, a1);
        }
    }

    // --- Camera-facing quad, rotated by rot in the view plane ---

    private static void billboard(VertexConsumer vc, Matrix4f mat, Vec3 l, Vec3 u,
                                  double x, double y, double z, double hs, double rot, int rgb, float alpha) {
        if (alpha <= 0.01f) return;
        double cs = Math.cos(rot), sn = Math.sin(rot);
        // The view-plane axes rotated by rot and scaled by hs, so the quad spans 2 * hs per side.
        double rx = (-l.x * cs + u.x * sn) * hs, ry = (-l.y * cs + u.y * sn) * hs, rz = (-l.z * cs + u.z * sn) * hs;
        double ux = (l.x * sn + u.x * cs) * hs, uy = (l.y * sn + u.y * cs) * hs, uz = (l.z * sn + u.z * cs) * hs;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int a = a255(alpha);
        vc.addVertex(mat, (float) (x - rx - ux), (float) (y - ry - uy), (float) (z - rz - uz)).setColor(r, g, b, a);
        vc.addVertex(mat, (float) (x + rx - ux), (float) (y + ry - uy), (float) (z + rz - uz)).setColor(r, g, b, a);
        vc.addVertex(mat, (float) (x + rx + ux), (float) (y + ry + uy), (float) (z + rz + uz)).setColor(r, g, b, a);
        vc.addVertex(mat, (float) (x - rx + ux), (float) (y - ry + uy), (float) (z - rz + uz)).setColor(r, g, b, a);
    }

    private static int a255(double alpha) {
        // Clamped, then truncated. For example, 0.5 gives 127.
        return (int) (Math.max(0, Math.min(1, alpha)) * 255.0);
    }
}
