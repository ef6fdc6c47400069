package com.solvinix.client.gesture;

import com.solvinix.activity.ActivityState;
import com.solvinix.client.ActivityClient;
import com.solvinix.client.voice.VoiceState;
import com.solvinix.compat.pocketlink.PocketLinkClient;
import com.solvinix.compat.voicechat.PocketMusicClient;
import com.solvinix.config.RanksClientConfig;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The contextual phone layer: brings out a phone while the player is on a
 * call, bobs along while they play music, and reacts to music heard nearby.
 * It fades out again once the reason is gone.
 *
 * <p>During a call the phone is held on the free arm's side. Its centre and
 * rotation are weighted blends of hand-authored per-state poses, and both
 * arms are IK'd against it.
 */
final class ContextPhone extends ArmKit {

	private static final int M_NONE = 0, M_CALL = 1, M_MUSIC = 2, M_REACT = 3;

	private static final int C_RING = 0, C_DIAL = 1, C_EAR = 2, C_TALK = 3, C_VIDEO = 4, CALLS = 5;

	/** Ticks per beat for the music and reaction motion. */
	static final double BEAT = 10.909090909090908;

	/** Where the phone hand grips, in tablet-local space; X is flipped by side. */
	private static final float[] GRIP   = {-1.2f, -0.4f, -2.3f};
	/** Per-state arc offset {x,y,z}, strongest halfway through a blend. */
	private static final float[][] ARC = {
		{ 0,  0.5f, 2 },
		{ 0,  1.0f, 3.5f }, { -1, 1, 4 }, { -1, 1, 4 }, { -1, 1.5f, 3 }};

	/** Dial taps: {tick within the 26-tick dial cycle, key x, key y} on the tablet. */
	private static final float[][] TAPS = {
		{ 2, -2.0f,  0.6f}, { 6, 0.4f, 1.2f}, {9, 2.6f, -0.4f},
		{14, -0.6f, -1.0f}, {17, 1.8f, 0.8f}, {22, 0,   -1.6f}};

	// =====================================================================
	//  State
	// =====================================================================

	private final AbstractClientPlayer player;
	private final boolean reactB; // per-player reaction style, picked from the UUID

	int phoneSide() { return phoneSide; }

	private int mode = M_NONE, wantMode = M_NONE;
	private int lastCallWant = C_EAR;

	float gate, gatePrev; // bus mixing weight

	// Call
	private final float[] cw = new float[CALLS], cwPrev = new float[CALLS];
	private final double[] cStart = new double[CALLS];
	private final boolean[] cOn = new boolean[CALLS];
	private double clock;
	private float tb, tbPrev, tg, tgPrev, gag, gagPrev;

	// Music
	private float run, runPrev, look, lookPrev, groove, groovePrev;
	/** groove amplitude, and the direction of the nearest music source */
	private float amp, ampPrev, srcYaw, srcYawPrev;
	private int talkK;
	private boolean voiceWas;
	private double reactStart;

	private int phoneSide = 1;         // committed side of the phone
	private boolean rFree, lFree, moving;
	private float armRMix, armRMixPrev, armLMix, armLMixPrev;

	// Output weights
	float bodyW, armRW, armLW;
	float liftAddR, liftAddL;

	/** Phone frame: translated to the tablet centre, then rotated to its pose. */
	final Matrix4f phoneFrame = new Matrix4f();

	boolean phoneShow; float phoneGate;
	long phoneStamp = -1;
	float phoneBodyYaw;

	ContextPhone(AbstractClientPlayer player) {
		this.player = player;
		// Scrambles the UUID hash and folds its high half into the low half before the modulo;
		// floorMod stays non-negative for negative hashes, and a remainder of 0 picks the grooving
		// style for about a third of players.
		int h = player.getUUID().hashCode() * 0x9e3779b1;
		reactB = Math.floorMod(h ^ (h >>> 16), 3) == 0;
	}

	private int state(boolean local) {
		if (!local) return ActivityClient.stateOf(player.getId());
		// A nonzero call state from the pocket link overrides the local activity state.
		int s = ActivityState.fromPocketCall(PocketLinkClient.localCallState());
		return s != 0 ? s : ActivityClient.localState();
	}

	private int flags(boolean local) {
		if (!local) return ActivityClient.flagsOf(player.getId());
		// Local player: merge the live pocket state into the activity flags.
		int f = ActivityClient.localFlags();
		// Flag bits: 2 music playing, 4 music shared, 8 music heard nearby, 0x20 video on; remote
		// players carry these, plus 0x10 for voice, in their activity flags.
		if (PocketLinkClient.musicPlaying()) f |= 2;
		if (PocketLinkClient.musicShared())  f |= 4;
		if (PocketLinkClient.videoOn())     f |= 0x20;
		if (PocketLinkClient.hearsMusic())   f |= 8;
		return f;
	}

	/** Is a call happening for this player. */
	boolean wantsCall(boolean local) {
		int s = state(local);
		// State 11 counts as a call too; tickCall maps it to dialling and 13 to ringing.
		return s == 11 || ActivityState.isCall(s);
	}

	/**
	 * Stays active while either gate is above 0.002, so the last interpolated frame of a fade-out
	 * still renders.
	 */
	boolean active() { return gate > 0.002f || gatePrev > 0.002f; }

