/*
 * Draws the vote shop tab of the HUD and turns clicks on it into server requests: opening the
 * screen asks the server for the offers, and every frame then redraws the key balance banner, the
 * optional Super key banner and a scrollable list. The list holds crate cards, owned crates that
 * are not sold here, the resource bomb section and the category-filtered other offers. While
 * drawing, each clickable area is recorded as a Hit with a kind string and a value, and
 * mouseClicked walks that list to dispatch purchases, help panels, chat commands or the link
 * confirmation, so clicks only work on what the last render drew. Costly text such as ellipsized
 * names, wrapped lines and the bomb layout is cached and rebuilt only when its inputs change
 * (width, balance, confirmation state, ownership). Vote-key purchases priced at CONFIRM_FROM or
 * more, and every Super key purchase, need a second click within 3 seconds.
 */
package com.solvinix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.bomb.BombPreview;
import com.solvinix.client.bomb.BombShopLayout;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.data.VoteShopOffer;
import com.solvinix.economy.SuperKeyMath;
import com.solvinix.economy.VoteKeyWallet;
import com.solvinix.network.SuperKeyStatePacket;
import com.solvinix.network.VoteShopActionPacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La boutique du HUD (onglet). Deux monnaies distinctes :
 * - Clefs de Vote (bandeau or) : gagnees en votant.
 * - Super clefs (bandeau violet) : achetees uniquement sur la boutique en
 *   ligne (bouton -> lien externe), jamais en jeu.
 */
public class VoteShopScreen extends Screen {

    /**
     * ARGB colour shared by the balance number, affordable prices, elite crate names and the hover
     * or confirming frame of Super key buttons.
     */
    private static final int KEY_GOLD = 0xFFFFC23A; // or chaud
    /**
     * Category name compared case-insensitively: offers in it become large crate cards, and every
     * other offer goes to the "Autres achats" list.
     */
    private static final String CRATES = "Caisses";
    /**
     * Index 0 shows every non-crate offer; any other index keeps only offers whose category equals
     * that label, ignoring case, so these labels must match the server's category strings.
     */
    private static final String[] CATEGORIES = {"Tout", "Terrain", "Confort", "Objets", "Cosmetiques"};
    /**
     * Hit values for the category chips, parsed back with Integer.parseInt in mouseClicked; they
     * must stay parallel to CATEGORIES.
     */
    private static final String[] CAT_VALUES = {"0", "1", "2", "3", "4"};
    /**
     * values() returns a fresh clone on each call, so one copy is kept for the loop that
     * renderOtherCrates runs every frame.
     */
    private static final ArmorSkins.Crate[] ALL_CRATES = ArmorSkins.Crate.values();
    // prix a partir duquel un achat demande une confirmation
    private static final int CONFIRM_FROM = 200;

    /**
     * Clickable rectangle recorded during render; mouseClicked tests the bounds inclusively, kind
     * picks the action, and value carries an offer id, crate id, category index or bomb argument.
     */
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    /**
     * Cleared at the start of each render and refilled in drawing order; mouseClicked acts on the
     * first rectangle that contains the point, so a rectangle added earlier wins an overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * bar.offset shifts the whole list upward; render passes it the total content height so it can
     * bound scrolling.
     */
    private final ScrollBar bar = new ScrollBar();
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Static, so the chosen filter survives closing and reopening the screen.
     */
    private static int category = 0;
    // confirmation achat (prix >= CONFIRM_FROM) : clic, puis re-clic < 3 s
    private String confirmId = null;
    /**
     * Deadline in Util.getMillis() time; once it passes, the card shows its normal label again
     * without any timer, because render compares against it every frame.
     */
    private long confirmUntil = 0L;
    private final HelpOverlay help = new HelpOverlay();
    /**
     * Filled by render and read by every section method and by visible, listHit and listMouseY;
     * they are only valid after the first render.
     */
    private int left, right, listTop, listBottom, totalContentHeight;

    // Icone de la clef de vote.
    private static ItemStack keyIcon() {
        return VoteKeyModel.icon();
    }
    // Caches de formatage : recalcules seulement quand leur entree change.
    private long keysFor = Long.MIN_VALUE;
    /**
     * keysFor starts at Long.MIN_VALUE, a balance that never occurs, so the first frame always
     * formats the text.
     */
    private String keysText = "";
    /**
     * Sentinels that force the first frame to build the two help lines of the balance banner.
     */
    private int howFor = Integer.MIN_VALUE;
    private long itemsFor = Long.MIN_VALUE;
    private String how1 = "", how2 = "";
    /**
     * These three lists are cleared and refilled every frame rather than reallocated.
     */
    private final List<VoteShopOffer> crateList = new ArrayList<>();
    private final List<VoteShopOffer> offerList = new ArrayList<>();
    private final List<ArmorSkins.Crate> themedList = new ArrayList<>();
    @SuppressWarnings("unchecked")
    private final List<FormattedCharSequence>[] atCrateLines = new List[]{List.of(), List.of()};
    /**
     * -1 marks an empty slot, so the first call with any real width misses and wraps the text.
     */
    private final int[] atCrateW = {-1, -1};
    /**
     * Next slot to overwrite; it alternates between 0 and 1, so a third width replaces the slot
     * filled longest ago.
     */
    private int atCrateNext;
    // Textes et desc de chaque carte : recalcules quand l'entree
    // change (largeur, clefs, confirmation), pas a la trame.
    private static final class CardText {
        VoteShopOffer offer;
        /**
         * -1 sentinels make the first comparison in card() fail; renderCard passes owned -1 for
         * every offer, so these cards never miss on it.
         */
        int w = -1, owned = -1;
        boolean affordable, confirming;
        long keys;
        String name = "", crateName = "", label = "", limit = "", price = "", why = "", ownedText = "";
        List<FormattedCharSequence> desc = List.of();
    }
    /**
     * One CardText per offer id, shared by crate cards and list cards.
     */
    private final Map<String, CardText> cards = new HashMap<>();
    /**
     * Crate to cached [count badge, ellipsized name], valid only while the matching themedKeys
     * entry [owned, width] still matches.
     */
    private final Map<ArmorSkins.Crate, String[]> themedTexts = new EnumMap<>(ArmorSkins.Crate.class);
    private final Map<ArmorSkins.Crate, int[]> themedKeys = new EnumMap<>(ArmorSkins.Crate.class);

    /**
     * Returns the cached array when the owned count and card width are unchanged; both maps are
     * always written together, so k is non-null whenever t is.
     */
    private String[] themedText(ArmorSkins.Crate c, int owned, int w) {
        var t = themedTexts.get(c);
        var k = themedKeys.get(c);
        if (t != null && k[0] == owned && k[1] == w) return t;
        t = new String[]{"x" + owned, Ui.ellipsize(font, c.displayName(), w - 8)};
        themedTexts.put(c, t); themedKeys.put(c, new int[]{owned, w}); return t;
    }

