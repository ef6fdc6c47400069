/*
 * Builds and draws the building-orders panel of the register screen from the orders packet that
 * BourgStockClient holds for the screen's bourgId. render rebuilds the cached Card, Row and Plaque
 * objects whenever the orders revision, the panel width or the bourg id differs from the last
 * build. It then draws the rule lines, one card per order (open ones first, then up to four
 * finished ones, newest first) and the benefactor plaques, and returns the y below them. Each
 * delivery button packs its card and row index into one int. act decodes that int against the same
 * cards array before it sends the held item.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.network.town.BourgOrdersPacket;
import com.solvinix.town.BuildingRules;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** "Commandes des batiments" : cartes des commandes ouvertes, puis les dernieres terminees avec
 *  leur panneau de bienfaiteurs, et les plaques des batiments. Reconstruit quand la revision, la
 *  largeur ou le village change. Action A_DELIVER = livrer l'objet tenu, permis seulement a la
 *  porte du batiment. */
final class RegisterOrders {
    /**
     * Action id given to k.button for every delivery button; act ignores any other action.
     */
    static final int A_DELIVER = 40;
    /**
     * Height of one order line; an open card is HEAD_H + rows * ROW_H + 4 tall, so 3 lines give 29
     * + 60 + 4 = 93.
     */
    private static final int ROW_H = 20;
    private static final int HEAD_H = 29;
    private static final int DONE_MAX = 4; // commandes terminees affichees au plus
    /**
     * Values of a line's tag: open picks the pill and its tooltip from them, and gauge picks the
     * bar colour; TAG_LOCAL draws neither pill nor tooltip.
     */
    private static final int TAG_LOCAL = 0, TAG_VISITOR = 1, TAG_PRESTIGE = 2;
    private static final String DELIVER = "Livrer";
    private static final String NO_DOOR = "Approche-toi de la porte du batiment (8 blocs), l'objet en main.";
    private static final String NO_HAND = "Prends en main un objet de cette commande.";
    private static final String NO_ITEM = "Cet objet n'est pas dans cette commande.";
    private static final String NO_PLAIN = "Objet nomme, enchante ou abime : refuse. Livre un objet ordinaire.";
    private static final String TIP_TAG_V = "Ligne visiteurs : pour les joueurs d'autres villages (1/8 chacun au plus). Le village n'en produit jamais.";
    private static final String TIP_TAG_P = "Prestige : des diamants, donnes par qui veut. Le village n'en produit jamais.";

    private final BourgRegisterScreen screen;
    /**
     * Starting values that the first render call is all but sure to differ from, so it rebuilds
     * before drawing anything.
     */
    private int builtRev = Integer.MIN_VALUE, builtW = -1, builtBourg = Integer.MIN_VALUE;
    private Card[] cards = {};
    private String title = "", empty = "";
    private String[] rules = {};
    private String rulesTip = "";
    /**
     * atDoor is set from the packet in rebuild; plain is set again from the held item on each
     * render call, before the open cards that read it are drawn.
     */
    private boolean atDoor, any, plain;

    RegisterOrders(BourgRegisterScreen screen) { this.screen = screen; }

    /**
     * Forces a rebuild on the next render, since the width passed there will not be -1.
     */
    void invalidate() { builtW = -1; }

