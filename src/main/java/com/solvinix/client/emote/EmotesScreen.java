package com.solvinix.client.emote;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.crate.NewBadges;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.gesture.GestureKeys;
import com.solvinix.client.loot.LootView;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.ArmorSkinActionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Emotes screen. On the left a list of emotes grouped in sections (premium, each
 * rarity, base pack, other free ones); on the right the selected emote played on a
 * turnable player with its description, provenance and how to use it. The cosmetic
 * crate sits as a row above both.
 */
public class EmotesScreen extends Screen {

    private static final int ROW_H = 18;
    private static final int CRATE_H = 32;
    private static final int TILE_GAP = 3;
    private static final int MAX_TILES = 5;

    // ── preview yaw, dragged by hand ──
    private float previewYaw;
    private boolean turning;
    private double lastTurnX;

    // ── click targets ──
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    private final List<Hit> hits = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();

    private final HelpOverlay help = new HelpOverlay();

    /** The emote open in the preview. */
    private static String selected;

    private int left, listRight, right, listTop, listBottom, totalContentHeight;
    private String tip;

    private record Row(GestureDefs.Def def, ArmorSkins.Rarity rarity, boolean usable,
                       String badge, String tip) {}

    private record Section(String title, int color, List<Row> rows) {}

    // ── rebuild cache ──
    private int cachedVersion = -1;
    private EmoteCatalog.Table cachedTable;
    private Object cachedLoot;

    private final List<Section> sections = new ArrayList<>();
    private String subtitle = "";

    /** One tile per openable crate, with the values its labels were built for. */
    private final ArmorSkins.Crate[] tileCrate = new ArmorSkins.Crate[MAX_TILES];
    private final int[] tileCount = new int[MAX_TILES];
    private final ArmorSkins.Crate[] labelCrate = new ArmorSkins.Crate[MAX_TILES];
    private final int[] labelCount = new int[MAX_TILES];
    private final int[] labelFragments = new int[MAX_TILES];
    /** Per-tile strings built on relabel, not every frame. */
    private final String[] tileLabel = new String[MAX_TILES];
    private final String[] tileTip = new String[MAX_TILES];
    private final String[] tileAtCrate = new String[MAX_TILES];
    /** The tile width the labels were last built at: a resize relabels every tile. */
    private int labelWidth = -1;

    /** Info strings wrapped once per selection and width, not once per frame. */
    private List<FormattedCharSequence> hintLines = List.of();
    private String hintFor;
    private int hintWidth = -1;

    /** Detail labels built in layoutInfo. */
    private String kindLine = "", stateLine = "", badgeText = "";
    private int badgeColor, sourceColor;
    /** Last cursor position, for the buttons drawn in the source card. */
    private int lastMouseX, lastMouseY;

    private List<FormattedCharSequence> sourceLines = List.of(), useLines = List.of();

    /** Detail pane width from which the preview and the info sit side by side. */
    static final int SIDE_MIN_W = 250;
    private static final int HINT_H = 13;
    private static final int DESC_LINES = 4, CARD_H = 34;

    // ── lifecycle ──

    public EmotesScreen() { super(Component.literal("Emotes")); }

    /** Open on this emote, if the catalog knows it. */
    public static void select(String id) {
        // Ids the catalog does not know leave the previous selection as it is.
        GestureDefs.Def d = EmoteCatalog.defOf(id);
        if (d != null) selected = d.id();
    }

    @Override public boolean isPauseScreen() { return false; }

    /** Hud.renderBackdrop dims the world instead. */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // ── data ──

