/*
 * Prepares and draws the projects tab of the town register: residents' requests with their build
 * checklists, the latest inspection card, orders, inaugurations and a building summary. render()
 * compares the register packet, the last probe packet and the width against the ones recorded by
 * rebuild(), and recomputes every prepared string, mark and colour array only when one differs.
 * Drawing then stacks the sections vertically, shifted by the scroll bar offset, and the total
 * height goes back to the bar. Buttons carry action codes, and act() resolves codes 8 and 9
 * against the current register's inauguration list by index.
 */
package com.solvinix.client.town;

import com.solvinix.client.SchedulePickerScreen;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.town.BuildGuide;
import com.solvinix.town.BuildingRules;
import com.solvinix.town.RoomProbe;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * L'onglet PROJETS du registre : demandes des habitants avec leur carnet de construction,
 * dernière inspection, commandes, inaugurations et résumé des bâtiments.
 *
 * <p>Les logos de construction sont cochés selon le dernier bilan d'inspection reçu
 * (BourgProbePacket, {@link RegisterGuide#progress}).</p>
 *
 * <p>Recalcul des listes au changement de registre reçu, d'inspection livrée ou de largeur
 * (signature d'objets) ; le dessin suit le défilement de l'onglet.</p>
 */
final class RegisterProjets {
    /**
     * Widths of these labels are measured with buttonW both when texts are prepared and when
     * drawing, so changing a label also changes how much room the request and inauguration texts
     * get.
     */
    private static final String VERIFY = "◉ Faire inspecter", AGAIN = "Inspecter a nouveau",
            SHOW = "Voir sur place", NOW = "Maintenant", LATER = "Programmer",
            CHANGE = "Changer l'heure", HOW = "?", POINT = "Montrer";

    /**
     * A request with a checklist has its second row at y + 25, and that row is 21 px high, giving
     * 46; a request without one uses 26.
     */
    private static final int CARD_H = 46;   // demande avec carnet de logos

    /**
     * The owning screen supplies the register packet, the town id, the role and the manager and
     * proximity checks that are read while preparing and drawing.
     */
    private final BourgRegisterScreen s;
    private final RegisterNext next = new RegisterNext();
    final RegisterOrders orders;

    /**
     * These are identity snapshots compared with != in render, so any new packet object triggers a
     * rebuild even if its content is unchanged.
     */
    private Object builtReg, builtProbe;
    /**
     * A width of -1 never matches a real width, which forces the next render to rebuild; contentH
     * is the last drawn content height, handed to the scroll bar.
     */
    private int builtW = -1, contentH;

    // défilement
    private final ScrollBar bar = new ScrollBar();

    // --- listes préparées (recalculées quand le registre ou l'inspection change) ---
    private List<FormattedCharSequence> noRequest = List.of();
    /**
     * Parallel arrays indexed by request position, all reallocated to the same length in rebuild
     * so one index is valid in every one of them.
     */
    private String[] reqText = new String[0], reqSub = new String[0], reqGlyph = new String[0];
    /**
     * One prepared line per inauguration, in the register's order, so the drawing loop and act()
     * can use the same index.
     */
    private String[] inaugText = new String[0];
    /**
     * The inspection target of each request; -2 means the request gets neither the inspect button
     * nor the show-on-site button.
     */
    private int[] reqTarget = new int[0];
    /** Le carnet de construction de chaque demande (null : pas de guide). */
    private BuildGuide.Entry[] reqGuide = new BuildGuide.Entry[0];
    /** Les logos cochés de chaque demande, recalculés sur le DERNIER bilan reçu. */
    private String[][] reqMark = new String[0][];
    /**
     * Colours matching the reqMark slots, eight per request, left null when the request has no
     * checklist.
     */
    private int[][] reqMarkColor = new int[0][];
    /** Carte « dernière inspection » + son carnet quand l'inspection touche un type connu. */
    private BuildGuide.Entry probeGuide;
    /**
     * Eight fixed slots reused on every rebuild and filled by RegisterGuide.progress for the
     * inspection card.
     */
    private final String[] probeMark = new String[8];
    private final int[] probeMarkColor = new int[8];
    /**
     * The target sent by the inspect-again button; -1 when the inspected kind has no mapping.
     */
    private int probeTarget = -1;
    private String reqTitle = "", inaugTitle = "", probeTitle = "", probeStamp = "", probeOk = "",
            housesLine = "";
    /**
     * Also selects the card's edge colour in probe().
     */
    private int probeColor;
    /**
     * One prepared line per house in state 1, drawn under the summary with a stamp.
     */
    private String[] probeLines = new String[0], inspecting = new String[0];

    RegisterProjets(BourgRegisterScreen s) {
        this.s = s;
        orders = new RegisterOrders(s);
        bar.paper = true;
    }

    ScrollBar bar() { return bar; }

    /**
     * Also clears the orders section's prepared state, so both parts rebuild on the next frame.
     */
    void invalidate() { builtW = -1; orders.invalidate(); }

    /**
     * The offset is brought back into range by bar.clamp() at the start of the next render.
     */
    void scroll(double sy) { bar.scroll(sy, 14); }

    /** Prépare les textes affichés (au changement de registre, d'inspection ou de largeur). */
    private void rebuild(RegisterKit k, int w) {
        BourgRegisterPacket r = s.reg;
        BourgProbePacket p = TownDevClient.lastProbe();
        // The snapshot is recorded before computing, so the next render's comparison sees exactly
        // these objects.
        builtReg = r;
        builtProbe = p;
        builtW = w;

        // --- demandes : ligne 1 (texte, bouton), carnet en sous-ligne (coché selon le bilan) ---
        int n = r == null ? 0 : r.requests().size();
        reqText = new String[n];
        reqSub = new String[n];
        reqGlyph = new String[n];
        reqTarget = new int[n];
        reqGuide = new BuildGuide.Entry[n];
        reqMark = new String[n][];
        reqMarkColor = new int[n][];
        reqTitle = "DEMANDES DES HABITANTS (" + n + ")";
        // Wrapping uses at least 40 px so a very narrow tab still yields readable lines.
        noRequest = k.font.split(Component.literal(
                "Personne ne reclame rien : tes habitants sont loges et ont du travail."),
                Math.max(40, w));
        for (int i = 0; i < n; i++) {
            BourgRegisterPacket.Line l = r.requests().get(i);
            // Kind 1 shows a hammer, 2 a house, 3 a star; any other kind falls back to the clover.
            reqGlyph[i] = l.kind() == 1 ? "⚒" : l.kind() == 2 ? "⌂" : l.kind() == 3 ? "★" : "♣";
            // Reserves the glyph margin, the inspect button, the stamp and a gap even when no
            // button is drawn; with w = 300, a 80 px button and a 40 px stamp, 300 - 30 - 80 - 40
            // - 12 = 138 px remain.
            int textW = w - 30 - k.buttonW(VERIFY) - k.font.width("A FAIRE") - 12;
            reqText[i] = Ui.ellipsize(k.font, l.text(), textW);
            reqSub[i] = Ui.ellipsize(k.font, l.sub(), textW);
            reqTarget[i] = l.verify();
            reqGuide[i] = BuildGuide.get(guideOf(l));
            reqMark[i] = new String[8];
            reqMarkColor[i] = new int[8];
            // Marks are computed against the same probe packet for every request, so a checklist
            // shows ticks from whatever was inspected last.
            if (reqGuide[i] != null) RegisterGuide.progress(reqGuide[i], p, reqMark[i], reqMarkColor[i]);
        }

        // --- dernière inspection ---
        probeLines = new String[0];
        probeTitle = "";
        if (p != null && p.bourgId() == s.bourgId) {
            // Codes 101 to 104 have fixed names; code 100, or any unknown code with a positive
            // capacity, is shown as a house.
            String what = BuildingRules.known(p.what()) ? BuildingRules.title(p.what())
                    : p.what() == 101 ? "Champ"
                    : p.what() == 102 ? "Demande de fondation"
                    : p.what() == 103 ? "Enclos"
                    : p.what() == 104 ? "Point d'eau"
                    : (p.what() == 100 || p.capacity() > 0) ? "Maison" : "Batiment";
            // The target does not mirror the code: an enclosure probe (103) re-inspects with 102,
            // a water point (104) with 103, and a founding request (102) gets -1.
            probeTarget = BuildingRules.known(p.what()) ? p.what()
                    : p.what() == 100 ? 100 : p.what() == 101 ? 101
                    : p.what() == 103 ? 102 : p.what() == 104 ? 103 : -1;
            String where = what + " (" + p.door().getX() + " " + p.door().getY() + " "
                    + p.door().getZ() + ")";
            probeTitle = "INSPECTION · " + where;
            probeGuide = BuildGuide.get(probeEntry(p));
            // The checklist row is dropped when progress reports it could not evaluate the entry,
            // which also shortens the card.
            if (probeGuide != null
                    && !RegisterGuide.progress(probeGuide, p, probeMark, probeMarkColor))
                probeGuide = null;
            // Only points whose kind is not an overlay count as blocking.
            int pts = 0;
            if (p.points() != null)
                for (BourgProbePacket.Point q : p.points())
                    if (!BourgProbePacket.overlay(q.kind())) pts++;
            // Stamp priority is state 2, then state 1, then blocking points; for example state 0
            // with three blocking points gives "3 POINTS BLOQUENT" in red.
            if (p.state() == 2) {
                probeStamp = "VALIDE";
                probeColor = 0xFF2E7D3A;
            } else if (p.state() == 1) {
                probeStamp = "INSPECTION : HABITABLE DEMAIN";
                probeColor = 0xFF8A5A00;
            } else if (pts > 0) {
                probeStamp = pts + (pts > 1 ? " POINTS BLOQUENT" : " POINT BLOQUE");
                probeColor = 0xFFB0302A;
            } else {
                probeStamp = "A INSPECTER";
                probeColor = 0xFF8A5A00;
            }
            // At most six blocking points are listed, with the same overlay filter, so the stamped
            // count can exceed the lines shown.
            List<String> lines = new ArrayList<>(6);
            if (p.points() != null)
                for (BourgProbePacket.Point q : p.points())
                    if (!BourgProbePacket.overlay(q.kind()) && lines.size() < 6)
                        lines.add(Ui.ellipsize(k.font, "✘ " + RoomProbe.textCountFirst(
                                q.kind(), q.item(), q.have(), q.need()), w - 16));
            probeLines = lines.toArray(new String[0]);
            // Fields, founding requests, enclosures and water points get no beds, lights and cells
            // line.
            boolean site = p.what() == 101 || p.what() == 103 || p.what() == 104
                    || p.what() == 102;
            // Each piece appears only when its count is positive; beds 2, lights 1, cells 0 gives
            // "✔ 2 lits   ✔ 1 lumiere   ".
            probeOk = site ? ""
                    : (p.beds() > 0 ? "✔ " + p.beds() + (p.beds() > 1 ? " lits" : " lit") + "   " : "")
                    + (p.lights() > 0 ? "✔ " + p.lights()
                    + (p.lights() > 1 ? " lumieres" : " lumiere") + "   " : "")
                    + (p.cells() > 0 ? "✔ " + p.cells() + " cases" : "");
        }

        // --- inaugurations ---
        int ni = r == null ? 0 : r.inaugs().size();
        inaugText = new String[ni];
        inaugTitle = "A INAUGURER (" + ni + ")";
        // Room is reserved for the change-time and now buttons even where the schedule button is
        // drawn instead; drawing re-ellipsizes with the real widths.
        int inaugW = w - k.buttonW(CHANGE) - 4 - k.buttonW(NOW) - 4;
        for (int i = 0; i < ni; i++) {
            BourgRegisterPacket.Inaug in = r.inaugs().get(i);
            // A wedding key switches the heart glyph and the wording.
            boolean wedding = com.solvinix.town.sim.EvolutionRules.weddingKey(in.key());
            String text = wedding
                    ? "♥ " + in.label() + (in.at() > 0
                    ? " · programmee " + when(in.at()) : " · a celebrer")
                    : "✦ " + in.label() + (in.at() > 0
                    ? " · programmee " + when(in.at()) : " · validee, a inaugurer");
            inaugText[i] = Ui.ellipsize(k.font, text, Math.max(20, inaugW));
        }

        // --- constructions (résumé) ---
        int insp = 0, valid = 0, places = 0;
        if (r != null)
            for (BourgRegisterPacket.House h : r.houses()) {
                if (h.state() == 1) insp++;
                if (h.state() == 2) { valid++; places += h.beds(); }
            }
        inspecting = new String[insp];
        int j = 0;
        if (r != null)
            for (BourgRegisterPacket.House h : r.houses())
                if (h.state() == 1)
                    inspecting[j++] = "⌂ Maison de " + h.beds() + (h.beds() > 1 ? " lits" : " lit")
                            + " (" + h.door().getX() + " " + h.door().getY() + " "
                            + h.door().getZ() + ")";
        housesLine = valid + (valid > 1 ? " maisons validees · " : " maison validee · ") + places
                + (places > 1 ? " places" : " place");
    }

    /**
     * Formats an epoch time in the system zone as a French abbreviated day, day of month and hour
     * with minutes.
     */
    private static String when(long at) {
        return DateTimeFormatter.ofPattern("EEE d 'a' HH'h'mm", Locale.FRENCH)
                .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /**
     * L'entrée de carnet d'une demande selon son genre (-1 : pas de carnet). Une amélioration
     * sans cible connue se reconnaît à son libellé (« Mine »).
     */
    private int guideOf(BourgRegisterPacket.Line l) {
        // Kind 0 looks the entry up by text, kind 1 by the trade of the town's first candidate (-1
        // without info or candidates), kind 2 always uses entry 2, and kind 3 maps its target with
        // a text-prefix fallback.
        switch (l.kind()) {
            case 0 -> { return BuildGuide.founding(l.text()); }
            case 1 -> {
                TownDevInfo info = TownDevClient.info(s.bourgId);
                return info == null || info.candidates().isEmpty() ? -1
                        : BuildGuide.workplace(info.candidates().get(0).trade());
            }
            case 2 -> { return 2; }
            case 3 -> {
                int g = BuildGuide.ofTarget(l.verify());
                if (g >= 0) return g;
                return l.text().startsWith("« Mine »") ? 18 : -1;
            }
            default -> { return -1; }
        }
    }

    /** L'entrée de carnet de l'inspection affichée (ordre des clés dans {@link BuildGuide}). */
    private static int probeEntry(BourgProbePacket p) {
        // Entries 0 to 3 are the field, enclosure, simple house and water point, so a known
        // building type w uses entry 4 + w; a founding request (102) has none.
        int w = p.what();
        if (BuildingRules.known(w)) return 4 + w;
        return switch (w) {
            case 100 -> 2;   // maison simple
            case 101 -> 0;   // champ
            case 103 -> 1;   // enclos
            case 104 -> 3;   // point d'eau
            default -> -1;
        };
    }

    // =============================================================================================
    // Dessin (défilement appliqué ici)
    // =============================================================================================

    void render(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // Rebuilding happens before any drawing so the whole frame uses one consistent set of
        // prepared texts.
        if (builtW != w || builtReg != s.reg || builtProbe != TownDevClient.lastProbe())
            rebuild(k, w);
        // Clamped before reading the offset, since the content height may have shrunk since the
        // last frame.
        bar.clamp();
        // The scissor is 2 px wider on each side than the content, and k.clip gets the same
        // vertical band.
        g.enableScissor(x - 2, y, x + w + 2, y + h);
        k.clip(y, y + h);
        // y0 is the unscrolled top of the content; contentH is measured from it, so it stays
        // independent of the offset.
        int y0 = y - bar.offset;
        int cy = y0;

        if (s.reg == null) {
            // The loading line appears only for a non-zero role, and orders are still drawn
            // without a register.
            if (s.role() != 0) {
                k.ink(g, "Lecture du registre...", x, cy, 0xFF7A6650);
                cy += 12;
            }
            cy = orders.render(g, k, x, cy, w);
        } else {
            // Prochaines étapes
            int nh = next.render(g, k, s.reg, x, cy, w, false);
            // A zero height means no next-steps block was drawn, so no gap is added.
            if (nh > 0) cy += nh + 6;

            cy = requests(g, k, x, cy, w);
            cy = probe(g, k, x, cy, w);
            cy = orders.render(g, k, x, cy, w);
            cy = inaugurations(g, k, x, cy, w);

            // Constructions (résumé compact)
            cy = k.section(g, x, cy, w, "BATIMENTS", 0xFFC9A227);
            k.ink(g, housesLine, x, cy, 0xFF3B2A1A);
            cy += 11;
            for (String t : inspecting) {
                k.ink(g, t, x, cy, 0xFF3B2A1A);
                k.stamp(g, x + w, cy - 1, "INSPECTION DEMAIN", 0xFF8A5A00);
                cy += 12;
            }
        }

        // Adds 4 px of bottom padding to the height given to the scroll bar.
        contentH = cy - y0 + 4;
        k.noClip();
        g.disableScissor();
        // The bar is drawn after the scissor is released, one pixel right of the content.
        bar.render(g, x + w + 1, y, y + h, contentH, k.mx, k.my);
    }

    private int requests(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        y = k.section(g, x, y, w, reqTitle, 0xFFC9A227);
        if (reqText.length == 0) {
            // Aucune demande : message d'absence
            for (FormattedCharSequence l : noRequest) {
                k.ink(g, l, x, y, 0xFF7A6650);
                y += 10;
            }
            return y + 5;
        }
        boolean can = s.manager();
        // The show-on-site button also needs the player to be near; inspecting only needs manager
        // rights.
        boolean canShow = s.manager() && s.near();   // la projection part d'ici
        for (int i = 0; i < reqText.length; i++) {
            // Une demande AVEC carnet de construction est une carte double (2 lignes) ;
            // sans carnet, une simple ligne.
            BuildGuide.Entry e = reqGuide[i];
            // Card height depends on whether a checklist exists, and the next card starts 3 px
            // below.
            int ch = e != null ? CARD_H : 26;
            g.fill(x, y, x + w, y + ch, 0xFFFBF4E2);
            RegisterKit.frame(g, x, y, x + w, y + ch, 0xFFB8A27A);
            k.ink(g, reqGlyph[i], x + 5, y + 7, 0xFF8A5A00);
            k.ink(g, reqText[i], x + 18, y + 3, 0xFF3B2A1A);
            k.ink(g, reqSub[i], x + 18, y + 13, 0xFF7A6650);
            int right = x + w - 4;
            boolean verify = reqTarget[i] != -2;
            if (verify) {
                int bw = k.buttonW(VERIFY);
                k.button(g, right - bw, y + 5, bw, VERIFY, can ? 1 : 2, 6,
                        reqTarget[i], can ? "Le maitre d'oeuvre inspecte TOUTE la zone du village "
                                + "pour ce projet, d'ou que tu sois (les distances se comptent "
                                + "depuis le bloc principal du batiment)."
                                : "Le proprietaire et ses echevins seulement.");
                // Moves the right edge so the stamp sits left of the inspect button rather than
                // under it.
                right -= bw + 6;
            }
            k.stamp(g, right, y + 6, "A FAIRE", 0xFF8A5A00);
            if (e != null) {
                // Carnet de construction : boutons « ? » et « Montrer » à droite, puis
                // la liste cochée qui les évite (RegisterGuide)
                int ry = y + 25;
                int bx = x + w - 4;
                int hw = k.buttonW(HOW);
                k.button(g, bx - hw, ry + 2, hw, HOW, 0, 50, e.id(),
                        "Comment construire : les blocs, les conseils, un petit plan.");
                bx -= hw + 4;
                if (verify) {
                    int mw = k.buttonW(POINT);
                    k.button(g, bx - mw, ry + 2, mw, POINT, canShow ? 0 : 2, 20,
                            reqTarget[i], canShow
                                    ? "Affiche 30 s sur le terrain ce que le maitre d'oeuvre "
                                    + "trouve la ou tu es (terres, enclos, batiments...)."
                                    : "Dans le village seulement.");
                    // bx ends left of the last button, so the checklist width bx - x - 22 keeps
                    // the ticks clear of it.
                    bx -= mw + 4;
                }
                RegisterGuide.row(g, k, e, reqMark[i], reqMarkColor[i], x + 18, ry,
                        bx - x - 22, true);
            }
            y += ch + 3;
        }
        return y + 4;
    }

    private int probe(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        if (probeTitle.isEmpty()) return y;
        // carte de hauteur VARIABLE : la ligne carnet n'apparaît que si l'entrée et son
        // bilan existent
        int h = 30 + probeLines.length * 11 + (probeOk.isEmpty() ? 0 : 11)
                + (probeGuide != null ? 21 : 0);
        // A red stamp keeps a red edge, a green stamp gets a lighter green edge, and every other
        // state uses gold.
        int edge = probeColor == 0xFFB0302A ? 0xFFB0302A
                : probeColor == 0xFF2E7D3A ? 0xFF5FBF4A : 0xFFC9A227;
        RegisterKit.frame(g, x, y, x + w, y + h, edge);
        g.fill(x, y, x + 2, y + h, edge);
        k.ink(g, probeTitle, x + 7, y + 4, 0xFF7A3E1A);
        k.stamp(g, x + w - 4, y + 3, probeStamp, probeColor);
        int ly = y + 17;
        if (probeGuide != null) {
            RegisterGuide.row(g, k, probeGuide, probeMark, probeMarkColor, x + 7, ly,
                    w - 14, true);
            ly += 21;
        }
        for (String l : probeLines) {
            k.ink(g, l, x + 7, ly, 0xFFB0302A);
            ly += 11;
        }
        if (!probeOk.isEmpty()) {
            k.ink(g, probeOk, x + 7, ly, 0xFF2E7D3A);
            ly += 11;
        }
        int bw1 = k.buttonW(SHOW), bw2 = k.buttonW(AGAIN);
        boolean can = s.manager();
        // VOIR : ferme le registre, les marqueurs restent dans le monde
        k.button(g, x + 7, ly, bw1, SHOW, 0, 7, 0,
                "Ferme le registre : les marqueurs (colonne rouge au trou, contours) "
                        + "restent 30 s dans le monde.");
        // Placed 4 px after the first button, which starts at x + 7.
        k.button(g, x + 11 + bw1, ly, bw2, AGAIN, can ? 0 : 2, 6, probeTarget,
                can ? "La meme inspection (toute la zone), apres tes corrections."
                        : "Le proprietaire et ses echevins seulement.");
        return y + h + 8;
    }

    private int inaugurations(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        if (inaugText.length == 0) return y;
        y = k.section(g, x, y, w, inaugTitle, 0xFF8A4FA0);
        boolean can = s.manager();
        for (int i = 0; i < inaugText.length; i++) {
            // Reads the register directly; inaugText was built from this same object, because
            // render rebuilds whenever s.reg changes, so index i stays valid.
            boolean planned = s.reg.inaugs().get(i).at() > 0;
            boolean wedding = com.solvinix.town.sim.EvolutionRules
                    .weddingKey(s.reg.inaugs().get(i).key());
            int bl = k.buttonW(planned ? CHANGE : LATER);
            int bn = k.buttonW(NOW);
            int bx = x + w - bl;
            // Re-ellipsized with the actual button widths, never below 20 px.
            k.ink(g, Ui.ellipsize(k.font, inaugText[i], Math.max(20, bx - 4 - bn - 4 - x)),
                    x, y + 3, 0xFF3B2A1A);
            k.button(g, bx, y, bl, planned ? CHANGE : LATER, can ? 0 : 2, 9, i,
                    wedding ? "Une carte dans l'Agenda (jusqu'a 48 h) : tes amis peuvent venir "
                            + "a la noce. Avec 2 invites, +1 renom."
                            : "Une carte dans l'Agenda (jusqu'a 48 h) : tes amis peuvent "
                            + "venir. Le crieur sonnera la cloche.");
            // The now button is active only for managers when the register allows an immediate
            // inauguration.
            boolean now = can && s.reg.inaugNow();
            k.button(g, bx - 4 - bn, y, bn, NOW, now ? 1 : 2, 8, i,
                    wedding ? now ? "Le moine unit les maries tout de suite, la cloche sonne, petales."
                            : "Viens au village pour la noce."
                            : now ? "Cloche, crieur, merci des habitants et confettis, tout de suite."
                            : "Viens au village pour l'inaugurer.");
            y += 17;
        }
        return y + 6;
    }

    // =============================================================================================
    // Actions
    // =============================================================================================

    void act(int action, int arg) {
        // Codes 40 and 41 do not use the inauguration index and are dispatched first.
        if (action == 40) { orders.act(action, arg); return; }
        if (action == 41) { s.vue.monument(); return; }
        BourgRegisterPacket r = s.reg;
        // Other actions need a register and an index inside its inauguration list; anything else
        // is ignored.
        if (r == null || arg < 0 || arg >= r.inaugs().size()) return;
        BourgRegisterPacket.Inaug in = r.inaugs().get(arg);
        // The inauguration key is sent as its decimal text.
        String key = Long.toString(in.key());
        if (action == 8) {
            TownRegisterClient.send(s.bourgId, (byte) 6, 0L, key);
        } else if (action == 9) {
            // The picker opens at the scheduled time, or one hour (3,600,000 ms) from now when
            // none is set.
            long init = in.at() > 0 ? in.at() : System.currentTimeMillis() + 3_600_000L;
            // The town id is captured now, so the callback sends to the town shown when the picker
            // opened.
            int id = s.bourgId;
            Minecraft.getInstance().setScreen(
                    new SchedulePickerScreen(s, init,
                            when -> TownRegisterClient.send(id, (byte) 7, when, key)));
        }
    }
}
