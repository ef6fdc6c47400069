/*
 * Shows the player's villages and a Saturday fair card, with the list cached as display strings
 * and drawn in a scrolled, clipped area. `init` fires the register and agenda requests. `render`
 * rebuilds the cached arrays whenever the register revision or the usable width changes. It then
 * draws visible rows, appends the fair card below them and sizes the scrollbar from the total
 * height. Buttons carry an action code and an index. `mouseClicked` uses that index to look the
 * village up again, sending a fair command for `A_FOIRE` or opening the register for action 5.
 */
package com.solvinix.client.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.live.LiveUi;
import com.solvinix.client.ritual.RdvClient;
import com.solvinix.client.ritual.RitualClient;
import com.solvinix.network.town.BourgMinePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Mon village : les villages du joueur, et ceux ou il est echevin. Le registre s'y lit a
 * distance ; les reglages et les inspections restent au mat. La carte de la Foire du samedi
 * suit la liste.
 */
public class MyVillageScreen extends Screen {
    public static final String LABEL = "\u2302 Mon village";
    private static final String OPEN = "Ouvrir le registre";
    private static final String FOOT = "Au village : clic droit sur le mat. Le maitre d'oeuvre ouvre les Projets.";
    private static final int ROW_GAP = 5;

    private final RegisterKit kit = new RegisterKit();
    private final ScrollBar bar = new ScrollBar();

    /**
     * Cache keys for `rebuild`; `render` compares them with the current revision and list width,
     * and -1 marks the cache as stale.
     */
    private int builtRev = -1;
    private int builtW = -1;
    /**
     * Parallel arrays indexed like `TownRegisterClient.mine()` at the last rebuild, each holding
     * strings already ellipsized to the width used then.
     */
    private String[] names = new String[0];
    private String[] lines1 = new String[0];
    private String[] lines2 = new String[0];
    private String[] lines3 = new String[0];
    private String[] unread = new String[0];
    private String[] roles = new String[0];
    private int listTop;
    private int listBottom;
    private String foot = "";
    private String empty1 = "";
    private String empty2 = "";


    public MyVillageScreen() {
        super(Component.literal(LABEL));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        super.init();
        // `init` also runs again when the screen is resized, so both requests are re-sent each
        // time; until the list arrives, `render` shows the reading placeholder.
        TownRegisterClient.send(0, (byte) 3, 0L, "");
        RdvClient.request("agenda");
        // Fonts and width may differ after re-init, so the string cache must be rebuilt on the
        // next frame.
        builtW = -1; // force la reconstruction
    }

    /** Action du bouton d'inscription a la Foire. */
    private static final int A_FOIRE = 9101;
    private static final String HOST = "Accueillir la Foire";

    /** Carte "Foire du samedi" : prochaine Foire + inscrire son village (file validee par le staff). */
    private int foire(GuiGraphics g, int px, int cy, int pw) {
        JsonObject f = LiveUi.o(RdvClient.view("agenda"), "foire");
        if (f == null) return cy;
        cy = kit.section(g, px, cy + 4, pw, "FOIRE DU SAMEDI", 0xFF5FBF4A);
        if (!LiveUi.b(f, "enabled")) {
            kit.ink(g, Ui.ellipsize(font, "Les rendez-vous sont desactives sur ce serveur.", pw),
                    px, cy, 0xFF7A6650);
            return cy + 14;
        }
        String next = LiveUi.s(f, "next");
        kit.ink(g, Ui.ellipsize(font, next.isEmpty() ? "Aucune Foire planifiee pour l'instant."
                : "Prochaine Foire : " + next, pw), px, cy, 0xFF3B2A1A);
        cy += 12;
        JsonArray mine = LiveUi.a(f, "villages");
        int bw = kit.buttonW(HOST);
        for (int i = 0; i < mine.size(); i++) {
            JsonObject v = LiveUi.at(mine, i);
            if (v == null) continue;
            boolean queued = LiveUi.b(v, "queued"), ok = LiveUi.b(v, "approved");
            String again = LiveUi.s(v, "again");
            // Status choice: queued and approved, queued and pending, or not queued. In the last
            // case an empty `again` means hosting is possible now, otherwise hosting is possible
            // after that date.
            String st = queued ? (ok ? "dans la file, valide par le staff" : "dans la file, en attente du staff")
                    : (again.isEmpty() ? "peut accueillir une Foire"
                    : "prochaine Foire possible apres le " + again);
            kit.ink(g, Ui.ellipsize(font, LiveUi.s(v, "name") + " : " + st, pw - bw - 10),
                    px, cy + 3, queued ? 0xFF8A5A00 : 0xFF3B2A1A);
            if (!queued) {
                // The button is offered only to villages not yet queued; the row label is
                // ellipsized to `pw - bw - 10` to leave room for it.
                kit.button(g, px + pw - bw - 5, cy, bw, HOST, 1, A_FOIRE, i,
                        "Inscrit ce village dans la file de la Foire du samedi ; le staff valide (une Foire par village toutes les "
                                + LiveUi.i(f, "cooldown") + " semaines).");
            }
            cy += 15;
        }
        JsonArray q = LiveUi.a(f, "queue");
        kit.ink(g, q.isEmpty() ? "File : aucun village inscrit." : "File (" + q.size() + ") :",
                px, cy + 2, 0xFF7A6650);
        cy += 13;
        // At most 12 queue rows are drawn, while the header shows the full count: 15 queued gives
        // "File (15) :" followed by 12 rows.
        for (int i = 0; i < q.size() && i < 12; i++) {
            JsonObject e = LiveUi.at(q, i);
            if (e == null) continue;
            kit.ink(g, Ui.ellipsize(font, (i + 1) + ". " + LiveUi.s(e, "name") + " ("
                            + LiveUi.s(e, "owner") + ") \u00b7 "
                            + (LiveUi.b(e, "approved") ? "valide" : "en attente"), pw - 6),
                    px + 6, cy, 0xFF3B2A1A);
            cy += 11;
        }
        return cy + 4;
    }

