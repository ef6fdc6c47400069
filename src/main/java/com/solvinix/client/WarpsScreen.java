/*
 * Draws the Warps page of the HUD: a scrollable list of warp cards shared by players, then a
 * section of panoramas, topped by sort chips, a create button and a status line. Each frame,
 * render reads the current list from ClientRankData. It rebuilds the sorted lists and the memoised
 * card texts only when the list object, the travel-log version or the sort mode has changed. It
 * then draws the cards and records each clickable rectangle in hits. mouseClicked tests those
 * rectangles from the last frame and turns a match into a server packet, a guidance call or a new
 * screen. In "Mes warps" mode, a panel of recent travellers and stamp counts follows each owned
 * place.
 */
package com.solvinix.client;

import com.solvinix.client.carnet.BelvedereHelp;
import com.solvinix.client.carnet.BelvedereScreen;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.carnet.StampRenderer;
import com.solvinix.client.carnet.TravelLogScreen;
import com.solvinix.client.chat.ChatHeads;
import com.solvinix.network.DeleteWarpPacket;
import com.solvinix.network.LikeWarpPacket;
import com.solvinix.network.PinWarpPacket;
import com.solvinix.network.RequestWarpsPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.network.VisitWarpPacket;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Page des warps : lieux partages par les joueurs et panoramas, a decouvrir
 * sur place.
 */
public class WarpsScreen extends Screen {

    /** Indice de l'onglet Warps dans le HUD. */
    private static final int PAGE_WARPS = 4;
    /** Hauteur d'une carte. */
    private static final int ROW_H = 52;

    /**
     * Ink of the like count once the viewer has liked the warp. renderLikeAnim repeats the same
     * RGB value as a literal, so change both together.
     */
    private static final int HEART = 0xFFE36FA5;

    /** Encre de la ligne de distance des lieux a decouvrir. */
    private static final int GUIDE_INK = 0xFF4FC3D9;
    /** Message d'honnetete des lieux a decouvrir. */
    private static final String GO_HINT = "Vas-y a pied, a cheval, en train, en bateau ou en dirigeable.";
    /** Ligne des panoramas recus en carte postale. */
    private static final String POSTCARD_HINT = "A tamponner sur place \u00b7 encre doree de bienvenue";

    /**
     * Sort chip indices. Each value is also the position of its label in SORT_LABELS, because
     * mouseClicked stores the clicked chip index straight into sortMode.
     */
    private static final int SORT_RECENT = 0;
    private static final int SORT_VISITS = 1;
    private static final int SORT_LIKES = 2;
    private static final int SORT_MINE = 3;
    private static final String[] SORT_LABELS = {
        "Recents", "Plus visites", "Plus aimes", "Mes warps"
    };

    /**
     * Current chip. Changing it in mouseClicked resets the scroll, the pending delete and the move
     * arming. refreshCaches sees the change through sortedFor and rebuilds the lists.
     */
    private int sortMode = SORT_RECENT;
    /** Deux clics requis pour supprimer un warp. */
    private UUID pendingDelete = null;
    /** Animation du +1 coeur. */
    private long likeAnimStart = 0L;
    /**
     * Centre x and top y of the like button clicked last; the floating +1 starts from here.
     */
    private int likeAnimX;
    private int likeAnimY;
    /**
     * Tooltip chosen during the current frame. It is reset at the start of render and drawn near
     * the end, so it sits above the cards.
     */
    private String hoverTip = null;
    /**
     * Horizontal bounds of the content box. They are recomputed every frame from the screen width
     * and shared by all card renderers and their hit rectangles.
     */
    private int left;
    private int right;

    /**
     * Scroll state. Its offset is subtracted from every row's y, and mouseClicked sets it back to
     * 0 on a sort change.
     */
    private final ScrollBar bar = new ScrollBar();
    private int totalContentHeight = 0;
    /**
     * Top and bottom of the clipped list band, set each frame. Hits tied to a place are ignored
     * when clicked outside this band.
     */
    private int scrollableTop = 74;
    private int scrollableBottom = 0;

    /**
     * Clickable rectangle recorded while drawing; mouseClicked tests its bounds inclusively. warp
     * is null only for the create button. The panorama help and edit hits use NO_ID instead, so
     * they stay limited to the list band.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action, UUID warp) {}

    /**
     * Filled during render and read by mouseClicked, so a click always matches the layout of the
     * previous frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Chip rectangles from the last layout, used both for drawing and for Ui.chipAt on click.
     */
    private int[][] sortLayout;

    /** Textes d'une carte, memoises tant que les donnees ne changent pas. */
    private record CardText(String title, String meta, String dist, String stamped,
            String modeBadge, int modeColor, TravelLogSyncPacket.StampView stamp, boolean discovered) {}

    /** Cle d'identite : les vues sont stables pour une liste donnee. */
    private final Map<Object, CardText> cardTexts = new IdentityHashMap<>();
    /** Resultats de filtre/tri, rebatis quand on change de mode ou de donnees. */
    private Object cachedInfo;
    /**
     * Travel-log version the caches were built for. sortedFor starts at -1 while sortMode starts
     * at 0, so the first refreshCaches call always rebuilds.
     */
    private int cachedVersion = -1;
    /**
     * Warps of the current mode, pinned ones first. Only refreshCaches replaces this list.
     */
    private List<WarpsListResponsePacket.WarpView> sorted = List.of();
    /**
     * Panoramas shown after the warps. In "Mes warps" these are the viewer's own; otherwise they
     * are other players' validated ones.
     */
    private List<TravelLogSyncPacket.BelvedereView> belvs = List.of();
    private int sortedFor = -1;
    /**
     * Travel cooldown helper. render calls update() once per frame and passes the result, cd, to
     * status and to every card.
     */
    private final CarnetUi.Cooldown cooldown = new CarnetUi.Cooldown();
    /**
     * Composed status text, reused across frames until statusKey or statusDelay changes.
     */
    private String statusLine = "";

    /** Texte de statut du carnet + sa cle (compteurs, emplacements, cooldown). */
    private String statusDelay;
    /**
     * Hash of the values statusLine was last built from, compared with a fresh hash in status().
     */
    private int statusKey = Integer.MIN_VALUE;
    /** Bouton  +  Creer un warp : libelle memoise (rep/slots) + info-bulle. */
    private Object createFor = this;
    /**
     * Create button texts, recomposed only when the info object changes. createFor starts as this
     * screen, which no info value (a packet or null) can equal, so the first frame always composes
     * them.
     */
    private String createLabel = "", createTip = "";
    /**
     * Non-null placeholder id for hits not tied to a place. Because it is not null, the list-band
     * filter in mouseClicked still applies to these hits.
     */
    private static final UUID NO_ID = new UUID(0, 0);
    /** Texte de l'absence de panorama : memoise, le survol doit etre gratuit. */
    private String noBelvWhen;
    /**
     * Ellipsized wait text. It is rebuilt only when BelvedereHelp.when() returns a different
     * object or the width available for it changes.
     */
    private String noBelvFit = "";
    private String belvTip;
    private int noBelvW = -1;

