/*
 * Client screen that edits one dispenser NPC from an AdminEdit snapshot sent by the server. load
 * copies the snapshot's settings and item list into local fields and into a gift list of Slot
 * records. Each frame, render redraws the settings column, the item and inventory grids and the
 * bottom bar, and rebuilds the hits list of clickable rectangles that mouseClicked then searches.
 * Items move through a single carried Slot between the inventory grid and the gift list. Settings
 * and the gift plan go out only through send, while turning sends an orientation-only Admin packet
 * at once.
 */
package com.solvinix.client.npc;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.npc.NpcFacing;
import com.solvinix.network.npc.NpcPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Page de configuration d'un PNJ distributeur. Les parametres partent
 *  au serveur sur Enregistrer ; l'orientation part a chaque clic. */
public final class NpcAdminScreen extends Screen {

    /** Un objet de la liste : sa source et son numero de case. Seuls ces
     *  numeros et la quantite partent au serveur, jamais l'objet. */
    private static final class Slot {
        /**
         * src is 0 for items loaded from the server's list and 1 for items taken from the player's
         * inventory; idx is the index in that source, and stack serves only for drawing and for
         * its max stack size.
         */
        final int src;
        final int idx;
        final ItemStack stack;
        /**
         * Mutable: the mouse wheel changes it independently of the stack's own count, and view()
         * draws with it.
         */
        int count;
        Slot(int src, int idx, ItemStack stack, int count) {
            this.src = src; this.idx = idx; this.stack = stack; this.count = count;
        }
        /**
         * A fresh copy carrying the edited count, so the stored stack is never changed by count
         * edits.
         */
        ItemStack view() { return stack.copyWithCount(count); }
    }

    /**
     * Each array index is the byte code kept in the matching field; UNITS index 3 is the one-time
     * unit, which hides the amount box and the interval in the summary.
     */
    private static final String[] UNITS   = {"minutes", "heures", "jours", "une seule fois"};
    private static final String[] SCOPES  = {"par joueur", "pour tout le serveur"};
    private static final String[] CONDS   = {"aucune", "grade minimum", "permission"};
    private static final String[] ASIDE   = {"garder de cote", "poser au sol"};

    /**
     * Codes stored at index 4 of each hits entry; action() dispatches on them with index 5 as its
     * argument: a chip index, an arrow direction of -1 or 1, or 0.
     */
    private static final int A_LOOK = 1, A_FACE = 2, A_UNIT = 3, A_SCOPE = 4,
            A_COND = 5, A_GRADE = 6, A_ASIDE = 7, A_HAND = 8, A_CLEAR = 9,
            A_SAVE = 10, A_ACTIVE = 11, A_TP = 12, A_LIST = 13, A_REMOVE = 14, A_CLOSE = 15,
            A_TURN = 16, A_TURN_ME = 17;

    /**
     * Server snapshot; the fields below hold the edits until send.
     */
    private NpcPackets.AdminEdit m;
    /**
     * At most 18 entries; list order is the order sent to the server in the plan.
     */
    private final List<Slot> gift = new ArrayList<>();
    /**
     * Rebuilt every frame as {x, y, width, height, action, arg} for each custom chip and button,
     * in draw order.
     */
    private final List<int[]> hits = new ArrayList<>();

    /**
     * Item on the cursor; carriedFrom is the gift index it was lifted from, or -1 when it came
     * from the inventory, so it can be put back.
     */
    private Slot carried;
    private int carriedFrom = -1;

    /**
     * face wraps at 1000 on click; grade indexes m.grades().
     */
    private int look, face, grade;
    private byte unit, cond;
    private boolean global, keepAside, active;
    private boolean confirmRemove;

    private EditBox name, amount, message, perm;

    /**
     * Set while drawing by right() and inventory(), so mouse events use the values from the last
     * frame.
     */
    private int hoverGift = -1, hoverInv = -1;
    /**
     * NaN until syncYaw finds this NPC among the client views; seenYaw keeps the raw server value
     * so a local turn stays shown until the server reports a different angle.
     */
    private float yaw = Float.NaN, seenYaw = Float.NaN;

