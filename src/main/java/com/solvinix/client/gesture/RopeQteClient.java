/*
 * Runs the client side of a two-player rope tug timing game and keeps rope effects between paired
 * players. start() arms a session from a state packet. While a session is armed, left/right
 * movement presses are mapped to the nearest beat, sent to the server and echoed locally as a
 * strong, weak or slip animation with a feedback chip. The server's advantage arrives through
 * advantage(). Each client tick pairs rope players, plays countdown and metronome sounds and
 * disarms the session, and each HUD frame smooths the advantage into a gauge, then fades out after
 * the end. All state is static and shared by these handlers, and clear() resets it.
 */
package com.solvinix.client.gesture;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Handlers are registered only on the client distribution, under the mod id "ranks".
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RopeQteClient {
    private RopeQteClient() {
    }

    // ── Libellés figés (les vraies touches sont lues en live) ────────────
    private static final String[] COUNT = {"Go !", "1", "2", "3"};
    /**
     * Fallback rule text; start() replaces rule with one built from the real key labels.
     */
    private static final String RULE = "Q / D en rythme";
    private static final String STRONG = "Forte !";
    private static final String WEAK = "Faible : hors rythme";
    private static final String SLIP = "Glissade ! mauvaise touche";
    /**
     * Indexed by min(streak, 6). Slots 0 and 1 are never drawn because a streak below 2 shows
     * STRONG instead, and the last slot covers any streak of 6 or more.
     */
    private static final String[] STREAK = {"", "", "Forte ! x2", "Forte ! x3", "Forte ! x4", "Forte ! x5", "Forte ! x6+"};

    /**
     * Milliseconds of GestureUi.ms() over which the HUD fades out once the session ends.
     */
    private static final int FADE_MS = 300;
    /**
     * Milliseconds a feedback chip stays visible after a press.
     */
    private static final int CHIP_MS = 450;

    // ── Session (local, jamais stockée) ───────────────────────────────────
    private static boolean armed;            // session corde en cours
    private static boolean initiator;        // rôle initiator
    /**
     * goTick and endTick are GestureClock ticks; presses are accepted from goTick - 5 up to
     * endTick.
     */
    private static long goTick;              // tick du GO
    private static long endTick;
    private static long slipUntil;           // anti-rebond / verrou glissade
    /**
     * Half of Long.MIN_VALUE keeps now < graceUntil false until a grace period is set.
     */
    private static long graceUntil = Long.MIN_VALUE / 2; // garde d'inputs après la fin
    /**
     * One bit per beat: beat >> 6 picks the word and beat & 63 the bit, so beat 70 lands in
     * USED[1], bit 6. Beats must stay within 0..127.
     */
    private static final long[] USED = new long[2];  // bits des battements déjà joués (128)
    /**
     * Seen from the initiator's side; the gauge draws it negated for the partner.
     */
    private static float adv;                // −1..+1, le serveur possède le résultat
    private static float shown;              // qte chasing adv — cosmétique seulement
    private static float amp = 1f;
    /**
     * chipMs is when the last chip started; endMs is when the session ended, and -1 means no
     * fade-out is pending.
     */
    private static long chipMs, endMs = -1;
    private static long lastFrameMs;
    /**
     * chip is 0 for none, 1 strong, 2 weak and 3 slip; lastBeat stops a metronome sound from
     * repeating within one beat.
     */
    private static int chip, streak, lastBeat = Integer.MIN_VALUE;
    private static String myFit = "", oppFit = "";
    private static final String[] KEYS = {"", ""};  // [0]=gauche, [1]=droite
    private static String rule = RULE;
    private static int oppFitW;
    /**
     * Cached text widths in the slot order listed above measure(); only slots 0 to 12 are filled.
     */
    private static final int[] WIDTH = new int[16];
    /**
     * Reset by start() because the rule text changes with the key labels.
     */
    private static boolean measured;
    private static KeyMapping[] keysCache;
    private static final int MAX_ROPES = 8;

    // ═══════════════ SESSION ═══════════════

    static void start(GestureStatePacket m) {
        // Records role and timing, wipes the previous session's beats, streak and chip, fits both
        // names and reads the current key labels. Without a local player nothing is armed.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Font f = mc.font;
        armed = true;
        initiator = "initiator".equals(m.role());
        goTick = m.startTick();
        // Bornes côté client : la durée vient du réseau.
        float w = m.turn();
        // The network duration is clamped to 0..2400 ticks and a non-finite value falls back to
        // 800, so turn 3000 gives goTick + 2400 and NaN gives goTick + 800.
        endTick = goTick + (Float.isFinite(w) ? Math.max(0, Math.min(2400, (int) w)) : 800);
        // fade() in milliseconds becomes a 0..1 factor; for example, 500 gives 0.5.
        amp = Mth.clamp(m.fade() / 1000f, 0f, 1f);
        // Clearing every beat bit lets each beat be played again in the new session.
        Arrays.fill(USED, 0L);
        slipUntil = Long.MIN_VALUE / 2;
        shown = 0f;
        adv = 0f;
        streak = chip = 0;
        chipMs = 0;
        endMs = -1;
        lastBeat = Integer.MIN_VALUE;
        // names[0] is the local player's name and names[1] the opponent's; a null opponent name is
        // passed as empty.
        String[] names = QteUi.fitNames(f, mc.player.getGameProfile().getName(),
                m.next() == null ? "" : m.next());
        myFit = names[0];
        oppFit = names[1];
        // The opponent width is measured once here instead of on every frame.
        oppFitW = f.width(oppFit);

        // Les touches réelles (jamais codées en dur : rebind, AZERTY…).
        KeyMapping[] ks = keys(mc);
        for (int i = 0; i < 2; i++) {
            String s = ks[i].isUnbound() ? "?" : ks[i].getTranslatedKeyMessage().getString();
            // A label longer than three characters becomes a left or right arrow; an unbound key
            // shows "?".
            KEYS[i] = s.length() > 3 ? (i == 0 ? "\u2190" : "\u2192") : s;
        }
        rule = KEYS[0] + " / " + KEYS[1] + " en rythme";
        // Forces measure() to run on the next frame, since WIDTH[0] depends on the new rule text.
        measured = false;
    }

    /** Avantage live de la tension (serveur). Entrée invalide ignorée. */
    static void advantage(float a) {
        if (Float.isFinite(a)) adv = Mth.clamp(a, -1f, 1f);
    }

    static void clear() {
        // Ends the session at once, with no fade-out and no input grace, and drops every rope slot
        // and the pair count.
        armed = false;
        endMs = -1;
        graceUntil = Long.MIN_VALUE / 2;
        lastFrameMs = 0;
        PAIRS_N = 0;
        for (int i = 0; i < ROPES.length; i++) ROPES[i] = null;
    }

    /** Vrai pendant la session corde et pendant la courte garde qui suit sa fin. */
    static boolean ownsMoveKeys() {
        return live() || GestureClock.now() < graceUntil;
    }

    // ═══════════════ SAISIE ═══════════════

    private static boolean live() {
        // Needs both an armed session and a local clip of exactly tir_corde_duo; presses and HUD
        // frames are ignored while any other clip name is reported.
        return armed && "tir_corde_duo".equals(GestureClient.localClip());
    }

    private static KeyMapping[] keys(Minecraft mc) {
        Options o = mc.options;
        KeyMapping[] k = keysCache;
        // The array is rebuilt only when the Options key fields point to other KeyMapping objects.
        // Rebinding keeps the same objects, so matching follows the new binding.
        if (k == null || k[0] != o.keyLeft || k[1] != o.keyRight) {
            k = keysCache = new KeyMapping[] {o.keyLeft, o.keyRight};
        }
        return k;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Only initial presses count, not repeats or releases; the remaining checks run in
        // press().
        if (!armed || e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        KeyMapping[] k = keys(mc);
        for (int i = 0; i < 2; i++) {
            // The left binding is tested first and the first match wins, so a key bound to both
            // sides counts as left.
            if (k[i].matches(e.getKey(), e.getScanCode())) {
                press(mc, i);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        if (!armed || e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        KeyMapping[] k = keys(mc);
        for (int i = 0; i < 2; i++) {
            // The same mapping for mouse buttons, so movement bound to a mouse button also plays.
            if (k[i].matchesMouse(e.getButton())) {
                press(mc, i);
                return;
            }
        }
    }

    /** Jamais annulé, jamais consommé : les mouvements marchent. */
    private static void press(Minecraft mc, int idx) {
        // Presses are dropped while a screen is open or without a connection, since a request
        // packet must be sent.
        if (!live() || mc.player == null || mc.screen != null || mc.getConnection() == null) return;
        long now = GestureClock.now();
        long rel = now - goTick;
        // Hors fenêtre de jeu ou pendant une glissade : rien n'est envoyé.
        if (rel < -5 || now > endTick || now < slipUntil) return;
        int beat = GestureDefs.cordeBeatNear(rel);
        // Signed offset in ticks from the nearest beat's time; it is negative for an early press.
        int dt = (int) (rel - GestureDefs.cordeBeatAt(beat));
        long bit = 1L << (beat & 63);
        // Each beat is sent once. The bit is set before grading, so a wrong key also uses up the
        // beat.
        if ((USED[beat >> 6] & bit) != 0) return; // anti double-envoi
        USED[beat >> 6] |= bit;

        // Le serveur possède le résultat.
        PacketDistributor.sendToServer(new GestureRequestPacket(
                11, "", null,
                GestureRequestPacket.ropeArg(idx, beat, dt), 0, 0, 0));

        String segment;
        // cordeKey gives the side expected on this beat. A wrong side resets the streak and locks
        // input for 10 ticks, while the key caps are dimmed and the ring is hidden.
        if (idx != GestureDefs.cordeKey(beat)) { // glissade : mauvaise touche
            segment = "tir_corde_duo_glissade";
            chip = 3;
            streak = 0;
            slipUntil = now + 10; // anti-rebond seulement
        } else if (Math.abs(dt) <= 2) {
            segment = "tir_corde_duo_forte";
            chip = 1;
            streak++;
        } else {
            segment = "tir_corde_duo_faible";
            chip = 2;
            streak = 0;
        }
        // Starts the chip's visible window and its rise animation.
        chipMs = GestureUi.ms();
        AbstractClientPlayer p = mc.player;
        boolean ok = ClientGestures.play(p,
                segment, initiator ? "initiator" : "partner", now, false, GestureClient.facing(p),
                false, 0, 0, 0, 0, 0, 0);
        // The guard clip is queued only when the segment actually started.
        if (ok) {
            ClientGestures.queue(p, "tir_corde_duo_garde");
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player the session and ropes are reset; PAIRS_N > 0 also triggers
        // this, so leftover ropes are dropped.
        if (mc.level == null || mc.player == null) {
            if (armed || PAIRS_N > 0) clear();
            return;
        }
        long now = GestureClock.now();
        pairRopes(mc, now); // hors garde : les cordes se dessinent aussi hors QTE
        if (!armed) return;
        String cur = GestureClient.localClip();
        // The session ends once the local clip is no longer tir_corde_duo, or 80 ticks after
        // endTick; endMs then starts the HUD fade-out.
        if (!"tir_corde_duo".equals(cur) || now > endTick + 80) {
            armed = false;
            endMs = GestureUi.ms();
            // Garde d'inputs brève si un segment corde joue encore.
            if (cur.startsWith("tir_corde_duo")) {
                // 67 ticks of grace during which ownsMoveKeys() stays true while a rope segment
                // still plays.
                graceUntil = now + 64 + 3;
            }
            return;
        }
        long rel = now - goTick;
        if (rel < -30 || rel > endTick - goTick) return; // hors fenêtre : pas de métronome
        // Avant t=0 : compte à rebours, un tick toutes les 10 ticks.
        int beat = rel < 0 ? (int) Math.floorDiv(rel, 10L)
                : GestureDefs.cordeBeatNear(rel);
        // floorDiv rounds toward negative infinity, so rel -25 gives beat -3 with at -30, and rel
        // -20 gives beat -2 with at -20.
        long at = rel < 0 ? (long) beat * 10L : GestureDefs.cordeBeatAt(beat);
        // The nearest beat can still lie ahead, so a sound plays only once rel reaches that beat's
        // time, and only once per beat.
        if (beat == lastBeat || rel < at) return;
        lastBeat = beat;
        // Compte à rebours avant le GO, note légère à chaque battement ensuite.
        if (rel <= 0) GestureUi.countdownTick(rel == 0);
        else mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f, 0.18f));
    }

    // ═══════════════ TABLEAU ═══════════════

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post e) {
        // Nothing is drawn unless a session is armed or a fade-out is pending.
        if (!armed && endMs < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        long ms = GestureUi.ms();
        long now = GestureClock.now();
        float fade = 1f;
        if (armed) {
            if (!live() || now < goTick - 30) return; // trop tôt ou clip corde absent
        } else {
            long age = ms - endMs;
            // Once FADE_MS has passed, the fade is over and endMs returns to -1; at an age of 150
            // ms the HUD draws at alpha 0.5.
            if (age >= FADE_MS) {
                endMs = -1;
                return;
            }
            fade = 1f - age / (float) FADE_MS;
        }

        Font f = mc.font;
        if (!measured) measure(f);
        // Lissage exponentiel de l'affichage vers l'avantage serveur.
        float dt = lastFrameMs == 0 ? 0 : Math.min(100, ms - lastFrameMs);
        lastFrameMs = ms;
        shown += (adv - shown) * (1f - (float) Math.exp(-dt / 70f));

        GuiGraphics g = e.getGuiGraphics();
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        int sw = g.guiWidth(), sh = g.guiHeight(), mx = sw / 2;
        g.pose().pushPose();
        // Moves the HUD forward in depth so it draws over other GUI layers.
        g.pose().translate(0, 0, 200);
        if (fade < 1f) GestureUi.beginAlpha(g, fade);

        // At least 1 tick, so a zero-length session does not divide by zero; before GO the timer
        // bar stays full.
        long duration = Math.max(1, endTick - goTick);
        float frac = now < goTick ? 1f : GestureUi.clamp01((float) (endTick - now) / duration);
        // The remaining ticks from max(now, goTick) to endTick are divided by 20, so 400 ticks
        // left passes 20.0.
        QteUi.gauge(g, f, mx, sh - 82, initiator ? shown : -shown, frac, (endTick - Math.max(now, goTick)) / 20f,
                myFit, oppFit, oppFitW);
        drawMetronome(g, f, mx, sh - 110, now, pt, ms);
        drawChip(g, f, mx, sh - 132, now, ms);

        // Alpha and pose are restored in the reverse order of setup.
        if (fade < 1f) GestureUi.endAlpha(g);
        g.pose().popPose();
    }

    // indices : 0 règle · 1 strong · 2 weak · 3 slipline · 4-7 comptes · 8-12 séries
    private static void measure(Font f) {
        // Streak entry i goes to WIDTH[6 + i], so entries 2..6 fill slots 8..12.
        WIDTH[0] = f.width(rule);
        WIDTH[1] = f.width(STRONG);
        WIDTH[2] = f.width(WEAK);
        WIDTH[3] = f.width(SLIP);
        for (int i = 0; i < COUNT.length; i++) WIDTH[4 + i] = f.width(COUNT[i]);
        for (int i = 2; i < STREAK.length; i++) WIDTH[6 + i] = f.width(STREAK[i]);
        measured = true;
    }

    // Ligne d'état : compte à rebours, puis retour de la dernière frappe, puis « Go ! » bref.
    private static void drawChip(GuiGraphics g, Font f, int mx, int y, long now, long ms) {
        long rel = now - goTick;
        if (rel < 0) {
            // The ceiling of -rel / 10, clamped to 1..3: rel -25 shows "3", rel -12 shows "2" and
            // rel -1 shows "1".
            int i = (int) Math.min(3, Math.max(1, (-rel + 10 - 1) / 10));
            QteUi.line(g, f, COUNT[i], WIDTH[4 + i], mx, y - 11, 0xFFF2C96A);
            QteUi.line(g, f, rule, WIDTH[0], mx, y, 0xFFE0D4C0);
            return;
        }
        // A recent chip takes priority over the "Go !" line.
        if (chip != 0 && ms - chipMs <= CHIP_MS) {
            // The chip starts 3 px low and rises by 3 times the eased progress over 120 ms.
            float rise = GestureUi.easeOut((ms - chipMs) / 120f) * 3;
            int yy = Math.round(y + 3 - rise);
            switch (chip) {
                case 1 -> {
                    // A streak of 2 or more shows its multiplier text, capped at the last entry.
                    int k = Math.min(streak, STREAK.length - 1);
                    if (k >= 2) QteUi.line(g, f, STREAK[k], WIDTH[6 + k], mx, yy, 0xFF7FE0A0);
                    else QteUi.line(g, f, STRONG, WIDTH[1], mx, yy, 0xFF7FE0A0);
                }
                case 2 -> QteUi.line(g, f, WEAK, WIDTH[2], mx, yy, 0xFFF2C96A);   // trop tôt/tard
                default -> QteUi.line(g, f, SLIP, WIDTH[3], mx, yy, 0xFFE06A50);
            }
            return;
        }
        // "Go !" bref juste après t=0.
        if (rel < 15) {
            QteUi.line(g, f, COUNT[0], WIDTH[4], mx, y, 0xFF7FE0A0);
        }
    }

    /** Métronome : touches réelles, témoin de battement, et anneau sur la touche
     *  attendue qui se resserre à l'approche du battement. */
    private static void drawMetronome(GuiGraphics g, Font f, int mx, int y, long now, float pt, long ms) {
        // The partial tick lets the ring shrink smoothly between game ticks.
        double rel = (now - goTick) + pt; // ticks depuis le GO, interpolés
        int boxX0 = mx - 46, boxX1 = mx + 46;
        GestureUi.plate(g, boxX0, y - 4, boxX1, y + 13, 0xFF523B2C);
        g.drawString(f, "\u25C0", boxX0 + 4, y, 0xFF8C7E6A, false);
        g.drawString(f, "\u25B6", boxX1 - 4 - 7, y, 0xFF8C7E6A, false);
        boolean slip = now < slipUntil;
        // Les touches RÉELLES ; grisées pendant une glissade.
        int wl = GestureUi.keycapW(f, KEYS[0], false), wr = GestureUi.keycapW(f, KEYS[1], false);
        // Key caps are centred 21 px left and right of the middle.
        int lx = mx - 21 - wl / 2, rx = mx + 21 - wr / 2;
        GestureUi.keycap(g, f, lx, y - 2, KEYS[0], false, false);
        GestureUi.keycap(g, f, rx, y - 2, KEYS[1], false, false);
        if (slip) {
            g.fill(lx, y - 2, lx + wl, y + 9, 0x99000000);
            g.fill(rx, y - 2, rx + wr, y + 9, 0x99000000);
        }
        // Battement le plus proche ; déjà passé ou déjà joué, on vise le suivant.
        int beat = rel < -2 ? 0 : GestureDefs.cordeBeatNear((float) rel);
        if (GestureDefs.cordeBeatAt(beat) + 2 < rel || (USED[beat >> 6] & (1L << (beat & 63))) != 0) {
            beat = Math.min(84, beat + 1);
        }
        // dtBeat is positive while the target beat is ahead; the centre light flashes within 1.5
        // ticks of the nearest beat after GO.
        double dtBeat = GestureDefs.cordeBeatAt(beat) - rel;
        double sinceBeat = rel - GestureDefs.cordeBeatAt(GestureDefs.cordeBeatNear((float) Math.max(0, rel)));
        boolean lit = rel >= 0 && Math.abs(sinceBeat) < 1.5;
        g.fill(mx - 2, y + 2, mx + 2, y + 6, lit ? 0xFFF4ECD8 : 0xFFB0A595);
        // Anneau masqué pendant une glissade et après la fin.
        if (slip || rel > endTick - goTick) return;
        int corde = GestureDefs.cordeKey(beat); // 1 = droite, sinon gauche
        boolean right = corde == 1;
        int bx = right ? rx : lx, bw = right ? wr : wl;
        // Half a pixel of margin per tick ahead, capped at 8 ticks: 6 ticks ahead grows the ring
        // by 3 px, and at or past the beat it grows by 0.
        int grow = (int) Math.round(Mth.clamp(dtBeat, 0, 8) * 0.5); // plus large loin du battement
        // Green uses the same ±2 tick window that press() grades as strong.
        boolean inWin = Math.abs(dtBeat) <= 2.0;
        ring(g, bx - 2 - grow, y - 4 - grow, bx + bw + 2 + grow, y + 11 + grow,
                inWin ? 0xFF7FE0A0 : 0xFFF2C96A);
    }

    private static void ring(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // One-pixel outline; the side strips skip the top and bottom rows already filled.
        g.fill(x0, y0, x1, y0 + 1, col);
        g.fill(x0, y1 - 1, x1, y1, col);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, col);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, col);
    }

    // ═══════════════ CORDES ═══════════════

    private static final GestureFx.RopeDuo[] ROPES = new GestureFx.RopeDuo[MAX_ROPES];
    /**
     * Scratch list of rope candidates for one tick; players past the sixteenth are ignored.
     */
    private static final AbstractClientPlayer[] CAND = new AbstractClientPlayer[16];
    /**
     * Pairs found on the last tick; onClientTick checks it to decide on a cleanup.
     */
    private static int PAIRS_N;

    /** Appaire les joueurs d'un clip corde dont les partenaires se désignent
     *  mutuellement, et entretient l'effet de corde de chaque couple. */
    private static void pairRopes(Minecraft mc, long now) {
        var source = mc.level.players();
        int n = 0;
        for (Player p : source) {
            if (n >= CAND.length) break;
            if (!(p instanceof AbstractClientPlayer ac)) continue;
            GestureLayer layer = ClientGestures.layer(ac);
            GestureClip c = layer == null ? null : layer.clip();
            // Candidates are players whose current clip has the rope flag set.
            if (c != null && c.rope) CAND[n++] = ac;
        }
        PAIRS_N = 0;
        for (int i = 0; i < n; i++) {
            AbstractClientPlayer ai = CAND[i];
            if (ai == null) continue;
            GestureLayer li = ClientGestures.layer(ai);
            // A candidate without a positive partner id cannot pair.
            int want = li == null ? 0 : li.ropePartner();
            if (want <= 0) continue;
            for (int j = i + 1; j < n; j++) {
                AbstractClientPlayer aj = CAND[j];
                GestureLayer lj = aj == null ? null : ClientGestures.layer(aj);
                // A pair forms only when each player names the other's entity id.
                if (aj == null || lj == null
                        || aj.getId() != want || lj.ropePartner() != ai.getId()) continue;
                // The player whose role is not "partner" becomes the mount, so each rope is keyed
                // by mount then rider.
                boolean iMount = !"partner".equals(li.roleName());
                AbstractClientPlayer mount = iMount ? ai : aj;
                AbstractClientPlayer rider = iMount ? aj : ai;
                keepRope(mount, rider, now);
                // Both slots are nulled so neither player joins a second pair.
                CAND[j] = null;
                CAND[i] = null;
                PAIRS_N++;
                break;
            }
        }
        // Clears the scratch list so player references do not outlive the tick.
        for (int i = 0; i < n; i++) CAND[i] = null;
    }

    private static void keepRope(AbstractClientPlayer mount, AbstractClientPlayer rider, long now) {
        int free = -1;
        for (int i = 0; i < ROPES.length; i++) {
            GestureFx.RopeDuo r = ROPES[i];
            // A live rope with the same mount and rider ids is refreshed: seen is updated, and it
            // is re-added to ClientFx only after more than 3 ticks since the last re-add.
            if (r != null && r.idA == mount.getId() && r.idB == rider.getId() && !r.dead) {
                r.seen = now;
                if (now - r.ticked > 3) {
                    r.ticked = now;
                    ClientFx.add(r, 1f);
                }
                return;
            }
            // The first slot that is empty, dead or unseen for more than 40 ticks is kept for a
            // new rope, so stale ropes get overwritten.
            if (free < 0 && (r == null || r.dead || now - r.seen > 40)) free = i;
        }
        // With all eight slots holding live, recently seen ropes, the new pair gets no rope on
        // this tick.
        if (free < 0) return; // aucun emplacement libre
        GestureFx.RopeDuo r = new GestureFx.RopeDuo(mount, rider, now);
        ROPES[free] = r;
        ClientFx.add(r, 1f);
    }

}