    /**
     * Returns the cached texts when width, balance, confirmation, owned count and the offer record
     * (compared with equals) are all unchanged; otherwise it refills every field of the same
     * object, so nothing needs recomputing during a plain frame.
     */
    private CardText card(VoteShopOffer o, int w, long keys, boolean confirming, int owned) {
        boolean affordable = keys >= o.price();
        CardText c = cards.get(o.id());
        if (c != null && c.w == w && c.keys == keys && c.confirming == confirming && c.owned == owned && o.equals(c.offer)) return c;
        if (c == null) {
            // Past 256 cached offers the whole map is dropped; each visible card then rebuilds
            // once on its next frame.
            if (cards.size() > 256) cards.clear();
            c = new CardText(); cards.put(o.id(), c);
        }
        c.offer = o; c.w = w; c.affordable = affordable; c.keys = keys; c.confirming = confirming; c.owned = owned;
        c.ownedText = "x" + owned;
        // Price line with an optional weekly counter, e.g. price 1500, weekly limit 3, bought 1
        // this week gives the icon, "1 500   1/3 sem.".
        c.price = "\uD83D\uDDDD " + formatKeys(o.price())
                + (o.weeklyLimit() > 0 ? "   " + o.purchasedThisWeek() + "/" + o.weeklyLimit() + " sem." : "");
        // A server lock reason with this prefix means the only obstacle is missing keys, so the
        // count is recomputed from the local balance: price 300 with 120 keys gives "Il te manque
        // 180 clefs.". When nothing is missing any more, the server's reason is shown; when it is
        // empty, "Indisponible".
        boolean keysLock = o.lockReason().startsWith("Il te manque");
        long missing = o.price() - keys;
        String lock = keysLock && missing > 0
                ? "Il te manque " + missing + " clef" + (missing > 1 ? "s" : "") + "."
                : (o.lockReason().isEmpty() ? "Indisponible" : o.lockReason());
        c.why = Ui.ellipsize(font, lock, w - 8);
        c.crateName = Ui.ellipsize(font, o.name(), w - 8);
        // Nom et description a cote de l'icone.
        int tw = w - 40;
        // Floors of 8 and 20 px keep the ellipsize and wrap widths positive on very narrow cards.
        c.name = Ui.ellipsize(font, o.name(), Math.max(8, tw));
        c.desc = font.split(Component.literal(o.description()), Math.max(20, tw));
        String limit = "";
        // With max 5 per player (2 bought) and a weekly limit of 3 (1 this week) this gives
        // "achete 2/5  cette semaine 1/3".
        if (o.maxPerPlayer() > 0) limit = "achete " + o.purchased() + "/" + o.maxPerPlayer();
        if (o.weeklyLimit() > 0) limit += (limit.isEmpty() ? "" : "  ") + "cette semaine "
                + o.purchasedThisWeek() + "/" + o.weeklyLimit();
        // An offer blocked for a reason other than keys shows that reason on its button; otherwise
        // the button reads "Confirmer ?" while a confirmation is pending, or else the price.
        c.label = (!o.available() && !keysLock)
                ? Ui.ellipsize(font, lock, w - 30)
                : (confirming ? "Confirmer ?" : "\uD83D\uDDDD " + formatKeys(o.price()));
        // Ligne des limites : la place laissee a gauche du bouton.
        int bw = Math.min(w - 16, font.width(c.label) + 18);
        int room = (w - bw - 6) - 6 - 8;
        // The limits line is dropped when 20 px or less would be left for it.
        c.limit = (!limit.isEmpty() && room > 20) ? Ui.ellipsize(font, limit, room) : "";
        return c;
    }

    public VoteShopScreen() {
        super(Component.literal("Boutique"));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // Pas de fond vanilla : Hud.renderBackdrop dessine le fond.
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        // init also runs again when the window is resized, so each resize asks the server for the
        // offers again.
        super.init();
        // The server's answer is read each frame through ClientRankData.getVoteShopOffers; until
        // it arrives the crate section shows a loading hint.
        PacketDistributor.sendToServer(
                new VoteShopActionPacket("request", ""));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Only rectangles drawn in this frame may be clicked, so stale ones from a scrolled or
        // resized layout are dropped first.
        hits.clear();
        Hud.renderBackdrop(this, g);
        // 10 is this screen's own tab index, also used by mouseClicked and keyPressed.
        Hud.renderTabs(this, g, font, mouseX, mouseY, 10);

        // The panel is at most 560 px wide, 20 px narrower than the HUD inner width, and centred
        // on the screen.
        int panelW = Math.min(560, Hud.innerWidth(this) - 20);
        left = width / 2 - panelW / 2;
        right = left + panelW;
        int y = Ui.pageHeader(g, font, left, Ui.contentTop(this), panelW, "Boutique",
                "Depense tes Clefs de Vote : caisses, terrain, confort, objets.");

        // --- Bandeau du solde : clefs stockees + clefs dans l'inventaire
        long stored = ClientRankData.getOwnVoteKeys();
        // The balance counts stored keys plus key items in the player's inventory, and that sum
        // drives every affordability test below.
        long carried = VoteKeyWallet.clientItems(minecraft.player);
        long keys = stored + carried;
        Ui.panel(g, left, y, right, y + 30);
        g.renderItem(keyIcon(), left + 7, y + 7);
        // Also read below to rebuild the help lines when stored keys change while some are
        // carried.
        boolean keysChanged = keys != keysFor;
        if (keysChanged) { keysFor = keys; keysText = formatKeys(keys); }
        PoseStack pose = g.pose();
        pose.pushPose();
        // The number is drawn at double scale, so its on-screen width is font.width times 2, which
        // numW uses to place the unit.
        pose.translate(left + 28, y + 6, 0.0F);
        pose.scale(2.0f, 2.0f, 1.0f);
        g.drawString(font, keysText, 0, 0, KEY_GOLD, true);
        pose.popPose();
        int numW = font.width(keysText) * 2;
        // Singular for 0 and 1, plural from 2.
        String unit = keys > 1 ? "Clefs de Vote" : "Clef de Vote";
        g.drawString(font, unit, left + 32 + numW, y + 12, Hud.TEXT_WHITE, false);
        // Ligne d'aide droite : ce bandeau dit aussi OU sont les clefs.
        int howRoom = right - 6 - (left + 32 + numW + font.width(unit) + 10);
        // The help text depends on the room, the carried count and, when keys are carried, the
        // stored count; e.g. 3 stored and 2 carried gives "3 stockees + 2 dans l'inventaire", and
        // with nothing carried it is always HOW1.
        if (howRoom != howFor || carried != itemsFor || (carried > 0 && keysChanged)) {
            howFor = howRoom; itemsFor = carried;
            String split = (carried > 0 && stored > 0)
                    ? stored + " stockee" + (stored > 1 ? "s" : "") + " + " + carried + " dans l'inventaire"
                    : (carried > 0 ? "Toutes dans ton inventaire" : HOW1);
            // At 30 px or less both lines are left empty and also skipped when drawing.
            how1 = howRoom > 30 ? Ui.ellipsize(font, split, howRoom) : "";
            how2 = howRoom > 30 ? Ui.ellipsize(font, HOW2, howRoom) : "";
        }
        if (howRoom > 30) {
            g.drawString(font, how1, right - 6 - font.width(how1), y + 6, Hud.TEXT_GRAY, false);
            g.drawString(font, how2, right - 6 - font.width(how2), y + 17, Hud.TEXT_DARK, false);
        }
        // 30 px banner plus a 6 px gap.
        y += 36;

        // --- Bandeau des Super clefs
        y = renderSuperKeys(g, y, mouseX, mouseY);

        // --- Zone scrollable
        listTop = y;
        listBottom = Ui.contentBottom(this);
        // The scissor covers the list band with 2 px to spare on each side, so card frames at the
        // edges stay visible while rows scrolled past the band are cut.
        g.enableScissor(left - 2, listTop, right + 2, listBottom);
        // Content coordinates start offset pixels above the list top, which is how scrolling moves
        // every section.
        int yy = listTop - bar.offset;
        // 1) Caisses : cartes grandes, avec le preview 3D.
        yy = renderCrates(g, yy, keys, mouseX, mouseY);
        yy += 6;
        // 1b) Les autres caisses que possede le joueur :
        // elles ne sont pas vendues ici, s'ouvrent par clic droit au spawn.
        yy = renderOtherCrates(g, yy, mouseX, mouseY);
        yy += 6;
        // 2) Bombes de ressources, puis les autres achats (categories + colonnes)
        yy = renderBombs(g, yy, mouseX, mouseY);
        yy = renderOthers(g, yy, keys, mouseX, mouseY);
        // Unshifted content height, e.g. listTop 100, offset 40 and a final yy of 700 give 640.
        totalContentHeight = (yy + bar.offset) - listTop;
        g.disableScissor();
        bar.render(g, right + 3, listTop, listBottom, totalContentHeight, mouseX, mouseY);

        Hud.renderHint(this, g, font);
        // Widgets from super.render come after the list; the Super tooltip and then the help
        // overlay are drawn last so they cover everything else.
        super.render(g, mouseX, mouseY, pt);
        renderSuperTip(g, mouseX, mouseY);
        help.render(g, font, width, height, mouseX, mouseY);
    }