    /** Rebuild the sections from the live catalog. Cached on (collection version, table, loot). */
    private void rebuild() {
        EmoteCatalog.Table t = EmoteCatalog.table();
        Object loot = VoteCrateClient.loot();
        // The cache is keyed on the collection version plus the identity of the table and loot
        // objects, so a new table instance triggers a rebuild even when its contents are equal.
        if (cachedVersion == EmoteCollectionClient.version()
                && cachedTable == t && cachedLoot == loot) return;
        cachedVersion = EmoteCollectionClient.version();
        cachedTable = t;
        cachedLoot = loot;
        // Clearing hintFor makes layoutInfo run again on the next frame even for the same emote
        // and width, because the badge, state and source texts depend on ownership and the lock
        // state.
        hintFor = null;
        // A null labelCrate never matches a tile's crate, so every tile is relabelled on the next
        // frame.
        Arrays.fill(labelCrate, null);

        boolean locked = t.locked();
        sections.clear();

        // ♦ Premium rows: the emotes only the Prestige crate drops, pinned above the rarity sections.
        List<Row> prem = new ArrayList<>();
        int pHave = 0;
        for (var pe : PremiumCatalog.entries()) {
            if (pe.kind() != PremiumCatalog.Kind.EMOTE) continue;
            GestureDefs.Def d = GestureDefs.get(pe.target());
            if (d == null) continue;
            boolean own = EmoteCollectionClient.owns(d.id());
            if (own) pHave++;
            prem.add(new Row(d, pe.rarity(), own,
                    own ? "✔" : "♦",
                    d.name() + " — " + pe.rarity().displayName()
                            + " · ♦ Premium · "
                            + (own ? "obtenue" : "uniquement dans la Caisse Prestige (Super clefs)")));
        }
        if (!prem.isEmpty())
            sections.add(new Section("♦ Premium  " + pHave + "/" + prem.size(), 0xFFC77DFF, prem));

        // Walks EmoteCatalog.RARITIES from its last entry to its first, so the sections appear in
        // reverse array order under the Premium section.
        for (int ri = EmoteCatalog.RARITIES.length - 1; ri >= 0; ri--) {
            ArmorSkins.Rarity r = EmoteCatalog.RARITIES[ri];
            List<Row> rows = new ArrayList<>();
            int have = 0;
            for (Map.Entry<String, ArmorSkins.Rarity> e : t.rarity().entrySet()) {
                if (e.getValue() != r) continue;
                GestureDefs.Def d = GestureDefs.get(e.getKey());
                if (d == null) continue;
                boolean own = EmoteCollectionClient.owns(d.id());
                if (own) have++;
                // An unowned emote is still playable while the table is not locked.
                boolean usable = own || !locked;
                // where this emote sits in the cosmetic crate
                String at = CrateOddsText.whereAll(EmoteCatalog.entryId(d.id()),
                        ArmorSkins.Crate.COSMETIC);
                // The crate location text is appended only when whereAll returns something; when
                // locked with no location, the tip falls back to naming the crate.
                rows.add(new Row(d, r, usable,
                        own ? "✔" : (locked ? "🔒" : "Libre"),
                        d.name() + " — " + r.displayName() + " · "
                                + (own ? "obtenue"
                                : locked ? (at.isEmpty()
                                        ? "dans la " + EmoteCatalog.crateNameOf(d.id())
                                        : "a obtenir")
                                : "libre sur ce serveur (et dans la "
                                        + EmoteCatalog.crateNameOf(d.id()) + ")")
                                + (at.isEmpty() ? "" : ". " + at)));
            }
            if (!rows.isEmpty())
                sections.add(new Section(r.displayName() + "  " + have + "/" + rows.size(),
                        0xFF000000 | r.color(), rows));
        }

        // lockable emotes the rarity table does not list: free, in the base pack or elsewhere
        List<Row> base = new ArrayList<>(), other = new ArrayList<>();
        for (GestureDefs.Def d : GestureDefs.all()) {
            // Only lockable emotes that are neither in the rarity table nor premium reach the free
            // sections, so no emote is listed twice.
            if (!EmoteCatalog.lockable(d.id())) continue;
            if (t.rarity().containsKey(d.id())) continue;
            if (PremiumCatalog.isPremiumEmote(d.id())) continue; // pinned to the ♦ Premium section above
            boolean inBase = t.base().contains(d.id());
            (inBase ? base : other).add(new Row(d, null, true, "Gratuit",
                    d.name() + " — " + (inBase ? "pack de base, gratuit pour tous" : "gratuit")));
        }
        if (!base.isEmpty()) sections.add(new Section("Pack de base  " + base.size(), 0xFF6FE36F, base));
        if (!other.isEmpty()) sections.add(new Section("Autres gratuites  " + other.size(), 0xFF6FE36F, other));

        // Only rarity-table emotes count toward the subtitle's owned/total; base, free and premium
        // emotes are left out.
        int all = t.rarity().size(), own = 0;
        for (String id : t.rarity().keySet()) if (EmoteCollectionClient.owns(id)) own++;
        subtitle = !locked
                ? "Toutes les emotes sont libres sur ce serveur. Joue-les avec la roue des gestes."
                : "Pack de base gratuit, " + own + "/" + all + " emotes de caisse obtenues. "
                        + "Joue-les avec la roue des gestes.";

        // Falls back to the first row of the first non-empty section when the selection is unset,
        // unknown or not lockable. If every section is empty, selected stays null and the detail
        // pane draws only its panel.
        if (selected == null || EmoteCatalog.defOf(selected) == null
                || !EmoteCatalog.lockable(selected)) {
            selected = null;
            for (Section s : sections) {
                if (!s.rows().isEmpty()) { selected = s.rows().get(0).def().id(); break; }
            }
        }
    }

    private Row selectedRow() {
        for (Section s : sections)
            for (Row r : s.rows())
                if (r.def().id().equals(selected)) return r;
        return null;
    }

