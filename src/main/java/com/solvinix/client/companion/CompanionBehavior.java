/*
 * Simulates one companion pet's movement and idle behaviour one tick at a time. The caller writes
 * the owner's pose, velocity and context flags into public fields, calls tick, then reads the
 * outputs: the desired horizontal velocity (dvx, dvz), the target height ty, facing, look target,
 * the sit and sleep blends and any requested action. tick works down a priority chain: the owner
 * layer (cue, petting, stay, snooze, react, visit, social, heel), then travel steering while the
 * owner moves, otherwise play suited to the pet's kind; both paths end in finish, which applies
 * separation, owner space, a speed cap and the action timers. Siblings share the sibs array. Chase
 * pairs link to each other through partner, and crowding and separation read the other pets'
 * positions and targets. The public hooks cue, react, petLocal, social and onTeleport reset state
 * so that the next tick runs the new mode.
 */
package com.solvinix.client.companion;

import java.util.SplittableRandom;

/**
 * Steering and idle AI for companion pets. One instance per companion; call
 * {@link #tick} once per tick and read the public per-tick state.
 */
public final class CompanionBehavior {

    // kinds
    public static final int WALK = 0;
    public static final int HOP = 1;
    public static final int FLY = 2;
    public static final int FLOAT = 3;
    // look targets
    public static final int LOOK_FREE = 0;
    public static final int LOOK_OWNER = 1;
    public static final int LOOK_POINT = 2;
    public static final int LOOK_AHEAD = 3;
    // travel modes (< 10)
    public static final int FOLLOW = 0;
    public static final int RUN_AHEAD = 1;
    public static final int ZIGZAG = 2;
    public static final int STOP_SNIFF = 3;
    public static final int CHASE_MOVE = 4;
    public static final int SWOOP_MOVE = 5;
    // play modes
    public static final int SETTLE = 10;
    public static final int ROAM = 11;
    public static final int PAUSE = 12;
    public static final int ZOOMIES = 13;
    public static final int CHASE = 14;
    public static final int FLEE = 15;
    public static final int TUSSLE = 16;
    public static final int ATTENTION = 17;
    public static final int REST = 18;
    public static final int SLEEP = 19;
    public static final int ORBIT = 20;
    public static final int LAND = 21;
    public static final int PERCH = 22;
    public static final int DRIFT = 23;
    // owner layer modes (>= 30)
    public static final int STAY = 30;
    public static final int HEEL = 31;
    public static final int SNOOZE = 32;
    public static final int CUE = 33;
    public static final int REACT = 34;
    public static final int VISIT = 35;
    public static final int SOCIAL = 36;
    // social kinds
    public static final int SOC_NONE = 0;
    public static final int SOC_SNIFF = 1;
    public static final int SOC_PETTED = 2;
    public static final int SOC_FLEE = 3;
    public static final int SOC_SHY = 4;
    public static final int SOC_GRAZE = 5;
    // cue kinds
    public static final int CUE_NONE = 0;
    public static final int CUE_PET = 1;
    public static final int CUE_FEED = 2;
    public static final int CUE_FEED_FAV = 3;
    public static final int CUE_TRICK = 4;
    public static final int CUE_LOOK = 5;
    public static final int CUE_RECALL = 6;
    // tricks
    public static final int TRICK_SIT = 1;
    public static final int TRICK_LIE = 2;
    public static final int TRICK_SIGNATURE = 3;
    public static final int TRICK_ROLL = 4;
    public static final int TRICK_SPIN = 5;
    public static final int TRICK_PLAY_DEAD = 6;
    public static final int TRICK_DANCE = 7;
    // react kinds
    public static final int REACT_NONE = 0;
    public static final int REACT_DIG = 1;
    public static final int REACT_HIDE = 2;
    public static final int REACT_CHEER = 3;
    public static final int REACT_SHAKE = 4;
    public static final double STAY_BREAK = 40.0;
    public static final int SLEEP_AFTER = 2400;
    /**
     * Length of a petting bout in ticks. visPet counts down from it, and the step s = PET_LEN -
     * visPet places the beats at 0 and 42.
     */
    private static final int PET_LEN = 70;
    /**
     * Length given to an action started by hold. While the hold stays on, hold keeps winding
     * actionTicks back to 20 so the action doesn't run out.
     */
    private static final int HOLD_LEN = 40;

    // kind
    public final int kind;            // 0 walk, 1 hop, 2 fly, 3 float
    /**
     * Sibling slot number. It offsets sleepAt, the wake delay and the happy burst, breaks ties in
     * separate and tickTussle, and only slot 0 may perch.
     */
    public final int slot;
    public final int seed;
    /**
     * Derived size and spacing values, fixed at construction. personal is the owner's
     * personal-space radius, and ringMin/ringMax bound the band where the pet likes to stand
     * around the owner.
     */
    public final double wr, wh, personal, ringMin, ringMax;
    public final double maxSpd, flyBase, bulk;
    private final double roamSpd, trotSpd, runSpd, flySpd;
    /**
     * A random factor in [0.75, 1.25). It divides the burst interval and scales the zoomies and
     * chase weights, so some pets are busier than others.
     */
    private final double energyK;                       // personality ±25%
    /**
     * Random phase offsets fed into noise and the sine wobbles, so siblings with the same
     * parameters don't move in step.
     */
    private final double ph1, ph2, ph3, ph4, ph5;
    /**
     * Ticks of owner stillness before the pet goes to sleep; see the constructor for its range.
     */
    private final int sleepAt;
    public final boolean smallFlyer;
    /**
     * Seeded from seed, so two pets with the same seed make the same sequence of random choices.
     */
    private final SplittableRandom rnd;

    // inputs: owner pose and velocity
    public double ox, oy, oz, ovx, ovy, ovz;
    public float ownerYaw, ownerLookYaw;
    /** travel radius set by the caller */
    public double roamR = 16;
    public boolean ownerMoving, ownerFast;
    /**
     * Sibling pets, which may include this one. Only the first nSibs entries are read, and a pet's
     * position in the array is its index for fanning out spots.
     */
    public CompanionBehavior[] sibs;
    public int nSibs;

    // outputs
    public double x, y, z, vx, vz, dvx, dvz, ty;
    public boolean onGround, airborne = true;
    public int stuck;
    public double groundY;
    /**
     * NaN means no facing was requested this tick. It is reset at the start of every tick.
     */
    public float faceYaw = Float.NaN;
    public int look = 0;              // 0 free, 1 owner, 2 point, 3 ahead
    public double lookX, lookY, lookZ;
    public float sitT, sleepT;
    public boolean happyT;
    public boolean perch, land;
    public boolean jumpReq;           // caller: jump if onGround
    /**
     * Action id picked by request. actionTicks counts up to actionLen, and tickActions then clears
     * it back to 0.
     */
    public int action = 0, actionTicks, actionLen;

    // private state / timers
    public int mode = 0;
    private long t;
    private boolean first = true;
    /**
     * Per-mode timers and counters. modeT is reused by most modes, as a countdown or count-up, and
     * phase splits a mode into an approach step and a settled step.
     */
    private int moveHold, moveTicks, modeT, phase, burstIn, wakeDelay, happyTicks, nextActionIn;
    private int hopPause, hopCount, hopBurst, chaseCooldown, rounds, dodge;
    private int swoopIn, swoopT;
    private double heading, fx, fz, lx, lz;
    private double baseAng, baseSign = 1, swapOff;
    /**
     * Effective travel radius, recomputed each tick as the larger of roamR and ringMin + wr + 2.5.
     * With roamR 16 and a small pet it stays 16.
     */
    public double rin = 16;            // dynamic ring = max(roamR, slot annulus)
    private double tgtX, tgtZ, holdX, holdZ, aheadD, aheadSide, zR, zDir, dodgeSign, fleeDir = 1;
    private double curSpd;
    private double orbS, orbR, orbH, orbDir = 1, orbRot, pX, pZ, pH;
    private int orbPat;
    private CompanionBehavior partner;

    // owner layer inputs
    public int order = 0;             // 0 free, 1 stay, 2 heel, 3 snooze
    public boolean absent;            // not currently present
    public double stayX, stayY, stayZ;
    public boolean ownerSneak, ownerSleeping;
    public double bedX, bedZ, bedDx, bedDz;
    public int cueBeat;               // kind of the cue whose show just started
    public int cueTag;
    public boolean rich;
    public boolean visHas, visLook, visCrouch, visOwner, visNew;
    public double visX, visZ, visEye, visDist, visClose, visSpeed;
    public int petBeat;               // set to 1 when a petting bout starts
    public boolean socArrived;        // set once the social meet spot is reached
    /**
     * Blend rate for the caller's velocity smoothing. Each mode sets its own value, and it is not
     * reset per tick, so it carries over until the next mode writes it.
     */
    public double resp = 0.2;         // velocity blend rate

    // ----- construction + lifecycle -----
    public CompanionBehavior(int kind, int slot, int seed, double worldRadius, double worldHeight, boolean smallFlyer) {
        this.kind = kind; this.slot = slot; this.seed = seed;
        wr = Math.max(0.1, worldRadius); wh = Math.max(0.2, worldHeight); this.smallFlyer = smallFlyer;
        // The seed is multiplied and offset in 64-bit arithmetic before it seeds the generator, so
        // neighbouring seeds don't start on neighbouring generator states.
        rnd = new SplittableRandom(((long) seed) * 0x9E3779B97F4A7C15L + 12345L);
        bulk = Math.max(1, Math.sqrt(wh / 1.4));
        personal = wr + 0.75;
        ringMin = Math.max(1.6, 1.0 + wr * 1.5);
        ringMax = ringMin + 3.2 + wr * 1.5;
        maxSpd = 0.42 + wr * 0.06;
        flyBase = 1.0 + wh * 0.7;
        roamSpd = 0.07 + 0.02 * bulk;
        trotSpd = 0.15 + 0.03 * bulk;
        runSpd = Math.min(maxSpd, 0.27 + 0.05 * bulk);
        flySpd = 0.15 + 0.035 * bulk;
        energyK = 0.75 + rnd.nextDouble() * 0.5;
        ph1 = rnd.nextDouble() * 100; ph2 = rnd.nextDouble() * 100; ph3 = rnd.nextDouble() * 100;
        ph4 = rnd.nextDouble() * 100; ph5 = rnd.nextDouble() * 100;
        // Sleep threshold: 2400 ticks, plus 50 per slot, plus up to 299 random ticks, so siblings
        // doze off one after another. The first burst, swoop and hop-burst timers are randomised
        // the same way.
        sleepAt = 2400 + slot * 50 + rnd.nextInt(300);
        nextActionIn = 60 + rnd.nextInt(120);
        burstIn = 120 + rnd.nextInt(200);
        swoopIn = 200 + rnd.nextInt(300);
        hopBurst = 3 + rnd.nextInt(4);
        curSpd = roamSpd;
    }

    // ----- providers -----
    /** Leash radius; an active stay order allows a much longer one. */
    public double leash() { return stayOn() ? 52 + wr * 3 : rin + 8 + wr * 3; }

    /** A stay order holds while the owner is within 40 blocks of the stay pin. */
    private boolean stayOn() {
        // Only order 1 counts. The test is a full 3D distance compared against 1600, which is 40
        // squared, so the stay lapses once the owner is more than 40 blocks from the pin.
        if (order != 1) return false;
        double dx = ox - stayX, dy = oy - stayY, dz = oz - stayZ;
        return dx * dx + dy * dy + dz * dz <= 1600;
    }

    /**
     * Small means under 1.2 high and under 0.6 in radius. Only small pets accept dig reacts and
     * tuck in behind the owner when hiding.
     */
    private boolean small() { return wh < 1.2 && wr < 0.6; }
    /**
     * Travel modes use ids below 10, play modes 10 to 23 and owner-layer modes 30 and up;
     * ownerLayer and leaveLayer rely on these ranges.
     */
    public static boolean isTravel(int m) { return m < 10; }

    // ----- tick -----
    public void tick() {
        t++;
        // Clears the per-tick outputs so each tick starts from a clean state. hopOk is set true
        // here and cleared again below while a hop pause runs.
        dvx = 0; dvz = 0; faceYaw = Float.NaN; look = 0; jumpReq = false; hopOk = true;

        // owner velocity (horizontal), or vertical activity
        double os = Math.sqrt(ovx * ovx + ovz * ovz);
        // moveHold latches "moving" for 6 ticks after the last horizontal speed above 0.025 or
        // vertical speed above 0.35, so short stops while walking don't flip the pet into still
        // behaviour.
        if (os > 0.025 || Math.abs(ovy) > 0.35) moveHold = 6;
        else if (moveHold > 0) moveHold--;
        boolean was = ownerMoving;
        ownerMoving = moveHold > 0;
        // On the first tick the heading starts at the owner's yaw. After that it turns toward the
        // velocity direction (in degrees, the same convention as yawTo) by at most 9 degrees per
        // tick when fast, or 5 when slower. Below 0.04 speed it is left unchanged.
        if (first) heading = ownerYaw;
        if (os > 0.04) heading = approachDeg(heading, Math.atan2(-ovx, ovz) / 0.017453292519943295, os > 0.18 ? 9.0 : 5.0);
        // Forward (fx, fz) and lateral (lx, lz) unit vectors from the heading. The lateral one is
        // the forward one turned 90 degrees, so their dot product is zero. Travel targets, front
        // avoidance and returns are all built on them.
        double h = heading * 0.017453292519943295; fx = -Math.sin(h); fz = Math.cos(h); lx = Math.cos(h); lz = Math.sin(h);
        rin = Math.max(roamR, ringMin + wr + 2.5);
        boolean fast = ownerFast || os > 0.3;

        // On the first tick the pet enters its kind's resting mode: orbit for flyers, drift for
        // floaters, settle for the others.
        if (first) {
            if (kind == 2) enterOrbit(); else if (kind == 3) backToDrift(); else startStill();
        }
        // startMoving fires only on the still-to-moving edge and never on the first tick.
        // ownerStill and moveTicks count the current still or moving run.
        if (ownerMoving) { if (!was && !first) startMoving(); ownerStill = 0; moveTicks++; }
        else { ownerStill++; moveTicks = 0; }
        first = false;
        if (chaseCooldown > 0) chaseCooldown--;
        if (hopPause > 0) { hopPause--; hopOk = false; }
        if (visCool > 0) visCool--;
        // visLookT counts ticks of the visitor's gaze. It restarts on a new visitor or when there
        // is none, grows by 1 per tick of looking up to 1000, and decays by 2 per tick otherwise.
        if (visNew || !visHas) visLookT = 0;
        visNew = false;
        if (visHas && visLook) visLookT = Math.min(visLookT + 1, 1000);
        else visLookT = Math.max(0, visLookT - 2);

        // Horizontal distance to the owner. It feeds the owner layer, play interruption and front
        // avoidance.
        double dO = Math.sqrt((x - ox) * (x - ox) + (z - oz) * (z - oz));

        // context layer: cue > pet > stay > sleep > react > visit > social > heel
        if (ownerLayer(os, dO)) { finish(os); return; }

        // owner moving while the pet plays: travelling fast or for a while drops play
        // and falls in to follow; otherwise a far pet walks back
        if (ownerMoving && !isTravel(mode)) {
            // While a wake delay counts down, play keeps going, so freshly woken pets lag behind
            // the owner for a few ticks.
            if (wakeDelay > 0) wakeDelay--;
            else if (fast || (dO > rin && moveTicks > 100) || (kind == 2 && moveTicks > 30)) {
                // Play is dropped for FOLLOW when the owner is fast, when the pet is outside rin
                // after 100 moving ticks, or at once for a flyer after 30 moving ticks.
                endPartner(); sitT = 0; sleepT = 0; land = false; perch = false;
                mode = FOLLOW; baseAng = slotBase();
            } else if (dO > rin && !(mode == ROAM && returning)) {
                // Farther than rin but not yet due to follow: enterReturn walks the pet back
                // toward the owner's path. The returning check stops it from picking a new return
                // target every tick.
                enterReturn(os);
            } else if (mode == ATTENTION || mode == SLEEP) {
                // Attention and sleep make no sense once the owner walks off, so a fresh idle
                // choice is made.
                pickIdle();
            }
        }

        // A travel mode left over after the owner stops becomes a still mode. For flyers and
        // floaters startStill enters orbit or drift directly.
        if (isTravel(mode)) {
            if (ownerMoving) tickTravel(os);
            else startStill();
        }
        // Checked again rather than using else, so a pet that startStill just moved out of travel
        // plays in the same tick. A pet that is close while the owner moves is then pushed aside
        // by frontAvoid.
        if (!isTravel(mode)) {
            if (kind == 2) flyPlay();
            else if (kind == 3) floatPlay();
            else groundPlay();
            // a pet close by while the owner moves must not end up in front of them
            if (ownerMoving && dO < 4 + wr * 2) frontAvoid(os);
        }
        finish(os);
    }

