/*
 * Builds and draws the places tab of the staff events screen. The left side is a scrollable list
 * of places. The right side is either a creation form or the settings of the selected place. Each
 * render rebuilds cached rows and detail strings from the staff JSON snapshot when the dirty flag,
 * the layout widths or the selected place name change, then draws everything and registers hit
 * areas on the screen's hit list, each tagged with an action number and an argument. Clicks on
 * those areas come back through click, which sends a message through EventLiveClient and stores
 * sent settings in pending so they show before the server echo. invalidate drops pending values
 * and forces a rebuild, and the selection is shared through the static StaffEventsScreen.selWarp.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.PhotoCaptureScreen;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Onglet Lieux de l'ecran staff des events : la liste des lieux a gauche, et a
 * droite soit le formulaire de creation, soit les reglages du lieu selectionne.
 * Chaque reglage est envoye au serveur dans un message.
 */
final class StaffEventsPlaces {

    /**
     * The owning screen supplies the hit list, the tooltip slot, the name and title boxes, the
     * two-click confirmation state, the prompt and the launch tab used here.
     */
    private final StaffEventsScreen s;
    /** Scroll des reglages. */
    final ScrollBar bar = new ScrollBar();
    /** Scroll de la liste des lieux. */
    private final ScrollBar listBar = new ScrollBar();

    /** Une ligne precalculee. */
    private static final class Row {
        /**
         * name is the place key that is compared to selWarp and passed as the click argument.
         * label and sub are already cut to the list width at build time, so a width change needs a
         * rebuild.
         */
        String name, id, label, sub, badge;
        /**
         * barColor is the accent passed to Ui.row: orange while a session runs, amber when gear is
         * set aside, green otherwise.
         */
        int badgeColor, barColor;
        ItemStack icon;
    }

    /**
     * Fully rebuilt by build, in the order of the snapshot's warps array.
     */
    private final List<Row> rows = new ArrayList<>();
    /** Le lieu selectionne, par reference dans le snapshot courant, ou null. */
    private JsonObject sel;

    /**
     * Set by click and invalidate and cleared by build. It starts true so the first render builds.
     */
    private boolean dirty = true;
    /**
     * Last built widths packed as listW * 10000 + panelW, compared by render. Example: list 180
     * and panel 320 give 1800320. The starting value of -1 cannot match real widths.
     */
    private int builtW = -1;
    /**
     * Copy of selWarp at the last build. render rebuilds when the static selection no longer
     * equals it.
     */
    private String builtSel = "";

    /** Reglages envoyes en attente d'echo : cle -> valeur. */
    private final Map<String, String> pending = new HashMap<>();

    // --- creation ---
    private boolean creating;
    /**
     * Creation radius. startCreate resets it to 48, and the radius steppers keep it within 4..256.
     */
    private int newRadius = 48;
    /** Mode "choisir la carte Agenda liee". */
    private boolean linking;

    // --- donnees du lieu selectionne ---
    private String t1 = "", t2 = "", radius = "", maxText = "", kitText = "", launchReason = "";
    /**
     * Id of the session running on this place, or empty when none. live is derived from it.
     */
    private String liveId = "";
    /** Explication du reglage stuff, decoupee a la largeur du panneau. */
    private List<FormattedCharSequence> stuffHint = List.of();
    /**
     * live disables deletion and blocks launching. hasKit decides whether a Vider button is drawn
     * next to the shared kit.
     */
    private boolean live, hasKit;

    StaffEventsPlaces(StaffEventsScreen s) {
        this.s = s;
    }

    /**
     * Marks the cache stale and forgets the values sent but not yet echoed, so the next render
     * shows only what the snapshot holds.
     */
    void invalidate() { dirty = true; pending.clear(); }

    boolean creating() { return creating; }
    void setLinking(boolean on) { this.linking = on; }

    /**
     * Edit right read from the staff snapshot. Without it, the editing buttons and selectors of
     * the settings panel are drawn disabled.
     */
    boolean canWarp() { return LiveUi.b(StaffEventsScreen.staff(), "warp"); }

    /**
     * Host right. It gates launching and the agenda link buttons.
     */
    private boolean canHost() { return LiveUi.b(StaffEventsScreen.staff(), "host"); }

    private Font font() { return Minecraft.getInstance().font; }

    /**
     * Rebuilds rows and resolves sel by matching each warp's name to selWarp. If nothing matches
     * and rows exist, the first place becomes selected and selWarp is rewritten. With an empty
     * array, sel stays null and selWarp is left unchanged. Details are computed last because they
     * need sel.
     */
    private void build(int listW, int panelW) {
        dirty = false;
        builtW = listW * 10_000 + panelW;
        rows.clear();
        // Reset so that a place missing from the new snapshot cannot stay selected.
        sel = null;
        JsonArray ws = LiveUi.a(StaffEventsScreen.staff(), "warps");
        Font f = font();
        for (int i = 0; i < ws.size(); i++) {
            JsonObject w = LiveUi.at(ws, i);
            // Entries that LiveUi.at returns as null get no row.
            if (w == null) continue;
            Row r = new Row();
            r.name = LiveUi.s(w, "name");
            r.id = LiveUi.s(w, "id");
            // A non-empty live field means a session runs there. It outranks the set-aside state
            // for the badge and the bar color.
            boolean live = !LiveUi.s(w, "live").isEmpty();
            boolean aside = "COTE".equals(LiveUi.s(w, "stuff"));
            r.badge = live ? "● en cours" : aside ? "📦 de cote" : "stuff ok";
            r.badgeColor = live ? 0xFF6FE36F : aside ? 0xFFE0A845 : 0xFF6FE36F;
            r.barColor = live ? 0xFFFF9A3C : aside ? 0xFFE0A845 : 0xFF6FE36F;
            // titre + badge : le titre se tronque pour ne pas chevaucher le badge
            int room = listW - 30 - f.width(r.badge) - 12;
            String label = LiveUi.s(w, "label");
            // The label falls back to the name when empty. It is cut to listW minus the 30 px icon
            // gutter, the badge width and 12 px of spacing. With listW 180 and a 50 px badge, it
            // gets 88 px.
            r.label = Ui.ellipsize(f, label.isEmpty() ? r.name : label, room);
            // Subtitle is the where field followed by r and the radius, cut to listW - 30.
            r.sub = Ui.ellipsize(f, LiveUi.s(w, "where") + " · r" + LiveUi.i(w, "radius"),
                    listW - 30);
            r.icon = LiveUi.icon(LiveUi.s(w, "icon"));
            rows.add(r);
            // Matched by name. If several warps share the name, the last one becomes sel.
            if (r.name.equals(StaffEventsScreen.selWarp)) sel = w;
        }
        if (sel == null && !rows.isEmpty()) {
            // sans selection valide, on prend le premier lieu
            StaffEventsScreen.selWarp = rows.get(0).name;
            sel = LiveUi.at(ws, 0);
        }
        // Recorded after the fallback, so the rewritten selWarp does not trigger another rebuild
        // next frame.
        builtSel = StaffEventsScreen.selWarp;
        buildDetails(panelW);
    }

