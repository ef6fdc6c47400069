package com.solvinix.client;

import com.solvinix.client.aide.AideClient;
import com.solvinix.client.carnet.BelvedereHelp;
import com.solvinix.client.carnet.BelvedereScreen;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.help.AideCallScreen;
import com.solvinix.client.onboarding.FirstStepsCard;
import com.solvinix.client.onboarding.GradeEta;
import com.solvinix.client.onboarding.TutorialOverlay;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Belvedere;
import com.solvinix.data.StatType;
import com.solvinix.economy.VoteKeyWallet;
import com.solvinix.network.RequestVerificationPacket;
import com.solvinix.network.TravelLogSyncPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * L'onglet "Ma progression" du HUD : bande du grade, puis deux bandeaux defilants
 * (axes a gauche, objectifs a droite).
 */
public class RankScreen extends Screen {

    /** Ton de chaque phase pour la jauge segmentee. */
    static final int[] PHASE_COLORS = {0x9A9A9A, 0x55FF55, 0x55FFFF, 0xFFFF55, 0xFFAA00,
                                       0x5599FF, 0xC050E0, 0xFF66DD, 0xFF5555, 0xFFD700};
    private static final int AXIS_ROW = 20;
    private static final int STRIP_H = 38;
    private static final int ACTION_W = 62;
    static final int BAR_MET = 0x55C855;
    static final int BAR_TODO = 0xE8D040;

    /** Barres de defilement des deux bandeaux (axes, objectifs). */
    private final ScrollBar barAxes = new ScrollBar();
    private final ScrollBar barObjs = new ScrollBar();
    private int axesX1, axesX2;
    private int wellTop, wellBottom;

    /** Zone cliquable du dernier rendu : type et valeur associee. */
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    /**
     * The list is rebuilt on every frame, so clicks and tooltips always test the zones of the last
     * frame drawn.
     */
    private final java.util.List<Hit> hits = new java.util.ArrayList<>();
    private final HelpOverlay help = new HelpOverlay();

    // Memos de textes (recalcules sur leur signature) et caches par objectif : evitent de
    // reformater titres, noms et descriptions a chaque frame.
    private final TextMemo axesTitleM = new TextMemo();
    private final TextMemo objTitleM = new TextMemo();
    private final TextMemo gradeBadgeM = new TextMemo();
    private final TextMemo curNameM = new TextMemo(),
        nextNameM = new TextMemo(), restM = new TextMemo();
    /** Memos du titre et de l'indice de la ligne Panorama. */
    private final TextMemo belvTitleM = new TextMemo(), belvHintM = new TextMemo();
    /** Memos par objectif, purges quand la liste des objectifs change. */
    private final Map<String, TextMemo> objNameM = TextMemo.map();
    private final Map<String, TextMemo> objTimerM = TextMemo.map();
    private final Map<String, TextMemo> upLineM = TextMemo.map();
    private final Map<String, TextMemo> upGradeM = TextMemo.map();
    /** Descriptions des objectifs decoupees par font.split, cachees par id + largeur. */
    private final Map<String, List<FormattedCharSequence>> descCache = new HashMap<>();
    private final Map<String, Integer> descW = new HashMap<>();

    /** Objectifs par grade, memoises tant que la liste source ne change pas. */
    private final Map<String, java.util.List<ObjectiveDefinition>> gradeObjs = new HashMap<>();
    private Object gradeObjsFor;
    private int gradeObjsSize = -1;

    /**
     * Objectifs d'un grade ; les caches sont purges si la liste source change
     * (autre instance ou autre taille).
     */
    private java.util.List<ObjectiveDefinition> objectivesOf(String gradeId) {
        java.util.List<ObjectiveDefinition> all = ClientRankData.getObjectives();
        // The cache is keyed on the identity and size of the source list. A new list instance, or
        // a change in its size, clears the per-grade lists and the per-objective memos before
        // anything is read. upGradeM is keyed by grade id and is not cleared here.
        if (all != gradeObjsFor || all.size() != gradeObjsSize) {
            gradeObjsFor = all;
            gradeObjsSize = all.size();
            gradeObjs.clear();
            objNameM.clear();
            objTimerM.clear();
            upLineM.clear();
            descCache.clear();
            descW.clear();
        }
        java.util.List<ObjectiveDefinition> l = gradeObjs.get(gradeId);
        if (l == null) { l = ClientRankData.getObjectivesForGrade(gradeId); gradeObjs.put(gradeId, l); }
        return l;
    }

    /** Description d'un objectif decoupee a la largeur w ; cachee par (id, largeur). */
    private java.util.List<FormattedCharSequence> desc(ObjectiveDefinition obj, int w) {
        java.util.List<FormattedCharSequence> d = descCache.get(obj.id());
        Integer dw = descW.get(obj.id());
        // Only one wrapped version per objective id is kept. Asking for a different width replaces
        // the entry instead of adding one, so switching between two widths re-splits every time.
        if (d == null || dw == null || dw != w) {
            // Once the cache passes 256 ids, all of it is dropped instead of evicting single
            // entries. That keeps the cache bounded, and the next frames rebuild only what is
            // still drawn.
            if (descCache.size() > 256) { descCache.clear(); descW.clear(); }
            d = font.split(Component.literal(obj.description()), w);
            descCache.put(obj.id(), d);
            descW.put(obj.id(), w);
        }
        return d;
    }
    /** Valeurs de StatType, copiees une seule fois. */
    private static final StatType[] TYPES = StatType.values();
    /** Memos du libelle de valeur par axe, recalcules sur signature (valeur, seuil, etat). */
    private final long[] cacheVal = new long[TYPES.length];
    private final long[] cacheTh = new long[TYPES.length];
    private final String[] cacheStr = new String[TYPES.length];
    private final boolean[] cacheMet = new boolean[TYPES.length];
    /** Icones d'axes creees une seule fois. */
    private static ItemStack[] icons;
    /** Libelle du bouton des clefs, memoise sur le total de clefs. */
    private String keyText;
    private long keyCount;
    /** Vrai si le nom du grade suivant a ete tronque. */
    private boolean nextNameCut;
    /** Nombre de phases. */
    static final int PHASES = 10;

    public RankScreen() {
        super(Component.literal("Ranks"));
        // This sentinel keeps real values from matching a slot before its first computation. The
        // null check on cacheStr forces that first pass anyway.
        java.util.Arrays.fill(cacheVal, Long.MIN_VALUE);
    }

    @Override public boolean isPauseScreen() { return false; }

