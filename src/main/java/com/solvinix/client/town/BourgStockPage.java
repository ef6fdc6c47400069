package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.network.town.BourgStockPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Le corps de la page R&eacute;serve du village (client) : le registre vu comme un coffre.
 *
 * <p>Le serveur fait foi : on ne d&eacute;duit rien de l'affichage, on &eacute;met une action et on attend.
 */
public final class BourgStockPage {

    /** Le pas de la grille des piles. */
    private static final int CELL = 24;
    /**
     * Border colours by line state: amber for a full stack, grey for paused, dark for no longer
     * produced.
     */
    private static final int AMBER = 0xFFE0A030;
    private static final int GREY = 0xFF7C7C7C;
    private static final int OLD = 0xFF4A4A4A;

    /**
     * One precomputed cell per stock line. count is empty when the line holds nothing, so no
     * number is drawn. fill is the gauge length in pixels, 0 to 18.
     */
    private record Cell(BourgStockPacket.Line line, ItemStack stack, String count, String name, String tip2, int border,
        int fill) {
    }

    private final int bourgId;
    private final List<Cell> cells = new ArrayList<>();
    private final List<String> logLines = new ArrayList<>();
    /** La r&eacute;vision du miroir &agrave; laquelle le tableau a &eacute;t&eacute; b&acirc;ti. */
    private int builtRev = -1;
    /**
     * Time of the last pass through build, used for the 20-second journal refresh.
     */
    private long builtLogAt;
    private String header = "";
    private String stacksLine = "";
    private String collectL = "Recuperer tout";
    private String feedL = "Nourrir la garnison";
    /**
     * Second tooltip line. It is cleared at the start of each render and set by whichever cell or
     * button is hovered.
     */
    private String tip2;
    /** La hauteur de la ligne de raison sous les boutons, mesur&eacute;e au rendu. */
    private int reasonH;
    /** La grille au dernier rendu, pour le clic. */
    private int gridX;
    private int gridY;
    private int cols;
    /**
     * Click zones are recorded during render and reused by click. A zero width means the control
     * was not drawn on the last frame.
     */
    private int collectX;
    private int collectY;
    private int collectW;
    private int feedX;
    private int feedY;
    private int feedW;

    public BourgStockPage(int bourgId) {
        this.bourgId = bourgId;
    }

    public int bourgId() {
        return bourgId;
    }

    // ===================== le contrat de cycle =====================

    /** Demande au serveur de livrer le contenu de la R&eacute;serve. */
    public void open() {
        // Action codes used by this class: 0 open, 1 close, 2 collect all, 3 take one cell, 4
        // toggle feeding.
        BourgStockClient.act(bourgId, (byte) 0, 0, null);
    }

    /** Fin du cycle de vie : le serveur cesse d'envoyer les mises &agrave; jour. */
    public void close() {
        BourgStockClient.act(bourgId, (byte) 1, 0, null);
    }

    /** L'explication du survol courant (ligne 2), ou {@code null}. */
    public String tip2() {
        return tip2;
    }

    // ===================== construction =====================

    /**
     * Reconstruit le tableau d'affichage depuis le miroir. Les piles ne sont reconstruites que
     * quand le miroir change de r&eacute;vision ; le journal, lui, est rafra&icirc;chi toutes les
     * 20 secondes pour que les dur&eacute;es (&laquo;&nbsp;il y a 12 min&nbsp;&raquo;) vieillissent.
     */
    private void build(BourgStockPacket p) {
        long now = System.currentTimeMillis();
        if (builtRev == BourgStockClient.rev() && now - builtLogAt < 20000L) {
            return;
        }
        // This has to be read before builtRev is updated, or a new revision would never rebuild
        // the cells.
        boolean rows = builtRev != BourgStockClient.rev();
        builtRev = BourgStockClient.rev();
        builtLogAt = now;
        // The revision and timestamp are recorded even with no page. Nothing rebuilds again until
        // the revision changes or 20 s pass.
        if (p == null) {
            return;
        }
        if (rows) {
            cells.clear();
            for (BourgStockPacket.Line l : p.items()) {
                cells.add(cell(l));
            }
            // For example, percent 75 and restDays 2 give "Aujourd'hui 75 % · repos 2 j". The rest
            // part is left out when restDays is 0.
            header = "Aujourd'hui " + p.percent() + " %" + (p.restDays() > 0 ? " · repos " + p.restDays() + " j" : "");
            stacksLine = "Piles : " + p.stacks() + " / 27"
                + (p.garrisonToday() > 0 ? " · garnison : " + p.garrisonToday() + " rations aujourd'hui" : "");
        }
        // The journal is rebuilt on every pass past the early return, so the ages shown move
        // forward.
        logLines.clear();
        for (BourgStockPacket.Log l : p.log()) {
            logLines.add(ago(now - l.at()) + " · " + logText(l));
        }
    }