    /** Donnees affichees du lieu selectionne. */
    private void buildDetails(int panelW) {
        // Without a selection, no details are computed. render shows a hint instead of the
        // settings.
        if (sel == null) return;
        Font f = font();
        String label = LiveUi.s(sel, "label");
        liveId = LiveUi.s(sel, "live");
        live = !liveId.isEmpty();
        JsonObject pos = LiveUi.o(sel, "pos");
        // Header text is the label and name, or only the name, followed by the running or free
        // state.
        t1 = (label.isEmpty() ? LiveUi.s(sel, "name") : label + " · " + LiveUi.s(sel, "name"))
                + " · " + (live ? "● en cours" : "libre");
        // Second line is the location plus a facing direction derived from the yaw stored in pos.
        t2 = LiveUi.s(sel, "where") + " · regard " + LiveUi.yawDir(LiveUi.d(pos, "yaw"));
        // Goes through value, so a radius just sent shows before the snapshot catches up.
        radius = value("rayon", String.valueOf(LiveUi.i(sel, "radius"))) + " blocs";
        // value returns a string, so max is parsed back. Zero or less is shown as the infinity
        // sign.
        int max = Integer.parseInt(value("max", String.valueOf(LiveUi.i(sel, "max"))));
        maxText = max <= 0 ? "∞" : String.valueOf(max);
        JsonArray kits = LiveUi.a(sel, "kitList");
        hasKit = false;
        int piles = 0;
        // Only an unnamed entry with a positive n counts as the shared kit. If several match, the
        // last count is shown. Named kits are listed by renderNamedKits instead.
        for (int i = 0; i < kits.size(); i++) {
            JsonObject o = LiveUi.at(kits, i);
            if (o != null && LiveUi.s(o, "name").isEmpty() && LiveUi.i(o, "n") > 0) {
                hasKit = true; piles = LiveUi.i(o, "n");
            }
        }
        kitText = hasKit ? "pour tous : " + piles + " piles" : "aucun pour tous";
        // The snapshot's COTE is turned into the sent form cote, so a pending value and the server
        // value are compared the same way.
        boolean aside = "cote".equals(value("stuff",
                "COTE".equals(LiveUi.s(sel, "stuff")) ? "cote" : "autorise"));
        // consequence du reglage stuff, affichee dans le panneau
        String hint = aside
                ? "Inventaire, armure, main gauche, Curios, sacs : mis de cote a l'entree, rendus a la sortie (fin, retrait, deco, crash)."
                : "Les joueurs gardent leur inventaire. Pas de kit d'entree.";
        // Wrapped once here to the panel width minus 20, never narrower than 60 px. The settings
        // render then only draws the lines.
        stuffHint = f.split(Component.literal(hint), Math.max(60, panelW - 20));
        // Cached at rebuild time. The launch button reads this field rather than re-checking each
        // frame.
        launchReason = launchReason();
    }

    /** Valeur affichee pour une cle : le reglage en attente s'il y en a un,
     *  sinon la valeur du serveur. */
    private String value(String key, String server) {
        // Example: after option sends rayon=52, this returns 52 whatever the snapshot says, until
        // invalidate clears pending.
        String v = pending.get(key);
        return v != null ? v : server;
    }

    /** Pourquoi le lancement est impossible ici ("" = ok). */
    private String launchReason() {
        // Checks run in order and the first failure wins: host right, a session already running on
        // this place, then whether the local player already hosts a session.
        if (!canHost()) return "Reserve au staff (ranks.event.host)";
        if (live) return "Un event tourne deja ici";
        JsonArray ss = LiveUi.a(StaffEventsScreen.staff(), "sessions");
        // Without a player the id is empty, so only a session with an empty hostUuid would match.
        String me = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getUUID().toString();
        for (int i = 0; i < ss.size(); i++) {
            JsonObject o = LiveUi.at(ss, i);
            if (o != null && me.equals(LiveUi.s(o, "hostUuid"))) {
                return "Tu animes deja « " + LiveUi.s(o, "title") + " »";
            }
        }
        return "";
    }

    // ================= rendu =================

    /** Largeur de la liste (elastique), le panneau prend le reste. */
    private static int listW(int w) { return Math.max(140, Math.min(220, w * 37 / 100)); }

    /**
     * The list gets 37 percent of the width, clamped to 140..220, and the panel takes the rest
     * after a 6 px gap. Example: w 500 gives a list of 185 and a panel of 309. The panel then
     * shows the creation form, a hint or the settings.
     */
    void render(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        int lw = listW(w);
        int px = x + lw + 6;
        int pw = x + w - px;
        // Rebuild triggers are the dirty flag, any width change, and a selection changed elsewhere
        // through the static field.
        if (dirty || builtW != lw * 10_000 + pw || !Objects.equals(builtSel, StaffEventsScreen.selWarp)) {
            build(lw, pw);
        }
        renderList(g, x, y, lw, bottom, mx, my);
        Ui.panel(g, px, y, x + w, bottom);
        // The creation form takes priority over the selected place.
        if (creating) {
            renderCreate(g, px, y, pw, bottom, mx, my);
        } else if (sel == null) {
            Ui.hint(g, font(), px + 8, y + 8,
                    canWarp() ? "Cree un lieu : « + Nouveau lieu »." : "Aucun lieu : un admin doit en creer un.");
        } else {
            renderSettings(g, px, y, pw, bottom, mx, my);
        }
    }