    /**
     * Separation and owner space are added to dv before the cap, so their pushes are limited too.
     * The tick's speed cap depends on the pet's kind.
     */
    private void finish(double os) {
        separate();
        ownerSpace();
        // Ground example with maxSpd 0.45: owner speed 0.3 gives min(0.41, 0.585) = 0.41, so the
        // cap stays 0.45; owner speed 0.5 gives min(0.65, 0.585), a cap of 0.585. Flyers have no
        // upper bound on the owner-tracking term, and floaters stay between 0.8 and 1.0 times
        // maxSpd.
        double cap = kind == 2 ? Math.max(maxSpd, os * 1.25 + 0.06)
                : kind == 3 ? Math.max(maxSpd * 0.8, Math.min(os * 1.2 + 0.05, maxSpd))
                : Math.max(maxSpd, Math.min(os * 1.2 + 0.05, maxSpd * 1.3));
        // While the owner sneaks, outside a cue or react, the cap drops to about the owner's pace,
        // but never below roamSpd.
        if (ownerSneak && cueKind == 0 && reactKind == 0) cap = Math.min(cap, Math.max(roamSpd, os * 1.15 + 0.03));
        double v = Math.sqrt(dvx * dvx + dvz * dvz);
        if (v > cap) { dvx *= cap / v; dvz *= cap / v; }

        // happyT exposes whether any happy window is open. The later hold call keeps a held action
        // running for ground pets near a sneaking owner, outside sit and sleep.
        if (happyTicks > 0) happyTicks--;
        happyT = happyTicks > 0;
        // held action while the owner sneaks nearby (ground pets, free play or heel)
        hold(28, ownerSneak && rich && (kind == 0 || kind == 1) && sitT < 0.5f && sleepT < 0.3f
                && (mode < STAY || mode == HEEL));
        // v is the speed measured before the cap was applied, so tickActions sees the uncapped
        // request.
        tickActions(v);
    }

    // ===== owner layer: cue, stay, snooze, heel, react, visit, social =====
    private int cueKind, cueArg, cueT, cuePhase, cueStep;
    private double cueX, cueY, cueZ;

    /** A cue from the owner: 1 pet 2 feed 3 feed favourite 4 trick 5 look 6 recall. */
    public void cue(int kind, int arg, double px, double py, double pz) {
        if (kind < CUE_PET || kind > CUE_RECALL || absent) return;
        if (kind == CUE_LOOK) {
            // keep the look spot within the pet's range around the owner
            double dx = px - ox, dz = pz - oz, d = Math.sqrt(dx * dx + dz * dz);
            double lim = Math.max(ringMin + 1, rin - wr - 0.5);
            if (d > lim) { px = ox + dx / d * lim; pz = oz + dz / d * lim; }
        }
        // A cue cuts off partners, returns, posture, social contacts, petting, reacts and the
        // current action, so nothing left over competes with it.
        endPartner(); returning = false;
        sitT = 0; sleepT = 0; land = false; perch = false;
        socKind = 0; socArrived = false; visPet = 0;
        cueKind = kind; cueArg = arg; cueX = px; cueY = py; cueZ = pz;
        cuePhase = 0; cueStep = 0;
        // The approach budget is 240 ticks for look, 220 for trick and 200 otherwise. Each cue
        // handler moves to its perform phase early once the budget falls below its own threshold.
        cueT = kind == CUE_LOOK ? 240 : kind == CUE_TRICK ? 220 : 200;
        reactKind = 0; reactT = 0; action = 0; actionTicks = 0;
        mode = CUE; modeT = 0;
    }

    public int cueArg() { return cueArg; }

    /**
     * Returns true when one of the context layers took over this tick, in the order cue, petting
     * visit, stay, snooze (bed, then order 3 while still), react, visit, social, heel. Cue and
     * react timers are pre-decremented, so a budget of 1 ends on the next call.
     */
    private boolean ownerLayer(double os, double dO) {
        if (cueKind != 0) {
            if (--cueT > 0) { mode = CUE; tickCue(dO); return true; }
            endCue();
        }
        if (visPet > 0) { mode = VISIT; tickVisit(); return true; }
        if (stayOn()) { tickStay(); return true; }
        if (ownerSleeping) { tickSnooze(true); return true; }
        // Order 3 snoozes only while the owner stands still; walking off falls through to the
        // lower layers.
        if (order == 3 && !ownerMoving) { tickSnooze(false); return true; }
        if (reactKind != 0) {
            if (--reactT > 0) { mode = REACT; tickReact(os); return true; }
            reactKind = 0;
            // When the react timer runs out, the pet rejoins follow or idle at once.
            leaveLayer();
        }
        if (visitOn(os, dO)) { mode = VISIT; tickVisit(); return true; }
        if (socKind != 0) {
            if (--socT > 0 && !socialAbort(dO)) { mode = SOCIAL; tickSocial(); return true; }
            endSocial();
        }
        if (order == 2) { tickHeel(os); return true; }
        // Nothing in the layer applied. A pet still in an owner-layer mode is handed back to free
        // behaviour, and spotSet is cleared so a later snooze picks a new spot.
        if (mode >= STAY) leaveLayer();
        spotSet = false;
        return false;
    }

    /**
     * Closes the cue. After petting, an owner still within personal + 2.5 + wr turns into a visit
     * with visPetted set. visT starts at 2, so the visit's visT == 1 greeting is skipped.
     */
    private void endCue() {
        boolean pet = cueKind == CUE_PET;
        cueKind = 0; sitT = 0; sleepT = 0; land = false;
        leaveLayer();
        // owner still close after petting: stay on as a visit
        if (pet && visHas && visOwner && visDist < personal + 2.5 + wr) { enterVisit(); visPetted = true; visT = 2; }
    }

    /**
     * Entering any owner-layer mode except snooze releases held action 27, since only snooze may
     * keep it.
     */
    private void enterLayer(int m) {
        if (m != SNOOZE) hold(27, false);
        endPartner(); returning = false;
        sitT = 0; sleepT = 0; land = false; perch = false;
        mode = m;
    }

    /** Step out of a context and rejoin follow or idle play right away. */
    private void leaveLayer() {
        if (mode < STAY) return;
        hold(27, false);
        sitT = 0; sleepT = 0; land = false; perch = false; spotSet = false;
        if (ownerMoving) { mode = FOLLOW; baseAng = slotBase(); } else startStill();
    }

    /** Cue stand spot in front of the owner, fanned out by sibling index. */
    private void frontSpot(double extra) {
        int idx = index();
        double off = (idx % 2 == 0 ? 1 : -1) * ((idx + 1) / 2) * (22 + wr * 18);
        double a = (ownerLookYaw + off) * 0.017453292519943295;
        double r = personal + 0.3 + extra + wr * 0.2 + (idx / 4) * (0.8 + wr);
        spotX = ox - Math.sin(a) * r; spotZ = oz + Math.cos(a) * r;
    }

    /**
     * The blend rate shrinks with bulk, so heavy pets react more softly. Unknown cue kinds end the
     * cue.
     */
    private void tickCue(double dO) {
        resp = 0.24 / Math.sqrt(bulk);
        switch (cueKind) {
            case CUE_PET, CUE_FEED, CUE_FEED_FAV, CUE_RECALL:
                tickComeAndReact(dO); break;
            case CUE_TRICK:
                tickTrick(dO); break;
            case CUE_LOOK:
                tickSniffSpot(); break;
            default:
                endCue();
        }
    }

    /**
     * Phase 0 heads to the front spot. Pet and feed skip the walk when already within personal +
     * 1.6 + wr/2, and a flyer must also be within a height window of the owner. The move to phase
     * 1 comes on arrival, when the budget drops under 110 (favourite feed) or 80, or after more
     * than 30 stuck ticks.
     */
    private void tickComeAndReact(double dO) {
        if (cuePhase == 0) {
            frontSpot(cueKind == CUE_RECALL ? 0.6 : 0);
            double spd = cueKind == CUE_RECALL ? runSpd : trotSpd * 1.2;
            boolean near = (cueKind == CUE_PET || cueKind == CUE_FEED || cueKind == CUE_FEED_FAV)
                    && dO < personal + 1.6 + wr * 0.5 && (kind != 2 || Math.abs(y - oy - 1.0) < 1.5 + wh);
            boolean there;
            if (near) { there = true; holdHere(); }
            else if (kind == 2) {
                there = steerD(spotX, spotZ, flySpd * 1.2) < 0.6 + wr * 0.3;
                ty = Math.max(oy + 0.5, oy + 1.55 - wh * 0.5);
            } else if (kind == 3) there = steerD(spotX, spotZ, 0.14) < 0.7 + wr * 0.3;
            else there = goTo(spotX, spotZ, spd);
            look = cueKind == CUE_RECALL ? 3 : 1;
            if (there || cueT < (cueKind == CUE_FEED_FAV ? 110 : 80) || stuck > 30) {
                cuePhase = 1; cueStep = 0;
                // cueBeat tells the caller which cue's performance just started. The budget is
                // then reset to the performance length: 110 favourite feed, 60 feed, 70 pet, 50
                // recall.
                cueBeat = cueKind;
                cueT = cueKind == CUE_FEED_FAV ? 110 : cueKind == CUE_FEED ? 60 : cueKind == CUE_PET ? 70 : 50;
            }
            return;
        }
        // Performing: hold still facing the owner while cueStep counts up from 0 and places the
        // action beats.
        holdHere();
        faceYaw = (float) yawTo(ox, oz); look = 1;
        happyTicks = Math.max(happyTicks, 4);
        boolean ground = kind != 2 && kind != 3;
        if (kind == 2) ty = Math.max(oy + 0.5, oy + 1.55 - wh * 0.5);
        int s = cueStep++;
        switch (cueKind) {
            case CUE_PET:
                // Rich ground pets sit from step 42. Other pets sit at once if grounded and show a
                // light 0.2 sleep blend between steps 14 and 39.
                if (rich && ground) { if (s >= 42) sitT = 1f; } else { if (ground) sitT = 1f; sleepT = (s >= 14 && s < 40) ? 0.2f : 0; }
                if (s == 0) request(12, 40);
                if (s == 42) request(kind == 2 ? 4 : 6, 26);
                break;
            case CUE_FEED: case CUE_FEED_FAV:
                if (s == 0) request(13, 30);
                if (s == 30) request(6, 24);
                if (cueKind == CUE_FEED_FAV) {
                    happyTicks = Math.max(happyTicks, 30);
                    // Favourite feed adds two beats, at 56 and 78. Ground pets also request a
                    // jump, which the caller performs if on the ground.
                    if (s == 56) { request(ground ? 21 : 4, ground && rich ? 22 : 18); if (ground) jumpReq = true; }
                    if (s == 78) request(23, 30);
                }
                break;
            default:    // recall
                if (s == 0) request(ground ? 22 : 6, 30);
                if (ground && s > 32) sitT = 1f;
        }
    }

    /**
     * Phase 0 moves only when the pet is inside personal space or beyond far = min(ringMax + 1.5,
     * rin * 0.6), which is 7.2 for ringMax 5.7 and rin 16; otherwise it holds. The budget of 220
     * against the 140 threshold gives up the approach after about 80 ticks.
     */
    private void tickTrick(double dO) {
        boolean ground = kind != 2 && kind != 3;
        if (cuePhase == 0) {
            double far = Math.min(ringMax + 1.5, rin * 0.6);
            boolean there = true;
            if (dO > far || dO < personal) {
                frontSpot(1);
                there = kind == 2 ? steerD(spotX, spotZ, flySpd * 1.2) < 0.7 + wr * 0.3
                        : kind == 3 ? steerD(spotX, spotZ, 0.14) < 0.8 + wr * 0.3
                        : goTo(spotX, spotZ, trotSpd * 1.3);
            } else holdHere();
            if (kind == 2) ty = Math.max(oy + 0.6, oy + 1.4 - wh * 0.4);
            look = 1;
            if (there || cueT < 140 || stuck > 30) {
                cuePhase = 1; cueStep = 0;
                // The budget becomes the trick's length. An unknown trick gets 1 tick, and its
                // default branch below zeroes the budget.
                cueBeat = cueKind; cueT = trickLength(cueArg);
            }
            return;
        }
        holdHere();
        faceYaw = (float) yawTo(ox, oz); look = 1;
        if (kind == 2) ty = Math.max(oy + 0.6, oy + 1.4 - wh * 0.4);
        int s = cueStep++;
        // Each case keys actions and posture to the step count s, so the order of beats holds for
        // the trick's whole length.
        switch (cueArg) {
            case TRICK_SIT:
                if (ground) sitT = 1f;
                if (s == 18) request(6, 26);
                break;
            case TRICK_LIE:
                if (ground) { sitT = 1f; if (s > 10) sleepT = 0.45f; }
                if (s == 30) request(2, 30);
                break;
            case TRICK_SIGNATURE:
                happyTicks = Math.max(happyTicks, 10);
                if (rich && ground) {
                    if (s == 2) request(26, 48);
                    if (s == 56) request(6, 18);
                } else {
                    if (s == 0) request(ground ? 10 : 4, ground ? 14 : 26);
                    if (s == (ground ? 14 : 28)) request(4, 24);
                    if (s == (ground ? 40 : 54)) { request(26, 18); if (ground) jumpReq = true; }
                }
                break;
            case TRICK_ROLL:
                if (s == 0) request(ground ? 10 : 4, 12);
                if (s == 12) request(ground ? 15 : 4, rich ? 30 : 26);   // the roll
                // The roll keeps the sit and sleep blends only between steps 12 and 37 for
                // non-rich ground pets; outside that window both are cleared each tick.
                if (ground && !rich && s >= 12 && s < 38) { sitT = 1f; sleepT = 0.35f; } else { sitT = 0; sleepT = 0; }
                if (s == 44) request(11, 18);
                break;
            case TRICK_SPIN:
                if (s == 0) { request(ground && rich ? 17 : 4, 26); if (ground) jumpReq = true; }
                if (s == 30) request(6, 20);
                break;
            case TRICK_PLAY_DEAD:
                // Three variants: rich ground pets use a long action, floaters only fade the sleep
                // blend, and the rest lie down, with flyers landing, until step 62, then get up.
                if (rich && ground) {
                    sitT = 0; sleepT = 0;
                    if (s == 0) request(16, 72);
                    if (s == 74) { request(5, 16); jumpReq = true; }
                    if (s == 90) request(6, 14);
                } else if (!ground && kind != 2) {
                    sleepT = s < 62 ? 1f : 0; if (s == 80) request(6, 20);
                } else {
                    if (s < 62) { sitT = 1f; sleepT = 1f; if (kind == 2) { land = true; ty = groundY; } }
                    else { sitT = 0; sleepT = 0; land = false; }
                    if (s == 62) { request(5, 16); if (ground) jumpReq = true; }
                    if (s == 80) request(6, 20);
                }
                break;
            // The sway is sin(s * 0.16) * 0.05 along the lateral of the owner's look, a period of
            // about 39 ticks. Non-rich pets cycle through three actions every 22 ticks, jumping on
            // the first.
            case TRICK_DANCE: {   // sideways sway along the owner's look with a beat of moves
                happyTicks = Math.max(happyTicks, 10);
                double sway = Math.sin(s * 0.16) * 0.05;
                dvx += Math.cos(ownerLookYaw * 0.017453292519943295) * sway;
                dvz += Math.sin(ownerLookYaw * 0.017453292519943295) * sway;
                if (rich && ground) {
                    if (s == 0 || s == 68) request(23, 66);
                } else {
                    if (s % 22 == 0) { int k = (s / 22) % 3; request(k == 0 ? 5 : k == 1 ? 4 : 6, 20); if (k == 0 && ground) jumpReq = true; }
                }
                break; }
            default:
                cueT = 0;
        }
    }