    /** Pas de fond : le monde reste visible. */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                           float partialTick) {}

    static String axisLabel(StatType t) {
        return switch (t) {
            case MONEY_EARNED -> "Argent gagne";
            case MONEY_SPENT -> "Argent depense";
            case BLOCKS_PLACED -> "Blocs poses";
            case BLOCKS_BROKEN -> "Blocs casses";
            case DISTANCE_TRAVELED -> "Distance parcourue";
            case MOB_KILLS -> "Monstres tues";
            case ITEMS_CRAFTED -> "Objets fabriques";
            case ACTIVE_PLAYTIME_MINUTES -> "Temps de jeu actif";
            case DISTINCT_LOGIN_DAYS -> "Jours de connexion";
            case VOTES -> "Votes";
            case TRADES_COMPLETED -> "Echanges";
            case CROPS_HARVESTED -> "Recoltes";
            case UNIQUE_CHUNKS_VISITED -> "Chunks explores";
        };
    }

    private static net.minecraft.world.item.Item axisItem(StatType t) {
        return switch (t) {
            case MONEY_EARNED -> Items.GOLD_INGOT;
            case MONEY_SPENT -> Items.GOLD_NUGGET;
            case BLOCKS_PLACED -> Items.BRICK;
            case BLOCKS_BROKEN -> Items.IRON_PICKAXE;
            case DISTANCE_TRAVELED -> Items.IRON_BOOTS;
            case MOB_KILLS -> Items.IRON_SWORD;
            case ITEMS_CRAFTED -> Items.IRON_INGOT;
            case ACTIVE_PLAYTIME_MINUTES -> Items.CLOCK;
            case DISTINCT_LOGIN_DAYS -> Items.WRITABLE_BOOK;
            case VOTES -> Items.PAPER;
            case TRADES_COMPLETED -> Items.EMERALD;
            case CROPS_HARVESTED -> Items.WHEAT;
            case UNIQUE_CHUNKS_VISITED -> Items.MAP;
        };
    }

    static ItemStack icon(StatType t) {
        if (icons == null) {
            icons = new ItemStack[TYPES.length];
            for (StatType s : TYPES) icons[s.ordinal()] = new ItemStack(axisItem(s));
        }
        return icons[t.ordinal()];
    }

    /** Groupe les milliers par des espaces (151 020). */
    static String num(long v) {
        String s = Long.toString(Math.abs(v));
        StringBuilder b = new StringBuilder(s.length() + 4);
        if (v < 0) b.append('-');
        // lead is the size of the first digit group. "1234567" has lead 1, so spaces go before
        // indexes 1 and 4, giving "1 234 567". "151020" has lead 0, giving "151 020". The i > 0
        // test stops a leading space when lead is 0.
        int lead = s.length() % 3;
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Valeur en dixiemes (762 -> 76,2). */
    static String dec(long tenths) {
        // The argument is in tenths. 762 gives whole 76 and frac 2, so "76,2". 760 drops the zero
        // decimal and prints "76".
        long whole = tenths / 10, frac = Math.abs(tenths % 10);
        return frac == 0 ? num(whole) : num(whole) + "," + frac;
    }

    /** Valeur formatee selon l'axe : heures au lieu de minutes, km au lieu de blocs. */
    static String axisValue(StatType t, long v, long th) {
        return switch (t) {
            // Minutes divided by 6 are tenths of an hour. For example, 90 min becomes 15 tenths,
            // which dec prints as "1,5".
            case ACTIVE_PLAYTIME_MINUTES ->
                dec(Math.round(v / 6.0)) + " / " + dec(Math.round(th / 6.0)) + " h";
            case DISTINCT_LOGIN_DAYS -> num(v) + " / " + num(th) + " j";
            case BLOCKS_PLACED, BLOCKS_BROKEN -> num(v) + " / " + num(th) + " blocs";
            // The distance is divided by 100 to get tenths of a kilometre. For example, 12345
            // rounds to 123, shown as "12,3 km".
            case DISTANCE_TRAVELED -> dec(Math.round(v / 100.0)) + " / " + dec(Math.round(th / 100.0)) + " km";
            default -> num(v) + " / " + num(th);
        };
    }

    /** Idem sans seuil. */
    static String axisValueNoTarget(StatType t, long v) {
        return switch (t) {
            case ACTIVE_PLAYTIME_MINUTES -> dec(Math.round(v / 6.0)) + " h";
            case DISTINCT_LOGIN_DAYS -> num(v) + " j";
            case BLOCKS_PLACED, BLOCKS_BROKEN -> num(v) + " blocs";
            case DISTANCE_TRAVELED -> dec(Math.round(v / 100.0)) + " km";
            default -> num(v);
        };
    }

    /** Libelle de valeur memoise sur (valeur, seuil, etat) : format d'axe et marque 100 %. */
    private String valueText(StatType t, long v, long th, boolean met) {
        int i = t.ordinal();
        if (cacheStr[i] == null || cacheVal[i] != v || cacheTh[i] != th || cacheMet[i] != met) {
            cacheVal[i] = v; cacheTh[i] = th; cacheMet[i] = met;
            cacheStr[i] = th > 0
                ? (met ? "\u2714 " : "") + axisValue(t, v, th) : axisValueNoTarget(t, v);
        }
        return cacheStr[i];
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float partialTick) {
        hits.clear();
        TutorialOverlay.beginFrame();
        // Sous l'aide ou le guide, la page ne voit pas la souris (realMouse* leur restent).
        boolean covered = help.isOpen() || TutorialOverlay.active();
        // Passing -1 for the mouse disables every hover on the page while the help or the tutorial
        // is open. Those two still get the real coordinates at the end of render.
        int mouseX = covered ? -1 : realMouseX, mouseY = covered ? -1 : realMouseY;
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 0);
        UiTheme t = Themes.current();
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        // Boutons du header, de droite a gauche.
        int y = Ui.contentTop(this) + 1;
        final String keyLabel = keyLabel();
        final String validate = "\u270b Valider";
        final String q = "\u2754", guide = "Guide";
        // Header buttons are placed from right to left, each 4 px left of the previous one. A
        // label's width change shifts every button to its left.
        final int qw = font.width(q) + 12, qx = x + w - qw;
        Ui.headerButton(g, font, qx, y, qw, q, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(qx, y, qx + qw, y + 14, "page_help", ""));
        final int gw = font.width(guide) + 12, gx = qx - 4 - gw;
        Ui.headerButton(g, font, gx, y, gw, guide, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(gx, y, gx + gw, y + 14, "tour", ""));
        // This zone spans from the Guide button to the right edge of the ? button, so both are
        // covered by one highlight.
        TutorialOverlay.mark(4, gx, y, qx + qw - gx, 14);
        final int hw = font.width(validate) + 14, kw = font.width(keyLabel) + 14;
        final int hx = gx - 4 - hw, kx = hx - 4 - kw;
        ValidationBadge.glow(g, hx, y, hw, 14);
        Ui.headerButton(g, font, hx, y, hw, validate, Ui.Kind.SECONDARY, mouseX, mouseY);
        ValidationBadge.badge(g, font, hx, y, hw);
        hits.add(new Hit(hx, y, hx + hw, y + 14, "open_help", ""));
        Ui.headerButton(g, font, kx, y, kw, keyLabel, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(kx, y, kx + kw, y + 14, "open_shop", ""));
        TutorialOverlay.mark(5, kx, y, kw, 14);
        // Appel au staff : le libelle passe en "Ma demande" quand une demande est deja en cours.
        final String call = AideClient.hasRequest() ? "\uD83D\uDD14 Ma demande" : "\uD83D\uDD14 Aide staff";
        final int cw = font.width(call) + 14, cx = kx - 4 - cw;
        Ui.headerButton(g, font, cx, y, cw, call, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(cx, y, cx + cw, y + 14, "call_staff", ""));
        // Sous-titre masque s'il reste moins de 90 px entre le titre et les boutons.
        String purpose = "Ton grade, les axes et objectifs a remplir pour monter.";
        // The subtitle is dropped when less than 90 px remain between the title and the leftmost
        // header button.
        if (cx - 6 - (x + font.width("Ma progression") + 8) < 90) purpose = "";
        y = Ui.pageHeaderBare(g, font, x, y, w, "Ma progression", purpose, cx);
        // Carte des premiers pas, au-dessus de la bande du grade.
        int cardH = FirstStepsCard.render(g, font, x, y, w, mouseX, mouseY);
        if (cardH > 0) TutorialOverlay.mark(3, x, y, w, 22);
        y += cardH;

        GradeDefinition currentGrade = ClientRankData.getCurrentGrade();
        GradeDefinition nextGrade = ClientRankData.getNextGrade();
        // Axes remplis et objectifs valides vers le grade suivant.
        int axesMet = 0, axesTotal = 0, objDone = 0;
        List<ObjectiveDefinition> nextObjs = nextGrade != null
            ? objectivesOf(nextGrade.id()) : List.of();
        if (nextGrade != null) {
            for (StatType st : TYPES) {
                if (!ClientRankData.isStatActive(st)) continue;
                long th = nextGrade.getThreshold(st);
                if (th > 0) {
                    axesTotal++;
                    if (nextGrade.statMet(st, ClientRankData::getStat, ClientRankData::isStatActive)) axesMet++;
                }
            }
            for (ObjectiveDefinition o : nextObjs) if (ClientRankData.isObjectiveValidated(o.id())) objDone++;
        }

        // Bande du grade : jauge des 10 phases, grade courant, grade suivant et avancement.
        renderGradeStrip(g, t, x, y, w, currentGrade, nextGrade, axesMet, axesTotal, objDone, nextObjs.size(),
            mouseX, mouseY);
        TutorialOverlay.mark(0, x, y, w, STRIP_H);
        // This is the strip height of 38 plus a 5 px gap.
        y += 43;

        // Deux bandeaux : axes a gauche (elargi hors petit ecran), objectifs a droite.
        boolean small = Hud.small(this);
        // On small screens the two bands split evenly. Otherwise the axes band gets 40 px extra,
        // capped at 268. For example, w = 500 gives lw = 268 and rw = 226.
        int lw = small ? (w - 6) / 2 : Math.min(268, (w - 6) / 2 + 40), rw = w - lw - 6;
        int bottom = Hud.innerBottom(this);
        int hh = bottom - y;
        wellTop = y; wellBottom = bottom; axesX1 = x; axesX2 = x + lw;
        t.well(g, x, y, lw, hh);
        int rx = x + lw + 6;
        t.well(g, rx, y, rw, hh);
        // Zones du guide pour les deux bandeaux.
        TutorialOverlay.mark(1, x, y, lw, hh);
        TutorialOverlay.mark(2, rx, y, rw, hh);

        int innerTop = y + 1, innerBottom = bottom - 1;

        // Axes, clippes a l'interieur du bandeau.
        g.enableScissor(x + 1, innerTop, x + lw - 1, innerBottom);
        int ay = y + 5 - barAxes.offset;
        if (axesTitleM.stale(nextGrade, axesMet, axesTotal, lw))
            axesTitleM.set(Ui.ellipsize(font, nextGrade != null
                ? "Axes \u2014 vers " + nextGrade.displayName() + "  " + axesMet + "/" + axesTotal : "Axes",
                lw - 30).toUpperCase(java.util.Locale.ROOT));
        ay = t.section(g, font, x + 6, ay, lw - 12 - 6, axesTitleM.get());
        int colW = lw - 4 - 6 - 4;
        for (StatType t2 : TYPES) {
            if (!ClientRankData.isStatActive(t2)) continue;
            // Culling : hors de la zone visible, l'axe n'est ni reformate ni dessine.
            if (ay + AXIS_ROW > innerTop && ay < innerBottom) renderAxis(g, t, t2, x + 2, ay, colW, nextGrade, currentGrade, innerTop, innerBottom);
            ay += AXIS_ROW;
        }
        // This is the content height without the scroll offset, plus 4 px of padding. The scroll
        // bar uses it to size its thumb and limit its range.
        int axesContent = ay + barAxes.offset - (y + 5) + 4;
        g.disableScissor();
        barAxes.render(g, x + lw - 3 - 6, y + 3, bottom - 3, axesContent, mouseX, mouseY);

        // Objectifs à valider
        g.enableScissor(rx + 1, innerTop, rx + rw - 1, innerBottom);
        int oy = y + 5 - barObjs.offset;
        int ow = rw - 12 - 6, ox = rx + 6;
        if (nextGrade == null) {
            oy = t.section(g, font, ox, oy, ow, "GRADE MAXIMUM");
            g.drawString(font, "\u2605 Grade maximum atteint \u2605", ox, oy + 2, Hud.accent(), false);
            oy += 14;
            oy = renderBelvedereBonus(g, t, rx + 2, ox, oy + 4, rw - 6 - 6, ow, innerTop, innerBottom, mouseX, mouseY);
        } else {
            if (objTitleM.stale(nextGrade, objDone, nextObjs.size(), ow))
                objTitleM.set(Ui.ellipsize(font, "Objectifs \u2014 " + nextGrade.displayName() + "  " + objDone + "/" + nextObjs.size(),
                    ow - 10).toUpperCase(java.util.Locale.ROOT));
            oy = t.section(g, font, ox, oy, ow, objTitleM.get());
            if (nextObjs.isEmpty()) { Ui.hint(g, font, ox, oy + 2, "Aucun objectif pour ce grade."); oy += 14; }
            for (ObjectiveDefinition obj : nextObjs) {
                oy = renderObjective(g, t, obj, rx + 2, oy, rw - 6 - 6, innerTop, innerBottom, mouseX, mouseY) + 2;
            }
            // Bonus Panorama, puis les objectifs des grades suivants.
            oy = renderBelvedereBonus(g, t, rx + 2, ox, oy + 4, rw - 6 - 6, ow, innerTop, innerBottom, mouseX, mouseY) - 4;
            // The bonus call returns 4 px short and this adds them back, which keeps the same
            // spacing before the upcoming section.
            oy = renderUpcoming(g, t, ox, oy + 4, ow);
        }
        int objContent = oy + barObjs.offset - (y + 5) + 4;
        g.disableScissor();
        barObjs.render(g, rx + rw - 3 - 6, y + 3, bottom - 3, objContent, mouseX, mouseY);

        Hud.renderHint(this, g, font);
        // Widgets are drawn after the page content. Tooltips come next, then the help and the
        // tutorial last so they stay on top of everything.
        super.render(g, mouseX, mouseY, partialTick);
        FirstStepsCard.renderTooltip(g, font, mouseX, mouseY);
        // Bulles de phase et de Panorama d'abord, sinon la bulle simple du bouton survole.
        if (!renderHitTooltip(g, mouseX, mouseY))
            Hud.tooltip(g, font, simpleTip(mouseX, mouseY), mouseX, mouseY);
        help.render(g, font, width, height, realMouseX, realMouseY);
        TutorialOverlay.render(g, font, width, height, realMouseX, realMouseY);
    }

    /** Libelle du bouton des Clefs de Vote, memoise sur le nombre de clefs. */
    private String keyLabel() {
        // The count adds the keys from the rank data and the key items carried by the player. The
        // label is rebuilt only when the sum changes.
        long k = ClientRankData.getOwnVoteKeys() + VoteKeyWallet.clientItems(minecraft.player);
        if (keyText == null || keyCount != k) {
            keyCount = k;
            keyText = "\uD83D\uDDDD " + VoteShopScreen.formatKeys(k) + " clefs";
        }
        return keyText;
    }

    // --- Infobulles ---

    /** Bulle en mots simples par objet cliquable, sinon null. */
    private String simpleTip(int mouseX, int mouseY) {
        for (Hit h : hits) {
            // Zones here exclude their right edge and include their bottom edge.
            if (mouseX < h.x1() || mouseX >= h.x2() || mouseY < h.y1() || mouseY > h.y2()) continue;
            // The first zone under the mouse decides the result, even when its kind has no
            // tooltip.
            return switch (h.kind()) {
                case "open_help" -> ValidationBadge.count() > 0 ? ValidationBadge.tooltip()
                    : TIP_VALIDATE;
                case "open_shop" -> TIP_KEYS;
                case "verify" -> TIP_CALL;
                case "eta" -> TIP_ETA;
                case "page_help" -> TIP_HELP;
                case "tour" -> TIP_TOUR;
                default -> null;
            };
        }
        return null;
    }

    // Bulles des boutons.
    private static final String TIP_VALIDATE =
        "Aide les autres joueurs : va voir leurs chantiers et valide leurs objectifs.";
    private static final String TIP_KEYS =
        "Tes Clefs de Vote. Clic : ouvrir la Boutique.";
    private static final String TIP_CALL =
        "Demande aux joueurs de venir verifier cet objectif sur place. Lance l'appel depuis ton chantier.";
    private static final String TIP_ETA = "Temps estime a ton rythme recent.";
    private static final String TIP_HELP = "Comment marche la progression";
    private static final String TIP_TOUR = "Le guide de Ranks pas a pas : en entier ou par chapitre.";

    /** Bulles des phases et du Panorama ; vrai si l'une d'elles a pris la main. */
    private boolean renderHitTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (Hit h : hits) {
            // Phase zones win first. This returns true even when PhaseScreen gives no tooltip, so
            // the simple tooltip stays hidden over a segment.
            if ("phase".equals(h.kind()) && mouseX >= h.x1() && mouseX < h.x2()
                    && mouseY >= h.y1() && mouseY <= h.y2()) {
                List<Component> tip = PhaseScreen.tooltip(parsePhase(h.value()));
                if (tip != null) g.renderComponentTooltip(font, tip, mouseX, mouseY);
                return true;
            }
            // Panorama : bulle d'aide du carnet.
            boolean belv = "belvedere".equals(h.kind()) || "verify".equals(h.kind()) && "p4_belvedere".equals(h.value());
            // belv is true for a Panorama zone, or for a verify zone on p4_belvedere; && binds
            // tighter than || in that test.
            if (belv && mouseX >= h.x1() && mouseX < h.x2() && mouseY >= h.y1() && mouseY <= h.y2()) {
                CarnetUi.tip(g, font, mouseX, mouseY, width, BelvedereHelp.when(), null);
                return true;
            }
        }
        return false;
    }

    /** Page d'aide de la progression. */
    private static java.util.List<String> helpLines() {
        java.util.List<String> l = new java.util.ArrayList<>();
        int grades = ClientRankData.getGrades().size();
        l.add("\u00a76MONTER EN GRADE");
        l.add("\u00a7f\u2022 " + (grades > 0 ? grades + " grades" : "Les grades")
            + " repartis en 10 phases (la jauge en haut). Clic sur une phase ou un nom de grade : ses grades, seuils et objectifs.");
        l.add("\u00a7f\u2022 Tu montes tout seul : des que tous les axes ET tous les objectifs du grade suivant sont remplis, le serveur te promeut (plusieurs grades d'un coup si tout est deja fait).");
        l.add("");
        l.add("\u00a76LES AXES (a gauche)");
        l.add("\u00a7f\u2022 Tes statistiques de jeu : temps actif, jours de connexion, blocs, distance, recoltes...");
        l.add("\u00a7f\u2022 La barre devient verte quand le seuil est atteint. \u00ab (ou ...) \u00bb : l'un OU l'autre suffit.");
        l.add("\u00a7f\u2022 \u00ab ~12 min \u00bb : temps estime a ton rythme des 15 dernieres minutes (cache s'il est inconnu).");
        l.add("");
        l.add("\u00a76LES OBJECTIFS (a droite)");
        l.add("\u00a7f\u2022 Ils sont valides par les autres joueurs, sur place. Va sur ton chantier puis clique \u00a7eAppeler\u00a7f : ta position devient le lieu a verifier et les joueurs connectes sont invites a venir voter.");
        l.add("\u00a7f\u2022 \u23f3 : appel en cours, les validateurs ont ce temps pour venir. Tu pourras rappeler ensuite.");
        l.add("\u00a7f\u2022 \u00ab A preparer \u00bb : les objectifs des grades suivants, pour t'organiser a l'avance.");
        l.add("\u00a7f\u2022 Panorama : cree-le depuis son bouton Creer (carnet de voyage), il est valide de la meme facon.");
        l.add("");
        l.add("\u00a76LES BOUTONS DU HAUT");
        l.add("\u00a7f\u2022 \u00a7e\u270b Valider\u00a7f : la liste des chantiers des autres joueurs, a aller verifier (le detail des regles est dans Communaute \u203a Reputation).");
        l.add("\u00a7f\u2022 \u00a7e\uD83D\uDDDD clefs\u00a7f : tes Clefs de Vote, a depenser dans la Boutique.");
        l.add("\u00a7f\u2022 \u00a7eGuide\u00a7f : le guide de Ranks pas a pas, en entier ou par chapitre.");
        return l;
    }

    /** Index de phase stocke dans une hitbox ("3" -> 3), 0 si invalide. */
    private static int parsePhase(String v) {
        // 0 is never a valid phase, so a bad value is rejected by the 1..PHASES check when
        // clicking.
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    protected void init() {
        super.init();
        TutorialOverlay.onHudOpened();
        // Le guide actif ferme l'aide.
        if (TutorialOverlay.active()) help.close();
        // Redemande l'etat du carnet de voyage (Panorama).
        TravelLogClient.requestRefresh();
    }

    /**
     * Bonus "Panorama" sous les objectifs. Rien une fois le panorama valide. Si l'objectif
     * p4_belvedere existe, il s'affiche des que son grade est atteint et tant qu'il n'est pas
     * valide ; sinon une ligne Creer/Voir mene a l'ecran du panorama.
     */
    private int renderBelvedereBonus(GuiGraphics g, UiTheme t, int x, int ox, int y, int w, int ow,
                                     int clipTop, int clipBottom, int mouseX, int mouseY) {
        TravelLogSyncPacket.BelvedereView own = TravelLogClient.ownBelvedere();
        // A validated panorama hides the whole bonus, and the method returns y unchanged so
        // nothing below moves.
        if (own != null && Belvedere.Status.byName(own.status()) == Belvedere.Status.VALIDATED) return y;
        // Rien tant que les objectifs et les grades ne sont pas charges.
        if (ClientRankData.getObjectives().isEmpty() || ClientRankData.getGrades().isEmpty()) return y;
        ObjectiveDefinition bel = null;
        for (ObjectiveDefinition o : ClientRankData.getObjectives())
            if ("p4_belvedere".equals(o.id())) { bel = o; break; }
        if (bel != null) {
            int at = gradeIndexOf(bel.gradeId());
            // The objective is skipped if its grade is unknown, not reached yet (index above the
            // current one), or already validated.
            if (at < 0 || at > ClientRankData.getGradeIndex() || ClientRankData.isObjectiveValidated(bel.id()))
                return y;
            y = t.section(g, font, ox, y, ow, "BONUS \u2014 PANORAMA");
            return renderObjective(g, t, bel, x, y, w, clipTop, clipBottom, mouseX, mouseY) + 2;
        }
        y = t.section(g, font, ox, y, ow, "PANORAMA");
        int rh = 34;
        // An off-screen row returns the same height it would take when drawn, so the layout below
        // does not jump while scrolling.
        if (y + rh <= clipTop || y >= clipBottom) return y + rh + 2;
        t.rowStrip(g, x, y, w, rh, Hud.accent(), false, false);
        // Both memos are rebuilt together under the title memo's signature, so belvHintM never
        // goes stale on its own. The signature covers only whether a panorama exists and the
        // width.
        if (belvTitleM.stale(null, own == null ? 0 : 1, w, 0)) {
            belvTitleM.set(Ui.ellipsize(font, own == null ? "Creer un panorama" : "Mon panorama", w - 16 - ACTION_W));
            belvHintM.set(Ui.ellipsize(font, own == null
                ? "Ton point de vue, valide par le staff." : "En attente de validation du staff.", w - 16 - ACTION_W));
        }
        g.drawString(font, belvTitleM.get(), x + 6, y + 4, t.tWell, false);
        g.drawString(font, belvHintM.get(), x + 6, y + 14, t.tWellHint, false);
        int bx = x + w - 4 - ACTION_W, by = y + (rh - 16) / 2;
        boolean inBand = mouseY >= clipTop && mouseY <= clipBottom;
        Ui.button(g, font, bx, by, ACTION_W, 16, own == null ? "Creer" : "Voir",
            own == null ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY,
            inBand ? mouseX : -1, inBand ? mouseY : -1);
        // The hitbox is cut to the visible part of the button. A button half outside the band is
        // clickable only where it is drawn, and one fully outside adds no hit.
        int h1 = Math.max(by, clipTop), h2 = Math.min(by + 16, clipBottom);
        if (h2 > h1) hits.add(new Hit(bx, h1, bx + ACTION_W, h2, "belvedere", ""));
        return y + rh + 2;
    }

    /** Index d'un grade par id, -1 si inconnu. */
    static int gradeIndexOf(String id) {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        for (int i = 0; i < grades.size(); i++) if (grades.get(i).id().equals(id)) return i;
        return -1;
    }

    /**
     * Bande du grade : jauge segmentee des 10 phases, puis grade courant, grade suivant et
     * avancement global.
     */
    private void renderGradeStrip(GuiGraphics g, UiTheme t, int x, int y, int w,
                                  GradeDefinition cur, GradeDefinition next,
                                  int axesMet, int axesTotal, int objDone, int objTotal, int mouseX, int mouseY) {
        t.well(g, x, y, w, STRIP_H);
        int gx = x + 6, gw = w - 12, gy = y + 5, gh = 14;
        int phase = cur != null ? cur.phase() : 0;

        // Jauge des 10 phases : courante en relief, visitees assombries, futures grises.
        drawPhaseGauge(g, font, t, gx, gy, gw, gh, phase, 0, mouseX, mouseY);
        // Zones cliquables : chaque segment ouvre l'ecran de sa phase.
        for (int i = 0; i < PHASES; i++) hits.add(new Hit(
            gx + i * gw / PHASES, gy - 1, gx + (i + 1) * gw / PHASES, gy + gh + 1, "phase", DIGITS[i]));

        // Grade courant -> suivant : chaque nom ouvre l'ecran de sa phase.
        int ty = gy + gh + 5;
        // The phase hitboxes are already added at this point. While the grade is still loading,
        // the gauge stays clickable and only the names and badge are skipped.
        if (cur == null) { Ui.hint(g, font, x + 6, ty + 1, "(chargement...)"); return; }
        if (gradeBadgeM.stale(null, ClientRankData.getGradeIndex(), ClientRankData.getGrades().size(), 0))
            gradeBadgeM.set("Grade " + (ClientRankData.getGradeIndex() + 1) + " / " + ClientRankData.getGrades().size());
        String badge = gradeBadgeM.get();
        int bw = t.badge(g, font, x + w - 6, ty, badge, t.tWellDim, t.wellFill());

        int maxX = x + w - 6 - bw - 6, tx = x + 6;
        int curX = tx;
        RankIcons.drawPhase(g, cur.phase(), tx, ty, 9); tx += 12;
        if (curNameM.stale(cur, maxX - tx, 0, 0))
            curNameM.set(Ui.ellipsize(font, cur.displayName(), Math.max(20, maxX - tx - 14)));
        String name = curNameM.get();
        tx = g.drawString(font, name, tx, ty + 1, t.style(0xFF000000 | cur.color()), t.dark);
        // The second phase icon follows the name. tx += 19 reserves its width plus a gap, and the
        // hitbox below ends at tx - 4 so it covers the name and both icons.
        RankIcons.drawPhase(g, cur.phase(), tx + 2, ty, 9); tx += 19;
        hits.add(new Hit(curX, ty - 1, tx - 4, ty + 10, "phase", phaseKey(cur.phase())));

        if (next != null && tx < maxX) {
            if (nextNameM.stale(next, maxX - tx, 0, 0)) {
                String nx = "\u27A1 " + next.displayName();
                nextNameM.set(Ui.ellipsize(font, nx, maxX - tx));
                // Whether the name was cut is only known when the memo is rebuilt. It is stored
                // beside the memo so frames that reuse the cached text still know it.
                nextNameCut = !nextNameM.get().equals(nx);
            }
            String nl = nextNameM.get(); boolean cut = nextNameCut;
            int nextX = tx;
            tx = g.drawString(font, nl, tx, ty + 1, t.style(0xFF000000 | next.color()), false);
            hits.add(new Hit(nextX, ty - 1, tx, ty + 10, "phase", phaseKey(next.phase())));
            // L'avancement ne s'affiche que si le nom du grade suivant n'est pas tronque.
            if (!cut) {
                // Both counts are packed into one long each, count in the high bits and total in
                // the low 16 bits. For example, 3 met out of 5 gives 3 << 16 | 5 = 196613. Two
                // signatures stay distinct only while each total fits in 16 bits.
                if (restM.stale(null, (long) axesMet << 16 | axesTotal,
                    (long) objDone << 16 | objTotal, maxX - tx))
                    restM.set(Ui.ellipsize(font,
                        "  Axes " + axesMet + "/" + axesTotal + " \u00b7 Objectifs " + objDone + "/" + objTotal,
                        maxX - tx));
                g.drawString(font, restM.get(), tx, ty + 1, t.tWellDim, false);
            }
        }
    }

    /** Chiffres des 10 phases. */
    private static final String[] DIGITS = {"1","2","3","4","5","6","7","8","9","10"};

    /** Cle de hitbox d'une phase, vide si hors bornes. */
    private static String phaseKey(int phase) { return phase >= 1 && phase <= PHASES ? DIGITS[phase - 1] : ""; }

    /**
     * Jauge segmentee des phases : couleur propre de chaque segment, relief sur la phase
     * courante, teinte attenuee sur les visitees et gris sur les futures. {@code selected}
     * encadre une phase et la marque d'un chevron (0 : aucune).
     */
    static void drawPhaseGauge(GuiGraphics g, net.minecraft.client.gui.Font font, UiTheme t,
                               int gx, int gy, int gw, int gh, int phase, int selected, int mouseX, int mouseY) {
        // Creux de la jauge.
        UiTheme.sunken(g, gx - 1, gy - 1, gw + 2, gh + 2, t.barTrack);
        for (int i = 0; i < PHASES; i++) {
            // Boundaries multiply before dividing, so the remainder pixels spread across the
            // segments. With gw = 305, segments start at 0, 30, 61, 91 and so on, and the last one
            // ends exactly at gw. drawPhaseGauge and the phase hitboxes use the same formula, so
            // they line up.
            int a = gx + i * gw / PHASES, b = gx + (i + 1) * gw / PHASES;
            int col = 0xFF000000 | PHASE_COLORS[i];
            int tc;
            // phase is 1-based and i is 0-based. phase 0, used when no grade is loaded, draws
            // every segment as future. Likewise, selected 0 frames nothing.
            if (i + 1 == phase) {
                UiTheme.rect(g, a + 1, gy, b - a - 2, gh, col);
                UiTheme.rect(g, a + 1, gy, b - a - 2, 4, UiTheme.lighten(col, 0.35f));
                UiTheme.rect(g, a + 1, gy + gh - 4, b - a - 2, 4, UiTheme.darken(col, 0.30f));
                UiTheme.frame(g, a, gy - 1, b, gy + gh + 1, UiTheme.lighten(col, 0.50f));
                tc = 0xFF1A1206;
            } else if (i + 1 < phase) {
                // Visitee : teinte de la phase assombrie, chiffre clair.
                int d = UiTheme.darken(col, 0.60f);
                Hud.bevel(g, a + 1, gy, b - 1, gy + gh, d, UiTheme.lighten(d, 0.20f), 0xFF080A0E);
                tc = 0xFFEEF1F6;
            } else {
                int base = t.dark ? t.barTrack.fill() : 0xFF5E4A36;
                Hud.bevel(g, a + 1, gy, b - 1, gy + gh, UiTheme.lighten(base, 0.12f), UiTheme.lighten(base, 0.25f),
                    UiTheme.darken(base, 0.40f));
                tc = t.dark ? UiTheme.lighten(base, 0.62f) : 0xFFF2E6C8;
            }
            String n = DIGITS[i];
            UiTheme.text(g, font, n, (a + b) / 2 - font.width(n) / 2, gy + 3, tc, false);
            // Segment survole : liseré clair.
            boolean hov = mouseX >= a && mouseX < b && mouseY >= gy - 1 && mouseY <= gy + gh + 1;
            if (i + 1 == selected) {
                UiTheme.frame(g, a, gy - 1, b, gy + gh + 1, 0xFFFFF5E6);           // bord vif
                UiTheme.frame(g, a + 1, gy, b - 1, gy + gh, 0xFF1A1206);
                int mid = (a + b) / 2;                                     // chevron ▼ en dessous
                UiTheme.rect(g, mid - 2, gy + gh + 2, 5, 1, 0xFFFFF5E6);
                UiTheme.rect(g, mid - 1, gy + gh + 3, 3, 1, 0xFFFFF5E6);
            } else if (hov) {
                UiTheme.frame(g, a, gy - 1, b, gy + gh + 1, UiTheme.lighten(col, 0.60f));
            }
        }
    }

    // Signatures des caches de nom (alternative) et de temps estime, par axe.
    private final int[] nameAlt = new int[TYPES.length];
    private final int[] etaMin = new int[TYPES.length];

    // Caches par axe : valeur raccourcie et nom tronque, avec leurs sources.
    private final String[] shortFrom = new String[TYPES.length];
    private final String[] shortVal = new String[TYPES.length];
    private final String[] cutFrom = new String[TYPES.length];
    private final String[] cutName = new String[TYPES.length];
    private final int[] cutRoom = new int[TYPES.length];

    /** Une condition : icone, nom, temps estime, valeur actuelle, puis la barre de progression
     * en dessous. L'etat "100 %" passe sur le nom et la valeur (vert + coche). */
    private void renderAxis(GuiGraphics g, UiTheme t, StatType stat, int x, int y, int w, GradeDefinition next,
                            GradeDefinition cur, int clipTop, int clipBottom) {
        long value = ClientRankData.getStat(stat);
        long th = next != null ? next.getThreshold(stat) : 0;
        // If there is no threshold (next grade missing or th <= 0), the axis counts as met and
        // statMet is never called. That also avoids calling statMet on a null next.
        boolean met = th <= 0 || next.statMet(stat, ClientRankData::getStat, ClientRankData::isStatActive);

        g.renderItem(icon(stat), x + 2, y + 1);
        // The check mark is shown only when a real threshold exists. Axes without a target are
        // "met" for colour and bar purposes but get no check.
        String val = valueText(stat, value, th, met && th > 0);
        String name = nameOf(stat, next);
        // Temps estime : seulement si l'axe n'est pas rempli et si GradeEta en donne un.
        String eta = met ? null : etaText(stat, th - value);
        int green = t.style(0xFF6FE36F);

        // Blocs : le suffixe " blocs" saute quand la ligne deborde.
        if ((stat == StatType.BLOCKS_PLACED || stat == StatType.BLOCKS_BROKEN)
            && font.width(name) + font.width(val) + 40 > w && val.endsWith(" blocs")) {
            int i = stat.ordinal();
            // This compares references, not text. It works because valueText returns the same
            // String instance until its signature changes, so a new instance means a new value.
            if (shortFrom[i] != val) { shortFrom[i] = val;
                shortVal[i] = val.substring(0, val.length() - 6); }
            val = shortVal[i];
        }
        int vw = font.width(val);
        // Le temps estime disparait s'il ne tient pas avec le nom et la valeur.
        int ew = eta == null ? 0 : font.width(eta) + 6;
        // The time estimate is dropped when name, value and estimate together plus 30 px would
        // exceed the row width.
        if (ew > 0 && font.width(name) + vw + ew + 30 > w) ew = 0;
        // Nom tronque a la place restante.
        int i = stat.ordinal(), room = w - 30 - vw - ew;
        // nameOf also returns a cached instance, so the reference comparison catches a name
        // change. A new available width (room) redoes the ellipsizing even when the name is the
        // same.
        if (cutFrom[i] != name || cutRoom[i] != room) {
            cutFrom[i] = name; cutRoom[i] = room;
            cutName[i] = Ui.ellipsize(font, name, room);
        }
        g.drawString(font, cutName[i], x + 22, y + 1,
            met && th > 0 ? green : t.tWellDim, false);
        if (ew > 0) {
            int ex = x + w - 4 - vw - ew;
            g.drawString(font, eta, ex, y + 1, t.tWellDim, false);
            // Le survol explique ce que signifie ce temps.
            if (y >= clipTop && y + 10 <= clipBottom)
                hits.add(new Hit(ex, y, ex + ew - 6, y + 10, "eta", ""));
        }
        g.drawString(font, val, x + w - 4 - vw, y + 1,
            met && th > 0 ? green : t.tWell, false);
        // Axes that are met fill the bar. Otherwise the ratio is capped at 1 so a value past the
        // threshold never overflows the bar.
        float frac = met ? 1f : (th > 0 ? Math.min(1f, (float) value / th)
                                         : 1f);
        t.progress(g, x + 22, y + 11, w - 26, 5, frac, met ? BAR_MET : BAR_TODO);
    }

    // Caches des libelles d'axe : nom (+ alternative) et temps estime.
    private final String[] nameCache = new String[TYPES.length];
    private final String[] etaStr = new String[TYPES.length];

    private String nameOf(StatType stat, GradeDefinition next) {
        StatType alt = next != null ? next.alternativeOf(stat) : null;
        int a = alt == null ? -1 : alt.ordinal(), i = stat.ordinal();
        if (nameCache[i] == null || nameAlt[i] != a) {
            nameAlt[i] = a;
            nameCache[i] = alt == null ? axisLabel(stat) : axisLabel(stat) + " (ou " + axisLabel(alt).toLowerCase() + ")";
        }
        return nameCache[i];
    }

    /** Temps estime formate, cache sur les minutes ; null s'il est inconnu. */
    private String etaText(StatType stat, long remaining) {
        int m = GradeEta.minutes(stat, remaining);
        // A negative result from GradeEta means the estimate is unknown, so no text is shown.
        if (m < 0) return null;
        int i = stat.ordinal();
        if (etaStr[i] == null || etaMin[i] != m) { etaMin[i] = m; etaStr[i] = GradeEta.format(m); }
        return etaStr[i];
    }

    /** Une ligne-carte objectif : nom et description, puis a droite l'etat valide, le compte a
     * rebours de l'appel en cours, ou le bouton Appeler (Creer pour un panorama pas encore cree). */
    private int renderObjective(GuiGraphics g, UiTheme t, ObjectiveDefinition obj, int x, int y,
                                int w, int clipTop, int clipBottom, int mouseX, int mouseY) {
        boolean validated = ClientRankData.isObjectiveValidated(obj.id());
        boolean submitted = ClientRankData.isOwnObjectiveSubmitted(obj.id());
        long remaining = ClientRankData.getOwnSubmissionRemaining(obj.id());
        boolean timer = remaining > 0 && !validated;
        boolean lamps = t.hasLamps();
        int textW = w - 12 - ACTION_W - 6 - (lamps ? 12 : 0);
        java.util.List<FormattedCharSequence> desc = desc(obj, Math.max(40, textW));
        // The height is the larger of a minimum (24, or 32 while a call timer shows) and 8 px plus
        // 10 px for each of the name and description lines. For example, two description lines
        // give 8 + 30 = 38. An off-screen row still returns this same height, so rows below keep
        // their positions while scrolling.
        int rh = Math.max(timer ? 32 : 24, 8 + (1 + desc.size()) * 10);
        // Culling : hors de la zone visible, la ligne ne dessine rien.
        if (y + rh <= clipTop || y >= clipBottom) return y + rh;
        int green = t.style(0xFF6FE36F);
        // The left stripe colour follows the state: green when validated, accent when submitted,
        // red otherwise.
        int bar = validated ? green : submitted ? Hud.accent() : 0xFFE05A5A;
        t.rowStrip(g, x, y, w, rh, bar, false, false);

        // The name memo is only recomputed on a width change. It is cleared with the other
        // per-objective memos when objectivesOf sees a new objective list.
        TextMemo nm = TextMemo.of(objNameM, obj.id(), 256);
        if (nm.stale(null, w, 0, 0))
            nm.set(Ui.ellipsize(font, obj.displayName(), w - 16 - ACTION_W));
        g.drawString(font, nm.get(), x + 6, y + 4,
            validated ? green : t.tWell, false);
        int ty = y + 14;
        for (FormattedCharSequence line : desc) {
            g.drawString(font, line, x + 6, ty, t.tWellHint, false);
            ty += 10;
        }

        int bx = x + w - 4 - ACTION_W;
        boolean inBand = mouseY >= clipTop && mouseY <= clipBottom;
        // When the theme draws lamps and statusLamp reports success, the text goes beside the
        // lamp. Otherwise a badge is drawn on its own.
        if (validated) {
            String ok = "\u2714 valide";
            if (lamps && t.statusLamp(g, x + w - 12, y + (rh - 14) / 2, UiTheme.Lamp.OK))
                g.drawString(font, ok, x + w - 16 - font.width(ok), y + (rh - 8) / 2, green, t.dark);
            else t.badge(g, font, x + w - 4, y + (rh - 11) / 2, ok, green, t.row.fill());
        } else if (timer) {
            // Appel en cours : compte a rebours, lampe d'attente dans les themes qui en ont.
            if (lamps) t.statusLamp(g, bx - 11, y + 4, UiTheme.Lamp.WAIT);
            TextMemo tm = TextMemo.of(objTimerM, obj.id(), 256);
            if (tm.stale(null, remaining, 0, 0))
                tm.set("\u23F3 " + remaining + " s");
            // No hitbox is added while a call is running, so the disabled countdown button cannot
            // send a second request.
            Ui.button(g, font, bx, y + 4, ACTION_W, 14, tm.get(), Ui.Kind.DISABLED, mouseX, mouseY);
            String h = "appel envoye"; g.drawString(font, h, bx + ACTION_W / 2 - font.width(h) / 2, y + 20, t.tWellHint, false);
        } else {
            int by2 = y + (rh - 16) / 2;
            if (lamps) t.statusLamp(g, bx - 11, y + (rh - 14) / 2, UiTheme.Lamp.TODO);
            // Panorama pas encore cree : le bouton mene a son ecran.
            boolean create = "p4_belvedere".equals(obj.id())
                && TravelLogClient.ownBelvedere() == null;
            Ui.button(g, font, bx, by2, ACTION_W, 16, create ? "Creer" : "Appeler",
                create ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY,
                inBand ? mouseX : -1, inBand ? mouseY : -1);
            // La hitbox suit le bouton clippe exactement comme son fond : jamais de clic
            // atteignable la ou rien n'est dessine.
            int h1 = Math.max(by2, clipTop), h2 = Math.min(by2 + 16, clipBottom);
            if (h2 > h1) hits.add(new Hit(bx, h1, bx + ACTION_W, h2,
                create ? "belvedere" : "verify", obj.id()));
        }
        return y + rh;
    }

    /** Objectifs des grades apres le suivant, listes a l'avance pour s'organiser. */
    private int renderUpcoming(GuiGraphics g, UiTheme t, int x, int y, int w) {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        int gi = ClientRankData.getGradeIndex();
        // This lists grades gi + 2 to gi + 4. gi + 1 is the next grade, whose objectives are
        // already shown above, and the bound is capped at the list size.
        int from = gi + 2, to = Math.min(grades.size(), gi + 5); // les 3 grades d'apres le suivant
        boolean shown = false;
        for (int k = from; k < to; k++) {
            List<ObjectiveDefinition> ups = objectivesOf(grades.get(k).id());
            if (ups.isEmpty()) continue;
            // The section header is drawn only once, before the first grade that has objectives.
            // If none have any, nothing is drawn and y is unchanged.
            if (!shown) { y = t.section(g, font, x, y, w, "A PREPARER (GRADES SUIVANTS)"); shown = true; }
            GradeDefinition gd = grades.get(k);
            TextMemo gm = TextMemo.of(upGradeM, gd.id(), 64);
            if (gm.stale(gd, w, 0, 0)) gm.set(Ui.ellipsize(font, gd.displayName(), w));
            g.drawString(font, gm.get(), x, y, t.style(0xFF000000 | gd.color()), false);
            y += 12;
            for (ObjectiveDefinition obj : ups) {
                boolean validated = ClientRankData.isObjectiveValidated(obj.id());
                TextMemo um = TextMemo.of(upLineM, obj.id(), 256);
                if (um.stale(null, validated ? 1 : 0, w, 0))
                    um.set(Ui.ellipsize(font, (validated ? "\u2714 " : "\u2022 ") + obj.displayName(), w - 8));
                g.drawString(font, um.get(), x + 8, y,
                    validated ? t.style(0xFF6FE36F) : t.tWellDim, false);
                y += 11;
            }
            y += 4;
        }
        return y;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // L'aide capture la roulette ; sinon le bandeau sous le curseur defile.
        if (help.mouseScrolled(scrollY)) return true;
        // The split is at the right edge of the axes band. Anything to its left scrolls the axes,
        // anything else scrolls the objectives, 12 px per step.
        if (mouseX < axesX2) barAxes.scroll(scrollY, 12); else barObjs.scroll(scrollY, 12);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Le guide capture le clic en premier.
        if (TutorialOverlay.mouseClicked(mouseX, mouseY)) return true;
        // L'aide capture le clic d'abord : sa croix/ok ferme, et un clic dans le panneau ne declenche rien derriere.
        if (help.mouseClicked(mouseX, mouseY, button)) return true;
        // Onglets : l'onglet courant (0) ne fait rien.
        int tab = Hud.tabAt(this, mouseX, mouseY);
        // A click on any tab is consumed. Only a tab other than the current one (0) changes page.
        if (tab >= 0) { if (tab != 0) ClientRankData.openHudPage(tab); return true; }
        // Carte des premiers pas.
        if (FirstStepsCard.mouseClicked(mouseX, mouseY)) return true;
        // Barres de defilement des bandeaux.
        if (barAxes.mouseClicked(mouseX, mouseY, button) || barObjs.mouseClicked(mouseX, mouseY, button)) {
            // A click that starts a scroll-bar drag is consumed here, so the page zones below
            // never receive it.
            return true;
        }
        // Zones cliquables du dernier rendu.
        for (Hit h : hits) {
            if (mouseX >= h.x1() && mouseX <= h.x2() && mouseY >= h.y1() && mouseY <= h.y2()) {
                switch (h.kind()) {
                    case "open_help" -> ClientRankData.openPeerValidationScreen();
                    case "page_help" -> help.open("Progression : comment ca marche ?", helpLines());
                    case "tour" -> TutorialOverlay.replay();
                    case "open_shop" -> ClientRankData.openHudPage(10);
                    case "call_staff" -> { if (minecraft != null) minecraft.setScreen(new AideCallScreen(this)); }
                    case "verify" -> PacketDistributor.sendToServer(new RequestVerificationPacket(h.value()));
                    case "belvedere" -> { if (minecraft != null) minecraft.setScreen(new BelvedereScreen(this)); }
                    case "phase" -> { int p = parsePhase(h.value());
                        if (p >= 1 && p <= PHASES && minecraft != null) minecraft.setScreen(new PhaseScreen(this, p)); }
                    default -> { }
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // L'aide, puis les barres de defilement, captent le glissement.
        if (help.mouseDragged(mx, my, btn)) return true;
        if (barAxes.mouseDragged(mx, my, btn) || barObjs.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        // Both bars are released before testing, so neither keeps a drag state when only one was
        // active.
        boolean a = barAxes.mouseReleased(btn), b = barObjs.mouseReleased(btn);
        if (a || b) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (TutorialOverlay.keyPressed(keyCode)) return true;
        // L'aide capte les touches d'abord.
        if (help.keyPressed(keyCode)) return true;
        // La touche Ranks passe a l'onglet suivant au lieu de fermer l'ecran.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            ClientRankData.openHudPage(Hud.nextPage(0)); return true;
        }
        // Escape closes the screen here directly, after the tutorial and the help have had the
        // chance to consume it.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