    private NpcAdminScreen(NpcPackets.AdminEdit m) {
        super(Component.literal("PNJ distributeur"));
        load(m);
    }

    /**
     * Resets every editable field from the snapshot and drops any carried item, so a refresh
     * discards unsaved edits.
     */
    private void load(NpcPackets.AdminEdit m) {
        this.m = m;
        NpcPackets.Settings s = m.settings();
        // Clamped to 0..3, the four appearance chips.
        this.look = Math.max(0, Math.min(3, s.look()));
        this.face = s.face();
        this.unit = s.unit();
        this.cond = s.cond();
        this.global = s.global();
        this.keepAside = s.keepAside();
        this.active = s.active();
        this.confirmRemove = false;

        // grade falls back to 0; entries look like "id|display name" and the last one whose prefix
        // matches condValue wins, e.g. condValue "vip" with grades ["member|Member", "vip|VIP"]
        // gives 1.
        this.grade = 0;
        for (int i = 0; i < m.grades().size(); i++)
            if (m.grades().get(i).startsWith(s.condValue() + "|")) grade = i;

        gift.clear();
        // Each existing item becomes a Slot with source 0, its list index and its current count.
        for (int i = 0; i < m.items().size(); i++)
            gift.add(new Slot(0, i, m.items().get(i), m.items().get(i).getCount()));
        this.carried = null;
    }

    /** Ouvre le panneau, ou se contente d'actualiser celui deja ouvert
     *  quand c'est le meme PNJ. */
    static void show(NpcPackets.AdminEdit e) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Same NPC id: reload in place and rebuild the widgets so the edit boxes show the new
        // values; otherwise a new screen opens.
        if (mc.screen instanceof NpcAdminScreen s && s.m.id().equals(e.id())) {
            s.load(e);
            s.rebuildWidgets();
            return;
        }
        mc.setScreen(new NpcAdminScreen(e));
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty; render draws the panel background itself through Hud.renderPanelBackground.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // === Mise en page ===

    private int rx() { return Math.max(320, width - 320); }

    /**
     * Runs on open and on rebuildWidgets; the edit boxes are recreated from m.settings(), not from
     * the edited fields.
     */
    @Override
    protected void init() {
        NpcPackets.Settings s = m.settings();
        name = box(20, 52, 200, s.name(), 32);
        amount = box(20, 117, 30, String.valueOf(s.amount()), 4);
        // Digits only, so amountValue fails to parse only on an empty box.
        amount.setFilter(t -> t.chars().allMatch(Character::isDigit));
        message = box(20, 213, 288, s.message(), 120);
        // Width 0 becomes 1 in box(); condValue moves and sizes this box each frame while the
        // permission condition is chosen.
        perm = box(20, 182, 0, cond == 2 ? s.condValue() : "", 64);
        perm.setVisible(false);
    }

    /**
     * Creates, fills and registers one edit box; the cursor goes to the start so long values show
     * their beginning.
     */
    private EditBox box(int x, int y, int w, String v, int max) {
        EditBox b = new EditBox(font, x, y, Math.max(1, w), 14, Component.literal(v));
        b.setMaxLength(max);
        b.setValue(v);
        b.moveCursorToStart(false);
        addRenderableWidget(b);
        return b;
    }

    // === Rendu ===

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared first because the draw helpers below append this frame's clickable areas.
        hits.clear();
        Hud.renderPanelBackground(this, g);

        String closeL = "◀ Fermer";
        int cw = font.width(closeL) + 14;
        int cx = width - 16 - cw;
        Ui.pageHeaderBare(g, font, 16, 12, width - 32,
                "PNJ distributeur · " + name.getValue(),
                "Nom, apparence, objets, delai, conditions", cx - 60);
        button(g, cx, 12, cw, 14, closeL, Ui.Kind.SECONDARY, A_CLOSE, 0, mx, my);
        button(g, cx - 4 - 50, 12, 50, 14, "Liste", Ui.Kind.SECONDARY, A_LIST, 0, mx, my);

