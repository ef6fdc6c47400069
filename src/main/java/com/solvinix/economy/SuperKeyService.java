/*
 * Keeps each player's Super clefs balance in PlayerRankData and records changes in a
 * SuperKeyLedger opened once per world folder. Player-facing entry points are the login handler,
 * purchase requests and payments routed through VoteShopService, and the history and self
 * commands; staff use give, remove and view. Payments, credit conversions, and staff grants and
 * removals for players with a profile build a JSON entry with entry(), append it, and set the new
 * balance only if the append succeeds; pending grants applied at login are written to the profile
 * before their entry. After a change the profile is saved where needed and sync() pushes the
 * balance to the client. Shared static state is the cached ledger with its folder and the
 * per-player purchase guard, both reset when the server stops.
 */
package com.solvinix.economy;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.command.ModerationCommand;
import com.solvinix.config.SuperKeyConfig;
import com.solvinix.config.VoteShopConfig;
import com.solvinix.config.WeeklyChallenges;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.VoteShopService;
import com.solvinix.network.SuperKeyStatePacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The {@code ♦ Super clefs} currency : credited by staff commands, spent through the vote shop.
 *
 * <ul>
 *   <li><b>The ledger comes first.</b> Every move (grant, spend, staff add/remove, credit
 *       conversion, pending grant) is appended to the ledger BEFORE the balance is updated ; a
 *       failed write leaves the balance untouched, and crediting the same transaction twice is
 *       refused.</li>
 *   <li><b>Arithmetic goes through {@link SuperKeyMath}.</b></li>
 *   <li><b>Purchases go through the vote shop</b> ({@link VoteShopService}) : the client only
 *       sends an offer id, validation is done server-side.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "ranks")
public final class SuperKeyService {

    /**
     * Static-only holder; never instantiated.
     */
    private SuperKeyService() {}

    /** The one icon, color and prefix used by every component the mod prints. */
    public static final String ICON = "♦";
    /**
     * Packed RGB color reused by style() and by the toast in thank().
     */
    public static final int COLOR = 0xC77DFF;

    /**
     * Hard cap for a single {@code give} or {@code remove} command ; anything larger is refused
     * with a clear message instead of being silently clamped.
     */
    public static final int MAX_PER_COMMAND = 100_000;

    /**
     * Minimum delay (1/2 s) between two purchase attempts of a player. Only an anti-spam guard
     * against a frantic client ; the limits themselves are the shop's. A failed attempt counts too.
     */
    private static final int BUY_COOLDOWN_TICKS = 10;

    /**
     * Cached ledger and the folder it was opened on, read and written only under the class lock:
     * ledger() is static synchronized and onServerStopped synchronizes on the same class.
     */
    private static SuperKeyLedger ledger;
    private static Path ledgerDir;

    /** Lazily opened ledger bound to this world's {@code ranks/} folder. Never null. */
    public static synchronized SuperKeyLedger ledger(MinecraftServer server) {
        // Absolute, normalized path, so two spellings of the same world folder compare equal and
        // do not reopen the ledger.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("ranks").toAbsolutePath().normalize();
        // Reopens when nothing is cached or when this server's world folder differs from the
        // cached one; otherwise the same instance is returned.
        if (ledger == null || !dir.equals(ledgerDir)) {
            ledger = new SuperKeyLedger(dir);
            ledgerDir = dir;
            // Logged once per opening: the transaction count and, only when some lines failed to
            // parse, how many were skipped.
            Ranks.LOGGER.info("[super clefs] ledger {}: {} web store transaction(s) known{}",
                    ledger.file(), ledger.transactionCount(),
                    ledger.badLines() > 0 ? ", " + ledger.badLines() + " unreadable line(s) skipped" : "");
        }
        return ledger;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Same monitor as ledger(), so a concurrent ledger() call sees either the old pair or both
        // cleared, and the next call reopens from disk.
        synchronized (SuperKeyService.class) {
            ledger = null;
            ledgerDir = null;
        }
        // The purchase guard is reset too, so nonces and ticks from the stopped server never block
        // a request on the next one.
        lastBuy.clear();
    }

    /** Purchase anti-spam budget, per player : last op id seen, last accepted tick. */
    private static final Map<UUID, long[]> lastBuy = new HashMap<>();

