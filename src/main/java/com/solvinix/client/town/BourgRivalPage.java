/*
 * Builds and draws the rivalry tab as a flat, scrollable list of rows, which are rebuilt from the
 * page cached by TownRivalClient only when its revision or the width changes. Each frame, render
 * calls build, draws the visible rows inside a scissor, and records the clickable button
 * rectangles in hits. It returns the hovered tooltip. click only tests the rectangles from the
 * last render. Button lambdas send numbered actions through TownRivalClient.act and reset builtRev
 * to force a rebuild. A chosen challenge date waits in the pending fields until a place is picked.
 */
package com.solvinix.client.town;

import com.solvinix.client.SchedulePickerScreen;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Onglet « Rivalités » du Bourg : une liste scrollable avec la vigueur, le
 * champion, la place de joute, le mur des trophées, les rivalités en cours,
 * les propositions en attente, les joutes, les villages à provoquer et le
 * palmarès. Les actions sont envoyées via {@link TownRivalClient}.
 *
 * <p>Les boutons portant une clé de confirmation (paix, blocage, gant) se
 * déclenchent en deux temps : le premier clic arme, le second confirme.
 */
final class BourgRivalPage {

    /**
     * Explanatory text wrapped at the top of the page, both while waiting for the server and once
     * the page has loaded.
     */
    static final String HELP = "Une rivalite est un jeu : personne n'est blesse, "
            + "rien n'est perdu. Les deux proprietaires ont dit oui, et chacun "
            + "peut faire la paix quand il veut.";

    /**
     * Indexed by the rivalry level after it is clamped to 0..5, so exactly six labels are needed.
     */
    static final String[] FERVOUR = {"Sans ferveur", "Piques", "Taquins", "Rivaux",
            "Grands rivaux", "Ennemis jures"};

    /**
     * Formats the challenge dates and joute dates in French, in the system default time zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEE d MMM 'a' HH'h'mm", Locale.FRENCH);

    /**
     * Passed as the parent screen to every date picker opened from this page.
     */
    private final Screen screen;
    /**
     * Sent with every action. A cached page whose bourgId differs is treated as not yet loaded.
     */
    private final int bourgId;

    /**
     * Rebuilt wholesale by build. The row and button indices stored in hits point into this list,
     * so they match it only until the next rebuild.
     */
    private final List<Row> rows = new ArrayList<>();
    /** Zones cliquables du frame courant : x0, y0, x1, y1, ligne, bouton. */
    private final List<int[]> hits = new ArrayList<>();
    /**
     * Revision of the cached page that rows were built from. Local changes set it to -1 so that
     * the next render's comparison fails and the rows are rebuilt.
     */
    private int builtRev = -1;
    /**
     * Width the rows were laid out for. A change of width also triggers a rebuild, because
     * truncation depends on it.
     */
    private int builtW = -1;
    /**
     * Total height of all rows plus padding, computed by finish and used by render to clamp
     * scroll.
     */
    private int contentH;
    /**
     * Scroll offset in pixels. It is only clamped inside render, so scroll() may push it out of
     * range until the next frame.
     */
    private double scroll;

    /**
     * When true and the viewer is the owner, build adds one row per eligible champion below the
     * champion line.
     */
    private boolean championsOpen;
    /**
     * Confirm key of the button waiting for its second click, or null. Any click that runs a
     * button or misses every button clears it.
     */
    private String armed;

    // Défi en cours de préparation : date choisie, lieu encore à choisir.
    private UUID pendingOther;
    /**
     * Date returned by the picker for pendingOther. It is shown in a place-choice row under that
     * rival.
     */
    private long pendingWhen;
    private int pendingReschedule = -1;
    /**
     * Kept from the last build so that finish can measure labels without a parameter.
     */
    private Font font;

    BourgRivalPage(Screen screen, int bourgId) {
        this.screen = screen;
        this.bourgId = bourgId;
    }

    /** Action 0 : demande la page au serveur. */
    void open() {
        TownRivalClient.act(bourgId, 0, null, 0, 0, 0);
    }

    // ---- Construction des lignes ----------------------------------------

