/*
 * Connects the sponsorship engine to a NeoForge server. Sponsorship here means giving another
 * player timed Mecene VIP. One engine is built and cached per world save directory. Player
 * profiles are adapted to the engine's Vip and Accounts views. Login and once-a-minute hooks
 * settle VIP time and open transactions. Admin commands deliver and cancel shop transactions, and
 * player commands choose a sponsor and show status. Outcomes are told to the sponsor and the buyer
 * in chat when they are online. Otherwise the text is queued as a notice on their profile, and
 * onLogin shows and clears those notices later. Every entry point fetches the engine through
 * engine(server) and reads time through now().
 */
package com.solvinix.economy;

import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.SponsorConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.VipSponsorship;
import com.solvinix.data.VipTier;
import com.solvinix.network.SyncPlayerRankPacket;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
 * Wires {@link SponsorEngine} onto the game.
 */
@EventBusSubscriber(modid = "ranks")
public final class SponsorService {

    /**
     * The class holds only static members and event handlers, so no instance is ever made.
     */
    private SponsorService() {}

    /** "Mecene" green. */
    public static final int COLOR = 0x55FF55;

    /**
     * The pattern is day/month/year. date() applies it in the server's default time zone, so the
     * same instant can show a different day on servers in other zones.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Cached engine, guarded by the class lock in engine() and onServerStopped. It is null until
     * first use and again after the server stops.
     */
    private static SponsorEngine engine;
    /**
     * The normalized absolute directory the cached engine was built for. engine() compares against
     * it to detect that a different world is now loaded.
     */
    private static Path engineDir;

    /** Offset added to the wall clock (ms). */
    static volatile long clockOffsetMs = 0L;

    /**
     * Every timestamp this class passes to the rules, the engine and the ledger comes from here.
     * The offset therefore shifts settlement, windows and ledger times together. For example, an
     * offset of 86400000 makes everything behave as if it were one day later.
     */
    static long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    // ------------------------------------------------------------------
    // Engine lifecycle
    // ------------------------------------------------------------------

    public static synchronized SponsorEngine engine(MinecraftServer server) {
        // The path is normalized and made absolute so that equals() against engineDir gives the
        // same result however the world path is spelled.
        Path dir = server.getWorldPath(LevelResource.ROOT)
                .resolve("ranks").toAbsolutePath().normalize();
        // The engine is rebuilt when none exists yet or when the world directory differs from the
        // one it was built for. A new ledger is then read from the new directory.
        if (engine == null || !dir.equals(engineDir)) {
            SponsorLedger l = new SponsorLedger(dir);
            engine = new SponsorEngine(l, new Profiles(server), SponsorConfig.settings());
            engineDir = dir;
            // Logs the ledger file, its known transaction count and, only when some exist, how
            // many unreadable lines were skipped while loading.
            Ranks.LOGGER.info("[parrainage] ledger {}: {} transaction(s) known{}",
                    l.file(), l.transactionCount(),
                    l.badLines() > 0 ? ", " + l.badLines() + " unreadable line(s) skipped" : "");
        }
        // Settings are pushed on every call, including when the cached engine is reused. A changed
        // SponsorConfig therefore takes effect at the next command, login or minute tick without a
        // rebuild.
        engine.settings(SponsorConfig.settings());
        return engine;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Takes the same lock as the synchronized engine(), so a stop cannot interleave with a
        // build. The next engine() call after a stop reopens the ledger from disk.
        synchronized (SponsorService.class) {
            engine = null;
            engineDir = null;
        }
        // The clock offset is volatile and is reset outside the lock. A restarted server therefore
        // starts from the real wall clock.
        clockOffsetMs = 0L;
    }

    // ------------------------------------------------------------------
    // The one seam over PlayerRankData
    // ------------------------------------------------------------------

    static final class ProfileVip implements SponsorRules.Vip {
        /**
         * Live view over one profile for SponsorRules. Every getter reads PlayerRankData directly,
         * and set() writes straight back, with no copy or caching in between.
         */
        final PlayerRankData d;

        ProfileVip(PlayerRankData d) {
            this.d = d;
        }

        @Override
        public VipTier tier() {
            return d.getVipTier();
        }

        @Override
        public long expiry() {
            return d.getVipExpiry();
        }

        @Override
        public boolean sponsored() {
            return d.getVipSponsorship().active();
        }

        @Override
        public long reserveMs() {
            return d.getVipSponsorship().reserveMs();
        }

        /**
         * set() normalizes before writing. A null tier becomes NONE. Tier NONE forces expiry 0,
         * and a negative expiry is clamped to 0. The sponsored flag is kept only for a MECENE tier
         * with a positive expiry. The reserve is stored as given. For example, set(MECENE, 0,
         * true, r) stores MECENE with expiry 0 and the flag off.
         */
        @Override
        public void set(VipTier tier, long expiry, boolean sponsored, long reserveMs) {
            VipTier t = tier == null ? VipTier.NONE : tier;
            d.setVipTier(t);
            d.setVipExpiry(t == VipTier.NONE ? 0 : Math.max(0, expiry));
            // The check uses the raw expiry argument, not the clamped value. A negative expiry
            // therefore also clears the flag.
            d.getVipSponsorship().setActive(sponsored && t == VipTier.MECENE && expiry > 0);
            d.getVipSponsorship().setReserveMs(reserveMs);
        }
    }

