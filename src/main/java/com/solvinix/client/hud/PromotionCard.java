/*
 * Shows one promotion card at a time, built from a PromotionCardPacket whose kind selects a
 * normal, phase (1) or top-grade (2) card. show stores the packet and its start time, then build
 * turns it into a fixed width, height and pre-fitted text lines. tick drops the card once its age
 * passes LIFE, and render fades and slides it from the same age. render places it beside the
 * minimap and draws through three pre-allocated Runnables that read per-frame static fields.
 * half() and drawnTop() expose the last layout to neighbouring HUD elements.
 */
package com.solvinix.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.Hud;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.network.PromotionCardPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Carte de promotion : héro 2× du grade + chemin A→B, barre de progression
 * en segments, ligne "Prochain :" (nom du rang suivant + conseil), carte "Nouvelle phase"
 * (phasé), carte "Grade ultime" spéciale au sommet. Bord latéral de la couleur du
 * grade, médaille détaillée. Auto-dismiss à 6 s (anim entrée/sortie).
 *
 * <p>La largeur est dérivée du contenu réel ; les dimensions de base sont
 * déclarées en constantes {@code W}/{@code H}/{@code H_PHASE}/{@code TOP}.
 */
public final class PromotionCard {

    public static final int W = 236;
    public static final int H = 76;
    public static final int H_PHASE = 86;
    public static final int TOP = 34;
    /**
     * Age limit compared against Popups.now() minus born, in the same units; the card is dropped
     * once this is exceeded.
     */
    private static final int LIFE = 120;   // 6 s à 20 tps
    /**
     * Fade-in and fade-out lengths in the same units as LIFE; render divides the age and the
     * remaining life by them.
     */
    private static final int IN = 6, OUT = 8;
    private static final int GOLD = 0xFFFFD24A;

    /**
     * The card being shown; null means nothing is displayed, and every kind check below assumes it
     * is non-null.
     */
    private static PromotionCardPacket card;
    private static long born;
    private static int w, h, color, nameW;
    private static String rightTag = "", phaseTag = "";
    private static int rightW, phaseW;
    private static FormattedCharSequence titleSeq, nameSeq, fromToSeq, unlockSeq, nextSeq, topSeq;
    /**
     * Reserved half-width from the last render that actually drew, measured from screen centre and
     * including the offset from minimap avoidance.
     */
    private static int half;
    private static int drawnTop;

    private PromotionCard() {
    }

    /** Demande d'affichage. */
    public static void show(PromotionCardPacket msg) {
        if (msg == null) {
            return;
        }
        card = msg;
        // A new card replaces any current one and restarts its lifetime, so the fade-in replays.
        born = Popups.now();
        build(Minecraft.getInstance().font);
    }

    public static void clear() {
        card = null;
    }

    /** Tic client : auto-dismiss après la vie. */
    public static void tick() {
        if (card != null && Popups.now() - born > LIFE) {
            card = null;
        }
    }

    /** Demi-largeur réservée au dernier dessin (réservation minimap). 0 si absente. */
    public static int half() {
        return card != null ? half : 0;
    }

    private static boolean phase() {
        return card.kind() == 1;
    }

    private static boolean top() {
        return card.kind() == 2;
    }

    private static MutableComponent col(String s, int rgb) {
        return Component.literal(s).withStyle(
                Style.EMPTY.withColor(TextColor.fromRgb(rgb & 0xFFFFFF)));
    }

