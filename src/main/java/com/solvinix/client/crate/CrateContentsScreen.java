package com.solvinix.client.crate;

import com.mojang.blaze3d.platform.InputConstants;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.SuperKeyClient;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.armorskin.CrateCards;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.loot.LootCardRenderer;
import com.solvinix.client.loot.LootPreviewScreen;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.VoteShopOffer;
import com.solvinix.economy.SuperKeyMath;
import com.solvinix.economy.VoteKeyWallet;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.network.SuperKeyStatePacket;
import com.solvinix.network.VoteShopActionPacket;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Contenu de la caisse" : one row per possible drop, with its chance and
 * rarity, in a scrollable panel.
 *
 * The layout lives in {@link CrateContentsView} : this class supplies the data
 * ({@link CrateContents}) and draws through a {@link GuiGraphics} painter.
 */
public final class CrateContentsScreen extends Screen
{
    /**
     * Null when the type has no armor crate. Vote crates are one such case.
     */
    private final PhysicalCrateType type;
    private final Screen parent;
    private CrateContentsView view;

    /** What the current rows were built from. The data can change while the
     *  screen is open : rebuilding whenever the source object changes catches
     *  that. */
    private Object builtFrom;

    /** Ticks since the screen opened, to refresh balances every now and then. */
    private int ticks;

    /** Until when the "click again to buy" confirmation holds. One click arms
     *  it, the second buys. */
    private long confirmUntil;

    /** Until when the buy button is NOT clickable, while the server answers,
     *  so repeated clicks do not stack several buy requests. */
    private long waitingUntil;

    /** The shop offer selling this crate, if any. */
    private String offerId;

    /** When the shop was last requested, shared by every instance to throttle
     *  the requests. */
    private static long lastRequest;

    private static final int GOLD = 0xFFFFD24A;
    private static final int VIOLET_TEXT = 0xFFE9C8FF;
    private static final int RED = 0xFFE05A5A;

