/*
 * Drives context-dependent third-person animations for one player as a playerAnimator layer,
 * choosing a gesture each update from activity state, AFK status, rain, a held map or compass and
 * phone calls. update keeps the selection state and fade timers, and moves from clip to clip with
 * fades and crossfades taken from GestureLibrary; voice-driven and phone poses are used only when
 * no clip has weight. setupAnim samples the pose once per render frame into a shared buffer and
 * GestureRig, and get3DTransform then blends each model part from its vanilla value toward the rig
 * by a per-part weight. get3DTransform depends on the weight, flags and rig state that setupAnim
 * set earlier in the same frame. Marker sounds, anvil sparks, aiming at the activity block, and
 * hand matrices and prop data stored in package fields stamped with their frame come out of the
 * same pipeline.
 */
package com.solvinix.client.gesture;

import com.solvinix.activity.ActivityState;
import com.solvinix.client.ActivityClient;
import com.solvinix.client.AfkClient;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.voice.VoiceState;
import com.solvinix.compat.emotecraft.EmotecraftCompat;
import com.solvinix.compat.essential.EssentialCompat;
import com.solvinix.config.RanksClientConfig;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ContextLayer implements IAnimation {

    /**
     * Gesture kinds; each value except K_POCKET indexes CLIP_IDS, and K_POCKET is never looked up
     * there because apply maps it to no clip and the phone handles it.
     */
    static final int K_NONE = 0, K_COFFRE = 1, K_INVENTAIRE = 2, K_CHAT = 3,
            K_ETABLI = 4, K_FOUR = 5, K_ENCLUME = 6, K_ENCHANT = 7,
            K_ALAMBIC = 8, K_CARNET = 9, K_CARTE = 10, K_BOUSSOLE = 11,
            K_AFK_ASSIS = 12, K_AFK_DEBOUT = 13, K_PLUIE = 14,
            K_EXIT_SOL = 15, K_POCKET = 16;

    /**
     * Clip ids in GestureLibrary indexed by kind; slot 0 is null because K_NONE plays nothing.
     */
    private static final String[] CLIP_IDS = {
            null, "ctx_coffre", "ctx_inventaire", "ctx_chat", "ctx_etabli",
            "ctx_four", "ctx_enclume", "ctx_enchantement", "ctx_alambic",
            "ctx_carnet", "ctx_carte", "ctx_boussole", "ctx_afk_assis",
            "ctx_afk_debout", "ctx_pluie", "assis_sol_releve"
    };

    /**
     * Fade and crossfade lengths in units of the clock passed as now: FADE_ACTION is the short
     * fade-out used when decide sets cutNow, FADE_OUT the normal one.
     */
    static final int FADE_IN = 6;
    static final int FADE_OUT = 5;
    static final int FADE_ACTION = 3;
    static final int CROSS = 6;

    /**
     * Shorter crossfade used only when switching into the stand-up-from-floor clip.
     */
    static final int CROSS_EXIT = 4;

    /**
     * Fraction of the head rotation taken from the clip rather than from where the player looks,
     * unless a clip sets its own lookShare.
     */
    private static final float DEFAULT_SHARE = 0.7f;
    private static final float MAX_HEAD_PITCH = (float) Math.toRadians(40);
    private static final float MAX_TORSO_TURN = 25f;
    private static final float BLOCK_LOOK = 0.85f;
    /**
     * Squared limit of 8 blocks between the eye and the activity block's centre, beyond which the
     * layer does not aim at it.
     */
    private static final double MAX_BLOCK_DIST_SQ = 64.0;

    private static final FirstPersonConfiguration FIRST_PERSON =
            new FirstPersonConfiguration(true, true, true, true);

    final AbstractClientPlayer player;
    private final GestureRig rig = new GestureRig();

    /**
     * Two pose buffers sampled by GestureClip; poseB takes the outgoing clip during a crossfade
     * and then holds the blended result, so pose points at whichever buffer is final.
     */
    private final float[] poseA = new float[84];
    private final float[] poseB = new float[84];
    private float[] pose = poseA;

    int lodStamp;

    /**
     * kind is the gesture currently being played or faded; wantKind is the latest result of
     * decide, read by the voice and phone ticks and by wanted().
     */
    private int kind = K_NONE;
    private int wantKind = K_NONE;

    /**
     * NaN marks "no previous position yet" so the first trackMotion call measures zero movement.
     */
    private double lastX = Double.NaN;
    private double lastZ;
    private int stillTicks;

    /**
     * Updates left during which no gesture starts after the player used an item, swung or
     * crouched.
     */
    private int actionCool;

    /**
     * Rain is sampled every 20 updates and rainVotes counts consecutive disagreeing samples before
     * raining flips.
     */
    private int rainCheck;
    private int rainVotes;
    private boolean moving;
    private boolean raining;

    /**
     * Set when the gesture must be dropped quickly (fades use FADE_ACTION) and voice gestures are
     * suppressed; decide clears it only once the player is in a plain standing state.
     */
    private boolean cutNow;
    private boolean hasBlock;
    private double blockX, blockY, blockZ;

    /**
     * Previous/current pairs advanced once per update so render frames can interpolate them with
     * the partial tick.
     */
    private float legPrev;
    private float legCur;
    private float blockPrev;
    private float blockCur;
    /**
     * Clip time seen by the last sparks call; -1 means no sample yet, so the first call after a
     * gesture change only records.
     */
    private int lastSparkCt = -1;

    /**
     * Playing clip and the clip being crossfaded out, each with its own start time so both are
     * sampled at their own local time.
     */
    private GestureClip cur;
    private GestureClip prev;
    private double curStart;
    private double prevStart;
    /**
     * Start of the last crossfade, set far in the past so crossWeight reads as finished before any
     * crossfade.
     */
    private double crossAt = -1e9;
    /**
     * Overall layer weight fade: weightAt eases from wFrom at wAt to wTo over wLen units.
     */
    private float wFrom;
    private float wTo;
    private double wAt;
    private int wLen = 1;

    private final VoiceDriver vd = new VoiceDriver();
    private final VoicePose vp = new VoicePose();
    long seatStart = Long.MIN_VALUE;
    long stretchAt;
    int stretchIdx;

    /**
     * Frame number last computed by setupAnim; the values below are per-frame results read by
     * get3DTransform.
     */
    private long frameDone = -1;
    private boolean frameUse;
    /**
     * True while crouching or not in the standing pose; position and scale blending is then
     * skipped so vanilla crouch placement is kept.
     */
    private boolean crouchPose;
    private float weight;
    private float legMix;
    private float headShare = DEFAULT_SHARE;
    private float tiltRad;
    private float torsoYawRad;
    private float blockW;
    private float blockYawRad;
    private float blockPitchRad;

    private boolean voiceOn;
    private float vBodyW;
    private float vArmRW;
    private float vArmLW;
    private float vHopW;

    /**
     * Right and left hand frames filled by stampProps from the rig during a clip with props.
     */
    final Matrix4f handR = new Matrix4f();
    final Matrix4f handL = new Matrix4f();

    /**
     * Snapshot for drawing clip props: propFrame names the render frame the other prop fields
     * belong to, and is left unchanged on frames when props are not stamped.
     */
    long propFrame = -1;
    GestureClip propClip;
    float propScale = 1f;
    boolean propBlock;
    double propBX, propBY, propBZ;
    float propCt;
    float propYaw;
    float propHeadX, propHeadY, propHeadZ;
    boolean propTyping;

    /**
     * Scratch objects reused across calls so per-part transform queries allocate only their
     * returned Vec3f.
     */
    private final Quaternionf qa = new Quaternionf();
    private final Quaternionf qb = new Quaternionf();
    private final Quaternionf qc = new Quaternionf();
    private final Vector3f va = new Vector3f();
    private final Matrix4f ma = new Matrix4f();
    private final Matrix4f mb = new Matrix4f();
    private final Matrix3f m3 = new Matrix3f();
    private final float[] bendOut = new float[2];

    final ContextPhone phone;
    private boolean phoneOn;
    /**
     * Clip and start time for which marker sounds were last tracked, used to detect a clip change.
     */
    private GestureClip markerClip;
    private double markerStart;
    private int lastMarkerE;

    ContextLayer(AbstractClientPlayer player) {
        this.player = player;
        this.phone = new ContextPhone(player);
    }


    /**
     * Per-tick step: decide runs only when inLod is true, otherwise the wanted kind is K_NONE with
     * cutNow cleared, so the gesture fades at normal speed instead of being cut.
     */
    void update(Minecraft mc, double now, boolean inLod) {
        trackMotion();
        boolean local = player == mc.player;
        int want = K_NONE;
        if (inLod) {
            want = decide(mc, local);
        } else {
            cutNow = false;
            hasBlock = false;
        }
        wantKind = want;
        apply(want, now);

        legPrev = legCur;
        // Legs are animated only for the two allowlisted full-body clips, and only while the
        // player stands still, unmounted and uncrouched.
        boolean full = cur != null && cur.mask == GestureClip.Mask.FULL_BODY
                && legsAllowed(cur) && !moving && !player.isPassenger()
                && !player.isCrouching() && player.getPose() == net.minecraft.world.entity.Pose.STANDING;
        // Crouching or leaving the standing pose snaps both leg values to 0 so no frame
        // interpolates from an animated leg.
        if (player.isCrouching() || player.getPose() != net.minecraft.world.entity.Pose.STANDING) {
            legCur = 0f;
            legPrev = 0f;
        } else {
            // Moves 0.25 per update, so legs go from vanilla to fully animated in 4 updates.
            legCur = approach(legCur, full ? 1f : 0f, 0.25f);
        }
        blockPrev = blockCur;
        blockCur = approach(blockCur, (hasBlock && cur != null && kind != K_NONE) ? 1f : 0f, 0.25f);
        tickVoice(local, inLod);
        tickPhone(local, inLod);

        // Once a fade-out has reached zero the clips are released and kind returns to K_NONE,
        // letting voice and phone poses take over.
        if (cur != null && wTo <= 0f && weightAt(now) <= 0f) {
            prev = null;
            cur = null;
            kind = K_NONE;
        }
        // The outgoing clip is dropped CROSS units after the crossfade began, which also covers
        // the shorter CROSS_EXIT crossfade.
        if (prev != null && now - crossAt >= CROSS) prev = null;

        // Sparks and marker sounds are skipped for the local player in first person, where the
        // layer is not shown.
        boolean firstPerson = local && mc.options.getCameraType().isFirstPerson();
        if (kind == K_ENCLUME && cur != null && !firstPerson) sparks(mc, now);
        if (cur != null && cur.markers.length > 0 && !firstPerson) markers(now);
    }

    /**
     * Plays "sound:" markers of the current clip for each whole unit of elapsed clip time not yet
     * handled since the last call.
     */
    private void markers(double now) {
        int e = (int) Math.floor(now - curStart);
        // On a new clip or restart only the current unit is pending, so earlier markers of that
        // clip do not fire.
        if (markerClip != cur || markerStart != curStart) {
            markerClip = cur;
            markerStart = curStart;
            lastMarkerE = e - 1;
        }
        // Below half weight the units are marked as handled without sound, so a fading-in clip
        // does not replay a backlog once it passes 0.5.
        if (weightAt(now) < 0.5f) {
            lastMarkerE = e;
            return;
        }
        // Catch-up is limited to the last 21 units, and a non-looping clip stops once past its
        // duration; for example after a 50-unit pause only units e-20 to e are checked.
        for (int k = Math.max(lastMarkerE + 1, e - 20); k <= e && (cur.loops() || k <= cur.duration); k++) {
            int local = (int) cur.clipTime(k);
            for (GestureClip.Marker m : cur.markers) {
                if (m.tick() == local && m.event().startsWith("sound:")) {
                    // The text after the 6-character "sound:" prefix is the sound name handed to
                    // GestureSounds.
                    GestureSounds.play(player, m.event().substring(6));
                }
            }
        }
        lastMarkerE = Math.max(lastMarkerE, e);
    }

    /**
     * Only the AFK sitting clip and the stand-up-from-floor clip may move the legs.
     */
    private static boolean legsAllowed(GestureClip clip) {
        return CLIP_IDS[K_AFK_ASSIS].equals(clip.id) || CLIP_IDS[K_EXIT_SOL].equals(clip.id);
    }

    /**
     * Steps v toward target by at most step without overshooting, e.g. approach(0.9, 1, 0.25)
     * gives 1.
     */
    private static float approach(float v, float target, float step) {
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    /**
     * Tracks horizontal movement and stillness once per update and debounces the rain state.
     */
    private void trackMotion() {
        double x = player.getX();
        double z = player.getZ();
        if (Double.isNaN(lastX)) {
            lastX = x;
            lastZ = z;
        }
        double dx = x - lastX;
        double dz = z - lastZ;
        lastX = x;
        lastZ = z;
        // Moving means more than 0.03 blocks of horizontal travel since the last update (0.03² =
        // 0.0009).
        moving = dx * dx + dz * dz > 0.0009;
        // Capped so the counter cannot overflow during long idle periods.
        stillTicks = moving ? 0 : Math.min(stillTicks + 1, 10_000);
        if (++rainCheck >= 20) {
            rainCheck = 0;
            boolean r = player.level().isRainingAt(BlockPos.containing(
                    player.getX(), player.getEyeY(), player.getZ()));
            // A new rain value is accepted only after two consecutive samples agree on it, 20
            // updates apart; a sample equal to the current state resets the vote.
            if (r != raining) {
                if (++rainVotes >= 2) {
                    raining = r;
                    rainVotes = 0;
                }
            } else {
                rainVotes = 0;
            }
        }
    }

    /**
     * Picks the wanted gesture kind and sets cutNow and hasBlock as side effects; the checks run
     * from blocking states, through AFK, to activity, phone and held items.
     */
    private int decide(Minecraft mc, boolean local) {
        // Every early return before cutNow is cleared leaves it true, so hiding, emotes, vehicles
        // or actions cut the gesture with the short fade.
        cutNow = true;
        hasBlock = false;
        if (!local && !RanksClientConfig.contextShowOthers()) return K_NONE;

        if (player.isInvisible() || player.isSpectator() || player.isSleeping()
                || player.isFallFlying() || player.isSwimming() || player.isAutoSpinAttack()
                || player.isDeadOrDying() || player.isRemoved()
                || player.getPose() != net.minecraft.world.entity.Pose.STANDING) return K_NONE;
        if (player.getVehicle() instanceof net.minecraft.world.entity.LivingEntity
                || player.getVehicle() instanceof com.solvinix.mount.MountEntity) return K_NONE;

        if (ClientGestures.isPlaying(player)) return K_NONE;
        if (EssentialCompat.isEmoting(player) || EmotecraftCompat.isEmoting(player)) return K_NONE;
        // Using an item, swinging or crouching also arms a 4-update cooldown so the gesture does
        // not restart between quick actions.
        if (player.isUsingItem() || player.swinging || player.isCrouching()) {
            actionCool = 4;
            return K_NONE;
        }
        cutNow = false;
        if (actionCool > 0) {
            actionCool--;
            return K_NONE;
        }

        UUID id = player.getUUID();
        // AFK overrides activity: rain gives K_PLUIE, otherwise the player sits only when on the
        // ground, dry, unmounted and still.
        if (AfkClient.isAfk(id)) {
            if (raining) return K_PLUIE;
            boolean canSit = player.onGround() && !player.isInWater() && !player.isPassenger() && !moving;
            return canSit ? K_AFK_ASSIS : K_AFK_DEBOUT;
        }

        int st = local ? ActivityClient.localState() : ActivityClient.state(player.getId());
        int k = kindOf(st);
        // A phone call may replace no activity or chat, inventory or notebook, but not block-based
        // activities.
        if ((k == K_NONE || k == K_CHAT || k == K_INVENTAIRE || k == K_CARNET) && phone.wantsCall(local)) {
            return K_POCKET;
        }
        if (k != K_NONE) {
            // Only states that ActivityState marks as needing a block resolve its position, which
            // may leave hasBlock false if the block is unusable.
            if (ActivityState.needsBlock(st))
                resolveBlock(local ? ActivityClient.localPos() : ActivityClient.pos(player.getId()));
            return k;
        }

        // Map and compass poses appear only after 10 updates standing still, so they do not
        // flicker while walking.
        if (stillTicks >= 10) {
            if (isMap(player.getMainHandItem()) || isMap(player.getOffhandItem())) return K_CARTE;
            if (isCompass(player.getMainHandItem()) || isCompass(player.getOffhandItem())) return K_BOUSSOLE;
        }
        return K_NONE;
    }

    /**
     * Maps activity state codes to gesture kinds; codes 2 and 10 share the inventory pose, and
     * unknown codes give K_NONE.
     */
    private static int kindOf(int state) {
        return switch (state) {
            case 1 -> K_CHAT;
            case 2, 10 -> K_INVENTAIRE;
            case 3 -> K_CARNET;
            case 4 -> K_COFFRE;
            case 5 -> K_ETABLI;
            case 6 -> K_FOUR;
            case 7 -> K_ENCLUME;
            case 8 -> K_ENCHANT;
            case 9 -> K_ALAMBIC;
            default -> K_NONE;
        };
    }

    private static boolean isMap(net.minecraft.world.item.ItemStack s) {
        return !s.isEmpty() && s.is(net.minecraft.world.item.Items.FILLED_MAP);
    }

    private static boolean isCompass(net.minecraft.world.item.ItemStack s) {
        return !s.isEmpty() && (s.getItem() instanceof net.minecraft.world.item.CompassItem
                || s.is(net.minecraft.world.item.Items.RECOVERY_COMPASS));
    }

    /**
     * Sets the aim target to the centre of the packed block position when it is usable.
     */
    private void resolveBlock(long packed) {
        // Long.MIN_VALUE means no position is known.
        if (packed == Long.MIN_VALUE) return;
        int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
        // The chunk at block coordinates shifted right by 4 (16 blocks per chunk) must be loaded.
        if (!player.level().hasChunk(x >> 4, z >> 4)) return;
        double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
        double dx = cx - player.getX(), dy = cy - player.getEyeY(), dz = cz - player.getZ();
        // Measured from the eye to the block centre: a block 5 blocks away horizontally and 3
        // below gives 25 + 9 = 34, within the 64 limit.
        if (dx * dx + dy * dy + dz * dz > MAX_BLOCK_DIST_SQ) return;
        hasBlock = true;
        blockX = cx;
        blockY = cy;
        blockZ = cz;
    }

    /**
     * Moves from the current kind toward want, choosing between waiting, a stand-up transition, a
     * fade-out, a fresh fade-in or a crossfade.
     */
    private void apply(int want, double now) {
        // The stand-up clip plays to its end unless the player acts or moves; afterwards a K_NONE
        // wish fades out, while any other wish falls through with kind cleared.
        if (kind == K_EXIT_SOL) {
            if (!cutNow && !moving && cur != null && now - curStart < cur.duration) return;
            kind = K_NONE;
            if (want == K_NONE) {
                fadeTo(0f, cutNow ? FADE_ACTION : FADE_OUT, now);
                return;
            }
        }
        if (want == kind) return;

        // After at least 14 units of sitting, leaving the AFK pose goes through the stand-up clip;
        // kind becomes K_EXIT_SOL so later calls wait for it.
        if (kind == K_AFK_ASSIS && cur != null && !cutNow && !moving && now - curStart >= 14.0) {
            GestureClip exit = GestureLibrary.get(CLIP_IDS[K_EXIT_SOL]);
            if (exit != null) {
                crossTo(exit, now, CROSS_EXIT);
                kind = K_EXIT_SOL;
                return;
            }
        }

        // K_NONE and K_POCKET have no clip; a missing library entry is handled the same way.
        GestureClip next = (want == K_NONE || want == K_POCKET) ? null : GestureLibrary.get(CLIP_IDS[want]);
        if (next == null) {
            kind = K_NONE;
            // wTo > 0 avoids restarting a fade-out that is already running.
            if (cur != null && wTo > 0f) fadeTo(0f, cutNow ? FADE_ACTION : FADE_OUT, now);
            return;
        }

        // A new clip does not start while voice or phone poses are still visible; kind is left
        // unchanged, so the switch is retried on later updates until their gates close.
        if (cur == null && (vd.gate > 0.01f || phone.gate > 0.01f)) {
            return;
        }

        kind = want;
        lastSparkCt = -1;
        // A nearly invisible layer (weight at most 0.02) restarts with a fresh fade-in instead of
        // crossfading from an unseen clip.
        if (cur == null || weightAt(now) <= 0.02f) {
            cur = next;
            curStart = now;
            prev = null;
            fadeTo(1f, FADE_IN, now);
        } else {
            crossTo(next, now, CROSS);
        }
    }

    /**
     * Starts a crossfade of length len from the current clip to next, raising the layer weight
     * back to 1 if it was fading out.
     */
    private void crossTo(GestureClip next, double now, int len) {
        // When a crossfade is interrupted before its halfway point, the old outgoing clip, still
        // dominant, stays as prev and the barely visible current clip is dropped.
        if (prev == null || crossWeight(now) >= 0.5f) {
            prev = cur;
            prevStart = curStart;
        }
        cur = next;
        curStart = now;
        crossAt = now;
        crossLen = len;
        if (wTo < 1f) fadeTo(1f, CROSS, now);
    }

    /**
     * Length of the running crossfade, read by crossWeight.
     */
    private int crossLen = CROSS;

    /**
     * Starts a fade from the current eased weight, so changing target mid-fade causes no jump.
     */
    private void fadeTo(float target, int len, double now) {
        wFrom = weightAt(now);
        wTo = target;
        wAt = now;
        // At least 1 so weightAt never divides by zero.
        wLen = Math.max(1, len);
    }

    /**
     * Eased layer weight at time t: with wFrom 0, wTo 1, wLen 6 and t three units after wAt, u is
     * 0.5 and the result is inOutSine(0.5).
     */
    private float weightAt(double t) {
        float u = (float) Mth.clamp((t - wAt) / wLen, 0, 1);
        return wFrom + (wTo - wFrom) * GestureEasing.inOutSine(u);
    }

    /**
     * Eased progress of the crossfade from prev to cur, or 1 when no crossfade runs.
     */
    private float crossWeight(double t) {
        if (prev == null) return 1f;
        return GestureEasing.inOutSine((float) Mth.clamp((t - crossAt) / crossLen, 0, 1));
    }


    /**
     * Feeds the voice driver; voice gestures are allowed only with no clip playing or wanted, the
     * phone gate closed, and the player standing and uncrouched.
     */
    private void tickVoice(boolean local, boolean inLod) {
        boolean allowed = inLod && !cutNow
                && RanksClientConfig.contextVoiceGestures()
                && (local || RanksClientConfig.contextShowOthers())
                && VoiceState.available() && cur == null && wantKind == K_NONE
                && phone.gate <= 0.01f && !player.isCrouching()
                && player.getPose() == net.minecraft.world.entity.Pose.STANDING;

        float level = allowed ? VoiceState.level(player.getUUID()) : 0f;
        // Whispering counts only above the same 0.04 level used as the talking threshold elsewhere
        // in this layer.
        boolean whisper = allowed && level > 0.04f
                && VoiceState.whispering(player.getUUID());

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        boolean mainFree = player.getMainHandItem().isEmpty();
        boolean offFree = player.getOffhandItem().isEmpty();
        // Converts main/offhand emptiness to right/left hands according to the player's main arm.
        boolean rFree = mainRight ? mainFree : offFree;
        boolean lFree = mainRight ? offFree : mainFree;

        vd.tick(level, whisper, allowed, moving, player.onGround(), rFree, lFree);
    }

    private void tickPhone(boolean local, boolean inLod) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        boolean mainFree = player.getMainHandItem().isEmpty();
        boolean offFree = player.getOffhandItem().isEmpty();
        boolean rFree = mainRight ? mainFree : offFree;
        boolean lFree = mainRight ? offFree : mainFree;
        boolean heardTalking = VoiceState.level(player.getUUID()) > 0.04f;
        // A call pose is offered only when decide wants K_POCKET, no clip plays and no voice
        // gesture is active; idle additionally requires no detectable speech.
        boolean callOk = inLod && wantKind == K_POCKET && cur == null && !vd.active();
        boolean idle = inLod && cur == null && wantKind == K_NONE
                && !vd.active() && !heardTalking;
        boolean cut = cutNow || !inLod || player.isCrouching()
                || player.getPose() != net.minecraft.world.entity.Pose.STANDING;
        boolean mainTab = PhoneProp.isTablet(player.getMainHandItem());
        boolean offTab = PhoneProp.isTablet(player.getOffhandItem());
        // Tablet side: 1 for the right hand, -1 for the left, 0 for none, with the main hand
        // checked first.
        int tab = mainTab ? (mainRight ? 1 : -1) : offTab ? (mainRight ? -1 : 1) : 0;
        phone.tick(local, callOk, idle, cut, moving, rFree, lFree, tab);
    }


    /**
     * Emits an anvil spark burst when the clip time crosses 14 or 34 since the previous call.
     */
    private void sparks(Minecraft mc, double now) {
        int ct = (int) cur.clipTime((float) (now - curStart));
        int prevCt = lastSparkCt;
        lastSparkCt = ct;
        // Needs a prior sample, nearly full weight and the real anvil clip, so fades and
        // substitute clips stay silent.
        if (prevCt < 0 || weightAt(now) < 0.9f || !cur.id.equals(CLIP_IDS[K_ENCLUME])) return;
        // Detects a crossing rather than equality, so a skipped tick still fires; a loop wrap from
        // a high time back to a low one fires nothing.
        boolean hit = (prevCt < 14 && ct >= 14) || (prevCt < 34 && ct >= 34);
        if (!hit) return;
        // Only within 24 blocks of the camera.
        if (player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 24 * 24) return;
        Vec3 at;
        if (hasBlock) {
            // Just above the top face of the anvil block.
            at = new Vec3(blockX, blockY + 0.5 + 0.06, blockZ);
        } else {
            // Without a block, a point 1/16 block left of the body's centre line, 17/16 up and
            // 12.2/16 forward (pixel units) is rotated by body yaw into world space.
            float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
            float c = Mth.cos(yaw), s = Mth.sin(yaw);
            double k = 1.0 / 16.0;
            double lx = -1 * k, ly = 17 * k, lz = 12.2 * k;
            at = new Vec3(player.getX() + lx * c - lz * s, player.getY() + ly,
                    player.getZ() + lx * s + lz * c);
        }
        ClientFx.add(new FxEffects.SparkBurst(at, 0xFFC060, 8, 3, 0.02, 0.06, 0.25, System.nanoTime()));
    }


    /**
     * Active when a clip, voice pose or phone pose is live, the level gate passes and the player
     * is visible; never for the local player in first person.
     */
    @Override
    public boolean isActive() {
        if (cur == null && !vd.active() && !phone.active()) return false;
        if (!ContextClient.levelPass() || player.isInvisible()) return false;
        Minecraft mc = Minecraft.getInstance();
        return player != mc.player || !mc.options.getCameraType().isFirstPerson();
    }

    @Override
    public void tick() {
    }

    /**
     * Computes this frame's pose once; frameUse tells get3DTransform whether to touch any part.
     */
    @Override
    public void setupAnim(float partial) {
        if (!isActive()) {
            frameUse = false;
            return;
        }
        long f = ContextClient.frame();
        // setupAnim may be called more than once per frame; only the first call for a frame number
        // computes.
        if (f == frameDone) return;
        frameDone = f;

        double t = GestureClock.at(partial);
        crouchPose = player.isCrouching() || player.getPose() != net.minecraft.world.entity.Pose.STANDING;
        weight = cur == null ? 0f : weightAt(t);
        voiceOn = false;
        phoneOn = false;

        // Clips take priority over voice, and voice over phone.
        if (weight > 0f) {
            computeClip(t, partial, f);
        } else if (vd.active()) {
            computeVoice(partial);
        } else if (phone.active()) {
            computePhone(partial, f);
        }
        frameUse = weight > 0f || voiceOn || phoneOn;
    }

    /**
     * Samples the current clip, crossfades it with the previous one, applies leg and block
     * weights, then runs the rig and derives head-look values.
     */
    private void computeClip(double t, float partial, long frame) {
        float ct = cur.clipTime((float) (t - curStart));
        cur.sample(0, ct, poseA);
        pose = poseA;
        float share = share(cur);

        float c = crossWeight(t);
        if (prev != null && c < 1f) {
            prev.sample(0, prev.clipTime((float) (t - prevStart)), poseB);
            // poseB is blended toward poseA by c, so the blended result ends in poseB.
            ContextOverlay.blend(poseB, poseA, c);
            pose = poseB;
            share = Mth.lerp(c, share(prev), share);
        }

        legMix = Mth.lerp(partial, legPrev, legCur);
        // Channels 0 to 5 of group 0 are scaled by the leg weight, so they vanish with the legs
        // when the player moves.
        for (int ch = 0; ch <= 5; ch++) pose[GestureClip.idx(0, ch)] *= legMix;

        blockW = Mth.lerp(partial, blockPrev, blockCur);
        // Block aiming only edits the pose before the rig runs; its head angles are used later by
        // headTarget.
        if (blockW > 0f) aimAtBlock(partial);

        GestureRig.applyPlant(pose);
        rig.compute(pose);
        headShare = share;
        // Torso tilt and yaw from group 1 channels, converted from degrees, are taken out of the
        // head's look direction so the head keeps facing where the player looks.
        tiltRad = (pose[GestureClip.idx(1, 4)]
                + pose[GestureClip.idx(1, 7)]) * Mth.DEG_TO_RAD;
        torsoYawRad = pose[GestureClip.idx(1, 3)] * Mth.DEG_TO_RAD;

        // Props appear only once both the layer weight and the crossfade pass 0.5, with a
        // smoothstep scale reaching 1 at 0.95; e.g. pw 0.725 gives u 0.5 and scale 0.5.
        float pw = Math.min(weight, c);
        if (cur.props && pw >= 0.5f) {
            float u = Mth.clamp((pw - 0.5f) / 0.45f, 0f, 1f);
            propScale = u * u * (3f - 2f * u);
            stampProps(ct, partial, frame);
        }
    }

    private static float share(GestureClip clip) {
        return Float.isNaN(clip.lookShare) ? DEFAULT_SHARE : clip.lookShare;
    }

    /**
     * Computes the yaw and pitch from the interpolated eye to the block relative to the body, and
     * turns the torso half way toward it.
     */
    private void aimAtBlock(float partial) {
        double ex = Mth.lerp(partial, player.xo, player.getX());
        double ez = Mth.lerp(partial, player.zo, player.getZ());
        double ey = Mth.lerp(partial, player.yo, player.getY()) + player.getEyeHeight();
        double dx = blockX - ex, dy = blockY - ey, dz = blockZ - ez;
        double h = Math.sqrt(dx * dx + dz * dz);

        float body = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        // Yaw relative to the body is wrapped to -180..180 then clamped to ±75 degrees.
        float yawDeg = Mth.wrapDegrees((float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG) - body);
        yawDeg = Mth.clamp(yawDeg, -75f, 75f);
        // The horizontal distance is floored at 0.2 so a block directly below gives a finite pitch
        // instead of a sudden flip.
        float pitchDeg = (float) (-Mth.atan2(dy, Math.max(h, 0.2)) * Mth.RAD_TO_DEG);

        // The torso takes half the yaw with opposite sign, limited to ±25 and scaled by blockW; a
        // 40 degree yaw at full weight adds -20 to the torso yaw channel.
        float turn = Mth.clamp(-yawDeg * 0.5f, -MAX_TORSO_TURN, MAX_TORSO_TURN) * blockW;
        pose[GestureClip.idx(1, 3)] += turn;

        blockYawRad = yawDeg * Mth.DEG_TO_RAD;
        blockPitchRad = Mth.clamp(pitchDeg, -60, 80) * Mth.DEG_TO_RAD;
    }

    /**
     * Stores the hand frames, head position, clip time, body yaw, typing flag and block target for
     * prop drawing, tagged with frame.
     */
    private void stampProps(float ct, float partial, long frame) {
        rig.handFrame(pose, 3, handR);
        rig.handFrame(pose, 4, handL);
        Vector3f h = rig.pos[0];
        propHeadX = h.x + pose[GestureClip.idx(0, 0)];
        // The rig's head position is flipped in Y around 24 and negated in Z, then offset by group
        // 0 channels 0 to 2.
        propHeadY = 24f - h.y + pose[GestureClip.idx(0, 1)];
        propHeadZ = -h.z + pose[GestureClip.idx(0, 2)];
        propClip = cur;
        propCt = ct;
        propYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        Minecraft mc = Minecraft.getInstance();
        int flags = player == mc.player ? ActivityClient.localFlags() : ActivityClient.flags(player.getId());
        // Typing is bit 0 of the activity flags, used only in the chat pose.
        propTyping = kind == K_CHAT && (flags & 1) != 0;
        propBlock = hasBlock;
        propBX = blockX;
        propBY = blockY;
        propBZ = blockZ;
        propFrame = frame;
    }

    /**
     * Builds the voice pose; its weight is the driver gate times a smoothstep of three times the
     * session level, e.g. level 0.1 gives u 0.3 and 0.216 at full gate.
     */
    private void computeVoice(float partial) {
        if (!vd.active()) return;
        float gate = Mth.lerp(partial, vd.gatePrev, vd.gate);
        float e = Mth.lerp(partial, vd.sessionLevelPrev, vd.sessionLevel);
        float w = gate * smooth(Math.min(1f, e * 3f));
        if (w <= 0.001f) return;

        // Look yaw is head yaw minus body yaw, wrapped and negated.
        float lookYaw = -Mth.wrapDegrees(
                Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot)
                        - Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
        float lookPitch = Mth.lerp(partial, player.xRotO, player.getXRot());

        float bodyMix = Mth.lerp(partial, vd.bodyMixPrev, vd.bodyMix);
        float hopGate = Mth.lerp(partial, vd.hopGatePrev, vd.hopGate);
        // The driver clock minus one plus partial places the frame between the previous and
        // current driver ticks.
        vp.compute(vd, vd.clock - 1.0 + partial, partial, rig, poseA,
                lookYaw, lookPitch, bodyMix, hopGate);
        pose = poseA;

        voiceOn = true;
        vBodyW = w;
        vArmRW = w * Mth.lerp(partial, vd.armRPrev, vd.armR);
        vArmLW = w * Mth.lerp(partial, vd.armLPrev, vd.armL);
        vHopW = w;
    }

    /**
     * Builds the phone pose from the same relative head look as the voice pose; the phone supplies
     * its own part weights.
     */
    private void computePhone(float partial, long frame) {
        float lookYaw = -Mth.wrapDegrees(Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot)
                - Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
        float lookPitch = Mth.lerp(partial, player.xRotO, player.getXRot());
        phone.compute(partial, rig, poseA, lookYaw, lookPitch, frame);
        pose = poseA;
        phoneOn = true;
    }

    private static float smooth(float u) {
        return u * u * (3f - 2f * u);
    }


    /**
     * Maps a model part to an index and returns the vanilla value blended toward the rig; body and
     * held items have dedicated handlers.
     */
    @NotNull
    @Override
    public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type,
                                float tickDelta, @NotNull Vec3f value0) {
        if (!frameUse) return value0;

        int part;
        switch (modelName) {
            case "head" -> part = 0;
            case "torso" -> part = 1;
            case "rightArm" -> part = 2;
            case "leftArm" -> part = 3;
            case "rightLeg" -> part = 4;
            case "leftLeg" -> part = 5;
            case "body" -> {
                return body(type, value0);
            }
            case "rightItem" -> {
                return item(2, false, type, value0);
            }
            case "leftItem" -> {
                return item(3, true, type, value0);
            }
            default -> {
                return value0;
            }
        }

        float w = partWeight(part);
        Vec3f out = switch (type) {
            case POSITION -> {
                Vec3f p0 = w > 0f && !crouchPose ? blendPos(part, w, value0) : value0;
                // When clip legs are not active, the left leg's Y grows by up to 0.06 times
                // weight; at weight 1 and legMix 0 it is 0.06.
                if (part == 5 && weight > 0f) {
                    p0 = new Vec3f(p0.getX(), p0.getY()
                            + 0.06f * weight * (1f - (crouchPose ? 0f : legMix)), p0.getZ());
                }
                yield phoneOn ? shoulderLift(part, p0) : p0;
            }
            // The head uses headTarget while a clip plays, keeping some of the player's own look.
            case ROTATION -> w > 0f ? blendRot(part, w, value0) : value0;
            case BEND -> w > 0f && part != 0 ? blendBend(part, w) : value0;
            case SCALE -> w > 0f && !crouchPose ? scaled(GestureRig.PART_SCALE[part], w, value0) : value0;
            default -> value0;
        };
        return out;
    }

    private static Vec3f scaled(float[] s, float w, Vec3f value0) {
        return new Vec3f(
                value0.getX() * (1f + (s[0] - 1f) * w),
                value0.getY() * (1f + (s[1] - 1f) * w),
                value0.getZ() * (1f + (s[2] - 1f) * w));
    }

    /**
     * Per-part weight from the active source: clip weight (legs also times legMix), else phone
     * weights, else voice weights; legs get 0 from phone and voice.
     */
    private float partWeight(int part) {
        if (weight > 0f) {
            return (part == 4 || part == 5) ? weight * legMix : weight;
        }
        if (phoneOn) {
            return switch (part) {
                case 0, 1 -> phone.bodyW;
                case 2 -> phone.armRW;
                case 3 -> phone.armLW;
                default -> 0f;
            };
        }
        if (!voiceOn) return 0f;
        return switch (part) {
            case 0, 1 -> vBodyW;
            case 2 -> vArmRW;
            case 3 -> vArmLW;
            default -> 0f;
        };
    }

    /**
     * Lowers the Y of the arm being lifted by the phone, except when crouching.
     */
    private Vec3f shoulderLift(int part, Vec3f value0) {
        float lift = part == 2 ? phone.liftAddR
                : part == 3 ? phone.liftAddL : 0f;
        if (lift <= 0.001f || crouchPose) return value0;
        return new Vec3f(value0.getX(), value0.getY() - lift, value0.getZ());
    }

    /**
     * Linear blend from the vanilla position to the rig's position by w.
     */
    private Vec3f blendPos(int part, float w, Vec3f value0) {
        va.set(value0.getX(), value0.getY(), value0.getZ())
                .lerp(rig.pos[part], w);
        return new Vec3f(va.x, va.y, va.z);
    }

    /**
     * Converts the vanilla Euler angles (ZYX order) to a quaternion, slerps toward the rig
     * rotation by w and converts back.
     */
    private Vec3f blendRot(int part, float w, Vec3f value0) {
        qa.rotationZYX(value0.getZ(), value0.getY(), value0.getX());
        Quaternionf target = rig.rot[part];
        if (part == 0 && weight > 0f) target = headTarget(value0);
        qa.slerp(target, w, qb);
        m3.set(qb).getEulerAnglesZYX(va);
        return new Vec3f(va.x, va.y, va.z);
    }

    /**
     * Head target: vanilla look, pulled toward the block by 0.85 times blockW, is corrected for
     * torso tilt and yaw, mixed with the clip head by headShare, then placed under the upper body
     * rotation.
     */
    private Quaternionf headTarget(Vec3f value0) {
        float lookX = value0.getX(), lookY = value0.getY();
        if (blockW > 0f) {
            float k = BLOCK_LOOK * blockW;
            lookX = Mth.lerp(k, lookX, blockPitchRad);
            lookY = Mth.lerp(k, lookY, blockYawRad);
        }
        // Pitch relative to the tilted torso is limited to ±40 degrees.
        float relX = Mth.clamp(lookX - tiltRad, -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
        float relY = lookY + torsoYawRad;
        qc.rotationZYX(0, relY, relX).slerp(rig.headLocal, headShare);
        // The result is written into qc; upperRot is not modified.
        return rig.upperRot.mul(qc, qc);
    }

    private Vec3f blendBend(int part, float w) {
        bend(part, w);
        return new Vec3f(bendOut[0], bendOut[1], 0f);
    }

    /**
     * Scales the rig bend for part by w through its X/Z components; for w > 0 the axis stays the
     * same and the amount is multiplied by w, and a near-zero amount gives axis 0.
     */
    private void bend(int part, float w) {
        float x = rig.bendValue[part] * Mth.cos(rig.bendAxis[part]) * w;
        float z = rig.bendValue[part] * Mth.sin(rig.bendAxis[part]) * w;
        float value = Mth.sqrt(x * x + z * z);
        bendOut[0] = value < 1e-6f ? 0f : (float) Mth.atan2(z, x);
        bendOut[1] = value;
    }

    /**
     * Whole-body offsets from the rig, weighted by clip weight or else the voice hop weight, added
     * onto vanilla values.
     */
    private Vec3f body(TransformType type, Vec3f value0) {
        float w = weight > 0f ? weight : (voiceOn ? vHopW : 0f);
        if (w <= 0f || crouchPose) return value0;
        return switch (type) {
            case POSITION -> {
                va.set(rig.bodyPos).mul(w);
                yield new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
            }
            case ROTATION -> {
                qa.identity().slerp(rig.bodyRot, w, qb);
                m3.set(qb).getEulerAnglesZYX(va);
                yield new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
            }
            default -> value0;
        };
    }

    /**
     * Moves the held item with the forearm bend: a rotation about a pivot at height 0.25 beside
     * the arm, undone about the centre, is expressed in the item's holding frame.
     */
    private Vec3f item(int arm, boolean left, TransformType type, Vec3f value0) {
        if (type == TransformType.SCALE) return mapScale(left, value0);
        if (type != TransformType.POSITION && type != TransformType.ROTATION) return value0;
        float w = partWeight(arm);
        if (w <= 0f) return value0;

        bend(arm, w);
        float axis = bendOut[0];
        float value = bendOut[1];
        // Nothing to do for a negligible bend or one whose axis has no Z component.
        if (Math.abs(value) < 1e-4f || Math.abs(Mth.sin(axis)) < 1e-4f) return value0;

        float cx = (left ? 1f : -1f) / 16f;
        ma.translation(cx, 0.25f, 0).rotate(value, Mth.cos(axis), 0, Mth.sin(axis))
                .translate(-cx, -0.25f, 0);
        mb.translation(0, 0.25f, 0).rotate(-value, Mth.cos(-axis), 0, Mth.sin(-axis))
                .translate(0, -0.25f, 0).mul(ma);
        ma.rotationX(-Mth.HALF_PI).rotateY(Mth.PI).translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
        mb.mul(ma);
        // ma becomes the inverse holding transform and mb = ma⁻¹·bend·holding, giving the bend as
        // seen in the item's own frame.
        ma.invert().mul(mb, mb);

        if (type == TransformType.POSITION) {
            mb.getTranslation(va);
            // Translation comes out in blocks and is multiplied by 16 for model pixel units.
            return new Vec3f(value0.getX() + va.x * 16f, value0.getY() + va.y * 16f, value0.getZ() + va.z * 16f);
        }
        mb.getNormalizedRotation(qa);
        m3.set(qa).getEulerAnglesZYX(va);
        return new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
    }


    /**
     * Shrinks the held map while the map clip plays, e.g. weight 0.75 scales it to 0.25, with a
     * floor of 0.001.
     */
    private Vec3f mapScale(boolean left, Vec3f value0) {
        if (weight <= 0f || cur == null) return value0;
        if (!"ctx_carte".equals(cur.id)) return value0;
        // True when the queried hand is the main hand.
        boolean main = (player.getMainArm() == HumanoidArm.LEFT) == left;
        if (!isMap(main ? player.getMainHandItem() : player.getOffhandItem())) return value0;
        float k = Math.max(0.001f, 1f - weight);
        return new Vec3f(value0.getX() * k, value0.getY() * k, value0.getZ() * k);
    }

    @NotNull
    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }

    @NotNull
    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return FIRST_PERSON;
    }


    /**
     * One status line: clip and crossfade source, weight, leg, block and voice levels, voice mode
     * and voice base.
     */
    String debugLine() {
        double t = GestureClock.at(0f);
        String clip = cur == null ? "-" : (cur.id
                + (prev != null ? " (fondu depuis " + prev.id + ")" : ""));
        return String.format(Locale.ROOT,
                "  anim : %s  poids %.2f  jambes %.2f  bloc %.2f  voix %.2f mode %s (base %.2f)",
                clip, cur == null ? 0f : weightAt(t), legCur, blockCur, vd.sessionLevel, VOICE_MODES[vd.mode], vd.base);
    }

    /**
     * Labels indexed by the voice driver's mode.
     */
    private static final String[] VOICE_MODES = {"parle", "chuchote", "crie"};

    String clipId() {
        return cur == null ? null : cur.id;
    }

    int wanted() {
        return wantKind;
    }
}
