/*
 * Builds the staff screen panel that launches an event at a chosen place, and sends the launch
 * request. The left side holds title, message, invitation lifetime, doors and a summary of the
 * place's rules; the right side chooses who is invited. Form values and the ticked players are
 * static, so they survive when the panel is rebuilt and are cleared only when a different place is
 * opened. render() rebuilds its cached rows and labels through build() whenever dirty is set or
 * the filter text changes. click() sets dirty after every action.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

// =============================================================================
//  Lance un event : regles resumees du lieu, portee des invitations
//  (online + matching de pseudo), puis envoi.
// =============================================================================
final class StaffEventsLaunch {
    private final StaffEventsScreen s;
    final ScrollBar bar = new ScrollBar();
    StaffEventsLaunch(StaffEventsScreen s) { this.s = s; }

    /**
     * Name of the place being prepared; open() compares against it to decide whether to keep or
     * reset the typed text and ticks.
     */
    private static String warp = "";

    // -- portee --
    private static final int T_ALL = 0, T_SUBSCRIBED = 1, T_PICK = 2;
    private static String title = "", message = "", filter = "";
    private static int ttl = 3, target = T_ALL;
    private static boolean doors = true;
    /**
     * Ticked player UUIDs for the pick target; build() drops any that are no longer in the online
     * list.
     */
    private static final Set<String> PICKED = new HashSet<>(); // uuids coches

    /**
     * One online player; an empty why means the player can be invited, and any other text is the
     * reason shown as a badge.
     */
    private static final class Row { String uuid, name, why; boolean me; }
    private final List<Row> rows = new ArrayList<>();
    private final List<String> rules = new ArrayList<>(); // regles du lieu
    private boolean dirty = true;
    private String builtFilter = "";
    private int available;
    private String[] targetLabels = {"Tous en ligne", "Inscrits", "Choisir"};
    /**
     * Chip layout is cached per y position; -1 forces renderTargets to lay the chips out again.
     */
    private int[][] targetChips = new int[0][];
    private int targetY = -1;
    // Caches de render(), recalcules par build().
    private String purpose = "", sendLabel = "", reason = "", footer = "", ttlText = "", warpId = "";
    private boolean photo;

    void invalidate() { dirty = true; }
    String purpose() { return purpose; }

    private Font font() { return Minecraft.getInstance().font; }
    void open(JsonObject w) {
        if (w == null) return;
        String name = LiveUi.s(w, "name");
        // Reopening the same place keeps the title, message and ticks; another place starts over,
        // with its label as the title or its name when the label is empty.
        if (!name.equals(warp)) { // autre lieu -> texte vierge
            warp = name;
            String label = LiveUi.s(w, "label");
            title = label.isEmpty() ? name : label;
            message = "";
            PICKED.clear();
        }
        // Puts the kept text back into the boxes and reattaches the responders before the view
        // switches.
        restore();
        dirty = true;
        bar.offset = 0;
        s.setView(3);
    }
    /** Ouvre le lieu par son nom. */
    void openByName(String name) {
        JsonArray ws = LiveUi.a(StaffEventsScreen.staff(), "warps");
        for (int i = 0; i < ws.size(); i++) {
            JsonObject w = LiveUi.at(ws, i);
            // There is no break, so every warp whose name matches is passed to open().
            if (name.equals(LiveUi.s(w, "name"))) open(w);
        }
    }

    /** (Re)colle les champs textuels depuis le state persistant. */
    void restore() {
        s.titleBox.setValue(title);
        s.msgBox.setValue(message);
        s.filterBox.setValue(filter);
        // Each responder writes typed text straight into the statics; a filter edit also marks the
        // rows for rebuilding.
        s.titleBox.setResponder(v -> title = v);
        s.msgBox.setResponder(v -> message = v);
        s.filterBox.setResponder(v -> { filter = v; dirty = true; });
    }
    /** Fige les saisies dans les statics. */
    void save() {
        title = s.titleBox.getValue();
        message = s.msgBox.getValue();
    }
    private JsonObject warpJson() {
        JsonArray ws = LiveUi.a(StaffEventsScreen.staff(), "warps");
        for (int i = 0; i < ws.size(); i++) {
            JsonObject w = LiveUi.at(ws, i);
            if (warp.equals(LiveUi.s(w, "name"))) return w;
        }
        return null;
    }
    /**
     * Rebuilds every cached value that render() draws: the rows, the counters, the labels, the
     * rules and the blocking reason. It clears dirty first, so a responder firing during the
     * rebuild still schedules another one.
     */
    private void build() {
        dirty = false;
        builtFilter = filter;
        JsonObject st = StaffEventsScreen.staff();
        JsonObject w = warpJson();
        // With no player, me is empty, so no row is flagged as self.
        String me = Minecraft.getInstance().player == null
                ? "" : Minecraft.getInstance().player.getUUID().toString();
        rows.clear();
        available = 0;
        JsonArray on = LiveUi.a(st, "online");
        String f = filter.trim().toLowerCase(Locale.ROOT);
        Set<String> online = new HashSet<>();
        for (int i = 0; i < on.size(); i++) {
            JsonObject o = LiveUi.at(on, i);
            if (o == null) continue;
            Row r = new Row();
            r.uuid = LiveUi.s(o, "u");
            r.name = LiveUi.s(o, "n");
            r.why = LiveUi.s(o, "why");
            r.me = r.uuid.equals(me);
            if (r.me) continue; // jamais soi-meme
            online.add(r.uuid);
            // available counts every free online player, including those hidden by the filter, so
            // the counter and the send count do not depend on the filter.
            if (r.why.isEmpty()) available++;
            if (f.isEmpty() || r.name.toLowerCase(Locale.ROOT).contains(f))
                rows.add(r);
        }
        // Free players come first and unavailable ones last, each group sorted by name ignoring
        // case.
        rows.sort((l, r) -> l.why.isEmpty() == r.why.isEmpty()
                ? l.name.compareToIgnoreCase(r.name)
                : l.why.isEmpty() ? -1 : 1); // libres en haut, indisponibles en bas
        PICKED.retainAll(online);
        targetLabels = new String[] {"Tous en ligne \u00b7 " + available, "Inscrits", "Choisir"};
        targetY = -1; // chips a recalculer (compteur peut avoir change)
        String label = w == null ? warp : LiveUi.s(w, "label").isEmpty() ? warp : LiveUi.s(w, "label");
        purpose = label + " \u00b7 une invitation par joueur, comme une TPA";
        warpId = LiveUi.s(w, "id");
        photo = LiveUi.b(w, "hasPhoto");
        buildRules(w);
        ttlText = ttl + " min";
        // n is -1 for the subscribed target, because the count lives in the linked agenda card.
        // Example: picking with three ticks gives "Envoyer 3 invitations"; one tick gives the
        // singular.
        int n = target == T_ALL ? available
                : target == T_PICK ? PICKED.size() : -1;
        sendLabel = n < 0 ? "\u25B6 Envoyer les invitations"
                : "\u25B6 Envoyer " + n + " invitation" + (n > 1 ? "s" : "");
        // online excludes self, so, for example, five others online with three free gives two
        // unavailable.
        int unavailable = online.size() - available;
        footer = target == T_PICK
                ? PICKED.size() + " coche" + (PICKED.size() > 1 ? "s" : "")
                        + " \u00b7 " + unavailable + " indisponible"
                        + (unavailable > 1 ? "s" : "")
                        + (unavailable > 0 ? " (raison a droite)" : "")
                : target == T_ALL
                        ? "Et ceux qui se connectent tant que les portes sont ouvertes."
                        : "Les \u00ab Je viens \u00bb de la carte Agenda liee a ce lieu.";
        reason = reason(w, me, n);
    }
    /**
     * Checks run in order and the first failure is returned. An empty result enables the send
     * button. For the subscribed target n is -1, so the zero check never blocks it.
     */
    private String reason(JsonObject w, String me, int n) {
        if (w == null) return "Lieu introuvable";
        if (!LiveUi.b(StaffEventsScreen.staff(), "host")) return "Reserve au staff (ranks.event.host)";
        if (!LiveUi.s(w, "live").isEmpty()) return "Un event tourne deja ici";
        JsonArray ss = LiveUi.a(StaffEventsScreen.staff(), "sessions");
        for (int i = 0; i < ss.size(); i++)
            if (me.equals(LiveUi.s(LiveUi.at(ss, i), "hostUuid")))
                return "Tu animes deja un event";
        if (n == 0) return target == T_PICK ? "Coche au moins un joueur" : "Personne de disponible";
        return "";
    }
    /** Resume des regles du lieu. */
    private void buildRules(JsonObject w) {
        rules.clear();
        if (w == null) return;
        // The first six rules are always added; fly, hidden cosmetics and reserved zone are added
        // only when they apply.
        rules.add("COTE".equals(LiveUi.s(w, "stuff")) ? "\uD83D\uDCE6 Stuff mis de cote" : "Stuff autorise");
        rules.add(switch (LiveUi.s(w, "mode")) {
            case "INCHANGE" -> "Mode inchange";
            case "SURVIE" -> "Survie";
            default -> "Aventure";
        });
        rules.add(LiveUi.b(w, "pvp") ? "PvP on" : "PvP off");
        int max = LiveUi.i(w, "max");
        rules.add(max > 0 ? "Max " + max : "Sans limite");
        rules.add(LiveUi.b(w, "deathNoLoss") ? "Mort sans perte" : "Mort normale");
        rules.add(LiveUi.b(w, "freeExit") ? "Sortie libre" : "Sortie sur demande");
        if (LiveUi.b(w, "fly")) rules.add("Vol autorise");
        if (!LiveUi.b(w, "cosmetics")) rules.add("Cosmetiques masques");
        if (LiveUi.b(w, "reserved")) rules.add("Zone reservee");
    }

    void render(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        // The filter comparison also catches a filter change made without the responder.
        if (dirty || !builtFilter.equals(filter)) build();
        Font f = font();
        int barTop = bottom - 20;
        // The form takes 47% of the width after a 6 px gap. Example: w = 406 gives lw = 188, and
        // the targets panel starts 194 px in and is 212 px wide.
        int lw = (w - 6) * 47 / 100, rx = x + lw + 6;
        renderForm(g, f, x, y, lw, barTop - 4, mx, my);
        renderTargets(g, f, rx, y, x + w - rx, barTop - 4, mx, my);

        // -- barre d'actions --
        int sw = LiveUi.bw(f, sendLabel) + 8, sx = x + w - sw;
        boolean ok = reason.isEmpty();
        LiveUi.button(g, f, s.hits, sx, barTop, sw, 16, sendLabel,
                ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, 45, null, mx, my);
        int cw = LiveUi.bw(f, "Annuler"), cx = sx - 4 - cw;
        LiveUi.button(g, f, s.hits, cx, barTop, cw, 16, "Annuler",
                Ui.Kind.SECONDARY, 46, null, mx, my);
        // The hint text is shortened so it stops before the reason text or the cancel button.
        int hintEnd = cx - 8; // la barre s'arrete la : pas d'empietement
        if (!ok) {
            // The reason may take at most half the space left of the cancel button and is
            // shortened to fit.
            int rw = Math.min(f.width(reason), (cx - x) / 2);
            g.drawString(f, Ui.ellipsize(f, reason, rw), cx - 6 - rw, barTop + 4, -2054075, false);
            hintEnd = cx - 14 - rw;
        }
        Ui.hint(g, f, x + 2, barTop + 4, Ui.ellipsize(f,
                "Personne n'est deplace sans cliquer \u00ab Rejoindre \u00bb.", hintEnd - x - 2));
    }

    private static final String[] DOORS = {"Ouvertes", "Fermees"};
    private static final String[] DOORS_A = {"1", "0"};

    private void renderForm(GuiGraphics g, Font f, int x, int y, int w, int bottom, int mx, int my) {
        Ui.panel(g, x, y, x + w, bottom);
        // Every field is offset by the width of "Message", the widest label, so all inputs line
        // up.
        int lx = x + 7, cw = w - 14, lbl = f.width("Message") + 8, yy = y + 5;
        yy = Ui.section(g, f, lx, yy, cw, "Event");
        g.drawString(f, "Titre", lx, yy + 3, Hud.TEXT_GRAY, false);
        StaffEventsScreen.place(s.titleBox, lx + lbl, yy, cw - lbl);
        yy += 16;
        g.drawString(f, "Message", lx, yy + 3, Hud.TEXT_GRAY, false);
        StaffEventsScreen.place(s.msgBox, lx + lbl, yy, cw - lbl);
        yy += 19;

        yy = Ui.section(g, f, lx, yy, cw, "Invitation");
        g.drawString(f, "Expire", lx, yy + 3, Hud.TEXT_GRAY, false);
        // The minus and plus of the stepper send actions 41 and 42, which click() keeps between 1
        // and 15 minutes.
        LiveUi.stepper(g, f, s.hits, lx + lbl, yy, ttlText, 36, true,
                41, 42, mx, my);
        yy += 16;
        g.drawString(f, "Portes", lx, yy + 3, Hud.TEXT_GRAY, false);
        LiveUi.options(g, f, s.hits, lx + lbl, yy, DOORS,
                doors ? 0 : 1, true, 43, DOORS_A, mx, my);
        yy += 15;
        yy += Ui.hintWrapped(g, f, lx, yy, cw, doors
                ? "Ouvertes : un retardataire peut rejoindre depuis l'Agenda jusqu'a la fin." : "Fermees : seuls les invites qui repondent a temps entrent.") + 3;

        // -- regles du lieu --
        yy = Ui.section(g, f, lx, yy, cw, "Regles du lieu");
        int bx = lx;
        for (String r : rules) {
            int bw = f.width(r) + 8;
            // A badge wraps to a new line only if it is not already the first on its line, so a
            // single badge wider than the panel still draws on its own line.
            if (bx > lx && bx + bw > lx + cw) { bx = lx; yy += 13; } // wrap : jamais de hors-champ
            Ui.badge(g, f, bx + bw, yy, r,
                    r.startsWith("\uD83D\uDCE6") ? -2054075 : Hud.TEXT_GRAY);
            bx += bw + 3;
        }
        yy += 15;
        // The photo is drawn only when at least 30 px remain. Its height is capped at 44 and its
        // width is 16:9; for example, 44 high gives 78 wide.
        if (photo && bottom - yy >= 30) { // pas de photo dans un volet trop bas
            int ph = Math.min(44, bottom - yy - 4);
            int pw = ph * 16 / 9;
            LiveUi.drawPhoto(g, warpId, lx, yy, pw, ph);
        }
    }

    private void renderTargets(GuiGraphics g, Font f, int x, int y, int w, int bottom, int mx, int my) {
        Ui.panel(g, x, y, x + w, bottom);
        int lx = x + 7, cw = w - 14, yy = y + 5;
        yy = Ui.section(g, f, lx, yy, cw, "Qui inviter");
        if (targetY != yy) {
            targetChips = Ui.layoutChips(f, targetLabels, lx, yy, lx + cw);
            targetY = yy;
        }
        Ui.chips(g, f, targetChips, targetLabels, target, mx, my);
        // Each chip registers action 40 with its index as the argument, and click() parses that
        // argument back into target.
        for (int i = 0; i < targetChips.length; i++)
            s.hits.add(targetChips[i][0], targetChips[i][1],
                    targetChips[i][0] + targetChips[i][2], targetChips[i][1] + 13,
                    40, TARGET_ARGS[i]);
        if (Ui.chipAt(targetChips, mx, my) == T_SUBSCRIBED)
            s.tip = "Les joueurs inscrits (\u00ab Je viens \u00bb) sur la carte Agenda liee au lieu";
        yy += Ui.chipsHeight(targetChips, yy) + 4;

        // The subscribed target shows only the linked-card text and no list, filter or footer.
        if (target == T_SUBSCRIBED) { // pas de liste : la cible vit ailleurs
            Ui.hintWrapped(g, f, lx, yy + 2, cw, linkLine()
                    + " Sans carte liee, personne n'est invite : lie une carte dans Lieux \u203a Agenda \u203a \u00ab Lier a une carte Agenda \u00bb.");
            return;
        }

        if (target == T_PICK) {
            int aw = LiveUi.bw(f, "Tout");
            // The filter box is placed only in pick mode and is narrowed to leave room for the
            // select-all button.
            StaffEventsScreen.place(s.filterBox, lx, yy, cw - aw - 4);
            LiveUi.button(g, f, s.hits, lx + cw - aw, yy, aw, 13, "Tout",
                    Ui.Kind.SECONDARY, 47, null, mx, my);
            if (Hud.over(mx, my, lx + cw - aw, yy, aw, 13)) s.tip = "Tout cocher / tout decocher";
            yy += 16;
        }
        renderList(g, f, lx, yy, cw, bottom - 13, mx, my);
        Ui.hint(g, f, lx, bottom - 11, Ui.ellipsize(f, footer, cw));
    }

    private static final String[] TARGET_ARGS = {"0", "1", "2"};

    /** Ligne d'aide : quelle carte alimente le tab Inscrits. */
    private String linkLine() {
        JsonArray cards = LiveUi.a(StaffEventsScreen.staff(), "agenda");
        for (int i = 0; i < cards.size(); i++) {
            JsonObject c = LiveUi.at(cards, i);
            if (c != null && warp.equals(LiveUi.s(c, "link")))
                return "Les \u00ab Je viens \u00bb de la carte liee \u00ab "
                        + LiveUi.s(c, "title") + " \u00bb (" + LiveUi.i(c, "subs") + " inscrits).";
        }
        return "Ce lieu n'est lie a aucune carte de l'Agenda.";
    }

    private void renderList(GuiGraphics g, Font f, int lx, int top, int cw, int end, int mx, int my) {
        final int rh = 15;
        // The list is still drawn after the empty hint so that the scroll bar renders with zero
        // content height.
        if (rows.isEmpty()) {
            Ui.hint(g, f, lx + 2, top + 3,
                    filter.isEmpty() ? "Aucun autre joueur en ligne." : "Aucun pseudo ne correspond.");
        }
        g.enableScissor(lx - 2, top, lx + cw + 2, end);
        // Click areas are clipped to the same vertical band as the scissor, so rows scrolled out
        // of view cannot be clicked.
        s.hits.clip(top, end); // les hits suivent le dessin
        boolean pick = target == T_PICK;
        int yy = top - bar.offset;
        for (Row r : rows) {
            // Only rows overlapping the visible band are drawn, but yy still advances for every
            // row so that offsets stay correct.
            if (yy + rh > top && yy < end) {
                boolean avail = r.why.isEmpty();
                // Only free rows can be hovered, and only in pick mode; the pointer must also be
                // inside the visible band.
                boolean hov = pick && avail && Hud.over(mx, my, lx, yy, cw - 8, rh - 2)
                        && my >= top && my < end;
                Ui.row(g, lx, yy, lx + cw - 8, yy + rh - 2, false, hov, 0);
                // Outside pick mode every free player shows a tick because all of them will be
                // invited; in pick mode only the chosen ones do.
                boolean checked = avail && (!pick || PICKED.contains(r.uuid));
                Hud.theme().slot(g, lx + 3, yy + 2, 9, 9);
                if (checked) g.drawString(f, "\u2714", lx + 4, yy + 3,
                        pick ? -9444497 : Hud.TEXT_GRAY, false);
                LiveUi.head(g, r.uuid, lx + 16, yy + 2, 9);
                g.drawString(f, r.name, lx + 29, yy + 3,
                        avail ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
                if (!avail) Ui.badge(g, f, lx + cw - 11, yy + 1, r.why, -1872017);
                // The toggle area is registered only while hovered, so it is added only for
                // eligible rows.
                if (hov) s.hits.add(lx, yy, lx + cw - 8, yy + rh - 2, 44, r.uuid);
            }
            yy += rh;
        }
        s.hits.unclip();
        g.disableScissor();
        // The scroll content height is 15 px per row, filtered rows included.
        bar.render(g, lx + cw - 5, top, end, rows.size() * rh, mx, my);
    }

    void click(int action, String arg) {
        switch (action) {
            case 40 -> {
                target = Integer.parseInt(arg);
                // Rows must be current before pickAll reads them. Switching to pick mode with
                // nothing ticked ticks every free listed player.
                if (dirty || !builtFilter.equals(filter)) build();
                if (target == T_PICK && PICKED.isEmpty()) pickAll(true); // prise rapide
                bar.offset = 0;
            }
            case 41 -> ttl = Math.max(1, ttl - 1);
            case 42 -> ttl = Math.min(15, ttl + 1);
            case 43 -> doors = "1".equals(arg);
            // A UUID that was not present is added, so the same action ticks and unticks.
            case 44 -> { if (!PICKED.remove(arg)) PICKED.add(arg); }
            // With nothing ticked this ticks every free listed player; otherwise it clears all
            // ticks.
            case 47 -> pickAll(PICKED.isEmpty());
            case 45 -> send();
            default -> { }
        }
        // Every action, unknown ones included, forces a rebuild on the next render.
        dirty = true;
    }

    private void pickAll(boolean on) {
        PICKED.clear();
        // Only listed rows are used, so a filter limits which players get ticked.
        if (on) for (Row r : rows) if (r.why.isEmpty()) PICKED.add(r.uuid);
    }

    private void send() {
        // The same blocking reason that disables the button also stops this action.
        if (!reason.isEmpty()) return;
        // Copies the current box contents into the statics before they are read.
        save();
        JsonObject b = new JsonObject();
        b.addProperty("warp", warp);
        // The pick target sends "tous" together with the uuids array; only the subscribed target
        // sends "inscrits".
        b.addProperty("targets", target == T_SUBSCRIBED ? "inscrits" : "tous");
        if (target == T_PICK) {
            JsonArray u = new JsonArray();
            PICKED.forEach(u::add);
            b.add("uuids", u);
        }
        b.addProperty("title", title.trim());
        b.addProperty("message", message.trim());
        b.addProperty("ttl", ttl);
        b.addProperty("doors", doors);
        EventLiveClient.send("launch", b, null);
        StaffEventsScreen.status("Invitations envoyees");
        // Clears the selected session and returns to view 1 after sending; the typed text is kept
        // for this place.
        StaffEventsScreen.selSession = "";
        s.setView(1);
    }
}