    /**
     * Fields shared by every ledger entry; callers add amounts, balances and audit fields before
     * appending. A null name is stored as "?", while the UUID is always written.
     */
    private static JsonObject entry(String op, UUID id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.addProperty("player", name == null ? "?" : name);
        o.addProperty("uuid", id.toString());
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Display
    // ------------------------------------------------------------------------------------------

    public static Style style() {
        // Only the color; callers add bold, underline or click and hover events on top of it.
        return Style.EMPTY.withColor(TextColor.fromRgb(COLOR));
    }

    /** {@code [Acheter des Super clefs]} (opens the configured web shop). Null when unset. */
    public static MutableComponent shopLink() {
        String url = SuperKeyConfig.shopUrl();
        // An empty configured URL means there is no web shop, and self() then prints no link.
        if (url.isEmpty()) return null;
        return Component.literal("[Acheter des Super clefs]")
                .withStyle(style().withBold(true).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Boutique en ligne : " + url))));
    }

    private static MutableComponent prefix() {
        return Component.literal(ICON + " ").withStyle(style().withBold(true));
    }

    // ------------------------------------------------------------------------------------------
    // Sync
    // ------------------------------------------------------------------------------------------

    /** Pushes the balance and the eligible offers, each with its display-ready lock reason. */
    public static void sync(ServerPlayer player, PlayerRankData d) {
        if (player == null || d == null) return;
        // When disabled, the packet still carries the balance and shop URL but an empty offer
        // list.
        boolean on = SuperKeyConfig.enabled();
        List<SuperKeyStatePacket.Offer> offers = new ArrayList<>();
        if (on) {
            String week = WeeklyChallenges.currentWeekId();
            for (VoteShopConfig.Def def : VoteShopConfig.offers()) {
                // At most 256 offers are sent, in config order; any beyond are left out of the
                // packet.
                if (offers.size() >= 256) break;
                // Only offers payable in Super clefs are listed, each with its price and the
                // reason it is locked for this player, empty when buyable.
                if (!SuperKeyConfig.eligible(def)) continue;
                offers.add(new SuperKeyStatePacket.Offer(def.id(), SuperKeyConfig.price(def),
                        lockReason(player, d, def, week)));
            }
        }
        // The balance is read from d at this point, so callers update d before syncing for the
        // client to see the new value.
        PacketDistributor.sendToPlayer(player,
                new SuperKeyStatePacket(on, d.getSuperKeys(), SuperKeyConfig.shopUrl(), offers));
    }

    /**
     * Display-ready lock reason for one offer (empty = buyable), using the vote shop's
     * availability check.
     */
    public static String lockReason(ServerPlayer player, PlayerRankData d, VoteShopConfig.Def def, String week) {
        // Checks run in a fixed order and the first failure wins: disabled feature, non-positive
        // price, shop availability, then balance.
        if (!SuperKeyConfig.enabled()) return "Super clefs desactivees sur ce serveur.";
        int price = SuperKeyConfig.price(def);
        // A price of 0 or less marks an offer as payable only in vote keys.
        if (price <= 0) return "Payable uniquement en Clefs de Vote.";
        // The vote shop's own availability rules apply; applyShopLimits() is passed to decide
        // whether its limits count for Super clef purchases.
        String r = VoteShopService.availability(player, d, def, week, SuperKeyConfig.applyShopLimits());
        if (!r.isEmpty()) return r;
        // A positive shortfall is shown to the player; zero or less falls through to the empty
        // string, meaning buyable.
        long missing = SuperKeyMath.missing(d.getSuperKeys(), price);
        if (missing > 0) return "Il te manque " + SuperKeyMath.keysLabel(missing) + ".";
        return "";
    }

    // ------------------------------------------------------------------------------------------
    // Purchase
    // ------------------------------------------------------------------------------------------

    /**
     * A request carries the offer id and optionally a client nonce ({@code offerId#nonce}), so a
     * request received twice is processed only once.
     */
    public static void buyRequest(ServerPlayer player, PlayerRankData d, String actionId) {
        if (player == null || d == null || actionId == null) return;
        String offerId = actionId;
        long nonce = Long.MIN_VALUE;
        // The last '#' separates id and nonce, so "a#b#7" gives offer "a#b" and nonce 7. With no
        // '#' the whole string is the offer id; an unparseable nonce such as "x#abc" gives offer
        // "x" and leaves the nonce at Long.MIN_VALUE, which means no nonce.
        int hash = actionId.lastIndexOf('#');
        if (hash >= 0) {
            offerId = actionId.substring(0, hash);
            try { nonce = Long.parseLong(actionId.substring(hash + 1)); }
            catch (NumberFormatException ignored) {}
        }

        MinecraftServer server = player.getServer();
        // The server tick count is the clock for the cooldown; without a server every request is
        // stamped 0.
        long now = server != null ? server.getTickCount() : 0L;
        long[] last = lastBuy.get(player.getUUID());
        // A player's first request has no record and skips both checks. The nonce is compared only
        // with that of the last accepted request.
        if (last != null) {
            // This request was already processed.
            if (nonce != Long.MIN_VALUE && last[0] == nonce) {
                Ranks.LOGGER.info("[super clefs] {}: purchase request {} received twice, ignored",
                        player.getName().getString(), nonce);
                return;
            }
            // Example: a request accepted at tick 100 swallows a retry at 105, and one at 110
            // passes. A negative difference, as when ticks start again from a lower value, never
            // blocks.
            if (now - last[1] >= 0 && now - last[1] < BUY_COOLDOWN_TICKS) {
                // Spam : silently swallowed, but the balance is re-sent so the screen re-syncs.
                sync(player, d);
                return;
            }
        }
        // Bound on the guard map: past 512 players the whole map is emptied, dropping every
        // player's last nonce and tick.
        if (lastBuy.size() > 512) lastBuy.clear();
        // Recorded before the shop runs, so an attempt that fails inside VoteShopService.buy still
        // starts the cooldown.
        lastBuy.put(player.getUUID(), new long[] {nonce, now});
        VoteShopService.buy(player, d, offerId, true);
    }

    /**
     * Debits the price of an offer paid with Super clefs, ledger first.
     *
     * @return a summary, or null when the balance is insufficient, there is no server, or the
     *         ledger refused the write (then nothing is debited)
     */
    public static String pay(ServerPlayer player, PlayerRankData d, VoteShopConfig.Def def) {
        int price = SuperKeyConfig.price(def);
        long left = SuperKeyMath.pay(d.getSuperKeys(), price);
        // A negative remainder from SuperKeyMath.pay means the balance is short; nothing is
        // written to the ledger or to d.
        if (left < 0) return null;

        MinecraftServer server = player.getServer();
        if (server == null) return null;
        // The entry carries the offer, the price and the balance after payment, so the ledger line
        // alone shows what remained.
        JsonObject e = entry("spend", player.getUUID(), player.getGameProfile().getName());
        e.addProperty("offer", def.id());
        e.addProperty("cost", price);
        e.addProperty("keys", left);
        // The append is the commit point: if it fails, d keeps its old balance and the caller gets
        // null.
        if (!ledger(server).append(e)) {
            Ranks.LOGGER.error("[super clefs] cannot write the ledger: purchase of {} by {} refused",
                    def.id(), player.getName().getString());
            return null;
        }
        // Only the in-memory profile changes here; this method does not call savePlayerData.
        d.setSuperKeys(left);
        Ranks.LOGGER.info("[super clefs] {} paid {} with {} Super clef(s), left {}",
                player.getName().getString(), def.id(), price, left);
        // Summary of the form "-<price label>, reste <balance label>", built from the same price
        // and remainder that were logged.
        return "-" + SuperKeyMath.keysLabel(price) + ", reste " + SuperKeyMath.balanceLabel(left);
    }

    // ------------------------------------------------------------------------------------------
    // Credit conversion
    // ------------------------------------------------------------------------------------------

    /**
     * Converts a player's old credits into Super clefs and zeroes the credit field.
     *
     * <pre>credits -> ceil(credits / legacyKeyValue) Super clefs -> balance</pre>
     *
     * Rounded up : the player keeps the benefit of the doubt.
     *
     * @return the clefs given (0 when nothing to convert or the ledger write failed)
     */
    public static long convertCredits(MinecraftServer server, UUID id, String name, PlayerRankData d, String by) {
        // Zero or negative credits mean nothing to convert; the ledger is not touched.
        if (server == null || d == null || d.getSuperCredits() <= 0) return 0L;
        int credits = d.getSuperCredits();
        int value = SuperKeyConfig.legacyKeyValue();
        // Following the "ceil" rule recorded below, a partial block of value credits still counts
        // as a whole clef, e.g. 250 credits at a value of 100 give 3.
        long added = SuperKeyMath.creditsToKeys(credits, value);
        long after = SuperKeyMath.add(d.getSuperKeys(), added);

        JsonObject e = entry("credits_converted", id, name);
        e.addProperty("credits", credits);
        e.addProperty("legacyKeyValue", value);
        e.addProperty("rule", "ceil");
        e.addProperty("amount", added);
        e.addProperty("keys", after);
        // Set for staff-triggered conversions; the login path passes null, so its entries have no
        // "by".
        if (by != null) e.addProperty("by", by);
        // On failure nothing changes and the credits stay in place for a later attempt, at the
        // next login or staff command.
        if (!ledger(server).append(e)) {
            Ranks.LOGGER.error("[super clefs] cannot write the ledger: conversion of {} credit(s) of {} postponed",
                    credits, name);
            return 0L;
        }
        // Balance and credit field change together in memory only; give and remove save when
        // converted > 0, and onLogin saves through its changed flag.
        d.setSuperKeys(after);
        d.setSuperCredits(0);
        Ranks.LOGGER.info("[super clefs] {} ({}): {} old credit(s) converted into {} Super clef(s) "
                        + "(1 per {} started, rounded up), balance {}",
                name, id, credits, added, value, after);
        return added;
    }

    // ------------------------------------------------------------------------------------------
    // Join delivery : pending grants, conversion notice, unseen thanks
    // ------------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Registered at LOWEST priority, so it runs after other handlers of the same login event.
        // Only server-side players with a loaded profile get deliveries.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RanksDatabase db = Ranks.getDatabase();
        MinecraftServer server = player.getServer();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        if (d == null || server == null) return;

        SuperKeyLedger l = ledger(server);
        boolean changed = false;

        // 1) Grants handed out before the player ever connected.
        long pending = l.pending(player.getUUID());
        // Pending clefs go into both the balance and the unseen count, so step 3 thanks for them
        // together with any grant received offline.
        if (pending > 0) {
            d.setSuperKeys(SuperKeyMath.add(d.getSuperKeys(), pending));
            // Counted as unseen so the thank-you below announces it.
            d.setSuperKeysUnseen(SuperKeyMath.add(d.getSuperKeysUnseen(), pending));
            // The profile is saved before takePending, so the credit is on disk before the pending
            // record is dropped.
            db.savePlayerData(d);
            l.takePending(player.getUUID());
            JsonObject e = entry("pending_applied", player.getUUID(), player.getGameProfile().getName());
            e.addProperty("amount", pending);
            e.addProperty("keys", d.getSuperKeys());
            // This entry is written after the balance change, and its append result is not
            // checked.
            l.append(e);
            Ranks.LOGGER.info("[super clefs] {}: {} pending Super clef(s) applied at first login",
                    player.getName().getString(), pending);
            changed = true;
        }

        // 2) Old credits converted on this login.
        long converted = convertCredits(server, player.getUUID(), player.getGameProfile().getName(), d, null);
        // convertCredits has already updated d; a positive result triggers the notice about the
        // new rule with the converted amount and the new balance.
        if (converted > 0) {
            player.sendSystemMessage(prefix()
                    .append(Component.literal("Nouvelle regle : les Super clefs ne se cassent plus en credits.")
                            .withStyle(style().withBold(true))));
            player.sendSystemMessage(Component.literal("   Ta monnaie restante est devenue +" + SuperKeyMath.keysLabel(converted)
                            + " (arrondi en ta faveur). Solde : " + SuperKeyMath.balanceLabel(d.getSuperKeys()) + ".")
                    .withStyle(ChatFormatting.GRAY));
            changed = true;
        }

        // 3) Clefs received while offline — thanked once, then cleared.
        long unseen = d.getSuperKeysUnseen();
        // Covers offline grants from give and pending grants from step 1; the total is thanked
        // once and the counter is zeroed.
        if (unseen > 0) {
            thank(player, d, unseen);
            d.setSuperKeysUnseen(0);
            changed = true;
        }

        // One save and resync at the end covers all three steps; the premium crate view is
        // refreshed too.
        if (changed) {
            db.savePlayerData(d);
            sync(player, d);
            PremiumCrateService.sync(player, d, false);
        }
    }

    /** The thank-you : chat message + toast + sound. */
    private static void thank(ServerPlayer player, PlayerRankData d, long n) {
        // n drives both the amount and the plural (1 gives "Super clef", 2 or more "Super clefs");
        // the balance shown is d's current one, so callers set it first.
        player.sendSystemMessage(prefix()
                .append(Component.literal("Merci pour ton soutien ! +" + n + (n > 1 ? " Super clefs" : " Super clef"))
                        .withStyle(style().withBold(true)))
                .append(Component.literal("  (solde : " + SuperKeyMath.balanceLabel(d.getSuperKeys()) + ")")
                        .withStyle(ChatFormatting.GRAY)));
        player.sendSystemMessage(Component.literal("   Pour la Caisse Prestige : /rank superclef")
                .withStyle(ChatFormatting.GRAY));
        // Same amount shown as a toast with the Super clef icon, the currency color for the amount
        // and a muted shop hint.
        RanksPopups.toast(player, RanksPopups.superKeyIcon(),
                Component.literal("Merci pour ton soutien !")
                        .withStyle(st -> st.withColor(0xE9C8FF)),
                Component.literal("+" + n + (n > 1 ? " Super clefs" : " Super clef"))
                        .withStyle(st -> st.withColor(COLOR))
                        .append(Component.literal(" · Boutique").withStyle(st -> st.withColor(0xAAB3C2))),
                COLOR);
        // Notification sound played only for this player.
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.MASTER, 0.8f, 1.2f);
    }

