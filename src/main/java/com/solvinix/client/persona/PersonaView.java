package com.solvinix.client.persona;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.data.Titles;
import com.solvinix.persona.PersonaCatalog;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Lecture de la fiche de personnage d'un joueur (afficher, rien de plus), la
 * fiche venant du {@link PersonaClient}.
 *
 * Le staff voit des croix discrètes sur chaque champ : un premier clic ARME
 * le bouton, un second dans les 3 s demande l'effacement de ce seul champ.
 * 2 effacements par champ = 7 jours de blocage.
 */
public final class PersonaView {

    /** Départ vertical de la zone d'info, sous l'en-tête du panneau. */
    public static final int TOP = 50;

    /**
     * Field indices are also the slots of btn and the value passed to staffClear.
     */
    private static final int F_NAME = 0;
    private static final int F_TITLE = 1;
    private static final int F_METIER = 2;
    private static final int F_MOTTO = 3;
    private static final int F_VILLAGE = 4;
    private static final int F_RP = 5;

    /**
     * Window for the confirming second click.
     */
    private static final long ARM_MS = 3000L;
    private static final int DANGER = 0xFFE36F6F;

    private final UUID uuid;
    private final boolean staff;

    /** Boutons dessinés ce frame : [champ, x, y], champ à -1 si absent. */
    private final int[][] btn = new int[6][3];
    /**
     * -1 means no button is armed.
     */
    private int armed = -1;
    private long armedAt;

    public PersonaView(UUID uuid, boolean staff) {
        this.uuid = uuid;
        this.staff = staff;
    }

    /**
     * Rendu de la zone d'info sous l'en-tête de la carte. Renvoie l'infobulle
     * du contrôle staff survolé, ou null.
     */
    public @Nullable String render(GuiGraphics g, Font font, int px, int py, int pw,
                                   String titleId, int mx, int my) {
        // Cleared every frame so only buttons drawn this frame can be clicked.
        for (int[] b : btn) b[0] = -1;
        PersonaClient.Sheet s = PersonaClient.get(uuid);
        int x = px + 10;
        int right = px + pw - 10;
        int y = py + TOP;
        String tip = null;
        // Désarmé au bout de 3 s sans second clic.
        if (armed >= 0 && System.currentTimeMillis() - armedAt > ARM_MS) armed = -1;

        // With no sheet loaded, the view falls back to "no sheet" text, dashes and RP level 0.
        PersonaCatalog.Metier m = s != null ? s.metier : null;

        // Ligne nom de personnage, précédée du glyphe de métier.
        int nx = x;
        if (m != null) {
            g.drawString(font, m.glyph(), nx, y, 0xFF000000 | m.color(), true);
            nx += font.width(m.glyph()) + 4;
        }
        if (s != null && !s.name.isEmpty())
            g.drawString(font, s.name, nx, y, Hud.TEXT_WHITE, true);
        else
            g.drawString(font, s != null && s.hasSheet ? "Sans nom de personnage" : "Pas encore de fiche de personnage",
                nx, y, Hud.TEXT_DARK, false);
        // Only filled fields get a clear button.
        if (s != null && !s.name.isEmpty()) tip = clearButton(g, F_NAME, right, y - 1, mx, my, tip);
        y += 12;

        // Titre RP coloré, sous le nom.
        Titles.TitleDef t = Titles.byId(titleId);
        if (t != null) {
            g.drawString(font, "\u00AB" + t.displayName() + "\u00BB", x, y, 0xFF000000 | t.color(), false);
            tip = clearButton(g, F_TITLE, right, y - 1, mx, my, tip);
        }
        y += 16;

        // Séparateur fin : le tableau commence juste après.
        g.fill(x, y - 4, right, y - 3, Hud.STEEL_DARK);

        // Tableau : libellé discret à gauche, valeur à droite.
        y = row(g, font, x, y, right, "Metier",
            m != null ? m.name() : "\u2014", m != null ? 0xFF000000 | m.color() : Hud.TEXT_DARK);
        // row() returned y + 14, so y - 15 is the row's top minus 1, the same offset as the name
        // and title buttons.
        if (m != null) tip = clearButton(g, F_METIER, right, y - 15, mx, my, tip);

        boolean motto = s != null && !s.motto.isEmpty();
        y = row(g, font, x, y, right, "Devise",
            motto ? "\u00AB " + s.motto + " \u00BB" : "\u2014", motto ? Hud.TEXT_GRAY : Hud.TEXT_DARK);
        if (motto) tip = clearButton(g, F_MOTTO, right, y - 15, mx, my, tip);

        boolean village = s != null && !s.village.isEmpty();
        y = row(g, font, x, y, right, "Village",
            village ? s.village : "\u2014", village ? Hud.TEXT_WHITE : Hud.TEXT_DARK);
        if (village) tip = clearButton(g, F_VILLAGE, right, y - 15, mx, my, tip);

        // Niveau RP : libellé et puce à sa couleur ; « de passage » ajoute
        // un rappel en dessous.
        int rp = s != null ? s.rp : 0;
        g.drawString(font, "Niveau RP", x, y, Hud.TEXT_GRAY, false);
        int col = 0xFF000000 | PersonaCatalog.RP_COLORS[rp];
        String rn = PersonaCatalog.RP_NAMES[rp];
        int cx = x + LABEL_W, cw = font.width(rn) + 8;
        g.fill(cx, y - 2, cx + cw, y + 9, Hud.darken(col, 0.62f));
        Hud.frame(g, cx, y - 2, cx + cw, y + 9, Hud.darken(col, 0.2f));
        g.drawString(font, rn, cx + 4, y, Hud.lighten(col, 0.3f), false);
        // Level 0 is the default level, so there is nothing to clear.
        if (rp != 0) tip = clearButton(g, F_RP, right, y - 1, mx, my, tip);
        y += 16;
        if (rp == 0)
            g.drawString(font, Ui.ellipsize(font, "Juste de passage : ne lui impose pas de scene.", right - x),
                x, y, Hud.TEXT_DARK, false);
        return tip;
    }