    /**
     * Strict comparisons: a row whose edge only touches the list band counts as hidden.
     */
    private boolean visible(int y1, int y2) { return y2 > listTop && y1 < listBottom; }

    /** Souris pour rendre les boutons : curseur hors liste = pas de survol fantome. */
    private int listMouseY(int mouseY) {
        // -1 lies above any list row, so buttons under the cursor do not light up when the mouse
        // is outside the list band.
        return (mouseY >= listTop && mouseY <= listBottom) ? mouseY : -1;
    }

    /** Clip la zone cliquable d'un element de liste aux bornes visibles. */
    private boolean listHit(int x1, int y1, int x2, int y2, String kind, String value) {
        // Clips the rectangle to the list band; false means it was scrolled fully out and no hit
        // was added, which superPayButton uses to decide whether to show its tooltip.
        int a = Math.max(y1, listTop), b = Math.min(y2, listBottom);
        if (b <= a) return false;
        hits.add(new Hit(x1, a, x2, b, kind, value));
        return true;
    }

    // ---------- Section Caisses ----------

    private int renderCrates(GuiGraphics g, int y, long keys,
                             int mouseX, int mouseY) {
        // The help button sits on the header row at the right, so the section title gets the panel
        // width minus the button and a 6 px gap, and the button is drawn 13 px above the y that
        // Ui.section returns.
        int panelW = right - left;
        String help = "\u2754 Comment obtenir des caisses ?";
        int hw = font.width(help) + 10;
        int hx = right - hw;
        y = Ui.section(g, font, left, y, panelW - hw - 6, "Caisses");
        Ui.button(g, font, hx, y - 13, hw, 12, help, Ui.Kind.SECONDARY, mouseX, listMouseY(mouseY));
        listHit(hx, y - 13, hx + hw, y - 1, "help", "");
        // crates is the same list as crateList, cleared and refilled with this frame's crate
        // offers.
        List<VoteShopOffer> crates = crateList; crates.clear();
        for (VoteShopOffer o : ClientRankData.getVoteShopOffers()) {
            if (CRATES.equalsIgnoreCase(o.category())) crates.add(o);
        }
        // Empty until the server's reply arrives; the section then takes only 14 px.
        if (crates.isEmpty()) {
            Ui.hint(g, font, left, y + 2, "(chargement des caisses...)");
            return y + 14;
        }
        // Three columns from 420 px, else two; with a 560 px panel each card is (560 - 12) / 3 =
        // 182 px wide.
        int cols = panelW >= 420 ? 3 : 2;
        int gap = 6;
        int cardW = (panelW - (cols - 1) * gap) / cols;
        int cardH = 112;
        for (int i = 0; i < crates.size(); i++) {
            int x = left + (i % cols) * (cardW + gap);
            int cy = y + (i / cols) * (cardH + gap);
            // Rows outside the list band are not drawn, but they still count toward the section
            // height returned below.
            if (!visible(cy, cy + cardH)) continue;
            renderCrateCard(g, crates.get(i), x, cy, cardW, cardH, keys, mouseX, mouseY);
        }
        // Ceiling division: 7 crates in 3 columns make 3 rows, so the section is 3 * 118 = 354 px
        // tall.
        int rows = (crates.size() + cols - 1) / cols;
        return y + rows * (cardH + gap);
    }

    /** Achetable : assez de clefs, et offre disponible ou seulement bloquee
     *  par le manque de clefs. */
    private static boolean buyable(VoteShopOffer o, long keys) {
        // Enough local keys is always required; after that a server lock is ignored only when it
        // is the missing-keys lock, because the local balance, which includes carried keys, may
        // already cover the price.
        if (keys < o.price()) return false;
        return o.available() || o.lockReason().startsWith("Il te manque");
    }

    private void renderCrateCard(GuiGraphics g, VoteShopOffer o,
                                 int x, int y, int w, int h, long keys, int mouseX, int mouseY) {
        // The crate id comes from skinId; the "vote" crate gets the same gold frame and gold name
        // as ids ending in "elite".
        String crateId = o.skinId();
        boolean vote = "vote".equals(crateId);
        boolean elite = crateId.endsWith("elite") || vote;
        int owned = ClientRankData.getOwnArmorCrates(crateId);
        // my is -1 outside the list band, so no card counts as hovered there.
        int my = listMouseY(mouseY);
        boolean hov = mouseX >= x && mouseX <= x + w && my >= y && my <= y + h;

        Ui.panel(g, x, y, x + w, y + h);
        if (elite) Hud.frame(g, x, y, x + w, y + h, 0xFF8A6A12); // bord or
        // --- Hero : la caisse tourne et s'ouvre au survol. Clip aux bornes
        // de la liste quand le panneau scrolle.
        int mh = 56;
        // The preview's clip is the card's top area intersected with the list band, so the 3D
        // crate cannot draw over the banners when the card is half scrolled.
        g.enableScissor(x + 1, Math.max(y + 1, listTop), x + w - 1,
                Math.min(y + mh + 6, listBottom));
        float t = Util.getMillis() / 1000f;
        // The angle sways between 186 and 214 over time, and the phase depends on x so
        // neighbouring cards do not move in step.
        CratePreview.render(g, x + w / 2, y + mh, 46,
                200f + (float) Math.sin(t * 0.8f + x) * 14f, crateId, t, hov);
        g.disableScissor();
        // True only while this offer holds the pending confirmation and its 3 s window has not run
        // out.
        boolean confirming = o.id().equals(confirmId) && Util.getMillis() < confirmUntil;
        // Passing owned makes the badge text part of the cache key.
        CardText ct = card(o, w, keys, confirming, owned);

        // --- Possession : compteur
        if (owned > 0) {
            Ui.badge(g, font, x + w - 4, y + 4, ct.ownedText, 0xFF6FE36F);
        }
        // --- ? : contenu de la caisse
        if (vote || ArmorSkins.Crate.byId(crateId) != null) {
            Ui.button(g, font, x + 4, y + 4, 12, 12, "?", Ui.Kind.SECONDARY, mouseX, my);
            listHit(x + 4, y + 4, x + 16, y + 16, vote ? "voteloot" : "crateodds", crateId);
        }
        // --- Identite
        String name = ct.crateName;
        g.drawString(font, name, x + w / 2 - font.width(name) / 2, y + mh + 6,
                elite ? KEY_GOLD : Hud.TEXT_WHITE, true);
        String price = ct.price;
        if (o.price() > 0) {
            g.drawString(font, price, x + w / 2 - font.width(price) / 2, y + mh + 17,
                    keys >= o.price() ? KEY_GOLD : 0xFFE05A5A, false);
        }

        // --- Mention au spawn + bouton d'achat
        int by = y + h - 18;
        // The buy button takes the right half of the card; the left half holds the spawn hint.
        int bw = (w - 12) / 2;
        atCrateHint(g, x + 4, by, bw);
        boolean canBuy = buyable(o, keys);
        // Disabled when not buyable, neutral when the player already owns some of this crate,
        // highlighted otherwise.
        Ui.Kind buyKind = !canBuy
                ? Ui.Kind.DISABLED
                    : (owned > 0 ? Ui.Kind.SECONDARY
                        : Ui.Kind.SUCCESS);
        int bx = x + w - 4 - bw;
        Ui.button(g, font, bx, by, bw, 14, confirming ? "Confirmer ?" : "Acheter", buyKind, mouseX, my);
        // No hit for a disabled button, so a click on it falls through to whatever lies below.
        if (canBuy) listHit(bx, by, bx + bw, by + 14, "buy", o.id());
        // The Super key button sits centred 12 px above the buy button; when it is drawn, the lock
        // reason line that shares that row is not.
        boolean superShown = superPayButton(g, o, x + w / 2, by - 12, false, mouseX, my);
        if (!canBuy && !superShown) {
            String why = ct.why;
            Ui.hint(g, font, x + w / 2 - font.width(why) / 2, by - 11, why);
        }
    }