    /**
     * Phase 1 length per trick. Each is long enough to cover the trick's last beat, for example
     * 104 for play dead, whose last beat is at 90.
     */
    private static int trickLength(int trick) {
        return switch (trick) {
            case TRICK_SIT -> 60;
            case TRICK_LIE -> 80;
            case TRICK_SIGNATURE -> 76;
            case TRICK_ROLL -> 64;
            case TRICK_SPIN -> 52;
            case TRICK_PLAY_DEAD -> 104;
            case TRICK_DANCE -> 140;
            default -> 1;
        };
    }

    /** LOOK cue: go to the pointed spot and sniff it. */
    private void tickSniffSpot() {
        look = 2; lookX = cueX; lookY = cueY; lookZ = cueZ;
        if (cuePhase == 0) {
            boolean there;
            if (kind == 2) {
                there = steerD(cueX, cueZ, flySpd * 1.2) < 0.8 + wr * 0.4;
                ty = Math.max(groundY + 0.6, cueY + 0.8 + wh * 0.3);
            } else if (kind == 3) there = steerD(cueX, cueZ, 0.15) < 0.9 + wr * 0.4;
            else there = goTo(cueX, cueZ, runSpd * 0.9);
            if (there || cueT < 90 || stuck > 30) {
                cuePhase = 1; cueStep = 0;
                cueBeat = cueKind; cueT = 80;
            }
            return;
        }
        holdHere();
        if (kind == 2) ty = Math.max(groundY + 0.5, cueY + 0.6 + wh * 0.3);
        int s = cueStep++;
        if (s == 0) request(3, 40);
        if (s == 42) request(2, 34);
    }

    /**
     * Requests 30% of the current velocity in the opposite direction, which brakes the pet to a
     * stop over a few ticks instead of freezing it.
     */
    private void holdHere() { dvx = -vx * 0.3; dvz = -vz * 0.3; }

    /**
     * Set when snooze has chosen its spot, so the spot is not picked again every tick. ownerLayer
     * clears it once no layer applies.
     */
    private boolean spotSet;        // stay/snooze locked their spot already
    private double spotX, spotZ;

    /** STAY: walk to the pin, hold there and face the owner now and then. */
    private void tickStay() {
        if (mode != STAY) { enterLayer(STAY); phase = 0; }
        resp = 0.22 / Math.sqrt(bulk);
        double d = Math.hypot(stayX - x, stayZ - z);
        look = 1;
        if (phase == 0) {
            sitT = 0;
            boolean there = kind == 2 ? steerD(stayX, stayZ, flySpd) < 0.5 + wr * 0.3
                    : kind == 3 ? steerD(stayX, stayZ, 0.12) < 0.6 + wr * 0.3
                    : goTo(stayX, stayZ, trotSpd);
            if (kind == 2) ty = Math.max(groundY + 0.4, stayY + 0.5);
            if (there || stuck > 60) phase = 1;
            return;
        }
        if (d > 1.4 + wr) { phase = 0; return; }
        dvx = (stayX - x) * 0.05;
        dvz = (stayZ - z) * 0.05;
        if (kind == 2) { land = true; ty = groundY; if (!airborne) sitT = 1f; }
        else if (kind != 3) sitT = 1f;
        if ((t + seed) % 80 < 50) faceYaw = (float) yawTo(ox, oz);
    }

    /** SNOOZE: settle near the owner, or beside the bed while they sleep, and sleep. */
    private void tickSnooze(boolean bed) {
        // The spot is chosen once per entry. Beside a bed, pets line up sideways by index: index 0
        // in the middle, 1 at -(2wr + 0.35), 2 at the same on the other side. They sit back 0.9 +
        // wr along the bed direction, with a new row every 5 pets.
        if (mode != SNOOZE || !spotSet) {
            enterLayer(SNOOZE); phase = 0; modeT = 260; spotSet = true;
            if (bed) {   // rows beside the bed, spread by sibling index
                int idx = index();
                double side = (idx % 2 == 0 ? 1 : -1) * ((idx + 1) / 2) * (wr * 2.0 + 0.35);
                double back = 0.9 + wr + (idx / 5) * (wr * 2.0 + 0.4);
                spotX = bedX + bedDx * back - bedDz * side;
                spotZ = bedZ + bedDz * back + bedDx * side;
            } else {
                // Away from a bed, a pet already between personal + 0.3 and ringMin + 2 + wr of
                // the owner stays where it is; otherwise it picks an uncrowded spot in a ring,
                // widened when there are more than three siblings.
                double dd = Math.hypot(x - ox, z - oz);
                if (dd > personal + 0.3 && dd < ringMin + 2.0 + wr) { spotX = x; spotZ = z; }
                else { pickSpot(ringMin, ringMin + 1.5 + wr * 0.5 + (nSibs > 3 ? 2 : 0)); spotX = tgtX; spotZ = tgtZ; }
            }
        }
        resp = 0.20 / Math.sqrt(bulk);
        if (phase == 0) {
            boolean there = kind == 2 ? steerD(spotX, spotZ, flySpd * 0.8) < 0.6 + wr * 0.3
                    : kind == 3 ? steerD(spotX, spotZ, 0.1) < 0.7 + wr * 0.3
                    : goTo(spotX, spotZ, roamSpd * 1.3);
            if (kind == 2) ty = Math.max(groundY + 0.5, oy + flyBase * 0.5);
            // The walk ends on arrival, after 260 ticks or after more than 30 stuck ticks. modeT
            // is zeroed and then counts up through phase 1.
            if (there || --modeT <= 0 || stuck > 30) { phase = 1; modeT = 0; }
            return;
        }
        dvx = (spotX - x) * 0.03; dvz = (spotZ - z) * 0.03;
        // A flyer returns early while airborne, so the count-up to lying down starts only once it
        // has landed.
        if (kind == 2) { land = true; ty = groundY; if (airborne) return; }
        if (kind != 3) sitT = 1f;
        // On the first settled tick the pet gets an action, and after 32 ticks it sleeps. Beside a
        // bed, rich non-floaters also keep held action 27 running.
        if (++modeT == 1 && kind != 3) request(25, 30);
        if (modeT > 32) { sleepT = 1f; if (bed && rich && kind != 3) hold(27, true); }
    }

    /**
     * Ticks since the owner stopped during heel. It drives the shoulder perch and the sit delay.
     */
    private int heelStill;

    /** HEEL: walk close behind and beside the owner; sit when they stop. */
    private void tickHeel(double os) {
        if (mode != HEEL) { enterLayer(HEEL); heelStill = 0; }
        int idx = index(), n = Math.max(1, nSibs);
        double spread = n <= 1 ? 0 : (idx % 2 == 0 ? 1 : -1) * (30 + (idx / 2) * 28);
        double th = clamp(spread + (n == 1 ? 25 : 0), -110, 110) * 0.017453292519943295;
        double r = personal + 0.35 + wr * 0.4 + (idx / 4) * (0.7 + wr);
        double yaw = (ownerMoving ? heading : ownerYaw) * 0.017453292519943295;
        double hfx = -Math.sin(yaw), hfz = Math.cos(yaw), hlx = Math.cos(yaw), hlz = Math.sin(yaw);
        double bx = -hfx * Math.cos(th) + hlx * Math.sin(th), bz = -hfz * Math.cos(th) + hlz * Math.sin(th);
        double tx = ox + bx * r, tz = oz + bz * r;
        if (kind == 2) ty = oy + 1.7 + Math.sin(t * 0.07 + ph3) * 0.15 + (idx / 3) * 0.5;
        if (kind == 3) ty = Math.sin(t * 0.05 + ph5) * 0.15;
        if (ownerMoving) {
            heelStill = 0; sitT = 0; perch = false; land = false;
            // Floaters use a flat 0.10. The other rates are divided by sqrt(bulk).
            resp = kind == 3 ? 0.10 : (kind == 2 ? 0.20 : 0.30) / Math.sqrt(bulk);
            // Matches the owner's velocity plus a 0.16 spring toward the heel spot, so the pet
            // keeps pace without lagging.
            dvx = ovx + (tx - x) * 0.16; dvz = ovz + (tz - z) * 0.16;
            look = 3; frontAvoid(os);
            return;
        }
        heelStill++;
        resp = 0.22 / Math.sqrt(bulk);
        // the first small flyer takes the owner's shoulder
        if (kind == 2 && smallFlyer && idx == 0 && heelStill > 40) {
            double b = ownerYaw * 0.017453292519943295;
            double sx = ox + Math.cos(b) * 0.36, sz = oz + Math.sin(b) * 0.36;
            if (!perch) { ty = oy + 1.42; if (steerD(sx, sz, flySpd) < 0.5 && Math.abs(y - ty) < 0.6) perch = true; }
            return;
        }
        boolean there = kind != 2 && kind != 3 ? goTo(tx, tz, trotSpd)
                : steerD(tx, tz, 0.16) < 0.5 + wr * 0.3;
        look = 1;
        // Faces the owner's look direction after arriving or after 60 ticks. Ground pets sit only
        // once the owner has stood still for more than 30 ticks.
        if (there || heelStill > 60) {
            faceYaw = ownerLookYaw;
            if (kind != 2 && kind != 3 && heelStill > 30) sitT = 1f;
        }
    }

    private int reactKind, reactT;
    private double reactX, reactZ;

    /** Event react: 1 dig, 2 hide, 3 cheer, 4 shake. */
    public void react(int kind, double px, double pz, int ticks) {
        if (absent || cueKind != 0 || stayOn() || ownerSleeping || (order == 3 && !ownerMoving)) return;
        if (kind == REACT_SHAKE) {
            if (action == 0 && sitT < 0.5f && sleepT < 0.3f && !perch) request(11, 30);
            return;
        }
        if (kind == REACT_DIG && !small()) return;
        if (kind == REACT_DIG && kind == reactKind) { reactT = Math.max(reactT, ticks); reactX = px; reactZ = pz; return; }
        if (kind == reactKind) { reactT = Math.max(reactT, ticks); return; }
        // Only dig, hide and cheer start a react. Digging cannot interrupt hiding, and petting is
        // cut only by hiding.
        if (kind != REACT_DIG && kind != REACT_HIDE && kind != REACT_CHEER) return;
        // hiding is not interrupted by digging
        if (reactKind == REACT_HIDE && kind == REACT_DIG) return;
        if (visPet > 0 && kind != REACT_HIDE) return;   // only hiding cuts into petting
        // A new react drops petting, social contact, partners and posture, and rewinds cuePhase
        // and cueStep, which the react code reuses.
        visPet = 0; socKind = 0; socArrived = false;
        endPartner(); returning = false;
        sitT = 0; sleepT = 0; land = false; perch = false;
        reactKind = kind; reactT = ticks; reactX = px; reactZ = pz;
        cuePhase = 0; cueStep = 0;
        mode = REACT;
    }