    // ------------------------------------------------------------------------------------------
    // Staff commands
    // ------------------------------------------------------------------------------------------

    /** A resolved player argument : id, displayed name, and its online instance if any. */
    record Target(UUID id, String name, ServerPlayer online) {}

    /** Resolves a name or UUID (dashed or not) to a player, online or not. */
    static Target resolve(MinecraftServer server, String arg) {
        // Null, blank or serverless input resolves to nothing, which callers report as an unknown
        // player.
        if (server == null || arg == null || arg.isBlank()) return null;
        String a = arg.trim();
        UUID id = null;
        // A 32-digit hex string without dashes is rewritten in 8-4-4-4-12 form, e.g.
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
        String u = (a.length() == 32 && a.matches("[0-9a-fA-F]{32}"))
                ? a.substring(0, 8) + "-" + a.substring(8, 12) + "-" + a.substring(12, 16) + "-"
                  + a.substring(16, 20) + "-" + a.substring(20)
                : a;
        try {
            // Only 36-character strings are parsed as UUIDs; a failed parse leaves id null and the
            // argument is looked up as a name.
            if (u.length() == 36) id = UUID.fromString(u);
        } catch (IllegalArgumentException ignored) {}
        // For a UUID, the name comes from the online player, then the profile cache, then the
        // offline profile, and finally the raw argument.
        if (id != null) {
            ServerPlayer on = server.getPlayerList().getPlayer(id);
            if (on != null) return new Target(id, on.getGameProfile().getName(), on);
            String name = null;
            GameProfileCache cache = server.getProfileCache();
            if (cache != null) name = cache.get(id).map(GameProfile::getName).orElse(null);
            if (name == null && Ranks.getDatabase() != null) {
                PlayerRankData d = Ranks.getDatabase().loadOffline(id);
                if (d != null) name = d.getPlayerName();
            }
            return new Target(id, name != null ? name : a, null);
        }
        // Names go through ModerationCommand.resolve; a result without an id counts as unknown.
        GameProfile gp = ModerationCommand.resolve(server, a);
        if (gp == null || gp.getId() == null) return null;
        return new Target(gp.getId(), gp.getName() != null ? gp.getName() : a,
                server.getPlayerList().getPlayer(gp.getId()));
    }

