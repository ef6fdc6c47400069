package com.solvinix.events;

import com.mojang.brigadier.tree.RootCommandNode;
import com.solvinix.Ranks;
import com.solvinix.command.HomeCommand;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.SuperKeyConfig;
import com.solvinix.config.VoteShopConfig;
import com.solvinix.config.WeeklyChallenges;
import com.solvinix.crate.PhysicalCrateBlock;
import com.solvinix.crate.PhysicalCrates;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CardBackgrounds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Reputation;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.VoteShopOffer;
import com.solvinix.data.WarpRegistry;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.economy.SuperKeyService;
import com.solvinix.economy.VoteKeyWallet;
import com.solvinix.item.VoteKeyItem;
import com.solvinix.network.VoteShopActionPacket;
import com.solvinix.network.VoteShopStatePacket;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Vote key handling, inventory deposit and the client-state sync.
 *
 * <p>Key pipeline: legacy vote key or {@link VoteKeyItem vote key item} in the player's
 * inventory -&gt; deposited here (left click / Shop action) into the ledger
 * {@link PlayerRankData#getVoteKeys()} -&gt; spent per purchase in the vote shop
 * (VoteKeyWallet).
 *
 * <p>The legacy key is the vanilla item of {@code ranks.vote_key_item}. It counts when it
 * carries the official marker, or, until {@link VoteShopConfig#legacyKeysUntil()}, when it
 * bears the configured key name.
 */
@EventBusSubscriber(modid = "ranks")
public final class VoteShopService {

    private VoteShopService() {}

    /** Custom-data key that tags an official vote key. */
    public static final String KEY_MARKER = "ranks_vote_key";

    /**
     * Client-side key matcher, mirrored from the server config on sync
     * ({@link VoteShopStatePacket}), so the client never reads the config
     * for each item check.
     */
    private static volatile String clientKeyItem = "minecraft:trial_key";
    private static volatile String clientKeyName = "Clef de Vote";

    /** Called whenever the server pushes the key matcher (login, resync). */
    public static void setClientKeyMatcher(String item, String name) {
        // A null from the server becomes "", and an empty item id makes isVoteKey skip the legacy
        // checks. On the client only the new key is then recognised.
        clientKeyItem = item == null ? "" : item;
        clientKeyName = name == null ? "" : name;
    }

    /**
     * The legacy key id. A {@code ranks.vote_key_item} config that points at
     * {@code ranks:vote_key} itself (or is empty) is treated as the trial key.
     */
    private static final String LEGACY_DEFAULT_ITEM = "minecraft:trial_key";

    public static String legacyItemId() {
        RanksConfig cfg = Ranks.getConfig();
        String id = cfg != null ? cfg.getVoteKeyItem() : "";
        // An empty id, or one naming the new key, falls back to the trial key. The legacy id
        // therefore never equals ranks:vote_key.
        return id.isEmpty() || "ranks:vote_key".equals(id)
                ? LEGACY_DEFAULT_ITEM : id;
    }

    /** The new key itself, a custom item {@link VoteKeyItem registered in code}. */
    public static boolean isNewKey(ItemStack stack) {
        // VoteKeyItem.get() may be null before the item is registered; no stack is then a new key.
        return stack != null && !stack.isEmpty() && VoteKeyItem.get() != null
                && stack.is(VoteKeyItem.get());
    }

    /**
     * Whether the stack carries the official vote-key tag
     * ({@link #KEY_MARKER}, a custom-data entry).
     */
    public static boolean isMarked(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(KEY_MARKER);
    }

    /** The command used to deliver a key: gives the registered key item directly. */
    public static String markedKeyCommand() {
        return "give {player} ranks:vote_key 1";
    }

    /**
     * Whether a translated command hands out the vote key. Covers the new
     * item id and the legacy vanilla item ({@code ranks.vote_key_item}).
     */
    public static boolean givesVoteKey(String cmd) {
        if (cmd == null || cmd.isBlank()) return false;
        String c = cmd.trim();
        if (c.startsWith("/")) c = c.substring(1);
        // Only give commands are considered; any other command that hands out an item is not
        // detected.
        if (!c.startsWith("give ")) return false;
        if (c.contains("ranks:vote_key")) return true;
        // The legacy / configured item, by full id or by bare path.
        String item = legacyItemId();
        // The bare path is matched with a leading space. Example: minecraft:trial_key also matches
        // "give {player} trial_key 1".
        String path = item.contains(":") ? item.substring(item.indexOf(':') + 1) : item;
        return c.contains(item) || c.contains(" " + path);
    }

    /** The legacy vanilla key given unmarked, indistinguishable from a trial key. */
    public static boolean givesUnmarkedLegacyKey(String cmd) {
        // A marked legacy give must contain the marker text somewhere in the command to be
        // excluded here.
        return givesVoteKey(cmd)
                && !cmd.contains("ranks:vote_key")
                && !cmd.contains(KEY_MARKER);
    }

    /** @return 1 new key, 2 legacy key (tag + config name), 3 legacy refused, 0 not a key. */
    public static int keyStatus(ItemStack stack) {
        if (isNewKey(stack)) return 1;
        // The legacy check reads the server-side config.
        if (!isVoteKey(stack, false)) return 0;
        // A marked legacy key counts like a new one; an unmarked one only
        // until the legacy date.
        if (isMarked(stack)) return 1;
        // isAfter keeps the legacy date itself valid. Unmarked keys are refused only from the
        // following day.
        return LocalDate.now().isAfter(VoteShopConfig.legacyKeysUntil()) ? 3 : 2;
    }

    /**
     * Whether {@code stack} is a Vote Key. The new custom key always counts;
     * a legacy key counts when marked, or when it bears the configured name.
     * {@code clientSide} picks which side's config to read for the legacy half.
     */
    public static boolean isVoteKey(ItemStack stack, boolean clientSide) {
        if (stack == null || stack.isEmpty()) return false;
        if (isNewKey(stack)) return true;
        String itemId;
        String name;
        if (clientSide) {
            itemId = clientKeyItem;
            name = clientKeyName;
        } else {
            RanksConfig cfg = Ranks.getConfig();
            itemId = legacyItemId();
            name = cfg != null ? cfg.getVoteKeyName() : "Clef de Vote";
        }
        // A marked legacy item counts whatever its name; otherwise matches()
        // checks the item and the name.
        if (itemId != null && !itemId.isEmpty() && isMarked(stack)
                && itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) {
            return true;
        }
        return matches(stack, itemId, name);
    }

    /** The legacy key item, or null. */
    private static Item legacyItem() {
        // Memoised: this runs on every pickup and every scan, the registry
        // lookup only when the configured id actually changes.
        String id = legacyItemId();
        // The registry lookup reruns only when the configured id differs from the last one
        // resolved. The first call always resolves, because the cached id starts null.
        if (!id.equals(legacyResolvedFor)) {
            legacyResolvedFor = id;
            ResourceLocation rl = ResourceLocation.tryParse(id);
            legacyItem = rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
            // Air and the new key item are both rejected as the legacy item. Otherwise every empty
            // slot, or every new key, would be converted into itself.
            if (legacyItem == Items.AIR || legacyItem == VoteKeyItem.get()) legacyItem = null;
        }
        return legacyItem;
    }

    private static String legacyResolvedFor;
    private static Item legacyItem;

    /**
     * A stack convertible into the new key: a marked legacy item always (no date
     * expiry), an unmarked one only when it bears the configured name and the legacy
     * date ({@link VoteShopConfig#legacyKeysUntil()}) has not passed.
     */
    private static boolean convertible(ItemStack s, Item legacy) {
        // The stack must be exactly the legacy item. A marked stack converts with no date limit;
        // the date applies only to name-based matches.
        if (s.isEmpty() || s.getItem() != legacy) return false;
        if (isMarked(s)) return true;
        RanksConfig cfg = Ranks.getConfig();
        String name = cfg != null ? cfg.getVoteKeyName() : "Clef de Vote";
        // With no configured name, an unmarked stack never converts. This is stricter than
        // matches(), which accepts any name when the name is empty.
        if (name == null || name.isEmpty()) return false;
        if (LocalDate.now().isAfter(VoteShopConfig.legacyKeysUntil())) return false;
        return matches(s, legacyItemId(), name);
    }

    /**
     * Turns {@code player}'s legacy vote keys into new vote keys, inventory and offhand.
     *
     * @return the number of keys converted
     */
    public static int convertLegacy(ServerPlayer player) {
        VoteKeyItem key = VoteKeyItem.get();
        Item legacy = legacyItem();
        if (player == null || key == null || legacy == null) return 0;
        Inventory inv = player.getInventory();
        int n = 0;
        // Only the main inventory and the offhand are scanned; armor slots are left untouched.
        n += convertList(inv.items, legacy, key);
        n += convertList(inv.offhand, legacy, key);
        if (n > 0) {
            // Tell the client exactly the way deposit() does.
            inv.setChanged();
            // The open container, if different, is refreshed too, so a chest screen does not show
            // the old stacks.
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
            Ranks.LOGGER.info("[vote keys] {}: {} legacy vote key(s) converted into {}",
                    player.getName().getString(), n, "ranks:vote_key");
        }
        return n;
    }

    private static int convertList(NonNullList<ItemStack> list, Item legacy, VoteKeyItem key) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = list.get(i);
            if (!convertible(s, legacy)) continue;
            int count = s.getCount();
            // Stack size kept, anything the old key had (custom name included)
            // is dropped.
            list.set(i, new ItemStack(key, count));
            n += count;
        }
        return n;
    }

    /** Converts legacy keys as soon as one is picked up. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        Item legacy = legacyItem();
        // Only picking up the legacy item triggers a scan, and that scan then converts the whole
        // inventory, not just the picked-up stack.
        if (legacy == null || event.getOriginalStack().getItem() != legacy) return;
        convertLegacy(sp);
    }

    /** How often {@link #onServerTick} scans every inventory. */
    private static final int CONVERT_SCAN_TICKS = 100;
    private static int convertTick;

    /**
     * Sweeps every online player for legacy keys once every {@link #CONVERT_SCAN_TICKS}
     * ticks: a key can reach an inventory without any pickup event.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter runs on every server tick, so at the nominal 20 ticks per second the sweep
        // runs about every 5 seconds.
        if (++convertTick < CONVERT_SCAN_TICKS) return;
        convertTick = 0;
        // Scanning is skipped when there is nothing to convert from or to.
        if (legacyItem() == null || VoteKeyItem.get() == null) return;
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            convertLegacy(p);
        }
    }

    /* ================================================ matching ================================ */

    private static boolean matches(ItemStack stack, String itemId, String name) {
        if (stack == null || stack.isEmpty() || itemId == null || itemId.isEmpty()) return false;
        if (!itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) return false;
        // An empty configured name makes the item id alone enough.
        if (name == null || name.isEmpty()) return true;
        // Match the custom name; fall back to the item name component.
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        // The name must equal the trimmed display text exactly, case included.
        if (custom != null && name.equals(custom.getString().trim())) return true;
        Component itemName = stack.get(DataComponents.ITEM_NAME);
        return itemName != null && name.equals(itemName.getString().trim());
    }

    /* ================================================ deposit (ledger) ================================ */

    /** Last deposit accepted per player (server ticks): throttles the deposit attempt. */
    private static final Map<UUID, Integer> lastDeposit = new HashMap<>();
    private static final int DEPOSIT_COOLDOWN_TICKS = 4;

    /**
     * Left click on air with a vote key in the main hand -&gt; asks the server to deposit.
     * This click only happens client-side, hence the packet.
     */
    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        // Only the client sees this event, so the server is reached through the deposit action
        // packet.
        if (!event.getLevel().isClientSide()) return;
        if (!isVoteKey(event.getEntity().getMainHandItem(), true)) return;
        PacketDistributor.sendToServer(new VoteShopActionPacket("deposit", ""));
    }

    /** Left click ON a block with a vote key: same gesture. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The side flag picks the mirrored client matcher or the server config.
        if (!isVoteKey(event.getEntity().getMainHandItem(), event.getLevel().isClientSide())) return;

        // The key never breaks or hits a block.
        event.setCanceled(true);

        // Physical crates use left click to open; no deposit on them.
        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof PhysicalCrateBlock) {
            return;
        }
        // Only the START action on the server deposits. The repeated click phases and the client
        // copy of the event do nothing here.
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                && event.getEntity() instanceof ServerPlayer sp) {
            depositThrottled(sp);
        }
    }

    /**
     * Deposits the main-hand key, at most once per {@link #DEPOSIT_COOLDOWN_TICKS} ticks
     * per player, since the click events can fire repeatedly.
     */
    public static void depositThrottled(ServerPlayer player) {
        if (!isVoteKey(player.getMainHandItem(), false)) return;
        MinecraftServer server = player.getServer();
        int now = server != null ? server.getTickCount() : 0;
        Integer last = lastDeposit.get(player.getUUID());
        // The difference must be non-negative to count as a cooldown. If the stored tick is ahead
        // of the current count (for example, the server was null and now reads 0), the deposit
        // goes through and the entry is overwritten.
        if (last != null && now - last >= 0 && now - last < DEPOSIT_COOLDOWN_TICKS) {
            return;
        }
        // Keeps the map bounded: cleared wholesale once it grows too large.
        if (lastDeposit.size() > 512) lastDeposit.clear();
        lastDeposit.put(player.getUUID(), now);
        deposit(player, InteractionHand.MAIN_HAND);
    }

    /**
     * Deposited items are converted into key VALUE (ledger) then vanish. Normally only the
     * given hand; while sneaking, every key in the whole inventory.
     */
    public static void deposit(ServerPlayer player, InteractionHand hand) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        if (d == null) return;

        // The creative check comes before any stack is removed, so nothing is taken from a
        // creative player.
        if (player.isCreative()) {
            // Without this line the click would be swallowed silently.
            player.displayClientMessage(
                    Component.literal("🗝 Impossible de deposer des Clefs de Vote en mode creatif.")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }

        long n = 0;
        long legacy = 0;
        long refused = 0;
        // While sneaking, every inventory slot is scanned, armor and offhand included. Refused
        // stacks stay where they are.
        if (player.isShiftKeyDown()) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                int st = keyStatus(s);
                if (st == 1 || st == 2) {
                    n += s.getCount();
                    if (st == 2) legacy += s.getCount();
                    inv.setItem(i, ItemStack.EMPTY);
                } else if (st == 3) {
                    refused += s.getCount();
                }
            }
        } else {
            ItemStack held = player.getItemInHand(hand);
            int st = keyStatus(held);
            if (st == 1 || st == 2) {
                n = held.getCount();
                if (st == 2) legacy = n;
                player.setItemInHand(hand, ItemStack.EMPTY);
            } else if (st == 3) {
                refused = held.getCount();
            }
        }

        // The refusal is reported even if nothing else was deposited.
        if (refused > 0) {
            String pl = refused > 1 ? "s" : "";
            player.sendSystemMessage(Component.literal("🗝 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(refused + " ancienne" + pl + " clef" + pl
                                    + " sans marque officielle refusee" + pl
                                    + " (acceptees jusqu'au " + VoteShopConfig.legacyKeysUntil() + "). "
                                    + "Seules les clefs recues en votant comptent.")
                            .withStyle(ChatFormatting.RED)));
            Ranks.LOGGER.warn("{} tried to deposit {} unmarked vote key(s) after the legacy date",
                    player.getName().getString(), refused);
        }
        // With no accepted key, nothing is saved, synced or journaled.
        if (n <= 0) return;

        if (legacy > 0) {
            Ranks.LOGGER.warn("{} deposited {} LEGACY (unmarked) vote key(s), accepted until {}",
                    player.getName().getString(), legacy, VoteShopConfig.legacyKeysUntil());
        }
        player.getInventory().setChanged();
        // Tell the client we consumed the stack. Without this the slot lingers
        // client-side until something else triggers a container sync.
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
        // The ledger is credited only after the stacks were removed and the client told.
        d.addVoteKeys(n);
        db.savePlayerData(d);
        // Entree monetaire -> journal economique.
        EconomyJournal.noteKeysDeposited(n);

        String plural = n > 1 ? "Clefs de Vote deposees" : "Clef de Vote deposee";
        player.sendSystemMessage(Component.literal("🗝 +" + n + " " + plural
                        + " (total " + d.getVoteKeys() + ")").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("  Depense-les dans la boutique de vote.")
                        .withStyle(ChatFormatting.GRAY)));
        // Compact feedback in the action bar.
        player.displayClientMessage(Component.literal("🗝 +" + n + "  ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("Total : " + d.getVoteKeys() + " clefs")
                        .withStyle(ChatFormatting.YELLOW)), true);
        player.playNotifySound(SoundEvents.VAULT_INSERT_ITEM, SoundSource.MASTER, 0.9f, 1.0f);
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER,
                0.5f, 1.2f);
        Ranks.LOGGER.info("{} deposited {} vote key(s) (total {})",
                player.getName().getString(), n, d.getVoteKeys());
        // The state sync follows the save, so the panel shows the new total.
        syncState(player, d);
    }

    /* ================================================ sync ================================ */

    /** Login: convert any legacy vote key already sitting in the inventory, then sync. */
    public static void onLogin(ServerPlayer player, PlayerRankData d) {
        // Conversion runs before the sync, so the first state already reflects the converted keys.
        convertLegacy(player);
        VoteCrateService.onLogin(player, d);
        syncState(player, d);
    }

    /** Re-syncs every online player with the current shop. */
    public static void syncAll(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        if (server == null || db == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A player without data gets no sync, because syncState ignores null.
            syncState(p, db.get(p.getUUID()));
        }
    }

    public static void syncState(ServerPlayer player, PlayerRankData d) {
        if (player == null || d == null) return;
        RanksConfig cfg = Ranks.getConfig();
        PacketDistributor.sendToPlayer(player, new VoteShopStatePacket(
                d.getVoteKeys(),
                buildOffers(player, d),
                // Mirror the legacy-key matcher so the CLIENT side can recognise
                // a key (see clientKeyItem above).
                legacyItemId(),
                cfg != null ? cfg.getVoteKeyName() : "Clef de Vote",
                VoteCrateService.table(player.getServer())));
        // The premium ledger rides along on every state sync.
        SuperKeyService.sync(player, d);
    }

    private static List<VoteShopOffer> buildOffers(ServerPlayer player, PlayerRankData d) {
        String week = WeeklyChallenges.currentWeekId();
        List<VoteShopOffer> out = new ArrayList<>();
        for (VoteShopConfig.Def def : VoteShopConfig.offers()) {
            if (!def.enabled()) continue;
            // Warp offers are left out of the list entirely, not shown as locked.
            if ("warp".equals(def.type())) continue; // retired: one warp per player
            String lock = lockReason(player, d, def, week);
            // The offer counts as available exactly when there is no lock reason; strings are
            // truncated to the sizes the packet carries.
            out.add(new VoteShopOffer(
                    cap(def.id(), 64), cap(def.category(), 64), cap(def.name(), 128),
                    cap(def.description(), 512), cap(def.icon(), 128),
                    def.price(), def.maxPerPlayer(), def.weeklyLimit(),
                    d.getVoteShopPurchased(def.id()), d.getVoteShopWeekly(def.id(), week),
                    "skin".equals(def.type()) || "crate".equals(def.type())
                            || "fond".equals(def.type()) ? cap(def.skinId(), 64) : "",
                    lock.isEmpty(), cap(lock, 256)));
        }
        // A player holding vote crates always sees the vote crate entry, even when
        // no shop offer lists it.
        if (d.getArmorCrates("vote") > 0) {
            boolean listed = false;
            for (VoteShopOffer o : out) if ("vote".equals(o.skinId())) { listed = true; break; }
            if (!listed) {
                out.add(0, new VoteShopOffer("caisse_vote", "Caisses",
                        "Caisse de vote", "Une recompense au hasard, gagnee en votant.",
                        "minecraft:chest", 0, 0, 0, 0, 0, "vote", false,
                        "Non vendue en boutique"));
            }
            return out;
        }
        return out;
    }

    private static String cap(String s, int max) {
        if (s == null) return "";
        // Strings are cut to max chars; a null becomes "".
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * First blocking reason: the availability locks first, the missing keys last.
     */
    private static String lockReason(ServerPlayer player, PlayerRankData d,
                                     VoteShopConfig.Def def, String week) {
        // The shop list always applies the weekly limit.
        String r = availability(player, d, def, week, true);
        if (!r.isEmpty()) return r;
        // The balance is the wallet total that buy() also pays from, not the ledger alone.
        long have = VoteKeyWallet.balance(player, d).total();
        if (have < def.price()) {
            // Example: price 300 with 120 keys held gives "Il te manque 180 clefs."
            long missing = def.price() - have;
            return "Il te manque " + missing + " clef" + (missing > 1 ? "s" : "") + ".";
        }
        return "";
    }

    /**
     * Whether an offer can be bought right now, and why not.
     *
     * @param weekly whether the weekly limit applies
     * @return a human reason, or "" if the offer is available
     */
    public static String availability(ServerPlayer player, PlayerRankData d,
                                      VoteShopConfig.Def def, String week, boolean weekly) {
        if (!def.enabled()) return "Offre desactivee.";
        switch (def.type()) {
            case "command" -> {
                if (def.commands().isEmpty()) return "Offre mal configuree.";
                // Never sell a command this server cannot run.
                if (!commandsAvailable(player.getServer(), def.commands())) {
                    return "Indisponible sur ce serveur.";
                }
            }
            case "warp" -> {
                // Retired: one warp per player.
                return "Offre retiree : un seul warp par joueur.";
            }
            // Home offers have no type lock, only the purchase limits below.
            case "home" -> {
            }
            case "skin" -> {
                ArmorSkins.Skin s = ArmorSkins.byId(def.skinId());
                if (s == null) return "Skin inconnu.";
                if (SkinPremium.isPremium(def.skinId())) {
                    // Premium skins are only found in the Prestige crate.
                    return "Motif premium : uniquement dans la Caisse Prestige.";
                }
                if (!ArmorCrateService.isEnabled()) return "Skins desactives sur ce serveur.";
                // An offer counts as owned only when both the armor and the weapon skin are held.
                if (d.ownsArmorSkin(def.skinId()) && d.ownsWeaponSkin(def.skinId())) return "Deja possede.";
            }
            case "fond" -> {
                CardBackgrounds.Wallpaper w = CardBackgrounds.byId(def.skinId());
                if (w == null) return "Fond inconnu.";
                // Same rule as skins: a PREMIUM background is Prestige-crate only.
                if (w.access() == CardBackgrounds.Access.PREMIUM) {
                    return "Fond premium : uniquement dans la Caisse Prestige.";
                }
                if (d.hasCosmeticUnlock("fond:" + w.id())) return "Deja possede.";
            }
            case "crate" -> {
                if ("vote".equals(def.skinId())) {
                    // The vote crate needs at least one configured reward.
                    if (VoteCrateService.available(player.getServer()).isEmpty()) {
                        return "Caisse de vote sans recompense configuree.";
                    }
                    // The vote crate skips the remaining crate checks but still goes through the
                    // limits below.
                    break;
                }
                // The Prestige crate opens only with Super keys.
                if (PremiumCatalog.isCrate(def.skinId())) {
                    return "La Caisse Prestige s'ouvre uniquement avec des Super clefs (bouton Caisse Prestige).";
                }
                if (ArmorSkins.Crate.byId(def.skinId()) == null) return "Caisse inconnue.";
                if (!ArmorCrateService.isEnabled()) return "Caisses desactivees sur ce serveur.";
                if (ArmorCrateService.allComplete(d)) {
                    return "Tu as deja tout : tes trois collections sont completes.";
                }
            }
            // An unknown type returns at once, before the limits are checked.
            default -> { return "Type d'offre inconnu."; }
        }
        int bought = d.getVoteShopPurchased(def.id());
        // A maxPerPlayer of 0 or less means no lifetime limit; weeklyLimit follows the same rule.
        if (def.maxPerPlayer() > 0 && bought >= def.maxPerPlayer()) {
            return def.maxPerPlayer() == 1 ? "Deja achete."
                    : "Limite atteinte (" + bought + "/" + def.maxPerPlayer() + ").";
        }
        int thisWeek = d.getVoteShopWeekly(def.id(), week);
        // With weekly false, the weekly limit is ignored.
        if (weekly && def.weeklyLimit() > 0 && thisWeek >= def.weeklyLimit()) {
            return "Limite de la semaine atteinte (" + thisWeek + "/" + def.weeklyLimit()
                    + "), reviens lundi.";
        }
        return "";
    }

    /**
     * Whether the first word of every shop command is a root command the server
     * knows. False when there is no server.
     */
    private static boolean commandsAvailable(MinecraftServer server, List<String> commands) {
        if (server == null) return false;
        RootCommandNode<CommandSourceStack> root = server.getCommands().getDispatcher().getRoot();
        for (String c : commands) {
            String s = c.trim();
            if (s.startsWith("/")) s = s.substring(1);
            int sp = s.indexOf(' ');
            String word = sp < 0 ? s : s.substring(0, sp);
            // Only the first word is checked against the root commands. An empty word, such as a
            // command of just "/", fails.
            if (word.isEmpty() || root.getChild(word) == null) return false;
        }
        return true;
    }

    /**
     * Refunds, once, the bought warp slots a player does not use, as vote keys.
     *
     * @return keys given back (0 when there was nothing to refund)
     */
    public static long refundWarpSlots(ServerPlayer player, PlayerRankData d) {
        if (player == null || d == null) return 0;

        // Once, and marked done BEFORE anything is paid out.
        if (d.getTravelLog().isWarpSlotRefundDone()) return 0;
        // The done flag is set before any check or payout. A player with no bonus is also marked
        // done, and a second call never pays again, even if a later step fails.
        d.getTravelLog().setWarpSlotRefundDone(true);

        int bonus = d.getWarpSlotsBonus();
        if (bonus <= 0) return 0;

        WarpRegistry warps = Ranks.getWarps();
        // Without a warp registry, owned counts as 0 and every bought slot is refunded as unused.
        int owned = warps != null ? warps.countByOwner(player.getUUID()) : 0;
        int oldBase = Reputation.uncappedWarpSlots(d.getValidatorReputation());
        // Never more than was actually bought.
        int used = Math.max(0, Math.min(bonus, owned - oldBase));
        int unused = bonus - used;

        // The current shop price of a warp slot, or 300 when the offer is gone.
        VoteShopConfig.Def def = VoteShopConfig.byId("warp_slot");
        // The shop price is used only while the offer still exists, is of type warp and costs more
        // than 0. Otherwise 300 keys per slot applies.
        int price = def != null && "warp".equals(def.type()) && def.price() > 0
                ? def.price() : 300;

        // The product is taken in long so that a large slot count times the price cannot overflow
        // int.
        long keys = (long) unused * price;
        // The bonus is zeroed even when nothing is refunded, so the bought slots are gone after
        // this call either way.
        d.setWarpSlotsBonus(0);
        if (keys > 0) d.addVoteKeys(keys);
        com.solvinix.economy.EconomyJournal.noteKeysRefunded("warp_slot", keys);

        RanksDatabase db = Ranks.getDatabase();
        if (db != null) db.savePlayerData(d);

        Ranks.LOGGER.info("[carnet] warp slot refund for {}: bought {}, used {}, refunded {} slot(s) x {} keys = {} keys (price {} from {})",
                player.getName().getString(), bonus, used, unused, price, keys, price,
                def != null ? "ranks-vote-shop.json" : "default");

        if (keys > 0) {
            player.sendSystemMessage(Component.literal("🗝 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Nouvelle regle : un seul warp par joueur. ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(unused + (unused > 1
                                    ? " places de warp achetees et inutilisees remboursees"
                                    : " place de warp achetee et inutilisee remboursee")
                            ).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" : +" + keys + " clefs (total " + d.getVoteKeys() + ").")
                            .withStyle(ChatFormatting.GOLD)));
            syncState(player, d);
        }
        return keys;
    }

    /* ================================================ c2s actions (shop) ================================ */

    // Actions are a fixed vocabulary; anything unknown is ignored.
    public static void handleAction(ServerPlayer player, String action, String offerId) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        // A null action is ignored.
        if (d == null || action == null) return;
        switch (action) {
            case "request" -> syncState(player, d);
            case "buy" -> buy(player, d, offerId, false);
            case "buy_super" -> SuperKeyService.buyRequest(player, d, offerId);
            // Remote opening of physical crates is refused.
            case "open_vote" -> PhysicalCrates.refuseRemote(player);
            case "deposit" -> depositThrottled(player);
            default -> {}
        }
    }

    /**
     * Buys one offer with vote keys, or the premium edition with Super keys
     * ({@code premium}: premium locks, same delivery, other wallet).
     */
    public static void buy(ServerPlayer player, PlayerRankData d, String offerId, boolean premium) {
        VoteShopConfig.Def def = VoteShopConfig.byId(offerId);
        // A vanished or disabled offer resyncs the client so the panel drops it.
        if (def == null || !def.enabled()) {
            tell(player, "Cette offre n'existe plus.", ChatFormatting.RED);
            syncState(player, d);
            return;
        }
        String week = WeeklyChallenges.currentWeekId();
        // Server recheck, always: the panel locks the button but is never the judge.
        String lock = premium ? SuperKeyService.lockReason(player, d, def, week)
                : lockReason(player, d, def, week);
        if (!lock.isEmpty()) {
            tell(player, def.name() + " : " + lock, ChatFormatting.RED);
            syncState(player, d);
            return;
        }

        String paid;
        if (premium) {
            paid = SuperKeyService.pay(player, d, def);
            if (paid == null) {
                tell(player, def.name() + " : paiement en Super clefs impossible pour l'instant, reessaie.",
                        ChatFormatting.RED);
                syncState(player, d);
                return;
            }
        } else {
            VoteKeyWallet.Balance took = VoteKeyWallet.pay(player, d, def.price(), "boutique");
            if (took == null) {
                tell(player, def.name() + " : il te manque des clefs.", ChatFormatting.RED);
                syncState(player, d);
                return;
            }
            // Sortie de credit vers la boutique -> journal economique.
            com.solvinix.economy.EconomyJournal.noteKeysSpent(def.id(), def.price());
            paid = "-" + def.price()
                    + " clefs" + (took.items() > 0 ? " (dont " + took.items() + " de l'inventaire)" : "")
                    + ", reste " + VoteKeyWallet.balance(player, d).label();
        }
        // The purchase is registered after payment and before delivery, so limits count it even if
        // a command later fails.
        d.registerVoteShopPurchase(def.id(), week);

        String extra = "";
        boolean big = false;
        switch (def.type()) {
            case "command" -> {
                MinecraftServer server = player.getServer();
                // Each command runs on its own. An exception is logged and does not stop the ones
                // after it.
                for (String c : def.commands()) {
                    runCommand(server, c, player.getGameProfile().getName());
                }
            }
            case "home" -> {
                d.setHomeSlotsBonus(d.getHomeSlotsBonus() + 1);
                extra = " Homes : " + HomeCommand.homeLimit(player) + " max.";
            }
            case "skin" -> {
                // The unlock covers armor AND weapon.
                d.addArmorSkin(def.skinId());
                d.addWeaponSkin(def.skinId());
                ArmorCrateService.syncState(player, d);
                extra = " Disponible en armure ET en arme (HUD : Apparence).";
                big = true;
            }
            case "fond" -> {
                d.addCosmeticUnlock("fond:" + def.skinId());
                Ranks.onCosmeticChanged(player);
                extra = " A choisir dans Apparence > Effets > Carte.";
                big = true;
            }
            case "crate" -> {
                if ("vote".equals(def.skinId())) {
                    VoteCrateService.grant(player, d, 1, "shop");
                    extra = " Ouvre-la ici, dans la Boutique.";
                } else {
                    // Crate ids that ArmorSkins does not know are rejected by availability() on
                    // the vote-key path.
                    ArmorCrateService.grant(player, d, ArmorSkins.Crate.byId(def.skinId()), 1,
                            ArmorCrateService.Source.SHOP, "achat en boutique");
                    big = true;
                }
            }
            default -> { }
        }

        RanksDatabase db = Ranks.getDatabase();
        if (db != null) db.savePlayerData(d);

        // For a skin, the name is shown in the skin's rarity color.
        if ("skin".equals(def.type())) {
            ArmorSkins.Skin s = ArmorSkins.byId(def.skinId());
            // Without a known skin, a fixed gold color is used and def.name() is shown.
            int color = s != null ? s.rarity().color() : 0xFFD45A;
            player.sendSystemMessage(Component.literal("🛒 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Skin debloque : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(s != null ? s.name() : def.name())
                            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)).withBold(true)))
                    .append(Component.literal("  (" + paid + ")").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(extra).withStyle(ChatFormatting.WHITE)));
        } else {
            player.sendSystemMessage(Component.literal("🛒 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Achat : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(def.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .append(Component.literal("  (" + paid + ")").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(extra).withStyle(ChatFormatting.WHITE)));
        }
        if (big) {
            player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.8f, 1.1f);
        } else {
            player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.7f, 1.4f);
        }
        Ranks.LOGGER.info("{} bought vote shop offer {} for {} {} (left {} keys, {} Super clefs)",
                player.getName().getString(), def.id(),
                premium ? SuperKeyConfig.price(def) : def.price(),
                premium ? "Super clef(s)" : "keys",
                d.getVoteKeys(), d.getSuperKeys());
        syncState(player, d);
    }

    /** Runs one of the offer's commands as the server, {@code {player}} replaced by the buyer. */
    private static void runCommand(MinecraftServer server, String cmd, String username) {
        if (server == null || cmd == null || cmd.isBlank()) return;
        // {player} is replaced by the account name before the leading slash is removed.
        String resolved = cmd.replace("{player}", username).trim();
        if (resolved.startsWith("/")) resolved = resolved.substring(1);
        // The journal context opened here is always closed in finally, even when the command
        // throws.
        com.solvinix.economy.EconomyJournal.begin("boutique");
        try {
            server.getCommands().performPrefixedCommand(
                    com.solvinix.economy.EconomyJournal.tag(
                    server.createCommandSourceStack().withSuppressedOutput().withPermission(4),
                    "boutique"), resolved);
        } catch (Exception e) {
            Ranks.LOGGER.error("Vote shop command failed: '{}'", resolved, e);
        } finally {
            com.solvinix.economy.EconomyJournal.end();
        }
    }

    /**
     * Shop messages go to chat with the gold prefix and the given color.
     */
    private static void tell(Player player, String text, ChatFormatting color) {
        player.sendSystemMessage(Component.literal("[Boutique de vote] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}