    /**
     * Siblings alternate sides by index parity, and each case spreads them further by index.
     */
    private void tickReact(double os) {
        resp = 0.26 / Math.sqrt(bulk);
        int idx = index();
        double sd = idx % 2 == 0 ? 1 : -1;
        switch (reactKind) {
            case REACT_DIG: {   // stand beside the owner toward the spot and watch it
                // u is the unit vector from the owner toward the dig spot. The target lies 0.6
                // personal along it and sideways by about personal + 0.35 + wr, plus more for each
                // index pair. Flyers hover at owner height + 1.2, and floaters only steer. Ground
                // pets stop on arrival, face the spot and start an action lasting 24 to 31 ticks,
                // varied by (t + seed) & 7.
                double ux = reactX - ox, uz = reactZ - oz, ul = Math.max(0.001, Math.hypot(ux, uz));
                ux /= ul; uz /= ul;
                double side = sd * (personal + 0.35 + wr + (idx / 2) * (wr * 2.0 + 0.3));
                double tx = ox + ux * personal * 0.6 - uz * side, tz = oz + uz * personal * 0.6 + ux * side;
                look = 2; lookX = reactX; lookY = oy; lookZ = reactZ;
                if (kind == 2) {
                    steer(tx, tz, flySpd); ty = oy + 1.2;
                    if (action == 0) request(2, 30);
                    return;
                }
                if (kind == 3) { steer(tx, tz, 0.12); return; }
                if (goTo(tx, tz, trotSpd)) { holdHere(); faceYaw = (float) yawTo(reactX, reactZ);
                    if (action == 0) request(19, 24 + (int) ((t + seed) & 7)); }
                break; }
            case REACT_HIDE: {   // small pets tuck in behind the owner, others stand at their side
                double a = ownerLookYaw * 0.017453292519943295;
                double hfx = -Math.sin(a), hfz = Math.cos(a), hlx = Math.cos(a), hlz = Math.sin(a);
                double tx, tz;
                // Small pets go behind the owner's look in a fan: index 0 at the centre, 1 and 2
                // one step to either side, 3 and 4 two steps, then the pattern wraps after six.
                // Larger pets stand beside the owner slightly forward.
                if (small()) {
                    double back = personal + 0.2 + wr * 0.5 + (idx / 3) * (0.5 + wr);
                    double side = sd * ((idx + 1) / 2 % 3) * (wr * 2 + 0.25);
                    tx = ox - hfx * back + hlx * side; tz = oz - hfz * back + hlz * side;
                } else {
                    double fwd = personal * 0.4, side = sd * (personal + 0.6 + wr);
                    tx = ox + hfx * fwd + hlx * side; tz = oz + hfz * fwd + hlz * side;
                }
                if (kind == 2) ty = oy + (small() ? 1.0 : 1.6);
                boolean there = kind != 2 && kind != 3 ? goTo(tx, tz, runSpd)
                        : steerD(tx, tz, runSpd) < 0.5 + wr * 0.3;
                if (there) {
                    // keep pace with a moving owner
                    if (ownerMoving) { dvx = ovx + (tx - x) * 0.2; dvz = ovz + (tz - z) * 0.2; }
                    faceYaw = ownerLookYaw; look = 3;
                    if (small() && kind != 2 && kind != 3 && !ownerMoving) {
                        // cueStep marks that the hide action was started, so it fires once. Its
                        // length is the remaining react time clamped to 20..60.
                        if (rich && cueStep == 0 && action == 0) { request(20, Math.min(60, Math.max(20, reactT))); cueStep = 1; }
                        sitT = action == 20 ? 0f : 1f;
                    }
                    // Larger pets add an action every 40 ticks, offset by seed, while the owner is
                    // hidden behind.
                    if (!small() && action == 0 && (t + seed) % 40 == 0) request(24, 30);
                } else look = 3;
                break; }
            case REACT_CHEER: {   // face the owner and celebrate, staggered by index
                // Beats are staggered by 3 ticks per index. Example for a rich ground pet at index
                // 0 (cheer 30): a jump at step 2, a second action at 36, and from step 73 on
                // reactT is zeroed so the next ownerLayer call ends the react.
                holdHere(); faceYaw = (float) yawTo(ox, oz); look = 1;
                happyTicks = Math.max(happyTicks, 20);
                int s = cueStep++;
                boolean ground = kind != 2 && kind != 3;
                int cheer = ground && rich ? 30 : 18;
                if (s == 2 + idx * 3) { request(ground ? 21 : 4, cheer); if (ground) jumpReq = true; }
                if (s == 6 + cheer + idx * 3) request(ground ? 6 : 4, 24);
                if (s > 42 + cheer + idx * 3) reactT = 0;
                break; }
            default:
                reactT = 0;
        }
    }

    /**
     * visT counts visit ticks, visAway counts look-away time, visCool is the cooldown before a new
     * visit, and visPet is the remaining petting time.
     */
    private int visT, visAway, visCool, visLookT, visPet;
    private double petX, petZ, petEye;
    private boolean visPetted, visSniffed;

    /**
     * With wr 0.5 the visit reach is 7.5 blocks.
     */
    private double visitReach() { return 6.5 + wr * 2.0; }

    /** VISIT: a player who looks at the pet for a while gets a visit; it ends when they
     *  look away, leave, or the owner walks off. */
    private boolean visitOn(double os, double dO) {
        // A visit can't start or continue without a visitor, with a fast or absent owner, while
        // perched, under a heel order, with a fast visitor, or while the visiting owner moves
        // quickly.
        boolean active = mode == VISIT;
        boolean blocked = !visHas || ownerFast || absent || perch || order == 2
                || visSpeed > 0.3 || (visOwner && os > 0.3);
        if (blocked) { if (active) endVisit(); return false; }
        double reach = visitReach();
        // Start rules: no cooldown (unless the visitor crouches), the pet within rin + 1 of the
        // owner, and the visitor within reach (only 2.5 + wr when the pet sleeps). One trigger
        // must hold: the visitor approaches while looking for 5 ticks, stands calm while looking
        // for 10 (near) or 24 ticks, or crouches near for 3. Example with wr 0.5: a still visitor
        // 5 blocks away counts as not near and needs 24 ticks of looking.
        if (!active) {
            if (visCool > 0 && !visCrouch) return false;
            if (dO > rin + 1.0) return false;
            boolean asleep = sleepT > 0.3f || mode == SLEEP;
            if (visDist > (asleep ? 2.5 + wr : reach)) return false;
            boolean near = visDist < 3.0 + wr;
            boolean coming = visClose > 0.03 && visClose > visSpeed * 0.6;
            boolean calm = visSpeed < 0.05;
            boolean start = (visLook && coming && visLookT >= 5)
                    || (visLook && calm && visLookT >= (near ? 10 : 24))
                    || (visCrouch && near && visLookT >= 3);
            if (!start) return false;
            enterVisit();
            return true;
        }
        visT++;
        boolean close = visDist < personal + 1.8 + wr * 0.5;
        // Looking away adds 1 per tick when close and 3 when far, so the visit ends after 90 close
        // ticks or 30 far ticks without a look.
        if (visLook) visAway = 0; else visAway += close ? 1 : 3;
        // The visit also ends when the visitor is out of reach + 3, the owner is more than rin + 2
        // away, after 1200 ticks, when the visitor backs off while not close, or, for a non-owner
        // visitor, when the walking owner gets far enough away.
        boolean leave = visAway > 90 || visDist > reach + 3.0
                || dO > rin + 2.0
                || visT > 1200
                || (visClose < -0.12 && !close)   // visitor walking away
                || (!visOwner && ownerMoving && dO > Math.min(rin * 0.6, 8 + wr * 2));
        if (leave) { endVisit(); return false; }
        return true;
    }

    /**
     * Resets the visit counters. Partners, social contact, held action 27 and posture are dropped
     * so the visit starts clean.
     */
    private void enterVisit() {
        endPartner(); socKind = 0; socArrived = false; returning = false;
        hold(27, false);
        sitT = 0; sleepT = 0; land = false; perch = false;
        mode = VISIT; visT = 0; visAway = 0; visPetted = false; visSniffed = false;
    }

    /** End a visit: long cooldown after a very long visit, short after petting. */
    private void endVisit() {
        visPet = 0;
        visCool = visT > 1100 ? 400 : (visPetted ? 60 : 100);
        visLookT = 0;
        if (mode != VISIT) return;
        sitT = 0; sleepT = 0;
        leaveLayer();
        if (!ownerMoving && kind != 2 && kind != 3) pause(30 + rnd.nextInt(40), true);
    }

    /** Petting by a nearby player; true when a petting bout starts. */
    public boolean petLocal(double px, double pz, double eyeY) {
        if (absent || cueKind != 0 || perch || visPet > 0) return false;
        if (mode != VISIT) enterVisit();
        petX = px; petZ = pz; petEye = eyeY;
        visPet = PET_LEN; visPetted = true; visAway = 0;
        action = 0; actionTicks = 0;
        return true;
    }

    public boolean visiting() { return mode == VISIT; }

    public boolean petting() { return visPet > 0; }

    /**
     * The pet looks at the petter's hand spot while petted, and at the visitor's eye otherwise.
     * Flyers hover a little below eye level, never lower than 0.4 above the ground.
     */
    private void tickVisit() {
        resp = 0.24 / Math.sqrt(bulk);
        boolean petting = visPet > 0;
        double px = petting ? petX : visX, pz = petting ? petZ : visZ, pe = petting ? petEye : visEye;
        look = 2; lookX = px; lookY = pe; lookZ = pz;
        boolean ground = kind != 2 && kind != 3;
        double dx = x - px, dz = z - pz, d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double stand = wr + 0.6;
        if (kind == 2) ty = Math.max(groundY + 0.4, pe - 0.45 - wh * 0.5);
        if (kind == 3) ty = 0;

        if (petting) {
            // s runs 0..69 across the bout because visPet is read before it is decremented.
            // petBeat is raised on the first tick for the caller.
            int s = PET_LEN - visPet--;
            holdHere(); faceYaw = (float) yawTo(px, pz);
            happyTicks = Math.max(happyTicks, 6);
            if (s == 0) { request(12, 40); petBeat = 1; }
            if (rich && ground) { sitT = s >= 42 ? 1f : 0; }
            else { if (ground) sitT = 1f; sleepT = (s >= 14 && s < 40) ? 0.2f : 0; }
            if (s == 42) request(kind == 2 ? 4 : 6, 26);
            if (visPet == 0) { sleepT = 0; visAway = 0; }
            return;
        }
        sleepT = 0;
        happyTicks = Math.max(happyTicks, visOwner ? 4 : 2);
        // A greeting action on the first visit tick, different for the owner and for other
        // visitors.
        if (visT == 1 && action == 0) request(visOwner ? 6 : 24, 20);
        // walk up to a calm visitor and stand at arm's reach
        boolean calm = visSpeed < 0.05 || visCrouch;
        double come = 3.2 + wr * 1.5;
        boolean moving = false;
        // Walks up only to a calm visitor, after 6 ticks, and only from between stand + 0.35 and
        // come. With wr 0.5 that is 1.45 to 3.95 blocks, ending 1.1 from the visitor. Closer than
        // stand - 0.4 the pet backs away.
        if (calm && visT > 6 && d > stand + 0.35 && d < come) {
            double tx = px + dx / d * stand, tz = pz + dz / d * stand;
            moving = !arrive(tx, tz, trotSpd * 0.8);
        } else holdHere();
        if (!moving) faceYaw = (float) yawTo(px, pz);
        if (d < stand - 0.4) { dvx += dx / d * 0.05; dvz += dz / d * 0.05; }
        // step aside from a visitor walking straight at the pet
        if (visSpeed > 0.1 && visClose > visSpeed * 0.5 && d < stand + 1.5) {
            // Sidesteps a visitor walking straight at the pet, to a side fixed by seed parity. The
            // push is 0.06 per block inside stand + 1.5, so it grows as the gap closes.
            double sd = (seed & 1) == 0 ? 1 : -1;
            double k = (stand + 1.5 - d) * 0.06;
            dvx += -dz / d * sd * k; dvz += dx / d * sd * k;
        }
        // The pet sniffs a non-owner visitor once when close and idle; after that it gets an
        // action every 70 ticks.
        if (!moving && d < stand + 0.7 && action == 0) {
            if (!visOwner && !visSniffed) { visSniffed = true; request(3, 24); }
            else if ((t + seed) % 70 == 0) request(6, 24);
        }
        // The pet sits only after petting, when grounded, standing still and the visitor is calm.
        sitT = visPetted && ground && !moving && calm ? 1f : 0;
    }

    // ===== SOCIAL: companion-to-companion contacts =====
    private int socKind, socT, socPhase, socStep, socPetT;
    private double socX, socZ, socHx, socHz;

    /** True when the pet is free for a social contact. */
    public boolean socialFree() {
        return !absent && cueKind == 0 && reactKind == 0 && visPet == 0 && mode != VISIT
                && socKind == 0 && order == 0 && !ownerSleeping && !ownerFast
                && !isTravel(mode) && partner == null && sleepT < 0.3f && !perch && !returning;
    }

    /** Join a social contact at (px, pz); ticks clamp to [10, 600]. */
    public boolean social(int kind, double px, double pz, int ticks) {
        if (kind < SOC_SNIFF || kind > SOC_GRAZE || !socialFree()) return false;
        sitT = 0; sleepT = 0; land = false; perch = false;
        socKind = kind; socT = Math.max(10, Math.min(600, ticks)); socPhase = 0; socStep = 0;
        socPetT = 0; socX = px; socZ = pz; socHx = 0; socHz = 0; socArrived = false;
        action = 0; actionTicks = 0; mode = SOCIAL;
        return true;
    }

    public void socialAt(double px, double pz, double hx, double hz) {
        socX = px; socZ = pz; socHx = hx; socHz = hz;
    }

    /** A pet stroke during a settled petted contact; true when it starts. */
    public boolean socialPet() {
        if (socKind != SOC_PETTED || socPhase != 1 || socPetT != 0) return false;
        socPetT = 46; sitT = 0; request(12, 40); happyTicks = Math.max(happyTicks, 46);
        return true;
    }

    public int socialKind() { return socKind; }

    public void socialEnd() { endSocial(); }

    /**
     * Does nothing without a contact. Posture is cleared and the mode left only when the pet was
     * actually in SOCIAL.
     */
    private void endSocial() {
        if (socKind == 0) return;
        socKind = 0; socArrived = false; socPetT = 0;
        if (mode == SOCIAL) { sitT = 0; sleepT = 0; leaveLayer(); }
    }

    /** The owner breaks the contact by travelling fast, ordering, sleeping or moving away. */
    private boolean socialAbort(double dO) {
        return ownerFast || order != 0 || ownerSleeping
                || dO > rin * 0.85
                || (ownerMoving && moveTicks > 60 && dO > ringMax + 2.0 + wr);
    }