    /** The audited {@code by} string of a command, taken from its source. */
    private static String by(CommandSourceStack src) {
        // Player sources are recorded by profile name, console and other sources by their text
        // name.
        return src.getEntity() instanceof ServerPlayer p ? p.getGameProfile().getName() : src.getTextName();
    }

    private static void ok(CommandSourceStack src, String text) {
        // The true flag lets Minecraft relay the success to operators who receive admin command
        // feedback.
        src.sendSuccess(() -> Component.literal("[Super clefs] ").withStyle(style())
                .append(Component.literal(text).withStyle(ChatFormatting.GREEN)), true);
    }

    private static void fail(CommandSourceStack src, String text) {
        src.sendFailure(Component.literal("[Super clefs] " + text));
    }

    /**
     * {@code /rank superclef give}. Idempotent by transaction : crediting the same transaction id
     * twice changes nothing.
     */
    public static int give(CommandSourceStack src, String who, int n, String txnArg) {
        MinecraftServer server = src.getServer();
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) { fail(src, "Base de donnees indisponible : rien credite."); return 0; }
        // normTxn yields null for an invalid id and, as the checks below rely on, an empty string
        // when none is given; an empty id skips deduplication.
        String txn = SuperKeyLedger.normTxn(txnArg);
        if (txn == null) {
            fail(src, "Identifiant de transaction invalide (64 caracteres max) : rien credite.");
            return 0;
        }
        if (n < 1 || n > MAX_PER_COMMAND) { fail(src, "Nombre invalide : " + n); return 0; }