    /** The engine's {@link SponsorEngine.Accounts}, backed by the profiles. */
    private record Profiles(MinecraftServer server) implements SponsorEngine.Accounts {
        /**
         * Resolves a name or UUID to a player who has a saved profile. It returns null when there
         * is no database or the input is null or blank. SuperKeyService is tried first, and its id
         * counts only if a profile loads for it. Otherwise loaded profiles are scanned for a
         * case-insensitive name match.
         */
        @Override
        public UUID known(String nameOrUuid) {
            RanksDatabase db = Ranks.getDatabase();
            if (db == null || nameOrUuid == null || nameOrUuid.isBlank()) return null;
            SuperKeyService.Target t = SuperKeyService.resolve(server, nameOrUuid);
            if (t != null && db.loadOffline(t.id()) != null) return t.id();
            // The fallback only sees profiles currently loaded in the database, not every stored
            // one.
            for (PlayerRankData d : db.getAllLoaded()) {
                if (nameOrUuid.equalsIgnoreCase(d.getPlayerName())) return d.getPlayerUuid();
            }
            return null;
        }

        /**
         * Prefers the live game-profile name of an online player. Otherwise it uses the stored
         * profile name, and an empty string when no database or profile exists.
         */
        @Override
        public String name(UUID id) {
            ServerPlayer on = server.getPlayerList().getPlayer(id);
            if (on != null) return on.getGameProfile().getName();
            RanksDatabase db = Ranks.getDatabase();
            PlayerRankData d = db != null ? db.loadOffline(id) : null;
            return d != null ? d.getPlayerName() : "";
        }

        /**
         * Returns null when there is no database, the id is null or no profile loads. Otherwise it
         * returns a fresh ProfileVip over the loaded data.
         */
        @Override
        public SponsorRules.Vip vip(UUID id) {
            RanksDatabase db = Ranks.getDatabase();
            PlayerRankData d = (db == null || id == null) ? null : db.loadOffline(id);
            return d == null ? null : new ProfileVip(d);
        }

        /**
         * Applies the engine's result for a sponsor. Only ProfileVip views are handled, and any
         * other Vip is ignored. An online sponsor gets a client resync and, when there is text, a
         * chat message with a possible toast. An offline sponsor gets the text queued as a notice.
         * The profile is saved in both cases.
         */
        @Override
        public void commit(UUID id, SponsorRules.Vip v, SponsorEngine.Outcome o) {
            if (!(v instanceof ProfileVip pv)) return;
            ServerPlayer on = server.getPlayerList().getPlayer(id);
            // The text is computed before the online check. A null text still leaves the online
            // client resynced and the profile saved, but nothing is said or queued.
            String text = sponsorText(o, pv);
            if (on != null) {
                refresh(on, pv.d);
                if (text != null) tellSponsor(on, o, text);
            } else if (text != null) {
                pv.d.getVipSponsorship().addNotice(text);
            }
            Ranks.getDatabase().savePlayerData(pv.d);
        }
    }

    /**
     * Lets the rest of the mod react to the VIP change, then sends the full rank data to the
     * client so its view matches the server's.
     */
    private static void refresh(ServerPlayer p, PlayerRankData d) {
        Ranks.onVipChanged(p);
        PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
    }

    // ------------------------------------------------------------------
    // Grant rules
    // ------------------------------------------------------------------

    /**
     * RENEW. A paid Patron grade is about to be applied: bank the running
     * sponsored time so it resumes after.
     */
    public static void beforePurchase(ServerPlayer p, PlayerRankData d) {
        // Null player or profile means nothing to bank.
        if (p == null || d == null) return;
        ProfileVip pv = new ProfileVip(d);
        // bankForPurchase writes through the ProfileVip and returns the banked milliseconds. Zero
        // or less means nothing was banked, so nothing is logged or said.
        long banked = SponsorRules.bankForPurchase(pv, now());
        if (banked <= 0) return;

        // The "bank" ledger line records the banked milliseconds, and the player is told how many
        // days wait in reserve.
        info(p.server, "bank", p.getUUID(), p.getGameProfile().getName(), banked, null);
        p.sendSystemMessage(prefix().append(Component.literal("Tes " + days(banked)
                + " de Mecene de parrainage restent en reserve : ils reprendront apres ce grade.")
                .withStyle(ChatFormatting.GRAY)));
    }

    /**
     * REMOVE. Staff wipes the VIP while a sponsored Mecene runs: drop
     * the running time AND the reserve.
     */
    public static void beforeStaffRemove(CommandSourceStack src, ServerPlayer p, PlayerRankData d) {
        if (p == null || d == null) return;
        VipSponsorship s = d.getVipSponsorship();
        // Staff removal only touches sponsorship state when a sponsored period is running. A
        // bought VIP without an active sponsorship passes through untouched.
        if (!s.active()) return;

        // held() is read before both fields are cleared, so the staff_clear line records how much
        // sponsored time was dropped. The acting staff name is included when a command source
        // exists.
        long gone = SponsorRules.held(new ProfileVip(d), now());
        s.setActive(false);
        s.setReserveMs(0);
        info(p.server, "staff_clear", p.getUUID(), p.getGameProfile().getName(), gone,
                src == null ? null : src.getTextName());
    }

    /** RESET. The player starts over: nothing of the old story remains. */
    public static void onReset(PlayerRankData d) {
        // clear() is called on the profile's sponsorship record, for a non-null profile only.
        if (d != null) d.getVipSponsorship().clear();
    }