    /**
     * Counts open and finished orders first so the cards array has its exact size before it is
     * filled; open and finished cards then take distinct index ranges in that array.
     */
    private void rebuild(RegisterKit k, int w) {
        BourgOrdersPacket o = BourgStockClient.orders(screen.bourgId);
        builtRev = BourgStockClient.ordersRev();
        builtW = w;
        builtBourg = screen.bourgId;
        any = o != null;
        // has(2) drives the door check for delivery and has(1) switches every text and share rule
        // to the member form.
        atDoor = o != null && o.has(2);
        boolean member = o != null && o.has(1);
        int live = 0, done = 0;
        if (o != null) for (var v : o.orders()) {
            if (v.done()) done++; else live++;
        }
        // Finished orders are capped here and in the loop below with the same DONE_MAX, so both
        // agree; with 3 open and 6 finished, 3 + 4 = 7 cards.
        cards = new Card[live + Math.min(DONE_MAX, done)];
        int ci = 0;
        // Commandes ouvertes d'abord, puis les dernieres terminees (les plus recentes en premier).
        if (o != null) for (var v : o.orders()) if (!v.done()) cards[ci++] = card(k, w, v, member);
        int d = 0;
        // Walks the list from the end, so the last finished orders in the packet come first, and
        // stops after DONE_MAX of them.
        if (o != null) for (int i = o.orders().size() - 1; i >= 0 && d < DONE_MAX; i--) {
            var v = o.orders().get(i);
            if (v.done()) {
                cards[ci++] = card(k, w, v, member);
                d++;
            }
        }
        title = "COMMANDES DES BATIMENTS" + (live > 0 ? " (" + live + ")" : "");
        // A non-empty message here makes render draw only this text under the title.
        empty = o == null ? "Lecture des commandes..."
            : live == 0 && done == 0 ? "Aucune commande : une Taverne, une Forge... validee en ouvre une pour son niveau 2." : "";
        String r1 = "Livre l'objet en main a la porte du batiment (8 blocs), ou /village livrer.";
        String r2 = member ? "Lignes @visiteur : les autres joueurs (1/8 chacun). Toi et ton equipe : apres 7 j, a moitie (2 = 1)."
            : "Visiteur : 1/8 de chaque ligne au plus. Les lignes @visiteur sont pour toi.";
        String r3 = member ? "Le village fournit au plus 25 % des lignes locales. Visiteurs distincts : 2 (niveau 2), 4 (niveau 3), leve apres 14 j."
            : "Le village fournit au plus 25 % des lignes locales. Tes dons gravent ton nom sur la plaque.";
        // The three lines are cut to the panel width; the uncut second and third lines go into
        // rulesTip, so the tooltip still shows the full text.
        rules = new String[] { Ui.ellipsize(k.font, r1, w), Ui.ellipsize(k.font, r2, w), Ui.ellipsize(k.font, r3, w) };
        rulesTip = r2 + " " + r3;
        // Plaques des bienfaiteurs, une par batiment.
        plaques = new Plaque[o == null ? 0 : o.plaques().size()];
        for (int i = 0; i < plaques.length; i++) plaques[i] = plaque(k, w, o.plaques().get(i));
        plaqueNote = Ui.ellipsize(k.font, "Les 5 plus grands donateurs venus d'ailleurs, par batiment (sans le proprietaire, son equipe ni ses echevins).", w);
    }

    private static final class Plaque {
        ItemStack icon = ItemStack.EMPTY;
        String title = "", names = "", tip = "";
    }

    private Plaque[] plaques = {};
    private String plaqueNote = "";

    /**
     * Unknown building types get no icon, and the level shown is at least 1. Names and units are
     * paired only up to the shorter list: names [A, B] with units [12, 5] give the line "A 12  ·
     * B 5" and the tip "1. A (12 objets), 2. B (5 objets)".
     */
    private static Plaque plaque(RegisterKit k, int w, BourgOrdersPacket.Plaque p) {
        Plaque f = new Plaque();
        int type = p.type();
        Item it = item(BuildingRules.known(type) ? BuildingRules.ICONS[type] : null);
        f.icon = it != null ? new ItemStack(it) : ItemStack.EMPTY;
        f.title = Ui.ellipsize(k.font, BuildingRules.title(type) + " · niveau " + Math.max(1, p.level()), w - 40);
        StringBuilder line = new StringBuilder(), tip = new StringBuilder("Bienfaiteurs " + de(type) + " : ");
        for (int i = 0; i < Math.min(p.names().size(), p.units().size()); i++) {
            if (i > 0) { line.append("  ·  "); tip.append(", "); }
            line.append(p.names().get(i)).append(' ').append(p.units().get(i));
            tip.append(i + 1).append(". ").append(p.names().get(i)).append(" (").append(p.units().get(i)).append(" objets)");
        }
        f.names = Ui.ellipsize(k.font, line.toString(), w - 40);
        f.tip = tip.append(". Leur nom est grave sur le panneau pres de la porte.").toString();
        return f;
    }

    /**
     * Builds the French "of" form of a building's article: "le X" becomes "du X" and anything else
     * gets "de " in front, so "le moulin" gives "du moulin" and "la forge" gives "de la forge".
     */
    private static String de(int type) {
        String the = BuildingRules.known(type) ? BuildingRules.THE[type] : "le batiment";
        return the.startsWith("le ") ? "du " + the.substring(3) : "de " + the;
    }

    /**
     * Finished cards fill only plaque and open cards fill only rows; height is worked out once
     * here so render can lay out cards without measuring them again.
     */
    private static final class Card {
        long key;
        boolean done;
        ItemStack icon = ItemStack.EMPTY;
        String title = "", sub = "", stamp = "";
        int subColor, stampColor;
        Row[] rows = {};
        String[] plaque = {};
        int height;
    }

