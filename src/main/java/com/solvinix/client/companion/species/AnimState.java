package com.solvinix.client.companion.species;

import java.util.Arrays;

/** The assembled input to a rig: actor intent (time, motion, affect) plus the settled actor state.
 *  {@link #detail} gates the heavier secondary layers. */
public final class AnimState {

    /* ---- the action repertoire ---- */

    /** Nothing scripted; the creature stands / idles / sits / sleeps on its own. */
    public static final int ACT_NONE = 0;
    /** Hind foot paws the ground (front paw for the winged). */
    public static final int ACT_SCRATCH = 1;
    /** Head turns to watch the surroundings. */
    public static final int ACT_LOOK_AROUND = 2;
    /** Nose works, head turns, a snuffle at the ground. */
    public static final int ACT_SNIFF = 3;
    /** A little spin / shake for the boneless and the dancers. */
    public static final int ACT_SPIN = 4;
    /** A pounce: coil in crouch, spring up, push through the air, soft landing. */
    public static final int ACT_JUMP = 5;
    /** A happy tail wag (or a wing fwarp) alongside a smile. */
    public static final int ACT_WAG = 6;
    /** Rise, reach both paws skyward, settle. */
    public static final int ACT_STRETCH = 7;
    /** Lick the chest/back, settled, like a cat. */
    public static final int ACT_GROOM = 8;

    /** How many classic actions exist. Unlocks append past this. */
    public static final int ACTION_COUNT = 9;

    /* ---- unlock surprises ---- */

    public static final int ACT_POUNCE = 9;       // front paws off the ground, big leap, forepaws land out of reach
    public static final int ACT_PLAY_BOW = 10;    // chest down, rump up, tail flung, yip-worthy cuteness
    public static final int ACT_SHAKE = 11;       // full body shudder (shake-off after rain)
    public static final int ACT_PET = 12;         // nuzzle up into your hand, tail high, hums
    public static final int ACT_EAT = 13;         // snuffle a treat, happy chomps
    public static final int ACT_PAW = 14;         // both forepaws reaching up toward you, claws splayed pleading, wagging
    public static final int ACT_ROLL = 15;        // one big lazy barrel roll (belly-up attempt)
    public static final int ACT_PLAY_DEAD = 16;   // frozen flat, X eyes, for a heartbeat
    public static final int ACT_FLIP = 17;        // a front flip / backflip
    public static final int ACT_SING = 18;        // head up, mouth open, singing, bouncing
    public static final int ACT_DIG = 19;         // frantic paw scoops into the ground
    public static final int ACT_HIDE = 20;        // duck low beside you, peeking over
    public static final int ACT_CHEER = 21;       // hop forward the way you're facing, happy arms + tail, proud
    public static final int ACT_GREET = 22;       // sprint up, skid, butt wiggle, full-body yip
    public static final int ACT_DANCE = 23;       // spiral bop
    public static final int ACT_ALERT = 24;       // peak-attention pose: perfect sit, ears up, sparkly
    public static final int ACT_YAWN = 25;        // huge mouth-open stretch, then flop asleep
    public static final int ACT_SIGNATURE = 26;   // the showpiece trick for the current skin
    public static final int ACT_CURL = 27;        // tight donut ball, tail over nose
    public static final int ACT_TIPTOE = 28;      // sneaky toe-walk on the points, tail tucked
    /**
     * Aliases share an id with their target (12 with ACT_PET, 20 with ACT_HIDE), so a switch may
     * list only one name of each pair; listing both is a duplicate case label and does not
     * compile.
     */
    public static final int ACT_NUZZLE = 12;      // alias of ACT_PET
    public static final int ACT_COWER = 20;       // alias of ACT_HIDE

    /** Unlocks continue straight after the last classic. */
    public static final int ACTION_COUNT_EX = 29;

    /**
     * Maps an action id onto the classic action a body without that trick performs instead;
     * classic ids pass through unchanged, unknown ids become {@link #ACT_NONE}.
     */
    public static int legacy(int act) {
        // Classic ids 0..8 pass through unchanged. Negative ids fall to the switch and come back
        // as ACT_NONE.
        if (act >= 0 && act < ACTION_COUNT) return act;
        // new surprises decay to their nearest old cousin
        return switch (act) {
            case ACT_PET, ACT_PAW -> ACT_WAG;
            case ACT_ROLL, ACT_DANCE -> ACT_SPIN;
            case ACT_ALERT, ACT_SING -> ACT_LOOK_AROUND;
            case ACT_POUNCE, ACT_FLIP, ACT_CHEER, ACT_SIGNATURE -> ACT_JUMP;
            case ACT_PLAY_DEAD, ACT_YAWN, ACT_GREET, ACT_PLAY_BOW, ACT_HIDE -> ACT_STRETCH;
            case ACT_DIG, ACT_EAT -> ACT_SNIFF;
            case ACT_SHAKE -> ACT_GROOM;
            case ACT_CURL -> ACT_GROOM;
            // ACT_TIPTOE (28), ids past ACTION_COUNT_EX and every other unlisted id end up here as
            // ACT_NONE.
            default -> ACT_NONE;
        };
    }