    /**
     * Settles the sponsored time at login: an ended sponsored period and a
     * reserve that starts now are queued as notices.
     */
    public static void settleAtLogin(ServerPlayer p, PlayerRankData d) {
        ProfileVip pv = new ProfileVip(d);
        // settle() applies its changes through the ProfileVip. When it reports no change, no
        // notice or ledger line is written.
        SponsorRules.Settled st = SponsorRules.settle(pv, now());
        if (!st.changed()) return;
        VipSponsorship s = d.getVipSponsorship();
        // A notice is queued only when the ended period was sponsored. A bought VIP ending while
        // away produces no notice here.
        if (st.ended() != VipTier.NONE && st.endedSponsored()) {
            s.addNotice("Ton grade Mecene de parrainage s'est termine pendant ton absence.");
            info(p.server, "end", p.getUUID(), p.getGameProfile().getName(), 0, null);
        }
        // A positive started value is the reserved time that has just begun running. It is queued
        // as a notice rather than sent to chat, so onLogin can show it with the other queued
        // notices.
        if (st.started() > 0) {
            s.addNotice("Tes " + days(st.started()) + " de Mecene de parrainage en reserve commencent maintenant !");
            info(p.server, "start", p.getUUID(), p.getGameProfile().getName(), st.started(), null);
        }
    }