    public CrateContentsScreen(PhysicalCrateType type, Screen parent)
    {
        super(Component.literal(type.name()));
        this.type = type;
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** A prestige crate : bought with Super clefs, its odds depend on the
     *  player's collection. */
    private boolean prestige() {
        // A type with no crate is never prestige, so vote types fall through to the key shop.
        return type.crate() != null && type.crate().premium();
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize. Keeping the existing view keeps its scroll and data
        // instead of starting over.
        if (view == null) rebuild();
        // Ask for the shop on entry, at most once every 5 seconds.
        // The prestige shop has its own request.
        long now = Util.getMillis();
        // lastRequest is static, so reopening any contents screen within 5 s sends nothing. The
        // now < lastRequest test re-arms the throttle if the clock ever reads earlier than the
        // stored time.
        if (now - lastRequest > 5000 || now < lastRequest) {
            lastRequest = now;
            if (prestige()) PremiumClient.request();
            else PacketDistributor.sendToServer(new VoteShopActionPacket("request", ""));
        }
    }

    /** The object the rows are built from, for this crate type. */
    private Object source() {
        // tick compares this by reference. A new object returned here triggers a rebuild even if
        // its content is equal, and the same instance never does.
        if (prestige()) return PremiumClient.version();
        if (type.vote()) return VoteCrateClient.loot();
        return CrateOddsText.table(type.crate());
    }

    private void rebuild() {
        builtFrom = source();
        CrateContents data = contentsOf(type);
        view = new CrateContentsView(data, header(data));
    }

    /** The rows and notes shown for a crate type. */
    public static CrateContents contentsOf(PhysicalCrateType t)
    {
        List<String> earn = t.howToEarn(ClientRankData.getCrateRules());
        List<String> notes = new ArrayList<>();
        if (t.vote()) {
            notes.add("Une caisse gagnee s'ouvre ensuite avec ses propres chances (sa caisse au spawn ou son onglet du HUD) : clique sur une caisse de la liste pour voir son contenu.");
            return CrateContents.ofVote(t, VoteCrateClient.loot(), earn, notes);
        }
        // Only reached for non-vote types, which use crate() here without a null check.
        ArmorSkins.Crate c = t.crate();
        // Prestige odds depend on the player's collection.
        if (c.premium()) {
            notes.add("Jamais de doublon : chaque ouverture donne un objet que tu n'as pas encore. Ces chances sont les tiennes, calculees sur ta collection.");
            notes.add(baseText());
            notes.add("Contenu cosmetique, exclusif a cette caisse.");
            return CrateContents.ofPrestige(t, PremiumClient.odds(), earn, notes);
        }
        notes.addAll(CrateOddsText.knowLines(c));
        return CrateContents.ofCrate(t, CrateOddsText.table(c), earn, notes);
    }

    /** The catalogue's base odds as a sentence : per rarity, its chance and
     *  each item's chance, before owning anything. */
    private static String baseText()
    {
        PremiumCatalog.Odds base = PremiumCatalog.baseOdds();
        StringBuilder sb = new StringBuilder("Sans aucun objet : ");
        boolean first = true;
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        // Walks the rarities in reverse declaration order. Rarities with no base chance are left
        // out of the sentence.
        for (int i = all.length - 1; i >= 0; i--) {
            if (base.rarity()[i] <= 0) continue;
            double each = 0;
            // Takes the first catalogue line of that rarity as the per-item chance. If the rarity
            // has no line, "each" stays 0.
            for (PremiumCatalog.Line l : base.lines())
                if (l.entry().rarity() == all[i]) { each = l.chance(); break; }
            sb.append(first ? "" : ", ").append(all[i].displayName()).append(' ')
                    .append(CrateOdds.pct(base.rarity()[i])).append(" (").append(CrateOdds.pct(each)).append(" chacun)");
            first = false;
        }
        return sb.append('.').toString();
    }

    /** The header : one for prestige crates, one for collections and plain
     *  crates, with the shop offer when there is one. */
    private CrateContentsView.Header header(CrateContents data)
    {
        int accent = CrateLooks.of(type).accent();
        List<CrateContentsView.Line> lines = new ArrayList<>();

        if (prestige()) {
            PremiumCatalog.Odds o = PremiumClient.odds();
            // Owned is derived as total minus what is left. With 12 entries and 5 left, it reads
            // "7 / 12".
            int total = PremiumCatalog.entries().size(), owned = total - o.left();
            lines.add(new CrateContentsView.Line(
                    o.complete() ? "Collection complete !"
                            : "Collection : " + owned + " / " + total + "  ·  " + o.left() + " a gagner",
                    o.complete() ? 0xFF6FE36F : 0xFFEEF1F6));
            int price = PremiumClient.price();
            lines.add(new CrateContentsView.Line(
                    "Prix : " + price + " \u2666 Super clef" + (price > 1 ? "s" : "")
                            + " par ouverture", VIOLET_TEXT));
            lines.add(new CrateContentsView.Line("Clic droit sur la caisse pour acheter et ouvrir", 0xFF6FE36F));
            lines.add(new CrateContentsView.Line(
                    "Ton solde : " + SuperKeyMath.balanceLabel(PremiumClient.keys())
                            + (PremiumClient.enabled() ? "" : "  ·  fermee sur ce serveur"),
                    0xFFAAB3C2));
            return new CrateContentsView.Header(type.name(), accent,
                    "Tes chances a la prochaine ouverture  ·  jamais de doublon", lines, null, false);
        }

        int n = data.rows().size();
        boolean collection = type.crate() != null && type.crate().collection();
        // A collection shows its progress in the subtitle.
        int have = 0;
        for (CrateContents.Row r : data.rows()) if (r.owned()) have++;
        String sub = collection
                ? "Tes chances a la prochaine ouverture  ·  jamais de doublon  ·  " + have + "/" + n
                : n + " " + (n > 1 ? type.noun() : type.noun().replaceAll("s$", "")) + "  ·  une au hasard par caisse";

        int owned = ClientRankData.getOwnArmorCrates(type.id());
        // Choice crates also count for a collection.
        int choice = collection ? ClientRankData.getOwnArmorCrates("caisse_choix") : 0;
        // A finished collection takes precedence over any count of owned crates.
        if (collection && data.complete()) {
            lines.add(new CrateContentsView.Line("Collection complete : cette caisse ne se consomme plus", 0xFF6FE36F));
        } else if (owned + choice > 0) {
            lines.add(new CrateContentsView.Line(
                    "Tu en as " + owned + (choice > 0 ? " + " + choice + " au choix" : "")
                            + " : clic droit sur la caisse pour en ouvrir une",
                    0xFF6FE36F));
        } else {
            lines.add(new CrateContentsView.Line("Tu n'en as pas : vois « Comment en gagner »", 0xFFAAB3C2));
        }

        VoteShopOffer offer = offer();
        // Stored on each header build. buy() sends whatever id the last build found.
        this.offerId = offer == null ? null : offer.id();
        // The balance counts stored keys plus key items in the inventory.
        long stored = ClientRankData.getOwnVoteKeys();
        // Without a client or player, null is passed as the player.
        long items = VoteKeyWallet.clientItems(minecraft == null ? null : minecraft.player);
        VoteKeyWallet.Balance bal = new VoteKeyWallet.Balance(stored, items);
        String action = null;
        boolean enabled = false;

        if (offer != null) {
            // The price line names both coins when Super clefs are accepted too.
            StringBuilder p = new StringBuilder("Prix : \ud83d\udddd ").append(offer.price()).append(" clefs");
            SuperKeyClientOffer sk = superOffer(offer.id());
            if (sk != null)
                p.append("  ou  ").append(sk.price).append(' ')
                        .append("\u2666").append(" Super clef").append(sk.price > 1 ? "s" : "");
            if (offer.weeklyLimit() > 0)
                p.append("  ·  semaine ").append(offer.purchasedThisWeek())
                        .append('/').append(offer.weeklyLimit());
            if (offer.maxPerPlayer() > 0)
                p.append("  ·  achete ").append(offer.purchased())
                        .append('/').append(offer.maxPerPlayer());
            lines.add(new CrateContentsView.Line(p.toString(), GOLD));

            // A lock for missing keys does not block the button when the
            // balance, inventory included, covers the price.
            boolean keysLock = offer.lockReason().startsWith("Il te manque");
            // Buyable needs three things: enough keys, the offer either open or locked only for
            // keys, and no buy awaiting an answer.
            enabled = bal.total() >= offer.price() && (offer.available() || keysLock)
                    && Util.getMillis() >= waitingUntil;
            // While the buy waits for the server, the button shows "...".
            boolean confirming = Util.getMillis() < confirmUntil;
            // Label priority: waiting, then confirming, then the plain price.
            action = Util.getMillis() < waitingUntil ? "..."
                    : confirming ? "Confirmer : -" + offer.price() + " clefs"
                    : "Acheter (\ud83d\udddd " + offer.price() + ")";
            String bl = "Solde : " + bal.label();
            // In creative mode the inventory is not counted.
            if (minecraft != null && minecraft.player != null && minecraft.player.isCreative())
                bl += "  ·  inventaire non compte en creatif";
            lines.add(new CrateContentsView.Line(bl, 0xFFAAB3C2));
            // A lock reason is shown only for locks other than missing keys. Otherwise the
            // shortfall is counted, e.g. price 10 with 7 keys gives "Il te manque 3 clefs."
            if (!offer.available() && !keysLock && !offer.lockReason().isEmpty())
                lines.add(new CrateContentsView.Line(offer.lockReason(), 0xFFE05A5A));
            else if (!enabled && bal.total() < offer.price()) {
                // Say how many keys are missing.
                long miss = offer.price() - bal.total();
                lines.add(new CrateContentsView.Line(
                        "Il te manque " + miss + " clef" + (miss > 1 ? "s" : "") + ".",
                        0xFFE05A5A));
            }
        } else {
            // Not sold for keys on this server : say so.
            lines.add(new CrateContentsView.Line("Pas en vente dans la Boutique en ce moment", 0xFFAAB3C2));
        }
        return new CrateContentsView.Header(type.name(), accent, sub, lines, action, enabled);
    }

    private record SuperKeyClientOffer(int price) {}

    private static SuperKeyClientOffer superOffer(String offerId)
    {
        SuperKeyStatePacket.Offer o = SuperKeyClient.offer(offerId);
        // The Super clef price is only offered while that system is enabled on the client.
        return o == null || !SuperKeyClient.enabled() ? null : new SuperKeyClientOffer(o.price());
    }

    private VoteShopOffer offer()
    {
        for (VoteShopOffer o : ClientRankData.getVoteShopOffers())
            if (type.id().equals(o.skinId()) && o.price() > 0) return o;
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild when the source changes.
        if (source() != builtFrom) { rebuild(); return; }
        // Refresh the header regularly : balances and offers change on their own.
        if (++ticks % 5 == 0 && view != null) view.setHeader(header(view.data()));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Nothing: the world stays visible behind the panel.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Guards a render that comes before init has built the view.
        if (view == null) rebuild();
        super.render(g, mx, my, pt);
        // After super: the panel draws over the widgets.
        view.render(new GuiPainter(g), width, height, mx, my);
    }

    /** One card per row, cached for the life of the screen instead of being
     *  built every frame. */
    private final Map<CrateContents.Row, ArmorSkins.Skin> cards = new IdentityHashMap<>();

    /** One stack per item id, cached : no registry lookup per frame. */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    private ItemStack stack(String id) {
        // An unparsable id, an unknown item (the registry gives air) or any exception shows a
        // chest instead of an empty slot.
        return stacks.computeIfAbsent(id, k -> {
            try {
                ResourceLocation rl = ResourceLocation.tryParse(k);
                Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
                return new ItemStack(item == Items.AIR ? Items.CHEST : item);
            } catch (Exception e) { return new ItemStack(Items.CHEST); }
        });
    }

    /** Draws the view through GuiGraphics. */
    private final class GuiPainter implements CrateContentsView.Painter
    {
        private final GuiGraphics g;

        GuiPainter(GuiGraphics g) { this.g = g; }

        @Override
        public int width(String s) { return font.width(s); }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            g.fill(x1, y1, x2, y2, argb);
        }

        @Override
        public void text(String s, int x, int y, int argb, boolean shadow) {
            g.drawString(font, s, x, y, argb, shadow);
        }

        /** Text at a fractional size : the pose stack is scaled and the string
         *  is drawn at the origin. */
        @Override
        public void textScaled(String s, int x, int y, float scale, int argb, boolean shadow) {
            // Every push must be matched by the pop below, or later drawing inherits the scale.
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, s, 0, 0, argb, shadow);
            g.pose().popPose();
        }