    /**
     * Rows are 28 px high and shifted by the list scroll offset. They are clipped between the top
     * and the 13 px footer. Only rows overlapping that band are drawn and registered as action 10
     * with the place name.
     */
    private void renderList(GuiGraphics g, int x, int y, int lw, int bottom, int mx, int my) {
        Font f = font();
        Ui.panel(g, x, y, x + lw, bottom);
        int top = y + 3;
        int end = bottom - 13; // pied : l'aide, pas la liste
        int rh = 28;
        if (rows.isEmpty()) Ui.hintWrapped(g, f, x + 6, top + 4, lw - 12, "Aucun lieu d'event pour l'instant.");
        g.enableScissor(x + 1, top, x + lw - 1, end);
        // Hit registration is bracketed by clip and unclip using the same band as the scissor.
        s.hits.clip(top, end);
        int yy = top - listBar.offset;
        for (Row r : rows) {
            // Rows outside the band are skipped, but yy still advances for them.
            if (yy + rh > top && yy < end) {
                // No row looks selected while the creation form is open.
                boolean selected = r.name.equals(StaffEventsScreen.selWarp) && !creating;
                // Hover also needs the mouse inside the band, so a row partly scrolled out is not
                // hovered from outside the list.
                boolean hov = Hud.over(mx, my, x + 3, yy, lw - 12, rh - 2) && my >= top && my <= end;
                Ui.row(g, x + 3, yy, x + lw - 9, yy + rh - 2, selected, hov, r.barColor);
                g.renderItem(r.icon, x + 7, yy + 5);
                g.drawString(f, r.label, x + 27, yy + 4, Hud.TEXT_WHITE, false);
                g.drawString(f, r.sub, x + 27, yy + 15, Hud.TEXT_GRAY, false);
                Ui.badge(g, f, x + lw - 12, yy + 3, r.badge, r.badgeColor);
                // click case 10 selects this name, closes creation and linking, resets the
                // settings scroll and clears pending.
                s.hits.add(x + 3, yy, x + lw - 9, yy + rh - 2, 10, r.name);
            }
            yy += rh;
        }
        s.hits.unclip();
        g.disableScissor();
        // The content height given to the list bar is the row count times 28.
        listBar.render(g, x + lw - 7, top, end, rows.size() * rh, mx, my);
        Ui.hint(g, f, x + 5, bottom - 11, Ui.ellipsize(f, "ou : /staff event lieu definir <nom>", lw - 10));
    }

    // ================= reglages du lieu =================

    // selecteurs : libelles, puis arguments cle=valeur envoyes
    private static final String[] STUFF = {"Autorise", "📦 Mis de cote"};
    /**
     * Each argument array matches its label array by index. click case 11 splits the chosen
     * argument at the first equals sign into key and value.
     */
    private static final String[] STUFF_A = {"stuff=autorise", "stuff=cote"};
    private static final String[] MODE = {"Inchange", "Aventure", "Survie"};
    private static final String[] MODE_A = {"mode=inchange", "mode=aventure", "mode=survie"};
    private static final String[] ONOFF = {"Off", "On"};
    private static final String[] PVP_A = {"pvp=off", "pvp=on"};
    private static final String[] VOL_A = {"vol=off", "vol=on"};
    private static final String[] RES_A = {"reserve=off", "reserve=on"};
    /**
     * Death order is inverted compared with the on/off flags: deathNoLoss true maps to index 0.
     */
    private static final String[] DEATH = {"Sans perte", "Normale"};
    private static final String[] DEATH_A = {"mort=sans-perte", "mort=normale"};
    private static final String[] EXIT = {"Sur demande", "Libre"};
    private static final String[] EXIT_A = {"sortie=demande", "sortie=libre"};
    /**
     * Cosmetics are inverted too: a true cosmetics flag means visible, index 0.
     */
    private static final String[] COSM = {"Visibles", "Masques"};
    private static final String[] COSM_A = {"cosmetiques=visibles", "cosmetiques=masques"};

    /** Index d'un choix : la valeur en attente si elle correspond a un des arguments. */
    private int sel(String key, int server, String[] args) {
        // A pending value selects the option whose argument ends with = and that value. An unknown
        // pending value falls back to the server index. Example: pending pvp value on matches
        // PVP_A[1] and returns 1.
        String v = pending.get(key);
        if (v == null) return server;
        for (int i = 0; i < args.length; i++) {
            if (args[i].endsWith("=" + v)) return i;
        }
        return server;
    }