    /**
     * Nom en dégradé multicolore : chaque caractère prend une teinte
     * du spectre décalée selon {@code off}. Utilisé pour la carte de sommet.
     */
    private static MutableComponent rainbow(String s, float off, boolean bold) {
        MutableComponent c = Component.empty();
        // Divisor floor of 1 guards the hue step; for an empty string the loop does not run and an
        // empty component is returned.
        int n = Math.max(1, s.length());
        for (int i = 0; i < s.length(); i++) {
            // Hues span 0.85 of the wheel so the last letter does not wrap back to the first
            // colour; five letters with off 0.1 give 0.10, 0.27, 0.44, 0.61, 0.78.
            int rgb = Mth.hsvToRgb((off + (i / (float) n) * 0.85F) % 1.0F, 0.55F, 1.0F);
            c.append(Component.literal(String.valueOf(s.charAt(i)))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb & 0xFFFFFF))
                            .withBold(bold)));
        }
        return c;
    }

    private static void build(Font font) {
        PromotionCardPacket c = card;
        // Alpha is forced opaque so the later lighten, darken and alpha calls start from a full
        // colour.
        color = 0xFF000000 | (c.toRgb() & 0xFFFFFF);

        // Titre + nom : au sommet, nom en arc-en-ciel.
        String title = top() ? "GRADE ULTIME" : (phase() ? "NOUVELLE PHASE !" : "PROMOTION");
        titleSeq = Component.literal(title).withStyle(
                Style.EMPTY.withColor(TextColor.fromRgb(0xFFD24A)).withBold(true))
                .getVisualOrderText();
        Component name = top() ? rainbow(c.toName(), 0.1F, true)
                : Component.literal(c.toName()).withStyle(
                Style.EMPTY.withColor(TextColor.fromRgb(c.toRgb() & 0xFFFFFF)).withBold(true));
        nameW = font.width(name);

        // Largeur : nom ×2 borné ; étiquettes "Grade x/n" et "Phase n".
        w = Mth.clamp(48 + nameW * 2 + 8, W, 320);
        rightTag = "Grade " + c.num() + "/" + c.total();
        rightW = font.width(rightTag);
        phaseTag = "Phase " + c.toPhase();
        phaseW = font.width(phaseTag);
        // Text column starts 48 px in and keeps a 7 px right margin; w 236 gives 181.
        int textMax = w - 48 - 7;
        // Halved because the name is drawn at scale 2, so 90 px of source text fills 180 px on
        // screen.
        nameSeq = Popups.fit(font, name, textMax / 2);

        // Ligne A → B (+ sauts).
        MutableComponent l3 = col(c.fromName(), c.fromRgb())
                .append(col(" ➜ ", GOLD))
                .append(col(c.toName(), c.toRgb()));
        if (c.steps() > 1) {
            l3.append(col("  +" + c.steps() + " grades", GOLD));
        }
        fromToSeq = Popups.fit(font, l3, textMax);

        int full = w - 16;
        unlockSeq = null;
        // Only phase cards with a non-empty unlock list get the extra line, and only that line
        // makes the card taller (H_PHASE instead of H).
        if (phase() && !c.unlocks().isEmpty()) {
            unlockSeq = Popups.fit(font, col("Debloque : ", Hud.TEXT_DARK)
                    .append(col(c.unlocks(), 0x8AF0FF)), full);
        }
        h = (unlockSeq != null) ? H_PHASE : H;

        // Bande basse : "Prochain : <grade>  ·  <conseil>" (pas de prochain si sommet).
        nextSeq = null;
        topSeq = null;
        // The else branch covers both the top card and any card with no next rank name, so both
        // show the summit line instead of the next-rank line.
        if (!top() && !c.nextName().isEmpty()) {
            MutableComponent n = col("Prochain : ", Hud.TEXT_DARK)
                    .append(col(c.nextName(), Hud.lighten(0xFF000000 | c.nextRgb(), 0.2F)));
            if (!c.hint().isEmpty()) {
                n.append(col("  ·  ", Hud.TEXT_DARK)).append(col(c.hint(), Hud.TEXT_GRAY));
            }
            nextSeq = Popups.fit(font, n, full);
        } else {
            topSeq = Popups.fit(font, col("Le sommet du serveur. ", Hud.TEXT_GRAY)
                    .append(col("Respect.", GOLD)), full);
        }
    }

    /** Y de la carte au dernier dessin — pour chaîner le toast en dessous. */
    public static int drawnTop() {
        return drawnTop;
    }

    /** Dessin de la carte à partir de {@code y}, anim + auto-centrage anti-minimap. */
    public static int render(GuiGraphics g, Font font, float partial, int screenW, int y, float m) {
        PromotionCardPacket c = card;
        if (c == null) {
            return 0;
        }
        // Partial tick is added so fades stay smooth between ticks.
        float age = (float) (Popups.now() - born) + partial;
        float left = LIFE - age;
        float kIn = Mth.clamp(age / IN, 0.0F, 1.0F);
        float kOut = Mth.clamp(left / OUT, 0.0F, 1.0F);
        // Opacity is the lower of both ramps: 1 in the middle, rising over the first IN and
        // falling over the last OUT.
        float k = Math.min(kIn, kOut);
        // When nearly invisible nothing is drawn and 0 is returned, but the card stays held until
        // tick clears it.
        if (k <= 0.02F) {
            return 0;
        }
        // Smoothstep on the entry ramp; at kIn 0.5 ease is 0.5, so the card sits round(5) = 5 px
        // above its rest position.
        float ease = kIn * kIn * (3.0F - 2.0F * kIn);
        // Rest position is never above TOP; the card slides down up to 10 px while entering and
        // rises up to 6 px while leaving.
        int yy = Math.max(TOP, y) - Math.round((1.0F - ease) * 10.0F)
                - Math.round((1.0F - kOut) * 6.0F);

        int cx = Popups.centerAvoidingMinimap(screenW, Math.round((w / 2 + 6) * m),
                yy - 4, yy + Math.round(h * m) + 4);
        // Distance of the chosen centre from screen centre plus the scaled half-width and 6 px
        // margin, so neighbours can reserve the whole span.
        half = Math.abs(cx - screenW / 2) + Math.round((w / 2 + 6) * m);
        drawnTop = yy;

        g.pose().pushPose();
        g.pose().translate(cx, yy, 0);
        if (m != 1.0F) {
            g.pose().scale(m, m, 1.0F);
        }
        int x = -w / 2;
        UiTheme t = Themes.current();

        // État de rendu partagé avec les Runnable pré-alloués.
        renderG = g;
        renderFont = font;
        renderX = x;
        // Zero because the pose is already translated to yy; the Runnables draw relative to the
        // card's top edge.
        renderY = 0;
        renderK = k;
        renderAge = age;
        renderTheme = t;

        // z=0 : lueur + fond + bande latérale.
        PopupLayers.use(g, 0);
        if (phase() || top()) {
            HudBatch.run(g, GLOW);
        }
        // Flushes isolate the plate batch so only it is tinted by the shader alpha k; the colour
        // is reset to opaque right after for later drawing.
        g.flush();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, k);
        t.toastPlate(g, x, 0, w, h);
        g.flush();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        HudBatch.run(g, PLATE);
        PopupLayers.use(g, 1);
        GradeMedal.draw(g, x + 8, 10, 32, c.toPhase(), color, top(), k);

        // z=1 : textes + séparateurs (par-dessus médaille) — thème de la section.
        ThemeScope.beginPlate(t);
        try {
            HudBatch.run(g, CONTENT);
        } finally {
            ThemeScope.end();
        }
        // Cleared so the shared fields do not keep the frame's graphics, font or theme after
        // drawing.
        renderG = null;
        renderFont = null;
        renderTheme = null;

        g.pose().popPose();
        // Bottom edge in screen units after scaling, where the caller can stack the next element.
        return yy + Math.round(h * m);
    }

    // --- dessin batché (pré-alloué, aucun lambda par frame) -------------------------
    private static GuiGraphics renderG;
    private static Font renderFont;
    private static int renderX, renderY;
    private static float renderK, renderAge;
    private static UiTheme renderTheme;

    private static final Runnable GLOW = PromotionCard::drawGlow;
    private static final Runnable PLATE = PromotionCard::drawPlate;
    private static final Runnable CONTENT = PromotionCard::drawContent;

    /** Lueur autour (champ {@code fill}). */
    private static void drawGlow() {
        GuiGraphics g = renderG;
        int x = renderX;
        int yy = renderY;
        int gc = top() ? GOLD : color;
        // Four rings from outer to inner; base alpha 26 × (5 − i) runs 26, 52, 78, 104, so the
        // glow fades outward before k is applied.
        for (int i = 4; i >= 1; i--) {
            g.fill(x - i, yy - i, x + w + i, yy + h + i,
                    Popups.alpha(((26 * (5 - i)) << 24) | (gc & 0xFFFFFF), renderK));
        }
    }

    /** Bande latérale couleur-de-grade + arc-en-ciel de sommet (champ {@code fill}). */
    private static void drawPlate() {
        GuiGraphics g = renderG;
        int x = renderX;
        int yy = renderY;
        float k = renderK;
        float age = renderAge;
        // Two-pixel side strip in the grade colour, inset 2 px from the top and bottom edges.
        g.fill(x + 2, yy + 2, x + 4, yy + h - 2, Popups.alpha(color, k));
        if (top()) {
            float t = age * 0.01F;
            for (int i = 0; i < w; i += 4) {
                // Top edge drawn in 4 px cells whose hue advances 0.03 per cell and drifts with
                // age, so the stripe animates.
                int rgb = Mth.hsvToRgb((t + (i / 4) * 0.03F) % 1.0F, 0.6F, 1.0F);
                g.fill(x + i, yy, Math.min(x + w, x + i + 4), yy + 1,
                        Popups.alpha(0xFF000000 | rgb, k));
            }
        }
    }

    /** Barre segmentée + séparateurs + barre de vie + texte. */
    private static void drawContent() {
        GuiGraphics g = renderG;
        Font font = renderFont;
        PromotionCardPacket c = card;
        UiTheme th = renderTheme;
        int x = renderX;
        int yy = renderY;
        float k = renderK;
        float age = renderAge;
        int a = (int) (k * 255.0F);

        // Barre de progression en 10 segments, à gauche de l'étiquette "Phase n".
        int tx = x + 48;
        int by = yy + 48;
        // Bar leaves room for the "Phase n" tag plus 6 px; with w 236 and phaseW 36 it is 139 px
        // wide.
        int bw = w - 48 - 7 - phaseW - 6;
        // Phase clamped to the ten segments, so out-of-range values fill none or all of them.
        int p = Mth.clamp(c.toPhase(), 0, 10);
        // Subtracting 9 leaves nine 1 px gaps; 139 px gives 13 px segments starting every 14 px.
        float sw = (bw - 9) / 10.0F;
        for (int i = 0; i < 10; i++) {
            int x1 = tx + Math.round(i * (sw + 1.0F));
            int x2 = tx + Math.round(i * (sw + 1.0F) + sw);
            if (i < p) {
                // The last filled segment is lightened to mark the current phase.
                int sc = (i == p - 1) ? Hud.lighten(color, 0.35F) : color;
                g.fill(x1, by, x2, by + 4, Popups.alpha(sc, k));
                g.fill(x1, by, x2, by + 1, Popups.alpha(Hud.lighten(sc, 0.4F), k));
                g.fill(x1, by + 3, x2, by + 4, Popups.alpha(Hud.darken(sc, 0.3F), k));
            } else {
                g.fill(x1, by, x2, by + 4, Popups.alpha(th.barTrack.fill(), k));
                g.fill(x1, by, x2, by + 1, Popups.alpha(th.barTrack.shadow(), k));
            }
        }

        // Séparateur + conseil/prochain (theme.ruleH/text via le scope posé par render).
        int hy = yy + 58;
        // The top card has no divider; its summit line sits at hy + 2 instead.
        if (topSeq == null) {
            th.ruleH(g, x + 8, hy, w - 16);
        }

        // Barre de vie.
        int ly = yy + h - 4;
        // Fill ratio goes from 1 at birth to 0 at LIFE, and the bar's right end shrinks
        // accordingly.
        float life = Mth.clamp(1.0F - age / LIFE, 0.0F, 1.0F);
        g.fill(x + 8, ly, x + w - 8, ly + 1, Popups.alpha(th.barTrack.fill(), k));
        g.fill(x + 8, ly, x + 8 + (int) ((w - 16) * life), ly + 1,
                Popups.alpha(Hud.darken(color, 0.15F), k));
        // Text is skipped when almost transparent; the bars and plate above are still drawn.
        if (a < 8) {
            return;
        }
        // Alpha moved to the top byte and OR-ed with each text colour's RGB.
        int ta = a << 24;
        HudBatch.text(g, font, titleSeq, tx, yy + 6, ta | 0xFFFFFF, false);
        HudBatch.text(g, font, rightTag, x + w - 7 - rightW, yy + 6, ta | (th.toastText() & 0xFFFFFF), false);
        // Nom en gras ×2.
        g.pose().pushPose();
        g.pose().translate(tx, yy + 17, 0.0F);
        g.pose().scale(2.0F, 2.0F, 1.0F);
        HudBatch.text(g, font, nameSeq, 0, 0, ta | 0xFFFFFF, true);
        g.pose().popPose();
        HudBatch.text(g, font, fromToSeq, tx, yy + 36, ta | 0xFFFFFF, false);
        HudBatch.text(g, font, phaseTag, x + w - 7 - phaseW, by - 2, ta | (Hud.lighten(color, 0.3F) & 0xFFFFFF), false);
        int ny = hy + 4;
        if (topSeq != null) {
            HudBatch.text(g, font, topSeq, x + 8, hy + 2, ta | 0xFFFFFF, false);
        } else {
            if (unlockSeq != null) {
                HudBatch.text(g, font, unlockSeq, x + 8, ny, ta | 0xFFFFFF, false);
                // The unlock line pushes the next-rank line down 10 px, using the extra height of
                // H_PHASE.
                ny += 10;
            }
            HudBatch.text(g, font, nextSeq, x + 8, ny, ta | 0xFFFFFF, false);
        }
    }
}