    /**
     * have and village are fractions from 0 to 1 for the gauge; room is how much this player may
     * still give on the line; noRoom and ok are the ready-made tooltips for the delivery button.
     */
    private static final class Row {
        ItemStack stack = ItemStack.EMPTY;
        Item item;
        String name = "", count = "", part = "", tip = "", noRoom = "", ok = "";
        float have;   // total vs besoin
        float village; // part du village, teintee
        int tag, room;
        boolean full;
    }

    /**
     * Type 127 marks a fair order. Setting member to false for it makes each share text and
     * tooltip use the visitor form, whatever the player's real status.
     */
    private static Card card(RegisterKit k, int w, BourgOrdersPacket.View v, boolean member) {
        Card c = new Card();
        c.key = v.key();
        c.done = v.done();
        int type = v.type();
        boolean fair = type == 127; // commande de la Foire
        if (fair) member = false;
        Item it = item(fair ? "minecraft:bell" : BuildingRules.known(type) ? BuildingRules.ICONS[type] : null);
        c.icon = it != null ? new ItemStack(it) : ItemStack.EMPTY;
        c.title = Ui.ellipsize(k.font, fair ? "Commande de la Foire" : BuildingRules.title(type) + " · niveau " + v.level(), w - 110);
        // A finished card keeps at most two wrapped lines of benefactors. If the list wraps to
        // more, the second line gets " ..." and is cut again to fit. Height is 29 + lines * 10 +
        // 11, so two lines give 60.
        if (c.done) {
            c.stamp = "NIVEAU " + v.level() + " ATTEINT";
            c.stampColor = 0xFF2E7D3A;
            c.sub = "Commande terminee : merci aux bienfaiteurs";
            c.subColor = 0xFF7A6650;
            StringBuilder sb = new StringBuilder("\u2605 ");
            for (int i = 0; i < v.benefactors().size(); i++) sb.append(i == 0 ? "" : ", ").append(v.benefactors().get(i));
            if (v.benefactors().isEmpty()) sb.append("le village lui-meme");
            List<FormattedCharSequence> wrapped = k.font.split(Component.literal(sb.toString()), w - 24);
            c.plaque = new String[Math.min(2, wrapped.size())];
            for (int i = 0; i < c.plaque.length; i++) {
                StringBuilder one = new StringBuilder();
                int line = i;
                // Copies the code points of one wrapped line into plain text and drops its style,
                // so the line can be stored as a String.
                wrapped.get(i).accept((idx, style, cp) -> {
                    one.appendCodePoint(cp);
                    return true;
                });
                c.plaque[i] = line == 1 && wrapped.size() > 2 ? Ui.ellipsize(k.font, one + " ...", w - 24) : one.toString();
            }
            c.height = HEAD_H + c.plaque.length * 10 + 6 + 5;
            return c;
        }
        int full = 0;
        c.rows = new Row[v.lines().size()];
        for (int i = 0; i < c.rows.length; i++) {
            BourgOrdersPacket.Line ln = v.lines().get(i);
            Row r = new Row();
            r.item = item(ln.itemId());
            r.stack = r.item != null ? new ItemStack(r.item) : ItemStack.EMPTY;
            String nm = r.item != null ? r.stack.getHoverName().getString() : ln.itemId().isEmpty() ? "?" : ln.itemId();
            r.name = Ui.ellipsize(k.font, nm, Math.max(40, w / 3));
            // need is at least 1, so the fractions below never divide by zero.
            int need = Math.max(1, ln.need());
            r.full = ln.have() >= need;
            if (r.full) full++;
            // Both fractions are clamped, and village never exceeds have, so the darker village
            // bar stays inside the fill. need 10, have 4, byVillage 6 gives have 0.4 and village
            // 0.4.
            r.have = Math.min(1f, ln.have() / (float) need);
            r.village = Math.min(r.have, ln.byVillage() / (float) need);
            r.tag = ln.tag();
            r.room = ln.room();
            r.count = Math.min(ln.have(), need) + " / " + need; // plafonne au besoin
            // Per-player share of a line, one eighth rounded up: need 20 gives (20 + 7) / 8 = 3.
            int cap = Math.max(1, (need + 7) / 8);
            // A full line shows no share. A non-member sees "toi mine/cap", and a member sees only
            // their own count, and only once it is above zero.
            r.part = r.full ? "" : !member ? "toi " + ln.mine() + "/" + cap
                : ln.mine() > 0 ? "toi " + ln.mine() : "";
            r.tip = nm + " : " + Math.min(ln.have(), need) + " / " + need
                + (ln.byVillage() > 0 ? " · dont " + ln.byVillage() + " par le village (25 % max)" : "")
                + (ln.mine() > 0 ? " · toi " + ln.mine() : "");
            r.ok = "Donne ce que tu tiens en main : " + nm + (r.room < need ? " (encore " + r.room + " pour toi)" : "") + ".";
            // Reason shown when the held item matches this line but it has no room. A full line is
            // checked first, then a member facing a visitor line, then a non-member who has used
            // their eighth.
            r.noRoom = r.full ? "Cette ligne est complete."
                : member && r.tag == 1 ? "Ligne visiteurs : a toi dans " + Math.max(1, v.soloDaysLeft()) + " j, a double quantite."
                : !member ? "Tu as deja donne ta part de cette ligne (1/8) : laisse la place aux autres."
                : "Tu ne peux plus rien donner sur cette ligne.";
            c.rows[i] = r;
        }
        // Stamp counts the full lines, for example "2/5 LIGNES".
        c.stamp = full + "/" + c.rows.length + " LIGNES";
        c.stampColor = 0xFF8A5A00;
        // The subtitle turns green once the visitor count reaches what is needed, but never on a
        // fair card.
        boolean vOk = v.visitors() >= v.visitorsNeed();
        StringBuilder sub = new StringBuilder("Visiteurs : ").append(v.visitors()).append('/').append(v.visitorsNeed());
        if (member && !v.soloOpen())
            sub.append("   ·   Seul : ligne visiteurs ouverte dans ").append(Math.max(1, v.soloDaysLeft())).append(" j, a double quantite");
        else if (member) sub.append("   ·   Lignes visiteurs ouvertes a ton equipe (2 objets = 1)");
        else sub.append("   ·   Ta part : 1/8 de chaque ligne");
        // A fair card replaces the whole subtitle, and there soloDaysLeft is shown as hours.
        if (fair) {
            sub.setLength(0);
            sub.append("Foyers : ").append(v.visitors()).append("   ·   Ta part : 1/8 de chaque ligne   ·   close dans ").append(Math.max(1, v.soloDaysLeft())).append(" h");
        }
        c.sub = Ui.ellipsize(k.font, sub.toString(), w - 31);
        c.subColor = vOk && !fair ? 0xFF2E7D3A : 0xFF7A6650;
        c.height = HEAD_H + c.rows.length * ROW_H + 4;
        return c;
    }