    /**
     * u is the unit vector from the meeting point toward the pet, so approach targets lie on the
     * pet's own side of the point. fv is the partner's speed, and s counts ticks since the current
     * phase began.
     */
    private void tickSocial() {
        resp = 0.22 / Math.sqrt(bulk);
        boolean ground = kind != 2 && kind != 3;
        double dx = x - socX, dz = z - socZ, d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / d, uz = dz / d;
        double fv = Math.sqrt(socHx * socHx + socHz * socHz);
        int s = socStep++;
        if (kind == 2 && socKind != SOC_SHY) ty = Math.max(groundY + 0.5, groundY + 1.1 - wh * 0.2);
        if (kind == 3) ty = 0;
        switch (socKind) {
            case SOC_SNIFF:
                look = 2; lookX = socX; lookY = groundY + 0.5; lookZ = socZ;
                if (socPhase == 0) {
                    double r = wr + 0.65;
                    // The approach ends on arrival, after 120 steps or after more than 30 stuck
                    // ticks; until then, break continues the approach next tick.
                    if (!arrive(socX + ux * r, socZ + uz * r, trotSpd) && s <= 120 && stuck <= 30) break;
                    socPhase = 1; socStep = 0; socArrived = true; request(3, 34);
                } else if (fv > 0.02) {   // partner moving: trail behind it
                    double back = wr + 1.0;
                    steer(socX - socHx / fv * back, socZ - socHz / fv * back, Math.min(runSpd, fv * 1.3 + 0.04));
                    happyTicks = Math.max(happyTicks, 4);
                    if (action == 0 && (t + seed) % 45 == 0) request(3, 20);
                } else {
                    holdHere(); faceYaw = (float) yawTo(socX, socZ);
                    happyTicks = Math.max(happyTicks, 4);
                    if (action == 0 && (t + seed) % 60 == 0) request(6, 24);
                }
                break;
            case SOC_PETTED: {
                look = 2; lookX = socX; lookY = groundY + 1.0; lookZ = socZ;
                boolean tall = wh > 1.5;
                if (socPhase == 0) {
                    // Tall pets stand turned 90 degrees to the partner, side chosen by seed
                    // parity. k counts 0..45 through a stroke, with a light sleep blend from 8 to
                    // 35 and a closing action when it ends.
                    double r = tall ? wr * 0.6 + 0.7 : wr * 0.8 + 0.6;
                    if (!arrive(socX + ux * r, socZ + uz * r, trotSpd * 0.9) && s <= 120 && stuck <= 30) break;
                    socPhase = 1; socStep = 0; socArrived = true;
                } else {
                    holdHere();
                    faceYaw = (float) (yawTo(socX, socZ)
                            + (tall ? ((seed & 1) == 0 ? 90 : -90) : 0));
                    happyTicks = Math.max(happyTicks, 6);
                    if (socPetT > 0) {
                        int k = 46 - socPetT--;
                        if (!(rich && ground)) { if (ground) sitT = 1f; sleepT = (k >= 8 && k < 36) ? 0.2f : 0; }
                        if (socPetT == 0) { sleepT = 0; request(kind == 2 ? 4 : 6, 24); }
                    } else if (ground && s > 60) sitT = 1f;
                }
                break; }
            // Flees along u, away from the point, with a slow sideways juke. The pet is pulled
            // back toward the owner when more than 0.55 rin away, and runs faster while the chaser
            // is within 2.5 + wr. In the last 20 ticks it stops and faces the point, with one
            // action at socT 20.
            case SOC_FLEE:   // short chase
                happyTicks = Math.max(happyTicks, 6);
                lookX = socX; lookY = groundY + 0.8; lookZ = socZ;
                if (socT > 20) {
                    double zig = Math.sin(s * 0.22 + ph2) * 0.6;   // slow sinusoid side-juke
                    double ax = ux - uz * zig, az = uz + ux * zig;
                    double hx = ox - x, hz = oz - z, hd = Math.sqrt(hx * hx + hz * hz);
                    if (hd > rin * 0.55) { ax += hx / hd * 0.8; az += hz / hd * 0.8; }   // stay near the owner
                    double al = Math.max(0.001, Math.sqrt(ax * ax + az * az));
                    aim(ax / al, az / al, 3.0, d < 2.5 + wr ? runSpd * 0.85 : trotSpd);
                    look = s / 15 % 3 == 1 ? 2 : 3;
                } else {
                    holdHere(); faceYaw = (float) yawTo(socX, socZ); look = 2;
                    if (socT == 20) request(ground ? 10 : 4, 16);
                }
                break;
            // Backs away along u for 26 ticks, with flyers climbing, then holds still and faces
            // the other pet.
            case SOC_SHY:
                look = 2; lookX = socX; lookY = groundY + 1.2; lookZ = socZ;
                if (s < 26) { aim(ux, uz, 3.0, kind == 2 ? flySpd : kind == 1 ? 0.3 : trotSpd);
                    if (kind == 2) ty = Math.max(ty, groundY + 1.4 + wh * 0.4); }
                else { holdHere(); faceYaw = (float) yawTo(socX, socZ); }
                break;
            // Ends the approach after up to 160 steps, then stands side-on and starts an action
            // whenever s % 70 is 4, looking at the partner between actions.
            case SOC_GRAZE:
                if (socPhase == 0) {
                    look = 3;
                    double r = wr * 0.6 + 0.7;
                    if (!arrive(socX + ux * r, socZ + uz * r, roamSpd * 1.4) && s <= 160 && stuck <= 30) break;
                    socPhase = 1; socStep = 0; socArrived = true;
                } else {
                    holdHere(); faceYaw = (float) (yawTo(socX, socZ) + ((seed & 1) == 0 ? 90 : -90));
                    if (s % 70 == 4) request(13, 44);
                    if (action == 0) { look = 2; lookX = socX; lookY = groundY + 1.4; lookZ = socZ; }
                }
                break;
            default:
                socT = 0;
        }
    }

    /** Move toward a spot with the steering suited to the pet's kind. */
    private boolean arrive(double tx, double tz, double spd) {
        return kind == 2 ? steerD(tx, tz, flySpd * 0.8) < 0.5 + wr * 0.3
                : kind == 3 ? steerD(tx, tz, 0.12) < 0.6 + wr * 0.3
                : goTo(tx, tz, spd);
    }

    /**
     * Set true at the start of each tick and false while a hop pause runs down, so the caller can
     * hold off hopping.
     */
    public boolean hopOk = true;

    /** The pet hopped: group hops into bursts with pauses between them. */
    public void onHop() {
        if (mode != ROAM && mode != SETTLE && mode != REST && mode != ATTENTION && mode != SLEEP) return;
        if (++hopCount >= hopBurst) {
            hopCount = 0; hopBurst = 3 + rnd.nextInt(4);
            hopPause = 10 + rnd.nextInt(25);
        }
    }

    // ----- teleports, travel, burst, returns -----
    /** The pet was teleported: drop interactions and regroup. */
    public void onTeleport() {
        visPet = 0; socKind = 0; socArrived = false;
        endPartner();
        sitT = 0; sleepT = 0; land = false; perch = false;
        if (ownerMoving) mode = FOLLOW; else startStill();
    }

    /**
     * A happy burst of 50 + 8 × slot ticks when the owner starts moving after more than 220 still
     * ticks. A sitting, sleeping, landed or perched pet gets a wake delay, e.g. slot 4: 4 % 3 × 6
     * + 4 + [0, 10) = 10..19 ticks. Sleep, land and perch become a PAUSE lasting 2 ticks longer
     * than the delay.
     */
    private void startMoving() {
        if (ownerStill > 220) happyTicks = 50 + slot * 8;   // "yay you're moving!"
        if (sleepT > 0.05f || perch || land || (sitT > 0.05f && mode != REST)) {
            wakeDelay = slot % 3 * 6 + 4 + rnd.nextInt(10);
            sleepT = 0;
            if (mode == SLEEP || mode == LAND || mode == PERCH) { mode = PAUSE; modeT = wakeDelay + 2; phase = 0; }
        }
        // The next travel burst comes in 80..239 ticks, and the slot angle is taken up again.
        burstIn = 80 + rnd.nextInt(160);
        baseAng = slotBase();
    }

    /**
     * Flyers re-enter orbit and floaters drift. Ground pets aim ahead of the owner and out to the
     * side they are already on. Example: owner speed 0.2 with rin 16 gives ahead = min(5, 4.8) =
     * 4.8; with personal 1.25 the side is 2.25 + 16 × (0.15..0.35), i.e. 4.65..7.85.
     */
    private void enterReturn(double os) {
        endPartner();
        sitT = 0; sleepT = 0; land = false; perch = false;
        if (kind == 2) { enterOrbit(); return; }
        if (kind == 3) { backToDrift(); return; }
        double rx = x - ox, rz = z - oz, lc = rx * lx + rz * lz;
        // Keeps its side when more than 0.5 off the owner's line; nearer the line the side is
        // random.
        double sd = Math.abs(lc) > 0.5 ? Math.signum(lc) : (rnd.nextBoolean() ? 1 : -1);
        double ahead = Math.min(os * 25, rin * 0.3);
        double side = Math.min(rin * 0.6, personal + 1.0 + rin * (0.15 + rnd.nextDouble() * 0.2));
        tgtX = ox + fx * ahead + lx * sd * side; tgtZ = oz + fz * ahead + lz * sd * side;
        // The return runs as a ROAM with a 200-tick budget at up to 1.4 trot. returning keeps tick
        // from issuing another return while it runs.
        mode = ROAM; returning = true; curSpd = Math.min(runSpd, trotSpd * 1.4); modeT = 200;
    }

    /**
     * Settles on the same bearing from the owner at a radius clamped to ringMin..ringMin + 1.5 +
     * wr. Example: 10 blocks out with ringMin 1.75 and wr 0.5 becomes 3.75 blocks on the same
     * bearing.
     */
    private void startStill() {
        endPartner(); returning = false;
        if (kind == 2) { enterOrbit(); return; }
        if (kind == 3) { backToDrift(); return; }
        mode = SETTLE; modeT = 120;
        double a = Math.atan2(z - oz, x - ox), d = Math.hypot(x - ox, z - oz);
        double r = clamp(d, ringMin, ringMin + 1.5 + wr);
        tgtX = ox + Math.cos(a) * r; tgtZ = oz + Math.sin(a) * r;
    }

    private boolean returning;

    /**
     * Travel is skipped during a wake delay, so the pet waits before falling in.
     */
    private void tickTravel(double os) {
        perch = false;
        if (wakeDelay > 0) { wakeDelay--; return; }
        sitT = 0; sleepT = 0; land = false;
        boolean fast = ownerFast || os > 0.3;
        // Slow noise: n1 swings the angle around the slot, n2 the radius.
        double n1 = noise(t * 0.0055, ph1), n2 = noise(t * 0.008, ph2);
        // The angle moves 0.8 degrees per tick toward the slot base, so a swap of sides sweeps
        // around the owner rather than jumping.
        baseAng = approach(baseAng, slotBase(), 0.8);
        // The wobble amplitude shrinks from 65 to 35 to 14 degrees as siblings are added, so
        // crowded packs keep their slots. The final angle is clamped to ±95 degrees from straight
        // behind.
        double amp = nSibs <= 1 ? 65 : nSibs <= 3 ? 35 : 14;
        double th = clamp(baseAng + n1 * amp, -95, 95) * 0.017453292519943295;
        // Example: ringMin 1.75, wr 0.5, n2 = 0 and owner speed 0.2 give 1.75 + 1.0 + 0.6 = 3.35,
        // plus a layer offset for packs over three. The result is capped at 0.75 rin and cut by
        // 10% for floaters.
        double r = ringMin + (0.5 + 0.5 * n2) * (1.5 + wr) + Math.min(3.0, os * 3) + layer();
        r = Math.min(r, rin * 0.75);
        if (kind == 3) r *= 0.9;
        // At normal speed the target is led by two ticks of owner velocity; when the owner is fast
        // there is no lead.
        double lead = fast ? 0 : 2;
        double bx = -fx * Math.cos(th) + lx * Math.sin(th), bz = -fz * Math.cos(th) + lz * Math.sin(th);
        double tx = ox + bx * r + ovx * lead, tz = oz + bz * r + ovz * lead;

        // targets + spring per mode (default FOLLOW)
        double kp = kind == 3 ? 0.05 : kind == 2 ? 0.08 : 0.09;
        // The spring kp and blend rate differ by kind. Floaters use a flat rate; the others are
        // divided by sqrt(bulk). Flyers target flyBase above the owner with noise, floaters a
        // small noise offset.
        resp = kind == 3 ? 0.08 : (kind == 2 ? 0.15 : 0.22) / Math.sqrt(bulk);
        boolean avoidFront = true;
        if (kind == 2) ty = oy + flyBase + noise(t * 0.012, ph3) * (0.5 + wh * 0.2);
        if (kind == 3) ty = noise(t * 0.02, ph3) * 0.2 * (1 + wh * 0.2);
        switch (mode) {
            // Runs to a spot ahead and to one side without front avoidance. It ends on the timer
            // or within 0.8 + wr/2 of the spot, with a one-in-three chance of an action with a
            // jump.
            case RUN_AHEAD:
                tx = ox + fx * aheadD + lx * aheadSide + ovx * lead;
                tz = oz + fz * aheadD + lz * aheadSide + ovz * lead;
                kp = 0.14; avoidFront = false; look = 3;
                if (--modeT <= 0 || Math.hypot(tx - x, tz - z) < 0.8 + wr * 0.5) {
                    mode = FOLLOW;
                    if (rnd.nextInt(3) == 0) { request(9, 16); jumpReq = true; }
                }
                break;
            // Adds a lateral sine of amplitude 1 + wr to the follow target and keeps an action
            // going.
            case ZIGZAG: {
                double zz = Math.sin(t * 0.2 + ph3) * (1 + wr);
                tx += lx * zz; tz += lz * zz; look = 3;
                if (action == 0) request(3, 30 + rnd.nextInt(20));
                if (--modeT <= 0) mode = FOLLOW;
                break; }
            // Springs to the held spot at 0.2 and returns early, skipping the sibling,
            // pass-through and front checks.
            case STOP_SNIFF:
                dvx = (holdX - x) * 0.2; dvz = (holdZ - z) * 0.2;
                if (--modeT <= 0) mode = FOLLOW;
                return;
            // Aims three ticks ahead of the travelling partner. On contact the partner dodges for
            // 30 ticks to the side it is already on, and both return to FOLLOW. A partner that
            // stopped travelling ends the chase.
            case CHASE_MOVE: {
                CompanionBehavior p = partner;
                if (p != null && isTravel(p.mode)) {
                    tx = p.x + p.vx * 3; tz = p.z + p.vz * 3; kp = 0.16; avoidFront = false;
                    look = 2; lookX = p.x; lookY = p.y + p.wh * 0.6; lookZ = p.z;
                    if (Math.hypot(p.x - x, p.z - z) < wr + p.wr + 0.4) {
                        request(9, 16); jumpReq = true;
                        p.dodge = 30; p.dodgeSign = ((p.x - x) * lx + (p.z - z) * lz) >= 0 ? 1 : -1;
                        endPartner(); mode = FOLLOW;
                        break;
                    }
                    if (--modeT <= 0) { endPartner(); mode = FOLLOW; }
                } else { endPartner(); mode = FOLLOW; }
                break; }
            // u runs from 0 to 1 over the 50 ticks, and sin(πu) pulls the height fully down to
            // just above the ground at the midpoint (modeT 25), then back up.
            case SWOOP_MOVE: {
                double u = 1 - modeT / 50.0, low = groundY + 0.35 + wh * 0.3;
                ty += (low - ty) * Math.sin(Math.PI * u);
                tx += lx * aheadSide * 0.5; tz += lz * aheadSide * 0.5;
                if (--modeT <= 0) mode = FOLLOW;
                break; }
            default: break;
        }
        // keep the target off siblings by pushing it out along the direction from each
        if (mode != CHASE_MOVE && sibs != null) {
            // A target that lands within wr + o.wr + 0.4 of a sibling at the same height is pushed
            // out to that circle along the line from the sibling. If the target sits on the
            // sibling's centre, the pet's own offset is used instead.
            for (int i = 0; i < nSibs; i++) {
                CompanionBehavior o = sibs[i];
                if (o == null || o == this || o.perch || !sameLayer(o)) continue;
                double ex = tx - o.x, ez = tz - o.z, m = wr + o.wr + 0.4;
                if (ex * ex + ez * ez >= m * m) continue;
                double e = Math.sqrt(ex * ex + ez * ez);
                if (e < 1e-3) { ex = x - o.x; ez = z - o.z; e = Math.max(0.001, Math.hypot(ex, ez)); }
                tx = o.x + ex / e * m; tz = o.z + ez / e * m;
            }
        }
        // owner walking toward the pet: hold still and let them pass instead of running into them
        if (mode == FOLLOW && !fast) {
            // closing is the owner's velocity component toward the pet. If it exceeds 55% of their
            // speed while the pet is between personal and r + 3 + wr, the pet holds still and lets
            // them pass.
            double rx = x - ox, rz = z - oz, rd = Math.sqrt(rx * rx + rz * rz);
            double closing = rd > 1e-3 ? (ovx * rx + ovz * rz) / rd : 0;
            if (closing > os * 0.55 && rd > personal && rd < r + 3 + wr) {
                holdHere(); look = 1;
                frontAvoid(os); return;
            }
        }
        // Owner velocity plus kp times the error. With kp 0.09 and a target 2 blocks off, that
        // adds 0.18 on top of the owner's velocity.
        dvx = ovx + (tx - x) * kp; dvz = ovz + (tz - z) * kp;
        // The dodge adds a lateral sine bump over 30 ticks, peaking at 0.12 when 15 ticks remain.
        if (dodge > 0) { dodge--; double s = 0.12 * Math.sin(Math.PI * dodge / 30); dvx += lx * dodgeSign * s; dvz += lz * dodgeSign * s; }
        if (avoidFront) frontAvoid(os);
        // Bursts are only rolled from plain FOLLOW, when the timer runs out.
        if (mode == FOLLOW && --burstIn <= 0) pickBurst(os, Math.hypot(tx - x, tz - z));
    }

