package com.solvinix.client.town;

import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.fx.EventZoneClient;
import com.solvinix.network.MonumentsSyncPacket;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.TownNames;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Le côté du REGISTRE : la CARTE du village à gauche, le registre à droite —
 * état du village aujourd'hui, prochaines fêtes, journal, dons, réserve en
 * aperçu.
 *
 * Les textes se BÂTISSENT une fois par largeur ET par donnée reçue
 * ({@link #builtReg}) : rien ne se reconstruit en tournant la molette.
 */
final class RegisterVue {
    private final BourgRegisterScreen screen;
    final RegisterMap map = new RegisterMap();
    private final RegisterNext next = new RegisterNext();
    private final RegisterGrow grow = new RegisterGrow();
    /** les données lues au dernier bâtiment : une autre référence reçue
     *  relance le bâtiment. */
    private Object builtReg;
    private Object builtMsg;
    private Object builtBoard;
    private int builtW = -1;
    /** révision du registre au dernier bâtiment */
    private int builtRev = -1;
    private int contentH;
    /** dernier bâtiment : le texte RELATIF ("il y a 3 h") se périme tout seul —
     *  on rebâtit après vingt secondes */
    private long builtAt;
    /** la MÊME barre que partout */
    private final ScrollBar bar = new ScrollBar();
    /** section dépliée en camp étroit (-2 : pas encore choisie, -1 : aucune) */
    private int fold = -2;
    private final String[] foldText = {"", "", "", ""};
    private int colX = Integer.MAX_VALUE;
    /* bornes du scissor de la colonne : la Réserve ne réagit à la souris
       qu'entre elles. */
    private int clipTop, clipBottom;
    /* la rangée de la Réserve dessinée (MIN_VALUE : absente). */
    private int stockY0 = Integer.MIN_VALUE, stockY1 = Integer.MIN_VALUE;
    /** l'aide du jeton de la Réserve survolé, sinon null */
    String stockTip;
    private static final int STOCK_H = 128;

    /** couleurs des étiquettes de la description du village */
    private static final int TAG_BG = 0xFF2E5A9C, TAG_TEXT = 0xFFF2F2F2;
    private static final String DESC_EDIT = "✎ Modifier", DESC_EMPTY = "Ecris la description de ton village ✎";
    /** action du bouton Monument */
    static final int A_MONUMENT = 41;
    private static final String MONUMENT = "Monument...";
    /* en dessous de cette largeur, la colonne passe en sections repliables */
    static final int COMPACT_W = 300;
    /** action d'une tête repliable : le SOUS-ENTIER désigne LAQUELLE. */
    static final int A_FOLD = 42;
    private static final int F_UPCOMING = 0, F_JOURNAL = 1, F_DONS = 2, F_STOCK = 3;
    private static final String[] FOLD_TIPS = {
        "Fetes et inaugurations prevues au village.",
        "Ce qui s'est passe au village.",
        "Les dons des visiteurs, a recuperer au mat.",
        "La Reserve : ce que produisent les metiers."};
    /** les lignes de la description (3 au plus) */
    private List<FormattedCharSequence> desc = List.of();
    private String[] tags = new String[0];
    /** la description est VIDE (aucun texte ni étiquette) */
    private boolean descEmpty;
    private String titleLine = "";
    private String donsLine = "";
    private String journalHead = "";
    private String[] upcoming = new String[0];
    /** lignes du journal montrées quand il est replié */
    private static final int JOURNAL_PEEK = 4;
    private String[] journal = new String[0];
    private String[] journalAgo = new String[0];
    private String[] journalGlyph = new String[0];
    private int journalNew;
    /* TOUT ce qui se COUPE : taillé ICI une fois par largeur, le rendu
       n'appelle jamais le splitter. */
    private int fitW = -1;
    private String[] journalFit = new String[0];
    private String[] upcomingFit = new String[0];
    private String[] reqFit = new String[0];
    private String titleFit = "";
    private String welcomeFit = "";
    private List<FormattedCharSequence> journalEmpty = List.of();
    private List<FormattedCharSequence> clickHint = List.of();
    private final List<ItemStack> reqIcons = new ArrayList<>();
    private final List<String> reqTexts = new ArrayList<>();
    private String welcome = "";
    private String welcomeSub = "";

    RegisterVue(BourgRegisterScreen screen) { this.screen = screen; bar.paper = true; }

    ScrollBar bar() { return bar; }

    /** replier/déplier une section compacte */
    void fold(int row) { fold = fold == row ? -1 : row; }

    void invalidate() { builtW = -1; }

    /** la molette : SEULEMENT sur la colonne du registre (l'autre côté
     *  appartient à la carte). */
    void scroll(double mx, double sy) {
        // colX starts at MAX_VALUE, so the wheel does nothing until a first render has placed the
        // column.
        if (mx >= colX) bar.scroll(sy, 14);
    }

    private void rebuild(RegisterKit kit, int w) {
        BourgRegisterPacket reg = screen.reg;
        builtReg = reg;
        builtMsg = screen.msg;
        builtBoard = screen.board;
        builtW = w;
        builtRev = TownRegisterClient.rev();
        builtAt = Util.getMillis();
        // Resetting fitW forces fit() to recut every text on the next frame, since the source
        // strings have just changed.
        fitW = -1;

        // — le bloc de description —
        String d = screen.msg != null ? screen.msg.description()
            : screen.board != null ? screen.board.description() : "";
        int masque = BourgDescription.cleanTags(screen.msg != null ? (int) screen.msg.tags()
            : screen.board != null ? screen.board.tags() : 0);
        d = d == null ? "" : d;
        this.descEmpty = d.isEmpty() && masque == 0;
        List<String> tg = new ArrayList<>();
        for (int i = 0; i < BourgDescription.TAG_NAMES.length; i++) {
            // Bit i of the mask selects TAG_NAMES[i].
            if ((masque & (1 << i)) != 0) tg.add(BourgDescription.TAG_NAMES[i]);
        }
        this.tags = tg.toArray(new String[0]);
        List<FormattedCharSequence> out = new ArrayList<>();
        // The text width is w minus 12 of margin, minus the edit button and 6 px when it is shown,
        // never below 60.
        int tw = Math.max(60, w - 12 - (canEditDesc() ? kit.buttonW(DESC_EDIT) + 6 : 0));
        if (descEmpty) {
            if (canEditDesc()) out.add(Component.literal(DESC_EMPTY).getVisualOrderText());
        } else {
            for (String line : d.split("\n"))
                for (FormattedCharSequence fmt : kit.font.split(Component.literal(line), tw)) {
                    // Every line is split, but only the first 3 cut lines are kept.
                    if (out.size() < 3) out.add(fmt);
                }
        }
        this.desc = out;

        // — textes de la colonne droite —
        if (reg != null) {
            titleLine = reg.title().isEmpty()
                ? (reg.helped() > 0 ? reg.helped() + " demandes remplies par le village" : "")
                : "★ " + reg.title() + " · " + reg.helped() + " demandes remplies";
            donsLine = "Dons des visiteurs : " + reg.donations() + (reg.donations() > 1 ? " piles" : " pile");
            upcoming = new String[reg.upcoming().size()];
            for (int i = 0; i < upcoming.length; i++) {
                BourgRegisterPacket.Entry e = reg.upcoming().get(i);
                upcoming[i] = e.glyph() + " " + e.text() + " · " + when(e.at());
            }
            // Without journalAll only the first JOURNAL_PEEK (4) lines are kept.
            int n = screen.journalAll ? reg.journal().size()
                : Math.min(JOURNAL_PEEK, reg.journal().size());
            journal = new String[n];
            journalAgo = new String[n];
            journalGlyph = new String[n];
            for (int i = 0; i < n; i++) {
                BourgRegisterPacket.Entry e = reg.journal().get(i);
                journalGlyph[i] = e.glyph();
                journalAgo[i] = " · " + CarnetUi.ago(e.at());
                journal[i] = e.text();
            }
            // Unread lines are the first ones of the journal: the count is capped at the lines
            // shown, and the dot goes on indices below journalNew.
            journalNew = Math.min(n, reg.unread());
            journalHead = reg.unread() > 0
                ? reg.unread() + (reg.unread() > 1 ? " nouveaux" : " nouveau") : "";
        }

        // — ce que les habitants demandent aux visiteurs —
        reqIcons.clear();
        reqTexts.clear();
        TownClient.Bourg bourg = TownClient.bourg(screen.bourgId);
        if (bourg != null) {
            for (TownClient.RequestView r : bourg.requests) {
                // At most 5 requests are kept, and only those meant for visitors. continue skips
                // the rest instead of stopping the loop.
                if (!r.forVisitors || reqTexts.size() >= 5) continue;
                TownClient.Fig fig = bourg.find(r.figId);
                reqIcons.add(r.icon);
                reqTexts.add(r.count + " " + r.icon.getHoverName().getString()
                    + (fig != null ? " · " + TownNames.calledName(fig.metier, fig.seed) : ""));
            }
        }
        welcome = "BIENVENUE A " + screen.name.toUpperCase(Locale.ROOT);
        int pop = screen.countResidents();
        welcomeSub = (bourg != null && !bourg.founder.isEmpty() ? "village de " + bourg.founder + " · " : "")
            + pop + (pop > 1 ? " habitants" : " habitant");
    }

    private static String when(long at) {
        // When at is 0 or below, the date is unknown. When at is already past, the event is in
        // progress.
        if (at <= 0) return "?";
        long d = at - System.currentTimeMillis();
        if (d <= 0) return "en cours";
        // relatif sous une heure, sinon le jour et l'heure
        if (d < 60L * 60_000L) return "dans " + Math.max(1, d / 60_000L) + " min";
        return DateTimeFormatter.ofPattern("EEE HH'h'mm", Locale.FRENCH)
            .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /** l'éditeur de description : réservé au manager. */
    private boolean canEditDesc() {
        return screen.manager();
    }

    void render(GuiGraphics g, RegisterKit kit, int x, int y, int w, int h) {
        // The texts are rebuilt when the width changes, when any of the three received objects is
        // a different reference, when the register revision moves, or after 20 s so that the
        // relative "ago" times do not go stale.
        if (builtW != w || builtReg != screen.reg || builtMsg != screen.msg
            || builtBoard != screen.board || builtRev != TownRegisterClient.rev()
            || Util.getMillis() - builtAt > 20_000) rebuild(kit, w);

        int top = y;
        y = description(g, kit, x, y, w);
        // la carte ne s'affiche que si la place le permet ; la colonne
        // démarre après elle.
        int mw = Math.min(196, Math.min(w - 190, top + h - y - 2));
        int slot = 0;
        // Below 49 px the map is not drawn at all, slot stays 0, and the column starts at x.
        if (mw >= 49) slot = map.render(g, kit, screen.bourgId, screen.reg, x + 1, y + 1, mw, TownRegisterClient.rev()) + 2;
        colX = x + slot + (slot > 0 ? 8 : 0);
        int cw = x + w - colX;
        int bot = top + h;
        // The offset is clamped before it is read, so a shorter content cannot leave the column
        // scrolled past its end.
        bar.clamp();
        // la colonne se dessine sous le scissor, DÉCALÉE de la molette
        int ay = y;
        g.enableScissor(colX, ay, x + w, bot);
        kit.clip(ay, bot);
        clipTop = ay;
        clipBottom = bot;
        stockTip = null;
        // Both are reset every frame: only stock() sets them, so stockShown() is false whenever
        // the Réserve was not drawn this frame.
        stockY0 = stockY1 = Integer.MIN_VALUE;
        // sans registre ou sans rôle : la vue du visiteur
        int by = ay - bar.offset;
        int end = screen.reg == null || screen.role() == 0
            ? visitor(g, kit, colX, by, cw) : column(g, kit, colX, by, cw);
        contentH = end - by;
        kit.noClip();
        g.disableScissor();
        // The bar sits just right of the column and is given the full content height from this
        // frame.
        bar.render(g, x + w + 1, ay, bot, contentH, kit.mx, kit.my);
    }

    /** Le bloc description : lignes de corps + étiquettes + bouton éditeur
     *  (manager). Renvoie le y suivant. Un VIDE sans droit d'éditer ne prend
     *  pas de place. */
    private int description(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        if (desc.isEmpty() && tags.length == 0) return y;
        int bw = canEditDesc() ? kit.buttonW(DESC_EDIT) : 0;
        // For example, 2 lines plus tags gives 6 + max(13, 20) + 12 = 38. The empty prompt alone
        // gives 6 + 13 = 19, which is tall enough for the button.
        int bh = 6 + Math.max(13, desc.size() * 10) + (tags.length > 0 ? 12 : 0);
        g.fill(x, y, x + w, y + bh, 0xFFFBF4E2);
        RegisterKit.frame(g, x, y, x + w, y + bh, 0xFFB8A27A);
        int ty = y + 4;
        for (FormattedCharSequence line : desc) {
            kit.ink(g, line, x + 5, ty, descEmpty ? 0xFF7A6650 : 0xFF3B2A1A);
            ty += 10;
        }
        if (tags.length > 0) {
            // The tags go under the lines, or at the top of the block when there is no line.
            int ex = x + 5, ey = desc.isEmpty() ? y + 4 : ty + 1;
            for (String tag : tags) {
                int tw2 = kit.font.width(tag) + 8;
                // A tag that would run under the edit button stops the row: it and every later tag
                // are left out.
                if (ex + tw2 > x + w - 6 - bw) break;
                kit.chip(g, ex, ey - 1, tag, TAG_BG, TAG_TEXT);
                ex += tw2 + 4;
            }
        }
        if (bw > 0) {
            kit.button(g, x + w - bw - 4, y + 3, bw, DESC_EDIT, 0, 4, 0,
                "Description du village (4 lignes) et 1 a 3 etiquettes : les visiteurs les lisent a l'entree et au tableau.");
            // vide : toute la zone de la description ouvre aussi l'éditeur
            if (descEmpty) kit.hit(x, y, w - bw - 8, bh, 4, 0);
        }
        return y + bh + 5;
    }

    /** état du jour, à venir, journal, réserve en aperçu. */
    private int column(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        BourgRegisterPacket reg = screen.reg;
        fit(kit, w);
        y = kit.section(g, x, y, w, "LE VILLAGE AUJOURD'HUI", 0xFF5FBF4A);
        int gh = grow.render(g, kit, screen, x, y, w);
        if (gh > 0) y += gh + 5;
        if (!titleFit.isEmpty()) {
            kit.ink(g, titleFit, x, y, 0xFF8A5A00);
            // This is a reference comparison: the full title goes in a tooltip only when ellipsize
            // handed back a different string than titleLine.
            if (titleFit != titleLine) kit.tipIf(x, y, w, 10, titleLine);
            y += 11;
        }
        // Le MONUMENT PERMANENT : seulement pour le rôle 2, tant qu'il n'existe pas.
        if (screen.role() == 2 && !hasMonument()) {
            int bwm = kit.buttonW(MONUMENT);
            kit.button(g, x + w - bwm, y, bwm, MONUMENT, 0, A_MONUMENT, 0,
                "Monument permanent pres du mat : nom, fondation, bienfaiteurs. "
                + "Paye en diamants, prix affiche avant de confirmer. Dans ton village seulement.");
            y += 16;
        }
        y += 3;
        if (gh <= 0) {
            // le prochain chantier ne s'affiche que si rien ne grandit
            int nh = next.render(g, kit, reg, x, y, w, true);
            if (nh > 0) y += nh + 6;
        }
        // Below COMPACT_W the rest of the column becomes foldable sections, and the wide layout
        // below is skipped.
        if (w < COMPACT_W) return compact(g, kit, x, y, w);
        y = kit.section(g, x, y, w, "A VENIR", 0xFF8A4FA0);
        y = upcoming(g, kit, x, y, w);
        y += 4;
        y = journal(g, kit, x, y, w, true);
        if (reg.donations() > 0 || screen.role() == 2)
            y = dons(g, kit, x, y + 4, w);
        if (!screen.showStock()) return y + 4;
        // The Réserve has a fixed height of STOCK_H, 6 px under the dons.
        return stock(g, kit, x, y + 6, w) + 4;
    }

    /** Camp ÉTROIT : à venir, journal, dons et réserve deviennent des têtes
     *  repliables, une seule ouverte à la fois. */
    private int compact(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        BourgRegisterPacket reg = screen.reg;
        // The first section is chosen once, on the first compact render: the journal if something
        // is new, otherwise nothing open.
        if (fold == -2) fold = journalNew > 0 ? F_JOURNAL : -1;   // ouvert sur le journal s'il y a du neuf
        boolean dons = reg.donations() > 0 || screen.role() == 2;
        boolean stock = screen.showStock();
        for (int i = 0; i <= F_STOCK; i++) {
            if (i == F_DONS && !dons) continue;
            if (i == F_STOCK && !stock) continue;
            boolean open = fold == i;
            int head = 13;
            g.fill(x, y, x + w, y + head, open ? 0xFFFBF4E2 : 0xFFEFE3C4);
            RegisterKit.frame(g, x, y, x + w, y + head,
                kit.hov(x, y, w, head) ? 0xFFC9A227 : 0xFFB8A27A);
            int ink = (i == F_JOURNAL && journalNew > 0) || (i == F_DONS && reg.donations() > 0)
                ? 0xFF3E5F8F : 0xFF3B2A1A;
            kit.ink(g, foldText[i], x + 4, y + 3, ink);
            kit.ink(g, open ? "▾" : "▸", x + w - 9, y + 3, 0xFF7A6650);
            kit.hit(x, y, w, head, A_FOLD, i);
            kit.tipIf(x, y, w, head, FOLD_TIPS[i]);
            y += head + 2;
            if (open) {
                y += 2;
                // le contenu de la section, décalé d'un cran sous sa tête
                int ch = switch (i) {
                    case F_UPCOMING -> upcoming(g, kit, x + 4, y, w - 4);
                    case F_JOURNAL -> journal(g, kit, x + 4, y, w - 4, false);
                    case F_DONS -> dons(g, kit, x + 4, y, w - 4);
                    // The Réserve keeps the full width, without the 4 px indent of the other
                    // sections.
                    default -> stock(g, kit, x, y, w);
                };
                y = ch + 3;
            }
        }
        return y + 4;
    }

    /** Renvoie le y suivant ; avec le bouton Inaugurer quand une
     *  inauguration attend. */
    private int upcoming(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        if (upcoming.length == 0) {
            kit.ink(g, "Aucune fete prevue.", x, y, 0xFF7A6650);
            y += 11;
        }
        // The loop is bounded by both arrays, so a cut made for older data cannot index past
        // either one.
        for (int i = 0; i < upcomingFit.length && i < upcoming.length; i++) {
            kit.ink(g, upcomingFit[i], x, y, 0xFF3B2A1A);
            if (upcomingFit[i] != upcoming[i]) kit.tipIf(x, y, w, 10, upcoming[i]);
            y += 11;
        }
        if (!screen.reg.inaugs().isEmpty() && screen.manager()) {
            int bw = kit.buttonW("Inaugurer...");
            kit.button(g, x + w - bw, y, bw, "Inaugurer...", 0, 5, 2,
                "Un batiment valide attend son inauguration : maintenant ou "
                + "programmee (48 h).");
            y += 16;
        }
        return y;
    }

    private int dons(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        BourgRegisterPacket reg = screen.reg;
        kit.ink(g, donsLine, x, y + 3, reg.donations() > 0 ? 0xFF8A5A00 : 0xFF7A6650);
        if (screen.role() == 2) {
            int bw = kit.buttonW("Recuperer");
            // The button is active only with donations waiting and the player near the mast;
            // otherwise the tip says why.
            boolean vrai = reg.donations() > 0 && screen.near();
            kit.button(g, x + w - bw, y, bw, "Recuperer",
                vrai ? 0 : 2, 10, 0,
                vrai ? "Les dons vont dans ton inventaire (le reste tombe a tes pieds)."
                    : reg.donations() > 0 ? "Au mat seulement." : "La boite a dons est vide.");
        }
        return y + 13 + 2;
    }

    /** la Réserve en aperçu, hauteur fixe ; renvoie le y SUIVANT. */
    private int stock(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        stockY0 = y;
        stockY1 = y + STOCK_H;
        Ui.well(g, x, y, x + w, y + STOCK_H);
        // la souris ne compte que si elle est entre les bornes du scissor
        String tip = screen.stock.render(g, kit.font, x + 4, y + 3, x + w - 4, y + 128 - 2,
            (kit.my < clipTop || kit.my >= clipBottom) ? -10000 : kit.mx, kit.my);
        if (tip != null && kit.my >= clipTop && kit.my < clipBottom) stockTip = tip;
        return y + STOCK_H;
    }

    /** Le monument PERMANENT de CE village existe-t-il déjà ? Reconnu par le
     *  nom du village, et par la distance à l'origine quand elle est connue. */
    private boolean hasMonument() {
        List<MonumentsSyncPacket.MonumentView> m = EventZoneClient.monuments();
        if (m.isEmpty()) return false;
        BourgRegisterPacket reg = screen.reg;
        String name = screen.msg != null ? screen.msg.name() : null;
        BlockPos o = reg != null ? reg.origin() : null;
        // The search radius is max(16, radius) + 16: a radius of 10 gives 32, a radius of 40 gives
        // 56. With no register the radius is 80, but there is then no origin either.
        double r = reg != null ? Math.max(16, reg.radius()) + 16 : 80.0;
        for (int i = 0; i < m.size(); i++) {
            MonumentsSyncPacket.MonumentView v = m.get(i);
            // Only permanent monuments, those with expiry Long.MAX_VALUE, count.
            if (v.expiry() != Long.MAX_VALUE) continue;   // pas permanent
            if (name != null && !name.equals(v.title())) continue; // autre village
            // With neither origin nor name, nothing matches. With an origin but no name, any
            // permanent monument inside the radius counts.
            if (o == null) { if (name != null) return true; }   // sans origine, le nom suffit
            else {
                double dx = v.x() - o.getX(), dz = v.z() - o.getZ();
                if (dx * dx + dz * dz <= r * r) return true;
            }
        }
        return false;
    }

    /** ouvre le choix du monument par la commande du serveur, puis ferme
     *  l'écran. */
    void monument() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.connection.sendCommand("village monument");
        // The command is sent first, then the screen closes so the server's choice can show.
        screen.onClose();
    }

    /** la souris est-elle sur la partie VISIBLE de la rangée de la Réserve ? */
    boolean stockShown(double my) {
        // The visible part is the row intersected with the scissor bounds; a half-scrolled row
        // only reacts on its visible strip.
        return stockY0 != Integer.MIN_VALUE
            && my >= Math.max(stockY0, clipTop) && my < Math.min(stockY1, clipBottom);
    }

    /** Tailles de tout ce qui se coupe — une fois par largeur. */
    private void fit(RegisterKit kit, int w) {
        // The cut is redone when the width changes, or when the journal length no longer matches,
        // so journalFit[i] always exists for every journal[i].
        if (fitW == w && journalFit.length == journal.length) return;
        fitW = w;
        // en camp étroit le journal est décalé sous sa tête : même seuil que compact()
        int jw = w < COMPACT_W ? w - 4 : w;
        journalFit = new String[journal.length];
        for (int i = 0; i < journal.length; i++)
            journalFit[i] = Ui.ellipsize(kit.font, journal[i],
                Math.max(20, jw - 16 - kit.font.width(journalAgo[i])));
        upcomingFit = new String[upcoming.length];
        for (int i = 0; i < upcoming.length; i++)
            upcomingFit[i] = Ui.ellipsize(kit.font, upcoming[i], jw);
        titleFit = Ui.ellipsize(kit.font, titleLine, w);
        welcomeFit = Ui.ellipsize(kit.font, welcome, w);
        reqFit = new String[reqTexts.size()];
        for (int i = 0; i < reqFit.length; i++)
            reqFit[i] = Ui.ellipsize(kit.font, reqTexts.get(i), Math.max(20, w - 20));
        journalEmpty = kit.font.split(Component.literal(
            "Rien de neuf. Le crieur sonnera la cloche quand quelqu'un arrivera."),
            Math.max(40, jw));
        clickHint = kit.font.split(Component.literal(
            "Clic droit avec l'objet sur l'habitant qui le demande."), Math.max(40, w));
        // les têtes des sections repliables : QUOI et COMBIEN, jamais le détail.
        BourgRegisterPacket reg = screen.reg;
        int fw = w - 16;
        foldText[F_UPCOMING] = Ui.ellipsize(kit.font, "A venir : " + (upcoming.length == 0 ? "aucune fete"
            : upcoming[0] + (upcoming.length > 1 ? " (+" + (upcoming.length - 1) + ")" : "")), fw);
        int jn = reg == null ? 0 : reg.journal().size();
        foldText[F_JOURNAL] = Ui.ellipsize(kit.font, "Journal : " + (!journalHead.isEmpty() ? journalHead
            : jn == 0 ? "rien de neuf" : jn > 1 ? jn + " lignes" : "1 ligne"), fw);
        int dn = reg == null ? 0 : (int) reg.donations();
        foldText[F_DONS] = Ui.ellipsize(kit.font, "Dons : " + dn + (dn > 1 ? " piles" : " pile"), fw);
        foldText[F_STOCK] = "Reserve";
    }

    /** renvoie le y SUIVANT. {@code hint} : avec l'en-tête de section (sous
     *  le repli, la tête en tient lieu). */
    private int journal(GuiGraphics g, RegisterKit kit, int x, int y, int w, boolean hint) {
        if (hint) y = kit.section(g, x, y, w, "JOURNAL", 0xFF8A4FA0,
            journalHead, 0xFF3E5F8F);
        if (journal.length == 0) {
            for (FormattedCharSequence line : journalEmpty) {
                kit.ink(g, line, x, y, 0xFF7A6650);
                y += 10;
            }
            return y + 1;
        }
        for (int i = 0; i < journal.length; i++) {
            // un point devant les lignes non lues
            int bx = x;
            if (i < journalNew) g.fill(bx, y + 3, bx + 3, y + 6, 0xFF4A6FA5);
            kit.ink(g, journalGlyph[i], bx + 5, y, 0xFF8A5A00);
            int tx = bx + 16, ax = kit.font.width(journalAgo[i]);
            String ft = journalFit[i];
            int tx2 = tx + kit.font.width(ft);
            kit.ink(g, ft, tx, y, 0xFF3B2A1A);
            if (ft != journal[i]) kit.tipIf(tx, y, w, 10, journal[i]);
            // The "ago" follows the text, but is pulled left so it never passes the right edge.
            kit.ink(g, journalAgo[i], Math.min(tx2, x + w - ax), y, 0xFF7A6650);
            y += 10;
        }
        // la bascule entre l'aperçu et le journal entier
        if (screen.reg != null && screen.reg.journal().size() > JOURNAL_PEEK) {
            String label = screen.journalAll ? "Replier ▴" : "Tout le journal ▸";
            int bw = kit.buttonW(label);
            y += 2;
            kit.button(g, x + w - bw, y, bw, label, 0, 18, 0, null);
            y += 13;
        }
        return y + 2;
    }

    /** La vue du visiteur : l'accueil, les demandes, le tableau d'annonces. */
    private int visitor(GuiGraphics g, RegisterKit kit, int x, int y, int w) {
        fit(kit, w);
        kit.ink(g, welcomeFit, x, y, 0xFF7A3E1A);
        kit.ink(g, welcomeSub, x, y + 11, 0xFF7A6650);
        y += 25;
        y = kit.section(g, x, y, w, "CE QUE LE VILLAGE DEMANDE", 0xFF4A6FA5);
        if (reqTexts.isEmpty()) {
            kit.ink(g, "Personne ne demande rien pour l'instant.", x, y, 0xFF7A6650);
            y += 12;
        }
        for (int i = 0; i < reqTexts.size(); i++) {
            // The icon sits 3 px above the text line, inside an 18 px row.
            g.renderItem(reqIcons.get(i), x, y - 3);
            kit.ink(g, reqFit[i], x + 20, y + 1, 0xFF3B2A1A);
            if (reqFit[i] != reqTexts.get(i)) kit.tipIf(x + 20, y - 3, w - 20, 16, reqTexts.get(i));
            y += 18;
        }
        for (FormattedCharSequence line : clickHint) {
            kit.ink(g, line, x, y, 0xFF7A6650);
            y += 10;
        }
        y += 4;
        y = kit.section(g, x, y, w, "LE TABLEAU D'ANNONCES", 0xFF8A4FA0);
        kit.ink(g, "Lettres a porter et rumeurs a verifier.", x, y, 0xFF3B2A1A);
        y += 12;
        int bw = kit.buttonW("\u2709 Annonces");
        kit.button(g, x, y, bw, "\u2709 Annonces", 0, 5, 4, null);
        return y + 13 + 4;
    }
}