        Target t = resolve(server, who);
        if (t == null) {
            fail(src, "Joueur inconnu : " + who + " (jamais vu par le serveur ? utilise son UUID). Rien credite.");
            Ranks.LOGGER.warn("[super clefs] give {} to unknown player '{}' (txn {}) refused",
                    n, who, txn.isEmpty() ? "-" : txn);
            return 0;
        }

        SuperKeyLedger l = ledger(server);
        // A known transaction id refuses the grant before any write, so a retried web store call
        // credits nothing.
        if (!txn.isEmpty() && l.hasTransaction(txn)) {
            fail(src, "Transaction " + txn + " deja creditee : rien fait (relance de la boutique ignoree).");
            Ranks.LOGGER.info("[super clefs] txn {} for {} already credited, ignored", txn, t.name());
            return 0;
        }

        // No stored profile means the player never joined; the entry's op becomes "pending"
        // instead of "give".
        PlayerRankData d = db.loadOffline(t.id());
        JsonObject e = entry(d == null ? "pending" : "give", t.id(), t.name());
        e.addProperty("amount", n);
        if (!txn.isEmpty()) e.addProperty("txn", txn);
        e.addProperty("by", by(src));
        if (d == null) {
            // Never connected : the grant survives in the pending file for the first join.
            if (!l.addPending(t.id(), t.name(), n)) {
                fail(src, "Impossible d'ecrire le fichier des Super clefs en attente : rien credite.");
                return 0;
            }
            // Records the player's pending total including this grant.
            e.addProperty("pendingTotal", l.pending(t.id()));
            if (!l.append(e)) {
                l.reducePending(t.id(), n); // keep both files coherent: drop what was just added
                fail(src, "Impossible d'ecrire le journal des Super clefs : rien credite.");
                return 0;
            }
            Ranks.LOGGER.info("[super clefs] +{} for {} ({}) PENDING until first login (txn {}, by {})",
                    n, t.name(), t.id(), txn.isEmpty() ? "-" : txn, by(src));
            ok(src, "+" + n + " pour " + t.name() + " (jamais connecte) : en attente, credite a sa premiere connexion.");
            return 1;
        }