    /** Push pets in front of the owner out sideways, and drain forward speed above the
     *  owner's there. */
    private void frontAvoid(double os) {
        double rx = x - ox, rz = z - oz;
        double fc = rx * fx + rz * fz, lc = rx * lx + rz * lz;
        double clear = personal + 0.6 + wr * 0.5;
        if (fc > -0.3 - wr * 0.5 && Math.abs(lc) < clear) {
            double s = Math.abs(lc) > 0.05 ? Math.signum(lc) : (slotBase() >= 0 ? 1 : -1);
            double push = (clear - Math.abs(lc)) * 0.18;
            dvx += lx * s * push; dvz += lz * s * push;
        }
        // Ahead of the owner, forward speed is capped at 0.7 of the owner's, so the pet drifts
        // back out of the path.
        if (fc > 0 && Math.abs(lc) < clear) {
            double df = dvx * fx + dvz * fz, lim = os * 0.7;
            if (df > lim) { dvx -= fx * (df - lim); dvz -= fz * (df - lim); }
        }
    }

    /**
     * The next burst is due in (140..399) / energyK ticks. Nothing starts when the owner is fast
     * or the pet is more than 3 + wr from its slot target. Floaters only swap sides, and flyers
     * swoop 55% of the time.
     */
    private void pickBurst(double os, double err) {
        burstIn = (int) ((140 + rnd.nextInt(260)) / energyK);
        if (os > 0.3 || ownerFast || err > 3 + wr) return;
        double r = rnd.nextDouble();
        double rx = x - ox, rz = z - oz, lc = rx * lx + rz * lz, fc = rx * fx + rz * fz;
        if (kind == 3) { swapSides(); return; }
        if (kind == 2) {
            if (r < 0.55) { mode = SWOOP_MOVE; modeT = 50; aheadSide = (lc >= 0 ? 1 : -1) * (personal + 0.5); }
            else swapSides();
            return;
        }
        // Ground odds: below 0.45 run ahead, then 0.62 zigzag, then 0.76 stop and sniff (only when
        // behind the owner, fc < 0). Otherwise, below 0.85 a chase with a free travelling sibling,
        // and anything else swaps sides. A pet ahead of the owner falls through to the chase check
        // from 0.62.
        if (r < 0.45) {
            mode = RUN_AHEAD; modeT = 50 + rnd.nextInt(40);
            aheadD = ringMin + 2.0 + rnd.nextDouble() * 2.5 + wr;
            aheadSide = (lc >= 0 ? 1 : -1) * (personal + 0.8 + rnd.nextDouble() * 1.2);
        } else if (r < 0.62) { mode = ZIGZAG; modeT = 60 + rnd.nextInt(50); }
        else if (r < 0.76 && fc < 0) {
            mode = STOP_SNIFF; modeT = 25 + rnd.nextInt(35); holdX = x; holdZ = z;
            request(3, modeT);
        } else if (r < 0.85) {
            CompanionBehavior p = freePartner(true);
            if (p != null) { mode = CHASE_MOVE; modeT = 70; partner = p; p.partner = this; }
            else swapSides();
        } else swapSides();
    }

    /**
     * Flips the slot angle to the other side of the owner. swapOff is used only for a slot whose
     * base is 0, so a centred pet also moves off centre.
     */
    private void swapSides() {
        baseSign = -baseSign;
        swapOff = (rnd.nextBoolean() ? 1 : -1) * (35 + rnd.nextDouble() * 30);
    }

    /**
     * The position of this pet in sibs, or 0 when absent or with no array.
     */
    private int index() {
        if (sibs != null) for (int i = 0; i < nSibs; i++) if (sibs[i] == this) return i;
        return 0;
    }

    /**
     * Slot angle in degrees from straight behind: one pet 0, two ±75, three ±105 and 0. Four or
     * more spread from -150 to 150 alternating ends. Example n = 4: index 0 at -150, 1 at 150, 2
     * at -50, 3 at 50. The result is multiplied by baseSign.
     */
    private double slotBase() {
        int n = Math.max(1, nSibs), idx = index();
        double b;
        if (n == 1) b = 0;
        else if (n == 2) b = idx == 0 ? 75 : -75;
        else if (n == 3) b = idx == 0 ? 105 : idx == 1 ? -105 : 0;
        else { int pos = idx % 2 == 0 ? idx / 2 : n - 1 - idx / 2; b = -150 + 300.0 * pos / (n - 1); }
        return b == 0 ? (baseSign < 0 ? swapOff : 0) : b * baseSign;
    }

    /**
     * In packs of more than three, every third pet orbits 0.8 + wr or twice that farther out, so
     * the pack spreads in depth.
     */
    private double layer() { return nSibs <= 3 ? 0 : (index() % 3) * (0.8 + wr); }

    /**
     * Consecutive still ticks of the owner. It drives energy, rest, sleep and the happy burst on
     * starting to move.
     */
    public int ownerStill;

    /**
     * Full energy for the first 600 still ticks, then falling linearly to 0.25. Example: 1800
     * ticks gives s = 90 and 1 - 60/120 = 0.5; the floor is reached at 2400 ticks.
     */
    private double energy() {
        double s = ownerStill / 20.0;
        return s < 30 ? 1 : Math.max(0.25, 1 - (s - 30) / 120.0);
    }

    // ===== ground activities: state machine =====
    private void groundPlay() {
        // Once the owner has been still past sleepAt, the pet goes to sleep from any mode except
        // the three pair-play modes.
        resp = 0.22 / Math.sqrt(bulk);
        if (ownerStill > sleepAt && mode != SLEEP && mode != CHASE && mode != FLEE && mode != TUSSLE) { enterSleep(); }
        switch (mode) {
            // Settle walks to its spot and then pauses facing the owner; a timeout or being stuck
            // picks a new idle.
            case SETTLE:
                look = 1;
                if (goTo(tgtX, tgtZ, trotSpd)) pause(10 + rnd.nextInt(30), true);
                else if (--modeT <= 0 || stuck > 20) pickIdle();
                break;
            // Roam pauses without facing the owner on arrival, or for 20 ticks on timeout or
            // stuck, ending any return.
            case ROAM:
                look = 3;
                if (goTo(tgtX, tgtZ, curSpd)) { returning = false; pause(30 + rnd.nextInt(50), false); }
                else if (--modeT <= 0 || stuck > 20) { returning = false; pause(20, false); }
                break;
            case PAUSE:
                if (phase == 1) { look = 1; faceYaw = (float) yawTo(ox, oz); }
                if (--modeT <= 0) pickIdle();
                break;
            // Runs around the owner at radius zR with a small wobble, aiming 0.55 rad ahead on the
            // circle in direction zDir. It ends with a pause and an action on timeout or after
            // more than 15 stuck ticks.
            case ZOOMIES: {
                double a = Math.atan2(z - oz, x - ox), rr = zR + Math.sin(t * 0.15) * 0.6 * (1 + wr * 0.3);
                steer(ox + Math.cos(a + 0.55 * zDir) * rr, oz + Math.sin(a + 0.55 * zDir) * rr, runSpd);
                happyTicks = Math.max(happyTicks, 5); look = 3;
                if (--modeT <= 0 || stuck > 15) { pause(25 + rnd.nextInt(30), true); request(rnd.nextBoolean() ? 4 : 6, 30); }
                break; }
            case CHASE: tickChase(); break;
            case FLEE:  tickFlee();  break;
            case TUSSLE: tickTussle(); break;
            case ATTENTION: {   // walk up to the owner, then sit and watch them
                look = 1;
                // Phase 0 walks to the attention spot. Phase 1 sits facing the owner for 70..139
                // ticks, with a happy window as long.
                if (phase == 0) {
                    if (goTo(tgtX, tgtZ, trotSpd)) { phase = 1; modeT = 70 + rnd.nextInt(70); happyTicks = modeT; request(6, 30); }
                    else if (--modeT <= 0 || stuck > 20) pickIdle();
                } else { faceYaw = (float) yawTo(ox, oz); sitT = 1f; happyTicks = Math.max(happyTicks, 2);
                    if (--modeT <= 0) { sitT = 0; pickIdle(); } }
                break; }
            case REST:
                // Rest walks slowly to its spot, then sits for 200..499 ticks, dozing once the
                // owner has been still for more than 1300.
                if (phase == 0) {
                    look = 3;
                    if (goTo(tgtX, tgtZ, roamSpd)) { phase = 1; modeT = 200 + rnd.nextInt(300); }
                    else if (--modeT <= 0 || stuck > 20) { phase = 1; modeT = 200; }
                } else {
                    sitT = 1f;
                    // doze off once the owner has been still a long time
                    if (ownerStill > 1300) sleepT = 0.45f;
                    if (--modeT <= 0) { sitT = 0; sleepT = 0; pickIdle(); }
                }
                break;
            case SLEEP:
                // Sleep gives the walk up to 300 ticks, then sits, and after 40 more ticks sleeps
                // fully.
                if (phase == 0) {   // short walk to the resting spot, then lie down
                    if (goTo(tgtX, tgtZ, roamSpd) || --modeT <= 0 || stuck > 20) { phase = 1; modeT = 0; }
                } else { sitT = 1f; if (++modeT > 40) sleepT = 1f; }
                break;
            default: pickIdle(); break;
        }
    }

    /**
     * Weighted random choice of the next idle activity. Example with full energy, energyK 1, a
     * free partner, a still owner, three siblings and ownerStill ≤ 500: roam 32, zoomies 6, chase
     * 16, attention 8, rest 0, look 9, so roam wins 32 of 71. Zoomies never repeat directly or
     * happen while the owner sneaks.
     */
    private void pickIdle() {
        sitT = 0; sleepT = 0; returning = false; endPartner(); phase = 0;
        double e = energy();
        CompanionBehavior p = chaseCooldown == 0 ? freePartner(false) : null;
        double wRoam = 32, wZoom = (mode == ZOOMIES || ownerSneak) ? 0 : 6 * e * energyK,
               wChase = p != null ? 16 * e * energyK : 0,
               wAtt = mode != ATTENTION && !ownerMoving ? 8 / Math.max(1, nSibs / 3.0) : 0,
               wRest = ownerStill > 500 ? 10 * (1.4 - e) : 0, wLook = 9;
        double r = rnd.nextDouble() * (wRoam + wZoom + wChase + wAtt + wRest + wLook);
        // Subtracting each weight from the draw in turn picks the first bucket the draw falls
        // into.
        if ((r -= wRoam) < 0) enterRoam(e);
        else if ((r -= wZoom) < 0) {
            mode = ZOOMIES; modeT = 70 + rnd.nextInt(60);
            zDir = rnd.nextBoolean() ? 1 : -1; zR = ringMin + 0.6 + rnd.nextDouble() * 1.4 + wr * 0.5;
            request(10, 14);
        } else if ((r -= wChase) < 0) startChase(p);
        else if ((r -= wAtt) < 0) enterAttention();
        else if ((r -= wRest) < 0) { mode = REST; modeT = 300; pickSpot(ringMin, Math.min(rin * 0.5, ringMin + 2 + wr)); }
        else { pause(40 + rnd.nextInt(50), rnd.nextInt(3) == 0);
               request(rnd.nextBoolean() ? 2 : 7, 40 + rnd.nextInt(20)); }
    }

    /** ATTENTION spot: just outside personal space, off to one side of the owner's look. */
    private void enterAttention() {
        mode = ATTENTION; phase = 0; modeT = 240;
        double off = (rnd.nextBoolean() ? 1 : -1) * (10 + Math.min(60, wh * 9) + rnd.nextDouble() * 20);
        double a = (ownerLookYaw + off) * 0.017453292519943295, r = personal + 0.45 + wr * 0.3;
        tgtX = ox - Math.sin(a) * r; tgtZ = oz + Math.cos(a) * r;
    }

    /**
     * Tries up to six targets 0.87..2.44 rad around from the pet's current bearing, keeping the
     * first that isn't crowded; after six crowded tries the last one is used anyway. Lower energy
     * favours the inner ring. The budget allows 1.5 times the travel time: a 10-block trip at trot
     * 0.18 gets 60 + 83 = 143 ticks.
     */
    private void enterRoam(double e) {
        mode = ROAM; returning = false; double cur = Math.atan2(z - oz, x - ox);
        double outer = Math.max(ringMin + 0.5, rin - wr - 0.5);
        for (int i = 0; i < 6; i++) {
            double a = cur + (rnd.nextBoolean() ? 1 : -1) * (0.87 + rnd.nextDouble() * 1.57);
            double u = rnd.nextDouble(), r;
            if (u < 0.25 + 0.45 * (1 - e)) r = ringMin + rnd.nextDouble() * (Math.min(ringMax, outer) - ringMin);
            else if (u < 0.92) r = rin * (0.3 + 0.4 * rnd.nextDouble());
            else r = rin * (0.7 + 0.25 * rnd.nextDouble());
            r = clamp(r, ringMin, outer);
            tgtX = ox + Math.cos(a) * r; tgtZ = oz + Math.sin(a) * r;
            if (!crowded(tgtX, tgtZ)) break;
        }
        double d = Math.hypot(tgtX - x, tgtZ - z);
        curSpd = d > 7 ? trotSpd : roamSpd; modeT = (int) (60 + d / curSpd * 1.5);
    }

    /**
     * The pet keeps its current spot if it is already in the resting band; otherwise it picks an
     * uncrowded one, farther out in big packs.
     */
    private void enterSleep() {
        endPartner(); mode = SLEEP; phase = 0; modeT = 300;
        double d = Math.hypot(x - ox, z - oz);
        if (d > personal + 0.3 && d < ringMin + 2.0 + wr) { tgtX = x; tgtZ = z; }
        else pickSpot(ringMin, ringMin + 1.5 + wr * 0.5 + (nSibs > 3 ? 2 : 0));
    }

