/*
 * Shows the latest Gazette edition, its older issues and a field for proposing the weekly player
 * line, all read from the "gazette" object inside the cached "agenda" view held by RdvClient. Each
 * render call redraws the panel and rebuilds a list of clickable rectangles. mouseClicked matches
 * the cursor against that list and turns the matched action into a /rank gazette command or a
 * send. Typed text lives in a static field, so it survives re-init and reopening until a send
 * clears it.
 */
package com.solvinix.client.ritual;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.live.LiveUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Écran du Mot des joueurs de la Gazette : lecture des archives, et proposition d'une
 * ligne. La lecture passe par le même livre que {@code /rank gazette}.
 */
public class GazetteScreen extends Screen {

    private static final int ROW_H = 16;
    private final Screen parent;
    private EditBox motBox;
    /**
     * Static, so the draft outlives this screen and each init() call; only send() empties it.
     */
    private static String motVal = "";
    private int left, right, panelW;
    /**
     * Screen-pixel rectangle plus an action string; clicks are matched against the rectangles
     * drawn on the last frame.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    private final List<Hit> hits = new ArrayList<>();
    private String tip;

    public GazetteScreen(Screen parent) {
        super(Component.literal("Gazette"));
        this.parent = parent;
        // request is throttled to one send per view every 500 ms, so reopening quickly does not
        // flood the server.
        RdvClient.request("agenda");
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override
    protected void init() {
        super.init();
        // Capped at 380 px, leaving at least 16 px per side on narrow windows: width 300 gives
        // panelW 268 and left 16.
        panelW = Math.min(380, width - 32);
        left = width / 2 - panelW / 2;
        right = left + panelW;
        // The y of 0 is temporary; render moves the box with setY every frame once the layout
        // above it is known.
        motBox = new EditBox(font, left + 4, 0, panelW - 8, 16, Component.literal("Mot"));
        motBox.setMaxLength(120);
        motBox.setValue(motVal);
        motBox.setHint(Component.literal("Ton mot pour la prochaine Gazette..."));
        motBox.setResponder(v -> motVal = v);
        addRenderableWidget(motBox);
    }

    private static JsonObject gazette() {
        // Falls back to a fresh empty object, so the LiveUi reads below never receive null.
        JsonObject o = LiveUi.o(RdvClient.view("agenda"), "gazette");
        return o == null ? new JsonObject() : o;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Both are rebuilt during the frame, so a control that is no longer drawn cannot be
        // clicked or show a tooltip.
        hits.clear();
        tip = null;
        // Fires the delayed second request that send() schedules through RdvClient.refresh.
        RdvClient.tick();
        Hud.renderPanelBackground(this, g);

        String back = "◀ Retour";
        int backW = font.width(back) + 12;
        int backX = right - backW;
        int y = Ui.pageHeaderBare(g, font, left, 10, panelW, "\uD83D\uDCF0 La Gazette",
                "le journal du serveur, chaque dimanche a 19h", backX - 4);
        Ui.headerButton(g, font, backX, 11, backW, back, Ui.Kind.SECONDARY, mx, my);
        // The rectangle spans y 11 to 25, the 14 px height of the header button.
        hits.add(new Hit(backX, 11, backX + backW, 25, "back"));
        y += 6;

        JsonObject gz = gazette();
        boolean known = RdvClient.has("agenda");

        // ── Dernière édition.
        boolean enabled = !gz.has("enabled") || LiveUi.b(gz, "enabled");
        int last = LiveUi.i(gz, "last");
        y = Ui.section(g, font, left + 4, y, panelW - 8, "Derniere edition");
        // Until the first agenda view arrives, a loading hint replaces the edition block.
        if (!known) {
            Ui.hint(g, font, left + 6, y + 2, "(chargement...)");
            y += 14;
        } else if (!enabled) {
            y += Ui.hintWrapped(g, font, left + 6, y + 2, panelW - 12,
                            "La Gazette est desactivee sur ce serveur.") + 6;
        } else if (last <= 0) {
            y += Ui.hintWrapped(g, font, left + 6, y + 2, panelW - 12,
                    "Pas encore de Gazette : la premiere parait dimanche a 19h. "
                    + "Tu peux deja proposer ton mot ci-dessous.") + 6;
        } else {
            String read = "\uD83D\uDCD6 Lire la Gazette n°" + last;
            int w = font.width(read) + 14;
            Ui.button(g, font, left + 4, y, w, 16, read, Ui.Kind.PRIMARY, mx, my);
            hits.add(new Hit(left + 4, y, left + 4 + w, y + 16, "read"));
            y += 24;

            // ── Archives.
            JsonArray arch = LiveUi.a(gz, "archives");
            // Entry 0 is the latest issue, already reachable through the read button, so the
            // section appears only from two entries on.
            if (arch.size() > 1) {
                y = Ui.section(g, font, left + 4, y, panelW - 8, "Archives");
                int bx = left + 4;
                for (int i = 1; i < arch.size(); i++) {   // 0 = la dernière, déjà lue
                    int no = arch.get(i).getAsInt();
                    String l = "n°" + no;
                    int bw = font.width(l) + 12;
                    // Wraps when the next button would cross right - 4, restarting at left + 4 one
                    // row lower (16 + 3 = 19 px).
                    if (bx + bw > right - 4) { bx = left + 4; y += ROW_H + 3; }
                    if (Ui.button(g, font, bx, y, bw, 16, l, Ui.Kind.SECONDARY, mx, my)) tip = "Lire la Gazette n°" + no;
                    hits.add(new Hit(bx, y, bx + bw, y + 16, "arch:" + no));
                    bx += bw + 4;
                }
                y += ROW_H + 8;
            }
        }

        // ── Le mot des joueurs.
        y = Ui.section(g, font, left + 4, y, panelW - 8, "Proposer un mot");
        // Without a server-sent motMax the limit is 80 characters.
        int max = gz.has("motMax") ? LiveUi.i(gz, "motMax") : 80;
        // A true "mot" flag means this week's line is already proposed; it hides both the box and
        // the send row.
        boolean done = LiveUi.b(gz, "mot");
        y += Ui.hintWrapped(g, font, left + 6, y, panelW - 12,
                "Le mot des joueurs : une phrase par semaine, " + max + " caracteres max, "
                + "sans lien ni gros mot. Le staff en choisit 5 pour la Gazette.") + 3;
        motBox.setY(y);
        motBox.visible = enabled && !done;
        if (done) {
            Ui.hint(g, font, left + 6, y + 4,
                    "\u2714 Tu as deja propose ton mot cette semaine (nouveau dimanche a 19h).");
        }
        y += ROW_H + 4;
        String v = motBox.getValue().trim();
        int n = v.length();
        // Counts the trimmed text, so with max 80, "  ab " gives n = 2 and the button stays
        // disabled.
        boolean ok = enabled && !done && n >= 3 && n <= max;
        if (!done) {
            String count = n + " / " + max;
            g.drawString(font, count, left + 6, y + 4, n > max ? 0xFFE05A5A : Hud.TEXT_GRAY, false);
            String send = "\u2709 Proposer";
            int sw = font.width(send) + 14;
            int sx = right - 4 - sw;
            Ui.button(g, font, sx, y, sw, ROW_H, send, ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mx, my);
            if (ok) hits.add(new Hit(sx, y, sx + sw, y + ROW_H, "send"));
            else if (Hud.over(mx, my, sx, y, sw, ROW_H)) {
                tip = n > max ? "Trop long" : "3 caracteres minimum";
            }
        }

        int barY = height - 30;
        Ui.status(g, font, left, barY - 11, panelW);
        Ui.hint(g, font, left, barY + 4, "[Echap] retour a l'agenda");
        // Draws the edit box over the panel, and the tooltip is drawn afterwards so it stays on
        // top.
        super.render(g, mx, my, pt);
        Hud.tooltip(g, font, tip, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left button is handled; bounds are inclusive, and the first matching rectangle
        // consumes the click.
        if (btn == 0) {
            for (Hit h : hits) {
                if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
                String a = h.action();
                if (a.equals("back")) onClose();
                else if (a.equals("read")) RitualClient.command("rank gazette");
                else if (a.startsWith("arch:"))
                    RitualClient.command("rank gazette archives " + a.substring(5));
                else if (a.equals("send")) send();
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    private void send() {
        // Runs of whitespace collapse to one space before the length checks, so the checked length
        // can be shorter than the counter shows.
        String v = motBox.getValue().trim().replaceAll("\\s+", " ");
        if (v.length() < 3) return;
        JsonObject gz = gazette();
        int max = gz.has("motMax") ? LiveUi.i(gz, "motMax") : 80;
        boolean enabled = !gz.has("enabled") || LiveUi.b(gz, "enabled");
        // Rechecks the limits against the current view because Enter reaches send() without the
        // button's ok test.
        if (!enabled || LiveUi.b(gz, "mot") || v.length() > max) return;
        RitualClient.command("rank gazette proposer " + v);
        motBox.setValue("");
        motVal = "";
        // Asks for the agenda now and again 700 ms later, so the "mot" flag can switch the screen
        // to its already-proposed state.
        RdvClient.refresh("agenda");
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // Key 256 is Escape: a first press only unfocuses the box, and a press with nothing
        // focused closes the screen.
        if (k == 256) {
            if (motBox != null && motBox.isFocused()) { clearFocus(); return true; }
            onClose();
            return true;
        }
        // 257 and 335 are the main and keypad Enter keys; they submit only while the box has
        // focus.
        if ((k == 257 || k == 335) && motBox != null && motBox.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }
}