    private void build(Font font, int w) {
        // render calls build every frame, so this check keeps the row list unchanged until the
        // page revision or the width differs.
        if (builtRev == TownRivalClient.rev() && builtW == w) {
            return;
        }
        builtRev = TownRivalClient.rev();
        builtW = w;
        this.font = font;
        rows.clear();

        TownRivalClient.Page p = TownRivalClient.page();
        // Shows a placeholder when nothing has been received or the page is for another bourg.
        // finish still runs so that contentH matches the placeholder rows.
        if (p == null || p.bourgId() != bourgId) {
            text("Rivalites en attente du serveur...", -8755632, 0, 0);
            wrap(font, HELP, -8755632, w, 6);
            finish();
            return;
        }
        // Every action button below is added only for the owner. Other viewers see the same rows
        // without buttons.
        boolean own = p.viewerIsOwner();

        wrap(font, HELP, -8755632, w, 0);

        // ---- Vigueur --------------------------------------------------
        head("Vigueur : " + p.vigueur());
        for (TownRivalClient.VigorLine l : p.vigor()) {
            rows.add(new Row(l.label() + " " + l.pts(), -12899814, 10, 0, 0, List.of(), l.tip(), 0));
        }
        // Champion : le propriétaire peut déplier la liste des habitants éligibles.
        List<Btn> cb = new ArrayList<>();
        // The toggle is offered only when there are choices. Flipping the flag and resetting
        // builtRev makes the next render add or remove the choice rows.
        if (own && !p.champions().isEmpty()) {
            cb.add(new Btn(championsOpen ? "Fermer" : "Changer", () -> {
                championsOpen = !championsOpen;
                builtRev = -1;
            }, true, "Choisir l'habitant qui fera le duel des champions.", null));
        }
        rows.add(new Row("Champion : " + TownRivalClient.name(p.champion()),
                -12899814, 0, 0, 0, cb, null, 4));
        if (championsOpen && own) {
            for (TownRivalClient.ChampionChoice c : p.champions()) {
                // Copied to a local so that each lambda keeps its own champion id.
                int fig = c.figId();
                rows.add(new Row(c.label(), -12899814, 14, 0, 0,
                        List.of(new Btn("Choisir", () -> {
                            // Action 16 carries the chosen id as its last argument. The list
                            // closes and the page rebuilds whatever the call returns.
                            TownRivalClient.act(bourgId, 16, null, 0, 0, fig);
                            championsOpen = false;
                            builtRev = -1;
                        }, true, null, null)),
                        null, 0));
            }
        }

        // ---- Place de joute et mur des trophées --------------------------
        List<Btn> ab = new ArrayList<>();
        if (own) {
            ab.add(new Btn("Choisir", () -> act(17, null, 0, 0, 0), true,
                    "Clic droit sur un bloc de ta zone dans les 60 s : la lice s'y installera.", null));
        }
        // The text color depends on arenaOk. The tip explains what a valid place looks like.
        rows.add(new Row("Place de joute : " + TownRivalClient.name(p.arenaLine()),
                p.arenaOk() ? -12899814 : -4706262, 0, 0, 0, ab,
                "Une zone plate de ta place ; la lice y est dessinee "
                        + "(poteaux et rubans), sans collision.", 0));
        if (own) {
            rows.add(new Row("Mur des trophees", -12899814, 0, 0, 0,
                    List.of(new Btn("Placer", () -> act(18, null, 0, 0, 0), true,
                            "Clic droit sur un bloc de ta zone dans les 60 s : le Fanion et les plaques "
                                    + "s'y accrochent.", null)),
                    "Le Fanion de chaque rivalite est accroche chez le dernier vainqueur d'une "
                            + "grande joute.", 0));

            // The checkbox mark and the button label both follow p.skirmishes(). The button sends
            // action 15 in both states.
            rows.add(new Row((p.skirmishes() ? "[x] " : "[ ] ") + "Escarmouches spontanees",
                    -12899814, 0, 0, 0,
                    List.of(new Btn(p.skirmishes() ? "Couper" : "Activer", () -> act(15, null, 0, 0, 0),
                            true, "Petites taquineries de 2 minutes entre rivaux "
                                    + "(il faut le oui des deux proprietaires).", null)),
                    null, 0));
        }

        // ---- Notice ---------------------------------------------------
        if (p.notice() != null && !p.notice().isEmpty()) {
            // Server notices can be long, so they are wrapped across several rows instead of being
            // truncated by finish.
            wrap(font, p.notice(), -5207536, w, 4);
        }

        // ---- Meilleurs ennemis ----------------------------------------
        if (p.bestEnemies()) {
            text("« Meilleurs ennemis » : amis ET rivaux, le plus beau des titres.", -5207536, 0, 2);
        }

        // ---- Tes rivalités --------------------------------------------
        head("Tes rivalites (" + p.rivals().size() + "/3)");
        if (p.rivals().isEmpty()) {
            text("Aucune rivalite pour l'instant : provoque un village plus bas.", -8755632, 10, 0);
        }
        for (TownRivalClient.RivalryView r : p.rivals()) {
            // Clamping keeps both the FERVOUR index and the repeat counts valid. For example,
            // level 7 gives five filled squares and "Ennemis jures", and level -2 gives five empty
            // squares and "Sans ferveur".
            int lv = Math.max(0, Math.min(5, r.level()));
            String fists = "■".repeat(lv) + "□".repeat(5 - lv);
            List<Btn> rb = new ArrayList<>();
            UUID other = r.other();
            if (own) {
                // Disabled while a joute is already planned (nextJouteAt > 0). Disabled buttons
                // are drawn greyed and never enter hits, so they cannot be clicked.
                rb.add(new Btn("Lancer un defi", () -> challenge(other),
                        r.nextJouteAt() <= 0, r.nextJouteAt() > 0
                        ? "Une joute est deja prevue." : "Choisis la date, puis le lieu (chez toi ou chez lui).",
                        null));
                if (r.canRevanche()) {
                    rb.add(new Btn("Revanche", () -> revanche(other), true,
                            "Propose une revanche dans le village de l'autre : choisis la date.", null));
                }
                // The confirm key includes the rival's UUID, so arming peace with one rival does
                // not arm it for another.
                rb.add(new Btn("Paix", () -> act(8, other, 0, 0, 0), true,
                        "Faire la paix : la rivalite se termine, sans aucune perte. Le Fanion est retire "
                                + "des deux murs.", "peace:" + other));
            }
            // The swatch takes this rivalry's two dye colors. The tip shows points clamped to at
            // least 0, and adds " / nextAt" only when nextAt is positive.
            rows.add(new Row(TownRivalClient.name(r.otherBourg()) + " (" + TownRivalClient.name(r.otherOwner())
                    + ") · " + FERVOUR[lv] + " " + fists, -12899814,
                    0, seal(r.bg()), seal(r.fg()), rb,
                    "Ferveur : monte en jouant, pas en gagnant ("
                            + Math.max(0, r.pts()) + (r.nextAt() > 0 ? " / " + r.nextAt() : "") + " pts).", 4));
            // A positive streak counts wins and a negative one counts losses, with a plural beyond
            // one. For example, -3 gives " · serie : 3 defaites", and 0 gives an empty string.
            String streak = r.streak() > 0 ? " · serie : " + r.streak() + " victoire"
                    + (r.streak() > 1 ? "s" : "") : r.streak() < 0
                    ? " · serie : " + (-r.streak()) + " defaite" + (r.streak() < -1 ? "s" : "") : "";
            text("Joutes " + r.winsMe() + "-" + r.winsThem()
                    + " · escarmouches " + r.skMe() + "-" + r.skThem() + streak
                    + " · " + TownRelationsClient.hearts(r.friendship()), -8755632, 10, 0);
            if (r.fanionLine() != null && !r.fanionLine().isEmpty()) {
                text("Le Fanion : " + r.fanionLine(),
                        r.fanion() == 1 ? -5207536 : -8755632, 10, 0);
            }
            if (r.nextJouteAt() > 0) {
                text("Prochaine joute : " + when(r.nextJouteAt()), -12899814, 10, 0);
            }
            if (!r.ranked()) {
                text("Match amical : ne compte pas", -6646648, 10, 0);
            }
            // Date choisie pour ce défi : reste à choisir le lieu.
            if (own && other != null && other.equals(pendingOther)) {
                // A copy of the date, so the buttons send the date shown even if pendingWhen
                // changes before the click.
                long t = pendingWhen;
                rows.add(new Row("Le " + when(t) + " : ou ?", -8765926, 10, 0, 0,
                        List.of(new Btn("Chez moi", () -> sendChallenge(other, t, 0), true, null, null),
                                new Btn("Chez lui", () -> sendChallenge(other, t, 1), true, null, null),
                                new Btn("Annuler", () -> {
                                    pendingOther = null;
                                    builtRev = -1;
                                }, true, null, null)),
                        null, 0));
            }
        }

        // ---- Propositions ---------------------------------------------
        if (!p.proposals().isEmpty()) {
            head("En attente");
        }
        for (TownRivalClient.ProposalView pr : p.proposals()) {
            UUID other = pr.other();
            String who = TownRivalClient.name(pr.otherBourg()) + " (" + TownRivalClient.name(pr.otherOwner()) + ")";
            // The expiry suffix is added only when the proposal has a positive deadline.
            String exp = pr.expires() > 0 ? " · " + left(pr.expires()) : "";
            List<Btn> b = new ArrayList<>();
            String line;
            // The kinds are told apart only by their buttons. Kind 0 gets yes/no/later/never, 1
            // cancel, 2 accept/reschedule/refuse for a joute, and any other value cancel for a
            // joute.
            switch (pr.kind()) {
                case 0 -> {
                    line = who + " te propose une rivalite" + exp;
                    if (own) {
                        b.add(new Btn("Oui", () -> act(2, other, 0, 0, 0), true,
                                "Accepter la rivalite amicale.", null));
                        b.add(new Btn("Non", () -> act(3, other, 0, 0, 0), true,
                                "Refuser, sans rancune (pause de 7 jours).", null));
                        b.add(new Btn("Plus tard", () -> act(4, other, 0, 0, 0), true, null, null));
                        // Two-click button keyed per bourg, like peace.
                        b.add(new Btn("Jamais", () -> act(5, other, 0, 0, 0), true,
                                "Ne plus me proposer (tu pourras lever ce blocage).", "block:" + other));
                    }
                }
                case 1 -> {
                    line = "Gant jete a " + who + exp;
                    if (own) {
                        b.add(new Btn("Annuler", () -> act(7, other, 0, 0, 0), true, null, null));
                    }
                }
                case 2 -> {
                    int joute = pr.jouteId();
                    line = who + " te defie : " + when(pr.at())
                            + (pr.atHome() ? ", chez toi" : ", chez lui") + exp;
                    if (own) {
                        b.add(new Btn("Oui", () -> act(10, other, joute, 0, 0), true,
                                "Accepter la grande joute.", null));
                        // The picker starts at the proposed time, but never earlier than one hour
                        // from now (see reschedule).
                        b.add(new Btn("Autre heure", () -> reschedule(other, joute, pr.at()), true,
                                "Proposer une autre date (3 allers-retours au plus).", null));
                        b.add(new Btn("Non", () -> act(12, other, joute, 0, 0), true,
                                "Refuser, sans penalite.", null));
                    }
                }
                default -> {
                    int joute = pr.jouteId();
                    line = "Defi envoye a " + who + " : " + when(pr.at()) + exp;
                    if (own) {
                        b.add(new Btn("Annuler", () -> act(13, other, joute, 0, 0), true, null, null));
                    }
                }
            }
            rows.add(new Row(line, -12899814, 0, seal(pr.bg()), seal(pr.fg()),
                    b, null, 2));
        }

        // ---- Joutes ---------------------------------------------------
        if (!p.joutes().isEmpty()) {
            head("Joutes");
        }
        for (TownRivalClient.JouteView j : p.joutes()) {
            int jid = j.id();
            // Only state 1 shows a date. States 0, 2, 3 and any other value show fixed words.
            String st = switch (j.state()) {
                case 0 -> "proposee";
                case 1 -> when(j.at());
                case 2 -> "en cours !";
                case 3 -> "terminee";
                default -> "annulee";
            };
            // The guide button is offered only for states 0 to 2, meaning proposed, scheduled or
            // running.
            List<Btn> b = j.state() <= 2
                    ? List.of(new Btn("Guider", () -> act(19, null, jid, 0, 0), true,
                    "La boussole te mene pres du village hote (pas de teleportation).", null))
                    : List.of();
            // The swatch pairs the host's color with the guest's color rather than one bourg's two
            // colors.
            rows.add(new Row(TownRivalClient.name(j.hostBourg()) + " contre "
                    + TownRivalClient.name(j.guestBourg()) + " · " + st, -12899814,
                    0, seal(j.hbg()), seal(j.gbg()),
                    b, j.line(), 2));
        }

        // ---- Provoquer -------------------------------------------------
        if (own) {
            head("Provoquer un village");
            if (p.candidates().isEmpty()) {
                text("Aucun village ouvert a provoquer pour l'instant.", -8755632, 10, 0);
            }
            for (TownRivalClient.CandidateView c : p.candidates()) {
                int target = c.bourgId();
                String state = switch (c.state()) {
                    case 0 -> "";
                    case 1 -> " · en attente";
                    case 2 -> " · en pause";
                    case 3 -> " · bloque";
                    default -> " · deja rival";
                };
                // Only candidates in state 0 get the glove button. It is keyed per target bourg,
                // so it needs a second click to send action 1.
                List<Btn> b = c.state() == 0
                        ? List.of(new Btn("Jeter le gant", () -> act(1, null, target, 0, 0), true,
                        "Proposer une rivalite amicale a " + c.name() + " (" + c.owner()
                                + ") : aucune perte, juste des bagarres pour rire. Il a 7 jours pour repondre.",
                        "glove:" + target))
                        : List.of();
                rows.add(new Row(TownRivalClient.name(c.name()) + " (" + TownRivalClient.name(c.owner())
                        + ") · " + CarnetUi.distance(c.dist(), c.dir())
                        + " · " + TownRelationsClient.hearts(c.friendship()) + state, -12899814,
                        0, seal(c.bg()), seal(c.fg()),
                        b, null, 2));
            }
        }

        // ---- Palmarès ---------------------------------------------------
        if (!p.palmares().isEmpty()) {
            head("Palmares");
        }
        for (String s : p.palmares()) {
            text(s, -8755632, 10, 0);
        }
        // Runs after every build path so that long labels are truncated and contentH is correct
        // before drawing.
        finish();
    }

