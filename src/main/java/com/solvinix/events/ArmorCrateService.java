package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.crate.CrateWins;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.crate.PhysicalCrates;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.SkinVariantsShop;
import com.solvinix.data.WeaponSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.emote.EmoteService;
import com.solvinix.moderation.VanishService;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountService;
import com.solvinix.network.WeaponSkinEntityPacket;
import com.solvinix.social.ChatLines;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.neoforged.neoforge.network.PacketDistributor;

/** The "skin drop" reward system: earn crates in play, open them, forge skins. */
public final class ArmorCrateService {

    private ArmorCrateService() {}

    /** A grant's origin. Drives how the grant is shown and whether it counts against the
     *  daily cap. */
    public enum Source {
        VOTE(true),        // passive: a vote
        HAPPENING(true),   // passive: a happening
        LOGIN(true),       // passive: daily presence
        MVP(true),         // passive: MVP of a happening or a rally winner
        PLAY(true),        // passive: active minutes
        VOTE_CRATE(true),  // passive: a vote crate
        FIRST_VOTE(false), // first vote of the day: uncapped
        PROMOTION(false),  // milestone: uncapped
        ADMIN(false),      // explicit staff decision: uncapped
        SHOP(false);       // explicit purchase: uncapped

        /**
         * Only capped sources are clipped by the daily cap in give() and use up a slot.
         */
        final boolean capped;

        Source(boolean capped) {
            this.capped = capped;
        }
    }

    /** Pity threshold: after this many consecutive non-Epic skins, the next draws Epic. */
    public static final int PITY_THRESHOLD = 9;
    public static final int STRIP_SIZE = 56;
    public static final int STRIP_WIN_INDEX = 46;

    private static final Random RNG = new Random();

    // ---- Shared helpers (also used by other reward modules) ----