	// =====================================================================
	//  Tick
	// =====================================================================

	void tick(boolean local, boolean callAllowed, boolean idle, boolean cut, boolean moving,
			  boolean rFree, boolean lFree, int tabletSide) {
		clock += 1.0;
		gatePrev = gate;
		System.arraycopy(cw, 0, cwPrev, 0, CALLS);
		tbPrev = tb; tgPrev = tg; gagPrev = gag;
		runPrev = run; lookPrev = look; groovePrev = groove; ampPrev = amp; srcYawPrev = srcYaw;
		armRMixPrev = armRMix; armLMixPrev = armLMix;
		this.moving = moving; this.rFree = rFree; this.lFree = lFree;

		int s = state(local);
		int f = flags(local);
		boolean call = !cut && callAllowed && (s == 11 || ActivityState.isCall(s));
		boolean music = !cut && idle && (f & 2) != 0;
		// Music heard nearby while standing still and not playing any.
		boolean react = !cut && idle && !moving && (f & 8) != 0
			&& (f & 2) == 0
			&& RanksClientConfig.contextMusicReactions() && (local || RanksClientConfig.contextShowOthers());

		// A call outranks music, and music outranks a reaction.
		wantMode = call ? M_CALL : music ? M_MUSIC : react ? M_REACT : M_NONE;
		int side = tabletSide != 0 ? tabletSide : rFree ? 1 : lFree ? -1 : 0;
		boolean sideChange = mode == M_CALL && side != phoneSide;

		// A new mode, or a new phone side during a call, is taken only once the bus has faded to
		// near zero, so one pose never cuts straight into another; the old mode keeps animating
		// while it fades out.
		if ((wantMode != mode || sideChange) && gate <= 0.01f) {
			mode = wantMode;
			phoneSide = side;
			// Cleared so the fresh mode can start fading in on this same tick.
			sideChange = false;
			if (mode == M_REACT) reactStart = clock;
			// A fresh call resets cOn so every state's start time is taken again on the next
			// tickCall.
			if (mode == M_CALL) Arrays.fill(cOn, false);
		}
		// Outside a call the side simply tracks the free hand; during a call it stays committed
		// until the gate has faded out.
		if (mode != M_CALL) phoneSide = side;

		// Bus weight: fades in a little slower than it fades out, and drops
		// fastest when cut.
		float target = wantMode == mode && mode != M_NONE && !sideChange
			&& (mode != M_CALL || phoneSide != 0) ? 1f : 0f;
		// Per-tick steps: a full fade-in takes about 7 ticks (0.15), a fade-out 5 ticks (0.2), and
		// 3 ticks when cut (0.34).
		gate = approach(gate, target, target > gate ? 0.15f : (cut ? 0.34f : 0.2f));

		// Arms blend in only while free and standing still.
		armRMix = approach(armRMix, rFree && !moving ? 1f : 0f, 0.2f);
		armLMix = approach(armLMix, lFree && !moving ? 1f : 0f, 0.2f);

		// Per-state advance.
		if (mode == M_CALL) tickCall(call ? s : -1, f, local);
		if (mode == M_MUSIC) {
			run = approach(run, moving ? 1f : 0f, 0.15f);
			// Remote players sharing their music follow the stream level;
			// otherwise a fixed default amplitude.
			float env = ((f & 4) != 0 && !local)
				? PocketMusicClient.level(player.getUUID(), 2000L) : 0f;
			// Shared stream levels map linearly: 0.45 and below give the 0.25 floor, 0.85 and
			// above give 1, and 0.65 gives 0.5. Levels up to 0.05 count as silence and use 0.6.
			amp = approach(amp, env > 0.05f ? Mth.clamp((env - 0.45f) / 0.40f, 0.25f, 1f) : 0.6f, 0.08f);
		}
		if (mode == M_REACT) tickReact();
	}

	private void tickCall(int s, int f, boolean local) {
		boolean video = (f & 0x20) != 0;
		boolean voice = local ? (VoiceState.flags(player.getUUID()) & 1) != 0
							  : (f & 0x10) != 0;
		float tbT = voice ? 1f : 0f;
		// Voice envelopes: tb closes 0.45 of the gap per tick rising and 0.2 falling; tg is slower
		// (0.25 up, 0.1 down) and drives the shift from the ear pose to the talk pose.
		tb += (tbT - tb) * (tbT > tb ? 0.45f : 0.2f);
		tg += (tbT - tg) * (tbT > tg ? 0.25f : 0.1f);
		// Counts voice onsets; its parity picks which of two chest spots the free hand uses while
		// talking.
		if (voice && !voiceWas) talkK++;
		voiceWas = voice;

		int want = s < 0 ? lastCallWant
			: s == 13 ? C_RING
			: video ? C_VIDEO
			: s == 11 ? C_DIAL
			: C_EAR;
		lastCallWant = want;
		for (int i = 0; i < CALLS; i++) {
			// The ear state also switches on the talk state, so both share a start time and the
			// talk pose can take over weight.
			boolean on = i == want || (i == C_TALK && want == C_EAR);
			if (on && !cOn[i]) cStart[i] = clock;
			cOn[i] = on;
		}
		// While at the ear, talking shifts weight from the ear pose to the talk pose.
		float talkShare = Mth.clamp(tg, 0f, 1f);
		for (int i = 0; i < CALLS; i++) {
			float t = i == want ? (i == C_EAR ? 1f - talkShare : 1f)
				: (i == C_TALK && want == C_EAR) ? talkShare : 0f;
			// Weights move 1/7 per tick, so a full crossfade between call states takes 7 ticks.
			cw[i] = approach(cw[i], t, 1f / 7f);
		}
		if (want == C_RING) {
			// The ring loop is 40 ticks; gag rises on every third cycle (cycle 2, 5, ...), i.e.
			// ticks 80 to 119 of each 120-tick stretch.
			int cycle = (int) ((clock - cStart[C_RING]) / 40.0);
			gag = approach(gag, (cycle % 3) == 2 ? 1f : 0f, 1f / 6f);
		} else gag = approach(gag, 0f, 1f / 6f);
	}

