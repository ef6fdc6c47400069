package com.solvinix.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.tree.RootCommandNode;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.chapter.ChapterCosmetics;
import com.solvinix.config.VoteCrateConfig;
import com.solvinix.config.VoteShopConfig;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.PhysicalCrates;
import com.solvinix.crate.ShowTiming;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.VoteCrateResultPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Vote crates: crates granted per vote and opened at the physical
 * crates, whose payout is drawn by weight from the configured pool
 * ({@link VoteCrateConfig}) plus the chapter cosmetics.
 *
 * <ul>
 *   <li>an armor-crate payout (a {@code Crate} id) is turned into an
 *       armor plan by {@link ArmorCrateService};</li>
 *   <li>command and item payouts are handed over at the reveal.</li>
 * </ul>
 */
public final class VoteCrateService {

    private VoteCrateService() {
    }

    /** Delay of the global broadcast after the opening. */
    private static final int ANNOUNCE_DELAY_TICKS = ShowTiming.VOTE_REVEAL_TICKS;

    private static final int OPEN_COOLDOWN_TICKS = 8;
    /** Announcement queue bound.
     *  At 64, the extra announcement is simply not played. */
    private static final int MAX_PENDING = 64;
    private static final Random RNG = new Random();

    /**
     * ticksLeft is a one-element array so tick() can count down in place inside an immutable
     * record.
     */
    private record PendingAnnounce(UUID uuid, String name, String label,
                                   int color, int[] ticksLeft) {
    }

    private static final List<PendingAnnounce> pending = new ArrayList<>();
    private static final Map<UUID, Long> lastOpen = new HashMap<>();
    private static long clock;

    // =========================================================================
    //  Delivery
    // =========================================================================

    /**
     * Grants a player the crates for their vote
     * ({@link VoteCrateConfig#cratesPerVote()}).
     */
    public static void onVote(ServerPlayer online, PlayerRankData d) {
        int n = VoteCrateConfig.cratesPerVote();
        if (d == null || n <= 0) return;
        grant(online, d, n, "vote");
    }

    // =========================================================================
    //  Backbone — ALL delivery paths converge here.
    // =========================================================================

    /**
     * Grants vote crates: +N on the stock, cached state synced when the
     * player is connected (with a toast and a sound for a vote), otherwise
     * an unseen counter that is announced at their next login.
     *
     * @param online the player IF they are connected, otherwise {@code null}
     * @param d      the player's data
     * @return the number of crates actually granted
     */
    public static int grant(ServerPlayer online, PlayerRankData d, int count, String source) {
        if (d == null || count <= 0) return 0;
        // The clamped value is what is added and returned, so callers see at most 1000.
        count = Math.min(count, 1000); // cheap brake on an absurd value
        // The stock grows on both paths. Offline, the unseen counter is raised as well, for
        // onLogin().
        d.addArmorCrates("vote", count);

        if (online == null) {
            d.setVoteCratesUnseen(d.getVoteCratesUnseen() + count);
            return count;
        }

        ArmorCrateService.syncState(online, d);

        if ("vote".equals(source)) {
            String each = Ranks.getConfig() != null
                    ? Ranks.getConfig().getVoteRewardCommandEach() : null;
            // Mention the vote key when the reward command or the shop gives one.
            boolean keyCommand = VoteShopService.givesVoteKey(each)
                    || VoteShopConfig.giveKeyOnVote();
            Component parts = Component
                    .literal((keyCommand ? "+1 Clef de Vote · " : "")
                            + "+" + count + " Caisse"
                            + (count > 1 ? "s" : "") + " de vote")
                    .withStyle(s -> s.withColor(0xFFD24A))
                    .append(Component.literal(" · Boutique")
                    .withStyle(s -> s.withColor(0xAAB3C2)));
            RanksPopups.toast(online, RanksPopups.Toast.of(
                    RanksPopups.crateIcon(0xE8B23A),
                    Component.literal("Merci pour ton vote !")
                            .withStyle(s -> s.withColor(0xFFE58C)),
                    parts, 0xE8B23A).ticks(140));
            online.playNotifySound(SoundEvents.PLAYER_LEVELUP,
                    SoundSource.MASTER, 0.6F, 1.6F);
        }
        return count;
    }