    /**
     * Returns null for a null, empty or unparsable id, or one missing from the item registry; each
     * caller then uses an empty stack.
     */
    private static Item item(String id) {
        var rl = id == null || id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
    }

    /** Dessine le panneau et ses infobulles ; retourne le y apres le panneau. */
    int render(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        // A new revision, width or bourg id rebuilds all cached text, because the cards, wrapping
        // and ellipsis all depend on them.
        if (builtW != w || builtRev != BourgStockClient.ordersRev() || builtBourg != screen.bourgId) rebuild(k, w);
        y = k.section(g, x, y, w, title, 0xFFC9A227);
        if (!empty.isEmpty()) {
            k.ink(g, empty, x, y, 0xFF7A6650);
            return y + 15;
        }
        for (int i = 0; i < rules.length; i++) k.ink(g, rules[i], x, y + i * 10, i == 0 ? 0xFF3B2A1A : 0xFF7A6650);
        // The tooltip covers only the second and third rule lines, which are the ones cut to
        // width.
        k.tipIf(x, y + 10, w, 20, rulesTip);
        y += rules.length * 10 + 4;

        var mc = net.minecraft.client.Minecraft.getInstance();
        ItemStack held = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
        Item heldItem = held.getItem();
        boolean emptyHand = held.isEmpty();
        // An item passes only if it is not damaged and has no changed data components, so named or
        // enchanted items disable the button and show NO_PLAIN.
        plain = !held.isDamaged() && held.isComponentsPatchEmpty();
        for (int ci = 0; ci < cards.length; ci++) {
            Card c = cards[ci];
            // Finished cards get no button; each card adds 4 pixels of spacing after it.
            if (c.done) y = done(g, k, c, x, y, w);
            else y = open(g, k, c, ci, x, y, w, heldItem, emptyHand);
            y += 4;
        }
        if (plaques.length > 0) y = plaques(g, k, x, y + 4, w);
        return y + 4;
    }

