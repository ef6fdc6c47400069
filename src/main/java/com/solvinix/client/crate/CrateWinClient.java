package com.solvinix.client.crate;

import com.mojang.blaze3d.platform.InputConstants;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.hud.Popups;
import com.solvinix.crate.CrateWins;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;
import com.solvinix.network.ArmorCrateResultPacket;
import com.solvinix.network.ArmorSkinActionPacket;
import com.solvinix.network.PopupPacket;
import com.solvinix.network.VoteCrateResultPacket;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Only one win is tracked at a time. A result that arrives before the previous win is revealed
 * replaces it, and the older win then never gets its reveal or toast.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
/**
 * The client half of a crate win: tracks the latest win so a key press (or a click on the prize) can equip it,
 * and announces the reveal as a toast. The server re-checks every equip request.
 */
public final class CrateWinClient {

    // The equip key stays live this long after the reveal.
    static final int KEY_TICKS = 600;
    // Safety net: a win whose show never arrives is still revealed after this many ticks.
    static final int FALLBACK_TICKS = 180;
    /**
     * Vote wins fall back sooner: 60 ticks, about three seconds at 20 ticks per second.
     */
    static final int FALLBACK_TICKS_VOTE = 60;
    // How far the prize can be clicked from.
    static final double PRIZE_REACH = 7.5;

    /**
     * Toast colours: GREEN for the key line, BRASS for the accent of new and vote wins, GREY for
     * the accent of duplicates.
     */
    private static final int GREEN = 0x8EE08E;
    private static final int BRASS = 0xE8B23A;
    private static final int GREY = 0x6E7787;

    /** Tag of the single crate-win toast, so a new one replaces the old. */
    private static final String TOAST_TAG = "crate-win";

    private CrateWinClient() { }

    /** The default key: period. Rebindable in Controls. */
    public static final int DEFAULT_KEY = 46;
    /**
     * Stays null until register runs, so keyName and onClientTick both handle null.
     */
    private static KeyMapping equipKey;

    public static void register(RegisterKeyMappingsEvent event) {
        equipKey = new KeyMapping("key.ranks.equip_last", InputConstants.Type.KEYSYM, DEFAULT_KEY, "key.categories.ranks");
        event.register(equipKey);
    }

    /** The bound key's name for the reveal hint. */
    static Component keyName() {
        return equipKey == null ? Component.literal("?") : equipKey.getTranslatedKeyMessage();
    }

    /** The latest crate win, kept past its reveal so the key can still equip it. */
    static final class Win {
        String crateId = "";
        String id = "";
        String name = "";
        int rarity;
        ArmorSkins.Family family;   // which catalogue the won id belongs to
        boolean dup;
        boolean vote;               // vote-crate win: reveal toast only, can't equip
        boolean revealed;           // the show ran to its reveal (or the win never had one)
        boolean equipped;           // an equip request was already sent for this win
        int refund;
        /**
         * Counted in this class's own ticks, not game time, so the fallback and the key window
         * keep running whatever the level's clock does.
         */
        long received;              // client tick: the no-show safety net
        long revealedAt;            // client tick of the reveal
        CrateShowClient.Show show;  // non-null once the matching show attached

        /**
         * A vote win, a duplicate, or a win whose crate or family is unknown is never equippable.
         */
        boolean equipable() {
            return !vote && !dup && family != null && CrateWins.equipable(family);
        }
    }

    private static Win last;
    private static long ticks;      // counted by our own client tick
    private static int sent;        // total equip requests this session

    // ------------------------------------------------------------------ the roll resolves

    public static void onArmorResult(ArmorCrateResultPacket p) {
        if (p == null) return;
        ArmorSkins.Crate crate = ArmorSkins.Crate.byId(p.crateId());
        Win w = new Win();
        w.crateId = p.crateId();
        w.id = p.skinId();
        // An unknown crate id leaves family null, so the win is neither equippable nor badged.
        w.family = crate != null ? CrateOdds.kindOf(crate, p.skinId()) : null;
        ArmorSkins.Skin e = CrateShowClient.resolve(p.skinId(), false);
        w.name = e.name();
        // Stored as an ordinal because reveal looks the colour up in Rarity.values().
        w.rarity = e.rarity().ordinal();
        w.dup = p.duplicate();
        w.refund = p.fragmentsGained();
        w.received = ticks;
        ArmorSkinTextures.swatch(p.skinId());
        // last must be set before attachLate, because attach reads last and not its argument.
        last = w;
        attachLate(w);
    }

