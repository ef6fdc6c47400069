package com.solvinix.client.town;

import com.solvinix.Ranks;
import com.solvinix.compat.pocketlink.PocketLinkClient;
import com.solvinix.config.RanksClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Danse diégétique : quand une musique (PocketLink) sonne près d'un bourg, ses habitants libres qui l'entendent
 *  dansent sur un beat commun. Une fête de place (scène 19–21 ou bataille du bourg en phase 4) fait passer la
 *  chorégraphie aux bras levés. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
final class TownPosesDance {

    private TownPosesDance() {}

    /** Beat partagé, en ticks (110 bpm) : un seul rythme pour toute la place. */
    static final double BEAT = 10.909090909090908;

    private static final double RADIUS = 10.0;   // portée d'écoute d'une source (et marge autour du bourg)
    private static final double SCAN = 80.0;     // portée du radar de sources autour du joueur
    private static final float AMP = 0.6f;       // amplitude de la chorégraphie
    private static final int MAX_SRC = 8;        // sources du radar retenues au plus

    // Sources de musique ce tick (x,y,z...) : MAX_SRC du radar + la radio partagée du joueur local.
    private static final double[] SRC = new double[(MAX_SRC + 1) * 3];
    private static int nSrc;

    private static boolean loggedError;

    /**
     * LOW priority runs this after the default-priority subscribers of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTick(ClientTickEvent.Post e) {
        // No town data means there is nothing to animate, so the sources are not even scanned.
        if (!TownClient.any()) return;
        Minecraft mc = Minecraft.getInstance();
        Player self = mc.player;
        // While paused, danceW, danceWO and the festive weights stay where they are, so poses hold
        // instead of ramping.
        if (self == null || mc.level == null || mc.isPaused()) return;
        // Isolé : une erreur de la chorégraphie n'est journalisée qu'une fois.
        try {
            // Must run first: nearBourg and heard below read the SRC and nSrc written here for
            // this tick.
            sources(self);
            // Feu de fête par place (rampe douce 1 s : déclenche/termine sans à-coup).
            for (int s = 0; s < FEST_ID.length; s++) {
                // The previous value is kept so festiveOf can interpolate between ticks. Steps of
                // 0.05 per tick take 20 ticks (1 s) from 0 to 1.
                FEST_WO[s] = FEST_W[s];
                FEST_W[s] = Mth.clamp(FEST_W[s] + Mth.clamp((FEST_ON[s] ? 1f : 0f) - FEST_W[s], -0.05f, 0.05f), 0f, 1f);
            }
            // With no source, or dancing off in the config, near is false everywhere and current
            // dancers only ramp down.
            boolean on = nSrc > 0 && RanksClientConfig.contextNpcDance();
            for (TownClient.Bourg b : TownClient.bourgs()) {
                // Figures of a skipped bourg keep their danceW and danceWO unchanged this tick.
                if (TownClient.isAnim(b.id)) continue;       // bourg déjà animé ailleurs → pas de danse
                List<TownClient.Fig> figs = b.figs;
                // Test de proximité musique UNE FOIS par bourg, avant de tester chaque PNJ.
                boolean near = on && nearBourg(b);
                // FEST_ON only changes here, every 20 ticks, but the FEST_W ramp above advances
                // every tick for all slots.
                if (TownClient.localTicks() % 20 == 0) festive(b);   // feu de fête réévalué toutes les 20 ticks
                for (int i = 0; i < figs.size(); i++) {
                    TownClient.Fig f = figs.get(i);
                    // Copied before the update so pose() can interpolate from the previous tick.
                    f.danceWO = f.danceW;
                    // Repos : ne danse pas ET aucune musique proche → rien à faire.
                    if (f.danceW <= 0f && !near) continue;
                    // Danse diégétique : musique proche, PNJ libre et à portée d'oreille.
                    boolean go = near && free(f) && heard(f);
                    float t = go ? 1f : 0f;
                    // Asymmetric ramp: up at 0.08 per tick (about 13 ticks to full), down at 0.05
                    // per tick (20 ticks).
                    f.danceW = Mth.clamp(f.danceW + Mth.clamp(t - f.danceW, -0.05f, 0.08f), 0f, 1f);
                }
            }
        } catch (RuntimeException ex) {
            // A failure drops the rest of this tick, so some weights may already be updated and
            // others not. Later failures are not logged.
            if (!loggedError) { loggedError = true; Ranks.LOGGER.warn("[bourg] village dance tick failed (logged once)", ex); }
        }
    }

    /** Radar : sources de musique ce tick → SRC. */
    private static void sources(Player self) {
        // The radar fills SRC in x,y,z triples and returns how many it found.
        nSrc = PocketLinkClient.enabled()
                ? PocketLinkClient.musicSourcesNear(self.getX(), self.getY(), self.getZ(), SCAN, SRC) : 0;
        // Capping at MAX_SRC keeps one triple free for the local radio: at nSrc = 8 it writes
        // indices 24–26, the last ones in SRC.
        if (nSrc > MAX_SRC) nSrc = MAX_SRC;   // clamp : le radar peut en rapporter plus
        // Radio de groupe partagée : le joueur local devient une source.
        if (PocketLinkClient.enabled() && PocketLinkClient.musicPlaying() && PocketLinkClient.musicShared()) {
            SRC[nSrc * 3] = self.getX(); SRC[nSrc * 3 + 1] = self.getY(); SRC[nSrc * 3 + 2] = self.getZ();
            nSrc++;
        }
    }