    /** Standing → settled-sit weight that drives the folded-legs pose. */
    public float stance = -1;               // -1 by default
    public float time;                      // animation clock
    public boolean onGround = true;         // false = airborne (jump tuck)
    public float vy;                        // vertical velocity, + = rising
    public float walkSpeed;                 // horizontal speed
    public float walkPhase;                 // gait clock
    public float landing;                   // touchdown squash weight
    public float sit;                       // sit weight 0..1
    public float sleep;                     // sleep weight 0..1
    public float fly = 1;                   // wing-spread 0..1
    public float headYaw;                   // watch-direction, radians relative to body
    public float headPitch;                 // look-up/down, radians
    public float turn;                      // body turn rate
    public float blink;                     // 0 open → 1 closed
    public float happy;                     // contentment 0..1

    /** Current classic scripted action. */
    public int action = ACT_NONE;
    /**
     * Widened action id. current() reads it only when it is at least ACTION_COUNT, so a classic
     * value stored here is ignored in favour of action.
     */
    public int actionEx = ACT_NONE;
    /** 0..1 progress of the current action. */
    public float actionT;

    /** Whether the more ornate animation layers are played. */
    public boolean detail = true;
    /** Per-animal seed. */
    public int seed;

    /* ---- expression ----
     * Eye/mouth variant the actor asks for. */
    public int expression = 0;
    /** Emote hearts shown above the head. */
    public int hearts;

    /** Neutral expression: whatever the shape's coat/builder painted. */
    public static final int EXPR_AUTO = 0;
    public static final int EXPR_NEUTRAL = 1;
    public static final int EXPR_JOY = 2;
    public static final int EXPR_SURPRISE = 3;
    public static final int EXPR_SLEEP = 4;
    /** Concentrated stare. */
    public static final int EXPR_FOCUS = 5;
    public static final int EXPR_SHY = 6;
    /** Puffed cheeks, narrowed eyes. */
    public static final int EXPR_POUT = 7;
    /** Heart-eyes smile for the bonded: big joy eyes plus upturned mouth. */
    public static final int EXPR_LOVE = 8;

    /* ---- secondary-motion spring slots ----
     * Four scalar springs the species rigs read for secondary motion. */
    public final float[] spring = new float[4];

    /** Resets every field except {@link #seed} to its default, in place. */
    public AnimState reset() {
        // The chained assignments zero every clock and weight. fly goes back to 1 and stance to -1
        // rather than 0. seed is left untouched so an animal keeps its variation across resets.
        time = walkSpeed = walkPhase = landing = sit = sleep = 0f; fly = 1f;
        headYaw = headPitch = turn = blink = happy = vy = 0f;
        onGround = true; stance = -1f;
        action = ACT_NONE; actionEx = ACT_NONE; actionT = 0f; detail = true; expression = EXPR_AUTO; hearts = 0;
        // Zeroed in place because the array is final, so any holder of the reference sees the
        // cleared springs.
        java.util.Arrays.fill(spring, 0f);
        return this;
    }

    /** Copies every field of another state into this one. */
    public AnimState set(AnimState s) {
        // Unlike reset(), this also copies seed. The result is a full clone of the source.
        time = s.time; walkSpeed = s.walkSpeed; walkPhase = s.walkPhase; stance = s.stance; onGround = s.onGround;
        vy = s.vy; landing = s.landing; sit = s.sit; sleep = s.sleep; fly = s.fly;
        headYaw = s.headYaw; headPitch = s.headPitch; turn = s.turn; blink = s.blink; happy = s.happy;
        action = s.action; actionEx = s.actionEx; actionT = s.actionT; detail = s.detail; seed = s.seed; expression = s.expression; hearts = s.hearts;
        // Copies values rather than sharing the array. Both arrays are always length 4.
        System.arraycopy(s.spring, 0, spring, 0, spring.length);
        return this;
    }

    /** 0..1 envelope of a specific action: rises over the first half, falls over the second,
     *  peaks at the action's midpoint and is 0 at both ends. 0 when a different action is active. */
    public float act(int which) {
        // Keyed only on the classic action field, so an unlock driven through actionEx never
        // lights this envelope; use play() for those.
        if (action != which) return 0f;
        float t = actionT;
        // sin(π·t) with t clamped to 0..1. For example t = 0.25 gives about 0.71, t = 0.5 gives 1,
        // and any t outside 0..1 gives 0.
        return (float) Math.sin(Math.PI * Math.max(0f, Math.min(1f, t)));
    }

    /** Widened trick bus: ids >= ACTION_COUNT come from actionEx. */
    public int current() { return actionEx >= ACTION_COUNT ? actionEx : action; }
    /** 0..1 envelope of whichever action owns the widened bus. */
    public float play(int which) {
        // Matches against current(), so a classic id also matches here whenever actionEx holds an
        // id below ACTION_COUNT.
        if (current() != which) return 0f;
        return (float) Math.sin(Math.PI * Math.max(0f, Math.min(1f, actionT)));
    }

    /** 1 = perfectly standing, falls as the creature folds into its settled pose. */
    public float stand() { return 1f - Math.max(sit, sleep); }
}