        @Override
        public void button(int x, int y, int w, int h, String label, int kind, int mouseX, int mouseY) {
            // Kind codes: 0 primary, 2 success, 3 disabled. Any other value, 1 included, is
            // secondary.
            Ui.button(g, font, x, y, w, h, label, switch (kind) {
                case 0 -> Ui.Kind.PRIMARY;
                case 2 -> Ui.Kind.SUCCESS;
                case 3 -> Ui.Kind.DISABLED;
                default -> Ui.Kind.SECONDARY;
            }, mouseX, mouseY);
        }

        @Override
        public void clip(int x1, int y1, int x2, int y2) {
            // The view must call unclip after each clip. Until then, all drawing stays cut to this
            // rectangle.
            g.enableScissor(x1, y1, x2, y2);
        }

        @Override
        public void unclip() { g.disableScissor(); }

        @Override
        public void icon(CrateContents.Row r, int x, int y, int size) {
            float t = Util.getMillis() / 1000f;
            switch (r.icon()) {
                // The crate model is anchored at the bottom centre of the cell, two pixels smaller
                // than it.
                case CRATE -> CratePreview.render(g, x + size / 2, y + size - 1, size - 2,
                        200f, r.iconRef(), t, false);
                // Item sprites are 16 px, centred in the cell. A 20 px cell gives a 2 px offset.
                case ITEM -> g.renderItem(stack(r.iconRef()), x + (size - 16) / 2, y + (size - 16) / 2);
                // Animated emotes get a card, static ones their glyph.
                case EMOTE -> {
                    if (EmotePreview.animated(r.iconRef())) cardIcon(r, x, y, size, t);
                    else glyph(EmoteCatalog.glyph(r.iconRef()), r, x, y, size);
                }
                case SKIN -> {
                    if (ArmorSkinTextures.swatch(r.iconRef()) != null) cardIcon(r, x, y, size, t);
                    else glyph(r.glyph(), r, x, y, size);
                }
                // A prestige row : unknown entries and static emotes get a
                // glyph, everything else a card.
                case PREMIUM -> {
                    PremiumCatalog.Entry e = PremiumCatalog.byId(r.id());
                    // Ids not in the catalogue fall back to the row's own glyph.
                    if (e == null) glyph(r.glyph(), r, x, y, size);
                    else if (e.kind() == PremiumCatalog.Kind.EMOTE && !EmotePreview.animated(e.id()))
                        glyph(PremiumClient.glyph(e), r, x, y, size);
                    else                                cardIcon(r, x, y, size, t);
                }
                default -> cardIcon(r, x, y, size, t);
            }
        }