    /** Largeur de colonne des libellés, alignée sur l'onglet d'édition. */
    public static final int LABEL_W = 76;

    /** Ligne de tableau : libellé discret à gauche, valeur alignée à droite. */
    private static int row(GuiGraphics g, Font font, int x, int y, int right,
                           String label, String value, int color) {
        g.drawString(font, label, x, y, Hud.TEXT_GRAY, false);
        // La valeur est tronquée pour laisser la place à la croix staff.
        String v = Ui.ellipsize(font, value, right - 14 - x - LABEL_W);
        g.drawString(font, v, x + LABEL_W, y, color, false);
        return y + 14;
    }

    /**
     * Dessine la croix d'un champ ; renvoie l'infobulle si la souris la survole.
     * Les boutons sont mémorisés pour le clic du frame suivant.
     */
    private @Nullable String clearButton(GuiGraphics g, int field, int right, int y,
                                         int mx, int my, @Nullable String tip) {
        // Non-staff viewers get no buttons, so btn stays empty and clicks are ignored.
        if (!staff) return tip;
        int bx = right - 10;
        btn[field][0] = field;
        btn[field][1] = bx;
        btn[field][2] = y;
        boolean hov = mx >= bx && mx < bx + 10 && my >= y && my < y + 10;
        boolean arm = armed == field;
        g.fill(bx, y, bx + 10, y + 10, arm
            ? Hud.darken(DANGER, 0.3f) : (hov ? Hud.darken(DANGER, 0.55f) : Hud.PANEL));
        Hud.frame(g, bx, y, bx + 10, y + 10, arm || hov ? DANGER : Hud.STEEL_DARK);
        g.drawString(Minecraft.getInstance().font, "\u2715", bx + 2, y + 1,
            arm || hov ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
        if (hov) {
            return arm
                ? "Clique encore pour effacer (journalise)."
                : "Staff : effacer ce champ (2 fois = bloque 7 jours).";
        }
        return tip;
    }

    /** Clic staff : premier clic arme le bouton, second dans les 3 s envoie l'effacement. */
    public boolean mouseClicked(double mx, double my) {
        if (!staff) return false;
        for (int[] b : btn) {
            // Hit-testing uses the positions recorded by the last render.
            if (b[0] < 0 || mx < b[1] || mx >= b[1] + 10 || my < b[2] || my >= b[2] + 10) continue;
            long now = System.currentTimeMillis();
            // Only a second click on the same field within 3 s clears it. A click on another field
            // arms that field instead.
            if (armed == b[0] && now - armedAt <= ARM_MS) {
                PersonaClient.staffClear(uuid, b[0]);
                // Refreshes the player card so the cleared field disappears.
                PlayerCards.request(uuid, true);
                armed = -1;
            } else {
                armed = b[0];
                armedAt = now;
            }
            return true; // absorbé : pas de navigation au-dessous
        }
        return false;
    }
}
