package com.solvinix.client.persona;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.data.Titles;
import com.solvinix.network.PersonaOptionsPacket;
import com.solvinix.persona.PersonaCatalog;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Édition "en place" de la fiche personnage.
 *
 * • Champs TEXTE (nom, devise) : une case DANS le champ du tableau, l'aspect de
 *   la grille ne change pas.
 * • Champs CHOIX (titre, métier, village, niveau RP) : le champ greffé est une
 *   fenêtre ◀ valeur ▶, naviguable à la molette, au clic gauche ou droit.
 *
 * Tous les contrôles sont calés sur la grille via {@link #TOP} et {@link #ROW}.
 * Les listes de villages et de titres ainsi que les verrous viennent du paquet
 * d'options envoyé par le serveur ; ce panneau n'envoie qu'une demande.
 */
public final class PersonaEditor {

    /** Départ vertical de la grille du panneau d'éditeur. */
    public static final int TOP = 50;
    /** Hauteur d'une ligne de la grille. */
    public static final int ROW = 17;
    /** Largeur des libellés, identique à l'onglet de consultation. */
    public static final int LABEL_W = 76;
    /** Hauteur du champ greffé DANS sa ligne. */
    public static final int BOX_H = 14;

    /** Ordre d'affichage de l'éditeur, identique à l'onglet de consultation. */
    private static final String[] LABELS = {"Nom", "Titre", "Metier", "Devise", "Village", "Niveau RP"};
    /** Forme courte des niveaux RP, quand les noms complets ne tiennent pas. */
    private static final String[] RP_SHORT = {"De passage", "RP leger", "RP complet"};

    /**
     * Row indices follow the order of LABELS; rowY places each control at its index, so reordering
     * LABELS means renumbering these.
     */
    private static final int R_NAME = 0;
    private static final int R_TITLE = 1;
    private static final int R_METIER = 2;
    private static final int R_MOTTO = 3;
    private static final int R_VILLAGE = 4;
    private static final int R_RP = 5;

    /**
     * Used for the labels of locked fields and, darkened, for the frame of a locked text field.
     */
    private static final int LOCKED = 0xFFE36F6F;

    private final UUID self;

    private String name = "";
    private String motto = "";
    private String titleId = "";
    private String metier = "";
    private int village = -1;
    private int rp;

    private boolean prefilled;
    private long saveClickAt;
    /**
     * Options packets received more than 1 s before this moment are ignored for prefill, and older
     * results are ignored by result().
     */
    private final long openedAt = System.currentTimeMillis();

    private @Nullable EditBox nameBox;
    private @Nullable EditBox mottoBox;
    private int px, py, pw;

    public PersonaEditor(UUID self) {
        this.self = self;
        // Demande au serveur les options accordées (titres, villages, verrous).
        PersonaClient.requestOptions();
    }

    //référentiel

    /** Construit les deux champs texte dans LEURS LIGNES, sans rien changer d'autre. */
    public void init(Font font, int px, int py, int pw, Consumer<EditBox> add) {
        // Stored before anything else, because controlX, controlW and rowY read px, py and pw.
        this.px = px; this.py = py; this.pw = pw;
        // Runs before the boxes are built so they start with the sheet values. If data is not
        // there yet, render() retries and pushes the values into the boxes.
        prefillIfReady();

        int cx = controlX(), cw = controlW();
        // Inset 4 px on each side and 1 px from the top, so the 12 px box sits inside the 14 px
        // frame drawn by well().
        nameBox = new EditBox(font, cx + 4, rowY(R_NAME) + 1, cw - 8, 12,
            Component.literal("Nom de personnage"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(24);
        nameBox.setValue(name);
        nameBox.setHint(Component.literal("Nom de personnage (facultatif)")
            .withStyle(s -> s.withColor(Hud.TEXT_DARK & 0xFFFFFF)));
        // Keeps the field in sync on every keystroke, so save() sends what is typed even if the
        // box is gone.
        nameBox.setResponder(v -> name = v);

        mottoBox = new EditBox(font, cx + 4, rowY(R_MOTTO) + 1, cw - 8, 12,
            Component.literal("Devise"));
        mottoBox.setBordered(false);
        mottoBox.setMaxLength(40);
        mottoBox.setValue(motto);
        mottoBox.setHint(Component.literal("Ta devise, 40 caracteres")
            .withStyle(s -> s.withColor(Hud.TEXT_DARK & 0xFFFFFF)));
        mottoBox.setResponder(v -> motto = v);

        // Applied before the boxes are handed over, so a locked field is never editable even for
        // one frame.
        applyLocks();
        add.accept(nameBox);
        add.accept(mottoBox);
    }

    /**
     * Example: with pw = 300, controls start at px + 86 and are 300 - 20 - 76 = 204 px wide.
     */
    private int controlX() { return px + 10 + LABEL_W; }
    private int controlW() { return pw - 10 - 10 - LABEL_W; }
    /**
     * Example: the Devise row (3) starts at py + 50 + 3 * 17 = py + 101. Rows are 17 px apart and
     * boxes are 14 px high, so the hit areas of two rows never overlap.
     */
    private int rowY(int r) { return py + TOP + r * ROW; }

    /** Pré-remplit depuis la fiche et les options, une seule fois, quand elles sont là. */
    private void prefillIfReady() {
        if (prefilled) return;
        PersonaOptionsPacket o = PersonaClient.options();
        // Only options received at most 1 s before the editor was created count. Older cached
        // options would prefill from an earlier session.
        if (o == null || PersonaClient.optionsAt() < openedAt - 1000L) return;
        PersonaClient.Sheet s = PersonaClient.get(self);
        // Without a sheet, name, motto, metier and rp keep their empty defaults. Village and title
        // still come from the options.
        if (s != null) {
            name = s.name;
            motto = s.motto;
            metier = s.metier != null ? s.metier.id() : "";
            rp = s.rp;
        }
        village = o.villageId();
        titleId = o.titleId();
        // Prefill happens once, so later packets (for example a save result) never overwrite what
        // the player is editing.
        prefilled = true;
        // The boxes exist only if init() ran before the data arrived.
        if (nameBox != null) nameBox.setValue(name);
        if (mottoBox != null) mottoBox.setValue(motto);
    }

    /** Verrouille les champs déjà effacés deux fois par le staff. */
    private void applyLocks() {
        // A lock holds the remaining milliseconds. Zero or less means unlocked.
        if (nameBox != null) nameBox.setEditable(nameLock() <= 0);
        if (mottoBox != null) mottoBox.setEditable(mottoLock() <= 0);
    }

    private long nameLock() {
        PersonaOptionsPacket o = PersonaClient.options();
        // Remaining time is the lock length sent by the server minus the time elapsed since the
        // packet arrived. Example: 86,400,000 ms received one hour ago leaves 82,800,000 ms.
        // Without options the field counts as unlocked.
        return o == null ? 0 : o.nameLockMs() - (System.currentTimeMillis() - PersonaClient.optionsAt());
    }

    private long mottoLock() {
        PersonaOptionsPacket o = PersonaClient.options();
        return o == null ? 0 : o.mottoLockMs() - (System.currentTimeMillis() - PersonaClient.optionsAt());
    }

    //rendu

    /** Vrai quand les données nécessaires à l'édition sont arrivées. */
    public boolean ready() { return prefilled; }

    /**
     * Dessine les greffons. Renvoie l'infobulle qui s'applique (verrou staff,
     * aide d'un choix ou d'un niveau RP), ou null.
     */
    public @Nullable String render(GuiGraphics g, Font font, int mx, int my) {
        // Called every frame, so the form appears as soon as the options arrive.
        prefillIfReady();
        if (!prefilled) {
            g.drawString(font, "Chargement de ta fiche...", px + 10, rowY(R_NAME) + 3, Hud.TEXT_DARK, false);
            return null;
        }
        // Re-applied every frame, so a field unlocks when its countdown ends without reopening the
        // panel.
        applyLocks();

        String tip = null;
        int cx = controlX(), cw = controlW();
        // Libellés, en rouge quand le champ est verrouillé.
        for (int r = 0; r < LABELS.length; r++) {
            int y = rowY(r);
            // Only the name and motto rows can be locked.
            boolean locked = (r == R_NAME && nameLock() > 0) || (r == R_MOTTO && mottoLock() > 0);
            g.drawString(font, LABELS[r], px + 10, y + 3, locked ? LOCKED : Hud.TEXT_GRAY, false);

            if (r == R_NAME || r == R_MOTTO) {
                // Un champ texte : une caisse dans LA MÊME LIGNE, jamais plus haute
                // ni décalée.
                well(g, cx, y, cx + cw, y + BOX_H, locked);
                if (locked && mx >= cx && mx < cx + cw && my >= y && my < y + BOX_H)
                    tip = "Efface 2 fois par le staff : bloque encore "
                        + days(r == R_NAME ? nameLock() : mottoLock()) + ".";
            }
        }

        // Champs choix : fenêtres ◀ valeur ▶ greffées.
        String t = selector(g, font, cx, rowY(R_TITLE), cw,
            titleLabel(), titleColor(), mx, my);
        // selector() returns non-null only while hovered, and rows do not overlap, so at most one
        // choice tip applies.
        if (t != null) tip = "Titres debloques par ton grade et tes roles.";

        PersonaCatalog.Metier m = PersonaCatalog.metier(metier);
        t = selector(g, font, cx, rowY(R_METIER), cw,
            m != null ? m.glyph() + " " + m.name() : "Choisis ton metier de coeur",
            m != null ? 0xFF000000 | m.color() : Hud.TEXT_DARK, mx, my);
        if (t != null) tip = "Oriente seulement les propositions : le role reconnu se gagne.";

        t = selector(g, font, cx, rowY(R_VILLAGE), cw,
            villageLabel(), village >= 0 ? Hud.TEXT_WHITE : Hud.TEXT_DARK, mx, my);
        // An empty village list gets a different tip, about founding or joining a village.
        if (t != null) tip = PersonaClient.options() != null && PersonaClient.options().villageIds().isEmpty()
            ? "Aucun village : fonde le tien ou rejoins une equipe."
            : "Ton village, ou un village ou tu es echevin.";

        String rt = rpSegments(g, font, cx, rowY(R_RP), cw, mx, my);
        if (rt != null) tip = rt;

        return tip;
    }

    /** Caisse d'un champ texte, dans la ligne, aux couleurs de la grille. */
    private static void well(GuiGraphics g, int x1, int y1, int x2, int y2, boolean locked) {
        g.fill(x1, y1, x2, y2, Hud.PANEL_LO);
        Hud.frame(g, x1, y1, x2, y2, locked ? Hud.darken(LOCKED, 0.4f) : Hud.STEEL_DARK);
    }

    /**
     * Fenêtre ◀ valeur ▶ greffée dans sa ligne. Renvoie le libellé si la souris
     * la survole, sinon null.
     */
    private static @Nullable String selector(GuiGraphics g, Font font, int x, int y, int w,
                                             String label, int color, int mx, int my) {
        // The whole control width is hoverable, not just the arrows.
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + BOX_H;
        g.fill(x, y, x + w, y + BOX_H, hov ? Hud.PANEL_HI : Hud.PANEL);
        Hud.frame(g, x, y, x + w, y + BOX_H, Hud.STEEL_DARK);
        int arrow = hov ? Hud.TEXT_WHITE : Hud.TEXT_DARK;
        g.drawString(font, "\u25C0", x + 4, y + 3, arrow, false);
        g.drawString(font, "\u25B6", x + w - 4 - font.width("\u25B6"), y + 3, arrow, false);
        // 30 px is kept free for the two arrows at the ends.
        String l = Ui.ellipsize(font, label, w - 30);
        g.drawString(font, l, x + w / 2 - font.width(l) / 2, y + 3, color, false);
        return hov ? label : null;
    }

    /**
     * Les 3 segments du niveau RP, couleur, étiquette et infobulle de chacun.
     * Si les noms ne tiennent pas la ligne, ils reviennent à une forme courte
     * plutôt que de dépasser le parchemin.
     */
    private @Nullable String rpSegments(GuiGraphics g, Font font, int x, int y, int w, int mx, int my) {
        String[] labels = segLabels(font, w);
        int[] sw = segWidths(font, labels, w);
        String tip = null;
        int sx = x;
        for (int i = 0; i < 3; i++) {
            // rp is an index from 0 to 2 into RP_COLORS, RP_TIPS and the labels.
            boolean sel = rp == i;
            boolean hov = mx >= sx && mx < sx + sw[i] && my >= y && my < y + BOX_H;
            int col = 0xFF000000 | PersonaCatalog.RP_COLORS[i];
            g.fill(sx, y, sx + sw[i], y + BOX_H, sel ? Hud.darken(col, 0.62f) : (hov ? Hud.PANEL_HI : Hud.PANEL));
            Hud.frame(g, sx, y, sx + sw[i], y + BOX_H, sel ? col : Hud.STEEL_DARK);
            g.drawString(font, labels[i], sx + sw[i] / 2 - font.width(labels[i]) / 2, y + 3,
                sel ? Hud.lighten(col, 0.3f) : Hud.TEXT_GRAY, false);
            if (hov) tip = RP_TIPS[i];
            // 3 px gap between segments. Two gaps make up the 6 px reserved in segLabels and
            // segWidths.
            sx += sw[i] + 3;
        }
        return tip;
    }

    private static final String[] RP_TIPS = {
        "Juste de passage : personne ne t'impose de scene.",
        "RP leger : tu joues ton personnage quand l'occasion vient.",
        "RP complet : tu restes dans ton role, invitations bienvenues.",
    };

    /**
     * Étiquettes réellement affichées : les noms officiels, ou une forme courte
     * si la ligne est trop étroite pour les contenir.
     */
    private static String[] segLabels(Font font, int w) {
        // Starts at 6 for the two 3 px gaps. Each name adds its width plus 10 px of padding.
        int full = 6;
        for (String s : PersonaCatalog.RP_NAMES) full += font.width(s) + 10;
        return full <= w ? PersonaCatalog.RP_NAMES : RP_SHORT;
    }

    /** Largeurs de segment qui couvrent exactement la ligne, sans rien laisser vide. */
    private static int[] segWidths(Font font, String[] labels, int w) {
        int[] out = new int[3];
        int used = 0;
        for (int i = 0; i < 3; i++) { out[i] = font.width(labels[i]) + 10; used += out[i]; }
        // Leftover width is split evenly, with the remainder going to the first segments. Example:
        // w = 204 and label widths 40, 45 and 50 give 50 + 55 + 60 = 165 used. Spare is 204 - 6 -
        // 165 = 33, so each segment gains 11. When labels are wider than the row, spare stays 0
        // and segments keep their natural width.
        int spare = Math.max(0, w - 6 - used);
        for (int i = 0; i < 3; i++) out[i] += spare / 3 + (i < spare % 3 ? 1 : 0);
        return out;
    }

    private String titleLabel() {
        // An empty or unknown id shows as no title.
        Titles.TitleDef t = Titles.byId(titleId);
        return t != null ? "\u00AB" + t.displayName() + "\u00BB" : "Aucun titre";
    }

    private int titleColor() {
        Titles.TitleDef t = Titles.byId(titleId);
        return t != null ? 0xFF000000 | t.color() : Hud.TEXT_DARK;
    }

    private String villageLabel() {
        PersonaOptionsPacket o = PersonaClient.options();
        if (o != null) {
            for (int i = 0; i < o.villageIds().size(); i++) {
                // villageNames is read at the same index as villageIds, so the two lists are
                // parallel.
                if (o.villageIds().get(i) == village) return o.villageNames().get(i);
            }
        }
        // An id missing from the granted list shows as unavailable, and -1 means no village.
        return village >= 0 ? "(village indisponible)" : "Aucun village d'attache";
    }

    private static String days(long ms) {
        // Rounds up to whole days, at least 1. Example: 1 ms gives 1 day, and 86,400,001 ms gives
        // 2 days.
        long d = Math.max(1, (ms + 86_399_999L) / 86_400_000L);
        return d + (d > 1 ? " jours" : " jour");
    }

    //saisie

    /** Clic sur un greffon de choix : clic droit ou flèche de gauche = précédent, sinon suivant. */
    public boolean mouseClicked(Font font, double mx, double my, int button) {
        // Only left (0) and right (1) buttons act, and nothing happens before prefill.
        if (!prefilled || (button != 0 && button != 1)) return false;
        int cx = controlX(), cw = controlW();
        if (mx < cx || mx >= cx + cw) return false;
        // A right click, or a left click in the 14 px arrow zone at the left, steps back. Any
        // other click steps forward.
        int dir = (button == 1 || mx < cx + 14) ? -1 : 1;
        if (in(my, R_TITLE)) { cycleTitle(dir); return true; }
        if (in(my, R_METIER)) { cycleMetier(dir); return true; }
        if (in(my, R_VILLAGE)) { cycleVillage(dir); return true; }
        if (in(my, R_RP)) {
            // Widths are recomputed exactly as in rpSegments, so click areas match the drawn
            // segments.
            int[] sw = segWidths(font, segLabels(font, cw), cw);
            int sx = cx;
            for (int i = 0; i < 3; i++) {
                if (mx >= sx && mx < sx + sw[i]) { rp = i; return true; }
                sx += sw[i] + 3;
            }
            // A click in a 3 px gap is still consumed so it does not fall through.
            return true;
        }
        return false;
    }

    /**
     * Molette au-dessus d'un greffon de choix : fait tourner ses valeurs et
     * absorbe l'événement.
     */
    public boolean mouseScrolled(double mx, double my, double dy) {
        if (!prefilled || dy == 0) return false;
        int cx = controlX(), cw = controlW();
        if (mx < cx || mx >= cx + cw) return false;
        // Scrolling up steps back and scrolling down steps forward.
        int dir = dy > 0 ? -1 : 1;
        if (in(my, R_TITLE)) { cycleTitle(dir); return true; }
        if (in(my, R_METIER)) { cycleMetier(dir); return true; }
        if (in(my, R_VILLAGE)) { cycleVillage(dir); return true; }
        return false;
    }

    private boolean in(double my, int row) {
        int y = rowY(row);
        return my >= y && my < y + BOX_H;
    }

    /** Titres accordés + « aucun ». */
    private void cycleTitle(int dir) {
        PersonaOptionsPacket o = PersonaClient.options();
        if (o == null) return;
        // Position 0 is "no title" and the granted titles follow. A title that is not granted
        // gives indexOf -1, which maps to position 0. floorMod wraps around. Example: with 2
        // titles, stepping back from none gives floorMod(-1, 3) = 2, the last title.
        int n = o.titles().size() + 1;
        int cur = o.titles().indexOf(titleId) + 1;
        int next = Math.floorMod(cur + dir, n);
        titleId = next == 0 ? "" : o.titles().get(next - 1);
    }

    private void cycleMetier(int dir) {
        // Same scheme: position 0 is no metier and catalogue entries follow it.
        int n = PersonaCatalog.METIERS.size() + 1;
        int cur = PersonaCatalog.metierIndex(metier) + 1;
        int next = Math.floorMod(cur + dir, n);
        metier = next == 0 ? "" : PersonaCatalog.METIERS.get(next - 1).id();
    }

    /** Villages où le joueur est citoyen ou échevin ; « aucun » l'en détache. */
    private void cycleVillage(int dir) {
        PersonaOptionsPacket o = PersonaClient.options();
        if (o == null) return;
        // Same scheme: position 0 is -1 (no village) and the granted village ids follow it.
        int n = o.villageIds().size() + 1;
        int cur = o.villageIds().indexOf(village) + 1;
        int next = Math.floorMod(cur + dir, n);
        village = next == 0 ? -1 : o.villageIds().get(next - 1);
    }

    //envoi

    /**
     * Enregistre : le serveur décide de ce qui est effectivement accepté.
     * Redemande aussi la carte du joueur pour qu'elle suive.
     */
    public void save() {
        if (!prefilled) return;
        // Taken before sending, so result() ignores packets that arrived before this click.
        saveClickAt = System.currentTimeMillis();
        PersonaClient.save(name, titleId, metier, motto, village, rp);
        PlayerCards.request(self, true);
    }

    /**
     * Issue du dernier enregistrement, une fois qu'elle est arrivée ; les
     * horodatages distinguent un résultat frais d'une réponse périmée.
     */
    public @Nullable PersonaOptionsPacket result() {
        PersonaOptionsPacket o = PersonaClient.options();
        // Needs a packet at least as recent as both the save click and the opening, with a
        // non-empty result.
        return o != null && PersonaClient.optionsAt() >= Math.max(saveClickAt, openedAt)
            && !o.result().isEmpty() ? o : null;
    }

    /** Rappel permanent des règles. */
    public String idleHint() {
        return nameLock() > 0 || mottoLock() > 0
            ? "Un texte efface 2 fois par le staff est bloque 7 jours."
            : "Le metier oriente seulement : le role reconnu se gagne.";
    }
}