    private static String today() {
        // The system default time zone decides when "today" rolls over. The daily cap and the
        // first-vote day both reset at that local midnight.
        return java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static boolean isEnabled() {
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        // With no config loaded, the feature counts as enabled.
        return cfg == null || cfg.isArmorSkinsEnabled();
    }

    /** The per-player daily cap from config (<=0 means no cap). */
    public static int dailyCap() {
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        // Falls back to the default rules when no config is loaded.
        return cfg != null ? cfg.getCrateEconomy().dailyCap() : com.solvinix.data.CrateRules.DEFAULT.dailyCap();
    }

    /** How many more capped crates `d` can still receive today (Integer.MAX_VALUE when uncapped). */
    public static int capLeft(PlayerRankData d) {
        int cap = dailyCap();
        // Example: cap 3 with 2 crates registered today leaves 1. A cap of 0 or less returns
        // Integer.MAX_VALUE, and give() uses that value to detect "no cap".
        return cap <= 0 ? Integer.MAX_VALUE : Math.max(0, cap - d.getArmorCratesToday(today()));
    }

    // ---- Collection helpers ----

    /** Ownership predicate for a crate's table: an item leaves its table once owned. */
    public static java.util.function.Predicate<String> owned(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        // An entry whose family can't be resolved counts as owned, which keeps it out of every
        // table. The same goes for an unknown mount entry and an emote with no gesture.
        return id -> {
            com.solvinix.data.ArmorSkins.Family k = com.solvinix.data.CrateOdds.kindOf(crate, id);
            if (k == null) {
                return true;
            }
            return switch (k) {
                case ARMOR -> d.ownsArmorSkin(id);
                case WEAPON -> d.ownsWeaponSkin(id);
                case COMPANION -> d.ownsCompanion(com.solvinix.data.CrateOdds.companionOf(id));
                case MOUNT -> {
                    MountCatalog.Entry m = MountCatalog.entry(id);
                    yield m == null || (m.isCoat()
                            ? MountCatalog.coatUnlocked(d, m.kind(), m.coat())
                            : d.ownsMount(m.kind().id));
                }
                case EMOTE -> { String g = EmoteCatalog.gestureOf(id); yield g == null || d.ownsEmote(g); }
                default -> true;
            };
        };
    }

    /** Live drop table for a crate, pity included. A prize won but not yet delivered (reveal in
     *  flight) counts as owned, so it cannot be drawn twice. */
    public static com.solvinix.data.CrateOdds.Table odds(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        Set<String> pending = pendingEntries(d, crate);
        java.util.function.Predicate<String> own = owned(d, crate);
        // Pending entries are OR-ed into the ownership test, so a prize whose reveal is still
        // running can't be drawn a second time. The pity flag uses effectivePity, not the stored
        // counter, for the same reason.
        return com.solvinix.data.CrateOdds.table(crate, pending.isEmpty() ? own : own.or(pending::contains),
                effectivePity(d, crate) >= PITY_THRESHOLD);
    }

    /** Winning-card ids a crate is already committed to deliver (reveal pending). */
    private static Set<String> pendingEntries(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        Set<String> out = new HashSet<>();
        // The trailing "|" in the prefix stops a crate id from matching another id that merely
        // starts with it.
        String head = "c|" + crate.id() + "|";
        for (String c : d.getPendingCrateWins()) {
            if (!c.startsWith(head)) continue;
            // The limit of 4 keeps any extra "|" inside the rarity field. A string with fewer than
            // three fields adds no entry.
            String[] f = c.split("\\|", 4); // c | crate | entry | rarity
            if (f.length > 2) out.add(f[2]);
        }
        return out;
    }

    /** Pity as it will be once every pending win is delivered. */
    public static int effectivePity(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        // Replays the pending wins in the order they were queued: a win of Epic rarity or better
        // resets the counter, and any other win adds one. Example: a stored pity of 7 plus two
        // pending non-Epic wins gives 9, which reaches PITY_THRESHOLD, so the next table is built
        // with pity on. A win string with no rarity field, or one that doesn't parse, counts as
        // rarity ordinal 0.
        int p = d.getCratePity(crate);
        String head = "c|" + crate.id() + "|";
        for (String c : d.getPendingCrateWins()) {
            if (!c.startsWith(head)) continue;
            String[] f = c.split("\\|", 4);
            int r = f.length > 3 ? parse(f[3]) : 0;
            p = r >= com.solvinix.data.ArmorSkins.Rarity.EPIQUE.ordinal() ? 0 : p + 1;
        }
        return p;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the player owns the crate's collection outright (nothing left to drop). */
    public static boolean complete(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        return crate == null || com.solvinix.data.CrateOdds.table(crate, owned(d, crate), false).complete();
    }

    /** True when every collection crate is complete. */
    public static boolean allComplete(PlayerRankData d) {
        for (com.solvinix.data.ArmorSkins.Crate c : com.solvinix.data.ArmorSkins.Crate.COLLECTION) {
            if (!complete(d, c)) return false;
        }
        return true;
    }

    // ---- Grants ----

    /** Gift {@code count} specific crates to a player, by uuid; an offline record is loaded and
     *  saved. */
    public static int grant(MinecraftServer server, java.util.UUID uuid, com.solvinix.data.ArmorSkins.Crate crate,
                            int count, Source source, String reason) {
        if (server == null || uuid == null) return 0;
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        if (db == null) return 0;
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // An online player's live record is used so that changes show up immediately. An offline
        // record is loaded and saved only when something landed.
        PlayerRankData d = online != null ? db.get(uuid) : db.loadOffline(uuid);
        if (d == null) return 0;
        int n = grant(online, d, crate, count, source, reason);
        // An online record is not saved here.
        if (n > 0 && online == null) db.savePlayerData(d);
        return n;
    }

    /** Gift {@code count} crates on an already-loaded record (the caller persists an offline
     *  record). A grant of a fully owned collection becomes a "caisse au choix", except for
     *  {@link Source#ADMIN}. */
    public static int grant(ServerPlayer online, PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate, int count,
                            Source source, String reason) {
        return grant(online, d, crate, count, source, reason, false);
    }

    /** Same as the grant above; {@code quiet} suppresses the chat line and the sound. */
    public static int grant(ServerPlayer online, PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate, int count,
                            Source source, String reason, boolean quiet) {
        if (!isEnabled() || d == null || crate == null || count <= 0) return 0;
        // The Caisse Prestige is never granted as an owned crate.
        if (com.solvinix.data.PremiumCatalog.isCrate(crate.id())) {
            Ranks.LOGGER.warn("[prestige] refused: {} x Caisse Prestige as an owned crate "
                    + "(source {}, {})", count, source, reason);
            return 0;
        }
        // Only ADMIN can hand out a specific crate whose collection is already complete. Every
        // other source receives a caisse au choix instead.
        if (source != Source.ADMIN && complete(d, crate)) {
            return grantChoice(online, d, count, source, reason, quiet);
        }
        return give(online, d, crate.id(), crate.displayName(), count, source, reason, quiet);
    }

    /** Gift {@code count} "caisse au choix" — the player picks which collection. Void when every
     *  collection is already complete, except for {@link Source#ADMIN}. {@code quiet} suppresses
     *  the chat line and the sound. */
    public static int grantChoice(ServerPlayer online, PlayerRankData d, int count, Source source, String reason,
                                  boolean quiet) {
        if (!isEnabled() || d == null || count <= 0) return 0;
        // When every collection is complete, non-ADMIN choice grants land nothing. PLAY stays
        // silent here so that per-minute grants don't spam the notice.
        if (source != Source.ADMIN && allComplete(d)) {
            if (online != null && !quiet && source != Source.PLAY) {
                PhysicalCrates.notice(online, "ranks.crate.all_complete");
            }
            return 0;
        }
        return give(online, d, "caisse_choix", CHOICE_NAME, count, source, reason, quiet);
    }

    /** uuid variant of {@link #grantChoice(ServerPlayer, PlayerRankData, int, Source, String, boolean)}. */
    public static int grantChoice(MinecraftServer server, java.util.UUID uuid, int count, Source source, String reason) {
        if (server == null || uuid == null) return 0;
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        if (db == null) return 0;
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        PlayerRankData d = online != null ? db.get(uuid) : db.loadOffline(uuid);
        if (d == null) return 0;
        int n = grantChoice(online, d, count, source, reason, false);
        if (n > 0 && online == null) db.savePlayerData(d);
        return n;
    }

    /** Plans a vote-crate award without granting it; a slot of the daily cap is reserved when
     *  a crate is planned. Returns a {@code {displayName, tag}} pair, or null when nothing is
     *  awarded. Tags: {@code crate:<id>} (one crate), {@code keys:<n>} (vote keys). */
    public static String[] planFromVoteCrate(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        if (crate == null || d == null || !crate.collection() || !isEnabled()) return null;
        // Vote keys replace the crate both over the daily cap and when every collection is
        // complete.
        if (capLeft(d) > 0 && !allComplete(d)) {
            boolean choice = complete(d, crate);
            // The cap slot is taken at planning time. applyVoteCratePlan adds the crate directly
            // and registers nothing, so this is the only place the slot is counted. Nothing is
            // registered when there is no cap.
            if (dailyCap() > 0) d.registerArmorCrateToday(today());
            return new String[] {
                choice ? CHOICE_NAME : crate.displayName(),
                "crate:" + (choice ? "caisse_choix" : crate.id())
            };
        }
        // Over the daily cap or everything complete: vote keys instead.
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        int keys = cfg != null ? cfg.getCrateEconomy().capKeys() : com.solvinix.data.CrateRules.DEFAULT.capKeys();
        // A key count of 0 or less means nothing is awarded at all, so null is returned.
        if (keys <= 0) return null;
        return new String[] { keys + " Clefs de Vote (plafond de caisses du jour)", "keys:" + keys };
    }

    /** Applies a tag produced by {@link #planFromVoteCrate}. */
    public static void applyVoteCratePlan(ServerPlayer p, PlayerRankData d, String plan) {
        if (d == null || plan == null) return;
        if (plan.startsWith("crate:")) {
            // This adds the crate without going through give(). That means no cap check, no chat
            // line and no unseen counter. The plan already did the cap accounting.
            d.addArmorCrates(plan.substring("crate:".length()), 1);
            if (p != null) syncState(p, d);
        } else if (plan.startsWith("keys:")) {
            // A malformed key count parses as 0, so no keys are added.
            d.addVoteKeys(parse(plan.substring("keys:".length())));
            if (p != null) VoteShopService.syncState(p, d);
        }
        Ranks.LOGGER.info("[caisses] {}: vote crate -> {}",
                p != null ? p.getName().getString() : d.getPlayerUuid(), plan);
    }

    /** Awards one crate from a vote crate, quietly. Over the daily cap or with every collection
     *  complete, vote keys are given instead. Returns the reward label, or null when nothing was
     *  given. */
    public static String grantFromVoteCrate(ServerPlayer p, PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        if (crate == null || d == null || !crate.collection()) return null;
        if (capLeft(d) > 0 && !allComplete(d)) {
            boolean choice = complete(d, crate);
            // If the grant lands nothing, control falls through to the vote-key branch below. The
            // player still gets keys in that case.
            if (grant(p, d, crate, 1, Source.VOTE_CRATE, "Caisse de vote", true) > 0) {
                return choice ? CHOICE_NAME : crate.displayName();
            }
        }
        // Over the daily cap: hand out vote keys instead.
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        int keys = cfg != null ? cfg.getCrateEconomy().capKeys() : com.solvinix.data.CrateRules.DEFAULT.capKeys();
        if (keys <= 0) return null;
        d.addVoteKeys(keys);
        if (p != null) VoteShopService.syncState(p, d);
        Ranks.LOGGER.info("{}: {} from a vote crate over the daily cap -> {} vote keys",
                p != null ? p.getName().getString() : d.getPlayerUuid(), crate.id(), keys);
        return keys + " Clefs de Vote (plafond de caisses du jour)";
    }

    /** Display name of the meta "choose your collection" crate item. */
    public static final String CHOICE_NAME = "Caisse au choix";

    /**
     * Shared delivery. Capped sources are clipped to what is left of the daily cap, and each
     * landed crate uses one slot. Online players are told and synced; offline players find an
     * "unseen" counter at their next login.
     */
    private static int give(ServerPlayer online, PlayerRankData d, String id, String displayName, int count,
                            Source source, String reason, boolean quiet) {
        int n = count;
        if (source.capped) {
            int left = capLeft(d);
            // Uncapped sources skip this clipping and always land the full count.
            n = Math.min(count, left);
            if (n <= 0) {
                // Play and vote-crate grants stay silent at the cap.
                if (online != null && source != Source.PLAY && source != Source.VOTE_CRATE) {
                    // PLAY and VOTE_CRATE return 0 silently at the cap.
                    capReached(online, source, "Limite quotidienne de caisses atteinte ("
                            + dailyCap() + "/jour) — reviens demain !");
                }
                return 0;
            }
            // Slots are only recorded when a cap exists. n never exceeds left, so the number
            // recorded today never passes the cap. Example: cap 3, 2 used, count 5 gives n = 1, so
            // one crate lands and one slot is recorded.
            if (left != Integer.MAX_VALUE) {
                for (int i = 0; i < n; i++) d.registerArmorCrateToday(today());
            }
        }
        d.addArmorCrates(id, n);
        if (online != null) {
            boolean choice = "caisse_choix".equals(id);
            // Pluralises a leading "Caisse". Example: 3 x "Caisse au choix" becomes "3 Caisses au
            // choix".
            String what = n > 1 ? n + " " + displayName.replaceFirst("^Caisse", "Caisses")
                    : "une " + displayName;
            net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.literal("🎁 ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.literal("Tu as obtenu " + what + " ! ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(net.minecraft.network.chat.Component.literal(choice
                            ? "Ouvre-la devant la caisse Cosmetiques, Armures ou Armes de ton choix (clic droit)."
                            : "Ouvre-la devant une caisse au spawn (clic droit dessus).")
                            .withStyle(ChatFormatting.WHITE))
                    .append(reason != null && !reason.isEmpty()
                            ? net.minecraft.network.chat.Component
                            .literal("  (" + reason + ")").withStyle(ChatFormatting.GRAY)
                            : net.minecraft.network.chat.Component.empty());
            // These sources show a popup plus a log line. The chat line for them is not sent even
            // when quiet is false.
            if (source == Source.HAPPENING || source == Source.MVP
                    || source == Source.PLAY || source == Source.FIRST_VOTE) {
                // These sources get a reward popup and a log line instead of a chat message.
                int tint = 0xFFD24A;
                String label = (n > 1 ? n + " x " : "") + displayName;
                com.solvinix.api.fx.RanksPopups.reward(online, reason,
                        com.solvinix.api.fx.RanksPopups.crateIcon(tint),
                        net.minecraft.network.chat.Component.literal(label)
                                .withStyle(st -> st.withColor(tint))
                                .append(net.minecraft.network.chat.Component.literal(" · Caisses")
                                        .withStyle(st -> st.withColor(0xAAB3C2))));
                com.solvinix.api.fx.RanksPopups.log(online, line);
            } else if (!quiet) {
                online.sendSystemMessage(line);
            }
            if (!quiet) online.playNotifySound(
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.MASTER, 0.7F, 1.5F);
            syncState(online, d);
        } else {
            // An offline delivery is counted and announced at the next login. onLogin clears the
            // counter.
            d.setArmorCratesUnseen(d.getArmorCratesUnseen() + n);
        }
        return n;
    }

    /** The notice for a crate that couldn't be granted (daily cap spent): a toast and a log line
     *  for happenings and MVP, a chat line otherwise. */
    private static void capReached(ServerPlayer online, Source source, String text) {
        net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.literal("[Caisses] ")
                .withStyle(ChatFormatting.GOLD)
                .append(net.minecraft.network.chat.Component.literal(text).withStyle(ChatFormatting.GRAY));
        if (source == Source.HAPPENING || source == Source.MVP) {
            com.solvinix.api.fx.RanksPopups.toast(online, com.solvinix.api.fx.RanksPopups.crateIcon(0x6E7787),
                    net.minecraft.network.chat.Component.literal("Caisse non obtenue")
                            .withStyle(st -> st.withColor(0xAAB3C2)),
                    net.minecraft.network.chat.Component.literal(text.replace(" — reviens demain !", ""))
                            .withStyle(st -> st.withColor(0x6E7787)),
                    0x6E7787);
            com.solvinix.api.fx.RanksPopups.log(online, line);
        } else {
            online.sendSystemMessage(line);
        }
    }

    /** Menu label for a crate family. */
    static String hudTab(com.solvinix.data.ArmorSkins.Family f) {
        // The switch has no default, so a new Family constant won't compile until a label is added
        // here.
        return switch (f) {
            case ARMOR -> "Armures";
            case WEAPON -> "Armes";
            case COMPANION -> "Compagnons";
            case MOUNT -> "Montures";
            case EMOTE -> "Emotes";
            case PREMIUM -> "Caisse Prestige";
            case COSMETIC -> "Cosmetiques";
        };
    }

    // ---- Independent sources ----

    /** Earned crates always land as "caisse au choix"; a premium tier grants nothing. */
    public static int grantEarned(ServerPlayer online, PlayerRankData d, com.solvinix.data.ArmorSkins.Crate tier,
                                  int count, Source source, String reason) {
        // The tier is only checked for premium. Any other tier, or null, always lands a caisse au
        // choix.
        if (count <= 0 || (tier != null && tier.premium())) return 0; // Caisse Prestige never lands here
        return grantChoice(online, d, count, source, reason, false);
    }

    /** uuid variant of {@link #grantEarned(ServerPlayer, PlayerRankData, ArmorSkins.Crate, int, Source, String)}. */
    public static int grantEarned(MinecraftServer server, java.util.UUID uuid, com.solvinix.data.ArmorSkins.Crate tier,
                                  int count, Source source, String reason) {
        if (tier != null && tier.premium()) return 0;
        return grantChoice(server, uuid, count, source, reason);
    }

    /** Roll the happening-loot chance for each participant. The excluded player (the MVP) gets
     *  the separate {@link #rollMvp} chance instead. */
    public static void rollParticipants(MinecraftServer server, java.util.Collection<java.util.UUID> players,
                                        java.util.UUID exclude, String reason) {
        if (!isEnabled() || players == null || players.isEmpty()) return;
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        if (cfg == null) return;
        double chance = cfg.getArmorCrateHappeningChance();
        if (chance <= 0) return;
        for (java.util.UUID u : players) {
            // A null exclude excludes nobody.
            if (u == null || u.equals(exclude)) continue;
            if (RNG.nextDouble() < chance) grantChoice(server, u, 1, Source.HAPPENING, reason);
        }
    }

    /** Roll the separate MVP loot chance. */
    public static void rollMvp(MinecraftServer server, java.util.UUID mvp, String reason) {
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        if (!isEnabled() || cfg == null || mvp == null) return;
        if (RNG.nextDouble() < cfg.getArmorCrateMvpChance()) {
            grantChoice(server, mvp, 1, Source.MVP, reason);
        }
    }

    /** Rewards a finished happening: the MVP roll (if there was one), then the participants'
     *  chance, MVP excluded from the latter. */
    public static void onHappeningRewarded(MinecraftServer server, java.util.UUID mvp,
                                           java.util.Collection<java.util.UUID> participants, String title) {
        if (!isEnabled() || Ranks.getConfig() == null) return;
        // The MVP rolls first and is then left out of the participants' roll, so one player never
        // gets both chances.
        if (mvp != null) rollMvp(server, mvp, "MVP de « " + title + " »");
        rollParticipants(server, participants, mvp, "participation a « " + title + " »");
    }

    /** A rally's winner gets an MVP roll, at most once per course key
     *  ({@link com.solvinix.data.PlayerRankData#markArmorRallyPaid}). */
    public static void onRallyWinner(MinecraftServer server, java.util.UUID winner, String courseKey, String title) {
        if (!isEnabled() || server == null || winner == null || courseKey == null || courseKey.isEmpty()) return;
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;
        ServerPlayer online = server.getPlayerList().getPlayer(winner);
        PlayerRankData d = online != null ? db.get(winner) : db.loadOffline(winner);
        if (d == null) return;
        // The rally is marked as paid and saved before the roll, so a losing roll still consumes
        // it. The mark is saved even for an online player.
        if (!d.markArmorRallyPaid(courseKey)) return; // already paid for this rally
        db.savePlayerData(d);
        rollMvp(server, winner, "1er du rallye « " + title + " »");
    }

    /** Called once a vote is registered: the first-vote-of-the-day crates, then one crate per
     *  {@code everyVotes} votes crossed (at most 64 at once). */
    public static void onVote(ServerPlayer online, PlayerRankData d, long oldTotal, long newTotal) {
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || d == null || !isEnabled()) return;
        int first = cfg.getCrateEconomy().firstVoteDaily();
        // The first-vote crates are only granted when markFirstVoteCrateDay(today()) returns true.
        if (first > 0 && d.markFirstVoteCrateDay(today())) {
            grantChoice(online, d, first, Source.FIRST_VOTE, "premier vote du jour", false);
        }
        int every = cfg.getArmorCrateEveryVotes();
        if (every <= 0) return;
        // Counts the multiples of every that were crossed between the two totals. Example: every =
        // 10, old 19, new 21 gives 2 - 1 = 1 crate, and old 20, new 29 gives 0.
        long crossed = newTotal / every - oldTotal / every;
        if (crossed > 0) {
            // The cast is made safe by capping at 64, which also bounds one huge jump in the
            // total.
            grantChoice(online, d, (int) Math.min(crossed, 64), Source.VOTE, newTotal + " votes", false);
        }
    }

    /** Called once a minute of active play is counted. Grants one crate per
     *  {@code playMinutes} of active play. */
    public static void onActiveMinute(ServerPlayer player, PlayerRankData d) {
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || d == null || !isEnabled()) return;
        int every = cfg.getCrateEconomy().playMinutes();
        if (every <= 0) return;
        // The counter is stored even when the grant lands nothing, such as at the daily cap, so
        // those minutes are used up. Example: playMinutes = 30 grants on every 30th counted
        // minute.
        int m = d.getActiveCrateMinutes() + 1;
        if (m >= every) {
            m = 0;
            grantChoice(player, d, 1, Source.PLAY, "jeu actif", false);
        }
        d.setActiveCrateMinutes(m);
    }

    /** Called when rank data changes. A new best grade is recorded; reaching a new phase gifts
     *  one crate. */
    public static void onPromotion(ServerPlayer player, PlayerRankData d, int prevIndex, int newIndex, boolean newPhase) {
        // Only a grade above both the recorded best and the previous index counts. Dropping rank
        // and climbing back never pays a phase crate twice. The best grade is recorded even when
        // no new phase is reached.
        if (d == null || newIndex <= Math.max(d.getArmorBestGrade(), prevIndex)) return;
        d.setArmorBestGrade(newIndex);
        if (!newPhase) return;
        grantChoice(player, d, 1, Source.PROMOTION, "nouvelle phase atteinte", false);
    }

    /** Called on a new login day. When the count of login days is a multiple of the configured
     *  login-days interval, grant a crate of the player's choice. */
    public static void onNewLoginDay(ServerPlayer player, PlayerRankData d) {
        if (Ranks.getConfig() == null || d == null) return;
        int every = Ranks.getConfig().getArmorCrateLoginDays();
        int days = d.getLoginDays().size();
        // Example: every = 7 grants on the 7th, 14th, 21st and later login days. Each call with a
        // qualifying count grants again, so this must run once per new day.
        if (every > 0 && days > 0 && days % every == 0) {
            grantChoice(player, d, 1, Source.LOGIN, days + " jours de connexion", false);
        }
    }

    // ---- Delivery on login ----

    public static void onLogin(ServerPlayer player, PlayerRankData d) {
        if (d == null) return;
        // Crates earned while offline are announced now.
        int unseen = d.getArmorCratesUnseen();
        if (unseen > 0 && isEnabled()) {
            // The counter is cleared before the message is sent, so it is announced only once.
            d.setArmorCratesUnseen(0);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("🎁 ").withStyle(ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.literal("Pendant ton absence, tu as obtenu "
                            + unseen + " caisse(s) ! ").withStyle(ChatFormatting.YELLOW))
                    .append(net.minecraft.network.chat.Component.literal(
                            "Ouvre-les devant une caisse au spawn (clic droit dessus).")
                            .withStyle(ChatFormatting.WHITE)));
        }
        // Pending wins are delivered before the state sync below, so the synced state includes
        // them.
        CrateDeliveries.deliverAll(player);
        // One-time five-crate conversion: announce what the old crates became.
        com.solvinix.data.CrateMigration.Result conv = d.takeCrateMigration();
        if (conv != null && conv.changed()) {
            java.util.List<String> parts = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, Integer> e : conv.into().entrySet()) {
                com.solvinix.data.ArmorSkins.Crate c = com.solvinix.data.ArmorSkins.Crate.exact(e.getKey());
                parts.add(e.getValue() + " " + (c != null ? c.displayName() : e.getKey()));
            }
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("🎁 ").withStyle(ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.literal(
                            "Les caisses ont change : il y a maintenant 5 caisses (Cosmetiques, Armures, Armes,"
                            + " Vote, Prestige), et plus jamais de doublon. ").withStyle(ChatFormatting.YELLOW))
                    .append(net.minecraft.network.chat.Component.literal(
                            "Tes " + conv.total() + " anciennes caisses sont devenues : "
                            + String.join(", ", parts) + ".").withStyle(ChatFormatting.WHITE)));
            Ranks.LOGGER.info("[caisses] {} ({}): five-crate conversion at login: {}",
                    player.getName().getString(), player.getUUID(), conv.describe());
        }
        // Sent last so the client sees the state after the unseen reset, the deliveries and the
        // conversion.
        syncState(player, d);
    }

    public static void syncState(ServerPlayer player, PlayerRankData d) {
        if (player != null && d != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    com.solvinix.network.ArmorSkinStatePacket.create(d));
        }
    }

    // ---- Client actions ----

    public static void handleAction(ServerPlayer player, String action, String value) {
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        if (d == null || action == null) return;
        // While the feature is off, only unequipping an armour skin and removing a weapon skin
        // still work; anything else gets a notice.
        if (!isEnabled()) {
            // While the feature is off, unequip still clears the skin. It then gets the disabled
            // notice too, because this branch doesn't return.
            if ("unequip".equals(action) && !d.getArmorSkin().isEmpty()) {
                d.setArmorSkin("");
                com.solvinix.Ranks.onCosmeticChanged(player);
            }
            if ("remove_weapon".equals(action)) {
                stampMainHand(player, null);
                return;
            }
            tell(player, "Les skins d'armure et d'arme sont desactives sur ce serveur.",
                    ChatFormatting.GRAY);
            return;
        }
        String v = value == null ? "" : value;
        switch (action) {
            // Crates only open through a physical block, where openAt checks reach. A remote
            // "open" is always refused.
            case "open" -> PhysicalCrates.refuseRemote(player);
            case "equip_win" -> CrateWins.equip(player, d, v);
            case "equip" -> {
                com.solvinix.data.ArmorSkins.Skin s = com.solvinix.data.ArmorSkins.byId(v);
                // Each check returns silently: an unknown skin, one the player doesn't own, or the
                // skin already equipped.
                if (s == null || !d.ownsArmorSkin(v) || v.equals(d.getArmorSkin())) return;
                d.setArmorSkin(v);
                Ranks.onCosmeticChanged(player);
            }
            case "unequip" -> {
                if (d.getArmorSkin().isEmpty()) return;
                d.setArmorSkin("");
                Ranks.onCosmeticChanged(player);
            }
            case "forge" -> forge(player, d, v, false);
            case "forge_weapon" -> forge(player, d, v, true);
            case "forge_entry" -> forgeEntry(player, d, v); // mounts & emotes
            case "apply_weapon" -> {
                com.solvinix.data.ArmorSkins.Skin s = com.solvinix.data.WeaponSkins.byId(v);
                if (s == null) return;
                if (!d.ownsWeaponSkin(v)) {
                    tell(player, "Tu ne possedes pas le skin d'arme " + s.name() + ".", ChatFormatting.RED);
                    syncState(player, d);
                    return;
                }
                stampMainHand(player, v);
            }
            case "remove_weapon" -> stampMainHand(player, null);
            default -> {}
        }
    }

    /**
     * Applies ({@code skinId}) or removes ({@code null}) a weapon skin on the item held in the
     * main hand, with a confirmation message and, on apply, a sound.
     * Returns false when the held item cannot carry a skin (message already delivered).
     */
    public static boolean stampMainHand(ServerPlayer player, String skinId) {
        net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
        if (!com.solvinix.data.WeaponSkins.isSkinnable(stack)) {
            tell(player, "Tiens une arme ou un outil en main principale "
                            + "(epee, hache, pioche, pelle, houe, masse, arc, arbalete, trident, bouclier ou elytres).",
                    ChatFormatting.RED);
            return false;
        }
        String current = com.solvinix.data.WeaponSkins.skinOf(stack);
        // Both null and an empty id mean "remove".
        boolean clear = skinId == null || skinId.isEmpty();
        // Nothing to change. This still returns true, because the item can carry a skin.
        if (clear ? current == null : skinId.equals(current)) {
            tell(player, clear ? "Cette arme n'a pas de skin." : "Cette arme porte deja ce skin.",
                    ChatFormatting.GRAY);
            return true;
        }
        com.solvinix.data.WeaponSkins.setSkin(stack, clear ? null : skinId);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // An open container menu must push the change to the client too.
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();

        if (clear) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Armes] ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.literal("Skin retire de ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(stack.getHoverName().copy().withStyle(ChatFormatting.WHITE))
                    .append(net.minecraft.network.chat.Component.literal(".").withStyle(ChatFormatting.GRAY)));
        } else {
            com.solvinix.data.ArmorSkins.Skin s = com.solvinix.data.WeaponSkins.byId(skinId);
            String name = s != null ? s.name() : skinId;
            int color = s != null ? s.rarity().color() : 0xFFFFFF;
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("⚔ ").withStyle(ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.literal("Skin ").withStyle(ChatFormatting.YELLOW))
                    .append(net.minecraft.network.chat.Component.literal(name).withStyle(net.minecraft.network.chat.Style.EMPTY
                            .withColor(net.minecraft.network.chat.TextColor.fromRgb(color)).withBold(true)))
                    .append(net.minecraft.network.chat.Component.literal(" applique sur ").withStyle(ChatFormatting.YELLOW))
                    .append(stack.getHoverName().copy().withStyle(ChatFormatting.WHITE))
                    .append(net.minecraft.network.chat.Component.literal(" !").withStyle(ChatFormatting.YELLOW)));
            player.playNotifySound(net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE,
                    net.minecraft.sounds.SoundSource.MASTER, 0.6F, 1.2F);
        }
        return true;
    }

    /** Result of opening a crate: the drawn skin and the ids shown on the roll strip. */
    public record Opened(com.solvinix.data.ArmorSkins.Skin skin, boolean duplicate,
                         int fragments, java.util.List<String> strip) {}

    /** A physical crate was clicked: open it, if the player is in reach and the system is on. */
    public static Opened openAt(ServerPlayer player, PhysicalCrateBlockEntity be) {
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        PhysicalCrateType t = be != null ? be.kind() : null;
        if (d == null || t == null || t.crate() == null) return null;
        // The player must really be within interaction distance of the crate.
        if (!PhysicalCrates.inReach(player, be, t.id())) {
            PhysicalCrates.refuseRemote(player);
            return null;
        }
        if (!isEnabled()) {
            PhysicalCrates.notice(player, "ranks.crate.disabled");
            return null;
        }
        return open(player, d, t.crate());
    }

    /** True when the player holds this crate or, for a collection crate, a caisse au choix. */
    public static boolean hasCrateFor(PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        return d != null && crate != null
            && (d.getArmorCrates(crate.id()) > 0
                || (crate.collection() && d.getArmorCrates("caisse_choix") > 0));
    }

    /** Opens one crate: the specific crate, or a "caisse au choix" if the player has none of it.
     *  The win is delivered once the reveal is over. */
    private static Opened open(ServerPlayer player, PlayerRankData d, com.solvinix.data.ArmorSkins.Crate crate) {
        // The Caisse Prestige has its own screen.
        if (crate != null && com.solvinix.data.PremiumCatalog.isCrate(crate.id())) {
            com.solvinix.economy.PremiumCrateService.showScreen(player);
            return null;
        }
        // A collection crate can be paid with a caisse au choix. hasCrateFor only allows that for
        // collection crates.
        if (!hasCrateFor(d, crate)) {
            syncState(player, d);
            return null;
        }
        // The specific crate is spent before a caisse au choix, which is only used when the player
        // holds none of this crate.
        boolean useChoice = d.getArmorCrates(crate.id()) < 1;
        com.solvinix.data.CrateOdds.Table table = odds(d, crate);
        // Nothing left to draw.
        if (table.complete()) {
            PhysicalCrates.notice(player, "ranks.crate.complete",
                    net.minecraft.network.chat.Component.translatable("ranks.crate.name." + crate.id()));
            syncState(player, d);
            return null;
        }

        com.solvinix.data.ArmorSkins.Skin skin = com.solvinix.data.CrateOdds.draw(table, RNG);
        // A null draw returns before anything is decremented or scheduled.
        if (skin == null) return null;
        com.solvinix.data.ArmorSkins.Rarity rarity = skin.rarity();
        d.addArmorCrates(useChoice ? "caisse_choix" : crate.id(), -1);
        // The win string is "c|<crate>|<entry>|<rarity ordinal>". pendingEntries and effectivePity
        // split on this exact layout, so the field order must not change. The crate is spent now,
        // while the entry and pity are only applied at delivery. Until then, odds() treats the
        // entry as owned and effectivePity counts it.
        CrateDeliveries.schedule(player, d, "c|" + crate.id() + "|" + skin.id() + "|" + rarity.ordinal(),
                ANNOUNCE_DELAY_TICKS);
        java.util.List<String> strip = com.solvinix.crate.RollStrip.forTable(table, skin, RNG.nextLong()).ids();
        Ranks.LOGGER.info("{} opened a {} crate{}: {} ({}), {} left, chance {} (handed over at the reveal)",
                player.getName().getString(), crate.id(), useChoice ? " (caisse au choix)" : "",
                skin.id(), rarity.displayName(),
                table.leftTotal() - 1,
                com.solvinix.data.CrateOdds.pct(table.chanceOf(skin.id())));
        // Openings here always report duplicate false and 0 fragments. Owned and pending entries
        // are excluded from the table.
        return new Opened(skin, false, 0, strip);
    }

    /** Delivers one pending crate win: grants the entry unless already owned, updates the pity
     *  counter, then, for an online player, shows the result, syncs the state and queues the
     *  chat announcement. */
    static void deliverWin(ServerPlayer p, PlayerRankData d, String crateId, String entryId, int rarityOrd) {
        com.solvinix.data.ArmorSkins.Crate crate = com.solvinix.data.ArmorSkins.Crate.byId(crateId);
        if (crate == null || entryId == null) return;
        com.solvinix.data.ArmorSkins.Family kind = com.solvinix.data.CrateOdds.kindOf(crate, entryId);
        // Ownership is checked at delivery, so a win that is already owned (for example, forged
        // during the reveal) is not added twice. Pity still advances or resets either way.
        boolean had = owned(d, crate).test(entryId);
        if (!had) giveEntry(d, kind, entryId);
        // The same reset rule as in effectivePity. Once this win leaves the pending list, the
        // stored counter has to match what effectivePity was reporting.
        d.setCratePity(crate, rarityOrd >= com.solvinix.data.ArmorSkins.Rarity.EPIQUE.ordinal()
                ? 0 : d.getCratePity(crate) + 1);
        Ranks.LOGGER.info("[caisses] {} received {} from a {} crate{}",
                p != null ? p.getName().getString() : d.getPlayerUuid(), entryId, crateId,
                had ? " (already owned)" : "");
        if (p == null) return; // offline delivery: nothing to show
        com.solvinix.data.ArmorSkins.Skin skin = null;
        for (com.solvinix.data.ArmorSkins.Skin s : com.solvinix.data.CrateOdds.drawable(crate)) {
            if (s.id().equals(entryId)) skin = s;
        }
        if (skin == null) {
            // Fallback card for an entry that is no longer drawable. The rarity ordinal is clamped
            // to 0..4 so values() can't be indexed out of range.
            skin = new com.solvinix.data.ArmorSkins.Skin(entryId, entryId,
                    com.solvinix.data.ArmorSkins.Rarity.values()[Math.max(0, Math.min(4, rarityOrd))],
                    false, false, "");
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.solvinix.network.ArmorCrateResultPacket(crate.id(), java.util.List.of(entryId), 0,
                        entryId, false, 0, true));
        CrateWins.record(p, kind, skin);
        syncState(p, d);
        if (kind == com.solvinix.data.ArmorSkins.Family.COMPANION) CompanionService.syncState(p, d);
        if (kind == com.solvinix.data.ArmorSkins.Family.MOUNT) MountService.syncState(p, d);
        if (kind == com.solvinix.data.ArmorSkins.Family.EMOTE) EmoteService.syncState(p, d);
        // Announce the drop in chat shortly after the reveal.
        LootLine.Type type = switch (kind) {
            case WEAPON -> LootLine.Type.WEAPON;
            case COMPANION -> LootLine.Type.COMPANION;
            case MOUNT -> LootLine.Type.MOUNT;
            case EMOTE -> LootLine.Type.EMOTE;
            default -> LootLine.Type.ARMOR;
        };
        String dropId = kind == com.solvinix.data.ArmorSkins.Family.COMPANION
                ? com.solvinix.data.CrateOdds.companionOf(entryId) : entryId;
        queueAnnounce(p, new LootLine.Drop(type, crate.id(), dropId, 0), ANNOUNCE_AT_REVEAL_TICKS);
    }

    /** Adds a won entry to the player's collection. */
    private static void giveEntry(PlayerRankData d, com.solvinix.data.ArmorSkins.Family kind, String id) {
        switch (kind) {
            case ARMOR -> d.addArmorSkin(id);
            case WEAPON -> d.addWeaponSkin(id);
            case COMPANION -> d.addCompanion(com.solvinix.data.CrateOdds.companionOf(id));
            case MOUNT -> {
                MountCatalog.Entry m = MountCatalog.entry(id);
                if (m == null) return;
                if (m.isCoat()) {
                    // A won coat is worn as soon as it lands.
                    d.addMountCoat(m.kind().id, m.coat());
                    d.setMountCoat(m.kind().id, m.coat());
                } else {
                    d.addMount(m.kind().id, MountCatalog.baseCoat(m.kind()));
                }
            }
            case EMOTE -> d.addEmote(EmoteCatalog.gestureOf(id));
            default -> {}
        }
    }

    // ---- Chat announcements ----

    /** One player's drops waiting to be announced in chat, grouped by opening time. */
    private static final class PendingAnnounce {
        final java.util.UUID uuid;
        final String playerName;
        final java.util.List<LootLine.Drop> drops = new java.util.ArrayList<>();
        /**
         * Replaced by the delay passed to queueAnnounce as soon as the first drop is added.
         */
        int ticksLeft = ANNOUNCE_DELAY_TICKS;
        /**
         * Compared against announceClock to decide whether a new drop may join this group.
         */
        long lastOpen; // clock tick of the latest opening grouped in here

        PendingAnnounce(java.util.UUID uuid, String playerName) {
            this.uuid = uuid;
            this.playerName = playerName;
        }
    }

    private static final java.util.List<PendingAnnounce> pendingAnnounces = new java.util.ArrayList<>();
    private static long announceClock;
    /** Default delay before a group is announced. */
    private static final int ANNOUNCE_DELAY_TICKS = 166;
    /** Openings this close together (in ticks) share one announce line. */
    private static final int ANNOUNCE_GROUP_TICKS = 60;
    /** Most drops grouped into one announce line. */
    private static final int ANNOUNCE_GROUP_MAX = 16;
    /** Delay of the announcement after a win is delivered at the reveal. */
    private static final int ANNOUNCE_AT_REVEAL_TICKS = 10;

    /** Adds a drop to the player's current announce group, or starts a new group. */
    private static void queueAnnounce(ServerPlayer player, LootLine.Drop drop, int delay) {
        PendingAnnounce group = null;
        for (PendingAnnounce a : pendingAnnounces) {
            // A drop joins an existing group only if the player matches, the group's latest
            // opening was at most 60 ticks ago, and the group holds fewer than 16 drops. A 17th
            // drop starts a new group.
            if (a.uuid.equals(player.getUUID()) && announceClock - a.lastOpen <= ANNOUNCE_GROUP_TICKS
                    && a.drops.size() < ANNOUNCE_GROUP_MAX) {
                group = a;
                break;
            }
        }
        if (group == null) {
            group = new PendingAnnounce(player.getUUID(), player.getName().getString());
            pendingAnnounces.add(group);
        }
        group.drops.add(drop);
        group.lastOpen = announceClock;
        // Every added drop resets the countdown. Steady openings keep pushing the line back until
        // the player pauses.
        group.ticksLeft = delay;
    }

    /** Forges a mount or emote of the cosmetics crate with fragments. */
    private static void forgeEntry(ServerPlayer player, PlayerRankData d, String entryId) {
        ArmorSkins.Family kind = CrateOdds.kindOf(ArmorSkins.Crate.COSMETIC, entryId);
        ArmorSkins.Skin card = null;
        for (ArmorSkins.Skin s : CrateOdds.drawable(ArmorSkins.Crate.COSMETIC)) {
            if (s.id().equals(entryId)) card = s;
        }
        // Only mounts and emotes that are drawable from the cosmetics crate can be forged here.
        // Everything else goes through forge().
        if (card == null || (kind != ArmorSkins.Family.MOUNT && kind != ArmorSkins.Family.EMOTE)) {
            tell(player, "Cet objet ne se forge pas (il n'est pas dans la Caisse de cosmetiques).", ChatFormatting.RED);
            return;
        }
        // Ownership uses the same predicate as the draw tables. A coat counts as owned once it is
        // unlocked.
        if (owned(d, ArmorSkins.Crate.COSMETIC).test(entryId)) {
            tell(player, "Tu possedes deja " + card.name() + ".", ChatFormatting.GRAY);
            return;
        }
        int cost = card.rarity().forgeCost();
        if (d.getArmorFragments() < cost) {
            tell(player, "Il te faut " + cost + " eclats pour forger " + card.name() + " (tu en as "
                    + d.getArmorFragments() + ").", ChatFormatting.RED);
            syncState(player, d);
            return;
        }
        // Fragments are taken before the entry is given. The check above guarantees the balance
        // doesn't go negative.
        d.addArmorFragments(-cost);
        giveEntry(d, kind, entryId);
        player.sendSystemMessage(Component.literal("⚒ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(kind == ArmorSkins.Family.MOUNT ? "Monture forgee : " : "Emote forgee : ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(card.name()).withStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(card.rarity().color())).withBold(true)))
                .append(Component.literal("  (-" + cost + " eclats)").withStyle(ChatFormatting.GRAY)));
        player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.MASTER, 0.6F, 1.2F);
        Ranks.LOGGER.info("{} forged {} ({} fragments)", player.getName().getString(), entryId, cost);
        syncState(player, d);
        if (kind == ArmorSkins.Family.MOUNT) {
            MountService.syncState(player, d);
        } else {
            EmoteService.syncState(player, d);
        }
    }

    /** Forges an armour or weapon skin with fragments. Shop-only and premium skins can't be
     *  forged. */
    private static void forge(ServerPlayer player, PlayerRankData d, String skinId, boolean weapon) {
        ArmorSkins.Skin s = weapon ? WeaponSkins.byId(skinId) : ArmorSkins.byId(skinId);
        if (s == null) return;
        // Shop-only and premium skins are refused before the ownership and cost checks.
        if (SkinVariantsShop.isShopOnly(skinId)) {
            tell(player, s.name()
                    + " ne se forge pas : il s'obtient uniquement dans la boutique de vote, avec des Clefs de Vote.",
                    ChatFormatting.RED);
            syncState(player, d);
            return;
        }
        if (SkinPremium.isPremium(skinId)) {
            tell(player, s.name()
                    + " ne se forge pas : c'est un motif premium, uniquement dans la Caisse Prestige (Super clefs).",
                    ChatFormatting.RED);
            syncState(player, d);
            return;
        }
        if (weapon ? d.ownsWeaponSkin(skinId) : d.ownsArmorSkin(skinId)) {
            tell(player, "Tu possedes deja " + s.name() + ".", ChatFormatting.GRAY);
            return;
        }
        int cost = s.rarity().forgeCost();
        if (d.getArmorFragments() < cost) {
            tell(player, "Il te faut " + cost + " fragments pour forger " + s.name() + " (tu en as "
                    + d.getArmorFragments() + ").", ChatFormatting.RED);
            syncState(player, d);
            return;
        }
        d.addArmorFragments(-cost);
        if (weapon) {
            d.addWeaponSkin(skinId);
        } else {
            d.addArmorSkin(skinId);
        }
        player.sendSystemMessage(Component.literal("⚒ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(weapon ? "Skin d'arme forge : " : "Skin forge : ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(s.name()).withStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(s.rarity().color())).withBold(true)))
                .append(Component.literal("  (-" + cost + " fragments)").withStyle(ChatFormatting.GRAY)));
        player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.MASTER, 0.6F, 1.2F);
        syncState(player, d);
    }

    /** Sends a thrown trident's weapon skin to the players tracking it. */
    public static void onEntityJoin(Entity entity) {
        // Covers players who are already tracking the trident when it spawns. onStartTracking
        // covers players who come into range later, so both are needed.
        if (entity instanceof ThrownTrident trident) {
            String skin = WeaponSkins.skinOf(trident.getWeaponItem());
            if (skin != null) {
                PacketDistributor.sendToPlayersTrackingEntity(trident,
                        new WeaponSkinEntityPacket(trident.getId(), skin));
            }
        }
    }

    /** Sends a thrown trident's weapon skin to a player who starts tracking it. */
    public static void onStartTracking(Entity target, ServerPlayer player) {
        if (target instanceof ThrownTrident trident) {
            String skin = WeaponSkins.skinOf(trident.getWeaponItem());
            if (skin != null) {
                PacketDistributor.sendToPlayer(player, new WeaponSkinEntityPacket(trident.getId(), skin));
            }
        }
    }

    public static void tick(MinecraftServer server) {
        // The clock advances even with nothing queued, so the grouping window in queueAnnounce
        // measures real ticks.
        announceClock++;
        if (pendingAnnounces.isEmpty()) return;
        Iterator<PendingAnnounce> it = pendingAnnounces.iterator();
        while (it.hasNext()) {
            PendingAnnounce a = it.next();
            // Pre-decrement: a group queued with a delay of 10 is announced on the 10th tick after
            // it was queued. The Iterator is used so the group can be removed during the loop.
            if (--a.ticksLeft > 0) continue;
            it.remove();
            announce(server, a);
        }
    }

    /** Broadcasts one group's loot line (drops below the configured rarity are left out, a
     *  vanished player is never announced) and plays the rarity sounds. */
    private static void announce(MinecraftServer server, PendingAnnounce a) {
        RanksConfig cfg = Ranks.getConfig();
        int min = cfg != null ? cfg.getCrateAnnounceMinRarity() : 0;
        // A negative minimum rarity turns announcements off entirely.
        if (min < 0 || a.drops.isEmpty()) return;
        ServerPlayer online = server.getPlayerList().getPlayer(a.uuid);
        // A vanished player is never announced, and the drops are dropped along with the group.
        if (VanishService.isVanished(a.uuid)) return;
        List<LootLine.Drop> listed = new ArrayList<>();
        for (LootLine.Drop d : a.drops) {
            // Drops below the minimum rarity and drops with no entry are kept off the line. The
            // count passed to lootLine is still a.drops.size(), which includes them.
            if (d.entry() != null && d.rarity().ordinal() >= min) listed.add(d);
        }
        if (listed.isEmpty()) return;
        listed.sort((x, y) -> y.rarity().ordinal() - x.rarity().ordinal());
        // The line names the crate only when every drop came from the same one.
        String crateId = a.drops.get(0).crateId();
        for (LootLine.Drop d : a.drops) {
            if (!d.crateId().equals(crateId)) {
                crateId = null;
                break;
            }
        }
        server.getPlayerList().broadcastSystemMessage(
                ChatLines.lootLine(server, a.uuid, a.playerName, a.drops.size(), crateId, listed), false);
        if (cfg != null && !cfg.isCrateAnnounceSound()) return;
        ArmorSkins.Rarity best = new LootLine.Loot(a.playerName, listed).best();
        // An Epic draw plays a positional sound at the winner with no excluded player. Legendary
        // or better plays a notify sound to every other player online.
        if (best == ArmorSkins.Rarity.EPIQUE && online != null) {
            online.level().playSound(null, online.getX(), online.getY(), online.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.3F);
        } else if (best.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal()) {
            boolean mythic = best == ArmorSkins.Rarity.MYTHIQUE;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getUUID().equals(a.uuid)) continue;
                p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.45F,
                        mythic ? 1.6F : 1.35F);
                if (mythic) {
                    p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.MASTER, 0.6F, 1.2F);
                }
            }
        }
    }

    public static void clear() {
        // Drops every queued announcement without broadcasting it.
        pendingAnnounces.clear();
    }

    private static void tell(ServerPlayer player, String text, ChatFormatting color) {
        player.sendSystemMessage(Component.literal("[Armures] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }

}