    /**
     * Cache des lignes du panneau proprietaire, rebati au changement de
     * version du carnet ou apres 30 s.
     */
    private static final class OwnerRows {
        /**
         * Travel-log version and build time of this entry. ownerRows() reuses the entry only while
         * the version matches and the entry is under 30 s old.
         */
        int version;
        long builtAt;
        /**
         * Parallel arrays with one slot per recent traveller, all sized to the same n in
         * ownerRows().
         */
        UUID[] uuids = new UUID[0];
        String[] names = new String[0];
        String[] modes = new String[0];
        String[] agos = new String[0];
        int[] inks = new int[0];
        String count = "";
        String legend1 = "";
        String legend2 = "";
        String pioneers = "";
        /**
         * Stamp counts per bar segment, in legend order: on foot, on horseback, by train, and a
         * last slot that merges the two remaining mode counts.
         */
        int[] split = new int[4];
        /**
         * Sum of the four split values. The bar is drawn only when this is above zero, which
         * avoids dividing by zero.
         */
        int total;
    }

    /**
     * Per-place panel caches keyed by place id. The map is cleared wholesale once it holds more
     * than 32 entries.
     */
    private final Map<UUID, OwnerRows> ownerRows = new HashMap<>();

    /**
     * Asks the server for the warp list and the travel log for a refresh. While
     * ClientRankData.getWarps() returns null, render shows the loading line.
     */
    public WarpsScreen() {
        super(Component.literal("Warps"));
        PacketDistributor.sendToServer(new RequestWarpsPacket(), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
        // Le carnet sert les tampons/le cooldown de cette page.
        TravelLogClient.requestRefresh();
    }

    /**
     * The game keeps running behind this HUD page.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Draws nothing, so the default screen background is skipped; Hud.renderBackdrop in render
     * paints the page instead.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* pas de voile */ }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Hits and tooltips belong to one frame. Clearing them first means only what this frame
        // draws can be clicked or shown.
        hits.clear();
        hoverTip = null;
        belvTip = null;
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, PAGE_WARPS);

        int cx = width / 2;
        // Content width is capped at 440 and centred. For example, an inner width of 300 gives
        // boxW 280, so left is cx - 140.
        int boxW = Math.min(440, Hud.innerWidth(this) - 20);
        left = cx - boxW / 2;
        right = left + boxW;

        WarpsListResponsePacket info = ClientRankData.getWarps();
        // Must run before any card is drawn, so that sorted, belvs and cardTexts match the current
        // info, log version and sort mode.
        refreshCaches(info);
        // Remaining cooldown. Below, only cd > 0 is tested, meaning travel is currently blocked.
        long cd = cooldown.update();

        int y = Ui.pageHeader(g, font, left, Ui.contentTop(this), boxW, "Warps",
            "Les lieux partages par les joueurs. Decouvre-les sur place.");
        int createW = 104;
        int createX = right - createW;

        // Chips stop 4 px before the create button, so they wrap instead of running under it.
        sortLayout = Ui.layoutChips(font, SORT_LABELS, left, y, createX - 4);
        Ui.chips(g, font, sortLayout, SORT_LABELS, sortMode, mouseX, mouseY);

        // Creation needs a loaded list, at least one slot and a free one. For example, 2 slots
        // holding 2 own warps gives canCreate false and the "Emplacements pleins" label.
        boolean canCreate = info != null && info.warpSlots() > 0
            && info.ownWarpCount() < info.warpSlots();
        boolean locked = info == null || info.warpSlots() <= 0;
        // The 250 threshold is only a display fallback while no list has arrived.
        int unlockRep = info != null ? info.warpUnlock() : 250;
        if (info != createFor) { // garde-fou : compose une fois, pas 60x/s
            createFor = info;
            createLabel = locked ? "\uD83D\uDD12 a " + unlockRep + " rep"
                : canCreate ? "+ Creer un warp" : "Emplacements pleins";
            createTip = "Creation debloquee a " + unlockRep + " de reputation";
        }
        Ui.button(g, font, createX, y, createW, 14, createLabel,
            canCreate ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mouseX, mouseY);
        // Only the enabled button records a hit, so clicks on the locked or full states fall
        // through.
        if (canCreate) hits.add(new Hit(createX, y, createX + createW, y + 14, "create", null));
        // The unlock tooltip appears only in the locked state, while the cursor is inside the
        // button's inclusive bounds.
        if (locked && mouseX >= createX && mouseX <= createX + createW
            && mouseY >= y && mouseY <= y + 14) hoverTip = createTip;

        // Moves past the taller of the wrapped chips block and the 14 px button, plus a 4 px gap.
        y += Math.max(14, Ui.chipsHeight(sortLayout, y)) + 4;
        if (info != null) Ui.hint(g, font, left, y, Ui.ellipsize(font, status(info, cd), boxW));
        y += 15;

        // Everything below this y scrolls. The same band limits card hover states and place-linked
        // clicks.
        scrollableTop = y;
        scrollableBottom = Ui.contentBottom(this);
        int visibleH = scrollableBottom - scrollableTop;

        // No list yet: draws the loading line and returns before the scissor is enabled, so no
        // cards and no place hits exist this frame.
        if (info == null) {
            g.drawString(font, "(chargement...)", left, y + 4, Hud.TEXT_DARK, false);
            Hud.renderHint(this, g, font);
            super.render(g, mouseX, mouseY, pt);
            return;
        }

        // Clips to the list band with a 4 px side margin for card frames. It must be paired with
        // disableScissor before the overlays are drawn.
        g.enableScissor(left - 4, scrollableTop, right + 4, scrollableBottom);
        // Screen-space cursor for the content. Subtracting the scroll offset moves every row up
        // together.
        int yy = scrollableTop - bar.offset;

        if (sorted.isEmpty() && belvs.isEmpty()) {
            String empty = sortMode == SORT_MINE
                ? "Tu n'as pas encore de warp. Cree-en un !" : "Aucun warp pour l'instant.";
            Ui.hint(g, font, left + 2, yy + 4, empty);
        }
        for (WarpsListResponsePacket.WarpView w : sorted) {
            // A movable warp gets a 16 px sub-row under its card, so its slot is 68 px high
            // instead of 52.
            boolean mv = WarpMoveUi.movable(w, info);
            int h = ROW_H + (mv ? 16 : 0);
            // Only rows overlapping the band are drawn, so off-screen rows record no hits. yy
            // still advances for every row, which keeps totalContentHeight right.
            if (yy + h > scrollableTop && yy < scrollableBottom) {
                renderCard(g, w, yy, h, mouseX, mouseY, info, cd);
                if (mv) renderMoveRow(g, w, info, yy + ROW_H - 2, mouseX, mouseY);
            }
            yy += h + 4;
            // In "Mes warps", an owner panel of OWNER_H px follows each owned warp and takes its
            // own slot in the scroll height.
            if (sortMode == SORT_MINE && w.ownedByViewer()) {
                // Le panneau s'affiche sous la carte du warp.
                if (yy + OWNER_H > scrollableTop && yy < scrollableBottom) {
                    renderOwnerPanel(g, w.id(), yy, OWNER_H);
                }
                yy += OWNER_H + 4;
            }
        }
        // Panoramas d'habitants valides, a rejoindre par ses propres moyens.
        // "Mes warps" n'affiche que le sien, tous statuts confondus.
        if (!belvs.isEmpty()) {
            yy += 2;
            if (yy + 12 > scrollableTop && yy < scrollableBottom) {
                Ui.section(g, font, left, yy, right - left,
                    sortMode == SORT_MINE ? "MON PANORAMA"
                        : "PANORAMAS \u2014 A REJOINDRE PAR SES PROPRES MOYENS");
            }
            yy += 12;
            for (TravelLogSyncPacket.BelvedereView b : belvs) {
                if (yy + ROW_H > scrollableTop && yy < scrollableBottom) {
                    renderBelvedere(g, b, yy, ROW_H, mouseX, mouseY);
                }
                yy += ROW_H + 4;
                // Panneau proprietaire sous son panorama, comme pour un warp.
                if (sortMode == SORT_MINE) {
                    if (yy + OWNER_H > scrollableTop && yy < scrollableBottom) {
                        renderOwnerPanel(g, b.id(), yy, OWNER_H);
                    }
                    yy += OWNER_H + 4;
                }
            }
        } else if (sortMode == SORT_MINE) {
            // Aucun panorama : l'onglet explique et propose d'en creer un.
            yy += 2;
            if (yy + 12 > scrollableTop && yy < scrollableBottom) {
                Ui.section(g, font, left, yy, right - left, "MON PANORAMA");
            }
            yy += 12;
            // Fixed height of the "no panorama" row; it leaves room for two text lines and a
            // centred 14 px button.
            int rh = 34;
            if (yy + rh > scrollableTop && yy < scrollableBottom) {
                renderNoBelvedere(g, yy, rh, mouseX, mouseY);
            }
            yy += rh + 4;
        }

        // Adds the offset back to get the full content height. For example, scrollableTop 74,
        // offset 30 and a final yy of 400 give 356.
        totalContentHeight = yy + bar.offset - scrollableTop;
        // The scissor is closed before the bar and the overlays, so tooltips can spill outside the
        // list band.
        g.disableScissor();
        bar.render(g, right + 3, scrollableTop, scrollableTop + visibleH, totalContentHeight, mouseX, mouseY);
        // The like animation, hover tip and panorama tip are drawn after all cards, so they appear
        // above them.
        renderLikeAnim(g);
        renderHoverTip(g, mouseX, mouseY);
        if (belvTip != null) CarnetUi.tip(g, font, mouseX, mouseY, width, belvTip, null);
        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, pt);
    }

    // -- caches ----------------------------------------------------------------

    private void refreshCaches(WarpsListResponsePacket info) {
        int v = TravelLogClient.version();
        // Nothing to rebuild when the same list object, log version and mode are current. Identity
        // comparison means any new packet object triggers a rebuild, even one with equal contents.
        if (info == cachedInfo && v == cachedVersion && sortedFor == sortMode) return;
        // Card texts are keyed by view identity and do not depend on the mode. A mode change alone
        // therefore keeps them, while new data or a new log version drops them all.
        if (info != cachedInfo || v != cachedVersion) cardTexts.clear();
        cachedInfo = info;
        cachedVersion = v;
        sortedFor = sortMode;
        // With no list, both lists become empty and the render path above shows the loading line.
        if (info == null) { sorted = List.of(); belvs = List.of(); return; }

        sorted = sortedFiltered(info);

        // Panoramas : le sien en "Mes warps", sinon ceux des autres, valides.
        java.util.List<TravelLogSyncPacket.BelvedereView> bl = new java.util.ArrayList<>();
        // With no local player, self is null and the owner comparison never matches, so "Mes
        // warps" can only show the travel-log fallback.
        UUID self = net.minecraft.client.Minecraft.getInstance().player != null
            ? net.minecraft.client.Minecraft.getInstance().player.getUUID() : null;
        for (TravelLogSyncPacket.BelvedereView b : info.belvederes()) {
            boolean own = b.owner() != null && b.owner().equals(self);
            // "Mes warps" keeps the viewer's panoramas whatever their status. Other modes keep
            // only other players' panoramas whose status parses as VALIDATED.
            if (sortMode == SORT_MINE ? own
                : !own && com.solvinix.data.Belvedere.Status.byName(b.status())
                    == com.solvinix.data.Belvedere.Status.VALIDATED) bl.add(b);
        }
        // Repli sur le panorama local quand la liste n'en contient aucun a soi.
        if (sortMode == SORT_MINE && bl.isEmpty() && TravelLogClient.ownBelvedere() != null) {
            // Falls back to the travel log's own panorama when the server list holds none of the
            // viewer's.
            bl.add(TravelLogClient.ownBelvedere());
        }
        // Discovered panoramas come first, because false sorts before true. Then nearest first,
        // with a negative distance treated as Integer.MAX_VALUE so it goes to the end.
        bl.sort(java.util.Comparator
            .comparing((TravelLogSyncPacket.BelvedereView b) -> !isDiscovered(b.id(), b.discovered()))
            .thenComparingInt(b -> b.distance() < 0 ? Integer.MAX_VALUE : b.distance()));
        belvs = bl;
    }

    /** Decouvert selon le serveur ou selon le carnet client. */
    private static boolean isDiscovered(java.util.UUID id, boolean flag) {
        // True if either the server view flag or the client travel log marks the place as found.
        return flag || TravelLogClient.isDiscovered(id);
    }

    /** Textes memoises d'une carte de warp. */
    private CardText text(WarpsListResponsePacket.WarpView w) {
        // Memoised per view object. The map is cleared in refreshCaches whenever the data or the
        // log version changes.
        CardText t = cardTexts.get(w);
        if (t != null) return t;
        // When the place is discovered but the travel log has no stamp, one is built from the
        // view's own fields, so the seal and the "tamponne le" line still show.
        boolean disc = isDiscovered(w.id(), w.discovered());
        TravelLogSyncPacket.StampView s = TravelLogClient.stamp(w.id());
        // Decouvert sans tampon connu du carnet : tampon reconstruit depuis la vue.
        if (s == null && disc) s = new TravelLogSyncPacket.StampView(
            w.id(), false, w.kind(), w.name(), w.owner(), w.ownerName(), w.stampMode(), w.stampAt(),
            w.pioneer(), false, w.hasPhoto(), "", "", "", "", false, false);
        // The visits and likes counts are always shown. The discovery count shows only to the
        // owner or once the viewer has discovered the place.
        String meta = "par " + (w.ownedByViewer() ? "toi" : w.ownerName()) + "   \uD83D\uDC41 " + w.visits()
            + "   \u2665 " + w.likes() + (w.ownedByViewer() || disc ? "   \uD83D\uDCD6 " + w.discoveries() : "");
        // Distance floue tant que le lieu n'est ni decouvert ni a soi.
        boolean fuzzy = !disc && !w.ownedByViewer();
        // A pioneer stamp replaces the mode label and ink with the pioneer badge. Otherwise the
        // mode ink gets a forced opaque alpha byte. Without a stamp, both badge fields stay empty
        // and the colour is 0.
        t = new CardText(w.name(), meta,
            "\uD83E\uDDED " + (fuzzy ? CarnetUi.fuzzyDistance(w.distance(), w.direction())
                : CarnetUi.distance(w.distance(), w.direction())),
            s != null ? "tamponne le " + CarnetUi.day(s.at()) : "",
            s != null ? (s.pioneer() ? "\u2605 pionnier"
                : (s.gift() ? "\u2726 " : "\uD83D\uDCD6 ") + TravelLogClient.modeLabel(s)) : "",
            s != null ? (s.pioneer() ? 0xFFC9A227 : 0xFF000000 | TravelLogClient.inkColor(s)) : 0,
            s, disc);
        cardTexts.put(w, t);
        return t;
    }

    /**
     * Same as the warp version, with three differences: the rebuilt stamp is flagged as a panorama
     * and carries the shape, icon, colour and motto; ownership is checked against the local
     * player; and a postcard also gets the exact distance.
     */
    private CardText text(TravelLogSyncPacket.BelvedereView b) {
        CardText t = cardTexts.get(b);
        if (t != null) return t;
        boolean disc = isDiscovered(b.id(), b.discovered());
        TravelLogSyncPacket.StampView s = TravelLogClient.stamp(b.id());
        // Decouvert sans tampon connu du carnet : tampon reconstruit depuis la vue.
        if (s == null && disc) s = new TravelLogSyncPacket.StampView(
            b.id(), true, -1, b.name(), b.owner(), b.ownerName(), b.stampMode(), b.stampAt(),
            b.pioneer(), false, b.hasPhoto(), b.shape(), b.icon(), b.color(), b.motto(), false, false);
        String meta = "par " + b.ownerName() + "   \uD83D\uDCD6 " + b.discoveries();
        boolean mine = b.owner() != null
            && net.minecraft.client.Minecraft.getInstance().player != null
            && b.owner().equals(net.minecraft.client.Minecraft.getInstance().player.getUUID());
        // Carte postale : distance exacte meme sans decouverte.
        boolean fuzzy = !disc && !mine && !TravelLogClient.isPostcard(b.id());
        t = new CardText(
            "\u26F0 " + b.name(), meta,
            "\uD83E\uDDED " + (fuzzy ? CarnetUi.fuzzyDistance(b.distance(), b.direction())
                : CarnetUi.distance(b.distance(), b.direction())),
            s != null ? "tamponne le " + CarnetUi.day(s.at()) : "",
            s != null ? (s.pioneer() ? "\u2605 pionnier"
                : (s.gift() ? "\u2726 " : "\uD83D\uDCD6 ") + TravelLogClient.modeLabel(s)) : "",
            s != null ? (s.pioneer() ? 0xFFC9A227 : 0xFF000000 | TravelLogClient.inkColor(s)) : 0,
            s, disc);
        cardTexts.put(b, t);
        return t;
    }

    /**
     * Counters come from the synced travel log when it is available, otherwise from the packet.
     * total is raised to at least found, so the line cannot read, say, 12 / 10.
     */
    private String status(WarpsListResponsePacket info, long cd) {
        // Le carnet synchronise prime sur le serveur : la ligne ne se recompose
        // qu'au changement de compteur ou de cooldown, pas a chaque frame.
        int found = TravelLogClient.isSynced() ? TravelLogClient.discoveredCount() : info.discoveredCount();
        int total = Math.max(found, TravelLogClient.isSynced()
            ? TravelLogClient.discoverable() : info.discoverable());
        // Hash of everything the line depends on except the delay text. For example, found 3,
        // total 10, 1 own warp, 2 slots and no cooldown give 3069496.
        int key = (((found * 31 + total) * 31 + info.ownWarpCount()) * 31
            + info.warpSlots()) * 31 + (cd > 0 ? 1 : 0);
        String delay = cooldown.delay();
        // The delay is compared by reference, so the line is rebuilt whenever delay() returns a
        // different String object.
        if (key != statusKey || delay != statusDelay) {
            statusKey = key;
            statusDelay = delay;
            // During a cooldown the line shows the delay; otherwise it shows the cooldown's ready
            // line with its first letter lower-cased to fit mid-sentence.
            String travel = cd > 0 ? "prochain voyage dans " + delay : lower(cooldown.line());
            statusLine = "\uD83D\uDCD6 " + found + " / " + total + " lieux decouverts  \u2022  " + travel
                + "  \u2022  ton warp " + info.ownWarpCount() + "/" + Math.max(0, info.warpSlots());
        }
        return statusLine;
    }

    private static String lower(String s) {
        // Lower-cases only the first character; an empty string is returned unchanged.
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // -- rendus internes -------------------------------------------------------

    private void renderHoverTip(GuiGraphics g, int mouseX, int mouseY) {
        if (hoverTip == null) return;
        int tw = font.width(hoverTip);
        // Puts the tip left of the cursor, flips it to the right when it would start within 4 px
        // of the left edge, and keeps its top at least 4 px down.
        int tx = mouseX - tw - 10;
        int ty = mouseY - 4;
        if (tx < 4) tx = mouseX + 10;
        if (ty < 4) ty = 4;
        Hud.bevel(g, tx - 4, ty - 3, tx + tw + 4, ty + 11, Hud.PLATE_DARK, Hud.PANEL_HI, Hud.PANEL_LO);
        Hud.frame(g, tx - 4, ty - 3, tx + tw + 4, ty + 11, Hud.accentSoft());
        g.drawString(font, hoverTip, tx, ty, Hud.TEXT_WHITE, false);
    }

    /** +1 ❤ qui flotte et s'efface. */
    private void renderLikeAnim(GuiGraphics g) {
        // A value of 0 means idle. Each click restarts a 700 ms animation.
        if (likeAnimStart <= 0L) return;
        long dt = System.currentTimeMillis() - likeAnimStart;
        if (dt >= 700) { likeAnimStart = 0L; return; }
        float p = dt / 700f;
        // Alpha fades linearly. At dt 350, p is 0.5, alpha is 127 and the text has risen 8 px.
        int a = (int) (255 * (1f - p)) & 0xFF;
        // Skips drawing once the text is nearly transparent.
        if (a < 8) return;
        int yOff = (int) (-16 * p);
        g.drawString(font, "+1 \u2665", likeAnimX - 8, likeAnimY + yOff, (a << 24) | 0xE36FA5, true);
    }

    /**
     * Apercu d'un lieu : la photo s'il y en a une, sinon l'icone en grand. Le
     * voile des lieux pas encore trouves est dessine apres l'icone, par-dessus.
     */
    private void renderPhoto(GuiGraphics g, java.util.UUID id, boolean hasPhoto, String icon,
                             int boxX, int boxY, int boxW, int boxH, boolean hidden,
                             TravelLogSyncPacket.StampView stamp, boolean inArea, int mouseX, int mouseY) {
        Hud.bevel(g, boxX, boxY, boxX + boxW, boxY + boxH, Hud.BAR_BG, Hud.PANEL_LO, Hud.PANEL_HI);
        // Uses the icon path when the place has no photo or WarpImages.get returns null.
        net.minecraft.resources.ResourceLocation tex = hasPhoto ? WarpImages.get(id) : null;
        if (tex != null) {
            // Draws the full 768x432 source image scaled into the box, inside a 1 px border.
            g.blit(tex, boxX + 1, boxY + 1, boxW - 2, boxH - 2, 0, 0,
                768, 432, 768, 432);
        } else if (icon != null) {
            ItemStack stack = iconStack(icon);
            // A 16 px item is doubled to 32 px by the scale, so subtracting 16 centres it in the
            // box.
            double ix = boxX + boxW / 2.0 - 16.0;
            double iy = boxY + boxH / 2.0 - 16.0;
            g.pose().pushPose();
            g.pose().translate(ix, iy, 0.0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        }
        if (hidden) {
            // Voile et point d'interrogation au-dessus de l'icone (z eleve).
            g.pose().pushPose();
            // The raised z keeps the veil and question mark above the item render drawn just
            // before.
            g.pose().translate(0, 0, 200);
            g.fill(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1, 0xB01A140F);
            int qx = boxX + boxW / 2 - 8;
            int qy = boxY + boxH / 2 - 8;
            g.fill(qx, qy, qx + 16, qy + 16, 0xFF141414);
            Hud.frame(g, qx, qy, qx + 16, qy + 16, 0xFF3A3A3A);
            g.drawString(font, "?", qx + 6, qy + 4, Hud.TEXT_GRAY, false);
            g.pose().popPose();
        } else if (stamp != null) {
            // Tampon du carnet dans le coin de l'apercu.
            int bx = boxX + boxW - 26;
            int by = boxY + boxH - 26;
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.fill(bx, by, bx + 26, by + 26, 0xFFEFE4C9);
            g.fill(bx, by, bx + 26, by + 1, 0xFFB8A27A);
            g.fill(bx, by, bx + 1, by + 26, 0xFFB8A27A);
            StampRenderer.drawStamp(g, stamp, bx + 13f, by + 13f, 48, 23f);
            g.pose().popPose();
            // Le sceau ouvre la page du carnet.
            hits.add(new Hit(bx, by, bx + 26, by + 26, "carnet", id));
            if (inArea && mouseX >= bx && mouseX < bx + 26 && mouseY >= by && mouseY < by + 26) {
                hoverTip = "Voir la page du carnet";
            }
        }
    }

    /** Carte : grande photo a gauche, infos au centre, actions a droite. Hauteur fixe. */
    private void renderCard(GuiGraphics g, WarpsListResponsePacket.WarpView w, int yy, int H,
                            int mouseX, int mouseY, WarpsListResponsePacket info, long cd) {
        // Card hover and tooltips react only while the cursor is inside the list band.
        boolean inArea = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        boolean hov = inArea && mouseX >= left && mouseX <= right
            && mouseY >= yy && mouseY < yy + H;
        CardText ct = text(w);
        // Hidden unless the place is discovered, owned by the viewer, or TravelLogClient.bypass()
        // is on. A hidden card shows only the fuzzy distance and the approximate guide button.
        boolean hidden = !ct.discovered() && !w.ownedByViewer() && !TravelLogClient.bypass();
        Ui.row(g, left, yy, right, yy + H, false, hov, w.pinned() ? 0xFFC9A227 : 0);
        // Outside the band the buttons receive -1 coordinates, so rows scrolled under the header
        // do not light up.
        int mx = inArea ? mouseX : -1, my = inArea ? mouseY : -1;

        int photoW = 84;
        int photoH = 44;
        renderPhoto(g, w.id(), w.hasPhoto(), w.icon(), left + 4, yy + 4, photoW, photoH,
            hidden, ct.stamp(), inArea, mouseX, mouseY);

        int textX = left + photoW + 10;
        int btnX = right - 66;
        int rightEdge = btnX - 6;

        // Badges are laid out right to left from rightEdge, and the title is ellipsized to the
        // room they leave.
        int badgeX = rightEdge;
        if (w.pinned()) badgeX -= Ui.badge(g, font, badgeX, yy + 3, "\u2605 vedette", 0xFFC9A227) + 4;
        if (w.ownedByViewer()) badgeX -= Ui.badge(g, font, badgeX, yy + 3, "a toi", Hud.accent()) + 4;
        else if (!ct.modeBadge().isEmpty()) badgeX -= Ui.badge(g, font, badgeX, yy + 3, ct.modeBadge(), ct.modeColor()) + 4;
        g.drawString(font, Ui.ellipsize(font, ct.title(), badgeX - textX), textX, yy + 5,
            hidden ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);

        g.drawString(font, Ui.ellipsize(font, ct.meta(), rightEdge - textX), textX, yy + 16,
            Hud.TEXT_GRAY, false);
        if (hidden) {
            // Distance approximative puis le rappel d'honnetete.
            g.drawString(font, Ui.ellipsize(font, ct.dist(), rightEdge - textX), textX, yy + 27, GUIDE_INK, false);
            g.drawString(font, Ui.ellipsize(font, GO_HINT, rightEdge - textX), textX, yy + 38, Hud.TEXT_DARK, false);
        } else {
            if (!w.description().isEmpty()) {
                g.drawString(font, Ui.ellipsize(font, w.description(), rightEdge - textX), textX, yy + 27,
                    Hud.TEXT_DARK, false);
            }
            if (!ct.stamped().isEmpty()) g.drawString(font, ct.stamped(), textX, yy + 38, Hud.TEXT_DARK, false);
        }

        // Lieu encore voile : case pointillee et guidage approximatif seulement.
        if (hidden) {
            dashedBox(g, btnX, yy + 4, 62, 14);
            String tag = "A decouvrir";
            g.drawString(font, tag, btnX + 31 - font.width(tag) / 2, yy + 7, Hud.TEXT_GRAY, false);
            Ui.button(g, font, btnX, yy + 24, 62, 14, "\uD83E\uDDED Guider",
                Ui.Kind.PRIMARY, mx, my);
            // Returns early, so a hidden card records no visit, like, edit or delete hits.
            hits.add(new Hit(btnX, yy + 24, btnX + 62, yy + 38, "guide_zone", w.id()));
            return;
        }
        // During a cooldown, other players' warps show a disabled button with no hit. The viewer's
        // own warps stay visitable.
        if (cd > 0 && !w.ownedByViewer()) {
            Ui.button(g, font, btnX, yy + 4, 62, 14, cooldown.button(), Ui.Kind.DISABLED, mx, my);
            if (mx >= btnX && mx <= btnX + 62 && my >= yy + 4 && my <= yy + 18) hoverTip = cooldown.line();
        } else {
            Ui.button(g, font, btnX, yy + 4, 62, 14, "Visiter", Ui.Kind.PRIMARY, mx, my);
            hits.add(new Hit(btnX, yy + 4, btnX + 62, yy + 18, "visit", w.id()));
        }

        if (w.ownedByViewer()) {
            // Pinning needs 750 reputation. With it, three 20 px buttons share the 62 px column
            // (20+1+20+1+20); without it, two 30 px buttons fill it (30+2+30).
            boolean canPin = info.viewerReputation() >= 750;
            // Set when the first delete click has armed this warp; the button then asks for
            // confirmation.
            boolean del = w.id().equals(pendingDelete);
            int by = yy + 24;
            if (canPin) {
                int bw = 20;
                iconBtn(g, btnX, by, bw, "\u270E", Ui.Kind.SECONDARY, "Modifier", "edit", w.id(), mx, my);
                iconBtn(g, btnX + bw + 1, by, bw, w.pinned() ? "\u2605" : "\u2606", Ui.Kind.SECONDARY,
                    w.pinned() ? "Desepingler" : "Epingler", w.pinned() ? "unpin" : "pin", w.id(), mx, my);
                iconBtn(g, btnX + (bw + 1) * 2, by, bw, del ? "OK?" : "\uD83D\uDDD1", Ui.Kind.DANGER,
                    del ? "Confirmer la suppression" : "Supprimer", "delete", w.id(), mx, my);
            } else {
                int bw = 30;
                iconBtn(g, btnX, by, bw, "\u270E", Ui.Kind.SECONDARY, "Modifier", "edit", w.id(), mx, my);
                iconBtn(g, btnX + bw + 2, by, bw, del ? "OK?" : "\uD83D\uDDD1", Ui.Kind.DANGER,
                    del ? "Confirmer la suppression" : "Supprimer", "delete", w.id(), mx, my);
            }
        } else {
            // The like button is drawn without a label. The heart and count are drawn over it,
            // coloured by liked state or hover, with Ui.button's return used as the hover flag.
            boolean lHov = Ui.button(g, font, btnX, yy + 24, 62, 14, "",
                Ui.Kind.SECONDARY, mx, my);
            String like = (w.likedByViewer() ? "\u2665 " : "\u2661 ") + w.likes();
            g.drawString(font, like, btnX + 31 - font.width(like) / 2, yy + 27,
                w.likedByViewer() ? HEART : (lHov ? Hud.TEXT_WHITE : Hud.TEXT_GRAY), false);
            hits.add(new Hit(btnX, yy + 24, btnX + 62, yy + 38, "like", w.id()));
        }
    }

    /** Sous-rangee du deplacement d'un warp. */
    private void renderMoveRow(GuiGraphics g, WarpsListResponsePacket.WarpView w,
                               WarpsListResponsePacket info, int y, int mouseX, int mouseY) {
        boolean inArea = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        int mx = inArea ? mouseX : -1, my = inArea ? mouseY : -1;
        // A single timestamp is shared by every WarpMoveUi query below, so the label, kind, hint
        // and tooltip agree.
        long now = System.currentTimeMillis();
        int bw = 104;
        int bx = right - 4 - bw;
        Ui.Kind kind = WarpMoveUi.kind(w, info, now);
        String hint = WarpMoveUi.hint(w, info, now);
        if (Ui.button(g, font, bx, y, bw, 14, WarpMoveUi.label(w, info, now), kind, mx, my)) {
            hoverTip = WarpMoveUi.tip(w, info, now);
        }
        // Only an enabled move button records a hit.
        if (kind != Ui.Kind.DISABLED) hits.add(new Hit(bx, y, bx + bw, y + 14, "move", w.id()));
        // The hint starts in the card's text column, after the 84 px photo and the 10 px gap.
        int tx = left + 84 + 10;
        g.drawString(font, Ui.ellipsize(font, hint, bx - 6 - tx), tx, y + 3,
            WarpMoveUi.stalePhoto(w, info) ? 0xFFC9A227 : Hud.TEXT_DARK, false);
    }

    /**
     * Onglet "Mes warps" sans panorama : quand en creer un, avec l'aide et le
     * bouton de creation. Le texte vient de BelvedereHelp.
     */
    private void renderNoBelvedere(GuiGraphics g, int yy, int rh, int mouseX, int mouseY) {
        boolean inArea = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        int mx = inArea ? mouseX : -1, my = inArea ? mouseY : -1;
        Ui.row(g, left, yy, right, yy + rh, false, false, Hud.accent());
        String qL = "? C'est quoi", cL = "\u26F0 Creer";
        int qw = font.width(qL) + 14;
        int cw = font.width(cL) + 14;
        // Buttons are right-aligned: create at the edge, help 4 px to its left. The text gets
        // whatever remains, with a floor of 20 px when ellipsizing.
        int cx = right - 6 - cw;
        int qx = cx - 4 - qw;
        int by = yy + (rh - 14) / 2;
        int tx = left + 8;
        int textW = qx - 8 - tx;
        String when = BelvedereHelp.when();
        // The help text is compared by reference, so a new object from BelvedereHelp.when() or a
        // new width re-ellipsizes it.
        if (when != noBelvWhen || textW != noBelvW) {
            noBelvWhen = when;
            noBelvW = textW;
            noBelvFit = Ui.ellipsize(font, when, Math.max(20, textW));
        }
        g.drawString(font, Ui.ellipsize(font, "Tu n'as pas encore de panorama", Math.max(20, textW)),
            tx, yy + 6, Hud.TEXT_WHITE, false);
        g.drawString(font, noBelvFit, tx, yy + 18, Hud.TEXT_GRAY, false);
        // Le texte complet s'affiche au survol.
        if (mx >= tx && mx < qx - 4 && my >= yy && my < yy + rh) belvTip = when;
        Ui.button(g, font, qx, by, qw, 14, qL, Ui.Kind.SECONDARY, mx, my);
        // Both buttons use NO_ID, so they only respond inside the list band. The create action
        // opens the same editor as "Modifier".
        hits.add(new Hit(qx, by, qx + qw, by + 14, "belv_help", NO_ID));
        Ui.button(g, font, cx, by, cw, 14, cL, Ui.Kind.PRIMARY, mx, my);
        hits.add(new Hit(cx, by, cx + cw, by + 14, "belv_edit", NO_ID));
    }

    /** Panorama : meme carte qu'un warp, teintee de son encre. */
    private void renderBelvedere(GuiGraphics g, TravelLogSyncPacket.BelvedereView b, int yy, int H,
                                 int mouseX, int mouseY) {
        boolean inArea = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        boolean hov = inArea && mouseX >= left && mouseX <= right && mouseY >= yy && mouseY < yy + H;
        CardText ct = text(b);
        // A panorama counts as the viewer's exactly in "Mes warps", because refreshCaches keeps
        // only the viewer's own there.
        boolean own = sortMode == SORT_MINE;
        // A postcard is another player's panorama that is not yet discovered but is known to the
        // travel log as a postcard. It shows exact distance and is not veiled.
        boolean card = !own && !ct.discovered() && TravelLogClient.isPostcard(b.id());
        boolean hidden = !ct.discovered() && !own && !card;
        Ui.row(g, left, yy, right, yy + H, false, hov,
            0xFF000000 | StampRenderer.belvedereInk(b.color()));
        int mx = inArea ? mouseX : -1, my = inArea ? mouseY : -1;
        // The icon is null, so a panorama without a photo shows just the empty bevel.
        renderPhoto(g, b.id(), b.hasPhoto(), null, left + 4, yy + 4, 84, 44,
            hidden, ct.stamp(), inArea, mouseX, mouseY);
        int textX = left + 84 + 10;
        int btnX = right - 66;
        int rightEdge = btnX - 6;
        int badgeX = rightEdge;
        if (own) {
            com.solvinix.data.Belvedere.Status st = com.solvinix.data.Belvedere.Status.byName(b.status());
            String sl = st == com.solvinix.data.Belvedere.Status.VALIDATED ? "valide"
                : st == com.solvinix.data.Belvedere.Status.REJECTED ? "refuse" : "en attente";
            int sc = st == com.solvinix.data.Belvedere.Status.VALIDATED ? 0xFF3FB86A
                : st == com.solvinix.data.Belvedere.Status.REJECTED ? 0xFFE05A5A : Hud.accent();
            badgeX -= Ui.badge(g, font, badgeX, yy + 3, sl, sc) + 4;
        } else if (!ct.modeBadge().isEmpty()) {
            badgeX -= Ui.badge(g, font, badgeX, yy + 3, ct.modeBadge(), ct.modeColor()) + 4;
        }
        g.drawString(font, Ui.ellipsize(font, ct.title(), badgeX - textX), textX, yy + 5,
            hidden ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);
        g.drawString(font, Ui.ellipsize(font, ct.meta(), rightEdge - textX), textX, yy + 16,
            Hud.TEXT_GRAY, false);
        // Ligne 3 : distance pour les habitants, description pour le sien.
        if (!own) g.drawString(font, Ui.ellipsize(font, ct.dist(), rightEdge - textX), textX, yy + 27, GUIDE_INK, false);
        else if (!b.description().isEmpty()) g.drawString(font, Ui.ellipsize(font, b.description(), rightEdge - textX), textX, yy + 27, Hud.TEXT_DARK, false);
        // Fourth line: the postcard hint, then the travel hint for hidden places, then the stamp
        // date, or the no-teleport note when there is no stamp.
        String l4 = card ? POSTCARD_HINT
            : hidden ? GO_HINT
            : ct.stamped().isEmpty() ? "Panorama : pas de teleportation" : ct.stamped();
        g.drawString(font, Ui.ellipsize(font, l4, rightEdge - textX), textX, yy + 38, Hud.TEXT_DARK, false);
        // The viewer's own panorama gets only an edit button; there is no guidance to it.
        if (own) {
            Ui.button(g, font, btnX, yy + 4, 62, 14, "\u270E Modifier", Ui.Kind.SECONDARY, mx, my);
            hits.add(new Hit(btnX, yy + 4, btnX + 62, yy + 18, "belv_edit", b.id()));
            return;
        }
        if (hidden || card) {
            dashedBox(g, btnX, yy + 4, 62, 14);
            String tag = card ? "\u2709 Postale" : "A decouvrir";
            g.drawString(font, tag, btnX + 31 - font.width(tag) / 2, yy + 7, card ? 0xFFC9A54E : Hud.TEXT_GRAY, false);
        }
        // The guide button is primary for hidden places and postcards, and secondary once
        // discovered.
        Ui.button(g, font, btnX, yy + 24, 62, 14, "\uD83E\uDDED Guider",
            !hidden && !card ? Ui.Kind.SECONDARY : Ui.Kind.PRIMARY, mx, my);
        // Hidden panoramas get approximate guidance; discovered ones and postcards get the exact
        // guide.
        hits.add(new Hit(btnX, yy + 24, btnX + 62, yy + 38,
            hidden ? "guide_zone" : "guide", b.id()));
    }

    /** Rectangle pointille. */
    private void dashedBox(GuiGraphics g, int x, int y, int w, int h) {
        int c = Hud.TEXT_DARK;
        // Dashes are 2 px on and 1 px off. For w 62, i runs 0, 3, … 60, and the last dash is
        // clamped to end at 62.
        for (int i = 0; i < w; i += 3) {
            g.fill(x + i, y, x + Math.min(w, i + 2), y + 1, c);
            g.fill(x + i, y + h - 1, x + Math.min(w, i + 2), y + h, c);
        }
        for (int i = 0; i < h; i += 3) {
            g.fill(x, y + i, x + 1, y + Math.min(h, i + 2), c);
            g.fill(x + w - 1, y + i, x + w, y + Math.min(h, i + 2), c);
        }
    }

    // -- panneau proprietaire : derniers voyageurs --------------------------

    /** Hauteur du panneau proprietaire. */
    private static final int OWNER_H = 70;

    /** Rebatit au besoin les lignes du panneau d'un lieu. */
    private OwnerRows ownerRows(java.util.UUID placeId) {
        // The place's owner view from the travel log may be null. The panel then shows an empty
        // list and the default count text.
        TravelLogSyncPacket.OwnerPlaceView v = TravelLogClient.ownPlace(placeId);
        OwnerRows r = ownerRows.get(placeId);
        long now = System.currentTimeMillis();
        // Reuses the cached rows while the log version is unchanged and they are less than 30 s
        // old, so the "ago" texts refresh at least that often.
        if (r != null && r.version == TravelLogClient.version()
            && now - r.builtAt < 30_000L) return r;
        // Caps memory by dropping every entry once more than 32 places are cached.
        if (ownerRows.size() > 32) ownerRows.clear();
        r = new OwnerRows();
        r.version = TravelLogClient.version();
        r.builtAt = now;
        if (v != null) {
            int n = v.recent().size();
            r.uuids = new java.util.UUID[n];
            r.names = new String[n];
            r.modes = new String[n];
            r.agos = new String[n];
            r.inks = new int[n];
            for (int i = 0; i < n; i++) {
                TravelLogSyncPacket.TravelerView t = v.recent().get(i);
                r.uuids[i] = t.uuid();
                r.names[i] = t.name();
                r.modes[i] = TravelLogClient.modeLabel(t.mode());
                r.agos[i] = CarnetUi.ago(t.at());
                r.inks[i] = 0xFF000000 | TravelLogClient.inkColor(t.mode(), false);
            }
            // Expects at least five mode counts. The last two are merged into the fourth segment,
            // matching the combined boat and airship legend.
            int[] m = v.modeCounts();
            r.split[0] = m[0];
            r.split[1] = m[1];
            r.split[2] = m[2];
            r.split[3] = m[3] + m[4];
            r.total = r.split[0] + r.split[1] + r.split[2] + r.split[3];
            int d = v.discoveries();
            // Singular or plural text: 1 gives "1 voyageur l'a decouvert", 3 gives "3 voyageurs
            // l'ont decouvert", and 0 or less gives the "no traveller" text.
            r.count = d <= 0 ? "Aucun voyageur pour l'instant"
                : d + (d > 1 ? " voyageurs l'ont decouvert" : " voyageur l'a decouvert");
            r.legend1 = "a pied " + r.split[0] + "   a cheval " + r.split[1];
            r.legend2 = "en train " + r.split[2] + "   bateau/dirigeable " + r.split[3];
            StringBuilder sb = new StringBuilder();
            for (TravelLogSyncPacket.TravelerView p : v.pioneers()) {
                // Joins pioneer names with a middle-dot separator, without a leading one.
                sb.append(sb.length() == 0 ? "" : " \u00b7 ").append(p.name());
            }
            r.pioneers = sb.length() == 0 ? "" : "\u25EF Pionniers : " + sb;
        } else {
            r.count = "Aucun voyageur pour l'instant";
        }
        ownerRows.put(placeId, r);
        return r;
    }

    /**
     * Panneau en 2 colonnes : derniers voyageurs (tete + pseudo + mode +
     * depuis) et repartition des tampons (compte + barre + legende + pionniers).
     */
    private void renderOwnerPanel(GuiGraphics g, java.util.UUID placeId, int y, int h) {
        OwnerRows r = ownerRows(placeId);
        Ui.panel(g, left, y, right, y + h);
        // Two columns split at the middle: recent travellers on the left, stamp counts on the
        // right.
        int mid = (left + right) / 2;
        int lx = left + 6, rx = mid + 6;
        // Gauche : derniers voyageurs (tete + pseudo + mode + depuis).
        int sy = Ui.section(g, font, lx, y + 4, mid - lx - 6, "DERNIERS VOYAGEURS");
        if (r.names.length == 0) {
            Ui.hint(g, font, lx, sy, "Partage ton lieu : les voyageurs");
            Ui.hint(g, font, lx, sy + 10, "qui le decouvrent apparaissent ici.");
        }
        int colMode = lx + 62, colAgo = mid - 8;
        for (int i = 0; i < r.names.length; i++) {
            int ry = sy + i * 10;
            // Rows are 10 px apart. The first row whose bottom would pass the panel ends the loop,
            // hiding the rest.
            if (ry + 9 > y + h) break;
            PlayerFaceRenderer.draw(g, ChatHeads.skin(r.uuids[i]), lx, ry, 8);
            g.drawString(font, Ui.ellipsize(font, r.names[i], colMode - lx - 14), lx + 11, ry, Hud.TEXT_WHITE, false);
            g.drawString(font, r.modes[i], colMode, ry, r.inks[i], false);
            g.drawString(font, r.agos[i], colAgo - font.width(r.agos[i]), ry, Hud.TEXT_DARK, false);
        }
        // Droite : intensite des tampons (compte + barre + legende + pionniers).
        int ty = Ui.section(g, font, rx, y + 4, right - rx - 6, "TAMPONNE PAR");
        g.drawString(font, Ui.ellipsize(font, r.count, right - rx - 6), rx, ty, Hud.TEXT_WHITE, false);
        int barY = ty + 11;
        int barW = right - rx - 8;
        g.fill(rx, barY, rx + barW, barY + 4, Hud.BAR_BG);
        if (r.total > 0) {
            int x = rx;
            for (int i = 0; i < 4; i++) {
                // Each segment is its share of barW, computed in long to avoid overflow. The last
                // segment takes the remainder, so rounding never leaves a gap. For example, barW
                // 100 and split 3,1,0,1 (total 5) give widths 60, 20, 0 and 20.
                int w = i == 3 ? (rx + barW - x) : (int) ((long) barW * r.split[i] / r.total);
                if (w > 0) g.fill(x, barY, x + w, barY + 4, 0xFF000000 | TravelLogClient.MODE_INK[i]);
                x += Math.max(0, w);
            }
        }
        g.drawString(font, Ui.ellipsize(font, r.legend1, barW), rx, barY + 7, Hud.TEXT_GRAY, false);
        g.drawString(font, Ui.ellipsize(font, r.legend2, barW), rx, barY + 17, Hud.TEXT_GRAY, false);
        if (!r.pioneers.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, r.pioneers, barW), rx, barY + 28, 0xFFC9A227, false);
        }
    }

    private void iconBtn(GuiGraphics g, int x, int y, int w, String icon, Ui.Kind kind, String tip,
                         String action, UUID warp, int mouseX, int mouseY) {
        // Records the hit even for a disabled-looking kind; Ui.button's return is used as the
        // hover flag for the tooltip.
        if (Ui.button(g, font, x, y, w, 14, icon, kind, mouseX, mouseY)) hoverTip = tip;
        hits.add(new Hit(x, y, x + w, y + 14, action, warp));
    }

    private List<WarpsListResponsePacket.WarpView> sortedFiltered(WarpsListResponsePacket info) {
        // Sorting works on a new list, so the packet's own list order is left alone. "Mes warps"
        // first drops warps the viewer does not own.
        List<WarpsListResponsePacket.WarpView> list = new ArrayList<>(info.warps());
        if (sortMode == SORT_MINE) list.removeIf(w -> !w.ownedByViewer());
        Comparator<WarpsListResponsePacket.WarpView> comparator = switch (sortMode) {
            case SORT_VISITS -> Comparator.comparingInt(WarpsListResponsePacket.WarpView::visits).reversed();
            case SORT_LIKES -> Comparator.comparingInt(WarpsListResponsePacket.WarpView::likes).reversed();
            // "Recents" and "Mes warps" share the newest-first order by creation time.
            default -> Comparator.comparingLong(WarpsListResponsePacket.WarpView::createdAt).reversed();
        };
        // Pinned warps come first, because reversing the Boolean order puts true before false. The
        // chosen order, which is descending in every mode, then applies within each group.
        list.sort(Comparator.comparing(WarpsListResponsePacket.WarpView::pinned).reversed().thenComparing(comparator));
        return list;
    }

    private WarpsListResponsePacket.WarpView findWarp(UUID id) {
        // Looks the id up in the current list rather than in the cached sorted one, and returns
        // null if the warp is no longer present.
        WarpsListResponsePacket info = ClientRankData.getWarps();
        if (info == null) return null;
        for (WarpsListResponsePacket.WarpView w : info.warps()) if (w.id().equals(id)) return w;
        return null;
    }

    private static ItemStack iconStack(String id) {
        // Falls back to a compass when the id does not parse or names no registered item.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        if (rl == null) return new ItemStack(Items.COMPASS);
        return new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(rl)
            .orElse(Items.COMPASS));
    }

    // -- interactions -----------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolls 16 px per wheel step, whatever the cursor position.
        bar.scroll(sy, 16);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Tab clicks come first. Clicking the current tab is consumed without reopening the page.
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            if (tab != PAGE_WARPS) ClientRankData.openHudPage(tab);
            return true;
        }

        // The scroll bar gets the click before chips and cards, so dragging its thumb never
        // triggers a card behind it.
        if (bar.mouseClicked(mx, my, btn)) return true;

        int chip = Ui.chipAt(sortLayout, mx, my);
        if (chip >= 0) {
            sortMode = chip;
            // A new mode starts at the top and forgets any armed delete or move.
            bar.offset = 0;
            pendingDelete = null;
            WarpMoveUi.disarm();
            return true;
        }

        for (Hit h : hits) {
            // Seules les zones sans lieu (bouton de creation) restent cliquables
            // hors de la zone de defilement visible.
            if (h.warp() != null && (my < scrollableTop || my > scrollableBottom)) continue;
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                String a = h.action();
                if (a.equals("create")) {
                    if (minecraft != null) minecraft.setScreen(new WarpCreateScreen());
                } else if (a.equals("visit")) {
                    PacketDistributor.sendToServer(new VisitWarpPacket(h.warp()), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                    // Sends the visit request and closes the page at once.
                    onClose();
                } else if (a.equals("guide_zone")) {
                    // Guidage approximatif vers la zone du lieu.
                    TravelLogClient.guideApprox(h.warp());
                    onClose();
                } else if (a.equals("guide")) {
                    // Guidage exact vers le lieu.
                    TravelLogClient.guide(h.warp());
                    onClose();
                } else if (a.equals("carnet")) {
                    // La page du carnet s'ouvre sur le lieu.
                    if (minecraft != null) minecraft.setScreen(new TravelLogScreen(h.warp()));
                } else if (a.equals("belv_edit")) {
                    // Edition de son panorama, ou creation s'il n'y en a pas.
                    if (minecraft != null) minecraft.setScreen(new BelvedereScreen(this));
                } else if (a.equals("belv_help")) {
                    if (minecraft != null) minecraft.setScreen(new BelvedereScreen(this, true));
                } else if (a.equals("edit")) {
                    WarpsListResponsePacket.WarpView wv = findWarp(h.warp());
                    if (wv != null && minecraft != null) minecraft.setScreen(new WarpEditScreen(wv));
                } else if (a.equals("like")) {
                    // Starts the +1 animation at the button's centre top before the like request
                    // is sent.
                    likeAnimStart = System.currentTimeMillis();
                    likeAnimX = (h.x1() + h.x2()) / 2;
                    likeAnimY = h.y1();
                    PacketDistributor.sendToServer(new LikeWarpPacket(h.warp()), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                } else if (a.equals("delete")) {
                    // Delete takes two clicks on the same warp: the first arms it, the second
                    // sends the packet. Clicking another warp's delete re-arms that one instead.
                    if (h.warp().equals(pendingDelete)) {
                        PacketDistributor.sendToServer(new DeleteWarpPacket(h.warp()), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                        pendingDelete = null;
                    } else {
                        pendingDelete = h.warp();
                    }
                } else if (a.equals("move")) {
                    // WarpMoveUi handles the move click with its own state; a sort change disarms
                    // it.
                    WarpMoveUi.click(h.warp());
                } else if (a.equals("pin")) {
                    PacketDistributor.sendToServer(new PinWarpPacket(h.warp(), true), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                } else if (a.equals("unpin")) {
                    PacketDistributor.sendToServer(new PinWarpPacket(h.warp(), false), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                }
                // Any matching hit consumes the click, even one whose action has no branch here.
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Bar dragging takes priority over the default handling.
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // The rank key cycles to the next HUD page rather than closing.
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            ClientRankData.openHudPage(Hud.nextPage(PAGE_WARPS));
            return true;
        }
        // Key code 256 is GLFW's Escape, which closes the page.
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