        /** The cosmetics' own card, scaled to the row. */
        private void cardIcon(CrateContents.Row r, int x, int y, int size, float t) {
            ArmorSkins.Skin s = cards.computeIfAbsent(r, k ->
                    new ArmorSkins.Skin(k.iconRef(), k.name(), k.rarity(), false, false, ""));
            CrateCards.icon(g, font, s, x, y, size, t);
        }

        private void glyph(String gl, CrateContents.Row r, int x, int y, int size) {
            // A null or empty glyph falls back to the row's glyph. The alpha byte is forced so the
            // rarity color is opaque.
            String s = gl != null && !gl.isEmpty() ? gl : r.glyph();
            g.drawString(font, s, x + size / 2 - font.width(s) / 2, y + size / 2 - 4,
                    0xFF000000 | r.rarity().color(), false);
        }

        @Override
        public void crate(int cx, int baseY, int size, boolean hover) {
            float t = Util.getMillis() / 1000f;
            // The yaw sways between 182 and 218 around the row icons' 200, one cycle about every
            // 10.5 s.
            CratePreview.render(g, cx, baseY, size, 200f + (float) Math.sin(t * 0.6f) * 18f,
                    type.id(), t, hover);
        }

        @Override
        public void hoverCard(CrateContents.Row r, String chance, String note, int noteColor,
                              int mouseX, int mouseY, int sw, int sh) {
            // A row that is a loot drop shows the loot card itself.
            LootLine.Drop d = r.drop(type.id());
            // Only drops with a loot entry get the loot card. Every other row gets a plain text
            // tooltip.
            if (d != null && d.entry() != null) {
                LootCardRenderer.renderEntry(g, font, d, chance, note, noteColor,
                        mouseX, mouseY, sw, sh);
                return;
            }
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(r.name()).withStyle(s -> s.withColor(r.rarity().color())));
            tip.add(Component.literal(r.rarity().displayName() + "  ·  " + chance
                    + (note.isEmpty() ? "" : "  ·  " + note))
                    .withStyle(s -> s.withColor(0xAAB3C2)));
            // A nested crate says that a click opens its own contents.
            if (r.nestedCrate()) tip.add(Component.literal("Clic : son contenu et ses chances")
                    .withStyle(s -> s.withColor(0x6E7787)));
            g.pose().pushPose();
            // Lifted in depth so the tooltip draws over item and card icons rendered beneath it.
            g.pose().translate(0f, 0f, 400f);
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
            g.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Before the view exists, clicks go to the default widget handling.
        if (view == null) return super.mouseClicked(mx, my, button);
        CrateContentsView.Click c = view.mouseClicked(mx, my, button);
        switch (c.act()) {
            case CLOSE -> { click(); onClose(); }
            // The first click arms the purchase, the second confirms it.
            case ACTION -> { click(); buy(); }
            // A row opens its drop in the loot preview, or a nested crate's contents.
            case ROW -> openRow(c.row());
            default -> {}
        }
        // Every click is consumed once the view exists, even one that hit nothing.
        return true;
    }

    private void click() {
        if (minecraft != null) minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    private void buy() {
        // Without a shop offer the click only plays its sound.
        if (offerId == null) return;
        long now = Util.getMillis();
        // A second click within 4 s of arming sends the buy and blocks the button for 1.5 s.
        // Otherwise the click arms a new 4 s window.
        if (now < confirmUntil) {
            confirmUntil = 0;
            // Locked for a moment while the server answers.
            waitingUntil = now + 1500;
            PacketDistributor.sendToServer(new VoteShopActionPacket("buy", offerId));
        } else confirmUntil = now + 4000;
        // Refreshed immediately so the label changes on this click, not up to 5 ticks later.
        view.setHeader(header(view.data()));
    }

    private void openRow(CrateContents.Row r)
    {
        if (r == null || minecraft == null) return;
        // A crate inside a crate opens its own contents screen, which comes
        // back to this one.
        if (r.nestedCrate()) {
            PhysicalCrateType t = PhysicalCrateType.byId(r.iconRef());
            // This screen is passed as the parent, so closing the nested one comes back here.
            // Unknown crate ids are ignored.
            if (t != null) { click(); minecraft.setScreen(new CrateContentsScreen(t, this)); }
            return;
        }
        if (r.drop(type.id()) == null) return;

        // Every drop of the crate, opened on the one clicked, with a status
        // line per drop : owned, or its chance.
        List<LootLine.Drop> drops = new ArrayList<>();
        Map<String, String> status = new HashMap<>();
        int index = 0;
        for (CrateContents.Row x : view.data().rows()) {
            LootLine.Drop d = x.drop(type.id());
            if (d == null || d.entry() == null) continue;
            // The index is a position in the drop list, not in the rows, because rows without a
            // drop are skipped. Rows are compared by identity.
            if (x == r) index = drops.size();
            drops.add(d);
            String one = x.oneIn();
            // Keyed by drop id. Two rows with the same id keep the status of the later one.
            status.put(d.id(), x.owned() ? "Deja dans ta collection"
                    : "Chance : " + x.pct() + (one == null ? "" : "  ·  " + one));
        }
        if (drops.isEmpty()) return;
        click();
        // List.copyOf hands the preview an unmodifiable snapshot of the drops.
        minecraft.setScreen(new Big(new LootLine.Loot("", List.copyOf(drops)), index, this,
                type.name(), status));
    }

    /** The loot preview, opened on one drop of the crate's contents, titled
     *  with the crate and going back to this screen on close. */
    private static final class Big extends LootPreviewScreen
    {
        private final Screen back;
        private final String title;
        /** Per drop id : already owned, or its chance. */
        private final Map<String, String> status;

        Big(LootLine.Loot loot, int index, Screen back, String crateName,
            Map<String, String> status) {
            super(loot, index);
            this.back = back;
            this.title = "Contenu : " + crateName;
            this.status = status;
        }

        @Override
        protected String headerTitle() { return title; }

        @Override
        protected String statusText(LootLine.Drop d) {
            return status.getOrDefault(d.id(), "");
        }

        /** Neutral, never the green of a win : nothing here was given. */
        @Override
        protected int statusColor(LootLine.Drop d) { return 0xFFEEF1F6; }

        /** Nothing goes to chat either : this drop was only looked at. */
        @Override
        protected boolean chatDrop() { return false; }

        @Override
        public void onClose() {
            // Closing the preview returns to the contents screen, not to that screen's parent.
            if (minecraft != null) minecraft.setScreen(back);
        }
    }

    /** Dragging scrolls the panel. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The view handles the drag first. The default handling only runs when the view declines
        // it.
        return (view != null && view.mouseDragged(my)) || super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        return (view != null && view.mouseReleased()) || super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (view != null) view.mouseScrolled(sy);
        // Scrolling is always reported as handled.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The inventory key closes the screen like Escape does.
        if (minecraft != null && minecraft.options.keyInventory.matches(key, scan)) { onClose(); return true; }
        // Arrows and page keys scroll the list.
        if (view != null) switch (key) {
            // Arrows move 21 pixels and the page keys 120.
            case InputConstants.KEY_DOWN -> { view.scrollBy(21); return true; }
            case InputConstants.KEY_UP -> { view.scrollBy(-21); return true; }
            case InputConstants.KEY_PAGEUP -> { view.scrollBy(-120); return true; }
            case InputConstants.KEY_PAGEDOWN -> { view.scrollBy(120); return true; }
            default -> {}
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    public CrateContentsView view() { return view; }

}