    /** Tronque les libellés trop longs et calcule la hauteur du contenu. */
    private void finish() {
        // Total height is ROW per row plus that row's gap. It must follow the same sum render uses
        // to place rows.
        int h = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Space left for the label after the margin, indent, swatch and buttons, where each
            // button takes its label width plus 11 (8 padding and 3 spacing, as in render). For
            // example, width 300, indent 10, a swatch and one button 30 wide give 300-12-10-12-41
            // = 225, and the label never gets less than 20.
            int room = builtW - 12 - r.indent() - (r.sealA() != 0 ? 12 : 0);
            for (Btn b : r.buttons()) {
                room -= font.width(b.label()) + 11;
            }
            String t = Ui.ellipsize(font, r.text(), Math.max(20, room));
            // Records are immutable, so a truncated label needs a new Row with every other field
            // copied.
            if (!t.equals(r.text())) {
                rows.set(i, new Row(t, r.color(), r.indent(), r.sealA(), r.sealB(),
                        r.buttons(), r.tip(), r.gapBefore()));
            }
            h += ROW + r.gapBefore();
        }
        contentH = h + 6;
    }

    private void head(String s) {
        // Section headings get 8 pixels of space above and no indent.
        rows.add(new Row(s, -8765926, 0, 0, 0, List.of(), null, 8));
    }

    private void text(String s, int color, int indent, int gap) {
        rows.add(new Row(s, color, indent, 0, 0, List.of(), null, gap));
    }

    private void wrap(Font font, String s, int color, int w, int gap) {
        // Splits at w - 10 and turns each line back into a plain string by collecting its code
        // points. The gap applies only to the first line, so a paragraph stays together.
        List<FormattedCharSequence> l = font.split(Component.literal(s), w - 10);
        for (int i = 0; i < l.size(); i++) {
            StringBuilder sb = new StringBuilder();
            l.get(i).accept((idx, st, cp) -> {
                sb.appendCodePoint(cp);
                return true;
            });
            rows.add(new Row(sb.toString(), color, 0, 0, 0, List.of(), null, i == 0 ? gap : 0));
        }
    }

    private static int seal(int dye) {
        // Forcing the alpha byte to full makes the result never 0, so every row built with seal
        // draws a swatch, while rows given 0 draw none.
        return 0xFF000000 | TownRivalClient.dye(dye);
    }

    private static String when(long ms) {
        // Zero or negative times mean no date and are shown as "?".
        if (ms <= 0) {
            return "?";
        }
        return WHEN.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    private static String left(long expires) {
        // Remaining time in the largest sensible unit. For example, 50 h left gives "reste 2 j", 5
        // h gives "reste 5 h", and 30 s gives "reste 1 min" because of the floor of one minute.
        long d = expires - System.currentTimeMillis();
        if (d <= 0) {
            return "expire";
        }
        long h = d / 3_600_000L;
        return h >= 48 ? "reste " + (h / 24) + " j"
                : h >= 1 ? "reste " + h + " h" : "reste " + Math.max(1, d / 60_000L) + " min";
    }

    private void act(int action, UUID other, int ref, long when, int arg) {
        // The page is rebuilt only when TownRivalClient.act returns true. Otherwise the rows stay
        // as they were.
        if (TownRivalClient.act(bourgId, action, other, ref, when, arg)) {
            builtRev = -1;
        }
    }

    // ---- Sélecteurs de date ------------------------------------------

    private void challenge(UUID other) {
        Minecraft mc = Minecraft.getInstance();
        // The picker starts two hours ahead of the current time.
        long init = System.currentTimeMillis() + 2 * 3_600_000L;
        // Choosing a date sends nothing yet. It only stores the date and forces a rebuild, so the
        // "where?" row appears under this rival.
        mc.setScreen(new SchedulePickerScreen(screen, init, when -> {
            pendingOther = other;
            pendingWhen = when;
            builtRev = -1;
        }));
    }

    /** Revanche : seule la date est choisie, la joute a lieu chez l'autre. */
    private void revanche(UUID other) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new SchedulePickerScreen(screen,
                System.currentTimeMillis() + 2 * 3_600_000L,
                when -> act(14, other, 0, when, 1)));
    }

    private void sendChallenge(UUID other, long when, int where) {
        // Cleared before sending, so the place-choice row disappears at the next rebuild even when
        // act returns false.
        pendingOther = null;
        act(9, other, 0, when, where);
    }

    private void reschedule(UUID other, int jouteId, long at) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new SchedulePickerScreen(screen,
                Math.max(at, System.currentTimeMillis() + 3_600_000L),
                when -> act(11, other, jouteId, when, 0)));
    }

    // ---- Rendu ---------------------------------------------------------

    private static final int ROW = 12;

    /** Dessine la page ; renvoie l'infobulle survolée (bouton ou ligne). */
    String render(GuiGraphics g, Font font, int x0, int y0, int x1, int y1, int mx, int my) {
        int w = x1 - x0;
        // Rows are laid out 20 pixels narrower than the area, and finish then reserves more space
        // per row.
        build(font, w - 20);
        hits.clear();
        // Keeps scroll between 0 and the overflow height. For example, content 400 high in a
        // 250-high view allows 0..150, and content shorter than the view pins it to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - (y1 - y0))));
        g.enableScissor(x0, y0, x1, y1);
        int y = y0 - (int) scroll;
        String tip = null;
        for (int ri = 0; ri < rows.size(); ri++) {
            Row r = rows.get(ri);
            y += r.gapBefore();
            // Rows entirely outside the view are skipped but still advance y, so later rows keep
            // their positions.
            if (y + ROW < y0 || y > y1) {
                y += ROW;
                continue;
            }
            int tx = x0 + 6 + r.indent();
            if (r.sealA() != 0) {
                // Pastille à deux moitiés : les deux teintes de la ligne.
                g.fill(tx, y + 1, tx + 8, y + 9, -12899814);
                g.fill(tx + 1, y + 2, tx + 4, y + 8, r.sealA());
                g.fill(tx + 4, y + 2, tx + 7, y + 8, r.sealB());
                tx += 12;
            }
            // Buttons are laid out from the right edge leftwards, in reverse list order, so the
            // first button ends up leftmost. After the loop bx is the left limit for the row tip.
            int bx = x1 - 6;
            // Rows cut by the top or bottom edge are drawn but give no hit zones and no tooltips.
            boolean inView = y >= y0 && y + 11 <= y1;
            for (int bi = r.buttons().size() - 1; bi >= 0; bi--) {
                Btn b = r.buttons().get(bi);
                // An armed button shows "Confirmer ?" in place of its label, and its width follows
                // the new label.
                boolean armedNow = b.confirmKey() != null && b.confirmKey().equals(armed);
                String label = armedNow ? "Confirmer ?" : b.label();
                int bw = font.width(label) + 8;
                bx -= bw;
                boolean hover = mx >= bx && mx <= bx + bw && my >= y && my <= y + 11;
                g.fill(bx, y, bx + bw, y + 11, b.enabled() ? -9744332 : -4676998);
                g.fill(bx + 1, y + 1, bx + bw - 1, y + 10, !b.enabled()
                        ? -1911108 : armedNow ? -866144 : hover ? -596040 : -1320540);
                CarnetUi.ink(g, font, label, bx + 4, y + 2, b.enabled() ? -12899814 : -5728128);
                // The stored row and button indices let click find the Btn again in rows.
                if (b.enabled() && inView) {
                    hits.add(new int[]{bx, y, bx + bw, y + 11, ri, bi});
                }
                if (hover && b.tip() != null && inView) {
                    tip = b.tip();
                }
                bx -= 3;
            }
            CarnetUi.ink(g, font, r.text(), tx, y + 2, r.color());
            // A button tooltip takes priority. The row tip shows only while the mouse is between
            // the text start and the leftmost button.
            if (tip == null && r.tip() != null && inView
                    && mx >= tx && mx <= bx && my >= y && my <= y + 11) {
                tip = r.tip();
            }
            y += ROW;
        }
        g.disableScissor();
        return tip;
    }

    /** Gère un clic ; renvoie {@code true} si un bouton a été touché. */
    boolean click(double mx, double my) {
        for (int[] h : hits) {
            // Bounds are inclusive on all four sides, matching the hover test in render.
            if (!(mx < h[0]) && !(mx > h[2]) && !(my < h[1]) && !(my > h[3])) {
                Btn b = rows.get(h[4]).buttons().get(h[5]);
                // The first click on a confirm button only arms it. Clicking a different confirm
                // button moves the arming to that one.
                if (b.confirmKey() != null && !b.confirmKey().equals(armed)) {
                    armed = b.confirmKey();
                    return true;
                }
                // Disarmed before running, so an action that rebuilds the page starts with no
                // armed button.
                armed = null;
                b.run().run();
                return true;
            }
        }
        // A click that touches no button cancels any pending confirmation.
        armed = null;
        return false;
    }

    /** Défilement de la liste. */
    void scroll(double dy) {
        // 15 pixels per wheel unit. Positive dy scrolls towards the top.
        scroll -= dy * 15;
    }

    /**
     * sealA 0 means no swatch. gapBefore is extra space added above the row in both finish and
     * render.
     */
    private record Row(String text, int color, int indent, int sealA, int sealB,
                       List<Btn> buttons, String tip, int gapBefore) {
    }

    /**
     * confirmKey null means one click runs the action, and otherwise two clicks are needed.
     */
    private record Btn(String label, Runnable run, boolean enabled, String tip, String confirmKey) {
    }
}