    /** A vote-crate win: announced by a reveal toast, never equippable. */
    public static void onVoteResult(VoteCrateResultPacket p) {
        if (p == null) return;
        Win w = new Win();
        // Matches the crate id that a vote show carries, so attach can pair them.
        w.crateId = "vote";
        w.id = p.icon();
        w.name = p.label();
        // Clamped because reveal indexes Rarity.values() with it: -3 becomes 0, and anything past
        // the last rarity becomes the last one.
        w.rarity = Math.max(0, Math.min(ArmorSkins.Rarity.values().length - 1, p.rarity()));
        w.vote = true;
        w.received = ticks;
        last = w;
        attachLate(w);
    }

    /** A show that reached this client before its result did attaches straight away. */
    private static void attachLate(Win w) {
        CrateShowClient.Show s = CrateShowClient.latestOwn(w.crateId);
        if (s != null) attach(s);
    }

    /** A show became visible: if it is our own win of that crate, it now carries the prize. */
    static void attach(CrateShowClient.Show s) {
        Minecraft mc = Minecraft.getInstance();
        Win w = last;
        // A win takes a show only once. A show that turns up after the fallback reveal is ignored.
        if (mc.player == null || w == null || w.show != null || w.revealed) return;
        if (!s.opener.equals(mc.player.getUUID()) || !w.crateId.equals(s.crateId)) return;
        w.show = s;
        // The show stays attached, so a duplicate's reveal still follows the show's timing. It
        // just displays no prize.
        if (w.dup) return;          // a duplicate shows no prize
        s.prize = true;
        s.equip = w.equipable();
        s.prizeId = w.id;
        s.extendHold(8.0F);
    }

    /** Should the prize render live and answer to a click right now? */
    static boolean prizeActive(CrateShowClient.Show s, float t) {
        // w.show == s keeps an older show from staying clickable once a newer win is tracked. With
        // reveal 3.0 and hold 8.0, the prize is live from 3.4 to 11.0 in show time.
        Win w = last;
        return s.prize && s.equip && w != null && w.show == s && !w.equipped
                && t >= s.reveal + 0.4F
                && t <= s.reveal + s.hold;
    }

    /** The reveal's equip hint, by family. */
    static String hintText(CrateShowClient.Show s) {
        // Resolved once per show and cached. The family is read from whichever win is last at the
        // first call.
        if (s.hintText == null) {
            Win w = last;
            String key = w != null && w.family == ArmorSkins.Family.WEAPON ? "ranks.crate.equip.hint_weapon"
                    : w != null && w.family == ArmorSkins.Family.COMPANION ? "ranks.crate.equip.hint_companion"
                    : "ranks.crate.equip.hint";
            s.hintText = Component.translatable(key).getString();
        }
        return s.hintText;
    }

    // ------------------------------------------------------------------ clicking the prize

    /** The prize's click volume around CrateShowRenderer.winPos, sized by CrateShowRenderer.prizeHeight.
     *  null = nothing to pick. */
    static AABB prizeBox(CrateShowClient.Show s, Vec3 cam, long gt, float partial) {
        if (!s.visible || !prizeActive(s, s.time(gt, partial))) return null;
        Vec3 c = CrateShowRenderer.winPos(s, cam);
        // Half-width 0.65 gives a box 1.3 wide. The 0.05 pads each end vertically, so a prize
        // height of 1.0 gives a box 1.1 tall.
        double hw = 0.65F;
        double hh = CrateShowRenderer.prizeHeight(s) / 2 + 0.05;
        return new AABB(c.x - hw, c.y - hh, c.z - hw, c.x + hw, c.y + hh, c.z + hw);
    }