    /**
     * Up to eight random points in the annulus. Each crowded try widens the outer radius by 0.4,
     * and the last point stays even if crowded.
     */
    private void pickSpot(double r0, double r1) {
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2, r = r0 + rnd.nextDouble() * Math.max(0, r1 - r0);
            tgtX = ox + Math.cos(a) * r; tgtZ = oz + Math.sin(a) * r;
            if (!crowded(tgtX, tgtZ)) break;
            r1 += 0.4;
        }
    }

    /**
     * phase 1 makes PAUSE face the owner. When not facing the owner and idle, the pet also starts
     * a random fidget: 45% one kind, then smaller shares for five others, lasting no longer than
     * the pause.
     */
    private void pause(int ticks, boolean faceOwner) {
        mode = PAUSE; modeT = ticks; phase = faceOwner ? 1 : 0;
        if (action == 0 && !faceOwner) {
            double r = rnd.nextDouble();
            int a = r < 0.45 ? 3 : r < 0.67 ? 2 : r < 0.77 ? 1 : r < 0.87 ? 8 : r < 0.95 ? 7 : 11;
            request(a, Math.min(ticks, 30 + rnd.nextInt(30)));
        }
    }

    /**
     * Both pets get the same 200..319-tick length. The partner is forced into FLEE with a random
     * direction.
     */
    private void startChase(CompanionBehavior p) {
        int len = 200 + rnd.nextInt(120);
        p.endPartner();
        mode = CHASE; partner = p; modeT = len; rounds = 0;
        p.mode = FLEE; p.partner = this; p.modeT = len; p.phase = 0; p.sitT = 0; p.returning = false;
        p.fleeDir = p.rnd.nextBoolean() ? 1 : -1;
        request(10, 14);
    }

    /**
     * The pair is valid only while both link to each other and the partner is in the expected
     * role.
     */
    private boolean partnerOk(int expect) { return partner != null && partner.partner == this && partner.mode == expect; }

    /**
     * Aims four ticks ahead of the fleeing partner. On contact while idle, roles swap with 50%
     * odds for up to 3 rounds (the new flee lasting at least 60 ticks); otherwise both tussle for
     * 40..79 ticks.
     */
    private void tickChase() {
        if (!partnerOk(FLEE)) { endPlay(); return; }
        CompanionBehavior p = partner;
        steer(p.x + p.vx * 4, p.z + p.vz * 4, runSpd);
        look = 2; lookX = p.x; lookY = p.y + p.wh * 0.6; lookZ = p.z;
        happyTicks = Math.max(happyTicks, 5);
        double d = Math.hypot(p.x - x, p.z - z);
        if (d < wr + p.wr + 0.4 && action == 0) {
            request(9, 16); jumpReq = true;
            if (rounds < 3 && rnd.nextDouble() < 0.5) {
                rounds++; mode = FLEE; modeT = Math.max(modeT, 60); fleeDir = rnd.nextBoolean() ? 1 : -1;
                p.mode = CHASE; p.modeT = modeT; p.rounds = rounds; p.request(4, 18);
            } else {
                int len = 40 + rnd.nextInt(40);
                mode = TUSSLE; modeT = len; p.mode = TUSSLE; p.modeT = len;
            }
            return;
        }
        if (--modeT <= 0 || stuck > 25) endPlay();
    }

    /**
     * Runs tangentially around the owner and reverses when the tangent points toward the chaser
     * (dot below -0.5). A radial term of half the error pulls it into ringMin + 0.5..min(ringMax,
     * 0.6 rin). It runs at 0.9 runSpd while the chaser is within 2.5 + wr, otherwise 0.7.
     */
    private void tickFlee() {
        if (!partnerOk(CHASE)) { endPlay(); return; }
        CompanionBehavior c = partner;
        double a = Math.atan2(z - oz, x - ox), dO = Math.hypot(x - ox, z - oz);
        double ax = x - c.x, az = z - c.z, ad = Math.max(0.001, Math.hypot(ax, az));
        ax /= ad; az /= ad;
        double tnx = -Math.sin(a) * fleeDir, tnz = Math.cos(a) * fleeDir;
        if (tnx * ax + tnz * az < -0.5) { fleeDir = -fleeDir; tnx = -tnx; tnz = -tnz; }
        double rr = clamp(dO, ringMin + 0.5, Math.min(ringMax, rin * 0.6));
        double rad = (rr - dO) * 0.5;
        double dx = ax * 0.6 + tnx * 0.8 + Math.cos(a) * rad, dz = az * 0.6 + tnz * 0.8 + Math.sin(a) * rad;
        double dd = Math.max(0.001, Math.hypot(dx, dz)), s = runSpd * (ad < 2.5 + wr ? 0.9 : 0.7);
        dvx = dx / dd * s; dvz = dz / dd * s;
        happyTicks = Math.max(happyTicks, 5);
        look = (t / 20) % 4 == 0 ? 2 : 3; lookX = c.x; lookY = c.y + c.wh * 0.6; lookZ = c.z;
        if (--modeT <= 0 || stuck > 25) endPlay();
    }

    /**
     * Circles the midpoint of the pair at half their combined radius plus 0.3, with a 0.04 rad
     * shift whose sign comes from slot order. About one tick in six starts a scuffle action when
     * idle.
     */
    private void tickTussle() {
        if (!partnerOk(TUSSLE)) { endPlay(); return; }
        CompanionBehavior p = partner;
        double mx = (x + p.x) * 0.5, mz = (z + p.z) * 0.5;
        double a = Math.atan2(z - p.z, x - p.x) + 0.04 * (slot <= p.slot ? 1 : -1);
        double sep = (wr + p.wr) * 0.5 + 0.3;
        steer(mx + Math.cos(a) * sep, mz + Math.sin(a) * sep, trotSpd);
        faceYaw = (float) yawTo(p.x, p.z);
        look = 2; lookX = p.x; lookY = p.y + p.wh * 0.5; lookZ = p.z;
        happyTicks = Math.max(happyTicks, 5);
        if (action == 0 && rnd.nextInt(6) == 0) {
            double r = rnd.nextDouble(); request(r < 0.4 ? 9 : r < 0.7 ? 10 : 4, 14 + rnd.nextInt(8));
            if (r < 0.4) jumpReq = true;
        }
        if (--modeT <= 0) endPlay();
    }

    /**
     * Ends pair play on both sides with a shared cooldown of 300..599 ticks. A partner still in a
     * play mode pauses too.
     */
    private void endPlay() {
        CompanionBehavior p = partner; partner = null; chaseCooldown = 300 + rnd.nextInt(300);
        if (p != null && p.partner == this) {
            p.partner = null; p.chaseCooldown = chaseCooldown;
            if (p.mode == FLEE || p.mode == CHASE || p.mode == TUSSLE) {
                p.pause(30 + p.rnd.nextInt(30), false); p.request(6, 30);
            }
        }
        pause(30 + rnd.nextInt(30), false);
        request(rnd.nextBoolean() ? 10 : 6, 30);
    }

    /**
     * Unlinks both sides. A playing partner pauses 20 ticks, and one in a travel chase returns to
     * FOLLOW.
     */
    private void endPartner() {
        if (partner == null) return;
        CompanionBehavior p = partner; partner = null;
        if (p.partner == this) {
            p.partner = null;
            if (p.mode == TUSSLE || p.mode == FLEE || p.mode == CHASE) p.pause(20, false);
            else if (p.mode == CHASE_MOVE) p.mode = FOLLOW;
        }
    }

    /**
     * Picks the nearest eligible ground sibling: not partnered, on cooldown, returning, sitting or
     * asleep, and in FOLLOW (travel) or roam/pause/settle (play). It must lie within ringMax + 4 +
     * 2wr, 10.7 blocks for ringMax 5.7 and wr 0.5.
     */
    private CompanionBehavior freePartner(boolean travel) {
        if (sibs == null || kind == 3 || kind == 2) return null;
        CompanionBehavior best = null; double bd = 1e9;
        for (int i = 0; i < nSibs; i++) {
            CompanionBehavior s = sibs[i];
            if (s == null || s == this || s.absent || s.partner != null) continue;
            if (s.kind == 2 || s.kind == 3) continue;
            if (travel ? (s.mode != FOLLOW || s.wakeDelay > 0) : (s.mode != ROAM && s.mode != PAUSE && s.mode != SETTLE)) continue;
            if (s.returning || s.chaseCooldown > 0 || s.sitT > 0.5f || s.sleepT > 0.3f) continue;
            double d = (s.x - x) * (s.x - x) + (s.z - z) * (s.z - z);
            if (d < bd) { bd = d; best = s; }
        }
        double lim = ringMax + 4 + wr * 2;
        return bd < lim * lim ? best : null;
    }

    /**
     * A point is crowded when it lies within wr + s.wr + 1.2 (0.8 in packs over four) of a
     * sibling, or of the target of a sibling heading for a resting or roaming spot. Example: two
     * pets of radius 0.5 need 2.2 blocks.
     */
    private boolean crowded(double px, double pz) {
        if (sibs == null) return false;
        for (int i = 0; i < nSibs; i++) {
            CompanionBehavior s = sibs[i];
            if (s == null || s == this || s.absent) continue;
            double m = wr + s.wr + (nSibs > 4 ? 0.8 : 1.2);
            if ((s.x - px) * (s.x - px) + (s.z - pz) * (s.z - pz) < m * m) return true;
            if ((s.mode == ROAM || s.mode == SLEEP || s.mode == REST || s.mode == ATTENTION
                    || s.mode == SETTLE || s.mode == LAND)
                    && (s.tgtX - px) * (s.tgtX - px) + (s.tgtZ - pz) * (s.tgtZ - pz) < m * m) return true;
        }
        return false;
    }

    // ===== flyer =====
    private void enterOrbit() {
        mode = ORBIT; land = false; perch = false; sitT = 0; sleepT = 0;
        modeT = 180 + rnd.nextInt(220); orbPat = rnd.nextInt(3);
        double far = Math.min(ringMax + 2, rin * 0.7);
        orbR = ringMin + rnd.nextDouble() * Math.max(0, far - ringMin);
        orbDir = rnd.nextBoolean() ? 1 : -1;
        orbH = flyBase + rnd.nextDouble() * (0.8 + wh * 0.4);
        orbRot = rnd.nextDouble() * Math.PI * 2;
        orbS = nearestOrbitPhase();   // join the pattern at the point closest to the pet
        phase = 0;
    }

    /**
     * Samples 24 points 15 degrees apart and returns the parameter of the closest.
     */
    private double nearestOrbitPhase() {
        double best = 0, bd = 1e18;
        for (int i = 0; i < 24; i++) {
            double s = i * Math.PI * 2 / 24; orbitPoint(s);
            double d = (pX - x) * (pX - x) + (pZ - z) * (pZ - z);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /**
     * Pattern 1 is a figure eight that rises at its crossing, pattern 2 a three-lobed loop, the
     * default a circle. The point is rotated by orbRot around the owner into pX/pZ, with the
     * height bonus in pH.
     */
    private void orbitPoint(double s) {
        double u, v; pH = 0;
        switch (orbPat) {
            case 1: { // figure eight, rising at the crossing
                u = orbR * 1.25 * Math.sin(s); v = orbR * 0.75 * Math.sin(2 * s);
                double c = 1 - Math.abs(Math.sin(s)); pH = 1.2 * c * c * (1 + wh * 0.3); break; }
            case 2: { // three-lobed loop
                double r = orbR * (0.7 + 0.3 * Math.cos(3 * s));
                u = Math.cos(s) * r; v = Math.sin(s) * r; break; }
            default: u = Math.cos(s) * orbR; v = Math.sin(s) * orbR;
        }
        double c = Math.cos(orbRot), sn = Math.sin(orbRot);
        pX = ox + u * c - v * sn; pZ = oz + u * sn + v * c;
    }

    private void flyPlay() {
        resp = 0.15 / Math.sqrt(bulk);
        boolean sleepy = ownerStill > sleepAt;
        switch (mode) {
            case ORBIT: {
                // The parameter advances flySpd / orbR per tick, slowed for the figure eight.
                // Example: flySpd 0.185 and orbR 4 give 0.046 rad, about 136 ticks per loop. The
                // velocity is the path step plus a 0.08 spring to the new point.
                double ds = orbDir * flySpd / Math.max(1, orbR) * (orbPat == 1 ? 0.8 : 1);
                orbitPoint(orbS); double gx = pX, gz = pZ, gh = pH;
                orbS += ds; orbitPoint(orbS);
                dvx = pX - gx + (pX - x) * 0.08; dvz = pZ - gz + (pZ - z) * 0.08;
                ty = oy + orbH + gh + 0.5 * Math.sin(orbS * 0.9 + ph4) * (1 + wh * 0.25);
                // A 60-tick swoop dips toward the ground with the same sine shape as the travel
                // swoop, every 240..599 ticks.
                if (swoopT > 0) { double u = 1 - swoopT / 60.0, low = groundY + 0.35 + wh * 0.3;
                    ty += (low - ty) * Math.sin(Math.PI * u); swoopT--; }
                else if (--swoopIn <= 0) { swoopIn = 240 + rnd.nextInt(360); swoopT = 60; }
                if (--modeT <= 0) pickFlyIdle(sleepy);
                break; }
            case ATTENTION: {
                look = 1;
                // The hover spot is picked once, within ±30 degrees of the owner's look. The pet
                // returns to idle choice on timeout or when the owner moves.
                if (phase == 0) {
                    double a = (ownerLookYaw + (rnd.nextDouble() - 0.5) * 60) * 0.017453292519943295;
                    double r = personal + 0.6 + wr * 0.5;
                    tgtX = ox - Math.sin(a) * r; tgtZ = oz + Math.cos(a) * r; phase = 1;
                }
                steer(tgtX, tgtZ, flySpd);
                ty = Math.max(oy + 0.4, oy + 1.62 - wh * 0.5);
                faceYaw = (float) yawTo(ox, oz);
                happyTicks = Math.max(happyTicks, 2);
                if (modeT == 50) request(rnd.nextBoolean() ? 4 : 6, 30);
                if (--modeT <= 0 || ownerMoving) pickFlyIdle(sleepy);
                break; }
            case LAND:
                // The flight to the landing spot ends on arrival or timeout. On the ground the pet
                // sits when sleepy, sleeps 40 ticks later, or sits late in a long quiet spell.
                // Without sleepiness it takes off again when modeT runs out.
                if (phase == 0) {
                    double d = steerD(tgtX, tgtZ, flySpd * 0.8);
                    ty = Math.max(groundY + 0.5, oy + flyBase * 0.5);
                    if (d < 0.6 + wr * 0.3) { phase = 1; modeT = 200 + rnd.nextInt(300); }
                    else if (--modeT <= 0) { phase = 1; modeT = 200; }
                } else {
                    land = true; ty = groundY;
                    if (!airborne) {
                        if (sleepy) { sitT = 1f; if (ownerStill > sleepAt + 40) sleepT = 1f; }
                        else if (ownerStill > 900 && modeT < 150) sitT = 1f;
                    }
                    if (!sleepy && --modeT <= 0) { land = false; sitT = 0; enterOrbit(); }
                }
                break;
            case PERCH: {
                double b = ownerYaw * 0.017453292519943295;
                // The shoulder point lies 0.36 to the side of the owner along their yaw. Reaching
                // it within 0.5 horizontally and 0.6 in height sets perch; if modeT falls to -200
                // first, the pet lands nearby instead.
                double sx = ox + Math.cos(b) * 0.36, sz = oz + Math.sin(b) * 0.36;
                if (!perch) {
                    double d = steerD(sx, sz, flySpd);
                    ty = oy + 1.42;
                    if (d < 0.5 && Math.abs(y - ty) < 0.6) { perch = true; }
                    else if (--modeT <= -200) { mode = LAND; phase = 0; modeT = 200; pickSpot(ringMin, ringMin + 1.5); }
                } else {
                    if (sleepy) sleepT = ownerStill > sleepAt + 40 ? 1f : 0;
                    if (!sleepy && --modeT <= 0) { perch = false; enterOrbit(); }
                }
                break; }
            default: enterOrbit();
        }
    }

    /**
     * A sleepy pet, or one whose owner has been still over 500 ticks (with odds growing as energy
     * falls), lands or perches; only the small flyer in slot 0 perches, 60% of the time. Otherwise
     * a still owner gets attention 20% of the time, and anything else re-enters orbit.
     */
    private void pickFlyIdle(boolean sleepy) {
        phase = 0; double e = energy();
        boolean canPerch = smallFlyer && slot == 0;
        if (sleepy || (ownerStill > 500 && rnd.nextDouble() < 0.35 * (1.4 - e))) {
            if (canPerch && rnd.nextDouble() < 0.6) { mode = PERCH; modeT = 300 + rnd.nextInt(400); perch = false; }
            else { mode = LAND; modeT = 200; pickSpot(ringMin, ringMin + 1.5 + wr * 0.5); }
        } else if (!ownerMoving && rnd.nextDouble() < 0.2) {
            mode = ATTENTION; modeT = 80 + rnd.nextInt(40);
        } else enterOrbit();
    }

    // ===== floater =====
    private void floatPlay() {
        // Floaters bob on a sine of about ±0.25 scaled by height, and their pause ends early when
        // sleepy.
        resp = 0.07;
        boolean sleepy = ownerStill > sleepAt;
        ty = Math.sin(t * 0.05 + ph5) * 0.25 * (1 + wh * 0.2);
        switch (mode) {
            case PAUSE:
                if (--modeT <= 0 || sleepy) backToDrift();
                break;
            case ATTENTION: {
                look = 1;
                if (phase == 0) {
                    // The hover spot is picked once, within ±40 degrees of the owner's look. The
                    // pet drifts again on timeout, sleepiness or owner movement.
                    double a = (ownerLookYaw + (rnd.nextDouble() - 0.5) * 80) * 0.017453292519943295;
                    double r = personal + 0.5 + wr * 0.3;
                    tgtX = ox - Math.sin(a) * r; tgtZ = oz + Math.cos(a) * r; phase = 1;
                }
                steer(tgtX, tgtZ, 0.12);
                faceYaw = (float) yawTo(ox, oz);
                happyTicks = Math.max(happyTicks, 2);
                if (modeT == 40) request(4, 30);
                if (--modeT <= 0 || sleepy || ownerMoving) backToDrift();
                break; }
            case DRIFT: {
                // The drift follows a big circle plus a small loop of radius ep at three times the
                // angle. A sleepy pet drifts slower on the inner ring. The velocity is the path
                // step plus a 0.04 spring.
                double w = (sleepy ? 0.003 : 0.011) / (1 + wr * 0.3);
                double far = Math.min(ringMax + 1, rin * 0.6);
                double big = sleepy ? ringMin : ringMin + (far - ringMin) * (0.25 + 0.30 * (1 + Math.sin(t * 0.0035 + ph4)));
                double ep = 0.7 + wr * 0.4;
                double g0x = ox + Math.cos(orbS) * big + Math.cos(orbS * 3 + ph5) * ep;
                double g0z = oz + Math.sin(orbS) * big + Math.sin(orbS * 3 + ph5) * ep;
                orbS += w * orbDir;
                double gx = ox + Math.cos(orbS) * big + Math.cos(orbS * 3 + ph5) * ep;
                double gz = oz + Math.sin(orbS) * big + Math.sin(orbS * 3 + ph5) * ep;
                dvx = gx - g0x + (gx - x) * 0.04; dvz = gz - g0z + (gz - z) * 0.04;
                if (sleepy) { if (ownerStill > sleepAt + 100) sleepT = 1f; }
                else if (--modeT <= 0) {
                    double r = rnd.nextDouble();
                    if (r < 0.2 && !ownerMoving) { mode = ATTENTION; modeT = 100 + rnd.nextInt(60); phase = 0; }
                    else if (r < 0.4) { pause(50 + rnd.nextInt(50), false); request(2, 45); }
                    else { modeT = 200 + rnd.nextInt(250); if (r < 0.6) orbDir = -orbDir; }
                }
                break; }
            default: backToDrift();
        }
    }

    /**
     * Restarts the drift from the pet's current bearing so there is no jump, and reverses
     * direction one time in three.
     */
    private void backToDrift() {
        mode = DRIFT; modeT = 200 + rnd.nextInt(200);
        orbS = Math.atan2(z - oz, x - ox);
        if (rnd.nextInt(3) == 0) orbDir = -orbDir;
    }

    /** Move toward (tx,tz) at up to spd; returns true on arrival. */
    private boolean goTo(double tx, double tz, double spd) {
        // Within 0.35 + wr/4 counts as arrived and leaves dv untouched. Speed eases off as
        // min(spd, 0.02 + 0.09d), e.g. 0.11 at one block away.
        double dx = tx - x, dz = tz - z, d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.35 + wr * 0.25) return true;
        double s = Math.min(spd, 0.02 + d * 0.09);   // slow down on approach
        aim(dx / d, dz / d, d, s);
        return false;
    }

    /** Steer along a heading into dvx/dvz, bending around siblings and the owner in the way. */
    private void aim(double ux, double uz, double d, double s) {
        // sidestep the nearest sibling blocking the path
        if (sibs != null && kind != 2) {
            // Finds the nearest same-height sibling ahead within reach whose sideways offset is
            // under wr + o.wr + 0.35, then turns the heading away from it by up to 1.3 in
            // proportion to the overlap. The partner and perched siblings are ignored, and flyers
            // skip this.
            double reach = Math.min(d, 3.0 + wr * 2);
            double best = 1e9, bl = 0, bc = 0;
            for (int i = 0; i < nSibs; i++) {
                CompanionBehavior o = sibs[i];
                if (o == null || o == this || o == partner || o.perch) continue;
                if (!sameLayer(o)) continue;
                double rx = o.x - x, rz = o.z - z, along = rx * ux + rz * uz;
                if (along <= 0 || along > reach + o.wr) continue;
                double lat = -rx * uz + rz * ux, clear = wr + o.wr + 0.35;
                if (Math.abs(lat) < clear && along < best) { best = along; bl = lat; bc = clear; }
            }
            if (best < 1e9) {
                double k = (bc - Math.abs(bl)) / bc * 1.3, sd = bl >= 0 ? -1 : 1;
                double nx = ux + sd * (-uz) * k, nz = uz + sd * ux * k;
                double nl = Math.sqrt(nx * nx + nz * nz); ux = nx / nl; uz = nz / nl;
            }
        }
        // steer around the owner
        if (kind != 2) {
            // The same turn around the owner, up to 1.6 within personal + 0.6, applied only when
            // the owner lies ahead and closer than the target.
            double rx = ox - x, rz = oz - z, along = rx * ux + rz * uz, lat = -rx * uz + rz * ux;
            double clear = personal + 0.6;
            if (along > 0 && along < d && Math.abs(lat) < clear) {
                double k = (clear - Math.abs(lat)) / clear * 1.6, sd = lat >= 0 ? -1 : 1;
                double nx = ux + sd * (-uz) * k, nz = uz + sd * ux * k;
                double nl = Math.sqrt(nx * nx + nz * nz); ux = nx / nl; uz = nz / nl;
            }
        }
        dvx = ux * s; dvz = uz * s;
    }

    /** Steer toward (tx,tz) and return the remaining distance. */
    private double steerD(double tx, double tz, double spd) {
        // Returns the distance without steering when already on the target. Speed is limited to
        // 0.2 per block of distance, so the approach slows smoothly.
        double dx = tx - x, dz = tz - z, d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1e-4) return d;
        aim(dx / d, dz / d, d, Math.min(spd, d * 0.2));
        return d;
    }

    private void steer(double tx, double tz, double spd) { steerD(tx, tz, spd); }

    /** Push apart from overlapping siblings (harder against bigger ones). */
    private void separate() {
        // Each overlapping same-height sibling pushes this pet away by the overlap × 0.14,
        // weighted by 2 × s.wr / (wr + s.wr) so bigger siblings push harder, capped at 0.30.
        // Example: radius 0.5 against 1.0 gives weight 1.33. Coincident pets split by slot order.
        // Airborne flyers also rise.
        if (sibs == null || perch) return;
        for (int i = 0; i < nSibs; i++) {
            CompanionBehavior s = sibs[i];
            if (s == null || s == this || s.perch) continue;
            if (!sameLayer(s)) continue;
            boolean pair = partner == s && (mode == TUSSLE || mode == CHASE || mode == FLEE);
            double minD = wr + s.wr + (pair ? 0.15 : 0.5);
            double dx = x - s.x, dz = z - s.z, d2 = dx * dx + dz * dz;
            if (d2 >= minD * minD) continue;
            double d = Math.sqrt(d2);
            if (d < 1e-3) { dx = slot < s.slot ? 1 : -1; dz = 0; d = 1; }
            double push = Math.min(0.30, (minD - d) * 0.14 * (2 * s.wr / (wr + s.wr)));
            dvx += dx / d * push; dvz += dz / d * push;
            if (kind == 2 && airborne && (s.kind != 2 || wr <= s.wr)) ty += (minD - d) * 0.8;
        }
    }

    /** Siblings at different heights don't crowd each other. */
    private boolean sameLayer(CompanionBehavior o) {
        // Two pets share a layer when their vertical extents overlap with 0.2 slack; absent
        // siblings never count.
        return !o.absent && y < o.y + o.wh + 0.2 && o.y < y + wh + 0.2;
    }

    /** Keep out of the owner's personal space; visits and petting may come closer. */
    private void ownerSpace() {
        // Perched pets and flyers more than 2 above the owner are exempt. Visits and pet cues
        // shrink the bubble to wr + 0.45; otherwise the pet is pushed out of personal space at
        // 0.22 per block of overlap, backwards along the heading if it sits right on the owner.
        if (perch || mode == PERCH) return;
        if (kind == 2 && airborne && y - oy > 2.0) return;   // flyers well above the owner
        double rx = x - ox, rz = z - oz, d = Math.sqrt(rx * rx + rz * rz);
        double ps = mode == VISIT || mode == CUE && cueKind == CUE_PET ? wr + 0.45 : personal;
        if (d >= ps) return;
        if (d < 1e-3) { rx = -fx; rz = -fz; d = 1; }
        double push = (ps - d) * 0.22;
        dvx += rx / d * push; dvz += rz / d * push;
    }

    // ----- shared action requests (airborne flyers get substitutes) -----
    private void request(int a, int len) {
        // For airborne flyers the id goes through airSafe first, and a result of 0 cancels the
        // request. Lengths are floored at 8 and the action restarts from tick 0.
        if (kind == 2 && airborne) a = airSafe(a);
        if (a == 0) return;
        action = a; actionLen = Math.max(8, len); actionTicks = 0;
    }
    private static int airSafe(int a) {
        // Maps the listed ground-only ids to 4, 25 to 2, and drops 27 and 28 by returning 0.
        return switch (a) {
            case 1, 3, 7, 10, 11, 13, 14, 15, 16, 19, 20, 22 -> 4;
            case 25 -> 2;
            case 27, 28 -> 0;
            default -> a;
        };
    }
    private void hold(int a, boolean on) {
        // On: start the action if idle, or keep a running copy of it alive by winding it back to
        // tick 20. Off: jump a running copy to its last 4 ticks so it finishes soon.
        if (on) { if (action == 0) request(a, HOLD_LEN); else if (action == a && actionTicks > 20) actionTicks = 20; }
        else if (action == a && actionTicks < actionLen - 4) actionTicks = actionLen - 4;
    }

    /** Idle fidgets and happy bursts, suppressed during owner interactions. */
    private void tickActions(double v) {
        // A running action counts to its end, then the next idle fidget is scheduled 60..199 ticks
        // later.
        if (action != 0) {
            if (++actionTicks >= actionLen) { action = 0; actionTicks = 0; nextActionIn = 60 + rnd.nextInt(140); }
            return;
        }
        // No fidgets in interactive modes, while asleep, perched or moving faster than 0.03. A
        // long happy window gives a one-in-six chance of a happy action each tick.
        if (mode == SOCIAL || mode == CUE || mode == REACT || mode == VISIT) return;
        if (sleepT > 0.3f || perch || v > 0.03) return;
        if (happyTicks > 30 && rnd.nextInt(6) == 0) {
            int r = rnd.nextInt(3);
            request(r == 0 ? 4 : r == 1 ? 5 : 6, 30 + rnd.nextInt(20));
            return;
        }
        if (--nextActionIn > 0) return;
        int a;
        // Sitting pets choose among three fidgets and standing ones among six, each lasting 30..60
        // ticks.
        if (sitT > 0.5f) {
            int r = rnd.nextInt(3);
            a = r == 0 ? 2 : r == 1 ? 8 : 1;
        } else {
            int r = rnd.nextInt(6);
            a = r == 0 ? 2 : r == 1 ? 3 : r == 2 ? 1 : r == 3 ? 8 : r == 4 ? 7 : 11;
        }
        request(a, 30 + rnd.nextInt(31));
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private double yawTo(double px, double pz) {
        // Yaw in degrees to a point: 0 toward +z, -90 toward +x and +90 toward -x, the convention
        // used for heading and faceYaw.
        return Math.atan2(-(px - x), pz - z) / 0.017453292519943295;
    }

    static double noise(double t, double p) {
        // A sum of three sines with weights 0.5, 0.3 and 0.2, so the result stays within [-1, 1]
        // and looks irregular over time.
        return 0.5 * Math.sin(t + p) + 0.3 * Math.sin(t * 1.73 + p * 2.1) + 0.2 * Math.sin(t * 2.89 + p * 3.7);
    }

    /**
     * The lower bound is checked first, then the upper.
     */
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    static double approach(double v, double target, double step) {
        // Steps v toward target by at most step without overshooting.
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    static double wrapDeg(double a) {
        // Wraps an angle into [-180, 180), so differences take the short way round.
        a %= 360;
        if (a >= 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    static double approachDeg(double cur, double target, double step) {
        // Turns toward target the short way round by at most step degrees; e.g. from 170 toward
        // -170 it moves +20 rather than -340.
        double d = wrapDeg(target - cur);
        return cur + clamp(d, -step, step);
    }

    /** Debug: mode id to name. */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static String modeName(int m) {
        // Unknown ids return "?" followed by the number.
        return switch (m) {
            case FOLLOW -> "follow";
            case RUN_AHEAD -> "run_ahead";
            case ZIGZAG -> "zigzag";
            case STOP_SNIFF -> "stop_sniff";
            case CHASE_MOVE -> "chase_move";
            case SWOOP_MOVE -> "swoop";
            case SETTLE -> "settle";
            case ROAM -> "roam";
            case PAUSE -> "pause";
            case ZOOMIES -> "zoomies";
            case CHASE -> "chase";
            case FLEE -> "flee";
            case TUSSLE -> "tussle";
            case ATTENTION -> "attention";
            case REST -> "rest";
            case SLEEP -> "sleep";
            case ORBIT -> "orbit";
            case LAND -> "land";
            case PERCH -> "perch";
            case DRIFT -> "drift";
            case STAY -> "stay";
            case HEEL -> "heel";
            case SNOOZE -> "snooze";
            case CUE -> "cue";
            case REACT -> "react";
            case VISIT -> "visit";
            case SOCIAL -> "social";
            default -> "?" + m;
        };
    }

}