    // ---------- Autres caisses possedees ----------

    /** Les caisses de collection qu'on possede mais qui ne sont pas vendues
     *  ici : chaque compteur + son ?. S'ouvrent par clic droit sur une
     *  caisse physique au spawn. */
    private int renderOtherCrates(GuiGraphics g, int y,
                                  int mouseX, int mouseY) {
        // themed and themedList are the same list, cleared here and refilled each frame.
        List<ArmorSkins.Crate> themed = themedList; themedList.clear();
        for (ArmorSkins.Crate c : ALL_CRATES) {
            // Seulement les caisses de collection possedees et non vendues ici.
            if (ClientRankData.getOwnArmorCrates(c.id()) > 0 && c.collection()
                    && !soldHere(c.id())) themed.add(c);
        }
        // No owned crate of this kind: the whole section, title included, is left out.
        if (themed.isEmpty()) return y;
        int panelW = right - left;
        y = Ui.section(g, font, left, y, panelW, "Autres caisses");
        Ui.hint(g, font, left, y, "Les caisses qu'il te reste : ouvre-les par clic droit sur une caisse au spawn.");
        y += 12;

        int cols = panelW >= 420 ? 3 : 2;
        int gap = 6;
        int cardW = (panelW - (cols - 1) * gap) / cols;
        int cardH = 96;
        int my = listMouseY(mouseY);
        for (int i = 0; i < themed.size(); i++) {
            ArmorSkins.Crate c = themed.get(i);
            int x = left + (i % cols) * (cardW + gap);
            int cy = y + (i / cols) * (cardH + gap);
            if (!visible(cy, cy + cardH)) continue;
            int owned = ClientRankData.getOwnArmorCrates(c.id());
            boolean hov = mouseX >= x && mouseX <= x + cardW && my >= cy && my <= cy + cardH;
            Ui.panel(g, x, cy, x + cardW, cy + cardH);
            // Hero : la caisse tourne, s'ouvre au survol (possede seulement).
            int mh = 50;
            g.enableScissor(x + 1, Math.max(cy + 1, listTop), x + cardW - 1,
                    Math.min(cy + mh + 6, listBottom));
            float t = Util.getMillis() / 1000f;
            CratePreview.render(g, x + cardW / 2, cy + mh, 40,
                    200f + (float) Math.sin(t * 0.8f + x) * 14f, c.id(), t, hov && owned > 0);
            g.disableScissor();
            String[] tt = themedText(c, owned, cardW);
            // Compteur de possession + ? (contenu de la caisse)
            Ui.badge(g, font, x + cardW - 4, cy + 4, tt[0],
                    owned > 0 ? 0xFF6FE36F : Hud.TEXT_DARK);
            Ui.button(g, font, x + 4, cy + 4, 12, 12, "?", Ui.Kind.SECONDARY, mouseX, my);
            listHit(x + 4, cy + 4, x + 16, cy + 16, "crateodds", c.id());
            String name = tt[1];
            g.drawString(font, name, x + cardW / 2 - font.width(name) / 2, cy + mh + 6,
                    owned > 0 ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, true);
            // Mention au spawn
            atCrateHint(g, x + 8, cy + cardH - 18, cardW - 16);
        }
        // Same ceiling row count as the crate section, with 96 px cards and 6 px gaps.
        int rows = (themed.size() + cols - 1) / cols;
        return y + rows * (cardH + gap);
    }

    /** Mention au spawn, limitee a la largeur de la carte : deux lignes au
     *  plus, sinon une seule ligne tronquee. Enroule une seule fois par
     *  largeur : d'ou le cache (deux largeurs). */
    private void atCrateHint(GuiGraphics g, int x, int y, int w) {
        // Looks for a slot already wrapped for this width; a miss takes slot atCrateNext and flips
        // it. Example: with 182 px cards the crate hint is (182 - 12) / 2 = 85 px and this
        // section's is 166 px, so both stay cached within one frame.
        int slot = atCrateW[0] == w ? 0 : atCrateW[1] == w ? 1 : -1;
        if (slot < 0) {
            slot = atCrateNext; atCrateNext = 1 - atCrateNext; atCrateW[slot] = w;
            String s = Component.translatable(
                    "ranks.crate.hud.at_crate").getString();
            List<FormattedCharSequence> l =
                    font.split(Component.literal(s), Math.max(20, w));
            // More than two wrapped lines would not fit, so the text becomes one ellipsized line.
            atCrateLines[slot] = l.size() <= 2 ? l
                    : List.of(FormattedCharSequence.forward(
                            Ui.ellipsize(font, s, w), Style.EMPTY));
        }
        List<FormattedCharSequence> lines = atCrateLines[slot];
        // 1 ligne : centree dans sa zone ; 2 : on remonte d'un pixel.
        int ly = lines.size() > 1 ? y - 1 : y + 3;
        for (var line : lines) {
            g.drawString(font, line, x, ly, Hud.TEXT_DARK, false); ly += 9;
        }
    }

    /**
     * Linear scan over all offers, run once per known crate every frame by renderOtherCrates.
     */
    private static boolean soldHere(String crateId) {
        for (VoteShopOffer o : ClientRankData.getVoteShopOffers()) {
            if (CRATES.equalsIgnoreCase(o.category()) && crateId.equals(o.skinId())) return true;
        }
        return false;
    }

    // ---------- Section autres achats (liste colonnes) ----------

    private int renderOthers(GuiGraphics g, int y, long keys,
                             int mouseX, int mouseY) {
        int panelW = right - left;
        y = Ui.section(g, font, left, y, panelW, "Autres achats");

        // Chips flow left to right and wrap to a new 16 px row once the next one would pass the
        // right edge.
        int cx = left;
        for (int i = 0; i < CATEGORIES.length; i++) {
            int cw = Ui.chipWidth(font, CATEGORIES[i]);
            if (cx + cw > right) {
                cx = left;
                y += 16;
            }
            Ui.chip(g, font, cx, y, CATEGORIES[i], i == category, mouseX, listMouseY(mouseY));
            // The chip's hit value is its index as text; the hit is 13 px tall.
            listHit(cx, y, cx + cw, y + 13, "category", CAT_VALUES[i]);
            cx += cw + 4;
        }
        // Leaves 18 px below the last chip row before the cards.
        y += 18;

        List<VoteShopOffer> offers = offerList; offers.clear();
        for (VoteShopOffer o : ClientRankData.getVoteShopOffers()) {
            if (CRATES.equalsIgnoreCase(o.category())) continue; // cartes au-dessus
            // Category 0 keeps every non-crate offer; otherwise the chip label must equal the
            // offer category, ignoring case.
            if (category != 0 && !CATEGORIES[category].equalsIgnoreCase(o.category())) {
                continue;
            }
            offers.add(o);
        }
        // Two columns from 360 px, else a single column of 62 px cards.
        int cols = panelW >= 360 ? 2 : 1;
        int gap = 6;
        int cardW = (panelW - (cols - 1) * gap) / cols;
        int cardH = 62;
        for (int i = 0; i < offers.size(); i++) {
            int x = left + (i % cols) * (cardW + gap);
            int cy = y + (i / cols) * (cardH + gap);
            if (!visible(cy, cy + cardH)) continue; // clip : la liste scrolle
            renderCard(g, offers.get(i), x, cy, cardW, cardH, keys, mouseX, mouseY);
        }
        int rows = (offers.size() + cols - 1) / cols;
        return y + rows * (cardH + gap);
    }

