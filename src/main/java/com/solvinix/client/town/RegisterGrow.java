package com.solvinix.client.town;

import com.solvinix.client.Ui;
import com.solvinix.network.town.TownGrowInfo;
import com.solvinix.town.GrowGuide;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Feuille "Grandir" du registre (logique {@link com.solvinix.town.GrowGuide}) :
 * une rangee par ligne du guide (glyphe + libelle) suivie de ses etapes en
 * pastilles cliquables. Grille fixe de {@link #MAX} elements, recalculee
 * seulement quand les donnees ou la largeur changent, ou periodiquement
 * pendant un compte-a-rebours.
 */
final class RegisterGrow {

    // Nombre maximal d'elements (en-tetes + etapes) de la feuille.
    private static final int MAX = 32;

    /**
     * Rows are 13 px apart and a chip is 12 px tall, which leaves a 1 px gap between wrapped
     * lines.
     */
    private static final int ROW = 13, PAD = 5, INDENT = 10;
    private static final String GUIDE = "? Guide";

    /** Derniere feuille calculee. Remise a zero a la deconnexion via
     *  {@link #clear()}. */
    private static com.solvinix.network.town.TownGrowInfo last;

    static com.solvinix.network.town.TownGrowInfo last() { return last; }

    static void clear() { last = null; }

    private long builtAt;

    private int height;
    private int n;

    private final int[] kind = new int[MAX];   // 0 en-tete de rangee, 1 etape cliquable
    private final int[] posX = new int[MAX], posY = new int[MAX], posW = new int[MAX];
    private final int[] state = new int[MAX], guide = new int[MAX];
    private final String[] text = new String[MAX], glyph = new String[MAX], tip = new String[MAX];
    // Separateur demi-teinte decide au layout plutot qu'au rendu.
    private final boolean[] dot = new boolean[MAX];
    // Picto item optionnel (null = pas de picto).
    private final ItemStack[] icon = new ItemStack[MAX];

    /** Peint la feuille et retourne sa hauteur (0 sans donnees ou hors dev). */
    int render(GuiGraphics g, RegisterKit k, BourgRegisterScreen s, int x, int y, int w) {
        com.solvinix.network.town.TownGrowInfo gi = s.reg == null ? null : s.reg.grow();
        if (gi == null || !gi.dev()) return 0;
        long now = Util.getMillis();
        // Nouveau registre : le temps ecoule part de l'arrivee des donnees
        // (ou de maintenant si la date recue est absente ou dans le futur).
        if (s.reg != builtReg) {
            builtReg = s.reg;
            long rx = TownRegisterClient.receivedAt(s.bourgId);
            // A missing (0) or future arrival time falls back to now, so the elapsed time is never
            // negative.
            receivedAt = rx > 0 && rx <= now ? rx : now;
        }
        // Layout recalcule sur changement de donnees ou de largeur, et toutes
        // les 5 s tant qu'un compte-a-rebours s'affiche.
        if (gi != built || w != builtW || countdown && now - builtAt > 5000) {
            layout(k, s, gi, w, now);
        }
        RegisterKit.frame(g, x, y, x + w, y + height, -10502326);
        g.fill(x + 1, y + 1, x + w - 1, y + height - 1, -264990);
        // Titre, avec le bouton "? Guide" a droite.
        int aid = k.buttonW(GUIDE);
        // The title width leaves room for the button plus 4 px.
        k.section(g, x + PAD, y + 4, w - INDENT - aid - 4, "GRANDIR", -10502326);
        k.button(g, x + w - PAD - aid, y + 3, aid, GUIDE, 0, 3, 11,
                "Guide « Faire grandir mon village » : habitants, terrain, joueurs (panneau lateral).");
        for (int i = 0; i < n; i++) {
            int ax = x + posX[i], ay = y + posY[i];
            if (kind[i] == 0) {
                k.ink(g, glyph[i], ax, ay + 2, -7710208);
                k.ink(g, text[i], ax + INDENT, ay + 2, -8765926);
                k.tipIf(ax, ay, posW[i], 12, tip[i]);
            } else {
                // The dot sits in the 6 px gap that layout added before this chip.
                if (dot[i]) k.ink(g, "\u00b7", ax - 6, ay + 2, -8755632);
                chip(g, k, i, ax, ay);
            }
        }
        return height;
    }

    /** Dessine une etape (encadree sauf a l'etat 3) et enregistre sa zone
     *  cliquable selon son guide. */
    private void chip(GuiGraphics g, RegisterKit k, int i, int x, int y) {
        int col = switch (state[i]) {
            case 0 -> -13730502; case 1 -> -5230550; case 2 -> -7710208; default -> -8755632;
        };
        boolean box = state[i] != 3;
        int w = posW[i];
        // Guide -1 means there is no click target, so there is no hover highlight either.
        boolean h = guide[i] != -1 && k.hov(x, y, w, 12);
        if (box) {
            RegisterKit.frame(g, x, y, x + w, y + 12, col);
            g.fill(x + 1, y + 1, x + w - 1, y + 11, h ? -596040 : -264990);
        } else if (h) {
            // Survol d'une etape non encadree : simple ligne basse.
            g.fill(x, y + 11, x + w, y + 12, col);
        }
        // The 4 px inset matches the 8 px that layout adds for a framed chip (4 on each side).
        int tx = x + (box ? 4 : 0);
        // Picto item reduit devant le libelle.
        if (icon[i] != null && !icon[i].isEmpty()) {
            // Push and pop the pose so the scale does not affect the label drawn next.
            g.pose().pushPose();
            g.pose().translate(tx, y + 1, 0);
            // 0.625 shrinks a 16 px item to 10 px, which fits the 12 px chip; tx += 11 leaves a 1
            // px gap.
            g.pose().scale(0.625f, 0.625f, 1f);
            g.renderItem(icon[i], 0, 0);
            g.pose().popPose();
            tx += 11;
        }
        k.ink(g, text[i], tx, y + 2, col);
        k.tipIf(x, y, w, 12, tip[i]);
        // Guide -2 triggers the same action (3, 11) as the "? Guide" button.
        if (guide[i] >= 0) k.hit(x, y, w, 12, 50, guide[i]);
        else if (guide[i] == -2) k.hit(x, y, w, 12, 3, 11);
        else if (guide[i] == -3) k.hit(x, y, w, 12, 3, 10);
    }

    private Object builtReg;
    private com.solvinix.network.town.TownGrowInfo built;
    private int builtW = -1;
    // Arrivee des donnees (ancre du temps ecoule, voir render).
    private long receivedAt;
    // Un compte-a-rebours affiche impose un relayout periodique.
    private boolean countdown;

    /** Construit la feuille (appelee quand le pretest de render l'invalide). */
    private void layout(RegisterKit k, BourgRegisterScreen s, com.solvinix.network.town.TownGrowInfo gi,
                        int w, long now) {
        built = gi;
        builtW = w;
        builtAt = now;
        // Publishes the sheet through last() until clear().
        last = gi;
        // Temps ecoule depuis l'arrivee des donnees, seulement pres de l'emprise.
        int elapsedS = s.near()
                ? (int) Math.min(32767, (now - receivedAt) / 1000)
                : 0;
        List<GrowGuide.Line> lines = GrowGuide.lines(gi, elapsedS);
        countdown = false;
        n = 0;
        int sep = PAD;
        int right = w - PAD;
        int y = 18;
        for (GrowGuide.Line l : lines) {
            // Anything past MAX elements is silently dropped.
            if (n >= MAX) break;
            // En-tete de rangee (glyphe + libelle tronque), etapes a la suite ;
            // les retours a la ligne sont decales d'INDENT.
            String head = Ui.ellipsize(k.font, l.label(), right - sep - INDENT);
            // The header gets state 3 and guide -1, so it is unframed and not clickable; its width
            // includes the INDENT column for the glyph.
            put(0, sep, y, INDENT + k.font.width(head), 3, -1, head, l.glyph(), l.tip(), null);
            int px = sep + posW[n - 1] + 4;
            int py = y;
            GrowGuide.Chip prev = null;
            for (GrowGuide.Chip c : l.chips()) {
                if (n >= MAX) break;
                // Ecart avant une premiere etape non encadree, ou apres un
                // separateur virgule.
                boolean ch = prev == null ? c.state() == 3
                        : ", ".equals(GrowGuide.separator(prev, c));
                prev = c;
                if (ch) px += 6;
                // Compte-a-rebours en cours (hors "demain") : relayout periodique.
                if (c.state() == 2 && c.text().startsWith("\u23F3") && !c.text().endsWith("demain")) {
                    countdown = true;
                }
                // Picto item de l'etape si connu.
                ItemStack st = c.icon() == null ? null : RegisterGuide.icon(c.icon());
                boolean box = c.state() != 3;
                // Adds 8 px of frame padding, plus 11 px when an icon is drawn.
                int extra = (box ? 8 : 0) + (st == null || st.isEmpty() ? 0 : 11);
                // Retour a la ligne si besoin, puis troncature si toujours trop large.
                String txt = c.text();
                int cw = extra + k.font.width(txt);
                // Wrap only when not already at the start of a line; an over-wide chip at the
                // start of a line is truncated instead. For example, with w = 200, right = 195 and
                // a wrapped line starts at px = 15.
                if (px + cw > right && px > sep + INDENT) {
                    py += ROW;
                    px = sep + INDENT;
                }
                if (px + cw > right) {
                    // At least INDENT px is passed, even when the remaining space is negative.
                    txt = Ui.ellipsize(k.font, txt, Math.max(INDENT, right - px - extra));
                    cw = extra + k.font.width(txt);
                }
                put(1, px, py, cw, c.state(), c.guide(), txt, null, c.tip(), st);
                // No dot at the start of a wrapped line; this must come after put(), which resets
                // dot.
                dot[n - 1] = ch && px > sep + INDENT;
                px += cw + 3;
            }
            // Leaves a 2 px gap between guide lines.
            y = py + ROW + 2;
        }
        height = y + 2;
    }

    /**
     * Callers check n < MAX before calling.
     */
    private void put(int kd, int px, int py, int pw, int st, int gu,
                     String t, String gl, String tp, ItemStack ic) {
        kind[n] = kd;
        dot[n] = false;
        posX[n] = px;
        posY[n] = py;
        posW[n] = pw;
        state[n] = st;
        guide[n] = gu;
        text[n] = t;
        glyph[n] = gl;
        tip[n] = tp;
        icon[n] = ic;
        n++;
    }
}