        left(g, mx, my);
        right(g, mx, my);
        bottom(g, mx, my);

        // Draws the registered edit boxes after the custom widgets, so they sit on top.
        super.render(g, mx, my, pt); // les champs texte crees par box()

        // The carried item follows the mouse, raised in z to draw above the grids; tooltips appear
        // only when nothing is carried, a gift cell taking precedence over an inventory slot.
        if (carried != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 232);
            g.renderItem(carried.view(), mx - 3, my - 4);
            g.renderItemDecorations(font, carried.view(), mx - 3, my - 4);
            g.pose().popPose();
        } else if (hoverGift >= 0 && hoverGift < gift.size()) {
            g.renderTooltip(font, gift.get(hoverGift).view(), mx, my);
        } else if (hoverInv >= 0) {
            ItemStack st = inv().getItem(hoverInv);
            if (!st.isEmpty()) g.renderTooltip(font, st, mx, my);
        }
    }

    private Inventory inv() { return Minecraft.getInstance().player.getInventory(); }

    private void left(GuiGraphics g, int mx, int my) {
        int lx = 20, lw = 290;

        Ui.section(g, font, lx, 40, lw, "NOM AFFICHE");
        g.drawString(font, "sur la plaque", lx + 208, 55, Hud.TEXT_DARK, false);

        Ui.section(g, font, lx, 73, lw, "APPARENCE · ⟳ AUTRE VISAGE");
        int aw = chips(g, lx, 85, new String[]{"Marchand", "Intendant", "Garde", "Aubergiste"}, look, A_LOOK, mx, my);
        String fl = "⟳ " + (face + 1);
        button(g, lx + aw + 8, 85, font.width(fl) + 12, 13, fl, Ui.Kind.SECONDARY, A_FACE, 0, mx, my);

        Ui.section(g, font, lx, 105, lw, "DELAI ENTRE DEUX DONS");
        // Hidden for the one-time unit, where no interval applies.
        amount.setVisible(unit != 3);
        chips(g, lx + 36, 117, UNITS, unit, A_UNIT, mx, my);

        Ui.section(g, font, lx, 137, lw, "LE DELAI COMPTE");
        chips(g, lx, 149, SCOPES, global ? 1 : 0, A_SCOPE, mx, my);

        Ui.section(g, font, lx, 169, lw, "CONDITION");
        int w = chips(g, lx, 181, CONDS, cond, A_COND, mx, my);
        // w is the chip row width, so the condition value controls start just after the last chip.
        condValue(g, lx + w + 6, 181, mx, my);

        Ui.section(g, font, lx, 201, lw, "MESSAGE DE DON");
        Ui.hint(g, font, lx, 230, "{joueur} = pseudo · dit dans la bulle du PNJ");

        Ui.section(g, font, lx, 245, lw, "SI LE SAC EST PLEIN");
        // Chip 0 means keep aside, so the index is the inverse of keepAside, matching how A_ASIDE
        // sets it.
        chips(g, lx, 257, ASIDE, keepAside ? 0 : 1, A_ASIDE, mx, my);

        summary(g, lx, 278, lw);
    }

    /** Valeur de la condition : champ pour la permission, fleches pour
     *  le grade. Rien a choisir quand il n'y a aucune condition. */
    private void condValue(GuiGraphics g, int x, int y, int mx, int my) {
        // Visibility follows cond every frame; for the permission the box sits right after the
        // chips and stretches to x 310, at least 40 wide.
        perm.setVisible(cond == 2);
        if (cond == 2) {
            perm.setX(x); perm.setY(y - 1);
            perm.setWidth(Math.max(40, 310 - x));
            return;
        }
        // Grade arrows appear only for cond 1 with a non-empty grade list; their args of -1 and 1
        // step grade in action().
        if (cond != 1 || m.grades().isEmpty()) return;
        button(g, x, y, 12, 13, "◀", Ui.Kind.SECONDARY, A_GRADE, -1, mx, my);
        String gn = gradeName();
        g.drawString(font, gn, x + 16, y + 3, 0xFF7FD3FF, false);
        button(g, x + 20 + font.width(gn), y, 12, 13, "▶", Ui.Kind.SECONDARY, A_GRADE, 1, mx, my);
    }

    /**
     * Display part after the first '|', or the whole entry without one; the index is clamped so an
     * out-of-range grade still picks an entry.
     */
    private String gradeName() {
        if (m.grades().isEmpty()) return "?";
        String gl = m.grades().get(Math.max(0, Math.min(m.grades().size() - 1, grade)));
        int bar = gl.indexOf('|');
        return bar < 0 ? gl : gl.substring(bar + 1);
    }

    /**
     * Identifier part before '|', sent as the condition value; with no grades the snapshot's
     * stored value is kept.
     */
    private String gradeId() {
        if (m.grades().isEmpty()) return m.settings().condValue();
        String gl = m.grades().get(Math.max(0, Math.min(m.grades().size() - 1, grade)));
        int bar = gl.indexOf('|');
        return bar < 0 ? gl : gl.substring(0, bar);
    }

    /**
     * Plain sentence built from the current, possibly unsaved edits, e.g. unit 1, amount "6", not
     * global gives "... a chaque joueur, toutes les 6 h."; lines are drawn at y+4, 14, 24 and 34,
     * so at most four show.
     */
    private void summary(GuiGraphics g, int x, int y, int w) {
        String when = unit == 3 ? "une seule fois"
                : "toutes les " + amountValue() + " " + (unit == 0 ? "min" : unit == 1 ? "h" : "j");
        String who = global ? "au premier joueur qui passe" : "a chaque joueur";
        String c = cond == 1 ? ", des le grade " + gradeName()
                : cond == 2 ? ", avec la permission " + perm.getValue() : "";
        String txt = name.getValue() + " donne " + gift.size() + " objet(s) " + who
                + ", " + when + c + "." + (active ? "" : " En pause.");
        CarnetUi.paper(g, x, y, x + w, y + 42);
        int yy = y + 4;
        for (FormattedCharSequence l
                : font.split(Component.literal(txt), w - 10)) {
            if (yy > y + 34) break;
            g.drawString(font, l, x + 5, yy, 0xFF3B2A1A, false);
            yy += 10;
        }
    }

    /**
     * Clamped to 1..9999; an empty box or "0" both give 1.
     */
    private int amountValue() {
        try {
            return Math.max(1, Math.min(9999, Integer.parseInt(amount.getValue())));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void right(GuiGraphics g, int mx, int my) {
        int rx = rx(), rw = width - rx - 20;
        // broken is the server's count of unreadable items it keeps.
        Ui.section(g, font, rx, 40, rw, "OBJETS DONNES · " + gift.size() + "/18"
                + (m.broken() > 0 ? " · " + m.broken() + " illisible(s) garde(s)" : ""));

        // 18 cases d'objets donnes, sur deux rangees
        int y = 53;
        hoverInv = -1;
        hoverGift = -1;
        // Two rows of nine: cell i sits at column i%9, row i/9, e.g. i=10 at column 1, row 1;
        // empty cells are hoverable too, so a drop there appends.
        for (int i = 0; i < 18; i++) {
            int x = rx + (i % 9) * 18, sy = y + (i / 9) * 18;
            Hud.theme().slot(g, x, sy, 18, 18);
            if (i < gift.size()) {
                g.renderItem(gift.get(i).view(), x + 1, sy + 1);
                g.renderItemDecorations(font, gift.get(i).view(), x + 1, sy + 1);
            }
            if (mx >= x && mx < x + 18 && my >= sy && my < sy + 18) {
                hoverGift = i;
                g.fill(x + 1, sy + 1, x + 17, sy + 17, 0x60FFFFFF);
                Hud.frame(g, x - 1, sy - 1, x + 19, sy + 19, 0xFFF2C14E);
            }
        }

        // Side buttons take the width right of the 162-pixel grid, at least 60.
        int bx = rx + 170, bw = Math.max(60, rw - 170);
        button(g, bx, y, bw, 16, "+ Objet en main", Ui.Kind.SECONDARY, A_HAND, 0, mx, my);
        button(g, bx, y + 20, bw, 16, "Tout retirer", Ui.Kind.DANGER, A_CLEAR, 0, mx, my);
        y += 40;
        Ui.hint(g, font, rx, y, "Clic sur ton objet puis sur une case · molette : quantite");
        Ui.hint(g, font, rx, y + 10, "Clic droit : retirer · noms, enchantements gardes");

        y += 26;
        Ui.section(g, font, rx, y, rw, "TON INVENTAIRE");
        y += 12;
        inventory(g, rx, y, mx, my);
        orientation(g, rx + 170, y, Math.max(60, rw - 170), mx, my);

        // Le journal prend place sous l'inventaire
        journal(g, rx, y + 82, rw, mx, my);
    }

    /** 3 rangees du sac, la barre de selection en dessous. */
    private void inventory(GuiGraphics g, int rx, int y, int mx, int my) {
        Inventory inv = inv();
        // Maps display order to inventory slots: rows 0-2 show slots 9-35 and row 3, 4 pixels
        // lower, shows the hotbar 0-8; e.g. i=0 is slot 9 and i=27 is slot 0.
        for (int i = 0; i < 36; i++) {
            int row = i < 27 ? i / 9 : 3;
            int col = i % 9;
            int slot = i < 27 ? i + 9 : i - 27;
            int x = rx + col * 18, sy = y + row * 18 + (row == 3 ? 4 : 0);
            Hud.theme().slot(g, x, sy, 18, 18);
            ItemStack st = inv.getItem(slot);
            if (!st.isEmpty()) {
                g.renderItem(st, x + 1, sy + 1);
                g.renderItemDecorations(font, st, x + 1, sy + 1);
            }
            if (mx >= x && mx < x + 18 && my >= sy && my < sy + 18) {
                hoverInv = slot;
                g.fill(x + 1, sy + 1, x + 17, sy + 17, 0x40FFFFFF);
            }
        }
    }

    /** Boutons pour tourner le PNJ ; chaque clic part tout de suite
     *  au serveur. */
    private void orientation(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Synced before the label so it reflects server-side changes such as facing the player.
        syncYaw();
        Ui.section(g, font, x, y, w, "ORIENTATION");
        String l = Float.isNaN(yaw) ? "?" : NpcFacing.label(yaw);
        g.drawString(font, Ui.ellipsize(font, l, w), x, y + 13, 0xFF7FD3FF, false);

        int bw = (w - 4) / 2;
        button(g, x, y + 25, bw, 16, "◀ ⟲ Gauche", Ui.Kind.SECONDARY, A_TURN, -1, mx, my);
        button(g, x + bw + 4, y + 25, bw, 16, "Droite ⟳ ▶", Ui.Kind.SECONDARY, A_TURN, 1, mx, my);
        button(g, x, y + 45, w, 16, "◎ Vers moi", Ui.Kind.SECONDARY, A_TURN_ME, 0, mx, my);
        Ui.hint(g, font, x, y + 65, "45° par clic, immediat");
    }

    /** Reprend l'angle du serveur quand il change (vers moi, etc.). */
    private void syncYaw() {
        // Only the first view with this NPC id counts; with none, yaw keeps its value.
        for (NpcPackets.View v : NpcClient.views()) {
            if (!v.id().equals(m.id())) continue;
            if (v.yaw() != seenYaw) { seenYaw = v.yaw(); yaw = NpcFacing.norm(v.yaw()); }
            return;
        }
    }

    /**
     * Syncs first so the step starts from the latest server angle, or from 0 if still unknown; the
     * local yaw updates at once, and action 6 goes with null settings and {0, rounded angle, 0},
     * while A_TURN_ME sends action 6 with {1, 0, 0}.
     */
    private void turn(int dir) {
        syncYaw();
        yaw = NpcFacing.turn(Float.isNaN(yaw) ? 0f : yaw, dir);
        // Juste l'angle : les parametres ne bougent pas
        PacketDistributor.sendToServer(new NpcPackets.Admin((byte) 6, m.id(), null,
                List.of(new int[]{0, Math.round(yaw) % 360, 0})));
    }

    /** Le journal s'etire jusqu'aux boutons du bas. */
    private void journal(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Stops 50 above the screen bottom, clear of the buttons at height-36; with under 24
        // pixels of room nothing is drawn.
        int bottom = height - 50;
        if (bottom - y < 24) return;
        Ui.section(g, font, x, y, w, "JOURNAL · " + m.total() + " DON(S)");
        y += 12;
        if (m.journal().isEmpty()) {
            Ui.hint(g, font, x, y, "Aucun don pour l'instant.");
            return;
        }
        for (String l : m.journal()) {
            // One line per 10 pixels, stopping before it would pass the bottom; each line is cut
            // to the width.
            if (y + 9 > bottom) break;
            g.drawString(font, Ui.ellipsize(font, l, w), x, y, Hud.TEXT_GRAY, false);
            y += 10;
        }
    }

    /**
     * Buttons run left to right, each advancing x by its width plus a gap; the remove button is
     * right-aligned and the meta text fits in the space between.
     */
    private void bottom(GuiGraphics g, int mx, int my) {
        int y = height - 36;
        int x = 20;
        x += autoButton(g, x, y, "Enregistrer", Ui.Kind.PRIMARY, A_SAVE, mx, my) + 4;
        x += autoButton(g, x, y, active ? "● Actif" : "○ En pause",
                active ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY, A_ACTIVE, mx, my) + 4;
        x += autoButton(g, x, y, "Se teleporter", Ui.Kind.SECONDARY, A_TP, mx, my) + 8;

        // Two-step removal: the first click arms it, the second sends.
        String r = confirmRemove ? "Confirmer le retrait ?" : "Retirer le PNJ";
        int rx = width - 20 - font.width(r) - 16;
        autoButton(g, rx, y, r, Ui.Kind.DANGER, A_REMOVE, mx, my);
        g.drawString(font, Ui.ellipsize(font, m.meta(), rx - x - 8), x, y + 4, Hud.TEXT_DARK, false);
    }

    // === Widgets maison ===

    private int chips(GuiGraphics g, int x, int y, String[] labels, int sel, int action, int mx, int my) {
        // Returns the row width without the trailing 4-pixel gap; each chip records its own index
        // as arg.
        int x0 = x;
        for (int i = 0; i < labels.length; i++) {
            int w = Ui.chip(g, font, x, y, labels[i], i == sel, mx, my);
            hits.add(new int[]{x, y, w, 13, action, i});
            x += w + 4;
        }
        return x - x0 - 4;
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String l, Ui.Kind k,
                        int action, int arg, int mx, int my) {
        Ui.button(g, font, x, y, w, h, l, k, mx, my);
        hits.add(new int[]{x, y, w, h, action, arg});
    }

    /**
     * Text width plus 16 padding, returned so the caller can advance x.
     */
    private int autoButton(GuiGraphics g, int x, int y, String l, Ui.Kind k, int action, int mx, int my) {
        int w = font.width(l) + 16;
        button(g, x, y, w, 16, l, k, action, 0, mx, my);
        return w;
    }

    // === Interaction ===

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Edit boxes get the click first.
        if (super.mouseClicked(mx, my, button)) return true;

        // The gift grid takes any button, even on an empty cell.
        if (hoverGift >= 0) { giftClick(hoverGift, button); return true; }

        // Left click on a filled slot returns any lifted gift item to its place, then carries a
        // copy with source 1; the inventory itself is untouched.
        if (hoverInv >= 0 && button == 0) {
            ItemStack st = inv().getItem(hoverInv);
            if (!st.isEmpty()) {
                putBack();
                carried = new Slot(1, hoverInv, st.copy(), st.getCount());
                carriedFrom = -1;
            }
            return true;
        }

        // Searched from the last drawn, so a later overlapping widget wins; right and bottom edges
        // count as inside.
        for (int i = hits.size() - 1; i >= 0; i--) {
            int[] h = hits.get(i);
            if (mx >= h[0] && mx <= h[0] + h[2] && my >= h[1] && my <= h[1] + h[3]) {
                action(h[4], h[5]);
                return true;
            }
        }
        return false;
    }

    /**
     * Right click deletes only when nothing is carried; left click lifts or drops. A drop on a
     * filled cell swaps, and the displaced item returns to the lift index only if the carried one
     * came from the list. E.g. [A,B,C], lift A gives [B,C], drop on cell 1 gives [B,A], then C
     * goes to index 0: [C,B,A]. On an empty cell it appends below 18 items; otherwise only a
     * lifted item goes back.
     */
    private void giftClick(int i, int button) {
        if (button == 1) { // Clic droit : on s'en debarrasse
            if (carried == null && i < gift.size()) gift.remove(i);
            return;
        }
        if (button != 0) return;
        if (carried == null) {
            if (i < gift.size()) { carried = gift.remove(i); carriedFrom = i; }
            return;
        }
        // On depose : echange si la case est occupee
        Slot c = carried;
        carried = null;
        if (i < gift.size()) {
            Slot old = gift.set(i, c);
            if (carriedFrom >= 0) gift.add(Math.min(carriedFrom, gift.size()), old);
        } else if (gift.size() < 18) {
            gift.add(c);
        } else if (carriedFrom >= 0) {
            gift.add(Math.min(carriedFrom, gift.size()), c);
        }
        carriedFrom = -1;
    }

    /**
     * Puts a lifted gift item back at its old index, clamped to the list end; an inventory-sourced
     * item is just dropped.
     */
    private void putBack() {
        if (carried != null && carriedFrom >= 0)
            gift.add(Math.min(carriedFrom, gift.size()), carried);
        carried = null;
        carriedFrom = -1;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel over a filled gift cell steps its count by 1, or 8 with Shift, within 1..max stack
        // size; e.g. 60 of a 64-stack with Shift up gives 64.
        if (hoverGift >= 0 && hoverGift < gift.size() && sy != 0) {
            Slot s = gift.get(hoverGift);
            int step = hasShiftDown() ? 8 : 1;
            s.count = Math.max(1, Math.min(s.stack.getMaxStackSize(),
                    s.count + (sy > 0 ? step : -step)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void action(int a, int arg) {
        // Any other action disarms a pending remove confirmation.
        if (a != A_REMOVE) confirmRemove = false;
        switch (a) {
            case A_LOOK -> look = arg;
            case A_FACE -> face = (face + 1) % 1000;
            case A_UNIT -> unit = (byte) arg;
            case A_SCOPE -> global = arg == 1;
            case A_COND -> cond = (byte) arg;
            // floorMod wraps both ways, e.g. 3 grades, 0 with -1 gives 2; with no grades it stays
            // 0.
            case A_GRADE -> grade = Math.floorMod(grade + arg, Math.max(1, m.grades().size()));
            case A_ASIDE -> keepAside = arg == 0;
            case A_HAND -> {
                // Adds a copy of the selected hotbar stack with source 1 and its slot index, if
                // fewer than 18 items are listed.
                int sel = inv().selected;
                ItemStack st = inv().getItem(sel);
                if (!st.isEmpty() && gift.size() < 18)
                    gift.add(new Slot(1, sel, st.copy(), st.getCount()));
            }
            case A_CLEAR -> { gift.clear(); carried = null; }
            case A_SAVE -> send((byte) 2, true);
            case A_ACTIVE -> active = !active;
            // These return after onClose, skipping nothing else since the screen is closing.
            case A_TP -> { send((byte) 4, false); onClose(); return; }
            case A_LIST -> send((byte) 0, false);
            case A_REMOVE -> {
                if (!confirmRemove) { confirmRemove = true; return; }
                send((byte) 5, false);
            }
            case A_CLOSE -> { onClose(); return; }
            case A_TURN -> turn(arg);
            case A_TURN_ME -> PacketDistributor.sendToServer(new NpcPackets.Admin(
                    (byte) 6, m.id(), null, List.of(new int[]{1, 0, 0})));
        }
    }

    /**
     * Only the save (action 2) carries settings and a plan; other actions send null settings and
     * an empty plan.
     */
    private void send(byte action, boolean withSettings) {
        NpcPackets.Settings s = null;
        List<int[]> plan = List.of();
        if (withSettings) {
            // L'objet tenu revient a sa case avant l'envoi
            putBack();
            // The condition value is the grade id, the trimmed permission text, or empty for no
            // condition; the name is trimmed, the message is not.
            String cv = cond == 1 ? gradeId()
                    : cond == 2 ? perm.getValue().trim() : "";
            s = new NpcPackets.Settings(name.getValue().trim(), (byte) look, face,
                    amountValue(), unit, global, cond, cv, message.getValue(), keepAside, active);
            // Plan rows are {source, index, count} in gift order; the stacks themselves are never
            // sent.
            plan = new ArrayList<>();
            for (Slot sl : gift) plan.add(new int[]{sl.src, sl.idx, sl.count});
        }
        PacketDistributor.sendToServer(new NpcPackets.Admin(action, m.id(), s, plan));
    }

    @Override
    public void onClose() {
        // Ne jamais laisser une icone dans le curseur a la fermeture
        carried = null;
        super.onClose();
    }

    // === Points d'entree du banc d'essai ===

    public void benchAdd(int invSlot, int giftSlot, int count) {
        // Count clamped to 1..max stack, then dropped as a left click through giftClick, so the
        // swap and append rules apply.
        ItemStack st = inv().getItem(invSlot);
        if (st.isEmpty()) return;
        carried = new Slot(1, invSlot, st.copy(), Math.max(1, Math.min(st.getMaxStackSize(), count)));
        carriedFrom = -1;
        giftClick(giftSlot, 0);
    }

    /**
     * Carries a copy without touching the gift list; unlike a mouse click it does not first put
     * back an item already carried.
     */
    public void benchCarry(int invSlot) {
        ItemStack st = inv().getItem(invSlot);
        if (!st.isEmpty()) {
            carried = new Slot(1, invSlot, st.copy(), st.getCount());
            carriedFrom = -1;
        }
    }

    /**
     * Fills fields and boxes then saves; active is left as it is, the permission box changes only
     * for cd 2, and the grade lookup matches load.
     */
    public void benchSave(String nm, int lk, int amt, int u, boolean glob, int cd,
                          String cdValue, String msg, boolean aside) {
        name.setValue(nm);
        look = lk;
        amount.setValue(String.valueOf(amt));
        unit = (byte) u;
        global = glob;
        cond = (byte) cd;
        if (cd == 2) perm.setValue(cdValue);
        if (cd == 1)
            for (int i = 0; i < m.grades().size(); i++)
                if (m.grades().get(i).startsWith(cdValue + "|")) grade = i;
        message.setValue(msg);
        keepAside = aside;
        send((byte) 2, true);
    }

    public String npcId() { return m.id(); }

    /**
     * dir 0 means face the player; other values turn in that direction.
     */
    public void benchTurn(int dir) { action(dir == 0 ? A_TURN_ME : A_TURN, dir); }

    /**
     * Syncs before returning, so it is still NaN if no view for this NPC exists.
     */
    public float shownYaw() { syncYaw(); return yaw; }

    public int giftCount() { return gift.size(); }
}