    private static Cell cell(BourgStockPacket.Line l) {
        Item it = item(l.itemId());
        ItemStack st = it != null ? new ItemStack(it) : ItemStack.EMPTY;
        // An unknown or unparsable id is shown as its raw string.
        String name = it != null ? st.getHoverName().getString() : l.itemId();
        String state = switch (l.state()) {
            case 1 -> "En pause : toutes les piles de ce metier sont pleines.";
            case 2 -> "Pile pleine : le metier attend qu'on vide la Reserve.";
            case 3 -> "Plus produit ici (la source a disparu).";
            default -> l.count() > 0 ? "Clic : recuperer." : "En cours de production.";
        };
        // For example, count 40, cap 64, perDay 10 and made 3 give "40 / 64 en reserve ·
        // aujourd'hui 3 / 10 · ...".
        String t2 = l.count() + (l.cap() > 0 ? " / " + l.cap() : "") + " en reserve"
            + (l.perDay() > 0 ? " · aujourd'hui " + l.made() + " / " + l.perDay() : "") + " · " + state;
        // Le bord encode l'&eacute;tat : gris = en pause, ambre = pile pleine, sombre = plus produit.
        int border = switch (l.state()) {
            case 3 -> OLD;
            case 1 -> GREY;
            case 2 -> AMBER;
            default -> Hud.PANEL_HI;
        };
        // The gauge scales to 18 px. For example, 32 of 64 gives 9 px, and a count above cap is
        // clamped to 18. With no cap there is no gauge.
        int fill = l.cap() > 0 ? Math.min(18, 18 * l.count() / l.cap()) : 0;
        return new Cell(l, st, l.count() > 0 ? compact(l.count()) : "", name, t2, border, fill);
    }

    private static String compact(int n) {
        // Thousands are truncated: 1500 shows "1k" and 999 stays "999".
        return n < 1000 ? Integer.toString(n) : (n / 1000) + "k";
    }

    /** Une ligne du journal. */
    private static String logText(BourgStockPacket.Log l) {
        Item it = item(l.itemId());
        String name = it != null ? new ItemStack(it).getHoverName().getString()
            : l.itemId().isEmpty() ? "?" : l.itemId();
        return switch (l.kind()) {
            case 0 -> l.who() + " a recupere " + l.n() + " " + name;
            case 1 -> "Journee faite (" + l.n() + " %)";
            case 2 -> "Pile pleine : " + l.who() + " attend (" + name + ")";
            case 3 -> "La garnison a mange " + l.n() + " vivres (surtout " + name + ")";
            case 4 -> l.who() + " a donne un coup de main (+10 % aujourd'hui)";
            default -> name;
        };
    }

    private static String ago(long ms) {
        // A negative elapsed time is clamped to 0. Examples: 90 min shows "il y a 1 h", and 50 h
        // shows "il y a 2 j".
        long m = Math.max(0, ms) / 60_000L;
        if (m < 1) {
            return "a l'instant";
        }
        if (m < 60) {
            return "il y a " + m + " min";
        }
        long h = m / 60;
        return h < 24 ? "il y a " + h + " h" : "il y a " + (h / 24) + " j";
    }

    private static Item item(String id) {
        ResourceLocation rl = id != null ? ResourceLocation.tryParse(id) : null;
        if (rl == null) {
            return null;
        }
        Item it = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        // Air counts as no item, so the cell shows "?" rather than an invisible stack.
        return it == Items.AIR ? null : it;
    }

    // ===================== rendu =====================