    /** Hauteur d'une plaque des bienfaiteurs. */
    private static final int PLAQUE_H = 28;

    /**
     * Each plaque is a gold frame with a pale inner fill, its icon, its title and its names, with
     * the full ranked list as a tooltip over the whole plaque.
     */
    private int plaques(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        y = k.section(g, x, y, w, "PLAQUE DES BIENFAITEURS", 0xFFC9A227);
        k.ink(g, plaqueNote, x, y, 0xFF7A6650);
        y += 12;
        for (var p : plaques) {
            g.fill(x + 4, y, x + w - 4, y + PLAQUE_H, 0xFFC9A227);
            g.fill(x + 5, y + 1, x + w - 5, y + PLAQUE_H - 1, 0xFFE9D9A0);
            if (!p.icon.isEmpty()) g.renderItem(p.icon, x + 9, y + 6);
            k.ink(g, p.title, x + 30, y + 4, 0xFF7A3E1A);
            k.ink(g, p.names, x + 30, y + 15, 0xFF3B2A1A);
            k.tipIf(x + 4, y, w - 8, PLAQUE_H, p.tip);
            y += PLAQUE_H + 3;
        }
        return y;
    }

    private int open(GuiGraphics g, RegisterKit k, Card c, int ci, int x, int y, int w,
                     Item held, boolean emptyHand) {
        g.fill(x, y, x + w, y + c.height, 0xFFFBF4E2);
        RegisterKit.frame(g, x, y, x + w, y + c.height, 0xFFB8A27A);
        g.fill(x, y, x + 2, y + c.height, 0xFFC9A227);
        if (!c.icon.isEmpty()) g.renderItem(c.icon, x + 5, y + 6);
        k.ink(g, c.title, x + 25, y + 5, 0xFF7A3E1A);
        k.ink(g, c.sub, x + 25, y + 17, c.subColor);
        // Quelle ligne l'objet en main sert (la premiere avec de la place d'abord).
        int match = -1, wanted = -1;
        // match is the first row for the held item that has room and is not full; wanted is the
        // first row for that item at all. wanted lets the tooltip explain why a matching row is
        // refused.
        if (!emptyHand) for (int i = 0; i < c.rows.length; i++) {
            if (c.rows[i].item == held && c.rows[i].item != null) {
                if (wanted < 0) wanted = i;
                if (c.rows[i].room > 0 && !c.rows[i].full) {
                    match = i;
                    break;
                }
            }
        }
        // Tooltip checks run in order: door, empty hand, item not in this order, no room on the
        // row, a non-plain item, then the ok text of the matched row.
        String tip = !atDoor ? NO_DOOR : emptyHand ? NO_HAND
            : wanted < 0 ? NO_ITEM : match < 0 ? c.rows[wanted].noRoom : !plain ? NO_PLAIN : c.rows[match].ok;
        boolean can = atDoor && match >= 0 && plain;
        int bw = k.buttonW(DELIVER), right = x + w - 5;
        // State 1 when delivery is possible, else 2. The arg packs card and row as ci * 16 + row,
        // with row 0 when nothing matched, so card 2, row 3 gives 35.
        k.button(g, right - bw, y + 3, bw, DELIVER, can ? 1 : 2,
            A_DELIVER, ci * 16 + Math.max(0, match), tip);
        k.stamp(g, right - bw - 6, y + 4, c.stamp, c.stampColor);
        int ry = y + HEAD_H;
        int R = x + w - 6;
        for (int i = 0; i < c.rows.length; i++) {
            Row r = c.rows[i];
            // The matched row is framed, or else the first wanted row, so the player sees which
            // line the held item concerns; the frame is gold only when delivery is possible.
            boolean hot = i == match || (i == wanted && match < 0);
            if (hot) RegisterKit.frame(g, x + 3, ry - 1, x + w - 3, ry + ROW_H - 1, can ? 0xFFC9A227 : 0xFFB8A27A);
            if (!r.stack.isEmpty()) g.renderItem(r.stack, x + 6, ry + 1);
            else RegisterKit.frame(g, x + 6, ry + 1, x + 22, ry + 17, 0xFFB8A27A);
            // tagX moves left by the pill's width plus 4, so the count and share text stay
            // right-aligned against the pill or against the right edge.
            int tagX = R;
            if (r.tag == TAG_VISITOR) {
                int tw = k.font.width("@visiteur");
                tagX -= k.pill(g, R - tw - 8, ry, "@visiteur", 0xFF3E5F8F) + 4;
            } else if (r.tag == TAG_PRESTIGE) {
                int tw = k.font.width("diamants");
                tagX -= k.pill(g, R - tw - 8, ry, "diamants", 0xFF6E3A84) + 4;
            }
            if (r.tag != TAG_LOCAL) k.tipIf(tagX + 4, ry, R - tagX - 4, 12,
                r.tag == TAG_VISITOR ? TIP_TAG_V : TIP_TAG_P);
            int cw = k.font.width(r.count);
            k.ink(g, r.count, tagX - cw, ry + 2, r.full ? 0xFF2E7D3A : 0xFF3B2A1A);
            if (!r.part.isEmpty()) k.ink(g, r.part, tagX - cw - 8 - k.font.width(r.part), ry + 2, 0xFF7A6650);
            k.ink(g, r.name, x + 26, ry + 2, 0xFF3B2A1A);
            gauge(g, x + 26, ry + 12, R - x - 26, r);
            // The row tooltip's width leaves out the pill area, so it does not overlap the pill's
            // own tooltip.
            k.tipIf(x + 6, ry, R - x - 6 - (R - tagX), 18, r.tip);
            ry += ROW_H;
        }
        return y + c.height;
    }

