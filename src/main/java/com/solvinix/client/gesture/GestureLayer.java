/*
 * Plays gesture clips on one player through the player-animation library's layer interface, timed
 * against the shared GestureClock tick. The play overloads either start a clip at once or defer
 * the switch until a later tick, and tick() then moves a small state machine from IDLE through
 * PENDING, PLAYING and STOPPING back to IDLE. Along the way tick() fires clip markers, eases the
 * rope and advantage inputs, and stops the clip when the player is hurt or moves. Each frame,
 * setupAnim samples the clip into an 84-float pose, layers rope, follow, turn, anchor, hop, aim
 * and carry offsets onto it, and feeds it to the rig. get3DTransform then blends the rig output
 * per model part using the weight, crossWeight and yawCorr that the latest setupAnim left behind.
 * The last blended values are recorded so that a newly started clip can cross-fade from them.
 */
package com.solvinix.client.gesture;

import com.solvinix.gesture.CarryLinks;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GestureLayer implements IAnimation {

    /**
     * Default fade-in length in ticks, used when the clip's own fadeIn is not positive.
     */
    static final int FADE_IN = 5;
    /**
     * Ticks over which a non-looping clip fades out; a clip without fade also stays PLAYING this
     * long past its duration before going IDLE.
     */
    static final int CLIP_FADE_OUT = 5;

    /**
     * Subtracted from root channel 1 (part 0) of the "partner" role in duo clips.
     */
    static final float DUO_PARTNER_DROP = 0.10f;
    /**
     * Head share used when a clip is not head-locked; head-locked clips use 1, so the head follows
     * the animation fully.
     */
    private static final float HEAD_ANIM_SHARE = 0.7f;

    /**
     * PENDING waits for pendingUntil, PLAYING samples the clip, STOPPING fades out over stopLen
     * starting at stopAt.
     */
    private enum State { IDLE, PENDING, PLAYING, STOPPING }

    /**
     * One shared configuration object, returned unchanged for every frame.
     */
    private static final FirstPersonConfiguration FIRST_PERSON =
            new FirstPersonConfiguration(true, true, true, true);

    private final AbstractClientPlayer player;
    private final GestureRig rig = new GestureRig();
    /**
     * Working pose filled by clip.sample and then adjusted in place; the static tables below index
     * it as 7 parts of 12 channels through GestureClip.idx.
     */
    private final float[] pose = new float[84];
    private final float[] pose2 = new float[84];
    /**
     * Pose role mixed onto the arms by mixSecond; -1 means no second role. nextRole2 is staged by
     * nextMix, and schedRole2 carries it across a deferred switch.
     */
    private int role2 = -1;
    private int nextRole2 = -1;
    private int schedRole2 = -1;
    private boolean mirror2, nextMirror2, schedMirror2;
    /**
     * At 1, the masked channels are replaced outright by the second role's values.
     */
    private float mix2Weight = 1f;

    private State state = State.IDLE;
    private GestureClip clip;
    private int role;
    /**
     * Game tick at which clip time 0 falls. It can lie in the past, for example when a late remote
     * start is shifted or a queued clip is chained.
     */
    private long startTick;
    private GestureClip queued;
    /**
     * Scaled elapsed time at which stop() began, and the fade length (at least 1).
     */
    private float stopAt;
    private int stopLen;
    /**
     * Last scaled elapsed tick whose markers were dispatched; -1 before any.
     */
    private int lastMarkerTick;
    /**
     * Position captured when playback becomes visible. FULL_BODY clips stop if the player strays
     * from it.
     */
    private double anchorX, anchorY, anchorZ;
    private boolean anchored;
    private int lastHurtTime;
    private boolean autoInterrupt = true;
    /**
     * NaN means "use the body rotation"; otherwise a fixed yaw that the pose is corrected to face.
     */
    private float forcedYaw = Float.NaN;
    /**
     * Radians by which the body transform is rotated about Y so that the rendered body meets the
     * wanted facing; recomputed every setupAnim.
     */
    private float yawCorr;
    private boolean hasAim;
    private double aimX, aimY, aimZ;

    /**
     * Settings of a switch deferred until tick schedAt. hold, freeze, still, fast and queue calls
     * made while such a switch waits are stored here and applied when it happens.
     */
    private GestureClip schedClip, schedQueued;
    private boolean schedHold, schedFreeze, frozen;
    private int schedRole;
    /**
     * visibleFrom is the tick the current clip became visible; fade-in, freezing and hop counting
     * are measured from it.
     */
    private long schedStart, schedAt, visibleFrom;
    /**
     * instant skips fade-in for chained clips; hold keeps a non-looping clip playing past its
     * duration.
     */
    private boolean instant, hold;
    /**
     * Playback rate applied to elapsed time: 1, or 1.25 after fast().
     */
    private float speed = 1f, heightPx;
    private float schedTurn, schedPivot, schedFacing;
    private boolean schedAim;
    private double schedAx, schedAy, schedAz;

    /**
     * turn/pivotPx rotate the root around a pivot; worldAnchor pins the pose to worldX/worldZ in
     * the frame of worldYaw.
     */
    private float turn, pivotPx;
    private boolean worldAnchor;
    private double worldX, worldZ;
    private float worldYaw;
    private CarryLinks.Link carry;
    /**
     * Set by applyCarry each frame; NaN when no carrier was found, so forcedYaw is used instead.
     */
    private float carryFacing = Float.NaN;

    private float headFrom = 0.7f, headTo = 0.7f;
    /**
     * Half of Long.MIN_VALUE keeps "now minus headSince" from overflowing, and makes the first
     * frame see the head blend as finished.
     */
    private long headSince = Long.MIN_VALUE / 2;
    private float headShare = 0.7f;

    /**
     * Filled in setupAnim for clips with props: hand matrices from the rig, the GestureProps frame
     * they belong to, and the blend weight and yaw to place props with.
     */
    final Matrix4f handR = new Matrix4f();
    final Matrix4f handL = new Matrix4f();
    long propFrame = -1L;
    float propWeight, propYaw;

    /**
     * advCur eases 35% toward advTarget each tick; advPrev keeps the previous value for
     * partial-tick interpolation.
     */
    private float advTarget, advPrev, advCur;
    /**
     * weight blends vanilla toward the animation; crossWeight blends the snapshot of the previous
     * clip toward the new one.
     */
    private float weight, crossWeight;
    private boolean upperOnly;

    /**
     * Empty string when no clip has been set.
     */
    String roleName() { return clip == null ? "" : clip.roleName(role); }

    /**
     * The blended values last returned per part. play() copies them into the snap arrays to
     * cross-fade from.
     */
    private final Vector3f[] lastPos = new Vector3f[6];
    private final Quaternionf[] lastRot = new Quaternionf[6];
    private final float[] lastBendX = new float[6], lastBendZ = new float[6];
    private final Vector3f lastBodyPos = new Vector3f();
    private final Quaternionf lastBodyRot = new Quaternionf();

    private final Vector3f[] snapPos = new Vector3f[6];
    private final Quaternionf[] snapRot = new Quaternionf[6];
    private final float[] snapBendX = new float[6], snapBendZ = new float[6];
    private final Vector3f snapBodyPos = new Vector3f();
    private final Quaternionf snapBodyRot = new Quaternionf();
    private boolean hasSnapshot;

    /**
     * play() takes a snapshot only if a frame was rendered within the last two ticks, so stale
     * values are never cross-faded from.
     */
    private long lastRenderTick = Long.MIN_VALUE;

    /**
     * Scratch objects reused across calls; their contents matter only within a single method call.
     */
    private final Quaternionf qa = new Quaternionf();
    private final Quaternionf qb = new Quaternionf();
    private final Vector3f va = new Vector3f();
    private final Matrix4f ma = new Matrix4f();
    private final Matrix4f mb = new Matrix4f();
    private final Matrix3f m3 = new Matrix3f();

    /**
     * A remote start more than LATE_SYNC and at most LATE_WINDOW ticks late is shifted so that it
     * ends up exactly LATE_SYNC ticks behind.
     */
    private static final int LATE_SYNC = 10;
    private static final int LATE_WINDOW = 40;

    GestureLayer(AbstractClientPlayer player) {
        this.player = player;
        for (int i = 0; i < 6; i++) {
            lastPos[i] = new Vector3f();
            lastRot[i] = new Quaternionf();
            snapPos[i] = new Vector3f();
            snapRot[i] = new Quaternionf();
        }
    }

    /**
     * Starts at the clip's start tick with no turn, pivot, aim or fixed facing.
     */
    void play(GestureClip clip, int role, long startGameTick, boolean autoInterrupt) {
        play(clip, role, startGameTick, startGameTick, autoInterrupt, 0f, 0f,
                Float.NaN, false, 0, 0, 0);
    }

    /**
     * Defers the switch when it lies in the future and a clip is currently PLAYING; otherwise the
     * clip starts now, with showAt set so that it becomes visible at switchAt.
     */
    void play(GestureClip clip, int role, long clipStart, long switchAt,
              boolean autoInterrupt, float turnDeg, float pivot, float facing,
              boolean aim, double ax, double ay, double az) {
        long now = GestureClock.now();
        // The switch can never come before the clip's own start.
        switchAt = Math.max(switchAt, clipStart);

        // Remote players that arrive slightly late are shifted so they stay close to in sync.
        long late = now - switchAt;
        // Example: now=125, switchAt=100 gives late=25. Both ticks move 15 later, so the clip runs
        // 10 ticks behind instead of 25. Looping clips and the local player are never shifted.
        if (late > LATE_SYNC && late <= LATE_WINDOW && !clip.loops()
                && !(player instanceof LocalPlayer)) {
            clipStart += late - LATE_SYNC;
            switchAt += late - LATE_SYNC;
        }
        // Only a PLAYING clip is kept until the switch; from IDLE, PENDING or STOPPING the new
        // clip starts right away and waits in PENDING if needed.
        if (switchAt > now && state == State.PLAYING && this.clip != null) {
            schedClip = clip;
            // A new schedule replaces an older one, so modifiers queued for that one are cleared.
            schedQueued = null;
            schedHold = false;
            schedFreeze = false;
            schedStill = false;
            schedFast = false;
            schedRole = role;
            // The second role staged by nextMix travels with the schedule instead of being used by
            // the current clip.
            schedRole2 = nextRole2;
            schedMirror2 = nextMirror2;
            nextRole2 = -1;
            schedStart = clipStart;
            schedAt = switchAt;
            schedTurn = turnDeg;
            schedPivot = pivot;
            schedFacing = facing;
            schedAim = aim;
            schedAx = ax;
            schedAy = ay;
            schedAz = az;
            // The interrupt flag takes effect immediately rather than at the switch.
            this.autoInterrupt = autoInterrupt;
            return;
        }
        schedClip = null;
        schedFast = false;
        // Read once by the private play to set how long the clip stays PENDING.
        showAt = switchAt;
        startNow(clip, role, clipStart, autoInterrupt, turnDeg, pivot, facing,
                aim, ax, ay, az);
    }

    /**
     * One-shot visibility tick; play() consumes it and resets it to MIN_VALUE.
     */
    private long showAt = Long.MIN_VALUE;

    private long pendingUntil;

    /**
     * Stays 0 until setRope receives a positive partner id.
     */
    private int ropePartner;

    /**
     * Applies facing and aim before play(), because setTurn reads forcedYaw to pick worldYaw. The
     * second role is set afterwards, because play() resets role2 to -1.
     */
    private void startNow(GestureClip clip, int role, long clipStart,
                          boolean autoInterrupt, float turnDeg, float pivot, float facing,
                          boolean aim, double ax, double ay, double az) {
        // With no facing given, a chenille clip that follows active tracking keeps the last
        // tracked yaw, so the line does not snap back to the body rotation.
        forcedYaw = Float.isNaN(facing) && tracking
                && clip.id.startsWith("chenille") ? lastTrackedYaw : facing;
        hasAim = aim;
        aimX = ax;
        aimY = ay;
        aimZ = az;
        setTurn(turnDeg, pivot, clip.ropeEnd);
        play(clip, role, clipStart, autoInterrupt, false);
        role2 = nextRole2;
        mirror2 = nextMirror2;
        nextRole2 = -1;
    }

    private void setTurn(float turnDeg, float pivot, boolean anchorWorld) {
        turn = turnDeg;
        pivotPx = pivot;
        // The world anchor is set for any non-zero turn and for ropeEnd clips, capturing position
        // and yaw at this moment.
        worldAnchor = turnDeg != 0f || anchorWorld;
        if (worldAnchor) {
            worldX = player.getX();
            worldZ = player.getZ();
            worldYaw = Float.isNaN(forcedYaw) ? player.yBodyRot : forcedYaw;
        }
    }

    void setAdvantage(float a) {
        advTarget = Mth.clamp(a, -1f, 1f);
    }

    /**
     * A non-finite amp leaves ropeAmp unchanged, and a partner id of 0 or less leaves ropePartner
     * unchanged.
     */
    void setRope(float a, float amp, int partner) {
        advTarget = Mth.clamp(a, -1f, 1f);
        if (Float.isFinite(amp)) ropeAmp = Mth.clamp(amp, 0f, 1f);
        if (partner > 0) ropePartner = partner;
    }

    int ropePartner() { return ropePartner; }

    float ropeAmp() { return ropeAmp; }

    private float ropeAmp = 1f;

    private float ropeFrozen;
    private final float[] ropeTmp = new float[2];

    private boolean still, schedStill;

    private float distPrev, distNow;
    private double distX, distZ;

    private float dyawPrev, dyawNow;
    private double trackX, trackZ;
    private boolean tracking;
    private float lastTrackedYaw;

    /**
     * ropeEnd clips use the value frozen on entry instead of the eased live value; the "partner"
     * role gets the negated value, so each end sees the pull from its own side.
     */
    private float ropeMine(float partial) {
        float a = clip.ropeEnd ? ropeFrozen : Mth.lerp(partial, advPrev, advCur);
        return "partner".equals(clip.roleName(role)) ? -a : a;
    }

    /**
     * For "tir_corde_duo" the rope effect ramps from 0 at clip time 10 to 1 at 16 (ct=13 gives
     * 0.5); every other clip uses full strength.
     */
    private float ropeWeight(float ct) {
        return clip.id.equals("tir_corde_duo")
                ? Mth.clamp((ct - 10f) / 6f, 0f, 1f) : 1f;
    }

    /**
     * Adds the rope table's offsets to root channels 1 and 2, then shifts the root and both legs'
     * channel 10 by -mine*24*ropeAmp*w. Example: mine=0.5, amp=1, w=1 gives -12.
     */
    private void applyRope(float ct, float partial) {
        float mine = ropeMine(partial);
        float w = ropeWeight(ct);
        if (w <= 0f) return;
        // Clips without their own rope table borrow the table of the "tir_corde_duo" library clip,
        // if it exists.
        GestureClip table = clip.hasRopeTable() ? clip : GestureLibrary.get("tir_corde_duo");
        if (table != null && table.hasRopeTable()) {
            table.ropeTable(mine, ropeTmp);
            pose[GestureClip.idx(0, 1)] += ropeTmp[0] * w;
            pose[GestureClip.idx(0, 2)] += ropeTmp[1] * w;
        }

        float shift = -mine * 24f * ropeAmp * w;
        pose[GestureClip.idx(0, 2)] += shift;
        pose[GestureClip.idx(5, 10)] += shift;
        pose[GestureClip.idx(6, 10)] += shift;
    }

    /**
     * Writes two grip points (out[0..2] and out[3..5]) with the same offsets applyRope puts on the
     * pose, so hands and rope agree. out[6] is set to 1 while holding, -1 before holdFrom and 0
     * after. out needs at least seven entries. Returns false unless a rope clip is PLAYING and the
     * clip reports a grip.
     */
    boolean ropeGrip(float partial, float[] out) {
        if (state != State.PLAYING || clip == null || !clip.rope) return false;
        float ct = clip.clipTime(elapsed(partial));
        if (!clip.grip(ct, out)) return false;
        float mine = ropeMine(partial);
        float w = ropeWeight(ct);
        float dy = 0f;
        float dz = -mine * 24f * ropeAmp * w;
        float dx = 0f;
        GestureClip table = clip.hasRopeTable() ? clip : GestureLibrary.get("tir_corde_duo");
        if (table != null && table.hasRopeTable()) {
            table.ropeTable(mine, ropeTmp);
            dy += ropeTmp[0] * w;
            dz += ropeTmp[1] * w;
        }
        // Removes the player's drift since anchoring, expressed as left/forward in the anchor yaw
        // and converted to pixels, matching applyWorldAnchor.
        if (worldAnchor) {
            double ex = Mth.lerp(partial, player.xo, player.getX()) - worldX;
            double ez = Mth.lerp(partial, player.zo, player.getZ()) - worldZ;
            float f = worldYaw * Mth.DEG_TO_RAD;
            float c = Mth.cos(f), s = Mth.sin(f);
            dx -= (float) ((ex * c + ez * s) * BLOCK_TO_PX);
            dz -= (float) ((-ex * s + ez * c) * BLOCK_TO_PX);
        }
        out[0] += dx; out[3] += dx;
        out[1] += dy; out[4] += dy;
        out[2] += dz; out[5] += dz;
        out[6] = clip.holds(ct) ? 1f : (ct < clip.holdFrom ? -1f : 0f);
        return true;
    }

    /**
     * Returns -1 unless PLAYING. A frozen clip reports the time at which it became visible.
     */
    float clipTimeNow(float partial) {
        if (state != State.PLAYING || clip == null) return -1f;
        return frozen ? clip.clipTime(visibleFrom - startTick) : clip.clipTime(elapsed(partial));
    }

    /**
     * NaN clears the fixed facing. The world anchor yaw follows only real values.
     */
    void setFacing(float yaw) {
        forcedYaw = yaw;

        if (worldAnchor && !Float.isNaN(yaw)) worldYaw = yaw;
    }

    float facing() { return forcedYaw; }
    void setCarry(CarryLinks.Link link) { carry = link; }
    CarryLinks.Link carry() { return carry; }
    void setAim(double x, double y, double z) {
        hasAim = true;
        aimX = x;
        aimY = y;
        aimZ = z;
    }

    /**
     * Core start. chain counts only if a clip is PLAYING; a chained clip keeps the anchor and
     * skips fade-in. A clip started from a recently rendered PLAYING or STOPPING clip snapshots
     * its pose and cross-fades from it.
     */
    private void play(GestureClip clip, int role, long startGameTick,
                      boolean autoInterrupt, boolean chain) {

        long now = GestureClock.now();
        chain = chain && state == State.PLAYING && this.clip != null;

        hasSnapshot = !chain
                && (state == State.PLAYING || state == State.STOPPING)
                && lastRenderTick >= now - 2L;
        if (hasSnapshot) {
            for (int i = 0; i < 6; i++) {
                snapPos[i].set(lastPos[i]);
                snapRot[i].set(lastRot[i]);
                snapBendX[i] = lastBendX[i];
                snapBendZ[i] = lastBendZ[i];
            }
            snapBodyPos.set(lastBodyPos);
            snapBodyRot.set(lastBodyRot);
        }

        // A change of head share is eased over 5 ticks from the current share when continuing from
        // visible animation; otherwise it jumps straight to the target.
        float target = clip.headLocked ? 1f : HEAD_ANIM_SHARE;
        if (target != headTo) {
            headFrom = hasSnapshot || chain ? headShare : target;
            headTo = target;
            headSince = now;
        }
        // The rope value is frozen only on entering a ropeEnd clip from one that isn't, so
        // consecutive ropeEnd clips keep the first frozen value.
        if (clip.ropeEnd && (this.clip == null || !this.clip.ropeEnd)) {
            ropeFrozen = advTarget;
        }

        // Clips with neither advantage nor rope reset all advantage values, so a later clip does
        // not inherit a leftover pull.
        if (!clip.hasAdvantage() && !clip.rope) advCur = advPrev = advTarget = 0f;
        // Facing tracking survives only a chenille clip following an active chenille clip.
        if (!clip.id.startsWith("chenille") || this.clip == null
                || state == State.IDLE || !this.clip.id.startsWith("chenille"))
            tracking = false;
        this.clip = clip;
        this.role = role;
        role2 = -1;
        startTick = startGameTick;
        // The clip shows no earlier than showAt. visibleFrom is never before now, so fade-in
        // starts on the first tick that is actually shown.
        long show = Math.max(startGameTick, showAt);
        showAt = Long.MIN_VALUE;
        pendingUntil = show;
        visibleFrom = Math.max(show, now);
        instant = chain;
        hold = false;
        speed = 1f;
        frozen = false;
        still = false;
        distNow = distPrev = 0f;
        distX = player.getX();
        distZ = player.getZ();
        queued = null;
        this.autoInterrupt = autoInterrupt;
        // Markers already passed are skipped, but the current tick's still fire. Example: now=105,
        // start=100 gives 4, so markers from tick 5 onward fire. The value is clamped to [-1,
        // Integer.MAX_VALUE].
        lastMarkerTick = (int) Math.max(-1,
                Math.min(Integer.MAX_VALUE, now - startGameTick - 1));
        lastHurtTime = player.hurtTime;
        if (!chain) anchored = false;
        state = now >= show ? State.PLAYING : State.PENDING;
        if (state == State.PLAYING) {
            // Hop drift is measured from where the player stands once playback is visible.
            hopX = player.getX();
            hopZ = player.getZ();
        }
        if (state == State.PLAYING && !anchored) anchor();
    }

    /**
     * hold, still, freeze, queue and fast all apply to the pending scheduled clip if there is one,
     * otherwise to the current clip, and do nothing when IDLE.
     */
    void hold() {
        if (schedClip != null) schedHold = true;
        else if (state != State.IDLE) hold = true;
    }

    void still() {
        if (schedClip != null) schedStill = true;
        else if (state != State.IDLE) still = true;
    }

    boolean stillMove() { return still; }

    void freeze() {
        if (schedClip != null) schedFreeze = true;
        else if (state != State.IDLE) frozen = true;
    }

    /**
     * Adds the per-tick movement along the facing, in pixels, to distNow. A step over 1 block,
     * squared distance > 1, counts as a jump and adds nothing. Example: facing 0 with dz=0.1 adds
     * about 1.7 px.
     */
    private void trackDistance() {
        double dx = player.getX() - distX, dz = player.getZ() - distZ;
        distX = player.getX();
        distZ = player.getZ();
        if (dx * dx + dz * dz > 1.0) dx = dz = 0;
        float f = (Float.isNaN(forcedYaw) ? player.yBodyRot : forcedYaw)
                * Mth.DEG_TO_RAD;

        double d = -dx * Mth.sin(f)
                + dz * Mth.cos(f);
        distPrev = distNow;
        distNow += (float) (d * BLOCK_TO_PX);
    }

    /**
     * Turns distance phase into clip time. Looping clips wrap into [loopStart, loopEnd), e.g.
     * start 10, end 30, t=45 gives 10+15=25. Non-looping clips clamp t at 0.
     */
    private float distTime(float t) {
        if (!clip.loops()) return clip.clipTime(Math.max(0f, t));
        float span = clip.loopEnd - clip.loopStart;
        if (span <= 0f) return clip.loopStart;
        float u = (t - clip.loopStart) % span;
        if (u < 0f) u += span;
        return clip.loopStart + u;
    }

    /**
     * Only a "suiveur" role with a fixed facing seeks a leader; otherwise the follow yaw decays by
     * 30% per tick.
     */
    private void trackAhead() {
        dyawPrev = dyawNow;

        if (!"suiveur".equals(clip.roleName(role)) || Float.isNaN(forcedYaw)) {
            dyawNow *= 0.7f;
            return;
        }
        float f = forcedYaw * Mth.DEG_TO_RAD;

        double fx = -Mth.sin(f), fz = Mth.cos(f);
        float target = 0f;
        double best = Double.MAX_VALUE;
        // Picks the closest player 0.2 to 1.4 blocks ahead and at most 0.6 to the side who runs a
        // chenille clip with the same start tick and a fixed facing. The follow yaw then eases 30%
        // per tick toward the negated yaw difference.
        for (Player o : player.level().players()) {
            if (o == player || !(o instanceof AbstractClientPlayer ap)) continue;
            double dx = o.getX() - player.getX(), dz = o.getZ() - player.getZ();
            double ahead = dx * fx + dz * fz;

            double side = Math.abs(dx * fz - dz * fx);
            if (ahead < 0.2 || ahead > 1.4 || side > 0.6 || ahead >= best) continue;
            GestureLayer l = ClientGestures.layer(ap);
            if (l == null || l.clip() == null || !l.clip().id.startsWith("chenille")
                    || l.clipStart() != startTick || Float.isNaN(l.forcedYaw)) continue;
            best = ahead;

            target = -Mth.wrapDegrees(l.forcedYaw - forcedYaw);
        }
        dyawNow += (target - dyawNow) * 0.3f;
    }

    /**
     * Clips without follow data borrow the "chenille" library clip's table. Plain "chenille" ramps
     * in from clip time 6 to 12; other chenille clips fade the follow out linearly over their
     * duration.
     */
    private void applyFollow(float ct, float partial) {
        GestureClip table = clip.hasFollow() ? clip : GestureLibrary.get("chenille");
        if (table == null || !table.hasFollow()) return;
        float w;
        if (clip.id.equals("chenille"))
            w = Mth.clamp((ct - 6f) / 6f, 0f, 1f);
        else
            w = 1f - Mth.clamp(
                    ct / Math.max(1f, clip.duration), 0f, 1f);
        if (w <= 0f) return;
        table.applyFollow(Mth.lerp(partial, dyawPrev, dyawNow), w, pose);
    }

    /**
     * The first call only starts tracking. After that, once the player has moved at least 0.06
     * blocks (0.0036 squared), forcedYaw turns halfway toward the movement direction. Example: 0°
     * facing with movement along -x (target 90°) gives 45°.
     */
    private void trackFacing() {
        double x = player.getX(), z = player.getZ();
        if (!tracking) {
            tracking = true;
            trackX = x;
            trackZ = z;
            if (Float.isNaN(forcedYaw)) forcedYaw = player.yBodyRot;
            lastTrackedYaw = forcedYaw;
            return;
        }

        if (Float.isNaN(forcedYaw)) forcedYaw = lastTrackedYaw;
        double dx = x - trackX, dz = z - trackZ;
        if (dx * dx + dz * dz < 0.0036) return;
        // atan2(-dx, dz) gives 0 for +z and 90 for -x, the convention the body rotation uses.
        float target = (float) (Mth.atan2(-dx, dz)
                * Mth.RAD_TO_DEG);

        forcedYaw = Float.isNaN(forcedYaw) ? target
                : forcedYaw + Mth.wrapDegrees(target - forcedYaw) * 0.50f;
        lastTrackedYaw = forcedYaw;
        trackX = x;
        trackZ = z;
    }

    int roleIndex() { return role; }

    long clipStart() { return startTick; }

    void queue(GestureClip next) {
        if (schedClip != null) schedQueued = next;
        else if (state != State.IDLE) queued = next;
    }

    /**
     * From PENDING the layer goes straight to IDLE. Otherwise the queued and scheduled clips are
     * dropped and a fade starts at the current elapsed time. While already stopping, a call is
     * ignored unless it ends sooner: stopAt 50, len 10 at elapsed 55 ignores stop(10) but accepts
     * stop(2).
     */
    void stop(int ticks) {
        if (state == State.IDLE) return;
        if (state == State.PENDING) { state = State.IDLE; return; }
        queued = null;
        schedClip = null;
        schedFast = false;
        float elapsed = elapsed(0f);
        if (state == State.STOPPING && stopAt + stopLen <= elapsed + ticks) return;
        // A fresh stop recomputes the soft-stop angle unwrapping on its first frame.
        if (state != State.STOPPING) stopWrapped = false;
        state = State.STOPPING;
        stopAt = elapsed;
        stopLen = Math.max(1, ticks);
    }

    /**
     * True while PENDING and STOPPING as well.
     */
    boolean isPlaying() { return state != State.IDLE; }

    GestureClip clip() { return state == State.IDLE ? null : clip; }

    /**
     * Scaled elapsed ticks since startTick, including the partial tick.
     */
    private float elapsed(float partial) { return GestureClock.since(startTick, partial) * speed; }

    private boolean schedFast;

    void fast() {
        if (schedClip != null) schedFast = true;
        else if (state != State.IDLE) speed = 1.25f;
    }

    /**
     * Non-finite input resets the offset to 0; other values are clamped to ±8.
     */
    void setHeightOffset(float px) {
        heightPx = Float.isFinite(px) ? Mth.clamp(px, -8f, 8f) : 0f;
    }

    private void anchor() {
        anchorX = player.getX();
        anchorY = player.getY();
        anchorZ = player.getZ();
        anchored = true;
    }

    @Override
    public boolean isActive() {
        // Invisible players show no animation, even while the state machine keeps running.
        return state != State.IDLE && clip != null && !player.isInvisible();
    }

    @Override
    public void tick() {
        long now = GestureClock.now();
        if (state == State.IDLE && schedClip == null) tracking = false;
        // The scheduled modifiers are copied into locals first, because startNow resets hold,
        // frozen, still, speed and queued.
        if (schedClip != null && now >= schedAt) {
            GestureClip next = schedClip;
            GestureClip after = schedQueued;
            boolean holdNext = schedHold;
            boolean freezeNext = schedFreeze;
            boolean stillNext = schedStill;
            boolean fastNext = schedFast;
            schedFast = schedFreeze = schedStill = false;
            schedClip = null;
            schedQueued = null;
            schedHold = false;
            nextRole2 = schedRole2;
            nextMirror2 = schedMirror2;
            startNow(next, schedRole, schedStart, autoInterrupt,
                    schedTurn, schedPivot, schedFacing, schedAim, schedAx, schedAy, schedAz);
            if (after != null) queued = after;
            hold = holdNext;
            frozen = freezeNext;
            still = stillNext;
            if (fastNext) speed = 1.25f;
        }
        if (state == State.IDLE || clip == null) return;

        // The advantage keeps easing even while PENDING, so it is settled when the clip shows.
        advPrev = advCur;
        advCur += (advTarget - advCur) * 0.35f;

        // When a clip leaves PENDING, its anchor and hop origin are taken now, and markers before
        // the visible moment are skipped.
        if (state == State.PENDING) {
            if (now < pendingUntil) return;
            state = State.PLAYING;
            anchor();
            lastMarkerTick = (int) Math.max(-1,
                    Math.min(Integer.MAX_VALUE, pendingUntil - startTick - 1));
            hopX = player.getX();
            hopZ = player.getZ();
        }
        int elapsed = (int) Math.min(Integer.MAX_VALUE, (long) ((now - startTick) * speed));

        if (state == State.PLAYING) {
            if (!frozen) fireMarkers(elapsed);
            if (clip.distPhase > 0f) trackDistance();
            if (clip.id.startsWith("chenille")) {
                trackFacing();
                trackAhead();
            }
            // An interrupt ends this tick's work, so end-of-clip chaining is skipped.
            if (autoInterrupt && interrupted()) return;

            // A finished non-looping clip chains into the queued clip at exactly
            // startTick+duration, so time continues without a gap. The role carries over by name.
            // A queued clip without fade is chained without fade-in. With nothing queued, a fading
            // clip ends now; otherwise it ends CLIP_FADE_OUT ticks later.
            if (!clip.loops() && elapsed >= clip.duration && !hold) {
                if (queued != null) {
                    GestureClip next = queued;
                    queued = null;
                    play(next, next.roleIndex(clip.roleName(role)),
                            startTick + clip.duration, autoInterrupt, !next.fade);
                } else if (clip.fade || elapsed >= clip.duration + CLIP_FADE_OUT) {
                    state = State.IDLE;
                }
            }
        } else if (state == State.STOPPING && elapsed >= stopAt + stopLen) {
            state = State.IDLE;
        }
    }

    /**
     * Stops on a rise in hurtTime, on sleeping, gliding, swimming, using an item or swinging, and,
     * for FULL_BODY clips, on moving over 0.3 blocks horizontally (0.09 squared) or rising over
     * 0.3 blocks.
     */
    private boolean interrupted() {
        if (player.hurtTime > lastHurtTime) {
            stop(4);
            return true;
        }
        // Recorded only after the check, so a falling hurt counter never triggers a stop.
        lastHurtTime = player.hurtTime;
        if (player.isSleeping() || player.isFallFlying() || player.isSwimming()
                || player.isUsingItem() || player.swinging) {
            stop(4);
            return true;
        }
        if (clip.mask == GestureClip.Mask.FULL_BODY && anchored) {
            double dx = player.getX() - anchorX;
            double dz = player.getZ() - anchorZ;
            if (dx * dx + dz * dz > 0.09
                    || player.getY() - anchorY > 0.3) {
                stop(6);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches markers for each new elapsed tick, catching up at most the last 41 ticks. Each
     * tick is mapped through clipTime, so markers in looping clips repeat every loop.
     */
    private void fireMarkers(int elapsed) {
        var markers = clip.markers;
        if (markers.length == 0 || elapsed <= lastMarkerTick) {
            lastMarkerTick = Math.max(lastMarkerTick, elapsed);
            return;
        }
        int from = Math.max(lastMarkerTick + 1, elapsed - 40);
        for (int e = from; e <= elapsed; e++) {
            int local = (int) clip.clipTime(e);
            if (!clip.loops() && e > clip.duration) break;
            for (GestureClip.Marker m : markers) {
                if (m.tick() == local) GestureMarkers.dispatch(player, clip, clip.roleName(role), m);
            }
        }
        lastMarkerTick = elapsed;
    }

    /**
     * Computes this frame's weight and the final pose. A weight of 0 makes get3DTransform return
     * vanilla values unchanged.
     */
    @Override
    public void setupAnim(float partial) {
        if (!isActive()) {
            weight = 0f;
            return;
        }
        if (state == State.PENDING) {
            weight = 0f;
            return;
        }
        float t = elapsed(partial);
        // Capped at 1000 ticks so the float keeps its precision.
        float tv = (float) Math.min(1000.0, GestureClock.at(partial) - visibleFrom);

        crossWeight = 1f;
        int fadeIn = clip.fadeIn > 0 ? clip.fadeIn : FADE_IN;
        float w;
        // With a snapshot, weight stays 1 and crossWeight eases from the old pose to the new one;
        // without one, weight itself eases in from vanilla. Example: fadeIn 5 and tv 2.5 feed 0.5
        // into the easing.
        if (tv >= fadeIn || instant) {
            w = 1f;
            hasSnapshot = false;
        } else {
            float in = GestureEasing.outCubic(Mth.clamp(tv / fadeIn, 0f, 1f));
            if (hasSnapshot) {
                crossWeight = in;
                w = 1f;
            } else {
                w = in;
            }
        }
        // Fading clips fade out over their last CLIP_FADE_OUT ticks. Other clips fade only after
        // their duration, and not when queued or held.
        if (!clip.loops()) {
            if (clip.fade) {
                w *= GestureEasing.outCubic(Mth.clamp(
                        (clip.duration - t) / CLIP_FADE_OUT, 0f, 1f));
            } else if (t > clip.duration && queued == null && !hold) {
                w *= 1f - GestureEasing.inOutSine(Mth.clamp(
                        (t - clip.duration) / CLIP_FADE_OUT, 0f, 1f));
            }
        }

        // Head-locked full-body clips stop by shrinking the pose toward zero in softStop instead
        // of lowering the weight, so the body stays under animation control while it settles.
        boolean fullStop = state == State.STOPPING
                && clip.mask == GestureClip.Mask.FULL_BODY && clip.headLocked;
        float keep = 1f;
        if (state == State.STOPPING) {
            float s = GestureEasing.inOutSine(Mth.clamp(
                    (t - stopAt) / stopLen, 0f, 1f));
            if (fullStop) keep = 1f - s;
            else w *= 1f - s;
        }
        weight = w;
        if (w <= 0f) return;

        float ct = frozen ? clip.clipTime(visibleFrom - startTick)
                : clip.distPhase > 0f
                ? distTime(Mth.lerp(partial, distPrev, distNow) / clip.distPhase)
                : clip.clipTime(t);
        // The order matters: sample, seated overlay, second-role mix, follow, advantage, rope, duo
        // drop and height act in pose space. Turn, world anchor, hops, aim and carry come after
        // them.
        clip.sample(role, ct, pose);
        ContextOverlay.applySeated(player, clip, startTick, partial, pose);
        if (role2 >= 0) mixSecond(ct);
        if (clip.id.startsWith("chenille")
                && "suiveur".equals(clip.roleName(role))) applyFollow(ct, partial);
        if (clip.hasAdvantage() && clip.loops() && ct >= clip.loopStart) {
            float a = Mth.lerp(partial, advPrev, advCur) + clip.advOscillation(ct);
            clip.applyAdvantage("partner".equals(clip.roleName(role)) ? -a : a, pose);
        }
        if (clip.rope) applyRope(ct, partial);
        if (clip.isDuo() && "partner".equals(clip.roleName(role)))
            pose[GestureClip.idx(0, 1)] -= DUO_PARTNER_DROP;

        if (heightPx != 0f && clip.simon) {
            pose[GestureClip.idx(0, 1)] += heightPx;
            pose[GestureClip.idx(5, 11)] += heightPx;
            pose[GestureClip.idx(6, 11)] += heightPx;
        }

        if (turn != 0f) applyTurn();
        if (worldAnchor) applyWorldAnchor(partial);
        if (clip.hopPx > 0f) applyHops(partial);
        if (hasAim) applyAim(partial);
        carryFacing = Float.NaN;
        if (carry != null) applyCarry(partial);

        // The head share eases between headFrom and headTo over 5 ticks since headSince.
        float hu = Mth.clamp(
                (float) Math.min(1000.0, GestureClock.at(partial) - headSince)
                        / 5f, 0f, 1f);
        headShare = Mth.lerp(GestureEasing.inOutSine(hu), headFrom, headTo);

        // Example: rendered body 30° with facing 10° gives 20°, about 0.349 rad, times w.
        yawCorr = 0f;
        float facing = Float.isNaN(carryFacing) ? forcedYaw : carryFacing;
        if (!Float.isNaN(facing)) {
            yawCorr = Mth.wrapDegrees(renderedBodyYaw(partial) - facing)
                    * Mth.DEG_TO_RAD * w;
        }
        if (fullStop) {
            softStop(keep);
            headShare *= keep;
            yawCorr *= keep;
        } else {
            // softStop already replants, so planting happens in exactly one of the two branches.
            GestureRig.applyPlant(pose);
        }

        rig.compute(pose);

        if (clip.props) {
            rig.handFrame(pose, 3, handR);
            rig.handFrame(pose, 4, handL);
            propFrame = GestureProps.frame();
            propWeight = w * keep;
            propYaw = Float.isNaN(forcedYaw)
                    ? Mth.rotLerp(partial,
                    player.yBodyRotO, player.yBodyRot) : forcedYaw;
        }
        // UPPER_BODY clips leave the legs and the whole-body transform to vanilla.
        upperOnly = clip.mask == GestureClip.Mask.UPPER_BODY;
        lastRenderTick = GestureClock.now();
    }

    @NotNull
    @Override
    public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type,
                                float partial, @NotNull Vec3f value0) {
        // Model names map to parts 0-5; "body" and the item slots use their own paths, and any
        // other name passes through.
        if (weight <= 0f) return value0;
        int part;
        switch (modelName) {
            case "head" -> part = 0;
            case "torso" -> part = 1;
            case "rightArm" -> part = 2;
            case "leftArm" -> part = 3;
            case "rightLeg" -> part = 4;
            case "leftLeg" -> part = 5;
            case "body" -> { return body(type, value0); }
            case "rightItem" -> { return item(2, false, type, value0); }
            case "leftItem" -> { return item(3, true, type, value0); }
            default -> { return value0; }
        }
        // The vanilla leg values still pass through passThrough, so a later snapshot holds what
        // was shown.
        if (upperOnly && (part == 4 || part == 5)) return passThrough(part, type, value0);
        return switch (type) {
            case POSITION -> blendPos(part, value0);
            case ROTATION -> blendRot(part, value0);
            case BEND -> blendBend(part, value0);
            case SCALE -> blendScale(part, value0);
            default -> value0;
        };
    }

    /**
     * Scales linearly toward the rig's part scale: s=1.2 at weight 0.5 gives 1.1 times vanilla.
     */
    private Vec3f blendScale(int part, Vec3f value0) {
        float[] s = GestureRig.PART_SCALE[part];
        return new Vec3f(value0.getX() * (1f + (s[0] - 1f) * weight),
                value0.getY() * (1f + (s[1] - 1f) * weight),
                value0.getZ() * (1f + (s[2] - 1f) * weight));
    }

    private void eulerZYX(Quaternionf q, Vector3f dest) {
        m3.set(q).getEulerAnglesZYX(dest);
    }

    private Vec3f blendPos(int part, Vec3f value0) {
        Vector3f out = lastPos[part];
        if (crossWeight < 1f) va.set(snapPos[part]).lerp(rig.pos[part], crossWeight);
        else va.set(rig.pos[part]);
        out.set(value0.getX(), value0.getY(), value0.getZ()).lerp(va, weight);
        return new Vec3f(out.x, out.y, out.z);
    }

    /**
     * The vanilla angles are rebuilt as a ZYX quaternion, so both ends of the blend are slerped as
     * rotations, not as Euler angles.
     */
    private Vec3f blendRot(int part, Vec3f value0) {
        qa.rotationZYX(value0.getZ(), value0.getY(), value0.getX());
        Quaternionf target = rig.rot[part];

        // The head only partly follows the animation and keeps some of the vanilla look direction.
        if (part == 0) {
            // The head first slerps from vanilla toward its animated local rotation by headShare,
            // then is placed under the upper body's rotation; mul with a destination leaves
            // upperRot unchanged.
            qa.slerp(rig.headLocal, headShare, qb);
            target = rig.upperRot.mul(qb, qb);
        }
        if (crossWeight < 1f) target = snapRot[part].slerp(target, crossWeight, qb);
        Quaternionf out = lastRot[part];
        qa.slerp(target, weight, out);
        eulerZYX(out, va);
        return new Vec3f(va.x, va.y, va.z);
    }

    /**
     * Records the vanilla values as this part's last output. The left leg's position is raised by
     * 0.06 times weight.
     */
    private Vec3f passThrough(int part, TransformType type, Vec3f value0) {
        switch (type) {
            case POSITION -> {
                lastPos[part].set(value0.getX(), value0.getY(), value0.getZ());

                if (part == 5) return new Vec3f(value0.getX(),
                        value0.getY() + 0.06f * weight, value0.getZ());
            }
            case ROTATION -> lastRot[part].rotationZYX(value0.getZ(), value0.getY(), value0.getX());
            case BEND -> lastBendX[part] = lastBendZ[part] = 0f;
            default -> {}

        }
        return value0;
    }

    /**
     * The head has no bend.
     */
    private Vec3f blendBend(int part, Vec3f value0) {
        if (part == 0) return value0;

        bend(part);
        return new Vec3f(bendOut[0], bendOut[1], 0f);
    }

    private final float[] bendOut = new float[2];

    /**
     * Turns bend axis and amount into an x/z vector so that cross-fading and weighting are linear,
     * then converts back. Example: amount 1, axis 0, weight 0.5 gives axis 0, amount 0.5.
     * Near-zero amounts return axis 0.
     */
    private void bend(int part) {
        float x = rig.bendValue[part] * Mth.cos(rig.bendAxis[part]);
        float z = rig.bendValue[part] * Mth.sin(rig.bendAxis[part]);
        if (crossWeight < 1f) {
            x = Mth.lerp(crossWeight, snapBendX[part], x);
            z = Mth.lerp(crossWeight, snapBendZ[part], z);
        }
        x *= weight;
        z *= weight;
        lastBendX[part] = x;
        lastBendZ[part] = z;
        float value = Mth.sqrt(x * x + z * z);
        bendOut[0] = value < 1.0e-6f ? 0f : (float) Mth.atan2(z, x);
        bendOut[1] = value;
    }

    /**
     * Body offsets are added to the vanilla values and rotated about Y by yawCorr, so the whole
     * model turns to the wanted facing.
     */
    private Vec3f body(TransformType type, Vec3f value0) {
        switch (type) {
            case POSITION -> {
                Vector3f out = lastBodyPos;
                if (upperOnly) out.zero();
                else if (crossWeight < 1f)
                    out.set(snapBodyPos).lerp(rig.bodyPos, crossWeight).mul(weight);
                else out.set(rig.bodyPos).mul(weight);
                if (!upperOnly && yawCorr != 0f) out.rotateY(yawCorr);
                return upperOnly ? value0 : new Vec3f(
                        value0.getX() + out.x, value0.getY() + out.y, value0.getZ() + out.z);
            }
            case ROTATION -> {
                Quaternionf out = lastBodyRot;
                if (upperOnly) {
                    out.identity();
                    return value0;
                }
                Quaternionf target = crossWeight < 1f
                        ? snapBodyRot.slerp(rig.bodyRot, crossWeight, qb) : rig.bodyRot;
                qa.identity().slerp(target, weight, out);
                if (yawCorr != 0f) qa.rotationY(yawCorr).mul(out, out);
                eulerZYX(out, va);
                return new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
            }
            default -> {
            }
        }
        return value0;
    }

    /**
     * Moves the held item with the arm's bend: a bend pivot of the arm, an opposite bend about
     * another pivot, and then the fixed item placement. That placement is conjugated around the
     * result, so the result is in the item's own frame. Almost no bend, or an axis with a
     * near-zero sine, leaves the item unchanged.
     */
    private Vec3f item(int arm, boolean left, TransformType type, Vec3f value0) {
        if (type != TransformType.POSITION && type != TransformType.ROTATION) return value0;
        bend(arm);
        float axis = bendOut[0];
        float value = bendOut[1];
        if (Math.abs(value) < 1.0e-4f || Math.abs(Mth.sin(axis)) < 1.0e-4f)
            return value0;

        float cx = (left ? 1f : -1f) / 16f;
        ma.translation(cx, 0.25f, 0f)
                .rotate(value, Mth.cos(axis), 0f, Mth.sin(axis))
                .translate(-cx, -0.25f, 0f);

        mb.translation(0f, 0.25f, 0f)
                .rotate(-value, Mth.cos(-axis), 0f, Mth.sin(-axis))
                .translate(0f, -0.25f, 0f)
                .mul(ma);

        ma.rotationX(-Mth.HALF_PI).rotateY(Mth.PI)
                .translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);

        mb.mul(ma);
        ma.invert().mul(mb, mb);

        if (type == TransformType.POSITION) {
            mb.getTranslation(va);
            // Scaled by 16 to undo the /16 used to build the offsets.
            return new Vec3f(value0.getX() + va.x * 16f, value0.getY() + va.y * 16f, value0.getZ() + va.z * 16f);
        } else {
            mb.getNormalizedRotation(qa);
            eulerZYX(qa, va);
            return new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
        }
    }

    /**
     * Staged until the next clip actually starts, through startNow or a scheduled switch.
     */
    void nextMix(int poseRole, boolean mirror) {
        nextRole2 = poseRole;
        nextMirror2 = mirror;
    }

    private static final int[] MASK = {2, 3, 4};

    /**
     * Replaces parts 2-4 with the second role's sample. When mirrored, parts 3 and 4 swap and
     * channels 3 and 5 of part 2 flip sign. Part 1 channels 3 and 5 are added instead of replaced,
     * with their sign flipped when mirrored.
     */
    private void mixSecond(float ct) {
        clip.sample(role2, ct, pose2);
        float w = mix2Weight;
        for (int p : MASK) {
            int src = mirror2 && p != 2 ? (p == 3 ? 4 : 3) : p;
            for (int c = 0; c < 12; c++) {
                float v = pose2[GestureClip.idx(src, c)];

                if (mirror2 && p == 2 && (c == 3 || c == 5)) v = -v;
                int i = GestureClip.idx(p, c);
                pose[i] += (v - pose[i]) * w;
            }
        }
        float sgn = mirror2 ? -1f : 1f;
        pose[GestureClip.idx(1, 3)] += sgn * w * pose2[GestureClip.idx(1, 3)];
        pose[GestureClip.idx(1, 5)] += sgn * w * pose2[GestureClip.idx(1, 5)];
    }

    /**
     * ANGLE marks channels 3, 4, 5, 6 and 8 of every part as angles to unwrap; FOOT marks channels
     * 10 and 11, which softStop does not scale.
     */
    private static final boolean[] ANGLE = new boolean[84];
    private static final boolean[] FOOT = new boolean[84];
    static {
        for (int part = 0; part < 7; part++) {
            for (int c : new int[]{3, 4, 5, 6, 8}) ANGLE[GestureClip.idx(part, c)] = true;
            FOOT[GestureClip.idx(part, 11)] = true;
            FOOT[GestureClip.idx(part, 10)] = true;
        }
    }
    private final float[] stopTurns = new float[84];
    private boolean stopWrapped;
    private final float[] stopDir = new float[2];

    /**
     * Makes arm channel 7 non-negative by adding 180 to channel 8, and keeps channel 8 within 180
     * of the previous frame. On the first stop frame it stores wrap offsets so angles shrink the
     * short way: 350° becomes -10° and eases to 0 rather than sweeping back. All non-foot channels
     * are then scaled by keep, replanted, and the root is lifted if the lowest point falls below
     * -0.01.
     */
    private void softStop(float keep) {

        for (int arm = 3; arm <= 4; arm++) {
            int ib = GestureClip.idx(arm, 7);
            if (pose[ib] < 0f) {
                pose[ib] = -pose[ib];
                pose[GestureClip.idx(arm, 8)] += 180f;
            }
            int id = GestureClip.idx(arm, 8);
            int a = arm - 3;
            if (stopWrapped)
                pose[id] += 360f * Math.round((stopDir[a] - pose[id]) / 360f);
            stopDir[a] = pose[id];
        }
        if (!stopWrapped) {

            for (int i = 0; i < pose.length; i++)
                stopTurns[i] = ANGLE[i]
                        ? Mth.wrapDegrees(pose[i]) - pose[i] : 0f;
            stopWrapped = true;
        }
        for (int i = 0; i < pose.length; i++)
            if (!FOOT[i]) pose[i] = (pose[i] + stopTurns[i]) * keep;
        GestureRig.applyPlant(pose);

        float low = rig.lowest(pose);
        if (low < -0.01f) pose[GestureClip.idx(0, 1)] -= low;
    }

    /**
     * Rotates the root x/z around a point pivotPx along z and adds the turn to the root yaw
     * channel. Example: turn 90, pivot 0, (x=0, z=10) becomes (10, 0).
     */
    private void applyTurn() {
        float r = turn * Mth.DEG_TO_RAD;
        float c = Mth.cos(r), s = Mth.sin(r);
        int ix = GestureClip.idx(0, 0), iz = GestureClip.idx(0, 2);
        float x = pose[ix], z = pose[iz] - pivotPx;
        pose[ix] = c * x + s * z;
        pose[iz] = -s * x + c * z + pivotPx;
        pose[GestureClip.idx(0, 3)] += turn;
    }

    /**
     * Player position when playback became visible; applyHops measures drift from it.
     */
    private double hopX, hopZ;

    // World blocks to model pixels.
    private static final double BLOCK_TO_PX = 17.066666666666666;
    /**
     * A relative aim yaw and elevation equal to these reference values leave the pose unchanged;
     * AIM_REF_ARM is the arm pitch for full effect, and AIM_MAX_TURN limits the torso turn.
     */
    private static final float AIM_REF_YAW = -25.9f;
    private static final float AIM_REF_PITCH = -4.3f;
    private static final float AIM_REF_ARM = 80f;
    private static final float AIM_MAX_TURN = 70f;

    /**
     * Counts hops at every period from the first hop tick after visibleFrom. It moves the root
     * forward hops*hopPx minus the real forward drift and cancels sideways drift. Example: start
     * 90, hopTick 5, period 20, visible 100 gives a first hop at 115, and 2 hops by tick 140.
     */
    private void applyHops(float partial) {
        int period = clip.loopEnd - clip.loopStart;
        if (period <= 0) return;

        double tf = GestureClock.at(partial) - visibleFrom;

        long first = startTick + clip.hopTick;
        if (first <= visibleFrom) first += ((visibleFrom - first) / period + 1) * period;
        double sinceFirst = GestureClock.at(partial) - first;
        int hops = sinceFirst < 0 ? 0 : (int) (sinceFirst / period) + 1;

        if (tf < 0) return;

        double dx = Mth.lerp(partial, player.xo, player.getX()) - hopX;
        double dz = Mth.lerp(partial, player.zo, player.getZ()) - hopZ;
        float f = (Float.isNaN(forcedYaw) ? player.yBodyRot : forcedYaw)
                * Mth.DEG_TO_RAD;
        float c = Mth.cos(f), s = Mth.sin(f);
        double left = dx * c + dz * s;
        double fwd = -dx * s + dz * c;
        pose[GestureClip.idx(0, 0)] -= (float) (left * BLOCK_TO_PX);

        pose[GestureClip.idx(0, 2)] += (float) (hops * clip.hopPx - fwd * BLOCK_TO_PX);
    }

    /**
     * Cancels the player's movement since anchoring, so the pose stays fixed in the world. Drift
     * under 1e-4 blocks is ignored. ropeEnd clips also move both feet by the same forward amount.
     */
    private void applyWorldAnchor(float partial) {
        double dx = Mth.lerp(partial, player.xo, player.getX()) - worldX;
        double dz = Mth.lerp(partial, player.zo, player.getZ()) - worldZ;
        if (dx * dx + dz * dz < 1.0e-8) return;
        float f = worldYaw * Mth.DEG_TO_RAD;
        float c = Mth.cos(f), s = Mth.sin(f);
        double left = dx * c + dz * s;
        double fwd = -dx * s + dz * c;
        pose[GestureClip.idx(0, 0)] -= (float) (left * BLOCK_TO_PX);
        pose[GestureClip.idx(0, 2)] -= (float) (fwd * BLOCK_TO_PX);

        if (clip.ropeEnd) {
            pose[GestureClip.idx(5, 10)] -= (float) (fwd * BLOCK_TO_PX);
            pose[GestureClip.idx(6, 10)] -= (float) (fwd * BLOCK_TO_PX);
        }
    }

    /**
     * Returns the body yaw a rider is drawn with: head yaw minus the head-to-mount difference
     * clamped to ±85. Beyond 50° (2500 squared) a fifth of the difference is added back. Otherwise
     * the interpolated body yaw.
     */
    private float renderedBodyYaw(float partial) {
        if (player.isPassenger() && player.getVehicle() instanceof LivingEntity v
                && v.shouldRiderSit()) {
            float head = Mth.rotLerp(partial,
                    player.yHeadRotO, player.yHeadRot);
            float d = Mth.wrapDegrees(head
                    - Mth.rotLerp(partial, v.yBodyRotO, v.yBodyRot));
            if (d < -85f) d = -85f;
            if (d >= 85f) d = 85f;
            float body = head - d;
            return d * d > 2500f ? body + d * 0.2f : body;
        }
        return Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
    }

    /**
     * Places the pose at the carrier's interpolated position plus the link offset rotated by the
     * frame yaw, relative to the player, and expresses it in the carry facing. Feet get the same
     * lift and forward shift plus the link's plant values. A missing or removed carrier leaves the
     * pose and carryFacing untouched.
     */
    private void applyCarry(float partial) {
        CarryLinks.Link l = carry;
        Entity c = player.level().getEntity(l.carrierId);
        if (c == null || c.isRemoved()) return;
        float frame = CarryLinks.frameYaw(l, c, partial, GestureClock.now());
        carryFacing = frame + l.geo.facing();

        float r = frame * Mth.DEG_TO_RAD;
        float cr = Mth.cos(r), sr = Mth.sin(r);
        double ax = (cr * l.geo.x() - sr * l.geo.z()) * 0.05859375;
        double az = (sr * l.geo.x() + cr * l.geo.z()) * 0.05859375;
        double dx = Mth.lerp(partial, c.xOld, c.getX()) + ax
                - Mth.lerp(partial, player.xOld, player.getX());
        double dy = Mth.lerp(partial, c.yOld, c.getY())
                + l.geo.y() * 0.05859375
                - Mth.lerp(partial, player.yOld, player.getY());
        double dz = Mth.lerp(partial, c.zOld, c.getZ()) + az
                - Mth.lerp(partial, player.zOld, player.getZ());
        float f = carryFacing * Mth.DEG_TO_RAD;
        float cf = Mth.cos(f), sf = Mth.sin(f);
        float left = (float) ((dx * cf + dz * sf) * BLOCK_TO_PX);
        float fwd = (float) ((-dx * sf + dz * cf) * BLOCK_TO_PX);
        float up = (float) (dy * BLOCK_TO_PX);
        pose[GestureClip.idx(0, 0)] += left;
        pose[GestureClip.idx(0, 1)] += up;
        pose[GestureClip.idx(0, 2)] += fwd;

        for (int leg = 5; leg <= 6; leg++) {
            pose[GestureClip.idx(leg, 11)] += up + l.geo.plantY();
            pose[GestureClip.idx(leg, 10)] += fwd + l.geo.plantZ();
        }
    }

    /**
     * Aim strength follows arm part 3's pitch: 40 out of AIM_REF_ARM gives 0.5, and 0 or less does
     * nothing. The relative yaw from the shoulder to the target turns the torso, and the elevation
     * raises part 3. A damped, clamped share goes the other way on part 2.
     */
    private void applyAim(float partial) {
        float armPitch = pose[GestureClip.idx(3, 4)];
        float env = Mth.clamp(armPitch / AIM_REF_ARM, 0f, 1f);
        if (env <= 0f) return;
        float body = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        double px = Mth.lerp(partial, player.xo, player.getX());
        double py = Mth.lerp(partial, player.yo, player.getY());
        double pz = Mth.lerp(partial, player.zo, player.getZ());

        // Aim from the shoulder of the raised arm.
        float br = body * Mth.DEG_TO_RAD;
        double sx = px - Mth.cos(br) * 0.3125;
        double sz = pz - Mth.sin(br) * 0.3125;
        double sy = py + 20.625 / 16.0;
        double dx = aimX - sx, dy = aimY - sy, dz = aimZ - sz;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0e-3 && Math.abs(dy) < 1.0e-3) return;
        float worldYaw = (float) (Mth.atan2(-dx, dz)
                * Mth.RAD_TO_DEG);
        // Negated so that the relative yaw has the same sign as the torso yaw channel it is added
        // to.
        float rel = -Mth.wrapDegrees(worldYaw - body);
        float elev = (float) (Mth.atan2(dy, h)
                * Mth.RAD_TO_DEG);

        float turn = Mth.clamp(rel - AIM_REF_YAW, -AIM_MAX_TURN, AIM_MAX_TURN);
        pose[GestureClip.idx(1, 3)] += turn * env;

        pose[GestureClip.idx(3, 4)] += Mth.clamp(elev - AIM_REF_PITCH, -60f, 80f) * env;

        pose[GestureClip.idx(2, 4)] -= Mth.clamp(elev - AIM_REF_PITCH, -40f, 40f) * 0.6f * env;
    }

    @NotNull
    @Override
    public FirstPersonMode getFirstPersonMode(float partial) {
        return firstPersonVisible(partial)
                ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
    }

    /**
     * Hidden while carried and for solo head-locked clips. While stopping it shows for the first
     * 85% of the fade. Non-looping clips hide one tick before their fade completes, unless queued
     * or held.
     */
    private boolean firstPersonVisible(float partial) {
        if (clip == null) return false;
        if (carry != null) return false;
        if (clip.headLocked && !clip.isDuo()) return false;
        float t = elapsed(partial);
        if (state == State.STOPPING) return t - stopAt < stopLen * 0.85f;
        if (state == State.PLAYING && !clip.loops()) {
            if (clip.fade) return t < clip.duration - 1;
            return queued != null || hold || t < clip.duration + CLIP_FADE_OUT - 1;
        }
        return state == State.PLAYING;
    }

    @NotNull
    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
        return FIRST_PERSON;
    }
}