    /** Reglages du lieu, dans un panneau defilant. */
    private void renderSettings(GuiGraphics g, int px, int y, int pw, int bottom, int mx, int my) {
        // Sections are drawn in a fixed order. Each helper takes the current y and returns the y
        // below what it drew. Content scrolls with bar and is clipped above the 24 px action
        // footer. The height handed to the bar is recovered from the final y.
        Font f = font();
        boolean edit = canWarp();
        int top = y + 3;
        int end = bottom - 24; // pied : les actions
        int x = px + 7;
        int cw = pw - 22;
        g.enableScissor(px + 1, top, px + pw - 1, end);
        s.hits.clip(top, end);
        // Starts 2 px below the top, moved up by the scroll offset.
        int yy = top + 2 - bar.offset;

        // tete : photo, titre, Ici / Voir / photo / Icone a droite
        yy = renderTitle(g, f, x, yy, cw, edit, mx, my);

        // deux colonnes de reglages
        int lbl = f.width("Cosmetiques") + 8;
        // Controls start after the width of the longest label, Cosmetiques, plus 8 px, so every
        // label column lines up.
        int cx = x + lbl;
        // The rules grid uses two columns only when the content width reaches 280 px.
        boolean two = cw >= 280;
        int col2 = cx + 122; // colonne droite (si 2 colonnes)

        // Zone : rayon + reserve
        yy = Ui.section(g, f, x, yy, cw, "Zone");
        label(g, f, "Rayon", x, yy);
        // The stepper shows the radius text and carries actions 12 and 13. The returned x places
        // the hint after it.
        int ax = LiveUi.stepper(g, f, s.hits, cx, yy, radius, 46, edit, 12, 13, mx, my);
        Ui.hint(g, f, ax + 4, yy + 3, Ui.ellipsize(f, "hors zone = ramene au point",
                x + cw - ax - 4));
        yy += 16;
        label(g, f, "Reservee", x, yy);
        ax = LiveUi.options(g, f, s.hits, cx, yy, ONOFF,
                sel("reserve", LiveUi.b(sel, "reserved") ? 1 : 0, RES_A), edit, 11, RES_A, mx, my);
        Ui.hint(g, f, ax + 4, yy + 3, Ui.ellipsize(f, "les autres joueurs sont repousses",
                x + cw - ax - 4));
        yy += 18;

        // Equipement : stuff + kit
        yy = Ui.section(g, f, x, yy, cw, "Equipement");
        label(g, f, "Stuff", x, yy);
        LiveUi.options(g, f, s.hits, cx, yy, STUFF,
                sel("stuff", "COTE".equals(LiveUi.s(sel, "stuff")) ? 1 : 0, STUFF_A), edit, 11, STUFF_A, mx, my);
        yy += 16;
        // Precomputed wrapped lines at 9 px each. Their count shifts everything below.
        for (FormattedCharSequence line : stuffHint) {
            g.drawString(f, line, x, yy, Hud.TEXT_DARK, false);
            yy += 9;
        }
        yy += 2;
        label(g, f, "Kit", x, yy);
        int copyW = LiveUi.bw(f, "Copier mon inventaire");
        int clearW = LiveUi.bw(f, "Vider");
        // Buttons are right-aligned. Room for Vider is reserved only when a shared kit exists, and
        // the kit text is cut to what remains before the buttons.
        int bx = x + cw - copyW - (hasKit ? clearW + 3 : 0);
        g.drawString(f, Ui.ellipsize(f, kitText, bx - cx - 4), cx, yy + 3, Hud.TEXT_WHITE, false);
        // Action 19. click sends a kit message with op copier and an empty kit name, the same
        // empty name that marks the shared kit in kitList.
        LiveUi.button(g, f, s.hits, bx, yy, copyW, 13, "Copier mon inventaire",
                edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 19, null, mx, my);
        if (Hud.over(mx, my, bx, yy, copyW, 13)) {
            // The tooltip is set on hover even when the button is disabled.
            s.tip = "Le kit d'entree (si stuff mis de cote) = une copie de ton inventaire actuel";
        }
        if (hasKit) {
            LiveUi.button(g, f, s.hits, bx + copyW + 3, yy, clearW, 13, "Vider",
                    edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 20, null, mx, my);
        }
        yy += 18;

        // Kits nommes (par role)
        yy = renderNamedKits(g, f, x, yy, cw, cx, edit, mx, my);

        // Equipes : un point d'arrivee par equipe
        yy = renderTeams(g, f, x, yy, cw, cx, edit, mx, my);

        // Regles : grille 2 colonnes
        yy = renderRules(g, f, x, yy, cw, cx, two, col2, edit, mx, my);

        // Agenda : carte liee (optionnelle)
        yy = renderAgenda(g, f, x, yy, cw, mx, my);

        s.hits.unclip();
        g.disableScissor();
        // Adding the offset back and subtracting top gives the unscrolled content height. Example:
        // top 30, offset 40 and final y 250 give 262.
        bar.render(g, px + pw - 9, top, end, yy + bar.offset - top + 2, mx, my);

        // Drawn after the scissor is released, so the footer does not scroll.
        renderActions(g, f, px, pw, bottom, edit, mx, my);
    }

    /** Kits nommes : liste avec Vider, bouton d'ajout et aide. */
    private int renderNamedKits(GuiGraphics g, Font f, int x, int yy, int cw, int cx,
                                boolean edit, int mx, int my) {
        // Lists each kit with a non-empty name and a positive n, with a Vider button carrying the
        // name (action 51). An add button (action 50) follows; it asks for a name through the
        // screen's prompt.
        Ui.Kind k = edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED;
        JsonArray kits = LiveUi.a(sel, "kitList");
        int delW = LiveUi.bw(f, "Vider");
        for (int i = 0; i < kits.size(); i++) {
            JsonObject o = LiveUi.at(kits, i);
            String n = LiveUi.s(o, "name");
            if (o == null || n.isEmpty() || LiveUi.i(o, "n") <= 0) continue;
            g.drawString(f, Ui.ellipsize(f, "⚔ " + n + " : " + LiveUi.i(o, "n") + " piles",
                    x + cw - delW - 4 - cx), cx, yy + 3, Hud.TEXT_WHITE, false);
            // click case 51 sends a kit message with op vider for this name.
            LiveUi.button(g, f, s.hits, x + cw - delW, yy, delW, 13, "Vider", k, 51, n, mx, my);
            yy += 15;
        }
        String add = "+ Kit nomme...";
        int aw = LiveUi.bw(f, add);
        LiveUi.button(g, f, s.hits, cx, yy, aw, 13, add, k, 50, null, mx, my);
        if (Hud.over(mx, my, cx, yy, aw, 13)) {
            s.tip = edit
                    ? "Copie ton inventaire dans un kit nomme (role) : donne-le a un participant avec « Kit » dans En cours"
                    : "Reserve aux admins (ranks.event.warp)";
        }
        Ui.hint(g, f, cx + aw + 4, yy + 3, Ui.ellipsize(f, "kit d'une equipe : son nom (rouge...)",
                x + cw - cx - aw - 4));
        return yy + 18;
    }

    /**
     * Team keys are sent in the team command and matched against teamSpawnList. Labels and colors
     * share their index.
     */
    private static final String[] TEAMS = {"rouge", "bleu", "vert", "jaune"};
    private static final String[] TEAM_LABELS = {"Rouge", "Bleu", "Vert", "Jaune"};
    private static final int[] TEAM_COLORS = {0xFFE05A5A, 0xFF5A8AE0, 0xFF5AC85A, 0xFFE0C85A};