    private void renderCard(GuiGraphics g, VoteShopOffer o,
                            int x, int y, int w, int h, long keys, int mouseX, int mouseY) {
        // One test drives the row accent, the button look and whether a buy hit is added.
        boolean can = buyable(o, keys);
        Ui.row(g, x, y, x + w, y + h, false, false, can ? KEY_GOLD : Hud.STEEL_DARK);

        int ix = x + 8;
        int iy = y + 8;
        Hud.bevel(g, ix - 2, iy - 2, ix + 22, iy + 22, Hud.PANEL_LO, Hud.PANEL_LO, Hud.PANEL_HI);
        // An offer with a skin id shows that skin's swatch when one exists; otherwise, or with no
        // skin id, the item from icon() is drawn.
        ResourceLocation swatch =
                o.skinId().isEmpty() ? null : ArmorSkinTextures.swatch(o.skinId());
        if (swatch != null) {
            // The full 48x48 swatch texture is scaled down into a 20x20 square.
            g.blit(swatch, ix, iy, 20, 20, 0.0F, 0.0F, 48, 48, 48, 48);
        } else {
            g.renderItem(icon(o.icon()), ix + 2, iy + 2);
        }

        boolean confirming = o.id().equals(confirmId) && Util.getMillis() < confirmUntil;
        // owned -1 because list cards show no ownership badge.
        CardText ct = card(o, w, keys, confirming, -1);
        int tx = x + 36;
        g.drawString(font, ct.name, tx, y + 6,
                o.available() ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        int ly = y + 17;
        // Lines start at y + 17 and step 10 px, and any line below y + 27 is skipped, so at most
        // two description lines show.
        for (var line : ct.desc) {
            if (ly > y + 27) break;
            g.drawString(font, line, tx, ly, Hud.TEXT_DARK, false);
            ly += 10;
        }

        String label = ct.label;
        // Must match the width computed in card(), since the limits line there was sized against
        // this button.
        int bw = Math.min(w - 16, font.width(label) + 18);
        int bx = x + w - bw - 6;
        int by = y + h - 18;
        // Compact Super key button, right-aligned 4 px left of the buy button on the same row.
        boolean superShown = superPayButton(g, o, bx - 4, by, true, mouseX, listMouseY(mouseY));
        // The limits line and the Super key button share the space left of the buy button, so the
        // line is dropped when the button is drawn.
        if (!ct.limit.isEmpty() && !superShown) Ui.hint(g, font, x + 8, y + h - 13, ct.limit);
        Ui.button(g, font, bx, by, bw, 14, label, can ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mouseX, listMouseY(mouseY));
        if (can) listHit(bx, by, bx + bw, by + 14, "buy", o.id());
    }

    // ---------- Super clefs ----------

    // Confirmation maison des achats payes en Super clefs.
    private String superConfirmId = null;
    private long superConfirmUntil = 0L;
    /**
     * Filled during render by whatever is hovered (a Super key button or a truncated bomb label)
     * and drawn, then cleared, by renderSuperTip.
     */
    private List<Component> superTip = null;

    // Caches du bandeau des Super clefs.
    private long superKeysFor = Long.MIN_VALUE;
    /**
     * Sentinels force the first frame to compute the balance and info texts of the Super key
     * banner.
     */
    private int superRoomFor = Integer.MIN_VALUE;
    private String superBalance = "", superInfo = "";

    /** Textes du bouton Super clefs d'une offre : recalcules quand le prix, le
     *  solde, la confirmation, le format ou le verrou changent. */
    private static final class SuperText {
        /**
         * -1 sentinels ensure a new SuperText always misses on its first comparison.
         */
        int price = -1;
        long keys = -1;
        boolean confirming, compact;
        String lock = null, label = "";
        List<Component> tip = List.of();
    }
    private final Map<String, SuperText> superTexts = new HashMap<>();

    /**
     * Returns the cached label and tooltip when price, balance, confirmation, compact mode and
     * lock reason are unchanged; t.lock is compared through sk's equals, so the initial null never
     * matches.
     */
    private SuperText superText(String offerId, SuperKeyStatePacket.Offer sk,
                                boolean confirming, boolean compact) {
        SuperText t = superTexts.get(offerId);
        long keys = SuperKeyClient.keys();
        if (t != null && t.price == sk.price() && t.keys == keys
                && t.confirming == confirming && t.compact == compact
                && sk.lockReason().equals(t.lock)) return t;
        if (t == null) {
            // Same 256-entry bound as the card cache: the map is emptied and rebuilt on demand.
            if (superTexts.size() > 256) superTexts.clear();
            t = new SuperText(); superTexts.put(offerId, t);
        }
        t.price = sk.price();
        t.keys = keys;
        t.confirming = confirming;
        t.compact = compact;
        t.lock = sk.lockReason();
        // Libelle du bouton : "♦ <prix>" (U+2666).
        String cost = SuperKeyMath.keysLabel(sk.price());
        String icon = "\u2666";
        if (confirming) t.label = icon + " Confirmer ?";
        else if (compact) t.label = icon + " " + sk.price();
        else t.label = icon + " " + cost;
        // Tooltip
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Payer en Super clefs").withColor(SUPER_VIOLET));
        tip.add(Component.literal("Prix : " + cost).withColor(0xFFFFFF));
        tip.add(Component.literal("Ton solde : " + SuperKeyMath.balanceLabel(keys)).withColor(0xAAAAAA));
        tip.add(Component.literal("Les Super clefs servent uniquement a la Caisse Prestige.").withColor(0x777777));
        tip.add(Component.literal(confirming ? "Clique encore pour confirmer." : "Clic : demande une confirmation.").withColor(0x777777));
        t.tip = tip;
        return t;
    }

    /**
     * "Payer en Super clefs" : rendu seulement si l'offre le permet (envoye par
     * le serveur). Confirmation en 2 clics : premier clic = le bouton passe a
     * "Confirmer ?" (or) quelques secondes, deuxieme = achat.
     * @return vrai si le bouton a ete rendu (pour masquer la ligne des limites).
     */
    private boolean superPayButton(GuiGraphics g, VoteShopOffer o,
                                   int anchorX, int by, boolean compact, int mouseX, int my) {
        // Without a Super key price from the server, or with any lock reason, nothing is drawn and
        // false lets the caller show its limits or lock line instead.
        SuperKeyStatePacket.Offer sk = SuperKeyClient.offer(o.id());
        if (sk == null || !sk.lockReason().isEmpty()) return false;
        boolean confirming = o.id().equals(superConfirmId)
                && Util.getMillis() < superConfirmUntil;
        SuperText t = superText(o.id(), sk, confirming, compact);
        // The compact button is 14 px tall to line up with a buy button; the other is 11 px and
        // centred on anchorX, while the compact one ends at it.
        int h = compact ? 14 : 11;
        int bw = font.width(t.label) + 10;
        int bx = compact ? (anchorX - bw) : (anchorX - bw / 2);
        boolean hov = mouseX >= bx && mouseX <= bx + bw && my >= by && my <= by + h;
        g.fill(bx, by, bx + bw, by + h, 0xFF5A2A8C);
        Hud.frame(g, bx, by, bx + bw, by + h, hov || confirming ? KEY_GOLD : SUPER_VIOLET);
        g.drawString(font, t.label, bx + 5, by + (h - 8) / 2, hov ? 0xFFFFFFFF : 0xFFF0DDFF, false);
        // The tooltip needs both a hit that survived list clipping and hover, so a button scrolled
        // out of view cannot show it.
        if (listHit(bx, by, bx + bw, by + h, "superbuy", o.id()) && hov) {
            superTip = t.tip;
        }
        return true;
    }

    private static final int SUPER_VIOLET = 0xFFC77DFF;

    /**
     * Bandeau Super clefs, seulement s'il est visible : solde, mention, bouton
     * de la Caisse Prestige et bouton vers la boutique en ligne si une adresse
     * est configuree.
     */
    private int renderSuperKeys(GuiGraphics g, int y, int mouseX, int mouseY) {
        // With the banner hidden, y is returned unchanged and the list starts right below the
        // balance banner.
        if (!SuperKeyClient.visible()) return y;
        Ui.panel(g, left, y, right, y + 20);
        SuperKeyClient.drawIcon(g, left + 7, y + 2, 1);

        String url = SuperKeyClient.shopUrl();
        String btn = "Acheter des Super clefs";
        // bw holds the width reserved at the right for buttons; 0 without a shop address.
        int bw = url.isEmpty() ? 0 : font.width(btn) + 12;
        // Bouton de la Caisse Prestige, seulement si PremiumClient est active.
        String pbtn = "\u2666 Caisse Prestige";
        int pw = PremiumClient.enabled() ? font.width(pbtn) + 12 : 0;
        if (pw > 0) {
            // The Prestige button sits 4 px left of the shop button, then bw grows to cover both,
            // e.g. right 700, bw 130, pw 100 gives px 462 and bw 234.
            int px = right - 4 - bw - (bw > 0 ? 4 : 0) - pw;
            Ui.button(g, font, px, y + 3, pw, 14, pbtn,
                    Ui.Kind.PRIMARY, mouseX, mouseY);
            // Banner hits go straight to the list, not through listHit, because the banner is
            // above the scroll area and never clipped.
            hits.add(new Hit(px, y + 3, px + pw, y + 17, "prestige", ""));
            bw += pw + 4;
        }

        // Solde et mention : textes caches, rafraichis si solde ou place changent.
        long keys = SuperKeyClient.keys();
        int balX = left + 28;
        // A new balance also resets superRoomFor, so the info text is re-measured against the new
        // balance width.
        if (keys != superKeysFor) { superKeysFor = keys; superBalance = SuperKeyMath.balanceLabel(keys); superRoomFor = Integer.MIN_VALUE; }
        // Space between the balance text plus a 10 px gap and the buttons plus a 6 px gap.
        int room = (right - 6 - bw - (bw > 0 ? 6 : 0)) - (balX + font.width(superBalance) + 10);
        if (room != superRoomFor) {
            superRoomFor = room;
            String info = SuperKeyClient.enabled() ? "Caisse Prestige \u2666" : "Inutilisables pour l'instant";
            // At 30 px or less the info text is left empty and not drawn.
            superInfo = room > 30 ? Ui.ellipsize(font, info, room) : "";
        }
        g.drawString(font, superBalance, balX, y + 6, SUPER_VIOLET, true);
        if (!superInfo.isEmpty()) {
            g.drawString(font, superInfo, balX + font.width(superBalance) + 10, y + 6, Hud.TEXT_GRAY, false);
        }

        // The shop button takes the far right, which is why the Prestige button is placed bw plus
        // 4 px further left.
        if (!url.isEmpty()) {
            int ubw = font.width(btn) + 12;
            int bx = right - 4 - ubw;
            Ui.button(g, font, bx, y + 3, ubw, 14, btn,
                    Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(bx, y + 3, bx + ubw, y + 17, "superurl", ""));
        }
        // 20 px banner plus a 6 px gap.
        return y + 26;
    }

    /* ------------------------------------------------------------------ *
     * Bombes de ressources : trois puissances a choisir, puis le type a
     * lancer si le joueur en possede une.
     * ------------------------------------------------------------------ */

    private static final String[] POWER_HINTS = {
        "+25 % sur le type choisi, 30 min pour tout le serveur (butin et XP : monstres et animaux)",
        "+75 % sur le type choisi, 30 min pour tout le serveur (butin et XP : monstres et animaux)",
        "Le type choisi est triple 30 min (butin et XP : monstres et animaux), + une caisse de vote pour chaque joueur connecte"
    };
    /**
     * Indexed by bombPower like POWER_HINTS and the ResourceBombClient power arrays.
     */
    private static final String[] BOMB_NAMES = { "Petite", "Moyenne", "Grosse" };
    /**
     * Index 0 to 2 into every power array; the clamp in mouseClicked keeps it in range.
     */
    private int bombPower = 2;          // la grosse par defaut
    /**
     * Becomes true on the first power click and is never reset while this screen exists.
     */
    private boolean bombPicked;         // le joueur a choisi : on ne repointe plus sur ce qu'il possede
    private BombShopLayout bombLayout;
    /**
     * Inputs the cached layout was built from; any difference makes bombLayout build a new one.
     */
    private int bombLayoutW = -1, bombLayoutPower = -1;
    private boolean bombLayoutOwned, bombLayoutShop;
    private String bombLayoutRun = "";

    /** Texte + position de chaque element de la section. Rebatis seulement
     *  quand la largeur, le choix du joueur, la possession, le bouton
     *  boutique ou les bombes en cours changent. */
    private BombShopLayout bombLayout(int w, boolean owned, boolean shop, String run) {
        // Rebuilt when there is no layout yet or when the width, chosen power, ownership, presence
        // of a shop address or running-bomb text differs from the cached values.
        if (bombLayout == null || w != bombLayoutW || bombPower != bombLayoutPower
                || owned != bombLayoutOwned || shop != bombLayoutShop
                || !run.equals(bombLayoutRun)) {
            bombLayoutW = w; bombLayoutPower = bombPower;
            bombLayoutOwned = owned; bombLayoutShop = shop; bombLayoutRun = run;
            // The layout receives font::width so it can measure and place the texts itself.
            bombLayout = new BombShopLayout(w, owned, shop,
                    ResourceBombClient.POWER_LABELS[bombPower] + " : " + POWER_HINTS[bombPower],
                    "Aucune bombe " + BOMB_NAMES[bombPower] + " : boutique du site, ou une par mois avec un grade",
                    run, ResourceBombClient.POWER_IDS[bombPower], ResourceBombClient.KIND_IDS,
                    ResourceBombClient.KIND_LABELS, font::width);
        }
        return bombLayout;
    }

    /** Ligne des bombes en cours : type, puissance, lanceur, minutes
     *  restantes et file d'attente. */
    private static String bombsRunning() {
        // Rebuilt every frame and compared as a string to the cached one; it stays empty when no
        // bomb runs.
        StringBuilder run = new StringBuilder();
        for (ResourceBombClient.Run r : ResourceBombClient.running()) {
            // Each run adds kind, power tag, launcher, minutes left and an optional queue count,
            // e.g. "(name, 12 min, +1 en file)", with runs separated by "  |  ".
            run.append(run.isEmpty() ? "En cours : " : "  |  ")
                .append(ResourceBombClient.kindLabel(r.kind())).append(' ')
                .append(ResourceBombClient.powerTag(r.power())).append(" (").append(r.by())
                .append(", ").append(ResourceBombClient.minutesLeft(r)).append(" min")
                .append(r.queued() > 0 ? ", +" + r.queued() + " en file" : "").append(')');
        }
        return run.toString();
    }

    /** Trois cartes pour la taille, puis selection de la ressource a lancer. */
    private int renderBombs(GuiGraphics g, int y, int mouseX, int mouseY) {
        y = Ui.section(g, font, left, y, right - left, "Bombes de ressources");

        // Prechoix : sans avoir decide, montrer la plus grosse qu'on a deja en poche.
        if (!bombPicked && ResourceBombClient.stock(bombPower) == 0) {
            for (int i = 2; i >= 0; i--) if (ResourceBombClient.stock(i) > 0) { bombPower = i; break; }
        }

        boolean owned = ResourceBombClient.stock(bombPower) > 0;
        // The shop flag only says whether a shop address exists, so the layout can reserve a
        // button for it.
        BombShopLayout l = bombLayout(right - left, owned, !SuperKeyClient.shopUrl().isEmpty(), bombsRunning());
        int h = l.height;
        // A fully hidden section draws nothing and adds no hits, but still returns its full height
        // so the sections below keep their place.
        if (!visible(y, y + h)) return y + h + 6;

        int my = listMouseY(mouseY);
        Ui.panel(g, left, y, right, y + h);

        // --- Les trois cartes, avec leur bombe en 3D qui tourne.
        float time = Util.getMillis() / 1000f;
        for (int p = 0; p < 3; p++) {
            BombShopLayout.Box c = l.cards[p];
            // Layout boxes are relative to the panel, so each is shifted by left and the section
            // y.
            int x = left + c.x1(), x2 = left + c.x2(), y0 = y + c.y1(), y1 = y + c.y2();
            int cw = x2 - x;
            boolean sel = p == bombPower;
            // Half-open bounds here, unlike the inclusive tests used for the other cards.
            boolean hov = mouseX >= x && mouseX < x2 && my >= y0 && my < y1;
            int n = ResourceBombClient.stock(p);
            g.fill(x, y0, x2, y1, sel ? 0x40F08A24 : hov ? 0x26FFFFFF : 0x30000000);
            if (sel) g.renderOutline(x, y0, cw, y1 - y0, 0xFFF08A24);
            // The preview's clip is the card minus a 1 px border, cut to the list band.
            if (visible(y0, y1)) {
                g.enableScissor(x + 1, Math.max(y0 + 1, listTop), x2 - 1, Math.min(y1 - 1, listBottom));
                // Each bomb bobs between 4 and 32 with its own phase p, and turns only while
                // hovered or selected.
                BombPreview.gui(g, x + cw / 2f, y0 + 44, 34f, 18f + 14f * (float) Math.sin(time * 0.8f + p),
                        p, time + p * 0.7f, (hov || sel) ? 1f : 0f);
                g.disableScissor();
            }
            String name = BOMB_NAMES[p];
            g.drawString(font, name, x + cw / 2 - font.width(name) / 2, y0 + 46, Hud.TEXT_WHITE, true);
            String st = "x" + n;
            g.drawString(font, st, x + cw / 2 - font.width(st) / 2, y0 + 56,
                    n > 0 ? 0xFFF08A24 : Hud.TEXT_DARK, false);
        }
        // --- Le texte de la puissance choisie.
        int tx = left + l.textX;
        for (int i = 0; i < l.hint.size(); i++) {
            g.drawString(font, l.hint.get(i), tx, y + l.hintY + i * 10, 0xFFF08A24, false);
        }

        // With at least one bomb of this power the kind buttons are drawn; without one, the "none"
        // text and possibly the shop button.
        if (owned) {
            g.drawString(font, "Lancer :", tx, y + l.launchY + 3, Hud.TEXT_GRAY, false);
            for (int k = 0; k < l.kinds.size(); k++) {
                BombShopLayout.Box b = l.kinds.get(k);
                int bx = left + b.x1(), by = y + b.y1();
                Ui.button(g, font, bx, by, b.x2() - b.x1(), b.y2() - b.y1(), l.kindLabels[k],
                        Ui.Kind.PRIMARY, mouseX, my);
                // Libelle tronque : le survol montre le nom complet.
                if (l.kindCut[k] && mouseX >= bx && mouseX <= left + b.x2()
                        && my >= by && my <= y + b.y2()) {
                    superTip = List.of(Component.literal(ResourceBombClient.KIND_LABELS[k]));
                }
            }
        } else {
            for (int i = 0; i < l.none.size(); i++) {
                g.drawString(font, l.none.get(i), tx, y + l.noneY + i * 10, Hud.TEXT_GRAY, false);
            }
            if (l.shop != null) Ui.button(g, font, left + l.shop.x1(), y + l.shop.y1(),
                    l.shop.x2() - l.shop.x1(), l.shop.y2() - l.shop.y1(), "Boutique",
                    Ui.Kind.SECONDARY, mouseX, my);
        }

        // --- Les bombes en cours sur le serveur.
        for (int i = 0; i < l.run.size(); i++) {
            g.drawString(font, l.run.get(i), tx, y + l.runY + i * 10, 0xFF7CD67C, false);
        }

        // Every box the layout exposes becomes a hit after BombShopLayout.clip cuts it to the list
        // band; a null result means it is scrolled out. Their kinds reach the "bomb" and
        // "bombpower" cases in mouseClicked.
        for (BombShopLayout.Box b : l.boxes()) {
            int[] r = BombShopLayout.clip(b, left, y, listTop, listBottom);
            if (r != null) hits.add(new Hit(r[0], r[1], r[2], r[3], b.kind(), b.value()));
        }
        return y + h + 6;
    }

    /** Tooltip pose APRES super.render, pour passer par-dessus le reste. */
    private void renderSuperTip(GuiGraphics g, int mouseX, int mouseY) {
        // Cleared every frame, so the tooltip disappears as soon as nothing sets it during the
        // next render.
        if (superTip != null) g.renderComponentTooltip(font, superTip, mouseX, mouseY);
        superTip = null;
    }

    /**
     * Two-step Super key purchase: the first click arms a 3 s window for this offer and cancels
     * any vote-key confirmation; a click inside the window sends the purchase.
     */
    private void superBuyClick(String offerId) {
        boolean confirming = offerId.equals(superConfirmId)
                && Util.getMillis() < superConfirmUntil;
        if (!confirming) {
            // Premier clic : demande de confirmation, 2e clic < 3 s = achat.
            superConfirmId = offerId;
            superConfirmUntil = Util.getMillis() + 3000;
            confirmId = null;
            return;
        }
        superConfirmId = null;
        // Suffixe "#nonce" propre a chaque achat (si l'id reste <= 64 caracteres),
        // pour distinguer deux achats successifs de la meme offre.
        int nonce = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        String payload = offerId.length() + 11 <= 64 ? offerId + "#" + nonce : offerId;
        PacketDistributor.sendToServer(
                new VoteShopActionPacket("buy_super", payload));
    }

    /**
     * Does nothing when no shop address is configured or no client instance is set.
     */
    private void openSuperShop() {
        String url = SuperKeyClient.shopUrl();
        if (url.isEmpty() || minecraft == null) return;
        // Ecran de confirmation du lien.
        ConfirmLinkScreen.confirmLinkNow(this, url);
    }

    // ---------- Panneau d'aide "Comment obtenir des caisses ?" ----------

    private static List<String> helpLines() {
        // Lines carry section-sign formatting codes; the crate rule lines come from the server's
        // rules, and the Super key block is added only when those keys are enabled.
        List<String> l = new ArrayList<>();
        l.add("\u00a76EN JOUANT (gratuit, rare)");
        for (String row : ClientRankData.getCrateRules().describe()) {
            l.add("\u00a77\u2022 \u00a7f" + row);
        }
        l.add("");
        l.add("\u00a76ICI, AVEC TES CLEFS DE VOTE");
        l.add("\u00a7fAchat direct, limite par semaine. Chaque vote donne une Clef de Vote (clic gauche pour la deposer)");
        l.add("\u00a7fet une Caisse de vote. Les caisses s'ouvrent par clic droit sur une caisse physique au spawn ;");
        l.add("\u00a7fici, le bouton \u00a7e?\u00a7f de chaque carte montre ce qu'elle contient.");
        l.add("");
        // Section Super clefs, seulement si elles sont actives.
        if (SuperKeyClient.enabled()) {
            l.add("\u00a7dOU AVEC DES SUPER CLEFS \u2666");
            l.add("\u00a7fAchetees uniquement sur la boutique en ligne du serveur (jamais en jeu, pas d'echange entre joueurs).");
            l.add("\u00a7fElles servent uniquement a la Caisse Prestige (contenu exclusif, jamais de doublon). Tout le reste s'achete en Clefs de Vote.");
            l.add("\u00a77Tout le reste de la Boutique s'achete en Clefs de Vote.");
            l.add("\u00a7d\u2666 Caisse Prestige : contenu cosmetique exclusif (chevaux, danses, effets), uniquement avec des Super clefs, jamais de doublon. Chances affichees avant l'achat.");
            l.add("");
        }
        l.add("\u00a76APRES L'OUVERTURE");
        l.add("\u00a7fUn doublon devient des eclats \u2726 pour forger ce que tu veux. Au pire, un Epique toutes les 10 caisses normales.");
        return l;
    }

    /** Panneau "Contenu de la caisse de vote" : les recompenses possibles et
     *  leurs chances, d'apres VoteCrateClient. */
    private static List<String> voteLootLines() {
        // Percent values become fractions for CrateOdds, e.g. 2 becomes 0.02; crate rewards under
        // 0.1 also get a "one in" figure, and a tab separates each name from its percentage.
        List<String> l = new ArrayList<>();
        l.add("\u00a76UNE CAISSE DE VOTE A CHAQUE VOTE");
        l.add("\u00a7fElle donne UNE de ces recompenses (chances reelles du serveur) :");
        l.add("");
        List<VoteCrateLoot> loot = VoteCrateClient.loot();
        if (loot.isEmpty()) l.add("\u00a77(aucune recompense disponible pour l'instant)");
        for (VoteCrateLoot e : loot) {
            String odds = null;
            double p = e.percent() / 100.0;
            if (e.icon().startsWith("crate:") && p < 0.1) odds = CrateOdds.oneIn(p);
            l.add(rarityCode(e.rarity()) + "\u25A0 " + e.name()
                    + (odds == null ? "" : " \u00a77(" + odds + ")") + "\t\u00a7f" + CrateOdds.pct(p));
        }
        l.add("");
        l.add("\u00a77Une caisse gagnee s'ouvre ensuite avec ses propres chances (bouton ? de cette caisse, ici ou dans son onglet) : par exemple une emote a 1 % dans sa caisse a 0,01 % sort d'environ 1 Caisse de vote sur 1 000 000.");
        l.add("\u00a77Les caisses gagnees s'ouvrent par clic droit sur une caisse physique au spawn. Les minerais vont dans ton inventaire.");
        return l;
    }

    /** Contenu d'une caisse : lignes de CrateOddsText, avec le nom des
     *  objets selon la famille de la caisse. */
    private static List<String> crateOddsLines(ArmorSkins.Crate c) {
        // Picks the word used for the items in the odds text: cosmetics, skins for armour and
        // weapon crates, objects for any other family.
        String noun = switch (c.family()) {
            case COSMETIC -> "cosmetiques";
            case ARMOR, WEAPON -> "skins";
            default -> "objets";
        };
        // Copied into a new ArrayList so the caller gets a list of its own.
        return new ArrayList<>(CrateOddsText.crateLines(c, noun));
    }

    /**
     * Maps rarity 1 to 4 to a section-sign colour prefix; any other value gets the default prefix.
     */
    private static String rarityCode(int rarity) {
        return switch (rarity) {
            case 1 -> "\u00A79";
            case 2 -> "\u00A7d";
            case 3 -> "\u00A76";
            case 4 -> "\u00A7c";
            default -> "\u00A77";
        };
    }

    /**
     * Below 0.1 rounds to two decimals, else one; whole numbers drop the decimals, the point
     * becomes a comma, and short results are left-padded to 4 characters: 0.034 gives "0,03 %",
     * 12.34 gives "12,3 %", 5 gives "   5 %".
     */
    private static String pct(float p) {
        // sous 0,1 % : deux decimales, sinon une
        float r = (p > 0f && p < 0.1f) ? Math.round(p * 100f) / 100f : Math.round(p * 10f) / 10f;
        String s = (r == Math.rint(r)) ? String.valueOf((int) r) : String.valueOf(r).replace('.', ',');
        // aligne a droite sur 4 caracteres
        return (s.length() < 4 ? " ".repeat(4 - s.length()) : "") + s + " %";
    }

    /**
     * HOW1 shows when no keys are carried; HOW2 always fills the second line when there is room.
     */
    private static final String HOW1 = "Les clefs de ton inventaire comptent aussi";
    private static final String HOW2 = "Clic gauche, clef en main : les ranger";

    /** 1234567 -> "1 234 567". */
    static String formatKeys(long n) {
        // A space goes before each digit whose count of remaining digits is a multiple of 3: for
        // "1234567", i = 1 leaves 6 and i = 4 leaves 3.
        String raw = Long.toString(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && (raw.length() - i) % 3 == 0) sb.append(' ');
            sb.append(raw.charAt(i));
        }
        return sb.toString();
    }