        // Convert old credits first, then credit ; the ledger entry comes before the balance
        // update, and a ledger failure aborts the grant.
        long converted = convertCredits(server, t.id(), t.name(), d, by(src));
        // The conversion is committed and saved on its own, so it stays even if the grant's ledger
        // append below fails.
        if (converted > 0) db.savePlayerData(d);

        // New balance through SuperKeyMath.add, stored in the entry before the append decides
        // whether it is applied.
        long after = SuperKeyMath.add(d.getSuperKeys(), n);
        e.addProperty("keys", after);
        if (!l.append(e)) {
            fail(src, "Impossible d'ecrire le journal des Super clefs : rien credite.");
            return 0;
        }
        d.setSuperKeys(after);
        // Online players are thanked now; offline ones get n added to their unseen count so
        // onLogin thanks them later.
        if (t.online() != null) {
            thank(t.online(), d, n);
        } else {
            d.setSuperKeysUnseen(SuperKeyMath.add(d.getSuperKeysUnseen(), n));
        }
        db.savePlayerData(d);
        if (t.online() != null) sync(t.online(), d);

        Ranks.LOGGER.info("[super clefs] +{} for {} ({}) {} (txn {}, by {}), balance {}",
                n, t.name(), t.id(), t.online() != null ? "online" : "offline",
                txn.isEmpty() ? "-" : txn, by(src), after);
        ok(src, "+" + n + " pour " + t.name() + (t.online() != null ? "" : " (hors ligne, prevenu a sa connexion)")
                + (txn.isEmpty() ? "" : ", transaction " + txn) + ". Solde : " + SuperKeyMath.balanceLabel(after) + ".");
        return 1;
    }

    /**
     * {@code /rank superclef remove}. The part that could not be removed (already spent) is
     * reported instead of being silently dropped.
     */
    public static int remove(CommandSourceStack src, String who, int n, String reason) {
        MinecraftServer server = src.getServer();
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) { fail(src, "Base de donnees indisponible."); return 0; }
        if (n < 1 || n > MAX_PER_COMMAND) { fail(src, "Nombre invalide : " + n); return 0; }

        Target t = resolve(server, who);
        if (t == null) { fail(src, "Joueur inconnu : " + who); return 0; }
        // Reason trimmed and capped at 200 characters; null becomes empty and is then left out of
        // the entry.
        String why = reason == null ? "" : reason.trim();
        if (why.length() > 200) why = why.substring(0, 200);

        SuperKeyLedger l = ledger(server);
        PlayerRankData d = db.loadOffline(t.id());
        JsonObject e = entry("remove", t.id(), t.name());
        e.addProperty("requested", n);
        e.addProperty("by", by(src));
        if (!why.isEmpty()) e.addProperty("reason", why);

        // Without a profile only the pending file can be reduced; taken is whatever reducePending
        // removed, possibly 0, and the ledger append result is not checked.
        if (d == null) {
            // Never connected : only the pending file can be touched.
            long taken = l.reducePending(t.id(), n);
            e.addProperty("amount", taken);
            e.addProperty("fromPending", true);
            l.append(e);
            Ranks.LOGGER.info("[super clefs] -{} (asked {}) pending for {} by {}: {}",
                    taken, n, t.name(), by(src), why);
            // Success and shortfall are reported separately: if reducePending takes 3 of a
            // requested 5, staff see -3 and then 2 not removed.
            if (taken > 0) ok(src, "-" + taken + " Super clef(s) en attente pour " + t.name() + ".");
            if (taken < n) fail(src, "Non retire : " + (n - taken) + " (" + t.name() + " n'a pas de profil ni assez de Super clefs en attente).");
            return taken > 0 ? 1 : 0;
        }

        // Old credits are converted first, so clefs that came from them can also be removed.
        long converted = convertCredits(server, t.id(), t.name(), d, by(src));
        if (converted > 0) db.savePlayerData(d);
        // r carries what was removed, what could not be removed and the resulting balance; all
        // three go into the entry before the append.
        SuperKeyMath.Removed r = SuperKeyMath.remove(d.getSuperKeys(), n);
        e.addProperty("amount", r.removed());
        e.addProperty("missing", r.missing());
        e.addProperty("keys", r.keys());
        if (!l.append(e)) {
            fail(src, "Impossible d'ecrire le journal des Super clefs : rien retire.");
            return 0;
        }
        d.setSuperKeys(r.keys());
        // The unseen balance must never promise more than the new real one.
        d.setSuperKeysUnseen(Math.min(d.getSuperKeysUnseen(), r.keys()));
        db.savePlayerData(d);
        // The player is told only when something was actually removed, but always resynced.
        if (t.online() != null) {
            if (r.removed() > 0) {
                t.online().sendSystemMessage(prefix()
                        .append(Component.literal("-" + r.removed() + (r.removed() > 1 ? " Super clefs retirees" : " Super clef retiree")
                                + " par le staff" + (why.isEmpty() ? "." : " : " + why))
                                .withStyle(ChatFormatting.RED)));
            }
            sync(t.online(), d);
        }
        Ranks.LOGGER.info("[super clefs] -{} (asked {}, missing {}) for {} ({}) by {}: {}; balance {}",
                r.removed(), n, r.missing(), t.name(), t.id(), by(src), why.isEmpty() ? "-" : why, r.keys());
        ok(src, "-" + r.removed() + " pour " + t.name() + ". Solde : " + SuperKeyMath.balanceLabel(r.keys()) + ".");
        // The unremovable part is reported as a separate failure line that points to the ledger
        // view.
        if (r.missing() > 0) {
            fail(src, "Non retire : " + r.missing() + " Super clef(s), deja depensee(s) (achats dans le journal : "
                    + "/rank admin superclef voir " + t.name() + ").");
        }
        return 1;
    }

    // ------------------------------------------------------------------------------------------
    // Staff view + self view, with the last transactions
    // ------------------------------------------------------------------------------------------

    public static int view(CommandSourceStack src, String who) {
        MinecraftServer server = src.getServer();
        RanksDatabase db = Ranks.getDatabase();
        Target t = resolve(server, who);
        if (t == null || db == null) { fail(src, "Joueur inconnu : " + who); return 0; }
        SuperKeyLedger l = ledger(server);
        PlayerRankData d = db.loadOffline(t.id());
        // Pending clefs can exist with or without a profile and are shown in both cases.
        long pending = l.pending(t.id());

        MutableComponent m = Component.literal("=== Super clefs : " + t.name() + " ===")
                .withStyle(style().withBold(true));
        if (d == null) {
            m.append(Component.literal("\nPas encore de profil (jamais connecte).").withStyle(ChatFormatting.GRAY));
        } else {
            m.append(Component.literal("\nSolde : " + SuperKeyMath.balanceLabel(d.getSuperKeys()))
                    .withStyle(ChatFormatting.WHITE));
            if (d.getSuperCredits() > 0) {
                // Preview using the same creditsToKeys formula that convertCredits will apply.
                m.append(Component.literal("\nAnciens credits a convertir : " + d.getSuperCredits() + " -> +"
                        + SuperKeyMath.keysLabel(SuperKeyMath.creditsToKeys(d.getSuperCredits(),
                        SuperKeyConfig.legacyKeyValue())) + " a sa prochaine connexion").withStyle(ChatFormatting.YELLOW));
            }
            if (d.getSuperKeysUnseen() > 0) {
                m.append(Component.literal("\nRecues hors ligne, pas encore vues : " + d.getSuperKeysUnseen())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        if (pending > 0) {
            m.append(Component.literal("\nEn attente de premiere connexion : " + pending).withStyle(ChatFormatting.YELLOW));
        }
        // Up to 10 latest entries for this UUID, each turned into one line by describe().
        List<JsonObject> recent = l.recent(t.id(), 10);
        m.append(Component.literal("\nDernieres operations (" + recent.size() + ") :").withStyle(ChatFormatting.GOLD));
        for (JsonObject o : recent) m.append(Component.literal("\n  " + describe(o)).withStyle(ChatFormatting.GRAY));
        // Sent only to the command source, without relaying to other operators.
        src.sendSuccess(() -> m, false);
        return 1;
    }

    private static String describe(JsonObject o) {
        String t = str(o, "t");
        // Keeps the first 16 characters, which for an ISO timestamp stop at the minutes, and
        // replaces the 'T' with a space.
        if (t.length() >= 16) t = t.substring(0, 16).replace('T', ' ');
        String op = str(o, "op"), s;
        switch (op) {
            case "give" -> s = "+" + str(o, "amount") + " (boutique)";
            case "pending" -> s = "+" + str(o, "amount") + " en attente";
            case "pending_applied" -> s = "+" + str(o, "amount") + " appliquees a la connexion";
            case "remove" -> s = "-" + str(o, "amount") + " retirees" + (o.has("reason") ? " : " + str(o, "reason") : "");
            case "prestige_open" -> s = "Caisse Prestige : " + prestigeName(str(o, "entry")) + paidText(o);
            case "credits_converted" -> s = "anciens credits (" + str(o, "credits") + ") convertis : +" + str(o, "amount");
            case "prestige_grant" -> s = "Caisse Prestige, ajout staff : " + prestigeName(str(o, "entry"))
                    + (o.has("reason") ? " (" + str(o, "reason") + ")" : "");
            case "prestige_remove" -> s = "Caisse Prestige, retrait staff : " + prestigeName(str(o, "entry"))
                    + (o.has("reason") ? " (" + str(o, "reason") + ")" : "");
            case "spend" -> {
                VoteShopConfig.Def def = VoteShopConfig.byId(str(o, "offer"));
                s = "achat " + (def != null ? def.name() : str(o, "offer")) + paidText(o);
            }
            // Unknown ops are shown by their raw op name.
            default -> s = op;
        }
        // Transaction id and author are appended for any op that carries them.
        if (o.has("txn")) s += " [" + str(o, "txn") + "]";
        if (o.has("by")) s += " par " + str(o, "by");
        return t + "  " + s;
    }

    /** Old entries carried a monetary {@code price}; newer ones the Super clefs {@code cost}. */
    private static String paidText(JsonObject o) {
        // "cost" takes precedence; "price" is only read from entries without it.
        if (o.has("cost")) return " (-" + str(o, "cost") + " " + ICON + ")";
        return o.has("price") ? " (ancien paiement : " + str(o, "price") + " credits)" : "";
    }

    private static String prestigeName(String entryId) {
        PremiumCatalog.Entry e = PremiumCatalog.byId(entryId);
        return e != null ? e.name() : entryId;
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, JSON null and values getAsString cannot convert all give "", so one
        // malformed entry never breaks the listing.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    /** {@code /rank superclef historique} : the player's own last transactions. */
    public static int history(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        // Players only; shows up to 15 of their own latest entries.
        if (p == null || p.getServer() == null) { fail(src, "Commande reservee aux joueurs."); return 0; }
        List<JsonObject> recent = ledger(p.getServer()).recent(p.getUUID(), 15);
        p.sendSystemMessage(prefix()
                .append(Component.literal("Historique de tes Super clefs (" + recent.size() + ")")
                        .withStyle(style().withBold(true))));
        if (recent.isEmpty()) p.sendSystemMessage(Component.literal("   (aucune operation)").withStyle(ChatFormatting.GRAY));
        for (JsonObject o : recent) p.sendSystemMessage(Component.literal("   " + describe(o)).withStyle(ChatFormatting.GRAY));
        p.sendSystemMessage(Component.literal("   Paiements : historique complet sur la boutique en ligne.")
                .withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /** {@code /rank superclef} : the self info — balance, what it is for, where to buy. */
    public static int self(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = p != null && db != null ? db.get(p.getUUID()) : null;
        if (p == null || d == null) { fail(src, "Commande reservee aux joueurs."); return 0; }

        p.sendSystemMessage(prefix()
                .append(Component.literal("Super clefs : " + SuperKeyMath.balanceLabel(d.getSuperKeys()))
                        .withStyle(style().withBold(true))));
        // When the feature is disabled, only the balance and this notice are shown.
        if (!SuperKeyConfig.enabled()) {
            p.sendSystemMessage(Component.literal("   Les Super clefs ne sont pas utilisables sur ce serveur pour l'instant.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }
        p.sendSystemMessage(Component.literal("   Elles servent uniquement a ouvrir la Caisse Prestige ("
                + SuperKeyMath.keysLabel(SuperKeyConfig.prestigePrice()) + " par ouverture). Tout le reste s'achete en Clefs de Vote.")
                .withStyle(ChatFormatting.GRAY));
        List<String> names = new ArrayList<>();
        // Names of the offers payable in Super clefs, in config order; the line is skipped when
        // none qualify.
        for (VoteShopConfig.Def def : VoteShopConfig.offers()) {
            if (SuperKeyConfig.eligible(def)) names.add(def.name());
        }
        if (!names.isEmpty()) {
            p.sendSystemMessage(Component.literal("   Payables en Super clefs : ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.join(", ", names)).withStyle(ChatFormatting.WHITE)));
        }
        p.sendSystemMessage(Component.literal("   Elles s'achetent seulement sur la boutique en ligne du serveur "
                + "et ne s'echangent pas entre joueurs.").withStyle(ChatFormatting.DARK_GRAY));
        p.sendSystemMessage(Component.literal("   Tes operations : /rank superclef historique")
                .withStyle(ChatFormatting.DARK_GRAY));
        MutableComponent link = shopLink();
        // The shop link is added only when a shop URL is configured.
        if (link != null) p.sendSystemMessage(Component.literal("   ").append(link));
        return 1;
    }
}
