package com.solvinix.client.gesture;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.Ui;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.GesturePromptPacket;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * HUD des gestes :
 * - prompt "[touche] Geste" sous la croix quand un joueur est visé ;
 * - prompt "[touche] Accepter : <geste>" avec jauge quand le joueur visé a envoyé une invitation ;
 * - statut de mon envoi en attente ;
 * - bandeau de rappel jusqu'à 3 lignes : lobby, envoi en attente, invitations reçues ;
 * - puce de notification et voile de lueur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureHud {
    private GestureHud() {}

    static final double DUO_RANGE = 3.0;

    // --- Viseur : joueur "en visée" quelques ticks d'affilée (retrait instantané) ---
    private static AbstractClientPlayer aimed;
    private static int aimedTicks;
    static AbstractClientPlayer aimed() { return aimed; }
    /**
     * A target switch resets the count to 0, so the aim is steady only after 5 consecutive ticks
     * on the same player. Losing the target clears it at once.
     */
    static boolean aimSteady() { return aimed != null && aimedTicks >= 4; }

    static String key() { return key; }

    static AbstractClientPlayer findAimed(LocalPlayer self) {
        return findAimed(self, DUO_RANGE);
    }

    /**
     * Joueur visé : celui touché par le viseur s'il est à portée, sinon le mieux cadré dans un
     * cône autour du regard (plus large de près). À défaut, s'il n'y a qu'un seul joueur à
     * portée et qu'il est à peu près devant, c'est lui.
     */
    static AbstractClientPlayer findAimed(LocalPlayer self, double range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof EntityHitResult eh
            && eh.getEntity() instanceof AbstractClientPlayer p
            && p != self && !p.isInvisible() && !p.isSpectator()
            && self.distanceTo(p) <= range + 0.25) return p;
        Vec3 eye = self.getEyePosition();
        Vec3 look = self.getViewVector(1f);
        AbstractClientPlayer best = null, only = null;
        double bestScore = 0;
        int count = 0;
        // The box is a coarse prefilter, slightly larger than the range. The exact distance test
        // is below.
        AABB box = self.getBoundingBox().inflate(range + 0.5);
        for (Player o : self.level().getEntitiesOfClass(Player.class, box)) {
            if (o == self || o.isInvisible() || o.isSpectator()) continue;
            if (!(o instanceof AbstractClientPlayer ap)) continue;
            double dist = self.distanceTo(o);
            if (dist > range + 0.25) continue;
            count++;
            // Meilleur des deux : direction de l'œil ou du centre du corps.
            double dot = Math.max(dirDot(eye, look, o.getEyePosition()),
                    dirDot(eye, look, o.getBoundingBox().getCenter()));
            // Keeps any player within about 78° of the look direction. It only matters when count
            // ends at 1, so then it is that sole player or null.
            if (dot > 0.2) only = ap;
            // Cône large de près, resserré de loin ; le plus centré l'emporte.
            double min = dist < 1.5 ? 0.80 : 0.93;
            // bestScore starts at 0, so a player must be strictly inside its cone. The margin past
            // the threshold ranks them. 0.80 is about a 37° half-angle and 0.93 about 22°.
            if (dot > min && dot - min > bestScore) {
                bestScore = dot - min;
                best = ap;
            }
        }
        if (best != null) return best;
        // Un seul joueur à portée : on le retient s'il est à peu près devant.
        return count == 1 ? only : null;
    }

    private static double dirDot(Vec3 eye, Vec3 look, Vec3 at) {
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Returns the cosine between the look vector and the direction to the target. A target at
        // the eye gets -1, which avoids dividing by zero and ranks it as behind.
        return len < 0.001 ? -1 : (dx * look.x + dy * look.y + dz * look.z) / len;
    }

    // --- État UI ---
    // Dernier hurt du joueur local (ms) ; le prompt reste caché quelques secondes après.
    private static long hurtMs = Long.MIN_VALUE / 2;
    // Cache du nom de la touche, rafraîchi environ chaque seconde.
    private static String key = "²";
    private static long clock;

    // --- Voile de lueur : arc qui s'estompe ---
    private static float gcx, gcy, gr0, gr1;
    private static double ga0, ga1;
    private static int gCol;
    private static long gAt, gMs;

    // --- Puce de notification ---
    private static final GestureUi.Rich CHIP = new GestureUi.Rich();
    private static int chipFrame;
    private static long chipAt, chipMs;
    // Départ depuis une position donnée au lieu d'apparaître centrée.
    private static boolean chipPlaced;
    private static int chipX, chipTy;

    /** Arc de lueur qui s'estompe en {@code ms} millisecondes. */
    static void ghost(float cx, float cy, float r0, float r1, double a0, double a1, int col, int ms) {
        gcx = cx; gcy = cy; gr0 = r0; gr1 = r1; ga0 = a0; ga1 = a1;
        gCol = col; gAt = GestureUi.ms(); gMs = ms;
    }

    /**
     * Déclenche la puce, centrée sous la croix :
     * - {@code main} = texte principal (un préfixe « ✔ » s'affiche en vert),
     * - {@code dim} = suite en couleur atténuée,
     * - {@code frame} = bordure, {@code ms} = durée d'affichage.
     */
    static void chip(String main, String dim, int frame, int ms) {
        CHIP.clear();
        if (main.startsWith("✔ ")) {
            // Drops the two characters "✔ " and redraws them in green.
            CHIP.text("✔ ", 0xFF7FE0A0).text(main.substring(2), 0xFFF4ECD8);
        } else {
            // A frame of 0xFFAAB3C2 dims the main text to the same color as the dim part.
            CHIP.text(main, frame == 0xFFAAB3C2 ? 0xFFE0D4C0 : 0xFFF4ECD8);
        }
        CHIP.text(dim, 0xFFE0D4C0);
        chipFrame = frame;
        chipAt = GestureUi.ms(); chipMs = ms;
        // chipFrom sets this back to true after the call.
        chipPlaced = false;
    }

    /**
     * Variante placée : la puce part de {@code (x, ty)} et glisse de quelques pixels vers le
     * centre de l'écran.
     */
    static void chipFrom(String main, String dim, int frame, int ms, int x, int ty) {
        chip(main, dim, frame, ms);
        chipPlaced = true;
        chipX = x;
        chipTy = ty;
    }

    /** Efface puce, voile, visée, bandeau et prompt. */
    static void clear() {
        chipMs = 0; gMs = 0; aimed = null; aimedTicks = 0;
        // Zeroed signatures force every strip row to rebuild on the next tick.
        rowCount = 0; Arrays.fill(ROW_KEY, 0L);
        Arrays.fill(ROW_INV, 0);
        hintKind = 0; hintAlpha = 0f;
    }

    // --- Bandeau de rappel : lobby, envoi en attente, invitations reçues (jusqu'à 3 lignes) ---
    private static final GestureUi.Rich[] ROWS = { new GestureUi.Rich(), new GestureUi.Rich(), new GestureUi.Rich() };
    private static final int[] ROW_FRAME = new int[3];
    private static final long[] ROW_KEY = new long[3]; // signature par ligne (reconstruction du Rich)
    /** Id d'invitation par ligne de bandeau (0 = ligne lobby/sortant, sans invitation). */
    private static final int[] ROW_INV = new int[3];
    /** Largeur max (px gui) d'un nom élidé dans le bandeau. */
    private static final int STRIP_NAME_W = 48;
    private static int rowCount;

    private static long rowKey(int kind, int id, int seconds, int extra) {
        // Packs a row signature: kind in the top byte, id from bit 24, seconds masked to 12 bits
        // at bit 12, extra masked to 12 bits at bit 0. For kind 3, id 0, 7 s, extra 5 the low bits
        // are 7<<12 ^ 5 = 28677. An unchanged signature skips the rebuild.
        return (long) kind << 56 ^ (long) id << 24 ^ ((long) (seconds & 0xFFF) << 12) ^ (extra & 0xFFF);
    }

    /** Largeur max d'une ligne du bandeau : moitié de l'écran moins 100 px, bornée entre 120 et 340. */
    private static int stripCap() {
        int w = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // Examples: width 480 gives 140, width 900 gives 350 clamped to 340, width 300 gives 50
        // raised to 120.
        return Math.max(120, Math.min(340, w / 2 - 100));
    }

    /** Reconstruit les lignes du bandeau, mises en cache par signature : lobby, envoi en attente,
     *  puis invitations les plus récentes. Chaque ligne est resserrée jusqu'à la largeur autorisée. */
    private static void updateStrip(Font font) {
        int n = 0;
        // Starts every row at 0, so lobby and outgoing rows, and slots beyond rowCount, report no
        // invitation.
        Arrays.fill(ROW_INV, 0);
        // La largeur autorisée fait partie de la signature : un changement d'échelle reconstruit.
        int cap = stripCap();
        var l = GestureClient.lobby();
        // The lobby row always takes slot 0 when present. Outgoing and invitations follow, with at
        // most 3 rows in total.
        if (l != null) n = lobbyRow(n, l, font, cap);
        var o = GestureClient.outgoing();
        if (o != null && n < 3) {
            // The cap is XORed in at bit 44, so a GUI scale change that moves the cap rebuilds the
            // row. Seconds are in the key, so the text refreshes each second.
            long k = rowKey(3, o.gesture.hashCode(), o.secondsLeft(), o.targetName.hashCode()) ^ ((long) cap << 44);
            if (ROW_KEY[n] != k) {
                ROW_KEY[n] = k;
                // Passe 1 : nom entier ; passe 2 : nom élidé.
                for (int pass = 0; pass < 2; pass++) {
                    // Pass 1 uses the full name and pass 2 the elided one. fitRow trims whatever
                    // still overflows.
                    String name = pass == 0 ? o.targetName : GestureUi.ellipsize(font, o.targetName, STRIP_NAME_W);
                    ROWS[n].clear()
                            .text("→ ", 0xFFAAB3C2).text(GestureClient.gestureName(o.gesture) + " a " + name + " · " + o.secondsLeft() + " s", 0xFFE0D4C0);
                    if (ROWS[n].width(font) <= cap) break;
                }
                fitRow(ROWS[n], font, cap);
            }
            ROW_FRAME[n] = 0xFF8E5F1A;
            n++;
        }
        // Invitations : les plus récentes d'abord.
        for (int i = GestureClient.inviteCount() - 1; i >= 0 && n < 3; i--) {
            var inv = GestureClient.invite(i);
            if (inv.twin()) {
                twinRow(n, inv, font, cap);
                ROW_INV[n] = inv.id();
                ROW_FRAME[n] = 0xFFE2B23A; n++;
                continue;
            }
            // Rounded up, so the label shows 1 s until the invitation has actually expired.
            int sec = (int) Math.ceil(inv.secondsLeft());
            long k = rowKey(4, inv.id(), sec, inv.info()) ^ ((long) cap << 44);
            if (ROW_KEY[n] != k) {
                ROW_KEY[n] = k;
                String what = GestureClient.inviteLabel(inv);
                if (inv.scene()) what += " " + GesturePromptPacket.n(inv.info()) + "/" + GesturePromptPacket.max(inv.info());
                // Passe 1 : tout ; passe 2 : sans l'indication de touche ; passe 3 : nom élidé.
                for (int pass = 0; pass < 3; pass++) {
                    String name = pass < 2 ? inv.fromName() : GestureUi.ellipsize(font, inv.fromName(), STRIP_NAME_W);
                    var row = ROWS[n].clear().face(inv.from())
                            .text(name + " · " + what + " · ", 0xFFF4ECD8).bar(22, inv.fracLeft(), 0xFF7FE0A0).text(" " + sec + " s", 0xFFE0D4C0);
                    if (pass == 0) row.text(" · ", 0xFFE0D4C0).key(key)
                            .text(inv.wheelOnly() ? " repondre" : inv.scene() ? " rejoindre" : " accepter", 0xFFE0D4C0);
                    if (row.width(font) <= cap) break;
                }
                fitRow(ROWS[n], font, cap);
            }
            // Jauge mise à jour à chaque tick, couleur selon le temps restant.
            ROWS[n].setBar(inv.fracLeft(), GestureUi.countdownCol(inv.secondsLeft()));
            ROW_INV[n] = inv.id();
            ROW_FRAME[n] = 0xFF7FE0A0;
            n++;
        }
        // Clears freed slots, so a later row landing there is always rebuilt instead of matching
        // stale content.
        for (int i = n; i < 3; i++) ROW_KEY[i] = 0L; // ligne libérée : reconstruite la prochaine fois
        rowCount = n;
    }

    /** Ligne « jumelage en attente » ; le nom de la touche fait partie de la signature. */
    private static void twinRow(int n, GestureClient.Invite inv, Font font, int cap) {
        // The key name is in the signature, so rebinding the key rebuilds a row that shows it.
        long k = rowKey(5, inv.id(), GestureTwinRequests.leftKey(inv), key.hashCode()) ^ ((long) cap << 44);
        if (ROW_KEY[n] == k) return;
        ROW_KEY[n] = k;
        String left = GestureTwinRequests.left(inv);
        // Passe 1 : touches ; passe 2 : temps restant ; passe 3 : nom élidé.
        for (int pass = 0; pass < 3; pass++) {
            String name = pass < 2 ? inv.fromName() : GestureUi.ellipsize(font, inv.fromName(), STRIP_NAME_W);
            var row = ROWS[n].clear().text("⚭ ", 0xFFE2B23A).text("Jumelage : " + name, 0xFFF4ECD8);
            if (pass == 0) row.text(" · ", 0xFFE0D4C0).key(key).text(" + ", 0xFFE0D4C0).key("Tab");
            else row.text(" · " + left, 0xFFE0D4C0);
            if (row.width(font) <= cap) break;
        }
        fitRow(ROWS[n], font, cap);
    }

    static int stripRowCount() { return rowCount; }
    /**
     * Out-of-range rows return 0, the same as a row with no invitation.
     */
    static int stripInvite(int i) { return i >= 0 && i < rowCount ? ROW_INV[i] : 0; }
    /** Haut de la ligne i du bandeau. */
    static int stripY0(int i, int h) { return h - 62 - 13 - i * 15; }
    static int stripX1(int i, Font font) { return 8 + ROWS[i].width(font) + 4; }

    /** Trace la ligne i du bandeau (même plaque que drawStrip) avec la bordure {@code frame}. */
    static void drawStripRow(GuiGraphics g, Font font, int i, int h, int frame) {
        if (i < 0 || i >= rowCount) return;
        ROWS[i].plate(g, font, 8, stripY0(i, h) + 3, frame, false, -1f, 0, 4);
    }

    private static int lobbyRow(int n, GestureClient.Lobby l, Font font, int cap) {
        int sec = l.secondsLeft(), cur = GesturePromptPacket.n(l.info), mx = GesturePromptPacket.max(l.info), mn = GesturePromptPacket.min(l.info);
        long k = rowKey(l.leader() ? 2 : 1, l.id, sec, l.info) ^ ((long) cap << 44);
        if (ROW_KEY[n] != k) {
            ROW_KEY[n] = k;
            String sn = GestureClient.gestureName(l.scene);
            boolean countdown = l.state() == 1;
            // Passe 1 : avec l'aide de la roue ; passe 2 : sans ; passe 3 : nom du leader élidé.
            for (int pass = 0; pass < 3; pass++) {
                var row = ROWS[n].clear();
                if (l.leader()) {
                    row.text("★ ", 0xFFF2C96A)
                        .text(sn + " · " + cur + "/" + mx + " (min " + mn + ") · " + (countdown ? "depart dans " + sec + "…" : sec + " s"), 0xFFF4ECD8);
                    if (pass == 0) row.text(" · ", 0xFFF4ECD8).text("roue : lancer / annuler", 0xFFE0D4C0);
                } else {
                    String name = pass < 2 ? l.leaderName : GestureUi.ellipsize(font, l.leaderName, STRIP_NAME_W);
                    row.text("✔ ", 0xFF7FE0A0)
                        .text(sn + " de " + name + " · " + cur + "/" + mx + " · " + (countdown ? "Depart dans " + sec + "…" : "depart " + sec + " s"), 0xFFF4ECD8);
                    if (pass == 0) row.text(" · ", 0xFFF4ECD8).text("roue : quitter", 0xFFE0D4C0);
                }
                if (row.width(font) <= cap) break;
            }
            fitRow(ROWS[n], font, cap);
        }
        ROW_FRAME[n] = l.leader() ? 0xFF8E5F1A : 0xFF7FE0A0;
        return n + 1;
    }

    /** Élide le plus large segment texte d'une ligne qui déborde la largeur autorisée
     *  (3 essais au plus). */
    private static void fitRow(GestureUi.Rich row, Font font, int cap) {
        // Each pass shrinks the widest plain text segment by the current overflow. It stops when
        // the row fits, when it has no text segment, or when the widest is no wider than an
        // ellipsis. Example: cap 200, width 230, widest 90 gives a target of 60.
        for (int pass = 0; pass < 3; pass++) {
            int over = row.width(font) - cap;
            if (over <= 0) return;
            int best = -1, bw = 0;
            for (int i = 0; i < row.n; i++) if (row.type[i] == 0) {
                int w = font.width(row.str[i]);
                if (w > bw) { bw = w; best = i; }
            }
            if (best < 0 || bw <= font.width("…")) return;
            // Clamped at 0 so a segment narrower than the overflow is not asked for a negative
            // width.
            row.str[best] = GestureUi.ellipsize(font, row.str[best], Math.max(0, bw - over));
        }
    }

    // --- Prompt central ---
    private static final GestureUi.Rich HINT = new GestureUi.Rich();
    private static int hintKind; // 0 aucun · 1 cible · 2 invitation · 3 sortant
    private static int hintId;
    private static long hintKey; // signature du contenu de HINT
    private static float hintAlpha; // 0 = invisible · 1 = visible (fondu d'entrée/sortie)
    private static long lastFrameMs; // dt réel entre frames
    private static float hintFrac;
    private static int hintBarCol;

    /** Conditions générales d'affichage du prompt. */
    private static boolean hintAllowed(Minecraft mc) {
        var p = mc.player;
        return p != null && mc.screen == null && !mc.options.hideGui && !p.isSpectator()
            && RanksClientConfig.gestureHint()
            && !GestureClient.busy() && !ClientGestures.isPlaying(p)
            // Caché quelques secondes après un coup reçu.
            && GestureUi.ms() - hurtMs >= 5000;
    }

    /** Choisit le prompt à afficher et reconstruit HINT si sa signature change. */
    private static int pickHint(Minecraft mc) {
        // A visible chip takes the spot under the crosshair, so the hint is suppressed while it
        // lasts.
        if (!hintAllowed(mc) || GestureUi.ms() - chipAt < chipMs) return 0;
        // Priority is invitation from the steadily aimed player, then my outgoing send, then the
        // plain aim prompt.
        var inv = aimSteady() ? GestureClient.inviteFrom(aimed.getUUID()) : null;
        if (inv != null) {
            long k = inv.id();
            if (hintKind != 2 || hintKey != k) {
                hintKey = k;
                HINT.clear().key(key).text(inv.wheelOnly() ? " Repondre : " : " Accepter : ", 0xFF7FE0A0)
                    .text(GestureClient.inviteLabel(inv), 0xFFF4ECD8);
            }
            hintFrac = inv.fracLeft();
            hintBarCol = GestureUi.countdownCol(inv.secondsLeft());
            return 2;
        }
        // Mon envoi : statut pendant le décompte
        var o = GestureClient.outgoing();
        if (o != null) {
            int s = o.secondsLeft();
            // Seconds and target both go in the key, so the countdown text is rebuilt once per
            // second and on retarget.
            long k = ((long) s << 32) ^ o.target.hashCode();
            if (hintKind != 3 || hintKey != k) {
                hintKey = k;
                HINT.clear().text("… " + GestureClient.gestureName(o.gesture) + " · " + o.targetName + "   ", 0xFFE0D4C0).text(Integer.toString(s), 0xFFB0A595);
            }
            hintFrac = o.fracLeft();
            hintBarCol = 0xFFAAB3C2;
            return 3;
        }
        if (aimSteady()) {
            // The aim prompt draws directly rather than from HINT. Zeroing the key keeps a later
            // invitation or send from matching old content.
            if (hintKind != 1) hintKey = 0L;
            return 1;
        }
        return 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        clock++;
        // With no player or level the aim is dropped, so no stale player stays targeted across
        // worlds.
        if (p == null || mc.level == null) { aimed = null; aimedTicks = 0; return; }
        AbstractClientPlayer a = p.isSpectator() ? null : findAimed(p);
        aimedTicks = a != null && a == aimed ? aimedTicks + 1 : 0;
        aimed = a;
        if (p.hurtTime > 0) hurtMs = GestureUi.ms();
        // 20 ticks is about a second. clock == 1 refreshes the key on the very first tick,
        // replacing the initial value.
        if (clock % 20 == 0 || clock == 1) key = GestureKeys.keyName(); // environ chaque seconde
        updateStrip(mc.font);
    }

    // --- Projection monde → écran : matrices capturées à la fin du rendu du niveau ---
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Vector4f TMP = new Vector4f();
    private static double camX, camY, camZ;
    private static boolean haveMatrices;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        VIEW.set(event.getModelViewMatrix()); PROJ.set(event.getProjectionMatrix());
        var c = event.getCamera().getPosition();
        camX = c.x; camY = c.y; camZ = c.z; haveMatrices = true;
    }

    /** Monde → coords GUI dans projX/projY ; true si le point est devant la caméra. */
    static boolean project(double x, double y, double z) {
        if (!haveMatrices) return false;
        // The offset from the camera is taken in double before the float cast, which keeps
        // precision far from the world origin.
        TMP.set((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f);
        VIEW.transform(TMP); PROJ.transform(TMP);
        // A w this small means the point is behind or nearly at the camera; dividing by it would
        // mirror or blow up the result.
        if (TMP.w <= 0.05f) return false;
        Window w = Minecraft.getInstance().getWindow();
        // Maps NDC [-1, 1] to GUI pixels, with y flipped. NDC x = 0 lands at half the scaled
        // width.
        projX = (TMP.x / TMP.w * 0.5f + 0.5f) * w.getGuiScaledWidth();
        projY = (0.5f - TMP.y / TMP.w * 0.5f) * w.getGuiScaledHeight();
        return true;
    }

    static float projX, projY; // coords GUI du dernier project() réussi

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        long now = GestureUi.ms();
        // dt is 0 on the first frame and capped at 100 ms, so a stall does not skip a whole fade.
        float dt = lastFrameMs == 0 ? 0f : Math.min(100, now - lastFrameMs);
        lastFrameMs = now;

        if (rowCount > 0) Ui.hudOnTop(g);
        g.pose().pushPose();
        // Lifts the HUD in depth so it draws above the elements rendered before it.
        g.pose().translate(0, 0, 200);

        drawGhost(g, now);

        // Bandeau caché sous le chat et sous la roue quand un lobby est actif.
        if (!(mc.screen instanceof GestureRadialScreen && GestureClient.lobby() != null)
                && !(mc.screen instanceof ChatScreen)) {
            drawStrip(g, font, h);
        }

        // Prompt central : fondu d'entrée 120 ms, de sortie 150 ms.
        int kind = pickHint(mc);
        // hintKind only changes while a hint is wanted, so during the fade-out drawHint keeps
        // drawing the last content.
        if (kind != 0) { hintKind = kind; hintAlpha = Math.min(1f, hintAlpha + dt / 120f); }
        else hintAlpha = Math.max(0f, hintAlpha - dt / 150f);
        // Once a screen is open with no hint wanted, the fade-out is dropped instead of drawn over
        // the screen.
        if (hintAlpha > 0.01f && hintKind != 0 && (kind != 0 || mc.screen == null)) {
            GestureUi.beginAlpha(g, hintAlpha);
            drawHint(g, font, w, h);
            GestureUi.endAlpha(g);
        }

        // La puce n'est dessinée que sans écran ouvert.
        drawChip(g, font, w, h, now, mc.screen == null);
        g.pose().popPose();
    }

    /** Prompt sous la croix selon hintKind. */
    private static void drawHint(GuiGraphics g, Font font, int w, int h) {
        int y = h / 2 + 8;
        if (hintKind == 1) {
            // [touche] Geste, centré sous la croix.
            int kw = GestureUi.keycapW(font, key, false);
            int tw = kw + 3 + font.width("Geste") - 1;
            int x = w / 2 - tw / 2;
            GestureUi.keycap(g, font, x, y, key, false, false);
            g.drawString(font, "Geste", x + kw + 3, y + 2, 0xFFE0D4C0, false);
        } else if (hintKind == 2) {
            int col = 0xFF7FE0A0;
            HINT.plate(g, font, w / 2, y + 3, col, true, hintFrac, hintBarCol, 4);
        } else if (hintKind == 3) {
            int col = 0xFF523B2C;
            HINT.plate(g, font, w / 2, y + 3, col, true, hintFrac, hintBarCol, 4);
        }
    }

    private static final int STRIP_PITCH = 15; // écart entre lignes du bandeau
    private static final int STRIP_BOTTOM = 62; // bas du bandeau, depuis le bas de l'écran
    private static final int MAX_ROWS = 3;

    /** Bandeau de rappel : lignes empilées vers le haut depuis le bas de l'écran. */
    private static void drawStrip(GuiGraphics g, Font font, int h) {
        if (rowCount == 0) return;
        int y1 = h - 62;
        for (int i = 0; i < rowCount; i++) {
            int y0 = y1 - 13 - i * 15;
            ROWS[i].plate(g, font, 8, y0 + 3, ROW_FRAME[i], false, -1f, 0, 4);
        }
    }

    /** Puce : fondu d'entrée 80 ms, de sortie 150 ms ; la variante placée glisse vers le centre. */
    private static void drawChip(GuiGraphics g, Font font, int w, int h, long now, boolean noScreen) {
        long age = now - chipAt;
        if (chipMs <= 0 || age >= chipMs || CHIP.isEmpty() || !noScreen) return;
        // Alpha takes the lower of an 80 ms fade-in and a fade-out over the last 150 ms. For
        // chipMs 1000, ages 40 and 925 both give 0.5.
        float a = Math.min(GestureUi.clamp01(age / 80f), GestureUi.clamp01((chipMs - age) / 150f));
        int x, ty;
        boolean center;
        if (chipPlaced) {
            float p = GestureUi.easeOut(age / 140f);
            // signum gives -1, 0 or 1, so the chip slides at most 10 px per axis toward the screen
            // center over 140 ms.
            float dx = Math.signum(w / 2f - chipX);
            float dy = Math.signum(h / 2f - chipTy);
            x = Math.round(chipX + dx * 10f * p);
            ty = Math.round(chipTy + dy * 10f * p);
            // Keeps the placed chip at least 40 % visible, then fades it fully in as the slide
            // ends.
            a = Math.min(a, 0.4f + 0.6f * p);
            center = false;
            x += 4;
        } else {
            x = w / 2;
            ty = h / 2 + 11;
            center = true;
        }
        GestureUi.beginAlpha(g, a);
        CHIP.plate(g, font, x, ty, chipFrame, center, -1f, 0, 4);
        GestureUi.endAlpha(g);
    }

    /** Voile de lueur : arc dont l'alpha décroît linéairement jusqu'à expiration. */
    private static void drawGhost(GuiGraphics g, long now) {
        long age = now - gAt;
        if (gMs <= 0 || age >= gMs) return;
        // Example: for gMs 400 at age 100, k = 0.75.
        float k = 1 - (float) age / gMs; // 1 au départ, 0 à l'expiration
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        GestureUi.ring(vc, g.pose().last().pose(), gcx, gcy, gr0, gr1, ga0, ga1,
            GestureUi.withAlpha(gCol, k));
        // Flushes the arc now, so it sits beneath what is drawn after it in this frame.
        g.flush();
    }

    /**
     * Unlike aimSteady, this matches the current aim even before it is steady.
     */
    static boolean isAimed(UUID id) {
        return aimed != null && aimed.getUUID().equals(id);
    }
}