    /** Points d'arrivee des equipes : pastille + "pose ici". */
    private int renderTeams(GuiGraphics g, Font f, int x, int yy, int cw, int cx,
                            boolean edit, int mx, int my) {
        yy = Ui.section(g, f, x, yy, cw, "Points d'equipe");
        JsonArray set = LiveUi.a(sel, "teamSpawnList");
        // Each column is half the width, at least 70 px. Team i goes to column i % 2 and row i /
        // 2, 16 px apart, so the four teams fill two rows.
        int col = Math.max(70, (cw - 4) / 2);
        int hw = LiveUi.bw(f, "📍 Ici");
        for (int i = 0; i < TEAMS.length; i++) {
            int tx = x + (i % 2) * col;
            int ty = yy + (i / 2) * 16;
            boolean has = false;
            for (int k = 0; k < set.size(); k++) {
                // A team counts as placed when any primitive string in teamSpawnList equals its
                // key. Other entry types are ignored.
                if (set.get(k).isJsonPrimitive() && TEAMS[i].equals(set.get(k).getAsString())) has = true;
            }
            g.fill(tx, ty + 3, tx + 3, ty + 11, TEAM_COLORS[i]);
            g.drawString(f, TEAM_LABELS[i] + (has ? " ✔" : " —"), tx + 6, ty + 3,
                    has ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
            int bx = tx + col - hw - 6;
            // Action 52 with the team key. click issues the warp equipe command and reports that
            // the point was placed at the player's position.
            LiveUi.button(g, f, s.hits, bx, ty, hw, 13, "📍 Ici",
                    edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 52, TEAMS[i], mx, my);
            if (Hud.over(mx, my, bx, ty, hw, 13)) {
                s.tip = edit ? "Point d'arrivee de l'equipe " + TEAM_LABELS[i] + " = ta position"
                        : "Reserve aux admins (ranks.event.warp)";
            }
        }
        // Fixed 34 px for the two team rows, whichever teams have a point.
        yy += 34;
        // The value hintWrapped returns is added to y as the height of the wrapped text.
        yy += Ui.hintWrapped(g, f, x, yy, cw,
                "Avec des equipes (En cours › Equipes), chacun arrive au point de son equipe ; sans point, a l'arrivee du lieu.");
        return yy + 4;
    }

    /** Carte Agenda liee au lieu, et choix d'une carte a lier. */
    private int renderAgenda(GuiGraphics g, Font f, int x, int yy, int cw, int mx, int my) {
        // Looks for the agenda card whose link equals the selected place name; if several match,
        // the last one wins. The main button toggles the picker (action 54). In the picker each
        // card gets a row and, unless already linked here, a Lier button with its id (action 55).
        // Delier (action 56) sends an empty id.
        yy = Ui.section(g, f, x, yy, cw, "Agenda");
        boolean host = canHost();
        String warp = StaffEventsScreen.selWarp;
        JsonArray cards = LiveUi.a(StaffEventsScreen.staff(), "agenda");
        JsonObject linked = null;
        for (int i = 0; i < cards.size(); i++) {
            if (warp.equals(LiveUi.s(LiveUi.at(cards, i), "link"))) linked = LiveUi.at(cards, i);
        }
        // The label follows the state: Fermer while picking, otherwise link or change.
        String lb = linking ? "Fermer" : linked == null ? "Lier a une carte Agenda" : "Changer";
        int lw = LiveUi.bw(f, lb);
        int uw = LiveUi.bw(f, "Delier");
        // Room for Delier is kept only when a card is linked and the picker is closed, which is
        // exactly when that button is drawn.
        int bx = x + cw - lw - (linked != null && !linking ? uw + 3 : 0);
        String line = linked == null
                ? "Aucune carte liee"
                : "Lie a « " + LiveUi.s(linked, "title") + " » · "
                + when(LiveUi.l(linked, "start")) + " · " + LiveUi.i(linked, "subs") + " inscrits";
        g.drawString(f, Ui.ellipsize(f, line, bx - x - 4), x, yy + 3,
                linked == null ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);
        LiveUi.button(g, f, s.hits, bx, yy, lw, 13, lb,
                host ? (linked == null && !linking ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY)
                        : Ui.Kind.DISABLED, 54, null, mx, my);
        if (!host && Hud.over(mx, my, bx, yy, lw, 13)) s.tip = "Reserve au staff (ranks.event.host)";
        if (linked != null && !linking) {
            LiveUi.button(g, f, s.hits, bx + lw + 3, yy, uw, 13, "Delier",
                    host ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 56, null, mx, my);
        }
        yy += 16;
        if (linking) {
            if (cards.isEmpty()) {
                yy += Ui.hintWrapped(g, f, x, yy, cw,
                        "Aucune carte a venir dans l'Agenda : cree-la d'abord (Agenda › + Creer).");
            }
            int pw = LiveUi.bw(f, "Lier");
            for (int i = 0; i < cards.size(); i++) {
                JsonObject c = LiveUi.at(cards, i);
                if (c == null) continue;
                String other = LiveUi.s(c, "link");
                // A card linked to another place is still offered, with that place's name appended
                // to its text.
                boolean here = warp.equals(other);
                Ui.row(g, x, yy, x + cw, yy + 15, here, Hud.over(mx, my, x, yy, cw, 15),
                        here ? 0xFF6FE36F : 0);
                String t = LiveUi.s(c, "title") + " · " + when(LiveUi.l(c, "start"))
                        + (LiveUi.b(c, "active") ? " · en cours" : "")
                        + (!other.isEmpty() && !here ? " · deja sur " + other : "");
                g.drawString(f, Ui.ellipsize(f, t, cw - pw - 12), x + 4, yy + 4,
                        here ? 0xFF6FE36F : Hud.TEXT_WHITE, false);
                if (!here) {
                    LiveUi.button(g, f, s.hits, x + cw - pw - 2, yy + 1, pw, 13, "Lier",
                            Ui.Kind.PRIMARY, 55, LiveUi.s(c, "id"), mx, my);
                }
                yy += 16;
            }
        }
        yy += Ui.hintWrapped(g, f, x, yy, cw,
                "La carte liee : rappel 5 min avant a ses inscrits, « Lancer » propose au staff a l'heure, « Y aller » de la carte passe par l'invitation, et a la fin la carte se ferme avec le podium.");
        return yy + 4;
    }

    /**
     * Formats day/month and 24-hour time in the system time zone. java.time formatters are
     * immutable, so one static instance serves every call.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM HH:mm")
                    .withZone(ZoneId.systemDefault());

    /** Date d'une carte : ? si la date est absente. */
    private static String when(long ms) {
        // Zero or negative timestamps, including a missing start, show as a question mark.
        return ms <= 0 ? "?" : WHEN.format(Instant.ofEpochMilli(ms));
    }

    /** Tete du panneau : photo 36x21, titre, et Ici / Voir / photo / Icone a droite. */
    private int renderTitle(GuiGraphics g, Font f, int x, int yy, int cw, boolean edit, int mx, int my) {
        // The title text moves 40 px right when a photo is drawn. The four buttons sit at the
        // right edge, ordered here, see, photo and icon, with 3 px gaps. bx is the content's right
        // edge minus the four widths and 9 px of gaps.
        String id = LiveUi.s(sel, "id");
        int tx = x;
        if (LiveUi.b(sel, "hasPhoto")) {
            LiveUi.drawPhoto(g, id, x, yy, 36, 21);
            tx = x + 40;
        }
        String here = "📍 Ici", see = "→ Voir", photo = "📷", icon = "Icone";
        int hw = LiveUi.bw(f, here), vw = LiveUi.bw(f, see);
        int pw = LiveUi.bw(f, photo), iw = LiveUi.bw(f, icon);
        // Example: widths 40, 44, 20 and 36 with x 10 and cw 300 give bx = 310 - 140 - 9 = 161.
        int bx = x + cw - hw - vw - pw - iw - 9;
        // The icon button sits after the three others and their gaps. Action 53 reads the
        // main-hand item.
        LiveUi.button(g, f, s.hits, bx + hw + vw + pw + 9, yy, iw, 13, icon,
                edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 53, null, mx, my);
        if (Hud.over(mx, my, bx + hw + vw + pw + 9, yy, iw, 13)) {
            s.tip = edit ? "Icone du lieu = l'objet que tu tiens en main" : "Reserve aux admins (ranks.event.warp)";
        }
        // Both text lines are cut to end 4 px before the first button.
        g.drawString(f, Ui.ellipsize(f, t1, bx - tx - 4), tx, yy + 1, Hud.TEXT_WHITE, false);
        g.drawString(f, Ui.ellipsize(f, t2, bx - tx - 4), tx, yy + 11, Hud.TEXT_GRAY, false);
        LiveUi.button(g, f, s.hits, bx, yy, hw, 13, here, edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 16, null, mx, my);
        if (Hud.over(mx, my, bx, yy, hw, 13)) {
            s.tip = edit ? "Deplace le point d'arrivee a ta position (et ton regard)"
                    : "Reserve aux admins (ranks.event.warp)";
        }
        // The view button does not depend on edit rights. Action 17 requests a teleport and closes
        // the screen.
        LiveUi.button(g, f, s.hits, bx + hw + 3, yy, vw, 13, see, Ui.Kind.SECONDARY, 17, null, mx, my);
        if (Hud.over(mx, my, bx + hw + 3, yy, vw, 13)) s.tip = "Y aller (visite staff, hors session)";
        int px = bx + hw + vw + 6;
        // Action 18 opens the photo capture screen for this place.
        LiveUi.button(g, f, s.hits, px, yy, pw, 13, photo, edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, 18, null, mx, my);
        if (Hud.over(mx, my, px, yy, pw, 13)) {
            s.tip = edit ? "Photo du lieu (montree sur l'invitation)" : "Photo : reserve aux admins";
        }
        // 23 px clears the 21 px photo.
        yy += 23;
        if (!edit) {
            g.drawString(f, Ui.ellipsize(f, "Lecture seule : reglages reserves aux admins (ranks.event.warp)", cw),
                    x, yy, 0xFFE0A845, false);
            yy += 11;
        }
        return yy;
    }

    /** Regles en grille 2 colonnes (une si le panneau est etroit). */
    private int renderRules(GuiGraphics g, Font f, int x, int yy, int cw, int cx, boolean two,
                            int col2, boolean edit, int mx, int my) {
        // In two-column mode, Max shares the PvP row and Vol shares the death row in the right
        // column, so y advances only after each pair. In one column, each rule gets its own 16 px
        // row.
        yy = Ui.section(g, f, x, yy, cw, "Regles");
        label(g, f, "Mode", x, yy);
        LiveUi.options(g, f, s.hits, cx, yy, MODE,
                sel("mode", modeIndex(LiveUi.s(sel, "mode")), MODE_A), edit, 11, MODE_A, mx, my);
        yy += 16;
        label(g, f, "PvP", x, yy);
        LiveUi.options(g, f, s.hits, cx, yy, ONOFF, sel("pvp", LiveUi.b(sel, "pvp") ? 1 : 0, PVP_A), edit, 11, PVP_A, mx, my);
        if (!two) yy += 16;
        int mxX = two ? col2 : x;
        label(g, f, "Max", mxX, yy);
        // Right-column controls start after the Max label width plus 6 px. Actions 14 and 15 step
        // the limit.
        LiveUi.stepper(g, f, s.hits, two ? col2 + f.width("Max") + 6 : cx, yy, maxText, 30, edit, 14, 15, mx, my);
        yy += 16;
        label(g, f, "Mort", x, yy);
        LiveUi.options(g, f, s.hits, cx, yy, DEATH, sel("mort", LiveUi.b(sel, "deathNoLoss") ? 0 : 1, DEATH_A), edit, 11, DEATH_A, mx, my);
        if (!two) yy += 16;
        label(g, f, "Vol", two ? col2 : x, yy);
        LiveUi.options(g, f, s.hits, two ? col2 + f.width("Max") + 6 : cx, yy, ONOFF,
                sel("vol", LiveUi.b(sel, "fly") ? 1 : 0, VOL_A), edit, 11, VOL_A, mx, my);
        yy += 16;
        label(g, f, "Sortie", x, yy);
        LiveUi.options(g, f, s.hits, cx, yy, EXIT,
                sel("sortie", LiveUi.b(sel, "freeExit") ? 1 : 0, EXIT_A), edit, 11, EXIT_A, mx, my);
        yy += 16;
        label(g, f, "Cosmetiques", x, yy);
        int ax = LiveUi.options(g, f, s.hits, cx, yy, COSM,
                sel("cosmetiques", LiveUi.b(sel, "cosmetics") ? 0 : 1, COSM_A), edit, 11, COSM_A, mx, my);
        Ui.hint(g, f, ax + 4, yy + 3, Ui.ellipsize(f, "masques : cache-cache", x + cw - ax - 4));
        return yy + 16;
    }

    private static int modeIndex(String m) {
        return switch (m) { case "INCHANGE" -> 0; case "SURVIE" -> 2; default -> 1; };
    }

    /**
     * Drawn 3 px lower to line up with the 13 px controls.
     */
    private static void label(GuiGraphics g, Font f, String l, int x, int y) {
        g.drawString(f, l, x, y + 3, Hud.TEXT_GRAY, false);
    }

    /**
     * The footer sits 20 px above the bottom, below a rule. Delete uses the screen's two-click
     * confirmation keyed on action 21 and the place name, and shows Confirmer while armed. It is
     * disabled without edit rights or while a session runs.
     */
    private void renderActions(GuiGraphics g, Font f, int px, int pw, int bottom, boolean edit, int mx, int my) {
        int y = bottom - 20;
        Hud.theme().ruleH(g, px + 4, y - 3, pw - 8);
        boolean armedDel = s.armed(21, StaffEventsScreen.selWarp);
        String del = armedDel ? "Confirmer ?" : "Supprimer";
        int dw = LiveUi.bw(f, del);
        Ui.Kind dk = edit && !live ? Ui.Kind.DANGER : Ui.Kind.DISABLED;
        LiveUi.button(g, f, s.hits, px + 6, y, dw, 16, del, dk, 21, StaffEventsScreen.selWarp, mx, my);
        if (Hud.over(mx, my, px + 6, y, dw, 16)) {
            s.tip = !edit ? "Reserve aux admins"
                    : live ? "Un event tourne ici : termine-le d'abord" : "Suppression definitive (2 clics)";
        }
        String go = "▶ Lancer un event ici";
        int gw = LiveUi.bw(f, go) + 8;
        int gx = px + pw - 6 - gw;
        // Launch is enabled only when the reason cached at the last rebuild is empty.
        boolean ok = launchReason.isEmpty();
        LiveUi.button(g, f, s.hits, gx, y, gw, 16, go, ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, 22, null, mx, my);
        if (!ok) {
            // la raison du blocage s'affiche en clair a gauche du bouton
            int rx = px + 12 + dw;
            // The reason is right-aligned against the launch button. It is cut to the space
            // between the delete button and the launch button, and never wider than its own text.
            int rw = Math.min(f.width(launchReason), gx - 6 - rx);
            g.drawString(f, Ui.ellipsize(f, launchReason, rw), gx - 6 - rw, y + 4, Hud.TEXT_DARK, false);
        }
    }

    // ================= creation =================

    private void renderCreate(GuiGraphics vis, int px, int y, int pw, int bottom, int mx, int my) {
        // Places the screen's two text boxes every frame. The radius stepper is always enabled
        // here, and its actions 12 and 13 take the creation branch in click.
        Font f = font();
        int x = px + 7;
        int cw = pw - 14;
        int yy = y + 6;
        yy = Ui.section(vis, f, x, yy, cw, "Nouveau lieu");
        // The label column is the width of Titre plus 18 px.
        int lbl = f.width("Titre") + 18;
        label(vis, f, "Nom", x, yy);
        StaffEventsScreen.place(s.nameBox, x + lbl, yy, Math.min(160, cw - lbl));
        yy += 17;
        label(vis, f, "Titre", x, yy);
        StaffEventsScreen.place(s.labelBox, x + lbl, yy, cw - lbl);
        yy += 17;
        label(vis, f, "Rayon", x, yy);
        LiveUi.stepper(vis, f, s.hits, x + lbl, yy, newRadius + " blocs", 46, true, 12, 13, mx, my);
        yy += 20;
        yy += Ui.hintWrapped(vis, f, x, yy, cw,
                "Le point d'arrivee = ta position et ton regard actuels. Va sur place avant de poser le lieu ; tous les reglages se font ensuite a droite (stuff, mode, PvP...).");
        String err = nameError();
        // The error stays hidden while the name box is empty, though the submit button is disabled
        // then too.
        if (err != null && !s.nameBox.getValue().isEmpty()) {
            vis.drawString(f, err, x, yy + 4, 0xFFE36F6F, false);
        }
        int by = bottom - 20;
        Hud.theme().ruleH(vis, px + 4, by - 3, pw - 8);
        int cancelW = LiveUi.bw(f, "Annuler");
        LiveUi.button(vis, f, s.hits, px + 6, by, cancelW, 16, "Annuler", Ui.Kind.SECONDARY, 24, null, mx, my);
        String go = "📍 Poser le lieu ici";
        int gw = LiveUi.bw(f, go) + 8;
        // Action 23 submits, and submitNew checks the name again.
        LiveUi.button(vis, f, s.hits, px + pw - 6 - gw, by, gw, 16, go,
                err == null ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, 23, null, mx, my);
    }

    /** null si le nom est valide, sinon le message d'erreur a afficher. */
    private String nameError() {
        // Trimmed first, as submitNew does. Example: a name of arene_1 padded with spaces passes,
        // while arene 1 fails on the inner space.
        String n = s.nameBox.getValue().trim();
        if (n.isEmpty()) return "Choisis un nom court.";
        if (!n.matches("[A-Za-z0-9_-]+")) return "Nom : lettres, chiffres, - et _ seulement (sans espace).";
        return null;
    }

    // ================= actions =================

    void click(int action, String arg) {
        // Captured before any case changes the selection. Every case ends by marking the cache
        // dirty, except the early return for the creation radius.
        String warp = StaffEventsScreen.selWarp;
        switch (action) {
            case 10 -> {
                creating = false;
                linking = false;
                StaffEventsScreen.selWarp = arg;
                bar.offset = 0;
                pending.clear();
            }
            case 11 -> {
                // selecteur : arg = cle=valeur
                int eq = arg.indexOf('=');
                option(warp, arg.substring(0, eq), arg.substring(eq + 1));
            }
            case 12, 13 -> { // rayon -/+ (Shift = 16)
                // Shift steps by 16 blocks instead of 4, and both the form and the place clamp to
                // 4..256. Example: 250 plus 16 gives 256.
                int step = Screen.hasShiftDown() ? 16 : 4;
                if (creating) {
                    newRadius = Math.max(4, Math.min(256, newRadius + (action == 13 ? step : -step)));
                    return;
                }
                // Starts from a pending radius if one was sent, so repeated clicks before the echo
                // add up.
                int r = Integer.parseInt(value("rayon", String.valueOf(LiveUi.i(sel, "radius"))));
                option(warp, "rayon", String.valueOf(Math.max(4, Math.min(256, r + (action == 13 ? step : -step)))));
            }
            case 14, 15 -> { // max -/+
                // Shift steps by 10 instead of 1, clamped to 0..200; zero is displayed as
                // infinity.
                int step = Screen.hasShiftDown() ? 10 : 1;
                int m = Integer.parseInt(value("max", String.valueOf(LiveUi.i(sel, "max"))));
                option(warp, "max", String.valueOf(Math.max(0, Math.min(200, m + (action == 15 ? step : -step)))));
            }
            case 16 -> { // recentrer : nouveau point a ma position, rayon inchange
                // Uses the same warpSet message as creation, carrying the snapshot radius rather
                // than a pending one.
                JsonObject a = args(warp);
                a.addProperty("radius", LiveUi.i(sel, "radius"));
                EventLiveClient.send("warpSet", a, null);
                StaffEventsScreen.status("Point d'arrivee deplace a ta position");
            }
            case 17 -> { EventLiveClient.send("warpTp", args(warp), null); Minecraft.getInstance().setScreen(null); }
            case 18 -> takePhoto(warp, LiveUi.s(sel, "id"));
            case 19, 20 -> { // kit : copier mon inventaire / vider
                JsonObject a = args(warp);
                a.addProperty("op", action == 19 ? "copier" : "vider");
                a.addProperty("kit", "");
                EventLiveClient.send("kit", a, null);
            }
            case 21 -> {
                // The first click only arms the confirmation. The delete message is sent and the
                // selection cleared when confirm returns true for the same name.
                if (s.confirm(21, arg)) { EventLiveClient.send("warpDel", args(warp), null); StaffEventsScreen.selWarp = ""; }
            }
            // Hands the selected place object to the launch tab.
            case 22 -> s.launch.open(sel); // onglet Lancer
            case 23 -> submitNew();
            case 24 -> creating = false;
            // The prompt carries a warp kit copier command prefix for this place, completed with
            // the name the user types.
            case 50 -> s.prompt("warp kit " + warp + " copier", "Nom du kit (copie ton inventaire) :");
            case 51 -> {
                JsonObject a = args(warp);
                a.addProperty("op", "vider");
                a.addProperty("kit", arg);
                EventLiveClient.send("kit", a, null);
            }
            // Team points go through a text command rather than a JSON message.
            case 52 -> { EventLiveClient.cmd("warp equipe " + warp + " " + arg);
                StaffEventsScreen.status("Point de l'equipe " + arg + " pose a ta position"); }
            case 53 -> { // icone = l'objet tenu
                ItemStack held = Minecraft.getInstance().player == null
                        ? ItemStack.EMPTY
                        : Minecraft.getInstance().player.getMainHandItem();
                // An empty hand shows a status message and sends nothing. break leaves the switch,
                // and the cache is still marked dirty.
                if (held.isEmpty()) { StaffStatus.show(false, "Prends en main l'objet qui servira d'icone."); break; }
                // The held item's registry key is sent as the icon value.
                option(warp, "icone", BuiltInRegistries.ITEM
                        .getKey(held.getItem()).toString());
            }
            case 54 -> linking = !linking;
            case 55, 56 -> { // lier (arg = id) / delier (arg ignore)
                JsonObject a = args(warp);
                // Unlinking sends an empty id. In both cases the picker closes.
                a.addProperty("id", action == 55 ? arg : "");
                EventLiveClient.send("agendaLink", a, null);
                linking = false;
            }
            default -> { }
        }
        // Forces a rebuild so pending values and selection changes show on the next frame.
        dirty = true;
    }

    /** Ouvre le formulaire de creation. */
    void startCreate() {
        // Clears both boxes and restores the default radius, so a previous entry does not carry
        // over.
        creating = true;
        newRadius = 48;
        s.nameBox.setValue("");
        s.labelBox.setValue("");
    }

    /**
     * After validation the name is lowercased with the root locale, and that key is used for the
     * messages and the selection. A non-empty title goes out as a separate titre option after
     * warpSet.
     */
    private void submitNew() {
        if (nameError() != null) return;
        String name = s.nameBox.getValue().trim().toLowerCase(Locale.ROOT);
        JsonObject a = args(name);
        a.addProperty("radius", newRadius);
        EventLiveClient.send("warpSet", a, null); // point = ta position actuelle
        String label = s.labelBox.getValue().trim();
        if (!label.isEmpty()) {
            JsonObject o = args(name);
            o.addProperty("key", "titre");
            o.addProperty("value", label);
            EventLiveClient.send("warpOption", o, null);
        }
        // Selects the new name at once. build keeps it only once the snapshot lists a place with
        // that name.
        StaffEventsScreen.selWarp = name;
        creating = false;
        s.nameBox.setFocused(false);
        s.labelBox.setFocused(false);
    }

    /**
     * Sends one key/value setting and records it in pending, so value and sel show it until
     * invalidate.
     */
    private void option(String warp, String key, String value) {
        JsonObject a = args(warp);
        a.addProperty("key", key);
        a.addProperty("value", value);
        EventLiveClient.send("warpOption", a, null);
        pending.put(key, value); // affiche tout de suite, l'echo confirme apres
    }

    /**
     * Every message names its place under the warp key.
     */
    private static JsonObject args(String warp) {
        JsonObject a = new JsonObject();
        a.addProperty("warp", warp);
        return a;
    }

    /**
     * The capture screen hands back PNG bytes. The callback passes them to LiveUi.photoTaken with
     * the place id and sends them with the photo message.
     */
    private void takePhoto(String warp, String id) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new PhotoCaptureScreen(s, png -> {
            LiveUi.photoTaken(id, png);
            EventLiveClient.send("photo", args(warp), png);
        }));
    }

    // ================= entrees =================

    void scroll(double mx, double sy) {
        // Picks the bar from the mouse x. Left of the list's right edge scrolls the list with 28,
        // the row height; otherwise the settings bar scrolls with 16.
        if (mx < s.left() + listW(s.width_())) listBar.scroll(sy, 28);
        else bar.scroll(sy, 16);
    }

    boolean mouseClicked(double mx, double my, int button) {
        // The settings bar is tried first. The list bar sees the click only if the settings bar
        // returns false.
        return bar.mouseClicked(mx, my, button) || listBar.mouseClicked(mx, my, button);
    }

    boolean mouseDragged(double mx, double my, int button) {
        return bar.mouseDragged(mx, my, button) || listBar.mouseDragged(mx, my, button);
    }

    boolean mouseReleased(int button) {
        // non court-circuite : les deux barres sont relachees
        return bar.mouseReleased(button) | listBar.mouseReleased(button);
    }
}