    /**
     * Online settlement: once the VIP is due, or no VIP runs while a reserve
     * waits, settle it right away and tell the player.
     */
    public static void checkExpiry(ServerPlayer p, PlayerRankData d) {
        if (p == null || d == null) return;
        // Due means a positive expiry that has been reached. An expiry of 0 never counts as due,
        // and infoCommand shows such a VIP as permanent.
        boolean due = d.getVipExpiry() > 0 && now() >= d.getVipExpiry();
        // Settlement also runs when no VIP is held but a reserve is waiting. For example, tier
        // NONE with a 3-day reserve starts the reserve on the next check.
        if (!due && !(d.getVipTier() == VipTier.NONE && d.getVipSponsorship().reserveMs() > 0)) return;
        SponsorRules.Settled st = SponsorRules.settle(new ProfileVip(d), now());
        if (!st.changed()) return;

        // The client is resynced before any message so the displayed rank already matches what the
        // message says.
        refresh(p, d);
        // The expiry message differs for sponsored and bought VIP. Only the sponsored case writes
        // an "end" ledger line.
        if (st.ended() != VipTier.NONE) {
            p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(st.endedSponsored()
                            ? "Ton grade Mecene de parrainage a expire."
                            : "Votre VIP a expire.").withStyle(ChatFormatting.RED)));
            if (st.endedSponsored()) info(p.server, "end", p.getUUID(), p.getGameProfile().getName(), 0, null);
        }
        if (st.started() > 0) {
            p.sendSystemMessage(prefix().append(Component.literal("Tes " + days(st.started())
                    + " de Mecene de parrainage en reserve commencent maintenant !")
                    .withStyle(ChatFormatting.GREEN)));
            info(p.server, "start", p.getUUID(), p.getGameProfile().getName(), st.started(), null);
        }
        // The profile is saved only after a real change, because the unchanged path returned
        // earlier.
        Ranks.getDatabase().savePlayerData(d);
    }

    // ------------------------------------------------------------------
    // Periodic settlement
    // ------------------------------------------------------------------

    public static void tickMinute(MinecraftServer server) {
        if (server == null) return;
        SponsorEngine eng = engine(server);
        // With no open transactions, the minute tick skips the sweep. engine() has still refreshed
        // the settings by this point.
        if (eng.ledger().open().isEmpty()) return;     // nothing open, nothing to sweep
        // Each outcome returned by sweep() is logged with its note and reported to its buyer,
        // online or through the buyer's notice queue.
        for (SponsorEngine.Outcome o : eng.sweep(now())) {
            Ranks.LOGGER.info("[parrainage] txn {} of {} expired ({})", o.txn(), o.buyerName(), o.note());
            tellBuyer(server, o);
        }
    }

    /**
     * On join: pending transactions whose sponsor is this player get
     * credited, then the buyer is informed (online or in his inbox).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs at the lowest priority, so notices queued by other login handlers at higher
        // priority are already present when the queue is shown below.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // Only a loaded profile goes further. Without one, no pending transaction is resolved for
        // this player at login.
        if (d == null) return;

        SponsorEngine eng = engine(p.server);
        // Pending transactions naming this player as sponsor are resolved now. Each outcome is
        // logged and its buyer informed.
        for (SponsorEngine.Outcome o : eng.resolveLogin(p.getUUID(), p.getGameProfile().getName(), now())) {
            Ranks.LOGGER.info("[parrainage] pending txn {} of {} -> {}: {}",
                    o.txn(), o.buyerName(), p.getGameProfile().getName(), o.status());
            tellBuyer(p.server, o);
        }

        // Queued notices are shown, then the client is resynced once.
        VipSponsorship s = d.getVipSponsorship();
        // Notices are shown in queue order and then cleared. The resync and save happen only when
        // there was at least one notice.
        if (!s.notices().isEmpty()) {
            for (String n : s.notices()) {
                p.sendSystemMessage(prefix().append(Component.literal(n).withStyle(ChatFormatting.GREEN)));
            }
            s.notices().clear();
            refresh(p, d);
            db.savePlayerData(d);
        }

        // Reminder for buyers still inside their window.
        SponsorLedger.Txn w = eng.openWindow(p.getUUID(), now());
        if (w != null) {
            p.sendSystemMessage(prefix().append(Component.literal(
                    "Tu n'as pas encore choisi de parrain pour ton grade Patron : il recevra "
                            + SponsorRules.daysLabel(w.days) + " de Mecene. /rank vip parrain <pseudo>"
                            + " avant le " + date(w.until) + ".")
                    .withStyle(ChatFormatting.YELLOW)).append(suggestButton()));
        }
    }

    // ------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------

    private static MutableComponent prefix() {
        // A new component is built on each call because callers append to the result. A shared
        // instance would accumulate every appended message.
        return Component.empty()
                .append(Component.literal("♥ Parrainage")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR)).withBold(true)))
                .append(Component.literal(" : ")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR))));
    }

    /**
     * Converts milliseconds to a day count through SponsorRules.days, then to its display label.
     */
    private static String days(long ms) {
        return SponsorRules.daysLabel(SponsorRules.days(ms));
    }

    /**
     * A timestamp of zero or less shows as "-", so unset deadlines and missing ledger times print
     * a dash instead of a 1970 date.
     */
    private static String date(long epochMs) {
        return epochMs <= 0 ? "-" : DATE.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
    }

    /** What the sponsor hears about an outcome (null = say nothing). */
    static String sponsorText(SponsorEngine.Outcome o, ProfileVip pv) {
        String buyer = o.buyerName().isEmpty() ? "Un joueur" : o.buyerName();
        if (o.status() == SponsorEngine.Status.CANCELLED) {
            return o.removed() > 0
                    ? "Parrainage de " + buyer + " annule (achat rembourse) : " + days(o.removed())
                    + " de Mecene retires." : null;
        }
        if (o.status() != SponsorEngine.Status.DELIVERED || o.credit() == null) return null;

        SponsorRules.Credit c = o.credit();
        if (c.granted() <= 0) {
            return buyer + " t'a choisi comme parrain, mais ton Mecene de parrainage est deja au plafond ("
                    + SponsorRules.daysLabel(SponsorConfig.settings().maxDays()) + ").";
        }
        // The capped suffix is added only when the rules cut the grant down to the configured
        // ceiling.
        String capped = c.capped()
                ? " (plafond de " + SponsorRules.daysLabel(SponsorConfig.settings().maxDays()) + " atteint)" : "";
        if (c.reserved()) {
            return buyer + " t'a choisi comme parrain : " + days(c.granted()) + " de Mecene mis en reserve"
                    + capped + ". Ils commenceront quand ton grade " + pv.tier().getDisplayName() + " s'arretera.";
        }
        return buyer + " t'a choisi comme parrain : grade Mecene pour " + days(c.granted()) + " !" + capped;
    }

    private static void tellSponsor(ServerPlayer p, SponsorEngine.Outcome o, String text) {
        // Only a delivery that granted positive time counts as good. Only a good outcome gets
        // green text, the toast with the buyer's head and the sound. Anything else is yellow text
        // alone.
        boolean good = o.status() == SponsorEngine.Status.DELIVERED
                && o.credit() != null && o.credit().granted() > 0;
        p.sendSystemMessage(prefix().append(Component.literal(text)
                .withStyle(good ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
        if (!good) return;
        SponsorRules.Credit c = o.credit();
        RanksPopups.toast(p, RanksPopups.headIcon(o.buyer()),
                Component.literal(o.buyerName() + " t'a choisi comme parrain !")
                        .withStyle(st -> st.withColor(0xB8FFB8)),
                Component.literal((c.reserved() ? "Mecene en reserve : " : "Grade Mecene : ")
                                + days(c.granted()))
                        .withStyle(st -> st.withColor(COLOR)),
                COLOR);
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.8f, 1.2f);
    }

    /** What the buyer hears about an outcome (null = say nothing). */
    static String buyerText(SponsorEngine.Outcome o) {
        String sponsor = o.sponsorName();
        return switch (o.status()) {
            case DELIVERED -> {
                SponsorRules.Credit c = o.credit();
                // A missing credit or a grant of zero or less is worded as the sponsor having
                // reached their ceiling.
                String what = c == null || c.granted() <= 0
                        ? " a atteint son plafond de Mecene de parrainage"
                        : " recoit " + days(c.granted()) + " de Mecene"
                        + (c.reserved() ? " (en reserve apres son grade actuel)" : "");
                yield switch (o.via()) {
                    case "connexion" -> "Ton parrain " + sponsor + " vient d'arriver sur le serveur : il"
                            + what + ". Merci !";
                    case "jeu" -> "C'est fait : ton parrain " + sponsor + what + ". Merci pour ton soutien !";
                    default -> "Merci pour ton grade Patron ! Ton parrain " + sponsor + what + ".";
                };
            }
            case PENDING -> "Merci pour ton grade Patron ! Ton parrain " + sponsor
                    + " n'est jamais venu sur le serveur : il recevra " + SponsorRules.daysLabel(o.days())
                    + " de Mecene a sa premiere connexion (avant le " + date(o.until()) + ").";
            // The self-sponsor remark is added only for the "auto-parrainage refuse" note. The
            // buyer still gets the window instructions.
            case WINDOW -> "Merci pour ton grade Patron !"
                    + ("auto-parrainage refuse".equals(o.note()) ? " (Tu ne peux pas etre ton propre parrain.)" : "")
                    + " Choisis un parrain qui recevra " + SponsorRules.daysLabel(o.days())
                    + " de Mecene : /rank vip parrain <pseudo>"
                    + " (avant le " + date(o.until()) + ").";
            // An empty sponsor name means the window lapsed without a choice. A non-empty one
            // means the named sponsor never logged in before the deadline.
            case EXPIRED -> "auto-parrainage".equals(o.note()) ? null
                    : o.sponsorName().isEmpty()
                    ? "Le delai pour choisir un parrain pour ton achat Patron est passe."
                    : "Ton parrain " + sponsor + " ne s'est pas connecte a temps : son grade Mecene"
                    + " de parrainage est perdu.";
            default -> null;
        };
    }

    /**
     * Nothing is sent when there is no text or no buyer id. An online buyer gets chat, with the
     * choose button only for WINDOW. An offline buyer's text is queued on the loaded profile and
     * saved.
     */
    private static void tellBuyer(MinecraftServer server, SponsorEngine.Outcome o) {
        String text = buyerText(o);
        if (text == null || o.buyer() == null) return;
        ServerPlayer on = server.getPlayerList().getPlayer(o.buyer());
        if (on != null) {
            MutableComponent m = prefix().append(Component.literal(text).withStyle(ChatFormatting.GREEN));
            if (o.status() == SponsorEngine.Status.WINDOW) {
                m.append(suggestButton());
            }
            on.sendSystemMessage(m);
            return;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.loadOffline(o.buyer()) : null;
        // Without a profile the text is dropped.
        if (d == null) return;                         // unknown buyer: the ledger line is the only trace
        d.getVipSponsorship().addNotice(text);
        db.savePlayerData(d);
    }

    /** "[Choisir]": clicking pre-fills the command in the chat. */
    private static net.minecraft.network.chat.MutableComponent suggestButton() {
        // SUGGEST_COMMAND fills the chat input with the command and a trailing space, ready for
        // the sponsor's name, instead of running it.
        return Component.literal(" [Choisir]").withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(COLOR)).withBold(true).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/rank vip parrain "))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Tape le pseudo de ton parrain"))));
    }

    /** Informational ledger line for the grant rules (bank/staff_clear/start/end). */
    private static void info(MinecraftServer server, String op, UUID id, String name, long ms, String by) {
        // With no server, no ledger line is written. The id must be non-null because its string
        // form is stored. A null name is stored as "?". The ms and by fields are added only when
        // positive and non-null respectively. The line is time-stamped with now().
        if (server == null) return;
        com.google.gson.JsonObject e = new com.google.gson.JsonObject();
        e.addProperty("op", op);
        e.addProperty("player", name == null ? "?" : name);
        e.addProperty("uuid", id.toString());
        if (ms > 0) e.addProperty("ms", ms);
        if (by != null) e.addProperty("by", by);
        engine(server).ledger().append(e, now());
    }

    // ------------------------------------------------------------------
    // Credit sources
    // ------------------------------------------------------------------

    // --- Path A: the admin delivery -----------------------------------

    /**
     * {@code /rank admin vip parrain livrer <acheteur> <jours> <txn> [parrain]}:
     * delivery of a Patron purchase paid on the shop. The {@code txn} id is
     * the key: a replay answers "already treated", never gives twice.
     */
    public static int deliverCommand(CommandSourceStack src, String args) {
        // Null arguments become an empty token list. Trimmed input is split on runs of whitespace.
        // Fewer than three tokens gives the usage message.
        String[] tok = args == null ? new String[0] : args.trim().split("\\s+");
        if (tok.length < 3 || tok[0].isEmpty()) {
            fail(src, "Usage : /rank admin vip parrain livrer <acheteur> <jours> <transaction> [parrain]");
            return 0;
        }
        int days;
        try {
            // A non-numeric day count is refused before any lookup or ledger access.
            days = Integer.parseInt(tok[1]);
        } catch (NumberFormatException e) {
            fail(src, "Nombre de jours invalide : " + tok[1]);
            return 0;
        }
        // Every token after the transaction id is joined with single spaces into the sponsor name.
        // For example, "Steve 30 T1 Alex" gives buyer Steve, 30 days, transaction T1 and sponsor
        // Alex. Without a fourth token the sponsor is "", which leaves the choice to the buyer's
        // window.
        String sponsor = tok.length > 3 ? String.join(" ", Arrays.copyOfRange(tok, 3, tok.length)) : "";
        return deliver(src, tok[0], days, tok[2], sponsor);
    }

    /**
     * Buyer pseudo/UUID, Patron days, shop transaction id, and the
     * sponsor's pseudo ("" = no sponsor, the buyer chooses in game within
     * the window).
     */
    public static int deliver(CommandSourceStack src, String buyerArg, int patronDays, String txn, String sponsorArg) {
        MinecraftServer server = src.getServer();
        // With no database, the delivery is refused before the ledger is touched.
        if (Ranks.getDatabase() == null) {
            fail(src, "Base de donnees indisponible : rien fait.");
            return 0;
        }
        // An unknown buyer is refused without writing to the ledger. The same transaction id can
        // therefore be delivered again later.
        SuperKeyService.Target b = SuperKeyService.resolve(server, buyerArg);
        if (b == null) {
            fail(src, "Acheteur inconnu : " + buyerArg
                    + " (utilise son UUID). Rien fait, la transaction pourra etre relancee.");
            Ranks.LOGGER.warn("[parrainage] delivery for unknown buyer '{}' (txn {}) refused", buyerArg, txn);
            return 0;
        }
        // The engine keys on the transaction id, and a replayed id comes back as DUPLICATE. Each
        // delivery is logged with its status, the sponsor and any note.
        SponsorEngine.Outcome o = engine(server).deliver(b.id(), b.name(), sponsorArg, patronDays, txn, by(src), now());
        Ranks.LOGGER.info("[parrainage] livrer {} {}j txn {} parrain '{}' by {}: {} {}{}",
                b.name(), patronDays, txn, sponsorArg, by(src), o.status(),
                o.sponsorName(), o.note().isEmpty() ? "" : " (" + o.note() + ")");

        // A failure only reports to the command source, and the buyer hears nothing. A success
        // reports to staff, then informs the buyer. The return value is 1 on success and 0
        // otherwise.
        if (!o.ok()) {
            fail(src, failText(o));
            return 0;
        }
        ok(src, adminText(o));
        tellBuyer(server, o);
        return 1;
    }

    /**
     * A delivered outcome shows the granted days with reserve and capped flags, or "0 jour" at the
     * ceiling. A pending or window outcome shows its deadline. Any other status prints its raw
     * name and transaction id.
     */
    private static String adminText(SponsorEngine.Outcome o) {
        String note = o.note().isEmpty() ? "" : " [" + o.note() + "]";
        return switch (o.status()) {
            case DELIVERED -> {
                SponsorRules.Credit c = o.credit();
                yield "Transaction " + o.txn() + " : " + o.sponsorName() + " parrain de " + o.buyerName() + ", "
                        + (c.granted() <= 0 ? "plafond atteint (0 jour)"
                        : days(c.granted()) + " de Mecene" + (c.reserved() ? " en reserve" : "")
                        + (c.capped() ? " (plafonne)" : "")) + note + ".";
            }
            case PENDING -> "Transaction " + o.txn() + " : " + o.sponsorName()
                    + " jamais venu, en attente jusqu'au " + date(o.until()) + note + ".";
            case WINDOW -> "Transaction " + o.txn() + " : pas de parrain, " + o.buyerName()
                    + " peut le choisir en jeu jusqu'au " + date(o.until()) + note + ".";
            default -> o.status() + " " + o.txn() + note;
        };
    }

    /**
     * Maps each refusal status to a staff message. Unlisted statuses fall back to the engine's
     * note.
     */
    private static String failText(SponsorEngine.Outcome o) {
        return switch (o.status()) {
            case DUPLICATE -> "Transaction " + o.txn() + " deja traitee : rien fait (relance de la boutique ignoree).";
            case DISABLED -> "Parrainage desactive (config parrainage.enabled) : rien fait.";
            case IO_ERROR -> "Impossible d'ecrire le journal du parrainage : rien fait.";
            case NOT_FOUND -> "Transaction inconnue : " + o.txn();
            case ALREADY_CLOSED -> "Transaction " + o.txn() + " deja annulee.";
            default -> "Refuse : " + o.note();
        };
    }

    // --- Path B: the staff cancellation -------------------------------

    /**
     * {@code /rank admin vip parrain annuler <txn> [raison]}: the purchase
     * was refunded. Retrieves ONLY the sponsor benefit; the buyer's
     * {@code PlayerRankData} is untouched.
     */
    public static int cancel(CommandSourceStack src, String txn, String reason) {
        MinecraftServer server = src.getServer();
        // The engine performs the cancellation itself. This method logs the removed milliseconds
        // and formats the reply.
        SponsorEngine.Outcome o = engine(server).cancel(txn, by(src), reason, now());
        Ranks.LOGGER.info("[parrainage] annuler {} by {} ({}): {} removed {} ms",
                txn, by(src), reason, o.status(), o.removed());
        if (!o.ok()) {
            fail(src, failText(o));
            return 0;
        }
        // The transaction is read after cancel() to compare what it granted with what was just
        // removed.
        SponsorLedger.Txn t = engine(server).ledger().txn(o.txn());
        // For a delivered transaction, the used days are granted minus removed, shown only when
        // that is at least one whole day (86400000 ms). The division floors the result. For
        // example, 30 days granted and 20 days removed shows 10 days used, while 1.5 days left
        // over shows 1. Any other note names the state that was closed.
        String what = "delivered".equals(o.note())
                ? days(o.removed()) + " de Mecene de parrainage retires a " + o.sponsorName()
                + (t != null && t.granted - o.removed() >= 86400000L
                ? " (" + SponsorRules.daysLabel((t.granted - o.removed()) / 86400000L) + " deja utilises)" : "")
                : "parrainage " + ("window".equals(o.note()) ? "en attente de choix"
                : "pending".equals(o.note()) ? "en attente de connexion" : "expire")
                + " ferme";
        // The reply states that the bought grade is left unchanged, because cancel() only takes
        // back the sponsor's side.
        ok(src, "Transaction " + o.txn() + " annulee : " + what
                + ". Le grade achete par " + o.buyerName() + " n'est pas modifie ici.");
        return 1;
    }

    // --- Path C: the window (self-service) ----------------------------

    /**
     * {@code /rank vip parrain <pseudo> | aucun}: the buyer picks a sponsor
     * inside the window, or {@code aucun} clears the kept sponsor.
     */
    public static int choose(CommandSourceStack src, String name, boolean shortcut) {
        // Only a player can run this, because the buyer is the sender.
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            fail(src, "Commande reservee aux joueurs.");
            return 0;
        }
        SponsorEngine.Outcome o = engine(p.server).choose(p.getUUID(), p.getGameProfile().getName(), name, now());
        Ranks.LOGGER.info("[parrainage] {} /rank vip parrain {}: {} {}",
                p.getGameProfile().getName(), name, o.status(), o.txn());

        // Maps the engine's status to the player's message. A delivery reuses the buyer's own
        // text. The default covers every status not listed and explains how and when a sponsor can
        // be chosen. The color and return value follow o.ok().
        String text = switch (o.status()) {
            case DELIVERED -> buyerText(o);
            case DISABLED -> "Le parrainage VIP est desactive sur ce serveur.";
            case IO_ERROR -> "Erreur d'enregistrement, reessaie plus tard.";
            case KEPT -> o.sponsorName() + " sera ton parrain a ton prochain renouvellement Patron"
                    + " (un seul parrain par mois paye).";
            case KEEP_CLEARED -> "Plus de parrain garde : a ton prochain achat Patron, tu pourras en choisir un.";
            case SELF -> "Tu ne peux pas etre ton propre parrain.";
            case UNKNOWN -> "Joueur inconnu : " + name + ". Ton parrain doit deja etre venu sur le serveur.";
            case INVALID -> "Pseudo invalide : " + name;
            default -> "Tu n'as pas d'achat Patron en attente de parrain."
                    + " Le parrain se choisit apres l'achat d'un grade Patron sur la boutique ("
                    + SponsorRules.daysLabel(SponsorConfig.settings().windowDays()) + " pour le choisir).";
        };
        boolean good = o.ok();
        p.sendSystemMessage(prefix().append(Component.literal(text)
                .withStyle(good ? ChatFormatting.GREEN : ChatFormatting.RED)));
        return good ? 1 : 0;
    }

    // --- /rank vip parrain (no args): where am I at --------------------

    public static int status(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        RanksDatabase db = Ranks.getDatabase();
        // Requires both an online player and a loaded profile. Either missing gives the
        // players-only message.
        PlayerRankData d = p != null && db != null ? db.get(p.getUUID()) : null;
        if (p == null || d == null) {
            fail(src, "Commande reservee aux joueurs.");
            return 0;
        }
        SponsorEngine eng = engine(p.server);
        // A single time value is used for every line, so the window, remaining time and reserve
        // agree.
        long now = now();

        p.sendSystemMessage(prefix().append(Component.literal(
                "Quand tu achetes un grade Patron sur la boutique, le joueur de ton choix (ton parrain)"
                        + " recoit le grade Mecene pour la meme duree.").withStyle(ChatFormatting.GRAY)));
        // Each optional line appears only when it applies: an open window, a kept sponsor, running
        // sponsored time and a waiting reserve.
        SponsorLedger.Txn w = eng.openWindow(p.getUUID(), now);
        if (w != null) {
            p.sendSystemMessage(Component.literal("   A choisir : /rank vip parrain <pseudo> avant le "
                    + date(w.until) + " (" + SponsorRules.daysLabel(w.days) + " de Mecene pour lui).")
                    .withStyle(ChatFormatting.YELLOW).append(suggestButton()));
        }
        if (eng.ledger().keep(p.getUUID()) != null) {
            p.sendSystemMessage(Component.literal("   Parrain garde pour tes renouvellements : "
                    + eng.ledger().keepName(p.getUUID()) + " (/rank vip parrain aucun pour l'enlever).")
                    .withStyle(ChatFormatting.GRAY));
        }
        ProfileVip pv = new ProfileVip(d);
        long run = SponsorRules.remaining(pv, now);
        if (run > 0) {
            p.sendSystemMessage(Component.literal("   Ton Mecene de parrainage : encore " + days(run) + ".")
                    .withStyle(ChatFormatting.GREEN));
        }
        if (pv.reserveMs() > 0) {
            p.sendSystemMessage(Component.literal("   En reserve : " + days(pv.reserveMs())
                    + " de Mecene, apres ton grade actuel.").withStyle(ChatFormatting.GREEN));
        }
        // Counts only DELIVERED transactions naming this player as sponsor. Pending, expired and
        // cancelled ones are left out.
        int kids = 0;
        for (SponsorLedger.Txn x : eng.asSponsor(p.getUUID())) {
            if (x.state == SponsorLedger.State.DELIVERED) kids++;
        }
        if (kids > 0) {
            p.sendSystemMessage(Component.literal("   Achats Patron qui t'ont choisi comme parrain : " + kids)
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    // --- /rank admin vip parrain info <joueur> -------------------------

    public static int infoCommand(CommandSourceStack src, String who) {
        MinecraftServer server = src.getServer();
        // The target is resolved like any other command argument. An unknown name stops before any
        // engine access.
        SuperKeyService.Target t = SuperKeyService.resolve(server, who);
        if (t == null) {
            fail(src, "Joueur inconnu : " + who);
            return 0;
        }
        SponsorEngine eng = engine(server);
        RanksDatabase db = Ranks.getDatabase();
        // The profile is loaded even for an offline player. Without one, the VIP lines are
        // replaced by "no profile".
        PlayerRankData d = db != null ? db.loadOffline(t.id()) : null;
        long now = now();

        MutableComponent m = Component.literal("=== Parrainage VIP : " + t.name() + " ===")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR)).withBold(true));
        if (d == null) {
            m.append(line("Pas de profil (jamais connecte)."));
        } else {
            ProfileVip pv = new ProfileVip(d);
            // No tier shows "aucun". A sponsored VIP shows the remaining time. A bought VIP shows
            // its expiry date, with expiry 0 shown as permanent.
            String vip = d.getVipTier() == VipTier.NONE
                    ? "aucun"
                    : d.getVipTier().getDisplayName()
                    + (pv.sponsored()
                    ? " (parrainage, " + days(SponsorRules.remaining(pv, now)) + " restants)"
                    : " (achete, " + (d.getVipExpiry() == 0 ? "permanent" : "jusqu'au " + date(d.getVipExpiry())) + ")");
            m.append(line("VIP : " + vip));
            // Compares the reserve and the total held sponsored time against the configured
            // maximum days.
            m.append(line("Reserve de parrainage : " + days(pv.reserveMs()) + "  (cumul "
                    + days(SponsorRules.held(pv, now)) + " / plafond "
                    + SponsorRules.daysLabel(SponsorConfig.settings().maxDays()) + ")"));
        }
        UUID keep = eng.ledger().keep(t.id());
        if (keep != null) {
            m.append(line("Parrain garde pour ses renouvellements : " + eng.ledger().keepName(t.id())));
        }
        // The headers give the full counts, while the listings show only the last eight purchases,
        // sponsored transactions and ledger lines.
        List<SponsorLedger.Txn> bought = eng.asBuyer(t.id());
        m.append(Component.literal("\nSes achats Patron (" + bought.size() + ") :")
                .withStyle(ChatFormatting.GOLD));
        for (SponsorLedger.Txn x : last(bought, 8)) m.append(line("  " + txnLine(x, true)));

        List<SponsorLedger.Txn> kids = eng.asSponsor(t.id());
        m.append(Component.literal("\nSes filleuls (" + kids.size() + ") :")
                .withStyle(ChatFormatting.GOLD));
        for (SponsorLedger.Txn x : last(kids, 8)) m.append(line("  " + txnLine(x, false)));

        List<JsonObject> recent = eng.ledger().recent(t.id(), 8);
        m.append(Component.literal("\nJournal (" + recent.size() + " dernieres lignes) :")
                .withStyle(ChatFormatting.GOLD));
        for (JsonObject o : recent) m.append(line("  " + describe(o)));

        // The whole report goes back as one message to the sender only. The false flag keeps it
        // out of the operator broadcast.
        src.sendSuccess(() -> m, false);
        return 1;
    }

    /**
     * The newline is placed in front, so each appended part starts its own line inside the single
     * report message.
     */
    private static net.minecraft.network.chat.MutableComponent line(String s) {
        return Component.literal("\n" + s).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Returns the same list when it has at most n items. Otherwise it returns a copy of the last
     * n. For example, 11 items with n = 8 gives items 3 to 10.
     */
    private static <T> List<T> last(List<T> l, int n) {
        return l.size() <= n ? l : new ArrayList<>(l.subList(l.size() - n, l.size()));
    }

    /**
     * Covers every state in the switch. The two open states also show their deadline.
     */
    private static String stateLabel(SponsorLedger.Txn x) {
        return switch (x.state) {
            case WINDOW -> "choix en jeu jusqu'au " + date(x.until);
            case PENDING -> "attente connexion jusqu'au " + date(x.until);
            case DELIVERED -> "livre";
            case EXPIRED -> "expire";
            case CANCELLED -> "annule";
        };
    }

    /**
     * The buyer's view names the sponsor, or "-" when none was chosen. The sponsor's view names
     * the buyer. The granted amount is shown only when above zero.
     */
    private static String txnLine(SponsorLedger.Txn x, boolean asBuyer) {
        String who = asBuyer
                ? "parrain " + (x.sponsorName.isEmpty() ? "-" : x.sponsorName)
                : "par " + x.buyerName;
        return date(x.created) + " [" + x.id + "] " + who + ", " + SponsorRules.daysLabel(x.days)
                + (x.granted > 0 ? " (accorde " + days(x.granted) + ")" : "") + ", " + stateLabel(x);
    }

    /**
     * Builds one line from whichever ledger fields are present. A missing "at" reads as 0 and
     * prints "-". The sponsor is shown only when non-empty.
     */
    private static String describe(JsonObject o) {
        String op = SponsorLedger.str(o, "op");
        String s = date(SponsorLedger.lng(o, "at", 0)) + " " + op;
        if (o.has("txn")) s += " [" + SponsorLedger.str(o, "txn") + "]";
        if (o.has("buyer")) s += " acheteur " + SponsorLedger.str(o, "buyer");
        if (o.has("sponsor") && !SponsorLedger.str(o, "sponsor").isEmpty()) s += " parrain " + SponsorLedger.str(o, "sponsor");
        if (o.has("player")) s += " " + SponsorLedger.str(o, "player");
        if (o.has("granted")) s += " accorde " + days(SponsorLedger.lng(o, "granted", 0));
        if (o.has("removed")) s += " retire " + days(SponsorLedger.lng(o, "removed", 0));
        if (o.has("ms")) s += " " + days(SponsorLedger.lng(o, "ms", 0));
        if (o.has("result")) s += " (" + SponsorLedger.str(o, "result") + ")";
        if (o.has("reason")) s += " : " + SponsorLedger.str(o, "reason");
        return s;
    }

    /**
     * The true flag lets the game relay the confirmation to other operators and the log, as with
     * other admin commands.
     */
    private static void ok(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal("[Parrainage] ")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR)))
                .append(Component.literal(text).withStyle(ChatFormatting.GREEN)), true);
    }

    private static void fail(CommandSourceStack src, String text) {
        src.sendFailure(Component.literal("[Parrainage] " + text));
    }

    /**
     * Records the player's profile name when a player ran the command, otherwise the source's text
     * name.
     */
    private static String by(CommandSourceStack src) {
        return src.getEntity() instanceof ServerPlayer p ? p.getGameProfile().getName() : src.getTextName();
    }

}