    private ItemStack icon(String id) {
        // One ItemStack per id string; an id that fails to parse throws and an unknown one
        // resolves to air in the defaulted item registry, and both show a chest.
        return icons.computeIfAbsent(id, k -> {
            try {
                Item item =
                        BuiltInRegistries.ITEM.get(ResourceLocation.parse(k));
                return item == Items.AIR
                        ? new ItemStack(Items.CHEST)
                        : new ItemStack(item);
            } catch (Exception e) {
                return new ItemStack(Items.CHEST);
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The open help panel takes the wheel first; otherwise the list scrolls 20 px per step,
        // and the event is always consumed.
        if (help.mouseScrolled(sy)) return true;
        bar.scroll(sy, 20);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Priority order: help panel, tab bar, scroll bar, recorded hits, then the default
        // handling.
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // A click on this screen's own tab is swallowed without reopening it.
            if (tab != 10) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        // Inclusive bounds; the first matching hit is handled, and the click is consumed even for
        // unknown kinds.
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.kind()) {
                // Only changes the filter; the list reflects it on the next render.
                case "category" -> category = Integer.parseInt(h.value());
                case "help" -> help.open("Comment obtenir des caisses ?", helpLines());
                case "voteloot" -> help.open("Caisse de vote : contenu", voteLootLines());
                case "crateodds" -> {
                    // Contenu d'une caisse.
                    ArmorSkins.Crate c = ArmorSkins.Crate.byId(h.value());
                    if (c != null) help.open(c.displayName() + " : contenu", crateOddsLines(c));
                }
                case "superbuy" -> superBuyClick(h.value());
                case "superurl" -> openSuperShop();
                case "prestige" -> PremiumClient.show();
                case "bomb" -> {
                    // Lancer = la commande du serveur.
                    if (minecraft != null && minecraft.player != null) {
                        // Asks the server to launch through its chat command, with the kind id as
                        // argument.
                        minecraft.player.connection.sendCommand("rank bombe lancer " + h.value());
                    }
                }
                case "bombpower" -> {
                    // Clamped to 0 to 2; a value that is not a number keeps the current power but
                    // still counts as a choice.
                    try { bombPower = Math.max(0, Math.min(2, Integer.parseInt(h.value()))); }
                    catch (NumberFormatException ignored) {}
                    bombPicked = true;
                }
                case "buy" -> {
                    // Confirmation des achats chers
                    VoteShopOffer o = find(h.value());
                    boolean confirming = h.value().equals(confirmId)
                            && Util.getMillis() < confirmUntil;
                    if (o != null && o.price() >= CONFIRM_FROM && !confirming) {
                        confirmId = h.value();
                        confirmUntil = Util.getMillis() + 3000;
                    } else {
                        confirmId = null;
                        PacketDistributor.sendToServer(
                                new VoteShopActionPacket("buy", h.value()));
                    }
                }
                default -> {
                }
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * Linear search over the current offers; null when the id is gone.
     */
    private static VoteShopOffer find(String id) {
        for (VoteShopOffer o : ClientRankData.getVoteShopOffers()) {
            if (o.id().equals(id)) return o;
        }
        return null;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Drags go to the help panel, then the scroll bar, then the default handling.
        if (help.mouseDragged(mx, my, btn)) return true;
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Releases follow the same order, so a drag that started on the scroll bar ends there.
        if (help.mouseReleased(btn)) return true;
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        // The rank key cycles to the HUD page after this one (tab 10).
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            ClientRankData.openHudPage(Hud.nextPage(10));
            return true;
        }
        // 256 is GLFW's Escape key code, handled here after the help panel has had its chance to
        // use it.
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