    /**
     * Dessine le corps depuis {@code y0} jusqu'&agrave; {@code y1}. Renvoie l'info-bulle du survol
     * courant (ligne 1), ou {@code null} ; la ligne 2 est expos&eacute;e par {@link #tip2}.
     */
    public String render(GuiGraphics g, Font font, int x0, int y0, int x1, int y1, int mx, int my) {
        tip2 = null;
        // Zeroing the widths keeps click from hitting a button that is not drawn this frame.
        feedW = 0; // les zones de clic sont recalcul&eacute;es &agrave; chaque rendu
        collectW = 0;
        BourgStockPacket p = BourgStockClient.page(bourgId);
        build(p);
        int w = x1 - x0;
        int y = y0;
        if (p == null) {
            Ui.section(g, font, x0, y, w, "RESERVE");
            Ui.hint(g, font, x0, y + 12 + 2, "Reserve en attente du serveur...");
            return null;
        }
        // The title is narrowed by the badge text plus 14 so it does not run under the header
        // badge.
        Ui.section(g, font, x0, y, w - font.width(header) - 14, "RESERVE");
        Ui.badge(g, font, x1, y - 1, header, Hud.accent());
        y += 13;

        // La note, puis la grille des piles.
        g.drawString(font, Ui.ellipsize(font, p.note(), w), x0, y,
            p.has(8) ? Hud.TEXT_GRAY : Hud.TEXT_DARK, false);
        y += 12;
        String tip = grid(g, font, p, x0, y, w, mx, my);
        // This must come after grid, which sets cols. It is the ceiling of cells over cols, with
        // at least one row so the empty-grid hint gets space. For example, 23 cells at 10 columns
        // give 3 rows, or 72 px.
        int rowsN = Math.max(1, (cells.size() + cols - 1) / cols);
        y += rowsN * CELL + 2;
        Ui.hint(g, font, x0, y, stacksLine);
        y += 12;

        // La bande d'actions : tout r&eacute;cup&eacute;rer, et le mode nourrir s'il est disponible.
        int by = y;
        String bt = buttons(g, font, p, x0, by, x1, mx, my);
        if (bt != null) {
            // A button tooltip takes precedence over a cell tooltip.
            tip = bt;
        }
        y = by + 22;
        // reasonH was just set by buttons for this frame.
        y += reasonH;

        journal(g, font, x0, y, w, y1);
        return tip;
    }