    /**
     * Is the player aiming at the live prize within reach? The prize wins only when the vanilla hit under the
     * crosshair is a miss or no nearer than the prize itself.
     */
    public static boolean aimingPrize() {
        Minecraft mc = Minecraft.getInstance();
        Win w = last;
        if (mc.player == null || mc.level == null || w == null || w.show == null || w.equipped) return false;
        Vec3 eye = mc.player.getEyePosition(1);
        Vec3 to = eye.add(mc.player.getViewVector(1) .scale(PRIZE_REACH));
        // Partial tick 0 uses whole-tick show time, the same as the reveal check in onClientTick.
        AABB box = prizeBox(w.show, mc.gameRenderer.getMainCamera().getPosition(), mc.level.getGameTime(), 0);
        if (box == null) return false;
        // The ray runs PRIZE_REACH (7.5) blocks from the eye along the view direction.
        Optional<Vec3> hit = box.clip(eye, to);
        if (hit.isEmpty()) return false;
        HitResult nearer = mc.hitResult;
        // At equal distance the prize wins over the vanilla hit.
        return nearer == null || nearer.getType() == HitResult.Type.MISS
                || nearer.getLocation().distanceToSqr(eye) >= hit.get().distanceToSqr(eye);
    }

    /** Where the prize label floats: the click volume's centre. */
    public static Vec3 prizeCenter() {
        Minecraft mc = Minecraft.getInstance();
        Win w = last;
        if (mc.level == null || w == null || w.show == null) return null;
        AABB box = prizeBox(w.show, mc.gameRenderer.getMainCamera().getPosition(), mc.level.getGameTime(), 0);
        return box == null ? null : box.getCenter();
    }

    public static KeyMapping key() { return equipKey; }

    /** Can the equip key still equip the last win? */
    public static boolean keyLive() {
        Win w = last;
        // The key works for KEY_TICKS (600 ticks, about 30 seconds) after the reveal. A click on
        // the prize is bounded by prizeActive instead.
        return w != null && w.revealed && w.equipable() && !w.equipped && ticks - w.revealedAt <= KEY_TICKS;
    }

    public static String lastId() { return last == null ? "" : last.id; }
    /** Total equip requests sent this session. */
    public static int sent() { return sent; }
    /** Has the current win been revealed? */
    public static boolean lastRevealed() { return last != null && last.revealed; }

    /** Returns whether the request was sent; the server re-checks everything. */
    public static boolean equipLast() {
        Win w = last;
        if (w == null || !w.revealed || !w.equipable() || w.equipped) return false;
        // Set before sending so that repeated presses or clicks send only one request per win.
        w.equipped = true;
        sent++;
        PacketDistributor.sendToServer(new ArmorSkinActionPacket("equip_win", w.id));
        // The win is used now, so its toast and "NEW" badge go with it.
        Popups.dismiss(TOAST_TAG);
        // equipable() guarantees a non-null family here. Companion marks are stored under the
        // companion id, not the skin id, so the lookup must match addBadge.
        NewBadges.clear(badgeFamily(w.family), w.family == ArmorSkins.Family.COMPANION
                ? companionId(w.id) : w.id);
        return true;
    }

    // ------------------------------------------------------------------ key + safety net