    /** Jauge : vert plein = complete, teinte sombre = part du village, couleur = type de ligne. */
    private static void gauge(GuiGraphics g, int x, int y, int w, Row r) {
        // Fill width is (w - 2) * have, truncated: w 100 and have 0.4 give 39 pixels. A lighter
        // top stripe is drawn over the fill, then the village part is drawn darker from the left
        // edge over it.
        int col = r.full ? 0xFF5FBF4A : r.tag == TAG_VISITOR ? 0xFF4A6FA5 : r.tag == TAG_PRESTIGE ? 0xFF8A4FA0 : 0xFFC9A227;
        g.fill(x, y, x + w, y + 5, 0xFF5A4630);
        g.fill(x + 1, y + 1, x + w - 1, y + 4, 0xFFB8A27A);
        int fw = (int) ((w - 2) * r.have), vw = (int) ((w - 2) * r.village);
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + 4, col);
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, Hud.lighten(col, 0.25f));
        }
        if (vw > 0) g.fill(x + 1, y + 1, x + 1 + vw, y + 4, Hud.darken(col, 0.35f));
    }

    /**
     * Draws a green edge instead of a gold one, puts the stamp at the right edge since there is no
     * button, and draws the benefactor lines on a parchment strip below the header.
     */
    private int done(GuiGraphics g, RegisterKit k, Card c, int x, int y, int w) {
        g.fill(x, y, x + w, y + c.height, 0xFFFBF4E2);
        RegisterKit.frame(g, x, y, x + w, y + c.height, 0xFFB8A27A);
        g.fill(x, y, x + 2, y + c.height, 0xFF5FBF4A);
        if (!c.icon.isEmpty()) g.renderItem(c.icon, x + 5, y + 6);
        k.ink(g, c.title, x + 25, y + 5, 0xFF7A3E1A);
        k.ink(g, c.sub, x + 25, y + 17, c.subColor);
        k.stamp(g, x + w - 5, y + 4, c.stamp, c.stampColor);
        // Panneau grave : bande parcheminee avec les bienfaiteurs.
        int py = y + HEAD_H, ph = c.plaque.length * 10 + 6;
        g.fill(x + 8, py, x + w - 8, py + ph, 0xFFC9A227);
        g.fill(x + 9, py + 1, x + w - 9, py + ph - 1, 0xFFE9D9A0);
        for (int i = 0; i < c.plaque.length; i++) k.ink(g, c.plaque[i], x + 13, py + 4 + i * 10, 0xFF7A3E1A);
        return y + c.height;
    }

    /** arg = index de carte * 16 + index de ligne ; livre l'objet tenu en main. */
    void act(int action, int arg) {
        if (action != A_DELIVER) return;
        int ci = arg / 16, li = arg % 16;
        // The indexes are checked against the cards built at the last render; finished cards and
        // out-of-range lines are ignored.
        if (ci < 0 || ci >= cards.length || cards[ci].done || li >= cards[ci].rows.length) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        // Sends the bourg id, the constant 2 and the item type now in the main hand; the line
        // index is used only for the check above.
        BourgStockClient.deliver(screen.bourgId, (byte) 2,
            mc.player.getMainHandItem().getItem());
    }
}