    /** Un bourg est-il à portée d'une source (rayon de place + marge), en plan horizontal. */
    private static boolean nearBourg(TownClient.Bourg b) {
        // Coarse horizontal test from the bourg's block centre. With radius 20 the reach is 20 +
        // 10 + 8 = 38 blocks. heard then does the precise check per figure.
        double r = b.radius + RADIUS + 8.0;
        for (int s = 0; s < nSrc; s++) {
            double dx = SRC[s * 3] - (b.ox + 0.5), dz = SRC[s * 3 + 2] - (b.oz + 0.5);
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }

    /** Une source porte-t-elle jusqu'au PNJ (≤ RADIUS) ? */
    private static boolean heard(TownClient.Fig f) {
        for (int s = 0; s < nSrc; s++) {
            // Full 3D distance, so a source on another floor or level is not heard.
            double dx = SRC[s * 3] - f.x, dy = SRC[s * 3 + 1] - f.y, dz = SRC[s * 3 + 2] - f.z;
            if (dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS) return true;
        }
        return false;
    }

    /** Peut-il danser librement : posé, immobile, visible, animé de près, dans une activité 0, 1, 10 ou 14,
     *  sans rôle de scène, pas assis à l'auberge, ni soldat ni rôle de bataille. */
    private static boolean free(TownClient.Fig f) {
        // Only figures with tickTier 0 or 1 dance. A fading-in figure (alpha below 0.5) does not
        // start.
        if (!f.placed || f.walking || f.alpha < 0.5f || f.tickTier > 1) return false;
        int a = f.act;
        if (a != 1 && a != 10 && a != 0 && a != 14) return false;
        if (f.scene != null && f.scene.k != null) return false;                 // rôle de scène
        if (f.inn != null && f.inn.seated) return false;                        // assis à l'auberge
        if (TownGarrisonClient.soldier(f) || BattleCast.roleOf(f) >= 0) return false;
        return true;
    }

    // Fête de place : slot direct-mapped par id de bourg,
    // W + WO = rampe douce 0→1 (la figure festive s'installe et s'efface sans claquer).
    private static final int MAX_FEST = 64;
    private static final int[] FEST_ID = new int[MAX_FEST];
    private static final boolean[] FEST_ON = new boolean[MAX_FEST];
    private static final float[] FEST_W = new float[MAX_FEST];
    private static final float[] FEST_WO = new float[MAX_FEST];

    /** Fête de place : une scène de kind 19, 20 ou 21 en cours dans ce bourg, ou une bataille du bourg en phase 4. */
    private static void festive(TownClient.Bourg b) {
        boolean on = false;
        if (TownSceneClient.any()) {
            double T = TownClock.now();
            List<TownSceneClient.Known> ks = TownSceneClient.of(b.id);
            for (int i = 0; i < ks.size() && !on; i++) {
                TownSceneClient.Known k = ks.get(i);
                int kind = k.scene.kind() & 0xFF;
                on = (kind == 19 || kind == 20 || kind == 21) && T >= k.scene.t0() && T <= k.end;
            }
        }
        // Bataille du bourg en phase 4 : fête aussi.
        if (!on && BattleClient.active() && BattleClient.bourgId() == b.id
                && BattleClient.phase() == 4) on = true;
        // Slot direct-mapped par id : un nouvel occupant du slot repart de zéro.
        int slot = Math.floorMod(b.id, FEST_ID.length);
        // Bourg ids that are equal modulo 64 share a slot. Each time one claims it, the other's
        // ramp restarts at 0.
        if (FEST_ID[slot] != b.id) { FEST_ID[slot] = b.id; FEST_W[slot] = 0f; FEST_WO[slot] = 0f; }
        FEST_ON[slot] = on;
    }

    private static float festiveOf(TownClient.Bourg b, float partial) {
        int slot = Math.floorMod(b.id, FEST_ID.length);
        // A bourg whose slot is held by another id reads as not festive.
        return FEST_ID[slot] == b.id ? Mth.lerp(partial, FEST_WO[slot], FEST_W[slot]) : 0f;
    }

    // ---- cibles de la danse, remises à zéro à chaque pose ----
    private static float D_RAP, D_LAP, D_RAR, D_LAR, D_RAY, D_LAY, D_RE, D_LE, D_HY, D_HP, D_LEAN, D_TW, D_DY, D_RK, D_LK;

    /** Compose la danse (bourrée, claps, bras levés) dans la pose, pondérée par le poids de danse. */
    static void pose(TownClient.Fig f, float partial, boolean simple) {
        // Below 0.001 the base pose is left untouched.
        float w = Mth.lerp(partial, f.danceWO, f.danceW);
        if (w <= 0.001f) return;
        w = TownClient.ease(w);
        // One beat is 1200 / 110 ≈ 10.91 ticks (20 ticks per second at 110 bpm). Every figure
        // reads the same clock, so the whole square stays in step.
        double b = TownClock.frame(partial) / BEAT;          // position en beats
        float c = smooth(festiveOf(f.bourg, partial));
        // Rotation de 32 beats : bourrée sur 0-16, claps de 16 à 32 (fondus sur 16-17 et 31-32) ;
        // la fête de place remplace les deux par les bras levés.
        double p32 = b % 32.0;
        // wb is 0 for p32 in 0–16, rises over 16–17, holds, then falls over 31–32.
        float wb = seg(p32, 16, 17) * (1f - seg(p32, 31, 32));
        float wc = c;
        // The three weights always add up to 1: (1-wb)(1-c) + wb(1-c) + c. At c = 1 only armsUp
        // remains.
        float wa = (1f - wb) * (1f - wc);
        wb *= 1f - wc;
        float a = AMP;
        // The figures accumulate with +=, so the targets must start from zero on each pose.
        D_RK = D_LK = D_DY = D_TW = D_LEAN = D_HP = D_HY = D_LE = D_RE = 0f;
        D_LAY = D_RAY = D_LAR = D_RAR = D_LAP = D_RAP = 0f;
        if (wa > 0) bourree(b, a, wa);
        if (wb > 0) claps(b, a, wb);
        if (wc > 0) armsUp(b, a, wc);
        // At w = 1 the dance targets replace these base angles entirely. At w = 0.5 the result
        // lies halfway between the two.
        TownPose.rAP = Mth.lerp(w, TownPose.rAP, D_RAP);   TownPose.lAP = Mth.lerp(w, TownPose.lAP, D_LAP);
        TownPose.rAR = Mth.lerp(w, TownPose.rAR, D_RAR);   TownPose.lAR = Mth.lerp(w, TownPose.lAR, D_LAR);
        TownPose.rAY = Mth.lerp(w, TownPose.rAY, D_RAY);   TownPose.lAY = Mth.lerp(w, TownPose.lAY, D_LAY);
        TownPose.rElbow = Mth.lerp(w, TownPose.rElbow, D_RE); TownPose.lElbow = Mth.lerp(w, TownPose.lElbow, D_LE);
        TownPose.hY = Mth.lerp(w, TownPose.hY, D_HY);      TownPose.hP = Mth.lerp(w, TownPose.hP, D_HP);
        TownPose.lean = Mth.lerp(w, TownPose.lean, D_LEAN); TownPose.twist = Mth.lerp(w, TownPose.twist, D_TW);
        // Height and knees are added rather than blended, and skipped when sitting so a seated
        // figure does not bounce.
        if (!TownPose.sitting) {
            TownPose.rootDy += w * D_DY;                    // jamais en assise
            TownPose.rKnee += w * D_RK; TownPose.lKnee += w * D_LK;
        }
    }

    // ============ Figure 1 — bourrée ============
    /** Phrase de 8 beats : pas rebondis sur place, bras pliés à la taille, puis un bras levé de 6.7 à 8 ;
     *  le bras levé alterne d'une phrase à l'autre. */
    private static void bourree(double b, float a, float k) {
        float n = nod(b, 0.0, 0.3f);                 // rebond par beat
        float hey = phrase(b, 6.7, 8.0, 0.3);        // 1 pendant le bras levé
        // The raised arm is the right one for b in 0–8, the left for 8–16, and so on.
        boolean right = (((int) Math.floor(b / 8.0)) & 1) == 0;   // bras actif de la phrase
        // Head and torso sway has a 4-beat period.
        float turn = (float) Math.sin(Math.PI * b / 2.0);
        float hr = right ? hey : 0f, hl = right ? 0f : hey;
        // bras actif : levé au ciel pendant hey ; sinon plié à la taille.
        D_RAP += k * ((1 - hr) * -12f + hr * 165f);  D_RAR += k * ((1 - hr) * 34f - hr * 16f);  D_RE += k * ((1 - hr) * 95f);
        D_LAP += k * ((1 - hl) * -12f + hl * 165f);  D_LAR += k * ((1 - hl) * 34f - hl * 16f);  D_LE += k * ((1 - hl) * 95f);
        D_HY += k * a * 18f * turn * (1 - hey);       // tête qui balance, figée pendant le bras levé
        D_HP += k * (1f + a * 4f * n - 8f * hey);     // tête qui suit le rebond, relevée au bras levé
        D_LEAN += k * (a * 3f * n - 4f * hey);        // penché sur le rebond, redressé au bras levé
        D_TW += k * a * 6f * turn;                    // le buste suit le balancement de la tête
        D_DY += k * a * 1.2f * n;
        D_RK += k * a * 10f * n; D_LK += k * a * 10f * n;
    }

    // ============ Figure 2 — claps ============
    /** Phrase de 8 beats : bras en avant et claps tous les 2 beats, puis bras levés sur la seconde moitié. */
    private static void claps(double b, float a, float k) {
        float hi = phrase(b, 4.0, 8.0, 0.5);         // 1 pendant les bras levés
        // Peaks at 1 on odd beats (every 2 beats). The cube sharpens the peak into a short clap.
        float clap = (float) Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * frac((b - 1.0) / 2.0)), 3);
        float sw = half(b, 0.0);
        float n = nod(b, 0.08, 0.22f);
        float pitch = (1 - hi) * 72f + hi * 160f;    // bras en avant, levés sur la seconde moitié
        // Roll is -20 at the clap and 10 between claps.
        float roll = -6f - 14f * clap + 16f * (1 - clap);   // mains qui se rejoignent au clap, s'écartent entre
        D_RAP += k * pitch; D_LAP += k * pitch;
        D_RAR += k * roll;  D_LAR += k * roll;
        D_RE += k * (1 - hi) * 45f; D_LE += k * (1 - hi) * 45f;   // coudes pliés au clap, tendus bras levés
        D_HY += k * a * 6f * sw;
        D_HP += k * (2f + a * 4f * n - 6f * hi);    // tête qui suit le rebond, relevée bras levés
        D_LEAN += k * (a * 2f * n - 3f * hi);
        D_TW += k * a * 4f * half(b, 1.1);          // buste qui balance, décalé de la tête
        D_DY += k * a * 0.8f * n;
        D_RK += k * a * 8f * n; D_LK += k * a * 8f * n;
    }

    // ============ Figure 3 — bras levés ============
    /** Fête de place : bras au ciel qui balancent, visage levé, rebond léger. */
    private static void armsUp(double b, float a, float k) {
        float sw = half(b, 0.0);
        float n = nod(b, 0.08, 0.22f);
        D_RAP += k * 165f; D_LAP += k * 165f;        // bras au ciel
        D_RAR += k * (24f + a * 8f * sw); D_LAR += k * (24f - a * 8f * sw);
        D_RE += k * 8f; D_LE += k * 8f;
        D_HP += k * (-4f + a * 3f * n);              // visage levé
        D_HY += k * a * 8f * sw;
        D_LEAN += k * (-2f + a * 1.5f * n);
        D_TW += k * a * 6f * sw;
        D_DY += k * a * 0.6f * n;
        D_RK += k * a * 6f * n; D_LK += k * a * 6f * n;
    }

    // ============ primitives (phase en beats) ============
    private static float frac(double x) { return (float) (x - Math.floor(x)); }
    /**
     * Clamps first, so inputs outside 0–1 give 0 or 1.
     */
    private static float smooth(float u) { u = Math.max(0f, Math.min(1f, u)); return u * u * (3 - 2 * u); }
    /** 0 → 1 (smooth) entre a et b en beats. */
    private static float seg(double x, double a, double b) { return smooth((float) ((x - a) / (b - a))); }
    /** Courbe 0→1 puis 1→0 à chaque beat : lead = avance de phase, down = part montante. */
    private static float nod(double b, double lead, float down) {
        // With down = 0.3 the curve reaches 1 at 0.3 of the beat and falls back to 0 at the beat's
        // end. lead shifts that timing earlier.
        float f = frac(b + lead);
        return f < down ? smooth(f / down) : 1f - smooth((f - down) / (1f - down));
    }
    /** Sinusoïde de période 2 beats, déphasée de ph. */
    private static float half(double b, double ph) { return (float) Math.sin(Math.PI * b + ph); }
    /** Créneau lissé entre a et c dans une phrase de 8 beats ; fade = largeur des bords en beats. */
    private static float phrase(double b, double a, double c, double fade) {
        // For the bourrée (6.7–8, fade 0.3): rises over 6.7–7.0, holds, falls over 7.7–8.0.
        double f = b % 8.0;
        return seg(f, a, a + fade) * (1f - seg(f, c - fade, c));
    }
}