	private void tickReact() {
		double lt = clock - reactStart;
		look = approach(look, lt < 14 ? 1f : 0.45f, 0.12f);
		groove = approach(groove, lt > 2 * BEAT ? 1f : 0f, 0.08f);
		amp = 0.375f;

		// Turn toward the nearest music source within 12 blocks.
		int n = PocketLinkClient.musicSourcesNear(player.getX(), player.getY(), player.getZ(), 12.0, srcBuf);
		float target = 0f; double best = Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			double dx = srcBuf[i * 3] - player.getX(), dz = srcBuf[i * 3 + 2] - player.getZ();
			double d2 = dx * dx + dz * dz;
			// Sources within 0.5 blocks horizontally are skipped because their direction is
			// undefined.
			if (d2 < 0.25 || d2 >= best) continue; // on top of the player, or farther than the best so far
			best = d2;
			// 57.295776 converts radians to degrees; the result is then taken relative to the body
			// yaw, and the turn is clamped to ±70 degrees below.
			float world = (float) (Mth.atan2(-dx, dz) * 57.295776f);
			target = -Mth.wrapDegrees(world - player.yBodyRot);
		}
		srcYaw += (Mth.clamp(target, -70f, 70f) - srcYaw) * 0.2f;
	}

	/**
	 * Room for 8 sources as x, y, z triples.
	 */
	private final double[] srcBuf = new double[24];

	// =====================================================================
	//  Pose
	// =====================================================================

	private static double beat(float partial) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// Driven by world game time, so every player's beat lines up; with no level the beat stays
		// at 0.
		double t = mc.level == null ? 0 : (mc.level.getGameTime() + partial);
		// At 20 ticks per second, 10.909 ticks per beat is 110 beats per minute.
		return t / BEAT;
	}

	void compute(float partial, GestureRig rig, float[] pose, float lookYaw, float lookPitch, long frame) {
		Arrays.fill(pose, 0f);
		float g = Mth.lerp(partial, gatePrev, gate);
		bodyW = g;
		armLW = armRW = 0f;
		liftAddL = armLW;
		
		liftAddR = 0f;
		phoneShow = false;
		armR.clear();
		armL.clear();
		if (mode == M_CALL) {
			callPose(partial, rig, pose, lookYaw, lookPitch, g, frame);
		}
		
		else if (mode == M_MUSIC) {
			musicPose(partial, rig, pose, lookYaw, lookPitch, g);
		}
		
		else if (mode == M_REACT) {
			reactPose(partial, rig, pose, lookYaw, lookPitch, g);
		}
		
		else rig.compute(pose);
	}

	/** Writes the head's yaw/pitch/roll (channels 3/4/5 of part 2) relative to
	 *  the torso values already in part 1, with yaw and pitch clamped. */
	private static void setHead(float[] pose, float yaw, float pitch, float roll) {
		// Head channels are stored relative to the torso, so the clamps apply to the absolute head
		// angle; effective pitch range is -60 to 40 degrees.
		float ty = pose[GestureClip.idx(1, 3)], tp = pose[GestureClip.idx(1, 4)], tr = pose[GestureClip.idx(1, 5)];
		pose[GestureClip.idx(2, 3)] = Mth.clamp(yaw, -75f, 75f) - ty;
		pose[GestureClip.idx(2, 4)] = Math.min(Mth.clamp(pitch, -60f, 60f), 40f) - tp;
		pose[GestureClip.idx(2, 5)] = roll - tr;
	}

	// ---------- MUSIC: bobbing to the player's own music ------------------------------

	/** Head and torso bob on the beat, blended between a standing and a moving
	 *  variant; hands rest near the chest and, on strong music, snap up late in
	 *  the phrase. */
	private void musicPose(float partial, GestureRig rig, float[] pose, float lookYaw, float lookPitch, float g) {
		double b = beat(partial);
		float a = Mth.lerp(partial, ampPrev, amp);
		float rn = Mth.lerp(partial, runPrev, run); // how much the player is moving

		float n = nod(b, 0.08, 0.22);
		// Side sway is on from beat 4 to beat 8 of each 8-beat phrase, with 0.6-beat fades.
		float side = phraseW(b, 4, 8, 0.6f);
		float sYaw = a * 7f * half(b, 0f) * side;
		float sPitch = 2f + a * 10f * n * (1f - 0.4f * side);
		float sRoll = a * (3f * half(b, 0.8f) + 4f * side * half(b, 0f));
		float sTp = a * 1.4f * n;
		float sTr = a * 2.2f * half(b, 1.6f);
		float sTy = a * 2.5f * half(b, 0.4f) * (1f - side);
		float rPitch = 1f + a * 8f * n;
		float rRoll = a * 4f * half(b, 0f);
		float rTp = a * n;
		float rTr = a * 1.5f * half(b, 1f);
		pose[GestureClip.idx(1, 4)] = Mth.lerp(rn, sTp, rTp);
		pose[GestureClip.idx(1, 5)] = Mth.lerp(rn, sTr, rTr);
		pose[GestureClip.idx(1, 3)] = Mth.lerp(rn, sTy, 0f);
		setHead(pose, lookYaw + (1f - rn) * sYaw, lookPitch + Mth.lerp(rn, sPitch, rPitch), Mth.lerp(rn, sRoll, rRoll));
		rig.compute(pose);
		frames(pose);

		// Arms lift alternately on each half of the beat.
		float lr = a * Math.max(0f, (float) Math.sin(Math.PI * b));
		float ll = a * Math.max(0f, (float) -Math.sin(Math.PI * b));

		// Beat kick added to the lift of arms that are not held by this layer.
		float runLift = a * 0.9f * kick(b, 3);
		float f = 1f - rn;
		float mixR = f * Mth.lerp(partial, armRMixPrev, armRMix);
		float mixL = f * Mth.lerp(partial, armLMixPrev, armLMix);
		// While running the mix is zero, so the whole kick goes to the arm lift.
		liftAddR = runLift * g * (1f - mixR);
		
		liftAddL = runLift * g * (1f - mixL);

		// Runs from 0 at amplitude 0.8 to 1 at 0.95, so the 0.6 default amplitude never snaps.
		float strong = Mth.clamp((a - 0.8f) / 0.15f, 0f, 1f);
		float snapW = phraseW(b, 5.6, 8, 0.45f) * strong;
		float snap = 0.6f * kick(b, 4);
		for (int i = 0; i < 2; i++) {
			Arm arm = i == 0 ? armR : armL;
			float s = i == 0 ? -1 : 1;
			// Resting near the chest, or snapped up and out late in the phrase.
			bodyPt(s * 3.3f, 13.4f, 2.7f); add(arm, 1f - snapW, w, s * 1f, -0.1f, -0.5f, 20f);
			bodyPt(s * (7.4f - snap), 22.4f + snap, 4.8f); add(arm, snapW, w, s * 1f, -0.4f, -0.3f, -40f);
			arm.lift = i == 0 ? lr : ll;
		}
		solve(rig, armR, 3, 2, -1);
		solve(rig, armL, 4, 3, 1);
		armRW = g * mixR;
		armLW = g * mixL;
	}

	// ---------- REACT: music heard nearby --------------------------------------------

	private void reactPose(float partial, GestureRig rig, float[] pose, float lookYaw, float lookPitch, float g) {
		double b = beat(partial);
		float lk = Mth.lerp(partial, lookPrev, look);
		float gr = Mth.lerp(partial, groovePrev, groove);
		float src = Mth.lerp(partial, srcYawPrev, srcYaw); // degrees toward the source
		float a = amp * gr;
		int side = src >= 0 ? 1 : -1;

		if (!reactB) {
			// Quiet listening: a small nod toward the source, one hand tapping the chest.
			float n = nod(b, 0.0, 0.22);
			pose[GestureClip.idx(1, 4)] = a * n;
			pose[GestureClip.idx(1, 5)] = a * 1.5f * half(b, 1.3f);
			pose[GestureClip.idx(1, 3)] = src * 0.12f * lk;
			setHead(pose, Mth.lerp(lk, lookYaw, src), lookPitch + 1f + a * 6f * n, a * 2.5f * half(b, 0.5f));
			rig.compute(pose);
			frames(pose);
			float pat = kick(b, 5);
			Arm arm = side > 0 ? armL : armR;
			float s = side > 0 ? 1 : -1;
			bodyPt(s * 6f, 13.4f - 0.4f * pat, 1.6f + 1.6f * (1f - pat));
			add(arm, a, w, s, -0.2f, -0.6f, 0f);
		} else {
			// Grooving: swaying torso and arms, with a point toward the source
			// late in each phrase.
			float n = nod(b, 0.08, 0.22);
			// Shifted one beat later, so the point spans beats 6.8 to 8.9 and runs into the first
			// beat of the next phrase.
			float pt = phraseW(b - 1, 5.8, 7.9, 0.4f) * gr;
			float gg = 1f - pt;
			float sw = half(b, 0f);
			pose[GestureClip.idx(1, 4)] = a * 1.8f * n;
			pose[GestureClip.idx(1, 5)] = a * 3f * sw * gg;
			pose[GestureClip.idx(1, 3)] = a * 6f * half(b, (float) (Math.PI / 2)) * gg + src * 0.25f * pt;
			setHead(pose, Mth.lerp(Math.max(lk, 0.6f * pt), lookYaw, src) + a * 5f * sw * gg,
					lookPitch + 2f + a * 8f * n * gg, a * 4f * sw);
			rig.compute(pose);
			frames(pose);
			double ph = Math.PI * b;
			for (int i = 0; i < 2; i++) {
				Arm arm = i == 0 ? armR : armL;
				float s = i == 0 ? -1 : 1;
				float sg = i == 0 ? 1 : -1;
				// The arm on the source side yields while pointing.
				float wt = ((s > 0) == (side > 0)) ? a * gg : a;
				bodyPt(s * 5f, 15.6f + 1.3f * sg * (float) Math.sin(ph), 4.6f + 0.8f * sg * (float) Math.cos(ph));
				add(arm, wt * 0.9f, w, s, -0.6f, -0.4f, 0f);
				arm.lift = a * 1.1f * Math.max(0f, (i == 0 ? 1 : -1) * sw);
			}
			// Point toward the source.
			Arm own = side > 0 ? armL : armR;
			float s = side > 0 ? 1 : -1;
			float ang = src * 0.75f * (float) (Math.PI / 180.0);
			bodyPt(s * 3f + 9f * Mth.sin(ang), 24f, 9f * Mth.cos(ang));
			add(own, pt, w, s, -0.7f, -0.2f, -30f);
		}
		solve(rig, armR, 3, 2, -1);
		solve(rig, armL, 4, 3, 1);
		armRW = g * Mth.lerp(partial, armRMixPrev, armRMix);
		
		armLW = g * Mth.lerp(partial, armLMixPrev, armLMix);
	}

	// ---------- CALL: blended, tablet IK'd between the hands --------------------------

	private void callPose(float partial, GestureRig rig, float[] pose, float lookYaw, float lookPitch, float g, long frame) {
		// tick() has already advanced the clock, so clock - 1 + partial runs from the previous
		// tick to the current one across the frame.
		double t = clock - 1.0 + partial;
		float b = Mth.lerp(partial, tbPrev, tb), tg2 = Mth.lerp(partial, tgPrev, tg), gg = Mth.lerp(partial, gagPrev, gag);

		float sum = 0f;
		for (int i = 0; i < CALLS; i++) sum += Mth.lerp(partial, cwPrev[i], cw[i]);
		// If every call weight is zero, dividing by 1 keeps them zero instead of dividing by zero.
		if (sum < 1e-4f) sum = 1f;
		float ms = phoneSide < 0 ? -1f : 1f;

		float tp = 0f, tr = 0f, ty = 0f, oy = 0f, op = 0f, orr = 0f, lk = 0f;
		float liftP = 0f, liftF = 0f; // lift of the phone arm / the free arm

		for (int i = 0; i < CALLS; i++) {
			float wi = Mth.lerp(partial, cwPrev[i], cw[i]) / sum;
			if (wi <= 0f) continue;
			double lt = t - cStart[i];
			switch (i) {
				case C_RING -> {
					double rl = lt % 40.0;
					float lkA = seg(rl, 1, 4) * (1f - 0.85f * win(rl, 11, 18, 3, 3));
					float lkB = seg(rl, 1, 5), perp = win(rl, 8, 19, 3, 3);
					tp += wi * Mth.lerp(gg, 4f * lkA, -5f * lkB); tr += wi * 0f; ty += wi * Mth.lerp(gg, 0f, -3f);
					oy += wi * Mth.lerp(gg, -14f * win(rl, 11, 18, 3, 3), 4f * perp);
					op += wi * Mth.lerp(gg, 0f, -3f * lkB); orr += wi * Mth.lerp(gg, 4f * lkA, 13f * perp);
					lk += wi * Mth.lerp(gg, lkA, lkB);
					liftP += wi * gg * 0.6f;
					liftF += wi * gg * 0.8f * perp;
				}
				case C_DIAL -> {
					tp += wi * 6f; tr += wi * 0f; ty += wi * 0f;
					oy += wi * 0f; op += wi * 0f; orr += wi * 3f;
					lk += wi; // directly at it
					liftF += wi * 0.3f;
				}
				case C_TALK -> {
					tp += wi * (1f + 0.8f * b * wave(t, 14f, 0f)); tr += wi * (2f * wave(t, 40f, 0f) - 2f * tg2);
					ty += wi * (-3f * tg2); oy += wi * (4f * tg2);
					op += wi * (2f + b * (3.5f * wave(t, 7f, 0f) + 1.2f * wave(t, 11f, 1f))); orr += wi * (-7f + 2f * wave(t, 31f, 0f));
					liftP += wi * 0.4f;
					liftF += wi * 0.3f * tg2;
				}
				case C_EAR -> {
					double el = lt % 40.0; float mm = 0f;
					// Two pitch nods per 40-tick loop, starting at ticks 6 and 17 and lasting 8
					// ticks each.
					for (int k = 0; k < 2; k++) { double u = el - (k == 0 ? 6 : 17); if (u >= 0 && u <= 8) mm = Math.max(mm, (float) Math.pow(Math.sin(Math.PI * u / 8.0), 2) * (u < 4 ? 1f : 0.6f)); }
					tp += wi * 1f; tr += wi * (2f * wave(t, 40f, 0f)); oy += wi * (8f * wave(t, 60f, 1f));
					op += wi * (2f + 6f * mm);
					orr += wi * -7f;
					liftP += wi * 0.4f;
				}
				default -> {
					float hi = win(lt, 2, 16, 3, 4);
					tp += wi * -1f; tr += wi * 1.5f * wave(t, 44f, 0f); ty += wi * -4f;
					op += wi * b * 2.5f * wave(t, 7f, 0f);
					orr += wi * (6f + 3f * hi + 2f * wave(t, 33f, 0f));
					lk += wi * 0.9f; liftP += wi * 0.3f;
					liftF += wi * 0.6f * hi;
				}
			}
		}
		// Roll and yaw take the side sign, so a left-hand call mirrors the right-hand pose.
		pose[GestureClip.idx(1, 4)] = tp; pose[GestureClip.idx(1, 5)] = tr * ms; pose[GestureClip.idx(1, 3)] = ty * ms;
		setHead(pose, lookYaw + oy * ms, lookPitch + op, orr * ms);
		
		frames(pose);

		// Look at the phone, weighted by `lk`.
		if (lk > 0.01f && phoneSide != 0) {
			// Needed here for the aim point; it is computed again after rig.compute, once the head
			// pose is final, because the ear poses are placed from the head.
			tabletCentre(t, partial, sum, ms, b, gg);
			headPt(0, 4, 3);
			float dx = cC.x - w.x, dy = cC.y - w.y, dz = cC.z - w.z;
			float aimY = (float) (Mth.atan2(dx, dz) * 57.295776f);
			float aimP = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.295776f);
			setHead(pose, Mth.lerp(Math.min(1f, lk), lookYaw, aimY) + oy * ms,Mth.lerp(Math.min(1f, lk), lookPitch, aimP) + op, orr * ms);
			frames(pose);
		}
		rig.compute(pose);
		// With no side there is no phone: the arms keep their cleared targets and nothing is
		// drawn.
		if (phoneSide == 0) return;

		// Held shape: where the tablet is, and which way it faces.
		tabletCentre(t, partial, sum, ms, b, gg);
		tabletRotation(t, partial, sum, ms, gg);

		// Phone hand IK's onto the grip point on the tablet; if the grip is out
		// of the arm's reach, the tablet is pulled in toward the shoulder.
		Arm phone = ms > 0 ? armR : armL, free = ms > 0 ? armL : armR;
		float sp = ms > 0 ? -1f : 1f;
		rot.transform(hR.set(GRIP[0] * ms, GRIP[1], GRIP[2])).add(cC);
		// Shoulder of the phone arm in upper-body space; sp is opposite in sign to ms.
		upper.transformPosition(sh.set(5f * sp, 10f, 0f));
		float L = hR.distance(sh);
		
		
		// 9.2 is the reach from the shoulder. Beyond it the grip is pulled onto that radius and
		// the tablet is shifted by the same offset so the hand stays on it; for example L = 11.5
		// scales the shoulder-to-grip vector by 0.8.
		if (L > 9.2f) { // beyond full extension
			tC.set(hR).sub(sh).mul(9.2f / L).add(sh);
			cC.add(tC.x - hR.x, tC.y - hR.y, tC.z - hR.z);
			hR.set(tC);
		}
		add(phone, 1f, hR, geoPole[0], geoPole[1], geoPole[2], 0f);
		
		phone.lift = liftP;

		// Free hand: taps the screen while dialling, gestures while talking.
		freeHand(free, t, partial, sum, ms, b, tg2, gg);
		
		free.lift = liftF;
		solve(rig, armR, 3, 2, -1);
		solve(rig, armL, 4, 3, 1);

		// The phone arm follows the gate fully; the free arm only as far as it is free.
		float fm = ms > 0 ? Mth.lerp(partial, armLMixPrev, armLMix) : Mth.lerp(partial, armRMixPrev, armRMix);
		if (ms > 0) { armRW = g; armLW = g * fm; } else { armLW = g; armRW = g * fm; }
		bodyW = g;

		// Where to draw it.
		if (g > 0.35f) {
			phoneShow = true; phoneGate = g;
			phoneFrame.identity().translate(cC).mul(phoneFrameRot());
			phoneStamp = frame;
			phoneBodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
		}
	}

	/** Tablet frame rotation (reused to avoid allocation). */
	private final Matrix4f rotM = new Matrix4f();
	private Matrix4f phoneFrameRot() { return rotM.identity().set3x3(rot); }

	// =====================================================================
	//  Held shape: centre and rotation
	// =====================================================================

	private final Vector3f cC = new Vector3f(), tC = new Vector3f(), eyeP = new Vector3f();
	private final Vector3f hR = new Vector3f(), sh = new Vector3f(), arcV = new Vector3f();
	private final Vector3f vx = new Vector3f(), vy = new Vector3f(), vn = new Vector3f();

	private final Vector3f lw = new Vector3f();
	private final Matrix3f rot = new Matrix3f();
	private final Quaternionf qs = new Quaternionf(), qt = new Quaternionf(), qsum = new Quaternionf();
	private final float[] geoPole = new float[3]; // blended IK pole for the phone arm

	/** Weighted blend of the per-state tablet centres into {@code cC}, plus an
	 *  arc offset that peaks halfway through a blend so transitions swing
	 *  rather than slide. Also blends the phone arm's pole into {@code geoPole}. */
	private void tabletCentre(double t, float partial, float sum, float ms, float b, float gg) {
		cC.zero(); arcV.zero();
		geoPole[0] = geoPole[1] = geoPole[2] = 0f;
		for (int i = 0; i < CALLS; i++) {
			float wi = Mth.lerp(partial, cwPrev[i], cw[i]) / sum;
			if (wi <= 0f) continue;
			double lt = t - cStart[i];
			float px, py, pz;
			switch (i) {
				case C_DIAL -> { bodyPt(-1.2f * ms, 20.2f, 8.6f); px = -0.9f; py = -0.4f; pz = -0.2f; }
				case C_RING -> {
					// Held in front with a slight shake while ringing.
					double rl = lt % 40.0; float shake = 0.22f * (float) Math.sin(Math.PI * rl);
					bodyPt(Mth.lerp(gg, -1.8f, -2.6f) * ms, Mth.lerp(gg, 21f, 22.6f), Mth.lerp(gg, 9f, 11f));
					w.add(shake, 0, 0);
					px = -0.9f; py = Mth.lerp(gg, -0.4f, -0.6f); pz = Mth.lerp(gg, -0.2f, 0f); }
				case C_EAR, C_TALK -> { headPt(-5.15f * ms, 3.3f, 0.9f); px = -0.55f; py = -0.6f; pz = 0.55f; } // at the ear
				default -> { bodyPt(-5.4f * ms, 27.4f, 9f); px = -0.8f; py = -0.6f; pz = 0f; } // video: raised in front
			}
			cC.add(w.x * wi, w.y * wi, w.z * wi);
			// The arc weight 4w(1-w) is 0 at w = 0 or 1 and peaks at 1 when w = 0.5; w = 0.25
			// gives 0.75.
			float k = 4f * wi * (1f - wi);
			arcV.add(ARC[i][0] * ms * k, ARC[i][1] * k, ARC[i][2] * k);
			geoPole[0] += px * ms * wi; geoPole[1] += py * wi; geoPole[2] += pz * wi;
		}
		cC.add(arcV);
	}

	/** Which way the screen faces: per-state rotations blended as weighted
	 *  quaternions, with signs kept on one hemisphere. */
	private void tabletRotation(double t, float partial, float sum, float ms, float gg) {
		qsum.set(0, 0, 0, 0);
		boolean first = true;
		for (int i = 0; i < CALLS; i++) {
			float wi = Mth.lerp(partial, cwPrev[i], cw[i]) / sum;
			if (wi <= 0f) continue;
			switch (i) {
				case C_RING, C_DIAL -> {
					// Face a point below and in front of the eyes; while ringing,
					// move it toward the eyes with gg. Dialling rolls it a little.
					headPt(0, 4, 3); eyeP.set(w).add(0f, -3f, -9f);
					if (i == C_RING && gg > 0f) eyeP.lerp(headPt2(), gg);
					lookRot(cC.x, cC.y, cC.z, eyeP, i == C_DIAL ? -6f * ms : 0f);
				}
				case C_EAR, C_TALK -> earFrame(ms);
				default -> { headPt(0, 4, 3); eyeP.set(w); lookRot(cC.x, cC.y, cC.z, eyeP, -7f * ms); } // face the eyes
			}
			rot.getNormalizedRotation(qt);
			// q and -q are the same rotation; flipping into the running sum's hemisphere stops
			// opposite-signed quaternions from cancelling in the blend.
			if (!first && qsum.dot(qt) < 0f) qt.mul(-1f);
			qsum.add(qt.x * wi, qt.y * wi, qt.z * wi, qt.w * wi);
			first = false;
		}
		// A near-zero sum falls back to identity so normalising cannot divide by zero.
		if (qsum.lengthSquared() < 1e-8f) qsum.identity();
		qsum.normalize();
		rot.set(qsum);
	}

	private final Vector3f eye2 = new Vector3f();
	private Vector3f headPt2() { headPt(0, 4, 3); return eye2.set(w); }

	/** Rotation whose Z axis points from (cx,cy,cz) to target, with optional roll in degrees. */
	private void lookRot(float cx, float cy, float cz, Vector3f target, float roll) {
		vn.set(target).sub(cx, cy, cz); // screen normal, toward the target
		// Falls back to +Z when the target coincides with the centre.
		if (vn.lengthSquared() < 1e-6f) vn.set(0, 0, 1);
		vn.normalize();
		vx.set(0, 1, 0).cross(vn); // horizontal right axis
		// A vertical normal makes the cross product vanish, so a fixed X axis is used instead.
		if (vx.lengthSquared() < 1e-6f) vx.set(-1, 0, 0);
		vx.normalize();
		vn.cross(vx, vy); // screen up
		if (roll != 0f) {
			float a = roll * (float) (Math.PI / 180.0), c = Mth.cos(a), s = Mth.sin(a);
			float x0 = vx.x, y0 = vx.y, z0 = vx.z;
			vx.set(x0 * c + vy.x * s, y0 * c + vy.y * s, z0 * c + vy.z * s);
			vy.set(-x0 * s + vy.x * c, -y0 * s + vy.y * c, -z0 * s + vy.z * c);
		}
		rot.setColumn(0, vx).setColumn(1, vy).setColumn(2, vn);
	}

	/** Screen held against the ear on the phone side, tilted along the head. */
	private void earFrame(float ms) {
		head.transformDirection(vn.set(ms, 0, 0));               // ear axis — facing normal
		head.transformDirection(vx.set(0f, -0.42f, 1.0f).normalize()); // tilted head-forward axis
		vn.cross(vx, vy);
		rot.setColumn(0, vx).setColumn(1, vy).setColumn(2, vn);
	}

	private void freeHand(Arm free, double t, float partial, float sum, float ms, float b, float tg2, float gg) {
		float fs = ms; // the free arm sits opposite the phone, so its x uses the phone side directly
		for (int i = 0; i < CALLS; i++) {
			float wi = Mth.lerp(partial, cwPrev[i], cw[i]) / sum;
			if (wi <= 0f) continue;
			double lt = t - cStart[i];
			switch (i) {
				// Ringing: the free hand comes up to the head when gg is high.
				case C_RING -> { if (gg <= 0f) break; double rl = lt % 40.0; float perp = win(rl, 8, 19, 3, 3); headPt(5f * ms, 6.6f + 0.7f * (float) Math.sin(Math.PI * rl / 2.5), 0.5f); add(free, wi * gg * perp, w, 0.9f * fs, -0.2f, -0.3f, 0f); }
				case C_DIAL -> { // moves between keys and taps the screen
					double dl = lt % 26.0; float kx = 0f, ky = 0f, touch = 0f;
					// Each key is approached from 3 ticks before its tap and reached 2 ticks
					// later; later keys override earlier ones because the loop runs in tick order.
					// Touch peaks at the tap tick and falls to zero 1.6 ticks either side. At dl =
					// 7 the finger sits on the second key and is halfway to the third.
					for (int k = 0; k < TAPS.length; k++) { float tt = TAPS[k][0]; if (dl >= tt - 3) { float u = smooth((float) ((dl - (tt - 3)) / 2.0)); kx = Mth.lerp(u, kx, TAPS[k][1]); ky = Mth.lerp(u, ky, TAPS[k][2]); } touch = Math.max(touch, Math.max(0f, 1f - (float) Math.abs(dl - tt) / 1.6f)); }
					// Finger rests in front of the screen and touches down at each tap.
					rot.transform(lw.set((kx * 0.6f + 0.3f) * ms, ky * 0.6f, 0.55f + 2.4f * (1f - touch))).add(cC);
					add(free, wi, lw, 0.9f * fs, -0.6f, -0.2f, 0f);
				}
				case C_TALK -> { // gestures at chest level, alternating between two spots per talk burst
					if (talkK % 2 == 0) bodyPt(9f * fs, 18.4f - 1.3f * b * (0.5f + 0.5f * wave(t, 8f, 0f)), 6f);
					else bodyPt(5.2f * fs, 19.4f - 1.2f * b * (0.5f + 0.5f * wave(t, 8f, 1.2f)), 8.6f);
					add(free, wi * 0.85f * tg2, w, fs, -0.6f, -0.2f, -55f); }
				case C_VIDEO -> { // waves early in the call, then gestures while talking
					float hi = win(lt, 2, 16, 3, 4);
					bodyPt((7.6f + 1.4f * wave(lt, 6f, 0f))  * fs, 26f, 5.2f);
					add(free, wi * hi, w, 0.9f * fs, -0.5f, -0.4f, -70f);
					bodyPt(8.4f * fs, 18.2f - 1.2f * b * (0.5f + 0.5f * wave(t, 8f, 0f)), 6.4f); add(free, wi * 0.7f * tg2 * (1f - hi), w, fs, -0.6f, -0.2f, -55f); }
			}
		}
	}

	// =====================================================================
	//  Shape primitives
	// =====================================================================

	private static float frac(double x) { return (float) (x - Math.floor(x)); }
	private static float nod(double b, double lead, double down) {
		float f = frac(b + lead);
		// Rises over the first `down` fraction of each beat and eases back over the rest; lead
		// moves the peak earlier, e.g. lead 0.08 and down 0.22 peak at beat fraction 0.14.
		if (f < down) return smooth((float) (f / down));
		return 1f - smooth((float) ((f - down) / (1.0 - down)));
	}
	/**
	 * Raised cosine that peaks at 1 on every whole beat; a higher power narrows the peak.
	 */
	private static float kick(double b, int sharp) { return (float) Math.pow(0.5 + 0.5 * Math.cos(6.2831855f * frac(b)), sharp); }
	private static float half(double b, float ph) { return (float) Math.sin(Math.PI * b + ph); }
	private static float phraseW(double b, double a, double c, float fade) { // window over [a,c] within each 8-beat phrase
		// Java's % keeps the sign of a negative beat, so the result is shifted into 0..8.
		double f = b % 8.0; if (f < 0) f += 8.0;
		return seg(f, a, a + fade) * (1f - seg(f, c - fade, c));
	}

	/**
	 * A zero-length segment acts as a step at a.
	 */
	private static float seg(double t, double a, double b) { return b > a ? smooth((float) ((t - a) / (b - a))) : (t >= a ? 1 : 0); }
	/** fadeIn/fadeOut smoothstep window over [a,b]. */
	private static float win(double t, double a, double b, double fi, double fo) { return seg(t, a, a + fi) * (1f - seg(t, b - fo, b)); }
	private static float smooth(float u) { u = Mth.clamp(u, 0f, 1f); return u * u * (3f - 2f * u); }
	/**
	 * Moves by at most step per call and never overshoots the target.
	 */
	private static float approach(float v, float target, float step) { return v < target ? Math.min(target, v + step) : Math.max(target, v - step); }
}