    /**
     * Tab index of this screen among the HUD pages; it can be negative, which `keyPressed`
     * handles.
     */
    private static int page() {
        return Hud.extraPage(LABEL);
    }

    private void rebuild(int w) {
        builtRev = TownRegisterClient.rev();
        builtW = w;
        List<BourgMinePacket.Entry> l = TownRegisterClient.mine();
        int n = l.size();
        names = new String[n];
        lines1 = new String[n];
        lines2 = new String[n];
        lines3 = new String[n];
        unread = new String[n];
        roles = new String[n];
        int openW = kit.buttonW(OPEN);
        foot = Ui.ellipsize(font, FOOT, w + 10);
        empty1 = Ui.ellipsize(font, "Le Mat du village est offert au grade Echoue : pose-le dans un de tes claims.", w);
        empty2 = Ui.ellipsize(font, "Un proprietaire peut aussi te nommer echevin de son village.", w);
        for (int i = 0; i < n; i++) {
            BourgMinePacket.Entry e = l.get(i);
            roles[i] = e.role() == 2 ? "Proprietaire" : "Echevin";
            // For example, 1 gives "1 non lu", 3 gives "3 non lus", and 0 gives an empty string
            // that hides the chip.
            unread[i] = e.unread() > 0 ? e.unread() + (e.unread() > 1 ? " non lus" : " non lu") : "";
            // Nom ellipse contre l'espace laisse par le bouton, la puce de role et les non-lus.
            int right = w - openW - 10 - (unread[i].isEmpty() ? 0 : font.width(unread[i]) + 8 + 6);
            // Worked example: w=300, openW=80, unread width 45 gives right = 300-80-10-59 = 151.
            // With a role width of 60, nameRoom = 151-12-68-6 = 65. The floor of 20 keeps the name
            // usable even when this goes negative.
            int nameRoom = right - 6 - 6 - (font.width(roles[i]) + 8) - 6;
            names[i] = Ui.ellipsize(font, e.name(), Math.max(20, nameRoom));
            // Capacity is appended only when positive, and "habitants" is used only above 1, so 0
            // reads "0 habitant".
            lines1[i] = Ui.ellipsize(font, e.tier() + " \u00b7 " + e.settled()
                    + (e.settled() > 1 ? " habitants" : " habitant")
                    + (e.capacity() > 0 ? " \u00b7 " + e.capacity() + " lits" : "")
                    + " \u00b7 " + e.pos().getX() + " " + e.pos().getY() + " " + e.pos().getZ(), w - 12);
            lines2[i] = Ui.ellipsize(font, e.state().isEmpty() ? "Rien ne presse." : e.state(), w - 12);
            // An empty `lines3` signals a shorter card, and `render` uses it to pick the row
            // height.
            lines3[i] = e.last().isEmpty() ? "" : Ui.ellipsize(font, "Dernier mot du journal : " + e.last(), w - 12);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, page());
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int top = Ui.pageHeader(g, font, x, Ui.contentTop(this), w, LABEL,
                "Tes villages, et ceux ou tu es echevin.");
        int bottom = Ui.contentBottom(this);

        kit.begin(font, mouseX, mouseY);
        CarnetUi.paper(g, x, top, x + w, bottom);
        // Width leaves 8 px on each side plus 6 px for the scrollbar and a 4 px gap; the bar is
        // drawn at x+w-10.
        int px = x + 8, pw = w - 16 - 6 - 4;
        // Rebuild on a register revision change as well as on a width change, so new data and
        // resizes both refresh the cached strings.
        if (builtRev != TownRegisterClient.rev() || builtW != pw) rebuild(pw);

        int y = kit.section(g, px, top + 6, pw, "MES VILLAGES", 0xFF5FBF4A);
        List<BourgMinePacket.Entry> l = TownRegisterClient.mine();
        if (l.isEmpty()) {
            kit.ink(g, TownRegisterClient.mineKnown() ? "Tu n'as pas encore de village." : "Lecture...",
                    px, y, 0xFF3B2A1A);
            if (TownRegisterClient.mineKnown()) {
                kit.ink(g, empty1, px, y + 12, 0xFF7A6650);
                kit.ink(g, empty2, px, y + 24, 0xFF7A6650);
            }
        }

        // Liste scrollable, meme mecanique que les registres (scissor + bornes kit).
        listTop = y;
        listBottom = bottom - 14;
        g.enableScissor(x + 1, listTop, x + w - 1, listBottom);
        kit.clip(listTop, listBottom);
        int cy = y - bar.offset;
        int openW = kit.buttonW(OPEN);
        // Also bounded by `lines1.length` so indexing never exceeds the cached arrays if the list
        // grew since the last rebuild.
        for (int i = 0; i < l.size() && i < lines1.length; i++) {
            BourgMinePacket.Entry e = l.get(i);
            // Row height is 40, or 50 with the journal line; two rows, one with a journal, take 45
            // + 55 = 100 px including gaps.
            int h = 40 + (lines3[i].isEmpty() ? 0 : 10);
            // Rows entirely above or below the list area are skipped, but their height still
            // advances `cy` so scroll height stays right.
            if (cy + h > listTop && cy < listBottom) {
                g.fill(px, cy, px + pw, cy + h, 0xFFFBF4E2);
                RegisterKit.frame(g, px, cy, px + pw, cy + h, 0xFFB8A27A);
                kit.ink(g, names[i], px + 6, cy + 4, 0xFF7A3E1A);
                int rx = px + 12 + font.width(names[i]);
                kit.chip(g, rx, cy + 3, roles[i],
                        e.role() == 2 ? 0xFFC9A227 : 0xFF4A6FA5, 0xFFFFF4E6);
                if (!unread[i].isEmpty()) { // puce des messages non lus, avant le bouton
                    int uw = font.width(unread[i]) + 8;
                    // The unread chip is right-aligned to sit 6 px left of the open button,
                    // matching the space reserved in `rebuild`.
                    kit.chip(g, px + pw - 5 - openW - 6 - uw, cy + 3, unread[i],
                            0xFFB0302A, 0xFFFFFFFF);
                }
                kit.ink(g, lines1[i], px + 6, cy + 16, 0xFF3B2A1A);
                kit.ink(g, lines2[i], px + 6, cy + 27, 0xFF8A5A00);
                if (!lines3[i].isEmpty()) kit.ink(g, lines3[i], px + 6, cy + 38, 0xFF7A6650);
                // Action 5 with argument i, the index into `mine()` that `mouseClicked` reads
                // back.
                kit.button(g, px + pw - openW - 5, cy + 3, openW, OPEN,
                        1, 5, i, "Le registre du village, a distance : tout se lit ; les inspections et les reglages se font au mat.");
            }
            cy += h + ROW_GAP;
        }
        // With a known empty list, 36 px are reserved so the fair card starts below the two
        // explanatory lines drawn at y+12 and y+24.
        if (TownRegisterClient.mineKnown() && l.isEmpty()) cy = Math.max(cy, y - bar.offset + 36);
        // Carte de la Foire du samedi, sous la liste des villages.
        cy = foire(g, px, cy, pw);
        // Total content height in unscrolled coordinates; adding back `bar.offset` removes the
        // scroll shift applied to `cy`.
        int content = (cy + bar.offset) - y;
        kit.noClip();
        g.disableScissor();
        bar.render(g, x + w - 6 - 4, listTop, listBottom, content, mouseX, mouseY);

        kit.ink(g, foot, px, bottom - 11, 0xFF7A6650);
        RdvClient.tick();
        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after everything else so it appears on top.
        CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // Clicking the current tab is consumed without reopening the page.
            if (tab != page()) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        int i = kit.find(mx, my);
        if (i >= 0 && kit.act[i] == A_FOIRE) {
            JsonObject f = LiveUi.o(RdvClient.view("agenda"), "foire");
            // The village is looked up again by button index at click time; if nothing is found
            // there, no command is sent but the click is still consumed.
            JsonObject v = LiveUi.at(LiveUi.a(f, "villages"), kit.arg[i]);
            if (v != null) {
                RitualClient.command("village foire accueillir " + LiveUi.i(v, "id"));
                // Re-requests the agenda so the queue on screen reflects the new registration.
                RdvClient.refresh("agenda"); // la file suit a l'ecran
            }
            return true;
        }
        if (i >= 0 && kit.act[i] == 5) { // 5 = ouvrir : clic = registre
            List<BourgMinePacket.Entry> l = TownRegisterClient.mine();
            int idx = kit.arg[i];
            // Bounds check because the list can change between the frame that drew the button and
            // the click.
            if (idx >= 0 && idx < l.size()) TownRegisterClient.open(l.get(idx).id(), 0, -1, true);
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel is always consumed, wherever the pointer is.
        bar.scroll(sy, 16);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            int p = page();
            // The rank key cycles to the next HUD page, or to page 0 when this screen has no page
            // index.
            ClientRankData.openHudPage(p >= 0 ? Hud.nextPage(p) : 0);
            return true;
        }
        // 256 is GLFW's Escape key code; it closes the screen directly.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