    // ── render ──

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Click targets are rebuilt every frame, so mouseClicked tests the rectangles from the
        // most recent render.
        hits.clear();
        tip = null;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        rebuild();

        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 13);

        UiTheme t = Themes.current();
        int x = Hud.innerLeft(this);
        int w = Hud.innerWidth(this);
        left = x;
        right = x + w;
        // List width is two fifths of the inner width, clamped to 150..220; w=400 gives 160, w=600
        // gives 240, clamped to 220.
        listRight = x + Math.max(150, Math.min(220, w * 2 / 5));
        int y = Ui.pageHeaderBare(g, font, x, Ui.contentTop(this), w, "Emotes", subtitle, x + w);
        y = renderCrates(g, t, y, mouseX, mouseY);
        y += 5;

        int top = y;
        int bottom = Hud.innerBottom(this);
        t.well(g, left, y, listRight - left, bottom - y);
        listTop = y + 1;
        listBottom = bottom - 1;

        g.enableScissor(left + 1, listTop, listRight - 1, listBottom);
        // The scroll offset is subtracted here so every section and row is drawn shifted by it.
        int yy = listTop + 3 - bar.offset;
        // Leaves room on the right of the rows for the scroll bar drawn at listRight - 3 - 6.
        int rowRight = (listRight - 4) - 6;
        for (Section s : sections) {
            // Headers and rows outside the list are skipped, but yy still advances so the content
            // height stays right.
            if (yy + 12 > listTop && yy < listBottom)
                t.section(g, font, left + 5, yy, rowRight - left - 5, s.title());
            yy += 12;
            for (Row r : s.rows()) {
                if (yy + ROW_H > listTop && yy < listBottom)
                    renderRow(g, r, s.color(), left + 4, yy, rowRight, mouseX, mouseY);
                yy += ROW_H + 2;
            }
            yy += 3;
        }
        // Adding the offset back gives the full content height regardless of scroll; with offset
        // 40 and yy ending at listTop + 260, the height is 300.
        totalContentHeight = (yy + bar.offset) - listTop;
        g.disableScissor();
        bar.render(g, listRight - 3 - 6, listTop + 2, listBottom - 2,
                totalContentHeight, mouseX, mouseY);

        renderDetails(g, listRight + 6, top, right, bottom);

        Hud.renderHint(this, g, font);
        // Widgets are drawn before the tooltip so it sits above them; the help overlay comes last
        // and hides the tooltip while it is open.
        super.render(g, mouseX, mouseY, pt);
        if (tip != null && !help.isOpen())
            g.renderTooltip(font, font.split(Component.literal(tip), 220), mouseX, mouseY);

        help.render(g, font, width, height, mouseX, mouseY);
    }

    /** The crate row above the list and the detail pane. Returns the y below it. */
    private int renderCrates(GuiGraphics g, UiTheme t, int y, int mouseX, int mouseY) {
        // Only one tile, the cosmetic crate, is shown; the per-tile arrays hold up to MAX_TILES.
        int n = 1;
        tileCrate[0] = ArmorSkins.Crate.COSMETIC;
        tileCount[0] = CrateOddsText.openable(ArmorSkins.Crate.COSMETIC);

        // With n = 1 the gap term is zero and the tile spans the full width from left to right.
        int tw = (right - left - TILE_GAP * (n - 1)) / n;
        if (tw != labelWidth) { labelWidth = tw; Arrays.fill(labelCrate, null); }
        int fragments = ClientRankData.getOwnArmorFragments();
        float time = Util.getMillis() / 1000.0F;
        for (int i = 0; i < n; i++) {
            ArmorSkins.Crate c = tileCrate[i];
            int count = tileCount[i];
            // A tile's strings are rebuilt only when its crate, openable count or fragment count
            // changes.
            if (labelCrate[i] != c || labelCount[i] != count || labelFragments[i] != fragments)
                relabel(i, c, count, fragments, tw);
            int x = left + i * (tw + TILE_GAP);
            boolean hov = mouseX >= x && mouseX < x + tw && mouseY >= y && mouseY <= y + CRATE_H;
            t.well(g, x, y, tw, CRATE_H);

            // the rotating crate, scissored to its corner of the tile
            g.enableScissor(x + 1, y + 1, x + 24, y + CRATE_H - 1);
            // The sway is ±12 degrees around a 200 degree yaw, and the phase is shifted by the
            // tile index so several tiles would not move in step.
            CratePreview.render(g, x + 12, y + CRATE_H - 6, 15,
                    200.0F + (float) Math.sin(time * 0.8F + i) * 12.0F, c.id(), time, hov);
            g.disableScissor();

            // crate name with its openable count, dimmed when none can be opened
            g.drawString(font, tileLabel[i], x + 26, y + 5,
                    count > 0 ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
            // "?" opens the crate's contents
            int qx = x + tw - 15;
            int qy = y + 3;
            Ui.button(g, font, qx, qy, 12, 12, "?", Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(qx, qy, qx + 12, qy + 12, "help", c.id()));
            Ui.hint(g, font, x + 26, y + CRATE_H - 12, tileAtCrate[i]);
            boolean onButton = mouseX >= qx && mouseY >= qy && mouseY <= qy + 12;
            // The tile tooltip is suppressed over the "?" button.
            if (hov && !onButton) tip = tileTip[i];
        }
        return y + CRATE_H;
    }

    /** Rebuilds a tile's fixed strings. */
    private void relabel(int i, ArmorSkins.Crate c, int count, int fragments, int tw) {
        labelCrate[i] = c;
        labelCount[i] = count;
        labelFragments[i] = fragments;
        String cnt = count > 0 ? " x" + count : "";
        // truncate the NAME only, never the count, and reserve room for the "?" contents button
        tileLabel[i] = Ui.ellipsize(font, c.displayName(),
                Math.max(6, tw - 26 - 17 - font.width(cnt))) + cnt;
        int size = EmoteCatalog.size();
        String what = c.displayName() + " : un compagnon, un cheval ou une emote que "
                + "tu n'as pas encore (" + size + " emotes a collectionner). Jamais de doublon.";
        String have = count > 0
                ? " " + count + " a ouvrir (caisses au choix comprises). \u2726 Eclats : " + fragments
                : " Elle se gagne en votant et en jouant (voir ?).";
        tileTip[i] = what + have;
        tileAtCrate[i] = Ui.ellipsize(font, Component.translatable("ranks.crate.hud.at_crate").getString(),
                Math.max(6, tw - 26 - 4));
    }

    private void renderRow(GuiGraphics g, Row r, int rc, int x1, int y, int x2,
                           int mouseX, int mouseY) {
        boolean inList = mouseY >= listTop && mouseY <= listBottom;
        // Hover requires the cursor inside the list, so a row scrolled under the header area does
        // not highlight.
        boolean hov = inList && mouseX >= x1 && mouseX <= x2 && mouseY >= y && mouseY <= y + ROW_H;
        boolean sel = r.def().id().equals(selected);
        // rows of emotes that cannot be played are tinted darker
        Ui.row(g, x1, y, x2, y + ROW_H, sel, hov, r.usable() ? rc : UiTheme.blend(rc, 0xFF000000, 0.55F));

        // the state badge first so the name knows where to stop: green when usable,
        // purple for premium, grey otherwise; a NEW badge slides in to its left.
        int bwid = Ui.badge(g, font, x2 - 3, y + 4, r.badge(),
                r.usable() ? 0xFF6FE36F : "♦".equals(r.badge()) ? 0xFFC77DFF : Hud.TEXT_DARK);
        // The NEW badge goes left of the state badge, and bwid grows to cover both so the name
        // stops before either.
        if (NewBadges.isNew("emote", r.def().id()))
            bwid += 3 + NewBadges.draw(g, font, x2 - 3 - bwid - 3,
                    y + 4, "emote", r.def().id());
        int gc = r.usable() ? (0xFF000000 | r.def().color()) : Hud.TEXT_DARK;
        String gl = r.def().glyph();
        g.drawString(font, gl, x1 + 12 - font.width(gl) / 2, y + 5, gc, false);
        int textRight = x2 - bwid - 10;
        g.drawString(font, Ui.ellipsize(font, r.def().name(),
                        textRight - (x1 + 22)), x1 + 22, y + 5,
                r.usable() ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);

        // The click rectangle is clipped to the list, so a row cut off by scrolling is clickable
        // only in its visible part, and not at all once fully hidden.
        int y1 = Math.max(y, listTop), y2 = Math.min(y + ROW_H, listBottom);
        if (y2 > y1) hits.add(new Hit(x1, y1, x2, y2, "select", r.def().id()));
        if (hov) tip = r.tip();
    }

    // ── detail: the player playing the emote ──

    private void renderDetails(GuiGraphics g, int x1, int y1, int x2, int y2) {
        Ui.panel(g, x1, y1, x2, y2);
        Row r = selectedRow();
        if (r == null) return;

        final int pad = 6;
        int pw = x2 - x1, ph = y2 - y1;
        int wx1, wy1 = y1 + pad, tx, ty, wx2;
        int wy2;
        // Panes at least SIDE_MIN_W wide put the info column beside the preview; narrower ones
        // stack the info below it.
        if (pw >= SIDE_MIN_W) {
            // SIDE: the play well on the left, the info in the right column.
            int col = detailColumn(pw);
            wx1 = x1 + pad;
            wx2 = x2 - pad - col - pad;
            wy2 = y2 - pad;
            tx = wx2 + pad + 2;
            ty = y1 + pad + 1;
        } else {
            // STACKED: play on top, info under it.
            wx1 = x1 + pad;
            wx2 = x2 - pad;
            // The stacked well takes 45% of the pane height, clamped to 60..150; ph=200 gives 90.
            wy2 = wy1 + Math.max(60, Math.min(150, ph * 45 / 100));
            tx = x1 + pad + 2;
            ty = wy2 + 6;
        }

        previewWell(g, r, wx1, wy1, wx2, wy2);

        int cw = (x2 - pad) - tx;
        int room = (y2 - pad) - ty;
        // The wrapped lines are rebuilt only when the emote or column width changes, or after
        // rebuild cleared hintFor.
        if (!r.def().id().equals(hintFor) || cw != hintWidth) layoutInfo(r, cw);
        // the source card only shows when the info stack and the card both fit
        int stack = infoHeight(r, cw) + 8 + CARD_H;
        boolean card = room >= stack;
        // In the side layout, any spare height is split so the info and card are centred
        // vertically.
        if (card && pw >= SIDE_MIN_W) ty += (room - stack) / 2;
        int cardX = tx;
        int end = info(g, r, cardX, ty, cw, y2 - pad);
        if (card) sourceCard(g, r, cardX, end + 8, cw);
    }

    /** How tall info() renders at this width, with the same fit rules. */
    private int infoHeight(Row r, int w) {
        boolean premium = PremiumCatalog.isPremiumEmote(r.def().id());
        int chipW = font.width(kindLine) + 8;
        int badgeW = premium ? font.width("♦ PREMIUM") + 6
                : font.width(badgeText) + 6;
        float ns = font.width(r.def().name()) * 1.5f <= w ? 1.5f : 1.0f;
        // These terms must match the steps in info() and block(): 14 for the wrapped badge, 16
        // before the name, the scaled name plus 4, 13 for the state line, 10 per line, and 13 for
        // each block title. Changing one without the other breaks the card fit.
        return (chipW + 6 + badgeW > w ? 14 : 0)
                + 16 + (int) (9 * ns) + 4 + 13
                + hintLines.size() * 10 + 5 + 12 + 1
                + sourceLines.size() * 10 + 4 + 12 + 1 + useLines.size() * 10;
    }

    /** Card naming where the emote comes from, with a "Contenu" button and, for a locked
     *  crate emote, the forge button. */
    private void sourceCard(GuiGraphics g, Row r, int x, int y, int w) {
        GestureDefs.Def d = r.def();
        boolean premium = PremiumCatalog.isPremiumEmote(d.id());
        int rc = r.rarity() != null ? (0xFF000000 | r.rarity().color()) : 0xFF6FE36F;

        Hud.bevel(g, x, y, x + w, y + CARD_H, 0xFF0B0D12, Hud.PANEL_LO, Hud.STEEL_DARK);
        // A 2 px stripe in the rarity colour, green for free emotes.
        g.fill(x + 1, y + 1, x + 3, y + CARD_H - 1, rc);

        float time = Util.getMillis() / 1000.0f;
        String title, sub, hit = null, hitValue = null;
        if (premium) {
            title = "Caisse Prestige";
            sub = "Super clefs uniquement";
            hit = "prestige";
            hitValue = "caisse_prestige";
        } else if (r.rarity() != null) {
            ArmorSkins.Crate c = ArmorSkins.Crate.COSMETIC;
            int n = CrateOddsText.openable(c);
            title = c.displayName();
            sub = n > 0 ? "x" + n + " a ouvrir" : "Votes, jeu actif, Boutique";
            hit = "help";
            hitValue = c.id();
        } else {
            title = "Pack de base";
            sub = "Toujours dans ta roue";
        }
        int tx = x + 8;
        // hitValue is null only for base-pack emotes, which show their glyph instead of a crate.
        if (hitValue != null) {
            // the crate, scissored to the card's left corner
            g.enableScissor(x + 3, y + 1, x + 28, y + CARD_H - 1);
            CratePreview.render(g, x + 16, y + CARD_H - 6, 18,
                    200.0F + (float) Math.sin(time * 0.8F) * 12.0F, hitValue, time, false);
            g.disableScissor();
            tx = x + 30;
        } else {
            String gl = d.glyph(); // base pack: no crate to show
            g.drawString(font, gl, x + 16 - font.width(gl) / 2, y + 17 - 4, rc, false);
            tx = x + 28;
        }
        // With no button, bw is 0 and the title and sub lines may use the full card width.
        int bw = hit != null ? font.width("Contenu") + 10 : 0;
        int right = x + w - 4 - (bw > 0 ? bw + 4 : 0);
        g.drawString(font, Ui.ellipsize(font, title, right - tx), tx, y + 7, Hud.TEXT_WHITE, false);
        g.drawString(font, Ui.ellipsize(font, sub, right - tx), tx, y + 19, Hud.TEXT_DARK, false);
        if (hit != null) {
            int bx = x + w - 4 - bw, by = y + 10;
            Ui.button(g, font, bx, by, bw, 14, "Contenu", Ui.Kind.SECONDARY, lastMouseX, lastMouseY);
            hits.add(new Hit(bx, by, bx + bw, by + 14, hit, hitValue));
            // forge with eclats: only for a locked, not yet owned crate emote
            if (!premium && r.rarity() != null && !EmoteCollectionClient.owns(d.id())
                    && EmoteCatalog.locked()) {
                int cost = r.rarity().forgeCost();
                boolean afford = ClientRankData.getOwnArmorFragments() >= cost;
                String fl = "\u2692 " + cost + " \u2726";
                int fw = font.width(fl) + 8;
                int fx = bx - 4 - fw;
                // The forge button is drawn only if it leaves more than 20 px after the text
                // start; otherwise it is left out entirely.
                if (fx > tx + 20) {
                    // a dark floor so the sub line does not show behind the forge button
                    g.fill(fx - 2, y + 17, bx - 2, y + 30, 0xFF0B0D12);
                    Ui.button(g, font, fx, by, fw, 14, fl,
                            afford ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, lastMouseX, lastMouseY);
                    // The forge click target exists only when the fragments cover the cost; the
                    // disabled button takes no click.
                    if (afford)
                        hits.add(new Hit(fx, by, fx + fw, by + 14, "forge", EmoteCatalog.entryId(d.id())));
                }
            }
        }
    }

    /** Width of the info column when the preview and the info sit side by side. */
    static int detailColumn(int pw) {
        // 45% of the pane width, clamped to 140..230; pw=400 gives 180, pw=600 gives 270, clamped
        // to 230.
        return Math.max(140, Math.min(230, pw * 9 / 20));
    }

    /** The play well: the selected emote played on a player that can be turned by dragging. */
    private void previewWell(GuiGraphics g, Row r, int x1, int y1, int x2, int y2) {
        if (r.rarity() != null) LootView.well(g, x1, y1, x2, y2, r.rarity());
        else Hud.bevel(g, x1, y1, x2, y2, 0xFF0B0D12, Hud.PANEL_LO, Hud.STEEL_DARK);

        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 13, 0x60000000);
        String hint = "Glisser pour tourner";
        // The drag hint is shown only when it fits in the well's width.
        if (font.width(hint) + 8 <= x2 - x1)
            g.drawString(font, hint, x2 - 4 - font.width(hint), y1 + 3, Hud.TEXT_DARK, false);

        float time = Util.getMillis() / 1000.0F;
        // the model is drawn ~15% smaller and sunk so it stands inside the well
        int top = y1 + 13 + 2;
        // The inset is 15% of the drawable height; with 100 px it is 15, lowering the model's top
        // by 15 and narrowing each side by 7.
        int inset = ((y2 - 3) - top) * 15 / 100; // ~15% smaller
        g.enableScissor(x1 + 1, y1 + 13, x2 - 1, y2 - 1);
        EmotePreview.renderIn(g, x1 + 3 + inset / 2, top + inset, x2 - 3 - inset / 2, y2 - 3,
                r.def().id(), 200.0F + previewYaw, time);
        g.disableScissor();

        // The whole well becomes a turn target; mouseClicked stops at the first matching hit in
        // the order they were added.
        hits.add(new Hit(x1, y1, x2, y2, "turn", r.def().id()));
    }

    /** The selected emote's info: kind chip and badge, name, state, description, then the
     *  Provenance and Utilisation blocks. Returns the bottom so the source card can follow. */
    private int info(GuiGraphics g, Row r, int x, int y, int w, int bottom) {
        GestureDefs.Def d = r.def();
        boolean premium = PremiumCatalog.isPremiumEmote(d.id());
        int rc = r.rarity() != null ? (0xFF000000 | r.rarity().color()) : 0xFF6FE36F;

        int right = x + w;
        int chipW = LootView.chip(g, font, x, y, kindLine,
                premium ? 0xFFC77DFF : rc);
        int badgeW = premium ? font.width("♦ PREMIUM") + 6
                : font.width(badgeText) + 6;
        // When the kind chip and badge do not fit on one line, the badge drops to the next line.
        if (chipW + 6 + badgeW > w) y += 14;
        if (premium) {
            PremiumClient.tag(g, font, right, y);
        } else {
            Ui.badge(g, font, right, y + 1, badgeText, badgeColor);
        }

        // Name at 1.5x when it and the stack under it fit, otherwise at 1.0x.
        y += 16;
        // The 1.5x name is used only when it fits the width and there is room below for the state
        // line.
        float ns = font.width(d.name()) * 1.5f <= w
                        && y + 14 + 13 <= bottom ? 1.5f : 1.0f;
        // Every early return yields bottom, which the caller treats as "no room left"; the source
        // card is placed after that.
        if (y + 9 > bottom) return bottom;
        int nameCol = r.rarity() != null ? LootView.accent(r.rarity(), 0f) : rc;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(ns, ns, 1f);
        // The width is divided by the scale because the pose scales the text afterwards; w=150 at
        // 1.5x ellipsizes to 100 unscaled pixels.
        g.drawString(font, Ui.ellipsize(font, d.name(), (int) (w / ns)), 0, 0, nameCol, true);
        g.pose().popPose();

        y += (int) (9 * ns) + 4; // the scaled glyphs' height, so the stack below clears them
        if (y + 9 > bottom) return bottom;
        g.fill(x, y, x + 7, y + 7, Hud.darken(rc, 0.45f));
        g.fill(x + 1, y + 1, x + 6, y + 6, rc);
        g.drawString(font, stateLine, x + 11, y, Hud.lighten(rc, 0.2f), false);

        y += 13;
        for (FormattedCharSequence l : hintLines) {
            if (y + 9 > bottom) return bottom;
            g.drawString(font, l, x, y, Hud.TEXT_GRAY, false);
            y += 10;
        }

        y += 5;
        y = block(g, "Provenance", sourceLines, sourceColor, x, y, w, bottom);
        return block(g, "Utilisation", useLines, Hud.TEXT_GRAY, x, y + 4, w, bottom);
    }

    /** A titled section of wrapped lines. Returns the y after its lines, clamped to bottom. */
    private int block(GuiGraphics g, String title, List<FormattedCharSequence> lines,
                      int color, int x, int y, int w, int bottom) {
        if (y + 12 + 9 > bottom) return bottom;
        Ui.section(g, font, x, y, w, title);
        y += 13;
        for (FormattedCharSequence l : lines) {
            if (y + 9 > bottom) return bottom;
            g.drawString(font, l, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Builds the detail labels and wrapped lines for one emote at one width. */
    private void layoutInfo(Row r, int w) {
        GestureDefs.Def d = r.def();
        hintFor = d.id();
        hintWidth = w;
        boolean premium = PremiumCatalog.isPremiumEmote(d.id());
        boolean owned = EmoteCollectionClient.owns(d.id());
        String crate = EmoteCatalog.crateNameOf(d.id());
        // The floor of 20 keeps wrap and ellipsize widths positive in very narrow columns.
        kindLine = Ui.ellipsize(font, d.glyph() + " " + EmoteCatalog.describe(d), Math.max(20, w - 8));
        badgeText = owned ? "✔ Obtenue"
                : (!r.usable() ? "🔒 A debloquer"
                : r.rarity() == null ? "Gratuite" : "Libre");
        badgeColor = !owned && !r.usable() ? Hud.TEXT_DARK : 0xFF6FE36F;
        boolean base = r.rarity() == null && EmoteCatalog.table().base().contains(d.id());
        stateLine = Ui.ellipsize(font,
                r.rarity() == null ? (base ? "Gratuite  ·  Pack de base" : "Gratuite")
                : r.rarity().displayName() + "  ·  " + crate, Math.max(20, w - 11));
        // description, falling back to describe(); the wheel key is named in place
        String hint = d.hint().isEmpty() ? EmoteCatalog.describe(d) : d.hint();
        String key = GestureKeys.keyName();
        // The literal phrase in a description is replaced by the bound key's name.
        hint = hint.replace("la touche des gestes", key);
        // The description is held to 4 lines, the last ending in "...".
        hintLines = cap(font.split(Component.literal(hint), Math.max(20, w)), 4);
        // PROVENANCE: where this emote comes from
        String src;
        if (premium) {
            src = owned ? "Obtenue dans la " + crate + " : elle est dans ta roue des gestes."
                : "Pas encore obtenue : elle sort uniquement de la " + crate + " (Super clefs).";
            sourceColor = owned ? 0xFF6FE36F : 0xFFE9C8FF;
        } else if (r.rarity() != null) {
            double p = CrateOddsText.chance(ArmorSkins.Crate.COSMETIC, EmoteCatalog.entryId(d.id()));
            src = owned
                ? "Obtenue (" + crate + ") : elle est dans ta roue des gestes."
                : !r.usable()
                    ? (p > 0 ? "A obtenir dans la " + crate + " : " + CrateOdds.pct(p) + " par caisse." : "Pas encore obtenue : elle sort de la " + crate + ".")
                    : "Libre sur ce serveur pour l'instant (elle sort aussi de la " + crate + ").";
            sourceColor = (!owned && !r.usable()) ? Hud.TEXT_GRAY : 0xFF6FE36F;
        } else {
            src = base ? "Gratuite : pack de base, offert a tous." : "Gratuite pour tous.";
            sourceColor = 0xFF6FE36F;
        }
        sourceLines = font.split(Component.literal(src), Math.max(20, w));
        // HOW TO USE IT: key + wheel page + what the emote type does
        String s = pageName(d);
        String s1;
        switch (d.type()) {
            case DANCE     -> s1 = "Elle tourne en boucle : bouge pour l'arreter.";
            case SOLO_FULL, POSE -> s1 = "Bouge pour l'arreter.";
            case SOLO_UPPER -> s1 = "Tu peux marcher pendant qu'elle se joue.";
            case DUO       -> s1 = "A deux : regarde un joueur proche, il recoit ta demande. L'accepter est libre.";
            case SCENE     -> s1 = "En groupe : les joueurs autour de toi la rejoignent d'un clic droit, sans l'avoir.";
            case SIT       -> s1 = "Tu t'assieds la ou tu es.";
            default        -> throw new MatchException(null, null);
        }
        String use = "Touche " + key + " : roue des gestes, " + s + ". " + s1;
        useLines = font.split(Component.literal(use), Math.max(20, w));
    }

    /** Keeps at most n lines, ending the last kept one with "...". */
    private List<FormattedCharSequence> cap(List<FormattedCharSequence> lines, int n) {
        // n must be at least 1 for lists longer than n. With 6 lines and n = 4, the first 3 are
        // kept and the fourth gets "..." appended.
        if (lines.size() <= n) return lines;
        List<FormattedCharSequence> out = new ArrayList<>(lines.subList(0, n - 1));
        out.add(FormattedCharSequence.composite(lines.get(n - 1),
                FormattedCharSequence.forward("...", Style.EMPTY)));
        return out;
    }

    /** The wheel page an emote lives on, named for the use block. */
    private static String pageName(GestureDefs.Def d) {
        // Page 0 and any unlisted page number fall back to the main page.
        return switch (d.page()) {
            case 1 -> "page Danses";
            case 2 -> "page A deux";
            case 3 -> "page Humeurs";
            case 4 -> "page Poses";
            case 5 -> "page Groupe";
            default -> "page principale";
        };
    }

    /** The help overlay's lines for one crate: what it holds, its odds and where to get it. */
    private static List<String> helpLines(ArmorSkins.Crate crate) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00a76LES EMOTES SONT DANS LA CAISSE DE COSMETIQUES");
        lines.add("\u00a7fAvec les compagnons et les chevaux : jamais de doublon, chaque caisse "
                + "donne un objet que tu n'as pas.");
        lines.add("\u00a7fL'emote rejoint ta roue des gestes. Une emote verrouillee se forge "
                + "aussi avec tes eclats \u2726.");
        lines.add("\u00a7fSeul celui qui LANCE une emote doit l'avoir : accepter un duo "
                + "ou rejoindre une scene est libre.");
        if (!EmoteCatalog.locked())
            lines.add("\u00a7aSur ce serveur, toutes les emotes sont libres pour l'instant.");
        lines.add("");
        lines.addAll(CrateOddsText.crateLines(crate, "cosmetiques"));
        lines.add("");
        lines.add("\u00a76OU LA TROUVER ?");
        for (String l : ClientRankData.getCrateRules().describe())
            lines.add("\u00a7f\u2022 " + l);
        return lines;
    }

    // ── input ──

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The open help overlay takes the scroll first; otherwise the list scrolls, and the event
        // is always consumed.
        if (help.mouseScrolled(sy)) return true;
        bar.scroll(sy, 20);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Order of precedence: help overlay, HUD tabs, scroll bar, then this frame's hit targets.
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // 13 is the index this screen passes to renderTabs and Hud.nextPage, so clicking its
            // own tab does nothing.
            if (tab != 13) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        for (Hit h : hits) {
            // Bounds are inclusive on all four edges.
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.kind()) {
                case "select" -> selected = h.value();
                // a cosmetic crate: open its contents overlay
                case "help" -> {
                    ArmorSkins.Crate c = ArmorSkins.Crate.byId(h.value());
                    // Only cosmetic crates open the contents overlay; unknown ids are ignored.
                    if (c != null && c.cosmetic())
                        help.open(c.displayName() + " : contenu", helpLines(c),
                                EmotePreview.showcase(null));
                }
                // the Caisse Prestige contents
                case "prestige" -> PremiumClient.show();
                case "forge" -> PacketDistributor.sendToServer(
                        new ArmorSkinActionPacket("forge_entry", h.value()));
                // Starts a turn; later drags rotate the preview until the mouse is released.
                case "turn" -> { turning = true; lastTurnX = mx; }
                default -> {}
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (help.mouseDragged(mx, my, btn)) return true;
        if (turning) {
            // 1.6 degrees per pixel of horizontal drag; 50 px turns the model by 80 degrees.
            previewYaw += (float) (mx - lastTurnX) * 1.6F;
            lastTurnX = mx;
            return true;
        }
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        // Any button release ends a turn.
        if (turning) { turning = false; return true; }
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            ClientRankData.openHudPage(Hud.nextPage(13));
            return true;
        }
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