    /**
     * Path by UUID: loads the data (live if connected, offline record
     * otherwise), {@link #grant}s the crates, then saves when anything
     * was granted.
     *
     * @return the number of crates actually granted
     */
    public static int grant(MinecraftServer server, UUID uuid, int count, String source) {
        RanksDatabase db = Ranks.getDatabase();
        if (server == null || uuid == null || db == null) return 0;
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        PlayerRankData d = online != null ? db.get(uuid) : db.loadOffline(uuid);
        if (d == null) return 0;
        int n = grant(online, d, count, source);
        // With a non-null record, grant() returns 0 only for a non-positive count, so nothing
        // changed and there is nothing to save.
        if (n > 0) db.savePlayerData(d);
        return n;
    }

    /**
     * Announces the crates received while offline and resets the unseen
     * counter. Silent no-op when nothing is pending.
     */
    public static void onLogin(ServerPlayer player, PlayerRankData d) {
        if (player == null || d == null) return;
        int unseen = d.getVoteCratesUnseen();
        if (unseen <= 0) return;

        d.setVoteCratesUnseen(0);
        int owned = d.getArmorCrates("vote");
        player.sendSystemMessage(
                Component.literal("🗝 ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("Merci pour tes votes ! "
                                        + unseen + " Caisse" + (unseen > 1 ? "s" : "")
                                        + " de vote recue" + (unseen > 1 ? "s" : "")
                                        + " pendant ton absence. ")
                                .withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("Ouvre-les aux caisses du spawn ("
                                + owned + " en stock).").withStyle(ChatFormatting.WHITE)));
    }

    // =========================================================================
    //  Sheet table and opening
    // =========================================================================

    /**
     * Loot entries currently available, followed by the chapter cosmetics.
     */
    public static List<VoteCrateConfig.Entry> available(MinecraftServer server) {
        List<VoteCrateConfig.Entry> out = new ArrayList<>();
        for (VoteCrateConfig.Entry e : VoteCrateConfig.loot()) {
            if (isAvailable(server, e)) out.add(e);
        }
        // Chapter cosmetics are appended without the availability check.
        out.addAll(ChapterCosmetics.crateEntries());
        return out;
    }

    private static boolean isAvailable(MinecraftServer server, VoteCrateConfig.Entry e) {
        if (e.crate()) {
            // Armor-crate payout: needs armor crates enabled, a known
            // crate id, and not a premium crate.
            return ArmorCrateService.isEnabled()
                    && ArmorSkins.Crate.byId(e.crateId()) != null
                    && !PremiumCatalog.isCrate(e.crateId());
        }
        if (e.command()) return commandsAvailable(server, e.commands());
        return e.itemEntry() && VoteCrateConfig.itemExists(e.item());
    }

    /**
     * Table shown to the client: exact odds
     * ({@link CrateOdds#shares}), in sheet order. This is exactly the
     * weighted draw {@code roll} does.
     */
    public static List<VoteCrateLoot> table(MinecraftServer server) {
        List<VoteCrateConfig.Entry> av = available(server);
        // share[i] lines up with av.get(i), so available() must return the same list and order as
        // the one roll() draws from.
        double[] share = CrateOdds.shares(weights(av));
        List<VoteCrateLoot> out = new ArrayList<>();
        for (int i = 0; i < av.size() && out.size() < 64; i++) {
            if (share[i] <= 0.0) continue;
            VoteCrateConfig.Entry e = av.get(i);
            out.add(new VoteCrateLoot(e.label(), e.clientIcon(),
                    (float) (share[i] * 100.0), e.rarity().ordinal()));
        }
        return out;
    }

    /**
     * Result of a vote crate, shown in the ceremony and announced
     * globally when the entry is worth it.
     */
    public record Opened(String label, com.solvinix.data.ArmorSkins.Rarity rarity,
                         String icon, List<String> teaser) {
    }

    /**
     * Draws, commits (deferred delivery) and schedules the
     * broadcast. @return {@code null} when the crate cannot be opened.
     */
    public static Opened openAt(ServerPlayer player, PhysicalCrateBlockEntity be) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        if (d == null) return null;
        if (!PhysicalCrates.inReach(player, be, "vote")) {
            PhysicalCrates.refuseRemote(player);
            return null;
        }
        Long last = lastOpen.get(player.getUUID());
        // A second open within 8 ticks of the last successful one is ignored, with no message.
        if (last != null && clock - last < OPEN_COOLDOWN_TICKS) return null;

        // Resyncing corrects a client that still shows a crate in stock.
        if (d.getArmorCrates("vote") < 1) {
            ArmorCrateService.syncState(player, d);
            return null;
        }

        MinecraftServer server = player.getServer();
        List<VoteCrateConfig.Entry> av = available(server);
        VoteCrateConfig.Entry won = roll(av);
        // roll() gives null when weightedIndex finds nothing, for example when every weight is
        // zero. The player keeps the crate.
        if (won == null) {
            PhysicalCrates.notice(player, "ranks.crate.vote.empty");
            ArmorCrateService.syncState(player, d);
            return null;
        }

        // The cooldown stamp and the crate consumption happen only after a prize is drawn. A
        // refused, out-of-stock or empty-pool attempt neither costs a crate nor starts the
        // cooldown.
        lastOpen.put(player.getUUID(), clock);
        // Past 512 entries the whole map is emptied, which also drops every player's running
        // cooldown.
        if (lastOpen.size() > 512) lastOpen.clear(); // bounded limit
        d.addArmorCrates("vote", -1);
        // The prize rolls now; its delivery is deferred to the reveal.
        int count = 1;
        String label = won.label();
        JsonObject plan = new JsonObject();
        if (won.crate()) {
            ArmorSkins.Crate crate = ArmorSkins.Crate.byId(won.crateId());
            String[] got = ArmorCrateService.planFromVoteCrate(d, crate);
            // With no plan, the label falls back to the entry name and no "plan" key is written,
            // so deliver() applies no armor for this prize.
            label = got != null ? got[0] : won.name();
            if (got != null) plan.addProperty("plan", got[1]);
        } else if (won.command()) {
            JsonArray cmds = new JsonArray();
            for (String c : won.commands()) cmds.add(c);
            plan.add("commands", cmds);
            label = won.name();
        } else {
            // The count is uniform over [min, max], inclusive. For example, min 2 and max 5 gives
            // 2 + nextInt(4), which is 2 to 5. When max is not above min, the count is always min.
            count = won.min() + (won.max() > won.min()
                    ? RNG.nextInt(won.max() - won.min() + 1) : 0);
            plan.addProperty("item", won.item());
            plan.addProperty("count", count);
            label = count + " " + won.name();
        }
        List<String> teaser = teaser(av, won);
        plan.addProperty("icon", won.clientIcon());
        plan.addProperty("label", label);
        plan.addProperty("rarity", won.rarity().ordinal());
        plan.addProperty("announce", won.announce());
        CrateDeliveries.schedule(player, d,
                "v|" + Long.toHexString(RNG.nextLong()) + "|" + plan, VOTE_DELAY);
        // The decremented stock and the scheduled delivery are saved together.
        db.savePlayerData(d);
        Ranks.LOGGER.info("{} opened a vote crate: {} ({}){} (handed over at the reveal)",
                player.getName().getString(), won.id(), label,
                won.announce() ? " [announced]" : "");

        // Vanished openers are never queued. Past 64 pending entries, the announcement is lost,
        // but the prize is not.
        if (won.announce() && !VanishService.isVanished(player.getUUID())
                && pending.size() < MAX_PENDING) {
            pending.add(new PendingAnnounce(player.getUUID(),
                    player.getName().getString(), label, won.rarity().color(),
                    new int[]{ANNOUNCE_DELAY_TICKS}));
        }
        return new Opened(label, won.rarity(), won.clientIcon(), teaser);
    }

    // =========================================================================
    //  Deferred delivery — plays at the reveal
    // =========================================================================

    /** Delay before the prize is handed over (the reveal). */
    private static final int VOTE_DELAY = ShowTiming.VOTE_REVEAL_TICKS;

    /**
     * Hands over the prize at the reveal: the armor plan is always applied;
     * the commands, the vanilla items (given/dropped on the spot), the sync
     * and the result popup only when the player is connected.
     */
    static void deliver(ServerPlayer player, PlayerRankData d, String json) {
        // A malformed or non-object payload throws here, before anything is delivered.
        JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        MinecraftServer server = player != null ? player.getServer() : null;
        // The plan is applied even with a null player, i.e. offline. Commands and items below need
        // a connected player.
        if (o.has("plan"))
            ArmorCrateService.applyVoteCratePlan(player, d, o.get("plan").getAsString());
        // server is non-null only when player is, so player can be dereferenced here.
        if (o.has("commands") && server != null)
            for (JsonElement c : o.getAsJsonArray("commands"))
                runCommand(server, c.getAsString(), player.getGameProfile().getName());
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        if (o.has("item") && player != null) giveItems(player, o.get("item").getAsString(), count);
        if (player == null) return; // offline: skip the sync + the popup
        ArmorCrateService.syncState(player, d);
        String label = o.has("label") ? o.get("label").getAsString() : "";
        int rarity = o.has("rarity") ? o.get("rarity").getAsInt() : 0;
        PacketDistributor.sendToPlayer(player, new VoteCrateResultPacket(
                o.has("icon") ? o.get("icon").getAsString() : "", label, count, rarity,
                o.has("announce") && o.get("announce").getAsBoolean(), List.of()));
        Ranks.LOGGER.info("[caisses] {} received {} from a vote crate",
                player.getName().getString(), label);
    }

    // =========================================================================
    //  Payout
    // =========================================================================

    private static VoteCrateConfig.Entry roll(List<VoteCrateConfig.Entry> av) {
        // nextDouble() is in [0, 1). The draw follows the same weights that table() shows.
        int i = CrateOdds.weightedIndex(weights(av), RNG.nextDouble());
        return i < 0 ? null : av.get(i);
    }

    private static double[] weights(List<VoteCrateConfig.Entry> av) {
        double[] w = new double[av.size()];
        for (int i = 0; i < w.length; i++) w[i] = av.get(i).weight();
        return w;
    }

    /** A few extra rolls, other than the prize, shown as icons on the wheel. */
    private static List<String> teaser(List<VoteCrateConfig.Entry> av, VoteCrateConfig.Entry won) {
        List<String> out = new ArrayList<>();
        // With fewer than two entries, every draw would be the prize itself.
        if (av.size() < 2) return out;
        // At most 40 draws for up to 8 icons. Repeats are kept, and a dominant prize can leave
        // fewer than 8.
        for (int i = 0; i < 40 && out.size() < 8; i++) {
            VoteCrateConfig.Entry e = roll(av);
            // An identity check works because every entry comes from the same list as won.
            if (e == null || e == won) continue;
            out.add(e.clientIcon());
        }
        return out;
    }

    private static void giveItems(ServerPlayer player, String itemId, int count) {
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
        // Unknown or invalid ids resolve to AIR: nothing to give.
        if (item == Items.AIR) return;
        int left = count;
        boolean dropped = false;
        while (left > 0) {
            ItemStack stack = new ItemStack(item,
                    Math.min(left, item.getDefaultMaxStackSize()));
            left -= stack.getCount();
            // Record the granted stack in the economy journal.
            com.solvinix.economy.EconomyJournal.noteGranted("caisse", stack);
            // add() can take part of the stack and still return false. Only the remainder, if any,
            // is dropped at the player's feet.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
                dropped = true;
            }
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        if (dropped) PhysicalCrates.notice(player, "ranks.crate.vote.full");
    }

    private static void runCommand(MinecraftServer server, String cmd, String username) {
        if (server == null || cmd == null || cmd.isBlank()) return;
        // "{player}" is replaced with the username, and a leading slash is removed so that both
        // spellings work.
        String resolved = cmd.replace("{player}", username).trim();
        if (resolved.startsWith("/")) resolved = resolved.substring(1);
        // Run inside an economy journal scope, with a source tagged "caisse"
        // at permission level 4, so that what the command grants is recorded
        // as a crate reward.
        com.solvinix.economy.EconomyJournal.begin("caisse");
        try {
            server.getCommands().performPrefixedCommand(
                    com.solvinix.economy.EconomyJournal.tag(
                            server.createCommandSourceStack().withSuppressedOutput()
                                    .withPermission(4), "caisse"),
                    resolved);
        } catch (Exception e) {
            // A failing command is logged and swallowed, so the remaining commands of the same
            // prize still run.
            Ranks.LOGGER.error("Vote crate command failed: '{}'", resolved, e);
        } finally {
            com.solvinix.economy.EconomyJournal.end();
        }
    }

    /**
     * Commande valide si son premier token nomme un enfant de la racine du
     * dispatcher de commandes ({@code getChild}), sans regarder les permissions.
     * Une commande inconnue ecarte l'entree du pool.
     */
    static boolean commandsAvailable(MinecraftServer server, List<String> commands) {
        if (server == null || commands == null || commands.isEmpty()) return false;
        RootCommandNode<CommandSourceStack> root =
                server.getCommands().getDispatcher().getRoot();
        for (String c : commands) {
            String s = c.trim();
            if (s.startsWith("/")) s = s.substring(1);
            int sp = s.indexOf(' ');
            String word = sp < 0 ? s : s.substring(0, sp);
            // One unknown root literal removes the whole entry. Permissions are not checked.
            if (word.isEmpty() || root.getChild(word) == null) return false;
        }
        // Filet sur les items « give » du pool : un item absent ecarte l'entree,
        // comme pour les items du sheet.
        for (String c : commands) {
            String s = c.trim();
            if (s.startsWith("/")) s = s.substring(1);
            String[] w = s.split("\\s+");
            // For "give <target> <item>…", the item is the third token, with any "[…]" component
            // suffix cut off. For example, "give {player} minecraft:diamond_sword[damage=5]"
            // checks "minecraft:diamond_sword". An id that begins with '[' is left as is.
            if (w.length >= 3 && w[0].equals("give")) {
                String item = w[2];
                int b = item.indexOf('[');
                if (b > 0) item = item.substring(0, b);
                if (!VoteCrateConfig.itemExists(item)) return false;
            }
        }
        return true;
    }

    // =========================================================================
    //  Chat broadcast
    // =========================================================================

    /**
     * Advances the clock and plays the announcements that are due.
     */
    public static void tick(MinecraftServer server) {
        // The clock advances on every call, even with an empty queue, because the open cooldown is
        // measured against it.
        clock++;
        if (pending.isEmpty()) return;
        Iterator<PendingAnnounce> it = pending.iterator();
        while (it.hasNext()) {
            PendingAnnounce a = it.next();
            // The countdown is decremented before the test, so a delay of D plays on the D-th tick
            // after queuing.
            if (--a.ticksLeft()[0] > 0) continue;
            it.remove();
            // A player vanished at broadcast time is dropped silently, in addition to the check at
            // opening.
            if (VanishService.isVanished(a.uuid())) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(a.uuid());
            // The current name is preferred. The name stored at opening is used when the player is
            // offline.
            String name = p != null ? p.getName().getString() : a.name();
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("🗝 ").withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(name)
                                    .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                            .append(Component.literal(" a obtenu ")
                                    .withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal(a.label())
                                    .withStyle(Style.EMPTY.withColor(
                                            TextColor.fromRgb(a.color())).withBold(true)))
                            .append(Component.literal(" dans une Caisse de vote ! ")
                                    .withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("Vote pour le serveur pour en gagner.")
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
            for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                // The opener does not hear the chime.
                if (o.getUUID().equals(a.uuid())) continue;
                o.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.MASTER, 0.4F, 1.45F);
            }
        }
    }

    /**
     * The clock is not reset.
     */
    public static void clear() {
        pending.clear();
        lastOpen.clear();
    }
}