    /** La grille des piles ; renvoie l'info-bulle de la case survol&eacute;e. */
    private String grid(GuiGraphics g, Font font, BourgStockPacket p, int x0, int y, int w, int mx, int my) {
        // Between 1 and 10 columns, whatever the width.
        cols = Math.max(1, Math.min(10, w / CELL));
        gridX = x0;
        gridY = y;
        if (cells.isEmpty()) {
            Ui.hint(g, font, x0, y + 8, "La Reserve est vide.");
            return null;
        }
        String tip = null;
        boolean can = p.has(2);
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            int cx = x0 + (i % cols) * CELL;
            int cy = y + (i / cols) * CELL;
            // The hover area is 22 px, leaving a 2 px gap between cells.
            boolean hov = mx >= cx && mx < cx + CELL - 2 && my >= cy && my < cy + CELL - 2;
            g.fill(cx, cy, cx + CELL - 2, cy + CELL - 2, c.border());
            g.fill(cx + 1, cy + 1, cx + CELL - 3, cy + CELL - 3,
                hov && can && c.line().count() > 0 ? Hud.PANEL_HI : Hud.PANEL_LO);
            if (!c.stack().isEmpty()) {
                g.renderItem(c.stack(), cx + 3, cy + 2);
                g.renderItemDecorations(font, c.stack(), cx + 3, cy + 2, c.count());
            } else {
                g.drawString(font, "?", cx + 8, cy + 6, Hud.TEXT_DARK, false);
            }
            // La jauge de remplissage en bas de la case.
            if (c.fill() > 0) {
                g.fill(cx + 2, cy + CELL - 5, cx + 2 + c.fill(), cy + CELL - 4,
                    c.line().state() == 2 ? AMBER : Hud.accent());
            }
            if (c.line().state() == 1 || c.line().state() == 3) {
                // A translucent veil over cells that are paused or no longer produced.
                g.fill(cx + 1, cy + 1, cx + CELL - 3, cy + CELL - 3, 0x66202020); // voile = bloqu&eacute;
            }
            if (hov) {
                tip = c.name();
                tip2 = c.tip2();
            }
        }
        return tip;
    }

    /**
     * La bande d'actions. Si &laquo;&nbsp;Recuperer tout&nbsp;&raquo; est gris&eacute;, la raison est
     * &eacute;crite en clair juste dessous (sur {@link #reasonH} pixels). La pastille
     * &laquo;&nbsp;nourrir&nbsp;&raquo; n'appara&icirc;t que si le serveur l'autorise.
     */
    private String buttons(GuiGraphics g, Font font, BourgStockPacket p, int x0, int y, int x1, int mx, int my) {
        String tip = null;
        boolean any = false;
        for (BourgStockPacket.Line l : p.items()) {
            if (l.count() > 0) {
                any = true;
                break;
            }
        }
        // Collect is enabled only when the server grants flag 2 and at least one line holds
        // something.
        boolean can = p.has(2) && any;
        collectX = x0;
        collectY = y;
        collectW = font.width(collectL) + 20;
        boolean hov = Ui.button(g, font, collectX, y, collectW, 16, collectL,
            can ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mx, my);
        if (hov) {
            tip = "Tout ce qui tient dans ton inventaire.";
            tip2 = "Le reste attend dans la Reserve, rien n'est jete au sol.";
        }
        // La pastille du mode nourrir, en fin de bande.
        if (p.has(32) && p.has(64)) {
            feedW = com.solvinix.client.Ui.chipWidth(font, feedL);
            feedX = x1 - feedW;
            feedY = y + 1;
            com.solvinix.client.Ui.chip(g, font, feedX, feedY, feedL, p.has(4), mx, my);
            if (mx >= feedX && mx <= feedX + feedW && my >= feedY && my <= feedY + 13) {
                tip = p.has(4) ? "La garnison mange la production avant la Reserve." : "La garnison ne prend rien a la production.";
                tip2 = "Clic : changer.";
            }
        }
        // La raison du bouton gris&eacute;, en clair.
        String why = !p.reason().isEmpty() ? p.reason() : !any ? "Rien a recuperer pour le moment." : "";
        // Reset every frame so that a line no longer written stops taking space.
        reasonH = 0;
        if (!can && !why.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, why, x1 - x0), x0, y + 16 + 3, Hud.TEXT_DARK, false);
            reasonH = 12;
        }
        return tip;
    }

    /** Le journal, autant de lignes que la place le permet. */
    private void journal(GuiGraphics g, Font font, int x0, int y, int w, int y1) {
        // Room is needed for the title (12) plus at least one line (10).
        if (logLines.isEmpty() || y + 12 + 10 > y1) {
            return;
        }
        Ui.section(g, font, x0, y, w, "JOURNAL");
        y += 13;
        for (String l : logLines) {
            if (y + 9 > y1) {
                break;
            }
            g.drawString(font, Ui.ellipsize(font, l, w), x0, y, Hud.TEXT_GRAY, false);
            y += 10;
        }
    }

    // ===================== entr&eacute;es &eacute;mises =====================

    /**
     * Le clic : il &eacute;met une action au serveur et ne touche pas &agrave; l'affichage (le serveur
     * renvoie le miroir, qui fait foi). Renvoie {@code true} si le clic a &eacute;t&eacute; consomm&eacute;.
     */
    public boolean click(double mx, double my) {
        BourgStockPacket p = BourgStockClient.page(bourgId);
        if (p == null) {
            return false;
        }
        // Recuperer tout.
        if (collectW > 0 && mx >= collectX && mx <= collectX + collectW && my >= collectY && my <= collectY + 16) {
            // The click is consumed even when collecting is not allowed, so it never falls through
            // to the grid.
            if (p.has(2)) {
                BourgStockClient.act(bourgId, (byte) 2, 0, null);
            }
            return true;
        }
        // Basculer le mode nourrir.
        if (feedW > 0 && mx >= feedX && mx <= feedX + feedW && my >= feedY && my <= feedY + 13) {
            // Sends the inverse of the current flag. The chip changes only when the server's
            // mirror comes back.
            int on = p.has(4) ? 0 : 1;
            BourgStockClient.act(bourgId, (byte) 4, 0 | on, null);
            return true;
        }
        // Retirer une case de la grille.
        if (cols > 0 && mx >= gridX && my >= gridY) {
            // Index is row times cols plus column, using the full 24 px step, gap included. cells
            // only changes inside render, so the index matches the last frame drawn.
            int i = (int) ((my - gridY) / CELL) * cols + (int) ((mx - gridX) / CELL);
            // This rejects clicks right of the last column, which would otherwise wrap into the
            // next row.
            if ((mx - gridX) / CELL < cols && i >= 0 && i < cells.size()) {
                Cell c = cells.get(i);
                if (c.line().count() > 0 && p.has(2)) {
                    // Sends both the cell index and the item id.
                    BourgStockClient.act(bourgId, (byte) 3, i, c.line().itemId());
                }
                return true;
            }
        }
        return false;
    }
}