    /** A use click on the live prize equips it instead of reaching the world. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        // Only the use action counts. Cancelling stops the click from reaching the world, and the
        // hand does not swing.
        if (!e.isUseItem() || !aimingPrize()) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        equipLast();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        if (equipKey != null) {
            boolean pressed = false;
            while (equipKey.consumeClick()) pressed = true;
            if (pressed && mc.screen == null && keyLive()) equipLast();
        }
        Win w = last;
        if (w == null || w.revealed || mc.level == null) return;
        if (w.show != null) {
            // noShow is false here, so a win revealed by its show toasts only if it is equippable.
            // The show itself announces the rest.
            if (w.show.time(mc.level.getGameTime(), 0) >= w.show.reveal) reveal(w, false);
        } else if (ticks - w.received > (w.vote ? FALLBACK_TICKS_VOTE : FALLBACK_TICKS)) {
            reveal(w, true); // no show arrived in time
        }
    }

    /** The win is revealed: badge it, then announce it as a toast (non-equippable wins only without a show). */
    private static void reveal(Win w, boolean noShow) {
        w.revealed = true;
        w.revealedAt = ticks;
        // Duplicates and vote wins get no "NEW" badge.
        if (!w.vote && !w.dup) addBadge(w);
        int color = ArmorSkins.Rarity.values()[w.rarity].color();
        // The toast lasts KEY_TICKS, the same as the key window it advertises.
        if (w.equipable()) {
            String title = switch (w.family) {
                case WEAPON -> "ranks.crate.toast.weapon";
                case COMPANION -> "ranks.crate.toast.companion";
                default -> "ranks.crate.toast.armor";
            };
            toast(Component.translatable(title, w.name).withStyle(st -> st.withColor(color)),
                    Component.translatable("ranks.crate.toast.key", Component.literal("[").append(keyName()).append("]"))
                            .withStyle(st -> st.withColor(GREEN)),
                    BRASS, KEY_TICKS);
        } else if (noShow) {
            if (w.vote) {
                toast(Component.translatable("ranks.crate.toast.vote", w.name)
                                .withStyle(st -> st.withColor(color)),
                        Component.empty(), BRASS, 110);
            } else if (w.dup) {
                toast(Component.translatable("ranks.crate.toast.dup", w.name)
                                .withStyle(st -> st.withColor(0xD8DEE8)),
                        Component.translatable("ranks.crate.toast.dup_line", w.refund)
                                .withStyle(st -> st.withColor(0xFFD27A)),
                        GREY, 110);
            } else {
                toast(Component.translatable("ranks.crate.toast.new", w.name)
                                .withStyle(st -> st.withColor(color)),
                        Component.translatable("ranks.crate.toast.menu")
                                .withStyle(st -> st.withColor(0xAAB3C2)),
                        BRASS, 110);
            }
        }
    }

    /** Replace whatever crate-win popup is on screen. */
    private static void toast(Component title, Component line2, int color, int life) {
        Popups.dismiss(TOAST_TAG);
        // The id carries the accent colour in hex: BRASS gives "crate:e8b23a".
        Popups.onPopup(new PopupPacket(0, "crate:" + String.format("%06x", color & 0xFFFFFF), title, line2,
                color, life, -1f, "", 0, 0, 0, null, null), TOAST_TAG);
    }

    /** Win → "NEW" badge under the family grid that shows it. */
    private static void addBadge(Win w) {
        // Wins with an unknown family get no badge.
        if (w.family == null) return;
        switch (w.family) {
            case WEAPON, ARMOR -> NewBadges.add(badgeFamily(w.family), w.id);
            case COMPANION -> NewBadges.add("companion", companionId(w.id));
            case MOUNT -> {
                MountCatalog.Entry m = MountCatalog.entry(w.id);
                // Coat entries are marked as "kind/coat", and plain kinds by their kind id.
                if (m != null) NewBadges.add("mount", m.isCoat() ? m.kind().id + "/" + m.coat() : m.kind().id);
            }
            case EMOTE -> {
                String g = EmoteCatalog.gestureOf(w.id);
                // Emotes are marked by gesture. An id with no gesture gets no badge.
                if (g != null) NewBadges.add("emote", g);
            }
            default -> { }
        }
    }

    /** The companion a skin belongs to, or the id itself. */
    private static String companionId(String id) {
        String c = CrateOdds.companionOf(id);
        return c != null ? c : id;
    }

    /** NewBadges' family names. */
    private static String badgeFamily(ArmorSkins.Family f) {
        if (f == null) return "";
        return switch (f) { case WEAPON -> "weapon"; case COMPANION -> "companion";
            // ARMOR and any other family map to "armor".
            case MOUNT -> "mount"; case EMOTE -> "emote"; default -> "armor"; };
    }

    /** Opens left until the pity guarantee, or -1 when the crate has none to show. */
    public static int pityLeft(PhysicalCrateType t) {
        if (t == null || t.crate() == null) return -1;
        ArmorSkins.Crate c = t.crate();
        if (!c.collection() || CrateOddsText.openable(c) < 1) return -1;
        CrateOdds.Table odds = CrateOddsText.table(c);
        // When entries 2 to 4 of left() add up to zero or less, there is no pity count to show.
        if (odds.left()[2]
                + odds.left()[3]
                + odds.left()[4] <= 0) return -1;
        int count = CrateOddsText.pity(c);
        // Floored at 1: a count of 7 leaves 3, and a count of 12 still shows 1.
        return Math.max(1, 10 - count);
    }

    /**
     * Only the win is dropped, so it cannot be equipped after a reconnect. ticks and sent carry
     * on.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) { last = null; }
}
